package com.code.bluegeny.myhomeview.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;

/**
 * OrientationHelper — 화면 회전 감지 및 카메라 방향 결정 헬퍼
 *
 * OrientationEventListener가 제공하는 디바이스 각도(0~359)를
 * 4개 구간으로 분류하여 Activity의 요청 화면 방향을 바꾸고
 * 카메라 회전량(rotation)을 계산합니다.
 * 전면 카메라 사용 여부에 따라 세로/역세로 구간의 회전량이 달라집니다.
 *
 * 사용 예:
 * ```java
 * OrientationHelper orientationHelper = new OrientationHelper();
 * orientationHelper.enable(context, activity);
 * int rotation = orientationHelper.getRotation();
 * orientationHelper.disable();
 * ```
 *
 */
public class OrientationHelper {
    // 현재 회전 방향량 (0, 90, 180, 270)
    private int rotation = 0;
    // OrientationEventListener 감지 리스너
    private OrientationEventListener orientationListener;

    // 마지막으로 계산된 회전량의 정적 저장값
    public static int orientation = 0;

    // 구간별 화면 요청 방향 배열 (Activity.setRequestedOrientation 인자)
    private int requestedOrientations[] = new int[]{
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    };

    public OrientationHelper() {
    }

    /**
     * 현재 카메라 회전량 조회.
     *
     * @return 회전량 (0, 90, 180, 270)
     */
    public int getRotation() {
        return this.rotation;
    }

    /**
     * 화면 방향 감지 시작.
     * 이미 리스너가 있으면 아무 것도 하지 않으며,
     * canDetectOrientation()이 true일 때만 리스너를 활성화한다.
     *
     * @param context 설정 조회용 컨텍스트
     * @param activity 화면 방향 요청 대상 Activity
     */
    public void enable(final Context context, final Activity activity) {
        // Listener이 이미 등록되어 있으면 중복 등록 방지
        if (this.orientationListener == null) {
            this.orientationListener =
                    new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

                        @Override
                        public void onOrientationChanged(int angle) {
                            // 각도를 알 수 없는 경우(-1) 무시
                            if (angle != -1) {
                                // 전면 카메라 사용 여부
                                boolean isFrontCamera = new AppPrefs(context).getBoolean("is_cctv_front_camera_use");

                                // Boundaries belong to the buckets as written. 45 and 135 give
                                // reverse landscape, 225 and 315 give landscape, and 44 or 316
                                // give portrait. For example, angle 90 gives REVERSE_LANDSCAPE
                                // with rotation 180.
                                if (angle >= 45 && angle <= 315) {
                                    if (45 <= angle && angle <= 135) {
                                        // 45~135°: 역가로
                                        activity.setRequestedOrientation(requestedOrientations[2]);
                                        rotation = 180;
                                        // This field is static and shared by every instance, so
                                        // the last event from any helper wins.
                                        orientation = rotation;

                                    } else if (135 < angle && angle < 225) {
                                        // 135~225°: 역세로
                                        activity.setRequestedOrientation(requestedOrientations[1]);

                                        // The two portrait buckets give opposite rotations for the
                                        // two cameras. Angle 180 gives 90 for the front camera and
                                        // 270 for the back one. The landscape buckets ignore the
                                        // camera.
                                        if (isFrontCamera) {
                                            rotation = 90;
                                        } else {
                                            rotation = 270;
                                        }
                                        orientation = rotation;

                                    } else if (225 <= angle && angle <= 315) {
                                        // 225~315°: 가로
                                        activity.setRequestedOrientation(requestedOrientations[0]);
                                        rotation = 0;
                                        orientation = rotation;
                                    }
                                } else {
                                    // 315° 초과 또는 45° 미만: 세로
                                    activity.setRequestedOrientation(requestedOrientations[3]);

                                    // For example, angle 0 or 350 gives PORTRAIT, with rotation
                                    // 270 for the front camera and 90 for the back one.
                                    if (isFrontCamera) {
                                        rotation = 270;
                                    } else {
                                        rotation = 90;
                                    }
                                    orientation = rotation;
                                }
                            } // end of if(angle != -1)
                        }
                    };

            // OrientationEventListener 유효성 확인 후 활성화
            if (this.orientationListener. canDetectOrientation()) {
                this.orientationListener.enable();
            }
        }
    }

    /**
     * 화면 방향 감지 중지.
     */
    public void disable() {
        if (this.orientationListener != null) {
            this.orientationListener. disable();
            // Nulling the listener lets a later enable() create and register a new one.
            this.orientationListener = null;
        }
    }
}
