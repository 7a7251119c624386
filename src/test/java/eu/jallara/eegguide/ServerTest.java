/*
 * Robolectric tests of the app against the BookServer kept in Launcher.server. They cover
 * registration and its refusals, the sync that fills the grid, book details, downloads in parts
 * with resume, signature checks and failure paths, updates and deletion. Several tests change what
 * is served by copying stubs/books into the cache, editing the copy and putting a new BookServer
 * on it. Results are read from DbAdapter records (the book_type of a book or a part) and from
 * files under BOOKS_FOLDER. Background work is awaited with wait_for on the download thread,
 * dialogs or toasts.
 */
package eu.jallara.eegguide;

import static eu.jallara.eegguide.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	@After
	public void tearDown() {
		Launcher.stop_server();
	}

	/**
	 * Creates the folders and initial records a first run would make, so that launching leads
	 * straight to Register as the next activity.
	 */
	private Register register_screen() throws Exception {
		Launcher.set_up();
		UtilsCstatus obj_cstatus = new UtilsCstatus(RuntimeEnvironment.getApplication());
		obj_cstatus.create_books_folders();
		obj_cstatus.create_initial_records();
		return (Register) next(Launcher.launch());
	}

	/**
	 * Resets the dialog history before clicking, so the wait sees only this attempt's dialogs. It
	 * waits until the screen finishes or the latest dialog is no longer the progress dialog, then
	 * returns null for an accepted registration or the refusal message otherwise.
	 */
	private String register(Register register, String str_user, String str_password) throws Exception {
		((EditText) register.findViewById(R.id.username)).setText(str_user);
		((EditText) register.findViewById(R.id.password)).setText(str_password);
		ShadowAlertDialog.reset();
		register.findViewById(R.id.login).performClick();
		wait_for(() -> register.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return register.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registration_opens_the_library_with_the_sync_button() throws Exception {
		Register register = register_screen();
		assertNull(register(register, USER, PASSWORD));
		Book book = (Book) next(register);
		assertEquals(View.VISIBLE, book.findViewById(R.id.sync).getVisibility());
		assertEquals(View.GONE, book.findViewById(R.id.register).getVisibility());
		// the user's database, password included, lives in the app's private folder
		assertFalse(new File(book.getExternalFilesDir(null), "book_data.sqlite").exists());
		// The database file must be in the app's private database folder and not in external
		// storage.
		assertTrue(book.getDatabasePath("book_data.sqlite").isFile());
	}

	@Test
	public void registration_refusals_show_their_message_and_offline_restores_the_credentials() throws Exception {
		Register register = register_screen();
		// An empty password is refused first, then a username that is not an email address. The
		// third attempt succeeds, and a new Register screen with the same user is then refused.
		assertEquals("The password is empty", register(register, USER, ""));
		assertEquals("As username choose a valid email address", register(register, "reader", PASSWORD));
		assertNull(register(register, USER, PASSWORD));
		android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), Register.class);
		assertEquals("This user already exists, choose another one", register((Register) Launcher.start(intent), USER, "other"));

		Launcher.stop_server();
		// After the offline failure, user 1 still holds USER with password "other", the values
		// from the refused attempt before, not the new ones.
		assertEquals("Internet not reachable", register((Register) Launcher.start(intent), "new@example.com", "new"));
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor user = db.fetchUser(1);
		assertEquals(USER, user.getString(user.getColumnIndexOrThrow("username")));
		assertEquals("other", user.getString(user.getColumnIndexOrThrow("password")));
		user.close();
		db.close();
	}

	@Test
	public void sync_shows_the_servers_books_with_covers_and_buttons() throws Exception {
		Book book = registered_library();
		// After sync the grid holds three cells: the local EEGintro and two books from the server.
		// A free book shows Gratis, a paid book shows its price, and the local book shows no round
		// button.
		assertEquals(3, Book.gridview.getCount());
		assertEquals("Gratis", ((Button) cell("EEGbasics").findViewById(R.id.round_btn)).getText().toString());
		assertEquals("4.99 €", ((Button) cell("EEGadvanced").findViewById(R.id.round_btn)).getText().toString());
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) cell("EEGadvanced").findViewById(R.id.book_cover)).getDrawable()).getBitmap());
		assertFalse(shows(cell("EEGintro"), R.id.round_btn));

		// a recorded purchase: the next sync offers the download button
		new UtilsCstatus(book).send_purchase_info("EEGadvanced");
		// The purchase shows in the grid only after another sync.
		sync(book);
		assertTrue(shows(cell("EEGadvanced"), R.id.download_available));

		// offline the grid stays as it was
		Launcher.stop_server();
		// A failed sync leaves the existing three cells in place.
		sync(book);
		assertEquals(3, Book.gridview.getCount());
	}

	@Test
	public void details_show_the_book_and_its_download_ends_in_the_reader() throws Exception {
		Book book = registered_library();
		cell("EEGbasics").findViewById(R.id.round_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		book_details details = (book_details) next(book);
		assertEquals("EEG Basics", ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertEquals("Author: A. Neuro", ((TextView) details.findViewById(R.id.author)).getText().toString());
		// The regex accepts either decimal separator, since the size is formatted according to the
		// locale.
		assertTrue(((TextView) details.findViewById(R.id.size)).getText().toString().matches("Size: 0[.,]67 MB"));
		assertEquals("Electrodes, montages and the normal EEG. With a short video.", ((TextView) details.findViewById(R.id.description)).getText().toString());
		assertEquals("Gratis", ((Button) details.findViewById(R.id.buy)).getText().toString());
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) details.findViewById(R.id.big_cover)).getDrawable()).getBitmap());
		details.finish();

		download(book, "EEGbasics");
		assertEquals("3_downloaded", book_type("EEGbasics"));
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		assertTrue(obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/common/spacerc.gif"));
		Book.gridview.performItemClick(cell("EEGbasics"), position("EEGbasics"), Book.gridview.getItemIdAtPosition(position("EEGbasics")));
		OpenBook reader = (OpenBook) next(book);
		assertTrue(shadowOf((android.webkit.WebView) reader.findViewById(R.id.book_reader)).getLastLoadDataWithBaseURL().data.contains("EEG Basics"));

		// its folder deleted from storage: the next grid offers the book again
		delete(new File(obj_cstatus.BOOKS_FOLDER + "/EEGbasics"));
		// onConfigurationChanged makes the library redraw its grid. With the folder gone, the cell
		// must offer the round button again.
		book.onConfigurationChanged(book.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(cell("EEGbasics"), R.id.round_btn));
	}

	@Test
	public void an_archive_that_cant_be_unpacked_is_kept_and_the_book_not_marked_downloaded() throws Exception {
		Book book = registered_library();
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		// a file where part1 unpacks its common/ folder
		obj_cstatus.create_empty_tmp_file(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/common");
		// A plain file where part1 must unpack its common/ folder makes unpacking fail. The zip
		// stays on disk and the book stays 4_online_available.
		download(book, "EEGbasics");
		assertEquals("4_online_available", book_type("EEGbasics"));
		assertTrue(obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/part1.zip"));
	}

	// EEGbasics as a paid book whose first part holds the video: the server redirects a buyer's
	// part request and answers anyone else's directly with the preview, fake_book.zip
	private static Book paid_basics() throws Exception {
		// String.replace does nothing if the text is absent, so book.properties must contain those
		// lines exactly, including the newline, or the book stays free.
		File books = served_copy();
		java.nio.file.Path props = new File(books, "EEGbasics/book.properties").toPath();
		java.nio.file.Files.writeString(props, java.nio.file.Files.readString(props).replace("buy=0", "buy=4.99")
				.replace("1/1.html\npart2=1/2.html video/intro.mp4", "1/1.html video/intro.mp4\npart2=1/2.html"));
		Book book = library_served_from(books);
		sync(book);
		return book;
	}

	// a copy of the stand-in's books, for a test to change
	private static File served_copy() throws Exception {
		// Files.copy refuses to overwrite an existing file, so this copy works only into a folder
		// that does not already hold the books.
		File books = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books");
		copy(new File("stubs/books"), books);
		return books;
	}

	// a registered library whose server serves the books of that folder
	private static Book library_served_from(File books) throws Exception {
		// After the server is swapped, the user is registered again with the new server, and the
		// code register_user returns is asserted.
		Book book = registered_library();
		Launcher.server.stop();
		Launcher.server = new BookServer(book.getString(R.string.server_url), books);
		assertEquals(10014, new UtilsCstatus(book).register_user(10004));
		return book;
	}

	@Test
	public void a_partial_part_answered_directly_is_downloaded_again_whole() throws Exception {
		Book book = paid_basics();
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		// The first 100000 bytes of the direct preview answer are left in the temporary folder.
		// The download must discard them and fetch the whole part, so the video ends at its full
		// 700000 bytes.
		partial(book, "part/EEGbasics/part1.zip", "EEGbasics_part1.zip");
		Message_download(book, cell("EEGbasics"), "EEGbasics");
		wait_for(() -> !Launcher.download_service.download_thread.isAlive());
		assertEquals("3_downloaded", book_type("EEGbasics"));
		assertEquals(700000, new File(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/video/intro.mp4").length());
	}

	@Test
	public void a_bought_book_downloads_whole_without_the_phones_identifiers() throws Exception {
		Book book = paid_basics();
		new UtilsCstatus(book).send_purchase_info("EEGbasics");
		sync(book);
		// With the read-phone-state permission withdrawn, the bought book must still download
		// completely.
		shadowOf(book.getSystemService(android.telephony.TelephonyManager.class)).setReadPhoneStatePermission(false);
		Message_download(book, cell("EEGbasics"), "EEGbasics");
		wait_for(() -> !Launcher.download_service.download_thread.isAlive());
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		assertTrue(obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/1/2.html"));
	}

	@Test
	public void a_changed_book_on_the_server_is_marked_update_available() throws Exception {
		File books = served_copy();
		Book book = library_served_from(books);
		download(book, "EEGbasics");

		File index = new File(books, "EEGbasics/index.html");
		// Appending text changes the served index.html. rebuild lets the server account for the
		// change before the next sync marks the downloaded book 2_downloaded_part_changed.
		try (FileOutputStream out = new FileOutputStream(index, true)) {
			out.write("<p>Revised edition.</p>".getBytes());
		}
		Launcher.server.rebuild();
		sync(book);
		assertEquals("2_downloaded_part_changed", book_type("EEGbasics"));
		assertTrue(shows(cell("EEGbasics"), R.id.update_available));
	}

	@Test
	public void stop_and_refusals_while_downloading() throws Exception {
		Book book = registered_library();
		View cell = cell("EEGbasics");
		cell.findViewById(R.id.round_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next(book).findViewById(R.id.buy).performClick();
		Launcher.controllers.get(book).pause().resume();
		// The stop button appears once the download started from the details screen is running.
		wait_for(() -> shows(cell, R.id.stop_download));

		// a second download, or a sync, while one runs
		ShadowToast.reset();
		Message_download(book, cell("EEGadvanced"), "EEGadvanced");
		wait_for(() -> "Another download is running, please wait".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		book.findViewById(R.id.sync).performClick();
		// The sync refusal is checked without waiting, because its toast is already shown when the
		// click returns.
		assertEquals("Another download is running, please wait", ShadowToast.getTextOfLatestToast());

		cell.findViewById(R.id.stop_download).performClick();
		wait_for(() -> !Launcher.download_service.download_thread.isAlive() && shows(cell, R.id.round_btn));
		// Stopping returns the book to 4_online_available.
		assertEquals("4_online_available", book_type("EEGbasics"));

		// the server down: the toast, and the cell back to its buttons
		Launcher.stop_server();
		// With the server down, the toast and the return of the round button are each awaited,
		// since both follow the download thread's failure.
		ShadowToast.reset();
		Message_download(book, cell, "EEGbasics");
		wait_for(() -> "Internet not reachable".equals(ShadowToast.getTextOfLatestToast()));
		wait_for(() -> !Launcher.download_service.download_thread.isAlive() && shows(cell, R.id.round_btn));
	}

	// the grid's download command (10023) for a free book
	private static void Message_download(Book book, View cell, String str_book_name) throws Exception {
		// Builds the message the grid handler expects: the cell in obj, and book_name, position,
		// the item id and buy 0 in the bundle. The main looper is idled so the handler runs before
		// this returns.
		android.os.Message msgs = new android.os.Message();
		msgs.arg1 = 10023;
		msgs.obj = cell;
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putString("book_name", str_book_name);
		bundle.putInt("position", position(str_book_name));
		bundle.putInt("id", (int) Book.gridview.getItemIdAtPosition(position(str_book_name)));
		bundle.putDouble("buy", 0);
		msgs.setData(bundle);
		book.handlerGridView.sendMessage(msgs);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the first 100000 bytes of what the server answers at that path, as a stopped download leaves them
	private static void partial(Book book, String str_path, String str_tmp_name) throws Exception {
		// The whole answer is read and only its first 100000 bytes are written, so the answer must
		// be at least that long or write throws.
		byte[] part = new java.net.URL(book.getString(R.string.server_url) + str_path).openStream().readAllBytes();
		try (FileOutputStream out = new FileOutputStream(new UtilsCstatus(book).BOOKS_FOLDER_TMP + "/" + str_tmp_name)) {
			out.write(part, 0, 100000);
		}
	}

	@Test
	public void a_partial_part_resumes_with_range() throws Exception {
		Book book = registered_library();
		partial(book, "file/EEGbasics/part2.zip", "EEGbasics_part2.zip");
		download(book, "EEGbasics");
		// The request asked for the rest of the part, starting right after the 100000 bytes
		// already on disk.
		assertEquals("bytes=100000-", Launcher.server.last_range);
		assertEquals("3_downloaded", book_type("EEGbasics"));
	}

	@Test
	public void a_part_with_a_wrong_signature_is_not_marked_downloaded() throws Exception {
		Book book = registered_library();
		DbAdapter db = new DbAdapter(book).open();
		// Records a signature for part1 that the served part does not match. After part2 is
		// downloaded, the download is stopped; part1 must stay 4_online_available, and its zip
		// must be gone.
		db.update_book_part_downloaded(part_id(db, "part1.zip"), "4_online_available", "0123456789abcdef0123456789abcdef");
		db.close();
		View cell = cell("EEGbasics");
		Message_download(book, cell, "EEGbasics");
		wait_for(() -> "3_downloaded".equals(part_type("part2.zip")));
		cell.findViewById(R.id.stop_download).performClick();
		wait_for(() -> !Launcher.download_service.download_thread.isAlive());
		assertEquals("4_online_available", part_type("part1.zip"));
		assertEquals("4_online_available", book_type("EEGbasics"));
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		assertFalse(obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/part1.zip"));
	}

	private static String part_type(String str_part) {
		// Opens and closes its own adapter and reads the first matching part row.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor part = db.fetchBookPartsOneRecord("EEGbasics", str_part);
		part.moveToNext();
		String str_type = part.getString(part.getColumnIndexOrThrow("book_type"));
		part.close();
		db.close();
		return str_type;
	}

	private static int part_id(DbAdapter db, String str_part) {
		Cursor part = db.fetchBookPartsOneRecord("EEGbasics", str_part);
		part.moveToNext();
		int int_id = part.getInt(part.getColumnIndexOrThrow("id"));
		part.close();
		return int_id;
	}

	/**
	 * Deletes depth first, because File.delete fails on a directory that is not empty. listFiles
	 * returns null for a plain file or a missing path, and the loop then does nothing.
	 */
	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/**
	 * Recreates the folder tree below from, creating directories with mkdirs and copying files one
	 * by one.
	 */
	static void copy(File from, File to) throws java.io.IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			java.nio.file.Files.copy(from.toPath(), to.toPath());
		}
	}
}
