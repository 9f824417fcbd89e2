/*
 * Drives ShopActivity under Robolectric and checks what a user would see. Each test starts the
 * activity and runs the main looper until the page load and the activity's follow-up probe finish.
 * It then reads views by position and the page through evaluateJavascript. The helpers assume the
 * content root holds a banner at index 0 and a container with the WebView at index 1, plus an
 * error screen at index 2 once an error is reported. Errors are triggered by calling WebViewClient
 * callbacks directly, by changing the page and re-running onPageFinished, or by feeding the
 * private handleProbe a crafted result.
 */
package com.beldaria.shoperp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /**
     * The page URL that the error tests pass as the failing URL and expect back in the shown
     * details.
     */
    private static final String PAGE = "file:///android_asset/index.html";

    @Test
    public void launchAcceptsBundledPage() {
        ShopActivity a = start();
        ViewGroup root = root(a);
        // Two children means no error screen was added, and the banner stays hidden while nothing
        // fails.
        assertEquals(2, root.getChildCount());
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
        // This text is written by the page's own script, so finding it shows the bundled page
        // loaded and ran.
        assertTrue(js(web(a), "document.getElementById('today').textContent").contains("عملية بيع"));
    }

    @Test
    public void pageSwitchesSectionsKeepsEntriesAndBackWalksHistory() {
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class).setup();
        idle();
        WebView web = web(c.get());
        // The second nav button opens the sale section; an empty inline display means that section
        // is visible.
        js(web, "document.querySelectorAll('#nav button')[1].click()");
        assertEquals("\"\"", js(web, "document.getElementById('sale').style.display"));
        // An empty amount must be rejected; the '||' fallback makes an absent key and an empty
        // list both read as "[]".
        js(web, "document.getElementById('amount').value='';document.querySelector('form button').click()");
        assertEquals("\"[]\"", js(web, "localStorage.getItem('shop.sales')||'[]'"));
        js(web, "document.getElementById('item').value='شاي';document.getElementById('amount').value='25';"
            + "document.querySelector('form button').click()");
        // Back first walks the page's own history, so the activity stays open and the sale section
        // is hidden again.
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        assertEquals("\"none\"", js(web, "document.getElementById('sale').style.display"));
        c.pause().stop().destroy();
        // A fresh activity reads the sale back, so the saved entry must outlive the destroyed
        // WebView.
        assertTrue(js(web(start()), "document.getElementById('sales').textContent").contains("شاي: 25"));
    }

    @Test
    public void failingStorageShowsBannerAndKeepsPage() {
        ShopActivity a = start();
        WebView web = web(a);
        // Every later setItem throws, as on full storage; the trailing 0 gives the script a plain
        // value to return.
        js(web, "Storage.prototype.setItem=function(){throw new Error('full')};0");
        reprobe(web);
        assertEquals(View.VISIBLE, root(a).getChildAt(0).getVisibility());
        // The storage failure keeps the same WebView in place and adds no details text.
        assertEquals(web, web(a));
        assertFalse(shown(a).contains("تفاصيل"));
    }

    @Test
    public void blankPageShowsOneErrorWithBridgeMessage() {
        ShopActivity a = start();
        WebView web = web(a);
        // A message logged through the ShopNative bridge before the body is emptied must appear in
        // the details.
        js(web, "ShopNative.log('hello');document.body.innerHTML=''");
        reprobe(web);
        // A later load error must not replace the blank-page message with the load-failure one.
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "x", PAGE);
        String shown = shown(a);
        assertTrue(shown, shown.contains("الشاشة فاضية") && shown.contains("nav=0") && shown.contains("console: hello"));
        assertFalse(shown, shown.contains("تعذر تحميل شاشة البرنامج"));
    }

    @Test
    public void probeFailuresShowTheirErrors() throws Exception {
        // With the element renamed, the probe counts today as 0 while the body still has content.
        String shown = shownAfterProbe("document.getElementById('today').id='gone'");
        assertTrue(shown, shown.contains("البرنامج فتح لكن الأوامر ما اشتغلتش") && shown.contains("today=0 body="));
        // A null probe result gets its own message plus a detail saying the value was empty.
        shown = probeResult(null);
        assertTrue(shown, shown.contains("الشاشة ما رجعتش أي نتيجة") && shown.contains("الفحص رجع قيمة فاضية"));
    }

    @Test
    public void probeParsingReadsFatalTextMissingFieldsAndBodyThreshold() throws Exception {
        // Because querySelectorAll throws, every count is -1 and the error text follows. The
        // semicolon and newline in that text are shown as ", " and do not act as a field
        // separator.
        String shown = shownAfterProbe("document.querySelectorAll=function(){throw new Error('say \"hi\";\\nnow')};0");
        assertTrue(shown, shown.contains("الشاشة فاضية") && shown.contains("nav=-1 today=-1 body=-1 ls=-1 fatal=say \"hi\", now"));
        // A missing field reads as 0, so a result without today is treated like a page whose
        // commands did not run.
        shown = probeResult("nav=2;body=99;ls=1");
        assertTrue(shown, shown.contains("البرنامج فتح لكن الأوامر ما اشتغلتش") && shown.contains("today=0"));
        // The result may arrive JSON-quoted, as evaluateJavascript returns strings. Even with nav
        // and today present, a body count of 39 is judged blank.
        shown = probeResult("\"nav=2;today=5;body=39;ls=1\"");
        assertTrue(shown, shown.contains("الشاشة فاضية") && shown.contains("body=39 "));
    }

    @Test
    public void mainFrameLoadErrorShowsErrorAndBackFinishes() {
        ShopActivity a = start();
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A sub-resource failure must be ignored without touching its null error.
        client.onReceivedError(web, request(false), null);
        assertFalse(shown(a).contains("تفاصيل"));
        client.onReceivedError(web, request(true), new WebResourceError() {
            @Override public int getErrorCode() { return -1; }
            @Override public CharSequence getDescription() { return "net::ERR_FAILED"; }
        });
        String shown = shown(a);
        assertTrue(shown, shown.contains("تعذر تحميل شاشة البرنامج") && shown.contains("الملف: " + PAGE)
            && shown.contains("الكود: -1 net::ERR_FAILED"));
        // On the error screen, back finishes the activity instead of walking page history.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(shadows = ShadowWebView.class)
    public void watchdogShowsErrorWhenPageNeverFinishes() {
        ShopActivity a = start();
        // The plain Robolectric shadow never reports onPageFinished, so only the activity's timer
        // can end the wait. Advancing 15 seconds must pass it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shown(a).contains("الصفحة ما فتحتش في الوقت المتوقع"));
    }

    /**
     * Makes the activity's WebView setup fail as if no engine were available; the exception
     * message must reach the error screen.
     */
    @Implements(WebView.class)
    public static class BrokenWebView extends ShadowWebView {
        @Implementation
        protected WebSettings getSettings() {
            throw new IllegalStateException("no engine");
        }
    }

    @Test
    @Config(shadows = BrokenWebView.class)
    public void engineFailureShowsError() {
        String shown = shown(start());
        assertTrue(shown, shown.contains("تعذر تشغيل محرك العرض على الجهاز") && shown.contains("no engine"));
    }

    @Test
    public void retryRebuildsShellForAFreshAttempt() {
        ShopActivity a = start();
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "x", PAGE);
        ((ViewGroup) ((ViewGroup) root(a).getChildAt(2)).getChildAt(0)).getChildAt(3).performClick();
        idle();
        assertEquals(2, root(a).getChildCount());
        assertTrue(js(web(a), "document.getElementById('today').textContent").contains("عملية بيع"));
        // A retry starts a fresh attempt, so a new error is shown again.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "x", PAGE);
        assertTrue(shown(a).contains("تعذر تحميل شاشة البرنامج"));
    }

    @Test
    @Config(shadows = ShadowWebView.class)
    public void lifecycleReachesWebViewAndDestroyDropsWatchdog() {
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class).setup();
        WebView web = web(c.get());
        c.pause().resume().pause().stop().destroy();
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
        // After destroy the load timer must not fire, which shows the watchdog was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(shown(c.get()).contains("تفاصيل"));
    }

    private static ShopActivity start() {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String js(WebView web, String script) {
        // A one-slot array lets the lambda store the result; it stays null if the callback never
        // runs.
        String[] out = new String[1];
        web.evaluateJavascript(script, v -> out[0] = v);
        idle();
        return out[0];
    }

    private static void reprobe(WebView web) {
        // Calls onPageFinished by hand so the activity re-runs its probe against the page as the
        // test changed it.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        idle();
    }

    private static String shownAfterProbe(String script) {
        ShopActivity a = start();
        js(web(a), script);
        reprobe(web(a));
        return shown(a);
    }

    private static String probeResult(String result) throws Exception {
        ShopActivity a = start();
        // Reflection lets a test feed the private handleProbe any result, including null.
        Method handleProbe = ShopActivity.class.getDeclaredMethod("handleProbe", String.class);
        handleProbe.setAccessible(true);
        handleProbe.invoke(a, result);
        return shown(a);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PAGE); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static ViewGroup root(ShopActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(ShopActivity a) {
        return (WebView) ((ViewGroup) root(a).getChildAt(1)).getChildAt(0);
    }

    private static String shown(ShopActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static String texts(View v) {
        // Texts are joined from every TextView, hidden or not, so a match shows the text exists,
        // not that it is visible.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
