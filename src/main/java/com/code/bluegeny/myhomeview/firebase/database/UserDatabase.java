package com.code.bluegeny.myhomeview.firebase.database;

import com.google.firebase.auth.FirebaseUser;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.IceCandidatePair;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.model.CheckDateRecord;
import com.code.bluegeny.myhomeview.firebase.model.ConnectCounts;
import com.code.bluegeny.myhomeview.firebase.model.DeviceInfo;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.code.bluegeny.myhomeview.firebase.model.IceUsageCounts;
import com.code.bluegeny.myhomeview.firebase.model.PromoRecord;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * UserDatabase
 *
 * <p>Firebase Realtime Database 의 users / analytics / promotion / onlive_user / ice_address
 * 노드에 대한 읽기, 쓰기, 리스너 등록을 담당한다.</p>
 */
public class UserDatabase {

    /* ============================================================ */
    /* PUBLIC CALLBACK INTERFACES */
    /* ============================================================ */

    /**
     * serverTimeOffset 조회 결과 콜백.
     */
    public interface OnServerTimeCallback {
        /** @param serverTime serverTimeOffset 를 보정한 현재 서버 시각 */
        void onServerTime(Date serverTime);
    }

    /**
     * 오늘 연결 카운트 재설정 필요 여부 확인 결과 콜백.
     */
    public interface OnRenewResultCallback {
        /** @param isUpdateNeeded true: 날짜가 바뀌어 카운트를 리셋함 */
        void onResult(boolean isUpdateNeeded);

        /** 날짜 확인 중 에러 발생 시 호출 */
        void onError(String message);
    }

    /* ============================================================ */
    /* INTERNAL STATE */
    /* ============================================================ */

    /** 날짜 확인 결과 콜백 임시 보관 (checkTodayConnectRenew 호출 시 세팅) */
    private OnRenewResultCallback pendingRenewCallback;

    /** FirebaseDatabase 인스턴스. */
    private FirebaseDatabase firebaseDb;

    /* ============================================================ */
    /* CONSTRUCTOR */
    /* ============================================================ */

    public UserDatabase() {
        // getInstance returns the app-wide default database, so several UserDatabase objects write
        // to the same data. Only the pending callback slots belong to each object.
        this.firebaseDb = FirebaseDatabase.getInstance();
    }

    /* ============================================================ */
    /* USER / DEVICE PROFILE CRUD */
    /* ============================================================ */

    /**
     * 신규 유저 프로파일 전체 생성.
     *
     * 구조:
     * <pre>
     *   users/{userId}/
     *     connect_count/{...}
     *     check_date/{...}
     *     email, user_name, earn_credit, local_lang
     *     devices/{deviceId}/ DeviceProfile
     * </pre>
     */
    public void createUserProfile(Context context, FirebaseUser firebaseUser,
                                 OnCompleteListener<Void> onCompleteListener) {
        String userId = firebaseUser.getUid();
        String email = firebaseUser.getEmail();
        String displayName = firebaseUser.getDisplayName();

        DatabaseReference userNodeRef =
                firebaseDb.getReference().child("users").child(userId);

        // 기기 프로파일
        DeviceProfile deviceProfile = new DeviceProfile();
        deviceProfile.AppVersion    = DeviceUtils.getAppVersionName(context);
        deviceProfile.SDKVersion    = Build.VERSION.SDK_INT + "";
        // The Android ID goes into the MACaddress field and is the key under devices. Every other
        // per-device method here derives the same key through getAndroidId.
        deviceProfile.MACaddress    = DeviceUtils.getAndroidId(context);
        deviceProfile.DeviceName    = DeviceUtils.getDeviceName();
        deviceProfile.Battery_level = DeviceUtils.getBatteryLevel(context);

        deviceProfile.Last_connectDate = "N/A";
        deviceProfile.Motion_Detect    = false;
        deviceProfile.GCM_RegID        = "N/A";
        deviceProfile.Power            = false;
        deviceProfile.Camera_mode      = false;
        deviceProfile.Sound_Detect     = false;
        deviceProfile.OnConnect        = false;
        deviceProfile.Report_PIC_Enable = false;
        deviceProfile.Shutdown          = false;
        deviceProfile.Device_Manufacture = DeviceUtils.getManufacturer();
        deviceProfile.Device_Model      = DeviceUtils.getSanitizedModel();
        deviceProfile.SDKCode           = DeviceUtils.getOsVersion();
        deviceProfile.AppCode           = DeviceUtils.getVersionCode(context) + "";
        deviceProfile.AppVersion        = DeviceUtils.getAppVersionName(context);

        // 연결 카운트 초기화
        ConnectCounts connectCounts = new ConnectCounts();
        connectCounts.total_connect   = 0;
        connectCounts.today_connect   = 0;
        connectCounts.premium_connect = 0;
        connectCounts.fail_connect    = 0;
        connectCounts.fb_connect      = 0;
        connectCounts.gcm_connect     = 0;

        // 서버시간 / 날짜 기록용
        CheckDateRecord checkDateRecord = new CheckDateRecord();
        // The server replaces this placeholder with epoch milliseconds, and checkTodayConnectRenew
        // reads it back as a Long.
        checkDateRecord.fb_last_date_check = ServerValue.TIMESTAMP; // Firebase serverTimeStamp
        // checkTodayConnectRenew parses this string with "yyyy.MM.dd HH:mm:ss".
        checkDateRecord.last_date_check    = DeviceUtils.getDateTimeDotted();

        // 모든 하위 노드를 한 번의 업데이트로 기록
        Map<String, Object> updates = new HashMap<>();
        // Each listed key replaces its whole subtree. For an existing user, connect_count and
        // check_date are reset to these values, so today_connect goes back to 0.
        updates.put("connect_count", connectCounts);
        updates.put("check_date",    checkDateRecord);
        // Null values are left out rather than put in. In updateChildren a null value deletes the
        // key, while an absent key leaves any existing value in place.
        if (email != null) updates.put("email", email);
        if (displayName != null) updates.put("user_name", displayName);
        // earn_credit starts as the string "0", while setEarnCredit stores an int. Readers of
        // earn_credit must accept both.
        updates.put("earn_credit", "0");
        updates.put("local_lang",  DeviceUtils.getSystemLanguageName());
        // A key containing '/' is a deep path, so only devices/{id} is replaced and other devices
        // of the same user stay.
        updates.put("devices/" + deviceProfile.MACaddress, deviceProfile);

        userNodeRef.updateChildren(updates)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * 디바이스 프로파일만 저장.
     */
    public void saveDeviceInfo(Context context, String userId, OnCompleteListener<Void> listener) {
        DeviceProfile deviceProfile = new DeviceProfile();
        deviceProfile.AppVersion    = DeviceUtils.getAppVersionName(context);
        deviceProfile.SDKVersion    = Build.VERSION.SDK_INT + "";
        deviceProfile.MACaddress    = DeviceUtils.getAndroidId(context);
        deviceProfile.DeviceName    = DeviceUtils.getDeviceName();
        deviceProfile.Battery_level = DeviceUtils.getBatteryLevel(context);
        deviceProfile.Last_connectDate = "N/A";
        deviceProfile.Motion_Detect    = false;
        deviceProfile.GCM_RegID        = "N/A";
        deviceProfile.Power            = false;
        deviceProfile.Camera_mode      = false;
        deviceProfile.Sound_Detect     = false;
        deviceProfile.OnConnect        = false;
        deviceProfile.Report_PIC_Enable = false;
        deviceProfile.Shutdown          = false;
        deviceProfile.Device_Manufacture = DeviceUtils.getManufacturer();
        deviceProfile.Device_Model      = DeviceUtils.getSanitizedModel();
        deviceProfile.SDKCode           = DeviceUtils.getOsVersion();
        deviceProfile.AppCode           = DeviceUtils.getVersionCode(context) + "";

        // Only the keys in the profile map are replaced. Other children of the device node stay.
        Map<String, Object> map = deviceProfile.toMap();
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(deviceProfile.MACaddress)
              .updateChildren(map)
              .addOnCompleteListener(listener);
    }

    /**
     * 저장된 user_id 가 있으면 현재 기기의 카메라 모드, 움직임 감지, 이미지 리포트를 끈다.
     */
    public void disableCameraMode(Context context, OnCompleteListener<Void> onCompleteListener) {
        String userId = new AppPrefs(context).getString("user_id", null);
        // With no stored user_id nothing is written, and onCompleteListener is never called.
        if (userId != null) {
            Map<String, Object> device = new HashMap<>();
            device.put("Camera_mode", false);
            device.put("Motion_Detect", false);
            device.put("Report_PIC_Enable", false);
            updateDeviceAndNotify(context, userId, device, onCompleteListener);
        }
    }

    /* ============================================================ */
    /* DEVICE STATUS : SET / UPDATE */
    /* ============================================================ */

    /**
     * 기기 상태를 일괄 갱신한다.
     * 배터리, 전원, 알람 카운트 초기화, 네트워크, 와이파이 상태 등을 업데이트.
     *
     * @param context     Application 컨텍스트
     */
    public void uploadDeviceStatus(Context context) {
        // Nothing is written unless FirebaseAuth.getInstance().getCurrentUser() is non-null and a user id is
        // stored.
        if (FirebaseAuth.getInstance() == null
                || FirebaseAuth.getInstance().getCurrentUser() == null) {
            /* 로그인 상태가 아니면 무시 */
            return;
        }

        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;

        PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists only from API 21, so older devices report true.
        boolean isPowerSave = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isPowerSave = pm.isPowerSaveMode();
        }

        String dateStr = DeviceUtils.getDateTimeDotted();

        // 각종 설정값 읽기
        SettingsStore prefs = new SettingsStore(context);
        boolean isKeepScreenOn     = prefs.getBoolean(SettingsStore.SettingKeys.keepscreenOnKey,     true);
        boolean isShowNowConnectDlg = prefs.getBoolean(SettingsStore.SettingKeys.cameraDialogShowKey, true);
        boolean isWifiWarningOn    = prefs.getBoolean(SettingsStore.SettingKeys.networkNoticeKey,    true);

        // isIgnoringBatteryOptimizations exists only from API 23, so older devices report false.
        boolean isIgnoreBatteryOpt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoreBatteryOpt = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }

        Map<String, Object> device = new HashMap<>();
        device.put("Battery_level",       DeviceUtils.getBatteryLevel(context));
        device.put("Power",               DeviceUtils.isCharging(context));
        // Writing 0 restarts FBAlarmCount, which incrementFbAlarmCount then counts up from.
        device.put("FBAlarmCount",        0);
        device.put("NetworkType",         DeviceUtils.getNetworkType(context));
        device.put("isKeepScreenOn",      isKeepScreenOn);
        device.put("isShowNowConnDlg",    isShowNowConnectDlg);
        device.put("isIgnoreBattOpt",     isIgnoreBatteryOpt);
        device.put("isPowerSaveMode",     isPowerSave);
        // The current device time is stored as the camera mode start.
        device.put("CameraMode_StartTime", dateStr);
        device.put("isWifiSleepPolicy",   DeviceUtils.getWifiSleepPolicy(context));
        device.put("isWifiRSSI",          DeviceUtils.getWifiRssi(context));
        device.put("isWifiSignalValue",   DeviceUtils.getWifiSignalLevel(context, 5));
        device.put("isWifiWarningON",     isWifiWarningOn);

        // No completion listener is attached, so a failed write is not seen here.
        updateDevice(context, userId, device);
    }

    /**
     * 기기 상태 필드를 부분 업데이트한다.
     * 전달된 Map 의 key 만 Firebase 에서 덮어쓴다.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     * @param device  업데이트할 필드 Map
     */
    public void updateDevice(Context context, String userId, Map<String, Object> device) {
        String macAddress = DeviceUtils.getAndroidId(context);
        // Map keys are relative to this device's node and may be deep paths. Each listed key
        // replaces its subtree, and other children stay.
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .updateChildren(device);
    }

    /**
     * 기기 상태 필드를 부분 업데이트하고 onCompleteListener 로 완료 신호를 전달한다.
     *
     * onCompleteListener 가 null 이면 리스너 없이 업데이트만 수행한다.
     *
     * @param context          컨텍스트
     * @param userId           유저 노드 ID
     * @param device           업데이트할 필드 Map
     * @param onCompleteListener 완료 콜백 (null 허용)
     */
    public void updateDeviceAndNotify(Context context, String userId,
                                      Map<String, Object> device,
                                      OnCompleteListener<Void> onCompleteListener) {
        DatabaseReference devicesRef =
                firebaseDb.getReference()
                        .child("users").child(userId)
                        .child("devices");

        // With a null listener the update is still sent; only its completion goes unobserved.
        if (onCompleteListener != null) {
            devicesRef.child(DeviceUtils.getAndroidId(context)).updateChildren(device).addOnCompleteListener(onCompleteListener);
        } else {
            devicesRef.child(DeviceUtils.getAndroidId(context)).updateChildren(device);
        }
    }

    /* ============================================================ */
    /* SPECIFIC FIELD SETTERS */
    /* ============================================================ */

    /**
     * /users/{userId}/ 하위에서 특정 필드를 갱신하고 listener 로 완료를 알린다.
     */
    public void updateUserAndNotify(String user_id, Map<String, Object> device,
                                    OnCompleteListener<Void> onCompleteListener) {
        // Map keys are relative to users/{user_id}, not to a device node.
        firebaseDb.getReference()
                .child("users").child(user_id)
                .updateChildren(device)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * /users/{userId}/ 하위를 갱신하고 리스너 없이 끝낸다.
     */
    public void updateUser(String user_id, Map<String, Object> device) {
        firebaseDb.getReference()
                .child("users").child(user_id)
                .updateChildren(device);
    }

    /**
     * 전원 상태를 설정.
     */
    public void setPower(Context context, boolean isOn) {
        if (FirebaseAuth.getInstance() == null
                || FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;

        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(DeviceUtils.getAndroidId(context))
                .child("Power").setValue(isOn);
    }

    /**
     * 연결 대화상자 표시 설정값을 TP_ConnDialog 에 기록한다.
     */
    public void setTpConnDialog(Context context) {
        // The setting defaults to true when absent. Only the stored user id is checked here, not
        // FirebaseAuth.
        boolean isOn = new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.cameraDialogShowKey,true);
        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;

        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(DeviceUtils.getAndroidId(context))
              .child("TP_ConnDialog").setValue(isOn);
    }

    /**
     * 기기 종료 상태 설정.
     */
    public void setShutdown(Context context, boolean isOn) {
        if (FirebaseAuth.getInstance() == null
                || FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;

        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(DeviceUtils.getAndroidId(context))
              .child("Shutdown").setValue(isOn);
    }

    /**
     * 카메라 모드 비정상 종료 시각 기록.
     */
    public void recordCameraModeCrash(Context context) {
        if (FirebaseAuth.getInstance() == null
                || FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;

        String dateStr = DeviceUtils.getDateTimeDotted();
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(DeviceUtils.getAndroidId(context))
              .child("Last_CameraMode_Crash").setValue((Object) dateStr);
    }

    /**
     * 네트워크 유형 갱신.
     */
    public void setNetworkType(Context context, String userId) {
        String netType = DeviceUtils.getNetworkType(context);
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(DeviceUtils.getAndroidId(context))
                .child("NetworkType").setValue((Object) netType);
    }

    /**
     * 대역폭 통계 값 설정.
     */
    public void setBandwidthStat(Context context, String numConnection) {
        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;

        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(DeviceUtils.getAndroidId(context))
                .child("isBandwithStat").setValue((Object) numConnection);
    }

    /**
     * 마지막 연결 시각 설정.
     */
    public void setLastConnectDate(Context context, String userId,
                                   String macAddress, String dateTimeStr) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("Last_connectDate").setValue((Object) dateTimeStr);
    }

    /**
     * GCM 등록 ID 설정.
     */
    public void setGcmRegId(Context context, String userId, String regId) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(DeviceUtils.getAndroidId(context))
                .child("GCM_RegID").setValue((Object) regId);
    }

    /**
     * GCM 등록 ID 노드에 리스너를 등록한다.
     */
    public void listenGcmRegId(String userId, String macAddress,
                               ValueEventListener listener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("GCM_RegID").addListenerForSingleValueEvent(listener);
    }

    /**
     * 움직임 감지 설정 갱신.
     */
    public void setMotionDetect(Context context, String userId,
                                boolean isOn, OnCompleteListener<Void> onCompleteListener) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(DeviceUtils.getAndroidId(context))
                .child("Motion_Detect").setValue(isOn)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * 현재 기기의 OnConnect 필드에 리스너를 등록한다.
     */
    public void listenOnConnect(Context context, String userId,
                                ValueEventListener listener) {
        String macAddress = DeviceUtils.getAndroidId(context);
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("OnConnect").addListenerForSingleValueEvent(listener);
    }

    /**
     * 프리미엄 기기 상태 정보 설정.
     */
    public void setPremiumDeviceState(Context context, String userId, boolean isPremium) {
        String macAddress = DeviceUtils.getAndroidId(context);
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .child("premium_device_state").setValue(isPremium);
    }

    /**
     * 기기명 정보 설정.
     *
     * @param context    컨텍스트 (MAC 주소 조회용)
     * @param userId     유저 노드 ID
     * @param deviceName 설정할 기기명
     */
    public void setDeviceName(Context context, String userId, String deviceName) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(DeviceUtils.getAndroidId(context))
                .child("DeviceName").setValue((Object) deviceName);
    }

    /**
     * 현재 기기 노드에 리스너를 등록한다.
     *
     * @param context  컨텍스트 (MAC 주소 조회용)
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenDeviceState(Context context, String userId,
                                  ValueEventListener listener) {
        String macAddress = DeviceUtils.getAndroidId(context);
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .addListenerForSingleValueEvent(listener);
    }

    /**
     * Fake 유저 등록 정보 저장.
     *
     * @param userId    유저 노드 ID
     * @param status    Fake 상태 값
     */
    public void setFakeUser(String userId, String status) {
        firebaseDb.getReference()
                .child("fake_users").child(userId).setValue((Object) status);
    }

    /**
     * 오늘 연결 카운트 설정.
     *
     * @param userId           유저 노드 ID
     * @param initConnectTime  설정할 카운트 값
     * @param listener         완료 콜백
     */
    public void setTodayConnect(String userId, int initConnectTime,
                                OnCompleteListener<Void> listener) {
        // checkTodayConnectRenew calls this with 0 and waits for its completion before refreshing
        // check_date.
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("connect_count").child("today_connect").setValue(initConnectTime)
              .addOnCompleteListener(listener);
    }

    /**
     * 연결 카운트 레코드 전체에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenConnectCount(String userId, ValueEventListener listener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("connect_count").addListenerForSingleValueEvent(listener);
    }

    /**
     * 프리미엄 연결 카운트 1 증가.
     *
     * @param userId 유저 노드 ID
     */
    public void incrementPremiumConnect(String userId) {

        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("connect_count").child("premium_connect");

        // The current value is read first, and the new value is derived from that read in a
        // separate step.
        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When dataSnapshot.exists() is false, the count starts at 1.
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (NullPointerException e) {
                        CrashReporter.logField("FB_DB", "Add Premium Connect Count");
                        CrashReporter.recordException(e);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * 연결 실패 카운트 1 증가.
     *
     * @param userId 유저 노드 ID
     */
    public void incrementFailConnect(String userId) {

        DatabaseReference ref =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("connect_count").child("fail_connect");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    int p = dataSnapshot.getValue(Integer.class);
                    ref.setValue(p + 1);
                } else {
                    ref.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Firebase 다이렉트 연결 카운트 1 증가.
     *
     * @param userId 유저 노드 ID
     */
    public void incrementFbConnect(String userId) {

        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("connect_count").child("fb_connect");

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    int p = dataSnapshot.getValue(Integer.class);
                    countRef.setValue(p + 1);
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * GCM 연결 카운트 1 증가.
     *
     * @param userId 유저 노드 ID
     */
    public void incrementGcmConnect(String userId) {
        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("connect_count").child("gcm_connect");

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    int p = dataSnapshot.getValue(Integer.class);
                    countRef.setValue(p + 1);
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * 와이파이 재연결 카운트 1 증가.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     */
    public void incrementWifiRecon(Context context, String userId) {
        String macAddress = DeviceUtils.getAndroidId(context);
        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("WifiReconCount");

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * ICE 서버 재생성 카운트 1 증가.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     */
    public void incrementIceRenew(Context context, String userId) {
        String macAddress = DeviceUtils.getAndroidId(context);
        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("IceServersRenewCount");

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * ICE 서버 재생성 실패 카운트 1 증가.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     */
    public void incrementIceRenewFailed(Context context, String userId) {
        String macAddress = DeviceUtils.getAndroidId(context);
        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("IceServersRenewFailed");

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * ICE 서버 재생성 실패 노드 삭제.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     */
    public void removeIceRenewFailed(Context context, String userId) {
        String macAddress = DeviceUtils.getAndroidId(context);
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .child("IceServersRenewFailed")
                .removeValue();
    }

    /**
     * ICE 서버 재생성 카운트 노드 삭제.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     */
    public void removeIceRenewCount(Context context, String userId) {
        String macAddress = DeviceUtils.getAndroidId(context);
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .child("IceServersRenewCount")
                .removeValue();
    }

    /**
     * 배터리 레벨 설정.
     *
     * @param userId         유저 노드 ID
     * @param macAddress     기기 MAC 주소
     * @param batteryLevel   배터리 레벨
     * @param taskListener   완료 콜백
     */
    public void setBatteryLevel(String userId, String macAddress,
                                String batteryLevel,
                                OnCompleteListener<Void> taskListener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("Battery_level").setValue((Object) batteryLevel)
              .addOnCompleteListener(taskListener);
    }

    /**
     * 일일 날짜 확인 기록 갱신 및 서버시간 저장.
     */
    public void updateCheckDate(String userId) {
        // These are the two fields checkTodayConnectRenew compares: the server timestamp and the
        // device-clock string.
        CheckDateRecord record = new CheckDateRecord();
        record.fb_last_date_check = ServerValue.TIMESTAMP;
        record.last_date_check    = DeviceUtils.getDateTimeDotted();

        firebaseDb.getReference()
                .child("users").child(userId)
                .child("check_date")
                .updateChildren(record.toMap());
    }

    /**
     * 날짜 확인 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenCheckDate(String userId, ValueEventListener listener) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("check_date")
                .addListenerForSingleValueEvent(listener);
    }

    /**
     * 기기명을 MAC 주소 기준으로 설정.
     *
     * @param userId     유저 노드 ID
     * @param macAddress 기기 MAC 주소
     * @param deviceName 설정할 기기명
     */
    public void setDeviceNameById(String userId, String macAddress, String deviceName) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("DeviceName").setValue((Object) deviceName);
    }

    /**
     * 유저 적립 크레딧 설정.
     *
     * @param userId 유저 노드 ID
     * @param credit 설정할 크레딧 값
     */
    public void setEarnCredit(String userId, int credit) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("earn_credit").setValue(credit);
    }

    /**
     * 이미지 리포트 활성화 여부 설정.
     *
     * @param userId       유저 노드 ID
     * @param macAddress   기기 MAC 주소
     * @param isEnable     활성화 여부
     * @param taskListener 완료 콜백
     */
    public void setReportPicEnable(String userId, String macAddress,
                                   boolean isEnable,
                                   OnCompleteListener<Void> taskListener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("Report_PIC_Enable").setValue(isEnable)
              .addOnCompleteListener(taskListener);
    }

    /**
     * 마지막 리포트 시각 설정.
     *
     * @param userId       유저 노드 ID
     * @param macAddress   기기 MAC 주소
     * @param timeStamp    리포트 시각 문자열
     * @param taskListener 완료 콜백
     */
    public void setReportLastTime(String userId, String macAddress,
                                  String timeStamp,
                                  OnCompleteListener<Void> taskListener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("Report_Last_Time").setValue((Object) timeStamp)
              .addOnCompleteListener(taskListener);
    }

    /**
     * 최대 연결 횟수 설정.
     *
     * @param userId     유저 노드 ID
     * @param maxConnect 설정할 최대 연결 횟수
     */
    public void setMaxConnect(String userId, int maxConnect) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("Max_Connect").setValue(maxConnect);
    }

    /* ============================================================ */
    /* ANALYTICS FIELDS */
    /* ============================================================ */

    /**
     * 연결 성공 분석 데이터 기록.
     *
     * @param camera_mode true=카메라 모드, false=뷰어 모드
     */
    public void recordAnalyticsSuccess(boolean camera_mode) {
        String deviceMaker = DeviceUtils.getManufacturer();
        String deviceModel = DeviceUtils.getSanitizedModel();

        // Manufacturer and model become two path levels, so both must be valid key text. Firebase
        // rejects '.', '#', '$', '[' and ']', and a '/' adds extra levels.
        DatabaseReference countRef = camera_mode ?
                firebaseDb.getReference()
                      .child("analytics").child("Analytic_SUCCESS")
                      .child("camera_mode_count").child(deviceMaker).child(deviceModel)
             : firebaseDb.getReference()
                      .child("analytics").child("Analytic_SUCCESS")
                      .child("viewer_mode_count").child(deviceMaker).child(deviceModel);

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (Exception e) {
                        CrashReporter.logJson("Analytics", "Analytics_SUCCESS()", e.getMessage());
                        CrashReporter.recordException(e);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.reportPairTrace("Analytics", "Analytics_SUCCESS()",
                        databaseError.getMessage());
            }
        });
    }

    /**
     * 핑 테스트 결과 기록.
     *
     * @param context    컨텍스트 (userId 조회용)
     * @param resultJson 핑 테스트 결과 문자열
     */
    public void recordPingTest(Context context, String resultJson) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        firebaseDb.getReference().child("analytics").child("Analytic_PINGTEST")
                .child(userId)
                .child("return")
                .setValue((Object) resultJson);
    }

    /**
     * Android Doze 모드 진입 시각 기록.
     */
    public void recordDozeOn(Context context) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        String deviceId = DeviceUtils.getAndroidId(context);
        String dateTimeStr = DeviceUtils.getDateTimeDotted();

        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(deviceId)
                .child("doze_on").setValue((Object) dateTimeStr);
    }

    /**
     * Android Doze 모드 진입 시각 기록 후 완료 콜백 실행.
     */
    public void recordDozeOnAndNotify(Context context,
                                      OnCompleteListener<Void> onCompleteListener) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        String deviceId = DeviceUtils.getAndroidId(context);
        String dateTimeStr = DeviceUtils.getDateTimeDotted();

        firebaseDb.getReference().child("users").child(userId)
                .child("devices").child(deviceId)
                .child("doze_on").setValue((Object) dateTimeStr)
                .addOnCompleteListener(onCompleteListener);
    }

    /**
     * Android Doze 모드 해제(복귀) 시각 기록.
     */
    public void recordDozeOff(Context context) {
        String userId      = new AppPrefs(context).getUserIdOrExit();
        String deviceId    = DeviceUtils.getAndroidId(context);
        String dateTimeStr = DeviceUtils.getDateTimeDotted();

        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(deviceId)
                .child("doze_off").setValue((Object) dateTimeStr);
    }

    /**
     * FCM 알람 카운트 1 증가.
     *
     * @param context 컨텍스트 (MAC 주소 조회용)
     * @param userId  유저 노드 ID
     */
    public void incrementFbAlarmCount(Context context, String userId) {
        String macAddress = DeviceUtils.getAndroidId(context);
        DatabaseReference countRef =
                firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").child(macAddress)
              .child("FBAlarmCount");

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (NullPointerException e) {
                        CrashReporter.recordException(e);
                        countRef.setValue(1);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.logField("FBAlarmCount", databaseError.getMessage());
                CrashReporter.recordException(databaseError.toException());
            }
        });
    }

    /**
     * 연결 실패 분석 데이터 기록.
     *
     * @param context      컨텍스트 (userId 조회용)
     * @param camera_mode  true=카메라 모드, false=뷰어 모드
     */
    public void recordAnalyticsFail(Context context, boolean camera_mode) {
        String deviceMaker = DeviceUtils.getManufacturer();
        String deviceModel = DeviceUtils.getSanitizedModel();
        String userId = new AppPrefs(context).getUserIdOrExit();

        DatabaseReference countRef = camera_mode ?
                firebaseDb.getReference()
                      .child("analytics").child("Analytic_FAIL")
                      .child("camera_mode_count").child(deviceMaker).child(deviceModel)
             : firebaseDb.getReference()
                      .child("analytics").child("Analytic_FAIL")
                      .child("viewer_mode_count").child(deviceMaker).child(deviceModel);

        countRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        int p = dataSnapshot.getValue(Integer.class);
                        countRef.setValue(p + 1);
                    } catch (Exception e) {
                        CrashReporter.logJson("Analytics", "Analytics_FAIL()", e.getMessage());
                        CrashReporter.recordException(e);
                    }
                } else {
                    countRef.setValue(1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.reportPairTrace("Analytics", "Analytics_FAIL()",
                        databaseError.getMessage());
            }
        });
    }

    /**
     * 유저별 모션 감지 1회 기록.
     *
     * @param context 컨텍스트 (userId 조회용)
     */
    public void recordMotionAnalytics(Context context) {
        String deviceMaker = DeviceUtils.getManufacturer();
        String deviceModel = DeviceUtils.getSanitizedModel();
        // deviceMac holds the stored user id, so entries are kept per user under maker and model.
        String deviceMac  = new AppPrefs(context).getUserIdOrExit();

        DatabaseReference computedAnalytics = firebaseDb.getReference()
                .child("analytics").child("Analytic_SUCCESS")
                .child("Motion_Detect").child(deviceMaker).child(deviceModel).child(deviceMac);

        computedAnalytics.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        DeviceInfo computedDeviceInfo = dataSnapshot.getValue(DeviceInfo.class);
                        computedDeviceInfo.total_connect++;
                        // The object read is written back with total_connect one higher, and its
                        // other fields keep the values just read.
                        computedAnalytics.updateChildren(computedDeviceInfo.toMap());
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else {
                    // A new entry starts total_connect at 1, and later calls add 1. After
                    // three calls the value is 3.
                    DeviceInfo computedDeviceInfo = new DeviceInfo();
                    computedDeviceInfo.local_lang      = DeviceUtils.getSystemLanguageName();
                    computedDeviceInfo.Last_connectDate = DeviceUtils.getDateTimeDotted();
                    computedDeviceInfo.total_connect    = 1;
                    computedDeviceInfo.manufacture      = deviceMaker;
                    computedDeviceInfo.os_version       = DeviceUtils.getOsVersion();
                    computedDeviceInfo.model_number     = DeviceUtils.getSanitizedModel();
                    computedDeviceInfo.model_name       = DeviceUtils.getDeviceName();
                    computedAnalytics.updateChildren(computedDeviceInfo.toMap());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.reportPairTrace("Analytics", "Analytics_SUCCESS()",
                        databaseError.getMessage());
            }
        });
    }

    /* ============================================================ */
    /* BUY RECEIPT / DEVICE LISTENERS / PROMOTION */
    /* ============================================================ */

    /**
     * 구매 영수증 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenBuyReceipt(String userId, ValueEventListener listener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("buy_receipt").addListenerForSingleValueEvent(listener);
    }

    /**
     * 등록된 모든 기기 목록에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenDevices(String userId, ValueEventListener listener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("devices").addListenerForSingleValueEvent(listener);
    }

    /**
     * 단일 유저 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenUser(String userId, ValueEventListener listener) {
        firebaseDb.getReference().child("users").child(userId)
                .addListenerForSingleValueEvent(listener);
    }

    /**
     * 특정 기기 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param deviceId 기기 MAC 주소
     * @param listener 데이터 변경 콜백
     */
    public void listenDeviceById(String userId, String deviceId,
                                 ValueEventListener listener) {
        firebaseDb.getReference().child("users").child(userId)
                .child("devices").child(deviceId)
                .addListenerForSingleValueEvent(listener);
    }

    /**
     * 현재 기기의 기기명에 리스너를 등록한다.
     *
     * @param context  컨텍스트 (MAC 주소 조회용)
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenDeviceName(Context context, String userId,
                                 ValueEventListener listener) {
        String macAddress = DeviceUtils.getAndroidId(context);
        firebaseDb.getReference().child("users").child(userId)
                .child("devices").child(macAddress)
                .child("DeviceName")
                .addListenerForSingleValueEvent(listener);
    }

    /**
     * 프로모션 코드 노드에 리스너를 등록한다.
     *
     * @param item_code 프로모션 코드
     * @param listener  데이터 변경 콜백
     */
    public void listenPromoCode(String item_code, ValueEventListener listener) {
        firebaseDb.getReference()
              .child("promotion").child("promo_code")
              .child(item_code).addListenerForSingleValueEvent(listener);
    }

    /**
     * 프로모션 등록 정보 저장.
     *
     * @param item_code       등록할 코드
     * @param fb_user_id      Firebase Auth UID
     * @param promoCode       저장할 PromoRecord 객체
     * @param onCompleteListener 완료 콜백 (null 허용)
     */
    public void savePromoRegistration(String item_code, String fb_user_id,
                                      PromoRecord promoCode,
                                      OnCompleteListener<Void> onCompleteListener) {

        // Entries are grouped by user first, then by code. Each user can hold several codes, and
        // each code's entry is updated key by key.
        DatabaseReference itemBranch =
                firebaseDb.getReference()
                .child("promotion").child("promo_regid")
                .child(fb_user_id).child(item_code);

        // With a null listener the registration is still written; only its completion goes
        // unobserved.
        if (onCompleteListener != null) {
            itemBranch.updateChildren(promoCode.toMap()).addOnCompleteListener(onCompleteListener);
        } else {
            itemBranch.updateChildren(promoCode.toMap());
        }
    }

    /**
     * 계정 차단 여부 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenBlockEnable(String userId, ValueEventListener listener) {
        firebaseDb.getReference()
              .child("users").child(userId)
              .child("block_enable")
              .addListenerForSingleValueEvent(listener);
    }

    /* ============================================================ */
    /* SERVER TIME */
    /* ============================================================ */

    /**
     * serverTimeOffset 를 활용해 Firebase 서버시간을 조회한다.
     *
     * 현재 기기 시각({@code System.currentTimeMillis})에 Firebase serverTimeOffset
     * 값을 더하여 Date 객체를 콜백으로 전달한다.
     *
     * @param traceMsg  추적 메시지 (로그용)
     * @param callback  결과 콜백
     */
    public void fetchServerTime(String traceMsg, OnServerTimeCallback callback) {
        // Each listener answers the callback passed with its own call, so overlapping calls are
        // each called back.

        DatabaseReference offsetRef =
                firebaseDb.getReference(".info/serverTimeOffset");
        offsetRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When dataSnapshot.exists() is false, no callback is made. None is made from
                // onCancelled or after an exception either, so callers cannot count on hearing
                // back.
                if (dataSnapshot.exists()) {
                    try {
                        CrashReporter.logField("FB_DB", "Get_ServerTime():" + traceMsg);
                        long offset     = dataSnapshot.getValue(long.class);
                        // The offset is added to the device clock. Example: an offset of -1500 and
                        // a device clock of 1,000,000 ms give a server time of 998,500 ms.
                        long serverMs   = offset + System.currentTimeMillis();
                        Date serverTime = new Date(serverMs);
                        if (callback != null) callback.onServerTime(serverTime);
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.recordException(databaseError.toException());
            }
        });
    }

    /* ============================================================ */
    /* BETA TESTER */
    /* ============================================================ */

    /**
     * 유저의 베타 테스터 등록 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenBetaTester(String userId, ValueEventListener listener) {
        firebaseDb.getReference()
              .child("beta_tester").child(userId)
              .addListenerForSingleValueEvent(listener);
    }

    /* ============================================================ */
    /* ONLIVE USER */
    /* ============================================================ */

    /**
     * 온라이브(OnLive) 등록 정보에 리스너를 등록한다.
     *
     * @param userId    유저 노드 ID
     * @param isPremium 프리미엄 사용자 여부
     * @param isPeer    P2P 방식 여부 (false=Relay)
     * @param listener  데이터 변경 콜백
     */
    public void listenOnlive(String userId, boolean isPremium, boolean isPeer,
                             ValueEventListener listener) {
        // Path is onlive_user/{premium_onlive|free_onlive}/{PeerToPeer|RelayToRelay}/{userId}.
        DatabaseReference pathRef;
        if (isPremium) {
            pathRef = firebaseDb.getReference()
                  .child("onlive_user").child("premium_onlive");
        } else {
            pathRef = firebaseDb.getReference()
                  .child("onlive_user").child("free_onlive");
        }
        if (isPeer) {
            pathRef.child("PeerToPeer").child(userId).addListenerForSingleValueEvent(listener);
        } else {
            pathRef.child("RelayToRelay").child(userId).addListenerForSingleValueEvent(listener);
        }
    }

    /**
     * 온라이브 항목 제거.
     *
     * @param userId    제거할 유저 노드 ID
     * @param isPremium 프리미엄 사용자 여부
     * @param isPeer    P2P 방식 여부
     */
    public void removeOnlive(String userId, boolean isPremium, boolean isPeer) {
        // Must get the same isPremium and isPeer that were used for the entry, or it targets a
        // different node.
        DatabaseReference pathRef;
        if (isPremium) {
            pathRef = firebaseDb.getReference()
                  .child("onlive_user").child("premium_onlive");
        } else {
            pathRef = firebaseDb.getReference()
                  .child("onlive_user").child("free_onlive");
        }
        if (isPeer) {
            pathRef.child("PeerToPeer").child(userId).removeValue();
        } else {
            pathRef.child("RelayToRelay").child(userId).removeValue();
        }
    }

    /* ============================================================ */
    /* USER TRACKING */
    /* ============================================================ */

    /**
     * 기기의 user_tracking 값 설정.
     *
     * @param userId       유저 노드 ID (null 이면 작업 생략)
     * @param mac          기기 MAC 주소 (null 이면 작업 생략)
     * @param trackingInfo 설정할 값
     */
    public void setUserTracking(String userId, String mac, String trackingInfo) {
        if (userId == null || mac == null) return;
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(mac)
                .child("user_tracking").setValue((Object) trackingInfo);
    }

    /* ============================================================ */
    /* TOTAL ICE SERVERS */
    /* ============================================================ */

    /**
     * ICE 서버 총 수 설정.
     *
     * @param userId         유저 노드 ID
     * @param macAddress     기기 MAC 주소
     * @param totalIceServers 총 ICE 서버 수
     */
    public void setTotalIceServers(String userId, String macAddress,
                                   int totalIceServers) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .child("TotalIceServers").setValue(totalIceServers);
    }

    /* ============================================================ */
    /* ICE SERVER USAGE MONITORING */
    /* ============================================================ */

    /**
     * ICE 서버 사용 통계 노드에 리스너를 등록한다.
     *
     * @param userId   유저 노드 ID
     * @param listener 데이터 변경 콜백
     */
    public void listenIceServerUsage(String userId,
                                     ValueEventListener listener) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("iceServer_usage")
                .addListenerForSingleValueEvent(listener);
    }

    /**
     * 확정된 ICE 후보 페어의 종류(P2P / TURN)에 따라 ICE 서버 사용 통계를 갱신하고,
     * 사용된 주소를 reportIceAddress 와 AnalyticsLogger 로 기록한다.
     *
     * @param context  컨텍스트
     * @param userId   유저 노드 ID
     * @param connInfo ICE 교환 후 확정된 페어 정보
     */
    public void recordIceServerUsage(Context context, String userId,
                                     IceCandidatePair connInfo) {

        // The whole usage object is read, changed in memory and passed back in one piece at the
        // end, so all eight counters move together.
        listenIceServerUsage(userId, new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                IceUsageCounts iceUsageData;

                // A new object starts every counter at 0 before this call's increments. The first
                // record then holds at most 1 in one local and 1 in one remote counter.
                if (dataSnapshot.exists()) {
                    iceUsageData = dataSnapshot.getValue(IceUsageCounts.class);
                } else {
                    iceUsageData = new IceUsageCounts();
                    iceUsageData.local_turn_AP_count  = 0;
                    iceUsageData.local_turn_TW_count  = 0;
                    iceUsageData.local_turn_count     = 0;
                    iceUsageData.local_p2p_count      = 0;
                    iceUsageData.remote_turn_AP_count = 0;
                    iceUsageData.remote_turn_TW_count = 0;
                    iceUsageData.remote_turn_count    = 0;
                    iceUsageData.remote_p2p_count     = 0;
                }

                if (iceUsageData != null) {

                    // Candidate types "stun", "local" and "prflx" count as direct. Every other
                    // type goes through the address checks below.
                    if (connInfo.localType.equals("stun")
                            || connInfo.localType.equals("local")
                            || connInfo.localType.equals("prflx")) {

                        iceUsageData.local_p2p_count++;

                        AnalyticsLogger.logCustomString("ICE_SERVER_USAGE", "ICE_STUN", "STUN_LOCAL");
                        reportIceAddress("stun_local");

                    } else {

                        String[] local_splitRemoteAddr = connInfo.localAddress.split(":");
                        // -1 stays when neither prefix is found in the address.
                        float address2 = -1;
                        if (connInfo.localAddress.contains("64.233.")) {
                            address2 = Float.parseFloat(local_splitRemoteAddr[0].replace("64.233.", ""));
                        } else if (connInfo.localAddress.contains("74.125.")) {
                            address2 = Float.parseFloat(local_splitRemoteAddr[0].replace("74.125.", ""));
                        }

                        // At most one counter rises per side, and the first matching branch wins,
                        // so reordering these branches changes which counter is counted.
                        if ((160 <= address2 && address2 <= 191.255) ||
                                (0 <= address2 && address2 <= 255.255)) {
                            iceUsageData.local_turn_AP_count++;
                        } else if (isAwsAddress(connInfo.localAddress)) {
                            iceUsageData.local_turn_TW_count++;
                        } else if (connInfo.localAddress.contains("203.0.113.110")) {
                            iceUsageData.local_turn_count++;
                        }

                        // Dots become underscores because '.' is not allowed in a Firebase key,
                        // and reportIceAddress uses this text as a path segment.
                        String domain1 = local_splitRemoteAddr[0].replace(".", "_");
                        reportIceAddress(domain1);
                        AnalyticsLogger.logCustomString("ICE_SERVER_USAGE", "ICE_TURN", domain1);
                    }

                    if (connInfo.remoteType.equals("stun")
                            || connInfo.remoteType.equals("local")
                            || connInfo.remoteType.equals("prflx")) {

                        iceUsageData.remote_p2p_count++;

                        AnalyticsLogger.logCustomString("ICE_SERVER_USAGE", "ICE_STUN", "STUN_REMOTE");
                        reportIceAddress("stun_remote");

                    } else {

                        // Parsed the same way as the local address above.
                        String[] splitRemoteAddr = connInfo.remoteAddress.split(":");
                        float address = -1;
                        if (connInfo.remoteAddress.contains("64.233.")) {
                            address = Float.parseFloat(splitRemoteAddr[0].replace("64.233.", ""));
                        } else if (connInfo.remoteAddress.contains("74.125.")) {
                            address = Float.parseFloat(splitRemoteAddr[0].replace("74.125.", ""));
                        }

                        if ((160 <= address && address <= 191.255) ||
                                (0 <= address && address <= 255.255)) {
                            iceUsageData.remote_turn_AP_count++;
                        } else if (isAwsAddress(connInfo.remoteAddress)) {
                            iceUsageData.remote_turn_TW_count++;
                        } else if (connInfo.remoteAddress.contains("203.0.113.110")) {
                            iceUsageData.remote_turn_count++;
                        }

                        String domain2 = splitRemoteAddr[0].replace(".", "_");
                        reportIceAddress(domain2);
                        AnalyticsLogger.logCustomString("ICE_SERVER_USAGE", "ICE_TURN", domain2);
                    }
                }

                // The snapshot's own reference is users/{userId}/iceServer_usage, the node read
                // above. The empty completion listener discards the result.
                dataSnapshot.getRef().setValue(iceUsageData).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * ICE 서버 주소 사용 빈도를 서버 날짜 단위로 집계해서 Firebase 에 기록.
     *
     * 경로 형식:
     * <pre>
     *   /ice_address/{yyyyMMdd}/{address}
     * </pre>
     *
     * @param domain_address 기록할 주소 키 ("." 대신 "_" 사용)
     */
    public void reportIceAddress(String domain_address) {

        fetchServerTime("Report Ice Address", new OnServerTimeCallback() {
            @Override
            public void onServerTime(Date serverTime) {
                // SimpleDateFormat uses the device's default time zone. The same server instant
                // can fall on different day keys on devices in different zones.
                SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMdd");
                String date  = dataformat.format(serverTime);

                String address = domain_address;

                // The address is used as a path segment as given. Callers replace '.' with '_'
                // because Firebase keys cannot contain '.', '#', '$', '[' or ']'.
                DatabaseReference updateBranch =
                        firebaseDb.getReference()
                            .child("ice_address").child(date)
                            .child(address);

                updateBranch.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            try {
                                // The per-day count is kept as a Long, and only a
                                // NullPointerException is caught here.
                                long p = dataSnapshot.getValue(Long.class);
                                p++;
                                updateBranch.setValue(p);
                            } catch (NullPointerException e) {
                                CrashReporter.recordException(e);
                            }
                        } else {
                            // When dataSnapshot.exists() is false, the day's count for this address
                            // starts at 1.
                            updateBranch.setValue(1);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        CrashReporter.recordException(databaseError.toException());
                    }
                });
            }
        });
    }

    /**
     * 주소가 지정된 AWS IP 대역 중 하나에 속하는지 검사한다.
     *
     * @param domain_address 검사할 주소 문자열 (IP:Port 형식)
     * @return 해당 IP 대역이면 true
     */
    private boolean isAwsAddress(String domain_address) {
        // Matching is by substring anywhere in the text, port included, and any one prefix is
        // enough.
        return  domain_address.contains("34.203.251")       ||
                domain_address.contains("52.215.127")       ||
                domain_address.contains("52.66.194")        ||
                domain_address.contains("52.78.194")        ||
                domain_address.contains("54.169.127")       ||
                domain_address.contains("54.172.60")        ||
                domain_address.contains("54.65.63")         ||
                domain_address.contains("54.244.51");
    }

    /* ============================================================ */
    /* USER NODE REMOVAL */
    /* ============================================================ */

    /**
     * 유저 노드를 삭제하고, 완료되면 Toast 메시지를 표시한다.
     *
     * @param context 컨텍스트 (Toast 표시용)
     * @param userId  유저 노드 ID
     */
    public void showDbError(final Context context, String userId) {
        // Removes the whole users/{userId} node, including every device and counter under it.
        firebaseDb.getReference()
                .child("users").child(userId)
                .removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError,
                                           DatabaseReference databaseReference) {
                        // Shown whether or not the removal failed, since databaseError is not
                        // checked. Firebase delivers this callback on the main thread, so a Toast
                        // can be made here.
                        Toast.makeText(context,
                                context.getString(R.string.firebase_DB_1).toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /* ============================================================ */
    /* RAW NODE LISTENERS */
    /* ============================================================ */

    /**
     * 특정 기기 노드에 리스너를 등록한다.
     *
     * @param userId     유저 노드 ID
     * @param macAddress 기기 MAC 주소
     * @param listener   데이터 변경 콜백
     */
    public void listenDeviceRef(String userId, String macAddress,
                                ValueEventListener listener) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(macAddress)
                .addListenerForSingleValueEvent(listener);
    }

    /* ============================================================ */
    /* DEVICE NODE */
    /* ============================================================ */

    /**
     * 특정 유저 + 기기 노드를 삭제하고, 완료되면 listener 를 호출한다.
     *
     * @param userId    유저 노드 ID
     * @param deviceMac 기기 MAC 주소
     * @param listener  완료 콜백
     */
    public void removeDeviceEntry(String userId, String deviceMac,
                                  DatabaseReference.CompletionListener listener) {
        // The listener receives a null DatabaseError when the removal succeeds.
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(deviceMac)
                .removeValue(listener);
    }

    /**
     * 특정 유저 + 기기의 시그널링 정보를 제거.
     *
     * @param userId    유저 노드 ID
     * @param deviceMac 기기 MAC 주소
     */
    public void removeSignaling(String userId, String deviceMac) {
        firebaseDb.getReference()
                .child("users").child(userId)
                .child("devices").child(deviceMac)
                .child("signaling")
                .removeValue();
    }

    /* ============================================================ */
    /* CHECK TODAY CONNECT TIME RENEW FLAG */
    /* ============================================================ */

    /**
     * 날짜 변경 여부를 확인하고 콜백으로 결과를 반환한다.
     *
     * 마지막 확인 시각(fb_last_date_check)과 서버시간을 자정 기준으로 비교하고,
     * 날짜가 바뀌었으면 last_date_check 와 오늘 날짜를 다시 비교하여
     * 오늘 연결 카운트를 0 으로 리셋한다. 이후 check_date 를 갱신한다.
     *
     * @param userId   유저 노드 ID
     * @param callback 결과 콜백
     */
    public void checkTodayConnectRenew(String userId, OnRenewResultCallback callback) {
        // Only one renew request is held per instance. A second call made before the first
        // finishes replaces this callback, and the earlier caller is never answered.
        pendingRenewCallback = callback;

        // 날짜 확인 노드 조회
        listenCheckDate(userId, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                CheckDateRecord check_date = dataSnapshot.getValue(CheckDateRecord.class);

                // A missing check_date node is reported through onError with a null message, and
                // nothing is written. check_date must exist beforehand, as createUserProfile and
                // updateCheckDate write it.
                if (check_date == null) {
                    // check_date 항목이 없으면 실패로 처리
                    notifyCallbackFailure(null);
                    return;
                }

                // fb_last_date_check is written as ServerValue.TIMESTAMP, which the server
                // replaces with epoch milliseconds, so it reads back as a Long. A node holding
                // anything else fails this cast.
                long tFbDate        = (Long) check_date.fb_last_date_check;
                String lastCheckDate = check_date.last_date_check;

                // The stored time and the server time below are both cut to midnight in the
                // device's default time zone. A "new day" therefore means a new calendar day where
                // the device is.
                Date localFbDateTime = new Date(tFbDate);
                Calendar localCal = Calendar.getInstance();
                localCal.setTime(localFbDateTime);
                localCal.set(Calendar.HOUR_OF_DAY, 0);
                localCal.set(Calendar.MINUTE, 0);
                localCal.set(Calendar.SECOND, 0);
                localCal.set(Calendar.MILLISECOND, 0);

                fetchServerTime("Today Connect Time Renew Check", new OnServerTimeCallback() {
                    @Override
                    public void onServerTime(Date serverTime) {
                        Calendar newCal = Calendar.getInstance();
                        newCal.setTime(serverTime);
                        newCal.set(Calendar.HOUR_OF_DAY, 0);
                        newCal.set(Calendar.MINUTE, 0);
                        newCal.set(Calendar.SECOND, 0);
                        newCal.set(Calendar.MILLISECOND, 0);

                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                        String newFbDate    = dateformat.format(newCal.getTime());
                        String localFbDate  = dateformat.format(localCal.getTime());

                        // Example: a stored check at 23:50 and a server time of 00:10 the next day
                        // give midnights 24 hours apart, so dayCount is 1. Two checks on the same
                        // day give 0.
                        long diff       = newCal.getTimeInMillis() - localCal.getTimeInMillis();
                        long dayCount   = Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));

                        // A reset needs two day changes to agree: the server-time change above and
                        // the change from the last_date_check string to the device clock below.
                        if (dayCount > 0) {
                            // 날짜가 바뀌었음 — 마지막 확인 날짜와 오늘을 비교 후 리셋
                            try {
                                // last_date_check must match "yyyy.MM.dd HH:mm:ss". Any other text
                                // lands in the ParseException branch, which reports an error and
                                // leaves check_date unchanged, so the next call tries again.
                                Date connectDate = dateformat.parse(lastCheckDate);
                                Calendar connCal = Calendar.getInstance();
                                connCal.setTime(connectDate);
                                connCal.set(Calendar.HOUR_OF_DAY, 0);
                                connCal.set(Calendar.MINUTE, 0);
                                connCal.set(Calendar.SECOND, 0);
                                connCal.set(Calendar.MILLISECOND, 0);

                                // Here "today" comes from the device clock, not from serverTime.
                                Calendar connToday = Calendar.getInstance();
                                connToday.set(Calendar.HOUR_OF_DAY, 0);
                                connToday.set(Calendar.MINUTE, 0);
                                connToday.set(Calendar.SECOND, 0);
                                connToday.set(Calendar.MILLISECOND, 0);
                                dateformat.format(connToday.getTime());
                                dateformat.format(connCal.getTime());

                                long dayDiff = connToday.getTimeInMillis() - connCal.getTimeInMillis();
                                long dayCount2 = Math.round(dayDiff / (double) TimeUnit.DAYS.toMillis(1));

                                if (dayCount2 > 0) {
                                    // 실제로 날짜가 바뀌었음 — 리셋
                                    setTodayConnect(userId, 0, new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            notifyUpdateFlag(true);
                                            updateCheckDate(userId);
                                        }
                                    });
                                } else {
                                    notifyUpdateFlag(false);
                                    updateCheckDate(userId);
                                }

                            } catch (ParseException e) {
                                CrashReporter.recordException(e);
                                notifyCallbackFailure(e.getMessage());
                            }

                        } else {
                            notifyUpdateFlag(false);
                            updateCheckDate(userId);
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                notifyCallbackFailure(databaseError.getMessage());
            }
        });
    }

    /** Makes sure the device's node exists under the user, keyed and named by its id (MACaddress, as DeviceProfile writes it). */
    public void registerDevice(String userId, String macAddress) {
        deviceNode(userId, macAddress).child("MACaddress").setValue(macAddress);
    }

    /** Reads this device's FBAlarmCount once (Firebase_KeepAlive_AlarmManager_Receiver counts it up itself). */
    public void readKeepAliveCount(Context context, String userId, ValueEventListener listener) {
        deviceNode(userId, DeviceUtils.getAndroidId(context)).child("FBAlarmCount").addListenerForSingleValueEvent(listener);
    }

    /**
     * pendingRenewCallback 를 성공으로 호출하고 null 로 초기화한다.
     */
    public void notifyUpdateFlag(boolean flag) {
        // The slot is cleared after onResult returns, so a renew check started from inside
        // onResult loses its callback.
        if (pendingRenewCallback != null) {
            pendingRenewCallback.onResult(flag);
            pendingRenewCallback = null;
        }
    }

    /**
     * pendingRenewCallback 를 실패로 호출하고 null 로 초기화한다.
     */
    public void notifyCallbackFailure(String message) {
        // Same order as notifyUpdateFlag: a renew check started from inside onError loses its
        // callback.
        if (pendingRenewCallback != null) {
            pendingRenewCallback.onError(message);
            pendingRenewCallback = null;
        }
    }

    // Delegate under the name the newer version's screens call (CameraDataRepo).
    public void init(Context context) { uploadDeviceStatus(context); }
    /* ============================================================ */
    /* Names MainActivity_Flipper calls (delegates onto the methods above) */
    /* ============================================================ */

    /** A connection to a camera: the camera's last connect date. */
    public void recordConnection(Context context, String userId, String macAddress, String dateTimeStr) {
        setLastConnectDate(context, userId, macAddress, dateTimeStr);
    }

    /** The viewer's kind of use, free or premium, under the user's node. */
    public void markFreeUser(String userId) {
        firebaseDb.getReference().child("users").child(userId).child("viewer_type").setValue("free");
    }

    public void markPremiumUser(String userId) {
        firebaseDb.getReference().child("users").child(userId).child("viewer_type").setValue("premium");
    }

    /** Writes the map's keys into this device's node; the listener hears when the server has them. */
    public void updateCameraSettings(Context context, String userId, Map<String, Object> settings,
                                     OnCompleteListener listener) {
        updateDeviceAndNotify(context, userId, settings, listener);
    }

    public void logButtonClick(String userId, String macAddress, String what) {
        setUserTracking(userId, macAddress, what);
    }

    /** The used share of the Google Drive (or why it is unknown), in this device's node. */
    public void showDriveQuota(Context context, String usedSpace) {
        updateOwnDevice(context, "gdrive_quota", usedSpace);
    }

    /** Reads this device's node once (absent once the device was removed from the account). */
    public void checkDeviceExists(Context context, String userId, ValueEventListener listener) {
        deviceNode(userId, DeviceUtils.getAndroidId(context)).addListenerForSingleValueEvent(listener);
    }

    public void setCctvViewing(Context context, boolean viewing) {
        updateOwnDevice(context, "cctv_viewing", viewing);
    }

    /** The viewer starts: this device is (not) in camera mode. */
    public void initCameraData(Context context, boolean cameraMode) {
        updateOwnDevice(context, "Camera_mode", cameraMode);
    }

    /** One field of this device's node, for the signed-in user (nothing without one). */
    private void updateOwnDevice(Context context, String key, Object value) {
        String userId = new AppPrefs(context).getUserId();
        if (userId == null) return;
        Map<String, Object> device = new HashMap<>();
        device.put(key, value);
        updateDevice(context, userId, device);
    }

    public void updateOnlineState(Context context, String userId, boolean isPremium) {
        setPremiumDeviceState(context, userId, isPremium);
    }

    /** The Google accounts used on this device, with the time each was last seen. */
    public void uploadAccount(String userId, HashMap<String, Long> accounts) {
        firebaseDb.getReference().child("users").child(userId).child("accounts").setValue(accounts);
    }

    /** Reads this device's name once. */
    public void loadDeviceName(Context context, String userId, ValueEventListener listener) {
        deviceNode(userId, DeviceUtils.getAndroidId(context)).child("DeviceName").addListenerForSingleValueEvent(listener);
    }

    public void reportFakeUser(String userId, String macAddress, boolean detected) {
        setFakeUser(userId, macAddress + (detected ? ":detected" : ":cleared"));
    }

    public void setCameraModeOff(Context context, OnCompleteListener<Void> onCompleteListener) {
        disableCameraMode(context, onCompleteListener);
    }

    public void reportTokenFailure(String userId, boolean retried) {
        setUserTracking(userId, "purchase", "Failed purchase token, retried=" + retried);
    }

    /** Stores the remote settings fetched last (the rating and ad thresholds among them). */
    public void refreshSettings(Context context) {
        new com.code.bluegeny.myhomeview.firebase.RemoteConfigManager().saveFetchedPreferences(context);
    }

    /** Logout: removes this device from the user's devices. */
    public Task<Void> logout(String userId, String deviceId) {
        return deviceNode(userId, deviceId).removeValue();
    }
    /* CAMERA HEALTH READS (the strays' repository.CameraDataRepo / SettingsRepository) */
    /* ============================================================ */

    private DatabaseReference deviceNode(String userId, String macAddress) {
        return firebaseDb.getReference().child("users").child(userId).child("devices").child(macAddress);
    }

    private void readOnce(DatabaseReference ref, final remote.DataListener listener) {
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) { listener.onResult(dataSnapshot); }

            @Override
            public void onCancelled(DatabaseError databaseError) { listener.onError(databaseError); }
        });
    }

    /** The camera's device node: the settings uploadDeviceStatus writes (isKeepScreenOn ...). */
    public void loadSettings(String userId, String macAddress, remote.DataListener listener) { readOnce(deviceNode(userId, macAddress), listener); }
    /** Camera_Health: device_name and comma lists avg_bandwidth, video_size, avg_rtt. */
    public void loadHealthData(String userId, String macAddress, remote.DataListener listener) { readOnce(deviceNode(userId, macAddress).child("Camera_Health"), listener); }
    public void loadSdkVersion(String userId, String macAddress, remote.DataListener listener) { readOnce(deviceNode(userId, macAddress).child("SDKVersion"), listener); }
    /** Per-day values keyed yyyyMMdd. */
    public void loadVideoSizeHistory(String userId, String macAddress, remote.DataListener listener) { readOnce(deviceNode(userId, macAddress).child("Video_Size_History"), listener); }
    public void loadDailyHistoryB(String userId, String macAddress, remote.DataListener listener) { readOnce(deviceNode(userId, macAddress).child("RTT_History"), listener); }
    public void loadDailyHistoryC(String userId, String macAddress, remote.DataListener listener) { readOnce(deviceNode(userId, macAddress).child("Packet_Loss_History"), listener); }

    // Under the names the newer version's screens call (CameraDataRepo): one read of a promo code.
    public void queryPromoCode(String code, final remote.DataListener listener) {
        listenPromoCode(code, new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { listener.onResult(snapshot); }
            @Override public void onCancelled(DatabaseError error) { listener.onError(error); }
        });
    }
    public void savePromoUsage(String userId, String code, PromoRecord record, OnCompleteListener<Void> onCompleteListener) { savePromoRegistration(code, userId, record, onCompleteListener); }
}
