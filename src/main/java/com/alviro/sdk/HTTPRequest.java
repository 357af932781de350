package com.alviro.sdk;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request as HTTPTask runs it. Url, headers, body and decoder may be null; requests keep
 * identity equality, since they are used as map keys.
 */
class HTTPRequest {

    enum Method {
        GET,
        POST
    }

    /**
     * Turns a response body into the result handed back with the response; runs on the task's
     * thread.
     */
    interface ResponseDecoder {

        Object decode(URL url, int responseCode, Map<String, List<String>> headerFields, InputStream in) throws ResponseDecoder.Exception;

        class Exception extends java.lang.Exception {

            public Exception(String message) {
                super(message);
            }

            public Exception(String message, Throwable cause) {
                super(message, cause);
            }
        }
    }

    private Method method;
    private String url;
    private Map<String, String> headers;
    private String body;
    private ResponseDecoder decoder;
    private int timeout;

    public HTTPRequest(Method method, String url, Map<String, String> headers, String body, ResponseDecoder decoder, int timeout) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.decoder = decoder;
        this.timeout = timeout;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public ResponseDecoder getDecoder() {
        return decoder;
    }

    public int getTimeout() {
        return timeout;
    }
}
