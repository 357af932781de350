/*
 * Runs HTTPRequest objects on a small thread pool and reports each request's progress through a
 * Callback, by way of a Handler made on the thread that called performRequest. Each accepted
 * request gets an HTTPTask, which is recorded in two maps (request to task, and task to callback).
 * These maps keep the same request from running twice at once and route the task's messages to the
 * right callback. Entries are removed when a completed, failed or cancelled message is handled, or
 * when the pool rejects the task; a started message leaves them in place.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class HTTPRequestCenter implements RejectedExecutionHandler, Handler.Callback {

    /**
     * With two or more processors the core size is 2 and the maximum is 4; with one processor they
     * are 1 and 2. Threads above the core count exit after TIMEOUT seconds of idleness.
     */
    private final static int CORE_POOL_SIZE = Math.min(2, Runtime.getRuntime().availableProcessors());
    private final static int MAX_POOL_SIZE = CORE_POOL_SIZE * 2;
    private final static int TIMEOUT = 10;
    private final static int QUEUE_CAPACITY= 2;
    private ThreadPoolExecutor requestsExecutor;
    private Map<HTTPRequest, HTTPTask> requestsTasks;
    private Map<HTTPTask, Callback> tasksCallbacks;

    public HTTPRequestCenter() {
        if (Logger.isLoggable(Log.INFO))
            Logger.i(this, "Starting.");

        if (Logger.isLoggable(Log.DEBUG))
            Logger.d(this, String.format(Locale.US, "Config: corePoolSize: %d, maxPoolSize: %d, timeout: %d, "
                    + "queueCapacity: %d", CORE_POOL_SIZE, MAX_POOL_SIZE, TIMEOUT, QUEUE_CAPACITY));

        // With a core of 2 and a maximum of 4, tasks 1 and 2 start core threads, tasks 3 and 4
        // wait in the fair queue, tasks 5 and 6 start extra threads, and a seventh concurrent task
        // goes to rejectedExecution.
        requestsExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                TIMEOUT,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY, true),
                Executors.defaultThreadFactory(),
                this);
        // One core thread is started up front, so the first request does not wait for a thread to
        // be created.
        requestsExecutor.prestartCoreThread();

        tasksCallbacks = new HashMap<HTTPTask, Callback>();
        requestsTasks = new HashMap<HTTPRequest, HTTPTask>();
    }

    public void performRequest(HTTPRequest request) {
        performRequest(request, null);
    }

    public void performRequest(HTTPRequest request, Callback callback) {
        // A null request, or one already tracked, is rejected at once through the callback, inside
        // this call.
        if (request != null && !requestsTasks.containsKey(request)) {

            // Handler(this) binds to the calling thread's Looper, so performRequest must be called
            // on a thread that has one; this request's messages are handled there.
            HTTPTask requestTask = new HTTPTask(request, new Handler(this));

            // Both maps are filled before execute, because a rejection calls rejectedExecution
            // from inside execute, and it must find the entries to remove them.
            tasksCallbacks.put(requestTask, callback);
            requestsTasks.put(request, requestTask);

            requestsExecutor.execute(requestTask);
        } else if (callback != null)
            callback.requestRejected(request);
    }

    public void cancelRequest(HTTPRequest request) {
        HTTPTask requestTask = requestsTasks.get(request);
        // This only signals the task; its entries and callback stay until handleMessage or
        // rejectedExecution removes them.
        if (requestTask != null)
            requestTask.cancel();
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // The cast holds because only performRequest submits work, and it submits HTTPTask
        // instances.
        HTTPTask requestTask = (HTTPTask) runnable;
        Callback callback = tasksCallbacks.remove(requestTask);
        requestsTasks.remove(requestTask.getRequest());
        if (callback != null)
            callback.requestRejected(requestTask.getRequest());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Started keeps the entries, since more messages follow.
            case HTTPTask.STARTED:
                HTTPTask requestTask = (HTTPTask) msg.obj;
                Callback callback = tasksCallbacks.get(requestTask);
                if (callback != null)
                    callback.requestStarted(requestTask.getRequest());
                break;
            // Final messages remove both entries before the callback runs, so the callback may
            // submit the same request again without it being rejected as a duplicate.
            case HTTPTask.COMPLETED:
                Pair<HTTPTask, HTTPResponse> entry = (Pair<HTTPTask, HTTPResponse>) msg.obj;
                requestTask = entry.first;
                callback = tasksCallbacks.remove(requestTask);
                requestsTasks.remove(requestTask.getRequest());
                if (callback != null) {
                    callback.requestCompleted(requestTask.getRequest(), entry.second);
                }
                break;
            case HTTPTask.FAILED:
                Pair<HTTPTask, Exception> errorEntry = (Pair<HTTPTask, Exception>) msg.obj;
                requestTask = errorEntry.first;
                Exception exception = errorEntry.second;

                callback = tasksCallbacks.remove(requestTask);
                requestsTasks.remove(requestTask.getRequest());
                if (callback != null) {
                    callback.requestFailed(requestTask.getRequest(), exception);
                }
                break;
            case HTTPTask.CANCELLED:
                requestTask = (HTTPTask) msg.obj;

                callback = tasksCallbacks.remove(requestTask);
                requestsTasks.remove(requestTask.getRequest());
                if (callback != null) {
                    callback.requestCancelled(requestTask.getRequest());
                }
                break;
            default:
                if (Logger.isLoggable(Log.WARN))
                    Logger.w(this, String.format(Locale.US, "Unknown message type %d.", msg.what));
        }

        // true marks each message as handled, including unknown types.
        return true;
    }

    public interface Callback {
        void requestStarted(HTTPRequest request);
        void requestCompleted(HTTPRequest request, HTTPResponse response);
        void requestRejected(HTTPRequest request);
        void requestFailed(HTTPRequest request, Exception exception);
        void requestCancelled(HTTPRequest request);
    }
}
