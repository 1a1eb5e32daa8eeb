package com.garvalix.oromigna.translation.mp3.islamic;

import android.app.Service;
import android.os.Binder;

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
}
