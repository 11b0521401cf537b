package remote;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/** The answer to a one-time Realtime Database read: the value read, or the error. */
public interface DataListener {
    void onResult(DataSnapshot snapshot);

    void onError(DatabaseError error);
}
