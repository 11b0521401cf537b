/*
 * Feeds hand-built WebRTC StatsReport arrays to an RtcInfoDialog shown over a plain Robolectric
 * Activity, then reads the text views the dialog fills. The report helper turns alternating name
 * and value strings into one report, so a single call can set up the candidate pairs and the
 * sending video track that the dialog summarises.
 */
package com.code.bluegeny.myhomeview.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;
import com.code.bluegeny.myhomeview.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcInfoDialogTest {

    private static StatsReport report(String id, String type, String... nameValues) {
        // The strings are read in pairs, and the integer division drops an odd trailing string;
        // for example, 5 strings give 2 values.
        StatsReport.Value[] values = new StatsReport.Value[nameValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value(nameValues[2 * i], nameValues[2 * i + 1]);
        }
        // The timestamp is 0 because the test checks no time-based output.
        return new StatsReport(id, type, 0, values);
    }

    @Test
    public void theViewersInfoDialogListsTheActivePairAndTheSendersFrameRate() {
        Activity viewer = Robolectric.buildActivity(Activity.class).setup().get();
        RtcInfoDialog dialog = new RtcInfoDialog(viewer);
        dialog.show();

        // Two candidate pairs are given, with only Conn-0 active, plus a send track at 15 fps.
        dialog.updateStats(new StatsReport[]{
                report("Conn-0", "googCandidatePair", "googActiveConnection", "true", "googRtt", "12"),
                report("Conn-1", "googCandidatePair", "googActiveConnection", "false", "googRtt", "99"),
                report("ssrc_1_send", "ssrc", "googTrackId", "ARDAMSv0", "googFrameRateSent", "15")});

        String connection = ((TextView) dialog.findViewById(R.id.hud_stat_connection)).getText().toString();
        // Only the active pair is listed, with the goog prefix removed from each name (googRtt=12
        // becomes Rtt=12), so Conn-1 and its 99 must not appear.
        assertEquals("Conn-0\nActiveConnection=true\nRtt=12\n", connection);
        assertTrue(((TextView) dialog.findViewById(R.id.hud_stat_video_send)).getText().toString().contains("FrameRateSent=15"));
        // The encoder line takes googFrameRateSent from the ssrc send report.
        assertEquals("Fps:  15\n", ((TextView) dialog.findViewById(R.id.encoder_stat_call)).getText().toString());
    }
}
