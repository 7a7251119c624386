/*
 * Runs Launcher.start with System.out captured as UTF-8, then prints the capture again so it still
 * appears in the test output. It checks that the library screen is reported before the carousel,
 * that the carousel part mentions Close, and that both screenshots were written as non-empty PNG
 * files under target/screens. Native graphics mode makes the views render real pixels.
 */
package eu.jallara.eegguide;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	@Test
	public void the_start_shows_the_library_then_the_intro_carousel_on_a_new_install() throws Exception {
		// System.out is restored in the finally block, so a failing start does not leave output
		// redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new Launcher().start();
		} finally {
			System.setOut(out);
		}
		String str_printed = printed.toString("UTF-8");
		System.out.print(str_printed);
		int int_library = str_printed.indexOf("=== Screen 1_Book");
		int int_carousel = str_printed.indexOf("=== Screen 2_Carousel");
		// indexOf gives -1 for a missing header, so both screens must be present and the carousel
		// must come after the library.
		assertTrue(int_library >= 0 && int_carousel > int_library);
		assertTrue(str_printed.substring(int_carousel).contains("Close"));
		assertTrue(new File("target/screens/1_Book.png").length() > 0);
		assertTrue(new File("target/screens/2_Carousel.png").length() > 0);
	}
}
