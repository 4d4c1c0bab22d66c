package com.selravel.office.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.selravel.office.UniAppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checks that openFile with a videoUrl first shows a progress dialog titled by initTitle. After
 * looper passes it starts the SDK's video play action, carrying the URL and a screen mode in an
 * extraData bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class X5VideoLauncherTest {
    @Test
    public void playsTheVideoOnceX5IsReady() throws Exception {
        UniAppHost uniApp = new UniAppHost();
        uniApp.module.openFile(JSON.parseObject("{videoUrl: 'http://localhost/clip.mp4', initTitle: '视频准备'}"), null);
        // The dialog exists as soon as openFile returns, before any looper pass.
        assertEquals("视频准备", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());
        // The play intent is started only on a later looper pass, so this polls with peek, which
        // leaves it in place.
        assertTrue(UniAppHost.idleUntil(() -> shadowOf(uniApp.host).peekNextStartedActivity() != null, 20000));
        // This call takes the start off the list.
        Intent intent = shadowOf(uniApp.host).getNextStartedActivity();
        assertEquals("com.tencent.smtt.tbs.video.PLAY", intent.getAction());
        Bundle extraData = intent.getBundleExtra("extraData");
        assertEquals("http://localhost/clip.mp4", extraData.getString("videoUrl"));
        assertEquals(102, extraData.getInt("screenMode"));
    }
}
