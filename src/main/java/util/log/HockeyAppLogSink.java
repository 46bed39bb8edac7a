/*
 * Reports logged errors to HockeyApp by saving each throwable with a listener that supplies a
 * description from the tag and message, and a contact and user ID from the current user. Info
 * messages are dropped.
 */
package util.log;

import android.content.Context;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.domain.User;

import main.Main;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

public class HockeyAppLogSink implements LogSink {

    public HockeyAppLogSink(Context context) {
        // HockeyApp constants are loaded from the context once, before any error is saved.
        Constants.loadFromContext(context);
    }

    @Override
    public synchronized void logError(String tag, String message, Throwable throwable) {
        try {
            // LOG sends "root cause" as a second call for the innermost cause, so skipping it
            // saves one report per error.
            if (!message.equals("root cause")) {
                ExceptionHandler.saveException(throwable, new DescriptionProvider(tag, message));
            }
        } catch (Throwable ignored) {
            // Don't let the reporter kill it
        }
    }

    @Override
    public synchronized void logInfo(String tag, String message) {
    }

    private static class DescriptionProvider extends CrashManagerListener {
        private final String tag;
        private final String message;

        public DescriptionProvider(String tag, String message) {
            this.tag = tag;
            this.message = message;
        }

        @Override
        public String getDescription() {
            return String.format("LOGGED ERROR: [%s] %s", tag, message);
        }

        @Override
        public String getContact() {
            String s;
            try {
                // Looks up the current user through Main.get on each call; a null user or a failed
                // lookup is reported as text in its place.
                User user = getUserObject();
                s = user == null ? "user object is null" : user.getEmail();
            } catch (Throwable e) {
                s = "user object inaccessible: " + e;
            }
            return s;
        }

        private static User getUserObject() {
            return Main.get(AuthenticationManager.class).getUser();
        }

        @Override
        public String getUserID() {
            String s;
            try {
                User user = getUserObject();
                s = user == null ? "user object is null" : user.getUsername();
            } catch (Throwable e) {
                s = "user object inaccessible: " + e;
            }
            return s;
        }
    }
}
