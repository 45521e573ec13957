package com.belbetia.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void firstReadGivesDefaults() {
        ReceiverSettings settings = ReceiverSettings.read(context);
        assertEquals("StarScreen Receiver (Phone)", settings.name);
        assertEquals(0, settings.quality);
        assertTrue(settings.audio && settings.pin && settings.launch && settings.background && settings.rotate);
        assertFalse(settings.boot);
    }

    @Test public void formerDefaultNamesGiveWayAndOthersStay() {
        for (String name : new String[] {"SunnyCast TV", "StarScreen Mobile", "\u70ab\u661f\u00b7\u6620\u5e55 TV", "Kitchen"}) {
            context.getSharedPreferences("receiver", Context.MODE_PRIVATE).edit().putString("name", name).commit();
            assertEquals(name.equals("Kitchen") ? name : "StarScreen Receiver (Phone)", ReceiverSettings.read(context).name);
        }
    }

    @Test public void namesFollowTheRules() {
        assertTrue(ReceiverSettings.validName("\u5ba2".repeat(16)));
        assertFalse(ReceiverSettings.validName("\u5ba2".repeat(17)));
        assertFalse(ReceiverSettings.validName("Den.LOCAL tv"));
        assertFalse(ReceiverSettings.validName("Den\u0007"));
        assertFalse(ReceiverSettings.validName(""));
    }

    @Test public void identityStaysTheSame() {
        byte[] first = ReceiverSettings.identity(context);
        assertEquals(6, first.length);
        assertEquals(2, first[0] & 3);
        assertArrayEquals(first, ReceiverSettings.identity(context));
    }
}
