/*
 * STAND-IN: Google Play's in-app billing (v3) interface, which an app compiles from Play's AIDL.
 * Only the members the app calls; Stub.asInterface serves in-process binders, which is all the
 * stand-in service in stubs/host hands out. Play itself is not rebuilt.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/**
	 * No onTransact override, so calls arriving through Binder.transact never reach these methods,
	 * unlike the Stub that AIDL generates.
	 */
	public abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
}
