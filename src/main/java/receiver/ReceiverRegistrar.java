package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers a screen's receivers. The new standby screen has two: its commands arrive as local
 * broadcasts (the STB_* actions, as the main standby screen's close receiver does), the screen
 * events from the system (screen off, user present). The camera health screen has one, for the
 * local CAM_HEALTH_ACT_CLOSE broadcast.
 */
public class ReceiverRegistrar {
    public static final String ACTION_CLOSE = "CAM_HEALTH_ACT_CLOSE";

    private static final String[] COMMANDS = {"STB_CLOSE", "STB_REMOTE_TURNOFF_MOTION", "STB_REMOTE_TURNON_MOTION",
            "STB_CONN_TURN_OFF_MOTION", "STB_RESUME_MOTION", "STB_REMOTE_TURNOFF_PRD", "STB_REMOTE_TURNON_PRD",
            "STB_CONN_TURN_OFF_PRD", "STB_RESUME_PRD", "STB_START_DIMSCREEN_ON", "STB_CHANGE_CAM",
            "STB_MOTION_FAIL_FILE_UPDATE", "STB_PRD_FAIL_FILE_UPDATE"};

    private boolean registered = false;

    public void register(Context context, BroadcastReceiver commandReceiver, BroadcastReceiver screenReceiver) {
        if (registered) return;
        IntentFilter commands = new IntentFilter();
        for (String action : COMMANDS) commands.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(commandReceiver, commands);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, screen);
        registered = true;
    }

    public void unregister(Context context, BroadcastReceiver commandReceiver, BroadcastReceiver screenReceiver) {
        if (!registered) return;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(commandReceiver);
        context.unregisterReceiver(screenReceiver);
        registered = false;
    }

    public void register(Context context, BroadcastReceiver closeReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
    }

    public void unregister(Context context, BroadcastReceiver closeReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(closeReceiver);
    }
}
