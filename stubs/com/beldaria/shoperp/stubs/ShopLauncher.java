/*
 * Stand-in, not part of the app: the device's launcher. The README's start command runs it through
 * Robolectric; it opens the real ShopActivity, lets the page and its probe run, and prints what the
 * user sees: the red banner if it shows, then the error screen's texts or the page's visible text.
 */
package com.beldaria.shoperp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.beldaria.shoperp.ShopActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopLauncher {

    @Test
    public void start() {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            ((WebView) v).evaluateJavascript("document.body.innerText",
                text -> System.out.println("[page] " + text.replace("\\n", "\n")));
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
        }
    }
}
