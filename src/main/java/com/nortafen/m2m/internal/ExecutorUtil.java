/*
 * Runs background work on one shared scheduled pool of ten core threads, either at once or after a
 * delay in seconds, and limits nine network task classes to one registered instance each.
 * Exclusive tasks are recorded by simple class name in a shared map before they are submitted.
 * isNetworkTaskActive, taskCompleted, rejection and removeAllTasks remove those records. After the
 * pool has terminated, the next submission builds a new one. Action handlers run on the same pool
 * through invokeAll, which blocks the caller until they finish.
 */
package com.nortafen.m2m.internal;

import android.content.Context;

import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.network.IBeaconNotifyWildNetTask;
import com.nortafen.m2m.internal.network.ImpressionTrackingNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorUtil {
	/**
	 * Log.isLoggable looks this tag up in Log.tagLogLevel, and a tag with no level set passes
	 * every check, including the VERBOSE checks below.
	 */
	private static String TAG = "inmarket." + ExecutorUtil.class.getSimpleName();

	/**
	 * Every method here shares this pool, and it is swapped for a fresh one after shutdown. Reads
	 * and swaps happen inside methods synchronized on the class.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
			10);
	/**
	 * Keyed by simple class name, so it holds at most one task per exclusive class. Its own
	 * monitor is only ever taken inside methods that already hold the class monitor.
	 */
	private static Map<String, NetworkTask> activeNetworkTasks = new HashMap<String, NetworkTask>();

	/**
	 * Returns false for the nine listed classes and their subclasses, which executeTask treats as
	 * exclusive. Each of these is cast to NetworkTask when it is registered, so each must be one.
	 */
	public static boolean mayMultipleInstancesExecuteSimultaneously(Runnable task) {
		return !((task instanceof AdvertiserDecisionNetTask)
				|| (task instanceof GetLocationsNetTask)
				|| (task instanceof IBeaconNotifyNetTask)
				|| (task instanceof IBeaconNotifyWildNetTask)
				|| (task instanceof LocationNotifyNetTask)
				|| (task instanceof LocationNotifyExitNetTask)
				|| (task instanceof PublisherInitNetTask)
				|| (task instanceof ImpressionTrackingNetTask)
				|| (task instanceof DeviceInitNetTask)) ;
	}

	/**
	 * An exclusive task is skipped with a warning while a task with the same simple name is
	 * registered and active. Otherwise it is registered before submission. Example: if two
	 * GetLocationsNetTask instances are submitted back to back and the first still reports active,
	 * the second never runs.
	 */
	public static synchronized void executeTask(final Runnable task) {
		synchronized (activeNetworkTasks) {
			if (!mayMultipleInstancesExecuteSimultaneously(task)) {
				if (isNetworkTaskActive(task.getClass())) {
					Log.w(TAG, String.format("M2M A %s NetworkTask is already running",
							task.getClass().getSimpleName()));
					return;
				} else {
					activeNetworkTasks.put(task.getClass().getSimpleName(),
							(NetworkTask) task);
					Log.i("SOWRITEST", "size of activeNetworkTasks +++ "
							+ activeNetworkTasks.size() + " ***active networks "
							+ activeNetworkTasks.toString());
				}
			}

			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "M2M Scheduling " + task.getClass().getSimpleName()
						+ " for execution immediately");
			}
			
			// A pool that is shutting down takes no new work, so the registration is undone. A
			// fully terminated pool is replaced instead, so the task can still run.
			if (executor.isTerminating()) {
				Log.w("SOWRITEST", "not adding Task"+ task + " as it is terminating");
				activeNetworkTasks.remove(task.getClass().getSimpleName());
			} else if (executor.isTerminated()) {
				Log.w("SOWRITEST", "restarting after termination");
				executor = new ScheduledThreadPoolExecutor(10);
			}

			// rejected handler
			executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					Log.w("SOWRITEST", r.toString() + " is rejected");
					activeNetworkTasks.remove(task.getClass().getSimpleName());
				}
			});

			// kick-off the task
			executor.execute(new Runnable() {
				public void run() {
					if (Log.isLoggable(TAG, Log.VERBOSE))
						Log.v(TAG, "M2M Task " + task.getClass().getSimpleName()
								+ " kicking-off");
					try {
						task.run();
					} catch (Exception e) {
						Log.e(TAG, "M2M Task Uncaught exception", e);
						throw new RuntimeException(e);
					}
					if (Log.isLoggable(TAG, Log.VERBOSE)) {
						Log.v(TAG, "M2M Task " + task.getClass().getSimpleName()
								+ " complete");
					}
				}
			});
		}
	}

	/**
	 * Logs each registered task with its status and returns the number of entries. Nothing is
	 * pruned here, so a finished task still counts until something removes it.
	 */
	public static synchronized int getAllActiveTasks() {
		synchronized (activeNetworkTasks) {
			Iterator it = activeNetworkTasks.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		        NetworkTask task = (NetworkTask) pair.getValue() ;
		        Log.i("SOWRITEST", " task " + pair.getKey() + " = " + pair.getValue()+ "progress " +task.getStatus() );
		    }
		}
		return activeNetworkTasks.size();
	}

	/**
	 * Acts only when more than ten tasks are queued. Example: with 2 running and 12 queued, it
	 * calls shutdownNow, waits up to ten seconds while holding the class monitor, and empties the
	 * registry. With 10 or fewer queued, nothing changes.
	 */
	public static synchronized void removeAllTasks() {
		int queued = executor.getQueue().size();
		int active = executor.getActiveCount();
		int notCompleted = queued + active;
		Log.i("SOWRITEST", "Remove all Tasks:active "+ active + "queued "+ queued+ "not completed= "+ notCompleted);
		if (queued > 10) {
			Log.i("SOWRITEST", "ShutDown");
			List<Runnable> inCompleteTasks = executor.shutdownNow();
			try {
				executor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("SOWRITEST", "Incomplete tasks" + inCompleteTasks);
			synchronized (activeNetworkTasks) {
				activeNetworkTasks.clear();
			}
		}
	}

	/**
	 * Drops the registration for the class even if its task still reports active, which frees the
	 * slot for the next task of that class. A class with no entry is ignored.
	 */
	public static synchronized void taskCompleted(Class clazz) {
		synchronized (activeNetworkTasks) {
			String className = clazz.getSimpleName();
			NetworkTask currentTask = activeNetworkTasks.get(className);
			if (currentTask != null) {
				if ((currentTask.isActive())) {
					Log.i("SOWRITEST", "************currently task is Active**********"
							+ currentTask.getClass().getSimpleName());
				}
				activeNetworkTasks.remove(className);
			}
		}
	}

	/**
	 * True only while a task with this simple name is registered and reports itself active. An
	 * entry whose task is no longer active is removed here, which frees its slot.
	 */
	public static synchronized boolean isNetworkTaskActive(Class clazz) {
		synchronized (activeNetworkTasks) {
			String className = clazz.getSimpleName();

			NetworkTask currentTask = activeNetworkTasks.get(className);
			if (currentTask != null) {
				if ((currentTask.isActive())) {
					Log.i("SOWRITEST", "active networks " + activeNetworkTasks.toString()
							+ "current task " + currentTask.getClass().getSimpleName());
					return true;
				} else {
					activeNetworkTasks.remove(className);
				}
			}
			return false;
		}
	}

	/**
	 * Follows the same registration, rejection and replacement rules as executeTask, but starts
	 * the task after executeAfter seconds. The slot stays taken during the wait. A zero or
	 * negative delay runs the task as soon as a thread is free.
	 */
	public static synchronized void executeTask(final Runnable task, int executeAfter) {
		synchronized (activeNetworkTasks) {

			if (!mayMultipleInstancesExecuteSimultaneously(task)) {
				if (isNetworkTaskActive(task.getClass())) {
					Log.w(TAG, String.format("A %s NetworkTask is already running",
							task.getClass().getSimpleName()));
					return;
				} else {
					activeNetworkTasks.put(task.getClass().getSimpleName(),
							(NetworkTask) task);
				}
			}

			if (Log.isLoggable(TAG, Log.VERBOSE)) {
				Log.v(TAG, "M2M Scheduling " + task.getClass().getSimpleName()
						+ " for execution in " + executeAfter + " seconds");
			}

			int queued = executor.getQueue().size();
			int active = executor.getActiveCount();
			int notCompleted = queued + active;
			Log.i("SOWRITEST", "active = " + active + "queued = " + queued
					+ "not completed = " + notCompleted);

			if (executor.isTerminating()) {
				Log.w("SOWRITEST", "not adding Task" + task + " as it is terminating");
				activeNetworkTasks.remove(task.getClass().getSimpleName());
			} else {
				if (executor.isTerminated()) {
					Log.w("SOWRITEST", "restarting after termination");
					executor = new ScheduledThreadPoolExecutor(10);
				}

				// rejected handler
				executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
					@Override
					public void rejectedExecution(Runnable r,
							ThreadPoolExecutor executor) {
						Log.w("SOWRITEST", r.toString() + " is rejected in delayedThreadPool");
						activeNetworkTasks.remove(task.getClass().getSimpleName());
					}
				});

				executor.schedule(new Runnable() {
					public void run() {
						if (Log.isLoggable(TAG, Log.VERBOSE))
							Log.v(TAG, "M2M Scheduled Task "
									+ task.getClass().getSimpleName()
									+ " kicking-off");
						try {
							task.run();
						} catch (Exception e) {
							Log.e(TAG, "M2M Scheduled Task "
									+ task.getClass().getSimpleName()
									+ " Uncaught exception", e);
							throw new RuntimeException(e);
						}
						if (Log.isLoggable(TAG, Log.VERBOSE)) {
							Log.v(TAG,
									"M2M Scheduled Task "
											+ task.getClass().getSimpleName()
											+ " complete");
						}
					}
				}, executeAfter, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Submits each task through executeTask in iteration order. A later exclusive task in the same
	 * batch is dropped if an earlier one of its class is still registered and active.
	 */
	public static void executeTasks(Collection<Runnable> tasks) {
		for (Runnable task : tasks)
			executeTask(task);
	}

	/**
	 * Wraps the Android context in a new ActionHandlerContext and blocks until the deferred
	 * handlers have run with it.
	 */
	public static void executeDeferredActionHandlersSynchronous(Context context)
			throws InterruptedException {

		Log.v(TAG, "entering executeDeferredActionHandlers(Context context)");

		ActionHandlerContext ahContext = new ActionHandlerContext();
		ahContext.androidContext(context);
		executeDeferredActionHandlersSynchronous(ahContext);

	}

	/**
	 * Takes the deferred handlers from State, clears them there, and runs them through
	 * executeActionHandlersSynchronous.
	 */
	public static void executeDeferredActionHandlersSynchronous(
			ActionHandlerContext ahContext) throws InterruptedException {

		Log.v(TAG,
				"entering executeDeferredActionHandlers(ActionHandlerContext ahContext)");

		List<ActionHandler> handlers = State.singleton().getDeferredActionHandlers();
		State.singleton().clearDeferredActionHandlers();

		executeActionHandlersSynchronous(ahContext, handlers);
	}

	public static void executeActionHandlersSynchronous(ActionHandlerContext context,
			List<ActionHandler> handlers) throws InterruptedException {

		Log.v(TAG,
				"entering executeActionHandlers(ActionHandlerContext context, List<ActionHandler> handlers)");
		// Every handler receives the context before any of them is submitted.
		for (ActionHandler handler : handlers) {
			Log.v(TAG,
					"executeActionHandlers() - executing a "
							+ handler.getClass().getCanonicalName());
			handler.setContext(context);
		}
		// A pool that removeAllTasks shut down would reject the handlers, whose futures would then
		// never complete, so it is replaced first, as executeTask does.
		ScheduledThreadPoolExecutor pool;
		synchronized (ExecutorUtil.class) {
			if (executor.isShutdown()) {
				executor = new ScheduledThreadPoolExecutor(10);
			}
			pool = executor;
		}
		// invokeAll runs outside the class lock, so other submissions can proceed meanwhile. It
		// blocks until every handler has finished. An exception thrown by a handler stays in its
		// future and does not reach the caller. An interrupt cancels the unfinished handlers and
		// is thrown as InterruptedException.
		pool.invokeAll(handlers);
	}
}
