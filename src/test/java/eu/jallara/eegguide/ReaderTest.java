/*
 * Robolectric tests of OpenBook, the reader, on the local EEGintro book and the downloaded
 * EEGbasics. Books are opened by clicking their grid cell. The WebView is inspected through its
 * shadow: the last URL loaded, the data loaded with a base URL, its installed clients and the
 * androidJS interface. Stored state is read back from the book's DbAdapter record. The tests cover
 * font size limits, page-by-page loading of the encrypted book, online-only deletion, the toolbar
 * slide, saving and restoring the reading place, and link handling.
 */
package eu.jallara.eegguide;

import static eu.jallara.eegguide.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@After
	public void tearDown() {
		Launcher.stop_server();
	}

	/**
	 * Passes the cell, its grid position and the adapter's item id, the same arguments a real tap
	 * delivers, then returns the activity the library started.
	 */
	private static OpenBook open(Book book, String str_book_name) throws Exception {
		int int_position = position(str_book_name);
		Book.gridview.performItemClick(cell(str_book_name), int_position, Book.gridview.getItemIdAtPosition(int_position));
		return (OpenBook) next(book);
	}

	private static ShadowWebView web(OpenBook reader) {
		return shadowOf((WebView) reader.findViewById(R.id.book_reader));
	}

	/**
	 * Makes two lookups. The first column of fetchBookOneRecord's row is the book's id, which
	 * fetchBookId then uses to fetch the full record. The returned cursor is already moved onto
	 * its row.
	 */
	private static Cursor record(String str_book_name) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor one = db.fetchBookOneRecord(str_book_name);
		one.moveToNext();
		Cursor record = db.fetchBookId(one.getLong(0));
		one.close();
		record.moveToNext();
		return record;
	}

	@Test
	public void the_local_book_opens_at_its_asset_index_and_its_font_size_stays_within_14_and_32() throws Exception {
		Book book = registered_library();
		OpenBook reader = open(book, "EEGintro");
		assertEquals("file:///android_asset/EEGintro/index.html", web(reader).getLastLoadedUrl());
		// Ten clicks are more than enough to reach the upper limit, so the stored size must be
		// clamped at 32, while the page is still sent the increase call.
		for (int i = 0; i < 10; i++) {
			reader.findViewById(R.id.btn_font_bigger).performClick();
		}
		assertEquals(32, record("EEGintro").getInt(record("EEGintro").getColumnIndexOrThrow("book_size")));
		assertEquals("javascript:changeFontSize('increase')", web(reader).getLastLoadedUrl());
		// Ten clicks down from 32 must stop at the lower limit, 14.
		for (int i = 0; i < 10; i++) {
			reader.findViewById(R.id.btn_font_smaller).performClick();
		}
		assertEquals(14, record("EEGintro").getInt(record("EEGintro").getColumnIndexOrThrow("book_size")));
	}

	@Test
	public void an_encrypted_book_is_decrypted_page_by_page_and_a_book_without_key_loads_by_url() throws Exception {
		Book book = registered_library();
		download(book, "EEGbasics");
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		String str_folder = obj_cstatus.BOOKS_FOLDER + "/EEGbasics";
		OpenBook reader = open(book, "EEGbasics");
		// The encrypted book's page reaches the WebView through loadDataWithBaseURL, not by URL,
		// so the test looks for its title inside the loaded data.
		assertTrue(web(reader).getLastLoadDataWithBaseURL().data.contains("<title>EEG Basics</title>"));
		WebView view = (WebView) reader.findViewById(R.id.book_reader);
		// A chapter link is intercepted (true), and the decrypted chapter is again loaded as data.
		assertTrue(web(reader).getWebViewClient().shouldOverrideUrlLoading(view, "file:///" + str_folder + "/1/2.html"));
		assertTrue(web(reader).getLastLoadDataWithBaseURL().data.contains("The alpha rhythm"));

		// a downloaded book's font size lives in its common/font.css
		reader.findViewById(R.id.btn_font_bigger).performClick();
		// One step bigger from the starting size writes 22px into font.css.
		assertEquals("body {font-size: 22px;}", obj_cstatus.get_file_content(str_folder + "/common/font.css"));

		// Without common/spacerc.gif the book counts as having no key, so reopening it loads
		// index.html by its file URL.
		obj_cstatus.delete_file(str_folder + "/common/spacerc.gif");
		reader = open(book, "EEGbasics");
		assertEquals("file:///" + str_folder + "/index.html", web(reader).getLastLoadedUrl());
	}

	@Test
	public void deleting_a_downloaded_book_asks_the_server_first() throws Exception {
		Book book = registered_library();
		download(book, "EEGbasics");
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);

		// offline: no deletion
		Launcher.stop_server();
		// With the server stopped, the long press must answer with a toast instead of a delete
		// dialog.
		long_press(book, "EEGbasics");
		wait_for(() -> "Deleting a book is possible only online".equals(ShadowToast.getTextOfLatestToast()));

		// offered by the server: the book can be downloaded again
		Launcher.start_server();
		// Back online, the long press now checks with the server before deleting.
		long_press(book, "EEGbasics");
		// ProgressDialog extends AlertDialog, so the progress dialog shown while the server is
		// asked is excluded; only the confirmation dialog ends the wait.
		wait_for(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Delete EEGbasics from this device?"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming returns the book to 4_online_available and removes its folder.
		wait_for(() -> "4_online_available".equals(book_type("EEGbasics")));
		assertFalse(obj_cstatus.dir_exists(obj_cstatus.BOOKS_FOLDER + "/EEGbasics"));
		// cell can throw until the grid holds the book again, so an exception here only means the
		// check has not passed yet.
		wait_for(() -> { try { return shows(cell("EEGbasics"), R.id.round_btn); } catch (Exception e) { return false; } });

		// missing on the server: the book leaves the grid
		download(book, "EEGbasics");
		// The running server is replaced by one serving a copy of the books without EEGbasics, so
		// the server no longer offers it.
		File books = new File(book.getCacheDir(), "books");
		ServerTest.copy(new File("stubs/books"), books);
		ServerTest.delete(new File(books, "EEGbasics"));
		Launcher.server.stop();
		Launcher.server = new BookServer(book.getString(R.string.server_url), books);
		ShadowAlertDialog.reset();
		long_press(book, "EEGbasics");
		wait_for(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("EEGbasics is no longer offered"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes the book's record, leaving two of the three grid cells.
		wait_for(() -> book_type("EEGbasics") == null && Book.gridview.getCount() == 2);
	}

	/**
	 * Resets earlier toasts and dialogs so that waits match only this press, then calls the grid's
	 * long-click listener with the arguments a real long press delivers.
	 */
	private static void long_press(Book book, String str_book_name) throws Exception {
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		int int_position = position(str_book_name);
		Book.gridview.getOnItemLongClickListener().onItemLongClick(Book.gridview, cell(str_book_name), int_position, Book.gridview.getItemIdAtPosition(int_position));
	}

	@Test
	public void the_page_answers_set_the_title_and_buttons_and_the_toolbars_slide() throws Exception {
		Book book = registered_library();
		OpenBook reader = open(book, "EEGintro");
		// The object registered under androidJS is called the way the page's script would call it.
		// The checks come after idling the main looper, so UI updates queued there have run.
		OpenBook.JSInterface page = (OpenBook.JSInterface) web(reader).getJavascriptInterface("androidJS");
		page.getCurrentTitle("1. What an EEG records");
		// "0" must hide next and "1" must show prev.
		page.isNext("0");
		page.isPrev("1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1. What an EEG records", ((TextView) reader.findViewById(R.id.current_title)).getText().toString());
		assertEquals(View.GONE, reader.findViewById(R.id.next).getVisibility());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.prev).getVisibility());

		View toolbar = reader.findViewById(R.id.book_toolbar);
		// The first MENU slides the toolbar into view (top margin 0) and the second slides it out
		// (negative margin). Each slide is given 500 ms of looper time.
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin);
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin < 0);

		// The navigation buttons forward to the page's next() and prev() script functions through
		// javascript: URLs.
		reader.findViewById(R.id.next).performClick();
		assertEquals("javascript:next()", web(reader).getLastLoadedUrl());
		reader.findViewById(R.id.prev).performClick();
		assertEquals("javascript:prev()", web(reader).getLastLoadedUrl());
		reader.findViewById(R.id.btn_library).performClick();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void the_reading_place_is_stored_and_restored() throws Exception {
		Book book = registered_library();
		OpenBook reader = open(book, "EEGintro");
		WebView view = (WebView) reader.findViewById(R.id.book_reader);
		OpenBook.JSInterface page = (OpenBook.JSInterface) web(reader).getJavascriptInterface("androidJS");
		// on the index before any navigation only the scroll is kept
		page.getScroll("120");
		// On the index before any navigation, the scroll value is written to the record as soon as
		// the page reports it.
		assertEquals(120, record("EEGintro").getInt(record("EEGintro").getColumnIndexOrThrow("book_last_read_scroll")));
		String str_chapter = "file:///android_asset/EEGintro/1/1.html";
		// false means a chapter of an asset book is left for the WebView to load itself, unlike
		// the encrypted book's chapters.
		assertFalse(web(reader).getWebViewClient().shouldOverrideUrlLoading(view, str_chapter));
		view.loadUrl(str_chapter);
		reader.findViewById(R.id.btn_index).performClick();
		// location.replace swaps in the index without adding the chapter to the page history.
		assertEquals("javascript:location.replace('../index.html')", web(reader).getLastLoadedUrl());
		view.loadUrl(str_chapter);
		page.getScroll("30");
		// A dynamic proxy records the name of every lifecycle callback, so the test can check that
		// stopping the reader fires onActivityStopped exactly once.
		java.util.List<String> events = new java.util.ArrayList<>();
		book.getApplication().registerActivityLifecycleCallbacks((android.app.Application.ActivityLifecycleCallbacks) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {android.app.Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> { events.add(m.getName()); return null; }));
		// Pausing and stopping must ask the page for its scroll through getScrollAndroid.
		Launcher.controllers.get(reader).pause().stop();
		assertEquals("javascript:getScrollAndroid()", web(reader).getLastLoadedUrl());
		assertEquals(1, java.util.Collections.frequency(events, "onActivityStopped"));

		// Reopening starts at the stored chapter URL. Once that page has finished loading, the
		// stored scroll of 30 is sent back with setScrollPosition.
		reader = open(book, "EEGintro");
		assertEquals(str_chapter, web(reader).getLastLoadedUrl());
		view = (WebView) reader.findViewById(R.id.book_reader);
		web(reader).getWebViewClient().onPageFinished(view, str_chapter);
		assertEquals("javascript:setScrollPosition('30')", web(reader).getLastLoadedUrl());
	}

	@Test
	public void links_open_a_browser_an_email_the_register_screen_and_the_video_player() throws Exception {
		Book book = registered_library();
		download(book, "EEGbasics");
		OpenBook reader = open(book, "EEGbasics");
		WebView view = (WebView) reader.findViewById(R.id.book_reader);
		// An http link is taken away from the WebView and opened with an ACTION_VIEW intent. A
		// mailto link becomes ACTION_SEND, with the subject taken from its query.
		assertTrue(web(reader).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/eeg"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(web(reader).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:info@example.com?subject=EEG"));
		intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("EEG", intent.getStringExtra(Intent.EXTRA_SUBJECT));

		// JsResult's constructor takes the hidden ResultReceiver type, so the object is built by
		// reflection, with a proxy that counts every call made to the receiver in arr_answers.
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		int[] arr_answers = {0};
		JsResult result = (JsResult) JsResult.class.getDeclaredConstructor(receiver).newInstance(
				java.lang.reflect.Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, (p, m, a) -> { arr_answers[0]++; return null; }));
		// an alert naming no video is answered all the same, so the page goes on
		web(reader).getWebChromeClient().onJsAlert(view, "", "../video/none.mp4", result);
		// One call means the alert was answered even though no video was started.
		assertEquals(1, arr_answers[0]);
		assertNull(shadowOf(reader).getNextStartedActivity());
		// An alert naming an existing video starts VideoPlayer, with the path resolved under the
		// book's folder.
		web(reader).getWebChromeClient().onJsAlert(view, "", "../video/intro.mp4", result);
		VideoPlayer player = (VideoPlayer) next(reader);
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		assertEquals(obj_cstatus.BOOKS_FOLDER + "/EEGbasics/video/intro.mp4",
				shadowOf((android.widget.VideoView) player.findViewById(R.id.surface_view)).getVideoPath());

		// The eegsignup host opens Register instead of a browser.
		assertTrue(web(reader).getWebViewClient().shouldOverrideUrlLoading(view, "http://eegsignup"));
		assertTrue(next(reader) instanceof Register);
	}
}
