package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Branch's link servers, not app code: a module of {@link StandInServer} that makes
 * and resolves the app's Branch deep links. A link's data is kept in the DB node
 * {@code branch_links/<id>}.
 * <ul>
 * <li>{@code POST /branch/url} with a JSON object (the link's data: the content's metadata and
 *     "$..." fields, "~feature", "~channel", "~campaign", "~tags", control parameters): stores it
 *     and answers {"url": "&lt;this server&gt;/branch/l/&lt;id&gt;"}.</li>
 * <li>{@code GET /branch/l/<id>}: the data of the link, with "~id" and "~referring_link"; 404 when
 *     no such link was made. Phones resolve a link by its last path segment, so a link stays good
 *     when the server comes back on another host or port.</li>
 * </ul>
 * The Branch stand-in (io.branch.referral.d) calls it.
 */
final class BranchLinks {
    private static final String NODE = "branch_links/";
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private BranchLinks() {}

    static void install(StandInServer s) {
        s.handle("/branch/url", ex -> make(s, ex));
        s.handle("/branch/l/", ex -> resolve(s, ex));
    }

    @SuppressWarnings("unchecked")
    private static void make(StandInServer s, HttpExchange ex) throws IOException {
        Object data = Json.parse(new String(StandInServer.body(ex), StandardCharsets.UTF_8));
        if (!"POST".equals(ex.getRequestMethod()) || !(data instanceof Map)) {
            StandInServer.reply(ex, 400, "text/plain", "POST a JSON object".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 11; i++) id.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        s.db().set(NODE + id, data);
        Map<String, Object> reply = new TreeMap<>();
        reply.put("url", StandIn.baseUrl() + "/branch/l/" + id);
        StandInServer.json(ex, reply);
    }

    @SuppressWarnings("unchecked")
    private static void resolve(StandInServer s, HttpExchange ex) throws IOException {
        String id = StandInServer.subPath(ex, "/branch/l/");
        Object data = id.isEmpty() || id.contains("/") ? null : s.db().get(NODE + id);
        if (!(data instanceof Map)) {
            StandInServer.reply(ex, 404, "text/plain", "no such link".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> params = new TreeMap<>((Map<String, Object>) data);
        params.put("~id", id);
        params.put("~referring_link", StandIn.baseUrl() + "/branch/l/" + id);
        StandInServer.json(ex, params);
    }
}
