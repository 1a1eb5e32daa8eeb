package com.garvalix.oromigna.translation.mp3.islamic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader.
 */
public class DownloadHelper {

	/* Redirects followed before giving up */
	private static final int MAX_REDIRECTS = 5;

	/* Least time between two PROGRESS broadcasts */
	private static final long PROGRESS_INTERVAL_MS = 500;

	private static final int BUFFER_SIZE = 16 * 1024;

	private DownloadHelper() {
	}

	/**
	 * Opens a GET connection to the URI, following redirects (also between http and https, which
	 * HttpURLConnection does not do by itself).
	 *
	 * @param uri - http or https URL
	 * @param accept - Accept header, or null
	 * @param headers - further request headers, or null
	 * @return the connection, its response code a 2xx one
	 * @throws IOException when the request fails or the server answers with another code
	 */
	static HttpURLConnection openConnection(String uri, String accept, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		URL url = new URL(uri);
		// At most MAX_REDIRECTS + 1 requests: a sixth redirect answer throws.
		for (int redirects = 0; ; redirects++) {
			URLConnection urlConnection = url.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP URL: " + url);
			}
			HttpURLConnection connection = (HttpURLConnection) urlConnection;
			// Redirects are followed by hand below, so http/https hops work and the headers are
			// sent again on each hop.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			int code = connection.getResponseCode();
			if (code >= 200 && code < 300) {
				return connection;
			}
			// Read before disconnect; every non-2xx answer drops its connection.
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			if ((code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
					|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308)
					&& location != null) {
				if (redirects >= MAX_REDIRECTS) {
					throw new IOException("Too many redirects: " + uri);
				}
				// Resolved against the current URL, so a relative Location such as "/a.mp3" keeps
				// scheme and host.
				url = new URL(url, location);
				continue;
			}
			throw new IOException("HTTP " + code + ": " + url);
		}
	}

	/**
	 * @param types - MIME types such as "text/html", or "text/*" for a whole family
	 * @return true when the response's Content-Type is one of the types
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		// No Content-Type or no list counts as acceptable.
		if (contentType == null || types == null) {
			return false;
		}
		// Parameters are dropped: "audio/mpeg; charset=x" is compared as "audio/mpeg".
		int separator = contentType.indexOf(';');
		if (separator >= 0) {
			contentType = contentType.substring(0, separator);
		}
		contentType = contentType.trim().toLowerCase(Locale.US);
		for (String type : types) {
			if (type == null) {
				continue;
			}
			type = type.trim().toLowerCase(Locale.US);
			if (type.equals(contentType)
					|| (type.endsWith("/*") && contentType.startsWith(type.substring(0, type.length() - 1)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body to the file, sending FileDownloader's PROGRESS broadcast as it goes.
	 * When the task is cancelled, or the copy fails, it stops and deletes the partial file, so a
	 * file left in the cache is always whole.
	 */
	static void saveContent(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
		// -1 when the server sends no length; passed on as is.
		long total = connection.getContentLength();
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}

		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			in = connection.getInputStream();
			out = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buffer = new byte[BUFFER_SIZE];
			long progress = 0;
			// Far in the past, so the first chunk broadcasts; MIN_VALUE itself would overflow in
			// now - lastBroadcast.
			long lastBroadcast = Long.MIN_VALUE / 2;
			int count;
			// Cancel is checked before each read, so at most one more chunk is written after it.
			while (!task.cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progress += count;
				// nanoTime does not jump when the wall clock is set.
				long now = System.nanoTime() / 1000000L;
				if (now - lastBroadcast >= PROGRESS_INTERVAL_MS) {
					lastBroadcast = now;
					task.downloader.broadcastProgress(task.uri, progress, total);
				}
			}
			if (!task.cancelled) {
				// Closed before complete is set, so a failed last flush still deletes the file;
				// then the final broadcast reports the full count.
				out.close();
				out = null;
				task.downloader.broadcastProgress(task.uri, progress, total);
				complete = true;
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the partial file is deleted below
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// the body was read; nothing more to do
				}
			}
			connection.disconnect();
			// Reached on cancel and on any exception, so no partial file is left.
			if (!complete) {
				file.delete();
			}
		}
	}
}
