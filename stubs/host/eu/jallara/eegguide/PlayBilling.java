/*
 * STAND-IN: Google Play's two billing services, which are not rebuilt. The in-app (v3) service
 * answers billing supported and, to getBuyIntent, a buy intent whose flow pays nothing, or
 * RESPONSE_CODE 7 for a product that a test marked owned. The market (v2) service answers
 * CHECK_BILLING_SUPPORTED, a purchase request with a request id and a purchase intent, then
 * Play's RESPONSE_CODE broadcast for that request: user canceled, or OK for a product that a test
 * marked paid. Everything is unpaid unless a test's own call says otherwise.
 */
package eu.jallara.eegguide;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayBilling {
	private final Context mContext;
	private final Set<String> owned = new HashSet<String>();
	private final Set<String> paid = new HashSet<String>();
	private long long_request_id = 0;
	public final List<Bundle> market_requests = new ArrayList<Bundle>();

	public PlayBilling(Context context) {
		mContext = context;
	}

	/** A test's own call: Play answers that this product is already owned. */
	public void mark_owned(String str_product_id) {
		owned.add(str_product_id);
	}

	/** A test's own call: Play's purchase flow for this product ends paid. */
	public void mark_paid(String str_product_id) {
		paid.add(str_product_id);
	}

	private PendingIntent buy_flow(String str_product_id) {
		Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", str_product_id);
		return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	public final IInAppBillingService.Stub inApp = new IInAppBillingService.Stub() {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Every API version, package and type gets 0 here, whereas Play answers according to
			// the version and item type asked and can refuse.
			return 0;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle response = new Bundle();
			if (owned.contains(sku)) {
				response.putInt("RESPONSE_CODE", 7);
			} else {
				response.putInt("RESPONSE_CODE", 0);
				response.putParcelable("BUY_INTENT", buy_flow(sku));
			}
			return response;
		}
	};

	public final IMarketBillingService.Stub market = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			market_requests.add(request);
			Bundle response = new Bundle();
			String str_method = request.getString("BILLING_REQUEST", "");
			if (str_method.equals("CHECK_BILLING_SUPPORTED")) {
				response.putInt("RESPONSE_CODE", 0);
			} else if (str_method.equals("REQUEST_PURCHASE")) {
				String str_product_id = request.getString("ITEM_ID");
				long_request_id++;
				response.putInt("RESPONSE_CODE", 0);
				response.putLong("REQUEST_ID", long_request_id);
				response.putParcelable("PURCHASE_INTENT", buy_flow(str_product_id));
				Intent broadcast = new Intent("com.android.vending.billing.RESPONSE_CODE");
				broadcast.setPackage(mContext.getPackageName());
				broadcast.putExtra("request_id", long_request_id);
				broadcast.putExtra("response_code", paid.contains(str_product_id) ? 0 : 1);
				mContext.sendBroadcast(broadcast);
			} else if (str_method.equals("GET_PURCHASE_INFORMATION")) {
				// Only a request id comes back here, and no RESPONSE_CODE or
				// PURCHASE_STATE_CHANGED broadcast follows, whereas Play sends those with the
				// purchase data.
				long_request_id++;
				response.putInt("RESPONSE_CODE", 0);
				response.putLong("REQUEST_ID", long_request_id);
			} else {
				response.putInt("RESPONSE_CODE", 5);
			}
			return response;
		}
	};
}
