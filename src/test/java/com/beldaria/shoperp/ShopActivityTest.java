package com.beldaria.shoperp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Test
    public void launch() {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        assertEquals(false, a.isFinishing());
    }
}
