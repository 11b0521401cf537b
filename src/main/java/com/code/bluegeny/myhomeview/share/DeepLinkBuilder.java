/*
 * Builds share links with the Branch library for two purposes: a referral link carrying the user's
 * uid and email, and a share-connect link carrying one device's macaddress, gcmid and device_name.
 * Each builder sets an expiry counted from the current time and puts key/value pairs into a
 * BranchUniversalObject. It pairs that object with LinkProperties and either returns the URL
 * directly or hands it to a callback. The share-connect keys and the command value
 * user_share_connect are the ones ShareConnectManager.parseShareLink expects.
 */
package com.code.bluegeny.myhomeview.share;

import android.content.Context;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.d;
import io.branch.referral.f;
import io.branch.referral.util.LinkProperties;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DeepLinkBuilder {
	private static String TAG = "GN_Br_deeplink";

	/**
	 * Synchronous: the URL comes from buo.a(context, lp) and is returned. The object's expiry is
	 * set five days after the moment of the call.
	 */
	public String buildReferralLink(Context context) {
		String uid = new AppPrefs(context).getUserIdOrExit();
		String email = new AppPrefs(context).getUserEmail();
		String sUrl;
		String sTitle = context.getString(R.string.branch_deep_link_1);

		// setting expiration date
		Calendar cal = Calendar.getInstance();
		int expiration_days = 5;

		// Calendar.DATE adds whole days and keeps the time of day, so a call at 10:00 gives an
		// expiry at 10:00 five days later.
		cal.add(Calendar.DATE, expiration_days);
		Date expire_date = cal.getTime();

		BranchUniversalObject buo = new BranchUniversalObject()
				.a("item/user_referral")
				.b("SeeCiTV")
				.c(sTitle)
				.a(BranchUniversalObject.a.PRIVATE)
				.d("application/vnd.businessobjects")
				.a(expire_date)
				.a("uid", uid)
				.a("email", email)
				.a("command", "user_refering_link");

		LinkProperties lp = new LinkProperties()
				.a("Tag1")
				.d("SeeCiTV")
				.b("referral")
				.c("ShareOpen")
				.a("$android_deepview", "default_template")
				.a("$ios_deepview", "default_template")
				.a("$match_duration", "86400")
				;

		sUrl = buo.a(context, lp);
		return sUrl;
	}


	/**
	 * Callback form of buildShareConnectLink. The payload is the same, but the result goes to the
	 * supplied d.b callback and the $match_duration value is 86400 instead of 2400.
	 */
	public void generateShareConnectLink(final Context context, String gcmid, String w_id, String w_name, d.b callback) {
		String sTitle = context.getString(R.string.branch_deep_link_2);
		Calendar cal = Calendar.getInstance();
		int expiration_days = 1;

		cal.add(Calendar.DATE, expiration_days);
		Date expire_date = cal.getTime();

		// d.a(context) and setIdentity run before the object is built, with the user's email used
		// as the identity.
		d.a(context);

		setIdentity(new AppPrefs(context).getUserEmail());

		String user_name = new AppPrefs(context).getUserName();

		BranchUniversalObject buo = new BranchUniversalObject()
				.a("item/share_connect")
				.b("SeeCiTV - #1 Free Home Security Camera")
				.c(sTitle)
				.a(BranchUniversalObject.a.PRIVATE)
				.d("application/vnd.businessobjects")
				.a(expire_date)
				.a("macaddress", w_id)
				.a("gcmid", gcmid)
				.a("device_name", w_name)
				.a("user_name", user_name)
				.a("email", new AppPrefs(context).getUserEmail())
				.a("command", "user_share_connect");


		LinkProperties lp = new LinkProperties()
				.a("Tag1")
				.d("SeeCiTV")
				.b("share_connect")
				.c("ShareConnect")
				.a("$android_deepview", "default_template")
				.a("$ios_deepview", "default_template")
				.a("$match_duration", "86400")
				;

		buo.a(context, lp, callback);
	}

	/**
	 * Returns the URL on the calling thread. Its expiry is one day ahead, and it matches
	 * generateShareConnectLink apart from $match_duration.
	 */
	public String buildShareConnectLink(final Context context, String gcmid, String w_id, String w_name) {
		String sUrl;
		String sTitle = context.getString(R.string.branch_deep_link_2);
		Calendar cal = Calendar.getInstance();
		int expiration_days = 1;

		cal.add(Calendar.DATE, expiration_days);
		Date expire_date = cal.getTime();



		d.a(context);

		setIdentity(new AppPrefs(context).getUserEmail());

		String user_name = new AppPrefs(context).getUserName();

		BranchUniversalObject buo = new BranchUniversalObject()
				.a("item/share_connect")
				.b("SeeCiTV - #1 Free Home Security Camera")
				.c(sTitle)
				.a(BranchUniversalObject.a.PRIVATE)
				.d("application/vnd.businessobjects")
				.a(expire_date)
				.a("macaddress", w_id)
				.a("gcmid", gcmid)
				.a("device_name", w_name)
				.a("user_name", user_name)
				.a("email", new AppPrefs(context).getUserEmail())
				.a("command", "user_share_connect");


		LinkProperties lp = new LinkProperties()
				.a("Tag1")
				.d("SeeCiTV")
				.b("share_connect")
				.c("ShareConnect")
				.a("$android_deepview", "default_template")
				.a("$ios_deepview", "default_template")
				.a("$match_duration", "2400")
				;

		sUrl = buo.a(context, lp);
		return sUrl;
	}





	/**
	 * The callback ignores both of its arguments, so the outcome of this call is not observed.
	 */
	public void initSession() {
		d.b().a(new d.j() {
			@Override
			public void a(boolean referringParams, f error) {
			}
		});
	}


	/**
	 * Only failures are visible. A non-null error is sent to CrashReporter with the text from
	 * error.a(), and success is ignored.
	 */
	public void setIdentity(String user_id) {
		d.b().a(user_id, (new d.e() {
			@Override
			public void a(final JSONObject referringParams, final f error) {
				if (error != null) {
					CrashReporter.reportPairTrace(TAG, "Set_Identity()", "branch set Identity failed:" + error.a());
				}
			}
		}));
	}
}
