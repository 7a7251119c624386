/*
 * STAND-IN: the phone's part in starting the app, under Robolectric, which hosts it here. It
 * starts the book server stand-in, creates the app's SDownloadBook and BillingService the way
 * Android would and hands their binders to the app's bindService calls, hands Play's billing
 * stand-ins to Play's two bind intents, launches the manifest's MAIN/LAUNCHER activity and follows
 * each activity that starts, printing each screen's visible text and saving a screenshot under
 * target/screens/. Tests set the app up through the same class.
 */
package eu.jallara.eegguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	public static BookServer server = null;
	public static PlayBilling play = null;
	public static SDownloadBook download_service = null;
	// how each started activity is driven through its life cycle
	public static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** What the phone has running before the app starts: server, billing, the app's services. */
	public static void set_up() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		controllers.clear();
		start_server();
		play = new PlayBilling(app);
		ShadowApplication shadow_app = shadowOf(app);
		// installed with an old target: the manifest's permissions are granted
		shadow_app.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadow_app.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play.inApp);
		shadow_app.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), play.market);
		Intent download_intent = new Intent(app, SDownloadBook.class);
		download_service = Robolectric.buildService(SDownloadBook.class, download_intent).create().get();
		shadow_app.setComponentNameAndServiceForBindServiceForIntent(download_intent,
				new ComponentName(app, SDownloadBook.class), download_service.onBind(download_intent));
		// BillingService is created here although nothing starts or binds it, whereas Android
		// creates a service only once something starts or binds it.
		Robolectric.buildService(BillingService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the book server stand-in on the port of the app's server_url setting. */
	public static void start_server() throws Exception {
		stop_server();
		String str_url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		server = new BookServer(str_url, new File("stubs/books"));
	}

	public static void stop_server() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** The activity that the manifest names MAIN/LAUNCHER, created, started and resumed. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setClassName(app, info.activityInfo.name);
		return start(intent);
	}

	/** The activity that from started last, brought up as Android would, or null. */
	public static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// An intent with no explicit component makes this throw, whereas Android would resolve it
		// by its action and categories.
		Class<? extends Activity> activity_class = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() creates, starts and resumes the new activity, but the activity that started it
		// is never paused or stopped, unlike Android, which pauses the caller before resuming the
		// new activity.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity_class, intent).setup();
		Activity activity = controller.get();
		controllers.put(activity, controller);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The text of each view that shows, one a line. */
	public static String screen_text(Activity activity) {
		StringBuilder str_text = new StringBuilder();
		collect_text(activity.getWindow().getDecorView(), str_text);
		return str_text.toString();
	}

	private static void collect_text(View view, StringBuilder str_text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			str_text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect_text(((ViewGroup) view).getChildAt(i), str_text);
			}
		}
	}

	public static File screenshot(Activity activity, String str_name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + str_name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The start: the app as the phone shows it, screen after screen that opens by itself. */
	@Test
	public void start() throws Exception {
		set_up();
		Activity activity = launch();
		for (int i = 1; activity != null && i <= 5; i++) {
			String str_name = i + "_" + activity.getClass().getSimpleName();
			System.out.println("=== Screen " + str_name + " (" + screenshot(activity, str_name) + ")");
			System.out.print(screen_text(activity));
			activity = follow(activity);
		}
		stop_server();
	}
}
