/*
 * Performs a blocking HTTP GET. It checks the status and the MIME type, then writes the body to
 * the .part file while reporting progress every chunkSize bytes. Only after the stream has ended
 * without a stop is that file renamed over the target. The complete flag ties the steps together:
 * the outer finally deletes the .part file whenever the flag is still false.
 */
package com.mivorio.dev844351.app1016293;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * An HTTP GET into a file. The body goes to a ".part" file beside the target, which takes the
 * target's name only when the whole body has arrived, so a file at the target is always complete.
 */
public final class UrlDownloader {

	public interface Listener {
		/**
		 * Bytes between two onProgress calls.
		 */
		int chunkSize();

		/**
		 * The Content-Length, or 0 when the server gives none.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	private UrlDownloader() {
	}

	/**
	 * Returns toFile, also when the listener stopped the download, in which case nothing is left
	 * at toFile. An answer other than 2xx, or of one of the unacceptable MIME types, is an
	 * IOException.
	 */
	public static File download(String fromUri, File toFile, String acceptHeader,
		Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		final File partFile = new File(toFile.getPath() + ".part");
		boolean complete = false;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String type = connection.getContentType();
			// Parameters are dropped and case is folded, so "Text/HTML; charset=UTF-8" gives
			// "text/html". A missing header gives an empty string.
			final String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
			}
			// getContentLength is -1 when the length is unknown, which becomes 0 here.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			final int chunkSize = listener.chunkSize();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partFile);
			try {
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextReport = chunkSize;
				boolean stopped = false;
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytes += n;
					// Each report is counted from the last one, not in fixed steps. With a
					// chunkSize of 10000 and 8192-byte reads, reports come at 16384 and then at
					// 32768. A chunkSize of 0 reports after every read.
					if (bytes >= nextReport) {
						nextReport = bytes + chunkSize;
						stopped = listener.onProgress(bytes);
					}
				}
				complete = !stopped;
			} finally {
				out.close();
				in.close();
			}
			// An existing target is deleted first, since renameTo may fail onto an existing file.
			// && binds before ||, so a failed delete or a failed rename throws.
			if (complete && (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile))) {
				// Cleared so that the finally block deletes the .part file that could not be
				// moved.
				complete = false;
				throw new IOException("Unable to write " + toFile);
			}
			return toFile;
		} finally {
			connection.disconnect();
			if (!complete) {
				partFile.delete();
			}
		}
	}
}
