/*
 * Runs one HTTP request on whichever thread calls run() and reports progress through an optional
 * Android Handler. run() sends STARTED, then opens the connection and applies timeouts, method and
 * headers. It writes any body, reads the status and headers, and lets the request's decoder turn
 * the body into a result. It ends by sending COMPLETED, CANCELLED or FAILED. cancel() may be
 * called from another thread: it interrupts the running thread, which is stored under the task's
 * lock, and run() checks the interrupt flag between stages and turns it into CANCELLED.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class HTTPTask implements Runnable {

    /**
     * These are the message codes used as Message.what. STARTED and CANCELLED carry the task as
     * obj; COMPLETED carries a Pair of task and HTTPResponse, and FAILED carries a Pair of task
     * and the exception.
     */
    public static final int CANCELLED = -2;
    public static final int FAILED = -1;
    public static final int STARTED = 1;
    public static final int COMPLETED = 2;

    private HTTPRequest request;
    /**
     * May be null, in which case the request runs without sending any messages.
     */
    private Handler handler;

    /**
     * Holds the thread currently executing run(), and is null before it starts and after it ends.
     * It is read and written only while holding the task's monitor, so cancel() sees a consistent
     * value.
     */
    private Thread thread;

    public HTTPTask(HTTPRequest request, Handler handler) {
        Utils.assertTrue(request != null, "request cannot be null");
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Recorded first so that a cancel() from another thread can interrupt this thread; a
        // cancel() that came before this point finds null and has no effect.
        synchronized (HTTPTask.this) {
            thread = Thread.currentThread();
        }
        // Lowers the priority of the calling thread, which is the one running this task.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        HttpURLConnection connection = null;
        HTTPResponse response = null;
        try {
            // Thread.interrupted() also clears the flag, so each check consumes a pending cancel
            // and jumps to the CANCELLED branch.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            if (handler != null) {
                handler.obtainMessage(STARTED, HTTPTask.this).sendToTarget();
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) url.openConnection();

            if (Logger.isLoggable(Log.INFO)) {
                // %h prints the task's hash code in hex, which ties together the log lines of one
                // request.
                Logger.i(HTTPTask.this, String.format(Locale.US, "Sending request %h.", HTTPTask.this));
            }
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(HTTPTask.this, String.format(Locale.US, "Request %h url: %s.", HTTPTask.this, request.getUrl()));
                Logger.d(HTTPTask.this, String.format(Locale.US, "Request %h headers: %s.", HTTPTask.this, request.getHeaders()));
                Logger.d(HTTPTask.this, String.format(Locale.US, "Request %h body: %s.", HTTPTask.this, request.getBody()));
            }

            // The same value bounds both connecting and each read.
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            // Asks the server to close the connection after this response instead of keeping it
            // alive.
            connection.setRequestProperty("connection", "close");

            connection.setRequestMethod(request.getMethod() != null ? request.getMethod().toString() : null);
            // Only a non-null body turns on output; the flag is read back below to decide whether
            // to write.
            connection.setDoOutput(request.getBody() != null);
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (connection.getDoOutput()) {
                OutputStreamWriter outputOutermostStream = null;
                try {
                    OutputStream outputInnermostStream = connection.getOutputStream();
                    BufferedOutputStream outputInnerStream = new BufferedOutputStream(outputInnermostStream);
                    // Closing the outermost writer in the finally flushes the buffered body to the
                    // connection and closes the wrapped streams; without that close the buffered
                    // bytes might never be sent.
                    outputOutermostStream = new OutputStreamWriter(outputInnerStream);
                    outputOutermostStream.write(request.getBody());
                } finally {
                    if (outputOutermostStream != null) {
                        outputOutermostStream.close();
                    }
                }
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // getResponseCode() returns -1 when no valid status line is received. In that case the
            // header fields and result stay null, yet the task still reports COMPLETED with code
            // -1.
            int code = connection.getResponseCode();
            Map<String, List<String>> headerFields = null;
            Object result = null;
            if (code != -1) {
                headerFields = connection.getHeaderFields();
                // Without a decoder the result stays null. A ResponseDecoder.Exception from
                // decode() is not caught here and reaches the outer handler as FAILED; an
                // IOException from close() in the finally below also leads to FAILED.
                if (request.getDecoder() != null) {
                    InputStream inputInnermostStream = null;
                    try {
                        inputInnermostStream = connection.getInputStream();
                        // The decoder runs for any code whose body opens; getInputStream() throws
                        // IOException on 4xx/5xx, which lands in the catch below and leaves the
                        // result null.
                        result = request.getDecoder().decode(url, code, headerFields, inputInnermostStream);
                    } catch (IOException e) {
                        // exception caught when reading response body,
                        // but don't interrupt processing
                        result = null;
                    } finally {
                        if (inputInnermostStream != null) {
                            inputInnermostStream.close();
                        }
                    }
                }
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.i(HTTPTask.this, String.format(Locale.US, "Received response for request %h.", HTTPTask.this));
                }
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.d(HTTPTask.this, String.format(Locale.US, "Request %h response code: %d.", HTTPTask.this, code));
                    Logger.d(HTTPTask.this, String.format(Locale.US, "Request %h response header fields: %s.", HTTPTask.this, headerFields));
                }
            } else {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(HTTPTask.this, String.format(Locale.US, "Received invalid response code for request %h.", HTTPTask.this));
                }
            }

            // A cancel that arrives while the response is being read still wins: the finished
            // response is dropped and CANCELLED is sent instead.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (handler != null) {
                // The response object is built only when a handler will receive it.
                response = new HTTPResponse(code, headerFields, result);
                handler.obtainMessage(COMPLETED, Pair.create(HTTPTask.this, response)).sendToTarget();
            }
        } catch (InterruptedException e) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(HTTPTask.this, String.format(Locale.US, "Request %h cancelled.", HTTPTask.this));
            }
            if (handler != null) {
                handler.obtainMessage(CANCELLED, HTTPTask.this).sendToTarget();
            }
        } catch (MalformedURLException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(HTTPTask.this, String.format(Locale.US, "Request %h failed. Url %s is invalid.", HTTPTask.this, request.getUrl()), e);
            }
            if (handler != null) {
                handler.obtainMessage(FAILED, Pair.create(HTTPTask.this, e)).sendToTarget();
            }
        } catch (IOException e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(HTTPTask.this, String.format(Locale.US, "Request %h failed.", HTTPTask.this), e);
            }
            if (handler != null) {
                handler.obtainMessage(FAILED, Pair.create(HTTPTask.this, e)).sendToTarget();
            }
        } catch (HTTPRequest.ResponseDecoder.Exception e) {
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(HTTPTask.this, String.format(Locale.US, "Decoding response from request %h failed.", HTTPTask.this), e);
            }
            if (handler != null) {
                handler.obtainMessage(FAILED, Pair.create(HTTPTask.this, e)).sendToTarget();
            }
        } finally {
            // disconnect() releases the connection whether the request succeeded, failed or was
            // cancelled.
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (HTTPTask.this) {
                thread = null;
            }
            // Clears an interrupt that cancel() delivered after the last check, so the flag does
            // not stay set on the thread once the task is done.
            Thread.interrupted();
        }

    }

    /**
     * Synchronized with the writes of thread in run(), so it interrupts only while run() is in
     * progress; before the start or after the finish it does nothing.
     */
    public synchronized void cancel() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public HTTPRequest getRequest() {
        return request;
    }

    public Handler getHandler() {
        return handler;
    }

}
