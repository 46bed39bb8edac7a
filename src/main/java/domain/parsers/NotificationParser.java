/*
 * Reads an optional notification from a whole character stream rather than token by token. The
 * text is loaded into a string, parsed as a JSON object, and a Notification is built from the
 * title, copy, button and button_url strings of its "notification" object. Streaming parse through
 * JsonParser is not supported.
 */
package domain.parsers;

import domain.exceptions.ParserException;
import domain.models.Notification;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonParser;

import util.IO;
import util.json.JSONObject;

public class NotificationParser extends ApiParser<Notification> implements SimpleParser<Notification> {



    @Override
    public Notification parse(Reader reader) throws ParserException, IOException {
        Notification notification = null;
        try {
            final String dataString = IO.loadIntoString(reader);
            final JSONObject data = new JSONObject(dataString);
            final JSONObject notificationObject = data.optJSONObject("notification");
            // When the "notification" object is absent, the result stays null.
            if (notificationObject != null)
                notification = new Notification(notificationObject.getString("title"), notificationObject.getString("copy"),
                        notificationObject.getString("button"), notificationObject.getString("button_url"));
        } catch (Throwable e) {
            // any failure just returns null, indicating no notification
        }

        return notification;
    }

    @Override
    public Notification parse(JsonParser jp) throws ParserException, IOException {
        throw new UnsupportedOperationException();
    }
}
