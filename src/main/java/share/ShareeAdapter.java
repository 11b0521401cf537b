package share;

import android.content.Context;

import java.util.ArrayList;

/** The sharee list: one row per ShareeItem, showing its e-mail. */
public class ShareeAdapter extends TextRowAdapter<ShareeItem> {

    public ShareeAdapter(Context context) {
        super(context);
    }

    public void setSharees(ArrayList sharees) {
        setItems(sharees);
    }

    @Override
    protected String label(ShareeItem sharee) {
        return sharee.email;
    }
}
