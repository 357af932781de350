package com.alviro.sdk;

import java.util.List;
import java.util.Map;

/**
 * Status code and decoded result of one completed HTTPRequest.
 */
class HTTPResponse {

    private int code;
    private Object result;

    public HTTPResponse(int code, Map<String, List<String>> headerFields, Object result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public Object getResult() {
        return result;
    }
}
