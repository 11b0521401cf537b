/*
 * Sends command messages over GCM from this device to another device identified by its
 * registration ID, and checks the push service's reply. Each sender reads this device's own
 * registration ID and user ID. It builds a comma-separated message that starts with one of the
 * GcmHeaders constants, configures a one-shot GcmSendTask subclass with these, and calls
 * execute(). When the task finishes, its result goes through handleResult; in every sender but
 * sendDozeWakeUp that also calls checkGcmResult, which parses the JSON reply and shows a toast if
 * the first result carries an error. Sending is skipped whenever the user ID is null.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageSender {

    /**
     * Tag passed with every CrashReporter call in this class, so breadcrumbs from all senders and
     * from checkGcmResult share one name.
     */
    private String logTag = "GN_Send_GCM_Message";

    // Context is kept to show a toast message on GCM errors
    // Held through a WeakReference to avoid leaking it
    private WeakReference<Context> contextRef;

    /**
     * Only the weak reference is stored, and only checkGcmResult reads it, for its toast; each
     * sender works from the Context passed to that call, so the two may differ.
     */
    public GcmMessageSender(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }
	/**
	 * Asks the target device to connect back over RTC to targetReplyDeviceUid; a uid of abc gives
	 * the message "HEADER_RTC_CONNECT,abc".
	 */
	public void sendRtcConnect(Context context, String targetRegId, String targetReplyDeviceUid, String dbServerString, String deviceName) {
        CrashReporter.logField(logTag, "Send_Msg_RTC_Connect()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If no registration ID has been stored yet, the literal string "false" is sent as this
        // device's ID rather than null.
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();
        // Counts a connect request in the user database; sendRtcConnectFlagged sends the same
        // message without this step.
        new UserDatabase().incrementGcmConnect(myUid);
        if (myUid != null) {
            String _msg = GcmHeaders.headerRtcConnect + "," + targetReplyDeviceUid;

            // The anonymous subclass routes the finished task's result through handleResult, where
            // the base handling runs first and checkGcmResult then inspects the JSON reply.
            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    // The result is cast to String; a null result passes the cast and reaches
                    // checkGcmResult, which reports it as a null reply.
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            // All setters run before execute() so the task has its targets, optional name and
            // message when it starts; dbServerString is handed on as given.
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            // setDeviceName is only called for a non-null name; otherwise the task keeps whatever
            // name it already holds.
            if(deviceName != null)
                gcmRtcConnSendTask.setDeviceName(deviceName);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    /**
     * Same flow as sendRtcConnect, connect counter included, but the message starts with
     * headerThunderConn, e.g. "HEADER_THUNDERCONN,abc".
     */
    public void sendThunderConnect(Context context, String targetRegId, String targetReplyDeviceUid, String dbServerString, String deviceName) {
        CrashReporter.logField(logTag, "Send_Msg_RTC_Connect()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();
        new UserDatabase().incrementGcmConnect(myUid);
        if (myUid != null) {
            String _msg = GcmHeaders.headerThunderConn + "," + targetReplyDeviceUid;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            if(deviceName != null)
                gcmRtcConnSendTask.setDeviceName(deviceName);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    // RTC connect with the share flag set
    public void sendRtcConnectFlagged(Context context, String targetRegId, String targetReplyDeviceUid, String dbServerString, String deviceName) {
        CrashReporter.logField(logTag, "Send_Msg_RTC_Connect()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        // No connect counter update here, unlike sendRtcConnect.
        String myUid = new AppPrefs(context).getUserIdOrExit();
        if (myUid != null) {
            String _msg = GcmHeaders.headerRtcConnect + "," + targetReplyDeviceUid;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            // The share flag is the only thing that sets this send apart from sendRtcConnect,
            // whose message text is identical.
            gcmRtcConnSendTask.setShare(true);
            if(deviceName != null)
                gcmRtcConnSendTask.setDeviceName(deviceName);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    /**
     * Sends headerRestart with no fields after it; the target is identified only by targetRegId.
     */
    public void sendRestart(Context context, String targetRegId, String dbServerString) {
        CrashReporter.logField(logTag, "Send_Msg_Restart()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();
        if (myUid != null) {
            String _msg = GcmHeaders.headerRestart;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);

            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    /**
     * Sends headerTurnOff alone. The user ID comes from getUserId rather than the getUserIdOrExit
     * used by the other command senders; a null ID still skips the send.
     */
    public void sendTurnOff(Context context, String targetRegId, String dbServerString) {
        CrashReporter.logField(logTag, "Send_Msg_Restart()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserId();
        if (myUid != null) {
            String _msg = GcmHeaders.headerTurnOff;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    // Motion Detection 명령 전환
    public void sendMotionDetectOn(Context context, String targetRegId, String dbServerString, int gcm_mdt_cnt_max, int mdt_min_def, boolean is_mDetect_auto) {
        CrashReporter.logField(logTag, "Send_Msg_Motion_Detect_ON()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();

        // The message is "HEADER_MOTIONDETECT_ON,<mode>,<gcm_mdt_cnt_max>,<mdt_min_def>" with mode
        // 1 when is_mDetect_auto is false and 0 when true; e.g. false, 5 and 3 give
        // "HEADER_MOTIONDETECT_ON,1,5,3", and true gives "HEADER_MOTIONDETECT_ON,0,5,3". It is
        // built before the user ID check, so it is built even when nothing is sent.
        String _msg = GcmHeaders.headerMotionDetectOn +  ",1,"+ gcm_mdt_cnt_max+","+mdt_min_def;
        if(is_mDetect_auto)
            _msg = GcmHeaders.headerMotionDetectOn + ",0,"+ gcm_mdt_cnt_max+","+mdt_min_def;
        if (myUid != null) {
            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    // Motion Detection 명령 전환
    public void sendMotionDetectOff(Context context, String targetRegId, String dbServerString) {
        CrashReporter.logField(logTag, "Send_Msg_Motion_Detect_OFF()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();
        if (myUid != null) {
            // Off carries no fields, only the header.
            String _msg = GcmHeaders.headerMotionDetectOff;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    /**
     * Sends _msg exactly as given, with no header added, using the sender registration and user
     * IDs supplied by the caller instead of reading them from preferences. The database server
     * argument is always null here, and a null senderUserId skips the send.
     */
    public void sendMessageBack(Context context, String targetRegId, String senderRegId, String senderUserId ,String _msg) {
        CrashReporter.logField(logTag, "Send_Message_Back()");
        String myUid = senderUserId;
        if (myUid != null) {
            GcmSendTask gcmSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmSendTask.setTargets(targetRegId, senderRegId, myUid, null);
            gcmSendTask.setMessage(_msg);

            gcmSendTask.execute();
        }
    }

    /**
     * Replies to the device whose registration ID is stored under "sender_GCM_reg_id". All three
     * IDs must be non-null; otherwise only a failure breadcrumb is logged and nothing is sent.
     */
    public void sendMessageBackToSender(Context context, String _msg) {
        CrashReporter.logField(logTag, "Send_Message_Back_To_Sender()");
        String senderRegId = new AppPrefs(context).getString("sender_GCM_reg_id",null);
        // This device's ID comes from AppPrefs.getRegistrationId here, not from the default
        // preferences with the "false" fallback used by the command senders, so a missing ID stops
        // the reply.
        String myRegId = new AppPrefs(context).getRegistrationId();
        String myUid = new AppPrefs(context).getUserId();
        if (myUid != null && myRegId != null && senderRegId != null) {
            sendMessageBack(context,senderRegId,myRegId,myUid,_msg);
        } else {
            CrashReporter.logField(logTag, "Send_Message_Back_To_Sender(): Failed");
        }
    }

    /**
     * Header constants. Outgoing commands put one of the HEADER_ values first in a comma-separated
     * message, sending the exact text shown. The fields are static but not final.
     */
    static public class GcmHeaders { /* static inner class */

        static public String headerWeb = "HEADER_WEB";

        static public String headerRtcConnect = "HEADER_RTC_CONNECT";

        static public String headerMotionDetectOn = "HEADER_MOTIONDETECT_ON";
        static public String headerMotionDetectOff = "HEADER_MOTIONDETECT_OFF";

        static public String headerRestart = "HEADER_RESTART";
        static public String headerTurnOff = "HEADER_TURNOFF";
        static public String headerSleepUser = "HEADER_SLEEPUSER";

        static public String headerPeriodicPic = "HEADER_PERIODIC_PIC";
        static public String headerMotionPic = "HEADER_MOTION_PIC";
        static public String headerPeriodicOn = "HEADER_PERIODIC_ON";
        static public String headerPeriodicOff = "HEADER_PERIODIC_OFF";

        static public String headerPingTest = "HEADER_PINGTEST";
        static public String headerDozeWakeUp = "HEADER_DOZEWAKEUP";

        static public String headerAdmRestart = "HEADER_ADMRESTART";
        static public String headerAdmAllRest = "HEADER_ADMALLREST";
        static public String headerThunderConn = "HEADER_THUNDERCONN";


        // Return message headers
        static public String returnWarning = "RETURN_WARNNING";
        static public String returnBadCon = "RETURN_BAD_CON";

        static public String returnMDetected = "RETURN_MDETECTED";
        static public String returnRestartedCam = "RETURN_RESTARTED_CAM";
        static public String returnTurnOffCam = "RETURN_TURNOFF_CAM";
        static public String returnMotionState = "RETURN_MOTION_STATE";
        static public String returnPeriodState= "RETURN_PERIOD_STATE";

    } //end of static inner class, GcmHeaders.

    /**
     * Parameter order differs from the other senders: targetReplyDeviceUid comes before
     * targetRegId. The message is "HEADER_PERIODIC_ON,<targetReplyDeviceUid>".
     */
    public void sendPeriodicOn(Context context, String targetReplyDeviceUid, String targetRegId, String dbServerString) {
        CrashReporter.logField(logTag, "Send_Msg_Remote_PeriMonitor()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();
        if (myUid != null) {
            String _msg = GcmHeaders.headerPeriodicOn + "," + targetReplyDeviceUid;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    /**
     * Sends headerPeriodicOff alone, with no reply UID.
     */
    public void sendPeriodicOff(Context context, String targetRegId, String dbServerString) {
        CrashReporter.logField(logTag, "Send_Msg_Remote_PeriMonitor()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();
        if (myUid != null) {
            String _msg = GcmHeaders.headerPeriodicOff;

            GcmSendTask gcmRtcConnSendTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                    checkGcmResult(gcmResult);
                }
            };
            gcmRtcConnSendTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            gcmRtcConnSendTask.setMessage(_msg);

            gcmRtcConnSendTask.execute();
        }
    }

    /**
     * Same flow as the other command senders, with headerDozeWakeUp as the whole message.
     */
    public void sendDozeWakeUp(Context context, String targetRegId, String dbServerString) {
        CrashReporter.logField(logTag, "Send_Msg_Doze_WakeUp()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String myRegId = prefs.getString(context.getString(R.string.GCM_Register_ID), "false");
        String myUid = new AppPrefs(context).getUserIdOrExit();

        if (myUid != null) {
            String _msg = GcmHeaders.headerDozeWakeUp;

            GcmSendTask gcmDozeWakeUpTask = new GcmSendTask(context) {
                @Override
                protected void onPostExecute(Object result) {
                    String gcmResult = (String)result;
                    handleResult(gcmResult);
                }

                // Only the base handling runs here; checkGcmResult is not called, so a wake-up
                // reply is neither parsed nor turned into a toast.
                @Override
                protected void handleResult(String gcmResult) {
                    super.handleResult(gcmResult);
                }
            };
            gcmDozeWakeUpTask.setTargets(targetRegId, myRegId, myUid, dbServerString);
            gcmDozeWakeUpTask.setMessage(_msg);

            gcmDozeWakeUpTask.execute();
        }
    }

    /**
     * Parses the push service's JSON reply, shaped like
     * {"multicast_id":..,"success":..,"failure":..,"results":[{"message_id":..}]}. getString and
     * getJSONArray throw JSONException when a key is missing, so a reply lacking any of these
     * fields ends in the catch below.
     */
    private void checkGcmResult(String gcmResult) {
        if (gcmResult != null) {
            JSONObject jsonObj;
            String multicast_id;
            String success;
            String failure;
            String message_id = "";
            try {
                jsonObj = new JSONObject(gcmResult);
                multicast_id = jsonObj.getString("multicast_id");
                success = jsonObj.getString("success");
                failure = jsonObj.getString("failure");

                JSONArray resultsArray = jsonObj.getJSONArray("results");
                // Only the first results entry is read; an empty array makes getJSONObject(0)
                // throw JSONException, which is caught below.
                JSONObject resultObj = resultsArray.getJSONObject(0);
                if(resultObj.has("message_id")) {
                    message_id = resultObj.getString("message_id");
                }
                // An error entry is logged, reported as a GCM_NOT_REGISTERED analytics event
                // carrying whatever error code was returned, and shown as a short toast.
                if(resultObj.has("error")) {
                    String errorCode = resultObj.getString("error");
                    CrashReporter.logJson(logTag, "Check_GCM_Result():error, show warning Gdialog", errorCode);
                    AnalyticsLogger.logCustomString("GCM_NOT_REGISTERED", "Error_Reason",errorCode);

                    // The context may have been collected by now; then the toast is skipped, but
                    // the logging above has already run.
                    Context context = contextRef.get();
                    if(context != null) {
                        // Picks the Korean or the English toast text for the context.
                        Toast.makeText(context, LocaleText.chooseByLanguage(context, "등록되지 않은 기기입니다. 재로그인 또는 리스트를 로딩 후 시도 해보세요.",
                                "Device is not registered. Please login or reload device list."), Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (JSONException e) {
                // A malformed or incomplete reply is recorded and logged here, not rethrown, so
                // the caller's handleResult finishes normally.
                CrashReporter.recordException(e);
                CrashReporter.logJson(logTag, "Check_GCM_Result():error", e.getMessage());
            }
        } else {
            // A null reply is reported to Crashlytics only when Fabric is initialized; otherwise
            // it is dropped without any record.
            if (io.fabric.sdk.android.Fabric.isInitialized()) {
                Crashlytics.logException(new Exception( "Check_GCM_Result(): GCM Result of Return msg is NULL"));
            }
        }

    }

    /** Name the standby strays call (messaging.MessageSender): replies to the viewer that sent the last command. */
    public void sendMessage(Context context, String pin, String deviceName, String message) { sendMessageBackToSender(context, message); }
}
