/*
 * Reads, overwrites, adds to and deletes a user's credit total on a remote server. Each public
 * operation stores its caller's callback in a field of its own and asks TokenFetcher for a token.
 * It then POSTs a form body built from the stored user id, the token and any extra values to a URL
 * that URLhelper supplies in Base64 form. handleResult examines the reply string, and the matching
 * notify method calls the stored callback once and clears it. Each operation has only one callback
 * field, so if the same operation starts again before its reply arrives, the first reply goes to
 * the newest callback and later replies find the field empty.
 */
package com.code.bluegeny.myhomeview.share;

import android.content.Context;

import com.code.bluegeny.myhomeview.WebPOST.PostRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.TokenFetcher;

import org.json.JSONObject;

public class CreditManager {

	private static String TAG = "GN_Br_Credit";

	/**
	 * Calls and then clears, so each stored callback receives at most one credit value.
	 */
	private void notifyCredit(int amount) {
		if (getCallback != null) {
			getCallback.onCredit(amount);
			getCallback = null;
		}
	}

	private GetCreditCallback getCallback;


	public interface GetCreditCallback {
		void onCredit(int amount);
	}

	/**
	 * The callback is called only on a SUCCESS reply. A null reply, a FAIL reply or any parse
	 * error clears it without calling it, and any other RESULT value leaves it stored.
	 */
	public void getCredit(final Context context, GetCreditCallback cb) {
		// Update callback
		getCallback = cb;

		new TokenFetcher().fetchToken(new TokenFetcher.TokenCallback() {
			@Override
			public void onToken(String token) {
				// Flag 0 is Base64.DEFAULT. The decoded bytes become the target URL using the
				// platform charset.
				final String sUrl = new String(android.util.Base64.decode(URLhelper.BranchGetCredit(), 0));
				String token_param = "tokenid=" + token;
				String uid_param = "uid=" + new AppPrefs(context).getUserIdOrExit();
				// For uid U and token T the body is uid=U&tokenid=T. The values are joined as they
				// are, with no URL-encoding.
				String data = uid_param + "&" + token_param;

				new PostRequestTask(data) {
					@Override
					protected void onPostExecute(Object result) {
						String str = (String) result;
						handleResult(str);
					}

					@Override
					protected void handleResult(String result) {
						try
						{
							if (result == null) {
								if (getCallback != null) {
									getCallback = null;
								}
							}
							else {
								JSONObject root = new JSONObject(result);
								String res = root.getString("RESULT");

								if (res.equals("SUCCESS")) {

									JSONObject response = root.getJSONObject("RESPONSE");

									// total_credit arrives as a JSON string, such as "120", and
									// becomes 120. A non-numeric value throws
									// NumberFormatException, and the catch below handles it by
									// dropping the callback.
									int credit = Integer.parseInt(response.getString("total_credit"));
									notifyCredit(credit);
								}
								else if (res.equals("FAIL")) {
									String reason = root.getString("REASON");
									CrashReporter.reportPairTrace(TAG, "Get_Credit() FAIL", "REASON = " + reason);

									if (getCallback != null) {
										getCallback = null;
									}
								}
							}
						}
						catch (Exception ex) {
							CrashReporter.recordException(ex);

							if (getCallback != null) {
								getCallback = null;
							}
						}
					}
				}.execute(sUrl);
			}
		});
	}






	private void notifySet(boolean bSuccess) {
		if (setCallback != null) {
			setCallback.onSet(bSuccess);
			setCallback = null;
		}
	}

	private SetCreditCallback setCallback;

	public interface SetCreditCallback {
		void onSet(boolean bSuccess);
	}

	/**
	 * Replaces the stored total with credit. The callback gets true only when the reply contains
	 * the lowercase text success.
	 */
	public void setCredit(final Context context, final int credit, SetCreditCallback cb) {
		// Update callback
		setCallback = cb;

		new TokenFetcher().fetchToken(new TokenFetcher.TokenCallback() {
			@Override
			public void onToken(String token) {
				String token_param = "tokenid=" + token;
				String uid_param = "uid=" + new AppPrefs(context).getUserIdOrExit();
				String credit_param = "total_credit=" + credit;
				// For uid U, credit 50 and token T the body is uid=U&total_credit=50&tokenid=T.
				String data = uid_param + "&" + credit_param + "&" + token_param;
				final String sUrl = new String(android.util.Base64.decode(URLhelper.BranchSetCredit(), 0));

				new PostRequestTask(data) {
					@Override
					protected void onPostExecute(Object result) {
						String str = (String) result;
						handleResult(str);
					}

					@Override
					protected void handleResult(String result) {
						try {
							// This is a case-sensitive substring test. A null reply makes contains
							// throw, and the catch turns that into notifySet(false).
							if (result.contains("success")) {
								notifySet(true);
							}
							else {
								notifySet(false);
								CrashReporter.reportPairTrace(TAG, "Set_Credit() Fail", result);
							}
						}
						catch (Exception ex) {
							CrashReporter.recordException(ex);
							notifySet(false);
						}
					}
				}.execute(sUrl);
			}
		});
	}




	private void notifySum(boolean bSuccess) {
		if (sumCallback != null) {
			sumCallback.onSummed(bSuccess);
			sumCallback = null;
		}
	}

	private SumCreditCallback sumCallback;

	public interface SumCreditCallback {
		void onSummed(boolean bSuccess);
	}

	/**
	 * Sends credit together with the stored email. Reply handling matches setCredit, except that
	 * failures and exceptions are not sent to CrashReporter.
	 */
	public void sumCredit(final Context context, final int credit, SumCreditCallback cb) {
		CrashReporter.logField(TAG, "Sum_Credit()");

		// Update callback
		sumCallback = cb;

		new TokenFetcher().fetchToken(new TokenFetcher.TokenCallback() {
			@Override
			public void onToken(String token) {
				String token_param = "tokenid=" + token;
				String uid_param = "uid=" + new AppPrefs(context).getUserIdOrExit();
				String email_param = "email=" + new AppPrefs(context).getUserEmail();
				String credit_param = "total_credit=" + credit;
				// The fields go in the order uid, email, total_credit, tokenid, for example
				// uid=U&email=E&total_credit=5&tokenid=T.
				String data = uid_param + "&" + email_param + "&" + credit_param + "&" + token_param;
				final String sUrl = new String(android.util.Base64.decode(URLhelper.BranchSumCredit(), 0));

				new PostRequestTask(data) {
					@Override
					protected void onPostExecute(Object result) {
						String str = (String) result;
						handleResult(str);
					}

					@Override
					protected void handleResult(String result) {

						try {
							if (result.contains("success")) {
								notifySum(true);
							}
							else {
								notifySum(false);
							}
						}
						catch (Exception ex) {
							notifySum(false);
						}
					}
				}.execute(sUrl);
			}
		});
	}



	private void notifyRemove(boolean bSuccess) {
		if (removeCallback != null) {
			removeCallback.onRemoved(bSuccess);
			removeCallback = null;
		}
	}

	private RemoveCreditCallback removeCallback;

	public interface RemoveCreditCallback {
		void onRemoved(boolean bSuccess);
	}

	/**
	 * Sends only uid and token. It reports true when the reply contains success, and false
	 * otherwise, on a null reply, or on any exception.
	 */
	public void removeCredit(final Context context, RemoveCreditCallback cb) {

		// Update callback
		removeCallback = cb;

		new TokenFetcher().fetchToken(new TokenFetcher.TokenCallback() {
			@Override
			public void onToken(String token) {
				String token_param = "tokenid=" + token;
				String uid_param = "uid=" + new AppPrefs(context).getUserIdOrExit();
				String data = uid_param + "&" + token_param;
				final String sUrl = new String(android.util.Base64.decode(URLhelper.BranchRemove(), 0));

				new PostRequestTask(data) {
					@Override
					protected void onPostExecute(Object result) {
						String str = (String) result;
						handleResult(str);
					}

					@Override
					protected void handleResult(String result) {
						try {
							if (result.contains("success")) {
								notifyRemove(true);
							}
							else {
								notifyRemove(false);
							}
						}
						catch (Exception ex) {
							CrashReporter.recordException(ex);
							notifyRemove(false);
						}
					}
				}.execute(sUrl);
			}
		});
	}
}
