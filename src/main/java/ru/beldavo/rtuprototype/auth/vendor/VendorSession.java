/*
 * Caches values for a vendor session in a string-keyed map, which subclass requests fill, and
 * receives softphone events through a filter the subclass supplies. The constructor subscribes at
 * once, so getEventFilter runs before subclass fields are assigned. Reads return a cached non-null
 * value straight away, even when they also start a new request.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;

import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public abstract class VendorSession implements SoftphoneEventListener {

	protected final HashMap<String, Object> mData = new HashMap<String, Object>();

	protected final SoftphoneManager mSoftphoneManager;

	public VendorSession(Context ctx){
		mSoftphoneManager = SoftphoneManager.get(ctx);
		subscribe();
	}
	
	protected abstract IntentFilter getEventFilter();

	protected abstract void requestIntValue(String key);

	protected abstract void requestStringValue(String key);

	/**
	 * Always false here, so by default only a missing or null entry triggers a request.
	 */
	protected boolean isCacheExpired(String key) {
		return false;
	}

	protected void invalidateCacheForKey(String key) {
		mData.remove(key);
	}

	protected final void subscribe() {
		mSoftphoneManager.getEventManager().subscribe(this, getEventFilter());
	}

	protected final void unsubcsribe() {
		mSoftphoneManager.getEventManager().unsubscribe(this);
	}

	/**
	 * The map is read again after the request, so a subclass that stores the answer synchronously
	 * in mData gets it back on this call. Otherwise the default is returned. Example: key absent,
	 * default 0, request stores 5 synchronously, result 5.
	 */
	public int getIntValue(String key, int defaultValue) {
		Object value = mData.get(key);
		if (isCacheExpired(key) || !mData.containsKey(key) || mData.get(key) == null) {
			requestIntValue(key);
		}
		if (value == null) {
			value = mData.get(key);
			if (value == null) {
				value = defaultValue;
			}
		}
		return (Integer) value;
	}

	public String getStringValue(String key) {
		return getStringValue(key, null);
	}

	public String getStringValue(String key, String defaultValue) {
		Object value = mData.get(key);
		if (isCacheExpired(key) || !mData.containsKey(key) || mData.get(key) == null) {
			requestStringValue(key);
		}
		if (value == null) {
			value = mData.get(key);
			if (value == null) {
				value = defaultValue;
			}
		}
		return (String) value;
	}
}
