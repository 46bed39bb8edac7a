/*
 * Fetches the pending notification from the notifications endpoint with a GET. It takes the
 * privileged request path when the user is logged in and the plain one otherwise. The parameters
 * always carry device_or_application, and a migration flag is added only for an installed status.
 */
package domain.api;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;

import domain.exceptions.ApiException;
import domain.models.Notification;
import domain.parsers.NotificationParser;

import transport.HttpTransport;

public class RetrievePendingNotification {

    private final HttpTransport httpTransport;
    private final AuthenticationManager authenticationManager;
    private final MelratixApiCalls melratixApiCalls;

    public RetrievePendingNotification(HttpTransport httpTransport, AuthenticationManager authenticationManager, MelratixApiCalls melratixApiCalls) {
        this.httpTransport = httpTransport;
        this.authenticationManager = authenticationManager;
        this.melratixApiCalls = melratixApiCalls;
    }

    public Notification execute(String deviceOrApplication, MelratixApi.ZaAppStatus zaAppStatus) throws ApiException {
        HttpTransport.Parameters params = httpTransport.createParameters("device_or_application", deviceOrApplication);
        // Only INSTALLED adds migration=true. A null zaAppStatus throws here from equals.
        if (zaAppStatus.equals(MelratixApi.ZaAppStatus.INSTALLED)) {
            params = params.with("migration", "true");
        }
        // Login is checked at call time, so successive calls may take different paths with the
        // same parameters.
        return authenticationManager.isLoggedIn() ?
                melratixApiCalls.privilegedApiRequest(new NotificationParser(), HttpTransport.RequestMethod.GET, "/api/users/notifications.json", params) :
                melratixApiCalls.apiRequest(new NotificationParser(), HttpTransport.RequestMethod.GET, "/api/users/notifications.json", params);
    }
}
