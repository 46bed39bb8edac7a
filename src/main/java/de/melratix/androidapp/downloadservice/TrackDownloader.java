/*
 * Downloads one track into the cache directory, resuming from a partly written busy file when one
 * exists. If the keyed file already exists, the download returns at once. Otherwise it resolves a
 * tokenized URL and probes it with a HEAD request, switching to the other quality when the probe
 * gets 404 or fails. It then streams the body through the codec into the busy file. On success the
 * busy file is renamed into place, the status and quality are stored, a status event is posted and
 * the local database refresh runs. An UNAVAILABLE request result triggers exactly one retry as the
 * Second attempt.
 */
package de.melratix.androidapp.downloadservice;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import de.melratix.androidapp.downloadservice.events.DownloadProgressEvent;
import de.melratix.androidapp.downloadservice.events.TrackStatusChangedEvent;
import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;
import de.melratix.androidapp.model.exceptions.TokenException;
import de.melratix.androidapp.util.SingleInputStreamSupplier;
import de.melratix.androidapp.util.codec.Codec;
import de.melratix.androidapp.view.activity.SidebarActivity;
import de.melratix.androidapp.webserver.CachingTracksManager;

import domain.models.Track;

import events.Bus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import online.Connectivity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import settings.UiSettings;

class TrackDownloader {
	/**
	 * Matches a Content-Range value such as "bytes 500-999/1000"; group 1 is the start offset,
	 * which is compared with the resumed progress.
	 */
	private static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	private final File tracksDirectory;
	private final Track track;
	private final TokenManager tokenManager;
	private final Bus bus;
	private final Codec codec;
	private final MyMusicManager myMusicManager;
	private final DownloadDb downloadDb;
	private final Connectivity connectivity;
	private final UiSettings uiSettings;
	private final MelratixApi api;
	private final AuthenticationManager authenticationManager;
	private final MyMusicDb myMusicDb;
	private final CachingTracksManager cachingTracksManager;

	public TrackDownloader(File tracksDirectory, Track track, TokenManager tokenManager, Bus bus, Codec codec,
			MyMusicManager myMusicManager, DownloadDb downloadDb, Connectivity connectivity, UiSettings uiSettings, MelratixApi api,
			AuthenticationManager authenticationManager, MyMusicDb myMusicDb, CachingTracksManager cachingTracksManager) {
		// Only bus, directory, track and token manager are null-checked; the other dependencies
		// are stored as given.
		this.bus = Preconditions.checkNotNull(bus);
		this.tracksDirectory = Preconditions.checkNotNull(tracksDirectory);
		this.track = Preconditions.checkNotNull(track);
		this.tokenManager = Preconditions.checkNotNull(tokenManager);
		this.codec = codec;
			this.myMusicManager = myMusicManager;
		this.downloadDb = downloadDb;
		this.connectivity = connectivity;
		this.uiSettings = uiSettings;
		this.api = api;
		this.authenticationManager = authenticationManager;
		this.myMusicDb = myMusicDb;
		this.cachingTracksManager = cachingTracksManager;
	}

	public DownloadResult download() {
		
		Log.i("EXOAlex", tracksDirectory.getAbsolutePath() + File.separator + track.getCacheKey()	);
		
		File tracksFile = new File(tracksDirectory.getAbsolutePath() + File.separator + track.getCacheKey());

		DownloadResult downloadResult;
		// The keyed file is created only by renaming a busy file after a successful download, so
		// its presence means nothing needs fetching.
		if (tracksFile != null && TrackCacheUtils.isDownloadComplete(tracksFile)) {
			downloadResult = DownloadResult.SUCCESS;
		} else {
			downloadResult = doDownload(tracksFile, Attempt.First);
		}

		return downloadResult;
	}

	private DownloadResult doDownload(File tracksFile, Attempt attempt) {

			// Starts as the track's own quality and is replaced when the fallback picks the other
			// one; this value is what gets stored in the download db on success.
			String quality=track.getQuality();
		URI uri;
		try {
			
			String url;
			// The Second attempt passes true to the token manager, so the retry asks for a
			// differently generated URL.
			url = tokenManager.generateUrlForTrackId(track.getId(), attempt == Attempt.Second);
			// if the track can't be reached in its quality, fall back to the other quality
			try{
				// This HEAD probe only checks reachability, with 5 second connect and read
				// timeouts; its connection manager is shut down as soon as the response arrives.
				HttpHead request = new HttpHead(url);
				HttpParams httpParameters = new BasicHttpParams();
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				int timeoutConnection =5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpResponse response;
				try {
					response = httpClient.execute(request);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				// A 404 means the track is not served in this quality. The api is asked for the
				// same id in the other quality ("high" becomes "low", anything else becomes
				// "high"), and the URL is rebuilt from the first returned track.
				if (response.getStatusLine().getStatusCode()==404){
				
					{
						ImmutableList<Long> ilTracks;
						Vector<Long> vecTracks = new Vector<Long>();
						vecTracks.add(track.getId());
						ilTracks = ImmutableList.copyOf(vecTracks);
						// A failed lookup is only logged, leaving url and quality unchanged, so
						// the original URL is still tried.
						try {
							
							
							if(track.getQuality().equals("high")){
								List<Track> ltracks=api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "low");
								url = tokenManager.generateUrlForTrackId(ltracks.get(0).getId(), attempt == Attempt.Second);
								quality = "low";
							}else{
								List<Track> ltracks=api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "high");;
								url = tokenManager.generateUrlForTrackId(ltracks.get(0).getId(), attempt == Attempt.Second);
								quality = "high";
							}
							
							
						} catch (Exception e) {
							Log.i("TrackDownloaded", "Exception: "+ e);
						}
					}
				}
			} catch (Exception e){
				{
					// Any exception from the probe, such as a timeout, takes the same quality
					// fallback as a 404.
					ImmutableList<Long> ilTracks;
					Vector<Long> vecTracks = new Vector<Long>();
					vecTracks.add(track.getId());
					ilTracks = ImmutableList.copyOf(vecTracks);
					try {
						
						
						if(track.getQuality().equals("high")){
							List<Track> ltracks=api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "low");
							url = tokenManager.generateUrlForTrackId(ltracks.get(0).getId(), attempt == Attempt.Second);
							quality = "low";
						}else{
							List<Track> ltracks=api.getTracksByIdWithQuality(ImmutableList.copyOf(ilTracks), "high");;
							url = tokenManager.generateUrlForTrackId(ltracks.get(0).getId(), attempt == Attempt.Second);
							quality = "high";
						}
						
						
					} catch (Exception f) {
						Log.i("TrackDownloaded", "Exception: "+ f);
					}
				}
			}
						
		uri = URI.create(url);
		} catch (TokenException e) {
			// A token failure returns UNAVAILABLE directly, so the single retry at the end of this
			// method is not reached.
			return DownloadResult.UNAVAILABLE;
		}

		Closer closer = Closer.create();
		DownloadResult downloadResult = DownloadResult.FAILURE;

		try {
			InputStream in = null;
			// Partial data sits beside the final file with a .busy suffix, and its length is the
			// offset to resume from. For example, a 300000 byte busy file makes the request ask
			// for bytes=300000-.
			File busyTrackFile = new File(tracksFile.getAbsolutePath() + ".busy");
			long progress = 0;
			if (busyTrackFile.exists()) {
				progress = busyTrackFile.length();
			}

			// Append mode makes resumed bytes follow the existing ones; the closer closes the
			// stream on every path.
			OutputStream out = closer.register(new BufferedOutputStream(
					new FileOutputStream(busyTrackFile, true)));

			downloadResult = makeHttpRequest(uri, out, progress);

			if (downloadResult == DownloadResult.SUCCESS) {
				// Closing before the rename flushes the buffered bytes, so the renamed file is
				// complete.
				out.close();
				TrackCacheUtils.markDownloadComplete(tracksDirectory, busyTrackFile, track);
				
				// Database and event failures are swallowed: the file is already in place, so the
				// result stays SUCCESS.
				try {	
					downloadDb.setTrackStatus(track, DownloadStatus.DOWNLOADED);
					downloadDb.setTrackQuality(track, quality);
					bus.post(new TrackStatusChangedEvent(track, downloadDb.getTrackStatus(track), null));
					AUpdateDatabase();	
				} catch (DbException e) {
					// ignored
				}
		
			}

		} catch (IOException e) {
			// An IO error opening the busy file or renaming it gives FAILURE, and the busy file
			// remains for a later resume.
			downloadResult = DownloadResult.FAILURE;	
		} finally {
			// close output stream
			try {
				closer.close();
				
			} catch (IOException e) {
			}
		}
		// Only an UNAVAILABLE request result retries, and only once, as the Second attempt; a
		// second UNAVAILABLE becomes FAILURE.
		if (downloadResult == DownloadResult.UNAVAILABLE) {
			if (attempt == Attempt.First) {
				downloadResult = doDownload(tracksFile, Attempt.Second);
			} else {
				downloadResult = DownloadResult.FAILURE;
			}
		}
		return downloadResult;
	}

	/**
	 * When resuming, the response is accepted only if it is 206 with a Content-Range whose start
	 * equals progress, so appended bytes line up with the busy file. With progress 0, any response
	 * passes.
	 */
	private boolean ensureRangeResponse(HttpResponse response, long progress) {
		if (progress > 0) {
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				return false;
			}
			Header contentRangeHeader = response.getFirstHeader("Content-Range");
			if (contentRangeHeader == null) {
				return false;
			}
			String contentRange = contentRangeHeader.getValue();
			Matcher matcher = CONTENT_RANGE_PATTERN.matcher(contentRange);
			if (!matcher.matches()) {
				return false;
			}

			try {
				long start = Long.parseLong(matcher.group(1));
				if (start != progress) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns -1 when Content-Length is missing or not a number; the caller treats -1 as FAILURE.
	 */
	private long getContentLength(HttpResponse response) {
		long contentLength = -1;
		Header contentLengthHeader = response.getFirstHeader("Content-Length");
		if (contentLengthHeader != null) {
			try {
				contentLength = Long.parseLong(contentLengthHeader.getValue());
			} catch (NumberFormatException e) {
				contentLength = -1;
			}
		}

		return contentLength;
	}

	/**
	 * Performs the GET with 10 second connect and read timeouts, requesting only the missing tail
	 * when progress is positive, and maps the response onto a DownloadResult.
	 */
	private DownloadResult makeHttpRequest(URI uri, OutputStream oStream, long progress) {
		DownloadResult downloadResult;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpGet request = new HttpGet(uri);
		if (progress > 0) {
			request.addHeader("Range", String.format("bytes=%d-", progress));
		}

		try {
			HttpResponse response = httpClient.execute(request);

			HttpEntity httpEntity = response.getEntity();
			if (httpEntity == null) {
				return DownloadResult.FAILURE;
			}

			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 404) {
				/* track not available at this URL */
				return DownloadResult.UNAVAILABLE;
			}

			// Any non-2xx status, like a 404, yields UNAVAILABLE, which lets doDownload retry
			// once.
			if (statusCode / 100 != 2) {
				return DownloadResult.UNAVAILABLE;
			}

			if (!ensureRangeResponse(response, progress)) {
				return DownloadResult.FAILURE;
			}

			long contentLength = getContentLength(response);
			if (contentLength == -1) {
				return DownloadResult.FAILURE;
			} else {
				// A range response's Content-Length covers only the remaining bytes, so adding
				// progress gives the full size: 700000 remaining after 300000 gives 1000000.
				contentLength += progress;
			}

			/* read stream & copy it to file */
			Long copied;
			try {
				SingleInputStreamSupplier in = new SingleInputStreamSupplier(httpEntity.getContent());
				// The processor starts counting at progress, so copied is the full size written so
				// far and is directly comparable with contentLength.
				copied = ByteStreams.readBytes(in, new ProgressByteProcessor(oStream, contentLength, progress, codec));
				// An interruption stops the processor early, so the result is PARTIAL without
				// comparing lengths.
				if (Thread.currentThread().isInterrupted()) {
					downloadResult = DownloadResult.PARTIAL;
				} else {
					// Fewer bytes than expected is PARTIAL, keeping the busy file for a resume;
					// more than expected is FAILURE.
					if (copied.longValue() < contentLength) {
						downloadResult = DownloadResult.PARTIAL;
					} else if (copied.longValue() > contentLength) {
						downloadResult = DownloadResult.FAILURE;
					} else {
						downloadResult = DownloadResult.SUCCESS;
					}
				}
			} catch (IOException e) {
				// A read error mid-stream is PARTIAL, since the bytes already written stay in the
				// busy file for the next attempt.
				downloadResult = DownloadResult.PARTIAL;
			}
		} catch (IOException e) {
			return DownloadResult.FAILURE;
		} finally {
			// Runs on every path, including the early returns above.
			httpClient.getConnectionManager().shutdown();
		}

		return downloadResult;
	}

	/**
	 * Encodes each chunk with the codec, writes it to the output stream and posts the download progress.
	 * Stops when the processing thread is interrupted.
	 */
	private final class ProgressByteProcessor implements ByteProcessor<Long> {
		private final OutputStream out;
		private final long totalLength;
		private final Thread processingThread;
		private final Codec codec;
		/**
		 * The last whole percent posted; an event goes out only when the percentage rises.
		 */
		private int lastProgress;
		private long progress;

		private ProgressByteProcessor(OutputStream out, long totalLength, long progress, Codec codec) {
			this.out = out;
			this.totalLength = totalLength;
			this.processingThread = Thread.currentThread();
			this.progress = progress;
			this.codec = codec;
			// The codec skips the bytes already stored, keeping it in step with the resumed
			// offset.
			codec.skip(progress);
		}

		@Override
		public boolean processBytes(byte[] buf, int off, int len) throws IOException {
			if (processingThread.isInterrupted()) {
				return false;
			}

			// encode is applied to the chunk before that same buffer range is written out.
			codec.encode(buf, off, len);
			this.out.write(buf, off, len);
			// A zero total would divide by zero, so progress is not counted then. Otherwise
			// integer math applies: 250000 of 1000000 gives 100*250000/1000000 = 25, posting one
			// event for 25.
			if (totalLength != 0) {
				progress += len;
				int currentProgress = Math.round(100L * progress / totalLength);
				if (currentProgress > lastProgress) {
					lastProgress = currentProgress;
					bus.post(new DownloadProgressEvent(track, lastProgress));
				}
			}

			return true;
		}

		@Override
		public Long getResult() {
			// The total size including the resumed offset; ByteStreams.readBytes returns this
			// value as copied.
			return progress;
		}
	}

	/**
	 * Second is used only for the single retry after UNAVAILABLE.
	 */
	public static enum Attempt {First, Second}
	/**
	 * Each result carries the download status it corresponds to.
	 */
	public static enum DownloadResult {
		SUCCESS(DownloadStatus.DOWNLOADED),
		FAILURE(DownloadStatus.ERROR),
		UNAVAILABLE(DownloadStatus.UNKNOWN),
		PARTIAL(DownloadStatus.PARTIAL);

		public final DownloadStatus dbStatus;

		DownloadResult(DownloadStatus dbStatus) {
			this.dbStatus = dbStatus;
		}
	}
	
	//update local database
	private void AUpdateDatabase(){
		// Refreshes the local database through the sidebar activity's static helper, passing this
		// downloader's dependencies.
		SidebarActivity.UpdateDatabase(bus, myMusicManager, downloadDb, connectivity, uiSettings, api, authenticationManager, myMusicDb);
	}
}
