package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solo.v2.android.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What a screen shows, as a user would read it, and waiting for the app's background work. */
public final class Screen {
	private Screen() {
	}

	/**
	 * Runs the main looper until the condition holds, letting background threads finish their work;
	 * gives up after about 20 s (counted in rounds: the clocks stand still under Robolectric).
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int round = 0; round < 400; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The visible texts under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The visible text view under root that reads exactly the text, or null. */
	public static View viewWithText(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows the text. */
	public static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row shows " + text + " in " + texts(list));
	}

	/**
	 * A finger at the middle of the target, as the view group that holds it reads it (a drag-sort
	 * list reads the touches on its rows' handles and icons).
	 */
	public static void touch(ViewGroup parent, View target, int action) {
		Rect area = new Rect();
		target.getDrawingRect(area);
		parent.offsetDescendantRectToMyCoords(target, area);
		long now = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, action, area.centerX(), area.centerY(), 0));
	}

	/** The shown row of the list that holds the text. */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** Drags the row that shows one text by its handle onto the row that shows the other, and lets go there. */
	public static void drag(ListView list, String text, String onto) {
		View target = row(list, onto).findViewById(R.id.drag_handle);
		touch(list, row(list, text).findViewById(R.id.drag_handle), MotionEvent.ACTION_DOWN);
		touch(list, target, MotionEvent.ACTION_MOVE);
		touch(list, target, MotionEvent.ACTION_UP);
	}

	/** The fragment that the activity shows in its content container. */
	public static Fragment currentFragment(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The log so far. ShadowLog.getLogs() returns Robolectric's relocated Guava list, so it is called by name. */
	@SuppressWarnings("unchecked")
	public static List<ShadowLog.LogItem> logs() throws Exception {
		return (List<ShadowLog.LogItem>) ShadowLog.class.getMethod("getLogs").invoke(null);
	}

	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
		for (String text : texts(activity.getWindow().getDecorView())) {
			out.append("  ").append(text).append('\n');
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("Dialog:\n");
			for (String text : texts(dialog.getWindow().getDecorView())) {
				out.append("  ").append(text).append('\n');
			}
		}
		return out.toString();
	}
}
