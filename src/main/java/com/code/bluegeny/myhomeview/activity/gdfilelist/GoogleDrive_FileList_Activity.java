/*
 * Lets the user pick a day in a month strip and passes it as selectedDate to a video list fragment
 * and a picture list fragment, which are switched by tabs. The show*Month methods refill the
 * shared days list, refresh the adapter and month label, and return the new selectedDate. The
 * next-month button is hidden at the current month. New fragments take the date through setDate
 * and attached ones through updateDate, gated by flags that onAttachFragment sets. Back and home
 * leave through finishWithAd.
 */
package com.code.bluegeny.myhomeview.activity.gdfilelist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.r_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.InterstitialAdManager;
import com.google.android.material.datepicker.g_2;
import com.google.android.material.datepicker.h_2;
import com.google.android.material.tabs.TabLayout;

import e3.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import m4.AppLog;
import v4.AppLaunchHelper;
import x3.FullAdListener;

//구글 드라이브에 업로드 된 비디오/사진 파일을 나열해주는 곳
//  월단위로 날짜 별 목록을 보여 주고 있다.
public class GoogleDrive_FileList_Activity extends f.d_2 {

    // AdMob Full Advertisement Class
    private InterstitialAdManager adManager;

    /**
     * True once onAttachFragment has seen a VideoListFragment; date changes are passed to
     * videoListFragment only while this is set, and pictureFragmentAttached plays the same role
     * for pictures.
     */
    private boolean videoFragmentAttached = false;
    private boolean pictureFragmentAttached = false;

    private TabLayout tabLayout;
    private RecyclerView calendarView;
    private ImageButton prevMonthButton;
    private ImageButton nextMonthButton;
    private TextView monthLabel;

    /**
     * Day items of the month on screen; the show*Month methods clear and refill this one list in
     * place, and it is the list handed to the adapter.
     */
    private ArrayList<CalendarDay> days;
    private CalendarDayAdapter calendarAdapter;


    /**
     * Date the list fragments are filtered by. It comes from a day tap (local midnight) or from a
     * show*Month method (last listed day, or now for the current month). It must be non-null
     * before showPreviousMonth, showNextMonth or isShowingCurrentMonth run; onCreate sets it
     * through showCurrentMonth.
     */
    private Date selectedDate = null;
    private e3.PictureListFragment pictureListFragment;
    private e3.VideoListFragment videoListFragment;



    /**
     * Moves one month back from selectedDate and lists every day of that month with the last one
     * selected. It returns the month's last day with selectedDate's time of day. Calendar.add
     * clamps the day, so the 31st moved into a 30-day month lands on the 30th, and month 0 rolls
     * back to month 11 of the previous year.
     */
    private Date showPreviousMonth() {
        days.clear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.add(Calendar.MONTH, -1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        int day_len = daysInMonth(year, month);
        calendar.set(Calendar.DAY_OF_MONTH, day_len);
        String monthText = new SimpleDateFormat("yyyy.MM", Locale.getDefault()).format(calendar.getTime());
        if(monthLabel!=null) monthLabel.setText(monthText);

        for (int i = 1; i <= day_len; i++) {
            Date date = makeDate(year, month, i);
            CalendarDay item = new CalendarDay();
            item.date = date;
            item.selected = (i == day_len); // 마지막 날만 하이라이트
            days.add(item);
        }

        if (calendarAdapter != null) {
            calendarAdapter.setDays(days);
            calendarAdapter.refresh();
        }
        return calendar.getTime();
    }

    /**
     * Lists only days 1 through today of the current month with today selected, e.g. 12 items on
     * the 12th, and returns the current instant with its time rather than a midnight date.
     */
    private Date showCurrentMonth() {
        days.clear();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        String monthText = new SimpleDateFormat("yyyy.MM", Locale.getDefault()).format(calendar.getTime());
        if(monthLabel!=null) monthLabel.setText(monthText);
        for (int i = 1; i <= today; i++) {
            Date date = makeDate(year, month, i);
            CalendarDay item = new CalendarDay();
            item.date = date;
            item.selected = (i == today); // 오늘만 하이라이트
            days.add(item);
        }

        if (calendarAdapter != null) {
            calendarAdapter.setDays(days);
            calendarAdapter.refresh();
        }
        return calendar.getTime();
    }

    /**
     * Moves one month forward from selectedDate. A past month gets all its days, but when the move
     * lands on the current month the list stops at today, e.g. 12 items on the 12th. The last
     * listed day is both selected and returned.
     */
    private Date showNextMonth() {
        days.clear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.add(Calendar.MONTH, +1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        //다음 달 일수는 이번 달 일수대로 다 보여주되,
        //시점이 이번 달 이면, 오늘 까지만 표시 한다.
        int day_len = daysInMonth(year, month);
        Calendar curMonthCal = Calendar.getInstance();
        int curYear = curMonthCal.get(Calendar.YEAR);
        int curMonth = curMonthCal.get(Calendar.MONTH);
        int today = curMonthCal.get(Calendar.DATE);

        if(curYear==year && curMonth==month){
            day_len = today; //이번 달이면, 오늘 까지만 표시 하기 위해서
        }
        calendar.set(Calendar.DAY_OF_MONTH, day_len);
        String monthText = new SimpleDateFormat("yyyy.MM", Locale.getDefault()).format(calendar.getTime());
        if(monthLabel!=null) monthLabel.setText(monthText);
        for (int i = 1; i <= day_len; i++) {
            Date date = makeDate(year, month, i);
            CalendarDay item = new CalendarDay();
            item.date = date;
            item.selected = (i == day_len); // day_len 날만 하이라이트
            days.add(item);
        }

        if (calendarAdapter != null) {
            calendarAdapter.setDays(days);
            calendarAdapter.refresh();
        }
        return calendar.getTime();
    }

    /**
     * Builds local midnight for a 0-based month, as Calendar.MONTH uses. Calendar.set defers
     * recomputation until getTime, so setting the month while today's day number exceeds that
     * month's length does not spill over before the day is set. A day outside the month would
     * still roll over, so callers pass only 1 up to the month length.
     */
    public static Date makeDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Length of a 0-based month under Gregorian rules, e.g. month 1 gives 29 in a leap year and 28
     * otherwise.
     */
    private int daysInMonth(int year, int month) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when selectedDate is in the same year and month as now; the next button is hidden in
     * that case so the strip does not move past the current month.
     */
    private boolean isShowingCurrentMonth(){
        Calendar cur_cal = Calendar.getInstance();
        int curYear = cur_cal.get(Calendar.YEAR);
        int curMonth = cur_cal.get(Calendar.MONTH);
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        int targetYear = cal.get(Calendar.YEAR);
        int targetMonth = cal.get(Calendar.MONTH);
        return (curYear == targetYear && curMonth == targetMonth);
    }


    // 사진 리스트 보여 주기
    private void showPictureList(){
        // The picture fragment is created once and gets the selected date through setDate; later
        // changes reach it through updateDate from the month buttons and day taps.
        if(pictureListFragment == null){
            pictureListFragment = new e3.PictureListFragment();
            pictureListFragment.setDate(selectedDate);
        }

        // The tag checks decide whether the video fragment is passed to m and whether the picture
        // fragment still needs b, so repeated tab switches do not call b twice for one tag; r and
        // h run on every call.
        r_2 fragmentTransaction = getSupportFragmentManager().m();
        if(videoListFragment!=null && getSupportFragmentManager().i0("GD_VIDEOLIST_FRAG_TAG")!=null) {
            fragmentTransaction.m(videoListFragment);
        }
        if(getSupportFragmentManager().i0("GD_PICTURELIST_FRAG_TAG")==null) {
            fragmentTransaction.b(R.id.container_gdlist, pictureListFragment, "GD_PICTURELIST_FRAG_TAG");
        }
        fragmentTransaction.r(pictureListFragment);
        fragmentTransaction.h();
    }

    // 비디오 리스트 보여 주기
    // Fragment에 데이터 셋팅
    private void showVideoList(){
        if(videoListFragment == null){
            videoListFragment = new e3.VideoListFragment();
            videoListFragment.setDate(selectedDate);
        }
        r_2 fragmentTransaction = getSupportFragmentManager().m();
        if(getSupportFragmentManager().i0("GD_VIDEOLIST_FRAG_TAG")==null) {
            fragmentTransaction.b(R.id.container_gdlist, videoListFragment, "GD_VIDEOLIST_FRAG_TAG");
        }
        if(pictureListFragment!=null && getSupportFragmentManager().i0("GD_PICTURELIST_FRAG_TAG")!=null) {
            fragmentTransaction.m(pictureListFragment);
        }


        fragmentTransaction.r(videoListFragment);
        fragmentTransaction.h();
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if(fragment instanceof e3.VideoListFragment ){
            videoListFragment = (e3.VideoListFragment) fragment;
            videoFragmentAttached = true;
        }
        if(fragment instanceof e3.PictureListFragment){
            pictureListFragment = (e3.PictureListFragment) fragment;
            pictureFragmentAttached = true;
        }
    }

    //button : back
    @Override
    public void onBackPressed() {
        AppLog.info("GN_GD_FileList_Act", "onBackPressed()");
        finishWithAd();
    }

    /**
     * Finishes at once unless an ad manager exists and reports a loaded ad; in that case finish
     * waits for onFinished, whatever its argument is.
     */
    public void finishWithAd(){
        // show ad if loaded
        if ( adManager != null) {
            AppLog.info("GN_GD_FileList_Act", "show_full_Admob()");
            if ( adManager.isLoaded()) {
                adManager.show(this, new FullAdListener() {  // display the ad
                    @Override
                    public void onShown() {
                    }

                    @Override
                    public void onClosed() {

                    }

                    @Override
                    public void onFinished(boolean finished) {
                        finish();
                    }
                });
            } else {
                finish();
            }
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate because any fragment attached during it goes through
        // onAttachFragment, which sets these flags; resetting afterwards would drop that.
        videoFragmentAttached = false;
        pictureFragmentAttached = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdlist_layout);
        setTitle(R.string.cloud);

        // 뒤로가기
        if (n() != null) {
            n().r(true);
            n().s(true);
        }

        tabLayout = (TabLayout)findViewById(R.id.tablayout_gdlist);
        tabLayout.d(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.f_2 tab) {

            }

            @Override
            public void b(TabLayout.f_2 tab) {
                // m0 on the fragment manager runs before a list is shown; a g() value of 0 selects
                // the video list and any other value selects the picture list.
                getSupportFragmentManager().m0();
                if(tab.g()==0) {
                    showVideoList();
                }else{
                    showPictureList();
                }
            }

            @Override
            public void c(TabLayout.f_2 tab) {

            }
        });

        prevMonthButton = findViewById(R.id.imageButton_month_prev);
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A month before the current one is never the current month, so the next button
                // becomes visible again.
                selectedDate = showPreviousMonth();
                nextMonthButton.setVisibility(View.VISIBLE);

                if(videoListFragment!=null && videoFragmentAttached == true){
                    videoListFragment.updateDate(selectedDate);
                }
                if(pictureListFragment!=null && pictureFragmentAttached == true){
                    pictureListFragment.updateDate(selectedDate);
                }
            }
        });

        nextMonthButton = findViewById(R.id.imageButton_month_next);
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDate = showNextMonth();
                // This hiding is what stops forward navigation past the current month.
                if(isShowingCurrentMonth()){
                    nextMonthButton.setVisibility(View.INVISIBLE);
                }
                if(videoListFragment!=null && videoFragmentAttached == true){
                    videoListFragment.updateDate(selectedDate);
                }
                if(pictureListFragment!=null && pictureFragmentAttached == true){
                    pictureListFragment.updateDate(selectedDate);
                }
            }
        });

        monthLabel = findViewById(R.id.textView_month);

        calendarView = findViewById(R.id.recyclerview_calendar);
        LinearLayoutManager mRecyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        calendarView.setLayoutManager(mRecyclerViewLayoutManager);

        if (days == null) {
            days = new ArrayList<CalendarDay>();
        }

        // 어댑터 없을 때만 새로 생성
        if (calendarView.getAdapter() == null) {
            calendarAdapter = new CalendarDayAdapter(this, new CalendarDayAdapter.OnDayClickListener() {
                @Override
                public void onDayClick(Date date, int position) {
                    selectedDate = date;
                    if (calendarAdapter != null) {
                        calendarAdapter.setSelectedPosition(position);
                        calendarAdapter.refresh();
                    }
                    if (videoListFragment != null && videoFragmentAttached == true) {
                        videoListFragment.updateDate(date);
                    }
                    if (pictureListFragment != null && pictureFragmentAttached == true) {
                        pictureListFragment.updateDate(date);
                    }
                }
            });
            calendarAdapter.setDays(days);
            calendarView.setAdapter(calendarAdapter);
        }

        // Must follow the label and adapter setup so both receive the first month, and must
        // precede showVideoList so the new fragment is created with this date; the current month
        // needs no next button.
        selectedDate = showCurrentMonth();
        nextMonthButton.setVisibility(View.INVISIBLE);

        showVideoList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_googledrive_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release full ad
        if (this.adManager != null) {
            this.adManager.destroy();
            this.adManager = null;
        }

        com.bumptech.glide.b_2.c(this).b();
        this.videoListFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppLog.info("GN_GD_FileList_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finishWithAd();
        }else if(item.getItemId() == R.id.gdlist_open_gdrive){
            AppLog.info("GN_GD_FileList_Act", "onOptionsItemSelected() : gdlist_open_gdrive");
            if(!isFinishing()) {
                final AppLaunchHelper appInstall = new AppLaunchHelper();
                appInstall.show(GoogleDrive_FileList_Activity.this, new AppLaunchHelper.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // getLaunchIntentForPackage returns null when the app is not
                            // installed, so setFlags throws NullPointerException and the store
                            // listing is opened instead: first through the market scheme, then
                            // through the web page when nothing handles that scheme.
                            Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (NullPointerException e) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.docs")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.android.apps.docs")));
                            }
                        }
                    }
                });
            }
        }else if (item.getItemId() == R.id.gdlist_filter) {
            final g_2<j0.d_2<Long, Long>> picker =
                    g_2.e_2.c().a();
            picker.show(
                    getSupportFragmentManager(),
                    "DatePicker");

            picker.n(
                    new h_2<j0.d_2<Long, Long>>() {
                        @Override
                        public void a(j0.d_2<Long, Long> selection) {
                        }
                    });

            if(videoListFragment != null && videoListFragment.isAdded()) {
            }else if (pictureListFragment != null && pictureListFragment.isAdded()) {
            }

        }
        // Every branch falls through to the superclass call, so the home item is also passed on
        // after finishWithAd.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Both memory callbacks are forwarded, after the framework's own handling, to the object
        // that com.bumptech.glide.b_2.u returns for this activity.
        com.bumptech.glide.b_2.u(this).onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        com.bumptech.glide.b_2.u(this).onTrimMemory(level);
    }
}
