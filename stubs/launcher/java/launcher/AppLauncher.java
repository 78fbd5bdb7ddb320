// Host launcher (the device's part, not the app's): runs the manifest's launcher activity in Robolectric
// against the web-service stand-in, follows the screens it starts, and prints the one it settles on.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/** Union Square, San Francisco: near the stand-in's tags. */
	static final double LAT = 37.7880, LON = -122.4075;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppLauncher.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		StubServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = start(intent);
		// Every started screen gets the fixed point LAT/LON from both GPS and network with 10 m
		// accuracy, unlike a device, whose fixes come from its hardware and can change.
		long end = System.currentTimeMillis() + 60000, changed = System.currentTimeMillis();
		String shown = "";
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = start(next);
				changed = System.currentTimeMillis();
			} else if (screen.getClass().getSimpleName().equals("ActivityNotificationTutor")) {
				print(screen);
				tapFirstButton(screen.getWindow().getDecorView());
			}
			String now = texts(screen.getWindow().getDecorView(), new StringBuilder()).toString();
			if (!now.equals(shown)) {
				shown = now;
				changed = System.currentTimeMillis();
			} else if (!screen.getClass().getSimpleName().equals("ActivitySplashView") && System.currentTimeMillis() - changed > 3000) {
				break;
			}
		}
		print(screen);
	}

	private Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location loc = new Location(provider);
			loc.setLatitude(LAT);
			loc.setLongitude(LON);
			loc.setAccuracy(10);
			loc.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(loc);
		}
		return activity;
	}

	private static boolean tapFirstButton(View v) {
		if (v instanceof Button && v.isShown())
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tapFirstButton(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	private static StringBuilder texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			out.append("  ").append(((TextView) v).getText().toString().trim().replace('\n', ' ')).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static void print(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(texts(screen.getWindow().getDecorView(), new StringBuilder()));
	}
}
