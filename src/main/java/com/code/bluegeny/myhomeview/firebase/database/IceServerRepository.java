/*
 * Obtains the WebRTC ICE server list for this user from a cached entry in the Firebase Realtime
 * Database. When the entry is missing, unreadable, built with a different option, or older than
 * the renew interval, it fetches a fresh list through IceServerFetcher instead. fetchIceServers
 * drives the flow: loadIceServers reads the chosen share node, and fetchAndSaveIce fetches a new
 * entry and writes it both to that node and to the global share. Results come back through the
 * single pendingCallback, and on success are merged with caller-supplied base servers into the
 * static EzRtcManager.iceServers list. A failed per-user read falls back to retryFromShare, which
 * copies the global entry into the user's node.
 */
package com.code.bluegeny.myhomeview.firebase.database;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import android.content.Context;

import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.ezRTC.IceServerFetcher;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.message.RenewMessenger;
import com.code.bluegeny.myhomeview.firebase.model.IceServerCache;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * IceServerRepository: Ice 서버 관련 Firebase DB 전송/조회 로직 담당
 */
public class IceServerRepository {
    private static String logTag = "GN_Fb_ice_DB";
    private String userId;
    private String deviceId;
    private boolean isKorean = false;
    /**
     * Maximum age of a cached entry in seconds; 82800 is 60*60*23, the same default the
     * constructor uses when the preference is absent.
     */
    private long renewIntervalSec = 82800;
    /**
     * Options select matching fetch and parse methods: 0 the Ap pair, 1 the Tw pair, 2 the
     * Combined pair. Any other value makes fetchAndSaveIce report success with no servers.
     */
    private int freeOption = 2;
    private int premiumOption = 2;
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    // fetchAndSaveIce 콜백 변수
    private IceResultCallback pendingCallback;

    // retryFromShare 리스너 인스턴스 (멤버로 선언)
    private IceCallback retryCallback;

    public interface IceResultCallback {
        void onIceResult(boolean isSuccess, List<PeerConnection.IceServer> iceServers);
    }

    /**
     * Delivers a result at most once per loadIceServers call: the callback is cleared after
     * firing, so a later notify with no newly pending callback does nothing.
     */
    private void notifyCallback(boolean isSuccess, List<PeerConnection.IceServer> iceServers) {
        if(pendingCallback != null) {
            pendingCallback.onIceResult(isSuccess, iceServers);
            pendingCallback = null;
        }
    }

    /**
     * All settings are read once here, so preference changes made later take effect only in a new
     * instance.
     */
    public IceServerRepository(Context context) {
        this.userId = new AppPrefs(context).getUserIdOrExit();
        this.isKorean = DeviceUtils.isKorean(context);
        this.deviceId = DeviceUtils.getAndroidId(context);
        this.renewIntervalSec = new AppPrefs(context).getLong("global_ice_renewsec", 60*60*23);
        this.freeOption = new AppPrefs(context).getInt("global_ice_opt_free", 2);
        this.premiumOption = new AppPrefs(context).getInt("global_ice_opt_premium", 2);
    }

    private int getIceOption(boolean isPremium) {
        return isPremium ? premiumOption : freeOption;
    }

    /**
     * Builds the share path from scope, region and tier. Example: global, Korean, premium gives
     * ice_share/ice_share_kr/ice_premium_servers; per-user, non-Korean, free gives
     * users/{userId}/ice_share/ice_share_en/ice_free_servers.
     */
    private DatabaseReference getIceShareRef(boolean isGlobal, boolean isPremium) {
        DatabaseReference ref = isGlobal ? database.getReference().child("ice_share") : database.getReference().child("users").child(userId).child("ice_share");
        ref =  isKorean ? ref.child("ice_share_kr") : ref.child("ice_share_en");
        ref =  isPremium ? ref.child("ice_premium_servers") : ref.child("ice_free_servers");
        return ref;
    }

    /**
     * skipRenew suppresses the renew broadcast to other devices; baseServers are always placed
     * ahead of the fetched servers in the merged list.
     */
    public void fetchIceServers(final String sub_tag, boolean global_share, boolean premium, final boolean skipRenew, final List<PeerConnection.IceServer> baseServers) {
        loadIceServers(sub_tag, global_share, premium, new IceResultCallback() {
            @Override
            public void onIceResult(boolean isSuccess, List<PeerConnection.IceServer> iceServers) {
                if (isSuccess) {
                    // Writes RENEW_ICE to users/{userId}/icerenew_msg, then deletes that node once
                    // the write completes, whether or not it succeeded. The merge below does not
                    // wait for either step.
                    if (!skipRenew) {
                        // Ice서버 교체 신호를 같은 USER의 다른 장비들에게 보냄
                        new RenewMessenger().sendRenewIce(userId, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // 전송 후 갱신 메시지를 삭제함
                                new RenewMessenger().removeAll(userId);
                            }
                        });
                    }
                    mergeIceServers(baseServers, iceServers);
                } else {
                    CrashReporter.reportPairProblem(logTag, "FB_IceDB, Get Ice", "Failed to get Ice");
                    // Only a per-user read falls back to the global share; when the global read
                    // itself fails, EzRtcManager.iceServers is left unchanged.
                    if (!global_share) {
                        retryFromShare(premium, new IceCallback() {
                            @Override
                            public void onIceResult(boolean isSuccess, List<PeerConnection.IceServer> iceServers) {
                                // Merges whether or not the retry succeeded; on failure iceServers
                                // is null, so the list becomes the base servers alone.
                                mergeIceServers(baseServers, iceServers);
                            }
                        });
                    }
                }
            }
        });
    }

    public void mergeIceServers(List<PeerConnection.IceServer> baseServers, List<PeerConnection.IceServer> fbServers) {
        // The shared static list is replaced rather than appended to, with base servers first and
        // fetched ones after. Example: 2 base and 3 fetched servers give a 5-entry list, and 5 is
        // recorded.
        EzRtcManager.iceServers.clear();

        // A null or empty list on either side is simply skipped.
        if (baseServers != null && baseServers.size() > 0) {
            for (int i = 0; i < baseServers.size(); i++) {
                EzRtcManager.iceServers.add(baseServers.get(i));
            }
        }

        if( fbServers != null && fbServers.size() > 0 ) {
            for (int i = 0; i < fbServers.size(); i++) {
                EzRtcManager.iceServers.add(fbServers.get(i));
            }
        }
        new UserDatabase().setTotalIceServers(userId,deviceId,EzRtcManager.iceServers.size());

    }

    // 3-1. FB loadIceServers (직접 리스너)
    public void loadIceServers(final String sub_tag, boolean global_share, final boolean premium, IceResultCallback callback) {
        // Only one pending callback is kept; a second call made before the first read answers
        // replaces it.
        this.pendingCallback = callback;
        DatabaseReference ref = getIceShareRef(global_share, premium);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        IceServerCache iceData = dataSnapshot.getValue(IceServerCache.class);
                        // IceServer 설정 (둘다, 0 or 1 or 2) 이 변경된 경우에도 재생성 해야 하니까...
                        int current_opt = getIceOption(premium);
                        if(iceData !=null) {
                            // An entry built with an option other than the current tier setting is
                            // refetched even if it is recent, so a changed preference takes effect
                            // on the next load.
                            if( current_opt!= iceData.ice_option) {
                                fetchAndSaveIce(premium, userId, dataSnapshot.getRef());
                            } else {
                                // fb_last_renew_time was written as ServerValue.TIMESTAMP, which
                                // the server stores as epoch milliseconds.
                                long tm = (long) iceData.fb_last_renew_time;
                                Date lastRenewDate = new Date(tm);
                                final Calendar lastRenewCalendar = Calendar.getInstance();
                                lastRenewCalendar.setTime(lastRenewDate);
                                // fetch server time to validate renew
                                new UserDatabase().fetchServerTime("Ice Server Renew Check", new UserDatabase.OnServerTimeCallback() {
                                    @Override
                                    public void onServerTime(Date serverDate) {
                                        Calendar current = Calendar.getInstance();
                                        current.setTime(serverDate);
                                        // Age is measured against the server clock, not the device
                                        // clock. Example: stored 1,000,000 ms and server time
                                        // 83,800,000 ms give deltaSec 82,800, which reaches the
                                        // default interval and triggers a refetch.
                                        long deltaSec = (current.getTimeInMillis() - lastRenewCalendar.getTimeInMillis()) / 1000;
                                        if (deltaSec >= renewIntervalSec) {
                                            fetchAndSaveIce(premium, userId, dataSnapshot.getRef());
                                        } else {
                                            // 생성 Ice서버 그대로 사용
                                            List<PeerConnection.IceServer> iceServers = null;
                                            // The parser follows the stored option. An option
                                            // outside 0..2 leaves iceServers null and still
                                            // reports success.
                                            if( iceData.ice_option == 0 ) { iceServers = new IceServerFetcher().parseApIceServers(iceData.server_list); }
                                            else if( iceData.ice_option == 1 ) { iceServers = new IceServerFetcher().parseTwIceServers(iceData.server_list); }
                                            else if( iceData.ice_option == 2 ) { iceServers = new IceServerFetcher().parseCombinedIceServers(iceData.server_list); }
                                            notifyCallback(true, iceServers);
                                            // Runs after notifyCallback; when reached through
                                            // fetchIceServers, the merge has already happened
                                            // synchronously, so this records the merged count.
                                            new UserDatabase().setTotalIceServers(userId,deviceId,EzRtcManager.iceServers.size());
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            // A snapshot that exists but maps to null is handled like a missing
                            // entry and refetched.
                            fetchAndSaveIce(premium, userId, dataSnapshot.getRef());
                        }
                    } catch (NullPointerException ex) {
                        // Only exceptions thrown during this onDataChange call land here; the
                        // server-time callback above runs later, outside this try.
                        CrashReporter.recordException(ex);
                        notifyCallback(false, null);
                    }
                } else {
                    // No cached entry: fetch one and store it at this same node.
                    fetchAndSaveIce(premium, userId, dataSnapshot.getRef());
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.recordException(databaseError.toException());
                // A cancelled read reports failure with no servers, which makes fetchIceServers
                // try the global share for per-user reads.
                notifyCallback(false, null);
            }
        });
    }

    //Ice Server를 가져오는데 실패 할 경우, Ice Share 레지스터에서 값을 읽어 와야 함.
    public interface IceCallback {
        void onIceResult(boolean isSuccess, List<PeerConnection.IceServer> iceServers);
    }

    /**
     * Reads the global entry for the current region and tier and hands its parsed servers to
     * callback. Only one retry callback is held, and it is cleared after firing once.
     */
    public void retryFromShare(boolean premium, IceCallback callback) {
        retryCallback = callback;

        DatabaseReference ref = getIceShareRef(true, premium);
        // The user's own node receives a copy of the global entry, so later per-user reads find
        // data there.
        final DatabaseReference userRef = getIceShareRef(false, premium);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<PeerConnection.IceServer> iceServers = null;
                boolean isSuccess = false;
                if (dataSnapshot.exists()) {
                    IceServerCache iceData = dataSnapshot.getValue(IceServerCache.class);
                    if (iceData != null) {
                        if( iceData.ice_option == 0 ) { iceServers = new IceServerFetcher().parseApIceServers(iceData.server_list); }
                        else if( iceData.ice_option == 1 ) { iceServers = new IceServerFetcher().parseTwIceServers(iceData.server_list); }
                        else if( iceData.ice_option == 2 ) { iceServers = new IceServerFetcher().parseCombinedIceServers(iceData.server_list); }
                        // The copy is written without waiting, and isSuccess does not depend on
                        // it.
                        userRef.setValue(iceData).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });
                        // Success means the global entry existed and mapped; with an option
                        // outside 0..2 the list passed on is still null.
                        isSuccess = true;
                    } else {
                        CrashReporter.reportPairProblem(logTag, "Copy Share Ice", "Failed to retry to get Ice! data is invalidate");
                        isSuccess = false;
                    }
                } else {
                    CrashReporter.reportPairProblem(logTag, "Copy Share Ice", "Failed to retry to get Ice! Data Not exist in Share DB");
                    isSuccess = false;
                }

                if(retryCallback != null) {
                    retryCallback.onIceResult(isSuccess,iceServers);
                    retryCallback = null;
                }
            }

            public void onCancelled(DatabaseError databaseError) {
                CrashReporter.recordException(databaseError.toException());
                if(retryCallback != null) {
                    retryCallback.onIceResult(false,null);
                    retryCallback = null;
                }
            }
        });
    }

    // 2. FB upload share
    public void uploadShareIce(boolean premium, IceServerCache data) {
        // Same path getIceShareRef(true, premium) builds: ice_share, then region, then tier.
        DatabaseReference ref = database.getReference().child("ice_share");
        ref = isKorean ? ref.child("ice_share_kr") : ref.child("ice_share_en");
        ref = premium ? ref.child("ice_premium_servers") : ref.child("ice_free_servers");
        // Completion is ignored, so a failed upload goes unreported.
        writeIceData(ref, data, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    // 2. writeIceData 별도 메서드
    public void writeIceData(DatabaseReference ref, IceServerCache data, OnCompleteListener<Void> callback) {
        // setValue replaces whatever was stored at ref with the whole entry.
        ref.setValue(data).addOnCompleteListener(callback);
    }

    // 3. Ice서버 갱신 = Ice서버 가져오기 + 저장
    private void fetchAndSaveIce(final boolean premium, final String userId, final DatabaseReference ref) {
        // The option is taken from current settings, and the same value is stored in the entry so
        // later loads can detect a setting change.
        final int iceOption = getIceOption(premium);
        if( iceOption== 0) {
            new IceServerFetcher().fetchApIceServers(userId, new IceServerFetcher.IceServerCallback() {
                @Override
                public void onIceServers(boolean isSuccess, String jsonIceService, List<PeerConnection.IceServer> iceServers) {
                    if (isSuccess) {
                        IceServerCache new_ice = new IceServerCache();
                        // TIMESTAMP is a placeholder the server replaces with its own time,
                        // matching the server clock that loadIceServers compares against;
                        // last_renew_time keeps a device-formatted copy.
                        new_ice.fb_last_renew_time = ServerValue.TIMESTAMP;
                        new_ice.last_renew_time = DeviceUtils.getDateTimeDotted();
                        new_ice.server_list = jsonIceService;
                        new_ice.ice_option = iceOption;
                        writeIceData(ref, new_ice, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });
                        // The new entry goes both to ref (the node that was read, per-user or
                        // global) and to the global share for this region and tier; neither write
                        // is awaited.
                        uploadShareIce(premium, new_ice);
                    }
                    // The caller is notified with the fetcher's own flag and list, even if the
                    // writes above later fail.
                    notifyCallback(isSuccess, iceServers);
                }
            });
        } else if( iceOption == 1) {
            // Same steps as option 0, using the Tw fetcher.
            new IceServerFetcher().fetchTwIceServers(userId, new IceServerFetcher.IceServerCallback() {
                @Override
                public void onIceServers(boolean isSuccess, String jsonIceService, List<PeerConnection.IceServer> iceServers) {
                    if (isSuccess) {
                        IceServerCache new_ice = new IceServerCache();
                        new_ice.fb_last_renew_time = ServerValue.TIMESTAMP;
                        new_ice.last_renew_time = DeviceUtils.getDateTimeDotted();
                        new_ice.server_list = jsonIceService;
                        new_ice.ice_option = iceOption;
                        writeIceData(ref, new_ice, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });
                        uploadShareIce(premium, new_ice);
                    }
                    notifyCallback(isSuccess, iceServers);
                }
            });
        } else if( iceOption == 2) {
            // Same steps as option 0, using the Combined fetcher.
            new IceServerFetcher().fetchCombinedIceServers(userId, new IceServerFetcher.IceServerCallback() {
                @Override
                public void onIceServers(boolean isSuccess, String jsonIceService, List<PeerConnection.IceServer> iceServers) {
                    if (isSuccess) {
                        IceServerCache new_ice = new IceServerCache();
                        new_ice.fb_last_renew_time = ServerValue.TIMESTAMP;
                        new_ice.last_renew_time = DeviceUtils.getDateTimeDotted();
                        new_ice.server_list = jsonIceService;
                        new_ice.ice_option = iceOption;
                        writeIceData(ref, new_ice, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                            }
                        });
                        uploadShareIce(premium, new_ice);
                    }
                    notifyCallback(isSuccess, iceServers);
                }
            });
        } else {
            // An unknown option fetches nothing and reports success with a null list, so merging
            // keeps only the base servers.
            notifyCallback(true, null);
        }
    }
}
