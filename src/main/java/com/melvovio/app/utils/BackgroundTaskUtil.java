/*
 * Runs TaskCallback work on AsyncTask and tracks non-parallel runs in a static map keyed by tag,
 * so starting a tag again cancels the earlier run. The public execute methods only pick dialog,
 * message and lifecycle options for startTask, startLifecycleTask or startParallelTask. Each
 * TaskRunner calls onTaskPreExecute, then doTask off the main thread, then onTaskComplete or
 * onTaskCancelled. Callbacks are held weakly, so a collected callback makes each phase log and
 * skip.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import appsettings.AppPrefs;

public class BackgroundTaskUtil {

   /**
    * Null whenever no tracked task exists: created lazily by startTask and startLifecycleTask and
    * reset to null by removeTask once emptied. Parallel runs are never put here.
    */
   private static HashMap<String, TaskRunner> tasks;

    /**
     * The id given to each method is the tag the task was started with; getContext only builds the
     * progress dialog, and doTask alone runs off the main thread.
     */
    public interface TaskCallback {
        void onTaskPreExecute(String id);
        Object doTask(String id, Object data);
        void onTaskComplete(String id, Object data);
        void onTaskCancelled(String id, Object data);
        Context getContext();
    }

    /**
     * Only runs started through startTask or startLifecycleTask are seen here, so a parallel run
     * with this tag reports false.
     */
    public static synchronized boolean isTaskRunning(String id) {
        if (tasks == null) {
            return false;
        }
        return tasks.containsKey(id);
    }

    /**
     * The run is not registered in tasks, so isTaskRunning and both cancel methods cannot reach
     * it, and a second call with the same tag runs alongside the first.
     */
    public static void executeParallelTask(TaskCallback callback, String tag, Object data) {
        startParallelTask(callback, tag, data, false, "");
    }

    public static void executeWithDialog(TaskCallback callback, String tag, Object data) {
        String msg = AppPrefs.getRawString("general_alert_message_loading");
        startTask(callback, tag, data, true, msg);
    }

    public static void executeWithMessage(TaskCallback callback, String tag, Object data, String msg) {
        startTask(callback, tag, data, true, msg);
    }

    public static void executeWithLifecycleDialog(LifecycleOwner owner, TaskCallback callback, String tag, Object data) {
        String msg = AppPrefs.getRawString("general_alert_message_loading");
        startLifecycleTask(owner, callback, tag, data, true, msg);
    }

    public static void executeWithLifecycle(LifecycleOwner owner, TaskCallback callback, String tag, Object data) {
        startLifecycleTask(owner, callback, tag, data, false, "");
    }

    public static void executeWithLifecycleMessage(LifecycleOwner owner, TaskCallback callback, String tag, Object data, String msg) {
        startLifecycleTask(owner, callback, tag, data, true, msg);
    }

    public static void executeTask(TaskCallback callback, String tag, Object data) {
        startTask(callback, tag, data, false, "");
    }

    /**
     * Cancels only when the registered runner's callback was collected or is this same object: if
     * A started "load" and B calls cancelTask("load", B), A's run continues. The entry is removed
     * later, in onCancelled.
     */
    public static synchronized void cancelTask(String tag, TaskCallback callback) {
        AppConstants.Logger.logWithTag("BackgroundTask", "Stopping task for Id : " + tag);
        if (tasks == null) {
            AppConstants.Logger.logWithTag("BackgroundTask", "Stopping task failed : Task not found) for Id : " + tag);
            return;
        }
        TaskRunner task = tasks.get(tag);
        if (task != null && (task.callbackRef == null || task.callbackRef.get() == null || task.callbackRef.get() == callback)) {
            task.cancel(true);
        } else {
            AppConstants.Logger.logWithTag("BackgroundTask", "Stopping task failed(Task is already completed or not found) for Id : " + tag);
        }
    }

    /**
     * Unlike cancelTask, cancels whichever runner holds the tag, whatever callback it carries.
     */
    public static synchronized void cancelTaskById(String tag) {
        AppConstants.Logger.logWithTag("BackgroundTask", "Stopping task for Id : " + tag);
        if (tasks == null) {
            AppConstants.Logger.logWithTag("BackgroundTask", "Stopping task failed : Task not found) for Id : " + tag);
            return;
        }
        TaskRunner task = tasks.get(tag);
        if (task == null) {
            AppConstants.Logger.logWithTag("BackgroundTask", "Stopping task failed(Task is already completed or not found) for Id : " + tag);
            return;
        }
        task.cancel(true);
    }

    private static synchronized void removeTask(String tag) {
        if (tasks == null) {
            return;
        }
        synchronized (tasks) {
            AppConstants.Logger.logWithTag("BackgroundTask","Removing task from memory of Id : " + tag);
            tasks.remove(tag);
            if (tasks.isEmpty()) {
                tasks = null;
            }
        }
    }

    /**
     * THREAD_POOL_EXECUTOR runs this concurrently with other AsyncTasks instead of queuing it on
     * the default serial executor that execute() uses.
     */
    private static synchronized void startParallelTask(TaskCallback callback, String tag, Object data, boolean useProgressDialog, String msg) {
        AppConstants.Logger.logWithTag("BackgroundTask", "Performing parallel task for Id : " + tag);
        TaskRunner task = new TaskRunner(callback, tag, useProgressDialog, msg);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    private static synchronized void startTask(TaskCallback callback, String tag, Object data, boolean useProgressDialog, String msg) {
        AppConstants.Logger.logWithTag("BackgroundTask", "Performing task for Id : " + tag);
        if (tasks == null) {
            tasks = new HashMap<>();
        } else {
            // If another live callback owns the tag, that run keeps going but its entry is
            // overwritten below; its later clearTaskIfCurrent then finds the new runner and leaves
            // it alone.
            cancelTask(tag, callback);
        }
        TaskRunner task = new TaskRunner(callback, tag, useProgressDialog, msg);
        tasks.put(tag, task);
        task.execute(data);
    }

    private static synchronized void startLifecycleTask(LifecycleOwner owner, TaskCallback callback, String tag, Object data, boolean useProgressDialog, String msg) {
        AppConstants.Logger.logWithTag("BackgroundTask", "Performing task for Id : " + tag);
        if (tasks == null) {
            tasks = new HashMap<>();
        } else {
            // The lifecycle variant replaces any earlier run of the tag whatever its callback.
            cancelTaskById(tag);
        }
        TaskRunner task = new TaskRunner(owner, callback, tag, useProgressDialog, msg);
        tasks.put(tag, task);
        task.execute(data);
    }

    /**
     * Holds its callback weakly and the progress dialog strongly; when built with a lifecycle
     * owner it also owns the BackgroundObserver that holds and replays the result.
     */
    private static class TaskRunner extends AsyncTask<Object, Object, Object> {

        private WeakReference<TaskCallback> callbackRef;
        private ProgressDialog progressDialog;
        private String taskId;
        private boolean showProgress;
        private String message;
        /**
         * Set by holdResult on ON_PAUSE and cleared by deliverPendingResult on ON_RESUME; while
         * set, onPostExecute stores the result instead of delivering it.
         */
        private boolean resultPending;
        private Object pendingResult;
        private boolean hasPendingResult;
        private BackgroundObserver observer;

        public TaskRunner(TaskCallback callback, String id, boolean showProgress, String message) {
            this.callbackRef = new WeakReference<>(callback);
            this.taskId = id;
            this.showProgress = showProgress;
            this.message = message;
        }

        public TaskRunner(LifecycleOwner owner, TaskCallback callback, String id, boolean showProgress, String message) {
            this.observer = new BackgroundObserver(owner, this);
            this.callbackRef = new WeakReference<>(callback);
            this.taskId = id;
            this.showProgress = showProgress;
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppConstants.Logger.logWithTag("BackgroundTask", "Performing preTask() task of Id : " + taskId);
            if (callbackRef.get() == null) {
                AppConstants.Logger.logWithTag("BackgroundTask", "Performing preTask() failed for Id : " + taskId);
                return;
            }

            if (showProgress) {
                // The dialog uses the callback's context and cannot be dismissed by the user; only
                // dismissProgressDialog closes it.
                progressDialog = new ProgressDialog(callbackRef.get().getContext());
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            callbackRef.get().onTaskPreExecute(taskId);
        }

        @Override
        protected Object doInBackground(Object... params) {
            AppConstants.Logger.logWithTag("BackgroundTask", "Performing performTask() task of Id : " + taskId);
            if (callbackRef.get() == null) {
                AppConstants.Logger.logWithTag("BackgroundTask", "Performing performTask() failed for Id : " + taskId);
                return null;
            }

            // execute(data) passes a single Object, which Java wraps in a one-element array, so
            // params[0] is that value even when it is null.
            return callbackRef.get().doTask(taskId, params[0]);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            AppConstants.Logger.logWithTag("BackgroundTask", "Performing postTask() task of Id : " + taskId);
            // The entry is cleared before the callback runs, so isTaskRunning already returns
            // false inside onTaskComplete.
            BackgroundTaskUtil.clearTaskIfCurrent(taskId, this);

            if (callbackRef != null && callbackRef.get() != null) {
                // While the lifecycle owner is paused the result is kept until it resumes
                if (resultPending) {
                    // Example: ON_PAUSE calls holdResult, the task finishes and the result is
                    // stored here, then ON_RESUME calls deliverPendingResult, which reruns this
                    // method with resultPending false so the result is delivered and the observer
                    // detached.
                    pendingResult = result;
                    hasPendingResult = true;
                } else {
                    callbackRef.get().onTaskComplete(taskId, result);
                    if(observer != null) {
                        observer.detach();
                    }
                }
                // The dialog closes in both branches, so a held result leaves no dialog showing
                // while paused.
                dismissProgressDialog();
            } else {
                AppConstants.Logger.logWithTag("BackgroundTask", "Performing postTask() failed for Id : " + taskId);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppConstants.Logger.logWithTag("BackgroundTask", "Performing cancelTask() task of Id : " + taskId);
            BackgroundTaskUtil.clearTaskIfCurrent(taskId, this);
            if (callbackRef.get() == null) {
                AppConstants.Logger.logWithTag("BackgroundTask", "Performing cancelTask() failed for Id : " + taskId);
            } else {
                callbackRef.get().onTaskCancelled(taskId, null);
                if(observer != null) {
                    observer.detach();
                }
                dismissProgressDialog();
            }
        }

        @Override
        protected void onCancelled(Object o) {
            AppConstants.Logger.logWithTag("BackgroundTask", "Performing cancelTask() task of Id : " + taskId);
            BackgroundTaskUtil.clearTaskIfCurrent(taskId, this);
            if (callbackRef.get() == null) {
                AppConstants.Logger.logWithTag("BackgroundTask", "Performing cancelTask() failed for Id : " + taskId);
            } else {
                callbackRef.get().onTaskCancelled(taskId, o);
                if(observer != null) {
                    observer.detach();
                }
                dismissProgressDialog();
            }
        }

        private void dismissProgressDialog() {
            if (showProgress && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        public void holdResult() {
            this.resultPending = true;
        }

        /**
         * resultPending is cleared first so the replayed onPostExecute takes the delivering
         * branch, and hasPendingResult is cleared before the call so a later ON_RESUME delivers
         * nothing.
         */
        public void deliverPendingResult() {
            resultPending = false;
            if (!hasPendingResult) {
                return;
            }
            hasPendingResult = false;
            onPostExecute(pendingResult);
            pendingResult = null;
        }
    }

    /**
     * The owner's lifecycle holds this observer, which holds its task strongly, so the runner
     * stays reachable until detach; the owner itself is held weakly.
     */
    public static class BackgroundObserver implements LifecycleObserver {

        private TaskRunner task;
        private WeakReference<LifecycleOwner> ownerRef;

        public BackgroundObserver(LifecycleOwner owner, TaskRunner task) {
            this.task = task;
            this.ownerRef = new WeakReference<>(owner);
            owner.getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void addListener() {
            task.deliverPendingResult();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void removeListener() {
            task.holdResult();
        }

        private void detach() {
            LifecycleOwner owner = ownerRef.get();
            if (owner != null) {
                owner.getLifecycle().removeObserver(this);
            }
        }
    }

    static void clearTask(String taskId) {
        removeTask(taskId);
    }

    /**
     * Identity check: if runner R1 for "load" was replaced by R2, R1 finishing or cancelling finds
     * R2 in the map and removes nothing.
     */
    private static synchronized void clearTaskIfCurrent(String taskId, TaskRunner task) {
        if (tasks != null && tasks.get(taskId) == task) {
            removeTask(taskId);
        }
    }
}
