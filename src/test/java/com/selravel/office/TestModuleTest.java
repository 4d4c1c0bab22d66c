package com.selravel.office;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks that getX5CoreInfo returns the SDK state as one JSON object; the expected values show no
 * core loaded under Robolectric, with every flag false and core version 0.
 */
@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    @Test
    public void getX5CoreInfoReportsTheSdkState() {
        assertEquals(JSON.parseObject("{isCoreInited: false, canLoadX5: false, canLoadX5FirstTimeThirdApp: false,"
                + " sdkVersion: 44181, coreVersion: 0, canLoadVideo: false}"), new UniAppHost().module.getX5CoreInfo());
    }
}
