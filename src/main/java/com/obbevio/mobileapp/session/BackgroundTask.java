package com.obbevio.mobileapp.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Lightweight replacement for AsyncTask. Calling execute starts a new thread that runs doInBackground,
 * and the result or error is delivered through a handler on the callback looper.
 *
 * - Params, the type of the parameters sent to the task upon execution.
 * - Progress, the type of the progress units published during the background computation.
 * - Result, the type of the result of the background computation.
 *
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static ResultHandler resultHandler;

    private final Handler handler;

    private final String tag = "MdiAsyncTask";

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) { }

    protected abstract void onPostExecute(Result result);

    protected void onError(String errorMessage) {
    }

    /**
     * Creates a new BackgroundTask with the default handler
     */
    public BackgroundTask() {
        this (Looper.getMainLooper());
    }

    /**
     * Creates a new BackgroundTask with the specified context, sending results to its looper
     */
    public BackgroundTask(Context context) {
        this (context.getMainLooper());
    }

    /**
     * Creates a new BackgroundTask with the specified looper as the handler
     */
    public BackgroundTask(Looper callbackLooper) {
        // A null or main looper maps to the single shared ResultHandler; another looper gets its
        // own. Both dispatch on the message codes below.
        handler = (callbackLooper == null) || (callbackLooper == Looper.getMainLooper())
                ? obtainResultHandler()
                : new ResultHandler(callbackLooper);
    }

    private static Handler obtainResultHandler() {
        // The shared ResultHandler is created lazily, once, under the class lock.
        synchronized (BackgroundTask.class) {
            if (resultHandler == null) {
                resultHandler = new ResultHandler(Looper.getMainLooper());
            }
            return resultHandler;
        }
    }

    private Handler getHandler() {
        return handler;
    }

    /**
     * Starts the background processing task on a newly created thread.
     * @param params any parameters that need to be sent into the background operation
     */
    public final void execute(final Params... params) {
        //create a new thread and handler that will process our work off the UI thread
        HandlerThread handlerThread = new HandlerThread("MdiAsyncTask");
        // Each execute starts its own HandlerThread, which ends once the posted work has run.
        // getLooper below blocks until that thread's looper is ready.
        handlerThread.start();

        Looper backgroundLooper = handlerThread.getLooper();

        Handler backgroundHandler = new Handler(backgroundLooper);
        backgroundHandler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from doInBackground reaches onError as its message text, which
                    // can be null.
                    Result result = doInBackground(params);
                    postResult(result);
                } catch (Exception e) {
                    postError(e.getMessage());
                }
            }
        });
        handlerThread.quitSafely();
    }

    /**
     * Processes the results of the background operation
     *
     * @param result the results from the operation processed in the doInBackground method
     * @return The result of the operation
     */
    private Result postResult(Result result) {
        // Code 1 carries a result, 2 progress and 3 an error. These values must match the
        // ResultHandler switch.
        getHandler().obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
        return result;
    }

    /**
     * Posts the an error to the handler so that the onError can eventually be called on the UI thread
     * @param errorMessage the message describing the error
     * @return the error message
     */
    private String postError(String errorMessage) {
        getHandler().obtainMessage(3, new TaskMessage(this, errorMessage)).sendToTarget();
        return errorMessage;
    }

    private static class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must always be a TaskMessage; a different object fails this cast.
            BackgroundTask.TaskMessage taskMessage = (BackgroundTask.TaskMessage) msg.obj;
            BackgroundTask task = taskMessage.task;
            switch (msg.what) {
                case 1:
                    // data is the varargs array, so a single result is at index 0.
                    task.onPostExecute(taskMessage.data[0]);
                    break;

                case 2:
                    task.onProgressUpdate(taskMessage.data);
                    break;

                case 3:
                    // Error messages are always posted as a String, so this cast holds for code 3.
                    task.onError((String)taskMessage.data[0]);
                    break;
            }
        }
    }

    private static class TaskMessage<Data> {
        final BackgroundTask task;
        final Data[] data;

        TaskMessage(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }
}
