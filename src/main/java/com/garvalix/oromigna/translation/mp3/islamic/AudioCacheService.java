package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is an Service - Cache manager interface.
 *  
 * This class provides the following functions in order to manage cache in 
 * the application:
 * 
 * <ul>
 * <li>Download audio files to cache. Subject to network 
 *     connection restrictions for the cache.
 * <li>Remove the cached items from disk.
 * <li>Send Intents to the broadcast receiver in order to notify the status
 *     of a cached item
 * <li>Save the cache to disk
 * <li>Load the cache from disk
 * </ul>
 * 
 * The following broadcasts are received through an IntentFilter,
 * and they can be fired at any time during the existence of the service. 
 * <ul>
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADED"
 *
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADING"
 * 
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED"
 * 
 * <li>"com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR"
 * 
 * </ul>
 * 
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	/* This is the saver receiver used by the listener. */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Receives the SAVED, CANCELLED and ERROR broadcasts of the loader; registered once in
	 * onCreate and released in onDestroy.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/* This is the downloader receiver used by the listener. */
	private FileDownloaderReceiver downloaderReceiver;
	
	/* This is the cache filename from request */
	String cacheFileName = "";
	
	/**
	 * Filename to load once the save of the current cache ends; empty when nothing waits.
	 */
	String queuedFileName = "";
	
	/**
	 * Set while a save or load request is out and cleared by the matching receiver; these gate
	 * nothing by themselves, the file names do.
	 */
	boolean saving, loading;
	
	/**
	 * Filename of the save or load in flight, or empty; a second request for the same file is
	 * dropped while it matches, and receivers ignore broadcasts for any other file.
	 */
	String savingFile, loadingFile;
	
	/**
	 * Set to null in onDestroy and swapped for the loaded map by the loader receiver, so every
	 * delegating method checks it first.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	CacheListener listener;
	
	/**
	 * Created on the thread that constructs the service, so it posts to that thread's looper.
	 */
	private final Handler handler = new Handler();

    @Override
	public final CacheItem getItem(String path) {
    	// With no cache each getter answers a neutral value (empty item, empty string, false, -1,
    	// NONE) instead of failing.
    	return (cache != null) ? cache.getItem(path) : CacheItem.empty();
    }
    
    @Override
    public final String getCacheDirectory() {
    	return (cache != null) ? cache.getCacheDirectory() : "";
    }
    
    @Override
    public final void setListener(CacheListener l) {
    	listener = l;
    }

	/* (non-Javadoc)
	 * @see com.garvalix.oromigna.translation.mp3.islamic.AudioCacheStore#setItemValue(java.lang.String, int)
	 */
	@Override
	public final void setItemValue(String path, int value) {
		if (null != cache) {
			cache.setItemValue(path, value);
		}
    }
	
	@Override
	public final void setItemValueWithStatus(String path, int value, CacheStatus status) {
		if (null != cache) {
			cache.setItemValueWithStatus(path, value, status);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garvalix.oromigna.translation.mp3.islamic.AudioCacheStore#setStatus(java.lang.String, com.garvalix.oromigna.translation.mp3.islamic.CacheStatus)
	 */
	@Override
	public final void setStatus(String path, CacheStatus status) {
		if (null != cache) {
			cache.setStatus(path, status);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garvalix.oromigna.translation.mp3.islamic.AudioCacheStore#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(String path, String filepath) {
		if (cache != null) {
			cache.setFilePath(path, filepath);
		}
	}
	
    /**
     * This method sends a DOWNLOADED message when a cache 
     * download has finished for a URI.
     * <ul>
     * <li> Action <code>com.garvalix.oromigna.translation.mp3.islamic
     * .AudioCache.broadcast.DOWNLOADED
     * <li> Extra <code>EXTRA_FROM_URI</code>
     * <li> Extra <code>EXTRA_TO_PATH</code>
     * <li> Extra <code>EXTRA_AUTOPLAY</code> 
     * </ul> 
     * 
     * @param path - the URI at which the content is cached
     * @param filePath - the filepath to the cached file
     */
    final void broadcastDownloaded(String path, String filePath, boolean autoplay) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FROM_URI, path);
    	intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
    	intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    	this.sendBroadcast(intent);
    } 
    
    /* (non-Javadoc)
     * @see com.garvalix.oromigna.translation.mp3.islamic.AudioCacheStore#setItemFlag(java.lang.String, boolean)
     */
    @Override
    public final void setItemFlag(String url, boolean value) {
    	if (null != cache) {
    		cache.setItemFlag(url, value);
    	}
    }
    
    /**
     * This method marks a URI as QUEUED and commences its cache 
     * download. The decision to proceed is subject to network 
     * connection restrictions for the cache.
     * 
     * If a cached file already exists and overwrite is false, an
     * ALREADY_IN_CACHE message is sent instead.
     * 
     * @param path - cache URI as a string
     * @param overwrite - always replace cached file with downloaded file if true
     * @return true if handled, false otherwise
     */
    public final boolean download(String path, boolean overwrite, boolean autoplay) {
    	String dir;
    	boolean result;
    	// Null or empty paths and a destroyed cache are rejected before anything is queued or
    	// broadcast.
    	if (cache == null || path == null || path.length() == 0) {
    		return false;
    	}
    	
    	// A cached entry counts only if its file still exists on disk; otherwise it falls through
    	// and is downloaded again.
    	if (!overwrite && cache.isCached(path)) {
    		String targetPath = cache.getFilePath(path);
    		if (new File(targetPath).exists()) {
    			// mark as READY and broadcast as ALREADY_IN_CACHE
    			cache.setStatus(path, CacheStatus.READY);
    	    	Intent intent = new Intent();
    	    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ALREADY_IN_CACHE");
    	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	intent.putExtra(AudioCacheService.EXTRA_FROM_URI, path);
    	    	intent.putExtra(AudioCacheService.EXTRA_TO_PATH, targetPath);
    	    	intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    	    	this.sendBroadcast(intent);
    			// successfully handled
    			return true;
    		}
    	}

       	// Under network restrictions nothing is marked QUEUED and false is returned, so callers
       	// must not expect a status change.
       	if (NetworkChecker.canProceed()) {
      		// Save cache file status and commence the download
    		
    		cache.setStatus(path, CacheStatus.QUEUED);
    		
    		dir = cache.getCacheDirectory();
    		
    		// The cache directory may not exist yet; mkdirs is harmless when it does.
    		File file = new File(dir);
    		file.mkdirs();

    		// The target path is created and stored before the intent is built, so the intent
    		// carries the same path the cache holds.
    		String tempPath = cache.createFilePath(path);
			cache.setFilePath(path, tempPath);
				
    		Intent intent = new Intent(this, FileDownloader.class);

    		intent.putExtra(EXTRA_FROM_URI, path);
    		intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(path));
    		intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    		// The downloader is always told not to overwrite, whatever the overwrite argument;
    		// that argument only decides whether the cached-file shortcut above is skipped.
    		intent.putExtra(EXTRA_OVERWRITE, false);
    		
    		ArrayList<String> types = new ArrayList<String>();
    		types.add("text/html");
    		// HTML replies are refused so an error page is never kept as audio.
    		intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, types);

    		this.startService(intent);
    		result = true;
    	} else {
    		// Download may not proceed
    		result = false;
    	}
        return result;
    }
    
    /**
     * This method sends an ERROR message when a cache 
     * service error occurs.
     * 
     */
    final void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FILE, "");
    	this.sendBroadcast(intent);
    }
    
    /**
     * The status travels as its enum name, so receivers must read it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String path, CacheStatus status) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.STATUS_CHANGE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
    	intent.putExtra(AudioCacheService.EXTRA_FILE, path);
    	this.sendBroadcast(intent);
    }
   
    /**
     * This method sends an DOWNLOADING message when a cache 
     * download is commenced for a URI.
     * @param path - the URI of the incoming cache request
     * @param filepath - the target filepath of the download
     */
    final void broadcastDownloading(String path, String filepath) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DOWNLOADING");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FROM_URI, path);
    	intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filepath);
    	this.sendBroadcast(intent);
    } 

    @Override
	public final boolean contains(String path) {
    	return (cache != null) ? cache.contains(path) : false;
    }
    
    /**
     * This method sends an DELETED message when a cached item is
     * deleted from disk.
     * @param path - the URI of the cache item
     * @param filepath - the filepath of the deleted file
     */
    final void broadcastDeleted(String path, String filepath) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.DELETED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FROM_URI, path);
    	intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filepath);
    	this.sendBroadcast(intent);
    } 

    @Override
	public final boolean isCached(String path) {
    	return (cache != null) ? cache.isCached(path) : false;
    }
    
    /**
     * This method cancels the cache download with the 
     * URI given as argument.
     * @param path - the URI of the cache item
     */
    public final void cancelDownload(String path) {
    	if (cache == null || path == null || path.length() == 0) {
    		return;
    	}

    	CacheStatus status = cache.getStatus(path);
    	// Only a DOWNLOADING item is cancelled; a QUEUED one is left alone.
    	if (status == CacheStatus.DOWNLOADING) {
			// The cancel request goes out as a service start carrying the action and the app's
			// package, so it reaches whichever service of this app is declared for that action.
			Intent intent = new Intent("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.action.CANCEL");
			intent.setPackage(getPackageName());
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI, path);
			this.startService(intent);
    	}
    }
    
    /* (non-Javadoc)
     * @see com.garvalix.oromigna.translation.mp3.islamic.AudioCacheStore#getProgress(java.lang.String)
     */
    @Override
    public final int getProgress(String path) {
    	return (cache != null) ? cache.getProgress(path) : -1;
    }
    
    /**
     * This method sends an ERROR message when a cache 
     * service error occurs.
     * 
     */
    final void broadcastErrorMessage(String path, String errorText) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorText);
    	intent.putExtra(AudioCacheService.EXTRA_FILE, path);
    	this.sendBroadcast(intent);
    } 
    
    /* (non-Javadoc)
     * @see com.garvalix.oromigna.translation.mp3.islamic.AudioCacheStore#getStatus(java.lang.String)
     */
    @Override
	public final CacheStatus getStatus(String path) {
    	return (cache != null) ? cache.getStatus(path) : CacheStatus.NONE;
    }
    
    @Override
    public final String getFilePath(String path) {
    	return (cache != null) ? cache.getFilePath(path) : "";
    }
    
    @Override
    public final String getFileName(String path) {
    	return (cache != null) ? cache.getFileName(path) : "";
    }
    
    @Override
    public final String createFilePath(String path) {
    	return (cache != null) ? cache.createFilePath(path) : "";
    }
    
    /**
     * Deletes the file from disk and from cache. Subject to
     * network connection restrictions described in 
     * NetworkChecker#canProceed().
     * 
     * @return 	true 	if deletion was initiated successfully
     * 			false when the item did not exist in the cache
     * 				       or the check did not allow to proceed
     */
    public final boolean deleteCache(String path) {
    	if (cache == null || path == null || path.length() == 0) {
    		return false;
    	}
    	
    	// Deletion is refused under the same network restrictions as downloading, and for items
    	// not flagged as cached.
    	if (!NetworkChecker.canProceed() || !cache.isCached(path)) {
    		return false;
    	}
    	
    	// delete cache file only
    	String filepath = cache.getFilePath(path);
    	if (filepath != null && filepath.length() > 0) {
    		File file = new File(filepath);
    		if (file != null && file.exists()) {
    			// A file that exists is removed by the background task; its callback handles the
    			// cache entry and the DELETED broadcast.
    			new FileCheckTask(new DeleteCallback(this, path, filepath)).execute(filepath);
    		} else {
    			// no such file in the cache
    			cache.setItemFlag(path, false);
    			cache.setStatus(path, CacheStatus.READY);
    		}
    	}
    	// True is returned even when the stored file path is empty and nothing was changed.
    	return true;
    }
    
    final void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    	this.sendBroadcast(intent);
    } 
    
    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    	this.sendBroadcast(intent);
    } 
    
    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    	this.sendBroadcast(intent);
    } 
    
    final void broadcastErrorFile(String file) {
    	Intent intent = new Intent();
    	intent.setAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(AudioCacheService.EXTRA_FILE, file);
    	this.sendBroadcast(intent);
    } 
    
    final void saveCache(String filename) {
    	// A save of the file already being saved is dropped, so repeated requests start one saver.
    	if (filename == null || filename.length() <= 0 || cache == null ||
    			filename.equals(savingFile)) {
    		return;
    	}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the cache to be an AudioCacheMap; the saver gets the map by value as a
		// Parcelable, so changes made after this call are not in the save.
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		saving = true;
		savingFile = filename;
		this.startService(intent);
    }
  
    final void loadCache(String filename) {
    	if (filename == null || filename.length() <= 0 || cache == null ||
    			filename.equals(loadingFile)) {
    		return;
    	}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		loading = true;
		loadingFile = filename;
		this.startService(intent);
		// A load that starts for the waiting file clears the queue so the saver receiver does not
		// start it a second time.
		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
    } 
    
    /**
     * To switch files the current cache is saved first and the new one is loaded from the saver
     * receiver once the save ends; with no current file it is loaded at once.
     */
    public final void requestCache(String filename) {
    	if (filename == null || filename.length() <= 0) {
    		return;
    	}
    	if (cacheFileName != null && cacheFileName.length() != 0) {
	    	if (!filename.equals(cacheFileName)) {
	    		// save the current cache first, then load the requested one
	    		queuedFileName = filename;
	    		saveCache(cacheFileName);
	    	} else {
	    		// Asking for the file already open only drops any pending switch.
	    		queuedFileName = "";
	    	}
	    } else {
	    	loadCache(filename);
	    }
    }
   
    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return new ServiceBinder(this);
    }
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
    	// A fresh map replaces a missing or shared EMPTY cache so the listener is never set on the
    	// shared instance.
    	if (cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
    			
		cache.setListener(new CacheEventListener(this));
    	if (downloaderReceiver == null) {
    		// Intent filter for download broadcast receiver
        	IntentFilter downloaderFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADED");
        	downloaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADING");
        	downloaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED");
        	downloaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR");
        	downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		downloaderReceiver = new FileDownloaderReceiver(this);
        	if (downloaderReceiver != null) {
            	registerAppReceiver(downloaderReceiver, downloaderFilter);
        	}
    	}

    	if (saverReceiver == null) {
            // Intent filter for save cache broadcast receiver
        	IntentFilter saverFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.SAVED");
        	saverFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED");
        	saverFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.ERROR");
        	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver(this);
        	if (saverReceiver != null) {
            	registerAppReceiver(saverReceiver, saverFilter);
            	// Busy state is reset only when the receiver that would clear it is registered.
            	saving = false;
            	savingFile = "";
        	}
    	}
    	
    	if (loaderReceiver == null) {
            // Intent filter for load cache broadcast receiver
        	IntentFilter loaderFilter = new IntentFilter("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.LOADED");
        	loaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.CANCELLED");
        	loaderFilter.addAction("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.ERROR");
        	loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver(this);
        	if (loaderReceiver != null) {
            	registerAppReceiver(loaderReceiver, loaderFilter);
            	loading = false;
            	loadingFile = "";
        	}
    	}
	}

	/*
	 * Registers a receiver for broadcasts sent from within this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 a receiver must say whether it is exported; not exporting keeps
		// broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
    	if (downloaderReceiver != null) {
    		this.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		this.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
	    	saving = false;
	    	savingFile = "";
    	}
    	if (loaderReceiver != null) {
    		this.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
	    	loading = false;
	    	loadingFile = "";
    	}
    	// The save runs after the saver receiver is unregistered, so its SAVED broadcast is not
    	// seen and any queued load is dropped.
    	saveCache(cacheFileName);
    	if (cache != null) {
    		cache.setListener(null);
    	}
    	// Dropping the cache makes every delegating method return its neutral value from here on.
    	cache = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent would throw here; returning START_NOT_STICKY means the
		// system does not restart the service with one.
		String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {
		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				// A missing or empty filename falls back to DEFAULT_CACHE_FILENAME for both save
				// and load.
				filename = DEFAULT_CACHE_FILENAME;
			}
			this.saveCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			this.loadCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String path = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
    		boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			this.download(path, overwrite, autoplay);
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String path = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(path);
		}
        // Start not sticky
		return START_NOT_STICKY;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// True asks the system to call onRebind when a client binds again.
		return true;
	}
    
    /////////////////////////////           service
    
    /**
     * Default filename of the saved cache
     */
    static final String DEFAULT_CACHE_FILENAME = "com.garvalix.oromigna.translation.mp3.islamic_cache.dat";
    
    /**
     * Key path for passing a Content URI as a <code>String</code>
     * extra
     */
    public final static String EXTRA_FROM_URI = "com.garvalix.oromigna.translation.mp3.islamic.extra.FROM_URI";
    
    /**
     * Key path for passing Accept header as String
     */
    public final static String EXTRA_ACCEPT_HEADER = "com.garvalix.oromigna.translation.mp3.islamic.extra.ACCEPT_HEADER";

    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garvalix.oromigna.translation.mp3.islamic.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Key path for autoplay parameter
     */
    public final static String EXTRA_AUTOPLAY = "com.garvalix.oromigna.translation.mp3.islamic.extra.AUTOPLAY";
    
    /**
     * Key path for overwrite parameter
     */
    public final static String EXTRA_OVERWRITE = "com.garvalix.oromigna.translation.mp3.islamic.extra.OVERWRITE";

    /**
     * Key path for passing the filepath of a downloaded cache item
     * as a <code>String</code> extra
     */
    public final static String EXTRA_TO_PATH = "com.garvalix.oromigna.translation.mp3.islamic.extra.TO_PATH";
  
    /**
     * Key path for passing the error message as a <code>String</code> extra
     */
    public final static String EXTRA_ERROR_MESSAGE = "com.garvalix.oromigna.translation.mp3.islamic.extra.ERROR_MESSAGE";
  
    /**
     * Key path for passing file key as a <code>String</code> extra
     */
    public final static String EXTRA_FILENAME = "com.garvalix.oromigna.translation.mp3.islamic.extra.FILENAME";

    /**
     * Key path for passing file key as a <code>String</code> extra
     */
    public final static String EXTRA_FILE = "com.garvalix.oromigna.translation.mp3.islamic.extra.FILE";

    /**
     * Key path for passing status stringified as a <code>String</code> extra
     */
    public final static String EXTRA_STATUS = "com.garvalix.oromigna.translation.mp3.islamic.extra.STATUS";

    /**
     * Key path for passing <code>Parcelable</code> extra
     */
    public final static String EXTRA_AUDIO_CACHE = "com.garvalix.oromigna.translation.mp3.islamic.extra.AUDIO_CACHE";
    
    public final static String ACTION_START = "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.garvalix.oromigna.translation.mp3.islamic.AudioCache.action.DELETE";

	/*
	 * Class used to serialize saving on the Service
	 */
	static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				// Only the reply for the file being saved counts; then any queued load starts, whether
				// the save worked, was cancelled or failed.
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.queuedFileName != null
							&& service.queuedFileName.length() > 0) {
						// loadCache already clears the queue when it starts the queued file; clearing
						// it again also drops a file that loadCache rejected.
						service.loadCache(service.queuedFileName);
						service.queuedFileName = "";
					}
				}
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.queuedFileName != null
							&& service.queuedFileName.length() > 0) {
						service.loadCache(service.queuedFileName);
						service.queuedFileName = "";
					}
				}
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if (service.queuedFileName != null
							&& service.queuedFileName.length() > 0) {
						service.loadCache(service.queuedFileName);
						service.queuedFileName = "";
					}
				}
			} // if Saver
		}
	}

	/*
	 * Class used to serialize loading on the Service
	 */
	static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
						AudioCacheService.EXTRA_FILENAME);

				// Broadcasts for files other than the one being loaded are ignored, so a late reply
				// cannot replace the cache.
				if (filename == null || !filename.equals(service.loadingFile)) {
					return;
				}

				service.cacheFileName = filename;
				// The loaded map replaces the whole cache; the old map's listener is not cleared.
				service.cache = (AudioCacheMap) intent.getParcelableExtra(
						AudioCacheService.EXTRA_AUDIO_CACHE);

				// Clears a pending switch to this same file so it is not loaded again after the next
				// save.
				if (filename.equals(service.queuedFileName)) {
					service.queuedFileName = "";
				}

				service.cache.setListener(new LoadEventListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}

			else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra(
						AudioCacheService.EXTRA_FILENAME);
				if (filename == null || !filename.equals(service.loadingFile)) {
					return;
				}

				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			} 

			else if ("com.garvalix.oromigna.translation.mp3.islamic.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra(
						AudioCacheService.EXTRA_FILENAME);
				if (filename == null || !filename.equals(service.loadingFile)) {
					return;
				}

				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}

	/*
	 * Class used to relay FileDownloader broadcasts to the Service
	 */
	static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String path = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				// Broadcasts for paths unknown to the current cache are dropped, such as downloads
				// started before a different cache was loaded.
				if (path == null || path.length() <= 0
						|| !service.cache.contains(path)) {
					return;
				}
				String filepath = intent
						.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				service.cache.setStatus(path, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(path, filepath);
			}
			// This is a new if, not an else-if, so the DOWNLOADING branch above does not stop these
			// tests; the actions differ, so only one branch runs.
			if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String path = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (path == null || path.length() <= 0
						|| !service.cache.contains(path)) {
					return;
				}

				// Update cache and relay broadcast
				String filepath = intent
						.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
				// The cached flag is set before the status, so listeners told of DOWNLOADED already
				// see the item as cached.
				service.cache.setItemFlag(path, true);
				service.cache.setStatus(path, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra(
						AudioCacheService.EXTRA_AUTOPLAY, false);
				service.broadcastDownloaded(path, filepath, autoplay);
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String path = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (path == null || path.length() <= 0
						|| !service.cache.contains(path)) {
					return;
				}

				// A cancelled download is only marked in the cache; no broadcast is relayed to
				// clients.
				service.cache.setStatus(path, CacheStatus.CANCELLED);
			} else if ("com.garvalix.oromigna.translation.mp3.islamic.FileDownloader.broadcast.ERROR".equals(action)) {
				String path = intent
						.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (path == null || path.length() <= 0
						|| !service.cache.contains(path)) {
					return;
				}
				service.cache.setStatus(path, CacheStatus.ERROR);
				String message = intent
						.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				// A non-empty error message is sent as ERROR_MESSAGE with the item's path as FILE;
				// without one a generic ERROR broadcast goes out with an empty FILE.
				if (message != null && message.length() > 0) {
					service.broadcastErrorMessage(path, message);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
