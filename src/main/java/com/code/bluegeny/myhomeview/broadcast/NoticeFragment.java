/*
 * Shows a swipe-refreshable list of notices fetched from a web endpoint, where the endpoint is
 * picked by device language. loadNotices runs on every resume and every swipe. It turns on the
 * refresh spinner and posts the request through PostRequestTask. Its result callback parses the
 * JSON into Notice objects, replaces the shared notices field and binds that list to the ListView
 * through NoticeAdapter. Tapping a row opens a full-width dialog built from that notice, and
 * onDestroy detaches the listeners and clears the view and data fields.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.PostRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.notice.Notice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends Fragment{
    /**
     * Log tag passed to every CrashReporter call in this class.
     */
    private static String tag = "GN_notice_fragment";

    private View rootView = null;
    private ListView noticeList = null;
    private SwipeRefreshLayout refreshLayout = null;
    private NoticeAdapter adapter = null;
    /**
     * Stays null until the first response is fully parsed, then is replaced as a whole by each
     * later response; the adapter holds this same list, so a click position indexes it directly.
     */
    private ArrayList<Notice> notices = null;
    /**
     * Set in onCreateView by casting the host activity, so hosting this fragment in any other
     * activity type throws ClassCastException there.
     */
    private MainActivity mainActivity = null;

    public NoticeFragment()
    {
        super();
    }

    /**
     * Non-static inner class so getView can reach the fragment's getActivity() to obtain a
     * LayoutInflater.
     */
    public class NoticeAdapter extends BaseAdapter {
        private ArrayList<Notice> items = null;
        public NoticeAdapter(ArrayList<Notice> list)
        {
            items = list;
        }
        /**
         * Only swaps the list reference; the caller must call notifyDataSetChanged for the
         * ListView to redraw.
         */
        public void setItems( ArrayList<Notice> list)
        {
            this.items=list;
        }

        @Override
        public int getCount() {

            // Requires a non-null list; the only caller passes the freshly parsed notices.
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the ID, so IDs are not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            // A recycled row is reused as is; a row layout is inflated only when the ListView has
            // none to give back.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.custom_notice_listitem_layout, null);
            }
            // Both text fields are rewritten for every row, so a recycled row never shows the
            // previous notice's date or title.
            Notice notice = items.get(i);

            TextView notice_date = (TextView)rowView.findViewById(R.id.textView_notice_listitem_date);
            notice_date.setText(notice.date);
            TextView textView = (TextView)rowView.findViewById(R.id.textView_notice_listitem);
            textView.setText(notice.title);
            return rowView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CrashReporter.logField(tag, "onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_notice_listview_layout, container, false);
        // The retained instance keeps adapter and notices across configuration changes, while
        // onCreateView runs again and re-finds the new views.
        setRetainInstance(true);
        // Only reports the unattached state; setup carries on regardless.
        if (!isAdded())
            CrashReporter.reportPairTrace(tag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");
        mainActivity = (MainActivity) getActivity();

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_notice_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CrashReporter.logField(tag, "swipeRefresh()");
                loadNotices();
            }
        });

        noticeList = (ListView)rootView.findViewById(R.id.listView_notice);
        noticeList.setItemsCanFocus(false);
        // Row focus is disabled so taps reach the item click listener below.
        noticeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CrashReporter.logField(tag, "notice_listview(): Click Item");
                // The dialog title is the notice's date, not its title; its body is the content
                // field.
                showNoticeDialog(notices.get(i).date, notices.get(i).content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CrashReporter.logField(tag, "notice_listview(): Click Item > Dialog ok");
                    }
                });

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        CrashReporter.logField(tag, "onAttach()");
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        CrashReporter.logField(tag, "onResume()");
        super.onResume();

        // Refetches on every resume, so returning to this screen always reloads the list.
        loadNotices();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        CrashReporter.logField(tag, "onPause()");
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Only the root view reference is cleared here; the list and refresh views stay referenced
        // until onDestroy.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        CrashReporter.logField(tag, "onDestroy()");
        // Null checks cover a destroy that happens without onCreateView ever having run.
        if( noticeList!= null) {
            noticeList.setOnItemClickListener(null);
            noticeList.setAdapter(null);
            noticeList = null;
        }

        if( refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }
        adapter = null;
        mainActivity = null;
        notices = null;
        super.onDestroy();
    }


    /**
     * Needs onCreateView to have run (refreshLayout non-null) and an attached activity, since both
     * are used without checks.
     */
    private void loadNotices()
    {
        refreshLayout.setRefreshing(true);
        final String local = getActivity().getResources().getConfiguration().locale.getLanguage();
        // The English endpoint is always decoded and used as the fallback. For example, language
        // "ko" selects NoticeGet, while "en" or "ja" select NoticeGetEN.
        final String url_decoded = new String(Base64.decode(URLhelper.NoticeGetEN(), Base64.DEFAULT));
        final String url_localized = local.equals("ko") ? new String(Base64.decode(URLhelper.NoticeGet(), Base64.DEFAULT)) : url_decoded;

        // onPostExecute is overridden to route the task's result, cast to String, into
        // handleResult below.
        PostRequestTask handler = new PostRequestTask(null) {
            @Override
            protected void onPostExecute(Object result) {
                handleResult( (String)result );
            }
            @Override
            protected void handleResult(String result) {
                try {
                    // Stops before any view is touched once the host activity is gone; in that
                    // case the spinner is left as it is.
                    if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed() )
                        return;

                    // A malformed body or a missing "notiduino_notice" array throws into the outer
                    // catch, which stops the spinner and records the error.
                    JSONObject Jobject = new JSONObject( result );
                    JSONArray array = Jobject.getJSONArray("notiduino_notice");
                    ArrayList<Notice> parsed = new ArrayList<Notice>();

                    // Each element must carry ID, DATE, TITLE and NOTICE. For example, three valid
                    // objects give three Notices in order, but one missing key abandons the whole
                    // parse.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Notice notice = new Notice();
                        notice.id = item.getString("ID");
                        notice.date = item.getString("DATE");
                        notice.title = item.getString("TITLE");
                        notice.content = item.getString("NOTICE");
                        parsed.add(notice);
                    }
                    // The field is assigned only after the loop finishes, so a failed parse leaves
                    // the previous list on screen.
                    notices = parsed;

                    // The adapter is created the first time a given ListView is bound, which
                    // includes a ListView newly inflated after retained recreation; otherwise the
                    // existing adapter is reused.
                    if (noticeList.getAdapter() == null) {
                        adapter = new NoticeAdapter(notices);
                        noticeList.setAdapter(adapter);
                    } else {
                        adapter.setItems(notices);
                    }
                    // Needed because setItems does not notify the ListView itself.
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);

                    // show the navigation badge when there are more notices than the stored count
                    int notice_size = notices.size();
                    // The notices are read: the count seen is kept, so the badge stays off until a newer one comes.
                    new AppPrefs(getActivity()).putString(getActivity().getString(R.string.SharePref_notice_count), String.valueOf(notice_size));
                    String notice_count = new AppPrefs(getActivity()).getString(getActivity().getString(R.string.SharePref_notice_count), "0");
                    // A non-numeric stored value makes parseInt throw into the outer catch, after
                    // the spinner has already been turned off.
                    int count = Integer.parseInt(notice_count);
                    // The badge update has its own try, so a failure here is recorded without
                    // going through the outer refresh-state handling.
                    try {
                        if (mainActivity != null && notice_size > count)
                            mainActivity.setNavInfoVisible(true);
                        else
                            mainActivity.setNavInfoVisible(false);
                    }catch (Exception e)
                    {
                        CrashReporter.recordException(e);
                    }
                }
                catch( Exception e )
                {
                    // The spinner is reset only if onDestroy has not already cleared the layout.
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    CrashReporter.recordException(e);
                }
            }
        };

        // Starts the request; the list is only updated later, from handleResult.
        handler.execute(url_localized);
    }

    //
    // dialog
    //
    private void showNoticeDialog(String title, String contents, DialogInterface.OnClickListener callback )
    {
        // show() is called here so that the window and the message view exist before the size and
        // text tweaks below. Because the dialog is not cancelable, only the positive button
        // dismisses it.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(contents)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(R.string.alert_ok), callback)
                .show();

        // Copying the window's current attributes first keeps its other settings, and only width
        // (full) and height (wrap) are overridden.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = alertDialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // Smaller text for the dialog message
        TextView alertTextView = (TextView) alertDialog.findViewById(android.R.id.message);
        alertTextView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);

        alertDialog.show();
    }
}
