/*
 * Looks up the push registration IDs of a user's other devices from the device list that
 * UserDatabase.listenDevices delivers. Each public method hands off to a private query. That query
 * filters every child DeviceProfile, drops the caller's own device and camera-mode devices,
 * collects GCM_RegID values into a set and passes them to the callback. The two queries differ
 * only in how they identify the caller: by a MAC address passed in, or by the Android ID read from
 * the Context.
 */
package com.code.bluegeny.myhomeview.firebase.database;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * 뷰어 디바이스 조회 클래스
 * Firebase Database에서 뷰어 디바이스 정보를 조회
 */
public class ViewerDeviceFetcher {

    /**
     * Receives the distinct GCM_RegID values found, or null when none qualify, the read is
     * cancelled, or snapshot.exists() is false; never an empty array.
     */
    public interface DeviceListCallback {
        void onResult(String[] gcmRegIds);
    }

    /**
     * 자기 디바이스와 카메라 모드 디바이스를 제외한 디바이스들의 GcmRegId를 조회
     */
    public void fetchViewerDevicesByMac(String fcmId, String selfMacAddress, DeviceListCallback cb) {
        // Passes excludeCamera as true, so only profiles with Camera_mode false are kept.
        queryViewerDevicesByMac(fcmId, selfMacAddress, true, cb);
    }

    /**
     * 자기 디바이스를 제외한 viewer 디바이스들의 GcmRegId를 조회
     */
    public void fetchViewerDevices(Context context, String fcmId, DeviceListCallback cb) {
        // The caller's own entry is found by comparing each profile's MACaddress with this
        // device's Android ID, so the context must still be usable when the data arrives.
        queryViewerDevices(context, fcmId, true, cb);
    }

    private void queryViewerDevicesByMac(String fcmId, String selfMacAddress, boolean excludeCamera, DeviceListCallback cb) {
        UserDatabase userDb = new UserDatabase();

        userDb.listenDevices(fcmId, new ValueEventListener() {
            // Holds the callback for this listener only; deliverResult nulls it, so further events
            // from listenDevices reach the callback at most once.
            private DeviceListCallback pending = cb;

            private void deliverResult(String[] gcmRegIds) {
                if (pending != null) {
                    pending.onResult(gcmRegIds);
                    pending = null;
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Example: four children with (MAC m1, camera off, ID r1), (MAC equal to self),
                // (camera on) and (MAC m2, camera off, ID r1) give the set {r1} and an array of
                // length 1. Profiles with a null MACaddress are skipped.
                if (snapshot.exists()) {
                    Set<String> macSet = new HashSet<>();
                    for (DataSnapshot snapChild : snapshot.getChildren()) {
                        DeviceProfile deviceProfile = snapChild.getValue(DeviceProfile.class);
                        if (excludeCamera) {
                            if (deviceProfile != null && deviceProfile.MACaddress != null
                                    && deviceProfile.Camera_mode == false
                                    && !deviceProfile.MACaddress.equals(selfMacAddress)) {
                                // Identical registration IDs across profiles collapse into one set
                                // entry. The array order follows HashSet iteration, not database
                                // order.
                                macSet.add(deviceProfile.GCM_RegID);
                            }
                        } else {
                            if (deviceProfile != null && deviceProfile.MACaddress != null
                                    && !deviceProfile.MACaddress.equals(selfMacAddress)) {
                                macSet.add(deviceProfile.GCM_RegID);
                            }
                        }
                    }

                    // An empty set is reported as null, so callers check for null rather than for
                    // length.
                    if (macSet.size() > 0) {
                        String[] gcmRegIds = macSet.toArray(new String[macSet.size()]);
                        deliverResult(gcmRegIds);
                    } else {
                        deliverResult(null);
                    }
                } else {
                    deliverResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Logs the database error message, then reports null just as for an empty result,
                // so the caller cannot tell a failure from having no devices.
                CrashReporter.reportPairTrace("GN_FB_Get_Viewer_Dev", "Get_Viewer_Devices() onCancelled()", databaseError.getMessage());
                deliverResult(null);
            }
        });
    }

    /**
     * Mirrors queryViewerDevicesByMac, except that the self identifier comes from
     * DeviceUtils.getAndroidId.
     */
    private void queryViewerDevices(Context context, String fcmId, boolean excludeCamera, DeviceListCallback cb) {
        UserDatabase userDb = new UserDatabase();

        userDb.listenDevices(fcmId, new ValueEventListener() {
            private DeviceListCallback pending = cb;

            private void deliverResult(String[] gcmRegIds) {
                if (pending != null) {
                    pending.onResult(gcmRegIds);
                    pending = null;
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Set<String> macSet = new HashSet<>();
                    // Read once per snapshot rather than once per child. It is compared with
                    // MACaddress, so this device's entry is excluded only if that field holds the
                    // Android ID.
                    String androidId = DeviceUtils.getAndroidId(context);
                    for (DataSnapshot snapChild : snapshot.getChildren()) {
                        DeviceProfile deviceProfile = snapChild.getValue(DeviceProfile.class);
                        if (excludeCamera) {
                            if (deviceProfile != null && deviceProfile.MACaddress != null
                                    && deviceProfile.Camera_mode == false
                                    && !deviceProfile.MACaddress.equals(androidId)) {
                                macSet.add(deviceProfile.GCM_RegID);
                            }
                        } else {
                            if (deviceProfile != null && deviceProfile.MACaddress != null
                                    && !deviceProfile.MACaddress.equals(androidId)) {
                                macSet.add(deviceProfile.GCM_RegID);
                            }
                        }
                    }

                    if (macSet.size() > 0) {
                        String[] gcmRegIds = macSet.toArray(new String[macSet.size()]);
                        deliverResult(gcmRegIds);
                    } else {
                        deliverResult(null);
                    }
                } else {
                    deliverResult(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Uses the same log tag and text as the MAC-based query, so the two paths produce
                // identical logs.
                CrashReporter.reportPairTrace("GN_FB_Get_Viewer_Dev", "Get_Viewer_Devices() onCancelled()", databaseError.getMessage());
                deliverResult(null);
            }
        });
    }
}
