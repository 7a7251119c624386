/*
 * Supplies the book grid with one view per book row read from the database at construction. The
 * constructor loads ids, names, types, prices and thumbnails into parallel arrays, marks books
 * whose folder is missing as online-available in memory and in the database, then closes the
 * database. getView decodes each entry, inflates a cell, shows a price, free or download button by
 * type, price and registration, and loads the cover from disk or app assets. Button clicks post a
 * Message with the cell view and a Bundle of name, position, id and price to the shared handler.
 */
package eu.jallara.eegguide;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class GridViewAdapter extends BaseAdapter {
    private Context mContext;
    public DbAdapter mDbHelper;
    /**
     * Fixed at construction from the cursor's row count; every array below has this length, and
     * getCount and getItems both return it.
     */
    private int int_nr_items_in_list = 0;
    private String LOG_TAG = "GridViewAdapter";
    private int[] arr_position_id = null;
    private String[] arr_books_name_buy = null;
    private String[] arr_books_thumbnail = null;
    /**
     * Holds the view built by getView for each position; entries stay null until that position is
     * rendered, and getItemPosition compares against them by identity.
     */
    private Object[] arr_books_objects = null;
    /**
     * Becomes true if any row has type 1_localbook and applies to the whole adapter, enabling the
     * asset cover fallback for every book lacking a thumbnail file.
     */
    private boolean bool_local_book = false;
    private boolean bool_user_registered = true;
    /**
     * View built for position 0, reused on later calls for that position instead of inflating
     * again.
     */
    public View convertView_zero = null;
    public Handler handlerGridView;
 
    public GridViewAdapter(Context c, Handler handlerGridView, boolean bool_user_registered) {
        mContext = c;
        this.handlerGridView = handlerGridView;
        this.bool_user_registered = bool_user_registered;
               
		final UtilsCstatus obj_cstatus = new UtilsCstatus(c);
        open_db();
        
		// Grid positions follow the cursor's row order: the n-th row fills index n of every array.
		Cursor record = mDbHelper.fetchBooks();
		int_nr_items_in_list = record.getCount();
		Log.d(LOG_TAG, "Book Type: Nr records: " + int_nr_items_in_list);
		String[] arr_book_UPDATE_status = new String[int_nr_items_in_list];
		int i_update_status = 0;
		int int_position = 0;
		arr_position_id = new int[int_nr_items_in_list];
		arr_books_name_buy = new String[int_nr_items_in_list];
		arr_books_thumbnail = new String[int_nr_items_in_list];
		arr_books_objects = new Object[int_nr_items_in_list];
		while (record.moveToNext()) {// loop through every record
			arr_position_id[int_position] = record.getInt(record.getColumnIndexOrThrow("id"));
			String str_book_type = record.getString(record.getColumnIndexOrThrow("book_type"));
			String str_book_name = record.getString(record.getColumnIndexOrThrow("book_name"));
			double double_buy = record.getDouble(record.getColumnIndexOrThrow("buy"));
			// Name, type and price are joined with the separator NnameTtypeSsep, e.g. name A, type
			// 4_online_available and price 2.5 give
			// ANnameTtypeSsep4_online_availableNnameTtypeSsep2.5; getView splits them apart again.
			arr_books_name_buy[int_position] = str_book_name + "NnameTtypeSsep" + str_book_type + "NnameTtypeSsep" + double_buy;
			
			if(str_book_type.compareTo("1_localbook") == 0){
				bool_local_book = true;
			}
				
			String str_book_folder = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name;			
			// Books that have no folder on disk and are neither online-only nor local are
			// collected here and shown online-available. The database is updated after the loop.
			if ((!obj_cstatus.dir_exists(str_book_folder)) 
					&& (str_book_type.compareTo("4_online_available") != 0) 
					&& (str_book_type.compareTo("1_localbook") != 0)) {
				arr_book_UPDATE_status[i_update_status] = str_book_name;
				// Only the type is swapped; the price stays, so online buttons can still show it.
				arr_books_name_buy[int_position] = str_book_name + "NnameTtypeSsep" + "4_online_available" + "NnameTtypeSsep" + double_buy;
				++i_update_status;
			}
			arr_books_thumbnail[int_position] = record.getString(record.getColumnIndexOrThrow("book_thumbnail"));
			
			++int_position;
		}
		record.close();
		// Status updates run after the cursor is closed, so rows are not rewritten while the
		// cursor is still being read.
		for (int i = 0; i < i_update_status; ++i)
			mDbHelper.update_book_online_avaliable(arr_book_UPDATE_status[i]);
        
        close_db();
    }
 
    public int getCount() {return int_nr_items_in_list;}
    
    public int getItems() {return int_nr_items_in_list;}
    
    public Object getItem(int position) {return arr_books_objects[position];}
 
    public long getItemId(int position) {return arr_position_id[position];}
    
    /**
     * Matches by reference, not equality; returns -1 when the object was never produced by getView
     * or an error occurs.
     */
    public int getItemPosition(Object item) {
    	try {
	    	for (int i = 0; i < int_nr_items_in_list; ++i){
	    		if (arr_books_objects[i] == item) {
	    			Log.d(LOG_TAG, "getItemPosition: " + i);
	    			return i;
	    		}
	    	}
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "getItemPosition: " + e.getMessage());
    	}
    	return -1;
    }
 
    public View getView(int new_position, View convertView, ViewGroup parent) {
    	View new_convertView;
    	
    	// Other positions always inflate a fresh cell rather than reusing the recycled
    	// convertView.
    	if (new_position == 0 && convertView_zero != null) {
    		new_convertView = convertView_zero;
    	} else {
	    	final String str_book_name;
	    	String str_book_type;
	    	String str_buy = "0";
	    	double double_buy = 0.0;
	    	// Index 0 is the name, 1 the type, 2 the price; an entry without a price part throws
	    	// inside the try below and leaves the price at 0.0.
	    	String[] strTMP = arr_books_name_buy[new_position].split("NnameTtypeSsep");
	    	str_book_name = strTMP[0];
	    	str_book_type = strTMP[1];
            try {
	    		str_buy = strTMP[2];
	    		// Example: 4.5 becomes 4,5 and 3.0 becomes 3,0; a string without any separator
	    		// gets ,00 appended.
	    		str_buy = str_buy.replace(".", ",");
	    		if(!str_buy.contains(",")) str_buy = str_buy + ",00";
				// The delimiter drops everything but digits, commas and minus; where commas are
				// not decimal separators, nextDouble fails and the fallback parses the dot form,
				// so 4,5 becomes 4.5.
				Scanner in = new Scanner(str_buy).useDelimiter("[^0-9,-]+");
				try {
					double_buy = in.nextDouble();
				} catch (Exception e) {
					str_buy = str_buy.replace(",", ".");
					double_buy = new Scanner(str_buy).useDelimiter("[^0-9.-]+").nextDouble();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error: " + e.getMessage() + 
						" BUY: " + str_buy + 
						" STRING: " + arr_books_name_buy[new_position]);
			}
	    	final String str_thumbnail = arr_books_thumbnail[new_position];
	    	final int int_final_position = new_position;
	    	final int int_final_id = (int) getItemId(new_position);
	    	final double double_buy_final = double_buy;
	    	final UtilsCstatus obj_cstatus = new UtilsCstatus(mContext);
	    	new_convertView = convertView;
	    	// If inflation throws, the convertView passed in is returned and stored instead.
	    	try {
		         //inflate view from xml
	                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                new_convertView = vi.inflate(R.layout.booklist_item, null);
	                final View converViewfinal = new_convertView;
	                // The update button sends code 10023, the same code a negative price sends
	                // from the online button below.
	                if(str_book_type.compareTo("2_downloaded_part_changed") == 0){
	                	Button update_available = (Button) new_convertView.findViewById(R.id.update_available);
	                	update_available.setVisibility(View.VISIBLE);
	                	update_available.setOnClickListener(new View.OnClickListener() {
                        	public void onClick(View v_button) {
                        		Message msgs = new Message();
                				msgs.arg1 = 10023;
                				msgs.obj = converViewfinal;
                				Bundle data = new Bundle();
                				data.putString("book_name", str_book_name);
                				data.putInt("position", int_final_position);
                				data.putInt("id", int_final_id);
                				data.putDouble("buy", double_buy_final);
                				msgs.setData(data);
                				handlerGridView.sendMessage(msgs);
                        	}
                        });
	                }
	                // This override comes after the update-button check, so a name listed in
	                // arr_local_books skips the online buttons but can still get an update button.
	                for (int i = 0; i < obj_cstatus.arr_local_books.length; ++i){
						if (str_book_name.compareTo(obj_cstatus.arr_local_books[i]) == 0)
							str_book_type = "1_localbook";
				 	}
                    // Registered users see the price for a positive price, free text for zero, and
                    // the download button for a negative price; unregistered users see the price
                    // when positive and free text otherwise.
                    if(str_book_type.compareTo("4_online_available") == 0){
                    	Button use_button;
                    	String str_euro = "";
                    	// If the string lookup fails, the label is built with an empty suffix.
                    	try {str_euro = mContext.getString(R.string.euro);} catch (Exception e) {}
                    	if(bool_user_registered && double_buy_final > 0){
                    		use_button = (Button) new_convertView.findViewById(R.id.round_btn);
                    		use_button.setText(""+double_buy_final + " " + str_euro);
                    		use_button.setVisibility(View.VISIBLE);
                    	} else if(bool_user_registered && double_buy_final == 0){
                    		String str_gratis = "";
                    		try {str_gratis = mContext.getString(R.string.gratis);} catch (Exception e) {}
                    		use_button = (Button) new_convertView.findViewById(R.id.round_btn);
                    		use_button.setText(str_gratis);
                    		use_button.setVisibility(View.VISIBLE);
                    	} else if(bool_user_registered && double_buy_final <= 0) {
                    		use_button = (Button) new_convertView.findViewById(R.id.download_available);
                    		use_button.setVisibility(View.VISIBLE);
	                    } else if(!bool_user_registered && double_buy_final > 0){
	                    	use_button = (Button) new_convertView.findViewById(R.id.round_btn);
	                		use_button.setText(""+double_buy_final + " " + str_euro);
	                		use_button.setVisibility(View.VISIBLE);
                    	} else {
                    		String str_gratis = "";
                    		try {str_gratis = mContext.getString(R.string.gratis);} catch (Exception e) {}
                    		use_button = (Button) new_convertView.findViewById(R.id.round_btn);
                    		use_button.setText(str_gratis);
                    		use_button.setVisibility(View.VISIBLE);
	                    } use_button.setVisibility(View.VISIBLE);
	                    use_button.setOnClickListener(new View.OnClickListener() {
                        	public void onClick(View v_button) {
                        		Message msgs = new Message();
                        		// Code 10029 for unregistered users, 10023 for a negative price,
                        		// 10123 for any other price.
                        		if (!bool_user_registered)
                    				msgs.arg1 = 10029;
                        		else if (double_buy_final < 0) 
                        			msgs.arg1 = 10023;
                                else
                                	msgs.arg1 = 10123;
				                msgs.obj = converViewfinal;
				                Bundle data = new Bundle();
				                data.putString("book_name", str_book_name);
				                data.putInt("position", int_final_position);
				                data.putInt("id", int_final_id);
				                data.putDouble("buy", double_buy_final);
				                msgs.setData(data);
				                handlerGridView.sendMessage(msgs);
                        	}
	                    });
	                }
	                ImageView book_cover = (ImageView) new_convertView.findViewById(R.id.book_cover);
		            // Covers are looked up at BOOKS_FOLDER/bookname/thumbnail before the asset
		            // fallback.
		            final String str_thumbnail_file_full_path = obj_cstatus.BOOKS_FOLDER + "/" + str_book_name + "/" + str_thumbnail;
		            if(obj_cstatus.file_exists(str_thumbnail_file_full_path)){
			          BitmapFactory.Options options = new BitmapFactory.Options();
			          book_cover.setScaleType(ImageView.ScaleType.FIT_XY);
			          Bitmap d = BitmapFactory.decodeFile(str_thumbnail_file_full_path, options);
			          book_cover.setImageBitmap(d);
		            } else if (bool_local_book) {
		            	// The thumbnail name is used as the asset path; an IOException lands in
		            	// the catch below and leaves the cover unset.
		            	Bitmap d = getBitmapFromAsset(str_thumbnail);
			            book_cover.setScaleType(ImageView.ScaleType.FIT_XY);
			            book_cover.setImageBitmap(d);
		            }
	    	} catch (Exception e) {
	    		Log.e(LOG_TAG, "ERROR getView: " + e.getMessage());
	    	}
	    	// Recorded so getItem and getItemPosition can find this cell later.
	    	arr_books_objects[new_position] = new_convertView;
	    	if (new_position == 0) convertView_zero = new_convertView;
    	}
        return new_convertView;
    }
    
	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = mContext.getAssets();
		// The stream is closed only after decoding succeeds; an exception propagates to getView's
		// catch.
		InputStream istr = assetManager.open(strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);		
		istr.close();
		return bitmap;
	}
	
    public void open_db(){
    	// Each call creates a new DbAdapter and replaces the previous reference.
    	mDbHelper = new DbAdapter(mContext);
        mDbHelper.open();
    }
    
    public void close_db(){
        try {
            // Close failures are logged and swallowed so construction still completes.
            mDbHelper.close();
        } catch (Exception e) {
        	Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
        }
    }
 
}
