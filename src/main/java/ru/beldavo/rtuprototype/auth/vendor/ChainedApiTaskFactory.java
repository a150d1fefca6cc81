/*
 * Asks a fixed list of factories in order and returns the first non-null Task, so earlier
 * factories take priority.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Intent;

import ru.beldavo.rtuprototype.core.api.Task;

public class ChainedApiTaskFactory implements ApiTaskFactory {
	private final ApiTaskFactory[] mFactories;
	protected final VendorConfig mConfig;

	public ChainedApiTaskFactory(VendorConfig config) {
		this(config, new ApiTaskFactory[0]);
	}

	public ChainedApiTaskFactory(VendorConfig config, ApiTaskFactory... factories) {
		mConfig = config;
		// Copies the varargs array so later changes to the caller's array do not alter the chain.
		mFactories = new ApiTaskFactory[factories.length];
		System.arraycopy(factories, 0, mFactories, 0, mFactories.length);
    }

	@Override
	public Task createApiTask(Intent intent) {
		Task task = null;

		for (ApiTaskFactory f : mFactories) {
			// Null entries are skipped rather than failing.
			if (f == null)
				continue;
			task = f.createApiTask(intent);

			if (task != null)
				return task;
		}

		// Still null when no factory returned a Task or the list is empty.
		return task;
	}

}
