package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GCM's delivery to devices, not app code: a module of {@link StandInServer}. The
 * messages sent to a registration token wait in the DB node {@code push_queue/<token>}
 * ({@link PushQueue}; the GCM web relay of {@link WebEndpoints} adds them); a device fetches its own.
 * <ul>
 * <li>{@code GET /push/<token>?wait=<ms>}: takes (answers and removes) the token's messages, oldest
 *     first, as a JSON list of {"from", "priority", "data"}; with none queued it waits up to
 *     {@code wait} ms (at most 30 s) for one, then answers [].</li>
 * </ul>
 * The GCM stand-in of each phone (com.google.android.gms.gcm.GcmDelivery) polls it for its token.
 */
final class PushRelay {
    private PushRelay() {}

    static void install(StandInServer s) {
        s.handle("/push/", ex -> take(s.db(), ex));
    }

    private static void take(Db db, HttpExchange ex) throws IOException {
        String token = StandInServer.subPath(ex, "/push/");
        if (token.isEmpty() || token.contains("/")) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long wait;
        try {
            wait = Math.min(30000, Math.max(0, Long.parseLong(StandInServer.query(ex).getOrDefault("wait", "0"))));
        } catch (NumberFormatException e) {
            wait = 0;
        }
        long end = System.currentTimeMillis() + wait;
        List<Object> messages = new ArrayList<>();
        try {
            while (true) {
                long seen;
                synchronized (db) {
                    if (db.get(PushQueue.NODE + "/" + token) != null) messages = PushQueue.take(db, token);
                    seen = db.version();
                }
                long left = end - System.currentTimeMillis();
                if (!messages.isEmpty() || left <= 0) break;
                db.changesSince(seen, left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        StandInServer.json(ex, messages);
    }
}
