/*
 * Shows a bundled HTML page in a WebView and checks that it actually came up, falling back to a
 * native error screen with a retry button. onCreate builds a banner-plus-holder layout, then
 * startWeb configures and loads the WebView and arms a 15-second watchdog. When the page finishes,
 * probe runs a script whose semicolon-separated counts handleProbe parses with field, then either
 * accepts the page or calls showError. The flags pageOk and failed are shared between these paths
 * and the watchdog: showError acts only once per attempt, and the watchdog stays silent once
 * either flag is set. Retry clears root and repeats buildShell then startWeb in that order, since
 * startWeb needs banner and webHolder.
 */
package com.beldaria.shoperp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ShopActivity extends Activity {

    private static final String TAG = "SampleShopERP";

    private static final String PAGE_URL = "file:///android_asset/index.html";

    /** مهلة قصوى (١٥ ثانية): لو الصفحة متفتحتش خلالها نعرض شاشة خطأ واضحة
     *  بدل ما نفضل مفتوحين ع شاشة فاضية. */
    private static final int WATCHDOG_MS = 15000;

    /** سكريبت الفحص: يرجّع عدد أزرار التنقل وطول نص اليوم وطول نص الصفحة وحالة التخزين. */
    private static final String PROBE_JS =
        "(function(){try{"
        + "var r='nav='+document.querySelectorAll('#nav button').length;"
        + "var t=document.getElementById('today');"
        + "r+=';today='+((t&&(t.innerText||t.textContent))?String(t.innerText||t.textContent).trim().length:0);"
        + "r+=';body='+((document.body&&document.body.innerText)?document.body.innerText.length:0);"
        + "var ls=0;try{localStorage.setItem('__p','1');ls=(localStorage.getItem('__p')==='1')?1:0;localStorage.removeItem('__p');}catch(e){ls=0;r+=';lserr='+String(e&&e.message||e).replace(/[;]/g,',');}"
        + "r+=';ls='+ls;return r;"
        + "}catch(e){return 'nav=-1;today=-1;body=-1;ls=-1;fatal='+String(e&&e.message||e).replace(/[;]/g,',');}"
        + "})()";

    /**
     * Top-level vertical container; retry empties it and buildShell re-adds the banner and the web
     * holder.
     */
    private LinearLayout root;
    private TextView banner;
    private FrameLayout webHolder;
    private WebView web;
    /**
     * Bound to the main looper so the watchdog runnable runs on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set only by handleProbe after a passing probe; together with failed it tells the watchdog
     * whether to stay quiet.
     */
    private boolean pageOk = false;
    /**
     * Latches the first error of an attempt so a later one, such as the watchdog after a load
     * error, doesn't stack a second error screen; only startWeb clears it.
     */
    private boolean failed = false;
    /**
     * Latest console or bridge message, appended to error details; kept non-null because the
     * watchdog and handleProbe call isEmpty on it.
     */
    private volatile String lastConsole = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildShell must run first because startWeb writes to banner and webHolder.
        buildShell();
        startWeb();
    }

    /** يبني الهيكل الأساسي: شريط تحذيري + مكان ثابت للويب فيو. */
    private void buildShell() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);

        banner = new TextView(this);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.parseColor("#B42318"));
        banner.setPadding(dp(12), dp(10), dp(12), dp(10));
        banner.setTextSize(14);
        banner.setVisibility(View.GONE);
        root.addView(banner, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        webHolder = new FrameLayout(this);
        root.addView(webHolder, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWeb() {
        // Reset per attempt so a previous failure neither suppresses this attempt's error screen
        // nor marks it as already loaded.
        failed = false;
        pageOk = false;
        lastConsole = "";
        // Drops the previous attempt's watchdog so it can't cut this attempt short.
        handler.removeCallbacksAndMessages(null);
        banner.setVisibility(View.GONE);
        webHolder.removeAllViews();

        // Destroys a WebView left over from an earlier attempt before a new one is made.
        if (web != null) {
            try { web.destroy(); } catch (Throwable t) { /* ignore */ }
            web = null;
        }

        try {
            web = new WebView(this);

            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setAllowFileAccess(true);
            s.setAllowContentAccess(true);
            s.setAllowFileAccessFromFileURLs(true);
            s.setAllowUniversalAccessFromFileURLs(true);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setSupportMultipleWindows(false);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(false);
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            // ثبّت حجم الخط بغض النظر عن إعداد حجم الخط في الجهاز
            s.setTextZoom(100);
            s.setDefaultTextEncodingName("utf-8");
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setSafeBrowsingEnabled(false);

            web.setBackgroundColor(Color.WHITE);
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            web.setVerticalScrollBarEnabled(true);

            // Page scripts reach Bridge as window.ShopNative.
            web.addJavascriptInterface(new Bridge(), "ShopNative");

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Every finished page load, including navigations inside the page, runs a new
                    // probe.
                    probe();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                    // Only main-frame failures count; a missing image or other sub-resource is
                    // ignored here.
                    if (req != null && req.isForMainFrame()) {
                        String code = err == null ? "?" : (err.getErrorCode() + " " + err.getDescription());
                        showError("تعذر تحميل شاشة البرنامج",
                            "الملف: " + (req.getUrl() == null ? PAGE_URL : req.getUrl().toString())
                                + "\nالكود: " + code);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showError("تعذر تحميل شاشة البرنامج",
                        "الملف: " + failingUrl + "\nالكود: " + errorCode + " " + description);
                }
            });

            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage msg) {
                    if (msg != null && msg.message() != null) {
                        lastConsole = msg.message();
                        Log.i(TAG, "console: " + msg.message());
                    }
                    // true: الرسالة اتسجلت هنا بالفعل
                    return true;
                }
            });

            webHolder.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            web.loadUrl(PAGE_URL);

            // مؤقت حراسة: بعد ١٥ ثانية لو الصفحة لسه ما حملتش/اشتغلتش → نعرض شاشة الخطأ (بدلاً من الانتظار الأبدي)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires only if neither a passing probe nor an earlier error happened within
                    // WATCHDOG_MS, for example when the load never finishes.
                    if (!pageOk && !failed) {
                        showError("الصفحة ما فتحتش في الوقت المتوقع",
                            "المسار: " + PAGE_URL + "\nمضت " + (WATCHDOG_MS / 1000) + " ثانية بدون استجابة كاملة."
                                + (lastConsole.isEmpty() ? "" : "\nآخر رسالة: " + lastConsole));
                    }
                }
            }, WATCHDOG_MS);

        } catch (Throwable ex) {
            // Any throw while creating or configuring the WebView ends here; the watchdog is then
            // never armed because postDelayed comes after loadUrl inside the try.
            Log.e(TAG, "startWeb failed", ex);
            showError("تعذر تشغيل محرك العرض على الجهاز", String.valueOf(ex));
        }
    }

    /**
     * بعد ما تخلص الصفحة، نفحص إن فيها فعلاً عناصر واجهة (أزرار التنقل +
     * نص اليوم) وإن التخزين على الجهاز شغال.
     */
    private void probe() {
        // Without a WebView there is nothing to probe.
        if (web == null) return;
        try {
            web.evaluateJavascript(PROBE_JS, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    // evaluateJavascript delivers its callback on the UI thread, so handleProbe
                    // can update views directly.
                    handleProbe(result);
                }
            });
        } catch (Throwable ex) {
            showError("تعذر فحص الشاشة", String.valueOf(ex));
        }
    }

    /** يحلّل نتيجة JSON السلسلة اللي رجعت من evaluateJavascript. */
    private void handleProbe(String result) {
        if (result == null) {
            showError("الشاشة ما رجعتش أي نتيجة", "الفحص رجع قيمة فاضية.");
            return;
        }
        String r = result.trim();
        // ممكن يرجع واقف بين علامتي اقتباس كـ JSON string
        if (r.length() >= 2 && r.startsWith("\"") && r.endsWith("\"")) {
            r = r.substring(1, r.length() - 1);
        }
        // Undoes escaped quotes and turns escaped newlines into spaces so error text after fatal=
        // stays on one line.
        r = r.replace("\\\"", "\"").replace("\\n", " ");
        int nav = field(r, "nav");
        int today = field(r, "today");
        int body = field(r, "body");
        int ls = field(r, "ls");
        // Any fatal= text is kept whole to the end of the string, since that part is not numeric.
        String diag = "nav=" + nav + " today=" + today + " body=" + body + " ls=" + ls
            + (r.contains("fatal=") ? " " + r.substring(r.indexOf("fatal=")) : "")
            + (lastConsole.isEmpty() ? "" : " | console: " + lastConsole);

        // Worked case: nav=5, today=10, body=300, ls=0 passes, shows the storage banner and sets
        // pageOk; nav=0 or body=39 falls to the blank-screen error, as does the all -1 result of a
        // script crash.
        if (body >= 40 && nav >= 1) {
            if (today < 1) {
                // الصفحة ظاهرة بس نص اليوم فاضي → السكريبت وقف قبل ما يجهّز البيانات
                showError("البرنامج فتح لكن الأوامر ما اشتغلتش",
                    "شكل الصفحة ظاهر لكن الجافاسكريبت وقف قبل ما يجهّز البيانات.\n" + diag);
                return;
            }
            // التخزين مطلوب لحفظ البيانات على الجهاز — لو مش شغال نعلّم
            // للمستخدم بوضوح.
            if (ls < 1) {
                banner.setText("تحذير: التخزين على الجهاز مش شغال، أي بيانات هتدخلها مش هتتحفظ. متسجلش بيانات مهمة قبل ما تحل المشكلة.");
                banner.setVisibility(View.VISIBLE);
            } else {
                banner.setVisibility(View.GONE);
            }
            pageOk = true;
        } else {
            showError("الشاشة فاضية",
                "الصفحة اتحملت لكن مفيش محتوى ظاهر.\n" + diag);
        }
    }

    /** يطلع رقم حقل بالاسم من السلسلة المرجعة (مثلاً nav=5). */
    private static int field(String s, String name) {
        // Example: for s = nav=5;today=10 and name today, i=6 and start=12; the loop runs to the
        // string end, so end=14 and the result is 10.
        String tag = name + "=";
        int i = s.indexOf(tag);
        // A missing field reads as 0, which fails every threshold in handleProbe.
        if (i < 0) return 0;
        int start = i + tag.length();
        int end = start;
        // Digits and '-' are consumed so the -1 from the script's fatal branch parses as -1.
        while (end < s.length() && Character.isDigit(s.charAt(end)) || (end < s.length() && s.charAt(end) == '-')) {
            end++;
        }
        // An empty span, as with a name followed directly by ';', makes parseInt throw and yields
        // 0.
        try { return Integer.parseInt(s.substring(start, end)); } catch (Throwable t) { return 0; }
    }

    /** يعرض شاشة خطأ واضحة بدل شاشة فاضية. */
    private void showError(String title, String details) {
        if (failed) return;
        failed = true;
        pageOk = false;
        try {
            if (web != null) {
                // Stops the load and detaches the WebView without destroying it; startWeb destroys
                // it on retry, and onDestroy destroys it at the end.
                web.stopLoading();
                webHolder.removeAllViews();
            }
        } catch (Throwable t) { /* ignore */ }

        banner.setVisibility(View.GONE);
        webHolder.setVisibility(View.GONE);

        LinearLayout err = new LinearLayout(this);
        err.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left so the Arabic text and the button line up from the right edge.
        err.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        err.setBackgroundColor(Color.WHITE);
        err.setPadding(dp(20), dp(28), dp(20), dp(24));

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.parseColor("#B42318"));
        titleView.setGravity(Gravity.START);
        err.addView(titleView);

        TextView hintView = new TextView(this);
        hintView.setText("التطبيق مش قادر يعرض شاشة المحل. جرّب زر «إعادة المحاولة» تحت."
            + "\nلو المشكلة استمرت، صوّر الشاشة دي وابعتها.");
        hintView.setTextSize(15);
        hintView.setTextColor(Color.parseColor("#1C2B33"));
        hintView.setPadding(0, dp(12), 0, dp(12));
        err.addView(hintView);

        TextView detailsView = new TextView(this);
        detailsView.setText("تفاصيل للمساعدة:\n" + details);
        detailsView.setTextSize(12);
        detailsView.setTextColor(Color.parseColor("#52636C"));
        detailsView.setBackgroundColor(Color.parseColor("#F3F6F8"));
        detailsView.setPadding(dp(10), dp(10), dp(10), dp(10));
        err.addView(detailsView);

        Button retry = new Button(this);
        retry.setText("إعادة المحاولة");
        retry.setTextSize(16);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry rebuilds the whole layout rather than reusing views, because showError has
                // added a ScrollView to root.
                root.removeAllViews();
                buildShell();
                startWeb();
            }
        });
        LinearLayout.LayoutParams bp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(18);
        err.addView(retry, bp);

        // With weight 1 the ScrollView fills the space the web holder had and lets long details
        // scroll.
        ScrollView sv = new ScrollView(this);
        sv.addView(err);
        root.addView(sv, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Log.e(TAG, "ERROR: " + title + " :: " + details);
    }

    /**
     * Converts density-independent pixels to pixels, e.g. dp(12) on a 2.5 density screen gives 30.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    @Override
    public void onBackPressed() {
        // Walks the page's own history first; once the error screen is up, the back key goes
        // straight to the activity.
        if (web != null && !failed) {
            try {
                if (web.canGoBack()) { web.goBack(); return; }
            } catch (Throwable t) { /* ignore */ }
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the WebView suspend and restart its own processing
        // along with the activity.
        if (web != null) { try { web.onPause(); } catch (Throwable t) { } }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { try { web.onResume(); } catch (Throwable t) { } }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending watchdog so it can't call showError on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (web != null) {
            try {
                // Detaching first keeps the WebView out of the view tree while it is torn down.
                webHolder.removeAllViews();
                web.destroy();
            } catch (Throwable t) { /* ignore */ }
            web = null;
        }
        super.onDestroy();
    }

    /** جسر بسيط للجافاسكريبت: يحفظ آخر رسالة من الصفحة. */
    public class Bridge {
        /**
         * Exposed to page scripts as ShopNative.log; it overwrites lastConsole just like console
         * messages do, so error details show whichever message came last.
         */
        @JavascriptInterface
        public void log(String message) {
            lastConsole = (message == null ? "" : message);
        }
    }
}
