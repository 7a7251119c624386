/*
 * STAND-IN: Google Play's market billing (v2) interface, which an app compiles from Play's AIDL.
 * Only the member the app calls; Stub.asInterface serves in-process binders, which is all the
 * stand-in service in stubs/host hands out. Play itself is not rebuilt.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	public abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A remote binder gives null here, unlike AIDL-generated code, which wraps it in a
			// Proxy.
			return (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	public Bundle sendBillingRequest(Bundle request) throws RemoteException;
}
