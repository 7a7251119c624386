/*
 * Connects the app to Play's billing service as soon as this service is created. It keeps
 * BillingHelper's service reference in step with the connection: set on connect, cleared on
 * disconnect.
 */
package eu.jallara.eegguide;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Binds Google Play's market billing service and hands its interface to BillingHelper.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String LOG_TAG = "BillingService";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "onCreate");
		// Binding targets Play's package by action. When it fails, bool_bound is false and
		// BillingHelper keeps a null service, so billing reads as unsupported.
		boolean bool_bound = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		Log.d(LOG_TAG, "Market billing bound: " + bool_bound);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients can't bind to this service; its only job is to hold the billing connection.
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(LOG_TAG, "Market billing connected");
		BillingHelper.instantiateHelper(getBaseContext(), IMarketBillingService.Stub.asInterface(service));
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.d(LOG_TAG, "Market billing disconnected");
		BillingHelper.instantiateHelper(getBaseContext(), null);
	}
}
