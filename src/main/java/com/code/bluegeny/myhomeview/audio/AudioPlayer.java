/*
 * Plays one bundled raw sound clip through a MediaPlayer that is created only when needed, and
 * reports progress as a percentage and as "hh:mm:ss/hh:mm:ss" text. The player field is the shared
 * state. play creates it when it is null. Both the completion listener and stop release it and set
 * it back to null, so the next play builds a fresh one. Volume changes and progress queries act
 * only while a player exists and is playing.
 */
package com.code.bluegeny.myhomeview.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.code.bluegeny.myhomeview.R;

import java.util.concurrent.TimeUnit;

public class AudioPlayer
{
    public static class PlayerKeys {
        public static String progressValueKey = "play_prog_value";
        public static String progressTimeKey = "play_prog_time";
    }
    private MediaPlayer player;
    private Runnable onFinished;
    /**
     * Returns the clip length in milliseconds. When a player already exists it is reused, so the
     * completion runnable is taken only from the call that created it.
     */
    public int play(Context context, int volDb, final Runnable completion) {
        if ( player == null ) {
            player = MediaPlayer.create(context, R.raw.dog_smile_cut_short);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and nulled before completion runs, so the callback
                    // can call play again and get a new player.
                    player.stop();
                    player.release();
                    player = null;
                    completion.run();
                }
            });
            player.setLooping(false);
        }

        float vol = toVolume(volDb);
        player.setVolume(vol, vol);
        player.start();
        return player.getDuration();
    }

    public void stop(Runnable onFinished) {
        // The callback is stored in every case but runs only when a player was actually playing;
        // otherwise it is never invoked.
        this.onFinished = onFinished;
        if ( player != null && player.isPlaying() ) {
            player.stop();
            player.setOnCompletionListener(null);
            player.release();
            player = null;
            this.onFinished.run();
        }
    }

    private float toVolume(int volDb) {
        // Scales the level to the player's volume range
        float vol = (float)volDb/20.0f;
        return vol;
    }

    public void setVolume(int volDb) {
        float vol = toVolume(volDb);
        if ( player != null && player.isPlaying() ) {
            player.setVolume(vol, vol);
        }
    }

    public int getProgress() {
        int retProgress = 0;

        if ( player != null && player.isPlaying() ) {
            float duration = player.getDuration();
            int currentPos = player.getCurrentPosition();
            // For example, 15000 ms into a 60000 ms clip gives 25; the cast truncates any
            // fraction.
            float progress = (((float)currentPos)/duration)*100.0f;
            retProgress = (int)progress;
        }

        return retProgress;
    }

    public String getProgressText() {
        // Returned as-is when nothing is playing.
        String durStr = "00:00:00";

        if ( player != null && player.isPlaying() ) {
            long duration = (long)player.getDuration();
            durStr = formatTime(duration);

            long currentPos = (long)player.getCurrentPosition();
            String currentPosStr = formatTime(currentPos);

            durStr = currentPosStr + "/" + durStr;
        }

        return durStr;
    }

    private String formatTime(long millis) {
        // Each field subtracts the whole larger units already counted. For example, 3725000 ms
        // gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, which prints "01:02:05".
        String STime = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        return STime;
    }
}
