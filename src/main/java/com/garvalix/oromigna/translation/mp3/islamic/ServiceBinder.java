package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;

/**
 * Binder returned by AudioService and AudioCacheService: hands the bound activity the service
 * itself (all run in one process).
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}

	/**
	 * The service behind a binder that a bind handed over, or null when it is no ServiceBinder.
	 */
	static Service serviceOf(IBinder binder) {
		// A binder from another process, or any other binder type, gives null instead of a
		// ClassCastException.
		return (binder instanceof ServiceBinder) ? ((ServiceBinder) binder).service : null;
	}
}
