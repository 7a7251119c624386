/*
 * Runs market billing v2 through static state. BillingService supplies the bound
 * IMarketBillingService and a Context through instantiateHelper, and every request bundle is built
 * from that Context, so nothing here works before the first connection. requestPurchase sends a
 * purchase and also leaves a file under the temporary books folder naming the book, so Play's
 * later answer can be tied back to it. Notifications become purchase-information requests, and
 * verifyPurchase checks the signed answer before it becomes latestPurchase. StartBookDownload then
 * records the purchase in the database and tells the registered library screen to download.
 */
package eu.jallara.eegguide;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import eu.sell.util.Security;

import java.io.FileWriter;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Talks to Google Play's market billing (v2) for the library's download command. BillingService
 * hands it the bound service; until then billing counts as unsupported.
 */
public class BillingHelper {
	private static final String LOG_TAG = "BillingHelper";
	// RSA public key of the app's store account
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Null until BillingService connects and again after it disconnects. isBillingSupported treats
	 * null as no billing; the other request methods fail inside their try and only log.
	 */
	private static IMarketBillingService mService = null;
	private static Context mContext = null;
	/**
	 * The library screen that StartBookDownload notifies; while it is null the purchase is
	 * recorded without a UI update.
	 */
	private static Book UI_UPDATE_BOOK = null;

	/**
	 * The last purchase whose signed data verified.
	 */
	public static Purchase latestPurchase = null;

	public static class Purchase {
		public String productId = "";
		/**
		 * Defaults to CANCELED, so a Purchase whose state was never read reports isPurchased
		 * false.
		 */
		public C.PurchaseState purchaseState = C.PurchaseState.CANCELED;

		public boolean isPurchased() {
			return purchaseState == C.PurchaseState.PURCHASED;
		}
	}

	static void instantiateHelper(Context context, IMarketBillingService service) {
		mContext = context;
		mService = service;
	}

	public static void setUpdateListenerDownload(Book book_class) {
		UI_UPDATE_BOOK = book_class;
	}

	public static boolean isBillingSupported() {
		if (mService == null) {
			return false;
		}
		try {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			return C.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")) == C.ResponseCode.RESULT_OK;
		} catch (Exception e) {
			Log.e(LOG_TAG, "isBillingSupported: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Asks Play for the purchase, keeps the book in BOOKS_FOLDER_TMP/request id for
	 * BillingReceiver, and starts Play's purchase screen.
	 */
	public static void requestPurchase(Context activityContext, String str_purchase_id, String str_book_name, int int_position, int int_id) {
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", str_purchase_id);
		try {
			Bundle response = mService.sendBillingRequest(request);
			// Play's request id, or -1 when the answer has none; it names the request file, so in
			// the tests the first request becomes BOOKS_FOLDER_TMP/1.
			long long_request_id = response.getLong("REQUEST_ID", -1);
			Log.d(LOG_TAG, "requestPurchase: " + str_purchase_id + " request id: " + long_request_id);

			UtilsCstatus obj_cstatus = new UtilsCstatus(activityContext);
			// Written before the purchase screen opens, so the file exists by the time Play's
			// answer for this id arrives. The fields are the book name, grid position and row id
			// joined by fieldsSepP, e.g. EEGadvancedfieldsSepP2fieldsSepP7.
			FileWriter out = new FileWriter(obj_cstatus.BOOKS_FOLDER_TMP + "/" + long_request_id);
			out.write(str_book_name + "fieldsSepP" + int_position + "fieldsSepP" + int_id);
			out.close();

			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			activityContext.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(LOG_TAG, "requestPurchase: " + e.getMessage());
		}
	}

	public static void getPurchaseInformation(String[] notifyIds) {
		try {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			// A fresh random nonce goes with every request, together with the notification ids
			// that Play announced.
			request.putLong("NONCE", new SecureRandom().nextLong());
			request.putStringArray("NOTIFY_IDS", notifyIds);
			mService.sendBillingRequest(request);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getPurchaseInformation: " + e.getMessage());
		}
	}

	/**
	 * Keeps the first order of signed data that the app's key verifies as latestPurchase.
	 */
	public static void verifyPurchase(String signedData, String signature) {
		// Nothing is parsed unless the signature verifies, so a failed check leaves latestPurchase
		// as it was.
		if (!Security.verifyPurchase(BASE64_PUBLIC_KEY, signedData, signature)) {
			Log.e(LOG_TAG, "verifyPurchase: signature does not match");
			return;
		}
		try {
			JSONObject order = new JSONObject(signedData).getJSONArray("orders").getJSONObject(0);
			Purchase purchase = new Purchase();
			purchase.productId = order.getString("productId");
			// Play's number goes through C.PurchaseState.valueOf: 0 is PURCHASED, 1 CANCELED, 2
			// REFUNDED, and anything else CANCELED.
			purchase.purchaseState = C.PurchaseState.valueOf(order.getInt("purchaseState"));
			latestPurchase = purchase;
		} catch (Exception e) {
			Log.e(LOG_TAG, "verifyPurchase: " + e.getMessage());
		}
	}

	/**
	 * Marks the book bought and lets the library download it (status 10032).
	 */
	public static void StartBookDownload(String str_book_name, int int_position, int int_id) {
		DbAdapter mDbHelper = new DbAdapter(mContext);
		mDbHelper.open();
		mDbHelper.update_book_purchased(str_book_name);
		mDbHelper.close();
		if (UI_UPDATE_BOOK != null) {
			// The row id comes before the grid position here, the reverse of this method's
			// parameter order.
			UI_UPDATE_BOOK.updateUI(10032, 0, str_book_name, int_id, int_position);
		}
	}

	/**
	 * Every request carries the method name, API version 1 and the package name; mContext must
	 * already be set by instantiateHelper, or this throws.
	 */
	private static Bundle makeRequestBundle(String str_method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", str_method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", mContext.getPackageName());
		return request;
	}
}
