/*
 * Gathers the app's file, database and server work behind one instance bound to a Context. Paths
 * hang off external storage: BOOKS_FOLDER holds each book in its own folder plus the user key, and
 * BOOKS_FOLDER_TMP holds request and scratch files. Each database step opens and closes its own
 * DbAdapter. Server calls go through post, which form-encodes name/value pairs to server_url plus
 * a method name, and results come back as the app's numeric status codes rather than exceptions.
 * syncronize_books stamps every catalog row with one timestamp, then removes the rows that are
 * older.
 */
package eu.jallara.eegguide;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's helper: the books' folders and files, the first records, the book pages' key and
 * decryption, and the calls to the book server.
 */
public class UtilsCstatus {
	private static final String LOG_TAG = "UtilsCstatus";
	// spacerc.gif holds spacer.gif's key XORed with this mask
	private static final byte[] XOR_MASK = {0x5a, 0x3c, 0x71, 0x0e, 0x2b, 0x66, 0x19, 0x47};

	/**
	 * Computed per instance at construction, from the external storage directory of that moment.
	 */
	public String BOOKS_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Book";
	public String BOOKS_FOLDER_TMP = BOOKS_FOLDER + "/tmp";
	public String START_DOWNLOAD_FILE = BOOKS_FOLDER_TMP + "/start_download";
	/**
	 * Written by register_user; whether it exists separates a registered user (10011) from one
	 * whose key is missing (10027).
	 */
	private String USER_KEY_FILE = BOOKS_FOLDER + "/user.key";

	// the books that ship inside the app, under assets/<name>/
	public String[] arr_local_books = {"EEGintro"};
	/**
	 * Kept in step with arr_local_books: entry i is the title, and the next array's entry i the
	 * author, of book i.
	 */
	private String[] arr_local_books_title = {"EEG Introduction"};
	private String[] arr_local_books_author = {"EEG Guide"};

	private Context mCtx;

	public UtilsCstatus(Context context) {
		mCtx = context;
	}

	public UtilsCstatus(DbAdapter dbAdapter, Context context) {
		// each database step opens its own adapter: the one handed in is often null or closed
		this(context);
	}

	//*****************************************************************************************
	// FILES
	//*****************************************************************************************

	public void create_books_folders() {
		// mkdirs leaves existing folders as they are, so this can run at every start.
		create_folder_if_not_exists(BOOKS_FOLDER);
		create_folder_if_not_exists(BOOKS_FOLDER_TMP);
	}

	public boolean dir_exists(String str_path) {
		return new File(str_path).isDirectory();
	}

	public boolean file_exists(String str_path) {
		return new File(str_path).isFile();
	}

	public boolean delete_file(String str_path) {
		return new File(str_path).delete();
	}

	public void create_folder_if_not_exists(String str_path) {
		new File(str_path).mkdirs();
	}

	public void create_empty_tmp_file(String str_path) {
		try {
			// Creates the parent folders, then opens and closes a stream, which leaves a zero-byte
			// file and truncates any existing one.
			new File(str_path).getParentFile().mkdirs();
			new FileOutputStream(str_path).close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "create_empty_tmp_file: " + e.getMessage());
		}
	}

	public String get_file_content(String str_path) {
		try {
			// A missing or unreadable file gives "", the same as an empty one.
			return new String(read_bytes(new FileInputStream(str_path)), "UTF-8");
		} catch (IOException e) {
			Log.e(LOG_TAG, "get_file_content: " + e.getMessage());
			return "";
		}
	}

	// last segment of a URL's path: http://host/part/Book/part1.zip gives part1.zip
	public String basename(String str_url) {
		String str_path = str_url;
		try {
			str_path = new URL(str_url).getPath();
		} catch (Exception e) {
			Log.e(LOG_TAG, "basename: " + e.getMessage());
		}
		// Without a slash the whole path is returned. When the URL can't be parsed the raw string
		// is cut the same way, so a/b/c.zip also gives c.zip.
		return str_path.substring(str_path.lastIndexOf('/') + 1);
	}

	// extracts a zip into the folder that holds it
	public void unzip_file(String str_zip_file) throws IOException {
		// Entries land relative to the zip's own folder. Directory entries are created as folders,
		// and each file entry gets its parents created first, because a zip need not list folders
		// before their files.
		File f_folder = new File(str_zip_file).getParentFile();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(str_zip_file));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File f_out = new File(f_folder, entry.getName());
				if (entry.isDirectory()) {
					f_out.mkdirs();
					continue;
				}
				f_out.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f_out);
				// copy leaves the zip stream open, which the loop needs: closing it would end
				// reading after the first entry.
				copy(zip, out);
				out.close();
			}
		} finally {
			zip.close();
		}
	}

	// 10019 when the file has the size and the MD5 the catalog gave, 10020 otherwise
	public int check_if_downloaded_file_is_ok_on_size_and_signature(String str_file_name, long long_size, String str_signature) {
		File f = new File(str_file_name);
		try {
			// The size is compared first, so the MD5 is computed only when the lengths match. A
			// missing file has length 0 or fails to open, and both cases end in 10020. md5 gives
			// lowercase hex, hence the case-insensitive compare.
			if (f.length() == long_size && md5(new FileInputStream(f)).equalsIgnoreCase(str_signature)) {
				return 10019;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "check_if_downloaded_file_is_ok: " + e.getMessage());
		}
		return 10020;
	}

	public String getPurchaseId(String str_book_name) {
		// The Play product id is the lowercased book name: EEGadvanced is bought as eegadvanced.
		return str_book_name.toLowerCase();
	}

	//*****************************************************************************************
	// BOOK PAGES: spacer.gif holds the AES key as 32 hex digits, spacerc.gif the same XORed
	//*****************************************************************************************

	public void putXORFileContent(String str_dst_file, String str_src_file) {
		try {
			// XOR with the same mask undoes itself, so the same call both masks and unmasks a
			// file.
			byte[] arr_bytes = xor(read_bytes(new FileInputStream(str_src_file)));
			FileOutputStream out = new FileOutputStream(str_dst_file);
			out.write(arr_bytes);
			out.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "putXORFileContent: " + e.getMessage());
		}
	}

	public String getKeyFromXOREDFile(String str_file) {
		if (!file_exists(str_file)) {
			return "";
		}
		try {
			// Trimmed so a trailing newline or whitespace in the file never reaches the key.
			return new String(xor(read_bytes(new FileInputStream(str_file))), "US-ASCII").trim();
		} catch (IOException e) {
			Log.e(LOG_TAG, "getKeyFromXOREDFile: " + e.getMessage());
			return "";
		}
	}

	// AES/CBC/PKCS5Padding page, key and IV in hex; "" when it can't be read or decrypted
	public String decodeAES(String str_file, String str_key_hex, String str_iv_hex) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// 32 hex digits give the 16 bytes of an AES-128 key, and the IV must also come to 16
			// bytes. A bad digit, a wrong length, a wrong key or damaged padding all land in the
			// catch and give "".
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex_to_bytes(str_key_hex), "AES"), new IvParameterSpec(hex_to_bytes(str_iv_hex)));
			return new String(cipher.doFinal(read_bytes(new FileInputStream(str_file))), "UTF-8");
		} catch (Exception e) {
			Log.d(LOG_TAG, "decodeAES: " + str_file + " " + e.getMessage());
			return "";
		}
	}

	//*****************************************************************************************
	// DATABASE
	//*****************************************************************************************

	// the local books, opened at their index inside the app's assets
	public void create_initial_records() {
		// Names already stored are skipped, so this can run on every start without duplicating
		// rows.
		DbAdapter mDbHelper = new DbAdapter(mCtx);
		mDbHelper.open();
		for (int i = 0; i < arr_local_books.length; i++) {
			String str_book_name = arr_local_books[i];
			Cursor record = mDbHelper.fetchBookOneRecord(str_book_name);
			boolean bool_exists = record.getCount() > 0;
			record.close();
			if (bool_exists) {
				continue;
			}
			String str_signature = "";
			try {
				// The signature is the MD5 of the bundled index.html; when that asset can't be
				// opened, the row is still made, with an empty signature.
				str_signature = md5(mCtx.getAssets().open(str_book_name + "/index.html"));
			} catch (IOException e) {
				Log.e(LOG_TAG, "create_initial_records: " + e.getMessage());
			}
			mDbHelper.insert_into_book(str_book_name, arr_local_books_title[i], "", arr_local_books_author[i],
					str_book_name + "/thumbnail.png", "1_localbook", str_signature, 0, 0, 0, 0);
			// The asset URL of the bundled index page is stored as the book's read page.
			mDbHelper.save_readed_page(str_book_name, "file:///android_asset/" + str_book_name + "/index.html", "0");
		}
		mDbHelper.close();
	}

	// removes the book's folder; the server still offers it (10034): online available again
	public void delete_book(int int_id, int int_check_status) {
		DbAdapter mDbHelper = new DbAdapter(mCtx);
		mDbHelper.open();
		String str_book_name = "";
		Cursor record = mDbHelper.fetchBookId(int_id);
		if (record.moveToNext()) {
			str_book_name = record.getString(record.getColumnIndexOrThrow("book_name"));
		}
		record.close();
		// An unknown id leaves the name empty, and then nothing is deleted.
		if (str_book_name.compareTo("") != 0) {
			delete_folder(new File(BOOKS_FOLDER + "/" + str_book_name));
			// 10034 keeps the row and marks it online available, so the book can be downloaded
			// again; any other status removes the book and its parts from the database.
			if (int_check_status == 10034) {
				mDbHelper.update_book_online_avaliable(str_book_name);
			} else {
				mDbHelper.delete_book(str_book_name);
				mDbHelper.delete_book_parts(str_book_name);
			}
		}
		mDbHelper.close();
	}

	//*****************************************************************************************
	// BOOK SERVER
	//*****************************************************************************************

	// 10012: no user, 10027: registered user's key file missing, 10011: registered
	public int check_user_initial_status() {
		// A user row with an empty username counts as no user.
		String[] arr_user = fetch_user();
		if (arr_user[0].compareTo("") == 0) {
			return 10012;
		}
		if (!file_exists(USER_KEY_FILE)) {
			return 10027;
		}
		return 10011;
	}

	// registers the user of the user table; 10004 is the register command
	public int register_user(int int_command) {
		String[] arr_user = fetch_user();
		String str_answer;
		try {
			// The user table's username, password and device user are posted to the register
			// method.
			str_answer = post("register", "username", arr_user[0], "password", arr_user[1], "device_user", arr_user[2]);
		} catch (IOException e) {
			Log.e(LOG_TAG, "register_user: " + e.getMessage());
			return 10003;
		}
		// An answer of the form "ok <key>" stores everything after its first three characters as
		// the user key: "ok abc" writes abc and returns 10014. Other answers map to 10017 exists,
		// 10015 empty password, 10016 wrong email, and anything else to 10013.
		if (str_answer.startsWith("ok ")) {
			try {
				FileOutputStream out = new FileOutputStream(USER_KEY_FILE);
				out.write(str_answer.substring(3).getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "register_user key: " + e.getMessage());
				// Failing to store the key is reported the same way as an unknown answer, 10013.
				return 10013;
			}
			return 10014;
		} else if (str_answer.compareTo("exists") == 0) {
			return 10017;
		} else if (str_answer.compareTo("empty_password") == 0) {
			return 10015;
		} else if (str_answer.compareTo("wrong_email") == 0) {
			return 10016;
		}
		return 10013;
	}

	// stores the server's catalog; 10001 stored, 10002 refused, 10003 no connection
	public int syncronize_books(int int_command) {
		String[] arr_user = fetch_user();
		JSONArray arr_books;
		try {
			String str_answer = post("books", "username", arr_user[0], "password", arr_user[1]);
			// An IOException means no connection (10003); any other failure, such as an answer
			// without a books array, is a refusal (10002).
			arr_books = new JSONObject(str_answer).getJSONArray("books");
		} catch (IOException e) {
			Log.e(LOG_TAG, "syncronize_books: " + e.getMessage());
			return 10003;
		} catch (Exception e) {
			Log.e(LOG_TAG, "syncronize_books refused: " + e.getMessage());
			return 10002;
		}
		// One timestamp marks every row touched in this run. Afterwards, rows with an older stamp
		// are the ones the catalog no longer lists, and those are deleted.
		long long_timestamp = System.currentTimeMillis();
		DbAdapter mDbHelper = new DbAdapter(mCtx);
		mDbHelper.open();
		try {
			for (int i = 0; i < arr_books.length(); i++) {
				JSONObject book = arr_books.getJSONObject(i);
				String str_book_name = book.getString("name");
				String str_thumbnail = book.getString("thumbnail");
				// null means no stored row: the book is new and is inserted as 4_online_available.
				// Otherwise the existing row is updated.
				String str_book_type = stored_type(mDbHelper.fetchBookOneRecord(str_book_name), "book_type");
				if (str_book_type == null) {
					mDbHelper.insert_into_book(str_book_name, book.getString("title"), book.getString("description"), book.getString("author"),
							str_thumbnail, "4_online_available", book.getString("signature"), book.getLong("size"), book.getDouble("buy"), book.getInt("order"), long_timestamp);
				} else {
					// Only these three stored types count as on the device, and that is what
					// update_book is told.
					boolean bool_downloaded = str_book_type.compareTo("1_localbook") == 0 || str_book_type.compareTo("2_downloaded_part_changed") == 0 || str_book_type.compareTo("3_downloaded") == 0;
					mDbHelper.update_book(str_book_name, bool_downloaded, book.getString("title"), book.getString("description"), book.getString("author"),
							str_thumbnail, "", book.getString("signature"), book.getLong("size"), book.getDouble("buy"), book.getInt("order"), long_timestamp);
				}
				JSONArray arr_parts = book.getJSONArray("parts");
				for (int j = 0; j < arr_parts.length(); j++) {
					JSONObject part = arr_parts.getJSONObject(j);
					String str_part_name = part.getString("name");
					String str_part_type = stored_type(mDbHelper.fetchBookPartsOneRecord(str_book_name, str_part_name), "book_type");
					if (str_part_type == null) {
						mDbHelper.insert_into_book_part(str_book_name, str_part_name, part.getString("url"), part.getString("signature"), "4_online_available", part.getLong("size"), long_timestamp);
					} else {
						// For parts, only 3_downloaded counts as on the device.
						mDbHelper.update_book_part(str_book_name, str_part_name, str_part_type.compareTo("3_downloaded") == 0, part.getString("url"), part.getString("signature"), "", part.getLong("size"), long_timestamp);
					}
				}
				String str_thumbnail_file = BOOKS_FOLDER + "/" + str_book_name + "/" + str_thumbnail;
				// The thumbnail is fetched only when missing. A failed fetch is only logged, and
				// since the file is still missing, the next sync tries again.
				if (!file_exists(str_thumbnail_file)) {
					download(book.getString("thumbnail_url"), str_thumbnail_file);
				}
			}
		} catch (Exception e) {
			// a catalog that can't be read deletes nothing
			Log.e(LOG_TAG, "syncronize_books store: " + e.getMessage());
			mDbHelper.close();
			return 10002;
		}
		// These deletes rely on every listed row carrying long_timestamp, which is why they run
		// only after the loop has finished.
		mDbHelper.delete_from_books_which_are_older(long_timestamp);
		mDbHelper.delete_from_book_parts_which_are_older(long_timestamp);
		mDbHelper.update_book_status();
		mDbHelper.update_book_part_status();
		mDbHelper.close();
		return 10001;
	}

	// 10034 when the server still offers the book, 10033 when not, 10003 without a connection
	public int ask_info_about_book_for_deletion(String str_book_name) {
		try {
			// Any answer other than exactly yes, after trimming, counts as no longer offered.
			return post("book_info", "name", str_book_name).compareTo("yes") == 0 ? 10034 : 10033;
		} catch (IOException e) {
			Log.e(LOG_TAG, "ask_info_about_book_for_deletion: " + e.getMessage());
			return 10003;
		}
	}

	public void send_purchase_info(String str_book_name) {
		String[] arr_user = fetch_user();
		try {
			post("purchase", "username", arr_user[0], "password", arr_user[1], "name", str_book_name);
		} catch (IOException e) {
			Log.e(LOG_TAG, "send_purchase_info: " + e.getMessage());
		}
	}

	//*****************************************************************************************
	// PRIVATE
	//*****************************************************************************************

	// username, password and device user of the user table, "" when missing
	private String[] fetch_user() {
		// Only user row 1 is read; missing fields stay "".
		String[] arr_user = {"", "", ""};
		DbAdapter mDbHelper = new DbAdapter(mCtx);
		mDbHelper.open();
		Cursor record = mDbHelper.fetchUser(1);
		if (record != null && record.getCount() > 0) {
			arr_user[0] = record.getString(record.getColumnIndexOrThrow("username"));
			arr_user[1] = record.getString(record.getColumnIndexOrThrow("password"));
			arr_user[2] = record.getString(record.getColumnIndexOrThrow("device_user"));
		}
		if (record != null) {
			record.close();
		}
		mDbHelper.close();
		return arr_user;
	}

	// the column of the first row, or null when there is none
	private String stored_type(Cursor record, String str_column) {
		String str_value = null;
		// Reads the first row only and always closes the cursor, so callers can pass a fresh query
		// straight in.
		if (record.moveToNext()) {
			str_value = record.getString(record.getColumnIndexOrThrow(str_column));
		}
		record.close();
		return str_value;
	}

	// form-encoded POST to the book server's method, the answer's body as text
	private String post(String str_method, String... arr_pairs) throws IOException {
		String data = "";
		// Pairs come as name, value, name, value, each URL-encoded and joined with &; an odd count
		// throws ArrayIndexOutOfBoundsException. For example ("name", "a b") becomes name=a+b.
		for (int i = 0; i < arr_pairs.length; i += 2) {
			data += (i > 0 ? "&" : "") + URLEncoder.encode(arr_pairs[i], "UTF-8") + "="
					+ URLEncoder.encode(arr_pairs[i + 1], "UTF-8");
		}
		// The method name is appended directly to the server_url string, so that string must end
		// exactly where a method name begins.
		HttpURLConnection urlconnection = (HttpURLConnection) new URL(mCtx.getString(R.string.server_url) + str_method).openConnection();
		urlconnection.setConnectTimeout(30000);
		urlconnection.setReadTimeout(20000);
		urlconnection.setDoOutput(true);
		OutputStreamWriter wr = new OutputStreamWriter(urlconnection.getOutputStream());
		wr.write(data);
		wr.flush();
		wr.close();
		try {
			// An error status makes getInputStream throw IOException, which callers read as no
			// connection. The body is trimmed, so yes followed by a newline compares equal to yes.
			return new String(read_bytes(urlconnection.getInputStream()), "UTF-8").trim();
		} finally {
			urlconnection.disconnect();
		}
	}

	private void download(String str_url, String str_file) {
		try {
			HttpURLConnection urlconnection = (HttpURLConnection) new URL(str_url).openConnection();
			// The whole body is held in memory before any file is created, so a failed fetch
			// leaves no partial file.
			byte[] arr_bytes = read_bytes(urlconnection.getInputStream());
			urlconnection.disconnect();
			new File(str_file).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(str_file);
			out.write(arr_bytes);
			out.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "download: " + str_url + " " + e.getMessage());
		}
	}

	private void delete_folder(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because a folder only deletes when it is empty.
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				delete_folder(child);
			}
		}
		f.delete();
	}

	private byte[] xor(byte[] arr_bytes) {
		// Changes the array in place and returns that same array; byte i uses mask byte i modulo
		// the mask length.
		for (int i = 0; i < arr_bytes.length; i++) {
			arr_bytes[i] = (byte) (arr_bytes[i] ^ XOR_MASK[i % XOR_MASK.length]);
		}
		return arr_bytes;
	}

	private static byte[] hex_to_bytes(String str_hex) {
		// Two digits make one byte: 0aff gives 10 and -1. A non-hex digit throws
		// NumberFormatException.
		byte[] arr_bytes = new byte[str_hex.length() / 2];
		for (int i = 0; i < arr_bytes.length; i++) {
			arr_bytes[i] = (byte) Integer.parseInt(str_hex.substring(2 * i, 2 * i + 2), 16);
		}
		return arr_bytes;
	}

	private static String md5(InputStream in) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] arr_digest = digest.digest(read_bytes(in));
			StringBuilder str_hex = new StringBuilder();
			for (byte b : arr_digest) {
				// %02x keeps leading zeros, so the result is always 32 lowercase hex digits.
				str_hex.append(String.format("%02x", b));
			}
			return str_hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			// Wrapped so callers deal with a single exception type.
			throw new IOException(e);
		}
	}

	private static byte[] read_bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Closes the stream it was given, so callers must not reuse it.
		in.close();
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int int_read;
		// Neither stream is closed here; the callers own both.
		while ((int_read = in.read(buffer)) != -1) {
			out.write(buffer, 0, int_read);
		}
	}
}
