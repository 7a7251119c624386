/*
 * Verifies Play's purchase data against the app's public key. The base64 key is decoded to an
 * X.509 RSA key, and the data's UTF-8 bytes are checked against the base64 signature.
 * BillingHelper.verifyPurchase calls it before reading any order.
 */
package eu.sell.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the key whose public half the app holds.
 */
public class Security {
	private static final String LOG_TAG = "Security";

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the base64
	 * X.509 public key; empty or malformed input is false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Empty input fails at once, without reaching the crypto libraries.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(LOG_TAG, "Purchase verification failed: missing data");
			return false;
		}
		try {
			byte[] arr_key = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(arr_key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Malformed base64, a key that isn't RSA, or a signature of the wrong length all end
			// here as false.
			Log.e(LOG_TAG, "Purchase verification failed: " + e.getMessage());
			return false;
		}
	}
}
