package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for GCM's store of undelivered messages, not app code: the messages waiting for a
 * device, by its registration token, in the stand-in server's DB tree at
 * {@code push_queue/<token>/<n>} (n: a zero-padded sequence number, oldest first; a token holds no
 * '/'). Each message is {"from": the sender id ({@link StandIn#gcmSenderId()}), "priority": ...,
 * "data": the data object of the GCM request, as sent}. The web relay (WebEndpoints, GCMSENDER)
 * adds; the push relay hands them to the device. Writes show in the DB change notifications.
 */
public final class PushQueue {
    public static final String NODE = "push_queue";

    private PushQueue() {}

    /** Queues a message for the token. */
    public static void add(Db db, String token, Map<String, Object> message) {
        synchronized (db) {
            Object queued = db.get(NODE + "/" + token);
            long next = 0;
            if (queued instanceof Map) {
                for (Object key : ((Map<?, ?>) queued).keySet()) next = Math.max(next, Long.parseLong((String) key) + 1);
            }
            db.set(String.format("%s/%s/%012d", NODE, token, next), message);
        }
    }

    /** Takes (reads and removes) the token's messages, oldest first. */
    public static List<Object> take(Db db, String token) {
        synchronized (db) {
            Object queued = db.get(NODE + "/" + token);
            db.remove(NODE + "/" + token);
            return queued instanceof Map ? new ArrayList<>(((Map<?, ?>) queued).values()) : new ArrayList<>();
        }
    }
}
