/*
 * Runs the sign-in screen: a Google sign-in result is exchanged for a Firebase credential, and the
 * signed-in user then goes down one of two paths after a startup config load. The static
 * signInInProgress flag is set when the sign-in intent is launched and cleared in onCreate, and it
 * picks the path. A fresh sign-in creates or refreshes the user and device records, checks premium
 * status, fetches ICE servers and shows success in a progress dialog. A returning user instead has
 * this device's stored record checked against the account. Both paths end in proceedAfterLogin,
 * which writes profile fields, may show an intro dialog or interstitial ad, and replaces the task
 * with MainActivity. Two Handler timeouts (35 s for the dim overlay, 25 s for the premium check)
 * and the config, premium and device-check failures all end in GoogleSignInManager.failSignOut.
 */
package com.code.bluegeny.myhomeview.google_login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;
import com.code.bluegeny.myhomeview.ads.NativeAdListener;
import com.code.bluegeny.myhomeview.billing.PremiumChecker;
import com.code.bluegeny.myhomeview.dialog.IntroDialog;
import com.code.bluegeny.myhomeview.dialog.PrivacyPolicyDialog;
import com.code.bluegeny.myhomeview.dialog.TermsDialog;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.firebase.message.RenewMessenger;
import com.code.bluegeny.myhomeview.gcm.RegistrationIntentService;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.share.DeepLinkBuilder;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;

public class google_login_Activity extends AppCompatActivity {

    /**
     * Request code handed to startActivityForResult in startSignIn and matched in
     * onActivityResult, so only the sign-in result is handled there.
     */
    private final static int RC_SIGN_IN = 9001;
    // Firebase instance variables
    private FirebaseAuth firebaseAuth;
    /**
     * Status text updated step by step on the returning-user path; it is null-checked before each
     * write because onDestroy clears it.
     */
    private TextView loginProcessText,regulateText;
    private PrivacyPolicyDialog regulationDialog;
    private IntroDialog introDialog;
    private LinearLayout signInButtonLayout;
    private RelativeLayout dimLayout;
    /**
     * Built in onCreate from options that request an ID token, email and two Drive scopes; the ID
     * token is what firebaseAuthWithGoogle turns into a Firebase credential.
     */
    private GoogleSignInClient signInClient;
    /**
     * Progress dialog shown only after a successful Google sign-in; showLoginSuccess,
     * showAuthFailure and showDataFailure reuse it by changing its alert type rather than opening
     * new dialogs.
     */
    private SweetDialog loginProgressDialog;
    private Button signInButton;
    /**
     * Created lazily by startLoginTimeout and set back to null by stopLoginTimeout, so a null
     * value means no login timeout is pending.
     */
    private Handler loginTimeoutHandler;
    private Handler premiumCheckHandler;
    // Interstitial ad shown after login
    private InterstitialAd2 adController;
    // Flag to track if ads display has started
    private boolean adShowStarted = false;
    /**
     * Cleared by cancelAdTimeout and onDestroy; removing all of its callbacks keeps a pending ad
     * timer from firing after the ad has already closed.
     */
    private Handler adTimeoutHandler;
    /**
     * Public static flag, true from onCreate and onResume until onPause or onDestroy.
     */
    public static boolean isResumed = false;
    /**
     * Public static flag: startSignIn sets it to true and onCreate resets it to false.
     * checkFirstLogin reads it to choose the first-login branch (true) or the returning-user
     * branch (false).
     */
    public static boolean signInInProgress = false;
    /**
     * Set to true only in checkPremium when a receipt reports premium_state; showAdsOrContinue
     * reads it to skip the interstitial.
     */
    private boolean isPremium = false;
    private TermsDialog consentDialog;
    /**
     * Pending result handler for startCleanup; runCleanupSuccess and runCleanupFailure clear it
     * after invoking it.
     */
    private CleanupCallback cleanupCallback;
    /**
     * Pending result handler for checkPremium, cleared after its first use so a second receipt
     * cannot run the post-login steps twice.
     */
    private PremiumCheckCallback premiumCallback;
    /**
     * Taken from the restartCameraModeKey extra in onCreate. When true, no interstitial controller
     * is created, and the flag is passed on to fetchIceServers.
     */
    boolean launchedFromMain= false;
    /**
     * Elapsed-realtime timestamp in milliseconds set in onCreate; zero means no start was
     * recorded, and logLoginDuration then reports -1.
     */
    private long loginStartTime = 0;
    /**
     * True after updateAuthState sees no user; onKeyDown lets the back key finish the activity
     * only in that state.
     */
    private boolean isLoggedOut = false;
    /**
     * Posted 35000 ms after setLoginProgress(true) and removed by setLoginProgress(false). If it
     * runs, the overlay is hidden and the user is signed out through failSignOut.
     */
    private Runnable loginTimeoutTask = new Runnable(){
        @Override
        public void run() {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new Exception("LoginProgress_Runnable() Cancel Login too long, call Fail_signOut()"));
            }
            // 사용자 ID 가져오기
            String userId = new AppPrefs(google_login_Activity.this).getUserId();
            // getUserId may return null when no user was ever stored, so the analytics event is
            // logged only when an ID exists.
            if (userId != null) {
                AnalyticsLogger.logCustomString("SLOW_LOGIN", "USER_ID", userId);
            }
            setLoginProgress(false);
            GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this,"Cancel Login too long, Login Progress Runnable");
        }
    };

    /**
     * Posted 25000 ms after checkPremium starts and removed when a receipt arrives; running means
     * no premium answer came in time, so the user is signed out.
     */
    private Runnable premiumCheckTask = new Runnable(){
        @Override
        public void run() {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(new Exception("Premium_Check_Cancel_Runnable() Cancel Login too long, call Fail_signOut()"));
            }
            GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this,"Premium Check Runnable");

        }
    };

    //--------------------------------------------------
    private interface CleanupCallback {
        /**
         * Completion hook for startCleanup: onSuccess after the user profile is created or the
         * device info is saved, onFailure when the user lookup is cancelled.
         */
        void onSuccess();
        void onFailure();
    }

    private interface PremiumCheckCallback {
        /**
         * Receives the premium result from checkPremium; it is called at most once per check
         * because premiumCallback is cleared after use.
         */
        void onResult(boolean isPremium);
    }

    //--------------------------------------------------
    private void runCleanupSuccess() {
        // The callback is nulled right after it runs, so a listener that fires again cannot repeat
        // the first-login steps.
        if (cleanupCallback != null) {
            cleanupCallback.onSuccess();
            cleanupCallback = null;
        }
    }

    /**
     * The same at-most-once rule as runCleanupSuccess, applied to the failure branch.
     */
    private void runCleanupFailure() {
        if (cleanupCallback != null) {
            cleanupCallback.onFailure();
            cleanupCallback = null;
        }
    }
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // CrashReporter is initialized before any logField call below, since the rest of onCreate
        // logs through it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_login_layout);
        CrashReporter.init(this);

        CrashReporter.logField("GN_google_Login_Act", "onCreate");
        Intent intent   =   getIntent();
        // Reset before reading the extra so a missing intent leaves the flag false.
        launchedFromMain = false;

        if(intent != null){
            launchedFromMain = intent.getBooleanExtra(MainActivity.IntentKeys.restartCameraModeKey, false);
        }

        // An activity launched with the camera-restart extra gets no ad controller.
        // proceedAfterLogin reads the same extra as isCamera, so showAdsOrContinue returns early
        // there before it ever needs the controller.
        if (launchedFromMain) {
            // Main에서 넘어온 경우 광고 안뜬다.
            adController = null;
        } else {
            if (!isFinishing() && !isDestroyed()) {
                // 저장된 ADMOB rate값으로 광고 준비
                int admobRate = new AppPrefs(this).getInt("global_admob_rate", 100);
                // The ad controller is given the stored global_admob_rate, which defaults to 100
                // when the preference is absent, plus both full-screen ad unit IDs.
                if (adController == null) {
                    adController = new InterstitialAd2(this, admobRate,"Google_Login", this.getString(R.string.facebook_ad_unit_id_full), this.getString(R.string.admob_unit_id_full_main));
                }
                // ✅ 리스너 등록
                adController.load(new NativeAdListener() {
                    // Reported when an ad is actually shown; the status value picks which ad
                    // network gets logged, and MainActivity is opened straight away.
                    @Override
                    public void onStatus(int newStatus) {
                        // Records that the start-page ad was shown; showAdsOrContinue resets this
                        // preference to false before each attempt.
                        new AppPrefs(google_login_Activity.this).putBoolean("shown_ads_startpage", true);

                        // Status 1 and 2 log different ad types; any other status logs nothing but
                        // still leads to openMainActivity.
                        switch(newStatus){
                            case 1:
                                AnalyticsLogger.logCustomString("ADS_SHOW_STARTPAGE", "ADS_TYPE", "FACEBOOK_ADS");
                                break;
                            case 2:
                                AnalyticsLogger.logCustomString("ADS_SHOW_STARTPAGE", "ADS_TYPE", "ADMOB_ADS");
                                break;
                            default:
                                break;
                        }
                        openMainActivity(); // 광고 본 경우 실행
                    }

                    @Override
                    public void onError(int adType, String errorMessage) {
                    }

                    @Override
                    public void onLoaded(int adType) {
                    }

                    // Reached when no ad could be shown or the ad closed; the preference and
                    // analytics record the not-shown case, and login proceeds to MainActivity
                    // anyway.
                    @Override
                    public void onClose() {
                        new AppPrefs(google_login_Activity.this).putBoolean("shown_ads_startpage", false);
                        AnalyticsLogger.logCustomString("ADS_SHOW_STARTPAGE", "TYPE", "NOT_SHOW_BOTH");
                        cancelAdTimeout();
                        openMainActivity(); // 광고를 보여주지 못한 경우 실행
                    }

                    // Only cancels any pending ad timer; no navigation happens here.
                    @Override
                    public void onReset() {
                        cancelAdTimeout();
                    }

                    @Override
                    public void onClicked(int adType) {

                    }
                });
            }
        }

        // Starts the clock that openMainActivity reports through logLoginDuration, so the logged
        // duration spans onCreate to the hand-off.
        recordLoginStart();

        // Resets per-launch flags. signInInProgress becomes true again only when the user presses
        // the sign-in button, so a restored Firebase session takes the returning-user path.
        signInInProgress = false;
        adShowStarted = false;
        isPremium = false;
        isResumed = true;
        //----------------------------------------------------------------
        // Save default settings; notify a reload if MainActivity_Service was running
        if(stopService(new Intent(this, MainActivity_Service.class))) {
            // stopService returns true only if the background service was running. In that case
            // the reset device settings are followed by a reload message once the write succeeds;
            // otherwise the settings are saved without a follow-up.
            saveDefaultSettings(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    if(task.isSuccessful()) {
                        new DeviceMessenger().sendReload(google_login_Activity.this);
                    }

                }
            });
        } else {
            // The null listener is passed on to updateDeviceAndNotify; saveDefaultSettings writes
            // nothing at all when no user_id is stored.
            saveDefaultSettings((OnCompleteListener)null);
        }

        //----------------------------------------------------------------
        signInButtonLayout = (LinearLayout)findViewById(R.id.loginbutton_googlesignin_layout);
        dimLayout = (RelativeLayout)findViewById(R.id.RelativeLayout_login_dim);
        // The requested ID token is required by firebaseAuthWithGoogle, which builds the Firebase
        // credential from acct.getIdToken().
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();

        // The client is bound to this activity and used only by startSignIn to build the sign-in
        // intent.
        signInClient = GoogleSignIn.getClient(this,gso);
        signInButton = (Button)findViewById(R.id.Button_google_signin);
        // Each press launches the Google sign-in activity and marks the run as a fresh sign-in.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignIn();
            }
        });
        loginProcessText =  (TextView)findViewById(R.id.textView_login_process);
        regulateText = (TextView) findViewById(R.id.textView_googlesignin_regulate);
        // The privacy dialog is created on first tap and reused afterwards; the isShowing check
        // stops a second tap from stacking another show.
        regulateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lazily created so the dialog exists only if the text is tapped.
                if(regulationDialog == null)
                    regulationDialog    =   new PrivacyPolicyDialog(google_login_Activity.this);

                if(!regulationDialog.isShowing()) {
                    regulationDialog.show();
                }
            }
        });
        // Fetched last; onStart, which runs after onCreate, calls getCurrentUser on it.
        firebaseAuth     =   FirebaseAuth.getInstance();
        //----------------------------------------------------------------

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored here apart from the superclass call.
        if (requestCode == RC_SIGN_IN) {
            // A null data intent gives no sign-in result to read, so Play Services availability is
            // checked to pick an explanatory message before the app data is cleared.
            if(data == null) {
                // The status code from isGooglePlayServicesAvailable selects the toast text;
                // SUCCESS gets the generic error message because the services themselves are fine.
                int pstatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                if(pstatus == ConnectionResult.SUCCESS) {
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, R.string.error_msg, Toast.LENGTH_SHORT).show();
                }
                // Starts a separate chain from the SUCCESS check; codes matching none of the
                // listed cases show no toast but are still logged and still lead to clearing app
                // data.
                if(pstatus == ConnectionResult.SERVICE_MISSING) {
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, LocaleText.chooseByLanguage(this,"구글 플레이 서비스가 필요합니다.","Google Play Service is missing! Please install it from play store."), Toast.LENGTH_LONG).show();
                } else if(pstatus == ConnectionResult.SERVICE_UPDATING) {
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, LocaleText.chooseByLanguage(this,"구글 플레이 서비스가 필요합니다.","Google Play Service is updating!"), Toast.LENGTH_LONG).show();

                } else if(pstatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, LocaleText.chooseByLanguage(this,"구글 플레이 서비스가 필요합니다.","Google Play Service update is required!"), Toast.LENGTH_LONG).show();

                } else if(pstatus == ConnectionResult.SERVICE_DISABLED){
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, LocaleText.chooseByLanguage(this,"구글 플레이 서비스가 필요합니다.","Google Play Service is disabled. Please enable it."), Toast.LENGTH_LONG).show();
                } else if(pstatus == ConnectionResult.SERVICE_INVALID){
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, LocaleText.chooseByLanguage(this,"구글 플레이 서비스가 필요합니다.","Google Play Service is invalid. Please install it from play store"), Toast.LENGTH_LONG).show();
                }
                // The Play Services status is written into the crash log so a null result can be
                // traced to its cause.
                CrashReporter.logJson("GN_google_Login_Act","onActivityResult()", "data == null, GooglePlayService="+pstatus);

                // Clearing app data runs 3000 ms later on the current thread's looper, after the
                // toast has been posted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeviceUtils.clearAppData(google_login_Activity.this);
                    }
                }, 3000);

            } else {
                // Decodes the sign-in intent; the status message is logged before success is
                // checked.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                CrashReporter.logJson("GN_google_Login_Act", "onActivityResult() MSG=", result.getStatus().getStatusMessage());
                if (result.isSuccess()) {
                    // Google Sign In was successful, authenticate with Firebase
                    CrashReporter.logField("GN_google_Login_Act", "onActivityResult: RC_SIGN_IN=SUCCESS");
                    GoogleSignInAccount acct = result.getSignInAccount();
                    // The progress dialog is opened before Firebase auth starts, so the later
                    // success or failure calls have a dialog to update.
                    showLoginProgressDialog(acct);
                    firebaseAuthWithGoogle(acct);

                } else {
                    // Google Sign In failed, update UI appropriately
                    CrashReporter.logField("GN_google_Login_Act", "onActivityResult: RC_SIGN_IN=FAIL");
                    if(!isFinishing() &&!isDestroyed())
                        Toast.makeText(this, R.string.login_fail_msg, Toast.LENGTH_SHORT).show();
                    // A failed sign-in puts the screen into the signed-out state, which shows the
                    // button again and the terms dialog if consent is missing.
                    updateAuthState(null);
                }
            }
        }
    }

    /*

        Google Signin 창을 닫은 후 이쪽으로 오게 된다.
        Bundle data에 가져온 account정보가 들어와 있는 상태고, 이것을 이용해 id과 token을 이용해서 Firebase credential을 가져고
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        // Logs the email, or a marker when it is absent, only as a crash-log breadcrumb; the
        // credential uses the ID token alone.
        String name = acct.getEmail();
        if (name != null && !name.isEmpty()) {
            CrashReporter.logField("GN_google_Login_Act", "firebaseAuthWithGoogle(): acct email=" + name);
        } else {
            CrashReporter.logField("GN_google_Login_Act", "firebaseAuthWithGoogle(): acct email= Null");
        }

        String tokenId = acct.getIdToken();
        if (tokenId != null && !tokenId.isEmpty()) {

            // Only the token length is logged, never the token itself.
            CrashReporter.logField("GN_google_Login_Act", "firebaseAuthWithGoogle(): acct token id exist=" + tokenId.length());
        } else {
            CrashReporter.logField("GN_google_Login_Act", "firebaseAuthWithGoogle(): acct token id NOT exist");
        }



        // The access-token argument is null, so the credential rests on the ID token requested in
        // onCreate.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        // onDestroy sets firebaseAuth to null, so it is fetched again here before use.
        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();
        }

        if (firebaseAuth == null) {

            CrashReporter.logJson("GN_google_Login_Act", "firebaseAuthWithGoogle()", "mAuth=null");
            Toast.makeText(this, LocaleText.chooseByLanguage(this, "로그인에 문제가 발생하였습니다. 재로그인해주시기 바랍니다.", "Please login again."), Toast.LENGTH_SHORT).show();
            finish();
        } else {

            // The listener is tied to this activity, so its result is delivered only while the
            // activity is active.
            firebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<Object> () {
                        @Override
                        public void onComplete(@NonNull Task<Object> task) {


                            // On failure the exception goes to the crash reporter, the progress
                            // dialog turns into an error, and the screen returns to the signed-out
                            // state.
                            if (!task.isSuccessful()) {
                                CrashReporter.logJson("GN_google_Login_Act", "firebaseAuthWithGoogle()", "SIGNIN FAIL");
                                CrashReporter.recordException(task.getException());
                                showAuthFailure();
                                updateAuthState(null);
                            } else {

                                // The current user is read after the sign-in task succeeds and
                                // passed on; updateAuthState then hides the button and continues
                                // into checkFirstLogin.
                                FirebaseUser user = firebaseAuth.getCurrentUser();
                                updateAuthState(user);
                            }
                        }
                    });
        }

    }




    // 로그인에 성공하면 자동으로 이 함수가 호출된다. 이곳에 first time user, return user를 구별해주는 코드가 들어간다.
    private void checkFirstLogin(FirebaseUser user) {
        // Entry point after Firebase reports a user, from either onStart or a fresh sign-in. The
        // user's ID, email and name are stored in preferences first because the later steps read
        // the user ID back from AppPrefs.
        new DeepLinkBuilder().setIdentity(user.getEmail());
        new AppPrefs(this).putString("user_id", user.getUid());
        new AppPrefs(this).putString("user_email", user.getEmail());
        new AppPrefs(this).putString("user_name", user.getDisplayName());

        //CrashReporter Init
        {
            // A missing or empty display name is replaced by "No Name" for crash reports.
            if (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
                CrashReporter.setUser(user.getUid(), user.getEmail(), user.getDisplayName());
            } else {
                CrashReporter.setUser(user.getUid(), user.getEmail(), "No Name");
            }
        }

        // The dim overlay and its 35 s timeout are used only on the returning-user path; a fresh
        // sign-in already has the progress dialog.
        if(!signInInProgress) {
            setLoginProgress(true); // 인증과정중임을 사용자에 고지
            if(loginProcessText != null) loginProcessText.setText(LocaleText.chooseByLanguage(this, "로그인 시작", "Start Login"));
        }

        // Both branches wait for the startup config, which also supplies the ICE server list
        // handed to fetchIceServers.
        StartupConfigLoader configLoader = new StartupConfigLoader(this);
        configLoader.loadConfig(new StartupConfigLoader.ConfigCallback() {
            @Override
            public void onConfigLoaded(boolean isSuccess, List<PeerConnection.IceServer> iceServers) {
                // Without the startup config neither branch can proceed, so the user is signed
                // out.
                if (isSuccess == false) {
                    CrashReporter.logField("GN_google_Login_Act", "Failed to get global data");
                    CrashReporter.reportPairTrace("GN_google_Login_Act", "Get global data", "Failed!");
                    GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this, "Fail to get Gdata");
                } else if (signInInProgress) { //First Login case
                    // First-login branch: user and device records first, then premium status, then
                    // ICE servers, then the success dialog. Each later step runs only from the
                    // callback of the one before it.
                    startCleanup(new CleanupCallback() {
                        @Override
                        public void onSuccess() {
                            // Premium status is needed before fetchIceServers because it is passed
                            // in as one of its arguments.
                            checkPremium(new PremiumCheckCallback() {
                                @Override
                                public void onResult(boolean isPremium) {
                                    // 기존 SharedPref의 값을 바탕으로 Host권한 Flag 이용: 저장된 값 없으면 Host권한 없음으로 간주한다.
                                    boolean canHost = new AppPrefs(google_login_Activity.this).getBoolean("global_ice_share", false);
                                    // getUserIdOrExit reads the ID that checkFirstLogin just
                                    // stored in preferences.
                                    String userId = new AppPrefs(google_login_Activity.this).getUserIdOrExit();
                                    RenewMessenger renewMessenger = new RenewMessenger();
                                    // Clears pending renew messages for this user before the new
                                    // session's ICE servers are fetched.
                                    renewMessenger.removeAll(userId);
                                    // Get ICE
                                    IceServerRepository iceServerRepository = new IceServerRepository(google_login_Activity.this);
                                    // Host permission comes from the stored global_ice_share flag,
                                    // defaulting to false, so a missing preference means no host
                                    // rights.
                                    iceServerRepository.fetchIceServers("Google Login FirstTime, Get Personal ICE", canHost, isPremium, launchedFromMain,iceServers);

                                    // A reload message is sent so other components pick up the
                                    // newly written device data.
                                    new DeviceMessenger().sendReload(google_login_Activity.this);
                                    new AnalyticsLogger(google_login_Activity.this).logSignUp("Google", true);
                                    // Turns the progress dialog into the success type; its finish
                                    // listener is what calls proceedAfterLogin.
                                    showLoginSuccess();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            showDataFailure();
                        }
                    });
                } else { //Logon again
                    // Returning-user branch: this device's record under the user is looked up by
                    // Android ID to confirm it still belongs to this account.
                    String userId = new AppPrefs(google_login_Activity.this).getUserIdOrExit();

                    if(loginProcessText != null)  loginProcessText.setText(LocaleText.chooseByLanguage(google_login_Activity.this, "계정 확인", "Check Account"));
                    // startTime is captured before the listener is registered so onDataChange can
                    // measure the lookup time.
                    long startTime = System.currentTimeMillis();
                    UserDatabase userDB = new UserDatabase();
                    // Three outcomes: record with a MAC address (update versions and continue),
                    // record without one (delete it and sign out), or no record (alert, then sign
                    // out on OK).
                    userDB.listenDeviceRef(userId, DeviceUtils.getAndroidId(google_login_Activity.this), new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            long estimatedTime = System.currentTimeMillis() - startTime;
                            estimatedTime /= 1000; //Second단위로 변환
                            DataSnapshot myRefSnapshot = dataSnapshot;
                            // exists() tells a missing device entry apart from one that is present
                            // but incomplete.
                            if(myRefSnapshot.exists()) {
                                DeviceProfile device = myRefSnapshot.getValue(DeviceProfile.class);
                                String found_mac = null;
                                if(device != null)
                                    found_mac = (String)device.MACaddress;

                                // A stored MACaddress marks a valid device entry; only then are
                                // AppVersion and AppCode rewritten with the installed app's
                                // values.
                                if(found_mac != null) { // Device가 logon되어 있으면, 최신버전으로 version 관련 항목들을 변경하도록 한다.
                                    //=================변경가능한항목=================
                                    device.AppVersion = DeviceUtils.getAppVersionName(google_login_Activity.this);
                                    device.AppCode = DeviceUtils.getVersionCode(google_login_Activity.this) + "";
                                    // Writes the whole DeviceProfile back, not only the two
                                    // changed version fields.
                                    myRefSnapshot.getRef().setValue(device);
                                    //=================UI=================
                                    if(loginProcessText != null) loginProcessText.setText(LocaleText.chooseByLanguage(google_login_Activity.this,"버전 확인","Check Version"));

                                    // Same premium-then-ICE order as the first-login branch,
                                    // without recreating records or clearing renew messages.
                                    checkPremium(new PremiumCheckCallback() {
                                        @Override
                                        public void onResult(boolean isPremium) {
                                            // 기존 SharedPref의 값을 바탕으로 Host권한 Flag 이용: 저장된 값 없으면 Host권한 없음으로 간주한다.
                                            boolean canHost = new AppPrefs(google_login_Activity.this).getBoolean("global_ice_share", false);

                                            // Get ICE
                                            IceServerRepository iceServerRepository = new IceServerRepository(google_login_Activity.this);
                                            iceServerRepository.fetchIceServers("Google Login AGAIN, Get Personal ICE", canHost, isPremium, launchedFromMain,iceServers);

                                            if(loginProcessText != null) loginProcessText.setText(LocaleText.chooseByLanguage(google_login_Activity.this, "로그인 성공!", "Login Success!"));

                                            // Hides the overlay and cancels the 35 s login timeout
                                            // before navigating, so the timeout cannot sign the
                                            // user out afterwards.
                                            setLoginProgress(false);
                                            new AnalyticsLogger(google_login_Activity.this).logLogin("Google", true);
                                            // Called directly here; the first-login branch reaches
                                            // the same method only through the success dialog's
                                            // finish listener.
                                            proceedAfterLogin();
                                        }
                                    });
                                } else {
                                    //FireBase mac error;
                                    myRefSnapshot.getRef().removeValue(new DatabaseReference.CompletionListener() {
                                        // The sign-out waits until the faulty device entry has
                                        // been removed, whatever error the removal reports.
                                        @Override
                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                            setLoginProgress(false);
                                            CrashReporter.logField("GN_google_Login_Act", " onAuthStateChanged:NOT First Login, Device NOT exist, Fail_signOut()");
                                            GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this, "Relogin, device exists but not correct");
                                        }
                                    });
                                }
                            } else {
                                // The overlay is hidden before the alert so the dialog is not
                                // covered.
                                setLoginProgress(false);
                                //--------------------------------------------
                                // Launch Notification window and terminate this
                                //--------------------------------------------
                                String title    =   getString(R.string.google_login_Activity_1);
                                String expl     =   getString(R.string.google_login_Activity_2);

                                // The alert cannot be dismissed by touching outside it; the user
                                // must press OK or Cancel.
                                showAlert(title, expl,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both buttons share this listener; only the positive
                                        // button signs out, while Cancel just closes the alert and
                                        // leaves the screen as it is.
                                        switch(which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this,"Relogin, device not exists");
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // A cancelled device lookup is treated as a failed login: overlay
                            // hidden, error recorded, user signed out.
                            setLoginProgress(false);
                            CrashReporter.recordException(error.toException());
                            GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this, "Relogin, device check cancelled");
                        }
                    });
                }
            }
        });
    }
    /**
     * Prepares the database for a first login: creates the user profile if none exists, otherwise
     * saves this device's info. The result reaches the stored callback only through
     * runCleanupSuccess or runCleanupFailure.
     */
    private void startCleanup(CleanupCallback callback) {
        // Stored in the field so the listener callbacks below can reach it and clear it after one
        // use.
        cleanupCallback = callback;
        String uid;
        // First Logon User
        try {
            // A null current user throws NullPointerException here; the catch signs out and
            // returns without invoking the callback.
            uid = firebaseAuth.getCurrentUser().getUid();
        } catch (NullPointerException e) {
            GoogleSignInManager.getInstance().failSignOut(this,"First Login Data Exist Check!!");
            return;
        }
        UserDatabase userDatabase = new UserDatabase();
        userDatabase.listenUser(uid, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Check Login State
                DataSnapshot userRef = dataSnapshot;
                // A missing user node means a brand-new account, so a full profile is created
                // instead of only saving the device.
                if (!userRef.exists()) {
                    // Success is reported when the task completes, whether or not the write
                    // succeeded.
                    userDatabase.createUserProfile(google_login_Activity.this, firebaseAuth.getCurrentUser(), new OnCompleteListener<Void>() {
                        public void onComplete(@NonNull Task<Void> task) {
                            runCleanupSuccess();
                        }
                    });
                } else {
                    // An existing account only needs this device's info written under the same
                    // uid.
                    UserDatabase userDB = new UserDatabase();
                    userDB.saveDeviceInfo(google_login_Activity.this, uid, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            runCleanupSuccess();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read reports failure, which showDataFailure turns into an error
                // dialog whose OK button signs out.
                runCleanupFailure();
            }
        });

    }

    /**
     * Asks PremiumChecker for the purchase state under a 25 s timeout. A receipt stops the timer
     * and delivers true or false once, while an error signs out directly.
     */
    private void checkPremium(PremiumCheckCallback callback) {
        // Held in a field and nulled after delivery so the result is delivered only once.
        premiumCallback = callback;

        // 프리미엄 확인 응답이 오지 않는 경우를 대비한 TimeOut
        startPremiumCheckTimeout();

        // The timeout is already running when the check starts, so a checker that never answers
        // leads to premiumCheckTask signing the user out.
        PremiumChecker checker = new PremiumChecker();
        checker.check(this, new PremiumChecker.PremiumListener() {
            @Override
            public void onReceipt(PurchaseInfo purchaseInfo) {
                // Cancelled before the result is handled so the timeout cannot sign out a user
                // whose check has already answered.
                stopPremiumCheckTimeout();

                // A null receipt or premium_state false both count as not premium; isPremium is
                // only ever raised here, never lowered.
                if (purchaseInfo != null && purchaseInfo.premium_state) {
                    isPremium = true;
                    if (premiumCallback != null) {
                        premiumCallback.onResult(true);
                        premiumCallback = null;
                    }
                } else {
                    if (premiumCallback != null) {
                        premiumCallback.onResult(false);
                        premiumCallback = null;
                    }
                }
            }

            @Override
            public void onError(DatabaseError databaseError) {
                // The error message goes to the crash trace before the forced sign-out.
                CrashReporter.reportPairTrace("GN_google_Login_Act", "Check_Premium", databaseError.getMessage());
                GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this,"Premium Check Error");
            }
        });
    }

    /**
     * Last shared step for both login paths. It does nothing once the activity is finishing or
     * destroyed, and a lost Firebase user sends the screen back to the signed-out state.
     */
    private void proceedAfterLogin() {
        if(!isFinishing() &&!isDestroyed()) {
            // The user is checked again because time has passed since auth, and the database
            // writes below need its uid.
            if (firebaseAuth.getCurrentUser() == null) {
                if(!isFinishing() &&!isDestroyed())
                    Toast.makeText(this, LocaleText.chooseByLanguage(this,"로그인에 실패하였습니다. 다시 시도하세요","Failed Login, please try it again!"), Toast.LENGTH_SHORT).show();
                updateAuthState(null);
            } else {


                // getDisplayName may be null; that case is stored as "N/A" below.
                String user_name    =   null;
                try{
                    user_name = firebaseAuth.getCurrentUser().getDisplayName();
                } catch (NullPointerException e) {
                    CrashReporter.recordException(e);
                }


                // Gathers the profile update: name, system language, and this device's name and
                // network type.
                Map<String, Object> userUpdates = new HashMap<String, Object>();
                if (user_name == null) {
                    userUpdates.put("user_name", "N/A");
                } else {
                    userUpdates.put("user_name", user_name);
                }
                // UserUpdates요청을 여기서 Build한다.
                userUpdates.put("local_lang", DeviceUtils.getSystemLanguageName());
                // Path-style keys target this device's DeviceName and NetworkType under
                // devices/<android id>. The device name prefers the stored device_name preference
                // and falls back to DeviceUtils.getDeviceName().
                userUpdates.put("/devices/" + DeviceUtils.getAndroidId(google_login_Activity.this) + "/DeviceName", new AppPrefs(google_login_Activity.this).getString("device_name", DeviceUtils.getDeviceName()));
                userUpdates.put("/devices/" + DeviceUtils.getAndroidId(google_login_Activity.this) + "/NetworkType", DeviceUtils.getNetworkType(google_login_Activity.this));
                // Push the changes to the database
                UserDatabase userDB = new UserDatabase();
                // The update is sent without waiting for it to finish; navigation continues at
                // once.
                userDB.updateUser(firebaseAuth.getCurrentUser().getUid(),userUpdates);

                // isCamera is read from the same extra as launchedFromMain, so the two always
                // agree.
                Intent intent   =   getIntent();
                boolean isCamera         =   false;
                if(intent != null)
                    isCamera         =   intent.getBooleanExtra(MainActivity.IntentKeys.restartCameraModeKey, false);

                // The intro is skipped once is_intro_finish is stored, or whenever the
                // camera-restart extra is set.
                boolean finishIntro = new AppPrefs(this).getBoolean("is_intro_finish");
                if(finishIntro || isCamera) { //카메라 immediately실행이면 intro를 skip한다.

                    showAdsOrContinue(isCamera);
                } else {
                    // The intro path goes straight to MainActivity when the dialog is dismissed
                    // and never shows an ad.
                    introDialog = new IntroDialog(this, true);
                    introDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            introDialog = null;
                            // The field is cleared before navigating so onDestroy does not try to
                            // dismiss a dialog that is already gone.
                            openMainActivity();
                        }
                    });
                    if(!introDialog.isShowing() && !isFinishing()) introDialog.show();
                }
            }

        }


    }



    /**
     * Logs the login duration, starts the registration service, finishes this activity and opens
     * MainActivity in a fresh task. The ad listener, the intro dialog and showAdsOrContinue all
     * end here.
     */
    private void openMainActivity() {
        logLoginDuration();

        // The registration service is started on every hand-off to MainActivity.
        startService(new Intent(this, RegistrationIntentService.class));
        Intent intent   =   getIntent();
        // When an intent is present its extras, including the camera-restart flag, are copied to
        // MainActivity.
        if(intent != null) {
            finish();
            Intent new_intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes this login screen and any older activities from the
            // back stack.
            new_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            new_intent.putExtras(intent);
            startActivity(new_intent);

        } else {
            finish();
            Intent new_intent = new Intent(this,MainActivity.class);
            new_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(new_intent);
        }
    }
    /**
     * Launches the Google sign-in screen; the result returns through onActivityResult with
     * RC_SIGN_IN.
     */
    private void startSignIn() {
        CrashReporter.logField("GN_google_Login_Act", "signIn()");
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
        // Set after the launch; checkFirstLogin later reads it to take the first-login branch.
        signInInProgress = true;
    }
    /**
     * Switches the screen between the two auth states: with a user it hides the button and runs
     * checkFirstLogin, without one it clears user_id, asks for terms consent if needed and shows
     * the button.
     */
    private void updateAuthState(FirebaseUser currentUser) {
        if (currentUser != null) {
            isLoggedOut = false;
            if (signInButtonLayout != null) signInButtonLayout.setVisibility(View.GONE);
            checkFirstLogin(currentUser);
        } else {
            // User is signed out
            isLoggedOut = true;
            // Removing user_id also makes saveDefaultSettings do nothing on the next launch until
            // a login stores it again.
            new AppPrefs(this).removePref("user_id");
            // Show the terms dialog if they were not agreed yet
            boolean agreeConsent = new AppPrefs(this).getBoolean("consent_terms", false);
            // The terms dialog appears only while consent_terms is false; its button callback
            // finishes the activity.
            if (!agreeConsent) {
                consentDialog = new TermsDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                consentDialog.show();
            }
            // Show the sign-in button
            if (signInButtonLayout != null) signInButtonLayout.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Marks the activity resumed and calls goOnline on the Firebase database each time the screen
     * returns.
     */
    @Override
    protected void onResume() {
        CrashReporter.logField("GN_google_Login_Act", "onResume()");

        isResumed = true;
        super.onResume();
        CrashReporter.logField("GN_google_Login_Act", "Firebase goOnline");
        FirebaseDatabase.getInstance().goOnline();

    }
    /**
     * onStart : it checks every time when activity start
     */
    @Override
    public void onStart() {
        // Runs on every start, including returns from the sign-in screen, so the auth state is
        // re-checked each time.
        CrashReporter.logField("GN_google_Login_Act", "onStart()");
        super.onStart();
        // Once an ad has started, returning from the ad must not restart the login flow, so the
        // auth check is skipped.
        if(!adShowStarted) {
            updateAuthState(firebaseAuth.getCurrentUser());
        }
    }
    @Override
    protected void onStop() {
        CrashReporter.logField("GN_google_Login_Act", "onStop()");
        super.onStop();

    }
    @Override
    protected void onDestroy() {
        // Dialogs, handlers, listeners and view references are released so that no delayed
        // callback touches this activity after it is gone.
        super.onDestroy();

        CrashReporter.logField("GN_google_Login_Act", "onDestroy()");

        // Dialog 관련 명시적 해제

        {
            // Also removes the 35 s login timeout through stopLoginTimeout.
            setLoginProgress(false);
            if(introDialog != null) {
                if(introDialog.isShowing())
                    introDialog.dismiss();

                introDialog = null;
            }

            // The ad controller is destroyed so its listener cannot call openMainActivity later.
            if (adController != null) {
                adController.destroy();
                adController = null;
            }

            if(consentDialog != null) {
                if(consentDialog != null && consentDialog.isShowing())
                    consentDialog.dismiss();
                consentDialog   =   null;
            }

            // All three timeout handlers have every pending message removed, not just their named
            // runnables.
            if (loginTimeoutHandler != null) {
                loginTimeoutHandler.removeCallbacksAndMessages(null);
                loginTimeoutHandler = null;
            }

            if (premiumCheckHandler != null) {
                premiumCheckHandler.removeCallbacksAndMessages(null);
                premiumCheckHandler = null;
            }

            if (adTimeoutHandler != null) {
                adTimeoutHandler.removeCallbacksAndMessages(null);
                adTimeoutHandler = null;
            }

            // Click listeners are detached before the views are dropped so they no longer hold
            // this activity.
            if (regulateText != null) {
                regulateText.setOnClickListener(null);
                regulateText = null;
            }

            if (signInButton != null) {
                signInButton.setOnClickListener(null);
                signInButton = null;
            }
            if(signInButtonLayout != null) {
                signInButtonLayout.removeAllViews();
                signInButtonLayout   =   null;
            }
            // firebaseAuth is set to null. Code that can still run afterwards, such as
            // firebaseAuthWithGoogle(), fetches it again.
            firebaseAuth = null;
            // The runnables are nulled after their handlers are cleared, so nothing is left posted
            // that refers to them.
            loginProcessText = null;
            signInClient = null;
            dimLayout = null;
            premiumCheckTask = null;
            loginTimeoutTask = null;
        }
        // Both flags are reset; isResumed is static and would otherwise stay true after the
        // activity is gone.
        adShowStarted = false;
        isResumed = false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared after the superclass call; onResume sets it back to true.
        isResumed = false;

        CrashReporter.logField("GN_google_Login_Act", "onPause()");

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always reported as handled; it finishes the activity only while signed
        // out, so back does nothing during a login.
        boolean wasHandle   =   false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            CrashReporter.logField("GN_google_Login_Act", "onKeyDown(): Back Button finish()");
            if(isLoggedOut) {
                finish();
            }
            wasHandle   =   true;
        } else {
            // Keys other than back keep the default handling.
            wasHandle = super.onKeyDown(keyCode, event);
        }
        return wasHandle;
    }

    /**
     * Removes every pending ad-timer message and drops the handler, so a later onClose or onReset
     * finds nothing left to cancel.
     */
    private void cancelAdTimeout() {
        if (adTimeoutHandler != null) {
            // 모든 콜백 제거
            adTimeoutHandler.removeCallbacksAndMessages(null); // ✅ Race Condition 방어 (타이머 제거)
            adTimeoutHandler = null;  // 핸들러 초기화
        }
    }
    private void showAdsOrContinue(boolean isCamera) {
        // Premium users, camera restarts and repeat calls go straight to MainActivity without an
        // ad.
        if (isPremium || isCamera || adShowStarted) {
            openMainActivity();
            return;
        }
        // Set before showing so onStart no longer re-runs the auth check when the activity comes
        // back after the ad.
        adShowStarted = true;
        // Starts as not shown; the ad listener's onStatus sets it to true if an ad actually
        // appears.
        new AppPrefs(this).putBoolean("shown_ads_startpage", false);
        if (adController != null) {
            // On a fresh sign-in the ad is shown without the isLoaded check.
            if (signInInProgress) {
                adController.show();
            } else {
                if(adController != null) {
                    // A returning user gets the ad at once if it is loaded; otherwise it is shown
                    // after 1500 ms, whether or not loading finished by then.
                    if (adController.isLoaded())
                        adController.show();
                    else {
                        // The delayed show re-checks adController because onDestroy may have
                        // destroyed and nulled it during the wait.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (adController != null) {
                                adController.show();
                            }
                        }, 1500);
                    }
                }
            }
        }
    }

    /**
     * Resets Camera_mode, Motion_Detect and Report_PIC_Enable to false for the stored user's
     * device. Nothing is written, and the listener is never called, when no user_id is stored.
     */
    private void saveDefaultSettings(OnCompleteListener listener) {
        // The uid comes from preferences, not Firebase, so the reset runs before any sign-in
        // check.
        String uid = new AppPrefs(this).getString("user_id", null);
        if(uid != null) {
            Map<String, Object> userUpdates = new HashMap<String, Object>();
            // UserUpdates요청을 여기서 Build한다.
            userUpdates.put("Camera_mode", false);
            userUpdates.put("Motion_Detect", false);
            userUpdates.put("Report_PIC_Enable", false);
            UserDatabase userDB = new UserDatabase();
            // The listener, which may be null, is handed to updateDeviceAndNotify to report when
            // the write finishes.
            userDB.updateDeviceAndNotify(google_login_Activity.this,uid,userUpdates,listener);
        }
    }

    private void recordLoginStart() {
        // elapsedRealtime is used so changes to the wall clock cannot distort the measured
        // duration.
        loginStartTime = SystemClock.elapsedRealtime();
    }

    // 로그인 소요 시간 측정 Analytics 기록
    private long logLoginDuration() {
        long duration = 0;
        // Zero means recordLoginStart never ran; -1 is logged as a marker instead of a duration.
        if (loginStartTime == 0) {
            AnalyticsLogger.logCustomInt("LOGIN_PROCESS", "DURATION", -1);
        } else {
            // Milliseconds since onCreate; for example, a start at 120000 and a hand-off at 128500
            // logs 8500.
            duration = SystemClock.elapsedRealtime() - loginStartTime;
            AnalyticsLogger.logCustomLong("LOGIN_PROCESS", "DURATION", duration);
        }

        return duration;
    }

    /**
     * Shows or hides the dim overlay and starts or stops the 35 s login timeout together with it,
     * so the timeout is running exactly while the overlay is up.
     */
    private void setLoginProgress(boolean isStart) {
        // The view is looked up again if it is null, for example after onDestroy has cleared the
        // field.
        if(dimLayout == null) dimLayout = (RelativeLayout)findViewById(R.id.RelativeLayout_login_dim);
        if(isStart) {
            // Status-bar colour changes need API 21; older devices only get the overlay.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.arduino_dark_background));
            }
            dimLayout.setVisibility(View.VISIBLE);
            // Each call posts another timeout; stopLoginTimeout removes all of them at once.
            startLoginTimeout();
        } else {
            dimLayout.setVisibility(View.GONE);
            stopLoginTimeout();
        }
    }

    /**
     * Posts loginTimeoutTask 35000 ms ahead on the main thread's handler. The handler is created
     * only if stopLoginTimeout has not left one in place.
     */
    private void startLoginTimeout() {
        CrashReporter.logField("GN_google_Login_Act", "START_LOGIN_LAYOUT_HANDLER()");
        if (loginTimeoutHandler == null) {
            loginTimeoutHandler = new Handler();
        }
        // 35 s is longer than the 25 s premium timeout, so a premium check stalled from the start
        // of the overlay trips the premium timeout first.
        loginTimeoutHandler.postDelayed(loginTimeoutTask, 35000);
    }

    /**
     * Removes the login timeout and drops the handler; calling it when nothing is pending does
     * nothing.
     */
    private void stopLoginTimeout() {
        CrashReporter.logField("GN_google_Login_Act", "STOP_LOGIN_LAYOUT_HANDLER()");
        if (loginTimeoutHandler != null) {
            // The named runnable is removed first, then every other message, before the handler is
            // dropped.
            loginTimeoutHandler.removeCallbacks(loginTimeoutTask);
            loginTimeoutHandler.removeCallbacksAndMessages(null);  // 안전한 타이머 제거
            loginTimeoutHandler = null;
        }
    }

    /**
     * Arms the 25 s premium timeout; the handler is created lazily, as with the login timeout.
     */
    private void startPremiumCheckTimeout() {
        CrashReporter.logField("GN_google_Login_Act", "START_PREMIUM_CHECK_HANDLER()");
        if (premiumCheckHandler == null) {
            premiumCheckHandler = new Handler();
        }
        // If no receipt arrives within 25000 ms, premiumCheckTask signs the user out.
        premiumCheckHandler.postDelayed(premiumCheckTask, 25000);
    }

    /**
     * Called on receipt; onError signs out without calling it.
     */
    private void stopPremiumCheckTimeout() {
        CrashReporter.logField("GN_google_Login_Act", "STOP_PREMIUM_CHECK_HANDLER()");
        if (premiumCheckHandler != null) {
            premiumCheckHandler.removeCallbacks(premiumCheckTask);
            premiumCheckHandler.removeCallbacksAndMessages(null);  // 안전한 타이머 제거
            premiumCheckHandler = null;
        }
    }

    /**
     * Non-cancellable progress dialog naming the account's email; it stays until one of the show
     * methods below changes it.
     */
    private void showLoginProgressDialog(GoogleSignInAccount account) {
        String msg = LocaleText.chooseByLanguage(this, account.getEmail() + " 으로 로그인중입니다.", "Login with " + account.getEmail() + ", please wait");
        loginProgressDialog = new SweetDialog(this, SweetDialog.PROGRESS_TYPE);
        loginProgressDialog.setTitleText(msg);
        // Neither back nor an outside touch can close it, so the dialog ends only through the
        // success or error flows.
        loginProgressDialog.setCancelable(false);
        loginProgressDialog.setCanceledOnTouchOutside(false);
        loginProgressDialog.setButtonsVisible(false);
        loginProgressDialog.show();
    }

    /**
     * Turns the progress dialog into a success dialog whose finish listener calls
     * proceedAfterLogin. On the first-login path that listener is the only route onward, so the
     * dialog must still be showing.
     */
    private void showLoginSuccess() {
        // A missing or already closed dialog makes this return without registering the listener.
        if (loginProgressDialog == null || !loginProgressDialog.isShowing()) {
            return;
        }
        loginProgressDialog.setTitleText(R.string.login_success_title);
        loginProgressDialog.setContentText(R.string.login_success_msg);
        // Registered before the type change so it is in place when the success state finishes.
        loginProgressDialog.setmOnSuccessTypeFinishListener(new SweetDialog.OnSuccessTypeFinishListener() {
            @Override
            public void onComplete(SweetDialog sweetDialog) {
                sweetDialog.dismiss();
                proceedAfterLogin();
            }
        });
        loginProgressDialog.setButtonsVisible(false);
        // The type is changed last, after the texts and the listener are set.
        loginProgressDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
    }

    /**
     * Reports a failed Firebase credential sign-in: a toast if no progress dialog is showing,
     * otherwise the dialog becomes an error whose OK button only dismisses it.
     */
    private void showAuthFailure() {
        // With no visible dialog, a toast is the only feedback, and it is shown only while the
        // activity is alive.
        if (loginProgressDialog == null || !loginProgressDialog.isShowing()) {
            if (!isFinishing() && !isDestroyed()) {
                Toast.makeText(this, LocaleText.chooseByLanguage(this, "인증 실패. 다시 시도해주세요", "Authentication failed. Please try again"), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        loginProgressDialog.setTitle(R.string.error_title);
        loginProgressDialog.setContentText(LocaleText.chooseByLanguage(this, "인증 실패. 다시 시도해주세요", "Authentication failed. Please try again"));
        // Buttons are made visible again because the progress dialog was opened without them.
        loginProgressDialog.setButtonsVisible(true);
        loginProgressDialog.setConfirmButton(R.string.alert_ok,new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                sweetDialog.dismiss();
            }
        });
        loginProgressDialog.changeAlertType(SweetDialog.ERROR_TYPE);
    }

    /**
     * Turns the progress dialog into an error for a failed user-record lookup; OK dismisses it and
     * signs out. Nothing is shown if the dialog is not visible.
     */
    private void showDataFailure() {
        if (loginProgressDialog == null || !loginProgressDialog.isShowing()) {
            return;
        }
        loginProgressDialog.setTitle(R.string.error_title);
        loginProgressDialog.setContentText(R.string.error_msg);
        loginProgressDialog.setButtonsVisible(true);
        loginProgressDialog.changeAlertType(SweetDialog.ERROR_TYPE);
        // The sign-out runs only when OK is pressed, not when the error first appears.
        loginProgressDialog.setConfirmButton(R.string.alert_ok,new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                sweetDialog.dismiss();
                GoogleSignInManager.getInstance().failSignOut(google_login_Activity.this,"Login Fail to get data");
            }
        });
    }

    /**
     * Non-cancellable two-button alert; the same listener receives both buttons, so callers tell
     * them apart by the which argument.
     */
    private void showAlert(String title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_ok), listener)
                .setNegativeButton(getString(R.string.alert_cancle).toString(), listener)
                .create();
        dialog.show();
    }

}
