/*
 * Fetches WebRTC ICE server lists from a backend over HTTP POST and turns the JSON replies into
 * PeerConnection.IceServer lists. Each fetch method first gets a token from TokenFetcher, decodes
 * a Base64 endpoint from URLhelper, posts the uid and token, and hands the reply to one of the
 * parse methods. The outcome reaches the caller through notifyResult. The pending callback lives
 * in one shared field that each fetch call overwrites and notifyResult clears after one delivery.
 * The parse methods return null on failure, and being public they work on any response string
 * passed to them.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import android.util.Base64;

import com.code.bluegeny.myhomeview.WebPOST.PostRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.TokenFetcher;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Helper class to fetch ICE servers from network and parse results.
 */
public class IceServerFetcher {

    /**
     * Receives one outcome per fetch. success is true only when a list was parsed. responseData
     * carries the raw reply body, or null when the request returned nothing. iceServers is null
     * whenever success is false.
     */
    public interface IceServerCallback {
        void onIceServers(boolean success, String responseData, List<PeerConnection.IceServer> iceServers);
    }

    /**
     * Callback of the most recent fetch call. A later fetch made before the first reply replaces
     * it, so the first reply to arrive goes to the most recently registered callback and the other
     * reply is dropped.
     */
    private IceServerCallback callback;
    /**
     * Tag passed with every CrashReporter report from the parse methods.
     */
    private static String TAG = "GN_EzRTC_IceServer";

    /**
     * Delivers at most once per registered callback. The field is nulled after the call, so later
     * results, or calls when no callback was set, do nothing.
     */
    private void notifyResult(boolean success, String responseData, List<PeerConnection.IceServer> iceServers) {
        if (callback != null) {
            callback.onIceServers(success, responseData, iceServers);
            callback = null;
        }
    }

    /**
     * Requests the ap-server list. Once TokenFetcher supplies a token, it posts the uid and token
     * to the decoded endpoint and parses the reply with parseApIceServers. Nothing is reported to
     * cb until the token callback runs.
     */
    public void fetchApIceServers(final String uid, IceServerCallback cb) {
        callback = cb;
        TokenFetcher tokenFetcher = new TokenFetcher();
        tokenFetcher.fetchToken(new TokenFetcher.TokenCallback() {
            @Override
            public void onToken(String token) {
                // The endpoint is stored Base64-encoded. Flag 0 is Base64.DEFAULT, and the decoded
                // bytes become the URL string.
                String urlString = new String(Base64.decode(URLhelper.ApServerList(), 0));
                String pm2 = "tokenid=" + token;
                String pm1 = "uid=" + uid;
                // Form-style body: for example, uid "abc" and token "t1" give
                // "uid=abc&tokenid=t1". The values are concatenated as they are.
                String postString = pm1 + "&" + pm2;

                PostRequestTask postRequest = new PostRequestTask(postString) {
                    @Override
                    protected void onPostExecute(Object result) {
                        // The task's result is treated as the response body string and routed to
                        // handleResult, which picks one of the three outcomes below.
                        handleResult((String) result);
                    }

                    @Override
                    protected void handleResult(String result) {
                        // A null result means the request produced no body, so the failure carries
                        // no responseData.
                        if (result == null) {
                            notifyResult(false, null, null);
                        } else {
                            List<PeerConnection.IceServer> serverlist = parseApIceServers(result);
                            if (serverlist == null) {
                                // Parsing failed or the server did not report SUCCESS. The raw
                                // body is still passed along so the caller can inspect it.
                                notifyResult(false, result, null);
                            } else {
                                notifyResult(true, result, serverlist);
                            }
                        }
                    }
                };
                // The URL is the task argument, while the POST body was given to the constructor.
                postRequest.execute(urlString);
            }
        });
    }

    /**
     * Same flow as fetchApIceServers, but with the tw endpoint and parseTwIceServers.
     */
    public void fetchTwIceServers(final String uid, IceServerCallback cb) {
        callback = cb;
        TokenFetcher tokenFetcher = new TokenFetcher();
        tokenFetcher.fetchToken(new TokenFetcher.TokenCallback() {
            @Override
            public void onToken(String token) {
                String urlString = new String(Base64.decode(URLhelper.TwServerList(), 0));
                String pm2 = "tokenid=" + token;
                String pm1 = "uid=" + uid;
                String postString = pm1 + "&" + pm2;

                PostRequestTask postRequest = new PostRequestTask(postString) {
                    @Override
                    protected void onPostExecute(Object result) {
                        handleResult((String) result);
                    }

                    @Override
                    protected void handleResult(String result) {
                        if (result == null) {
                            notifyResult(false, null, null);
                        } else {
                            List<PeerConnection.IceServer> serverlist = parseTwIceServers(result);
                            if (serverlist == null) {
                                notifyResult(false, result, null);
                            } else {
                                notifyResult(true, result, serverlist);
                            }
                        }
                    }
                };
                postRequest.execute(urlString);
            }
        });
    }

    /**
     * Same flow against the endpoint whose reply can hold both ap and tw sections. The reply is
     * parsed by parseCombinedIceServers, so one reply can yield servers from both.
     */
    public void fetchCombinedIceServers(final String uid, IceServerCallback cb) {
        callback = cb;
        TokenFetcher tokenFetcher = new TokenFetcher();
        tokenFetcher.fetchToken(new TokenFetcher.TokenCallback() {
            @Override
            public void onToken(String token) {
                String urlString = new String(Base64.decode(URLhelper.ServerList(), 0));
                String pm2 = "tokenid=" + token;
                String pm1 = "uid=" + uid;
                String postString = pm1 + "&" + pm2;

                PostRequestTask postRequest = new PostRequestTask(postString) {
                    @Override
                    protected void onPostExecute(Object result) {
                        handleResult((String) result);
                    }

                    @Override
                    protected void handleResult(String result) {
                        if (result == null) {
                            notifyResult(false, null, null);
                        } else {
                            List<PeerConnection.IceServer> serverlist = parseCombinedIceServers(result);
                            if (serverlist == null) {
                                notifyResult(false, result, null);
                            } else {
                                notifyResult(true, result, serverlist);
                            }
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                    }
                };
                postRequest.execute(urlString);
            }
        });
    }

    /**
     * Expects {RESULT, RESPONSE:{tw:{ice_servers:[...]}}}. Returns a list only when RESULT is
     * SUCCESS. Any JSON error, including a missing url in one entry, discards everything and
     * returns null.
     */
    public List<PeerConnection.IceServer> parseTwIceServers(String s) {
        JSONArray iceServers;
        List<PeerConnection.IceServer> serverList = null;

        if (s != null) {
            try {
                JSONObject response = new JSONObject(s);
                String result = response.getString("RESULT");
                // A SUCCESS reply without a tw key yields an empty, non-null list, which the fetch
                // path reports as success.
                if (result.equals("SUCCESS")) {
                    JSONObject resp = response.getJSONObject("RESPONSE");
                    List<PeerConnection.IceServer> parsedList = new LinkedList<PeerConnection.IceServer>();

                    if (resp.has("tw")) {
                        iceServers = resp.getJSONObject("tw").getJSONArray("ice_servers");

                        for (int j = 0; j < iceServers.length(); j++) {
                            JSONObject server = iceServers.getJSONObject(j);
                            String url = server.getString("url");
                            // username and credential are optional per entry, so entries without
                            // them get empty strings.
                            String username = server.has("username") ? server.getString("username") : "";
                            String password = server.has("credential") ? server.getString("credential") : "";

                            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(
                                    url, username, password);
                            parsedList.add(iceServer);
                        }
                    }
                    // Only a completely parsed list is returned
                    serverList = parsedList;
                } else {
                    // FAIL is reported with the server's REASON, while any other RESULT value
                    // returns null with no report. A FAIL reply lacking REASON throws and is
                    // logged by the catch below instead.
                    if (result.equals("FAIL")) {
                        String reason = response.getString("REASON");
                        CrashReporter.reportPairTrace(TAG, "Get_TwIceServer() FAIL ", "REASON = " + reason);
                    }
                }
            } catch (JSONException e) {
                CrashReporter.logJson(TAG, "Get_TwIceServer() Exception ", "REASON = " + e.getMessage());
                CrashReporter.recordException(e);
            }
        }

        return serverList;
    }

    /**
     * Parses a {iceServers:[{url, username?, credential?}]} document, a different shape from the
     * server replies: there is no RESULT wrapper and the array key is iceServers. A JSON error
     * anywhere returns null rather than a partial list.
     */
    public List<PeerConnection.IceServer> parseManualIceServers(String s) {
        List<PeerConnection.IceServer> serverList = null;

        try {
            JSONObject iceServers = new JSONObject(s);
            JSONArray servers = iceServers.getJSONArray("iceServers");
            serverList = new LinkedList<PeerConnection.IceServer>();

            for (int j = 0; j < servers.length(); j++) {
                JSONObject server = servers.getJSONObject(j);
                String url = server.getString("url");
                String username = server.has("username") ? server.getString("username") : "";
                String password = server.has("credential") ? server.getString("credential") : "";

                PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, password);
                serverList.add(iceServer);
            }
        } catch (JSONException e) {
            CrashReporter.logJson(TAG, "Convert_ManualIceServer() Exception ", "REASON = " + e.getMessage());
            CrashReporter.recordException(e);
            // Drops the partly filled list so callers never receive a truncated set.
            serverList = null;
        }

        return serverList;
    }

    /**
     * Expects RESPONSE.ap.iceServers entries that each carry a urls array plus username and
     * credential. Returns null on a non-SUCCESS RESULT or any JSON error.
     */
    public List<PeerConnection.IceServer> parseApIceServers(String s) {
        JSONArray iceServers;
        JSONObject response;
        String result, username, password, url;
        List<PeerConnection.IceServer> serverList = null;

        if (s != null) {
            try {
                response = new JSONObject(s);
                result = response.getString("RESULT");

                if (result.equals("SUCCESS")) {
                    JSONObject resp = response.getJSONObject("RESPONSE");
                    List<PeerConnection.IceServer> parsedList = new LinkedList<>();
                    if (resp.has("ap")) {
                        iceServers = resp.getJSONObject("ap").getJSONArray("iceServers");
                        for (int j = 0; j < iceServers.length(); j++) {
                            JSONObject server = iceServers.getJSONObject(j);
                            // Each entry is kept or skipped by its first url alone. If urls[0]
                            // contains "turn", which matches both turn: and turns:, every url in
                            // the entry is added. An entry whose first url is stun: is skipped
                            // even if later urls are TURN. An empty urls array throws, and the
                            // whole parse returns null.
                            JSONArray urls = server.getJSONArray("urls");

                            // Only TURN entries are taken
                            if (urls.getString(0).contains("turn")) {
                                // Credentials are required here, unlike in the tw format, so a
                                // TURN entry without them aborts the parse.
                                username = server.getString("username");
                                password = server.getString("credential");
                                // Adds one IceServer per url, all sharing the entry's credentials.
                                // For example, urls [turn:a, turns:b] become two servers with the
                                // same username and password.
                                for (int i = 0; i < urls.length(); i++) {
                                    url = urls.getString(i);
                                    PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, password);
                                    parsedList.add(iceServer);

                                }
                            }
                        }
                    }
                    // As in the tw parser, SUCCESS without an ap key gives an empty list rather
                    // than null.
                    serverList = parsedList;
                } else {
                    if (result.equals("FAIL")) {
                        String reason = response.getString("REASON");
                        CrashReporter.reportPairTrace(TAG, "Convert_ApIceServer() FAIL ", "REASON = " + reason);
                    }
                }
            } catch (JSONException e) {
                CrashReporter.logJson(TAG, "Convert_ApIceServer() Exception ", "REASON = " + e.getMessage());
                CrashReporter.recordException(e);
            }
        }

        return serverList;
    }

    /**
     * Merges ap entries, using the same TURN rule as parseApIceServers, followed by tw entries
     * into one list. Each section has its own catch. A malformed section stops at the failing
     * entry but keeps what was added before it, and does not block the other section.
     */
    public List<PeerConnection.IceServer> parseCombinedIceServers(String s) {
        JSONArray iceServers;
        JSONObject response;
        String result, username, password, url;
        List<PeerConnection.IceServer> serverList = null;

        if (s != null) {
            try {
                response = new JSONObject(s);
                result = response.getString("RESULT");

                if (result.equals("SUCCESS")) {
                    JSONObject resp = response.getJSONObject("RESPONSE");
                    // Created before either section is read, so SUCCESS always yields a non-null
                    // list, possibly empty.
                    serverList = new LinkedList<>();

                    if (resp.has("ap")) {
                        try {
                            iceServers = resp.getJSONObject("ap").getJSONArray("iceServers");
                            for (int j = 0; j < iceServers.length(); j++) {
                                JSONObject server = iceServers.getJSONObject(j);
                                JSONArray urls = server.getJSONArray("urls");

                                if (urls.getString(0).contains("turn")) {
                                    username = server.getString("username");
                                    password = server.getString("credential");
                                    for (int i = 0; i < urls.length(); i++) {
                                        url = urls.getString(i);
                                        PeerConnection.IceServer iceServer = new PeerConnection.IceServer(url, username, password);
                                        serverList.add(iceServer);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // For example, if ap holds two TURN entries with two urls each and a
                            // third entry then fails, four servers stay in the list and tw parsing
                            // still runs.
                            CrashReporter.logJson(TAG, "Get_CombineIceServer() Exception ", "REASON = " + e.getMessage());
                            CrashReporter.recordException(e);
                        }
                    }

                    if (resp.has("tw")) {
                        try {
                            JSONObject twServers = resp.getJSONObject("tw");

                            // Unlike parseTwIceServers, a tw object without ice_servers is skipped
                            // instead of throwing.
                            if (twServers != null && twServers.has("ice_servers")) {
                                iceServers = twServers.getJSONArray("ice_servers");

                                for (int j = 0; j < iceServers.length(); j++) {
                                    JSONObject server = iceServers.getJSONObject(j);
                                    url = server.getString("url");
                                    username = server.has("username") ? server.getString("username") : "";
                                    password = server.has("credential") ? server.getString("credential") : "";

                                    PeerConnection.IceServer iceServer = new PeerConnection.IceServer(
                                            url, username, password);
                                    serverList.add(iceServer);
                                }
                            }
                        } catch (JSONException e) {
                            CrashReporter.logJson(TAG, "Get_CombineIceServer() Exception ", "REASON = " + e.getMessage());
                            CrashReporter.recordException(e);
                        }
                    }
                } else {
                    if (result.equals("FAIL")) {
                        String reason = response.getString("REASON");
                        CrashReporter.reportPairTrace(TAG, "Get_CombineIceServer() FAIL ", "REASON = " + reason);
                    }
                }
            } catch (JSONException e) {
                // Only errors outside the two sections reach here, such as an unparsable body, a
                // missing RESULT or RESPONSE, or a FAIL without REASON. In each of these cases
                // serverList was never assigned, so the method returns null.
                CrashReporter.logJson(TAG, "Get_CombineIceServer() Exception ", "REASON = " + e.getMessage());
                CrashReporter.recordException(e);
            }
        }

        return serverList;
    }

}
