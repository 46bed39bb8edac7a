/*
 * Immutable event that carries one download count in a public final field. Its toString uses
 * Guava's Objects.toStringHelper, giving a readable form for logs.
 */
package de.melratix.androidapp.downloadservice.events;

import com.google.common.base.Objects;

public class DownloadCountChangedEvent {

	public final int downloadCount;

	public DownloadCountChangedEvent(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("downloadCount", downloadCount).toString();
	}

}
