package camshare;

import android.content.Context;

import java.util.ArrayList;

import share.TextRowAdapter;

/** The friends list: one row per friend's e-mail address. */
public class FriendsAdapter extends TextRowAdapter<String> {

    public FriendsAdapter(Context context) {
        super(context);
    }

    public void setFriends(ArrayList friends) {
        setItems(friends);
    }

    @Override
    protected String label(String friend) {
        return friend;
    }
}
