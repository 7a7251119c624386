/*
 * Main activity that shows the book grid and drives download, purchase, deletion and sync for each
 * grid cell. Worker threads, the bound download service and outside callers that use updateUI
 * never change views directly. They post coded messages instead: handlerGridView runs
 * execute_cmd_from_grid_view, handlerProgress runs DisplayProgress, and handler runs
 * DisplayResult, all on the thread that created the activity. The download service is bound in
 * onCreate, and its DSInterface proxy lives in sdInterface until disconnection; a download starts
 * only when neither sync_thread nor the service reports work running. The database is reopened
 * around each query by open_db and closed by close_db. A book picked for purchase is saved in the
 * *_save fields, and onResume replays it as a download when a start marker file exists.
 */
package eu.jallara.eegguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Lint suppression for the anonymous Handler subclasses below, which keep a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak") 
public class Book extends Activity {

	/**
	 * Static grid shared by the handlers, updateUI and onResume, which fetch cell views from it by
	 * position; show_books reassigns it and gives it a new adapter on every call.
	 */
	public static GridView   gridview = null;
	/**
	 * Delegates each check to HttpsURLConnection's default verifier, so it accepts exactly the
	 * hosts the platform default accepts.
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
  	/**
  	 * Created in onCreate, then replaced by a new adapter every time open_db runs.
  	 */
  	public DbAdapter mDbHelper;
	public String LOG_TAG = "Book";
	/**
	 * Set to true by both stop-download buttons; no code in this class sets it back to false.
	 */
	public boolean bool_stop_download = false;
	private Context this_context = null;
	/**
	 * Holds the sync worker once sync() has run; while it is alive, downloads, item taps and long
	 * presses are refused.
	 */
	private Thread sync_thread = null;
 	/**
 	 * Id and grid position of the book the service last reported on, or the book whose download
 	 * was last started; show_default_view reads them to reload the book row and to fill its
 	 * re-download messages. Both stay -1 until the first report.
 	 */
 	private long long_running_id = -1;
 	private long long_running_position = -1;
	/**
	 * Set by a long press so that the item click Android may deliver afterwards is ignored once;
	 * onItemClick and show_books clear it.
	 */
	private boolean bool_tap_long_catched = false; 
	/**
	 * Passed to every new GridViewAdapter; onCreate sets it from the initial user status, and
	 * sync() forces it to true.
	 */
	private boolean bool_user_registered = true;
	/**
	 * Proxy to the bound download service; it is null until onServiceConnected runs and after
	 * onServiceDisconnected.
	 */
	private DSInterface sdInterface = null;
	/**
	 * Read from the "open_from_book" extra; any nonzero value stops onCreate from opening the
	 * register screen by itself.
	 */
	public int int_from_book_status = 0;
	/**
	 * Book last sent to the details screen (code 10123); onResume reads these four fields to
	 * rebuild the download request.
	 */
	int int_id_save = 0;
	int int_position_save = 0;
	double double_buy_save = 0;
	String str_book_name_save = "";
 	
	
    /**
     * Runs DisplayResult for sync results, the configuration-change refresh and the deletion-check
     * result (10035) posted from worker threads.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
        public void handleMessage(Message msgs){
       		DisplayResult(msgs);
        }

    };
    
    /**
     * Runs DisplayProgress for the progress and state messages that updateUI builds.
     */
    private Handler handlerProgress = new Handler(){
         public void handleMessage(Message msgs){
        	 DisplayProgress(msgs);
         }
        };
 
    
	/**
	 * Public because each GridViewAdapter receives it in show_books and posts cell commands to it.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handlerGridView = new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
        public void handleMessage(Message msgs){
    		execute_cmd_from_grid_view(msgs);
        }
	};

	/**
	 * Only logs the state and product of BillingHelper.latestPurchase, which must be non-null when
	 * this message arrives.
	 */
	public Handler mTransactionHandler = new Handler(){
		public void handleMessage(Message msg){
			Log.i(LOG_TAG, "Transaction complete");
			Log.i(LOG_TAG, "Transaction status: " + BillingHelper.latestPurchase.purchaseState);
			Log.i(LOG_TAG, "Item attempted purchase is: " + BillingHelper.latestPurchase.productId);
			if(BillingHelper.latestPurchase.isPurchased()){
				Log.d(LOG_TAG, "latestPurchase CALLED!");
			}
		}
	};
 
 	/**
 	 * Dispatches on msgs.arg1: 10029 opens registration, 10026 resets a cell after deletion, 10025
 	 * shows the deleting state, 10123 opens purchase details, and 10023 starts a purchase or
 	 * download. For every code except 10029 and 10123, msgs.obj must be the cell View. Any
 	 * exception, such as a null view, is caught and logged, and the command is dropped.
 	 */
 	public void execute_cmd_from_grid_view(Message msgs){
 		try{
  	 		String str_book_name;
 			int int_book_position;
  			UtilsCstatus obj_cstatus = new UtilsCstatus(Book.this);
 			View convertView = (View) msgs.obj;
  	 		// Final copy so the click listeners below can post the same cell view back.
  	 		View convertViewfinal = convertView;
 	 	 			 
	        Log.d(LOG_TAG, "EXECUTE COMMAND: " + msgs.arg1);
	
	        // register
	        if(msgs.arg1 == 10029){
	            show_register();
	        }
	        // bind data to view
	        if(msgs.arg1 == 10026){
				// Reset after deletion: progress, text and overlay are hidden, and the download
				// button posts 10023 with the same name, position and id. The 10026 message built
				// in delete_book_show_info has no "buy" key, so getDouble returns 0.0 and the
				// later tap takes the free download path.
				Bundle bundle = msgs.getData();
				str_book_name = bundle.getString("book_name");
				int_book_position = bundle.getInt("position");
				
				final int position = int_book_position;
				final String str_book_name_final = str_book_name;
				final int id = bundle.getInt("id");
				double buy = bundle.getDouble("buy");
				final double double_buy_final = buy;
	
				ProgressBar progress_bar        = (ProgressBar) convertView.findViewById(R.id.progress_id);
				ProgressBar progress_id_zip     = (ProgressBar) convertView.findViewById(R.id.progress_id_zip);
				progress_bar.setVisibility(View.GONE);
				progress_id_zip.setVisibility(View.GONE);
	 			progress_bar.setProgress(0);
				TextView download_info = (TextView) convertView.findViewById(R.id.download_info);
				download_info.setVisibility(View.GONE);
				download_info.setText("");
				View overlay           = convertView.findViewById(R.id.cover_overlay);
				overlay.setVisibility(View.GONE);
				
	 	 		Button update_available = (Button) convertView.findViewById(R.id.update_available);
		  	 	update_available.setVisibility(View.GONE);
		  	 	
		  	 	Button download_available = (Button) convertView.findViewById(R.id.download_available);
		 		download_available.setVisibility(View.VISIBLE);
		 		download_available.setOnClickListener(new View.OnClickListener() {
			 	    public void onClick(View v) {
			 	    	Message msgs = new Message();
			   			msgs.arg1 = 10023;
			   			msgs.obj = convertViewfinal;
						Bundle bundle = new Bundle();
						bundle.putString("book_name", str_book_name_final );
						bundle.putInt("position", position);
						bundle.putInt("id", id);
						bundle.putDouble("buy", double_buy_final);
						msgs.setData(bundle);
				   		handlerGridView.sendMessage(msgs);
	    	       }	
			  	});
		 		// Replaces the grid adapter, so every cell is rebuilt from the adapter after the
		 		// edits above.
		 		show_books();
	
			} 
			
			// unbind data from view
			if(msgs.arg1 == 10025){
				// Deleting state: the overlay and the "deleting" text are shown, and the progress
				// bars and both action buttons are hidden.
				ProgressBar progress_bar        = (ProgressBar) convertView.findViewById(R.id.progress_id);
				ProgressBar progress_id_zip     = (ProgressBar) convertView.findViewById(R.id.progress_id_zip);
				progress_bar.setVisibility(View.GONE);
				progress_id_zip.setVisibility(View.GONE);
 	 			progress_bar.setProgress(0);
				TextView download_info = (TextView) convertView.findViewById(R.id.download_info);
				download_info.setVisibility(View.VISIBLE);
				String str_preparing = getString(R.string.deleting);
				download_info.setText(str_preparing);
				View overlay           = convertView.findViewById(R.id.cover_overlay);
				overlay.setVisibility(View.VISIBLE);
				
	  	 		Button update_available = (Button) convertView.findViewById(R.id.update_available);
	  	 		update_available.setVisibility(View.GONE);
	  	 	
	  	 		Button download_available = (Button) convertView.findViewById(R.id.download_available);
				download_available.setVisibility(View.GONE);
			}
			
			// open book details for buying
			if(msgs.arg1 == 10123){
				// The selection is stored in fields before book_details starts, because onResume
				// uses these fields to start the download after the user returns.
				Bundle bundle = msgs.getData();
				int id = bundle.getInt("id");
				str_book_name = bundle.getString("book_name");
				int book_position = bundle.getInt("position");
				double buy = bundle.getDouble("buy");
				
				this.int_id_save = id;
				this.int_position_save = book_position;
				this.double_buy_save = buy;
				this.str_book_name_save = str_book_name;
				    
				Intent i = new Intent(this,book_details.class);
				i.putExtra("book_id", id);
				i.putExtra("book_position", int_position_save);
				startActivity(i);
				
			}
				
			// download book
			if(msgs.arg1 == 10023){
				// Download request; msgs.obj is the cell whose widgets switch to the progress
				// state.
				Bundle bundle = msgs.getData();
				str_book_name = bundle.getString("book_name");
				int_book_position = bundle.getInt("position");
				int id = bundle.getInt("id");
				double buy = bundle.getDouble("buy");
				
				// A positive price goes to billing; zero or negative skips billing. updateUI's
				// 10032 path sends buy = -10.1, so a book that has just been purchased reaches the
				// download branch directly.
				if(buy > 0){
					// The store product id is looked up from the book name.
					String str_purchase_id = obj_cstatus.getPurchaseId(str_book_name);
					if (BillingHelper.isBillingSupported()) {
						Log.d(LOG_TAG, "BillingSupported, PurchaseID: " + str_purchase_id);
						BillingHelper.requestPurchase(this_context, str_purchase_id, str_book_name, int_book_position, id);
					} else {
						Log.d(LOG_TAG, "BillingNOTSupported, PurchaseID: " + str_purchase_id);
						String str_cant_purchase_on_this_device = getString(R.string.cant_purchase_on_this_device);
	 					Toast.makeText(Book.this, str_cant_purchase_on_this_device, Toast.LENGTH_SHORT).show();
					}

				}else{
				 	// Two guards against a second job: a live sync thread, or the service
				 	// reporting a running download. While sdInterface is null, neither branch runs
				 	// and the tap has no effect.
				 	if(sync_thread != null && sync_thread.isAlive()){
						String str_another_download_running = getString(R.string.another_download_running);
			 			Toast.makeText(Book.this, str_another_download_running, Toast.LENGTH_SHORT).show();
			 			
					}else if(sdInterface != null){
						if(sdInterface.download_thread_is_working_Interface() == true){
							String str_another_download_running = getString(R.string.another_download_running);
					 		Toast.makeText(Book.this, str_another_download_running, Toast.LENGTH_SHORT).show();
						}else{	
							// The bundle's id and position are recorded before they are recomputed
							// below; show_default_view later reads these fields.
							this.long_running_id =id;
							this.long_running_position =int_book_position;	
							
							// Position and id sent to the service come from where this cell view
							// sits in the grid, not from the bundle. For example, a view at
							// position 3 sends getItemIdAtPosition(3).
							int_book_position = gridview.getPositionForView(convertViewfinal);
							id = (int) gridview.getItemIdAtPosition(int_book_position);
							sdInterface.download_Interface(str_book_name, int_book_position, id);
					   		Log.d(LOG_TAG, "preparing Position: " + int_book_position + " id: " + id + " str_book_name: " + str_book_name);
					    	
					 		// Progress state: the bar starts at 0, "preparing" text and the
					 		// overlay are shown, both action buttons are hidden, and the stop icon
					 		// appears.
					 		ProgressBar progress_bar        = (ProgressBar) convertView.findViewById(R.id.progress_id);
					 		ProgressBar progress_id_zip     = (ProgressBar) convertView.findViewById(R.id.progress_id_zip);
					 		progress_bar.setVisibility(View.VISIBLE);
					 		progress_id_zip.setVisibility(View.GONE);
					 		progress_bar.setProgress(0);
					 		TextView download_info = (TextView) convertView.findViewById(R.id.download_info);
					 		download_info.setVisibility(View.VISIBLE);
					 		String str_preparing = getString(R.string.preparing);
					 		download_info.setText(str_preparing);
					 		View overlay           = convertView.findViewById(R.id.cover_overlay);
					 		overlay.setVisibility(View.VISIBLE);
					 		
				  	 		Button update_available = (Button) convertView.findViewById(R.id.update_available);
						  	update_available.setVisibility(View.GONE);
						  	 			
						  	Button download_available = (Button) convertView.findViewById(R.id.download_available);
						  	download_available.setVisibility(View.GONE);
					 		
					 		ImageView stop_download = (ImageView) convertView.findViewById(R.id.stop_download);
					 		stop_download.setVisibility(View.VISIBLE);
					 		// Sets the stop flag and asks the service to stop; any exception from
					 		// the remote call is swallowed.
					 		stop_download.setOnClickListener(new View.OnClickListener() {
						 			public void onClick(View v) {
							 			try{
												bool_stop_download = true;
												if(sdInterface != null){
													sdInterface.stop_download_Interface();
												}
								 		}catch (Exception e){
								 		}
							 	}						
					 		});
						}
					}
				}
			}
 		}catch (Exception e){
 		 			Log.e(LOG_TAG,"Error execute: "+ e.getMessage());
 		}
 		
 	}
 	  

	/**
	 * Only logs the returned "book_name" extra; the request and result codes are not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		String str_book_name = data.getStringExtra("book_name");
		Log.d(LOG_TAG, "Book_name: " + str_book_name);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		 return super.onKeyDown(keyCode, event);
	}

    /**
     * When BOOKS_FOLDER_TMP exists, this starts billing, binds the download service, creates the
     * book folders, chooses the register or sync button, fills the grid, and looks for an unzip
     * left running. Otherwise it only creates the folders and opens the carousel with status
     * 10036.
     */
    public void onCreate(Bundle savedInstanceState){

  	   	  super.onCreate(savedInstanceState);
  	   	  this_context = this;
          setContentView(R.layout.main);  
          UtilsCstatus obj_cstatus_ = new UtilsCstatus(this_context);
          if(obj_cstatus_.dir_exists(obj_cstatus_.BOOKS_FOLDER_TMP)){
              Bundle extras = getIntent().getExtras();

	          try {
	        	  // getInt returns 0 when the key is missing, and a missing extras bundle also
	        	  // gives 0.
	        	  int_from_book_status = extras != null ? extras.getInt("open_from_book") : 0;
	          }catch(Exception eE){
	        	  Log.e(LOG_TAG, "Error: " + eE.getMessage());
	          }
        
		      // Starts the billing service and hands this activity to BillingHelper, book_details
		      // and, after binding, SDownloadBook through setUpdateListenerDownload.
		      Intent svc_billing_service = new Intent(this_context, BillingService.class);
		      startService(svc_billing_service);
		      BillingHelper.setUpdateListenerDownload(this);
		      book_details.setUpdateListenerDownload(this);
		      
		      Intent svc = new Intent(this, SDownloadBook.class);
		      // Binding goes through the application context, and the result only decides which
		      // message is logged; sdInterface is filled later, in onServiceConnected.
		      if(getApplicationContext().bindService(svc, mConnection, Context.BIND_AUTO_CREATE)){
		    	  Log.d(LOG_TAG, "INTERFACE bindService TRUE");
		      }else{
		    	  Log.d(LOG_TAG, "INTERFACE bindService FALSE");
		      }
		      SDownloadBook.setUpdateListenerDownload(this);
  
	          // A DbAdapter must exist before UtilsCstatus receives it on the next line.
	          mDbHelper = new DbAdapter(this);
    		
	          UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
       		  obj_cstatus.create_books_folders();
		      
       		 // Per the comment below, 10012 or 10027 means the user is not registered; any other
       		 // status counts as registered.
       		 int int_create_status = obj_cstatus.check_user_initial_status();
       		 // user not registered or key file missing
             if(	int_create_status == 10012||
            	int_create_status == 10027){
            	
                // Unregistered: the sync button is hidden, and the register button is relabelled
                // and opens registration.
                bool_user_registered = false;
	            // The sync button is hidden.
	            Button   register = (Button)findViewById(R.id.register);
	            Button   sync    = (Button)findViewById(R.id.sync);
	            sync.setVisibility(View.GONE);
	        	String str_register = getString(R.string.btn_register);
	        	register.setText(str_register);
	        	int int_status = 0;
	        	try{
		        	if(extras != null){
		            	int_status = extras.getInt("int_status");
		            }

		        	// Registration opens by itself only when the "int_status" extra is not 10024
		        	// and the activity was not opened with a nonzero "open_from_book".
		        	// show_register also finishes this activity.
		        	if(int_status != 10024 && int_from_book_status == 0){
		        		show_register();
		        	}
	        		
	        	}catch(Exception e1){
	        		
	        		Log.e(LOG_TAG,"ErroronCreate: " + e1.getMessage());
	        	}
	        	
	        	register.setOnClickListener(new View.OnClickListener() {
 	        		public void onClick(View v) {
	        			show_register();	
	        		}						
	    		});
	        	
             }else{
	            // Registered: the register button is hidden and the sync button starts sync().
	            bool_user_registered = true;
	            Button   sync    = (Button)findViewById(R.id.sync);
	            Button   register = (Button)findViewById(R.id.register);
	            register.setVisibility(View.GONE);
	  			sync.setOnClickListener(new View.OnClickListener() {
 		        		public void onClick(View v) {
		        			sync();	
		        		}						
		    	});
             }
          	
	          // The info button opens the carousel with status 10037; the carousel that onCreate
	          // opens itself uses 10036.
	          int int_OPEN_CAROUSEL_FOR_NEXT_TIMES = 10037;
	          Button info_button = (Button)findViewById(R.id.info_button);
	          info_button.setVisibility(View.VISIBLE);
	          info_button.setOnClickListener(new View.OnClickListener() {
	        	  public void onClick(View v) {
	        		  show_carousel(int_OPEN_CAROUSEL_FOR_NEXT_TIMES);	
	        	  }						
	    	  });
	    
	    // show the books aka display the content
	    show_books();
	    
	    // Scans the fetchBooks rows in order and counts the rows before the first one whose
	    // book_unzip_running is "yes". For example, values no, no, yes give int_position 2. The
	    // scan stops at that row, so its book_name is the one kept.
	    open_db();
	    boolean bool_auto_unzip_found = false;
	    String str_unzip_runned = "";
	    String str_book_managed_by_cstatus_by_autounzip = "";
	    int int_position = 0;
	    Cursor record = mDbHelper.fetchBooks();
		while (record.moveToNext()) {
			str_unzip_runned = record.getString(record.getColumnIndexOrThrow("book_unzip_running"));
	    	str_book_managed_by_cstatus_by_autounzip = record.getString(record.getColumnIndexOrThrow("book_name"));
 			if(str_unzip_runned.compareTo("yes") == 0){
 				bool_auto_unzip_found = true;
 				break;
 			}
 			int_position += 1;
			
		}
		record.close();				
		close_db();
	    if(bool_auto_unzip_found == true){
	    	
	    	final int final_position = int_position;
	    	// The cast requires the adapter's getItem to return the cell View for this position.
	    	View convertView = (View)gridview.getItemAtPosition(final_position);
			Message msgs = new Message();
			msgs.arg1 = final_position;
			msgs.obj = convertView;
			Bundle bundle = new Bundle();
			bundle.putString("book_name", str_book_managed_by_cstatus_by_autounzip);
			msgs.setData(bundle);
			// The cell, its position (as arg1) and the book name are posted to handlerAutoUnzip
			// one second later.
			handlerAutoUnzip.sendMessageDelayed(msgs, 1000);
	    }
 
    }else{
    	// Without the temp folder, only the folders are created, then the carousel opens;
    	// services, the database and the grid are not set up here.
    	obj_cstatus_.create_books_folders();
   		show_carousel(10036);
    }

}
    
    /**
     * Receives the delayed auto-unzip message that onCreate posts.
     */
    private Handler handlerAutoUnzip = new Handler(){
        public void handleMessage(Message msgs){
        }
    };
		
	
    //*****************************************************************************************************************************************************
	// SHOW & REFRESH GRIDVIEW
    //*****************************************************************************************************************************************************
    private void DisplayResult(Message msgs){
        // book details for deletion received
     	if(msgs.arg1==10035){
        	    // Result of the server check from pop_up_info_about_deleted_item; it is passed on
        	    // to open the confirmation dialog.
        	    View v = (View) msgs.obj;
        		Bundle bundle = msgs.getData();
        		int id = bundle.getInt("id");
        		int position = bundle.getInt("position");
        		int check_status = bundle.getInt("check_status");
        		String str_book_name = bundle.getString("book_name");
        		delete_book_with_confirm(id,position,v, str_book_name, check_status);
        	}else{
	            // Any other code (sync results 10001, 10002 and 10003, or the configuration-change
	            // 10001) reloads the grid and hides the sync overlay that sync() showed.
	            show_books();
	    		RelativeLayout progressbar = (RelativeLayout)this.findViewById(R.id.sync_progress);
	    		progressbar.setVisibility(View.GONE);
				
        	}
        	 
     }

	/**
	 * 10003 shows a toast that the internet is not reachable, and 10009 restores the cell's idle
	 * look. Any other arg1 is a progress report: for example, a 10030 report of 45 arrives with
	 * arg1 45, so the bar is set to 45 with the "part" text. Exceptions are logged.
	 */
	public void DisplayProgress(Message msgs){
      	try{ 
	    	View convertView = (View) msgs.obj;
	    	
	        if (msgs.arg1 == 10003){
				String str_internet_not_reachable = getString(R.string.internet_not_reachable);
				Toast.makeText(this, str_internet_not_reachable, Toast.LENGTH_SHORT).show();

	    	}else if (msgs.arg1 == 10009){
	    	 	        // Rebuilds the idle cell from the book row stored under long_running_id.
	    	 	        show_default_view(convertView);
	    	}else{
			    Bundle bundle = msgs.getData();
	            // The key "progres" must match the key that updateUI writes.
	            long long_progress = bundle.getLong("progres");
	            String str_part = bundle.getString("part");
	           
	            update_progress(convertView, (int)long_progress,str_part);
	    	}
	    
        }catch (Exception e){
      		Log.e(LOG_TAG,"ErrorDP: " + e.getMessage());
        }
 	}  
 	
 	
    /**
     * Each call installs a new adapter, clears the long-press flag, and registers the long-press
     * and click listeners again.
     */
    private void show_books(){
    	   	
	   	gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new GridViewAdapter(this, handlerGridView, bool_user_registered));
        bool_tap_long_catched = false;
 	    handle_long_press();
    
       	gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    		int int_book_position = position;
		    	    // A click that follows a long press is swallowed once and clears the flag.
		    	    if(bool_tap_long_catched == false){
		    				
				    	String str_book_name = "";
				    	String str_book_type = "";
				    	open_db();
					    UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);

				    	// Looks the book up by adapter id; when no row exists, the name and type
				    	// stay empty and the tap opens nothing.
				    	Cursor record = mDbHelper.fetchBookId(id);
				 		if (record.moveToNext()) {
 				 			str_book_name = record.getString(record.getColumnIndexOrThrow("book_name"));
				 			str_book_type = record.getString(record.getColumnIndexOrThrow("book_type"));
						}
						record.close();			 

				    	close_db();
				    	// A name listed in arr_local_books is treated as "1_localbook", whatever
				    	// its stored type.
				    	for (int i = 0; i < obj_cstatus.arr_local_books.length; i++){
							if(str_book_name.compareTo( obj_cstatus.arr_local_books[i] ) == 0){
								str_book_type =  "1_localbook";
							}
						}
				    	
				    	// Only downloaded, changed-part and local books open; other types, such as
				    	// "4_online_available", ignore the tap.
				    	if(	str_book_type.compareTo( "3_downloaded") == 0 || 
				    		str_book_type.compareTo( "2_downloaded_part_changed") == 0 ||
				    		str_book_type.compareTo( "1_localbook") == 0 ){
				    		
				 			Log.d(LOG_TAG, "open_book ID: " + id + " str_book_name: " + str_book_name + " BOOK TYPE: " + str_book_type);
	 	    			// Opening is refused while a sync thread is alive.
	 	    			if(sync_thread != null && sync_thread.isAlive()){
					 			String str_another_download_running = getString(R.string.another_download_running);
								Toast.makeText(Book.this, str_another_download_running, Toast.LENGTH_SHORT).show();
					    		Log.d(LOG_TAG, "download_book ID: preparing Position: " + int_book_position + " THREAD RUNNING return");

								return;		
							}
					   		    	
				     		open_book((int) id);
				    	}

		    		}else{
		    			bool_tap_long_catched = false;
		    		}
        	        
		    }
        });
    	 
    } 
    
    /**
     * Shows a blocking progress dialog, asks the server on a worker thread whether the book can be
     * deleted, and posts the answer as 10035 to handler, which calls delete_book_with_confirm on
     * the activity's thread.
     */
    public void pop_up_info_about_deleted_item(final int int_item_id, final int int_position,  final View convert_view, final String str_book_name){

    	String str_checking_delete = "";
    	try{
    		str_checking_delete = getString(R.string.checking_delete);
    	}catch (Exception e1){}
    	
    	final String str_book_name_final = str_book_name;
    	final int item_position_final = int_position;
    	final int item_id_final = int_item_id;
    	final View convert_view_final = convert_view;
    	final ProgressDialog dialog = ProgressDialog.show(Book.this, "",
    			str_checking_delete, true);

    	new Thread(new Runnable() {   
            public void run() {
	        	try{
	               	 UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
	              	 // Network call made off the activity's thread; its status (for example 10003
	              	 // or 10034) travels in the bundle as "check_status".
	              	 int int_check_status = obj_cstatus.ask_info_about_book_for_deletion(str_book_name_final);
	              	 dialog.dismiss();
		    	 	 Message msgs = new Message();
		    		 msgs.arg1 = 10035;
		    		 msgs.obj = convert_view_final;
		    		 Bundle bundle = new Bundle();
		    		 bundle.putString("book_name", str_book_name_final);
		    		 bundle.putInt("position", item_position_final);
			    	 bundle.putInt("id", item_id_final);
			    	 bundle.putInt("check_status", int_check_status);
		    		 msgs.setData(bundle);
                	 handler.sendMessage(msgs);
		    	 }catch (Exception e){
		 			Log.e(LOG_TAG,"CATCH ERROR2: "+ e.getMessage());
		 		 }
		 			
		     }        
		}).start();
    	
    }
    
    /**
     * Status 10003 only shows the online-only toast. Status 10034 uses the normal confirmation
     * text, and any other status uses the missing-on-server text. The hard-coded English defaults
     * stay if a resource lookup throws.
     */
    public void delete_book_with_confirm(final int int_item_id, final int int_position, final View convert_view, final String str_book_name, final int int_check_status){
    	Log.d(LOG_TAG, "delete_file_confirm START");
    	
    	// communication error
      	if( int_check_status == 10003 ){
			String str_deletion_is_posible_only_online = getString(R.string.deletion_is_posible_only_online);
		    Toast.makeText(this, str_deletion_is_posible_only_online, Toast.LENGTH_SHORT).show();
    	}else{

	    		final int int_item_id_final = int_item_id;
		    	final int int_position_final = int_position;
		    	final View convert_view_final = convert_view;
		    	final String str_book_name_final = str_book_name;
		    	final int int_check_status_final = int_check_status;
		    	String str_confirm_delete = "Delete?";
		    	String str_yes = "yes";
		    	String str_no = "no";
	    	try{
	    		if( int_check_status == 10034 ){
	    			str_confirm_delete = getString(R.string.confirm_delete);
	    		}else{
	    			str_confirm_delete = getString(R.string.confirm_delete_missing_book_on_server);
	    		}
	    		// The name is inserted only where the resource text contains the literal "BOOK
	    		// TITLE" in double quotes.
	    		str_confirm_delete = str_confirm_delete.replace("\"BOOK TITLE\"", str_book_name_final);
	    		str_yes = getString(R.string.yes);
		    	str_no = getString(R.string.no);
	    	}catch(Exception e){
	    		Log.e(LOG_TAG, "Error delete_file: " + e.getMessage());
	    	}
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog is not cancelable, so only the yes or no buttons close it.
			builder.setMessage(str_confirm_delete )
			     .setCancelable(false)
			     .setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
			    	 public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
			    		 delete_book_show_info(int_item_id_final, int_position_final, convert_view_final, str_book_name_final, int_check_status_final);
			          }
			     })
			     .setNegativeButton(str_no, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
			                dialog.cancel();
			          }
			     });
			AlertDialog alert = builder.create();
			alert.show();
    	}
			
    }
   
    
    /**
     * On a worker thread, posts 10025 so the cell shows "deleting", runs delete_book, then posts
     * 10026 to reset the cell and reload the grid. The order keeps the deleting state on screen
     * for as long as the deletion takes.
     */
    void delete_book_show_info(final int item_id, final int int_position, final View convert_view, final String str_book_name, final int int_check_status){
    	try{ 
    		Log.d(LOG_TAG, "Book Deleted");
	    	final int item_position = int_position;
	    	final int int_check_status_final = int_check_status;
	    	final View convert_view_final = convert_view;
	    	final String str_book_name_final = str_book_name;
           	final int item_id_final = item_id;
	    	new Thread(new Runnable() {   
	             public void run() {
	            	 UtilsCstatus objCstatus = new UtilsCstatus(mDbHelper, this_context);
		    	 	 Message msgs_ = new Message();
		    		 msgs_.arg1 = 10025;
		    		 msgs_.obj = convert_view_final;
		    		 Bundle bundle_ = new Bundle();
		    		 bundle_.putString("book_name", str_book_name_final);
		    		 bundle_.putInt("position", item_position);
			    	 bundle_.putInt("id", item_id_final);
		    		 msgs_.setData(bundle_);
               	 	 handlerGridView.sendMessage(msgs_);

	            	 // Deletion runs between the two UI messages; no exception handling surrounds
	            	 // the code inside this thread.
	            	 objCstatus.delete_book(item_id_final,int_check_status_final);
		    	 	 Message msgs = new Message();
		    		 msgs.arg1 = 10026;
		    		 msgs.obj = convert_view_final;
		    		 Bundle bundle = new Bundle();
		    		 bundle.putString("book_name", str_book_name_final);
		    		 bundle.putInt("position", item_position);
			    	 bundle.putInt("id", item_id_final);
		    		 msgs.setData(bundle);
                	 handlerGridView.sendMessage(msgs);
		     }        
		     }).start();
    	}catch (Exception e){
 			Log.e(LOG_TAG,"Error on book deletion: "+ e.getMessage());
     	}
    }

    /**
     * Long presses are ignored while a sync runs. Otherwise the flag is set, and only books of
     * type "3_downloaded" start the deletion check.
     */
    private void handle_long_press(){
	    
	    gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id){
	        		Log.d(LOG_TAG, "TAP LONG");

 	    			try{
		    			if(sync_thread != null && sync_thread.isAlive()){
							return false;
		    			}
	 	    			
		    		}catch (Exception e){
		    			Log.e(LOG_TAG,"Error: on download thread: "+ e.getMessage());
		    		}
	    			bool_tap_long_catched = true;
		        		
				    String str_book_name = "";
				    String str_book_type = "";
				    open_db();
				    Cursor record = mDbHelper.fetchBookId(id);
				 	if (record.moveToNext()) {
				 		str_book_name = record.getString(record.getColumnIndexOrThrow("book_name"));
				 		str_book_type = record.getString(record.getColumnIndexOrThrow("book_type"));
					}
					record.close();			 

				    close_db();

				    if( str_book_type.compareTo( "3_downloaded") == 0){
						pop_up_info_about_deleted_item((int)id,position,v, str_book_name);
	 				}
	 				// Returning false leaves the event unconsumed, so an item click can still
	 				// follow; bool_tap_long_catched makes onItemClick skip it.
	 				return false;
	            }
	    	});
    }
    
    /**
     * When the START_DOWNLOAD_FILE marker exists, this deletes it and replays the saved selection
     * as a 10023 download request.
     */
    @Override
    protected void onResume(){
    	Log.d(LOG_TAG, "onResume called");
    	super.onResume();
		UtilsCstatus obj_cstatus = new UtilsCstatus(this_context);
    	if(obj_cstatus.file_exists(obj_cstatus.START_DOWNLOAD_FILE)){
    		Log.d(LOG_TAG, "Start The Download: Position: " + int_position_save);
          	// The marker is deleted before the request is posted, so each marker triggers one
          	// replay.
          	obj_cstatus.delete_file(obj_cstatus.START_DOWNLOAD_FILE);
    		// The cell is fetched from the static grid by the saved position; a null view is
    		// logged.
    		View convertView = (View)gridview.getItemAtPosition(int_position_save);
		 	if(convertView == null){
			 	Log.e(LOG_TAG,"updateUI convertView NULL, position: "+ int_position_save);
		 	}	
  			Message msgs = new Message();
  			msgs.obj = convertView;
  			msgs.arg1 = 10023;
	    	Bundle bundle = new Bundle();
	    	bundle.putString("book_name", str_book_name_save);
	    	bundle.putInt("position", int_position_save);
	    	bundle.putInt("id", int_id_save);
	    	bundle.putDouble("buy", double_buy_save);
	    	msgs.setData(bundle);
        	handlerGridView.sendMessage(msgs);		    	
    	}else{
    		Log.d(LOG_TAG, "Not Start The Download!");
    	}


    }
    	
    
    /**
     * Posts 10001 to handler, whose DisplayResult then rebuilds the grid and hides the sync
     * overlay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
        
   		 Message msgs = new Message();
      	 msgs.arg1 = 10001;
      	 handler.sendMessage(msgs);
	}
    
    
    /**
     * Sums book_size over the rows from fetchBookPartsDownloaded. For example, parts of 1000 and
     * 2500 give 3500, and no rows give 0.
     */
    int GetAlreadyDownloadedPartSizes(String str_final_book_name, long id ){
    	
    	int int_already_downloaded_sizes = 0;
		open_db();
		Cursor record = mDbHelper.fetchBookPartsDownloaded(str_final_book_name);
		while (record.moveToNext()) {
			long book_size       = record.getInt(record.getColumnIndexOrThrow("book_size"));
	   		int_already_downloaded_sizes = (int) (int_already_downloaded_sizes + book_size);
		}
		record.close();
		close_db();
		return int_already_downloaded_sizes;
	
    }

    /**
     * Keeps sdInterface in step with the service binding.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
    	    
    	public void onServiceConnected(ComponentName className, IBinder service){
    		Log.d(LOG_TAG, "INTERFACE: SDownloadIBook CONNECTED");
    		// Wraps the binder in the DSInterface proxy used for the download calls.
    		sdInterface = DSInterface.Stub.asInterface(service);
    	}

    	public void onServiceDisconnected(ComponentName className){
    		Log.d(LOG_TAG, "INTERFACE: SDownloadIBook DISCONNECTED");
    		sdInterface = null;
    	}

	};
	
	
	
    /**
     * Finishing after starting Register removes this activity from the back stack.
     */
    void show_register(){
    	Intent i = new Intent(this,Register.class);
		startActivity(i);
		
		finish();
    }
    
    /**
     * The status travels to the carousel as "open_from_book".
     */
    void show_carousel(int int_status){
    	Intent i = new Intent(this,Carousel.class);
    	i.putExtra("open_from_book", int_status);
		startActivity(i);
    }

    /**
     * Opens the reader with the book id as "book_id".
     */
    void open_book(int id){
	    Intent i = new Intent(this,OpenBook.class);
	    i.putExtra("book_id", id);
		startActivity(i);
    
    }

    /**
     * A progress value of 10010 marks the unzip phase: the indeterminate zip bar is shown and the
     * stop icon is hidden. Any other value shows the normal bar and a working stop icon. Text,
     * overlay and hidden buttons are then set the same way in both cases.
     */
    void update_progress(View convertView, int int_progress, String str_text){
    	
 		ProgressBar progress_bar        = (ProgressBar) convertView.findViewById(R.id.progress_id);
		ProgressBar progress_id_zip     = (ProgressBar) convertView.findViewById(R.id.progress_id_zip);
		// unzipping progress
    	if(int_progress == 10010){
	    	progress_bar.setVisibility(View.GONE);
	    	progress_id_zip.setVisibility(View.VISIBLE);
	    	 
	    	ImageView stop_download = (ImageView) convertView.findViewById(R.id.stop_download);
	    	stop_download.setVisibility(View.GONE);
    	
    	}else{
    		
    		progress_bar.setVisibility(View.VISIBLE);
	    	progress_id_zip.setVisibility(View.GONE);
	       	ImageView stop_download = (ImageView) convertView.findViewById(R.id.stop_download);
	       	stop_download.setVisibility(View.VISIBLE);
 	    	// Same stop action as the one installed in execute_cmd_from_grid_view: set the flag
 	    	// and ask the service to stop.
 	    	stop_download.setOnClickListener(new View.OnClickListener() {
		 			public void onClick(View v) {
		 		
			 			try{
								bool_stop_download = true;
								if(sdInterface != null){
									sdInterface.stop_download_Interface();
								}
				 		}catch (Exception e){
				 		}
		 			}						
			});
    	}
    	
 		// Applied in both modes; in unzip mode the bar is hidden, so the value does not show.
 		progress_bar.setProgress(int_progress);
 		
 		TextView download_info = (TextView) convertView.findViewById(R.id.download_info);
 		download_info.setVisibility(View.VISIBLE);
 		download_info.setText(str_text);
 		View overlay           = convertView.findViewById(R.id.cover_overlay);
 		overlay.setVisibility(View.VISIBLE);
 		
		Button update_available = (Button) convertView.findViewById(R.id.update_available);
  		update_available.setVisibility(View.GONE);
  		Button download_available = (Button) convertView.findViewById(R.id.download_available);
 		download_available.setVisibility(View.GONE);
 		// The free-book button is hidden too, so no download button remains visible while work
 		// runs.
 		Button custom_margin_btn = (Button) convertView.findViewById(R.id.round_btn);
 		custom_margin_btn.setVisibility(View.GONE);

    }

    /**
     * Returns the cell to idle by hiding all progress widgets, then reloads the book under
     * long_running_id. The update button appears only for "2_downloaded_part_changed". A download
     * button appears only for "4_online_available": round_btn labelled gratis when the price is 0,
     * download_available otherwise.
     */
    void show_default_view(View convertView){
		
 		ProgressBar progress_bar        = (ProgressBar) convertView.findViewById(R.id.progress_id);
		ProgressBar progress_id_zip     = (ProgressBar) convertView.findViewById(R.id.progress_id_zip);
		progress_bar.setVisibility(View.GONE);
		progress_id_zip.setVisibility(View.GONE);
 		TextView download_info = (TextView) convertView.findViewById(R.id.download_info);
 		download_info.setVisibility(View.GONE);
 		View overlay           = convertView.findViewById(R.id.cover_overlay);
 		overlay.setVisibility(View.GONE);
	 	ImageView stop_download = (ImageView) convertView.findViewById(R.id.stop_download);
	 	stop_download.setVisibility(View.GONE);
 		
		String str_book_type = "";
		String str_book_name = "";
    	double double_buy = 0;
		
    	// The row comes from long_running_id, not from this cell; the cell is assumed to belong to
    	// the book last reported.
    	open_db();
    	Cursor record = mDbHelper.fetchBookId(long_running_id);
    	if (record.moveToNext()) {
			str_book_name = record.getString(record.getColumnIndexOrThrow("book_name"));
 			str_book_type = record.getString(record.getColumnIndexOrThrow("book_type"));
			double_buy  = record.getDouble(record.getColumnIndexOrThrow("buy"));
		}
		record.close();			 	
    	close_db();
	
 		View converViewfinal = convertView;
 		final String str_book_name_final = str_book_name;
 		final double double_buy_final = double_buy;
  		// Changed-part books get an update button that requests a new download of the same book.
  		Button update_available = (Button) convertView.findViewById(R.id.update_available);
  		if( str_book_type.compareTo( "2_downloaded_part_changed" ) == 0 ){
  			update_available.setVisibility(View.VISIBLE);
  			update_available.setOnClickListener(new View.OnClickListener() {
 		 			public void onClick(View v) {
			  			Message msgs = new Message();
						msgs.arg1 = 10023;
						msgs.obj = converViewfinal;
						Bundle bundle = new Bundle();
						bundle.putString("book_name", str_book_name_final);
						// The positions and ids in the listeners come from the long_running
						// fields, cast from long to int, as they are when the button is tapped.
						bundle.putInt("position", (int)long_running_position);
						bundle.putInt("id", (int)long_running_id);
						bundle.putDouble("buy", double_buy_final);
						msgs.setData(bundle);
			   			handlerGridView.sendMessage(msgs);
 		 			}						
				});
	 		}else{
  	 			update_available.setVisibility(View.GONE);
 	 		}						
				
  		Button download_available = null;
      		Log.d(LOG_TAG, "BUY VALUE: " + double_buy_final);
      		// Exact comparison with 0 chooses the free button; the literal "Gratis" stays if the
      		// resource lookup throws.
      		if( double_buy_final == 0){
      			 String str_gratis = "Gratis";
 		    	 try {
 		    		 str_gratis = getString(R.string.gratis);
 		    	 }catch (Exception e1){}
  	   			download_available = (Button) convertView.findViewById(R.id.round_btn);
      			download_available.setText(str_gratis);
      		}else{
 		    	 download_available = (Button) convertView.findViewById(R.id.download_available);
      		}
       
  		// Online-only books get the chosen download button; for every other type it is hidden.
  		if( str_book_type.compareTo( "4_online_available") == 0 ){
  			download_available.setVisibility(View.VISIBLE);
 			download_available.setOnClickListener(new View.OnClickListener() {
 		 			public void onClick(View v) {
			  			Message msgs = new Message();
						msgs.arg1 = 10023;
						msgs.obj = converViewfinal;
						Bundle bundle = new Bundle();
						bundle.putString("book_name", str_book_name_final);
						bundle.putInt("position", (int)long_running_position);
						bundle.putInt("id", (int)long_running_id);
						bundle.putDouble("buy", double_buy_final);
						msgs.setData(bundle);
			   			handlerGridView.sendMessage(msgs);
 		 			}						
				});
	 		}else{
  	 			download_available.setVisibility(View.GONE);
 	 		}	  			

    }
    /**
     * Refuses to run while the service reports a download. Otherwise it shows the sync overlay,
     * marks the user as registered, and runs syncronize_books(10005) on a new thread. Only results
     * 10001, 10002 and 10003 are forwarded to handler; any other result posts nothing.
     */
    void sync(){
    	
    	try{ 
	    	// A failing remote call is only logged, and the sync still starts.
	    	if(sdInterface != null){
		    	if(sdInterface.download_thread_is_working_Interface() == true){
			 		String str_another_download_running = getString(R.string.another_download_running);
					Toast.makeText(Book.this, str_another_download_running, Toast.LENGTH_SHORT).show();
		    		return;
		    	}
	    	}
        }catch (Exception e){
     			Log.e(LOG_TAG,"ERROR sync: "+ e.getMessage());
        }
		
		RelativeLayout progressbar = (RelativeLayout)this.findViewById(R.id.sync_progress);
		progressbar.setVisibility(View.VISIBLE);
		// Marks the user as registered before syncing; the next show_books passes this value to
		// its adapter.
		bool_user_registered = true;

    	// Kept in a field so the download and tap handlers can check isAlive().
    	sync_thread = new Thread(new Runnable() {   
            public void run() {
	        	try{
	        		UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
	        		int int_status = obj_cstatus.syncronize_books(10005);
	        		if(int_status == 10002){
	        			Message msgs = new Message();
		        		msgs.arg1 = 10002;
		        		handler.sendMessage(msgs);
	        			
	        		}else if(int_status == 10003){
	        			Message msgs = new Message();
		        		msgs.arg1 = 10003;
	    	 			handler.sendMessage(msgs);
		        	
		        	}else if(int_status == 10001){
		        		Message msgs = new Message();
		        		msgs.arg1 = 10001;
		        		handler.sendMessage(msgs);
		        	}
		        		 	
		        }catch (Exception e){
			 			Log.e(LOG_TAG,"CATCH ERROR2: "+ e.getMessage());
			 	}		
		    }
		});
    	// A new thread is started on each call; the guard above checks only the service, not an
    	// earlier sync_thread.
    	sync_thread.start();
    	
    }
  
    
 /**********************************************************************************************************
   *             DATABASE 
   **********************************************************************************************************/
  
    public void open_db(){
    
    	// Each call replaces mDbHelper with a fresh open adapter; callers close their cursor and
    	// then call close_db.
    	mDbHelper     = new DbAdapter(this);
    	mDbHelper.open();
     
    }
    
    public void close_db(){
    	
    	  try{
      		 // Failures on close are logged and not thrown.
      		 mDbHelper.close();
    	  }catch (Exception e){
    		  Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
    	  }
    	
    }

    /**
     * Turns a status report into a message for handlerProgress or handlerGridView, with the cell
     * view taken from the grid at int_position as msgs.obj. Status 10003, 10030 and 10010 also
     * record the reported id and position in the long_running fields.
     */
    public void updateUI(int int_status, long long_progress, String str_progress, int int_id, int int_position){
    		
    		UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
			
			Message msgs = new Message();
			
			if(gridview == null){
				Log.e(LOG_TAG, "updateUI gridview NULL!");
			}
			
			// The cast requires the adapter's getItem to return the cell View for this position.
			View convertView = (View)gridview.getItemAtPosition(int_position);
			
	    	if(convertView == null){
	    		Log.e(LOG_TAG,"updateUI convertView NULL, position: "+ int_position);
	    	}
	 		 
		    msgs.obj = convertView;

		    // 10003 is forwarded as 10003, which DisplayProgress shows as the "internet not
		    // reachable" toast.
		    if (int_status == 10003){
        
		    	this.long_running_id = int_id;
		    	this.long_running_position = int_position;	

		    	msgs.arg1 = 10003;
	    		Bundle bundle = new Bundle();
	    		bundle.putLong("progres", long_progress);
	    		bundle.putString("part", str_progress);
	    		msgs.setData(bundle);
	    		handlerProgress.sendMessage(msgs);
		    	      
		    }else if(int_status == 10030){
		           
		           this.long_running_id = int_id;
		 	       this.long_running_position = int_position;	

		 	       // the progress value doubles as message code
		 	      	msgs.arg1 = (int)long_progress;
		    	  	Bundle bundle = new Bundle();
		    	  	bundle.putLong("progres", long_progress);
		    	  	bundle.putString("part", str_progress);
		    	  	msgs.setData(bundle);
		    	  	handlerProgress.sendMessage(msgs);
	     	    	     	
		    }else if (int_status == 10010) {	    
		    	  	
		    	  	this.long_running_id = int_id;
			    	this.long_running_position = int_position;
			    	// 10010 in both arg1 and "progres" makes update_progress switch to the zip
			    	// bar, with the "finishing" text.
			    	msgs.arg1 = 10010;
		    		Bundle bundle = new Bundle();
		    		bundle.putLong("progres", 10010);
		    		bundle.putString("part", getString(R.string.finishing));
	
		    		msgs.setData(bundle);
		    		handlerProgress.sendMessage(msgs);
		    	
		    }else if(int_status == 10009){	
		    		
		    		// For this status the string argument carries the book name.
		    		String str_book_name = str_progress;
		    		
		    		// derive spacerc.gif from spacer.gif when only the latter exists
		    	    String str_spacerc_file = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/" + "common/spacerc.gif";
		    	    String str_spacer_file = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/" + "common/spacer.gif";
		    	    // Runs only for a non-empty name, when spacerc.gif is absent and spacer.gif is
		    	    // present.
		    	    if(str_book_name.compareTo("") != 0 && obj_cstatus.file_exists(str_spacerc_file) == false && obj_cstatus.file_exists(str_spacer_file) == true ){
		    	    	obj_cstatus.putXORFileContent(str_spacerc_file, str_spacer_file);
		    	    } 

		    		// Only arg1 and the view are used, and DisplayProgress shows the idle cell.
		    		msgs.arg1 = 10009;
		    		Bundle bundle = new Bundle();
		    		bundle.putInt("position", int_position);
			    	bundle.putInt("id", int_position);
               	 	handlerProgress.sendMessage(msgs);

		    	}else if(int_status == 10032){	
		    		// Purchase finished: the purchase info is sent on its own thread, then a
		    		// download of the same book is requested.
		    		String str_book_name = str_progress;
					Log.d(LOG_TAG, "Download1: " + str_book_name);
	    			new Thread(new Runnable() {
	    			    public void run() {
			    			obj_cstatus.send_purchase_info(str_book_name);
	    			    }
	    			  }).start();
			    	Log.d(LOG_TAG, "Download: " + str_book_name);
			    	Message msgs1 = new Message();
		    		msgs1.arg1 = 10023;
		    		// getChildAt counts the children currently attached to the grid, so its index
		    		// equals the adapter position only while the grid shows its first item at the
		    		// top.
		    		View converView = gridview.getChildAt(int_position);
		    		msgs1.obj = converView;
		    		Bundle bundle = new Bundle();
		    		bundle.putString("book_name", str_book_name);
		    		bundle.putInt("position", int_position);
			    	bundle.putInt("id", int_id);
		    		// A negative price takes the download branch of execute_cmd_from_grid_view and
		    		// skips billing.
		    		bundle.putDouble("buy", -10.1);
		    		msgs1.setData(bundle);
               	 	this.handlerGridView.sendMessage(msgs1);
		    	
		    	}
	}
    
}
