package com.garvalix.oromigna.translation.mp3.islamic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Reads a live stream's metadata: asks the server for ICY metadata, takes the
 * station's name and description from the icy-name / icy-description headers
 * and the current track from the first StreamTitle of the metadata blocks
 * ("Artist - Title"), and hands them to its listener.
 */
class StreamMetadataTask extends TrackInfoTask<String> {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;
	/** Metadata blocks read at most while looking for a StreamTitle (servers may send empty ones). */
	private static final int MAX_BLOCKS = 3;

	private final StreamTrackInfoListener listener;
	String shoutcastName;
	String description;

	StreamMetadataTask(StreamTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String url = ((params != null) && (params.length > 0)) ? (params[0]) : (null);
		if ((url == null) || (url.length() == 0)) {
			error = new IllegalArgumentException("No stream URL");
			return Boolean.FALSE;
		}

		URLConnection connection = null;
		InputStream in = null;
		try {
			connection = new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setUseCaches(false);
			// Without this header, servers send neither metadata blocks nor icy-metaint.
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.connect();

			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// -1 is a reply that is not valid HTTP, as some streaming servers send, and it is
				// let through. Any other code outside 200-299 fails.
				if ((code != -1) && ((code < 200) || (code >= 300))) {
					throw new IOException("HTTP " + code + " for " + url);
				}
			}

			shoutcastName = connection.getHeaderField("icy-name");
			description = connection.getHeaderField("icy-description");

			// -1 means no interval. A missing or unparsable header skips reading the body, so only
			// the name and description are returned.
			int metaInterval = -1;
			String metaIntText = connection.getHeaderField("icy-metaint");
			if (metaIntText != null) {
				try {
					metaInterval = Integer.parseInt(metaIntText.trim());
				} catch (NumberFormatException e) {
					metaInterval = -1;
				}
			}

			if (metaInterval > 0) {
				in = new BufferedInputStream(connection.getInputStream());
				try {
					// Stops at the first block that sets a title, or after MAX_BLOCKS blocks.
					for (int block = 0; (block < MAX_BLOCKS) && (title == null); block++) {
						// Each length byte follows metaInterval bytes of audio. With icy-metaint
						// 16000, the first length byte is byte 16000 of the body.
						skipFully(in, metaInterval);
						int length = in.read();
						if (length < 0) {
							break;
						}
						// The length byte counts 16-byte units: 2 means 32 bytes, and 255 gives at
						// most 4080. 0 is an empty block.
						length *= 16;
						if (length > 0) {
							byte[] metadata = new byte[length];
							readFully(in, metadata);
							parseStreamTitle(decode(metadata));
						}
					}
				} catch (IOException e) {
					// The headers were read: a stream that ends or stalls before its title still
					// gives the station's name and description.
				}
			}
			// A cancelled task reports failure even when the headers were read.
			if (isCancelled()) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} catch (IOException e) {
			error = e;
			return Boolean.FALSE;
		} catch (RuntimeException e) {
			error = e;
			return Boolean.FALSE;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// already closed
				}
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if ((result != null) && result.booleanValue()) {
			// title and artist stay null when no block held a StreamTitle. Name and description
			// are null when their headers are missing.
			listener.onMetadata(title, artist, shoutcastName, description);
		} else {
			listener.onError(error);
		}
	}

	/**
	 * Takes the StreamTitle out of a block like "StreamTitle='Artist - Title';StreamUrl='';"
	 * and splits it into artist and title at the first " - ".
	 */
	private void parseStreamTitle(String metadata) {
		final String key = "StreamTitle='";
		int start = metadata.indexOf(key);
		if (start < 0) {
			return;
		}
		start += key.length();
		// Without "';", the title ends at the last quote. When no quote follows the start, the
		// rest of the block is taken, so "StreamTitle='A - B" gives "A - B".
		int end = metadata.indexOf("';", start);
		if (end < 0) {
			end = metadata.lastIndexOf('\'');
		}
		if (end < start) {
			end = metadata.length();
		}
		String streamTitle = metadata.substring(start, end).trim();
		if (streamTitle.length() == 0) {
			return;
		}
		int dash = streamTitle.indexOf(" - ");
		// dash > 0 keeps a title that starts with " - " from getting an empty artist. The split is
		// at the first dash, so "A - B - C" gives artist "A" and title "B - C".
		if (dash > 0) {
			artist = streamTitle.substring(0, dash).trim();
			title = streamTitle.substring(dash + 3).trim();
		} else {
			title = streamTitle;
		}
	}

	/**
	 * Metadata is UTF-8 on most servers, Latin-1 on old ones; the block is padded with zeros.
	 */
	private static String decode(byte[] metadata) {
		int length = metadata.length;
		// Zero padding is cut before decoding. A 32-byte block holding 20 bytes of text decodes 20
		// bytes.
		while ((length > 0) && (metadata[length - 1] == 0)) {
			length--;
		}
		try {
			// REPORT makes bad UTF-8 throw instead of inserting replacement characters, so that
			// Latin-1 gets tried.
			return Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(metadata, 0, length)).toString();
		} catch (CharacterCodingException e) {
			return new String(metadata, 0, length, Charset.forName("ISO-8859-1"));
		}
	}

	private void skipFully(InputStream in, int count) throws IOException {
		byte[] buffer = new byte[4096];
		int remaining = count;
		while (remaining > 0) {
			// Checked on every chunk, so a cancel ends a long skip. The exception lands in the
			// caller's inner catch, and then isCancelled makes the result false.
			if (isCancelled()) {
				throw new IOException("Cancelled");
			}
			int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0) {
				throw new IOException("Stream ended before its metadata");
			}
			remaining -= read;
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		int offset = 0;
		// read may return fewer bytes than asked for, so the loop goes on until the buffer is
		// full.
		while (offset < buffer.length) {
			int read = in.read(buffer, offset, buffer.length - offset);
			if (read < 0) {
				throw new IOException("Stream ended inside its metadata");
			}
			offset += read;
		}
	}
}
