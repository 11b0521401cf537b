/*
 * A text view that paints its text along a straight Path, so it reads downward, upward, left to
 * right or right to left depending on direction. onMeasure fills textBounds from the current text
 * and sizes the view, swapping the axes for the two vertical directions. onDraw centres the path
 * using those bounds, so it relies on a measure pass having run with the current text.
 */
package com.code.bluegeny.myhomeview.custom_class;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.code.bluegeny.myhomeview.R;

/*
텍스트를 지정한 방향으로 회전시켜 그리는 TextView
*/

public class VerticalTextView extends AppCompatTextView {
	/**
	 * Direction codes. NORTH (0) is also the fallback when the layout attribute is absent.
	 */
	public final static int ORIENTATION_NORTH				= 0;	// default value
	public final static int ORIENTATION_SOUTH				= 1;
	public final static int ORIENTATION_EAST				= 2;
	public final static int ORIENTATION_WEST				= 3;
	
	/**
	 * Written by onMeasure and read by onDraw; it stays an empty rect until the first measure.
	 */
	private Rect textBounds = new Rect();
	/**
	 * Stays 0 (NORTH) when the one-argument constructor is used.
	 */
	private int direction;
	
	public VerticalTextView(Context context) {
		super(context);
	}
	
	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerticalTextView);
		// Index 0 is the first attribute of the VerticalTextView styleable. The TypedArray must be
		// recycled after reading.
		direction = typedArray.getInt(0, ORIENTATION_NORTH); //Default ORIENTATION_NORTH
		typedArray.recycle();
		
		requestLayout();
		invalidate();
	}
	
	/**
	 * EXACTLY returns the spec size. Otherwise the result is text width plus left and right
	 * padding, capped at the spec size under AT_MOST; for example, 100 px of text with 5 px
	 * padding each side gives 110, or 80 under AT_MOST 80.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
			
		} else {
			result = textBounds.width() + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		
		return result;
	}
	
	/**
	 * Same rule as measureWidth, using text height plus top and bottom padding.
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
			
		} else {
			result = textBounds.height() + getPaddingTop() + getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		int startX = 0;
		int startY = 0;
		int stopX = 0;
		int stopY = 0;
		Path path = new Path();
		
		// Example: a 30x110 view with text 100 wide and 20 high gives x = (30-20)>>1 = 5. The line
		// runs downward from y = (110-100)>>1 = 5 to (110+100)>>1 = 105, as long as the text.
		if (direction == ORIENTATION_NORTH) {
			// to 90'
			// 0 -----> X
			// |
			// V
			// Y
			
			startX = (getWidth() - textBounds.height()) >> 1;
			startY = (getHeight() - textBounds.width()) >> 1;
			stopX = (getWidth() - textBounds.height()) >> 1;
			stopY = (getHeight() + textBounds.width()) >> 1;
			
			path.moveTo(startX, startY);
			path.lineTo(stopX, stopY);
			
		}
		else if (direction == ORIENTATION_SOUTH) {
			// to 270'
			// ^
			// |
			// 0 -----> X
			// Y
			
			startX = (getWidth() + textBounds.height()) >> 1;
			// The same vertical line drawn upward, placed half the text height to the other side
			// of the horizontal centre.
			startY = (getHeight() + textBounds.width()) >> 1;
			stopX = (getWidth() + textBounds.height()) >> 1;
			stopY = (getHeight() - textBounds.width()) >> 1;
			
			path.moveTo(startX, startY);
			path.lineTo(stopX, stopY);
			
		}
		else if (direction == ORIENTATION_EAST) {
			// to 0'
			
			startX = (getWidth() - textBounds.width()) >> 1;
			// A horizontal line as long as the text, centred, with the baseline at (height + text
			// height)/2.
			startY = (getHeight() + textBounds.height()) >> 1;
			stopX = (getWidth() + textBounds.width()) >> 1;
			stopY = (getHeight() + textBounds.height()) >> 1;
			
			path.moveTo(startX, startY);
			path.lineTo(stopX, stopY);
		}
		else if (direction == ORIENTATION_WEST) {
			// to 180'
			
			startX = (getWidth() + textBounds.width()) >> 1;
			// Runs right to left along the upper edge of the centred text band.
			startY = (getHeight() - textBounds.height()) >> 1;
			stopX  = (getWidth() - textBounds.width()) >> 1;
			stopY  = (getHeight() - textBounds.height()) >> 1;
			
			path.moveTo(startX, startY);
			path.lineTo(stopX, stopY);
		}
		
		// The paint colour is refreshed from the current text colour on each draw, before
		// drawTextOnPath uses the paint.
		this.getPaint().setColor(this.getCurrentTextColor());
		// Offsets of 0,0 put the text baseline on the path. A direction outside the four codes
		// leaves the path empty.
		canvas.drawTextOnPath(this.getText().toString(), path, 0, 0, this.getPaint());
		
		canvas.restore();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bounds are recomputed on every measure, so a layout pass after a text change resizes
		// the view.
		getPaint().getTextBounds(this.getText().toString(), 0, this.getText().length(), textBounds);
		
		// Example: text 100x20 with 5 px padding all round and UNSPECIFIED specs measures 30 wide
		// and 110 tall for NORTH or SOUTH.
		if (direction == ORIENTATION_NORTH || direction == ORIENTATION_SOUTH) {
			// 세로로 그리므로 텍스트 높이가 폭, 텍스트 폭이 높이가 됨
			setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
			
		} else if (direction == ORIENTATION_EAST || direction == ORIENTATION_WEST) {
			setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		}
	}
	
	/**
	 * requestLayout triggers a re-measure, which also refreshes textBounds. invalidate then
	 * repaints with the new path.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
		
		requestLayout();
		invalidate();
	}
	
}
