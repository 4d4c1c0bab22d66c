/*
 * Checks both WX callback activities under Robolectric: each must be declared exported in the
 * app's manifest, so another app may start it, and each must already be finishing after a plain
 * launch with no callback data.
 */
package com.ixledor.benben.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatCanCallBackBothScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> screen : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            assertTrue(context.getPackageManager().getActivityInfo(new ComponentName(context, screen), 0).exported);
            // setup runs create, start, resume and visible in turn, so isFinishing being true
            // means the screen called finish within those steps.
            assertTrue(Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
    }
}
