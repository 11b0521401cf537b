package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own web servers behind WebPOST/URLhelper, not app code: a
 * module of {@link StandInServer} at {@code /web/<URLhelper function>} (the URLs the stand-in
 * library keys gives). Requests are the app's forms in EUC-KR, not URL-encoded; replies are EUC-KR.
 * A request with {@code uid} and {@code tokenid} needs the user's ID token ("standin-token:" + uid,
 * as FirebaseUser.getIdToken gives it), else {"RESULT":"FAIL","REASON":...}.
 * <ul>
 * <li>ApServerList, TwServerList, ServerList (uid, tokenid): the ICE servers of this machine
 *     (STUN and TURN at {@link StandIn#host()} and this server's port; the org.webrtc stand-in uses
 *     loopback host candidates and no servers) with the user's TURN REST credentials (user name
 *     "expiry:uid", credential Base64 HMAC-SHA1 of it under a secret of this server), in the "ap",
 *     "tw" or both formats.</li>
 * <li>LatestNotice(EN), NoticeGet(EN): the Korean (English) notices of {@code web.json}, newest
 *     (highest ID) first: {"LAST":[newest]}, {"notiduino_notice":[all]}.</li>
 * <li>BranchGetCredit / BranchSetCredit / BranchSumCredit / BranchRemove (uid, tokenid,
 *     total_credit, email): the user's credits in the DB node {@code web_credits/<uid>}
 *     ({total_credit, email}); get answers {"RESULT":"SUCCESS","RESPONSE":{"total_credit":"N"}}
 *     (0 when none), the others "success" or "fail: reason".</li>
 * <li>VerifyIapURL: always FAIL: the Play billing stand-in answers unpaid, so no purchase exists.</li>
 * <li>GCMSENDER (uid, tokenid, gcmcontext: the GCM request JSON, last): queues its data for its
 *     "to" token ({@link PushQueue}) and answers as GCM does.</li>
 * <li>PROMOTION, BeforePurchaseKr/En, Intro(EN), OneMoreStep(EN), FAQKR/EN: the plain pages of
 *     {@code web.json}.</li>
 * </ul>
 */
final class WebEndpoints {
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final String CREDITS = "web_credits/";

    private final StandInServer server;
    private final Map<String, Object> data;
    private final byte[] turnSecret = new byte[20];

    private WebEndpoints(StandInServer server) throws IOException {
        this.server = server;
        try (InputStream in = WebEndpoints.class.getResourceAsStream("web.json")) {
            data = map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        new SecureRandom().nextBytes(turnSecret);
    }

    static void install(StandInServer s) throws IOException {
        WebEndpoints w = new WebEndpoints(s);
        s.handle("/web/", w::serve);
    }

    private void serve(HttpExchange ex) throws IOException {
        String name = StandInServer.subPath(ex, "/web/");
        Map<String, Object> page = map(map(data.get("pages")).get(name));
        if (!page.isEmpty()) {
            String html = "<html><head><meta charset=\"utf-8\"><title>" + page.get("title") + "</title></head><body><h1>"
                    + page.get("title") + "</h1><p>" + page.get("text") + "</p></body></html>";
            StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(StandInServer.body(ex), EUC_KR);
        int ctx = body.indexOf("gcmcontext=");
        Map<String, String> form = form(ctx < 0 ? body : body.substring(0, ctx));
        String uid = form.getOrDefault("uid", "");
        boolean signedIn = !uid.isEmpty() && ("standin-token:" + uid).equals(form.get("tokenid"));
        Object reply;
        switch (name) {
            case "LatestNotice": case "LatestNoticeEN": case "NoticeGet": case "NoticeGetEN":
                reply = notices(name);
                break;
            case "ApServerList": case "TwServerList": case "ServerList":
                reply = signedIn ? success(iceServers(uid, !name.startsWith("Tw"), !name.startsWith("Ap"))) : fail("invalid token");
                break;
            case "BranchGetCredit": case "BranchSetCredit": case "BranchSumCredit": case "BranchRemove":
                reply = signedIn ? credit(name, uid, form) : name.equals("BranchGetCredit") ? fail("invalid token") : "fail: invalid token";
                break;
            case "VerifyIapURL":
                reply = fail(signedIn ? "no such purchase: " + form.get("purchase_token") : "invalid token");
                break;
            case "GCMSENDER":
                reply = signedIn ? relay(ctx < 0 ? "" : body.substring(ctx + "gcmcontext=".length())) : fail("invalid token");
                break;
            default:
                StandInServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        byte[] out = (reply instanceof String ? (String) reply : Json.write(reply)).getBytes(EUC_KR);
        StandInServer.reply(ex, 200, (reply instanceof String ? "text/plain" : "application/json") + "; charset=euc-kr", out);
    }

    private Map<String, Object> notices(String name) {
        List<Object> list = new ArrayList<>((List<?>) map(data.get("notices")).get(name.endsWith("EN") ? "en" : "ko"));
        list.sort((a, b) -> Long.compare(Long.parseLong((String) map(b).get("ID")), Long.parseLong((String) map(a).get("ID"))));
        Map<String, Object> out = new TreeMap<>();
        if (name.startsWith("Latest")) out.put("LAST", list.isEmpty() ? list : list.subList(0, 1));
        else out.put("notiduino_notice", list);
        return out;
    }

    private Map<String, Object> iceServers(String uid, boolean ap, boolean tw) {
        String user = (System.currentTimeMillis() / 1000 + 86400) + ":" + uid;
        String credential;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            credential = Base64.getEncoder().encodeToString(mac.doFinal(user.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        String at = StandIn.host() + ":" + server.port();
        Map<String, Object> out = new TreeMap<>();
        if (ap) {
            out.put("ap", Map.of("iceServers", List.of(Map.of("urls", List.of("stun:" + at)),
                    Map.of("urls", List.of("turn:" + at + "?transport=udp", "turn:" + at + "?transport=tcp"),
                            "username", user, "credential", credential))));
        }
        if (tw) {
            out.put("tw", Map.of("ice_servers", List.of(Map.of("url", "stun:" + at),
                    Map.of("url", "turn:" + at + "?transport=udp", "username", user, "credential", credential))));
        }
        return out;
    }

    private Object credit(String name, String uid, Map<String, String> form) {
        Db db = server.db();
        synchronized (db) {
            Object stored = map(db.get(CREDITS + uid)).get("total_credit");
            long total = stored instanceof Long ? (Long) stored : 0;
            if (name.equals("BranchGetCredit")) return success(Map.of("total_credit", Long.toString(total)));
            if (name.equals("BranchRemove")) {
                db.remove(CREDITS + uid);
                return "success";
            }
            long amount;
            try {
                amount = Long.parseLong(form.getOrDefault("total_credit", "").trim());
            } catch (NumberFormatException e) {
                return "fail: total_credit is not a number";
            }
            Map<String, Object> record = new TreeMap<>();
            record.put("total_credit", name.equals("BranchSumCredit") ? total + amount : amount);
            if (form.containsKey("email")) record.put("email", form.get("email"));
            db.update(CREDITS + uid, record);
            return "success";
        }
    }

    /** Queues the GCM request's data for its target token; answers in GCM's reply format. */
    private Object relay(String gcmContext) {
        Map<String, Object> request;
        try {
            request = map(Json.parse(gcmContext));
        } catch (IllegalArgumentException e) {
            return fail("gcmcontext is not JSON");
        }
        Object to = request.get("to");
        if (!(to instanceof String) || ((String) to).isEmpty() || ((String) to).contains("/")) {
            return Map.of("success", 0, "failure", 1, "results", List.of(Map.of("error", "InvalidRegistration")));
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("from", StandIn.gcmSenderId());
        message.put("priority", request.get("priority"));
        message.put("data", request.get("data"));
        PushQueue.add(server.db(), (String) to, message);
        return Map.of("multicast_id", System.nanoTime(), "success", 1, "failure", 0,
                "results", List.of(Map.of("message_id", "0:" + server.db().version())));
    }

    private static Map<String, Object> success(Map<String, Object> response) {
        return Map.of("RESULT", "SUCCESS", "RESPONSE", response);
    }

    private static Map<String, Object> fail(String reason) {
        return Map.of("RESULT", "FAIL", "REASON", reason);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            List<String> kv = Arrays.asList(pair.split("=", 2));
            if (!pair.isEmpty()) m.put(URLDecoder.decode(kv.get(0), EUC_KR), kv.size() > 1 ? URLDecoder.decode(kv.get(1), EUC_KR) : "");
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new TreeMap<>();
    }
}
