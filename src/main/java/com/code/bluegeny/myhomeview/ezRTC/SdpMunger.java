package com.code.bluegeny.myhomeview.ezRTC;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites SDP text so that one codec is offered first.
 */
public class SdpMunger {

    /**
     * Moves the payload types of the given codec (its "a=rtpmap" lines) to the front of the audio
     * or video "m=" line. The SDP is returned unchanged when that media line or codec is missing.
     */
    public static String preferCodec(String sdp, String codec, boolean isAudio) {
        String[] lines = sdp.split("\r\n");
        String media = isAudio ? "m=audio " : "m=video ";
        int mLine = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(media)) {
                mLine = i;
                break;
            }
        }
        if (mLine == -1) {
            CrashReporter.logField("GN_EzRTC_Sdp", "preferCodec(): no " + media.trim() + " line");
            return sdp;
        }

        // "a=rtpmap:96 VP8/90000" gives payload type 96 for VP8.
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$");
        List<String> preferred = new ArrayList<>();
        for (String line : lines) {
            Matcher m = rtpmap.matcher(line);
            if (m.matches()) {
                preferred.add(m.group(1));
            }
        }
        // "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98": the first three fields stay, the formats follow.
        String[] fields = lines[mLine].split(" ");
        if (preferred.isEmpty() || fields.length <= 3) {
            CrashReporter.logField("GN_EzRTC_Sdp", "preferCodec(): no payload type for " + codec);
            return sdp;
        }
        StringBuilder newLine = new StringBuilder(fields[0] + " " + fields[1] + " " + fields[2]);
        for (String pt : preferred) {
            newLine.append(' ').append(pt);
        }
        for (int i = 3; i < fields.length; i++) {
            if (!preferred.contains(fields[i])) {
                newLine.append(' ').append(fields[i]);
            }
        }
        lines[mLine] = newLine.toString();

        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(line).append("\r\n");
        }
        return out.toString();
    }
}
