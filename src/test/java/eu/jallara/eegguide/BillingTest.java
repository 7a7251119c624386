/*
 * Robolectric tests for the purchase path, run against the app's server and Launcher.play, which
 * records the market requests it receives. They cover the details screen's buy button for unpaid
 * and owned books, the grid's download command through market billing, and the request file. They
 * also cover signature checks on broadcast purchase data and Security itself. Each test starts
 * from registered_library, and the server is stopped after each one.
 */
package eu.jallara.eegguide;

import static eu.jallara.eegguide.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import eu.sell.util.Security;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@After
	public void tearDown() {
		Launcher.stop_server();
	}

	// what the server's catalog says this user pays for the book
	private static double server_price(String str_book_name) throws Exception {
		// Posts straight to the server's books method, bypassing the app, so the price reflects
		// only what the server recorded.
		HttpURLConnection connection = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + "books").openConnection();
		connection.setDoOutput(true);
		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
		out.write("username=" + java.net.URLEncoder.encode(USER, "UTF-8") + "&password=" + PASSWORD);
		out.close();
		JSONArray books = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8")).getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getString("name").equals(str_book_name)) {
				return books.getJSONObject(i).getDouble("buy");
			}
		}
		return 0;
	}

	private static book_details details(Book book) throws Exception {
		// Opens the details of EEGadvanced, the paid book, and returns that screen.
		cell("EEGadvanced").findViewById(R.id.round_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (book_details) next(book);
	}

	/**
	 * Unpaid case: the button shows the price and starts an activity for a result. The details
	 * stay open, no download thread exists, and the server still lists 4.99.
	 */
	@Test
	public void details_of_a_paid_book_start_plays_buy_flow_unpaid_and_nothing_downloads() throws Exception {
		Book book = registered_library();
		book_details details = details(book);
		Button buy = (Button) details.findViewById(R.id.buy);
		assertEquals("4.99 €", buy.getText().toString());
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(details).getNextStartedActivityForResult());
		assertFalse(details.isFinishing());
		assertNull(Launcher.download_service.download_thread);
		assertEquals(4.99, server_price("EEGadvanced"), 0.001);
	}

	/**
	 * Owned case: the button reports the earlier purchase and closes the screen, and the book
	 * downloads. The server's buy value for this user turns negative once the purchase is
	 * recorded.
	 */
	@Test
	public void details_of_an_owned_book_record_the_purchase_and_download_it() throws Exception {
		Book book = registered_library();
		Launcher.play.mark_owned("eegadvanced");
		book_details details = details(book);
		details.findViewById(R.id.buy).performClick();
		assertEquals("You already bought this book", ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
		wait_for(() -> "3_downloaded".equals(book_type("EEGadvanced")));
		assertEquals(-4.99, server_price("EEGadvanced"), 0.001);
	}

	/**
	 * Builds the grid's download message by hand: arg1 is 10023, obj is the cell, and the bundle
	 * holds the book's name, position, row id and price.
	 */
	private static void download_command(Book book) throws Exception {
		Message msgs = new Message();
		msgs.arg1 = 10023;
		msgs.obj = cell("EEGadvanced");
		Bundle bundle = new Bundle();
		bundle.putString("book_name", "EEGadvanced");
		bundle.putInt("position", position("EEGadvanced"));
		bundle.putInt("id", (int) Book.gridview.getItemIdAtPosition(position("EEGadvanced")));
		bundle.putDouble("buy", 4.99);
		msgs.setData(bundle);
		book.handlerGridView.sendMessage(msgs);
	}

	/**
	 * Runs the same command three times: unpaid, paid, and with the service cleared. The requests
	 * are numbered 1 and 2, so their files are tmp/1 and tmp/2.
	 */
	@Test
	public void the_grids_paid_download_goes_through_market_billing() throws Exception {
		Book book = registered_library();
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);

		// the request file, Play's purchase screen, and an unpaid answer that discards the file
		download_command(book);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(book).getNextStartedActivityForResult());
		assertFalse(obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER_TMP + "/1"));
		assertEquals("4_online_available", book_type("EEGadvanced"));

		// Marking the product paid makes the next answer start the download; its request file
		// tmp/2 is removed as well.
		Launcher.play.mark_paid("eegadvanced");
		download_command(book);
		shadowOf(Looper.getMainLooper()).idle();
		wait_for(() -> "3_downloaded".equals(book_type("EEGadvanced")));
		assertFalse(obj_cstatus.file_exists(obj_cstatus.BOOKS_FOLDER_TMP + "/2"));

		// Clearing the service, as a disconnect does, makes isBillingSupported false, so the
		// command only shows a toast.
		BillingHelper.instantiateHelper(book, null);
		download_command(book);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Purchases are not possible on this device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void the_request_file_names_the_book_until_plays_answer() throws Exception {
		Book book = registered_library();
		UtilsCstatus obj_cstatus = new UtilsCstatus(book);
		int int_id = (int) Book.gridview.getItemIdAtPosition(position("EEGadvanced"));
		// The grid position 2 is stored as given, alongside the name and row id, and the product
		// id reaches Play as ITEM_ID.
		BillingHelper.requestPurchase(book, "eegadvanced", "EEGadvanced", 2, int_id);
		assertEquals("EEGadvancedfieldsSepP2fieldsSepP" + int_id, obj_cstatus.get_file_content(obj_cstatus.BOOKS_FOLDER_TMP + "/1"));
		assertEquals("eegadvanced", Launcher.play.market_requests.get(Launcher.play.market_requests.size() - 1).getString("ITEM_ID"));
	}

	@Test
	public void unsigned_purchase_data_changes_nothing_and_a_notification_asks_for_the_purchase() throws Exception {
		registered_library();
		String str_package = RuntimeEnvironment.getApplication().getPackageName();
		Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(str_package);
		changed.putExtra("inapp_signed_data", "{\"orders\":[{\"productId\":\"eegadvanced\",\"purchaseState\":0}]}");
		// The signature was not made by the app's key, so verifyPurchase rejects it and
		// latestPurchase, cleared just before, stays null.
		changed.putExtra("inapp_signature", Base64.getEncoder().encodeToString(new byte[128]));
		BillingHelper.latestPurchase = null;
		RuntimeEnvironment.getApplication().sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(BillingHelper.latestPurchase);

		// The notification id has to come back as the NOTIFY_IDS of a GET_PURCHASE_INFORMATION
		// request.
		Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(str_package).putExtra("notification_id", "n-1");
		RuntimeEnvironment.getApplication().sendBroadcast(notify);
		shadowOf(Looper.getMainLooper()).idle();
		Bundle request = Launcher.play.market_requests.get(Launcher.play.market_requests.size() - 1);
		assertEquals("GET_PURCHASE_INFORMATION", request.getString("BILLING_REQUEST"));
		assertArrayEquals(new String[] {"n-1"}, request.getStringArray("NOTIFY_IDS"));
	}

	@Test
	public void security_accepts_only_data_signed_by_the_key() throws Exception {
		// A fresh 1024-bit pair signs the data, and the public half is handed to Security as
		// base64.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String str_key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
		String str_data = "{\"orders\":[{\"productId\":\"eegadvanced\",\"purchaseState\":0}]}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(str_data.getBytes("UTF-8"));
		String str_signature = Base64.getEncoder().encodeToString(signer.sign());

		assertTrue(Security.verifyPurchase(str_key, str_data, str_signature));
		// Changing purchaseState from 0 to 1 breaks the signature. An empty signature and the key
		// string BillingHelper holds are both rejected.
		assertFalse(Security.verifyPurchase(str_key, str_data.replace("0}", "1}"), str_signature));
		assertFalse(Security.verifyPurchase(str_key, str_data, ""));
		assertFalse(Security.verifyPurchase("YOUR_BASE64_PUBLIC_KEY", str_data, str_signature));
	}
}
