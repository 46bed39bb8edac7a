/*
 * Contract for checking a permission, choosing which menu items to add, and setting the role from
 * a string.
 */
package Permissions;

public interface PermissionPolicy {
	boolean isAllowed(UserPermissions permission);

	boolean addLoginMenuItem();

	boolean addSettingsMenuItem();

	boolean addLogoutMenuItem();

	void setUserRole(String subscriptionType);
}
