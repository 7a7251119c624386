/*
 * Helpers the Robolectric tests share. wait_for drives the main looper while background threads
 * work. registered_library builds a registered, synced library screen. The remaining helpers find
 * a book's grid cell, run a free download to its end, and read a book's stored type.
 */
package eu.jallara.eegguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: waiting for the app's threads, a registered library, the grid's cells.
 */
class AppTesting {
	static final String USER = "reader@example.com";
	static final String PASSWORD = "secret";

	/** Runs the main looper until the condition holds; fails after 30 seconds. */
	static void wait_for(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the main looper by 100 ms of virtual time, then sleeps 20 ms of real
		// time so background threads can progress; the 30-second limit is measured in real time.
		long long_end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < long_end);
			Thread.sleep(20);
		}
	}

	/** A user registered with the server, the first records made, the library open and synced. */
	static Book registered_library() throws Exception {
		// Order matters: folders and first records come first, and the user row must exist before
		// register_user posts it. Registration must answer 10014.
		Launcher.set_up();
		UtilsCstatus obj_cstatus = new UtilsCstatus(RuntimeEnvironment.getApplication());
		obj_cstatus.create_books_folders();
		obj_cstatus.create_initial_records();
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createUser(USER, PASSWORD, "");
		db.close();
		assertTrue(obj_cstatus.register_user(10004) == 10014);
		Book book = (Book) Launcher.launch();
		sync(book);
		return book;
	}

	static void sync(Book book) throws InterruptedException {
		book.findViewById(R.id.sync).performClick();
		// The sync counts as finished once its progress view is hidden again.
		wait_for(() -> book.findViewById(R.id.sync_progress).getVisibility() == View.GONE);
	}

	/** The cell of the grid that shows the named book, laid out. */
	static View cell(String str_book_name) throws InterruptedException {
		GridView grid = Book.gridview;
		// Waits until every item has a child view, so child i is the cell at position i.
		wait_for(() -> grid.getChildCount() == grid.getCount());
		for (int i = 0; i < grid.getCount(); i++) {
			DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
			// Each grid item id is used as a book row id and resolved to its name.
			android.database.Cursor record = db.fetchBookId(grid.getItemIdAtPosition(i));
			record.moveToNext();
			String str_name = record.getString(record.getColumnIndexOrThrow("book_name"));
			record.close();
			db.close();
			if (str_name.equals(str_book_name)) {
				return grid.getChildAt(i);
			}
		}
		// null when no cell shows the book.
		return null;
	}

	static int position(String str_book_name) throws InterruptedException {
		return Book.gridview.getPositionForView(cell(str_book_name));
	}

	static boolean shows(View cell, int int_id) {
		return cell.findViewById(int_id).getVisibility() == View.VISIBLE;
	}

	/** Gratis, the details' button, back in the library: the download runs to its end. */
	static void download(Book book, String str_book_name) throws Exception {
		View cell = cell(str_book_name);
		cell.findViewById(R.id.round_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		book_details details = (book_details) next(book);
		details.findViewById(R.id.buy).performClick();
		// Pausing and resuming the library's controller returns to it from the details screen.
		Launcher.controllers.get(book).pause().resume();
		wait_for(() -> shows(cell, R.id.progress_id));
		// The download is over only when the thread has ended and both progress views of the cell
		// are hidden.
		wait_for(() -> !Launcher.download_service.download_thread.isAlive() && !shows(cell, R.id.progress_id) && !shows(cell, R.id.progress_id_zip));
	}

	static String book_type(String str_book_name) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		android.database.Cursor record = db.fetchBookOneRecord(str_book_name);
		// null when the book has no row.
		String str_type = record.moveToNext() ? record.getString(record.getColumnIndexOrThrow("book_type")) : null;
		record.close();
		db.close();
		return str_type;
	}

	static Activity next(Activity from) throws Exception {
		return Launcher.follow(from);
	}
}
