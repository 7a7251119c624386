/*
 * Shows one book's details from the local database and handles getting it: free or downloadable
 * books create a download marker file at once, while priced books go through the in-app billing
 * service bound in onCreate. A purchase comes back through onActivityResult with request code
 * 1001. There the signed purchase data is verified, and the developer payload built in show_buy is
 * split back into name, position and id. Both the already-owned path and the verified-purchase
 * path call StartBookDownload, which marks the book purchased and sends status 10032 to the static
 * Book listener. Both also report the purchase on a background thread.
 */
package eu.jallara.eegguide;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import eu.sell.util.Security;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class book_details extends Activity{
	/**
	 * Resolved once when the class loads; str_Book_location appends "/Book" to this root.
	 */
	public static String str_sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String str_Book_location = str_sdcard+"/Book";
	public static String LOG_TAG = "book_details";

	/**
	 * Each open_db call replaces this with a new adapter, and it stays null until the first call.
	 * Callers open and close it around each single use.
	 */
	public DbAdapter mDbHelper;	
	/**
	 * Name, id and list position of the shown book, kept in fields so show_buy can build the
	 * purchase payload later from the click listener.
	 */
	public String str_book_name_used  	= "";
	public int int_int_id_used 			= -1;
	public  int int_book_position 		= -1;
	
	/**
	 * Compared with the getBuyIntent response; 7 is the value show_buy tests for an item the user
	 * already owns.
	 */
	private final int RESULT_ITEM_OK = 0;
	private final int RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * to update the UI download book
	 */
	public static Book UI_UPDATE_BOOK = null;
	/**
	 * The listener is static, so one Book instance is shared by every book_details instance. If it
	 * was never set, updateBOOKUI only logs an error.
	 */
	public static void setUpdateListenerDownload(Book book_class) {
		UI_UPDATE_BOOK = book_class;
	}
	
	
    /**
     * Set asynchronously when the binding completes and reset to null on disconnect. show_buy
     * calls it directly, so while it is null the call throws, and the outer catch in show_buy only
     * logs.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
       @Override
       public void onServiceDisconnected(ComponentName name) {
           mService = null;
       }

       @Override
       public void onServiceConnected(ComponentName name, 
          IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
       }
    };
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setPackage makes the intent explicit, so the bind goes to the vending package's billing
		// service. BIND_AUTO_CREATE starts that service if it is not running.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);
		
		// retrieve passed book_id
		int int_book_id 	= -3; 
		
		try {
			int_book_id = getIntent().getIntExtra("book_id", -3);
			int_book_position = getIntent().getIntExtra("book_position", -3);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: "+e.getMessage());
			int_book_id = -2;
		}
		
		setContentView(R.layout.book_details);

		// retreive book info
		String str_book_name 		= "";
		String str_author 			= "";
		String str_book_thumbnail 	= "";
		String str_book_title 		= "";
		String str_book_description = "";
		
		
		int int_book_size = 0;
		double double_buy = 0.0;
		
		UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, book_details.this);
		
		// extract fields
		open_db();
		
		// Only the first row of the returned cursor is read.
		Cursor book_info = mDbHelper.fetchBookId(int_book_id);
		
		// first record only
		if (book_info.moveToNext()) {
			str_book_name 		= book_info.getString(book_info.getColumnIndexOrThrow("book_name"));
			str_author 			= book_info.getString(book_info.getColumnIndexOrThrow("book_author"));
			
			int_book_size 		= book_info.getInt(book_info.getColumnIndexOrThrow("book_size"));
			
			str_book_thumbnail 	= book_info.getString(book_info.getColumnIndexOrThrow("book_thumbnail"));
			str_book_title 		= book_info.getString(book_info.getColumnIndexOrThrow("book_title"));
			str_book_description= book_info.getString(book_info.getColumnIndexOrThrow("book_description"));
			
			// The "buy" value picks both the button label and the click behaviour below.
			double_buy 			= book_info.getDouble(book_info.getColumnIndexOrThrow("buy"));
		}
		book_info.close();
		
		close_db();

		// Copies for show_buy, which runs after onCreate has returned and cannot read these
		// locals.
		str_book_name_used = str_book_name;
		int_int_id_used = int_book_id;

		
		String str_euro 			= "";
		String str_gratis 			= "";
		String str_download 		= "";
		String str_MB 				= "";
		
		// recover string resource IDs
		try {
			str_euro = getString(R.string.euro);
			str_gratis = getString(R.string.gratis);
			str_download = getString(R.string.download);
			str_MB = getString(R.string.mb);
		} catch (Exception e) {}
				
		// set the info
		TextView author_info = (TextView)findViewById(R.id.author);
		// The layout's own text is kept as a prefix, and the author is appended after a space.
		author_info.setText(author_info.getText()+" "+str_author);

		// transform int
		TextView size_info = (TextView)findViewById(R.id.size);
		// book_size is divided by 1024*1024. For example, 1,572,864 gives 1.5, shown as "1.5", and
		// 3,145,728 gives 3.0, which "#.##" prints as "3".
		double double_size = (double)int_book_size/(double)(1024*1024);
		
	    DecimalFormat df = new DecimalFormat("#.##"); 
		String str_size = df.format(double_size);
		size_info.setText(size_info.getText()+" "+str_size+" "+str_MB);
		
		// remove the <br>
		str_book_title 		= str_book_title.replace("<br>", " ");
		str_book_description= str_book_description.replace("<br>", " ");
		
		TextView title_info = (TextView)findViewById(R.id.title);
		title_info.setText(str_book_title);
		
		
		TextView description_info = (TextView)findViewById(R.id.description);
		description_info.setText(str_book_description);		
		
		Button buy_button = (Button) findViewById(R.id.buy);
		// Example: 1.99 gives "1.99 " followed by the euro string; -1 gives the download label; 0
		// gives the free label.
		if (double_buy > 0)
		{
			buy_button.setText(Double.toString(double_buy) + " "+str_euro);
		}
		else if (double_buy < 0)
		{
			buy_button.setText(str_download);
		}
		else
		{
			buy_button.setText(str_gratis);
		}				
		
		// buy
		final double double_buy_final = double_buy;

		/*
		 * START DOWNLOAD!
		 */
		buy_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "Buy button pressed, create file: "+obj_cstatus.START_DOWNLOAD_FILE);
				// A priced book opens the billing flow and keeps the activity open, so
				// onActivityResult can still receive the result. Any other book creates the
				// START_DOWNLOAD_FILE marker and closes at once.
				Boolean bool_finish = true;
				// Start download
				if (double_buy_final > 0)
				{
					show_buy();
					bool_finish = false;
				}
				else
				{
					// create tmp_file that starts download
					obj_cstatus.create_empty_tmp_file(obj_cstatus.START_DOWNLOAD_FILE);
				}
				
				if (bool_finish)
				{
					finish();
				}
			}
		});			
				
		/*
		 * CANCEL ACTION
		 */
		Button cancel_button = (Button) findViewById(R.id.cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});			
		
		// cover image, scaled to fit
		ImageView book_cover = (ImageView)findViewById(R.id.big_cover);
		// The path is BOOKS_FOLDER/<book_name>/<thumbnail>. decodeFile returns null when the file
		// cannot be decoded, which leaves the ImageView without an image.
		String str_thumbnail_file_full_path = obj_cstatus.BOOKS_FOLDER+"/"+str_book_name+"/"+str_book_thumbnail;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// FIT_XY stretches the cover to the view's bounds without keeping its aspect ratio.
		book_cover.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap bitmap1 = BitmapFactory.decodeFile(str_thumbnail_file_full_path, options);
		book_cover.setImageBitmap(bitmap1);		
	       
	} 
	
	/**
	 * Unbind the billing service
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // The catch absorbs any exception thrown by unbindService, for example when the connection
	    // is not registered, so onDestroy always completes.
	    try {
	        if (mServiceConn != null) {
	            unbindService(mServiceConn);
	        }
	    } catch (Exception e) {
			Log.e(LOG_TAG, "Error: "+e.getMessage());			
		}
	}
	
	/**
	 * Creates a new DbAdapter on every call; callers pair each call with close_db.
	 */
	public void open_db()
	{
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
	}
	
	public void close_db()
	{
		// A failure to close is only logged, so callers continue their flow.
		try {
			mDbHelper.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR close DB: "+e.getMessage());
		} 				
	}
	
	
	/**
	 * Opens the purchase in the market
	 */
    public void show_buy() {

    	String str_book_name = str_book_name_used;

    	// load cstatus obj
		final UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, book_details.this);

		String str_purchase_id 		= "";
		// The billing SKU is looked up by book name through UtilsCstatus.
		str_purchase_id				= obj_cstatus.getPurchaseId(str_book_name);

		Log.d(LOG_TAG, "show_buy, Name: "+str_book_name+", ID: "+int_int_id_used+", purchase_id: "+str_purchase_id+", position: "+int_book_position);

		try {
			// Asks for billing API version 3 with item type "inapp". Any result other than 0 is
			// treated as unsupported and only shows a toast.
			int int_result = mService.isBillingSupported(3, getPackageName(), "inapp");
			Log.d(LOG_TAG, "show_buy, Name: "+str_book_name+", ID: "+int_int_id_used+", purchase_id: "+str_purchase_id+", position: "+int_book_position+" int_result:  "+int_result);
		
			// if billing is supported, otherwise inform
			if (int_result != 0)
			{
				Log.d(LOG_TAG, "RESULT KO!");
				//inform the user, billing not supported
				String str_cant_purchase_on_this_device = getString(R.string.cant_purchase_on_this_device);
				Toast.makeText(this, str_cant_purchase_on_this_device, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Log.d(LOG_TAG, "RESULT OK!");
				try {
					// open a unique string with the record info, with separator of fields (SepP)
					String str_record_info = str_book_name+"fieldsSepP"+int_book_position+"fieldsSepP"+int_int_id_used;
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),	str_purchase_id, "inapp", str_record_info);
					
					// A bundle without RESPONSE_CODE counts as 0.
					int response = getResponseCodeFromBundle(buyIntentBundle);

					Log.d(LOG_TAG, "show_buy, Name: "+str_book_name+", ID: "+int_int_id_used+", purchase_id: "+str_purchase_id+", position: "+int_book_position+" response:  "+response);
					
					// An already-owned item skips the billing screen: the purchase is reported
					// again, the download starts and the page closes. Every other response goes to
					// the branch that reads BUY_INTENT.
					if (response == RESULT_ITEM_ALREADY_OWNED)
					{
						//inform the user that I already bought the book
						String str_item_already_buyed = getString(R.string.item_already_buyed);
						Toast.makeText(this, str_item_already_buyed, Toast.LENGTH_SHORT).show();
						final String str_final_book_name = str_book_name;
						
						// The outer Runnable only delegates to task, so send_purchase_info runs
						// off the UI thread. Any exception it throws is discarded.
						new Thread(new Runnable() {						
				    		Runnable task = new Runnable() {
				    				public void run() {
				    					try {
											obj_cstatus.send_purchase_info(str_final_book_name);
										} catch (Exception e) {
										}
				    				}
				    		};

							@Override
							public void run() {
				    				task.run();
							}						
						}).start();					
						
						// start download
						StartBookDownload(str_book_name, int_book_position, int_int_id_used);
						// close buy page
						finish();
					}
					else
					{
						// Request code 1001 is the one onActivityResult matches. The three zeros
						// are the flags mask, the flag values and the extra flags.
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						startIntentSenderForResult(pendingIntent.getIntentSender(),
								1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
								Integer.valueOf(0));
					}
				} catch (RemoteException e1) {
					Log.e(LOG_TAG, "Erorr1: "+e1.getMessage());
				} catch (Exception e1) {
					Log.e(LOG_TAG, "Erorr2: "+e1.getMessage());
				} 
			}
		} catch (Exception e2) {
			Log.e(LOG_TAG, "ERROR isBillingSupported: "+e2.getMessage());
		} 
		
		
    }	
    
	/**
	 * Both Integer and Long values are narrowed to int, and a missing code counts as 0. Any other
	 * type throws, which the inner catch in show_buy logs.
	 */
	int getResponseCodeFromBundle(Bundle bundle) {
	    Object responseCode = bundle.get("RESPONSE_CODE");
	    if (responseCode == null) {
	        return 0;
	    } else if (responseCode instanceof Integer) {
	        return ((Integer) responseCode).intValue();
	    } else if (responseCode instanceof Long) {
	        return (int) ((Long) responseCode).longValue();
	    } else {
	        throw new RuntimeException("Unexpected type for bundle response code: " 
	                + responseCode.getClass().getName());
	    }
	}   
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(LOG_TAG, "onActivityResult, requestCode: "+requestCode+", resultCode: "+resultCode);
	    // Only the request code used by show_buy is handled; other results are just logged.
	    if (requestCode == 1001) {	    	
	    	Log.d(LOG_TAG, "onActivityResult"+"OK");
			DbAdapter mDbHelper2;
			mDbHelper2 = mDbHelper;
			final UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper2, book_details.this);
	    	

	        // The response code defaults to 0 when absent and is only used in log messages.
	        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	        String base64EncodedPublicKey;
	        // RSA public key, stored in pieces
	        base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY_PART_1";
	        String str_verify_purchase	= "";
	        str_verify_purchase	= 				"YOUR_BASE64_PUBLIC_KEY_PART_2";
			str_verify_purchase	= str_verify_purchase+	"YOUR_BASE64_PUBLIC_KEY_PART_3";
			str_verify_purchase	= str_verify_purchase+	"YOUR_BASE64_PUBLIC_KEY_PART_4";
	        // The public key is built by concatenating its parts in order 1, 2, 3, 4 before
	        // verification, so that order must be kept.
	        base64EncodedPublicKey = base64EncodedPublicKey+str_verify_purchase;
	        
	        // A failed check only logs the error; no download starts and the page stays open.
	        if (!Security.verifyPurchase(base64EncodedPublicKey, purchaseData, dataSignature)) {
		    	Log.e(LOG_TAG, "onActivityResult"+": Failed to parse purchase data, SIGNATURE ERROR: "+dataSignature+" resultCode: "+resultCode);		    	
	        }
	        else
	        {
	        	Log.d(LOG_TAG, "onActivityResult"+": SECURITY OK!");
		        // After a valid signature, any result other than RESULT_OK does nothing.
		        if (resultCode == RESULT_OK) {
		            try {
		                // productId is parsed only for the log. A JSONException here skips the
		                // whole download path.
		                JSONObject jo = new JSONObject(purchaseData);
		                String sku = jo.getString("productId");
		                Log.d(LOG_TAG, "onActivityResult"+": You have bought the "+ sku + ". Excellent choice, adventurer"+
		                		", resoponse code: "+responseCode+
		                		", purchaseData: "+purchaseData+
		                		", dataSignature: "+dataSignature);
		                
		                try 
		                {
		                	// The JSON is parsed again to read developerPayload, which carries the
		                	// string show_buy built.
		                	JSONObject record_info = new JSONObject(purchaseData);
		                    
		                	// retreive book_info, position and int_id of the book
		                	String str_developerPayload = record_info.getString("developerPayload");
		                	
		                	// A payload with fewer than three fields throws on the array index,
		                	// and the catch below only logs.
		                	String[] strTMP = str_developerPayload.split("fieldsSepP");
		                	
		                	String str_book_name 	= strTMP[0];
		                	String str_position 	= strTMP[1];
		                	String str_id 		 	= strTMP[2];
		                	
		                	// Non-digits are stripped before parsing. "12" stays 12, but a stored
		                	// -3 would parse as 3 because the minus sign is removed.
		                	int int_position = Integer.parseInt(str_position.replaceAll("[\\D]", ""));
		                	int int_id = Integer.parseInt(str_id.replaceAll("[\\D]", ""));    
		        			
		            		Log.d(LOG_TAG, "onActivityResult"+", str_book_name: "+str_book_name+" int_position: "+int_position+" int_id: "+int_id);			            				
		            		// The download starts before the background report and before finish
		            		// closes the page.
		            		StartBookDownload(str_book_name, int_position, int_id);	
		                	
		            		final String str_final_book_name = str_book_name;
		            		
		            		new Thread(new Runnable() {						
		        	    		Runnable task = new Runnable() {
		        	    				public void run() {
		        	    					try {
												obj_cstatus.send_purchase_info(str_final_book_name);
											} catch (Exception e) {
											}
		        	    				}
		        	    		};

								@Override
								public void run() {
		        	    				task.run();
								}						
		            		}).start();
		            		
		            		// close buy page
		            		finish();
		                	
		                } 
		                catch (Exception e1) {
		                	// A parse failure logs and leaves the page open, with no download.
		                	Log.e(LOG_TAG, "Error: "+e1.getMessage());			
						}
		            }
		            catch (JSONException e) {
		            	Log.e(LOG_TAG, "onActivityResult"+": Failed to parse purchase data, resoponse code: "+responseCode+
		            			", purchaseData: "+purchaseData+
		            			", dataSignature: "+dataSignature+" "+e.getMessage());
		            }
		        }

	        }	        
	    }       
	}  
    
    /**
     * Start download of the book and UI change
     * @param str_book_name
     * @param int_book_position
     * @param int_int_id_used
     */
    public void StartBookDownload(String str_book_name, int int_book_position, int int_int_id_used)
    {
		Context mContext = getBaseContext();
		UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, mContext);
    	
		Log.d(LOG_TAG, "Download1: "+str_book_name);

		// update book to purchased
		open_db(); 
		// The book is marked purchased in the database before the UI listener is told. The
		// database is opened and closed around this single update.
		mDbHelper.update_book_purchased(str_book_name);
		close_db();
		
		Log.d(LOG_TAG, "Download1: 10032 "+str_book_name+" "+int_book_position+" "+int_int_id_used);		
		// update UI, status 10032 starts the download
		updateBOOKUI(10032, str_book_name, int_book_position, int_int_id_used);

    }
    
	/**
	 * Static because it uses only the static listener. Its arguments are reordered into updateUI's
	 * order of status, 0, name, id, position, and any exception from the listener is logged.
	 */
	private static void updateBOOKUI(int int_status, String str_book_name,int int_book_position, int int_id2) {
		try {
			if (UI_UPDATE_BOOK!= null)
			{
				Log.d(LOG_TAG, "Download2: "+str_book_name);
        		UI_UPDATE_BOOK.updateUI(int_status, 0, str_book_name, int_id2, int_book_position);
			}
			else
			{
				Log.e(LOG_TAG, "Download2: UI_UPDATE_BOOK is null, book_name is: "+str_book_name);
			}
    		
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: "+e.getMessage());			
		}
	}

}
