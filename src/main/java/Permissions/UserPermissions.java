/*
 * Actions checked by PermissionPolicy.isAllowed and used to choose dialog texts.
 */
package Permissions;

public enum UserPermissions {
	CanPlay, CanDownload, CanEditPlaylist, CanAccessMyMusic, CanEditFavorites
}
