/*
 * Routes crash and log reporting to Crashlytics on Fabric. init starts Fabric only when
 * Flags.ENABLED is true, and every sending method checks Fabric.isInitialized, so calls made
 * before init or with the flag off do nothing visible. Messages take three forms: logField and
 * logJson write a debug log line built from JSON with its quotes removed, the report methods send
 * a new non-fatal exception whose message is the topic plus nested JSON, and recordException and
 * recordThrowable send a caught throwable as it is. Each remaining method is an alias onto one of
 * these.
 */
package com.code.bluegeny.myhomeview.firebase;

import android.content.Context;
import android.util.Log;

import com.code.bluegeny.myhomeview.Flags;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  Class that's support Crashlytic Report on FABRIC Platform
 */

public class CrashReporter {

    /**
     * With Flags.ENABLED false Fabric is never started here, which turns every check below into a
     * no-op; install, attach, initActivity and initLogging all land here.
     */
    public static void init(Context context){
        if(Flags.ENABLED) {
            // All three kits start together; the Answers kit is what AnalyticsLogger writes its
            // events to.
            Fabric.with(context, new Crashlytics(), new CrashlyticsNdk(), new Answers());
        }
    }

    public static void setUser(String identifier, String email, String name){
        // Nothing is set before init; all three fields are set together.
        if (Fabric.isInitialized()) {
            Crashlytics.setUserIdentifier(identifier);
            Crashlytics.setUserEmail(email);
            Crashlytics.setUserName(name);
        }
    }

    public static void logJson(String tag, String key, String value){

        // If building the JSON throws JSONException, it is caught and nothing is logged.
        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            // The value gets a leading space and all double quotes are stripped afterward, so tag
            // A, key k and value v give {A:{k: v}} logged under tag FA.
            sub.put(key," "+value);
            object.put(tag, sub);

            String message = object.toString().replace("\"", "");
            if (Fabric.isInitialized()) {
                Crashlytics.log(Log.DEBUG, "F" + tag, message);
            }
        } catch (JSONException e) {
        }
    }

    public static void logField(String key, String value){

        try {
            JSONObject json = new JSONObject();

            // One level instead of two: key k and value v give {k: v} logged under tag Fk, and a
            // JSON failure is likewise swallowed.
            json.put(key," "+value);
            String log= json.toString().replace("\"", "");
            if (Fabric.isInitialized()) {
                Crashlytics.log(Log.DEBUG, "F" + key, log);
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Alias of logField with the message as the value.
     */
    public static void logText(String key, String mesg){

        logField(key,mesg);

    }

    /**
     * Builds {topic:{key:value}} with quotes kept and sends it as a new Exception, so topic T, key
     * k and value v give the message T:{"T":{"k":"v"}}; a null value removes the key, giving
     * T:{"T":{}}. The Exception's stack trace points into this method.
     */
    public static void reportKeyValue(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic, sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    // The Fabric check sits inside the inner try, so with Fabric off the JSON is
                    // still built but nothing is sent.
                    Crashlytics.logException(new Exception(topic+":"+message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            // If JSON building fails, the JSON error's message is sent under the topic instead,
            // and any error from Crashlytics on either path is swallowed.
            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Builds and sends the same message as reportKeyValue, with the same fallback and swallowing.
     */
    public static void reportKeyValueCopy(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }

    /**
     * reportPairEvent, reportPairFault, reportPairIssue, reportPairProblem, reportPairFailure and
     * reportPairCrash all follow reportKeyValue step for step; only the name differs.
     */
    public static void reportPairEvent(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }

    public static void reportPairFault(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }

    public static void reportPairIssue(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }


    /**
     * This is the target of the two-argument report alias below, which passes report as the key.
     */
    public static void reportPairProblem(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }

    public static void reportPairFailure(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();


            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }

    public static void reportPairCrash(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic,sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
            }
        } catch (JSONException e) {

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + e.getMessage()));
                }
            } catch (Exception ex) {
            }

        }

    }


    /**
     * Sends the same message as reportKeyValue on success, but a JSON failure is dropped without
     * sending anything, and a Crashlytics error prints its stack trace. RemoteConfigManager
     * reports failed fetches through this method.
     */
    public static void reportPairTrace(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic, sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
        }

    }


    /**
     * Same steps as reportPairTrace.
     */
    public static void reportPairTraceLog(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic, sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Same steps as reportPairTrace as well.
     */
    public static void reportPairStack(String topic, String key, String value){

        try {
            JSONObject object = new JSONObject();
            JSONObject sub = new JSONObject();

            sub.put(key,value);
            object.put(topic, sub);

            String message = object.toString();

            try {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception(topic + ":" + message));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
        }

    }




    /**
     * Sends the caught exception unchanged, keeping its own message and stack trace.
     */
    public static void recordException(Exception e){

        if (Fabric.isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same as recordException but accepts any Throwable, errors included.
     */
    public static void recordThrowable(Throwable th){

        if (Fabric.isInitialized()) {
            Crashlytics.logException(th);
        }
    }

    // Names the newer version's log helpers (AppLog, ErrorLog, utils.CrashReporter) are called by.
    public static void info(String tag, String message) { logField(tag, message); }
    public static void install(Context context) { init(context); }
    public static void attach(Context context) { init(context); }
    /**
     * The three-argument error and warn only write a logJson line; they send no non-fatal report.
     */
    public static void error(String tag, String where, String message) { logJson(tag, where, message); }
    public static void warn(String tag, String where, String message) { logJson(tag, where, message); }
    /**
     * report, reportError and reportWarning with three arguments send a non-fatal through
     * reportKeyValue.
     */
    public static void report(String tag, String where, String message) { reportKeyValue(tag, where, message); }
    public static void reportError(String tag, String where, String message) { reportKeyValue(tag, where, message); }
    public static void reportWarning(String tag, String where, String message) { reportKeyValue(tag, where, message); }
    /**
     * The two-argument error writes only a one-level logField line.
     */
    public static void error(String tag, String message) { logField(tag, message); }
    /**
     * The tag is ignored; only the exception is sent, with no log line.
     */
    public static void exception(String tag, Exception e) { recordException(e); }
    public static void recordWarning(String tag, Exception e) { recordException(e); }
    // Delegates under the names the newer version's screens call (AppLog, ErrorLog).
    public static void initActivity(android.app.Activity activity) { init(activity); }
    /**
     * trace, like info(tag, message) above, writes a one-level logField line.
     */
    public static void trace(String tag, String message) { logField(tag, message); }
    /**
     * The three-argument info nests key under the tag via logJson, while the two-argument form
     * does not.
     */
    public static void info(String tag, String key, String value) { logJson(tag, key, value); }
    /**
     * Sends a non-fatal with report as the key, so tag T and message m give
     * T:{"T":{"report":"m"}}.
     */
    public static void report(String tag, String message) { reportPairProblem(tag, "report", message); }
    public static void exception(Exception e) { recordException(e); }
    /**
     * Writes a setUserId() log line under the tag, then hands the given id, with the email and
     * name stored in AppPrefs, to setUser, which does nothing until Fabric is running.
     */
    public static void setUserId(String tag, Context context, String userId) { logField(tag, "setUserId()"); AppPrefs prefs = new AppPrefs(context); setUser(userId, prefs.getUserEmail(), prefs.getUserName()); }
    /* ---- names the strays call (AppLog, ErrorLog, CrashReporter), onto the members above ---- */


    public static void debug(String tag, String message) {
        logField(tag, message);
    }

    public static void initLogging(Context context) {
        init(context);
    }


    public static void logError(String tag, String message) {
        logField(tag, message);
    }

    public static void logWarning(String tag, String where, String message) {
        // logWarning, logInfo and logNotice with three arguments write the same logJson line; the
        // names set no severity, since logJson always logs at Log.DEBUG.
        logJson(tag, where, message);
    }

    public static void logInfo(String tag, String where, String message) {
        logJson(tag, where, message);
    }

    public static void logNotice(String tag, String where, String message) {
        logJson(tag, where, message);
    }

    /**
     * Writes String.valueOf(e) as a log line first, then sends the exception itself;
     * logCriticalError, logThrowable and warn(tag, e) all end here.
     */
    public static void logException(String tag, Exception e) {
        logField(tag, String.valueOf(e));
        recordException(e);
    }

    public static void logErrorMessage(String tag, String message) {
        logField(tag, message);
    }

    public static void logCriticalError(String tag, Exception e) {
        logException(tag, e);
    }

    public static void logThrowable(String tag, Exception e) {
        logException(tag, e);
    }


    public static void warn(String tag, Exception e) {
        logException(tag, e);
    }

    // Names the strays call (util/common AppLog, ErrorLog): delegates onto the members above.
    public static void log(String tag, String message) { logField(tag, message); }
    public static void logInfo(String tag, String message) { logField(tag, message); }
    public static void logWarning(String tag, String message) { logField(tag, message); }
    /**
     * This one-argument form skips the log line and only sends the exception.
     */
    public static void logException(Exception e) { recordException(e); }
    /**
     * recordError, log(tag, e), logError(tag, e) and report(tag, e) below all come through here to
     * logException, so each writes a line and sends the exception.
     */
    public static void error(String tag, Exception e) { logException(tag, e); }
    /**
     * Only writes the exception's text as a log line and never sends the exception, so
     * reportQuietly sends nothing to Crashlytics beyond that line.
     */
    public static void debug(String tag, Exception e) { logField(tag, String.valueOf(e)); }
    // Names h14's strays call (util/m4/utils AppLog, ErrorLog, CrashReporter): delegates onto the members above.
    public static void logDebug(String tag, String message) { logField(tag, message); }
    /**
     * logValue writes a two-level logJson line.
     */
    public static void logValue(String tag, String key, String value) { logJson(tag, key, value); }
    public static void recordError(String tag, Exception e) { error(tag, e); }
    public static void log(String tag, Exception e) { error(tag, e); }
    public static void logWarn(String tag, String message) { logField(tag, message); }
    public static void logError(String tag, Exception e) { error(tag, e); }
    public static void report(String tag, Exception e) { error(tag, e); }
    public static void reportMessage(String tag, String message) { logField(tag, message); }
    /**
     * Like logValue, logFailure, logEvent, the three-argument logError and v write a logJson line;
     * none sends a non-fatal.
     */
    public static void logFailure(String tag, String where, String what) { logJson(tag, where, what); }
    public static void logEvent(String tag, String where, String what) { logJson(tag, where, what); }
    public static void logError(String tag, String where, String what) { logJson(tag, where, what); }
    public static void v(String tag, String where, String what) { logJson(tag, where, what); }
    public static void reportQuietly(String tag, Exception e) { debug(tag, e); }
    /**
     * Like the other single-message aliases here, it writes a one-level logField line.
     */
    public static void logMessage(String tag, String message) { logField(tag, message); }
}
