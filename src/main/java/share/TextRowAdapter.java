package share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of one text line per item (android's simple_list_item_1), the line being label(item):
 * the camera-share screens' sharee list (ShareeAdapter) and friends list (camshare.FriendsAdapter).
 */
public abstract class TextRowAdapter<T> extends RecyclerView.Adapter<TextRowAdapter.Row> {
    private final Context context;
    private List<T> items = new ArrayList<>();

    protected TextRowAdapter(Context context) {
        this.context = context;
    }

    /** The text of an item's row. */
    protected abstract String label(T item);

    /** Takes the list as it is (null for none); the caller notifies the change. */
    @SuppressWarnings("unchecked")
    protected void setItems(ArrayList items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        row.text.setText(label(items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Row extends RecyclerView.ViewHolder {
        final TextView text;

        Row(View view) {
            super(view);
            text = view.findViewById(android.R.id.text1);
        }
    }
}
