/*
 * Fetches and parses a SHOUTcast status page in the background and reports the result to a
 * listener on the main thread. doInBackground derives the page address from the stream URI and
 * reads at most about 16 KB of the page. It then takes the HTML body and splits it into seven
 * fields. Any failure leaves an error code in the code field and returns ShoutcastInfo.none().
 * onPostExecute reports that code, if one is set, before it hands on the result, so a listener
 * sees the failure first.
 */
package com.mivorio.dev844351.app1016293;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream's SHOUTcast server from its /7.html page, whose body holds seven
 * comma-separated values: current listeners, status, peak, max, unique listeners, bitrate and the
 * current song (which may itself hold commas).
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** Hears how the lookup ended, on the main thread. */
	public interface DownloadListener {

		/** Always called last; with ShoutcastInfo.none() when the status could not be read. */
		void onDownloadComplete(ShoutcastInfo shoutcastInfo);

		/**
		 * Called before onDownloadComplete when the lookup failed: code -1 when the server could not
		 * be read, -3 when its answer was no status page.
		 */
		void onDownloadStatus(String streamUri, int code);
	}

	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int TIMEOUT_MILLIS = 15000;
	// The page is a few hundred bytes; reading stops here if a server sends its stream instead.
	private static final int MAX_PAGE_BYTES = 16384;

	private final DownloadListener listener;
	private String streamUri;
	/**
	 * Stays 0 until doInBackground records a failure; onPostExecute treats any other value as an
	 * error to report.
	 */
	private int code;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		streamUri = uris[0];
		String page;
		try {
			page = readStatusPage(streamUri);
		} catch (IOException e) {
			code = -1;
			return ShoutcastInfo.none();
		}
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas in the song: "3,1,12,100,2,128,Artist - Song" gives six
		// numbers and "Artist - Song". A page without a body gives no values and ends as code -3.
		String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (values.length == 7) {
			try {
				return new ShoutcastInfo(Integer.parseInt(values[0].trim()),
						Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
						Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
						Integer.parseInt(values[5].trim()), values[6]);
			} catch (NumberFormatException e) {
				// not a status line; falls through to -3
			}
		}
		code = -3;
		return ShoutcastInfo.none();
	}

	@Override
	protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
		if (code != 0) {
			listener.onDownloadStatus(streamUri, code);
		}
		listener.onDownloadComplete(shoutcastInfo);
	}

	private static String readStatusPage(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast v1 servers answer 7.html only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The size is checked before each read, so less than one 4096-byte buffer past the
			// limit is kept.
			while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString(charset(connection.getContentType()));
		} finally {
			connection.disconnect();
		}
	}

	// HTTP's default for text is ISO-8859-1, which is what SHOUTcast v1 servers send.
	private static String charset(String contentType) {
		int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
		// 8 is the length of "charset=", so "text/html; charset=UTF-8" gives "UTF-8".
		return i < 0 ? "ISO-8859-1" : contentType.substring(i + 8).trim();
	}
}
