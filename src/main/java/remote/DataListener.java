package remote;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/** Result of one database read: the snapshot, or the error. */
public interface DataListener {
    void onResult(DataSnapshot dataSnapshot);
    void onError(DatabaseError error);
}
