package activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.io.Files;

import configuration.ApplicationConfiguration;

import de.melratix.androidapp.view.activity.MelratixBaseActivity2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import main.Main;

public class GrantFileAccessActivity extends MelratixBaseActivity2 {

    @Inject
    @Named("TrackDownloadDir")
    private Provider<File> trackRootProvider;
    @Inject
    @Named("CoverDownloadDir")
    private Provider<String> coverRootProvider;
    @Inject
    private SharedPreferences sharedPreferences;
    @Inject
    @Named("Key2")
    private Provider<String> key2Provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            if (isExportEnabled()) {
                Intent resultIntent = buildResultIntent();
                setResult(RESULT_OK, resultIntent);
            } else {
                setResult(RESULT_CANCELED);
            }
        } catch (Throwable e) {
            setResult(RESULT_CANCELED);
        } finally {
            finish();
        }
    }

    public boolean isExportEnabled() {
        return Main.get(ApplicationConfiguration.class).export_enabled();
    }

    private Intent buildResultIntent() throws IOException {
        Intent intent = new Intent();
        addTrackRoot(intent);
        addCoversRoot(intent);
        addDbFile(intent);
        addSharedPrefs(intent);
        addEncryptionKeys(intent);
        return intent;
    }

    private void addTrackRoot(Intent toIntent) {
        File trackRoot = trackRootProvider.get();
        Uri trackRootUri = Uri.fromFile(trackRoot);
        grantUriPermission(getClientPackage(), trackRootUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        toIntent.putExtra("com.melratix.KEY_TRACKS", trackRootUri);
    }

    private String getClientPackage() {
        return Main.get(ApplicationConfiguration.class).export_target_package();
    }

    private void addCoversRoot(Intent toIntent) {
        String coversRootPath = coverRootProvider.get();
        Uri coversRootUri = Uri.fromFile(new File(coversRootPath));
        grantUriPermission(getClientPackage(), coversRootUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        toIntent.putExtra("com.melratix.KEY_COVERS", coversRootUri);
    }

    private void addDbFile(Intent toIntent) throws IOException {
        File dbFile = getDatabasePath("melratix.db");
        File accessibleDb = new File(getExternalFilesDir(null), "melratix.db");
        if (dbFile.exists()) {
            Files.copy(dbFile, accessibleDb);
            Uri accessibleDbUri = Uri.fromFile(accessibleDb);
            grantUriPermission(getClientPackage(), accessibleDbUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            toIntent.putExtra("com.melratix.KEY_DB_FILE", accessibleDbUri);
        }
    }

    private void addSharedPrefs(Intent toIntent) {
        Bundle spBundle = new Bundle();
        Map<String, ?> all = sharedPreferences.getAll();
        for (String key : all.keySet()) {
            Object value = all.get(key);
            if (value instanceof String) {
                spBundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                spBundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                spBundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                spBundle.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                spBundle.putFloat(key, (Float) value);
            }
        }
        toIntent.putExtra("com.melratix.KEY_SP_BUNDLE", spBundle);
    }

    private void addEncryptionKeys(Intent toIntent) {
        String key2 = key2Provider.get();
        if (key2 == null) {
            throw new IllegalStateException("There is no encryption key2 available");
        }
        try {
            toIntent.putExtra("com.melratix.KEY_ENCRYPTION_KEY2", key2.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            toIntent.putExtra("com.melratix.KEY_ENCRYPTION_KEY2", key2.getBytes());
        }
    }
}
