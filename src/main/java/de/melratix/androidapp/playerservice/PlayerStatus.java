/*
 * The three playback states tracked by PlayerStatusHolder, which starts at Stopped.
 */
package de.melratix.androidapp.playerservice;

public enum PlayerStatus
{
    Playing,
    Stopped,
    Paused
}
