/*
 * Drives a sign-in screen that stores a username and password locally and then registers them with
 * a background call. onCreate fills the form from stored user row 1 and checks whether any books
 * exist. It then wires Cancel to either open Book directly or build the initial records, and Login
 * to pop_up_login. Background threads report a status code through handler, and DisplayError turns
 * that code on the UI thread into an alert or a move to Book. Every database access opens a fresh
 * DbAdapter into mDbHelper and closes it afterwards.
 */
package eu.jallara.eegguide;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

@SuppressLint("HandlerLeak")
public class Register extends Activity {
	/**
	 * Computed once when the class loads, so it reflects the external storage path at that moment.
	 */
	public static String str_sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String str_Book_location = str_sdcard+"/Book";
	public static String LOG_TAG = "Register";
	public 	DbAdapter mDbHelper;
	public String str_device_user = "";
	private Context this_context = null;
	/**
	 * Set in onCreate only when fetchBooks returns at least one row; cancel reads it to choose
	 * between opening Book directly and building initial records.
	 */
	public boolean bool_skip_initialization = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msgs) {
			DisplayError(msgs);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		this_context = this;
		str_device_user = "";
		// AccountManager exists only from API level 5; the VerifyError catch covers runtimes where
		// loading that code still fails, leaving the user empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			try {
				str_device_user = getEmail(this);
			} catch (VerifyError e) {
				str_device_user = "";
			} catch (Exception e2) {
				str_device_user = "";
			}
		}

		// getEmail returns null when no Google account is found or on any error, so the value is
		// normalised to an empty string for createUser.
		if (str_device_user == null)
			str_device_user = "";

		UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
		// TO CREATE THE BOOK FOLDER IF NEEDED
		obj_cstatus.create_books_folders();

		// HERE DISPLAY ALREADY EXISTING VALUES
		final EditText mUsername = (EditText) findViewById(R.id.username);
		final EditText mPassword = (EditText) findViewById(R.id.password);
		try {
			this.open_db();
			// Reads the single stored user row (id 1) to prefill the form; if there is none the
			// fields stay blank.
			Cursor record = mDbHelper.fetchUser(1);
			if (record.getCount() > 0) {
				mUsername.setText(record.getString(record.getColumnIndexOrThrow("username")));
				mPassword.setText(record.getString(record.getColumnIndexOrThrow("password")));
			}
			record.close();

			record = mDbHelper.fetchBooks();
			if (record.getCount() > 0) {
				bool_skip_initialization = true;
			}
			record.close();
			this.close_db();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR ON: fetchUser" + e.getMessage());
		}

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();
			}
		});
		Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String str_username = mUsername.getText().toString();
				String str_password = mPassword.getText().toString();
				make_auth(str_username, str_password);
			}
		});

	}

	public void cancel() {
		if (bool_skip_initialization) {
			Intent i = new Intent(this, Book.class);
			// skip initialization
			i.putExtra("int_status", 10024);
			startActivity(i);
			finish();
		} else {
			// No books yet, so the initial records are created first, and the handler moves on to
			// Book afterwards.
			pop_up_create_initial_records();
		}
	}

	public void pop_up_create_initial_records() {
		String str_registration = getString(R.string.initialize);
		final ProgressDialog dialog = ProgressDialog.show(this, "", str_registration, true);

		// Here create the Thread
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);
					Log.d(LOG_TAG, "OK1");
					obj_cstatus.create_initial_records();

					Message msgs = new Message();
					// skip initialization
					msgs.arg1 = 10024;
					// Sent only if create_initial_records did not throw; on an exception the
					// progress dialog closes and the user stays on this screen.
					handler.sendMessage(msgs);

				} catch (Exception e) {
					Log.e(LOG_TAG, "CATCH ERROR2: " + e.getMessage());
				}
				dialog.dismiss();
			}
		});
		// Start Thread
		t.start();
	}

	public void make_auth(String str_username, String str_password) {
		pop_up_login(str_username, str_password);
	}

	public void pop_up_login(String str_username, String str_password) {
		String str_registration = "Registration";

		this.open_db();

		// Keeps the previously stored credentials, defaulting to empty strings, so they can be
		// written back if the server cannot be reached.
		String str_username_DB = "";
		String str_password_DB = "";
		Cursor record = mDbHelper.fetchUser(1);
		if (record.getCount() > 0) {
			str_username_DB = record.getString(record.getColumnIndexOrThrow("username"));
			str_password_DB = record.getString(record.getColumnIndexOrThrow("password"));
		}
		record.close();
		final String str_username_DB_final = str_username_DB;
		final String str_password_DB_final = str_password_DB;

		// The typed credentials are stored before the worker thread runs, because register_user
		// receives only the status code 10004 and no username or password. On every outcome other
		// than 10003 these new values stay stored.
		mDbHelper.createUser(str_username, str_password, str_device_user);// USE TO FILL UP THE DB
		this.close_db();
		try {
			str_registration = getString(R.string.registration);
		} catch (Exception e) {
			Log.e(LOG_TAG, "pop_up_login: " + str_registration + " " + e.getMessage());
		}

		final ProgressDialog dialog = ProgressDialog.show(Register.this, "", str_registration, true);

		// Here create the Thread
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					UtilsCstatus obj_cstatus = new UtilsCstatus(mDbHelper, this_context);

					// Each recognised result is forwarded unchanged as arg1 to the handler; an
					// unrecognised code sends nothing, so only the progress dialog closes.
					int int_status = obj_cstatus.register_user(10004);

					if (int_status == 10013) { // registration failed
						Message msgs = new Message();
						msgs.arg1 = 10013;
						handler.sendMessage(msgs);
					} else if (int_status == 10015) { // empty password
						Message msgs = new Message();
						msgs.arg1 = 10015;
						handler.sendMessage(msgs);
					} else if (int_status == 10016) { // wrong username
						Message msgs = new Message();
						msgs.arg1 = 10016;
						handler.sendMessage(msgs);
					} else if (int_status == 10017) { // user already exists
						Message msgs = new Message();
						msgs.arg1 = 10017;
						handler.sendMessage(msgs);
					} else if (int_status == 10003) { // server not reachable
						Message msgs = new Message();
						msgs.arg1 = 10003;

						// RESTORE THE DATA IN DATABASE AS IT WAS BEFORE
						open_db();
						mDbHelper.deleteUser();

						mDbHelper.createUser(str_username_DB_final, str_password_DB_final, str_device_user);// USE TO FILL UP THE DB
						close_db();

						handler.sendMessage(msgs);
					} else if (int_status == 10014) { // registration passed
						Message msgs = new Message();
						msgs.arg1 = 10014;
						handler.sendMessage(msgs);
					}

				} catch (Exception e) {
					Log.e(LOG_TAG, "CATCH ERROR: " + e.getMessage());
				}
				dialog.dismiss();
			}
		});
		// Start Thread
		t.start();

	}

	/**
	 * Returns the name of the first Google account, or null when none exists or the lookup throws.
	 */
	static String getEmail(Context context) {
		String rv = null;

		try {
			AccountManager accountManager = AccountManager.get(context);
			Account account = getAccount(accountManager);
			if (account == null) {
			} else {
				rv = account.name;
			}
		} catch (Exception e) {
		}
		return rv;
	}

	private static Account getAccount(AccountManager accountManager) {
		Account account = null;
		try {
			Account[] accounts = accountManager.getAccountsByType("com.google");
			// An empty array yields null rather than an index error.
			account = accounts.length > 0 ? accounts[0] : null;
		} catch (Exception e) {
		}
		return account;
	}

	/**
	 * Each error code gets a localized string, with the English literal kept if the resource
	 * lookup throws. For example, arg1 10016 shows R.string.wrong_email. Codes 10014 and 10024
	 * instead open Book and finish this activity, returning before any alert, and 10024 passes the
	 * same int_status extra that cancel uses. Any other code reaches the alert with an empty
	 * message.
	 */
	public void DisplayError(Message msgs) {
		String str_message = "";
		Log.d(LOG_TAG, "MSG: " + msgs.arg1);
		if (msgs.arg1 == 10013) {
			String str_error = "Registration Failed";
			try {
				str_error = getString(R.string.registration_failed);
			} catch (Exception e) {
				Log.e(LOG_TAG, "pop_up_login: " + str_error + " " + e.getMessage());
			}
			str_message = str_error;
		} else if (msgs.arg1 == 10015) {
			String str_error = "Empty Password";
			try {
				str_error = getString(R.string.empty_password);
			} catch (Exception e) {
				Log.e(LOG_TAG, "pop_up_login: " + str_error + " " + e.getMessage());
			}
			str_message = str_error;
		} else if (msgs.arg1 == 10016) {
			String str_error = "AS username choose a valid email address";
			try {
				str_error = getString(R.string.wrong_email);
			} catch (Exception e) {
				Log.e(LOG_TAG, "pop_up_login: " + str_error + " " + e.getMessage());
			}
			str_message = str_error;
		} else if (msgs.arg1 == 10017) {
			String str_error = "User already exists, choose another one";
			try {
				str_error = getString(R.string.user_already_exists);
			} catch (Exception e) {
				Log.e(LOG_TAG, "pop_up_login: " + str_error + " " + e.getMessage());
			}
			str_message = str_error;
		} else if (msgs.arg1 == 10003) {
			String str_internet_not_reachable = "Internet Not reachable";
			try {
				str_internet_not_reachable = getString(R.string.internet_not_reachable);
			} catch (Exception e) {
				Log.e(LOG_TAG, "pop_up_login: " + str_internet_not_reachable + " " + e.getMessage());
			}
			str_message = str_internet_not_reachable;
		} else if (msgs.arg1 == 10014) {
			Intent i = new Intent(this, Book.class);
			startActivity(i);
			finish();
			return;
		} else if (msgs.arg1 == 10024) {
			Intent i = new Intent(this, Book.class);
			i.putExtra("int_status", 10024);
			startActivity(i);
			finish();
			return;
		} 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable by back press; the only way out is the Cancel button, which leaves the
		// user on the form.
		builder.setMessage(str_message).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// OPEN and CLOSE Databases
	public void open_db() {
		// A new adapter is built on every call, so mDbHelper always refers to the most recently
		// opened connection; each open_db is paired with close_db.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();
	}

	public void close_db() {
		try {
			// Close failures are logged and swallowed so callers continue.
			mDbHelper.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "ERROR close DB: " + e.getMessage());
		}
	}

}
