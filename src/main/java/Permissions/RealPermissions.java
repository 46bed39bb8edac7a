/*
 * Turns a role string into a UserRole and answers permission and menu questions from that one
 * field. setUserRole changes the role that every later isAllowed and menu call reads. Until it is
 * called the role is Normal, which allows everything and adds only the settings item.
 */
package Permissions;

public class RealPermissions implements PermissionPolicy {

	private UserRole userRole;

	public RealPermissions() {
		this.userRole = UserRole.Normal;
	}

	@Override
	public boolean isAllowed(UserPermissions permission) {
		boolean isAllowed;
		switch (userRole) {
			case Guest:
				isAllowed = isGuestAllowed(permission);
				break;
			case Premium:
				isAllowed = isFreeOrPremiumAllowed(permission);
				break;
			case Free:
				isAllowed = isFreeOrPremiumAllowed(permission);
				break;
			// Normal and PremiumPlus fall here and get every permission; setUserRole never assigns
			// PremiumPlus.
			default:
				isAllowed = true;
		}
		return isAllowed;
	}

	@Override
	public void setUserRole(String role) {
		// Matching is exact and case-sensitive, so "Guest" or any unknown string gives Normal, and
		// a null role throws.
		if (role.equals("guest")) {
			this.userRole = UserRole.Guest;
		} else if (role.equals("free")) {
			this.userRole = UserRole.Free;
		} else if (role.equals("premium")) {
			this.userRole = UserRole.Premium;
		} else {
			this.userRole = UserRole.Normal;
		}
	}

	@Override
	public boolean addLoginMenuItem() {
		return userRole == UserRole.Guest;
	}

	@Override
	public boolean addSettingsMenuItem() {
		return userRole == UserRole.Normal;
	}

	@Override
	public boolean addLogoutMenuItem() {
		return userRole == UserRole.Premium || userRole == UserRole.Free;
	}

	private boolean isGuestAllowed(UserPermissions userPermissions) {
		boolean isGuestAllowed;
		switch (userPermissions) {
			case CanDownload:
			case CanAccessMyMusic:
			case CanPlay:
			case CanEditFavorites:
			case CanEditPlaylist:
				isGuestAllowed = false;
				break;
			default:
				isGuestAllowed = true;
		}
		return isGuestAllowed;
	}

	/**
	 * Free and Premium are refused only play and download, so both may edit playlists and
	 * favorites and open my music.
	 */
	private boolean isFreeOrPremiumAllowed(UserPermissions userPermissions) {
		boolean isFreeOrPremiumAllowed;
		switch (userPermissions) {
			case CanDownload:
			case CanPlay:
				isFreeOrPremiumAllowed = false;
				break;
			default:
				isFreeOrPremiumAllowed = true;
		}
		return isFreeOrPremiumAllowed;
	}
}
