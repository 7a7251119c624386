/*
 * Keeps the app's local SQLite data: one user row, a catalogue of books and the parts of each
 * book, with parts tied to their book only by matching book_name. A caller builds the adapter with
 * a Context and must call open() before anything else, because every method works through the
 * single mDb handle that open() sets; close() releases it. Each book and part row keeps a
 * signature and a new signature, and a row counts as changed while the two differ. Timestamps
 * written during updates decide which rows the delete_from_..._which_are_older methods keep. Most
 * methods catch their own exceptions, log them and return null, -1 or false instead of throwing.
 */
package eu.jallara.eegguide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

/**
 * Every query reaches tables and columns through the instance constants below, and the CREATE
 * strings are built from the same column constants, so a column name changed in one place changes
 * both the schema and the queries.
 */
public class DbAdapter {

    private static final String LOG_TAG = "DbAdapter";
	
	private final String DATABASE_NAME = "book_data";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops all
     * three tables, so every stored user, book and part is lost.
     */
    private final int DATABASE_VERSION = 36;
	
	/**
	 * These table names must match the literals spelled out in the CREATE and DROP strings, which
	 * do not use these constants.
	 */
	public final String DATABASE_TABLE_USER = "user";
	public final String DATABASE_TABLE_BOOK = "books";
	public final String DATABASE_TABLE_BOOK_PARTS = "book_parts";
    public final String KEY_ROWID = "id";
	public final String KEY_USERNAME = "username";
	public final String KEY_PASSWORD = "password";
	public final String KEY_FIELD_I = "FIELD_I";
	public final String KEY_FIELD_II = "FIELD_II";
	public final String KEY_FIELD_III = "FIELD_III";
	public final String KEY_FIELD_IV = "FIELD_IV";
	public final String KEY_FIELD_V = "FIELD_V";
	public final String KEY_TIMESTAMP = "timestamp_field";
	public final String KEY_BOOK_NAME = "book_name";
	public final String KEY_BOOK_PART_NAME = "book_part_name";
	public final String KEY_BOOK_TITLE = "book_title";
	public final String KEY_BOOK_DESCRIPTION = "book_description";
	public final String KEY_BOOK_AUTHOR = "book_author";
	public final String KEY_BOOK_THUMBNAIL = "book_thumbnail";
	public final String KEY_BOOK_LAST_READ_URL = "book_last_read_url";
	public final String KEY_BOOK_LAST_READ_SCROLL = "book_last_read_scroll";
	public final String KEY_BOOK_UNZIP_RUNNING = "book_unzip_running";
	public final String KEY_BOOK_ORDER = "book_order";
	public final String KEY_BOOK_BUY = "buy";
	public final String KEY_DEVICE_USER = "device_user";
	public final String KEY_BOOK_TYPE = "book_type";
	public final String KEY_BOOK_SIGNATURE = "book_signature";
	public final String KEY_BOOK_NEW_SIGNATURE = "book_new_signature";
	public final String KEY_BOOK_SIZE = "book_size";
	public final String KEY_BOOK_URL = "book_url";
    
    
	
	/**
	 * Both stay null until open() runs; any method called before that dereferences a null mDb, and
	 * most of them catch that and report failure.
	 */
	private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
	
	/**
	 * Used by open() both to find the database files and to build the helper.
	 */
	private final Context mCtx;
	
	//TABLEs FIELDs DEFINITION
	private final String TABLE_CREATE_USER =
        "CREATE TABLE IF NOT EXISTS user (" +
		KEY_ROWID + " integer primary key autoincrement," +
		KEY_USERNAME + " text default '', " +
		KEY_PASSWORD + " text default '', " +
		KEY_DEVICE_USER + " text default '', " +
		KEY_FIELD_I + " text default '', " +
		KEY_FIELD_II + " text default '', " +
		KEY_FIELD_III + " text default '', " +
		KEY_FIELD_IV + " text default '', " +
		KEY_FIELD_V + " text default '', " +
		KEY_TIMESTAMP + " long default -1)";
    
	/**
	 * In book rows, buy holds a price whose sign update_book_purchased flips, book_unzip_running
	 * holds 'yes' or 'no', and book_type holds status strings such as '3_downloaded',
	 * '2_downloaded_part_changed' and '4_online_available'.
	 */
	private final String TABLE_CREATE_BOOKS =
        "CREATE TABLE IF NOT EXISTS books (" +
		KEY_ROWID + " integer primary key autoincrement," +
		KEY_BOOK_NAME + " text default '', " +
		KEY_BOOK_TITLE + " text default '', " +
		KEY_BOOK_DESCRIPTION + " text default '', " +
		KEY_BOOK_AUTHOR + " text default '', " +
		KEY_BOOK_URL + " text default '', " +
		KEY_BOOK_THUMBNAIL + " text default '', " +
		KEY_BOOK_BUY + " double default 0, " +
		KEY_BOOK_TYPE + " text default '', " +
		KEY_BOOK_SIGNATURE + " text default '', " +
		KEY_BOOK_NEW_SIGNATURE + " text default '', " +
		KEY_BOOK_SIZE + " long  default 0, " +
		KEY_BOOK_ORDER + " integer  default 0, " +
		KEY_BOOK_LAST_READ_URL + " text default '', " +
		KEY_BOOK_LAST_READ_SCROLL + " long  default 0, " +
		KEY_BOOK_UNZIP_RUNNING + " text default 'no', " +
		KEY_FIELD_I + " text default '', " +
		KEY_FIELD_II + " text default '', " +
		KEY_FIELD_III + " text default '', " +
		KEY_FIELD_IV + " text default '', " +
		KEY_FIELD_V + " text default '', " +
		KEY_TIMESTAMP + " long  default -1)";
	
    /**
     * Part rows repeat book_name instead of holding a book id and have no foreign key, so removing
     * a book's rows leaves its parts until delete_book_parts is called.
     */
    private final String TABLE_CREATE_BOOK_PARTS =
        "CREATE TABLE IF NOT EXISTS book_parts (" +
		KEY_ROWID + " integer primary key autoincrement," +
		KEY_BOOK_NAME + " text default '', " +
		KEY_BOOK_PART_NAME + " text default '', " +
		KEY_BOOK_URL + " text default '', " +
		KEY_BOOK_TYPE + " text default '', " +
		KEY_BOOK_SIGNATURE + " text default '', " +
		KEY_BOOK_NEW_SIGNATURE + " text default '', " +
		KEY_BOOK_SIZE + " long  default 0, " +
		KEY_FIELD_I + " text default '', " +
		KEY_FIELD_II + " text default '', " +
		KEY_FIELD_III + " text default '', " +
		KEY_FIELD_IV + " text default '', " +
		KEY_FIELD_V + " text default '', " +
		KEY_TIMESTAMP + " long  default -1)";
	
	/**
	 * Used by onUpgrade, createUser and deleteUser, each of which runs TABLE_CREATE_USER straight
	 * after, so the user table never stays missing after a successful call.
	 */
	private final String TABLE_DROP_USER = "DROP TABLE IF EXISTS user";

    
    /**
     * Declared as a non-static inner class so it can read the outer instance's name, version and
     * CREATE constants.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
			
            // SQLiteOpenHelper resolves this name in the app's databases folder, the same path
            // open() gets from getDatabasePath, so a migrated file lands where the helper will
            // look for it.
            super(context, DATABASE_NAME+".sqlite", null, DATABASE_VERSION);
        }

        /**
         * Because the exception is caught here, the helper still records the new version even if a
         * table failed to be created, and onCreate does not run again for that file.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(TABLE_CREATE_USER);
                db.execSQL(TABLE_CREATE_BOOKS);
                db.execSQL(TABLE_CREATE_BOOK_PARTS);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error Creating TABLEs: " + ex.getMessage());
            }
        }

        /**
         * Every version change goes through this path: there is no column migration, only drop and
         * recreate. For example, a file at version 35 opened with DATABASE_VERSION 36 comes back
         * with three empty tables.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // All three tables are dropped before onCreate, so onCreate's IF NOT EXISTS clauses
            // never find an old table to keep.
            db.execSQL(TABLE_DROP_USER);
            db.execSQL("DROP TABLE IF EXISTS books");
            db.execSQL("DROP TABLE IF EXISTS book_parts");
            onCreate(db);
        }
    }
	
	
	
	// =============================================================================
	// PUBLIC 
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the context within which to work
	 */
	public DbAdapter(Context ctx) {
		// Only stores the context; no file or database work happens until open().
		this.mCtx = ctx;
	}
    
	/**
	 * Open the book database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DbAdapter open() throws SQLException {
		// the database, password included, used to live in the external files folder that other
		// apps can read: it moves once into the app's own databases folder
		File f_old = new File(mCtx.getExternalFilesDir(null), DATABASE_NAME+".sqlite");
		// The move runs only when the old path is a regular file and nothing exists yet at the new
		// path, so it happens at most once and never overwrites a database already in place.
		File f_new = mCtx.getDatabasePath(DATABASE_NAME+".sqlite");
		if (f_old.isFile() && !f_new.exists()) {
			try {
				// The databases folder may not exist before SQLiteOpenHelper has created it, so
				// the copy would fail without mkdirs.
				f_new.getParentFile().mkdirs();
				InputStream in = new FileInputStream(f_old);
				OutputStream out = new FileOutputStream(f_new);
				// The old file is deleted only after the copy and both closes return; an
				// IOException at any of these steps skips the delete, logs the error, and the
				// helper then opens or creates the database at the new path.
				UtilsCstatus.copy(in, out);
				in.close();
				out.close();
				f_old.delete();
			} catch (IOException e) {
				Log.e(LOG_TAG, "open, moving the database: " + e.getMessage());
			}
		}
		// getWritableDatabase creates the file and tables through onCreate, or drops and rebuilds
		// them through onUpgrade, before returning; returning this lets a caller write new
		// DbAdapter(ctx).open().
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	
    /**
	 * Close the DB helper, ignoring any exception.
	 */
	public void close() throws SQLException{
		try{
			// Closing the helper closes mDb too, but mDb keeps pointing at the closed handle, so
			// later calls on this adapter fail until open() runs again.
			mDbHelper.close();
		}catch (Exception e) {
			// Do nothing
		}
	}       
	
	// =============================================================================
	// PUBLIC - TABLE user
	
    /**
	 * Create the user using the details provided. The user table is recreated. If the user is
	 * successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 * @throws SQLException
	 */
    public long createUser(String username, String password, String p_device_user) throws SQLException {

		// Stays -1 if anything below throws; on success insert returns the row id, which is 1
		// because the id is forced.
		long long_result = -1;
        try{
            // Dropping and recreating first means the table holds at most this one row. The steps
            // are not in a transaction, so a failing insert leaves the table empty.
            mDb.execSQL(TABLE_DROP_USER);
            mDb.execSQL(TABLE_CREATE_USER);
		
			ContentValues initialValues = new ContentValues();
			// Forcing id 1 means a caller can always read the user back with fetchUser(1).
			initialValues.put(KEY_ROWID, 1);
			initialValues.put(KEY_USERNAME, username);
			initialValues.put(KEY_PASSWORD, password);
			initialValues.put(KEY_DEVICE_USER, p_device_user);
		
			long_result = mDb.insert(DATABASE_TABLE_USER, null, initialValues);
		}catch (Exception e) {
            Log.e(LOG_TAG, "createUser: " + e.getMessage());
		}
		return long_result;
	}
    
    /**
	 * Delete the user by dropping and recreating the user table.
	 * 
	 * @return always -1
	 * @throws SQLException
	 */
    public long deleteUser() throws SQLException {
		
		// Errors are ignored without logging, so the caller cannot tell a failed drop from a
		// successful one.
		long long_result = -1;
        try{
            mDb.execSQL(TABLE_DROP_USER);
            mDb.execSQL(TABLE_CREATE_USER);
		}catch (Exception e) {
			// Do nothing
		}
		return long_result;
	}
	
	/**
	 * Return a Cursor positioned at the user that matches the given rowId
	 * 
	 * @param rowId
	 *            id of the user to retrieve
	 * @return Cursor positioned to matching user, if found
	 * @throws SQLException
	 *             if user could not be found/retrieved
	 */
	public Cursor fetchUser(long rowId) throws SQLException {
		
		// Returns null if the query throws. Otherwise the caller owns the cursor and must close
		// it; when no row matches, moveToFirst returns false and the cursor is empty, so check
		// getCount before reading.
		Cursor mCursor = null;
        try{
		mCursor =
			mDb.query(true,
					DATABASE_TABLE_USER,
					new String[] { KEY_ROWID, KEY_USERNAME, KEY_PASSWORD, KEY_DEVICE_USER },
					KEY_ROWID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
        }catch (Exception e) {
			// Do nothing
		}
		return mCursor;
	}

    // =============================================================================
	// PUBLIC - TABLE books
	
    public Cursor fetchBooks() throws SQLException {

		// Returns null on a query error; otherwise the caller must close the cursor.
		Cursor c = null;
        try{
            // Rows sort by book_order first, then name, then type. Books inserted with order 0
            // keep the column default 0, so with orders 0, 2 and 1 the list reads 0, 1, 2, and
            // books with equal order fall back to alphabetical name.
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_TYPE+","+KEY_BOOK_TITLE+","+KEY_BOOK_AUTHOR+","+KEY_BOOK_BUY+","+KEY_BOOK_THUMBNAIL+","+KEY_BOOK_UNZIP_RUNNING+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK+" ORDER BY "+KEY_BOOK_ORDER+","+KEY_BOOK_NAME+","+KEY_BOOK_TYPE;
            c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBooks: " + e.getMessage());
		}
		return c;
	}
    
    
	
	/**
	 * SQLite's LIMIT offset,count skips int_position rows and returns one: position 0 gives the
	 * first book and a position past the end gives an empty cursor.
	 */
	public Cursor fetchBook(int int_position) throws SQLException {

		Cursor c = null;
        try{
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_TITLE+","+KEY_BOOK_AUTHOR+","+KEY_BOOK_THUMBNAIL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK+" ORDER BY "+KEY_BOOK_NAME+","+KEY_BOOK_TYPE+" LIMIT "+int_position+",1";
            c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		return c;
	}
    
    
	
	/**
	 * Returns every part of every book with no WHERE or ORDER BY, so the row order is whatever
	 * SQLite produces.
	 */
	public Cursor fetchBookPartsAll() throws SQLException {
        
		Cursor c = null;
        try{
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_URL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK_PARTS;
            c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		return c;
	}
    
    
	
	/**
	 * int_id is written into the SQL as a number; a missing id gives an empty cursor, not null.
	 * This is the only fetch that returns the last-read url and scroll.
	 */
	public Cursor fetchBookId(long int_id) throws SQLException {
		
		Cursor c = null;
        try{
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_TITLE+","+KEY_BOOK_DESCRIPTION+","+KEY_BOOK_TYPE+","+KEY_BOOK_NEW_SIGNATURE+","+KEY_BOOK_SIZE+","+KEY_BOOK_BUY+","+KEY_BOOK_AUTHOR+","+KEY_BOOK_THUMBNAIL+","+KEY_BOOK_LAST_READ_URL+","+KEY_BOOK_LAST_READ_SCROLL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK+" WHERE "+KEY_ROWID+"="+int_id;
            c = mDb.rawQuery(sql_select, null);
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		return c;
	}
    
    
	
	/**
	 * Returns the parts of one book still waiting for download, meaning any type other than
	 * '3_downloaded', oldest timestamp first.
	 */
	public Cursor fetchBookParts(String str_book_name) throws SQLException {
		
		Cursor c = null;
        try{
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_PART_NAME+","+KEY_BOOK_NEW_SIGNATURE+","+KEY_BOOK_SIZE+","+KEY_BOOK_TYPE+","+KEY_BOOK_URL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK_PARTS+" WHERE "+KEY_BOOK_NAME+"=? AND "+KEY_BOOK_TYPE+"!='3_downloaded' ORDER BY "+KEY_TIMESTAMP;
            Log.d(LOG_TAG, "fetchBookParts: " +sql_select);
            // String.valueOf turns a null name into the text "null", so a null argument matches
            // only a book literally named null rather than throwing.
            c = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_book_name) });
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		return c;
	}

    /**
     * The complement of fetchBookParts: the parts of this book already marked '3_downloaded', with
     * no ordering.
     */
    public Cursor fetchBookPartsDownloaded(String str_book_name) throws SQLException {

        Cursor c = null;
        try{
            String sql_select =
                    "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_PART_NAME+","+KEY_BOOK_NEW_SIGNATURE+","+KEY_BOOK_SIZE+","+KEY_BOOK_TYPE+","+KEY_BOOK_URL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK_PARTS+" WHERE "+KEY_BOOK_NAME+"=? AND "+KEY_BOOK_TYPE+"='3_downloaded'";
            Log.d(LOG_TAG, "fetchBookParts: " +sql_select);
            c = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_book_name) });
        } catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
        }
        return c;
    }
	
    /**
     * Nothing stops a second row with the same book_name being inserted; update_book later keeps
     * one row per name and deletes the rest.
     */
    public long insert_into_book(String str_book_name,
                                 String str_book_title,
                                 String str_book_description,
                                 String str_book_author,
                                 String str_book_thumbnail,
                                 String str_book_type,
                                 String str_book_signature,
                                 long long_book_size,
                                 double double_buy,
                                 int int_order,
                                 long long_timestamp
								 ) throws SQLException {
        
		long long_result = -1;
        try{
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_BOOK_NAME, str_book_name);
			initialValues.put(KEY_BOOK_TITLE, str_book_title);
			initialValues.put(KEY_BOOK_DESCRIPTION, str_book_description);
			initialValues.put(KEY_BOOK_AUTHOR, str_book_author);
			initialValues.put(KEY_BOOK_THUMBNAIL, str_book_thumbnail);
			initialValues.put(KEY_BOOK_TYPE, str_book_type);
			// Writing the same value into both signature columns makes a fresh row count as
			// unchanged for book_changed and update_book_status.
			initialValues.put(KEY_BOOK_NEW_SIGNATURE, str_book_signature);
			initialValues.put(KEY_BOOK_SIGNATURE, str_book_signature);
			
			// Zero for size, order or buy leaves the column default, which is also 0, so the
			// result matches putting the value directly.
			if (long_book_size!=0){
				initialValues.put(KEY_BOOK_SIZE, long_book_size);
			}
			

			if (int_order!=0){
				initialValues.put(KEY_BOOK_ORDER, int_order);
			}
			
			if (double_buy!=0){
				initialValues.put(KEY_BOOK_BUY, double_buy);
			}
			
			// A caller that passes one shared timestamp for every row it writes keeps those rows
			// through delete_from_books_which_are_older with that same value; passing 0 stamps the
			// row with the current time instead.
			if (long_timestamp!=0){
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}
			
			long_result = mDb.insert(DATABASE_TABLE_BOOK, null, initialValues);
		}catch (Exception e) {
            Log.e(LOG_TAG, "ERROR: insert_into_book: " + e.getMessage());
		}
		return long_result;
	}
	
	
	
    /**
     * Stores the given value in the book_size column of every row with this name and refreshes
     * their timestamp; a value of 0 leaves book_size as it was but still refreshes the timestamp.
     */
    public boolean update_book_font(String str_book_name,
                         long long_book_font_size
								 ) throws SQLException {
        
		int int_nr_records;
		boolean bool_result = true;
        try{
			
			ContentValues initialValues = new ContentValues();

			if (long_book_font_size!=0){
				initialValues.put(KEY_BOOK_SIZE, long_book_font_size);
			}
			
			initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

			int_nr_records =  mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
			// Any positive row count returns true, so duplicate rows with this name also count as
			// success; 0 rows or an exception return false.
			if (int_nr_records==1) {
				bool_result = true;
			} else {
				if (int_nr_records > 1){
					bool_result = true;
				} else {
					bool_result = false;
				}
			}
		}catch (Exception e) {
            Log.e(LOG_TAG, "ERROR: update_book3: " + e.getMessage());
			bool_result = false;
		}
		return bool_result;
	}

	
	
	/**
	 * True when at least one row with this name has signature different from new_signature. For
	 * example, stored signature 'A' with new signature 'B' returns true; after
	 * update_book_downloaded copies 'B' over, it returns false.
	 */
	public boolean book_changed(String str_book_name) throws SQLException {
        
		boolean bool_result = false;
        try{
            Cursor c = null;
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_TITLE+","+KEY_BOOK_TYPE+","+KEY_BOOK_NEW_SIGNATURE+","+KEY_BOOK_SIZE+","+KEY_BOOK_AUTHOR+","+KEY_BOOK_THUMBNAIL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK+" WHERE "+KEY_BOOK_NAME+"=? AND "+KEY_BOOK_SIGNATURE+"!="+KEY_BOOK_NEW_SIGNATURE;
            c = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_book_name) });
           	 	// getCount runs the query; the cursor is closed here because the caller receives
           	 	// only the boolean.
           	 	Log.d(LOG_TAG, "book_changed: " +sql_select + " nr. rows: "+ c.getCount());         	 	         	
           	 	if (c.getCount() > 0) {
           	 		bool_result = true;
           	 	}
           	 	c.close();
			
		} catch (Exception e) {
            bool_result = false;
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		
		return bool_result;
	}
	
	
	public boolean save_readed_page(String str_book_name,
					 String str_last_read_url,
					 String str_position
								) throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
			ContentValues initialValues = new ContentValues();
         	// Every occurrence of "_decoded" is removed before storing, so "ch1_decoded.html" is
         	// saved as "ch1.html"; a null url throws here and the method returns false.
         	str_last_read_url = str_last_read_url.replace("_decoded", "");
			initialValues.put(KEY_BOOK_LAST_READ_URL, str_last_read_url);
		    // A null position throws at compareTo and the whole method returns false; an empty
		    // position skips the scroll and stores only the url and timestamp.
		    if(str_position.compareTo("") != 0){
				try{
					// first number found in the position string
					Scanner in = new Scanner(str_position).useDelimiter("[^0-9]+");
					// The Scanner skips leading non-digits, so "top:120,5" stores 120 and "-45"
					// stores 45 without its sign. No digits at all, or a number above
					// Integer.MAX_VALUE, throws here; the inner catch logs it and the url update
					// still goes ahead.
					initialValues.put(KEY_BOOK_LAST_READ_SCROLL, in.nextInt());
				} catch (Exception e) {
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
				}
       	 	}
			// The timestamp becomes the current time, so this row no longer carries a sync
			// timestamp that an earlier caller may have set.
			initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
    	 	int_nr_records =  mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
        	 	
		 	Log.d(LOG_TAG, "Update: " +str_last_read_url + " FOR: "+str_book_name);
		 	// Only exactly one updated row counts as success; with duplicate rows the update still
		 	// lands on all of them but false is returned.
		 	if (int_nr_records==1) {
        	 		Log.d(LOG_TAG, "Update2: " +str_last_read_url);
        	 	} else {
        	 		bool_result = false;
        	 	}
		 			
        } catch (Exception e) {
           	bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book44: " + e.getMessage());
		}
		return bool_result;
	}
    
    /**
     * Same scroll parsing and one-row success rule as save_readed_page, but the last-read url is
     * left untouched.
     */
    public boolean save_just_scroll(String str_book_name,
					 String str_position
								) throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
			ContentValues initialValues = new ContentValues();
		    if(str_position.compareTo("") != 0){
				try{
					// first number found in the position string
					Scanner in = new Scanner(str_position).useDelimiter("[^0-9]+");
					initialValues.put(KEY_BOOK_LAST_READ_SCROLL, in.nextInt());
				} catch (Exception e) {
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
				}
       	 	}
			initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
    	 	int_nr_records =  mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
        	 	
		 	if (int_nr_records==1) {
                bool_result = true;
        	 	} else {
        	 		bool_result = false;
        	 	}
		 			
        } catch (Exception e) {
           	bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book44: " + e.getMessage());
		}
		return bool_result;
	}
    
	
	/**
	 * Return a Cursor over the book records with the given name
	 * 
	 * @return Cursor over the matching books
	 */
	public Cursor fetchBookOneRecord(String str_book_name) throws SQLException {
		
		// update_book and update_book_purchased keep whichever row SQLite returns first here;
		// there is no ORDER BY, so that choice is not fixed by the query. The caller must close
		// the cursor.
		Cursor c = null;
        try{
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_SIGNATURE+","+KEY_BOOK_TYPE+","+KEY_BOOK_BUY+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK+" WHERE "+KEY_BOOK_NAME+"=?";
            Log.d(LOG_TAG, "fetchBookParts: " +sql_select);         	 	         	
            c = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_book_name) });
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		return c;
	}
	
	
	
    /**
     * Updates an existing book row only: no match returns false and inserts nothing, so a new book
     * must go through insert_into_book. Null string arguments throw at compareTo and make the
     * method return false.
     */
    public boolean update_book(String str_book_name,
					 boolean bool_book_already_downloaded,
					 String str_book_title,
                           String str_book_description,
                           String str_book_author,
                           String str_book_thumbnail,
                           String str_book_type,
                           String str_book_signature,
                           long long_book_size,
                           double double_buy,
                           int int_order,
                           long long_timestamp
								 ) throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
		
        try{
			int int_row_id;
			
			Cursor c = fetchBookOneRecord(str_book_name);
			// A null cursor from a failed fetchBookOneRecord throws here and is reported as false.
			if (c.moveToNext()) {
				int_row_id = c.getInt(c.getColumnIndexOrThrow(KEY_ROWID));         	    	  
				c.close();
			
				// delete other records
				String str_sql_delete_cond = KEY_BOOK_NAME + "=? AND id!='"+int_row_id+"'";
				Log.d(LOG_TAG, "delete_book_part: " + str_sql_delete_cond );         	
				// Removing every other row with this name leaves one row, so the update below is
				// expected to count exactly 1. SQLite compares the quoted id by value because the
				// id column has integer affinity.
				mDb.delete(DATABASE_TABLE_BOOK, str_sql_delete_cond, new String[] { String.valueOf(str_book_name) });
			
				ContentValues initialValues = new ContentValues();
			
				// Empty strings mean keep the stored value for title, description, author and
				// thumbnail.
				if (str_book_title.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_TITLE, str_book_title);
				}
			
				if (str_book_description.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_DESCRIPTION, str_book_description);
				}
			
				if (str_book_author.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_AUTHOR, str_book_author);
				}
			
				if (str_book_thumbnail.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_THUMBNAIL, str_book_thumbnail);
				}
			
				Log.d(LOG_TAG, "Name: "+str_book_name+" SIGNATURE: "+str_book_signature+" bool_book_already_downloaded: " + bool_book_already_downloaded);         	
	   	    
				// When the book is already downloaded the old signature is normally kept while
				// new_signature takes the incoming one. For example, stored 'A' with incoming 'B'
				// leaves signature 'A' and new_signature 'B', so book_changed returns true.
				if (!bool_book_already_downloaded) {
					initialValues.put(KEY_BOOK_SIGNATURE, str_book_signature);
				}
	   	    
				if (str_book_signature.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_NEW_SIGNATURE, str_book_signature);
				}
	   	    
				// A non-empty type also writes the signature, even when
				// bool_book_already_downloaded is true, so the old signature is kept only when
				// str_book_type is empty.
				if (str_book_type.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_TYPE, str_book_type);
					initialValues.put(KEY_BOOK_SIGNATURE, str_book_signature);
				}
	   	    
				if (long_book_size!=0) {
					initialValues.put(KEY_BOOK_SIZE, long_book_size);
				}
			
				if (double_buy!=0) {
					initialValues.put(KEY_BOOK_BUY, double_buy);
				}
			
				if (int_order!=0){
					initialValues.put(KEY_BOOK_ORDER, int_order);
				}
			
				if (long_timestamp!=0){
					initialValues.put(KEY_TIMESTAMP, long_timestamp);
				} else {
					initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
				}
			
				int_nr_records =  mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
				if (int_nr_records==1) {
					bool_result = true;
				} else {
					// More than one updated row means a duplicate appeared after the delete above;
					// delete_book then removes every row with this name and false is returned.
					if (int_nr_records > 1){
						// record problem delete record
						delete_book(str_book_name);
						bool_result = false;
					} else {
						bool_result = false;
					}
				}
			} else {
				c.close();
				bool_result = false;
			}
		}catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book5: " + e.getMessage());
		}
		return bool_result;
	}
	
	/**
	 * Works only on a book whose stored buy is above zero; a price of 0 or below returns false and
	 * changes nothing, so calling this twice never flips the sign back.
	 */
	public boolean update_book_purchased(String str_book_name) throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
			int int_row_id;
			double double_buy = 0;
			
			Cursor c = fetchBookOneRecord(str_book_name);
			if (c.moveToNext()) {
				int_row_id = c.getInt(c.getColumnIndexOrThrow(KEY_ROWID));
				// For example, a stored price of 2.99 is written back as -2.99.
				double_buy = c.getDouble(c.getColumnIndexOrThrow(KEY_BOOK_BUY));
				c.close();
			
				// Only for purchased books!!!!
            	if (double_buy<=0){
            		// Neither the duplicate rows nor the timestamp are touched in this branch.
            		bool_result = false;
        		} else {     	    

					// a negative price marks the book as purchased
					double_buy = double_buy * -1;

					// delete other records
					String str_sql_delete_cond = KEY_BOOK_NAME + "=? AND id!='"+int_row_id+"'";
					// As in update_book, duplicates are removed first so the update below should
					// count exactly one row.
					Log.d(LOG_TAG, "delete_book_part: " + str_sql_delete_cond );         	
					mDb.delete(DATABASE_TABLE_BOOK, str_sql_delete_cond, new String[] { String.valueOf(str_book_name) });
			
					ContentValues initialValues = new ContentValues();
			
					if (double_buy!=0){
						initialValues.put(KEY_BOOK_BUY, double_buy);
					}
			
					initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			
					int_nr_records =  mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
					if (int_nr_records==1) {
						bool_result = true;
					} else {
						if (int_nr_records > 1){
							// record problem delete record
							delete_book(str_book_name);
							bool_result = false;
						} else {
							bool_result = false;
						}
					}
				}
			} else {
				c.close();
				bool_result = false;
			}
		}catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book5: " + e.getMessage());
		}
		return bool_result;
	}
    
    /**
     * Sets type '4_online_available' and the current time on the book row and on every part of
     * that book. Returns true whenever no exception occurs, even if no row matched.
     */
    public boolean update_book_online_avaliable(String str_book_name) throws SQLException {
        
		boolean bool_result = true;
        try{
            
            ContentValues initialValues = new ContentValues();
            
            initialValues.put(KEY_BOOK_TYPE, "4_online_available");
            
            initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
            
            mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
            mDb.update(DATABASE_TABLE_BOOK_PARTS, initialValues, KEY_BOOK_NAME + "=?", new String[] { String.valueOf(str_book_name) });
             
		}catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book6: " + e.getMessage());
		}
		return bool_result;
	}
	
	
	
     /**
      * An empty type keeps the column default ''. Both signature columns get the same value, so
      * the new part is not flagged by update_book_part_status. Returns the new row id, or -1 on
      * failure.
      */
     public long insert_into_book_part(String str_book_name,
    								String str_part_name,
                                    String str_part_url,
                                    String str_part_signature,
                                    String str_book_part_type,
                                    long long_part_size,
                                    long long_timestamp
								 ) throws SQLException {
        
		long long_result = -1;
        try{
			
			ContentValues initialValues = new ContentValues();
   	    
			initialValues.put(KEY_BOOK_NAME, str_book_name);
			initialValues.put(KEY_BOOK_PART_NAME, str_part_name);
			initialValues.put(KEY_BOOK_URL, str_part_url);
	   	    
			if (str_book_part_type.compareTo("")!=0) {
				initialValues.put(KEY_BOOK_TYPE, str_book_part_type);
			}
	   	    
			initialValues.put(KEY_BOOK_NEW_SIGNATURE, str_part_signature);
			initialValues.put(KEY_BOOK_SIGNATURE, str_part_signature);
			
			if (long_part_size!=0){
				initialValues.put(KEY_BOOK_SIZE, long_part_size);
			}
			
			
			// Timestamp 0 is replaced by the current time, the same rule as insert_into_book.
			if (long_timestamp!=0){
				initialValues.put(KEY_TIMESTAMP, long_timestamp);
			} else {
				initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			}
			
			long_result = mDb.insert(DATABASE_TABLE_BOOK_PARTS, null, initialValues);
		}catch (Exception e) {
            Log.e(LOG_TAG, "ERROR: insert_into_book: " + e.getMessage());
		}
		return long_result;
	}
	
	
    /**
     * Addresses one part by row id. Setting both signatures to the same value clears the changed
     * state that update_book_part_status checks. The timestamp is left unchanged, so the part
     * keeps whatever stamp the sync gave it.
     */
    public boolean update_book_part_downloaded(int int_rowid,
					 String str_book_part_type,
                           String str_book_signature
								 ) throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
			ContentValues initialValues = new ContentValues();

			if (str_book_part_type.compareTo("")!=0) {
				initialValues.put(KEY_BOOK_TYPE, str_book_part_type);
			}
			
			initialValues.put(KEY_BOOK_NEW_SIGNATURE, str_book_signature);
			initialValues.put(KEY_BOOK_SIGNATURE, str_book_signature);
			
			// Only exactly one updated row returns true; every other count only changes the log
			// line.
			int_nr_records = mDb.update(DATABASE_TABLE_BOOK_PARTS, initialValues, KEY_ROWID +"="+ int_rowid, null);
			if (int_nr_records==1) {
				Log.d(LOG_TAG, "update_book_part_downloaded: Sig: "+str_book_signature+" "+int_nr_records);
				bool_result = true;
            } else {
                if (int_nr_records > 1){
	                Log.d(LOG_TAG, "update_book_part_downloaded, Sig: "+str_book_signature+" "+int_nr_records);
	            	bool_result = false;    
            	} else {
	                Log.d(LOG_TAG, "update_book_part_downloaded Sig, "+str_book_signature+" "+int_nr_records);
            		bool_result = false;
            	}
            }
 		}catch (Exception e) {
			Log.e(LOG_TAG, "UPDATE PART ERROR: "+e.getMessage());
           	bool_result = false;
		}

		return bool_result;
	}

	
	
    /**
     * Stamps one part, found by row id, with the current time; true only if exactly one row was
     * updated.
     */
    public boolean update_book_part_just_timestamp(int int_rowid) throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
			ContentValues initialValues = new ContentValues();

	    	initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
			
			int_nr_records = mDb.update(DATABASE_TABLE_BOOK_PARTS, initialValues, KEY_ROWID +"="+ int_rowid, null);
			if (int_nr_records==1) {
				bool_result = true;
            } else {
                if (int_nr_records > 1){
	            	bool_result = false;    
            	} else {
            		bool_result = false;
            	}
            }
		}catch (Exception e) {
           	Log.e(LOG_TAG, "UPDATE PART ERROR: "+e.getMessage());
           	bool_result = false;
		}

		return bool_result;
	}

	
    
	/**
	 * Marks every row with this name as downloaded in one statement, sets book_unzip_running back
	 * to 'no', and copies new_signature into signature column to column, so book_changed turns
	 * false for the book.
	 */
	public boolean update_book_downloaded(String str_book_name) throws SQLException {
		
		boolean bool_result = true;
		
		try{
			
    	 	String str_sql_update =
				"UPDATE "+
				DATABASE_TABLE_BOOK+
				" SET "+
				KEY_BOOK_TYPE + "='3_downloaded" +
				"',"+KEY_BOOK_UNZIP_RUNNING + "='no" +
				"',"+KEY_BOOK_SIGNATURE + "=" + KEY_BOOK_NEW_SIGNATURE +
				" WHERE "+
				KEY_BOOK_NAME +"=?";
            		
            // execSQL reports no row count, so true is returned even when no book has this name;
            // only an exception gives false.
            mDb.execSQL(str_sql_update, new Object[] { String.valueOf(str_book_name) });
                        
		} catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book1: " + e.getMessage());
		}
		return bool_result;
	}
	
	
	
    /**
     * Sets book_unzip_running to 'yes' for every row with this name; update_book_downloaded is
     * what sets it back to 'no'. Returns true unless an exception occurs.
     */
    public boolean update_book_zip_start(String str_book_name) throws SQLException {
        
        boolean bool_result = true;
		
		try{
			ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_BOOK_UNZIP_RUNNING, "yes");
            mDb.update(DATABASE_TABLE_BOOK, initialValues, KEY_BOOK_NAME +"=?", new String[] { String.valueOf(str_book_name) });
		} catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book2: " + e.getMessage());
		}
		return bool_result;
	}
	
	 
	
    /**
     * Scans all books and marks as '2_downloaded_part_changed' those whose two signatures differ
     * and which are either downloaded or named 'EEGintro'.
     */
    public boolean update_book_status() throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
			ContentValues initialValues = new ContentValues();
			
       	 	initialValues.put(KEY_BOOK_TYPE, "2_downloaded_part_changed");
			
          	// The parentheses make the signature test apply to both alternatives; without them,
          	// every row named 'EEGintro' would be marked whatever its signatures.
          	String str_sql_update_cond = KEY_BOOK_SIGNATURE +"!="+ KEY_BOOK_NEW_SIGNATURE + " AND ("+ KEY_BOOK_TYPE +"='3_downloaded' OR "+ KEY_BOOK_NAME +"='EEGintro')";
          	int_nr_records = mDb.update(DATABASE_TABLE_BOOK, initialValues, str_sql_update_cond,null);
           	// Only exactly one marked row returns true: zero rows and several rows both return
           	// false, though in the second case the rows are still marked.
           	if (int_nr_records==1) {
           		Log.d(LOG_TAG, "UPDATE update_book_status1: " +int_nr_records);
           		bool_result = true;
            } else {
                if (int_nr_records > 1){
                	Log.d(LOG_TAG, "UPDATE update_book_status2: " +int_nr_records);
                	bool_result = false;    
            } else {
            	Log.d(LOG_TAG, "UPDATE update_book_status3: " +int_nr_records);
            	bool_result = false;
            }
            }
		}catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book_status: " + e.getMessage());
		}
		return bool_result;
	}
	
    /**
     * The same marking as update_book_status, applied to book_parts with no name exception: a
     * downloaded part whose signatures differ becomes '2_downloaded_part_changed'.
     */
    public boolean update_book_part_status() throws SQLException {
        
		boolean bool_result = true;
        int int_nr_records;
        try{
        	Log.d(LOG_TAG, "UPDATE update_book_part_status0");
			ContentValues initialValues = new ContentValues();
			
       	 	initialValues.put(KEY_BOOK_TYPE, "2_downloaded_part_changed");
			
          	String str_sql_update_cond = KEY_BOOK_SIGNATURE +"!="+ KEY_BOOK_NEW_SIGNATURE + " AND "+ KEY_BOOK_TYPE +"='3_downloaded'";
          	int_nr_records = mDb.update(DATABASE_TABLE_BOOK_PARTS, initialValues, str_sql_update_cond,null);
            if (int_nr_records==1) {
            		Log.d(LOG_TAG, "UPDATE update_book_part_status1: " +int_nr_records);
            	bool_result = true;
            } else {
                if (int_nr_records > 1){
                	Log.d(LOG_TAG, "UPDATE update_book_part_status2: " +int_nr_records);
                	bool_result = false;    
                } else {
	            	Log.d(LOG_TAG, "UPDATE update_book_part_status3: " +int_nr_records);
	            	bool_result = false;
            	}
            }
		}catch (Exception e) {
			bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book_part_status: " + e.getMessage());
		}
		return bool_result;
	}
	
    /**
     * Unlike fetchBookParts, this returns the stored signature column, not new_signature, for one
     * book/part pair. The caller must close the cursor.
     */
    public Cursor fetchBookPartsOneRecord(String str_book_name, String str_part_name) throws SQLException {
        
		Cursor c = null;
        try{
            String sql_select =
                "SELECT "+KEY_ROWID+","+KEY_BOOK_NAME+","+KEY_BOOK_PART_NAME+","+KEY_BOOK_SIGNATURE+","+KEY_BOOK_SIZE+","+KEY_BOOK_TYPE+","+KEY_BOOK_URL+","+KEY_TIMESTAMP+" FROM "+DATABASE_TABLE_BOOK_PARTS+" WHERE "+KEY_BOOK_NAME+"=? AND "+KEY_BOOK_PART_NAME+"=?";
            Log.d(LOG_TAG, "fetchBookParts: " +sql_select);         	 	         	
            c = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_book_name), String.valueOf(str_part_name) });
		} catch (Exception e) {
            Log.e(LOG_TAG, "ERROR fetchBook: " + e.getMessage());
		}
		return c;
	}
    
    
	
    /**
     * The per-part counterpart of update_book: it updates an existing part only and returns false
     * without inserting when the pair is missing, so new parts go through insert_into_book_part.
     */
    public boolean update_book_part(String str_book_name,
									String str_part_name,
									boolean bool_book_already_downloaded,
									String str_part_url,
									String str_part_signature,
									String str_book_part_type,
									long long_part_size,
									long long_timestamp
									) throws SQLException {
        
        int row_id = -1;
		boolean bool_result = true;
        int int_nr_records;
        try{
			Cursor c = fetchBookPartsOneRecord(str_book_name, str_part_name);
			if (c.moveToNext()) {
				row_id = c.getInt(c.getColumnIndexOrThrow(KEY_ROWID));         	    	  
				c.close();
			
				// delete duplicate records
				String str_sql_delete_cond = KEY_BOOK_NAME+"=? AND "+KEY_BOOK_PART_NAME+"=? AND id!='"+row_id+"'";
				Log.d(LOG_TAG, "delete_book_part: " + str_sql_delete_cond );         	
				// Duplicates of the same book and part name are removed first, keeping the row
				// fetched above, so the update below should count one row.
				mDb.delete(DATABASE_TABLE_BOOK_PARTS, str_sql_delete_cond, new String[] { String.valueOf(str_book_name), String.valueOf(str_part_name) });

                ContentValues initialValues = new ContentValues();
    	    
				// Unlike the other fields, the url is always written, so an empty str_part_url
				// clears the stored url.
				initialValues.put(KEY_BOOK_URL, str_part_url);
	    	    
				// For a downloaded part the stored signature stays while new_signature takes the
				// incoming one. Unlike update_book, a non-empty type does not override this.
				if (!bool_book_already_downloaded) {
					initialValues.put(KEY_BOOK_SIGNATURE, str_part_signature);
				}
				initialValues.put(KEY_BOOK_NEW_SIGNATURE, str_part_signature);
	    	    
				if (str_book_part_type.compareTo("")!=0) {
					initialValues.put(KEY_BOOK_TYPE, str_book_part_type);
				}
	    	    
				if (long_part_size!=0) {
					initialValues.put(KEY_BOOK_SIZE, long_part_size);
				}
				
				if (long_timestamp!=0){
					initialValues.put(KEY_TIMESTAMP, long_timestamp);
				} else {
					initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());
				}
				
    	    	int_nr_records = mDb.update(DATABASE_TABLE_BOOK_PARTS, initialValues, KEY_BOOK_NAME + "=? AND "+KEY_BOOK_PART_NAME + "=?", new String[] { String.valueOf(str_book_name), String.valueOf(str_part_name) });
    	    	if (int_nr_records==1) {
    	    		bool_result = true;
    	        } else {
    	        	// With duplicates already deleted, a count other than 1 returns false, but
    	        	// nothing is deleted here.
    	        	if (int_nr_records > 1){
    	        		bool_result = false;    
    	        	} else {
    	        		bool_result = false;
    	        	}
    	        }
			} else {
				c.close();
				bool_result = false;
    	   }
 		}catch (Exception e) {
           	bool_result = false;
            Log.e(LOG_TAG, "ERROR: update_book_part: " + e.getMessage());
		}
		return bool_result;
	}
    
    
    
    
	
    /**
     * Removes only the book rows with this name; its parts stay until delete_book_parts. Returns
     * true when at least one row went; failures are not logged.
     */
    public boolean delete_book(String str_book_name) throws SQLException {
    
        boolean bool_result = false;
        try{
        	String str_sql_delete_cond = KEY_BOOK_NAME+"=?";
        	Log.d(LOG_TAG, "delete_book: " + str_sql_delete_cond );
        	int int_affected_rows = mDb.delete(DATABASE_TABLE_BOOK, str_sql_delete_cond, new String[] { String.valueOf(str_book_name) });
        	if (int_affected_rows > 0) {
        		bool_result = true;
        	}
        }catch (Exception e) {
        	bool_result = false;
        }
        return bool_result;
    }
	
    /**
     * Removes every part row of this book; false means no row matched or an exception occurred.
     */
    public boolean delete_book_parts(String str_book_name) throws SQLException {
        
        boolean bool_result = false;
        try{
        	String str_sql_delete_cond = KEY_BOOK_NAME+"=?";
        	Log.d(LOG_TAG, "delete_book: " + str_sql_delete_cond );
        	int int_affected_rows = mDb.delete(DATABASE_TABLE_BOOK_PARTS, str_sql_delete_cond, new String[] { String.valueOf(str_book_name) });
        	if (int_affected_rows > 0) {
        		bool_result = true;
        	}
        }catch (Exception e) {
        	bool_result = false;
        }
        return bool_result;
    }
    

        
    /**
     * The test is inequality, not less-than, so a row stamped later than the given value is
     * removed too. For example, with long_timestamp 1000, a row at 900 or 1100 of type
     * '4_online_available' is deleted, while a row at 1000, or any '3_downloaded' row, stays.
     */
    public boolean delete_from_books_which_are_older(long long_timestamp) throws SQLException {
        
        boolean bool_result = false;
        try{
			
        	// delete records not touched by the last sync, except downloaded books
        	String str_sql_delete_cond = KEY_TIMESTAMP + "!=" + long_timestamp +" AND "+ KEY_BOOK_TYPE + " != '3_downloaded'";
        	Log.d(LOG_TAG, "delete_book: " + str_sql_delete_cond );
        	// No arguments are bound because the timestamp is written into the condition as a
        	// number.
        	int int_affected_rows = mDb.delete(DATABASE_TABLE_BOOK, str_sql_delete_cond, null);
        	if (int_affected_rows > 0) {
        		bool_result = true;
        	}
        }catch (Exception e) {
        	bool_result = false;
        }
        return bool_result;
    }
	
    /**
     * The same rule applied to book_parts: any part not stamped exactly long_timestamp and not
     * '3_downloaded' is deleted. A part refreshed by update_book_part_just_timestamp carries the
     * current time, so it is removed here unless that time equals the value passed.
     */
    public boolean delete_from_book_parts_which_are_older(long long_timestamp) throws SQLException {
        
        boolean bool_result = false;
        try{
			
        	// delete records not touched by the last sync, except downloaded parts
        	String str_sql_delete_cond = KEY_TIMESTAMP + "!=" + long_timestamp +" AND "+KEY_BOOK_TYPE + " != '3_downloaded'";
        	Log.d(LOG_TAG, "delete_book: " + str_sql_delete_cond );
        	// Returns true only when at least one part was deleted, so false can mean either
        	// nothing was outdated or an exception occurred.
        	int int_affected_rows = mDb.delete(DATABASE_TABLE_BOOK_PARTS, str_sql_delete_cond, null);
        	if (int_affected_rows > 0) {
        		bool_result = true;
        	}
        }catch (Exception e) {
        	bool_result = false;
        }
        return bool_result;
    }
	
}
