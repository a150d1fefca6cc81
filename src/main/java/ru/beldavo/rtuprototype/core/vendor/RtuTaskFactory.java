/*
 * Turns an incoming request Intent into a task for one of the ten request actions registered in
 * the constructor. createApiTask looks up the class mapped to the Intent's action and invokes its
 * public (Context, Intent) constructor by reflection, passing the stored application context and
 * the request itself. Unknown actions and any construction failure both produce null rather than
 * an exception, so the caller decides what a missing task means. The table is written only in the
 * constructor and read only in createApiTask.
 */
package ru.beldavo.rtuprototype.core.vendor;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import ru.beldavo.rtuprototype.auth.vendor.ApiTaskFactory;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.connection.rtu.RtuApiRequests;
import ru.beldavo.rtuprototype.connection.rtu.task.CreateUserTerminalTask;
import ru.beldavo.rtuprototype.connection.rtu.task.FullDeleteTerminalTask;
import ru.beldavo.rtuprototype.connection.rtu.task.GetCallForwardingSettingsTask;
import ru.beldavo.rtuprototype.connection.rtu.task.GetContacts2Task;
import ru.beldavo.rtuprototype.connection.rtu.task.GetDNDSettingsTask;
import ru.beldavo.rtuprototype.connection.rtu.task.LoadAdvTerminalsTask;
import ru.beldavo.rtuprototype.connection.rtu.task.RegisterTask;
import ru.beldavo.rtuprototype.connection.rtu.task.SetDNDSettingsTask;
import ru.beldavo.rtuprototype.connection.rtu.task.SyncContactsTask;
import ru.beldavo.rtuprototype.connection.rtu.task.UpdatePasswordTask;
import ru.beldavo.rtuprototype.core.api.Task;

public class RtuTaskFactory implements ApiTaskFactory {
    /**
     * Holds the application context rather than the caller's context, so tasks created here do not
     * keep the component that built the factory; a null argument leaves it null.
     */
    private Context mContext;

    private HashMap<String, Class<?>> mTasks;

    public RtuTaskFactory(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }

        // Keys are the action strings that callers set on request Intents; adding a new request
        // type means adding its class here and giving it a public (Context, Intent) constructor.
        mTasks = new HashMap<String, Class<?>>();
        mTasks.put(RtuApiRequests.REQUEST_REGISTER, RegisterTask.class);
        mTasks.put(RtuApiRequests.REQUEST_UPDATE_PASSWORD, UpdatePasswordTask.class);
        mTasks.put(RtuApiRequests.REQUEST_LOAD_ADV_TERMINALS, LoadAdvTerminalsTask.class);
        mTasks.put(RtuApiRequests.REQUEST_CREATE_USER_TERMINAL, CreateUserTerminalTask.class);
        mTasks.put(RtuApiRequests.REQUEST_FULL_DELETE_TERMINAL, FullDeleteTerminalTask.class);
        mTasks.put(RtuApiRequests.REQUEST_SYNC_CONTACTS, SyncContactsTask.class);
        mTasks.put(RtuApiRequests.REQUEST_GET_CONTACTS2, GetContacts2Task.class);
        mTasks.put(RtuApiRequests.REQUEST_GET_DND, GetDNDSettingsTask.class);
        mTasks.put(RtuApiRequests.REQUEST_SET_DND, SetDNDSettingsTask.class);
        mTasks.put(RtuApiRequests.REQUEST_GET_CALLFWD, GetCallForwardingSettingsTask.class);
    }

    @Override
    public Task createApiTask(Intent request) {
        Task result = null;
        // A missing entry or a null action yields null, and the method then returns null without
        // logging.
        Class<?> clazz = mTasks.get(request.getAction());
        if (clazz != null) {
            try {
                Constructor<?> constructor = clazz.getConstructor(Context.class, Intent.class);
                // The request Intent itself is passed through, so the task reads its own
                // parameters from its extras; the cast fails if the mapped class is not a Task.
                result = (Task)constructor.newInstance(mContext, request);
            } catch (NoSuchMethodException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (InvocationTargetException e) {
                // Wraps any exception thrown inside the task's own constructor.
                RtuLog.e("Can't instantiate task", e);
            } catch (InstantiationException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (IllegalAccessException e) {
                RtuLog.e("Can't instantiate task", e);
            } catch (Exception e) {
                // The final catch also covers the ClassCastException from the cast and other
                // runtime errors; all of them are logged and leave the result null.
                RtuLog.e("Can't instantiate task", e);
            }
        }
        return result;
    }
}
