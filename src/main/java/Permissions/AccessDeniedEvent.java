/*
 * Carries one UserPermissions value in a public field for whoever receives the event.
 */
package Permissions;

public class AccessDeniedEvent {
	public UserPermissions permission;

	public AccessDeniedEvent(UserPermissions permission) {
		this.permission = permission;
	}
}
