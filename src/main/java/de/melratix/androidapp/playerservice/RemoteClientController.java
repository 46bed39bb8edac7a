/*
 * Declares the calls that pass playback state, skip direction and current track metadata to a
 * remote control client.
 */
package de.melratix.androidapp.playerservice;

import domain.models.Track;

public interface RemoteClientController
{
    public void setPlaying();

    public void setPaused();

    public void setStopped();

    public void setSkippingForwards();

    public void setSkippingBackwards();

    public void setMetadata(Track track);
}
