package host;

import org.junit.rules.ExternalResource;

import Permissions.PermissionPolicy;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.User;
import main.Main;
import stubs.server.ApiServer;
import stubs.server.ApiServerTestHooks;

/**
 * The API-server stand-in for one test class (a @ClassRule): started with its catalogue loaded
 * fresh, stopped after the class. Each account there is unpaid; subscriber() gives one a running
 * subscription from test code, the one way past the subscription gate.
 */
public class Backend extends ExternalResource {
	public static final int PORT = 8765;
	public final ApiServer server = new ApiServer();

	@Override protected void before() throws Throwable {
		server.start(PORT, -1, 443);
	}

	@Override protected void after() {
		server.stop();
	}

	/** Test-only: the stopped server listens again with the accounts and sessions it had. */
	public void restart() throws Exception {
		ApiServerTestHooks.restart(server, PORT, 443);
	}

	/** Test-only: the user's subscription runs until 2099 (role Normal, which may play and download). */
	public void subscriber(String username) {
		ApiServerTestHooks.setSubscription(server, username, "2099-12-31T23:59:59+00:00", "standard");
	}

	/**
	 * Logs the user in through the app's own API, as LoginActivity's task does past its expiry
	 * check: the user is stored and the role set from the subscription.
	 */
	public User login(String username) throws Exception {
		User user = Main.get(MelratixApi.class).login(username, username + "-secret");
		Main.get(AuthenticationManager.class).setUser(user);
		Main.get(PermissionPolicy.class).setUserRole(user.getSubscriptionType());
		return user;
	}

	/** subscriber() and login() in one: the start of every test behind the gates. */
	public User loginSubscriber(String username) throws Exception {
		subscriber(username);
		return login(username);
	}
}
