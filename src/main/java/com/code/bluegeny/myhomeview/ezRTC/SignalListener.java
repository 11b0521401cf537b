/*
 * Turns each change of a signaling node into a command call. The stored JSON string is parsed for
 * its type and, except for "init", its payload. The command registered under that type in the
 * current session's command map then runs with the payload. Snapshots with no value, such as after
 * clearSignal deletes the node, are skipped, and JSON errors go to the crash reporter.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalListener implements ValueEventListener {

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            RtcSession session = EzRtcManager2.getInstance().getSession();
            String jsonString = dataSnapshot.getValue().toString();
            try {
                JSONObject obj = new JSONObject(jsonString);
                String type = obj.getString("type");
                CrashReporter.logText("GN_EzRTC_ValueList", "onDataChange() RECIEVED  type=" +type);
                JSONObject payload = null;
                // An "init" message carries no payload, so its command receives null.
                if(!type.equals("init")) {
                    payload = obj.getJSONObject("payload");
                }
                if(session != null) {
                    // With no current session the message is parsed and logged but not executed.
                    SignalingCommands.SignalingCommand command = session.getCommands().getCommandMap().get(type);
                    command.execute(payload);
                }
            } catch (JSONException e) {
                CrashReporter.recordException(e);
                e.printStackTrace();
            }

        }

    }
    /**
     * Cancellation is ignored.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
