/*
 * Maps Play's integer codes to enums by position, so each valueOf(int) depends on the constants
 * staying in the order listed.
 */
package eu.jallara.eegguide;

/**
 * Google Play's billing constants: the response codes and the purchase states, in Play's order.
 */
public class C {

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// Play's number for the code; an unknown number is an error.
		public static ResponseCode valueOf(int index) {
			// Indexes by ordinal: 3 gives RESULT_BILLING_UNAVAILABLE, while 7 or -1 gives
			// RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// An unknown state maps to CANCELED, so it never counts as purchased.
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
