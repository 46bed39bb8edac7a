/*
 * Lists player error kinds, each pairing a message resource id with how the user is told.
 * PlayerStateMachine uses the kind to choose a reaction: skip to next, broadcast, or stop.
 */
package de.melratix.androidapp.playerservice;

import com.melratix.library.R;

public enum PlayerError
{
	PingPong(R.string.ping_pong_notification, NotificationType.Popup),
	NoConnection(1, NotificationType.Toast),
	MediaPlayer(-1, NotificationType.Toast),
	Unknown(-1, NotificationType.Toast),
	NotStreamable(-1, NotificationType.Toast),
	TokenExpired(-1, NotificationType.Toast),
	Unavailable(-1, NotificationType.Toast),
	;

	public final int messageResourceId;
	public final NotificationType notificationType;

	PlayerError(int messageResourceId, NotificationType notificationType)
	{
		this.messageResourceId = messageResourceId;
		this.notificationType = notificationType;
	}

	public static enum NotificationType
	{
		Toast,
		Notification,
		Popup,
		None
	}
}
