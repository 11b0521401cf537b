/*
 * An activity that lists Google Drive files in two tabbed fragments, one for videos and one for
 * pictures, filtered by a day picked from a horizontal day strip. Month navigation rebuilds
 * dayItems around mCurrentDate, and every date change goes through checkBusy and then
 * notifyFragments, so a busy fragment blocks it. Only one fragment is visible at a time: the two
 * are added once under fixed tags and then shown or hidden. An interstitial ad is loaded on create
 * and shown when the screen is left, and a banner is loaded alongside it. The static isalive and
 * isForeground flags follow the lifecycle.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.gdrive_list_fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.BannerAdManager;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.tabs.TabLayout;

import adlistener.AdCallback;
import dayview.DayAdapter;
import dialog.OpenAppDialog;
import gdrive.DayItem;
import gdrive.PictureListFragment;
import gdrive.VideoListFragment;
import viewutil.ViewAccessibility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GoogleDrive_FileList_Activity extends AppCompatActivity {
    private static final String TAG = "GN_GD_FileList_Act";
    private InterstitialAd2 mInterstitialAd = null;
    private BannerAdManager mBannerAd = null;

    /**
     * Static flags other code can read: isalive is set in onCreate and onResume and cleared in
     * onDestroy, and isForeground is cleared in onPause.
     */
    public static boolean isalive = false;
    public static boolean isForeground = false;

    private ImageButton btnPrev, btnNext;
    private TextView tvMonth;
    private RecyclerView rvDays;
    private LinearLayout calendarFrame;

    private ArrayList<DayItem> dayItems;
    private DayAdapter dayAdapter;
    private LinearLayoutManager dayLayoutManager;
    private TabLayout tabs;
    private VideoListFragment mVideoFragment;
    private PictureListFragment mPictureFragment;
    /**
     * Set in onCreate and onAttachFragment, and never cleared; they gate notifyFragments and
     * checkBusy.
     */
    private boolean mVideoAttached = false;
    private boolean mPictureAttached = false;

    /**
     * Anchor for month navigation and the date pushed to the fragments; null means all dates while
     * the calendar is hidden.
     */
    private Date mCurrentDate = null;
    private boolean restored = false;

    /**
     * Any previous interstitial is destroyed before a new one is made, so at most one instance is
     * held. The banner is loaded only on the ads-enabled branch.
     */
    private void refreshInterstitial(){
        if (IapManager.isAdDisabled()){
            if(mInterstitialAd != null)
                mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        else{
            if(mInterstitialAd != null)
                mInterstitialAd.destroy();
            mInterstitialAd = null;

            mInterstitialAd = new InterstitialAd2(TAG, this);
            mInterstitialAd.load(getString(R.string.ad_unit_id_gd_FileList_full));
            loadBanner();
        }
    }

    /**
     * Builds day 1 up to today of the current month with today selected, and scrolls to the end.
     * For example, on the 15th there are 15 items, item 14 is highlighted, and the strip scrolls
     * to position 14. The result is the current moment, not midnight.
     */
    private Date showCurrentMonth() {
        dayItems.clear();

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM", Locale.getDefault());
        String newMonth = sdf.format(calendar.getTime());
        if (tvMonth != null) tvMonth.setText(newMonth);

        for (int i = 1; i <= today; i++) {
            Date date = makeDate(year, month, i);
            DayItem item = new DayItem();
            item.date = date;
            item.selected = (i == today);
            dayItems.add(item);
        }
        if (dayAdapter != null) {
            dayAdapter.setItems(dayItems);
            dayAdapter.notifyDataSetChanged();
            if (rvDays != null) {
                rvDays.scrollToPosition(dayAdapter.getItemCount() - 1);
            }
        }

        return calendar.getTime();
    }

    /**
     * Calendar.add clamps the day, so Jan 31 plus one month becomes the last day of February
     * before the month is read.
     */
    private Date showNextMonth() {
        dayItems.clear();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mCurrentDate);
        calendar.add(Calendar.MONTH, 1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int days = daysInMonth(year, month);

        Calendar nowCal = Calendar.getInstance();
        int nowY = nowCal.get(Calendar.YEAR);
        int nowM = nowCal.get(Calendar.MONTH);
        int nowD = nowCal.get(Calendar.DAY_OF_MONTH);

        // When the month reached is the real current month, the list stops at today; otherwise it
        // runs to the month's last day. For example, with today as April 10, moving from March to
        // April gives 10 items.
        int afterDay = days; // 이번 달의 마지막 날
        if( ((year == nowY) && (nowM == month))) // 이번 달이면 오늘까지만
            afterDay = nowD; //today

        // The returned date is moved to day 1, matching the selected first item and the scroll to
        // position 0.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM", Locale.getDefault());
        String newMonth = sdf.format(calendar.getTime());
        if (tvMonth != null) tvMonth.setText(newMonth);

        for (int day = 1; day <= afterDay; day++) {
            Date d = makeDate(year, month, day);
            DayItem item = new DayItem();
            item.date = d;
            item.selected = (day == 1);
            dayItems.add(item);
        }
        if (dayAdapter != null) {
            dayAdapter.setItems(dayItems);
            dayAdapter.notifyDataSetChanged();
            if (rvDays != null) {
                rvDays.scrollToPosition(0);
            }
        }

        return calendar.getTime();
    }

    private Date showPreviousMonth() {
        dayItems.clear();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mCurrentDate);
        calendar.add(Calendar.MONTH, -1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int days = daysInMonth(year, month);

        // Moving back always lands on a complete month, and the returned date is its last day. For
        // example, February 2024 gives 29 items with item 28 selected.
        calendar.set(Calendar.DAY_OF_MONTH, days);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM", Locale.getDefault());
        String newMonth = sdf.format(calendar.getTime());
        if (tvMonth != null) tvMonth.setText(newMonth);

        for (int day = 1; day <= days; day++) {
            Date d = makeDate(year, month, day);
            DayItem item = new DayItem();
            item.date = d;
            item.selected = (day == days);
            dayItems.add(item);
        }
        if (dayAdapter != null) {
            dayAdapter.setItems(dayItems);
            dayAdapter.notifyDataSetChanged();
            if (rvDays != null) {
                rvDays.scrollToPosition(dayAdapter.getItemCount() - 1);
            }
        }

        return calendar.getTime();
    }

    /**
     * The frame is hidden and mCurrentDate is cleared, so the month buttons act on a null anchor
     * only if the frame is shown again, and showCalendar resets it first.
     */
    private void hideCalendar() {
        if (calendarFrame != null) calendarFrame.setVisibility(View.GONE);
        // calendar 숨길 때: all 날짜를 선택한 상태로 전달
        mCurrentDate = null;
        notifyFragments(null);
    }

    private void showCalendar() {
        // The calendar always reopens on the current month, which is the latest month allowed, so
        // there is nothing to go forward to.
        if (btnNext != null) btnNext.setVisibility(View.INVISIBLE);

        if (calendarFrame != null) calendarFrame.setVisibility(View.VISIBLE);
        mCurrentDate = showCurrentMonth();

        // 기본 날짜 이벤트 전파
        TabLayout.Tab videoTab = (tabs != null) ? tabs.getTabAt(0) : null;
        // Selecting an unselected tab fires onTabSelected, which shows the video list. If the tab
        // is already selected, or there are no tabs, the listener would not run, so showVideoList
        // is called directly.
        if (videoTab != null && !videoTab.isSelected())
            videoTab.select();
        else
            showVideoList();
        notifyFragments(mCurrentDate);
    }

    /**
     * Returns local midnight of the given day, and the month is zero-based as in Calendar.MONTH.
     * The hour, minute, second and millisecond fields are zeroed so dates of the same day compare
     * equal.
     */
    public static Date makeDate(int year, int month, int day){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }


    /**
     * Example: (2024, 1) is February 2024 and returns 29.
     */
    private int daysInMonth(int year, int month) {
        return (new GregorianCalendar(year, month, 1)).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private boolean isActiveScreen() {
        return !(this.isDestroyed() || this.isFinishing());
    }

    /**
     * True when mCurrentDate falls in the real current year and month. Calendar.setTime needs a
     * non-null date, and the Next button calls this only after showNextMonth has set mCurrentDate.
     */
    private boolean isViewingSelectedMonth() {
        Calendar nowCal = Calendar.getInstance();
        int nowY = nowCal.get(Calendar.YEAR);
        int nowM = nowCal.get(Calendar.MONTH);

        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(mCurrentDate);
        int targetY = targetCal.get(Calendar.YEAR);
        int targetM = targetCal.get(Calendar.MONTH);

        return (nowY == targetY) && (nowM == targetM);
    }

    /**
     * When both fragments are attached, either one being busy makes the answer busy. A busy
     * result blocks the date change, and the wait toast shows only while the screen is still
     * active.
     */
    private boolean checkBusy(){
        // With no attached fragment the answer stays false, so date changes go through.
        boolean isBusy = false;
        if(mVideoFragment != null && mVideoAttached)
            isBusy = mVideoFragment.isBusy();
        if(mPictureFragment != null && mPictureAttached)
            isBusy = isBusy || mPictureFragment.isBusy();

        if(isBusy && isActiveScreen())
            Toast.makeText(getApplicationContext(), R.string.plz_wait_for_fade_out, Toast.LENGTH_SHORT).show();

        return isBusy;
    }

    /**
     * The date is passed only to fragments already attached; a fragment added later gets its date
     * through setDate in showVideoList or showPictureList instead.
     */
    private void notifyFragments(Date selectedDate){
        if (mVideoFragment != null && mVideoAttached)
            mVideoFragment.onDateSelected(selectedDate);

        if (mPictureFragment != null && mPictureAttached)
            mPictureFragment.onDateSelected(selectedDate);
    }

///-------------------------- fragment connected ----------------------------
    private void showPictureList(){
        // A single instance is reused across tab switches. setDate runs before the transaction so
        // a newly added fragment starts with the current date.
        if(mPictureFragment == null)
            mPictureFragment = new PictureListFragment();

        mPictureFragment.setDate(mCurrentDate);

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // The tag lookups decide whether the fragments are already in the manager. Adding only
        // when the tag is missing keeps a second copy from being stacked after a restore.
        if (mVideoFragment != null && ( null != getSupportFragmentManager().findFragmentByTag("GD_VIDEOLIST_FRAG_TAG") ) )
            fragmentTransaction.hide(mVideoFragment);

        if (null == getSupportFragmentManager().findFragmentByTag("GD_PICTURELIST_FRAG_TAG"))
            fragmentTransaction.add(R.id.homeview_main_fragment_container, mPictureFragment, "GD_PICTURELIST_FRAG_TAG");

        fragmentTransaction.show(mPictureFragment);

        // commit is asynchronous, which is why the tab listener runs executePendingTransactions
        // before calling this, so the tag lookups see earlier transactions.
        fragmentTransaction.commit();
    }

    private void showVideoList(){
        if(mVideoFragment == null)
            mVideoFragment = new VideoListFragment();

        mVideoFragment.setDate(mCurrentDate);

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // This is the mirror of showPictureList, with the video fragment added if missing and the
        // picture fragment hidden.
        if(null == getSupportFragmentManager().findFragmentByTag("GD_VIDEOLIST_FRAG_TAG"))
            fragmentTransaction.add(R.id.homeview_main_fragment_container, mVideoFragment, "GD_VIDEOLIST_FRAG_TAG");

        if (mPictureFragment != null && ( null != getSupportFragmentManager().findFragmentByTag("GD_PICTURELIST_FRAG_TAG") ) )
            fragmentTransaction.hide(mPictureFragment);

        fragmentTransaction.show(mVideoFragment);

        fragmentTransaction.commit();
    }


    public void releaseBanner(){
        if (mBannerAd != null)
            mBannerAd.destroy();
        mBannerAd = null;
    }

    /**
     * An existing BannerAdManager is reused and reloaded. When ads are disabled, any banner is
     * destroyed instead. Whether a banner is allowed at all is left to
     * DeviceUtils.isBannerAllowed.
     */
    public void loadBanner(){
        if(!IapManager.isAdDisabled()) {
            DeviceUtils nc = new DeviceUtils();
            if (nc.isBannerAllowed()) {
                if (mBannerAd == null)
                    mBannerAd = new BannerAdManager(this);

                mBannerAd.load(getString(R.string.ad_unit_id_gd_FileList_banner));
            }
        }
        else{
            if (mBannerAd != null)
                mBannerAd.destroy();
            mBannerAd = null;
        }
    }

    /**
     * This only reloads a banner that already exists and never creates one, and it does nothing
     * once the activity is finishing or destroyed.
     */
    public void showBannerIfReady(){
        if (!isActiveScreen()) return;
        DeviceUtils nc = new DeviceUtils();
        if (!nc.isBannerAllowed()) return;
        if (!IapManager.isAdDisabled() && mBannerAd != null) {
            mBannerAd.load(getString(R.string.ad_unit_id_gd_FileList_banner));
        }
    }

    public BannerAdManager getBannerAd(){
        return mBannerAd;
    }
    /// ------------------------------------------------------------------------------------------

    public abstract static class Launcher{
        /**
         * The holder class is abstract and only has this static entry point, which opens the
         * activity with a plain explicit intent.
         */
        public static void launch(Context context){
            Intent intent = new Intent(context, GoogleDrive_FileList_Activity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment){
        // These flags gate notifyFragments and checkBusy. onCreate sets them from the fragments
        // restored under their tags, and nothing else clears them.
        super.onAttachFragment(fragment);
        if(fragment instanceof VideoListFragment)
            mVideoAttached = true;

        if(fragment instanceof PictureListFragment)
            mPictureAttached = true;

    };

    @Override
    public void onBackPressed(){
        // Back is not passed to super; finishWithAd closes the screen, so the interstitial can
        // show first.
        CrashReporter.log(TAG, "onBackPressed()");
        finishWithAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gd_file_list);

        setTitle(R.string.gd_file_list_title);

        if(getSupportActionBar() != null){
          getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        isalive = true;
        isForeground = true;

        // Fragments kept by the fragment manager across a recreation are found again by tag before
        // anything uses them, so the attached flags match what is really in the container.
        mVideoFragment = (VideoListFragment) getSupportFragmentManager().findFragmentByTag("GD_VIDEOLIST_FRAG_TAG");
        mPictureFragment = (PictureListFragment) getSupportFragmentManager().findFragmentByTag("GD_PICTURELIST_FRAG_TAG");
        mVideoAttached = (mVideoFragment != null);
        mPictureAttached = (mPictureFragment != null);

        refreshInterstitial();

        calendarFrame = (LinearLayout)findViewById(R.id.gdrive_calender);

        tabs = findViewById(R.id.gdrive_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Flushes earlier commits so the tag checks in showVideoList and showPictureList
                // do not add a fragment a second time.
                getSupportFragmentManager().executePendingTransactions();
                if (tab.getPosition() == 0) showVideoList(); else showPictureList();
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        btnPrev = findViewById(R.id.btn_prev);
        ViewAccessibility.apply(btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back always leaves a later month to return to, so Next is made visible.
                if (checkBusy()) return;
                mCurrentDate = showPreviousMonth();
                btnNext.setVisibility(View.VISIBLE);
                notifyFragments(mCurrentDate);
            }
        });

        btnNext = findViewById(R.id.btn_next);
        ViewAccessibility.apply(btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progress 작업중인지 확인
                if (checkBusy()) return;
                mCurrentDate = showNextMonth();
                // Next is hidden once the real current month is reached, which keeps navigation
                // from going past today.
                if(isViewingSelectedMonth())
                    btnNext.setVisibility(View.INVISIBLE);

                notifyFragments(mCurrentDate);
            }
        });

        tvMonth = findViewById(R.id.tv_month);
        rvDays = findViewById(R.id.rv_days);

        // RecyclerView 방향을 가로(horizontal)로 설정
        dayLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvDays.setLayoutManager(dayLayoutManager);

        // 데이터 및 어댑터 초기화
        if (dayItems == null)
            dayItems = new ArrayList<>();
        if (rvDays.getAdapter() == null) {
            // A day tap sets mCurrentDate to the exact day and notifies the fragments before the
            // adapter moves the highlight, and it is ignored while a fragment is busy.
            dayAdapter = new DayAdapter(this, new DayAdapter.OnDayClickListener() {
                @Override
                public void onDayClick(Date date, int pos) {
                    // progress 작업중인지 확인
                    if (checkBusy()) return;

                    mCurrentDate = date;
                    notifyFragments(date);
                    if (dayAdapter != null) {
                        dayAdapter.setSelectedPosition(pos);
                        dayAdapter.notifyDataSetChanged();
                    }
                }
            });
            dayAdapter.setItems(dayItems);
            rvDays.setAdapter(dayAdapter);
        }

        // The screen opens on the current month with Next hidden, because the current month is the
        // latest one, and with the video tab's fragment shown.
        mCurrentDate = showCurrentMonth();
        btnNext.setVisibility(View.INVISIBLE);

        showVideoList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gd_file_list, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        CrashReporter.log(TAG, "onDestroy()");

        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }

        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }

        if(dayAdapter != null) {
            dayAdapter.release();
            dayAdapter = null;
        }

        com.bumptech.glide.Glide.get(this).clearMemory(); // 이미지 메모리 캐시 해제

        mVideoFragment = null;

        super.onDestroy();
        isalive = false;
        isForeground = false;
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        com.bumptech.glide.Glide.with(this).onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch falls through to super.onOptionsItemSelected, and the up button goes
        // through finishWithAd like Back.
        if (id == android.R.id.home) {
            CrashReporter.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            finishWithAd();
        }

        else  if (item.getItemId() == R.id.gdlist_open_gdrive) {
            CrashReporter.log(TAG, "onOptionsItemSelected() : gdlist_open_gdrive");

            if(!isFinishing()) {
                new OpenAppDialog().show(this, new OpenAppDialog.OnConfirmListener() {
                    @Override
                    public void onOpen() {
                        try {
                            // If the Drive app is not installed, getLaunchIntentForPackage returns
                            // null and setFlags throws a NullPointerException. The catch then
                            // opens the market listing, and if no app handles market URIs it falls
                            // back to the web store page.
                            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                            LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(LaunchIntent);

                        } catch (NullPointerException e) {
                            try { // 설치되어 있지 않은 경우 안드로이드 마켓으로 이동.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.docs")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.android.apps.docs")));
                            }
                        }
                    }
                });
            }
        } else if (item.getItemId() == R.id.gdlist_goto_date) {
            MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker().build();

            datePicker.show(getSupportFragmentManager(), "DatePicker");
            datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                @Override
                public void onPositiveButtonClick(Long selection) {
                }
            });

            if ((mVideoFragment != null) && mVideoFragment.isAdded()){

            }

            else if ((mPictureFragment != null) && mPictureFragment.isAdded()) {
            }
        }else if (item.getItemId() == R.id.hide_calendar) {
            // Hiding the calendar pushes a null date to the attached fragments; showing it resets
            // to today's month.
            hideCalendar();
        }else if (item.getItemId() == R.id.show_calendar) {
            showCalendar();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With a loaded interstitial, the activity finishes only when the ad reports closed. With no
     * interstitial, or one not loaded yet, it finishes at once.
     */
    public void finishWithAd(){
        if(mInterstitialAd != null){
            CrashReporter.log(TAG, "show_full_Admob()");
            if(mInterstitialAd.isLoaded())
                mInterstitialAd.show(this, new AdCallback() {
                    @Override
                    public void onAdClosed(boolean closed) {
                        finish();
                    }
                    @Override
                    public void onAdShown(){ }

                    @Override
                    public void onAdFailed(){ }
                });
            else
                finish();
        }
        else
            finish();
    }

    @Override
    protected void onPause(){
        super.onPause();
        CrashReporter.log(TAG, "onPause()");
        isForeground = false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        CrashReporter.log(TAG, "onResume()");
        isalive = true;
        isForeground = true;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards memory pressure to Glide, as onLowMemory does, so its caches can shrink.
        com.bumptech.glide.Glide.with(this).onTrimMemory(level);
    }

}
