package marker;

import android.content.Context;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** The marker shown over a touched bar of the camera health charts: the bar's value. */
public class ChartMarkerView extends MarkerView {
    private final TextView content;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = findViewById(R.id.tv_marker_content);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (content != null) content.setText(String.valueOf(e.getY()));
        super.refreshContent(e, highlight);
    }
}
