/*
 * Lists the user's registered devices, except this phone, as swipe-to-refresh cards with a native
 * ad row, today's connect count and a credit counter, and opens a live connection when a card's
 * snapshot is tapped. reload() reads the device list, applies the three-device warning for
 * non-premium users and hands the list to DeviceAdapter, whose onBindViewHolder wires each card's
 * menu and connect handlers. A tap goes to startRemoteChannel for premium users, otherwise through
 * connectWithCount to startNormalChannel or startCreditChannel; all share the EzRtcManager in
 * rtcConnector and a one-shot connectCallback. ActionReceiver turns action strings into reloads,
 * row refreshes and teardown of progress dialogs.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WifiLockState;
import com.code.bluegeny.myhomeview.activity.CCTV_view_Activity;
import com.code.bluegeny.myhomeview.activity.Device_Remove_List_Activity;
import com.code.bluegeny.myhomeview.ads.FacebookNativeAd;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;
import com.code.bluegeny.myhomeview.ads.NativeAdListener;
import com.code.bluegeny.myhomeview.animation.BlinkAnimationFactory;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.custom_class.TimedProgressDialog;
import com.code.bluegeny.myhomeview.dialog.InstructionDialog;
import com.code.bluegeny.myhomeview.dialog2.BlockUserDialog;
import com.code.bluegeny.myhomeview.dialog2.CameraModeWarningDialog;
import com.code.bluegeny.myhomeview.dialog2.DeviceDeleteDialog;
import com.code.bluegeny.myhomeview.dialog2.DeviceNameDialog;
import com.code.bluegeny.myhomeview.dialog2.MotionDetectDialog;
import com.code.bluegeny.myhomeview.dialog2.NoCreditDialog;
import com.code.bluegeny.myhomeview.dialog2.PeriodicMonitorDialog;
import com.code.bluegeny.myhomeview.dialog2.PinInputDialog;
import com.code.bluegeny.myhomeview.dialog2.PinSaveDialog;
import com.code.bluegeny.myhomeview.dialog2.RemoteCctvModeDialog;
import com.code.bluegeny.myhomeview.dialog2.RewardAdDialog;
import com.code.bluegeny.myhomeview.dialog2.WellConnectWarningDialog;
import com.code.bluegeny.myhomeview.ezRTC.ConnectionGate;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager2;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.VersionChecker;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.firebase.message.PremiumConnection;
import com.code.bluegeny.myhomeview.firebase.message.RenewMessenger;
import com.code.bluegeny.myhomeview.firebase.model.ConnectCounts;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.code.bluegeny.myhomeview.google_login.GoogleSignInManager;
import com.code.bluegeny.myhomeview.connect.ShareController;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.pin.PinStore;
import com.code.bluegeny.myhomeview.share.CreditManager;
import com.code.bluegeny.myhomeview.snapshot.SnapshotSaver;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The main Device List View(= CCTVs)
 *
 */
public class DeviceListFragment extends Fragment {
	private final static String logTag = "GN_Device_List_frag";
	/**
	 * Set when any connection reports connected and cleared when it closes. It is static, so every
	 * instance of this fragment shares it, and isConnecting() also clears it on its own after
	 * repeated checks.
	 */
	private static boolean connectPending = false;
	/**
	 * Counts isConnecting() calls; when the count passes two, both it and connectPending are
	 * reset.
	 */
	private static int connectCheckCount = 0;
	/**
	 * Reports whether a connection is still marked pending, but lets a stuck flag through after a
	 * few checks. Trace with the flag true and the counter at 0: the first and second calls return
	 * true, and the third pushes the counter to 3, resets it to 0 and the flag to false, and
	 * returns false. The counter grows on every call whatever the flag holds and is cleared only
	 * by that reset, so it carries over from one connection to the next.
	 */
	public static boolean isConnecting() {
		connectCheckCount++;
		if(connectCheckCount > 2) {
			connectCheckCount = 0;
			connectPending = false;
		}
		return connectPending;
	}
	/**
	 * Static and so shared by all instances; read by isFragmentResumed(), the two static
	 * visibility helpers at the end and showTotalDeviceWarning(), which opens no dialog while it
	 * is false.
	 */
	private static boolean resumed = false;
	public static boolean isFragmentResumed() {return resumed;}
	@Override
	public void onPause()
	{
		CrashReporter.logField(logTag, "onPause()");
		resumed = false;
		super.onPause();
	}
	@Override
	public void onResume()
	{
		CrashReporter.logField(logTag, "onResume()");
		super.onResume();
		resumed = true;
	}

	@Override // only clear dependent view references
	public void onDestroyView() {
		super.onDestroyView();
		// The instance is retained (setRetainInstance in onCreateView), so only what belongs to
		// the old view is dropped here. creditDialog is reset so the next click builds a dialog on
		// the current activity, and a showing warning dialog is dismissed so it does not outlive
		// its window.
		rootView = null;
		creditDialog = null;
		if(warningDialog != null){
			if (warningDialog.isShowing()) warningDialog.dismiss();
			warningDialog = null;
		}
	}
	@Override
	public void onDestroy() {
		CrashReporter.logField(logTag, "onDestroy()");
		// The receiver is unregistered before anything else, because its handlers dereference
		// adapter, devices and the dialogs that the rest of this method sets to null.
		if (deviceLoader != null) {
			deviceLoader.unregister(getActivity());
			deviceLoader = null;
		}
		if(warningDialog != null){
			if (warningDialog.isShowing()) warningDialog.dismiss();
			warningDialog = null;
		}
		if(progressDialog != null){
			if(progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = null;
		}
		if(adapter != null) {
			adapter = null;
		}
		// The layout listener is removed and the adapter and layout manager detached before the
		// RecyclerView reference is dropped, so the view stops calling back into this fragment.
		if(recyclerView != null){
			if(layoutListener != null){
				recyclerView.removeOnLayoutChangeListener(layoutListener);
				layoutListener = null;
			}
			recyclerView.setLayoutManager(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		if(nativeAdLoader != null) {
			nativeAdLoader.release();
			nativeAdLoader = null;
		}
		// A null list is the signal the pending reload callback checks to stop the spinner and
		// return without touching the adapter.
		if(devices != null){
			devices.clear();
			devices = null;
		}
		if(refreshLayout != null) {
			refreshLayout.setOnRefreshListener(null);
			refreshLayout = null;
		}
		if(creditLayout != null){
			creditLayout.setOnClickListener(null);
			creditLayout = null;
		}
		lastConnectTime = null;
		recyclerAdapter = null;
		layoutManager = null;
		rootView = null;
		creditLayout = null;
		connectCountView = null;
		creditView = null;
		connectCallback = null;
		// resumed is static, so it is reset here as well as in onPause().
		resumed = false;
		super.onDestroy();
	}

	private View rootView;
	private RecyclerView recyclerView;
	private LayoutChangeListener layoutListener;
	private RecyclerView.Adapter recyclerAdapter;
	private RecyclerView.LayoutManager layoutManager;
	private DeviceAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * The one list shared with DeviceAdapter: reload() clears and refills it in place, and a null
	 * entry marks the native ad row.
	 */
	private ArrayList<DeviceProfile> devices;
	private LinearLayout creditLayout;
	private TextView connectCountView;
	private TextView creditView;
	private EzRtcManager rtcConnector;
	/**
	 * Last_connectDate of the card last tapped to connect; reportElapsedTime() parses it once the
	 * connection comes up.
	 */
	private String lastConnectTime;
	private TimedProgressDialog progressDialog;
	/**
	 * Position of the card last tapped to connect; the DLF_RELOAD_SNAPVIEW broadcast rebinds this
	 * row.
	 */
	private int selectedPosition = 0;
	/**
	 * MAC of the card whose menu was last opened, paired with pendingPosition for the
	 * DLF_UPDATE_DEVICE_DATA broadcast.
	 */
	private String selectedMac;
	/**
	 * Row of the last opened menu; it stays -1 until a menu is opened, which keeps
	 * DLF_UPDATE_DEVICE_DATA from acting.
	 */
	private int pendingPosition = -1;
	/**
	 * total_connect from the latest count read in updateTodayConnect(); the connect tap uses it to
	 * decide whether an interstitial ad comes first.
	 */
	private int totalConnect = 0;
	private FacebookNativeAd nativeAdLoader;
	/**
	 * elapsedRealtime() of the last native ad load, used for the 60-second reload cooldown in
	 * onBindViewHolder.
	 */
	private long lastNativeAdTime = 0;

	/**
	 * Set by DeviceAdapter.setDevices(); false from each view creation until the first list
	 * arrives.
	 */
	private boolean hasListLoaded = false;

	/**
	 * True while a non-premium user is at the device limit found by the last reload.
	 */
	private boolean shareLimitReached = false;

	/**
	 * elapsedRealtime() of the last connect tap that passed the checks; taps within two seconds of
	 * it are ignored.
	 */
	private long lastConnectClick = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CrashReporter.logField(logTag, "onCreateView()");
		rootView = inflater.inflate(R.layout.recycleview_device_layout, container, false);
        // The instance survives configuration changes, so non-view state such as rtcConnector and
        // the counts outlives the view; onDestroyView() clears only view-bound fields.
        setRetainInstance(true);
        
    	// resumed is set here as well as in onResume(), so the list counts as visible as soon as
    	// its view exists; the load and limit flags start over for the new view.
    	resumed = true;
    	hasListLoaded = false;
    	shareLimitReached = false;

		// A detached fragment is only reported here; the method carries on regardless.
		if(!isAdded()) {
			String msg = "onCreateView():isAdded()=false";
			String msgValue = "Fragment Not Attached: Context=NULL";
			CrashReporter.reportPairTrace(logTag, msg, msgValue);
		}
        
		// Dialog for remote menu requests; showRemoteProgress() shows it and the
		// DLF_CLOSE_REMOTE_PROGBAR broadcast dismisses it.
		progressDialog = new TimedProgressDialog(getActivity());
		
		// Update connection status immediately, rather than waiting for a heartbeat.
        getActivity().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        getActivity().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

		// The registrar object is kept across view recreations, while a new ActionReceiver is
		// registered on each call; onDestroy() unregisters through the same registrar.
		if (deviceLoader == null)
			deviceLoader = new BroadcastRegistrar();
		deviceLoader.register(getActivity(), new ActionReceiver());
			
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		// A fresh list per view, handed to the adapter by reference, so whatever reload() puts
		// into it is what the adapter shows.
		devices = new ArrayList<>();
		// A just-inflated RecyclerView has no adapter yet, so a new DeviceAdapter is attached on
		// each view creation.
		if(recyclerView.getAdapter() == null) {
			adapter = new DeviceAdapter(devices);
			recyclerAdapter = adapter;
			recyclerView.setAdapter(recyclerAdapter);
		}
        
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_device_layout);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // A swipe writes a tracking entry and reloads, but only while the activity is alive.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
					String userId = new AppPrefs(getActivity()).getUserIdOrExit();
					String deviceId = DeviceUtils.getAndroidId(getActivity());
					String message = "DEVICE_FRAG:RELOAD()";
					new UserDatabase().setUserTracking(userId, deviceId, message);
					reload();
				}
			}
        });
        layoutListenerAttach();
        
		//Credit
		creditLayout = (LinearLayout)rootView.findViewById(R.id.Linearlayout_Credit);
		// Premium users see no credit bar.
		if(IapManager.isPremium()) {
			creditLayout.setVisibility(View.GONE);
		}
		else {
			creditLayout.setVisibility(View.VISIBLE);
		}
		// The reward dialog is built on the first click and kept for later clicks; the isShowing
		// check stops a second tap from opening it twice.
		creditLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = new AppPrefs(getActivity()).getUserIdOrExit();
				String deviceId = DeviceUtils.getAndroidId(getActivity());
				AnalyticsLogger.logCustomString("RECOMMEND_APP", "USER_ID", userId);
				String message = "DEVICE_FRAG:CREDIT DIALOG SHOW";
				new UserDatabase().setUserTracking(userId, deviceId, message);
				if(creditDialog == null) {
					creditDialog = new RewardAdDialog(getActivity());
				}
				if(!creditDialog.isShowing()) {
					creditDialog.showRewardDialog();
				}
			}
		});
		connectCountView = (TextView) rootView.findViewById(R.id.textView_total_connect_num);
		creditView = (TextView) rootView.findViewById(R.id.textView_total_credit);
		LinearLayout creditTextGroup = (LinearLayout)rootView.findViewById(R.id.linearlayout_recycle_credit_textgroup);
		Space creditSpace = (Space)rootView.findViewById(R.id.space_recycle_credit_text);
		RemoteConfigManager config = new RemoteConfigManager();
		// The credit text and its spacer are shown only when remote config enables rewards.
		if (!config.isRewardEnabled()) {
			creditTextGroup.setVisibility(View.GONE);
			creditSpace.setVisibility(View.GONE);
		} else {
			creditTextGroup.setVisibility(View.VISIBLE);
			creditSpace.setVisibility(View.VISIBLE);
		}

		// First load of the list; reload() starts the refresh spinner itself.
		reload();
		
		return rootView;
    }

	private RewardAdDialog creditDialog;

	private class LayoutChangeListener implements View.OnLayoutChangeListener {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if(!getActivity().isFinishing() && !getActivity().isDestroyed() && (recyclerAdapter != null)) {
				int cnt = recyclerAdapter.getItemCount();
				if (cnt > 0) {
					if(hasListLoaded && !MainActivity.cameraModeActive && !shareLimitReached) {

					}
				}
			}
		}
	}
	/**
	 * Keeps a single listener instance in layoutListener so that onDestroy() can remove the exact
	 * object that was added.
	 */
	private void layoutListenerAttach() {
		if (layoutListener == null)
			layoutListener = new LayoutChangeListener();
		recyclerView.addOnLayoutChangeListener(layoutListener);
	}
	private BroadcastRegistrar deviceLoader;
	SweetDialog warningDialog;

	/**
	 * Outcome of one connect attempt. Each path calls at most one method and then nulls
	 * connectCallback, so a result is reported once. onLimitReached() is also used for failures
	 * (count read cancelled, no connector), and its implementations only close the connect
	 * progress dialog.
	 */
	private interface ConnectCallback {
		void onSuccess();
		void onDataMissing();
		void onLimitReached();
	}
	/**
	 * Holds the callback of the latest attempt only; a new attempt overwrites an unfinished one.
	 */
	private ConnectCallback connectCallback;
	/**
	 * Refreshes the whole screen: shows the spinner, starts the connect-count and block-flag
	 * reads, and listens for the device list. The list callback rebuilds devices in place, handles
	 * the device limit and an unregistered phone, prunes saved PINs and notifies the adapter.
	 * Every exit from the callback, including the cancelled one, stops the spinner.
	 */
	public void reload(){
		if (getActivity() != null && !((getActivity() == null) ? false : getActivity().isFinishing()) &&
				!getActivity().isDestroyed()) {
			if(refreshLayout == null) return; // the view is destroyed

			if (!refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(true); // show progress bar
			}

			// Both reads run alongside the device-list read; their results arrive independently of
			// it.
			renewTodayConnect();
			checkForceClose();
			// get device list from firebase
			final String AndroidID = DeviceUtils.getAndroidId(getActivity());
			String userId = new AppPrefs(getActivity()).getUserIdOrExit();
			new UserDatabase().listenDevices(userId, new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					// onDestroy() nulls the list, so a result arriving after destruction only
					// stops the spinner.
					if(devices == null) {
						if(refreshLayout != null) {
							refreshLayout.setRefreshing(false);
						}
						return;
					}
					long child_num = snapshot.getChildrenCount();
					IapManager.isPremium();
					
					// realDeviceNumbers counts every entry with a MAC, this phone included, while
					// only other devices go into the list; AndroidID_Matched records whether this
					// phone's own entry is present.
					int realDeviceNumbers = 0;
					boolean AndroidID_Matched = false; //flag
					devices.clear();
					for (DataSnapshot child: snapshot.getChildren()) {
						DeviceProfile value = child.getValue(DeviceProfile.class);
						if(value != null) {
							if(value.MACaddress != null) {
								realDeviceNumbers++;
								if(value.MACaddress.equals(DeviceUtils.getAndroidId(getActivity())))
									AndroidID_Matched = true;
								if (!value.MACaddress.equals(AndroidID))
									devices.add(value);
								// Adds the ad row for non-premium users right after the first
								// other device. Trace with entries [this phone, A, B]: this phone
								// adds nothing and leaves size 0; A makes size 1 and a null
								// follows; B gives [A, null, B]. The size can equal 1 only once,
								// so there is at most one ad row and it sits at index 1.
								if(devices.size() == 1 && !IapManager.isPremium()) {
									// add dummy device to show ad
									devices.add(null);
								}
							}
							else{
								// An entry without a MACaddress is deleted from the database and
								// is neither counted nor listed.
								child.getRef().removeValue(); //remove entry
							}
						}
					}
					
					//Device Limit Warning
					boolean isLimitDeviceNumbers = false;
					shareLimitReached = false;
					// The limit counts this phone: the phone plus two other devices makes 3 and
					// triggers the warning for a non-premium user outside camera mode.
					// MainActivity's share-connect dialog is closed first so the warning is not
					// stacked on it.
					if(realDeviceNumbers >= 3) {isLimitDeviceNumbers = true;}
					if(isLimitDeviceNumbers && !IapManager.isPremium() && !MainActivity.cameraModeActive) {
						SweetDialog connect_dialog = ((MainActivity) getActivity()).getCurrentDialog();
						if(connect_dialog != null && connect_dialog.isShowing() && !((MainActivity) getActivity()).isFinishing()) {
							CrashReporter.logField(logTag, "Reload(): Dismiss Share Connect Dialog due to Limit device numbers");
							connect_dialog.dismiss();
						}
						shareLimitReached = true;
						showTotalDeviceWarning(); //Non-premium!
					}
					else{
						// Below the limit, or for a premium user or in camera mode, a warning left
						// over from an earlier reload is closed.
						if(warningDialog != null && warningDialog.isShowing() && !((MainActivity) getActivity()).isFinishing()) {
							CrashReporter.logField(logTag, "Reload(): Dismiss Warning Dialog due to Limit device numbers");
							warningDialog.dismiss();
							warningDialog = null;
						}
					}
					
					// If this device is not registered, ask to log in again
					if(!AndroidID_Matched){
						if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
							// The dialog cannot be cancelled, so OK, which signs out to the login
							// screen, is the only way on; the return below skips the adapter
							// update and PIN pruning.
							SweetDialog dialog = new SweetDialog(getActivity(), SweetDialog.ERROR_TYPE);
							dialog.setCancelable(false);
							dialog.setCanceledOnTouchOutside(false);
							dialog.setTitleText(R.string.error_title);
							dialog.setContentText(R.string.not_registered_device_msg);
							dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetDialog sweetDialog) {
									sweetDialog.dismiss();
									GoogleSignInManager.getInstance().signOutToLogin(getActivity());
								}
							});
							dialog.show();
						}

						refreshLayout.setRefreshing(false);
						return;
					}
					
					// With no other device, MainActivity's next-step prompt appears only while
					// that activity is resumed. Otherwise saved PINs for devices no longer listed
					// are dropped.
					if(devices.size() == 0){
						if (MainActivity.isResumed)
							((MainActivity)getActivity()).showOneMoreStep();
					}
					else{
						PinStore pinStore_ = new PinStore(getActivity());
						pinStore_.removeUnlistedDevices(devices);
					}

                    // setDevices() receives the same list the adapter already holds and sets
                    // hasListLoaded before the full rebind.
                    adapter.setDevices(devices);
                    adapter.notifyDataSetChanged();
					refreshLayout.setRefreshing(false);
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					// A cancelled read signs the user out through handleLoadError().
					refreshLayout.setRefreshing(false);
					handleLoadError("Reload()", databaseError);
				}
			});
		}
	}

	/**
	 * Shows a warning that asks the user to upgrade when the device limit is reached
	 */
	private void showTotalDeviceWarning()
	{
		CrashReporter.logField(logTag, "show_SweetDialog_TotalDevice_Warnning()");
		// Nothing is shown while paused; a later reload() that still finds the limit shows it.
		if(resumed == false) return; // onPause was called

		// One warning dialog is reused: created on first use, or dismissed and then reconfigured
		// with a fresh custom view when already on screen.
		if (warningDialog == null)
			warningDialog = new SweetDialog(getActivity(), SweetDialog.VERTICAL_BUTTON_TYPE);
		else if (warningDialog.isShowing())
			warningDialog.dismiss();
			
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View dialogView = inflater.inflate(R.layout.custom_total_device_warning_dialog, null);
		TextView notice = (TextView) dialogView.findViewById(R.id.textView_premium_user_update);
		notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InstructionDialog(getActivity(), null).show();
			}
		});
			
		warningDialog.setTitleText(R.string.error_title);
		warningDialog.setCustomView(dialogView);
		warningDialog.setCanceledOnTouchOutside(false);
		warningDialog.setButtonsVisible(true);
		// The cancel button turns the same dialog into a logout confirmation: custom view hidden,
		// text and confirm button replaced, type switched to error. Confirming removes this
		// phone's device entry, then sends the reload notice, then signs out, each step in the
		// previous step's completion callback; the dialog is dismissed at once without waiting for
		// them.
		warningDialog.setCancelButton(R.string.Kakao_logout, new SweetDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetDialog sweetDialog) {
				sweetDialog.setTitle(R.string.Kakao_logout);
				sweetDialog.showCustomView(false);
				sweetDialog.setContentText(getString(R.string.logout_notice));
				sweetDialog.setConfirmButton(R.string.Kakao_logout, new SweetDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetDialog sweetDialog) {
						String userId = new AppPrefs(getActivity()).getUserIdOrExit();
						String deviceId = DeviceUtils.getAndroidId(getActivity());
						new UserDatabase().removeDeviceEntry(userId, deviceId, new DatabaseReference.CompletionListener() {
							@Override
							public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
								new DeviceMessenger().sendReloadAndNotify(getActivity(), new OnCompleteListener() {
									@Override
									public void onComplete(Task task) {
										GoogleSignInManager.getInstance().signOutToLogin(getActivity());
									}
								});
							}
						});
						warningDialog.dismiss();
						warningDialog = null;
					}
				});
				sweetDialog.changeAlertType(SweetDialog.ERROR_TYPE);
			}
		});
		// The neutral button opens the removal screen. The static callback is set before the
		// activity starts so that a removal there reloads this list.
		warningDialog.setNeutralButton(R.string.remove_device_dialog_title, new SweetDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetDialog sweetDialog) {
				sweetDialog.dismiss();
				warningDialog = null;
				Device_Remove_List_Activity.setCallback(new Device_Remove_List_Activity.RemoveCallback() {
					@Override
					public void onRemoved() {
						reload();
					}
				});
				Intent intent = new Intent(getActivity(), Device_Remove_List_Activity.class);
				startActivity(intent);
			}
		});
		// Purchase closes the warning and opens the shop item in MainActivity.
		warningDialog.setConfirmButton(R.string.alert_purchase, new SweetDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetDialog sweetDialog) {
				warningDialog.dismiss();
				warningDialog = null;
				((MainActivity)getActivity()).selectShopItem();
			}
		});
		// Back press decides by purchase receipt: no receipt, or a failed read, clears the app
		// data; an existing receipt opens the shop again while the activity is alive.
		warningDialog.setBackPressButton(new SweetDialog.onBackPressListener() {
			@Override
			public void onBackPressed(SweetDialog sweetDialog) {
				warningDialog.dismiss();
				warningDialog = null;
				String userId = new AppPrefs(getActivity()).getUserIdOrExit();
				new UserDatabase().listenBuyReceipt(userId, new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						if(!snapshot.exists()) {
							DeviceUtils.clearAppData(getActivity());
						}
						else if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
							((MainActivity) getActivity()).selectShopItem();
						}
					}
					@Override
					public void onCancelled(DatabaseError databaseError) {
						DeviceUtils.clearAppData(getActivity());
					}
				});
			}
		});
		warningDialog.show();
		// The warning style is applied after show().
		warningDialog.Show_Warning_Type(true);
	}

	/**
	 * Reloads one device entry and refreshes its row
	 * @param selectPosition
	 * @param MAC
	 */
	private void updateDeviceData(final int selectPosition, final String MAC){
		String userId = new AppPrefs(getActivity()).getUserIdOrExit();
		new UserDatabase().listenDeviceById(userId, MAC, new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				DeviceProfile deviceProfile_data = snapshot.getValue(DeviceProfile.class);
				if(deviceProfile_data != null){
					// The fresh profile replaces the row only if that position still exists, is
					// not the ad row and still holds the same MAC. Example: the menu of row 2 was
					// opened, then a reload moved that device to row 0; row 2 now holds another
					// MAC and the update is dropped. A null profile changes nothing.
					if(devices != null && selectPosition >= 0 && selectPosition < devices.size()
							&& devices.get(selectPosition) != null && MAC.equals(devices.get(selectPosition).MACaddress)) {
						devices.set(selectPosition, deviceProfile_data);
						adapter.notifyItemChanged(selectPosition);
					}
				}
			}
			@Override
			public void onCancelled(DatabaseError databaseError) {
				// A failed read is only reported; the row keeps its old data.
				CrashReporter.reportPairFault(logTag, "update_Device_data(): onCancelled()", databaseError.getMessage());
				CrashReporter.recordException(databaseError.toException());
			}
		});
	}

	/**
	 * Renews today's connect count and the credit view for non-premium users
	 */
	private void renewTodayConnect()
	{
		// Premium users skip both the count and the credit refresh.
		if(!IapManager.isPremium()) //If not premium, update and show
		{
			final String userId = new AppPrefs(getActivity()).getUserIdOrExit();
			// When the renew check reports true, the count is shown and, if remote config enables
			// the attendance credit and the user is still not premium, one credit is added, a
			// toast shown and the credit view refreshed; when it reports false, only the count is
			// shown.
			new UserDatabase().checkTodayConnectRenew(userId, new UserDatabase.OnRenewResultCallback() {
				@Override
				public void onResult(boolean exists) {
					if(exists) {
						updateTodayConnect(userId);
						if (new RemoteConfigManager().getAttendCredit()) {
							if (!IapManager.isPremium()) {
								new CreditManager().sumCredit(getActivity(), 1, new CreditManager.SumCreditCallback() {
									@Override
									public void onSummed(boolean success) {
										if (success) {
											Toast.makeText(getActivity(), R.string.attend_credit_msg, Toast.LENGTH_SHORT).show();
											updateCreditView();
										}
									}
								});
							}
						}
					}
					else
						updateTodayConnect(userId);
				}

				@Override
				public void onError(String errorMessage) {
					// Any error signs out; a null message, reported as missing data, first writes
					// the check date.
					if(errorMessage != null) {
						handleMessageError("update_Renew_TodayConnect_textview():Error()=" + errorMessage);
					}
					else {
						new UserDatabase().updateCheckDate(userId);
						handleMessageError("update_Renew_TodayConnect_textview():Error() = Data Not exist");
					}
				}
			});
			// The credit view is refreshed right away, without waiting for the renew check.
			updateCreditView();
		}
	}
	
	/**
	 * Updates the credit view
	 */
	private void updateCreditView(){
		// Reads the credit, shows it as plain digits and writes the same value back as the user's
		// earned credit; the result is dropped once the fragment has no activity.
		new CreditManager().getCredit(getActivity(), new CreditManager.GetCreditCallback() {
			@Override
			public void onCredit(int credit) {
				if (getActivity() != null) {
					String creditStr = ""+credit;
					if (creditView != null) {
						creditView.setText(creditStr);
					}
					String userId = new AppPrefs(getActivity()).getUserIdOrExit();
					new UserDatabase().setEarnCredit(userId, credit);
				}
			}
		});
	}
	
	/**
	 * Logs a Firebase error and signs out
	 * @param errorMessage
	 * @param databaseError
	 */
	private void handleLoadError(String errorMessage, DatabaseError databaseError)
	{
		// A failed read this screen relies on ends the session: the error is reported, a toast
		// shown and the user sent back to login. Without an activity there is nothing to sign out
		// from, so the failure is only reported.
		String msg = "Error_SignOut()";
		String msgValue = errorMessage+ "=" +databaseError.getMessage();
		CrashReporter.reportPairTrace(logTag, msg, msgValue);
		if(getActivity() != null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.error_msg), Toast.LENGTH_LONG).show();
			GoogleSignInManager.getInstance().signOutToLogin(getActivity());
		}
		else{
			String msg2 = "Error_SignOut()";
			String msgValue2 = "Activity is NULL";
			CrashReporter.reportPairTrace(logTag, msg2, msgValue2);
		}
	}
	
	/**
	 * Same sign-out path as handleLoadError() for failures that carry a text instead of a
	 * DatabaseError.
	 */
	private void handleMessageError(String info)
	{
		String msg = "Error_SignOut()";
		CrashReporter.reportPairTrace(logTag, msg, info);
		if(getActivity() != null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.error_msg), Toast.LENGTH_LONG).show();
			GoogleSignInManager.getInstance().signOutToLogin(getActivity());
		}
		else{
			String msg2 = "Error_SignOut()";
			String msgValue2 = "Activity is NULL";
			CrashReporter.reportPairTrace(logTag, msg2, msgValue2);
		}
	}

	/**
	 * Shows today's connect count
	 * @param userId
	 */
	private void updateTodayConnect(final String userId)
	{
		// getMaxConnections() must return a decimal integer string, as Integer.parseInt throws
		// NumberFormatException otherwise; the raw string is kept for the "count/max" text.
		final String maxConnectStr = new RemoteConfigManager().getMaxConnections();
		final boolean unlimited = new RemoteConfigManager().isUnlimitConnEnabled();
		final int maxConnect = Integer.parseInt(maxConnectStr);
		new UserDatabase().listenConnectCount(userId, new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				ConnectCounts connect_data = dataSnapshot.getValue(ConnectCounts.class);
				// A missing count record is created with every counter at 0, then the session ends
				// through handleMessageError(); the record write is started before the sign-out.
				if (connect_data == null) {
					connect_data = new ConnectCounts();
					connect_data.premium_connect = 0;
					connect_data.total_connect = 0;
					connect_data.today_connect = 0;
					connect_data.fail_connect = 0;
					connect_data.fb_connect = 0;
					connect_data.gcm_connect = 0;

					DatabaseReference ref = dataSnapshot.getRef();
					ref.setValue(connect_data); //set initial data
					handleMessageError("update_Only_TodayConnect_textview():connect_data=null");
					return;
				}

				//get today connect
				int curTodayCount = connect_data.today_connect;
				// Cached for the ad cadence check in the connect tap.
				totalConnect = connect_data.total_connect;

				// With limit 5 and 3 connects today, the view shows "3/5". At 5 or more it shows
				// the no_today_connect text. In unlimited mode it shows just "3". A count that arrives
				// after the page is gone (view released in onDestroy) is dropped, as in unlimited mode.
				if (!unlimited && connectCountView != null) {
					if (curTodayCount >= maxConnect) {
						connectCountView.setText(getActivity().getString(R.string.no_today_connect));
					} else {
						String todayConnect = "" + curTodayCount + "/" + maxConnectStr;
						connectCountView.setText(todayConnect);
					}
				}
				else {
					String todayConnect = "" + curTodayCount;
					if(connectCountView != null)
						connectCountView.setText(todayConnect);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				handleLoadError("update_Only_TodayConnect_textview():onCancelled() called:", databaseError);
			}
		});
	}

	/**
	 * Shows a progress dialog while a remote request is pending
	 * @param text
	 */
	private void showRemoteProgress(String text)
	{
		// Does nothing if the dialog is gone or already showing, so a second request waits on the
		// first dialog. The dialog cannot be cancelled by the user; the DLF_CLOSE_REMOTE_PROGBAR
		// broadcast closes it, and after 20000 ms the timeout callback shows a failure toast.
		if(progressDialog != null && !progressDialog.isShowing()){
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(text);
			progressDialog.scheduleTimeout(20000, new TimedProgressDialog.TimeoutCallback(){
				@Override
				public void onTimeout(){
					Toast.makeText(getActivity(), R.string.fail_remote_request, Toast.LENGTH_SHORT).show();
				}
				});
			progressDialog.show();
		}
	}
	
	/**
	 * Asks an offline camera device to restart its session
	 * @param tgtMacAddr
	 */
	private void requestRestartOnline(String tgtMacAddr)
	{
		// Logs the recovery event and sends the restart request for the target device; once the
		// send completes, successful or not, all pending renew messages for the user are removed.
		// Any exception is recorded and swallowed so the caller's flow continues.
		try {
			String event = "RECOVER_CAMERA_MODE";
			String paramValue = "DEVICE_LIST_MENU";
			AnalyticsLogger.logCustomString(event, "TYPE", paramValue);

			String userId = new AppPrefs(getActivity()).getUserIdOrExit();
			new RenewMessenger().sendRestartCamera(userId, tgtMacAddr, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					String userId = new AppPrefs(getActivity()).getUserIdOrExit();
					new RenewMessenger().removeAll(userId);
				}
			});
		} catch (Exception e) {
			CrashReporter.logField(logTag, "Request Restart Online");
			CrashReporter.recordException(e);
		}
	}

	/**
	 * Chooses between the free daily connect and the credit connect from the user's stored counts;
	 * the callback is stored before the read so every result path can report through it. Example
	 * with maxConnect 5: today_connect 4 goes to startNormalChannel; 5 calls onLimitReached(),
	 * which closes the caller's progress dialog, and then startCreditChannel asks to spend a
	 * credit. With unlimited connections enabled the free path is taken whatever the count. A
	 * missing record calls onDataMissing(), which the callers turn into a sign-out.
	 */
	private void connectWithCount(
			final String userId,
			final int maxConnect,
			final String deviceId,
			final String mac_address,
			final String encodedPIN,
			final String devicePIN,
			final String deviceName,
			final boolean isCameraMode,
			final boolean isOnConnect,
			ConnectCallback callback
	) {
		this.connectCallback = callback;
		new UserDatabase().listenConnectCount(userId, new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (!dataSnapshot.exists()) {
					if(DeviceListFragment.this.connectCallback != null) {
						DeviceListFragment.this.connectCallback.onDataMissing();
						DeviceListFragment.this.connectCallback = null;
					}
					return;
				}

				ConnectCounts connect_data = dataSnapshot.getValue(ConnectCounts.class);
				DatabaseReference ref = dataSnapshot.getRef();
				//get today connect
				int curTodayCount = connect_data.today_connect;
				int curTotalCount = connect_data.total_connect;

				RemoteConfigManager config = new RemoteConfigManager();
				boolean unlimited = config.isUnlimitConnEnabled();
				// The camera-mode and online flags are merged into one value, true only if the
				// device is both in camera mode and online.
				if (unlimited || curTodayCount < maxConnect) {
					startNormalChannel(
							userId,
							ref, connect_data, deviceId,
							mac_address, encodedPIN, devicePIN,
							deviceName, isCameraMode && isOnConnect
					);
				} else {
					if(DeviceListFragment.this.connectCallback != null) {
						DeviceListFragment.this.connectCallback.onLimitReached();
						DeviceListFragment.this.connectCallback = null;
					}
					startCreditChannel(
							ref, connect_data, deviceId,
							mac_address, encodedPIN, devicePIN,
							deviceName, isCameraMode && isOnConnect
					);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				CrashReporter.logField(logTag, "RTC Connect Button: Get_connect_count():FAIL");
				CrashReporter.recordException(databaseError.toException());
				// A failed read tells the user to retry and reports through onLimitReached() so
				// the progress dialog closes.
				Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
				if(DeviceListFragment.this.connectCallback != null) {
					DeviceListFragment.this.connectCallback.onLimitReached();
					DeviceListFragment.this.connectCallback = null;
				}
			}
		});
    }

	/**
	 * Sends the elapsed time since the last connect
	 */
	private void reportElapsedTime(){
		CrashReporter.logField(logTag, "Report_Elapsed_Time()");
		// Skipped for a missing date, "N/A" or any text containing "RE:"; other values must match
		// "yyyy.MM.dd HH:mm:ss", read in the device's time zone, or the ParseException is recorded
		// and nothing is logged. Example: a last connect 90 minutes ago gives diff 5,400,000 ms
		// and logs 5400 seconds.
		if(lastConnectTime != null && !lastConnectTime.isEmpty() && !lastConnectTime.equals("N/A") && !lastConnectTime.contains("RE:")) {
			try {
				// Get last connect time
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
				Date d1 = sdformat.parse(lastConnectTime);
	
				// Get now connect time
				Date currentDate = Calendar.getInstance().getTime();
				Date d2 = currentDate;
	
				long diff = d2.getTime() - d1.getTime();
				long dayMillis = 1000L * 60L * 60L * 24L;

				String eventName = "CCTV_CONNECT";
				String value = "INTERVAL";
				AnalyticsLogger.logCustomLong(eventName, value, diff / 1000);
			} catch (ParseException e) {
				CrashReporter.recordException(e);
			}
		}
	}
	
	/**
	 * Connects using the free daily connect count
	 * @param mac_address
	 */
	private void startNormalChannel(
			final String userId,
			final DatabaseReference ref,
			final ConnectCounts connect_data,
			final String deviceId,
			final String mac_address,
			final String encodedPIN,
			final String devicePIN,
			final String deviceName,
			final boolean isCameraMode
		)
	{
		CrashReporter.logField(logTag, "Create_Normal_Channel()");
		// rtcConnector is created by the tap handler before this runs; both callbacks are
		// installed before connectViaSignaling() starts the connection.
		if(rtcConnector != null) {
			rtcConnector.setConnectedCallback(new EzRtcManager.OnConnected() {
				@Override
				public void onConnected() {
					// On connect the pending flag is set, the interval logged and the last connect
					// date stored, then today_connect and total_connect each rise by one, locally
					// and in the database. Example: 2 and 40 become 3 and 41. onSuccess() and the
					// CCTV view wait for that write; if it fails neither happens and the callback
					// stays set.
					connectPending = true;
					reportElapsedTime();
					new UserDatabase().setLastConnectDate(getActivity(), userId, mac_address, DeviceUtils.getDateTimeDotted());
					int updatedTodayConnect = connect_data.today_connect + 1;
					int updatedTotalConnect = connect_data.total_connect + 1;

					connect_data.today_connect = updatedTodayConnect;
					connect_data.total_connect = updatedTotalConnect;
					WifiLockState.maxRetries = updatedTodayConnect;
					WifiLockState.retryCount = updatedTotalConnect;

					Map<String, Object> postValues = new HashMap<String, Object>();
					postValues.put("today_connect", updatedTodayConnect);
					postValues.put("total_connect", updatedTotalConnect);
					ref.updateChildren(postValues).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {
							if (task.isSuccessful()) {
								if (connectCallback != null) {
									connectCallback.onSuccess();
									connectCallback = null;
								}
								((MainActivity) getActivity()).openCctvView(deviceName);
							}
						}
					});
				}
			});
			// On close the pending flag clears at once, while releasing EzRtcManager2's shared
			// instance and this connector is posted to the main thread; the null check there skips
			// the release when another path has already released the connector and set it to null.
			rtcConnector.setClosedCallback(new EzRtcManager.OnClosed() {
				@Override
				public void onClosed() {
					connectPending = false;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (rtcConnector != null) {
								EzRtcManager2.getInstance().release();
								rtcConnector.release();
								rtcConnector = null;
							}
						}
					});
				}
			});
			rtcConnector.connectViaSignaling(
					getActivity(),
					false,
					userId,
					deviceId,
					mac_address,
					encodedPIN,
					devicePIN,
					isCameraMode
			); // Monitor the device
		}
		else{
			// Without a connector the attempt fails at once and reports through onLimitReached().
			Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
			if(connectCallback != null) {
				connectCallback.onLimitReached();
				connectCallback = null;
			}
		}
	}

	/**
	 * Connects through connectViaGcmThunder() without reading or raising the connect counts; on
	 * connect it reports success and opens the CCTV view straight away. Its only caller is the
	 * thunder button's click handler.
	 */
	private void startSimpleChannel(
			final String userId,
			final String mac_address,
			final String deviceId,
			final String encodedPIN,
			final String devicePIN,
			final String deviceName,
			final boolean isCameraMode,
			ConnectCallback callback
	) {
		this.connectCallback = callback;

		CrashReporter.logField(logTag, "Create_Normal_Channel()");
		if(rtcConnector != null) {
			rtcConnector.setConnectedCallback(new EzRtcManager.OnConnected() {
				@Override
				public void onConnected() {
					connectPending = true;
					reportElapsedTime();
					new UserDatabase().setLastConnectDate(getActivity(), userId, mac_address, DeviceUtils.getDateTimeDotted());
					if (connectCallback != null) {
						connectCallback.onSuccess();
						connectCallback = null;
					}
					((MainActivity) getActivity()).openCctvView(deviceName);
				}
			});
			rtcConnector.setClosedCallback(new EzRtcManager.OnClosed() {
				@Override
				public void onClosed() {
					connectPending = false;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (rtcConnector != null) {
								EzRtcManager2.getInstance().release();
								rtcConnector.release();
								rtcConnector = null;
							}
						}
					});
				}
			});
			rtcConnector.connectViaGcmThunder(
					getActivity(),
					false,
					userId,
					deviceId,
					mac_address,
					encodedPIN,
					devicePIN,
					isCameraMode
			);
		}
		else{
			Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
			if(connectCallback != null) {
				connectCallback.onLimitReached();
				connectCallback = null;
			}
		}
	}

	/**
	 * Create credit channel when default connect is over
	 * @param mac_address
	 */
	private void startCreditChannel(
			final DatabaseReference ref,
			final ConnectCounts connect_data,
			final String deviceId,
			final String mac_address,
			final String encodedPIN,
			final String devicePIN,
			final String deviceName,
			final boolean isCameraMode
	)
	{
		// Asks first; the cancel button shares the listener and does nothing, because only
		// BUTTON_POSITIVE is handled.
		showConfirmDialog(getString(R.string.dialog_title_credit), getString(R.string.dialog_message_credit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int buttonIndex) {
				if(buttonIndex == DialogInterface.BUTTON_POSITIVE){ //OK button touched
					final String userId = new AppPrefs(getActivity()).getUserIdOrExit();
					// The connect progress dialog appears before the credit is read; it closes on
					// connect or when no credit is left.
					rtcConnector.startConnect(deviceName, getActivity(), null);
					new CreditManager().getCredit(getActivity(), new CreditManager.GetCreditCallback () {
						@Override
						public void onCredit(final int credit) {
							// With at least one credit, both callbacks are set, an interstitial ad
							// is offered, and the connection starts from the ad's result whether
							// or not the ad was shown.
							if(credit > 0) {
								AnalyticsLogger.logCustom("CREDIT_CONNECT_COUNT");
								if (rtcConnector == null) {
									Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
								} else {
									rtcConnector.setConnectedCallback(new EzRtcManager.OnConnected() {
										@Override
										public void onConnected() {
											connectPending = true;
											rtcConnector.closeConnectProgress(getActivity());
											reportElapsedTime();
					
											new UserDatabase().setLastConnectDate(getActivity(), userId, mac_address, DeviceUtils.getDateTimeDotted());
											// Only total_connect rises, since the daily free count
											// is already used up. After the write, successful or
											// not, the CCTV view opens and
											// DLF_UPDATE_ALL_COUNTINFO makes the receiver refresh
											// the count and credit views. One credit is deducted
											// at the same time, independently of that write: 3
											// credits become 2.
											int updatedTotalConnect = connect_data.total_connect + 1;
					
											connect_data.total_connect = updatedTotalConnect;
											WifiLockState.retryCount = updatedTotalConnect;
					
											Map<String, Object> postValues = new HashMap<String, Object>();
											postValues.put("total_connect", updatedTotalConnect);
											ref.updateChildren(postValues).addOnCompleteListener(new OnCompleteListener<Void>() {
												@Override
												public void onComplete(Task<Void> task) {
													((MainActivity) getActivity()).openCctvView(deviceName);
													Intent intent = new Intent("DLF_UPDATE_ALL_COUNTINFO");
													LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
												}
											});
											//Reduce credit
											int credits = credit;
											credits--;
											new CreditManager().setCredit(getActivity(), credits, null);
										}
									});
									rtcConnector.setClosedCallback(new EzRtcManager.OnClosed() {
										@Override
										public void onClosed() {
											connectPending = false;
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												@Override
												public void run() {
													if (rtcConnector != null) {
														EzRtcManager2.getInstance().release();
														rtcConnector.release();
														rtcConnector = null;
													}
												}
											});
										}
									});
									((MainActivity) getActivity()).showFullAd(new InterstitialAd2.InterstitialCallback() {
										@Override
										public void onResult(boolean isLaunched) {
											((MainActivity) getActivity()).loadFullAd(); // prepare next ad
											rtcConnector.connectViaSignaling(
													getActivity(),
													false,
													userId,
													deviceId,
													mac_address,
													encodedPIN,
													devicePIN,
													isCameraMode
											);
										}
									});
								}
							}
							else {
								// No credit left: the progress dialog closes, a toast explains and
								// NoCreditDialog is shown.
								if (rtcConnector != null) {
									// Close the progress dialog when there is no credit
									rtcConnector.closeConnectProgress(getActivity());
								}
								Toast.makeText(getActivity(), getActivity().getString(R.string.device_list_7), Toast.LENGTH_LONG).show();
								NoCreditDialog noCreditDialog = new NoCreditDialog(getActivity());
								noCreditDialog.showNoCreditDialog();
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Connects directly for premium users
	 * @param mac_address
	 */
	private void startRemoteChannel(
			final String mac_address,
			String deviceId,
			String encodedPIN,
			String devicePIN,
			final String deviceName,
			boolean isCameraMode
	)
	{
		// Premium path with no count check, no ad and no credit. The connect progress shows at
		// once; on connect it closes, the last connect date is stored, the premium connect counter
		// raised and the CCTV view opened. Unlike the other paths it takes no ConnectCallback.
		final String userId = new AppPrefs(getActivity()).getUserIdOrExit();
		if(rtcConnector != null) {
			rtcConnector.startConnect(deviceName, getActivity(), null); //Show connect dialog
			rtcConnector.setConnectedCallback(new EzRtcManager.OnConnected() {
				@Override
				public void onConnected() {
					connectPending = true;
					rtcConnector.closeConnectProgress(getActivity());
					reportElapsedTime();
					String userId = new AppPrefs(getActivity()).getUserIdOrExit();
					new UserDatabase().setLastConnectDate(getActivity(), userId, mac_address, DeviceUtils.getDateTimeDotted());
					new UserDatabase().incrementPremiumConnect(userId);
					((MainActivity) getActivity()).openCctvView(deviceName);
				}
			});
			rtcConnector.setClosedCallback(new EzRtcManager.OnClosed() {
				@Override
				public void onClosed() {
					connectPending = false;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (rtcConnector != null) {
								EzRtcManager2.getInstance().release();
								rtcConnector.release();
								rtcConnector = null;
							}
						}
					});
				}
			});
			rtcConnector.connectViaSignaling(getActivity(), false, userId, deviceId, mac_address, encodedPIN, devicePIN, isCameraMode);
		}
		else{
			Toast.makeText(getActivity(), R.string.try_again, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Show confirm dialog
	 * @param title
	 * @param msg
	 */
	private void showConfirmDialog(String title, String msg, DialogInterface.OnClickListener listener)
	{
	   // Not cancelable, so the user must press OK or Cancel; both buttons go to the same
	   // listener, which tells them apart by button index.
	   AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	   dialog.setTitle(title).setMessage(msg).setCancelable(false)
	   	.setPositiveButton(getString(R.string.alert_ok), listener)
	   	.setNegativeButton(getString(R.string.alert_cancle).toString(), listener).create().show();
	}

	/**
	 * Reads the user's block flag. A missing flag is created as false; true shows BlockUserDialog,
	 * whose confirm button shows a closing toast and finishes the activity. A failed read is
	 * ignored.
	 */
	private void checkForceClose() {
		String userId = new AppPrefs(getActivity()).getUserIdOrExit();
		new UserDatabase().listenBlockEnable(userId, new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				if(!snapshot.exists()) {
					DatabaseReference userRef = snapshot.getRef();
					userRef.setValue(false);
				}
				else {
					// Remote close
					try {
						// A value that cannot be read as a Boolean throws here; the exception is
						// recorded and no dialog is shown.
						if(snapshot.getValue(Boolean.class)) {
							BlockUserDialog dialog = new BlockUserDialog(getActivity());
							dialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetDialog sweetDialog) {
									sweetDialog.dismiss();
									String msg = LocaleText.chooseByLanguage(getActivity(), "종료합니다.", "Closing App");
									Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
									getActivity().finish();
								}
							});
							dialog.show();
						}
					} catch (Exception e) {
						CrashReporter.recordException(e);
					}
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}

	/**
	 * Adapter for the device rows and the native ad row
	 */
	public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * The same list object as the fragment's devices field, so reload() changes what is shown
		 * before notifyDataSetChanged() is called.
		 */
		private ArrayList<DeviceProfile> devices;

        public DeviceAdapter(ArrayList<DeviceProfile> devices)
		{
			this.devices = devices;
		}

        /**
         * Marks the first load done; reload() calls it with the list the adapter already holds.
         */
        public void setDevices(ArrayList<DeviceProfile> devices) {
            hasListLoaded = true;
            this.devices = devices;
        }

        @Override
        public int getItemCount() { return devices.size(); }

		@Override
		public int getItemViewType(int position) {
			// A null entry is the ad row (type 1); every device is type 0.
			return devices.get(position) == null ? 1 : 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			// getItemViewType() produces only types 0 and 1; for any other type the holder stays
			// null.
			RecyclerView.ViewHolder holder = null;
			final View view;
			switch(type) {
				case 0:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.recycleview_custom_device_cardview_item, parent, false);
					view.setLayoutParams(new RecyclerView.LayoutParams(
							RecyclerView.LayoutParams.MATCH_PARENT,
							RecyclerView.LayoutParams.WRAP_CONTENT));
					holder = new DeviceViewHolder(view);
					break;
				case 1:
					view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.recycleview_native_admob, parent, false);
					view.setLayoutParams(new RecyclerView.LayoutParams(
							RecyclerView.LayoutParams.MATCH_PARENT,
							RecyclerView.LayoutParams.WRAP_CONTENT));
					holder = new AdViewHolder(view);
					break;
			}
			return holder;
		}

		/**
		 * Device rows copy the profile's fields into finals at bind time, and every listener set
		 * below uses those copies and this position, so handlers see new data only after the row
		 * is rebound. Ad rows load a native ad at most once a minute.
		 */
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			int type = getItemViewType(position);
			if (type == 0) {
				final DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;

				//Get Data from DeviceProfile
				final String mac_address = devices.get(position).MACaddress;
				final String myDeivceId = DeviceUtils.getAndroidId(getActivity());
				final String deviceName = devices.get(position).DeviceName; //Remote device name
				final String monitorDeviceName = new AppPrefs(getActivity()).getString("device_name", DeviceUtils.getDeviceName());
				final String Battery_Level = devices.get(position).Battery_level;
				final String batteryText = getString(R.string.device_list_battery_level) + " " + Battery_Level + "%";
				final String lastConnectDate = devices.get(position).Last_connectDate;
				final String connectText = getString(R.string.device_list_last_connect_date) + " " + lastConnectDate;
				final boolean Motion_Detect = devices.get(position).Motion_Detect;
				final boolean isCameraMode = devices.get(position).Camera_mode; //Camera mode
				final boolean isOnConnect = devices.get(position).OnConnect; //OnConnect(Power)
				final String gcmRegID = devices.get(position).GCM_RegID;
				final boolean enableReportPic = devices.get(position).Report_PIC_Enable;

				//App Code warning
				final String remote_AppCode = devices.get(position).AppCode;

				//Wifi Signal Strength handling
				final String NetworkType = devices.get(position).NetworkType;
				final int wifiSignalLevel = devices.get(position).isWifiSignalValue;

				final boolean keepScreenOn = devices.get(position).isKeepScreenOn;

				final boolean shutdown = devices.get(position).Shutdown;

				//PIN
				PinStore pinStore = new PinStore(getActivity());
				// Null when no PIN is saved for this MAC, in which case the connect tap asks for
				// one first. This value only decides that; it is not passed to the connection.
				final String PIN = pinStore.getDevicePin(mac_address, null);

				deviceHolder.nameText.setText(deviceName);

				// A shut-down device shows the power-off notice instead of its battery level.
				if(shutdown) {
					deviceHolder.batteryText.setText(R.string.noti_power_shutdown);
				}
				else {
					deviceHolder.batteryText.setText(batteryText);
				}

				deviceHolder.lastConnectText.setText(connectText);

				//Remote App warning handling
				String currentVerCode = "" + DeviceUtils.getVersionCode(getActivity());
				if(remote_AppCode != null && !remote_AppCode.equals(currentVerCode)){
					deviceHolder.warningText.setVisibility(View.VISIBLE);
				}
				else{
					deviceHolder.warningText.setVisibility(View.GONE);
				}

				// The snapshot is the file "<MAC>.png", loaded at half scale; without it the help
				// text takes its place.
				SnapshotSaver loader = new SnapshotSaver(getActivity());
				String filename = mac_address + ".png";
				Bitmap snapshot = loader.setFileName(filename).loadScaledBitmap(0.5f);
				if(snapshot != null) {
					deviceHolder.snapshotView.setImageBitmap(snapshot);
					deviceHolder.helpText.setVisibility(View.GONE);
				}
				else {
					deviceHolder.snapshotView.setImageDrawable(null);
					deviceHolder.helpText.setVisibility(View.VISIBLE);
					String help = getActivity().getString(R.string.device_list_2);
					deviceHolder.helpText.setText(help);
				}

				//Status icons
				if (isCameraMode) { // On
					// The network icon shows only for a device in camera mode, online, with a
					// network type of WIFI or 4G; a WIFI device with keep-screen-on shows its
					// signal level from 0 to 4, any other WIFI device a plain icon.
					deviceHolder.powerIcon.setImageResource(R.drawable.ic_on);
					deviceHolder.powerIcon.setColorFilter(getResources().getColor(R.color.Melon));

					if (NetworkType != null) {
						if(isOnConnect) {
							if (NetworkType.equals("WIFI")) {
								if (keepScreenOn) {
									if (wifiSignalLevel == 0)
										deviceHolder.wifiIcon.setImageResource(R.drawable.ic_wifi_signal_0);
									else if (wifiSignalLevel == 1)
										deviceHolder.wifiIcon.setImageResource(R.drawable.ic_wifi_signal_1);
									else if (wifiSignalLevel == 2)
										deviceHolder.wifiIcon.setImageResource(R.drawable.ic_wifi_signal_2);
									else if (wifiSignalLevel == 3)
										deviceHolder.wifiIcon.setImageResource(R.drawable.ic_wifi_signal_3);
									else if (wifiSignalLevel == 4)
										deviceHolder.wifiIcon.setImageResource(R.drawable.ic_wifi_signal_4);
								} else {
									deviceHolder.wifiIcon.setImageResource(R.drawable.ic_wifi_white_24px);
								}
								deviceHolder.wifiIcon.setVisibility(View.VISIBLE);
							} else if (NetworkType.equals("4G")) {
								deviceHolder.wifiIcon.setImageResource(R.drawable.ic_4g_white_24px);
								deviceHolder.wifiIcon.setVisibility(View.VISIBLE);
							} else {
								deviceHolder.wifiIcon.setVisibility(View.GONE);
							}
						}
						else{
							deviceHolder.wifiIcon.setVisibility(View.GONE);
						}
					}
					else
						deviceHolder.wifiIcon.setVisibility(View.GONE);
				} else { // Off
					deviceHolder.powerIcon.setImageResource(R.drawable.ic_off);
					deviceHolder.powerIcon.setColorFilter(getResources().getColor(R.color.AliceBlue));
					deviceHolder.wifiIcon.setVisibility(View.GONE);
				}

				if (Motion_Detect) { // On
					deviceHolder.motionIcon.setImageResource(R.drawable.ic_motion_on);
					deviceHolder.motionIcon.setColorFilter(getResources().getColor(R.color.Melon));
				} else {  // Off
					deviceHolder.motionIcon.setImageResource(R.drawable.ic_motion_off);
					deviceHolder.motionIcon.setColorFilter(getResources().getColor(R.color.AliceBlue));
				}

				if(isOnConnect) {  // On
					deviceHolder.onConnectIcon.setImageResource(R.drawable.ic_power_on);
					deviceHolder.onConnectIcon.setColorFilter(getResources().getColor(R.color.Melon));
				} else {
					deviceHolder.onConnectIcon.setImageResource(R.drawable.ic_power_off);
					deviceHolder.onConnectIcon.setColorFilter(getResources().getColor(R.color.AliceBlue));
				}

				// Blinks the camera icon for a device in camera mode and online while no CCTV view
				// is open; otherwise the animation is cleared, as a recycled row may still carry
				// one.
				if (isCameraMode && isOnConnect && !CCTV_view_Activity.isActivityActive()) {
					Animation blinkAnimation = new BlinkAnimationFactory().createBlink();
					deviceHolder.cctvIcon.startAnimation(blinkAnimation);
				}
				else {
					deviceHolder.cctvIcon.clearAnimation();
				}

				if (enableReportPic) { // On
					deviceHolder.periodicIcon.setImageResource(R.drawable.ic_pr_on);
					deviceHolder.periodicIcon.setColorFilter(getResources().getColor(R.color.Melon));
				} else { // Off
					deviceHolder.periodicIcon.setImageResource(R.drawable.ic_pr_off);
					deviceHolder.periodicIcon.setColorFilter(getResources().getColor(R.color.AliceBlue));
				}

				deviceHolder.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remembers which row the menu belongs to, so a later
						// DLF_UPDATE_DEVICE_DATA broadcast reloads that row.
						pendingPosition = position;
						selectedMac = mac_address;

						PopupMenu myPopupMenu = new PopupMenu(getActivity(),  deviceHolder.moreButton);

						// Inflate menu resource file.
						myPopupMenu.getMenuInflater().inflate(R.menu.recycle_item_menu, myPopupMenu.getMenu());
						
						int size = myPopupMenu.getMenu().size();
						for(int i = 0; i < size; i++) {
							Drawable drawable = myPopupMenu.getMenu().getItem(i).getIcon();
							if(drawable != null) {
								// mutate() gives the icon its own state, so the gray filter does
								// not spread to other users of the same drawable.
								drawable.mutate();
								drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_gray), PorterDuff.Mode.SRC_IN);
							}
						}

						//registering popup with OnMenuItemClickListener
						myPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if(item.getItemId() == R.id.menu_PIN_SAVE) {
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG:PIN SAVE";
									new UserDatabase().setUserTracking(userId, deviceId, message);
									CrashReporter.logField(logTag, "Menu_Button: PIN_SAVE");
									PinInputDialog pinInputDialog = new PinInputDialog(getActivity(), mac_address, deviceName);
									pinInputDialog.show();
								}
								else if(item.getItemId() == R.id.menu_Device_Name) {
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG:DEVICE NAME";
									new UserDatabase().setUserTracking(userId, deviceId, message);
									CrashReporter.logField(logTag, "Menu_Button: Device_Name");
									// The rename is applied to the list entry and that one row,
									// without a reload.
									DeviceNameDialog deviceNameDialog = new DeviceNameDialog(getActivity(), devices.get(position));
									deviceNameDialog.setResultListener(new DeviceNameDialog.DeviceNameListener() {
										@Override
										public void onNameChanged(String newDeviceName) {
											devices.get(position).DeviceName = newDeviceName;
											DeviceAdapter.this.notifyItemChanged(position);
										}
									});
									deviceNameDialog.show();
								}
								else if(item.getItemId() == R.id.menu_Motion_Detect) {
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG:MOTION DETECT";
									new UserDatabase().setUserTracking(userId, deviceId, message);
									CrashReporter.logField(logTag, "Menu_Button: Motion_Detect");
									PinStore pinStore = new PinStore(getActivity());
									// Motion, remote mode and periodic settings are sent with the
									// saved PIN, or a fixed default when none is saved; their
									// dialogs call back into showRemoteProgress() with a matching
									// message.
									String pinSaved = pinStore.getDevicePin(mac_address, "1234");
									MotionDetectDialog motionDetectDialog = new MotionDetectDialog(getActivity(), gcmRegID, pinSaved);
									motionDetectDialog.showWithListener(new MotionDetectDialog.MotionDetectListener() {
										@Override
										public void onRunSelected() {
											showRemoteProgress(getString(R.string.device_list_8));
										}
										@Override
										public void onStopSelected() {
											showRemoteProgress(getString(R.string.device_list_9));
										}
									});
								}
								else if(item.getItemId() == R.id.menu_Remote_CCTVMode) {
									CrashReporter.logField(logTag, "Menu_Button: menu_Remote_CCTVMode");
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG: Remote CCTV Mode ON/OFF Dialog";
									new UserDatabase().setUserTracking(userId, deviceId, message);

									pendingPosition = position;
									selectedMac = mac_address;
									RemoteCctvModeDialog remote_CCTV_Mode_Dialog = new RemoteCctvModeDialog(getActivity());
									PinStore pref = new PinStore(getActivity());
									String pinSaved = pref.getDevicePin(mac_address, "1234");
									remote_CCTV_Mode_Dialog.showWithListener(gcmRegID, pinSaved, new RemoteCctvModeDialog.RemoteModeListener() {
										@Override
										public void onTurnOn() {
											showRemoteProgress(getString(R.string.request_turnon_remote));
										}
										@Override
										public void onTurnOff() {
											showRemoteProgress(getString(R.string.request_turnoff_remote));
										}
									});
								}
								else if(item.getItemId() == R.id.menu_Periodic_Monitor) {
									CrashReporter.logField(logTag, "Menu_Button: menu_Periodic_Monitor");
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG: Periodic Monitor Dialog";
									new UserDatabase().setUserTracking(userId, deviceId, message);
									PeriodicMonitorDialog periodic_mon_dialog = new PeriodicMonitorDialog(getActivity());
									PinStore pref = new PinStore(getActivity());
									String pinSaved = pref.getDevicePin(mac_address, "1234");
									periodic_mon_dialog.showWithListener(gcmRegID, pinSaved, new PeriodicMonitorDialog.PeriodicMonitorListener() {
										@Override
										public void onEnabled() {
											showRemoteProgress(getString(R.string.periodic_monitoring_remote_on));
										}
										@Override
										public void onDisabled() {
											showRemoteProgress(getString(R.string.periodic_monitoring_remote_off));
										}
									});
								}
								else if(item.getItemId() == R.id.menu_share_connect) {
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG:SHARE CONNECT";
									new UserDatabase().setUserTracking(userId, deviceId, message);
									CrashReporter.logField(logTag, "Menu_Button: share_connect");
									ShareController linkShare = new ShareController(getActivity());
									linkShare.shareLink(gcmRegID, deviceName, mac_address, deviceName+" "+getActivity().getString(R.string.device_list_3));
								}
								else if (item.getItemId() == R.id.menu_device_delete) {
									String userId = new AppPrefs(getActivity()).getUserIdOrExit();
									String deviceId = DeviceUtils.getAndroidId(getActivity());
									String message = "DEVICE_FRAG:DEVICE DELETE";
									new UserDatabase().setUserTracking(userId, deviceId, message);
									CrashReporter.logField(logTag, "Menu_Button: device_delete");
									DeviceDeleteDialog deviceRemoveDialog = new DeviceDeleteDialog(getActivity());
									deviceRemoveDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetDialog sweetDialog) {
											sweetDialog.dismiss();
											CrashReporter.logField(logTag, "Menu_Button: device_delete > Dialog OK");
											final String userId = new AppPrefs(getActivity()).getUserIdOrExit();
											// The device entry is removed first; on error only a
											// toast appears and nothing else changes. On success
											// the saved PIN is dropped and, if the device was
											// online, a close notice is sent: through
											// RenewMessenger, followed by clearing its messages,
											// for a camera-mode device, and through
											// DeviceMessenger otherwise. The list then reloads.
											new UserDatabase().removeDeviceEntry(userId, mac_address, new DatabaseReference.CompletionListener() {
												@Override
												public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
													if (databaseError != null) {
														CrashReporter.reportPairFault(logTag, "device_delete: onComplete()", databaseError.getMessage());
														Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_SHORT).show();
														return;
													}
													new PinStore(getActivity()).removeDevicePin(mac_address);
													if(isOnConnect) {
														if (isCameraMode) {
															new RenewMessenger().sendDeletedDeviceClose(userId, new OnCompleteListener<Void>() {
																@Override
																public void onComplete(Task<Void> task) {
																	new RenewMessenger().removeAll(userId);
																}
															});
														}
														else {
															new DeviceMessenger().sendDeletedDeviceClose(getActivity(), new OnCompleteListener<Void>() {
																@Override
																public void onComplete(Task<Void> task) {
																}
															});
														}
													}
													Toast.makeText(getActivity(), getActivity().getString(R.string.device_list_6), Toast.LENGTH_SHORT).show();
													reload(); // load again
												}
											});
										}
									});
									deviceRemoveDialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetDialog sweetDialog) {
											CrashReporter.logField(logTag, "Menu_Button: device_delete > Dialog CANCEL");
											sweetDialog.dismiss();
										}
									});
									deviceRemoveDialog.show();
								}
									// Every item click is consumed, whichever item it was.
									return true;
							}});

						// MenuPopupHelper is used instead of PopupMenu.show() so the icons can be
						// forced visible; the popup anchors at the end edge of the button.
						MenuPopupHelper menuHelper = new MenuPopupHelper(getActivity(),
										(MenuBuilder) myPopupMenu.getMenu(), deviceHolder.moreButton);
						menuHelper.setForceShowIcon(true);
						menuHelper.setGravity(Gravity.END);
						menuHelper.show();
					}
				});

				deviceHolder.snapshotView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Taps within 2000 ms of the last accepted one are ignored;
						// lastConnectClick is set only after the connecting and network checks
						// pass, so a refused tap starts no new window. isConnecting() advances its
						// own counter on each check, so a pending flag left set lets a tap through
						// by the third check at the latest.
						if (SystemClock.elapsedRealtime() - lastConnectClick > 2000) {
							// do connect
							if (isConnecting() || CCTV_view_Activity.isActivityActive()) {
								Toast.makeText(getActivity(), LocaleText.chooseByLanguage(getActivity(),
										"연결 해제 중입니다. 잠시후 다시 시도하세요.",
										"Disconnecting now.. Please try later."), Toast.LENGTH_SHORT).show();
								return;
							}
							
							if(!DeviceUtils.isNetworkConnected(getActivity())){
								Toast.makeText(getActivity(), R.string.error_internet_msg, Toast.LENGTH_SHORT).show();
								return;
							}

							//UserTracking
							final String userId = new AppPrefs(getActivity()).getUserIdOrExit();
							String deviceId = DeviceUtils.getAndroidId(getActivity());
							String message = "DEVICE_FRAG:CONNECT RTC";
							new UserDatabase().setUserTracking(userId, deviceId, message);

							lastConnectClick = SystemClock.elapsedRealtime();

							CrashReporter.logField(logTag, "Menu_Button: RTC Connect Button: onClick(): " +
									"CameraMode=" + isCameraMode + " FBOnline=" + isOnConnect);

							// A device not in camera mode first gets the camera-mode warning; when
							// showUnlessDismissed() returns true the tap ends here, and the
							// warning's confirm button only reloads.
							if(!isCameraMode){
								CameraModeWarningDialog cameraModeDialog = new CameraModeWarningDialog(getActivity(), deviceName);
								cameraModeDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetDialog sweetDialog) {
										sweetDialog.dismiss();
										reload();
									}
								});
								boolean shown = cameraModeDialog.showUnlessDismissed();
								if(shown) return;
							}

							// An offline device gets the connection warning, whose confirm asks a
							// camera-mode device to restart and then reloads; when shouldShow()
							// returns true the tap ends here.
							if(!isOnConnect){
								WellConnectWarningDialog connectWarningDialog = new WellConnectWarningDialog(getActivity(), deviceName);
								connectWarningDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetDialog sweetDialog) {
										sweetDialog.dismiss();

										//Open Connection Offline Case
										if(isCameraMode){
											requestRestartOnline(mac_address);
										}

										reload();
									}
								});
								boolean shown = connectWarningDialog.shouldShow();
								if(shown) return;
							}

							// Camera mode but offline: ask the device to restart
							if(isCameraMode && !isOnConnect){
								requestRestartOnline(mac_address);
							}

							// From here a connection is attempted: the tapped row and its last
							// connect date are remembered, the current limit is written for the
							// user, and a connector is created if none exists and kept for later
							// taps.
							selectedPosition = position;
							lastConnectTime = lastConnectDate;
							String maxConnectStr = new RemoteConfigManager().getMaxConnections();
							final int maxConnect = Integer.parseInt(maxConnectStr);
							new UserDatabase().setMaxConnect(userId, maxConnect);
							if(rtcConnector == null) rtcConnector = new EzRtcManager();
							final int defaultAdmobRate = new RemoteConfigManager().getAdmobRate();
							// With no saved PIN, PinSaveDialog comes first; after saving, the row
							// is rebound so it reads the new PIN, and the same premium, direct or
							// ad-first choice as below runs.
							if(PIN == null){
								PinSaveDialog dialog = new PinSaveDialog(getActivity(), mac_address, deviceName);
								dialog.show(new PinSaveDialog.PinSaveListener() {
									@Override
									public void onPinSaved(String pin) {
										adapter.notifyItemChanged(position);
										if(IapManager.isPremium()) {
											// The third and fourth arguments, which fill the
											// encodedPIN and devicePIN parameters, are the
											// target's GCM_RegID and this phone's saved display
											// name; they are forwarded unchanged to the
											// connection.
											startRemoteChannel(mac_address, myDeivceId, gcmRegID, monitorDeviceName, deviceName, isCameraMode && isOnConnect);
										}
										else {
											boolean shownAd = new AppPrefs(getActivity()).getBoolean("shown_ads_startpage", false);
											// Ad cadence for non-premium users: the connection
											// starts directly only when a start-page ad has been
											// shown before and totalConnect is 0 or not a multiple
											// of the remote ad rate; otherwise an interstitial
											// comes first. Example with rate 3: totals 1, 2, 4 and
											// 5 connect directly, 3 and 6 show the ad. The rate
											// must not be 0 once totalConnect is above 0, as % by
											// zero throws.
											if(shownAd && (totalConnect == 0 || totalConnect % defaultAdmobRate != 0)) {
												// The progress dialog opens before the count read;
												// the callback closes it on success or at the limit,
												// and a missing count record signs out.
												rtcConnector.startConnect(deviceName, getActivity(), null); //Show connect dialog
												connectWithCount(
														userId,
														maxConnect,
														myDeivceId,
														mac_address,
														gcmRegID,
														monitorDeviceName,
														deviceName,
														isCameraMode,
														isOnConnect,
														new ConnectCallback() {
															@Override
															public void onSuccess() {
																if(rtcConnector != null)
																	rtcConnector.closeConnectProgress(getActivity()); // Close the progress dialog once connected
															}
															@Override
															public void onDataMissing() {
																handleMessageError("Connect_RTC(): dataSnapshot=null");
															}
															@Override
															public void onLimitReached() {
																if (rtcConnector != null)
																	rtcConnector.closeConnectProgress(getActivity());
															}
														});
											}
											else {
												((MainActivity) getActivity()).showFullAd(new InterstitialAd2.InterstitialCallback() {
													@Override
													public void onResult(boolean isLaunched) {
														((MainActivity) getActivity()).loadFullAd(); // prepare next ad
														// By now the next ad has been requested; a shown ad
														// sets shown_ads_startpage, which until then sends
														// every connect through this ad branch, and the
														// connection starts whether or not the ad was shown.
														if (isLaunched) {
															String event = "ADS_SHOW_STARTPAGE";
															String paramValue = "SHOWN_AGAIN";
															AnalyticsLogger.logCustomString(event, "TYPE", paramValue);
															AppPrefs prefs = new AppPrefs(getActivity());
															prefs.putBoolean("shown_ads_startpage", true);
														}
														rtcConnector.startConnect(deviceName, getActivity(), null); //Show connect dialog
														connectWithCount(
																userId,
																maxConnect,
																myDeivceId,
																mac_address,
																gcmRegID,
																monitorDeviceName,
																deviceName,
																isCameraMode,
																isOnConnect,
																new ConnectCallback() {
																	@Override
																	public void onSuccess() {
																		if(rtcConnector != null)
																			rtcConnector.closeConnectProgress(getActivity()); // Close the progress dialog once connected
																	}
																	@Override
																	public void onDataMissing() {
																		handleMessageError("Connect_RTC(): dataSnapshot=null");
																	}
																	@Override
																	public void onLimitReached() {
																		if (rtcConnector != null)
																			rtcConnector.closeConnectProgress(getActivity());
																	}
																});

													}
												});

											}
										}
									}
								});
							}
							else if(IapManager.isPremium()){
								// With a PIN already saved, premium users connect at once, with
								// the same argument order as the PIN-save branch.
								startRemoteChannel(mac_address, myDeivceId, gcmRegID, monitorDeviceName, deviceName, isCameraMode && isOnConnect);
							}
							else{
								boolean shownAd = new AppPrefs(getActivity()).getBoolean("shown_ads_startpage", false);
								// Same cadence rule as in the PIN-save branch above.
								if(shownAd && (totalConnect == 0 || totalConnect % defaultAdmobRate != 0)) {
									rtcConnector.startConnect(deviceName, getActivity(), null); //Show connect dialog
									connectWithCount(
											userId,
											maxConnect,
											myDeivceId,
											mac_address,
											gcmRegID,
											monitorDeviceName,
											deviceName,
											isCameraMode,
											isOnConnect,
											new ConnectCallback() {
												@Override
												public void onSuccess() {
													if (rtcConnector != null)
														rtcConnector.closeConnectProgress(getActivity());
												}
												@Override
												public void onDataMissing() {
													handleMessageError("Connect_RTC(): dataSnapshot=null");
												}
												@Override
												public void onLimitReached() {
													if (rtcConnector != null)
														rtcConnector.closeConnectProgress(getActivity());
												}
											});
								}
								else {
									((MainActivity) getActivity()).showFullAd(new InterstitialAd2.InterstitialCallback() {
										@Override
										public void onResult(boolean isLaunched) {
											((MainActivity) getActivity()).loadFullAd(); // prepare next ad
											if (isLaunched) {
												String event = "ADS_SHOW_STARTPAGE";
												String paramValue = "SHOWN_AGAIN";
												AnalyticsLogger.logCustomString(event, "TYPE", paramValue);
												AppPrefs prefs = new AppPrefs(getActivity());
												prefs.putBoolean("shown_ads_startpage", true);
											}

											rtcConnector.startConnect(deviceName, getActivity(), null); //Show connect dialog
											connectWithCount(
													userId,
													maxConnect,
													myDeivceId,
													mac_address,
													gcmRegID,
													monitorDeviceName,
													deviceName,
													isCameraMode,
													isOnConnect,
													new ConnectCallback() {
														@Override
														public void onSuccess() {
															if (rtcConnector != null)
																rtcConnector.closeConnectProgress(getActivity());
														}
														@Override
														public void onDataMissing() {
															handleMessageError("Connect_RTC(): dataSnapshot=null");
														}
														@Override
														public void onLimitReached() {
															if (rtcConnector != null)
																rtcConnector.closeConnectProgress(getActivity());
														}
													});

										}
									});
								}
							}
						}
					}});
				
				//Monitoring CCTV-Thunder Connect button
				if(remote_AppCode != null && VersionChecker.isVersionAtLeast(getActivity(), remote_AppCode)){
					if(!IapManager.isPremium()) {
						deviceHolder.thunderButton.setVisibility(View.GONE);
					}
					else{
						deviceHolder.thunderButton.setVisibility(View.VISIBLE);
	        		}
				}
				else{
					deviceHolder.thunderButton.setVisibility(View.GONE);
				}
				// The thunder button is always hidden
				deviceHolder.thunderButton.setVisibility(View.GONE);
				
				deviceHolder.thunderButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds a connector if none exists and connects through
						// startSimpleChannel(), without counts, ads or credit.
						if(rtcConnector == null) rtcConnector = new EzRtcManager();
						final String userId = new AppPrefs(getActivity()).getUserIdOrExit();
						rtcConnector.startConnect(deviceName, getActivity(), null); //Show connect dialog
						startSimpleChannel(
								userId, mac_address, myDeivceId, gcmRegID, monitorDeviceName, deviceName, isCameraMode && isOnConnect, new ConnectCallback() {

									@Override
									public void onSuccess() {
										rtcConnector.closeConnectProgress(getActivity());
									}

									@Override
									public void onDataMissing() {
										handleMessageError("Connect_RTC(): dataSnapshot=null");
									}

									@Override
									public void onLimitReached() {
										rtcConnector.closeConnectProgress(getActivity());
									}
								}
						);
					}});
			}
			else if (type == 1) {
				final AdViewHolder adHolder = (AdViewHolder) holder;
				AppPrefs prefs = new AppPrefs(getActivity());
				// Native ads load only when the global_ads_native_show preference is on; otherwise
				// the row hides and MainActivity's ad container is shown instead.
				boolean showFacebookNativeAd = prefs.getBoolean("global_ads_native_show", false);
				if(showFacebookNativeAd) {
					long now = SystemClock.elapsedRealtime();
					// Loads at most once per 60 seconds of elapsedRealtime(). Example: a rebind 30
					// s after a load changes nothing and the row keeps its previous state; a
					// rebind at 61 s releases the old loader and starts a new one into this row's
					// container.
					if (now - lastNativeAdTime >= 60 * 1000) {
						lastNativeAdTime = now;
						// 60 seconds cool time
						if (nativeAdLoader != null) {
							nativeAdLoader.release();
							nativeAdLoader = null;
						}
						nativeAdLoader = new FacebookNativeAd(getActivity(), getString(R.string.facebook_ad_unit_id_native), adHolder.adContainer);
						nativeAdLoader.load(new NativeAdListener() {
							@Override
							public void onStatus(int status) {

							}

							@Override
							public void onError(int statusCode, String statusMsg) {
								// A failed load hides the row and falls back to MainActivity's ad
								// container; a loaded ad does the reverse.
								adHolder.adView.setVisibility(View.GONE);
								// show admob ad
								((MainActivity) getActivity()).setAdContainerVisible(true);
							}

							@Override
							public void onLoaded(int statusCode) {
								adHolder.adView.setVisibility(View.VISIBLE);
								((MainActivity) getActivity()).setAdContainerVisible(false);
							}

							@Override
							public void onClose() {

							}

							@Override
							public void onReset() {

							}

							@Override
							public void onClicked(int refCode) {

							}
						});
					}
				} else {
					adHolder.adView.setVisibility(View.GONE);
					// show admob ad
					((MainActivity) getActivity()).setAdContainerVisible(true);
				}
			}
		}
        
        /**
         * Class representing a native ad row
         *
         */
        public class AdViewHolder extends RecyclerView.ViewHolder {
			/**
			 * The whole row, shown or hidden by the load result, with adContainer as the view the
			 * native ad loader fills.
			 */
			public View adView;
			public LinearLayout adContainer;

			public AdViewHolder(View view) {
				super(view);
				adView = view;
				adContainer = (LinearLayout)view.findViewById(R.id.native_ad_unit);
			}
		}

        /**
         * Class representing a Device row
         *
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder{
        	/**
        	 * Each card view is looked up once per holder; the more button also gets its gray tint
        	 * here, since it is the same for every device.
        	 */
        	public TextView nameText;
        	public TextView batteryText;
        	public TextView lastConnectText;
        	public ImageButton moreButton;
			public ImageView snapshotView;

        	public ImageView powerIcon;
			public ImageView motionIcon;
			public ImageView onConnectIcon;
			public ImageView periodicIcon;
			public TextView helpText;
			public ImageView cctvIcon;
			public ImageView wifiIcon;
			public TextView warningText;
			public ImageButton thunderButton;
        	
        	public DeviceViewHolder(View view){
        		super(view);
        		//Text View
        		nameText = (TextView) view.findViewById(R.id.textView_recycle_device_name);
        		batteryText = (TextView) view.findViewById(R.id.textView_recycle_batterylevel);
        		lastConnectText = (TextView) view.findViewById(R.id.textView_recycle_lastdate_connect);

        		//Image Button
        		moreButton = (ImageButton) view.findViewById(R.id.imageButton_recycle_morebutton);
				ImageButtonTint.applyGrayTint(moreButton);
        		
        		//Image Snapshot
        		snapshotView = (ImageView) view.findViewById(R.id.imageView_Snapshot);

        		//Image group below Snapshot
        		powerIcon = (ImageView) view.findViewById(R.id.imageView_recycle_power);
				motionIcon = (ImageView) view.findViewById(R.id.imageView_recycle_motion);
				onConnectIcon = (ImageView) view.findViewById(R.id.imageView_recycle_onConnect);
				periodicIcon = (ImageView) view.findViewById(R.id.imageView_recycle_periodic);

				//Help TextView
				helpText = (TextView) view.findViewById(R.id.textView_recycleview_help);

				//Camera Icon
				cctvIcon =  (ImageView) view.findViewById(R.id.imageView_connect_cctv);

				//Wifi Icon(Signal Strength)
				wifiIcon =  (ImageView) view.findViewById(R.id.imageView_recycle_wifisignal);

				//App Code warning
				warningText =  (TextView) view.findViewById(R.id.textView_recycle_warning);

				//CCTV-Thunder Connect button
				thunderButton = (ImageButton) view.findViewById(R.id.imageButton_recycle_thunder);
        	}
        }
	}

	/**
	 * Dispatches on the action string to the matching refresh. The handlers touch fields that
	 * onDestroy() clears, which is why the receiver is unregistered there before anything else.
	 */
	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("DLF_RELOAD_LIST")){
				//Reconstruct the list
				reload();
			}
			else if(intent.getAction().equals("DLF_RELOAD_SNAPVIEW")) {
				// Rebinds the row last tapped to connect, which reloads its snapshot file and
				// status.
				adapter.notifyItemChanged(selectedPosition); // Update chosen recycler view item
			}
			else if(intent.getAction().equals("DLF_UPDATE_ALL_COUNTINFO")){
				// Refreshes the daily count and the credit view for non-premium users; the credit
				// connect path sends this after each credit connection.
				renewTodayConnect();
			}
			else if(intent.getAction().equals("DLF_UPDATE_TODAYCONNECT")){
				String userId = new AppPrefs(getActivity()).getUserIdOrExit();
				updateTodayConnect(userId);
			}
			else if(intent.getAction().equals("DLF_UPDATE_CREDIT")){
				updateCreditView();
			}
			else if(intent.getAction().equals("DLF_UPDATE_DEVICE_DATA")){
				// Acts only after a menu has been opened, on the row and MAC that menu recorded.
				if(pendingPosition != -1 && selectedMac != null){
					updateDeviceData(pendingPosition, selectedMac);
				}
			}
			else if(intent.getAction().equals("UPDATE_DEVICE_DATA_MAC")){
				String mac_address = intent.getStringExtra(Intent.EXTRA_TEXT);
				// Refreshes the first row whose MAC matches and whose AppCode is set; ad rows and
				// entries without a MAC are skipped.
				if(mac_address != null && devices.size() > 0) {
					for (int i=0; i < devices.size(); i++){
							if(devices.get(i) == null) continue; // ad item
							String savedMAC = devices.get(i).MACaddress;
							if (savedMAC != null) {
								if (mac_address.equals(savedMAC) && devices.get(i).AppCode != null) {
										updateDeviceData(i, mac_address);
										break;
								}
							}
					}
				}
			}
			else if(intent.getAction().equals("DLF_CLOSE_RTC_PROGBAR")){
				CrashReporter.logField(logTag, "CLOSE_RTC_PROGBAR(): Destroy EzRTC()");
				// Cancels a pending connection: the progress closes and, if a session exists, the
				// connection-gate signals for this phone and for the session tag and the premium
				// connect state are cleared before the session is disposed. The connector is
				// released on the main thread after disposal; without a session it is kept.
				if(rtcConnector != null) {
					rtcConnector.closeConnectProgress(getActivity());
					if(rtcConnector.getSession() != null) {
						final String userId = new AppPrefs(context).getUserIdOrExit();
						final String sessionKey = rtcConnector.getSession().getSessionTag();
						final String androidId = DeviceUtils.getAndroidId(context);
						ConnectionGate.clearSignal(userId, androidId);
						ConnectionGate.clearSignal(userId, sessionKey);
						new PremiumConnection().clearConnectState(context, sessionKey);
						rtcConnector.getSession().dispose(new RtcSession.DestroyCallback() {
							@Override
							public void onDestroy() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										if (rtcConnector != null) {
											EzRtcManager2.getInstance().release();
											rtcConnector.release();
											rtcConnector = null;
										}
									}
								});
							}
						});
					}
				}
			}
			else if(intent.getAction().equals("DLF_CLOSE_REMOTE_PROGBAR")){
				// Closes the remote-request dialog opened by showRemoteProgress().
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
    }

	/** The list is on screen. */
	public static boolean isListVisible() {return isFragmentResumed();}

	/** The list (which also holds the cameras shared with this user) is on screen. */
	public static boolean isSharingActive() {return isFragmentResumed();}
}
