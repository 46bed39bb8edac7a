package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import de.melratix.androidapp.storage.StorageManager;
import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.StorageUtils;
import de.melratix.androidapp.view.activity.SplashActivity;
import de.melratix.androidapp.view.fragment.settings.ChooseStorageLocationTest;
import host.Screen;
import main.Main;

/**
 * The storage check that the start runs once the device check has passed: songs in the folders of
 * the app's old package move to the current ones, and songs on the medium not chosen move to the
 * chosen one. The device has an SD card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChooseStorageLocationTest.SdCard.class)
public class RealStorageLogicTest {
	private final byte[] song = {1, 2, 3, 4, 5};
	private SplashActivity splash;

	@Before public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main.get(SharedPreferences.class).edit().putInt("storage_medium", Preferences.StorageMedium.Internal.getValue()).commit();
		splash = Robolectric.buildActivity(SplashActivity.class).get();
	}

	@Test public void songsInTheOldPackageFoldersMoveToTheCurrentOnes() throws Exception {
		File internal = StorageUtils.getInternalDirectory(splash);
		File old = new File(internal.getAbsolutePath().replace(splash.getPackageName(), "de.melratix.androidapp"), "tracks");
		old.mkdirs();
		Files.write(new File(old, "track_301").toPath(), song);

		check();
		assertArrayEquals(song, Files.readAllBytes(new File(Main.get(StorageManager.class).getTrackCache(), "track_301").toPath()));
		assertFalse(old.exists());
	}

	@Test public void songsOnTheSdCardMoveToTheChosenInternalStorage() throws Exception {
		File card = new File(StorageUtils.getExternalDirectory(splash), "tracks");
		card.mkdirs();
		Files.write(new File(card, "track_302").toPath(), song);

		check();
		assertArrayEquals(song, Files.readAllBytes(new File(Main.get(StorageManager.class).getTrackCache(), "track_302").toPath()));
		assertFalse(new File(card, "track_302").exists());
	}

	/** Runs the check as SplashActivity does, until it calls back. */
	private void check() throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		Main.get(StorageLogic.class).checkTracksAndProceed(new ProgressDialog(splash), () -> done.set(true));
		Screen.waitFor(done::get);
		assertTrue(done.get());
	}
}
