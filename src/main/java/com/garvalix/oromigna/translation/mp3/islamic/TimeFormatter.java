package com.garvalix.oromigna.translation.mp3.islamic;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for the time labels ("1:05", "1:02:03") and the download progress of the podcast screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a player position.
     * @param position  The position in milliseconds.
     * @return  "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int position) {
        // Negative positions count as zero, and milliseconds are truncated, so 1999 gives "0:01".
        return formatSeconds(position < 0 ? 0 : position / 1000);
    }

    /**
     * Formats a seek bar position.
     * @param ms  The position in milliseconds.
     * @return  "m:ss", or "h:mm:ss" from one hour on; for example 65000 gives "1:05".
     */
    public static String formatPosition(int ms) {
        return formatTime(ms);
    }

    /**
     * Formats a track duration.
     * @param seconds  The duration in seconds.
     * @return  "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(int seconds) {
        // A negative duration shows as "0:00".
        return formatSeconds(seconds < 0 ? 0 : seconds);
    }

    /**
     * Fills a format with one byte count, such as "Downloading %1$s".
     * @param context  Context for the size units.
     * @param bytes    Bytes received so far.
     * @param format   Format with one string argument.
     */
    public static String formatProgress(Context context, long bytes, String format) {
        // formatFileSize picks the unit and its localized text from the context.
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Fills a format with two byte counts, such as "Downloading %1$s of %2$s".
     * @param context  Context for the size units.
     * @param bytes    Bytes received so far.
     * @param total    Size of the whole file, in bytes.
     * @param format   Format with two string arguments.
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format,
            Formatter.formatFileSize(context, bytes),
            Formatter.formatFileSize(context, total));
    }

    /**
     * Converts a byte count to a progress bar value, in KiB so that large files fit an int.
     */
    public static int toProgressValue(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        // For example 5242880 bytes give 5120, so the bar's max and progress must both come from
        // this method.
        long kib = bytes / 1024L;
        // Clamped so that a size above about 2 TiB still gives a positive int.
        return kib > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) kib;
    }

    /**
     * Minutes are padded only when hours are shown: 65 gives "1:05", 3723 gives "1:02:03", 0 gives
     * "0:00".
     */
    private static String formatSeconds(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }
}
