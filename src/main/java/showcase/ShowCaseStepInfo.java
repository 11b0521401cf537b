package showcase;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * A help step: the target area is cut out of the overlay (drawn clear, so the screen under it shows)
 * and the step's text is written below it, or above it when the target sits in the lower half.
 */
public class ShowCaseStepInfo implements ShowCaseStep {
    private final RectF target;
    private final String text;
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShowCaseStepInfo(RectF target, String text, float textSizePx) {
        this.target = new RectF(target);
        this.text = text;
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSizePx);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = Math.min(target.width(), target.height()) / 4f;
        canvas.drawRoundRect(target, radius, radius, clear);
        float gap = textPaint.getTextSize() * 1.5f;
        boolean lowerHalf = target.centerY() > canvas.getHeight() / 2f;
        float y = lowerHalf ? target.top - gap : target.bottom + gap;
        canvas.drawText(text, target.centerX(), y, textPaint);
    }
}
