/*
 * Interprets the text commands two peers exchange over an RTC session and carries them out on the
 * local camera, audio player or app. A message is routed by substring: the first category tag it
 * contains (camera switch, flash, sound, rotate, speech, zoom, exposure, scene, video format,
 * night vision, analytics) picks a branch. Inside that branch a "send" tag marks a request to
 * execute here and a "recieve" tag marks the peer's reply. Requests usually answer through
 * session.sendData with a matching "recieve" message, which the other side's handleMessage turns
 * into a Toast or a local broadcast. Arguments follow the command after commas.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.activity.BroadcastRegistry;
import com.code.bluegeny.myhomeview.activity.camera.NightVisionDialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.audio.AudioPlayer;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import org.webrtc.CameraVideoCapturer;

public class MessageHandler {

    public MessageHandler() {
    }

    /**
     * One player per handler: volume, stop and progress requests act on whatever an earlier play
     * request on this same instance started, so a newly created handler would have its own player
     * and could not stop or report on that playback.
     */
    private AudioPlayer audioPlayer = new AudioPlayer();

    /**
     * The message must be non-null, since every branch calls contains on it. Categories are tested
     * in order and only the first tag found runs, so a string holding both "swc_" and "flash_" is
     * handled as a camera switch. Receive branches show Toasts directly, so the call needs a
     * thread that can display one. Outside the try blocks, numbers are parsed with
     * Integer.parseInt or Float.parseFloat, and a malformed value throws NumberFormatException out
     * of this method.
     */
    public void handleMessage(final Context context, String message, final RtcSession session) {
        /**
         * Camera switch command
         * send_: Send Command "Switch Camera"
         *         - send: send_SwitchCam
         *         Send ---> (Send SwitchCam), recieve_FrontCam (or) recieve_BackCam
         * recieve_: Recieve Command
         *         - recieve:  camera switched to front or rear
         */
        if(message.contains("swc_")) {
            // Only a mode value of 2 lets the switch go ahead; starting from 2 means that if
            // reading the mode throws, the switch is still attempted.
            int cameraState = 2;

            if(message.contains("send_")) {
                if(message.contains("swc_send_SwitchCam")) {
                    try{
                        cameraState = DeviceUtils.getCameraMode(context);
                        CrashReporter.logField("GN_EzRTC_MsgHandle","MessageHandle(): Switch Camera, camera_state = " + cameraState);
                    } catch(Exception e) {
                        CrashReporter.recordException(e);
                    }

                    if(cameraState == 2) {
                        // The switch completes asynchronously, so the reply to the peer is sent
                        // from the handler callbacks rather than from here.
                        session.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                            @Override
                            public void onCameraSwitchDone(boolean b) {
                                // WebRTC passes true when the capturer is now on the front camera;
                                // the result is both reported to the peer and stored in AppPrefs
                                // under "is_cctv_front_camera_use".
                                if (b) {
                                    session.sendData("swc_recieve_FrontCam");
                                    new AppPrefs(context).putBoolean("is_cctv_front_camera_use",true);
                                } else {
                                    session.sendData("swc_recieve_BackCam");
                                    new AppPrefs(context).putBoolean("is_cctv_front_camera_use",false);
                                }
                            }

                            @Override
                            public void onCameraSwitchError(String errorDescription) {
                                // The error is logged only when Fabric has been initialized; in
                                // every case the peer receives no reply for a failed switch.
                                if (io.fabric.sdk.android.Fabric.isInitialized()) {
                                    Crashlytics.logException(new Exception("MessageHandler(): " + errorDescription));
                                }
                            }
                        });
                    } else {
                        // For any other mode the peer is sent "flash_recieve_not_support", which
                        // its flash receive branch shows as the not-supported Toast.
                        session.sendData("flash_recieve_not_support");
                    }
                }
            }
            else if(message.contains("recieve_")) {
                // A front or back reply shows its Toast; every swc reply, even one matching
                // neither string, then broadcasts that night vision is off.
                if (message.contains("swc_recieve_FrontCam")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_1), Toast.LENGTH_SHORT).show();
                }
                else if (message.contains("swc_recieve_BackCam")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_2), Toast.LENGTH_SHORT).show();
                }
                BroadcastRegistry.NightModeBroadcaster.sendNightVisionOff(context);
            }
        }

        /**
         * Flash command
         * send_: Send Command "Flash-on/Flash-off"
         * 		- send: send_flash_on (toggles the torch)
         * recieve_: Recieve Command
         * 		- recieve_flash: recieve_flash_on, recieve_flash_off, recieve_not_support
         */
        else if(message.contains("flash_")) {
            if (message.contains("send_")) {
                // The single flash request is a toggle: if the torch is on it is switched off,
                // otherwise the torch is switched on when the camera lists it, and the reply names
                // the resulting state or "not_support".
                if (message.contains("flash_send_flash_on")) {

                    if (session.getCameraCapturer() == null) {
                        session.sendData("flash_recieve_not_support");
                    }
                    else if (session.getCameraCapturer() != null) {
                        try {
                            Camera camera = session.getCameraCapturer().getCamera();
                            if (camera != null) {
                                Camera.Parameters param = camera.getParameters();
                                // A null flash mode is taken to mean the camera has no flash, so
                                // no toggle is attempted.
                                if (param.getFlashMode() != null) {
                                    if (!param.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                        List<String> flashes = param.getSupportedFlashModes();
                                        // getSupportedFlashModes may return null; both a null list
                                        // and one without torch end in the not-supported reply.
                                        if (flashes != null && flashes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                            camera.setParameters(param);
                                            session.sendData("flash_recieve_flash_on");
                                        } else {
                                            session.sendData("flash_recieve_not_support");
                                        }
                                    } else {
                                        param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                        camera.setParameters(param);
                                        session.sendData("flash_recieve_flash_off");
                                    }
                                } else {
                                    session.sendData("flash_recieve_not_support");
                                }
                            } else {
                                session.sendData("flash_recieve_not_support");
                            }
                        } catch (Exception e) {
                            // An exception from the camera calls is recorded only, and no reply
                            // goes back to the peer for that request.
                            CrashReporter.recordException(e);
                        }
                    }
                    else {
                        session.sendData("flash_recieve_not_support");
                    }

                }
            }
            else if (message.contains("recieve_")) {
                if (message.contains("flash_recieve_flash_on")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_3), Toast.LENGTH_SHORT).show();
                }
                else if (message.contains("flash_recieve_flash_off")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_4), Toast.LENGTH_SHORT).show();
                }
                else if (message.contains("flash_recieve_flash_no")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_5), Toast.LENGTH_SHORT).show();
                }
                else if (message.contains("flash_recieve_not_support")) {
                    // The not-supported text (EzRTC_UserCommand_13) is shared with the zoom, video
                    // and night scene replies.
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_13), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         *
         * Sound command
         * send_: Send Command "Sound"
         * 		- send: volume, play, stop, progress
         * recieve_: Recieve Command
         * 		- recieve: progress, play, stop, volume, finish
         */
        else if(message.contains("snd")) {
            // Sound tags are matched without the trailing underscore, so this branch tests "send"
            // and "recieve" rather than "send_" and "recieve_".
            if(message.contains("send")) {
                if(message.contains("snd_send_vlm")) {
                    // Format "snd_send_vlm,<volume>"; the integer goes to AudioPlayer.setVolume
                    // without any range check here and is acknowledged with "snd_recieve_vlm". A
                    // message without a comma is ignored and gets no reply.
                    String[] value = message.split(",");
                    if (value.length > 1) {
                        int volume = Integer.parseInt(value[1]);
                        audioPlayer.setVolume(volume);
                        session.sendData("snd_recieve_vlm");
                    }
                }
                else if(message.contains("snd_send_play")) {
                    // Format "snd_send_play,<track>"; without a track number the request is
                    // dropped with no reply.
                    String[] value = message.split(",");
                    if (value.length < 2) {
                        return;
                    }
                    int track = Integer.parseInt(value[1]);

                    // A play request yields two replies: "snd_recieve_play" right after play
                    // returns, and "snd_recieve_finish" whenever the player runs this callback.
                    audioPlayer.play(context,track,new Runnable() {
                        @Override
                        public void run() {
                            session.sendData("snd_recieve_finish");
                        }
                    });

                    session.sendData("snd_recieve_play");
                }
                else if(message.contains("snd_send_stop")) {
                    // The stop acknowledgement is sent from inside the callback handed to stop, so
                    // it arrives only after the player runs that callback.
                    audioPlayer.stop(new Runnable() {
                        @Override
                        public void run() {
                            session.sendData("snd_recieve_stop");
                        }
                    });
                }
                else if(message.contains("snd_send_progress")) {
                    // Reply format is "snd_recieve_progress,<getProgress()>,<getProgressText()>",
                    // which the receive branch below splits on commas.
                    session.sendData("snd_recieve_progress" + "," + String.valueOf(audioPlayer.getProgress())  + "," + audioPlayer.getProgressText() );
                }
            }
            else if(message.contains("recieve")) {
                if(message.contains("snd_recieve_progress")) {
                    // All three comma fields are required; both values are forwarded as strings in
                    // a local "Sound_Prg" broadcast under the AudioPlayer.PlayerKeys extras,
                    // leaving parsing to whoever receives it. If the progress text itself held a
                    // comma, only its first part would be forwarded.
                    String[] value = message.split(",");
                    if (value.length < 3) {
                        return;
                    }
                    Intent intent = new Intent("Sound_Prg");
                    intent.putExtra(AudioPlayer.PlayerKeys.progressValueKey, value[1]);
                    intent.putExtra(AudioPlayer.PlayerKeys.progressTimeKey, value[2]);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                else if(message.contains("snd_recieve_play")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_6), Toast.LENGTH_SHORT).show();
                }
                else if(message.contains("snd_recieve_stop")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_7), Toast.LENGTH_SHORT).show();
                }
                else if(message.contains("snd_recieve_vlm")){
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_8), Toast.LENGTH_SHORT).show();
                }else if(message.contains("snd_recieve_finish")){
                    // Finishing shows a Toast and also sends a local "Sound_Finish" broadcast so
                    // listeners can react to the end of playback.
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_9), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("Sound_Finish");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }



        /**
         * Camera rotate command
         * send_: Send Command "Rotate Camera"
         * 		- send: send_rotate
         * 		Send ---> [Send Rotate], Recieve [do not care]
         * recieve_: Recieve Command
         * 		- recieve: recieve_rotate
         */
        else if(message.contains("act_")) {
            if(message.contains("send_")) {
                if(message.contains("act_send_rotate")) {
                    // Rotation is delegated to a local broadcast, and this branch sends no reply
                    // to the peer.
                    BroadcastRegistrar.BroadcastSender.sendCameraRotate(context);
                }
            }
            else if(message.contains("recieve_")) {
                if(message.contains("act_recieve_rotate")) {
                    Toast.makeText(context,context.getString(R.string.EzRTC_UserCommand_10),Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * TTS command
         *
         */
        else if(message.contains("tts_")) {
            if(message.contains("send_")) {
                if(message.contains("tts_send_speak_tts")) {
                    // The limit of 2 keeps everything after the first comma as the text, so
                    // "tts_send_speak_tts,Hello, world" passes "Hello, world" rather than "Hello".
                    String[] value = message.split(",", 2);
                    if (value.length < 2) {
                        return;
                    }
                    // The text travels in a local "ACTION_TTS" broadcast under extra "tts";
                    // success is replied right after the broadcast is sent, without waiting for
                    // the speech itself.
                    Intent tts_intent = new Intent("ACTION_TTS");
                    tts_intent.putExtra("tts", value[1]);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(tts_intent);
                    session.sendData("tts_recieve_success");
                }
            }
            else if(message.contains("recieve_")) {
                if(message.contains("tts_recieve_success")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_11), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Zoom-in/zoom-out
         */
        else if(message.contains("camzoom_")) {
            if(message.contains("send_")) {
                if(message.contains("camzoom_send_zoomin"))
                {
                    // With no camera capturer, a zoom request gets no reply at all.
                    if (session.getCameraCapturer() != null) {
                        Camera camera = session.getCameraCapturer().getCamera();
                        Camera.Parameters param = camera.getParameters();
                        if (param.isZoomSupported()) {
                            float zoomlevel = param.getMaxZoom();
                            // Each step is a quarter of the maximum zoom index, at least 1, and
                            // the target is capped at the maximum. With getMaxZoom 30 the step is
                            // 7, so zoom 25 becomes min(32, 30) = 30; with a maximum of 3 the step
                            // is 1.
                            int zoomvalue = Math.min(Math.max(1, (int) (zoomlevel / 4)) + param.getZoom(), (int) zoomlevel);
                            // Already at the maximum, nothing changes and the peer is told
                            // "camzoom_recieve_fullzoomin".
                            if (param.getZoom() < zoomlevel) {
                                // Smooth zoom lets the Camera animate to the target; otherwise the
                                // new index is written in one step through setParameters.
                                if (param.isSmoothZoomSupported()) {
                                    camera.startSmoothZoom(zoomvalue);
                                } else {
                                    param.setZoom(zoomvalue);
                                    camera.setParameters(param);
                                }
                                session.sendData("camzoom_recieve_success");
                            } else {
                                session.sendData("camzoom_recieve_fullzoomin");
                            }
                        } else {
                            session.sendData("camzoom_recieve_notsupport");
                        }
                    }
                }else if(message.contains("camzoom_send_zoomout"))
                {
                    if (session.getCameraCapturer() != null) {
                        Camera camera = session.getCameraCapturer().getCamera();
                        Camera.Parameters param = camera.getParameters();
                        if (param.isZoomSupported()) {
                            float zoomlevel = param.getMaxZoom();
                            // Zoom out uses the same step and stops at 0: with maximum 30 and
                            // current zoom 5 the target is max(5 - 7, 0) = 0.
                            int zoomvalue = Math.max(param.getZoom() - Math.max(1, (int)(zoomlevel / 4)), 0);
                            List<Integer> zoomratio = param.getZoomRatios();
                            // Already at zero, nothing changes and the peer is told
                            // "camzoom_recieve_fullzoomout".
                            if (param.getZoom() > 0) {
                                if (param.isSmoothZoomSupported()) {
                                    camera.startSmoothZoom(zoomvalue);
                                } else {
                                    param.setZoom(zoomvalue);
                                    camera.setParameters(param);
                                }
                                session.sendData("camzoom_recieve_success");
                            } else {
                                session.sendData("camzoom_recieve_fullzoomout");
                            }
                        } else {
                            session.sendData("camzoom_recieve_notsupport");
                        }
                    }
                }
            }
            else if(message.contains("recieve_")) {
                if (message.contains("camzoom_recieve_success")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_12), Toast.LENGTH_SHORT).show();
                } else if (message.contains("camzoom_recieve_notsupport")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_13), Toast.LENGTH_SHORT).show();
                } else if (message.contains("camzoom_recieve_fullzoomin")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_14), Toast.LENGTH_SHORT).show();
                } else if (message.contains("camzoom_recieve_fullzoomout")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_15), Toast.LENGTH_SHORT).show();

                }
            }
        }

        /**
         * Cam Exposure Setting
         */
        else if(message.contains("camexposure_")) {
            if(message.contains("send_")) {
                String[] value = message.split(",");
                if (value.length < 2) {
                    return;
                }
                // The level is clamped to 0–100 percent and then mapped linearly onto the camera's
                // exposure compensation range. With min -12 and max 12, level 50 gives 50*24/100 -
                // 12 = 0, and level 10 gives -9.6, which the int cast truncates to -9.
                float exposureLevel = Math.max(0.0F, Math.min(100.0F, Float.parseFloat(value[1])));

                // Without a camera capturer nothing is applied and no reply is sent.
                if (session.getCameraCapturer() != null) {
                    Camera camera = session.getCameraCapturer().getCamera();
                    Camera.Parameters param = camera.getParameters();
                    float max = param.getMaxExposureCompensation();
                    float min = param.getMinExposureCompensation();

                    param.setExposureCompensation((int)(exposureLevel*(max-min)/100.0F + min));
                    camera.setParameters(param);
                    session.sendData("camexposure_recieve_success");
                }
            }
            else if(message.contains("recieve_")) {
                if (message.contains("camexposure_recieve_success")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_12), Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * Cam Scene Setting
         */
        else if(message.contains("camscene_")) {
            if(message.contains("send_")) {
                String[] value = message.split(",");
                if (value.length < 2) {
                    return;
                }
                // The same 0–100 percent clamp is used here, but it picks a position in the
                // supported scene list instead of a numeric setting.
                float sceneLevel = Math.max(0.0F, Math.min(100.0F, Float.parseFloat(value[1])));

                if (session.getCameraCapturer() != null) {
                    Camera camera = session.getCameraCapturer().getCamera();
                    Camera.Parameters param = camera.getParameters();

                    List<String> scenes = param.getSupportedSceneModes();
                    // A camera that reports no scene modes ends the request without a reply.
                    if (scenes == null || scenes.isEmpty()) {
                        return;
                    }
                    // With 5 modes, level 60 gives (int)(60*4/100) = 2, the third mode, and level
                    // 100 gives index 4, the last; the outer clamp keeps the index inside the
                    // list.
                    int sceneIndex = Math.max(0, Math.min(scenes.size() - 1, (int)(sceneLevel*(scenes.size() - 1)/100.0)));
                    String scene_now = scenes.get(sceneIndex);
                    param.setSceneMode(scene_now);
                    camera.setParameters(param);

                    session.sendData("camscene_recieve_success");
                }
            }
            else if(message.contains("recieve_")) {
                if (message.contains("camscene_recieve_success")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_12), Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * Video Frame Setting
         */
        else if(message.contains("video_")) {
            if(message.contains("send_")) {

                if(message.contains("video_send_change_frame")) {

                    // Format "video_send_change_frame,<width>,<height>,<fps>"; too few fields or
                    // any non-positive value get "video_recieve_notsupport". This request goes
                    // through session.adaptOutputFormat, while force_frame below changes the
                    // capture format on the video capturer.
                    String[] value = message.split(",");
                    if (value.length < 4) {
                        session.sendData("video_recieve_notsupport");
                        return;
                    }
                    int width = Integer.parseInt(value[1]);
                    int height = Integer.parseInt(value[2]);
                    int fps = Integer.parseInt(value[3]);

                    if (session != null && width > 0 && height > 0 && fps > 0) {

                        session.adaptOutputFormat(width,height,fps);

                        session.sendData("video_recieve_success");


                    } else {
                        session.sendData("video_recieve_notsupport");
                    }
                }

                else if(message.contains("video_send_force_frame")) {

                    // Same fields and checks as change_frame, but success also requires a video
                    // capturer on the session.
                    String[] value = message.split(",");
                    if (value.length < 4) {
                        session.sendData("video_recieve_notsupport");
                        return;
                    }
                    int width = Integer.parseInt(value[1]);
                    int height = Integer.parseInt(value[2]);
                    int fps = Integer.parseInt(value[3]);

                    if(session != null && session.getVideoCapturer() != null && width > 0 && height > 0 && fps > 0) {
                        session.getVideoCapturer().changeCaptureFormat(width,height,fps);
                        session.sendData("video_recieve_success");
                    }
                    else {
                        session.sendData("video_recieve_notsupport");
                    }


                } else if (message.contains("video_send_saved_frame")) {
                    SettingsStore settingsStore = new SettingsStore(context);
                    // The resolution is read from the stored setting, or its default, as
                    // "<width>x<height>", so a value like "640x480" gives width 640 and height
                    // 480; the frame rate is fixed at 30.
                    String[] resolution = settingsStore.getString(SettingsStore.SettingKeys.cameraResolKey,SettingsStore.SettingDefaults.defaultResolution).split("x");
                    int width = Integer.parseInt(resolution[0]);
                    int height = Integer.parseInt(resolution[1]);
                    int fps = 30;

                    if(session != null && session.getVideoCapturer() != null) {
                        session.getVideoCapturer().changeCaptureFormat(width,height,fps);
                        session.sendData("video_recieve_success");
                    }
                    else {
                        session.sendData("video_recieve_notsupport");
                    }
                }
            }
            else if(message.contains("recieve_")) {
                if (message.contains("video_recieve_success")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_12), Toast.LENGTH_SHORT).show();
                    // Video success uses the generic success text shared with zoom, exposure and
                    // scene, and also broadcasts that night vision is off.
                    BroadcastRegistry.NightModeBroadcaster.sendNightVisionOff(context);
                } else if (message.contains("video_recieve_notsupport")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_13), Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * NightScene Setting
         */
        else if(message.contains("nightscene_")) {
            if(message.contains("send_")) {

                if(message.contains("nightscene_send_night")) {
                    // Without a camera capturer the night request is answered with
                    // "nightscene_recieve_notsupport".
                    if (session.getCameraCapturer() != null) {
                        try {
                            Camera camera = session.getCameraCapturer().getCamera();
                            Camera.Parameters param = camera.getParameters();
                            List<String> scenes = param.getSupportedSceneModes();

                            // The night scene mode is set only if the camera lists it, but
                            // setNightVision runs either way, with level 0 at 320x240 and 15 fps.
                            if(scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                                param.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                                camera.setParameters(param);
                            }
                            session.getCameraCapturer().setNightVision(NightVisionDialog.NightVisionMode.Night_Scene.ordinal(),0,320,240,15);
                            session.sendData("nightscene_recieve_success_night");
                        } catch (Exception e) {
                            // Any exception in these steps, including from a null camera, is
                            // recorded and answered with "nightscene_recieve_notsupport".
                            CrashReporter.recordException(e);
                            session.sendData("nightscene_recieve_notsupport");
                        }
                    }
                    else {
                        session.sendData("nightscene_recieve_notsupport");
                    }
                }
                else if(message.contains("nightscene_send_auto")) {

                    if (session.getCameraCapturer() != null) {
                        try {
                            Camera camera = session.getCameraCapturer().getCamera();
                            Camera.Parameters param = camera.getParameters();
                            List<String> scenes = param.getSupportedSceneModes();

                            // Auto restores SCENE_MODE_AUTO when listed and passes the stored
                            // resolution at 30 fps to setNightVision, the same values the
                            // saved_frame video request uses.
                            if(scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                                param.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                                camera.setParameters(param);
                            }

                            SettingsStore settingsStore = new SettingsStore(context);
                            String[] resolution = settingsStore.getString(SettingsStore.SettingKeys.cameraResolKey,SettingsStore.SettingDefaults.defaultResolution).split("x");

                            // A stored value without an "x" leaves no second element, and the
                            // resulting exception is caught below and answered with notsupport.
                            int width = Integer.parseInt(resolution[0]);
                            int height = Integer.parseInt(resolution[1]);


                            session.getCameraCapturer().setNightVision(NightVisionDialog.NightVisionMode.Auto_Mode.ordinal(),0,width,height,30);
                            session.sendData("nightscene_recieve_success_auto");
                        } catch (Exception e) {
                            CrashReporter.recordException(e);
                            session.sendData("nightscene_recieve_notsupport");
                        }
                    }
                    else {
                        session.sendData("nightscene_recieve_notsupport");
                    }

                }
                else if(message.contains("nightscene_send_gammamode")) {
                    try {

                        // Format "nightscene_send_gammamode,<width>x<height>,<level>"; for example
                        // "...,640x480,3" yields width 640, height 480 and level 3, applied at 15
                        // fps. A missing capturer, a missing field or a bad number all throw
                        // inside this try and become "nightscene_recieve_notsupport".
                        String[] value = message.split(",");
                        String[] resolution = value[1].split("x");
                        int width = Integer.parseInt(resolution[0]);
                        int height = Integer.parseInt(resolution[1]);
                        int level = Integer.parseInt(value[2]);


                        Camera camera = session.getCameraCapturer().getCamera();
                        Camera.Parameters param = camera.getParameters();
                        List<String> scenes = param.getSupportedSceneModes();
                        if(scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                            param.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                            camera.setParameters(param);
                        }
                        session.getCameraCapturer().setNightVision(NightVisionDialog.NightVisionMode.Gamma_Control.ordinal(),level,width,height,15);
                        session.sendData("nightscene_recieve_success_night");

                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        session.sendData("nightscene_recieve_notsupport");
                    }
                }
                else if(message.contains("nightscene_send_clahemode")) {
                    try {
                        // Same format and error handling as the gamma request; only the Clahe_Mode
                        // ordinal passed to setNightVision differs.
                        String[] value = message.split(",");
                        String[] resolution = value[1].split("x");
                        int width = Integer.parseInt(resolution[0]);
                        int height = Integer.parseInt(resolution[1]);
                        int level = Integer.parseInt(value[2]);

                        Camera camera = session.getCameraCapturer().getCamera();
                        Camera.Parameters param = camera.getParameters();
                        List<String> scenes = param.getSupportedSceneModes();
                        if(scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                            param.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                            camera.setParameters(param);
                        }
                        session.getCameraCapturer().setNightVision(NightVisionDialog.NightVisionMode.Clahe_Mode.ordinal(),level,width,height,15);
                        session.sendData("nightscene_recieve_success_night");

                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        session.sendData("nightscene_recieve_notsupport");
                    }
                }
                else if(message.contains("nightscene_send_equalhistmode")) {
                    try {
                        // Only the resolution field is needed here, as in
                        // "nightscene_send_equalhistmode,640x480", and level is passed as 0.
                        String[] value = message.split(",");
                        String[] resolution = value[1].split("x");
                        int width = Integer.parseInt(resolution[0]);
                        int height = Integer.parseInt(resolution[1]);

                        Camera camera = session.getCameraCapturer().getCamera();
                        Camera.Parameters param = camera.getParameters();
                        List<String> scenes = param.getSupportedSceneModes();
                        if(scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
                            param.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                            camera.setParameters(param);
                        }
                        session.getCameraCapturer().setNightVision(NightVisionDialog.NightVisionMode.Equalhist_Mode.ordinal(),0,width,height,15);
                        session.sendData("nightscene_recieve_success_night");
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        session.sendData("nightscene_recieve_notsupport");
                    }
                }
                else {
                    // Any other nightscene request is answered with notsupport, so the peer always
                    // hears back.
                    session.sendData("nightscene_recieve_notsupport");
                }
            }
            else if(message.contains("recieve_")) {
                // Night, gamma, CLAHE and equalization requests all reply "success_night", so
                // every one of them turns night mode on here; only the auto reply turns night
                // vision off.
                if (message.contains("nightscene_recieve_success_night")) {

                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_17), Toast.LENGTH_SHORT).show();
                    BroadcastRegistry.NightModeBroadcaster.sendNightModeOn(context);

                } else if (message.contains("nightscene_recieve_success_auto")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_18), Toast.LENGTH_SHORT).show();
                    BroadcastRegistry.NightModeBroadcaster.sendNightVisionOff(context);
                } else if (message.contains("nightscene_recieve_notsupport")) {
                    Toast.makeText(context, context.getString(R.string.EzRTC_UserCommand_13), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Analytics result reported by the peer
         */
        else if(message.contains("analytics_")) {
            if (message.contains("send_")) {
                // Analytics reports are recorded in UserDatabase and get no reply; the fail case
                // also passes the context.
                if (message.contains("analytics_send_success")) {
                    new UserDatabase().recordAnalyticsSuccess(true);
                } else if (message.contains("analytics_send_fail")) {
                    new UserDatabase().recordAnalyticsFail(context,true);
                }
            }
        }

    }
}
