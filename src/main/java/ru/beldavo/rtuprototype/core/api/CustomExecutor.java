/*
 * Thread pool that guards each Task with a watchdog timer. beforeExecute schedules a check at the
 * task's max execution time; the check interrupts the worker thread if the task is still running,
 * and the timer is stored under the task id. afterExecute cancels and removes that timer. shutdown
 * clears all timers and stops the watchdog before shutting down the pool itself.
 */
package ru.beldavo.rtuprototype.core.api;

import android.util.SparseArray;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.beldavo.rtuprototype.common.RtuLog;

public class CustomExecutor extends ThreadPoolExecutor {

    private static final int DEFAULT_KEEPALIVE_TIMEOUT_MS = 1000;
    private static final int DEFAULT_MAX_POOL_SIZE = Runtime.getRuntime().availableProcessors();

    private final ScheduledThreadPoolExecutor mWatchdog = new ScheduledThreadPoolExecutor(0);
    private final SparseArray<ScheduledFuture<Object>> mWatchdogFutures;

    public CustomExecutor() {
        // Core and max both equal the processor count and the queue is unbounded, so extra tasks
        // wait in the queue instead of adding threads; on 4 cores, at most 4 tasks run at once.
        this(DEFAULT_MAX_POOL_SIZE,
             DEFAULT_MAX_POOL_SIZE,
             DEFAULT_KEEPALIVE_TIMEOUT_MS,
             TimeUnit.MILLISECONDS,
             new LinkedBlockingQueue<Runnable>());
    }

    public CustomExecutor(int corePoolSize,
                          int maximumPoolSize,
                          long keepAliveTime,
                          TimeUnit unit,
                          BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        mWatchdogFutures = new SparseArray<ScheduledFuture<Object>>(maximumPoolSize);
    }

    @Override
    protected void beforeExecute(final Thread t, final Runnable r) {
        if (r instanceof Task) {
            final Task task = (Task)r;

            // Watchdog interrupts the worker thread if the task outlives its max execution time
            final ScheduledFuture<Object> future = mWatchdog.schedule(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The interrupt only stops a task that checks the interrupt flag or sits in an
                    // interruptible wait.
                    if (task.isStarted() && !task.isFinished()) {
                        t.interrupt();
                        RtuLog.e("Task with id " + task.getId() + " is not responding and will be interrupted");
                    }

                    return null;
                }
            }, task.getMaxExecutionTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);

            synchronized(mWatchdogFutures) {
                // Futures are keyed by task id, so a second task with the same id replaces the
                // first one's future in the map.
                mWatchdogFutures.put(task.getId(), future);
            }
        } else {
            // A plain Runnable runs without any watchdog.
            RtuLog.d("Warning: preparing to execute unmanaged task");
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        
        if (r instanceof Task) {
            final Task task = (Task)r;
            
            final ScheduledFuture<Object> future;
            synchronized(mWatchdogFutures) {
                future = mWatchdogFutures.get(task.getId());
            }

            if (null != future) {
                // cancel(false) stops a pending check but does not interrupt one that is already
                // running.
                future.cancel(false);
            }

            synchronized(mWatchdogFutures) {
                mWatchdogFutures.delete(task.getId());
            }
        }
    }
    
    @Override
    public void shutdown() {
        synchronized(mWatchdogFutures) {
            mWatchdogFutures.clear();
        }
        
        mWatchdog.shutdown();
        
        super.shutdown();
    }
}
