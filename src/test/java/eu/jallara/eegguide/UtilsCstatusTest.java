/*
 * Exercises UtilsCstatus under Robolectric against files it writes into its own BOOKS_FOLDER_TMP.
 * It covers the XOR-copied key file and its read-back, the decoding of pages made by
 * BookServer.encrypt, the size-and-MD5 check of a downloaded part, unzipping into the temp folder,
 * the initial database records and the user status, and server calls made while no server runs.
 * Every test depends on setUp having created the book folders first. Status numbers are compared
 * exactly as UtilsCstatus returns them.
 */
package eu.jallara.eegguide;

import static org.junit.Assert.*;

import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsCstatusTest {
	/**
	 * Same value as BookServer.IV_HEX, the IV that BookServer.encrypt always uses, so pages
	 * encrypted there can be decoded here with it.
	 */
	private static final String IV = "ad4d081fb1e9faeb3de318a5ebcdb112";
	private static final String KEY = "00112233445566778899aabbccddeeff";
	/**
	 * A new instance comes from setUp before each test, so no test sees another test's object.
	 */
	private UtilsCstatus obj_cstatus;

	@Before
	public void setUp() {
		obj_cstatus = new UtilsCstatus(RuntimeEnvironment.getApplication());
		// Must run before write, because FileOutputStream does not create missing parent folders
		// and would fail on BOOKS_FOLDER_TMP.
		obj_cstatus.create_books_folders();
	}

	/**
	 * Returns the full path so a test can hand the file straight to UtilsCstatus methods.
	 */
	private String write(String str_name, byte[] content) throws Exception {
		String str_path = obj_cstatus.BOOKS_FOLDER_TMP + "/" + str_name;
		try (FileOutputStream out = new FileOutputStream(str_path)) {
			out.write(content);
		}
		return str_path;
	}

	@Test
	public void the_page_key_survives_the_xor_copy_and_decrypts_pages_only_with_the_right_key() throws Exception {
		String str_spacer = write("spacer.gif", KEY.getBytes("US-ASCII"));
		String str_spacerc = obj_cstatus.BOOKS_FOLDER_TMP + "/spacerc.gif";
		// The first argument is the file that is read back below and the second is the plain file
		// just written, so the XORed copy lands at str_spacerc.
		obj_cstatus.putXORFileContent(str_spacerc, str_spacer);
		assertNotEquals(KEY, obj_cstatus.get_file_content(str_spacerc));
		assertEquals(KEY, obj_cstatus.getKeyFromXOREDFile(str_spacerc));
		// A missing key file yields the empty string rather than an exception.
		assertEquals("", obj_cstatus.getKeyFromXOREDFile(obj_cstatus.BOOKS_FOLDER_TMP + "/missing.gif"));

		// Encrypted under KEY with BookServer's fixed IV; the "ä" makes the round trip also check
		// multi-byte UTF-8 decoding.
		String str_page = write("1.html", BookServer.encrypt("<p>Alpha rhythm ä</p>".getBytes("UTF-8"), KEY));
		assertEquals("<p>Alpha rhythm ä</p>", obj_cstatus.decodeAES(str_page, KEY, IV));
		// A wrong key, an empty key and a page that was never encrypted are all expected to give
		// "" rather than throw or return bytes.
		assertEquals("", obj_cstatus.decodeAES(str_page, "ffeeddccbbaa99887766554433221100", IV));
		assertEquals("", obj_cstatus.decodeAES(str_page, "", IV));
		assertEquals("", obj_cstatus.decodeAES(write("plain.html", "<p>plain</p>".getBytes("UTF-8")), KEY, IV));
	}

	@Test
	public void a_downloaded_part_passes_only_with_its_size_and_md5() throws Exception {
		byte[] content = "part".getBytes("US-ASCII");
		String str_part = write("part1.zip", content);
		String str_md5 = BookServer.md5(content);
		// The size 4 is the byte length of "part". Both size and MD5 must match, so the next three
		// calls each break one condition: a wrong size, the MD5 of four zero bytes, and a path
		// that does not exist.
		assertEquals(10019, obj_cstatus.check_if_downloaded_file_is_ok_on_size_and_signature(str_part, 4, str_md5));
		assertNotEquals(10019, obj_cstatus.check_if_downloaded_file_is_ok_on_size_and_signature(str_part, 5, str_md5));
		assertNotEquals(10019, obj_cstatus.check_if_downloaded_file_is_ok_on_size_and_signature(str_part, 4, BookServer.md5(new byte[4])));
		assertNotEquals(10019, obj_cstatus.check_if_downloaded_file_is_ok_on_size_and_signature(str_part + ".missing", 4, str_md5));
	}

	@Test
	public void unzip_extracts_into_the_parts_folder_with_its_subfolders() throws Exception {
		String str_zip = obj_cstatus.BOOKS_FOLDER_TMP + "/book.zip";
		// "1/2.html" has no directory entry of its own, so unzip_file must create the folder "1"
		// itself; "common/" does come as an explicit directory entry.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(str_zip))) {
			zip.putNextEntry(new ZipEntry("common/"));
			zip.putNextEntry(new ZipEntry("common/font.css"));
			zip.write("body {font-size: 20px;}".getBytes("US-ASCII"));
			zip.putNextEntry(new ZipEntry("1/2.html"));
			zip.write("two".getBytes("US-ASCII"));
		}
		// The assertions show that entries are extracted next to the zip, into BOOKS_FOLDER_TMP,
		// keeping their subfolder paths.
		obj_cstatus.unzip_file(str_zip);
		assertEquals("body {font-size: 20px;}", obj_cstatus.get_file_content(obj_cstatus.BOOKS_FOLDER_TMP + "/common/font.css"));
		assertEquals("two", obj_cstatus.get_file_content(obj_cstatus.BOOKS_FOLDER_TMP + "/1/2.html"));
	}

	@Test
	public void first_records_are_made_once_and_the_user_status_follows_user_and_key() throws Exception {
		// Called twice on purpose: a count of one book afterwards proves that the second call adds
		// no duplicate row.
		obj_cstatus.create_initial_records();
		obj_cstatus.create_initial_records();
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor books = db.fetchBooks();
		assertEquals(1, books.getCount());
		books.close();
		// The status changes in three steps, from no user row, to a user row, to a user row plus
		// user.key in BOOKS_FOLDER, and each step must give a different code.
		assertEquals(10012, obj_cstatus.check_user_initial_status());
		db.createUser(AppTesting.USER, AppTesting.PASSWORD, "");
		db.close();
		assertEquals(10027, obj_cstatus.check_user_initial_status());
		// createNewFile returns true only if user.key did not exist yet, so this also asserts the
		// file was absent before this point.
		assertTrue(new File(obj_cstatus.BOOKS_FOLDER + "/user.key").createNewFile());
		assertNotEquals(10027, obj_cstatus.check_user_initial_status());
		assertNotEquals(10012, obj_cstatus.check_user_initial_status());
	}

	@Test
	public void server_calls_without_a_server_answer_no_connection() {
		// No BookServer is started in this test, so all three calls fail to connect and return
		// 10003 for both codes passed in and for the book name.
		assertEquals(10003, obj_cstatus.register_user(10004));
		assertEquals(10003, obj_cstatus.syncronize_books(10005));
		assertEquals(10003, obj_cstatus.ask_info_about_book_for_deletion("EEGbasics"));
	}
}
