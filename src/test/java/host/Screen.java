package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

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
