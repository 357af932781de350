package com.alviro.example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of a WebView under Robolectric, which neither loads pages nor runs JavaScript.
 * A loaded page "finishes" as on a phone: a page that includes mraid.js gets it from the web
 * client and its script tells the bridge onMraidInjected(), then the client hears onPageFinished.
 * A script "mraidBridge.method(args);" that the SDK evaluates is run on the bridge object, as the
 * page's engine would, and so is the bridge call of a ready-state script, the page being complete;
 * every evaluated script is kept in {@link #scripts} for the page's side to read.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    private static final Pattern BRIDGE_CALL = Pattern.compile("^mraidBridge\\.(\\w+)\\((.*)\\);$", Pattern.DOTALL);
    private static final Pattern READY_CALL = Pattern.compile(".*?mraidBridge\\.(\\w+)\\(()\\);.*", Pattern.DOTALL);
    private static final Pattern ARGUMENT = Pattern.compile("\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?\\d+)\\s*(,|$)");

    /** Every script the SDK evaluated in any WebView, in order. */
    public static final List<String> scripts = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finishPage(baseUrl, data);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("javascript:")) {
            finishPage(url, fetch(url));
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        final Matcher call = script.contains("document.readyState == 'complete'")
                ? READY_CALL.matcher(script) : BRIDGE_CALL.matcher(script.trim());
        if (call.matches()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callBridge(call.group(1), parseArguments(call.group(2)));
                }
            });
        }
    }

    /** mraid.js and the page's end, as a phone would run them once the page is in. */
    private void finishPage(final String url, final String page) {
        main.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView) getJavascriptInterfaceOwner();
                if (page != null && page.contains("mraid.js")) {
                    WebResourceResponse mraid = getWebViewClient().shouldInterceptRequest(webView, url + "mraid.js");
                    if (mraid != null && read(mraid.getData()).contains("mraidBridge.onMraidInjected();")) {
                        callBridge("onMraidInjected");
                    }
                }
                getWebViewClient().onPageFinished(webView, url);
            }
        });
    }

    /** Calls a method of the page's mraidBridge object, as the creative's script would. */
    public void callBridge(String name, Object... args) {
        Object bridge = getJavascriptInterface("mraidBridge");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(bridge, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        throw new IllegalArgumentException("No bridge method " + name);
    }

    private Object getJavascriptInterfaceOwner() {
        return org.robolectric.util.ReflectionHelpers.getField(this, "realWebView");
    }

    private static Object[] parseArguments(String text) {
        List<Object> args = new ArrayList<>();
        Matcher m = ARGUMENT.matcher(text);
        while (!text.trim().isEmpty() && m.lookingAt()) {
            String token = m.group(1);
            if (m.group(2) != null) {
                args.add(m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
            } else if (token.equals("true") || token.equals("false")) {
                args.add(Boolean.valueOf(token));
            } else if (token.equals("null")) {
                args.add(null);
            } else {
                args.add(Integer.valueOf(token));
            }
            text = text.substring(m.end());
            m = ARGUMENT.matcher(text);
        }
        return args.toArray();
    }

    private static String fetch(String url) {
        try {
            return read(new URL(url).openStream());
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
