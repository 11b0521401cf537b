/*
 * Carries out remote commands for periodic-photo monitoring on the device that receives them.
 * Picture messages are comma-separated strings whose fields 1 to 3 are a title, a file name and a
 * Drive file ID. The image is downloaded through the last signed-in Google account and then shown
 * as a notification. The periodic on/off commands first check that the camera service is running.
 * When a command cannot be carried out, they send a header and a text, joined by a comma, back to
 * the sender through GcmMessageSender. The doze wake-up briefly holds a wake lock and records the
 * wake in the user database.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.Prd_Monitoring_Activity;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.ReceiverManager.PhotoReportSender;
import com.code.bluegeny.myhomeview.broadcast.DeviceListFragment;
import com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar.BroadcastSender;
import com.code.bluegeny.myhomeview.drive.DriveImageHandler;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ReceiverRegistrar;
import com.code.bluegeny.myhomeview.notification.MotionPictureNotifier;
import com.code.bluegeny.myhomeview.notification.PictureNotifier;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PrdGcmActionHandler {

    private Context      context;
    /**
     * Tag passed as the first argument to every CrashReporter.logField call in this class.
     */
    private static String logTag = "GN_GCM_Action_Prd";

    public PrdGcmActionHandler (Context context){
        // Initialises crash reporting before any handler method logs through it.
        CrashReporter.init(context);

        this.context = context;
    }

    // <사진파일이름>, <사진 드라이브ID>
    public void handlePeriodicPicture(String msg) {
        CrashReporter.logField(logTag,  "SHOW_NOTIFICATION_PERIOD_PIC()");

        // Field 0 is skipped. For example, "X,Living room,a.jpg,D1" gives the title "Living room",
        // the file "a.jpg" and the Drive ID "D1". Fewer than four fields throws
        // ArrayIndexOutOfBoundsException, and a comma inside the title shifts every later field.
        String[] parser = msg.split(",");
        final String title      = parser[1];
        String fileName         = parser[2];
        String imageDriveId     = parser[3];

        //사진을 받아서 display 한다.
        GoogleSignInAccount account = DeviceUtils.getLastAccount(context);

        // With no signed-in account the message is dropped silently, and no reply goes back to the
        // sender.
        if( account != null) {
            DriveClient driveClient = DeviceUtils.getDriveClient(context, account);
            DriveResourceClient driveResourceClient = DeviceUtils.getDriveResourceClient(context, account);

            DriveImageHandler handler = new DriveImageHandler(driveClient,driveResourceClient);

            // The download runs asynchronously; only onSaved acts, receiving the local path of the
            // stored image.
            handler.download(context, imageDriveId, fileName, new DriveImageHandler.ImageProgressListener() {
                @Override
                public void onTitle(String str) {

                }

                @Override
                public void onProgress(int transferred) {
                }

                @Override
                public void onSaved(String imagePath) {
                    // The device list is asked to reload only while its fragment is in the
                    // foreground.
                    if (DeviceListFragment.isFragmentResumed()) {
                        BroadcastSender.sendReloadList(context);
                    }

                    //썸네일로 띄우기
                    MotionPictureNotifier noti = new MotionPictureNotifier();
                    noti.showMotionPictureAndSync(context, title, imagePath, 140);
                }
            });
        }
    }

    public void handleMotionPicture(String msg) {
        CrashReporter.logField(logTag,  "SHOW_NOTIFICATION_MOTION_PIC()");

        // Same field layout as handlePeriodicPicture. Only the notifier class and its method
        // differ.
        String[] parser = msg.split(",");
        final String title      = parser[1];
        String fileName         = parser[2];
        String imageDriveId     = parser[3];

        //사진을 받아서 display 한다.
        GoogleSignInAccount account = DeviceUtils.getLastAccount(context);

        // Without an account nothing is downloaded or shown, as in handlePeriodicPicture.
        if( account != null) {
            DriveClient driveClient = DeviceUtils.getDriveClient(context, account);
            DriveResourceClient driveResourceClient = DeviceUtils.getDriveResourceClient(context, account);

            DriveImageHandler handler = new DriveImageHandler(driveClient,driveResourceClient);

            handler.download(context, imageDriveId, fileName, new DriveImageHandler.ImageProgressListener() {
                @Override
                public void onTitle(String str) {

                }

                @Override
                public void onProgress(int transferred) {
                }

                @Override
                public void onSaved(String imagePath) {
                    if (DeviceListFragment.isFragmentResumed()) {
                        BroadcastSender.sendReloadList(context);
                    }

                    //썸네일로 띄우기
                    PictureNotifier noti = new PictureNotifier();
                    // Uses PictureNotifier.showMotionPicture, where the periodic picture uses
                    // MotionPictureNotifier.showMotionPictureAndSync.
                    noti.showMotionPicture(context, title, imagePath, 140);
                }
            });
        }
    }


    /**
     * The payload is "<confirm>,<period>"; only the period is used, and it is saved before the
     * report notification is scheduled.
     */
    public void turnPeriodicOn (final String payload) {

        CrashReporter.logField(logTag, "TURN_ON_PERIODIC_MONITORING()");

        // The camera service must be running; otherwise a returnBadCon reply goes back and nothing
        // changes.
        if (!MainActivity_Service.isRunning) {
            CrashReporter.logField(logTag, "TURN_ON_PERIODIC_MONITORING(): CAMERA MODE IS OFF sent Message");
            //send GCM back to server
            String msg = GcmMessageSender.GcmHeaders.returnBadCon
                    + "," + context.getString(R.string.MyGcmListenerService_4);
            GcmMessageSender sender = new GcmMessageSender(context);
            sender.sendMessageBackToSender(context, msg);
            return;
        }

        // A live viewer connection through either the dialog activity or the RTC transport also
        // rejects the command with a returnBadCon reply.
        boolean isAlreadyConnected = CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning();
        if (isAlreadyConnected) {

            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): SEND ALREADY CONNECT MSG");
            //send GCM back to server
            String msg = GcmMessageSender.GcmHeaders.returnBadCon
                    + "," + context.getString(R.string.MyGcmListenerService_7);
            GcmMessageSender sender = new GcmMessageSender(context);
            sender.sendMessageBackToSender(context, msg);

            return;
        }

        GcmAction action = new GcmAction(context);

        // The boolean result is ignored, so the period update and the notification happen whether
        // or not the close succeeded.
        action.requestMotionClose(new GcmAction.MotionCallback() {
            @Override
            public void onResult(boolean result) {
                //주기를 변경한다.
                if (payload.contains(",")) {
                    // The -1 limit keeps trailing empty fields. "OK,30" stores "30", while "OK,"
                    // yields an empty period that is skipped instead of throwing on parser[1].
                    String[] parser = payload.split(",", -1);
                    String confirmStr = parser[0];
                    String periodStr = parser[1];

                    if (periodStr != null && !periodStr.isEmpty()) {
                        SettingsStore ss = new SettingsStore(context);
                        // The period is stored as text, and a missing or empty one leaves the
                        // existing setting in place.
                        ss.putString(SettingsStore.SettingKeys.photoreportTimeKey, periodStr);
                    }
                }

                //주기 변경 보고를 위한 notification을 설정한다
                PhotoReportSender.sendPhotoReportNotification(context);
            }
        });
    }



    public void turnPeriodicOff () {
        CrashReporter.logField(logTag, "PERIODIC_MONITORING_TURN_ON()");

        // Same camera-service guard and reply as turnPeriodicOn.
        if (!MainActivity_Service.isRunning) {
            CrashReporter.logField(logTag, "TURN_OFF_PERIODIC_MONITORING(): CAMERA MODE IS OFF sent Message");
            //send GCM back to server
            String msg = GcmMessageSender.GcmHeaders.returnBadCon
                    + "," + context.getString(R.string.MyGcmListenerService_4);
            GcmMessageSender sender = new GcmMessageSender(context);
            sender.sendMessageBackToSender(context, msg);
            return;
        }

        // Stopping only applies while the periodic monitoring activity is up. Otherwise the sender
        // gets a returnWarning reply.
        if (Prd_Monitoring_Activity.isRunning()) {
            Intent i = new Intent("FILTER_STOP_PHOTOREPORT_NOTI");
            // A local broadcast reaches only receivers registered in this process, such as the
            // running monitoring activity.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            ReceiverRegistrar.BroadcastSender.sendRemoteTurnOnForeground(context);
        } else {
            //send GCM back to server
            String msg = GcmMessageSender.GcmHeaders.returnWarning
                    + "," + context.getString(R.string.periodic_monitoring_remote_return_off); //현재 사진이 켜져잇어야 함
            GcmMessageSender sender = new GcmMessageSender(context);
            sender.sendMessageBackToSender(context, msg);

            return;
        }
    }


    /**
     * Only acts while the camera service is running and the device is actually in doze. Otherwise
     * it returns without replying.
     */
    public void wakeUpFromDoze() {
        CrashReporter.logField(logTag, "DOZE_WAKEUP()");

        if (!MainActivity_Service.isRunning ) {
            return;
        }

        // Doze and isDeviceIdleMode exist from API 23 on, so older devices skip the wake-up.
        if(Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (pm.isDeviceIdleMode()) {
                CrashReporter.logField(logTag, "Doze Wake Up Request");

                //Doze Wake Up Request
                PowerManager.WakeLock wakeLock = pm.newWakeLock(
                        PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.FULL_WAKE_LOCK
                        , "seecitv_gcm_wake");
                //Acquire the wakelock
                wakeLock.acquire(1000);

                UserDatabase usermgr = new UserDatabase();

                //Wake-up시 Server에 결과를 보고
                usermgr.recordDozeOnAndNotify(context, new OnCompleteListener<Void>() {
                    // The completion result is not checked, so a failed database write goes
                    // unreported.
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });

            } else {
                //Doze 모드가 아닌 상태에서 들어왔다.. -> Noop
            }
        } else {
            //Doze 모드가 존재하지 않음. -> Noop
        }
    }


    // Names fcm/MyFirebaseMessagingService calls (its control.PeriodicController and handler.DozeHandler are this class).
    public void start(Context c, String message, String deviceName) { turnPeriodicOn(message); }
    /**
     * As with start, the Context argument is ignored in favour of the one given to the
     * constructor.
     */
    public void stop(Context c) { turnPeriodicOff(); }
    /**
     * Forwards to wakeUpFromDoze; the Context argument is not used.
     */
    public void wakeUp(Context c) { wakeUpFromDoze(); }
}
