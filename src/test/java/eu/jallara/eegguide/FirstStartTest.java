/*
 * Robolectric tests of a first run. Launching from nothing must lead through Book, Carousel and
 * Register back to Book, ending with a library that holds only the local EEGintro book and shows
 * the register button instead of sync. A second test makes the database impossible to open and
 * checks that cancelling on Register then leaves that screen open.
 */
package eu.jallara.eegguide;

import static eu.jallara.eegguide.AppTesting.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@After
	public void tearDown() {
		Launcher.stop_server();
	}

	@Test
	public void first_start_goes_through_carousel_and_register_to_the_library_with_the_local_book() throws Exception {
		Launcher.set_up();
		Book first = (Book) Launcher.launch();
		UtilsCstatus obj_cstatus = new UtilsCstatus(first);
		// The temporary books folder must already exist right after the first launch, before any
		// screen is closed.
		assertTrue(obj_cstatus.dir_exists(obj_cstatus.BOOKS_FOLDER_TMP));

		Carousel carousel = (Carousel) next(first);
		carousel.findViewById(R.id.cancel).performClick();
		// The next activity is read only after the carousel has finished, so next(carousel) sees
		// Register.
		wait_for(() -> carousel.isFinishing());
		Register register = (Register) next(carousel);
		register.findViewById(R.id.cancel).performClick();
		Book library = (Book) next(register);

		GridView grid = (GridView) library.findViewById(R.id.gridview);
		// Exactly one cell, and it belongs to EEGintro.
		assertEquals(1, grid.getCount());
		View cell = cell("EEGintro");
		assertNotNull(cell);
		// An unregistered library shows the register button and hides sync.
		assertEquals(View.VISIBLE, library.findViewById(R.id.register).getVisibility());
		assertEquals(View.GONE, library.findViewById(R.id.sync).getVisibility());
	}

	@Test
	public void initial_records_that_cant_be_made_leave_the_register_screen_usable() throws Exception {
		Launcher.set_up();
		Application app = RuntimeEnvironment.getApplication();
		// a database that can't be opened
		app.getDatabasePath("book_data.sqlite").delete();
		app.getDatabasePath("book_data.sqlite").mkdirs();
		Register register = (Register) Launcher.start(new Intent(app, Register.class));
		register.findViewById(R.id.cancel).performClick();
		// Once the latest dialog has closed, the failed record creation must have left Register
		// open rather than finishing it.
		wait_for(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(register.isFinishing());
	}
}
