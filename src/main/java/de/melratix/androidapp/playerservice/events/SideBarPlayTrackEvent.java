/*
 * Mutable holder whose public track and URL fields callers set directly.
 */
package de.melratix.androidapp.playerservice.events;

import domain.models.Track;

public class SideBarPlayTrackEvent {

    public Track track;
    public String strURL;


}
