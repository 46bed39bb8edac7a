/*
 * Roles RealPermissions switches on; setUserRole never assigns PremiumPlus.
 */
package Permissions;

public enum UserRole {
	Guest, Normal, Premium, PremiumPlus, Free
}
