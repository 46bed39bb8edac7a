package Permissions;

/**
 * The name under which the container and the callers know the permission policy; RealPermissions
 * implements it.
 */
public interface Permissions_2 extends PermissionPolicy {
}
