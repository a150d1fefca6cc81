/*
 * Builds a task object for an incoming request Intent by looking up the Intent's action in a fixed
 * action-to-class table and calling that class's constructor by reflection. The constructor fills
 * the table once, and createApiTask is the only reader. Every registered class must declare a
 * public constructor taking exactly (Context, Intent) and must implement Task, or creation yields
 * null.
 */
package ru.beldavo.rtuprototype.core.vendor;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import ru.beldavo.rtuprototype.auth.vendor.ApiTaskFactory;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.generic.GenericApiRequests;
import ru.beldavo.rtuprototype.connection.generic.task.BalanceTask;
import ru.beldavo.rtuprototype.connection.generic.task.CdrTask;
import ru.beldavo.rtuprototype.connection.generic.task.ObtainGcmTokenTask;
import ru.beldavo.rtuprototype.core.api.Task;

public class GenericTaskFactory implements ApiTaskFactory {
    /**
     * Application context handed to every task; when the constructor receives null it stays null
     * and tasks are built with a null context.
     */
    private Context mContext;

    private HashMap<String, Class<?>> mTasks;

    public GenericTaskFactory(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }

        mTasks = new HashMap<String, Class<?>>();
        mTasks.put(GenericApiRequests.REQUEST_OBTAIN_CGM_TOKEN, ObtainGcmTokenTask.class);
        mTasks.put(GenericApiRequests.REQUEST_BALANCE, BalanceTask.class);
        mTasks.put(GenericApiRequests.REQUEST_CDR, CdrTask.class);
    }

    @Override
    public Task createApiTask(Intent request) {
        Task result = null;
        // An action with no entry, including a null action, gives no class, so the method returns
        // null without logging anything.
        Class<?> clazz = mTasks.get(request.getAction());
        if (clazz != null) {
            try {
                // getConstructor finds only public constructors whose parameter types match
                // exactly, so a subclass-typed or non-public constructor ends in
                // NoSuchMethodException.
                Constructor<?> constructor = clazz.getConstructor(Context.class, Intent.class);
                result = (Task)constructor.newInstance(mContext, request);
            } catch (NoSuchMethodException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (InvocationTargetException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (InstantiationException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (IllegalAccessException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (Exception e) {
                RtuLog.e("Can't instantiate task", e);
            }
        }
        return result;
    }
}
