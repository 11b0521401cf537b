package camshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The friends list: one row per friend's e-mail address. */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.Row> {
    private final Context context;
    private List<String> friends = new ArrayList<>();

    public FriendsAdapter(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public void setFriends(ArrayList friends) {
        this.friends = friends == null ? new ArrayList<String>() : friends;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        row.text.setText(friends.get(position));
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView text;

        Row(View view) {
            super(view);
            text = view.findViewById(android.R.id.text1);
        }
    }
}
