/*
 * Maps a 0..100 bar position to a capture size and frame rate for the remote camera. The
 * constructor builds a list of candidate formats at 30 fps and adds larger sizes depending on the
 * stored resolution setting. onProgressChanged snaps the position to steps of 5 and turns it into
 * an exponential target pixel throughput. It then picks a format with formatComparator, which
 * reads that same target field. When the drag ends, the chosen size and rate are sent as a
 * change-frame command and the position is saved in AppPrefs.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid;

public class FormatSeekListener implements SeekBar.OnSeekBarChangeListener {

    private List<CameraEnumerationAndroid.CaptureFormat> formats;

    /**
     * The most recent selection. onStopTrackingTouch sends these values, and all of them are zero
     * when the bar is at 0.
     */
    private int width		= 0;
    private int height		= 0;
    private int framerate	= 0;
    private double targetThroughput	= 0;

    private int stepSize	= 5;

    private TextView infoText;
    private RtcSession rtcClient;

    public FormatSeekListener(Context context,  TextView infoText, RtcSession rtcClient){
        this.infoText = infoText;
        this.rtcClient = rtcClient;

        SettingsStore settingsStore = new SettingsStore(context);
        // A value other than the three sizes matched below leaves only the three smallest formats
        // in the list.
        String resol = settingsStore.getString(SettingsStore.SettingKeys.cameraResolKey,
                SettingsStore.SettingDefaults.defaultResolution);

        formats	= new ArrayList<>();
        // The maximum frame rate is stored as fps times PixelRate, so 30 * 1000 = 30000.
        // estimateFrameRate divides it back by 1000.
        formats.add(new CameraEnumerationAndroid.CaptureFormat(176, 144, 0, 30 * PixelRate));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(256, 144, 0, 30 * PixelRate));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(320, 240, 0, 30 * PixelRate));
        if(resol.equals("640x480")) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 0, 30 * PixelRate));
        }
        else if(resol.equals("1280x720")) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 0, 30 * PixelRate));
            formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 0, 30 * PixelRate));
        }
        else if(resol.equals("1920x1080")) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 0, 30 * PixelRate));
            formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 0, 30 * PixelRate));
            formats.add(new CameraEnumerationAndroid.CaptureFormat(1920, 1080, 0, 30 * PixelRate));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Integer division snaps down, so 47 becomes 45. setProgress(45) calls this method again
        // with 45, which snaps to itself, so the nested call ends there.
        progress = progress / stepSize * stepSize;
        seekBar.setProgress(progress);
        // At 0, releasing the bar sends "video_send_change_frame,0,0,0".
        if(progress == 0) {
            width		= 0;
            height		= 0;
            framerate	= 0;
            infoText.setText("Stopped");
        }else {

			/*
			 * progress(0 ~ 100)에 해당하는 targetThroughput과 그 값을 넘지 않는 format/framerate중
			 * 가장 크고 자연스러운(framerate가 15 미만이 아닌) format을 선택
			 */
            long maxThroughput = Long.MIN_VALUE;
            for (CameraEnumerationAndroid.CaptureFormat f : formats) {
                // The area is widened to long because max rate times area overflows an int. For
                // example, 30000 * 640 * 480 = 9,216,000,000.
                long area = (long) f.width * f.height;
                maxThroughput = Math.max(maxThroughput, f.framerate.max * area);
            }

            // An exponential curve from 0 to 1 scales the largest throughput. At progress 50,
            // (e^1.5 - 1) / (e^3 - 1) ≈ 0.1824, so the target is about 1.68e9 when 640x480 is the
            // largest format.
            targetThroughput = (Math.exp(progress / 100.0 * 3.0) - 1.0) / (Math.exp(3.0) - 1.0) * maxThroughput;

            // This must follow the assignment above, because the comparator estimates each
            // format's rate from targetThroughput.
            CameraEnumerationAndroid.CaptureFormat maxFormat = Collections.max(formats, formatComparator);
            width		= maxFormat.width;
            height		= maxFormat.height;
            // Continuing the progress 50 example, 320x240 gets 22 fps while 640x480 would only get
            // 5, so 320x240 at 22 fps is shown and later sent.
            framerate	= estimateFrameRate(targetThroughput, maxFormat);
            infoText.setText(String.format(infoText.getContext().getString(R.string.format_description),width,height,framerate));
        }

    }



    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The "change" command is always sent here, whatever the force switch in the dialog says.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        //서버에 해당 resolution으로바꾸라는 커맨드 보내야한다...
        String cmdString = new StringBuilder()
                .append("video_send_change_frame,")
                .append(width)
                .append(",")
                .append(height)
                .append(",")
                .append(framerate)
                .toString();

        rtcClient.sendData(cmdString);


        int progress = seekBar.getProgress();
        AppPrefs appPrefs = new AppPrefs(seekBar.getContext());
        // The snapped position is saved under its own AppPrefs key.
        appPrefs.putInt("saved_ecomode_progress", progress);

    }



    private final static int PixelRate = 1000;

    /**
     * Divides the target by the format's area, caps the result at the format's maximum scaled
     * rate, then converts it to whole fps. At a target of about 1.68e9, 320x240 gives 21891, which
     * rounds to 22 fps. 256x144 would exceed its limit, so it is capped at 30000, which is 30 fps.
     */
    private int estimateFrameRate(double targetThroughput, CameraEnumerationAndroid.CaptureFormat format) {
        final int throughput = (int) Math.round(targetThroughput / (format.width * format.height));
        final int maxFramerate = Math.min(format.framerate.max, throughput);

        return (int) Math.round(maxFramerate / 1000.0);
    }


    private final Comparator<CameraEnumerationAndroid.CaptureFormat> formatComparator = new Comparator<CameraEnumerationAndroid.CaptureFormat>() {
        @Override
        public int compare(CameraEnumerationAndroid.CaptureFormat f1, CameraEnumerationAndroid.CaptureFormat f2) {
            return compareFormats(f1, f2);
        }

        // When either format falls below 15 fps and the two rates differ, the higher rate wins.
        // Otherwise the larger area wins. Between 320x240 at 22 fps and 640x480 at 5 fps, the
        // smaller format ranks higher.
        private int compareFormats(CameraEnumerationAndroid.CaptureFormat f1, CameraEnumerationAndroid.CaptureFormat f2) {
            int fps1 = estimateFrameRate(targetThroughput, f1);
            int fps2 = estimateFrameRate(targetThroughput, f2);

            if (((fps1 < 15) || (fps2 < 15)) && (fps1 != fps2)) {
                return fps1 - fps2;
            } else {
                return (f1.width * f1.height) - (f2.width * f2.height);
            }
        }
    };
}
