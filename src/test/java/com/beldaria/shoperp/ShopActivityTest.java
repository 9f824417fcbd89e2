package com.beldaria.shoperp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Test
    public void launchAcceptsBundledPage() {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, root.getChildCount());
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
        WebView web = (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        String[] today = new String[1];
        web.evaluateJavascript("document.getElementById('today').textContent", v -> today[0] = v);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(today[0], today[0].contains("عملية بيع"));
    }

    private static String js(WebView web, String script) {
        String[] out = new String[1];
        web.evaluateJavascript(script, v -> out[0] = v);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @Test
    public void pageSwitchesSectionsKeepsEntriesAndBackWalksHistory() {
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = web(c.get());
        js(web, "document.querySelectorAll('#nav button')[1].click()");
        assertEquals("\"\"", js(web, "document.getElementById('sale').style.display"));
        js(web, "document.getElementById('amount').value='';document.querySelector('form button').click()");
        assertEquals("\"[]\"", js(web, "localStorage.getItem('shop.sales')||'[]'"));
        js(web, "document.getElementById('item').value='شاي';document.getElementById('amount').value='25';"
            + "document.querySelector('form button').click()");
        web.goBack();
        assertEquals("\"none\"", js(web, "document.getElementById('sale').style.display"));
        c.pause().stop().destroy();
        WebView again = web(Robolectric.buildActivity(ShopActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js(again, "document.getElementById('sales').textContent").contains("شاي: 25"));
    }

    private static WebView web(ShopActivity a) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    @Test
    public void blankPageShowsOneErrorWithBridgeMessage() {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = web(a);
        js(web, "ShopNative.log('hello');document.body.innerHTML=''");
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(web).getWebViewClient().onReceivedError(web, -6, "x", "file:///android_asset/index.html");
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("الشاشة فاضية") && shown.contains("nav=0") && shown.contains("console: hello"));
        assertTrue(shown, !shown.contains("تعذر تحميل شاشة البرنامج"));
    }

    @Test
    public void lifecycleReachesWebView() {
        ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class).setup();
        WebView web = web(c.get());
        c.pause().resume().pause().stop().destroy();
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
