/*
 * Dispatches Google Play in-app billing broadcasts by their action string to three handlers. A
 * purchase state change passes the signed data and signature to BillingHelper.verifyPurchase. A
 * notification asks BillingHelper for purchase information for that one notification id. A
 * response code decides whether a pending book download starts: it reads a temp file named after
 * the request id in UtilsCstatus.BOOKS_FOLDER_TMP, which must already hold "fieldsSepP"-separated
 * book fields, and then deletes that file.
 */
package eu.jallara.eegguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the in-app billing broadcasts sent by Google Play.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String TAG = "BillingReceiver";
    
    
    /**
     * Dispatches the billing broadcasts by their action.
     * @param context
     * @param intent the Intent sent from Google Play
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
       Log.i(TAG, "Received action: " + action);
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
        	Log.d(TAG, "Received action: ACTION_PURCHASE_STATE_CHANGED");
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(context, signedData, signature);
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
        	Log.d(TAG, "Received action: ACTION_NOTIFY");
            String notifyId = intent.getStringExtra("notification_id");
            notify(context, notifyId);
            
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
        	Log.d(TAG, "Received action: ACTION_RESPONSE_CODE");
            // A missing request id becomes -1, so the temp file looked up further on is named
            // "-1".
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing response code defaults to RESULT_ERROR's ordinal, which sends
            // checkResponseCode down the discard branch.
            int responseCodeIndex = intent.getIntExtra("response_code", 
                    C.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(context, requestId, responseCodeIndex);
        } else {
            Log.e(TAG, "unexpected action: " + action);
        }
    }

    /**
     * Handles a PURCHASE_STATE_CHANGED broadcast by verifying the signed data.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the signed data
     */
    private void purchaseStateChanged(Context context, String signedData, String signature) {
        Log.i(TAG, "purchaseStateChanged got signedData: " + signedData);
        Log.i(TAG, "purchaseStateChanged got signature: " + signature);

        BillingHelper.verifyPurchase(signedData, signature);
    }

    /**
     * Handles a NOTIFY broadcast by requesting the purchase information for the given id.
     * @param context
     * @param notifyId the notification Id
     */
    private void notify(Context context, String notifyId) {
        Log.i(TAG, "notify got id: " + notifyId);
        // The id is wrapped in a one-element array to match the array parameter of
        // getPurchaseInformation.
        String[] is_id =new String[1];  		
        is_id[0]=notifyId;
        BillingHelper.getPurchaseInformation(is_id); 
    }
    
    /**
     * On RESULT_OK the pending request file names the book to download; otherwise the file is discarded.
     */
    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        Log.i(TAG, "Download checkResponseCode got requestId: " + requestId);
        Log.i(TAG, "Download checkResponseCode got responseCode: " 
                + C.ResponseCode.valueOf(responseCodeIndex));
        
    	
    	String str_book_name="";
    	String str_book_nr="";
    	String str_book_package="";
    	UtilsCstatus obj_cstatus = new UtilsCstatus(context);
    	// Both checks must hold: the pending file for this request exists, and the integer index,
    	// mapped back through C.ResponseCode.valueOf, is RESULT_OK.
    	if ((obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER_TMP + "/" + requestId )) && (C.ResponseCode.valueOf(responseCodeIndex)==C.ResponseCode.RESULT_OK)){
    		try{
    			String str_content=obj_cstatus.get_file_content(obj_cstatus.BOOKS_FOLDER_TMP + "/" + requestId );
    			// The expected layout is name, number, package. Fewer than three parts throws
    			// ArrayIndexOutOfBoundsException, which the catch below logs, and the file is left
    			// in place.
    			String[] strTMP = str_content.split("fieldsSepP");
				str_book_name=strTMP[0];
				str_book_nr=strTMP[1];
				str_book_package=strTMP[2];
				// All non-digits are stripped first, so "nr 12" parses as 12. A field with no
				// digits leaves "", and parseInt then throws; the catch logs it and the download
				// does not start.
				int int_book_nr = Integer.parseInt(str_book_nr.replaceAll("[\\D]", ""));
				int int_book_package = Integer.parseInt(str_book_package.replaceAll("[\\D]", ""));
				// Deleting before the download starts means a repeated RESPONSE_CODE for the same
				// id finds no file and does nothing.
				obj_cstatus.delete_file(obj_cstatus.BOOKS_FOLDER_TMP + "/" + requestId );
				BillingHelper.StartBookDownload(str_book_name, int_book_nr, int_book_package);
    		}catch (Exception eE) {Log.e(TAG, "Error: " + eE.getMessage());}
    	}else{
    		// Any code other than RESULT_OK discards the pending request file, if one exists.
    		if (obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER_TMP + "/" + requestId )){
    			obj_cstatus.delete_file(obj_cstatus.BOOKS_FOLDER_TMP + "/" + requestId );
    		}
    	}
    	
    }
}
