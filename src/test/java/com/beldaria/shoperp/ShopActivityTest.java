package com.beldaria.shoperp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
