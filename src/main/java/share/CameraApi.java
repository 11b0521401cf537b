package share;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import camshare.FriendKey;
import remote.DataListener;

/**
 * Camera sharing in the Realtime Database. A shared camera lives at camshare/&lt;owner uid&gt;/&lt;device id&gt;
 * with security/settings (password, friends only), security/allowed_friends and sharee/&lt;uid&gt;;
 * an account's friends are camshare_friends/&lt;uid&gt;/&lt;e-mail key&gt;.
 */
public class CameraApi {

    private static DatabaseReference camera(String ownerUid, String deviceId) {
        return FirebaseDatabase.getInstance().getReference().child("camshare").child(ownerUid).child(deviceId);
    }

    private static DatabaseReference friends(String uid) {
        return FirebaseDatabase.getInstance().getReference().child("camshare_friends").child(uid);
    }

    private static void readOnce(DatabaseReference ref, final DataListener listener) {
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                listener.onResult(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onError(error);
            }
        });
    }

    /** The whole share node of one camera (absent when the camera is not shared). */
    public void loadCameraShare(String ownerUid, String deviceId, DataListener listener) {
        readOnce(camera(ownerUid, deviceId), listener);
    }

    /** The accounts the camera is shared with, one child per uid. */
    public void loadSharees(String ownerUid, String deviceId, DataListener listener) {
        readOnce(camera(ownerUid, deviceId).child("sharee"), listener);
    }

    /** The camera's access settings (a SecuritySettings value). */
    public void getShareSettings(String ownerUid, String deviceId, DataListener listener) {
        readOnce(camera(ownerUid, deviceId).child("security").child("settings"), listener);
    }

    /** One sharee's entry of a camera (a ShareConfirm value). */
    public void checkSharee(String ownerUid, String deviceId, String shareeUid, DataListener listener) {
        readOnce(camera(ownerUid, deviceId).child("sharee").child(shareeUid), listener);
    }

    /** The cameras an owner shares, one child per device id. */
    public void checkSharer(String ownerUid, String shareeUid, DataListener listener) {
        readOnce(FirebaseDatabase.getInstance().getReference().child("camshare").child(ownerUid), listener);
    }

    /** The account's friends: one child per friend, keyed by FriendKey. The push token is the caller's device's. */
    public void getFriends(String uid, String pushToken, DataListener listener) {
        readOnce(friends(uid), listener);
    }

    /** Adds a friend by e-mail; the task ends when the server has it. */
    public Task<Void> addFriend(String uid, String pushToken, String friendEmail) {
        return friends(uid).child(FriendKey.encode(friendEmail)).setValue(Boolean.TRUE);
    }
}
