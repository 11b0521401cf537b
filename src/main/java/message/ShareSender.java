/*
 * Delivers each message other viewers leave for this device to a callback and deletes it from the
 * database as it is read. start keeps the reference and listener in fields so that stop can detach
 * that same listener.
 */
package message;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Messages that other viewers send to this device: the JSON text at
 * viewer_message/&lt;user&gt;/&lt;device&gt; (FROM_UID, FROM_MACADDRESS, FROM_DEVICENAME, MESSAGE) goes to the
 * callback each time it is set; a message read is removed.
 */
public class ShareSender {

    public interface ViewerMessageCallback {
        void onViewerMessage(String message);
    }

    private DatabaseReference node;
    private ValueEventListener listener;

    public void start(String userId, String macAddress, final ViewerMessageCallback callback) {
        if (userId == null || macAddress == null) return;
        node = FirebaseDatabase.getInstance().getReference().child("viewer_message").child(userId).child(macAddress);
        listener = node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Deleting the value below fires this listener again with the node absent, and
                // this check drops that event, so the deletion itself delivers nothing.
                if (!snapshot.exists() || snapshot.getValue() == null) return;
                String message = snapshot.getValue().toString();
                // The node is cleared before the callback runs, so the message is removed even if
                // the callback throws.
                snapshot.getRef().removeValue();
                callback.onViewerMessage(message);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    public void stop(String userId, String macAddress) {
        // Does nothing when stop comes before start or runs twice.
        if (node != null && listener != null) node.removeEventListener(listener);
        // Clearing both fields lets a later start attach afresh.
        node = null;
        listener = null;
    }
}
