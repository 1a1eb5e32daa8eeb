/*
 * Runs queued download requests on the service's worker thread, saving a URI's content to a local
 * file and reporting each stage through broadcasts that all carry the FROM_URI extra.
 * onHandleIntent reads the request extras and calls downloadFile. downloadFile resolves the target
 * file, holds a WiFi lock, opens the connection through DownloadHelper and saves the content with
 * a DownloadTask. onHandleIntent then broadcasts DOWNLOADED or CANCELLED. Cancels arrive through
 * onStartCommand on the main thread or through onDestroy. Both set the shared cancelled flag and
 * copy it into the current DownloadTask, and nothing in this class sets the flag back to false.
 */
package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Written on the main thread and read on the worker thread, so volatile keeps each thread
     * seeing the latest value.
     */
    private volatile boolean cancelled;
    /**
     * Set by the worker for each request and read by onStartCommand to decide whether a targeted
     * cancel applies.
     */
    private volatile String currentUri;

    /**
     * Replaced for every download that gets past the overwrite check, and both cancel paths set
     * its flag directly so a save already running can see the cancel.
     */
    DownloadTask downloadTask;

	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Sends PROGRESS with bytes so far and total. It is not private, so other code in this package
	 * can call it.
	 */
	final void broadcastProgress(String fromUri, long progress, long total) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.PROGRESS");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.PROGRESS_BYTES", progress);
		broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TOTAL_BYTES", total);
		this.sendBroadcast(broadcast);
	} 
	
	/**
	 * The message comes from the exception or a string resource, and either may be null.
	 */
	private void broadcastError(String fromUri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE", message);
		this.sendBroadcast(broadcast);
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED");
		broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(broadcast);		
	}
	
	/**
	 * Returns null for a null uri or path, or after broadcasting an error for an IOException.
	 * Returns the existing file untouched when overwrite is off, and otherwise returns the target
	 * file. An IllegalArgumentException from the naming step is not caught here. For example, a
	 * directory path /sdcard/x with a URI ending in /a.mp3 gives /sdcard/x/a.mp3.
	 */
	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		
		if(uri == null || path == null) return null; 

		File toFile = new File(path);

		// A directory target gets a name guessed from the URI.
		if(toFile.isDirectory()){
			String fileName = URLUtil.guessFileName(uri, null, null);
			if(fileName == null)
		        throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, fileName);
		}
		
		// This early return skips the lock, the DOWNLOADING broadcast and the network entirely.
		if(!overwrite && toFile.exists())
			return toFile;

        WifiManager wifi = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // Ensure lock is held to avoid WiFi from turning off during download
            if(lock != null) {
                // Without reference counting, the single release in finally fully undoes this
                // acquire.
                lock.setReferenceCounted(false);
                try {
                    // If acquire throws, the catch lets the download go on without the lock.
                    lock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // Ignore and proceed
                    e.printStackTrace();
                }
            }
            String toPath = toFile.getAbsolutePath();

            // DOWNLOADING is sent before connecting, carrying the resolved absolute path rather
            // than the requested one.
            Intent broadcast = new Intent();
            broadcast.setAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", uri);
            broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TO_PATH", toPath);
            this.sendBroadcast(broadcast);

            downloadTask = new DownloadTask(this, uri);
            // A cancel that came before the task existed holds for it too.
            downloadTask.cancelled = cancelled;

            if (uri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = DownloadHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null) {

                if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so the catch below broadcasts ERROR
                    // with this message and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                DownloadHelper.saveContent(connection, toFile, downloadTask);
            }
            return toFile;
        }
        catch(IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage());
        }
        finally {
            // Runs on every exit, including exceptions. The isHeld check covers the case where
            // acquire failed.
            if(lock != null && lock.isHeld()) lock.release();
        }
		return null;
	}


    @Override
    public void onDestroy() {
        // Lets a save in progress see the stop through the task's flag when the system or stopSelf
        // destroys the service.
        this.cancelled = true;
        if(downloadTask != null)
            downloadTask.cancelled = true;
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // A cancel request, done in onStartCommand, reaches the queue too: it is no download.
        if("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        currentUri = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
        String path = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.OVERWRITE", true);

		if(currentUri == null || path == null) {
            broadcastError(currentUri, this.getString(R.string.error_invalid_parameters));
			return;
		}

		File localFile = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite);

        // Checked before success, so a cancelled run never reports DOWNLOADED even when a file was
        // returned. A cancel through onStartCommand has already broadcast CANCELLED once, so
        // listeners can receive it twice.
        if(cancelled) {
            broadcastCancelled(currentUri);
        }
        else if (localFile != null) {
            boolean autoPlay = intent.getBooleanExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", false);

            Intent broadcast = new Intent();
			broadcast.setAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI", currentUri);
			broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.TO_PATH", localFile.getAbsolutePath());
            broadcast.putExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY", autoPlay);
			this.sendBroadcast(broadcast);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.action.CANCEL")) {
                String from = intent.getStringExtra("com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI");
                // Only cancel if no 'from' uri is supplied or if it matches the current download uri
                if(from == null || (from.length() > 0 && from.equals(currentUri))) {
                    cancelled = true;
                    if(downloadTask != null)
                        downloadTask.cancelled = true;
                    broadcastCancelled(currentUri);
                    // stopSelf leads to onDestroy, which sets both flags again.
                    stopSelf();
                }
            }
        }

        // The superclass queues every intent, including CANCEL, which is why onHandleIntent
        // returns early on that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
