/*
 * Runs Google Play Billing purchases, restore checks and product listings for a caller that polls
 * for results, and writes each confirmed purchase to a fixed 8192-byte receipt file. All state
 * lives in static fields and in the app's default SharedPreferences. buyItem2, getItemPackList2
 * and connectBillingServer are step machines: each call advances one step and keeps the step and
 * result under preference keys, and billing-library callbacks write results into those same keys
 * for the next poll to read. A purchase goes through connect, a product-details query and the
 * billing flow, then onPurchasesUpdated, acknowledgement, an optional consume and writeReceipt.
 * Restore checks query owned purchases and report through the state keys that
 * checkBoughtProductState reads.
 */
package jp.co.lorretor.purchase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/* ============================================================================
//
//!	@file	  PurchaseController.java
//
//!	@brief	 課金関連の処理
//
// ========================================================================= */

public class PurchaseController
{
	private static final int VERSION = 4;

	/**
	 * Preference key for the int stored by setDebugMode and returned by getDebugMode; it reads 0
	 * when never set.
	 */
	private static final String debugKey = "purchasedebug";

	/**
	 * Preference keys of the buyItem2 step machine: current step (0 to 4), requested product id,
	 * kind (non-zero means consume after acknowledgement) and result (0 while running, then
	 * SUCCESS or a negative code).
	 */
	private static final String buyStateKey = "buypurchasestate";
	private static final String buySkuKey = "buypurchasesku";
	private static final String buyKindKey = "buypurchasekind";
	private static final String buyResultKey = "buypurchaseresult";

	/**
	 * Preference keys of the connectBillingServer step machine: step (0 to 3), retries used so
	 * far, and result (0 pending, 1 connected, negative on failure).
	 */
	private static final String connectStateKey = "connectpurchasestate";
	private static final String connectRetryKey = "connectpurchaseretry";
	private static final String connectResultKey = "connectpurchaseresult";
	/**
	 * Step of the getItemPackList2 machine; its retry count and result live under listRetryKey and
	 * listResultKey.
	 */
	private static final String listStateKey = "listpurchasestate";

	/**
	 * Product id given to checkBoughtProductRequest2, read back by getRestoreProductId and blanked
	 * by clearRestoreProductId.
	 */
	private static final String restoreProductKey = "restoreproductkey";

	/**
	 * Purchase token of the last purchase seen as pending or purchased. onPurchaseFinal blanks it
	 * once the receipt is written, and onPurchaseConfirm re-checks any token still stored before a
	 * new buy starts.
	 */
	private static final String pendingStateKey = "pendingstatekey";

	private static final String listRetryKey = "listpurchaseretry";
	private static final String listResultKey = "listpurchaseresult";
	private static final String resetStateKey = "resetpurchasestate";
	private static final String resetResultKey = "resetpurchaseresult";

	/**
	 * Path of the receipt file that writeReceipt and onSuccess fill. buyItem2 sets it at step 0,
	 * and checkBoughtProductRequest2 sets it when given a non-empty filename.
	 */
	private static final String receiptFilenameKey = "receiptfilename";

	/**
	 * Purchase time and purchase state, stored together with the restore state by setRestoreState
	 * and returned by getBoughtProductPurchaseTime and getBoughtProductPurchaseState.
	 */
	private static final String restorepurchasetimeKey = "restorepurchasetime";
	private static final String restorepurchasestateKey = "restorepurchasestate";
	/**
	 * Billing-library response codes exposed under this class, so callers can compare raw codes
	 * without importing BillingClient.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = BillingClient.BillingResponseCode.OK;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = BillingClient.BillingResponseCode.USER_CANCELED;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = BillingClient.BillingResponseCode.DEVELOPER_ERROR;
	public static final int BILLING_RESPONSE_RESULT_ERROR = BillingClient.BillingResponseCode.ERROR;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;

	/**
	 * Result codes handed to callers. Every failure is negative and SUCCESS is 1, while 0 from a
	 * step machine means it is still working.
	 */
	public static final int ERROR_PURCHASE_JSON = -40;
	public static final int ERROR_PURCHASE_CONN = -1;
	public static final int ERROR_PURCHASE_CANT_GET_INTENT = -37;
	public static final int ERROR_PURCHASE_NOT_RELEASE_DATA = -34;
	public static final int ERROR_PURCHASE_SERVICE_UNAVAILABLE = -43;
	public static final int ERROR_PURCHASE_BILLING_UNAVAILABLE = -44;
	public static final int ERROR_PURCHASE_DEVELPER_ERROR = -45;
	public static final int ERROR_PURCHASE_CANT_BIND_MARKER = -38;
	public static final int ERROR_PURCHASE_INVALID_RECEIPT_PACKET = -42;
	public static final int ERROR_PURCHASE_CANT_VERIFIED = -40;
	public static final int ERROR_PURCHASE_INTERNAL = -8;
	public static final int ERROR_PURCHASE_PAYMENT_CANCELED = -27;
	public static final int ERROR_PURCHASE_PAYMENT_RESTORE_NODATA = -68;
	public static final int ERROR_PURCHASE_PAYMENT_CONSUME_ITEM = -69;
	public static final int ERROR_PURCHASE_PAYMENT_RESET_ITEM = -70;
	public static final int ERROR_PURCHASE_PAYMENT_CONSUME_ITEM_NOT_OWNED = -108;
	public static final int ERROR_PURCHASE_REMOTE_EXCEPTION = -39;
	public static final int ERROR_PURCHASE_WRITE_STORAGE = -14;
	public static final int ERROR_PURCHASE_CANT_GET_SKU_ANDROID = -75;
	public static final int ERROR_PURCHASE_ITEM_NOT_FOUND_ANDROID = -74;
	public static final int ERROR_PURCHASE_ANDROID_FORMAT = -41;
	public static final int ERROR_PURCHASE_ALREADY_BOUGHT = -47;
	public static final int ERROR_PURCHASE_ANDROID_UNKNOWN = -58;

	public static final int ERROR_PURCHASE_ANDROID_NO_PURCHASE = -125;

	/**
	 * Targets of convError for most billing-library codes. USER_CANCELED and ITEM_ALREADY_OWNED
	 * map to ERROR_PURCHASE_PAYMENT_CANCELED and ERROR_PURCHASE_ALREADY_BOUGHT instead, so
	 * convError never yields the USER_CANCELED and ITEM_ALREADY_OWNED entries here.
	 */
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_BILLING_UNAVAILABLE = -113;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_DEVELOPER_ERROR = -114;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ERROR = -115;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_FEATURE_NOT_SUPPORTED = -116;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_ALREADY_OWNED = -117;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_NOT_OWNED = -118;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_UNAVAILABLE = -119;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_DISCONNECTED = -120;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_TIMEOUT = -121;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_UNAVAILABLE = -122;
	public static final int ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_USER_CANCELED = -123;

	/**
	 * Stored as the buy result for a pending purchase; like any non-zero result, it ends the
	 * buyItem2 wait at step 3.
	 */
	public static final int ERROR_PURCHASE_ANDROID_PENDING = -124;

	public static final int ERROR_PURCHASE_ANDROID_QUERY_PURCHASE_EXCEPTION = -175;

	/**
	 * The disconnected code is written by the connection listener whenever the billing service
	 * reports a disconnect.
	 */
	public static final int ERROR_PURCHASE_CONNECTION_SETUP_FAILED = -111;
	public static final int ERROR_PURCHASE_CONNECTION_SETUP_DISCONNECTED = -112;

	public static final int SUCCESS = 1;

	/**
	 * Listener and client are created together by createService, and every billing call below goes
	 * through billingclient, so init must run before any of them.
	 */
	private static PurchasesUpdatedListener purchasesUpdatedListener;
	private static BillingClient billingclient;

	/**
	 * Activity used to build the billing client and launch the purchase flow, and the Application
	 * whose default SharedPreferences hold all state; both are set through setActivity and
	 * setApplication.
	 */
	private static Activity activity;
	private static Application app;

	/**
	 * Preference keys for strings copied into the receipt's trailing fields; their getters turn a
	 * missing or empty value into null.
	 */
	private static final String serverenvKey = "purchaseserverenv";

	private static final String appnameKey = "purchaseappname";

	//for receipt key
	private static final String receiptvalueKey = "purchasereceiptvalue";
	private static final String receipthintKey = "purchasereceipthint";

	private static final String restoreProductResultKey = "restoreproductresultkey";

	/**
	 * Status of a restore check: 0 while running, 1 when done and found, or a negative error code.
	 */
	private static final String restorestateKey = "purchaserestorestate";

	/**
	 * General status read by checkBuyItemState and the other check methods, and written by
	 * setState, onError, onActivityResult, onSuccess and writeReceipt.
	 */
	private static final String stateKey = "purchasestate";

	//for iab
	private static Set<String> productidlist;
	/**
	 * productidlist collects ids from addProductIdToList for checkBoughtProductRequest3, which
	 * adds each one it finds among acknowledged purchases to boughtlist. Both sets are null until
	 * the first add and again after finishCheckBoughtProductRequest3.
	 */
	private static Set<String> boughtlist;

	//for test
	private static String testProductId = "";

	/**
	 * Creates both sets on first use so a later check can add to boughtlist. A repeated id is kept
	 * only once because a set ignores duplicates.
	 */
	private static void addProductIdToList(String s)
	{
		if (productidlist == null)
			productidlist = new HashSet<String>();
		if (boughtlist == null)
			boughtlist = new HashSet<String>();

		productidlist.add(s);
	}

	/**
	 * Ends a restore check: resets the restore state, purchase state and time to 0 and blanks the
	 * stored product id. Always returns 0.
	 */
	public static int boughtProductCheckEnd()
	{
		setRestoreState(0);
		clearRestoreProductId();
		return 0;
	}

	/**
	 * Advances the purchase one step per call and returns 0 until the last step, so the caller
	 * polls until it gets SUCCESS or a negative code. kind and filename are read only at step 0,
	 * and productid only at steps 0 and 2; the id stored at step 0 is what the purchase listener
	 * matches against. Example: a clean run returns 0 at step 0, 0 on each connect poll, 0 at step
	 * 2, 0 while step 3 waits, and then 1 at step 4.
	 */
	public static int buyItem2(int kind, String productid, String filename)
	{
		logout.out("*** buyItem2 ***");
		logout.out("productid2: " + productid);
		logout.out("filename2: " + filename);

		// A non-empty testProductId replaces the requested id for every step, including the id
		// stored for matching purchases.
		if (testProductId.length() > 0)
		{
			productid = testProductId;
			logout.out("productid2 replace: " + productid);
		}

		int state = getPrefInt(buyStateKey);
		logout.out("state: " + state);

		int ret = 0;

		switch (state)
		{
			// Step 0 records the receipt path, kind and product id, and clears the result so that
			// step 3 waits for a fresh one.
			case 0:
			{
				{
					final SharedPreferences.Editor editor = getPref().edit();
					editor.putString(receiptFilenameKey, filename);
					editor.commit();
					logout.out("set filename : " + filename);
				}

				setPrefInt(buyKindKey, kind);
				setPrefInt(buyResultKey, ret);

				setPrefString(buySkuKey, productid);
				setPrefInt(buyStateKey, 1);
			}
			break;
			case 1:
			{
				// connectBillingServer returns 0 while its own steps run, so this step repeats
				// until it reports 1 or an error. A positive result is not copied into
				// buyResultKey, which keeps step 3 waiting for the purchase outcome.
				int connect = connectBillingServer();
				if (connect > 0)
				{
					setPrefInt(buyStateKey, 2);
				}
				else if (connect < 0)
				{
					setPrefInt(buyResultKey, connect);
					setPrefInt(buyStateKey, 4);
				}
			}
			break;
			case 2:
			{
				// Asks for details of the single in-app product, because the billing flow is
				// launched from those details.
				QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productid).setProductType("inapp").build();

				List<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();
				list.add(product);

				QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list).build();

				// The step moves to 3 before the async query, so the result written by the
				// callback is picked up by the next poll.
				setPrefInt(buyStateKey, 3);

				billingclient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
				{
					@Override
					public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList)
					{
						int responseCode = result.getResponseCode();
						logout.out("onProductDetailsResponse response : " + responseCode);

						if (responseCode == BillingClient.BillingResponseCode.OK)
						{
							// Only the first entry is used, since exactly one product was
							// requested.
							ProductDetails productDetails = productDetailsList.get(0);

							// Launches the billing flow; the purchase outcome arrives later
							// through the listener built in createService.
							onPurchaseConfirm(productDetails);
						}
						else
						{
							// A failed query writes a negative code, which ends the wait at step
							// 3.
							setPrefInt(buyResultKey, convError(responseCode));
						}
					}
				});
			}
			break;
			case 3:
			{
				// Waits until a callback writes a non-zero result: SUCCESS, the pending code or an
				// error.
				int result = getPrefInt(buyResultKey);

				if (result != 0)
				{
					setPrefInt(buyStateKey, 4);
				}
			}
			break;
			case 4:
			{
				//close connection
				ret = getPrefInt(buyResultKey);
				// Returns to step 0 so the next call starts a new purchase; buyResultKey keeps its
				// value until step 0 clears it.
				setPrefInt(buyStateKey, 0);
				disConnectBillingServer();
			}
			break;
		}

		return ret;
	}

	/**
	 * Starts an asynchronous check of whether id is among the owned, acknowledged in-app
	 * purchases, writing its receipt when a filename is given, and returns at once. The caller
	 * polls checkBoughtProductState, which gives 0 while running, 1 when found and a negative code
	 * otherwise, and then reads getBoughtProductPurchaseTime.
	 */
	public static void checkBoughtProductRequest2(String id, String filename)
	{
		logout.out("*** restore product2 ***");
		logout.out("productid2: " + id);
		logout.out("filename2: " + filename);

		boolean make_file = false;

		// A null or empty filename means only ownership is checked, and the stored receipt path is
		// left unchanged.
		if ((filename != null) && (!filename.isEmpty()))
			make_file = true;

		{
			final SharedPreferences.Editor editor = getPref().edit();
			editor.putString(restoreProductKey, id);
			if (make_file)
				editor.putString(receiptFilenameKey, filename);
			editor.commit();
			logout.out("set productId : " + id);
		}

		final String productid = id;
		final boolean is_make_file = make_file;

		// Both statuses go to 0 first, so a poll before the callback reads "running" and not a
		// previous result.
		setState(0);
		setRestoreState(0);

		try
		{
			QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();

			billingclient.queryPurchasesAsync(params, new PurchasesResponseListener()
			{
				@Override
				public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list)
				{
					int ret = 1;
					int purchasestate = 0;
					long purchasetime = 0;

					String json = "";
					String signature = "";
					boolean hasproduct = false;

					for (int i = 0; i < list.size(); i++)
					{
						Purchase purchase = list.get(i);

						// Unacknowledged purchases are skipped, so a purchase still awaiting
						// acknowledgement counts as not owned; the first match ends the search.
						if (purchase.isAcknowledged())
						{
							if (PurchaseController.hasProduct(purchase, productid) == true)
							{
								hasproduct = true;

								purchasetime = purchase.getPurchaseTime();
								json = purchase.getOriginalJson();
								signature = purchase.getSignature();

								break;
							}
						}
					}

					if (hasproduct == true)
					{
						// The receipt is written only when requested and when both JSON and
						// signature are non-empty; otherwise the check still succeeds without a
						// file.
						if (is_make_file)
						{
							if ((json.isEmpty() != true) && (signature.isEmpty() != true))
							{
								logout.out("create receipt");
								int writeret = writeReceipt(json, signature);
								logout.out("write Receipt ret = " + writeret);
								if (writeret < 0)
								{
									ret = writeret;
									// A write failure becomes the check result, and the restore
									// state takes the same negative code.
									setRestoreState_l(ret, purchasestate, purchasetime);
									return;
								}
							}
						}
					}
					else
					{
						logout.out("purchaseHistoryRecord not detected");

						// No matching purchase sets both the general state and the restore state
						// to -68.
						ret = ERROR_PURCHASE_PAYMENT_RESTORE_NODATA;

						setRestoreState_l(ret, purchasestate, purchasetime);
						return;
					}

					//finish
					setRestoreState_l(ret, purchasestate, purchasetime);
				}
			});
		}
		catch (Exception e)
		{
			// An exception from the query call itself sets both states to -175, with a purchase
			// time of 0.
			int ret = ERROR_PURCHASE_ANDROID_QUERY_PURCHASE_EXCEPTION;

			logout.out("queryPurchasesAsync2 " + ret);
			setRestoreState_l(ret, 0, 0);
		}
	}

	/**
	 * Adds to boughtlist every id in productidlist that appears in an owned, acknowledged
	 * purchase, then sets the restore state to 1; an exception from the query call sets it to -175
	 * instead. addProductIdToList must have run first, since both sets are used directly. The
	 * response code is not examined, so the returned list is scanned either way.
	 */
	private static void checkBoughtProductRequest3()
	{
		logout.out("*** restore product3 ***");
		setRestoreState(0);

		try
		{
			QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();

			billingclient.queryPurchasesAsync(params, new PurchasesResponseListener()
			{
				@Override
				public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list)
				{
					for (int i = 0; i < list.size(); i++)
					{
						Purchase purchase = list.get(i);
						if (purchase.isAcknowledged())
						{
							// A purchase can hold several products; the break stops at the first
							// listed id found in it.
							for (String productid : productidlist)
							{
								if (PurchaseController.hasProduct(purchase, productid) == true)
								{
									boughtlist.add(productid);
									break;
								}
							}
						}
					}

					setRestoreState(1);
				}
			});
		}
		catch (Exception e)
		{
			int ret = ERROR_PURCHASE_ANDROID_QUERY_PURCHASE_EXCEPTION;

			logout.out("queryPurchasesAsync " + ret);
			setRestoreState(ret);
		}

		logout.out("*** queryPurchaseAsync3");
	}

	/**
	 * A negative general state is returned first, so an error recorded there wins; otherwise the
	 * restore state is returned (0 running, 1 found, negative on failure).
	 */
	public static int checkBoughtProductState()
	{
		int ret = getState();
		if (ret < 0)
			return ret;

		ret = getRestoreState();
		return ret;
	}

	/**
	 * checkBuyItemState, checkConsumeItemState and checkResetConsumableItemState all return the
	 * same general state value.
	 */
	public static int checkBuyItemState()
	{
		return getState();
	}

	public static int checkConsumeItemState()
	{
		return getState();
	}

	public static int checkResetConsumableItemState()
	{
		return getState();
	}

	/**
	 * Writes an empty string rather than removing the key; getRestoreProductId reads that as null.
	 */
	public static void clearRestoreProductId()
	{
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putString(restoreProductKey, "");
		editor.commit();
	}

	/**
	 * Connects the billing client one step per call. It returns 0 while working and returns the
	 * final result (1 or a negative code) once at step 3, after which the machine is back at step
	 * 0. If the client is already ready, step 1 records success without starting a new connection.
	 * Example: setup fails with ERROR, step 2 sees -115, uses its one retry and goes back to step
	 * 1; the second failure finds the retry count at 1 and moves to step 3, and the next call
	 * returns -115.
	 */
	private static int connectBillingServer()
	{
		int ret = 0;

		int state = getPrefInt(connectStateKey);
		logout.out("*** connectBillingServer() state = " + state);

		switch (state)
		{
			case 0:
			{
				//connect start!
				setPrefInt(connectRetryKey, 0);
				setPrefInt(connectResultKey, 0);
				setPrefInt(connectStateKey, 1);
			}
			break;
			case 1:
			{
				// Moving to step 2 before starting the connection means the callback's result is
				// read on the next poll.
				setPrefInt(connectStateKey, 2);

				logout.out("*** billingclient.startConnection ***");

				if (billingclient.isReady() == true)
				{
					setPrefInt(connectResultKey, 1);
				}
				else
				{
					billingclient.startConnection(new BillingClientStateListener()
					{
						@Override
						public void onBillingSetupFinished(BillingResult billingResult)
						{
							int responseCode = billingResult.getResponseCode();
							logout.out("*** onBillingSetupFinished() code = " + responseCode);

							if (responseCode == BillingClient.BillingResponseCode.OK)
							{
								setPrefInt(connectResultKey, 1);
							}
							else
							{
								setPrefInt(connectResultKey, convError(responseCode));
							}
						}

						@Override
						public void onBillingServiceDisconnected()
						{
							logout.out("*** onBillingServiceDisconnected()");

							// A disconnect reported at any time overwrites the connection result;
							// it changes the outcome only if it lands before step 3 reads the
							// result.
							int ret = ERROR_PURCHASE_CONNECTION_SETUP_DISCONNECTED;
							setPrefInt(connectResultKey, ret);
						}
					});
				}
			}
			break;
			case 2:
			{
				int result = getPrefInt(connectResultKey);

				// A result of 0 means the callback has not written yet, so this step repeats.
				if (result < 0)
				{
					logout.out("*** retry count " + getPrefInt(connectRetryKey));

					if (getPrefInt(connectRetryKey) < 1)
					{
						//一回だけリトライする
						setPrefInt(connectRetryKey, getPrefInt(connectRetryKey) + 1);
						setPrefInt(connectStateKey, 1);
						setPrefInt(connectResultKey, 0);
					}
					else
					{
						setPrefInt(connectStateKey, 3);
					}
				}
				else if (result > 0)
				{
					setPrefInt(connectStateKey, 3);
				}
			}
			break;
			case 3:
			{
				// The result is returned once and the step is reset, so the following call starts
				// a fresh connection attempt.
				ret = getPrefInt(connectResultKey);
				setPrefInt(connectStateKey, 0);
			}
			break;
		}
		return ret;
	}

	/**
	 * Maps a billing-library response code to this class's codes. OK becomes SUCCESS (1), each
	 * listed failure gets its own negative code, and any unlisted value, such as 99, falls back to
	 * ERROR_PURCHASE_ANDROID_UNKNOWN (-58).
	 */
	public static int convError(int code)
	{
		int ret = ERROR_PURCHASE_ANDROID_UNKNOWN;
		switch (code)
		{
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
			{
				// -2;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_FEATURE_NOT_SUPPORTED;
			}
			break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			{
				// -1;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_DISCONNECTED;
			}
			break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
			{
				//    1;
				ret = ERROR_PURCHASE_PAYMENT_CANCELED;
			}
			break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			{
				//   2;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_SERVICE_UNAVAILABLE;
			}
			break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			{
				//   3;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_BILLING_UNAVAILABLE;
			}
			break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			{
				//   4;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_UNAVAILABLE;
			}
			break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			{
				//   5;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_DEVELOPER_ERROR;
			}
			break;
			case BillingClient.BillingResponseCode.ERROR:
			{
				//   6;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ERROR;
			}
			break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			{
				//   7;
				ret = ERROR_PURCHASE_ALREADY_BOUGHT;
			}
			break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
			{
				//   8;
				ret = ERROR_PURCHASE_ANDROID_GOOGLEPLAY_BILLING_LIBRARY_ITEM_NOT_OWNED;
			}
			break;
			case BillingClient.BillingResponseCode.OK:
			{
				//    0;
				ret = SUCCESS;
			}
			break;
		}

		return ret;
	}

	/**
	 * Maps the plain integer response codes read by onActivityResult: 1 to -27, 2 and 4 to -43, 3
	 * to -44, 5 to -45 and 7 to -47. Code 0 is handled by the caller, and anything else, such as 6
	 * or 8, becomes -58.
	 */
	private static int convertError(int ResponseCode)
	{
		int ret = ERROR_PURCHASE_ANDROID_UNKNOWN;
		switch (ResponseCode)
		{
			case 1:
				ret = ERROR_PURCHASE_PAYMENT_CANCELED;//     RESULT_USER_CANCELED;
				break;
			case 2:
				ret = ERROR_PURCHASE_SERVICE_UNAVAILABLE;//    RESULT_SERVICE_UNAVAILABLE;
				break;
			case 3:
				ret = ERROR_PURCHASE_BILLING_UNAVAILABLE;// RESULT_BILLING_UNAVAILABLE;
				break;
			case 4:
				ret = ERROR_PURCHASE_SERVICE_UNAVAILABLE;// RESULT_ITEM_UNAVAILABLE;
				break;
			case 5:
				ret = ERROR_PURCHASE_DEVELPER_ERROR;// RESULT_DEVELOPER_ERROR;
				break;
			case 7:
				ret = ERROR_PURCHASE_ALREADY_BOUGHT;// RESULT_ITEM_ALREADY_OWNED;
				break;
		}

		return ret;
	}

	/**
	 * Builds the billing client with a purchase listener that acts only while a buy is in
	 * progress, that is while buyStateKey is non-zero; updates that arrive with no buy running are
	 * dropped. setActivity must already have been called, since the client is built from that
	 * activity.
	 */
	private static void createService()
	{
		purchasesUpdatedListener = new PurchasesUpdatedListener()
		{
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
			{
				int responseCode = billingResult.getResponseCode();

				int state = getPrefInt(buyStateKey);
				if (state != 0)
				{
					final String sku = getPrefString(buySkuKey);

					logout.out("onPurchasesUpdated: " + responseCode);

					// ITEM_ALREADY_OWNED is handled like OK, so an owned but unfinished purchase
					// still goes through acknowledgement, an optional consume and the receipt
					// write.
					if ((responseCode == BillingClient.BillingResponseCode.OK) || (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED))
					{
						logout.out("find purchase");

						// Only the purchase whose products include the stored id is handled; other
						// purchases in the update are ignored.
						Purchase purchase = findPurchase(purchases, sku);
						// When the update does not carry the purchase, the owned in-app purchases
						// are queried instead; a miss there ends the buy with -125 through
						// onPurchaseQueryEnd.
						if (purchase == null)
						{
							logout.out("purchase is null ");

							QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();

							billingclient.queryPurchasesAsync(params, new PurchasesResponseListener()
							{
								@Override
								public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
								{
									Purchase purchase = null;

									if (billingResult != null)
									{
										logout.out("get purchase result");

										purchase = findPurchase(purchases, sku);
									}
									else
									{
										logout.out("get purchase result is null");

										purchase = null;
									}

									onPurchaseQueryEnd(purchase);
								}
							});
						}
						else
						{
							onPurchaseQueryEnd(purchase);
						}
					}
					else
					{
						// Any other code, including a user cancel (-27), becomes the buy result
						// and ends the wait at step 3.
						setPrefInt(buyResultKey, convError(responseCode));
					}
				}
			}
		};

		// enablePendingPurchases lets purchases arrive in the PENDING state, which
		// onPurchaseStateChanged handles.
		billingclient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
	}

	/**
	 * Only logs and leaves the billing client as it is, so a later connectBillingServer may find
	 * it ready and skip startConnection.
	 */
	private static void disConnectBillingServer()
	{
		logout.out("*** billingclient.endConnection ***");
	}


	/**
	 * Returns the first non-null purchase whose products include sku, or null for a null list or
	 * when nothing matches.
	 */
	private static Purchase findPurchase(List<Purchase> purchases, final String sku)
	{
		logout.out("findPurchase() " + sku);

		if (purchases == null)
		{
			logout.out("purchase list is null ");
			return null;
		}

		for (int i = 0; i < purchases.size(); i++)
		{
			Purchase purchase = purchases.get(i);
			if (purchase == null)
				continue;

			if (PurchaseController.hasProduct(purchase, sku))
			{
				return purchase;
			}
		}

		logout.out("purchase not found");
		return null;
	}

	/**
	 * Clears the restore state and drops both id sets, so the next check starts from fresh sets.
	 */
	private static void finishCheckBoughtProductRequest3()
	{
		setRestoreState(0);
		PurchaseController.productidlist = null;
		PurchaseController.boughtlist = null;
	}



	/**
	 * Returns Build.VERSION.SDK_INT, except that the release string "2.3.3" returns 1.
	 */
	public static int getAPILevel()
	{
		String release = android.os.Build.VERSION.RELEASE;

		//2.3.3
		if ((release != null) && (release.equals("2.3.3")))
		{
			logout.out("***** this version is not supported !!");
			return 1;
		}
		return Build.VERSION.SDK_INT;
	}

	private static Application getApplication()
	{
		return app;
	}

	/**
	 * Returns null when the name is unset or empty. writeReceipt and onSuccess call toCharArray on
	 * the result, so a non-empty name must be set before any receipt is written.
	 */
	public static String getApplicationName()
	{
		String value = getPref().getString(appnameKey, null);
		if ((value != null) && (value.length() > 0))
			return value;
		else
			return null;
	}

	/**
	 * Returns 0 instead of the stored value when the general state is negative.
	 */
	public static int getBoughtProductPurchaseState()
	{
		int ret = getState();
		if (ret < 0)
			return 0;

		ret = getRestorePurchaseState();
		return ret;
	}

	/**
	 * Returns the purchase time stored by a successful restore check, in the
	 * milliseconds-since-epoch form the billing library gives, or 0 when the general state is
	 * negative.
	 */
	public static long getBoughtProductPurchaseTime()
	{
		int ret = getState();
		if (ret < 0)
			return 0;

		long timestamp = getRestorePurchaseTime();
		return timestamp;
	}

	/**
	 * Returns 1 when checkBoughtProductRequest3 found id, otherwise 0. boughtlist must exist, so
	 * addProductIdToList has to have been called.
	 */
	private static int getCheckBoughtProductRequest3Result(String id)
	{
		for (String bought_id: PurchaseController.boughtlist)
		{
			if (bought_id.equals(id))
				return 1;
		}
		return 0;
	}

	public static int getDebugMode()
	{
		return getPref().getInt(debugKey, 0);
	}

	/**
	 * Fetches details of the products named in skustr, separated by "::", and writes one line per
	 * returned product to filename, advancing one step per call like buyItem2. Returns 0 until the
	 * last step, then SUCCESS, -14 when the file cannot be written, or a mapped billing error.
	 * Example: "p1::p2" queries two products, and each line has the form
	 * id::title::description::price:: followed by a newline.
	 */
	public static int getItemPackList2(String skustr, final String filename)
	{
		logout.out("purchase version = 4");

		logout.out("skustr2 = " + skustr);
		logout.out("filename2 = " + filename);

		int state = getPrefInt(listStateKey);
		logout.out("state2 = " + state);

		int ret = 0;

		switch (state)
		{
			case 0:
			{
				//connect start!
				setPrefInt(listResultKey, 0);
				setPrefInt(listRetryKey, 0);
				setPrefInt(listStateKey, 1);
			}
			break;
			case 1:
			{
				int connect = connectBillingServer();
				if (connect > 0)
				{
					// The connect result (1) is stored here but cleared again at step 2, so step 3
					// waits for the query callback instead of seeing it.
					setPrefInt(listResultKey, connect);
					setPrefInt(listStateKey, 2);
				}
				else if (connect < 0)
				{
					setPrefInt(listResultKey, connect);
					setPrefInt(listStateKey, 4);
				}
			}
			break;
			case 2:
			{
				setPrefInt(listResultKey, 0);

				// split with limit 0 drops trailing empty pieces, so a trailing "::" adds no empty
				// id; an empty piece in the middle is still queried.
				String[] product_id = skustr.split("::", 0);

				List<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();

				for (int i = 0; i < product_id.length; i++)
				{
					logout.out("add sku[" + i + "] <" + product_id[i] + ">");
					QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(product_id[i]).setProductType("inapp").build();

					list.add(product);
				}

				QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list).build();

				// Set before the async call so the callback's result is read at step 3.
				setPrefInt(listStateKey, 3);

				billingclient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
				{
					@Override
					public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList)
					{
						int responseCode = result.getResponseCode();

						if (responseCode == BillingClient.BillingResponseCode.OK)
						{
							int count = productDetailsList.size();

							String allValue = "";

							for (int i = 0; i < count; i++)
							{
								ProductDetails productDetails = productDetailsList.get(i);
								// Lines follow the order of the returned list, and a requested
								// product missing from the response gets no line.
								allValue += productDetails.getProductId() + "::" + productDetails.getTitle() + "::" + productDetails.getDescription() + "::" + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() + "::" + "\n";
							}

							try
							{
								File fp = new File(filename);
								// FileWriter replaces any existing file and encodes titles and
								// descriptions in the platform default charset.
								PrintWriter opfile = new PrintWriter(new BufferedWriter(new FileWriter(fp)));
								opfile.print(allValue);
								opfile.close();
								logout.out("*********** FILE WRITE done\n");
								logout.out(allValue);
								logout.out("*********** \n");

								setPrefInt(listResultKey, SUCCESS);
							}
							catch (Exception e)
							{
								// Any exception during the write, not only IOException, is
								// reported as a storage error.
								setPrefInt(listResultKey, ERROR_PURCHASE_WRITE_STORAGE);
							}
						}
						else
						{
							setPrefInt(listResultKey, convError(responseCode));
						}
					}
				});
			}
			break;
			case 3:
			{
				int result = getPrefInt(listResultKey);

				if (result != 0)
					setPrefInt(listStateKey, 4);
			}
			break;
			case 4:
			{
				//close connection
				ret = getPrefInt(listResultKey);
				// Both the result and the step are reset, so the next call starts a new listing.
				setPrefInt(listResultKey, 0);
				setPrefInt(listStateKey, 0);
				disConnectBillingServer();
			}
			break;
		}

		return ret;
	}

	/**
	 * Looks through all activities answering MAIN with category LAUNCHER and returns the class
	 * name of the first one in this app's package. Returns null when package info cannot be read,
	 * the package declares no activities, or no launcher activity matches.
	 */
	private static String getMainActivityName()
	{
		String classname = null;
		PackageManager pm = app.getPackageManager();
		ActivityInfo[] activityInfo;
		try
		{
			activityInfo = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		}
		catch (Exception e)
		{
			return null;
		}
		if (activityInfo.length < 1)
			return null;

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.GET_SIGNATURES);
		String pname = app.getPackageName();

		for (int i = 0; i < appList.size(); i++)
		{
			if (pname.equals(appList.get(i).activityInfo.packageName) == true)
			{
				classname = appList.get(i).activityInfo.name;
				return classname;
			}
		}

		return null;
	}

	/**
	 * Every piece of state goes through the application's default SharedPreferences, so
	 * setApplication must run before any getter or setter here.
	 */
	private static SharedPreferences getPref()
	{
		return PreferenceManager.getDefaultSharedPreferences(getApplication());
	}

	/**
	 * A missing key reads as 0 here and as an empty string in getPrefString; the step machines
	 * treat these as step 0 and as no stored token.
	 */
	public static int getPrefInt(String key)
	{
		return getPref().getInt(key, 0);
	}

	public static String getPrefString(String key)
	{
		return getPref().getString(key, "");
	}

	public static String getReceiptHint()
	{
		String value = getPref().getString(receipthintKey, null);
		if ((value != null) && (value.length() > 0))
			return value;
		else
			return null;
	}

	public static String getReceiptValue()
	{
		String value = getPref().getString(receiptvalueKey, null);
		if ((value != null) && (value.length() > 0))
			return value;
		else
			return null;
	}

	/**
	 * Null when the id is unset or has been blanked by clearRestoreProductId.
	 */
	public static String getRestoreProductId()
	{
		String id = getPref().getString(restoreProductKey, null);
		if ((id != null) && (id.length() > 0))
			return id;
		else
			return null;
	}

	public static int getRestorePurchaseState()
	{
		return getPref().getInt(restorepurchasestateKey, 0);
	}

	public static long getRestorePurchaseTime()
	{
		return getPref().getLong(restorepurchasetimeKey, 0);
	}

	public static int getRestoreState()
	{
		return getPref().getInt(restorestateKey, 0);
	}

	/**
	 * Null when unset or empty; writeReceipt and onSuccess need a non-empty value here.
	 */
	public static String getServerEnv()
	{
		String value = getPref().getString(serverenvKey, null);
		if ((value != null) && (value.length() > 0))
			return value;
		else
			return null;
	}

	private static int getState()
	{
		return getPref().getInt(stateKey, 0);
	}



	/**
	 * Compares target exactly and case-sensitively with each product id in the purchase, skipping
	 * null entries.
	 */
	private static boolean hasProduct(Purchase purchase, String target)
	{
		final List<String> products = purchase.getProducts();
		for (int i = 0; i < products.size(); i++)
		{
			String str = products.get(i);
			logout.out("hasProduct " + i + " " + str);

			if ((str != null) && (str.equals(target) == true))
			{
				logout.out("found");
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the billing client, then puts the list, buy, connect and reset machines back at step
	 * 0 with an empty buy product id, so a step left in preferences by an earlier run is not
	 * resumed.
	 */
	public static void init()
	{
		createService();

		setPrefInt(listStateKey, 0);
		setPrefInt(buyStateKey, 0);
		setPrefString(buySkuKey, "");

		setPrefInt(connectStateKey, 0);
		setPrefInt(resetStateKey, 0);
	}

	/**
	 * Any result other than RESULT_OK (-1) sets the general state to -27. For request code 1001, a
	 * RESPONSE_CODE of 0 passes the INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE extras to
	 * onSuccess, and any other response code goes through convertError. Other request codes leave
	 * the state unchanged.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		logout.out("***************\n");
		logout.out("*** onActivityResult\n");
		logout.out("*** request code " + requestCode);
		logout.out("*** result code " + resultCode);
		logout.out("***************\n");

		if (resultCode != -1)
		{
			setState(ERROR_PURCHASE_PAYMENT_CANCELED);
			return;
		}

		switch (requestCode)
		{
			case 1001:
			{
				// RESPONSE_CODE is read from the extras and unboxed as an Integer.
				Bundle bundle = data.getExtras();
				Object obj = bundle.get("RESPONSE_CODE");
				int responsecode = (Integer)obj;
				if (responsecode == 0)
				{
					logout.out("** responsecode: " + responsecode);
					String data2 = data.getStringExtra("INAPP_PURCHASE_DATA");
					String sign2 = data.getStringExtra("INAPP_DATA_SIGNATURE");
					onSuccess(data2, sign2);
				}
				else
				{
					setState(convertError(responsecode));
				}
			}
			break;
		}
	}

	/**
	 * Lets outside code record an error code as the general state read by the check methods.
	 */
	public static void onError(int code)
	{
		setState(code);
	}

	/**
	 * Before launching a new purchase, looks up a token left by an earlier pending or unfinished
	 * purchase among the owned purchases and runs the matching purchase through
	 * onPurchaseStateChanged. That query is not awaited. It then launches the billing flow; a
	 * launch failure becomes the buy result, otherwise the listener supplies it.
	 */
	private static void onPurchaseConfirm(ProductDetails productDetails)
	{
		String purchasetoken = getPrefString(pendingStateKey);

		logout.out("purchasetoken = " + purchasetoken);

		// An empty token means no earlier purchase is waiting to be re-checked.
		if (purchasetoken.length() > 0)
		{
			try
			{
				QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();

				billingclient.queryPurchasesAsync(params, new PurchasesResponseListener()
				{
					@Override
					public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list)
					{
						for (int i = 0; i < list.size(); i++)
						{
							Purchase purchase = list.get(i);

							// Only the purchase holding the stored token is reprocessed; if it is
							// no longer listed, nothing is written.
							if (purchase.getPurchaseToken().equals(purchasetoken))
							{
								onPurchaseStateChanged(purchase);
								break;
							}
						}
					}
				});
			}
			catch (Exception ex)
			{
			}
		}

		// Cleared before the flow starts; onPurchasePending or onPurchasePurchased store a token
		// again if the re-check or the new purchase reaches them.
		setPrefString(pendingStateKey, "");

		BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();

		List<BillingFlowParams.ProductDetailsParams> prodlist = new ArrayList<BillingFlowParams.ProductDetailsParams>();
		prodlist.add(productDetailsParams);

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(prodlist).build();

		// The response code says only whether the flow could start; the purchase outcome arrives
		// in onPurchasesUpdated.
		int responseCode = billingclient.launchBillingFlow(activity, billingFlowParams).getResponseCode();

		logout.out("launchBillingFlow response : " + responseCode);

		if (responseCode != BillingClient.BillingResponseCode.OK)
		{
			setPrefInt(buyResultKey, convError(responseCode));
		}
	}

	/**
	 * Consumes the purchase so the item can be bought again, then writes the receipt through
	 * onPurchaseFinal. ITEM_NOT_OWNED and ITEM_ALREADY_OWNED are handled like OK, so an
	 * already-consumed purchase still gets its receipt; other codes end the buy with the mapped
	 * error.
	 */
	private static void onPurchaseConsume(String purchasetoken, String json, String signature)
	{
		final String token = purchasetoken;
		final String originaljson = json;
		final String originalsignature = signature;

		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();

		ConsumeResponseListener listener = new ConsumeResponseListener()
		{
			@Override
			public void onConsumeResponse(BillingResult billingResult, @NonNull String purchaseToken)
			{
				int responseCode = billingResult.getResponseCode();

				logout.out("consumeResponse() : " + responseCode);

				if ((responseCode == BillingClient.BillingResponseCode.OK) || (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) || (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED))
				{
					onPurchaseFinal(token, originaljson, originalsignature);
				}
				else
				{
					setPrefInt(buyResultKey, convError(responseCode));
				}
			}
		};

		logout.out("consumeAsync");
		billingclient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Writes the receipt and sets the buy result. On success the result is SUCCESS and the pending
	 * token is cleared; on failure the result is the negative write error and the token is kept,
	 * so onPurchaseConfirm re-checks that purchase on the next buy.
	 */
	private static void onPurchaseFinal(String purchasetoken, String json, String signature)
	{
		int ret = writeReceipt(json, signature);

		if (ret < 0)
		{
			setPrefInt(buyResultKey, ret);
		}
		else
		{
			setPrefInt(buyResultKey, SUCCESS);
			setPrefString(pendingStateKey, "");
		}
	}

	/**
	 * Keeps the token for a later re-check by onPurchaseConfirm and ends the current buy with
	 * -124.
	 */
	private static void onPurchasePending(String purchasetoken)
	{
		logout.out("onPurchasePending token = " + purchasetoken);

		setPrefString(pendingStateKey, purchasetoken);

		setPrefInt(buyResultKey, ERROR_PURCHASE_ANDROID_PENDING);
	}

	/**
	 * Stores the token first, so the purchase is re-checked on the next buy if acknowledgement,
	 * consumption or the receipt write fails. It acknowledges the purchase when needed, then
	 * continues with onPurhcaseAcknowledeCompleted.
	 */
	private static void onPurchasePurchased(boolean acknowledged, String purchasetoken, String json, String signature)
	{
		setPrefString(pendingStateKey, purchasetoken);

		final String token = purchasetoken;
		final String originaljson = json;
		final String originalsignature = signature;

		if (acknowledged == false)
		{
			final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
			{
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult)
				{
					int responseCode = billingResult.getResponseCode();

					logout.out("onAcknowledgePurchaseResponse() : " + responseCode);

					// ITEM_ALREADY_OWNED is taken as a completed acknowledgement and lets the flow
					// continue.
					if ((responseCode == BillingClient.BillingResponseCode.OK) || (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED))
					{
						onPurhcaseAcknowledeCompleted(token, originaljson, originalsignature);
					}
					else
					{
						setPrefInt(buyResultKey, convError(responseCode));
					}
				}
			};

			final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
			billingclient.acknowledgePurchase(params, listener);
		}
		else
		{
			onPurhcaseAcknowledeCompleted(token, originaljson, originalsignature);
		}
	}

	/**
	 * A null purchase ends the buy with -125. An exception thrown while the purchase is handled is
	 * caught here and leaves the buy result as it was.
	 */
	private static void onPurchaseQueryEnd(Purchase purchase)
	{
		if (purchase == null)
		{
			setPrefInt(buyResultKey, ERROR_PURCHASE_ANDROID_NO_PURCHASE);
			return;
		}

		try
		{
			logout.out("call purchase state changed");
			onPurchaseStateChanged(purchase);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Only the PENDING and PURCHASED states are acted on; any other state writes no result.
	 */
	private static void onPurchaseStateChanged(Purchase purchase)
	{
		int state = purchase.getPurchaseState();

		logout.out("onPurchasesUpdated: state = " + state);

		if (state == Purchase.PurchaseState.PENDING)
		{
			onPurchasePending(purchase.getPurchaseToken());
		}
		else if (state == Purchase.PurchaseState.PURCHASED)
		{
			onPurchasePurchased(purchase.isAcknowledged(), purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
		}
	}

	/**
	 * A non-zero kind stored by buyItem2 means the item is consumed before the receipt is written;
	 * with kind 0 the receipt is written and the purchase stays owned.
	 */
	private static void onPurhcaseAcknowledeCompleted(String purchasetoken, String json, String signature)
	{
		final int iskey = getPrefInt(buyKindKey);
		if (iskey != 0)
		{
			onPurchaseConsume(purchasetoken, json, signature);
		}
		else
		{
			onPurchaseFinal(purchasetoken, json, signature);
		}
	}

	/**
	 * Writes the same 8192-byte record as writeReceipt from signed purchase data and its
	 * signature, but reports through the general state: SUCCESS, or -8, -40, -41 or -14 on
	 * failure. onActivityResult calls it.
	 */
	public static void onSuccess(String sigdata, String sig) // correspond to writeReceipt
	{
		final SharedPreferences pref = getPref();

		String filename = pref.getString(receiptFilenameKey, null);
		// The record goes to filename plus ".tmp" first and is renamed at the end, so the final
		// name appears only after every byte is written.
		String file_tmp = filename + ".tmp";
		String signature = sigdata + ":::::" + sig;

		logout.out("signedData" + sigdata);
		logout.out("signature" + sig);

		if (filename == null)
		{
			logout.out("filename null!");
			setState(ERROR_PURCHASE_INTERNAL);
			return;
		}

		logout.out("write to file : " + file_tmp);

		String prodid = null;
		String orderid = null;
		try
		{
			// productId is required; bad JSON or a missing productId sets -40.
			final JSONObject jo = new JSONObject(sigdata);
			prodid = jo.getString("productId");
			try
			{
				orderid = jo.getString("orderId");
				jo.getString("purchaseToken");
			}
			catch (Exception e)
			{
				// orderId and purchaseToken may be missing
			}
		}
		catch (Exception e)
		{
			logout.out("json error0");
			setState(ERROR_PURCHASE_JSON);
			return;
		}

		// Product ids longer than 63 characters are rejected, which leaves at least one zero in
		// the 64-byte field.
		if ((prodid == null) || (prodid.length() > 63))
		{
			logout.out("json error0");
			setState(ERROR_PURCHASE_JSON);
			return;
		}

		// An order id that is missing or longer than 127 characters is written as empty, leaving
		// only '_' and the digest in the token field.
		if ((orderid == null) || (orderid.length() > 127))
		{
			orderid = "";
		}

		final int entrysize = 8 * 1024;

		try
		{
			FileOutputStream fos = new FileOutputStream(file_tmp, false);
			BufferedOutputStream fbos = new BufferedOutputStream(fos);

			byte[] buf = null;
			// The buffer has 200 spare bytes beyond the 8192-byte layout, and the whole array is
			// written, so those trailing bytes are zeros in the file.
			buf = new byte[entrysize + 200];

			//version
			buf[0] = 1;
			buf[1] = 1;
			buf[2] = 0;
			buf[3] = 0;

			// entry size [1-2]header data[3]sigdata[4]signature
			int datasize = 32;
			datasize += orderid.length();

			buf[4] = (byte)((datasize >> 24) & 255);
			buf[5] = (byte)((datasize >> 16) & 255);
			buf[6] = (byte)((datasize >> 8) & 255);
			buf[7] = (byte)((datasize >> 0) & 255);

			datasize = 1; //null;
			datasize += signature.length();

			// The signature string plus its terminating zero must fit the 7680-byte signed-data
			// field.
			if (datasize >= 12 * 640)
			{
				setState(ERROR_PURCHASE_ANDROID_FORMAT);
				return;
			}

			buf[8] = (byte)((datasize >> 24) & 255);
			buf[9] = (byte)((datasize >> 16) & 255);
			buf[10] = (byte)((datasize >> 8) & 255);
			buf[11] = (byte)((datasize >> 0) & 255);

			//product id
			datasize = 12;

			for (int i = 0; i < prodid.length(); i++)
			{
				buf[datasize + i] = (byte)prodid.charAt(i);
			}

			for (int i = prodid.length(); i < 64; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize = 12 + 64;

			//signed data digest
			byte[] result = null;

			try
			{
				java.security.MessageDigest md = MessageDigest.getInstance("MD5");
				String str = signature;
				result = md.digest(str.getBytes("UTF-8"));
			}
			catch (Exception e)
			{
				setState(ERROR_PURCHASE_INTERNAL);
				return;
			}
			StringBuilder md5hex = new StringBuilder();
			for (byte b : result)
			{
				md5hex.append(Integer.toHexString((b >> 4) & 0x0f)).append(Integer.toHexString((b >> 0) & 0x0f));
			}

			// order id + '_' + digest, padded to 256 bytes
			final int tokenend = datasize + 256;

			for (int i = 0; i < orderid.length(); i++)
			{
				buf[datasize + i] = (byte)orderid.charAt(i);
			}

			datasize += orderid.length();

			//purchase token
			buf[datasize] = '_';
			datasize++;

			for (int i = 0; i < 32; i++)
			{
				buf[datasize + i] = (byte)md5hex.charAt(i);
			}

			datasize += 32;

			for (int i = datasize; i < tokenend; i++)
			{
				buf[i] = 0;
			}

			datasize = tokenend;

			//signed data
			for (int i = 0; i < signature.length(); i++)
			{
				buf[datasize + i] = (byte)signature.charAt(i);
			}

			for (int i = signature.length(); i < 12 * 640; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += 12 * 640;

			//purchase server env
			//7bytes + \0
			final String strptr = getServerEnv();
			logout.out("*** serverenv " + strptr + "\n");
			final char[] ptrenv = strptr.toCharArray();
			final int ptrsize = strptr.length();
			int serverenvsize = 8;
			int cpysize = ptrsize > (serverenvsize - 1) ? (serverenvsize - 1) : ptrsize;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = (byte)(ptrenv[i] & 127);
			}

			for (int i = cpysize; i < serverenvsize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += serverenvsize;

			// app name
			//63bytes + \0
			final String apptr = getApplicationName();
			logout.out("*** appname " + apptr + "\n");
			final char[] pappname = apptr.toCharArray();
			final int applen = apptr.length();
			int appnamesize = 64;
			cpysize = applen > (appnamesize - 1) ? (appnamesize - 1) : applen;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = (byte)(pappname[i] & 127);
			}

			for (int i = cpysize; i < appnamesize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += appnamesize;

			// receipt hint
			//default: unknown
			String strptr2;

			strptr2 = getReceiptHint();
			if (strptr2 == null)
				strptr2 = "unknown";

			logout.out("*** hint " + strptr2 + "\n");
			final char[] ptrhint = strptr2.toCharArray();
			final int hintsize = strptr2.length();
			final int maxhintsize = 16;
			cpysize = hintsize > (maxhintsize - 1) ? (maxhintsize - 1) : hintsize;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = (byte)(ptrhint[i] & 0x7f);
			}

			for (int i = cpysize; i < maxhintsize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += maxhintsize;

			// receipt value
			//任意設定 max はutf-8で31bytes
			//default: unknown

			String strptr3;

			strptr3 = getReceiptValue();
			if (strptr3 == null)
				strptr3 = "unknown";

			logout.out("*** value " + strptr3 + "\n");

			byte[] ptrvalue = strptr3.getBytes("UTF-8");
			final int valuesize = ptrvalue.length;
			final int maxvaluesize = 32;
			cpysize = valuesize > (maxvaluesize - 1) ? (maxvaluesize - 1) : valuesize;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = ptrvalue[i];
			}

			for (int i = cpysize; i < maxvaluesize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += maxvaluesize;

			//reserved
			for (int i = datasize; i < datasize + 60; i++)
			{
				buf[i] = 0;
			}

			datasize += 60;

			// A change to any field size that breaks the 8192-byte total sets -41 before anything
			// is written.
			if (datasize != 8 * 1024)
			{
				setState(ERROR_PURCHASE_ANDROID_FORMAT);
				return;
			}

			// Write Here..
			{
				fbos.write(buf);
				fbos.flush();
				fbos.close();

				File file_from = new File(file_tmp);
				File file_to = new File(filename);

				logout.out("rename " + file_tmp + " to " + filename);
				file_from.renameTo(file_to);
			}

			// This method returns nothing, so the general state is its only result.
			setState(SUCCESS);
			logout.out("success!");
		}
		catch (IOException e)
		{
			setState(ERROR_PURCHASE_WRITE_STORAGE);
			return;
		}
	}

	private void releaseService()
	{
	}

	//アプリのActivityをセット
	public static void setActivity(Activity activity)
	{
		// Must be set before init, because createService builds the billing client from it, and
		// before any purchase, because the flow is launched on it.
		PurchaseController.activity = activity;
	}

	//Applictionをセット
	public static void setApplication(Application application)
	{
		// Must be set before any other call, because every preference read and write uses it.
		PurchaseController.app = application;
	}

	// application name を設定
	public static void setApplicationName(String name)
	{
		// Copied into the receipt's 64-byte app-name field, cut to 63 characters.
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putString(appnameKey, name);
		editor.commit();
	}

	public static void setDebugMode(int code)
	{
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putInt(debugKey, code);
		editor.commit();
	}


	/**
	 * Each write commits on its own, so step and result keys are updated one at a time, in call
	 * order.
	 */
	public static void setPrefInt(String key, int value)
	{
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setPrefString(String key, String value)
	{
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putString(key, value);
		editor.commit();
	}

	// レシートのヒントを設定
	public static void setReceiptHint(String id)
	{
		// Stored as given; the receipt keeps at most 15 characters of it.
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putString(receipthintKey, id);
		editor.commit();
	}

	//レシートの値を直接設定
	public static void setReceiptValue(String id)
	{
		// Stored as given; the receipt keeps at most 31 UTF-8 bytes of it.
		logout.out("****** SET VALUE " + id + "\n");
		final SharedPreferences.Editor editor = getPref().edit();

		editor.putString(receiptvalueKey, id);
		editor.commit();
	}

	public static void setRestoreState(int state)
	{
		setRestoreState(state, 0, 0);
	}

	/**
	 * Restore state, purchase state and time are written through a single editor and one commit.
	 */
	public static void setRestoreState(int state, int purchasestate, long timestamp)
	{
		logout.out("****** SET RESTORE " + state + "\n");
		final SharedPreferences.Editor editor = getPref().edit();

		editor.putInt(restorestateKey, state);
		editor.putInt(restorepurchasestateKey, purchasestate);
		editor.putLong(restorepurchasetimeKey, timestamp);

		editor.commit();
	}

	/**
	 * Records a restore-check result. The general state gets the result itself; the restore state
	 * becomes 1 with the purchase state and time on success, or the same negative code with both
	 * zeroed on failure. Example: -68 sets both states to -68 and the time to 0.
	 */
	private static void setRestoreState_l(int result, int purchasestate, long timestamp)
	{
		setState(result);
		if (result > 0)
			setRestoreState(1, purchasestate, timestamp);
		else
			setRestoreState(result);
	}

	/**
	 * Copied into the receipt's 8-byte server-env field, cut to 7 characters.
	 */
	public static void setServerEnv(String id)
	{
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putString(serverenvKey, id);
		editor.commit();
	}

	private static void setState(int state)
	{
		final SharedPreferences.Editor editor = getPref().edit();
		editor.putInt(stateKey, state);
		editor.commit();
	}

	/**
	 * Returns 0 when Security.verifyPurchase accepts the data and signature for base64Key,
	 * otherwise -42.
	 */
	private static int verifyReceipt(String sigdata, String sig, String base64Key)
	{
		if (Security.verifyPurchase(sigdata, sig, base64Key) == false)
		{
			return ERROR_PURCHASE_INVALID_RECEIPT_PACKET;
		}

		return 0;
	}

	/**
	 * Builds an 8192-byte receipt record from signed purchase JSON and its signature, writes it to
	 * a ".tmp" file beside the stored receipt path and renames it into place. Returns 0 and sets
	 * the general state to SUCCESS on success; failures return -8, -40, -41 or -14 without
	 * changing the state. Layout: 12-byte header, 64-byte product id, 256-byte order-id field,
	 * 7680-byte signed data, 8-byte server env, 64-byte app name, 16-byte hint, 32-byte value and
	 * 60 reserved bytes.
	 */
	public static int writeReceipt(String sigdata, String sig) // correspond to writeReceipt
	{
		final SharedPreferences pref = getPref();

		String filename = pref.getString(receiptFilenameKey, null);
		String file_tmp = filename + ".tmp";
		// The JSON and signature are joined by five colons; both the digest and the stored signed
		// data use this joined string.
		String signature = sigdata + ":::::" + sig;

		logout.out("signedData" + sigdata);
		logout.out("signature" + sig);

		// Checked before any JSON parsing, so no file is created when no receipt path has been
		// stored.
		if (filename == null)
		{
			logout.out("filename null!");
			return ERROR_PURCHASE_INTERNAL;
		}

		logout.out("write to file : " + file_tmp);

		String prodid = null;
		String orderid = null;
		try
		{
			final JSONObject jo = new JSONObject(sigdata);
			prodid = jo.getString("productId");
			try
			{
				orderid = jo.getString("orderId");
				// purchaseToken is only read, not stored; a missing one is tolerated, just like a
				// missing orderId.
				jo.getString("purchaseToken");
			}
			catch (Exception e)
			{
				// orderId and purchaseToken may be missing
			}
		}
		catch (Exception e)
		{
			logout.out("json error0");
			return ERROR_PURCHASE_JSON;
		}

		// Product ids longer than 63 characters return -40, which keeps at least one zero in the
		// 64-byte field.
		if ((prodid == null) || (prodid.length() > 63))
		{
			logout.out("json error0");
			return ERROR_PURCHASE_JSON;
		}

		// A missing or over-long order id is written as empty instead of failing the receipt.
		if ((orderid == null) || (orderid.length() > 127))
		{
			orderid = "";
		}

		final int entrysize = 8 * 1024;

		try
		{
			FileOutputStream fos = new FileOutputStream(file_tmp, false);
			BufferedOutputStream fbos = new BufferedOutputStream(fos);

			byte[] buf = null;
			// Allocated 200 bytes larger than the record; the whole array is written, so the file
			// ends with 200 zero bytes after the 8192-byte layout.
			buf = new byte[entrysize + 200];

			//version
			buf[0] = 1;
			// Header bytes 0 to 3 hold the format version as 1, 1, 0, 0.
			buf[1] = 1;
			buf[2] = 0;
			buf[3] = 0;

			// entry size [1-2]header data[3]sigdata[4]signature
			int datasize = 32;
			// Bytes 4 to 7 hold 32 plus the order-id length, big-endian; a 24-character order id
			// gives 56, written as 00 00 00 38.
			datasize += orderid.length();

			buf[4] = (byte)((datasize >> 24) & 255);
			buf[5] = (byte)((datasize >> 16) & 255);
			buf[6] = (byte)((datasize >> 8) & 255);
			buf[7] = (byte)((datasize >> 0) & 255);

			datasize = 1; //null;
			// Bytes 8 to 11 hold the signed-data length plus one for its terminating zero,
			// big-endian.
			datasize += signature.length();

			// Lengths of 7679 or more are rejected, so at least one zero always follows the signed
			// data in its 7680-byte field.
			if (datasize >= 12 * 640)
			{
				return ERROR_PURCHASE_ANDROID_FORMAT;
			}

			buf[8] = (byte)((datasize >> 24) & 255);
			buf[9] = (byte)((datasize >> 16) & 255);
			buf[10] = (byte)((datasize >> 8) & 255);
			buf[11] = (byte)((datasize >> 0) & 255);

			//product id
			datasize = 12;

			// Bytes 12 to 75: each char is cast to a byte, which keeps only its low 8 bits, and
			// the field is zero-filled to 64 bytes.
			for (int i = 0; i < prodid.length(); i++)
			{
				buf[datasize + i] = (byte)prodid.charAt(i);
			}

			for (int i = prodid.length(); i < 64; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize = 12 + 64;

			//signed data digest
			byte[] result = null;

			// MD5 over the joined string's UTF-8 bytes; the 16-byte digest becomes 32 lowercase
			// hex characters below.
			try
			{
				java.security.MessageDigest md = MessageDigest.getInstance("MD5");
				String str = signature;
				result = md.digest(str.getBytes("UTF-8"));
			}
			catch (Exception e)
			{
				return ERROR_PURCHASE_INTERNAL;
			}
			StringBuilder md5hex = new StringBuilder();
			for (byte b : result)
			{
				// Masking after the shift removes sign extension from negative bytes; for example,
				// byte 0xA5 gives nibbles 10 and 5 and is appended as "a5".
				md5hex.append(Integer.toHexString((b >> 4) & 0x0f)).append(Integer.toHexString((b >> 0) & 0x0f));
			}

			// order id + '_' + digest, padded to 256 bytes
			final int tokenend = datasize + 256;

			// Bytes 76 to 331 hold the order id, then '_', then 32 hex digits. That is at most 127
			// + 1 + 32 = 160 bytes, so the tail of the 256-byte field is always zero-filled.
			for (int i = 0; i < orderid.length(); i++)
			{
				buf[datasize + i] = (byte)orderid.charAt(i);
			}

			datasize += orderid.length();

			//purchase token
			buf[datasize] = '_';
			datasize++;

			for (int i = 0; i < 32; i++)
			{
				buf[datasize + i] = (byte)md5hex.charAt(i);
			}

			datasize += 32;

			for (int i = datasize; i < tokenend; i++)
			{
				buf[i] = 0;
			}

			datasize = tokenend;

			//signed data
			for (int i = 0; i < signature.length(); i++)
			{
				// Bytes 332 to 8011 hold the joined string, one low byte per char, zero-filled to
				// 7680 bytes.
				buf[datasize + i] = (byte)signature.charAt(i);
			}

			for (int i = signature.length(); i < 12 * 640; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += 12 * 640;

			//purchase server env
			//7bytes + \0
			final String strptr = getServerEnv();
			// Bytes 8012 to 8019 hold the server env. setServerEnv must have stored a non-empty
			// value, because toCharArray is called on getServerEnv's result, which is null
			// otherwise.
			logout.out("*** serverenv " + strptr + "\n");
			final char[] ptrenv = strptr.toCharArray();
			final int ptrsize = strptr.length();
			int serverenvsize = 8;
			// At most 7 characters are copied, each masked to 7 bits, and the rest is zeros; a
			// 10-character value keeps only its first 7.
			int cpysize = ptrsize > (serverenvsize - 1) ? (serverenvsize - 1) : ptrsize;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = (byte)(ptrenv[i] & 127);
			}

			for (int i = cpysize; i < serverenvsize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += serverenvsize;

			// app name
			//63bytes + \0
			final String apptr = getApplicationName();
			// Bytes 8020 to 8083 hold the app name, cut to 63 characters, masked to 7 bits and
			// zero-filled; it needs a non-empty stored name for the same reason as the server env.
			logout.out("*** appname " + apptr + "\n");
			final char[] pappname = apptr.toCharArray();
			final int applen = apptr.length();
			int appnamesize = 64;
			cpysize = applen > (appnamesize - 1) ? (appnamesize - 1) : applen;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = (byte)(pappname[i] & 127);
			}

			for (int i = cpysize; i < appnamesize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += appnamesize;

			// receipt hint
			//default: unknown
			String strptr2;

			// Bytes 8084 to 8099 hold the hint, cut to 15 characters and masked to 7 bits; an
			// unset or empty hint is written as "unknown".
			strptr2 = getReceiptHint();
			if (strptr2 == null)
				strptr2 = "unknown";

			logout.out("*** hint " + strptr2 + "\n");
			final char[] ptrhint = strptr2.toCharArray();
			final int hintsize = strptr2.length();
			final int maxhintsize = 16;
			cpysize = hintsize > (maxhintsize - 1) ? (maxhintsize - 1) : hintsize;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = (byte)(ptrhint[i] & 0x7f);
			}

			for (int i = cpysize; i < maxhintsize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += maxhintsize;

			// receipt value
			//任意設定 max はutf-8で31bytes
			//default: unknown

			String strptr3;

			strptr3 = getReceiptValue();
			if (strptr3 == null)
				strptr3 = "unknown";

			logout.out("*** value " + strptr3 + "\n");

			// Bytes 8100 to 8131 hold the value's UTF-8 bytes, cut to 31 bytes, so this limit
			// counts bytes rather than characters; an unset or empty value is written as
			// "unknown".
			byte[] ptrvalue = strptr3.getBytes("UTF-8");
			final int valuesize = ptrvalue.length;
			final int maxvaluesize = 32;
			cpysize = valuesize > (maxvaluesize - 1) ? (maxvaluesize - 1) : valuesize;

			for (int i = 0; i < cpysize; i++)
			{
				buf[datasize + i] = ptrvalue[i];
			}

			for (int i = cpysize; i < maxvaluesize; i++)
			{
				buf[datasize + i] = 0;
			}

			datasize += maxvaluesize;

			//reserved
			for (int i = datasize; i < datasize + 60; i++)
			{
				// Bytes 8132 to 8191 are reserved zeros, which brings the total to 8192.
				buf[i] = 0;
			}

			datasize += 60;

			// A change to any field size that breaks the 8192-byte total returns -41 before
			// anything is written.
			if (datasize != 8 * 1024)
			{
				return ERROR_PURCHASE_ANDROID_FORMAT;
			}

			// Write Here..
			{
				// The temporary file is flushed and closed before the rename, so the renamed file
				// holds the complete record.
				fbos.write(buf);
				fbos.flush();
				fbos.close();

				File file_from = new File(file_tmp);
				File file_to = new File(filename);

				logout.out("rename " + file_tmp + " to " + filename);
				file_from.renameTo(file_to);
			}

			// Success is also recorded in the general state; checkBoughtProductRequest2 then
			// overwrites it with its own result of 1.
			setState(SUCCESS);
			logout.out("success!");
		}
		catch (IOException e)
		{
			// A failure while opening, writing or closing the file returns -14.
			return (ERROR_PURCHASE_WRITE_STORAGE);
		}

		return 0;
	}
}
