package io;

import com.squareup.picasso.Downloader;

import java.io.InputStream;

/**
 * Adapts a Picasso downloader response to InputSupplier, passing the content length and input
 * stream calls straight to the response each time.
 */
public class DownloaderResponseBasedInputSupplier implements InputSupplier {

	private final Downloader.Response	response;

	public DownloaderResponseBasedInputSupplier(final Downloader.Response response) {
		this.response = response;
	}

	@Override
	public long getContentLength() {
		return response.getContentLength();
	}

	@Override
	public InputStream getInputStream() {
		return response.getInputStream();
	}

}
