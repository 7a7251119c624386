/*
 * Robolectric tests for the Carousel screen. Each test prepares the app with Launcher.set_up and
 * starts the screen with a different open_from_book value. Launcher.stop_server runs after every
 * test. The first test moves the pager to a page, then checks the dots and the visible picture,
 * and expects the cancel button only to close the screen. The second sends Back and expects the
 * intro book record and a started Register screen.
 */
package eu.jallara.eegguide;

import static eu.jallara.eegguide.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

	/**
	 * Runs after every test, even a failing one, so no server state from one test carries into the
	 * next.
	 */
	@After
	public void tearDown() {
		Launcher.stop_server();
	}

	/**
	 * Uses Robolectric's shadow to return the resource id the drawable was created from, so
	 * assertions compare R.drawable ids instead of Drawable objects.
	 */
	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The two tests pass 10037 and 10036 here, and these lead to different endings: closing only,
	 * or records plus Register.
	 */
	private static Carousel carousel(int int_status) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Carousel.class).putExtra("open_from_book", int_status);
		return (Carousel) Launcher.start(intent);
	}

	@Test
	public void pages_and_dots_follow_the_pager_and_from_the_info_button_it_just_closes() throws Exception {
		Launcher.set_up();
		Carousel carousel = carousel(10037);
		int[] arr_dots = {R.id.p_1, R.id.p_2, R.id.p_3, R.id.p_4, R.id.p_5};
		ViewPager pager = (ViewPager) carousel.findViewById(R.id.pager);
		// Five pages match the five dot ids in arr_dots, and the first page starts selected with
		// p_1 full.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.circle_full, image((ImageView) carousel.findViewById(R.id.p_1)));

		// Passing false jumps to the page without smooth scrolling, and the idle period lets the
		// page-change work queued on the main looper run before the dots are read.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// For page index 2, only arr_dots[2] (p_3) may show circle_full; the other four must show
		// circle_void.
		for (int i = 0; i < arr_dots.length; i++) {
			assertEquals(i == 2 ? R.drawable.circle_full : R.drawable.circle_void, image((ImageView) carousel.findViewById(arr_dots[i])));
		}
		boolean bool_third_page = false;
		// The pager holds several page views at once, so the loop looks for the one showing
		// carousel_3 whose left edge equals the pager's scroll offset, which is the page actually
		// in view.
		for (int i = 0; i < ((ViewGroup) pager).getChildCount(); i++) {
			ImageView page = (ImageView) pager.getChildAt(i).findViewById(R.id.carousel_page);
			bool_third_page |= image(page) == R.drawable.carousel_3 && page.getLeft() == pager.getScrollX();
		}
		assertTrue(bool_third_page);

		// From this entry point cancel must finish the screen without starting another activity.
		carousel.findViewById(R.id.cancel).performClick();
		assertTrue(carousel.isFinishing());
		assertNull(shadowOf(carousel).getNextStartedActivity());
	}

	@Test
	public void back_on_the_first_run_makes_the_first_records_and_opens_register() throws Exception {
		Launcher.set_up();
		Carousel carousel = carousel(10036);
		// Back is delivered straight to onKeyDown. The intro record and the Register start arrive
		// later, so wait_for polls until both are present.
		carousel.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wait_for(() -> book_type("EEGintro") != null && shadowOf(carousel).peekNextStartedActivity() != null);
		assertEquals("1_localbook", book_type("EEGintro"));
		assertEquals(Register.class.getName(), shadowOf(carousel).getNextStartedActivity().getComponent().getClassName());
	}
}
