/*
 * Stand-in, not part of the app: the device's WebView engine. Under Robolectric a WebView loads
 * nothing and runs no script, so this shadow loads the page in HtmlUnit's headless browser:
 * file:///android_asset/ is read from the app's assets, the page's scripts run, objects handed to
 * addJavascriptInterface are reachable from them, console messages reach the WebChromeClient, and
 * the WebViewClient hears of the finished load or of the main-frame failure, as on a device.
 */
package com.beldaria.shoperp.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.htmlunit.FailingHttpStatusCodeException;
import org.htmlunit.History;
import org.htmlunit.Page;
import org.htmlunit.StorageHolder;
import org.htmlunit.WebClient;
import org.htmlunit.WebConsole;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.JavaScriptEngine;
import org.htmlunit.util.NameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHtmlWebView extends ShadowWebView {

    private static final String ASSETS = "/android_asset/";

    /** The device's storage outlives a WebView, so every page here shares one. */
    private static final StorageHolder STORAGE = new StorageHolder();

    @RealObject private WebView view;

    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebClient client;
    private HtmlPage page;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        client = new AssetClient();
        client.getOptions().setThrowExceptionOnScriptError(false);
        client.setJavaScriptEngine(new JavaScriptEngine(client) {
            @Override
            public void initialize(WebWindow window, Page p) {
                super.initialize(window, p);
                for (Map.Entry<String, Object> e : interfaces.entrySet()) {
                    expose(window.getScriptableObject(), e.getKey(), e.getValue());
                }
            }
        });
        client.getWebConsole().setLogger(new Console());
        try {
            page = client.getPage(url);
            // A device WebView loads in the background and calls onPageStarted before
            // onPageFinished. This stub loads the whole page inside loadUrl and never calls
            // onPageStarted.
            main.post(() -> getWebViewClient().onPageFinished(view, url));
        } catch (FailingHttpStatusCodeException e) {
            failed(url, e.getStatusCode(), e.getStatusMessage());
        } catch (IOException | RuntimeException e) {
            failed(url, -1, String.valueOf(e));
        }
    }

    private void failed(String url, int code, String description) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
        main.post(() -> getWebViewClient().onReceivedError(view, request, error));
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    /** Puts each @JavascriptInterface method of the object on the page's window under name. */
    private static void expose(Scriptable window, String name, Object object) {
        NativeObject js = new NativeObject();
        for (Method m : object.getClass().getMethods()) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            js.put(m.getName(), js, new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    Object[] a = new Object[m.getParameterCount()];
                    // Every argument reaches the Java method as a string, whatever the parameter
                    // type, and missing ones stay null. A device WebView converts arguments by
                    // parameter type.
                    for (int i = 0; i < a.length && i < args.length; i++) a[i] = Context.toString(args[i]);
                    try {
                        return Context.javaToJS(m.invoke(object, a), scope);
                    } catch (ReflectiveOperationException e) {
                        throw Context.throwAsScriptRuntimeEx(e);
                    }
                }
            });
        }
        ScriptableObject.putProperty(window, name, js);
    }

    /** Runs the script in the page and answers with its result as JSON text, later, as a device does. */
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Object r = page == null ? null : page.executeJavaScript(script).getJavaScriptResult();
        String json = r instanceof CharSequence ? JSONObject.quote(r.toString()).replace("\\/", "/")
            : r == null || r instanceof Undefined ? "null" : Context.toString(r);
        if (callback != null) main.post(() -> callback.onReceiveValue(json));
    }

    @Implementation
    protected boolean canGoBack() {
        return page != null && page.getEnclosingWindow().getHistory().getIndex() > 0;
    }

    @Implementation
    protected void goBack() {
        if (!canGoBack()) return;
        History history = page.getEnclosingWindow().getHistory();
        try {
            history.back();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        if (client != null) client.close();
    }

    /** Answers file:///android_asset/ from the app's assets; a missing file is a 404. */
    private static class AssetClient extends WebClient {
        @Override
        public StorageHolder getStorageHolder() {
            return STORAGE;
        }

        @Override
        public WebResponse loadWebResponse(WebRequest request) throws IOException {
            String url = request.getUrl().getPath();
            if (!"file".equals(request.getUrl().getProtocol()) || !url.startsWith(ASSETS)) {
                return super.loadWebResponse(request);
            }
            String path = url.substring(ASSETS.length());
            String type = URLConnection.guessContentTypeFromName(path);
            List<NameValuePair> headers = Collections.singletonList(new NameValuePair("Content-Type",
                type == null ? "application/octet-stream" : type + "; charset=utf-8"));
            WebResponseData data;
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
                data = new WebResponseData(in.readAllBytes(), 200, "OK", headers);
            } catch (IOException e) {
                data = new WebResponseData(new byte[0], 404, "Not Found", headers);
            }
            return new WebResponse(data, request, 0);
        }
    }

    /** Hands the page's console output to the activity's WebChromeClient. */
    private class Console implements WebConsole.Logger {
        private void send(Object message, ConsoleMessage.MessageLevel level) {
            WebChromeClient chrome = getWebChromeClient();
            String url = page == null ? null : page.getUrl().toString();
            // The line number is always 0 here, while a device reports the script's line.
            if (chrome != null) chrome.onConsoleMessage(new ConsoleMessage(String.valueOf(message), url, 0, level));
        }

        public boolean isTraceEnabled() { return true; }
        public void trace(Object m) { send(m, ConsoleMessage.MessageLevel.TIP); }
        public boolean isDebugEnabled() { return true; }
        public void debug(Object m) { send(m, ConsoleMessage.MessageLevel.DEBUG); }
        public boolean isInfoEnabled() { return true; }
        public void info(Object m) { send(m, ConsoleMessage.MessageLevel.LOG); }
        public boolean isWarnEnabled() { return true; }
        public void warn(Object m) { send(m, ConsoleMessage.MessageLevel.WARNING); }
        public boolean isErrorEnabled() { return true; }
        public void error(Object m) { send(m, ConsoleMessage.MessageLevel.ERROR); }
    }
}
