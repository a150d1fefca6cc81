/*
 * Declares one method that turns an Intent into a core API Task.
 */
package ru.beldavo.rtuprototype.auth.vendor;

import android.content.Intent;

import ru.beldavo.rtuprototype.core.api.Task;

public interface ApiTaskFactory {
	Task createApiTask(Intent intent);
}
