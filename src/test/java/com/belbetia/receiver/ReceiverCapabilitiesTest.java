/*
 * Checks ReceiverCapabilities against fixed numbers. allowed bounds width, height and frame rate
 * for each quality setting. modes and supports report what the booted device's decoders can play.
 */
package com.belbetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverCapabilitiesTest {
    /**
     * Builds settings whose only change from the defaults is the quality field.
     */
    private static ReceiverSettings quality(int quality) {
        ReceiverSettings settings = new ReceiverSettings(); settings.quality = quality; return settings;
    }

    @Test public void eachQualityHasItsLimits() {
        // Quality 0 takes 1920 × 1080 at up to 60 fps, but 61 fps or two more pixels of width is
        // refused.
        assertTrue(ReceiverCapabilities.allowed(quality(0), 1920, 1080, 60));
        assertFalse(ReceiverCapabilities.allowed(quality(0), 1920, 1080, 61));
        assertFalse(ReceiverCapabilities.allowed(quality(0), 1922, 1080, 30));
        assertTrue(ReceiverCapabilities.allowed(quality(1), 1920, 1080, 30));
        assertFalse(ReceiverCapabilities.allowed(quality(1), 1920, 1080, 50));
        assertTrue(ReceiverCapabilities.allowed(quality(2), 1280, 720, 30));
        assertFalse(ReceiverCapabilities.allowed(quality(2), 1282, 720, 30));
        // Values below the range fail too: 1279 wide, 14 × 14 and 0 fps are all refused at quality
        // 0.
        assertFalse(ReceiverCapabilities.allowed(quality(0), 1279, 720, 30));
        assertFalse(ReceiverCapabilities.allowed(quality(0), 14, 14, 30));
        assertFalse(ReceiverCapabilities.allowed(quality(0), 1280, 720, 0));
    }

    @Test public void modesListTheDevicesDecoders() throws Exception {
        Device.boot();
        // Device.boot declares only H.264 and HEVC decoders, so vp9 below is unsupported and
        // quality 2 lists just two modes, HEVC first.
        assertEquals(12, ReceiverCapabilities.modes(quality(0)).length());
        assertEquals(4, ReceiverCapabilities.modes(quality(1)).length());
        assertEquals("[{\"codec\":\"hevc\",\"width\":1280,\"height\":720,\"fps\":30},"
            + "{\"codec\":\"h264\",\"width\":1280,\"height\":720,\"fps\":30}]",
            ReceiverCapabilities.modes(quality(2)).toString());
        assertFalse(ReceiverCapabilities.supports(quality(0), "vp9", 1280, 720, 30));
    }
}
