/*
 * Shows a five-page intro image pager with dot indicators, fills the login fields from the stored
 * user, and routes onward on Cancel or Back. onCreate stores the "open_from_book" extra in
 * int_from_book_status, creates the book folders, and sets bool_skip_initialization when any book
 * row exists. cancel then does one of three things: it finishes, it opens Register or Book, or on
 * a first run it creates initial records on a worker thread. In that last case it posts to
 * handler, whose DisplayPage does the same Register/Book routing. mDbHelper is assigned only by
 * open_db.
 */
package eu.jallara.eegguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class Carousel  extends Activity {
	 public static String LOG_TAG = "Carousel";
	 public DbAdapter mDbHelper;
	 public float mPreviousX=0;
	 public float mPreviousY=0;
	 public long long_prev_time_used=0;
	 public int int_nr_carausel=1;

	 /**
	  * Caller-supplied status code; 0 when there are no extras or the key is absent.
	  */
	 public int int_from_book_status=0;
	 /**
	  * Becomes true only when fetchBooks returns rows, marking that the initial records already
	  * exist.
	  */
	 public boolean bool_skip_initialization=false;
	 private Context this_context=null;
	
	
	 @SuppressLint("HandlerLeak")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this_context = this;
         setContentView(R.layout.carousel);
     
     	UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper,this_context);
     	EditText mUsername = (EditText) findViewById(R.id.username);
        EditText mPassword = (EditText) findViewById(R.id.password);
        Bundle extras = getIntent().getExtras(); 
    	try{   
     	 // Bundle.getInt returns 0 for a missing key, so only a null Bundle needs the explicit
     	 // check.
     	 int_from_book_status = extras !=null ? extras.getInt("open_from_book") : 0;
     	}catch (Exception eE) {Log.e(LOG_TAG, "Error: " + eE.getMessage());}
        Cursor record;
        
    	//define the needed directories
        obj_cstatus.create_books_folders();
	        
        try{
	        open_db();
			record = mDbHelper.fetchUser(1);
			if (record.getCount()>0){
				mUsername.setText(record.getString(record.getColumnIndexOrThrow("username")));
				mPassword.setText(record.getString(record.getColumnIndexOrThrow("password")));
			}
			
			record.close();
			
			// Any book row at all means the first-run setup is skipped.
			record = mDbHelper.fetchBooks();
			if (record.getCount()>0){
				bool_skip_initialization=true;
			}
			record.close();
			
        	close_db();
        }catch(Exception eE) {
			Log.e(LOG_TAG, "ERROR ON: fetchUser" + eE.getMessage());
		}
	       	
        
        CarouselPagerAdapter adapter = new CarouselPagerAdapter();
        ViewPager myPager = (ViewPager) findViewById(R.id.pager);
        myPager.setAdapter(adapter);
        myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
        // Fills exactly the dot for the selected page and empties the other four. Position 2, for
        // example, fills p_3. Positions outside 0–4 leave the dots unchanged.
        public void onPageSelected(int position) {
        	ImageView pager_1 = (ImageView) findViewById(R.id.p_1);
        	ImageView pager_2 = (ImageView) findViewById(R.id.p_2);
        	ImageView pager_3 = (ImageView) findViewById(R.id.p_3);
        	ImageView pager_4 = (ImageView) findViewById(R.id.p_4);
        	ImageView pager_5 = (ImageView) findViewById(R.id.p_5);
        	switch(position){
        		case 0:
        			pager_1.setImageResource(R.drawable.circle_full);
        			pager_2.setImageResource(R.drawable.circle_void);
            		pager_3.setImageResource(R.drawable.circle_void);
            		pager_4.setImageResource(R.drawable.circle_void);
            		pager_5.setImageResource(R.drawable.circle_void);
            		break;
        		case 1:
        			pager_1.setImageResource(R.drawable.circle_void);
        			pager_2.setImageResource(R.drawable.circle_full);
            		pager_3.setImageResource(R.drawable.circle_void);
            		pager_4.setImageResource(R.drawable.circle_void);
            		pager_5.setImageResource(R.drawable.circle_void);
            		break;
        		case 2:
        			pager_1.setImageResource(R.drawable.circle_void);
        			pager_2.setImageResource(R.drawable.circle_void);
            		pager_3.setImageResource(R.drawable.circle_full);
            		pager_4.setImageResource(R.drawable.circle_void);
            		pager_5.setImageResource(R.drawable.circle_void);
            		break;
        		case 3:
        			pager_1.setImageResource(R.drawable.circle_void);
        			pager_2.setImageResource(R.drawable.circle_void);
            		pager_3.setImageResource(R.drawable.circle_void);
            		pager_4.setImageResource(R.drawable.circle_full);
            		pager_5.setImageResource(R.drawable.circle_void);
            		break;
        		case 4:
        			pager_1.setImageResource(R.drawable.circle_void);
        			pager_2.setImageResource(R.drawable.circle_void);
            		pager_3.setImageResource(R.drawable.circle_void);
            		pager_4.setImageResource(R.drawable.circle_void);
            		pager_5.setImageResource(R.drawable.circle_full);
            		break;
            	default:
            			break;
        	}
        }

        public void onPageScrollStateChanged(int i) {
            
        }

        public void onPageScrolled(int i, float f, int j) {
            
        }
    	});					
		// Page 0 is selected explicitly so the pager starts on the first image.
		myPager.setCurrentItem(0);
    
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();
			}
		});
        
    }
     
 	
 	
 	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
 		Log.d(LOG_TAG, "onKeyDown");
		
		
		// cancel finishes this activity, yet the key event still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
		}
		
		
		return super.onKeyDown(keyCode, event);
 	 }

	  public void cancelOLD(){
		// 10036: opened from the book registration exit
		if (int_from_book_status==10036){
			Intent i = new Intent(Carousel.this,Register.class);startActivity(i);finish();
		}else{
			Intent i = new Intent(Carousel.this,Book.class);i.putExtra("open_from_book",int_from_book_status); startActivity(i);finish();
		}
	 }
	  
	  /**
	   * 10037 simply closes this screen. Every other status either goes to Register for 10036 or
	   * to Book with the status passed along, but only once books exist.
	   */
	  public void cancel(){
		// 10037: opened from the book confirm exit
		if (int_from_book_status==10037){
			finish();
		}else{
			if (bool_skip_initialization){
				if (int_from_book_status==10036){
					Intent i = new Intent(Carousel.this,Register.class);startActivity(i);finish();
				}else{
					Intent i = new Intent(Carousel.this,Book.class);i.putExtra("open_from_book",int_from_book_status); startActivity(i);finish();
				}
			}else{
				//app is run for the first time - create the initial records
				pop_up_create_initial_records(); 
			}
		}
	 }
	  
	  
 	 @SuppressLint("HandlerLeak")
	 private Handler handler = new Handler() {
 	        @Override
 	        public void handleMessage(Message msgs) {
 	        	DisplayPage(msgs);
 	        }
 	 };
 	 
 	 /**
 	  * The message content, including arg1, is not read. Routing depends only on
 	  * int_from_book_status.
 	  */
 	 public void DisplayPage(Message msgs){
 			if (int_from_book_status==10036){
 				Intent i = new Intent(Carousel.this,Register.class);startActivity(i);finish();
 			}else{
 				Intent i = new Intent(Carousel.this,Book.class);i.putExtra("open_from_book",int_from_book_status); startActivity(i);finish();
 			}
 	    }
 	 
 	 /**
 	  * Shows an indeterminate progress dialog while create_initial_records runs off the main
 	  * thread. On success it posts a message so routing happens on the main thread. If record
 	  * creation throws, the exception is only logged: no message is sent and the dialog is not
 	  * dismissed.
 	  */
 	 public void pop_up_create_initial_records(){
 		 final String str_registration= getString (R.string.initialize);
 		 final ProgressDialog dialog = ProgressDialog.show(this, "", str_registration, true);
 			Thread thread = new Thread(new Runnable(){
 				@Override
 				public void run() {
 					try{
 						// Built with whatever adapter mDbHelper currently holds; onCreate has
 						// already closed the one it opened.
 						UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper,this_context);
 						Log.d(LOG_TAG,"OK1");
 						
 			        	obj_cstatus.create_initial_records();
 			        
 						Message msgs = new Message();
 						msgs.arg1 = 10024;
 			    		handler.sendMessage(msgs);
 			        	dialog.dismiss();
 			       		
 					}catch (Exception e) {Log.e(LOG_TAG, "CATCH ERROR2: " + e.getMessage());}				    
 				}
 			});
 			thread.start();
 	 }
 
 
 /**
  * Each call replaces mDbHelper with a newly opened adapter, so pair it with close_db before
  * calling it again.
  */
 public void open_db(){
    	mDbHelper = new DbAdapter(this);
        mDbHelper.open();
    }
 
 /**
  * Any exception from closing is logged and swallowed, so callers continue regardless.
  */
 public void close_db(){
	 try{ 
		mDbHelper.close(); 
	 }catch(Exception e) {
		Log.e(LOG_TAG, "ERROR close DB: "+e.getMessage());
	}
 }
 
  

	/**
	 * The five intro pages, each the carousel_item layout showing its own image.
	 */
	private class CarouselPagerAdapter extends PagerAdapter {
		/**
		 * The order matches the dots p_1 to p_5 updated in onPageSelected.
		 */
		private final int[] arr_pages = {R.drawable.carousel_1, R.drawable.carousel_2, R.drawable.carousel_3, R.drawable.carousel_4, R.drawable.carousel_5};

		public int getCount() {
			return arr_pages.length;
		}

		public Object instantiateItem(ViewGroup collection, int position) {
			// Inflated without attaching, then added by hand. The page View itself is returned as
			// the key, so isViewFromObject can compare by identity and destroyItem can remove it
			// directly.
			View page = LayoutInflater.from(Carousel.this).inflate(R.layout.carousel_item, collection, false);
			ImageView carousel_page = (ImageView) page.findViewById(R.id.carousel_page);
			carousel_page.setImageResource(arr_pages[position]);
			collection.addView(page);
			return page;
		}

		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
