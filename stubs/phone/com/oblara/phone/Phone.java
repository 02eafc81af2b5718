/* Stand-in for the phone (the host of the app): it starts the backend stand-in, points the app's own server
 * setting at it as ServerActivity would save it, starts activities and services the app asks for, keeps the back
 * stack, hands results back, answers permission and file requests, gives a position fix, and finds, taps, drags and
 * types into what is shown. The console and the tests drive the app through it. */
package com.oblara.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import com.oblara.common.Define;
import com.oblara.server.BackendServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class Phone {
	public final BackendServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	/** What the app handed to the phone outside itself: dial, SMS, browser, share… */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final java.util.Set<Activity> shown = new java.util.HashSet<Activity>();
	/** The requests for an answer handed outside (camera, gallery, file picker…), with the screen that asked. */
	private final java.util.Map<Intent, Activity> askedBy = new java.util.HashMap<Intent, Activity>();

	public Phone() throws java.io.IOException {
		server = BackendServer.start(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
		// the phone's media player plays whatever it is given, a minute long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app.getSharedPreferences(Define.SETTING_INFOS, Context.MODE_PRIVATE).edit()
				.putString("Server", "127.0.0.1:" + server.getPort()).putBoolean("IsCustomServer", true).commit();
		Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
		try { // a new phone: FileProvider forgets the storage roots of the one before
			java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void shutdown() {
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		requestCodes.clear();
		askedBy.clear();
		server.stop();
	}

	/** Starts the manifest's launcher, as the home screen does. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity start(Intent intent) {
		return start(intent, -1);
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : top();
			if (below != null) below.pause();
			ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).create();
			// a screen that finishes in onCreate is never shown, and the one below is not stopped
			if (!ac.get().isFinishing()) {
				ac.start().postCreate(null).resume().visible();
				shown.add(ac.get());
				if (below != null) below.stop();
			}
			stack.add(ac);
			requestCodes.add(requestCode);
			settle();
			return top().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity current() {
		return stack.isEmpty() ? null : top().get();
	}

	public int depth() {
		return stack.size();
	}

	/** Runs what is due on the main thread, then follows what the app asked for: new screens, services, finishes. */
	public void settle() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (View r : windows()) { // lays out at once what the next frame would (a new page, a grown list)
				frame(r);
				if (r.isLayoutRequested() && r.getWidth() > 0) {
					r.measure(View.MeasureSpec.makeMeasureSpec(r.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(r.getHeight(), View.MeasureSpec.EXACTLY));
					r.layout(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
				}
			}
			boolean changed = false;
			ShadowApplication sa = shadowOf(app);
			Intent service;
			while ((service = sa.getNextStartedService()) != null) {
				startService(service);
			}
			if (!stack.isEmpty()) {
				org.robolectric.shadows.ShadowActivity.IntentForResult ir = shadowOf(top().get()).getNextStartedActivityForResult();
				if (ir != null) {
					sa.getNextStartedActivity();
					Intent in = ir.intent;
					ComponentName cn = in.getComponent() != null ? in.getComponent() : in.resolveActivity(app.getPackageManager());
					String[] asked = in.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
					if (asked != null) { // the system's permission dialog: the user allows, and the system answers the screen
						shadowOf(app).grantPermissions(asked);
						shadowOf(top().get()).receiveResult(in, Activity.RESULT_OK, new Intent()
								.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
								.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
						System.out.println("phone: allowed " + String.join(", ", asked));
					} else if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
						in.setComponent(cn);
						start(in, ir.requestCode);
					} else {
						outside.add(in);
						if (ir.requestCode >= 0) askedBy.put(in, top().get());
						System.out.println("phone: " + in.getAction() + " " + in.getDataString());
					}
					changed = true;
				}
			} else {
				Intent in = sa.getNextStartedActivity();
				if (in != null && in.getComponent() != null) {
					start(in, -1);
					changed = true;
				}
			}
			for (int i = stack.size() - 2; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					shown.remove(stack.get(i).get());
					stack.remove(i).destroy();
					requestCodes.remove(i);
				}
			}
			if (!stack.isEmpty() && top().get().isFinishing()) {
				finishTop();
				changed = true;
			}
			if (!changed) return;
		}
	}

	/** What drawing a frame does to scrolling views: they move on by the time passed (a pager settles on its page). */
	private static void frame(View v) {
		v.computeScroll();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startService(Intent intent) {
		try {
			Class c = Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(c, intent).create().startCommand(0, 1);
		} catch (Exception e) {
			System.out.println("phone: service " + intent + " failed: " + e);
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		int code = requestCodes.remove(requestCodes.size() - 1);
		boolean wasShown = shown.remove(done.get());
		if (wasShown) done.pause();
		if (!stack.isEmpty()) {
			Activity prev = top().get();
			if (code >= 0) {
				org.robolectric.shadows.ShadowActivity sd = shadowOf(done.get());
				shadowOf(prev).receiveResult(new Intent(done.get(), done.get().getClass()), sd.getResultCode(),
						sd.getResultIntent());
			}
			if (wasShown) top().restart();
			top().resume();
		}
		if (wasShown) done.stop();
		done.destroy();
	}

	/**
	 * Lets time pass until pending network answers are in and nothing is due for three seconds of the phone's clock
	 * (a screen's delayed steps run; the clock runs faster than real time while nothing happens).
	 */
	public void waitIdle() {
		long end = System.currentTimeMillis() + 15000, quiet = 0;
		while (System.currentTimeMillis() < end && quiet < 3000) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || requestInFlight();
			long step = busy ? 100 : 500;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			settle();
			quiet = busy ? 0 : quiet + step;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
		settle();
	}

	/** Whether the app is still at work off the main thread: its HTTP client, or a thread of its own. */
	private static boolean requestInFlight() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement e : t.getValue()) {
				String c = e.getClassName();
				if (c.startsWith("com.loopj.android.http.AsyncHttpRequest") || c.startsWith("com.oblara.")
						&& !c.startsWith("com.oblara.server.") && !c.startsWith("com.oblara.phone.")) return true;
			}
		}
		return false;
	}

	/** Every window shown for the current screen: its own, then dialogs, popups and tips over it. */
	public List<View> windows() {
		List<View> roots = new ArrayList<View>();
		if (stack.isEmpty()) return roots;
		Activity a = current();
		roots.add(a.getWindow().getDecorView());
		try {
			Object g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
			java.lang.reflect.Field f = g.getClass().getDeclaredField("mViews");
			f.setAccessible(true);
			for (Object o : new ArrayList<Object>((List<?>) f.get(g))) {
				View v = (View) o;
				boolean screen = false; // the windows of the screens under this one are hidden by it
				for (ActivityController<? extends Activity> ac : stack) screen |= v == ac.get().getWindow().peekDecorView();
				if (!screen && v.isShown() && belongsTo(v.getContext(), a)) roots.add(v);
			}
		} catch (Exception e) {
			// no extra windows to show
		}
		return roots;
	}

	private boolean belongsTo(Context c, Activity a) {
		while (c instanceof android.content.ContextWrapper) {
			if (c == a) return true;
			if (c instanceof Activity) return false;
			c = ((android.content.ContextWrapper) c).getBaseContext();
		}
		return true;
	}

	public String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) return "";
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "";
		}
	}

	/** The shown view with that id name or that text, the topmost window first; one on the screen before one scrolled off. */
	public View find(String what) {
		List<View> roots = windows();
		for (boolean onScreen : new boolean[] { true, false }) {
			for (int i = roots.size() - 1; i >= 0; i--) {
				View v = find(roots.get(i), what, onScreen);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** Shown: visible, and on the current page where a ViewPager holds it. */
	private static boolean shown(View v) {
		return v.isShown() && !(v.getParent() instanceof ViewPager && (v.getRight() <= ((View) v.getParent()).getScrollX()
				|| v.getLeft() >= ((View) v.getParent()).getScrollX() + ((View) v.getParent()).getWidth()));
	}

	private View find(View v, String what, boolean onScreen) {
		if (!shown(v) || onScreen && !v.getGlobalVisibleRect(new Rect())) return null;
		if (what.equals(idName(v))) return v;
		if (v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View r = find(g.getChildAt(i), what, onScreen);
				if (r != null) return r;
			}
		}
		return null;
	}

	private View require(String what) {
		View v = find(what);
		int space = what.indexOf(' ');
		if (v == null && space > 0) { // "<id-name> <text>": that text inside the view of that id
			View in = find(what.substring(0, space));
			v = in == null ? null : find(in, what.substring(space + 1), false);
		}
		if (v == null) throw new IllegalArgumentException("nothing shown is called " + what);
		return v;
	}

	/** Taps what is called so: the view, or the nearest clickable one around it, or its row in a list. */
	public void tap(String what) {
		click(require(what), false);
		settle();
	}

	public void longTap(String what) {
		click(require(what), true);
		settle();
	}

	private void click(View v, boolean longClick) {
		View child = v;
		for (View p = v; p != null; child = p, p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p instanceof AdapterView && p != v) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(child);
				if (longClick) {
					if (list.getOnItemLongClickListener() != null)
						list.getOnItemLongClickListener().onItemLongClick(list, child, pos, list.getItemIdAtPosition(pos));
				} else {
					list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
				}
				return;
			}
			if (longClick ? p.isLongClickable() : (p.isClickable() || p.hasOnClickListeners())) {
				if (longClick) press(p);
				else p.performClick();
				return;
			}
		}
		if (longClick) press(v);
		else v.performClick();
	}

	/** A finger held on the view past the long-press time, as the touch screen delivers it. */
	private void press(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
		long up = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, up, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger dragged over most of the view, up from near its bottom or down from near its top, as the touch screen delivers it. */
	public void pull(String what, boolean up) {
		View v = require(what), root = v.getRootView();
		int[] at = new int[2], rootAt = new int[2];
		v.getLocationOnScreen(at);
		root.getLocationOnScreen(rootAt);
		float x = at[0] - rootAt[0] + v.getWidth() / 2f, y = at[1] - rootAt[1] + v.getHeight() * (up ? 0.9f : 0.1f);
		float by = v.getHeight() * (up ? -0.8f : 0.8f) / 10;
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, y + by * i, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, y + by * 10, 0));
		settle();
	}

	/**
	 * The camera, gallery or file picker answers the top screen's last request with that file: the camera writes it
	 * where the request asked, the gallery hands back its address.
	 */
	public void pick(File file) throws java.io.IOException {
		Intent asked = null;
		for (Intent in : outside) if (askedBy.get(in) == current()) asked = in;
		if (asked == null) throw new IllegalArgumentException("this screen asked for no file");
		askedBy.remove(asked);
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null) {
			try (java.io.OutputStream o = app.getContentResolver().openOutputStream(out)) {
				java.nio.file.Files.copy(file.toPath(), o);
			}
		}
		shadowOf(current()).receiveResult(asked, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(file)));
		settle();
	}

	/** The phone's position from now on: gps and network are on and report this fix, and its geocoder names the city. */
	public void locate(double latitude, double longitude, String city) {
		PhoneGeocoder.place(latitude, longitude, city);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
		settle();
	}

	public void type(String what, String text) {
		View v = require(what);
		if (!(v instanceof EditText)) throw new IllegalArgumentException(what + " is no text field");
		((EditText) v).setText(text);
		settle();
	}

	/** The back key, to the topmost window that takes keys. */
	public void back() {
		View target = null;
		for (View r : windows())
			if (target == null || !(r.getLayoutParams() instanceof WindowManager.LayoutParams)
					|| (((WindowManager.LayoutParams) r.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
				target = r;
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	public String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts, ids and states of what is shown, one view a line. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(current() == null ? "no screen" : current().getClass().getSimpleName()).append("]\n");
		List<View> roots = windows();
		for (int i = 0; i < roots.size(); i++) {
			if (i > 0) sb.append("-- window --\n");
			dump(roots.get(i), 0, sb);
		}
		if (lastToast() != null) sb.append("toast: ").append(lastToast()).append('\n');
		return sb.toString();
	}

	private void dump(View v, int depth, StringBuilder sb) {
		if (!shown(v)) return;
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString().trim()
				: v instanceof WebView ? String.valueOf(shadowOf((WebView) v).getLastLoadedUrl()) : "";
		String state = (v instanceof Checkable && ((Checkable) v).isChecked() ? " [on]" : "")
				+ (!v.isEnabled() ? " [disabled]" : "") + (v instanceof EditText ? " [field]" : "");
		if (!id.isEmpty() || !text.isEmpty()) {
			for (int i = 0; i < depth; i++) sb.append(' ');
			sb.append(id.isEmpty() ? "" : "#" + id + " ").append(v.getClass().getSimpleName());
			if (!text.isEmpty()) sb.append(" \"").append(text.replace('\n', ' ')).append('"');
			sb.append(state).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, sb);
		}
	}

	/** A picture of the current screen. */
	public void shot(String file) throws Exception {
		View d = current().getWindow().getDecorView();
		int w = Math.max(d.getWidth(), 1), h = Math.max(d.getHeight(), 1);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (View r : windows()) {
			Rect at = new Rect(); // where the window manager puts the window: by its gravity, centred when it has none
			if (r != d && r.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) r.getLayoutParams();
				Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, r.getWidth(), r.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, at);
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			c.save();
			c.translate(at.left, at.top);
			r.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
