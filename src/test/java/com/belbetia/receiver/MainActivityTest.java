/*
 * Runs MainActivity end to end against a Device that is booted before each test and shut down
 * after it. Where the receiver changes state on its own schedule, the tests wait on the screen's
 * text through Sender.await instead of asserting at once. They cover pairing, pausing, the
 * settings dialog, log export, starting after boot and suspending when the app is left.
 */
package com.belbetia.receiver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity as the launcher opens it on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Device device;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void boot() { device = Device.boot(); }

    @After public void stop() { device.shutdown(); }

    /**
     * Each test therefore begins with the receiver reporting Ready.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> screen = device.launch();
        Sender.await(device, () -> device.screenText().contains("Ready"));
        return screen;
    }

    /**
     * device.run(50) follows every click so that the commands the click sent take effect before
     * the test looks at the screen.
     */
    private void click(Activity activity, String label) {
        Device.find(activity.getWindow().getDecorView(),
            view -> view instanceof Button button && button.getText().toString().equals(label)).performClick();
        device.run(50);
    }

    @Test public void opensReadyAndShowsThePairingCode() throws Exception {
        open();
        // Captures the port from the Address line; a Sender that connects to it and reads once
        // must make a six-digit code and the instruction appear.
        Matcher shown = Pattern.compile("StarScreen Receiver \\(Phone\\)\nReady\nAddress: 127\\.0\\.0\\.1:(\\d+)\n.*",
            Pattern.DOTALL).matcher(device.screenText());
        assertTrue(device.screenText(), shown.matches());
        int port = Integer.parseInt(shown.group(1));
        try (Sender sender = new Sender(port)) {
            sender.read();
            Sender.await(device, () -> device.screenText().matches("(?s).*\n\\d{6}\nEnter this code on the sending device\\..*"));
        }
    }

    @Test public void pauseStopsReceiving() {
        MainActivity activity = open().get();
        click(activity, "Pause receiving");
        // After STOP the address line reads No local network, and the bound service reports it is
        // not running.
        assertTrue(device.screenText().contains("Stopped\nNo local network"));
        assertFalse(device.service().running());
    }

    @Test public void settingsRefuseAnInvalidNameAndRestartWithAValidOne() {
        MainActivity activity = open().get();
        click(activity, "Settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) Device.find(dialog.getWindow().getDecorView(), EditText.class::isInstance);
        name.setText("kitchen.local");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.invalid_receiver_name), name.getError().toString());
        assertTrue(dialog.isShowing());
        assertEquals("StarScreen Receiver (Phone)", ReceiverSettings.read(activity).name);
        name.setText("Kitchen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Kitchen", ReceiverSettings.read(activity).name);
        Sender.await(device, () -> device.screenText().startsWith("Kitchen\nReady"));
        // The receiver was running when the name was saved, so it restarted. Splitting with limit
        // -1 and subtracting one counts the "TLS listening on port" lines, which must be two: the
        // first start and the restart.
        assertEquals(2, device.service().logs().split("TLS listening on port", -1).length - 1);
    }

    @Test public void exportWritesTheLogsToTheChosenDocument() throws IOException {
        MainActivity activity = open().get();
        click(activity, "Export logs");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File file = new File(folder.getRoot(), "receiver-log.txt");
        // The picker's result is fed in directly with a file URI; the file must then hold exactly
        // the service's logs in UTF-8.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(device.service().logs(), new String(Files.readAllBytes(file.toPath()), UTF_8));
        assertEquals("Logs saved", ShadowToast.getTextOfLatestToast());
    }

    @Test public void bootStartsTheReceiverOnlyWhenChosen() {
        new BootReceiver().onReceive(device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the boot setting off, the broadcast starts no service; after saving it on, the same
        // broadcast starts one with the START action.
        assertNull(shadowOf(device.app).getNextStartedService());
        ReceiverSettings settings = ReceiverSettings.read(device.app);
        settings.boot = true; settings.save(device.app);
        new BootReceiver().onReceive(device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ReceiverService.START, shadowOf(device.app).getNextStartedService().getAction());
    }

    @Test public void leavingSuspendsWhenBackgroundIsOff() {
        ReceiverSettings settings = ReceiverSettings.read(device.app);
        settings.background = false; settings.save(device.app);
        ActivityController<MainActivity> screen = open();
        // With background off, stopping the screen suspends the receiver; starting it again must
        // bring it back to Ready through the suspended flag.
        screen.pause().stop(); device.run(50);
        assertFalse(device.service().running());
        screen.start().resume();
        Sender.await(device, () -> device.screenText().contains("Ready"));
    }
}
