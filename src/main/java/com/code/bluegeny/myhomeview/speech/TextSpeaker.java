/*
 * Speaks a string aloud with Android TextToSpeech in the device's default locale. Each speak call
 * stops and shuts down any previous engine and creates a new one. Speech starts only inside the
 * init callback, once the engine reports success and the locale is available; otherwise a
 * localized toast is shown. stop halts and shuts down the current engine but leaves the field set.
 */
package com.code.bluegeny.myhomeview.speech;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.localization.LocaleText;

import java.util.Locale;

public class TextSpeaker
{
    private static String TAG = "GN_Text_to_speech";

    private TextToSpeech tts = null;
    private Context context;

    public TextSpeaker(Context ctx) {
        this.context = ctx;
    }

    public void speak(final String text) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // The one-element array lets the listener reach the engine it was created for, even if a
        // later speak call reassigns tts before this init finishes.
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than SUCCESS ends silently, with no speech and no toast.
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = Locale.getDefault();
                    try {
                        int result = engine[0].isLanguageAvailable(locale);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            String msg = LocaleText.chooseByLanguage(context,
                                    "TTS 언어가 없거나 지원하지 않습니다.", "Missing language data or not support.");

                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            engine[0].setLanguage(locale);
                            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            // Speakerphone is switched on before speaking and is not switched back
                            // off here.
                            am.setSpeakerphoneOn(true);
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // QUEUE_FLUSH drops anything still queued on this engine.
                                    engine[0].speak(text,TextToSpeech.QUEUE_FLUSH,null);
                                }
                            };
                            thread.start();
                        }

                    }
                    catch (IllegalArgumentException ex) {
                        CrashReporter.logJson(TAG,"Speech()",
                                "Error:"+ex.getMessage());
                        CrashReporter.recordException(ex);
                        String msg = LocaleText.chooseByLanguage(context,
                                "TTS를 지원하지 않는 기기입니다.", "Device does not support TTS.");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void stop() {
        // tts stays non-null after shutdown, so the next speak calls stop and shutdown on it again
        // before replacing it.
        if ( tts != null )
        {
            tts.stop();
            tts.shutdown();
        }
    }
}
