package de.melratix.androidapp.view.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.melratix.androidapp.view.fragment.WhatsNewFragment;
import host.Backend;
import host.Screen;

/** The main screen itself. */
@RunWith(RobolectricTestRunner.class)
public class SidebarActivityTest {
	@ClassRule public static final Backend backend = new Backend();

	/** A result from another app (here one with no profile page shown) returns to the main screen, which goes on. */
	@Test public void anActivityResultReturnsToTheMainScreen() throws Exception {
		backend.loginSubscriber("anna");
		SidebarActivity activity = Robolectric.buildActivity(SidebarActivity.class).setup().get();
		activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
		assertTrue(Screen.currentFragment(activity) instanceof WhatsNewFragment);
	}
}
