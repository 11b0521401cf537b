package share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The sharee list: one row per ShareeItem, showing its e-mail. */
public class ShareeAdapter extends RecyclerView.Adapter<ShareeAdapter.Row> {
    private final Context context;
    private List<ShareeItem> sharees = new ArrayList<>();

    public ShareeAdapter(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public void setSharees(ArrayList sharees) {
        this.sharees = sharees == null ? new ArrayList<ShareeItem>() : sharees;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        row.text.setText(sharees.get(position).email);
    }

    @Override
    public int getItemCount() {
        return sharees.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView text;

        Row(View view) {
            super(view);
            text = view.findViewById(android.R.id.text1);
        }
    }
}
