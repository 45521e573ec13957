/*
 * Feeds Wire.read single frames that Sender.write builds in memory, with any type, pts and
 * payload. It checks which frames the payload check refuses with "Invalid frame payload" and which
 * come back intact.
 */
package com.belbetia.receiver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wire.read's payload check, NativeReceiver.validate in the native library. */
@RunWith(RobolectricTestRunner.class)
public class WireTest {
    private static Wire.Frame read(int type, long pts, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Sender.write(new DataOutputStream(bytes), type, pts, data);
        return Wire.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static void rejected(int type, long pts, byte[] data) {
        assertEquals("Invalid frame payload", assertThrows(IOException.class, () -> read(type, pts, data)).getMessage());
    }

    @Test public void badFramesAreRejected() {
        // JSON frames need one well-formed object. An array, an unclosed object, type 2 with pts
        // 5, and 0xC3 without a UTF-8 continuation byte all fail.
        rejected(3, 0, "[1]".getBytes(UTF_8));
        rejected(1, 0, "{\"a\":1".getBytes(UTF_8));
        rejected(2, 5, "{}".getBytes(UTF_8));
        rejected(4, 0, new byte[] {'{', (byte) 0xC3, '}'});
        // Type 20 must be empty, type 22 with pts 9 fails, type 10 needs a payload, and unknown
        // type 99 is refused.
        rejected(20, 0, new byte[] {1});
        rejected(22, 9, new byte[0]);
        rejected(10, 0, new byte[0]);
        rejected(99, 0, "{}".getBytes(UTF_8));
    }

    @Test public void goodFramesOfEachKindPass() throws Exception {
        assertEquals("\u00e9", read(23, 0, "{\"r\":\"\u00e9\"}".getBytes(UTF_8)).json().getString("r"));
        assertEquals(0, read(21, 0, new byte[0]).data.length);
        assertEquals(7, read(13, 7, new byte[] {1}).pts);
        assertEquals(2, read(11, 0, new byte[] {1, 2}).data.length);
    }
}
