/*
 * Runs ReceiverService end to end in Robolectric. Before each test a Device is booted, a listener
 * keeps the latest ViewState and every non-empty detail, and START is sent until the view reads
 * READY. Tests then reach the receiver through Sender over loopback sockets: UDP on port 47990 for
 * discovery and TLS on the port the view shows. Sender.await runs the device's looper between
 * checks, so what the receiver posts reaches view only during such a wait or device.run. Frame
 * types follow Sender's pairing: 1 hello, 2 pin, 3 start, 4 started, 5 error, 10 video and 11
 * audio.
 */
package com.belbetia.receiver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.belbetia.receiver.ReceiverService.State;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

/** ReceiverService on the device stand-in, with a sender on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest {
    /**
     * The start request used by pairAndStart: 720p30 H.264 with audio, within quality 0's limits.
     */
    private static final String START = "{\"width\":1280,\"height\":720,\"fps\":30,\"videoCodec\":\"h264\",\"audio\":true}";

    private Device device;
    private ReceiverService service;
    private ReceiverService.ViewState view;
    /**
     * Collects every non-empty detail in order, so a message the view has already replaced can
     * still be checked later.
     */
    private final List<String> details = Collections.synchronizedList(new ArrayList<>());

    @Before public void start() {
        device = Device.boot();
        service = device.service();
        service.attach(state -> { view = state; if (!state.detail.isEmpty()) details.add(state.detail); });
        ReceiverService.command(device.app, ReceiverService.START);
        Sender.await(device, () -> view.state == State.READY);
    }

    @After public void stop() { device.shutdown(); }

    @Test public void lanAddressDecidesTheState() {
        assertEquals("127.0.0.1", view.address);
        assertTrue(view.port > 0);
        // A new address restarts the TLS listener, so the log holds two "TLS listening on port"
        // lines. Splitting with limit -1 keeps a trailing empty piece: a log "a X b X" splits into
        // three pieces, and 3 − 1 gives the two matches even when the log ends with one.
        device.lan("127.0.0.2/8");
        Sender.await(device, () -> view.state == State.READY && view.address.equals("127.0.0.2"));
        assertEquals(2, service.logs().split("TLS listening on port", -1).length - 1);
        // With no address the view falls back to NETWORK; run(500) gives the looper half a second
        // rather than waiting on a condition.
        device.lan(null); device.run(500);
        assertEquals(State.NETWORK, view.state);
        device.lan("127.0.0.1/8");
        Sender.await(device, () -> view.state == State.READY && view.port > 0);
        // A RESTART that arrives while the engine is still starting starts another one.
        ReceiverService.command(device.app, ReceiverService.RESTART);
        ReceiverService.command(device.app, ReceiverService.RESTART);
        Sender.await(device, () -> view.state == State.READY && view.port > 0);
        // While receiving, the foreground notification's first action is the pause button, whose
        // intent carries STOP.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Pause receiving", notification.actions[0].title.toString());
        assertEquals(ReceiverService.STOP, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        ReceiverService.command(device.app, ReceiverService.STOP); device.run(50);
        assertEquals(State.STOPPED, view.state);
    }

    @Test public void discoveryAnswersOnlyValidQueries() throws Exception {
        // Only the lowercase 32-character query under belbetia/1 is answered. Another protocol,
        // the same query in upper case or a three-character query gets nothing within the 500 ms
        // timeout.
        String query = "0123456789abcdef0123456789abcdef";
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            assertNull(ask(socket, new JSONObject().put("protocol", "other/1").put("query", query)));
            assertNull(ask(socket, new JSONObject().put("protocol", "belbetia/1").put("query", query.toUpperCase())));
            assertNull(ask(socket, new JSONObject().put("protocol", "belbetia/1").put("query", "abc")));
            JSONObject reply = ask(socket, new JSONObject().put("protocol", "belbetia/1").put("query", query));
            assertEquals(query, reply.getString("query"));
            assertEquals(view.name, reply.getString("name"));
            assertEquals(view.port, reply.getInt("port"));
            StringBuilder id = new StringBuilder();
            // The reply's id is the settings identity as lowercase hex, two digits per byte.
            for (byte b : ReceiverSettings.identity(device.app)) id.append(String.format("%02x", b & 0xff));
            assertEquals(id.toString(), reply.getString("id"));
        }
    }

    /**
     * Sends one JSON datagram to the discovery port on loopback and parses the answer. It returns
     * null when nothing arrives before the socket's timeout; replies longer than 2048 bytes would
     * be cut.
     */
    private static JSONObject ask(DatagramSocket socket, JSONObject request) throws Exception {
        byte[] bytes = request.toString().getBytes(UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 47990));
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try { socket.receive(packet); } catch (SocketTimeoutException none) { return null; }
        return new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8));
    }

    @Test public void senderReadsHelloOverTls() throws Exception {
        try (Sender sender = new Sender(view.port)) {
            assertEquals("TLSv1.2", sender.socket.getSession().getProtocol());
            JSONObject hello = sender.read().json();
            // The hello arrives unasked and lists the same twelve quality-0 modes as
            // ReceiverCapabilities.modes, HEVC 720p30 first.
            assertTrue(hello.getBoolean("requiresPin"));
            JSONArray modes = hello.getJSONArray("videoModes");
            assertEquals(12, modes.length());
            assertEquals("{\"codec\":\"hevc\",\"width\":1280,\"height\":720,\"fps\":30}", modes.get(0).toString());
        }
    }

    @Test public void pairingCodeLetsInAndExpires() throws Exception {
        try (Sender sender = new Sender(view.port)) {
            assertEquals(1280, sender.pairAndStart(device, view, START).getInt("width"));
        }
        try (Sender sender = new Sender(view.port)) {
            sender.read();
            Sender.await(device, () -> !view.pin.isEmpty());
            assertTrue(view.pin.matches("\\d{6}"));
            // idleFor moves the main looper's clock without real waiting: the code survives 89 s
            // and is cleared at 90 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
            assertFalse(view.pin.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("", view.pin);
            // Once the code has expired, a pin answer gets the error "Pairing code rejected".
            sender.send(2, new JSONObject().put("pin", "000000"));
            assertEquals("Pairing code rejected", sender.read().json().getString("error"));
        }
    }

    @Test public void sessionAnswersPingsAndEnds() throws Exception {
        try (Sender sender = new Sender(view.port)) {
            sender.read();
            Sender.await(device, () -> !view.pin.isEmpty());
            sender.send(2, new JSONObject().put("pin", view.pin));
            // 2560 × 1440 exceeds quality 0's 1920 × 1080 limit, so the start is refused with an
            // error.
            sender.send(3, new JSONObject(START).put("width", 2560).put("height", 1440));
            assertEquals("Unsupported media format", sender.read().json().getString("error"));
        }
        try (Sender sender = new Sender(view.port)) {
            sender.pairAndStart(device, view, START);
            // Type 20 is answered with type 21, a video frame moves the view to VIDEO, and type 22
            // ends the session, back to READY.
            sender.send(20, null);
            assertEquals(21, sender.read().type);
            sender.send(10, 0, new byte[] {1});
            Sender.await(device, () -> view.state == State.VIDEO);
            sender.send(22, null);
            Sender.await(device, () -> view.state == State.READY);
        }
    }

    @Test public void backwardTimestampEndsTheSession() throws Exception {
        try (Sender sender = new Sender(view.port)) {
            sender.pairAndStart(device, view, START);
            // Video pts must not go back. The error frame may follow other frames, so the loop
            // reads until type 5.
            sender.send(10, 2000, new byte[] {1});
            sender.send(10, 1000, new byte[] {2});
            Wire.Frame frame;
            do frame = sender.read(); while (frame.type != 5);
            assertEquals("IOException: Invalid timestamp", frame.json().getString("error"));
        }
        // The error also reaches the view as a detail, and the next session's started reply
        // reports it as previousError.
        Sender.await(device, () -> details.contains("IOException: Invalid timestamp"));
        try (Sender sender = new Sender(view.port)) {
            assertEquals("IOException: Invalid timestamp", sender.pairAndStart(device, view, START).getString("previousError"));
        }
    }

    @Test public void framesPlayOnTheDecoderAndAudioTrack() throws Exception {
        List<byte[]> audio = Collections.synchronizedList(new ArrayList<>());
        // Robolectric's AudioTrack shadow hands each written buffer to this listener.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audio.add(data));
        service.surface(new Surface(new SurfaceTexture(false)));
        try (Sender sender = new Sender(view.port)) {
            sender.pairAndStart(device, view, START);
            // Five access units 33,333 apart in pts, each tagged by its first byte 0–4 so that
            // decoded order can be checked.
            for (int i = 0; i < 5; i++) sender.send(10, i * 33_333L, new byte[] {(byte) i, 0, 0, 1});
            sender.send(11, 0, new byte[] {7, 7, 7, 7});
            Sender.await(device, () -> device.decoded.size() == 5 && !audio.isEmpty() && !view.codec.isEmpty());
            for (int i = 0; i < 5; i++) assertEquals(i, device.decoded.get(i)[0]);
            assertEquals(State.VIDEO, view.state);
            assertEquals(Device.H264, view.codec);
            assertEquals(1280, view.width);
            assertEquals(720, view.height);
            assertTrue(Arrays.equals(new byte[] {7, 7, 7, 7}, audio.get(0)));
        }
    }

    @Test public void failingDecoderShowsItsMessageAndClosesTheSender() throws Exception {
        ShadowMediaCodec.addDecoder(Device.H264, new ShadowMediaCodec.CodecConfig(1024, 1, (in, out) -> {
            throw new IllegalStateException("decoder broke");
        }));
        service.surface(new Surface(new SurfaceTexture(false)));
        try (Sender sender = new Sender(view.port)) {
            sender.pairAndStart(device, view, START);
            sender.send(10, 0, new byte[] {1});
            Sender.await(device, () -> details.contains("Video decoder: java.lang.IllegalStateException: decoder broke"));
            // After the failure the receiver closes the connection, so reading on must end in an
            // IOException.
            assertThrows(IOException.class, () -> { while (true) sender.read(); });
        }
    }
}
