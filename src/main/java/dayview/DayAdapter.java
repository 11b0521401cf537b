/*
 * Keeps its own copy of the DayItem list and draws each day as a padded, centred TextView, with
 * the day of the month above the weekday. A tap reports the day's date and position to the
 * listener. Selection lives in each item's selected flag: setSelectedPosition rewrites it, and
 * binding reads it for bold text and the view's selected state. Neither setItems nor
 * setSelectedPosition notifies the adapter, so callers must.
 */
package dayview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gdrive.DayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The Drive file list's horizontal day strip: one cell per day ("d\nEEE"), the chosen one in bold. */
public class DayAdapter extends RecyclerView.Adapter<DayAdapter.Holder> {

    public interface OnDayClickListener {
        void onDayClick(Date date, int pos);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    private OnDayClickListener listener;
    private final List<DayItem> items = new ArrayList<>();
    /**
     * With this pattern the 7th of a month shows as "7" over the default locale's short weekday
     * name, on two lines.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("d\nEEE", Locale.getDefault());

    /** The cells take their context from the list they go in. */
    public DayAdapter(Context context, OnDayClickListener listener) {
        this.listener = listener;
    }

    /** Copies the list; the caller notifies the change. */
    public void setItems(ArrayList<DayItem> dayItems) {
        items.clear();
        if (dayItems != null) items.addAll(dayItems);
    }

    public void setSelectedPosition(int pos) {
        // When pos is in range exactly one item ends up selected; a negative or too-large pos
        // clears every selection.
        for (int i = 0; i < items.size(); i++) items.get(i).selected = (i == pos);
    }

    /** Drops the listener and the days when the screen goes. */
    public void release() {
        // After release a tap does nothing, because the click handler checks for a null listener.
        listener = null;
        items.clear();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        // 8 dp in pixels: at density 2.0 the padding is 16 px on each side.
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        DayItem item = items.get(position);
        holder.text.setText(format.format(item.date));
        holder.text.setTypeface(null, item.selected ? Typeface.BOLD : Typeface.NORMAL);
        holder.text.setSelected(item.selected);
        // Each bind sets a new click listener, so a recycled view does not keep the listener of
        // the day it showed before.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind, so it stays right after
                // inserts or moves. NO_POSITION means the view is leaving the list, and the tap is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION)
                    listener.onDayClick(items.get(pos).date, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
