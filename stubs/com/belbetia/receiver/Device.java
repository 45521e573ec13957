/*
 * Stand-in for the Android device that the receiver runs on, with Robolectric as the host. It does
 * what the device's system does and Robolectric does not: it registers the keystore stand-in, gives
 * the Wi-Fi network a LAN address on this machine (loopback), declares an H.264 and an HEVC decoder
 * up to 1920 × 1080 at 60 fps, starts and binds ReceiverService when the app asks, starts
 * MainActivity as the launcher does, creates the player's surface as the window system would, and
 * keeps the main looper running on the real clock. The tests set the device up through this class.
 *
 * As a program (the README's start command) it runs the app for the number of seconds given on the
 * command line and prints the screen's text each time it changes.
 */
package com.belbetia.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Device {
    static final String H264 = "device.avc.decoder", HEVC = "device.hevc.decoder";

    /** Every access unit that the device's decoders took, in order. */
    final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
    final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private final Network wifi;
    private final long started = System.nanoTime();
    private ServiceController<ReceiverService> service;
    private ActivityController<MainActivity> screen;
    private boolean echo;
    private String shown = "";
    private int startId;

    private Device() {
        KeyStoreStandIn.install();
        Network found = null;
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) found = network;
        }
        wifi = found;
        lan("127.0.0.1/8");
        decoder(H264, MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel42);
        decoder(HEVC, MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel41);
    }

    static Device boot() { return new Device(); }

    private void decoder(String name, String mime, int profile, int level) {
        MediaFormat limits = MediaFormat.createVideoFormat(mime, 1920, 1080);
        limits.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile; profileLevel.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
            .setIsEncoder(false).setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(limits).setIsEncoder(false)
                .setProfileLevels(new CodecProfileLevel[] {profileLevel})
                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
            .build());
        // The decoder takes each access unit whole; its pictures go to the surface, not to buffers.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 20, 1, (in, out) -> {
            byte[] unit = new byte[in.remaining()]; in.get(unit); decoded.add(unit);
        }));
    }

    /** Gives the Wi-Fi network this address (null: none), as the network stack reports a change. */
    void lan(String address) {
        LinkProperties properties = new LinkProperties();
        if (address != null) properties.addLinkAddress(new LinkAddress(address));
        shadowOf(connectivity).setLinkProperties(wifi, address == null ? null : properties);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onLinkPropertiesChanged(wifi, properties);
        }
    }

    /** ReceiverService, created as the system creates it for its first start or bind. */
    ReceiverService service() {
        if (service == null) {
            service = Robolectric.buildService(ReceiverService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReceiverService.class), service.get().onBind(null));
        }
        return service.get();
    }

    /** Closes the screen and the service, and with them the receiver's sockets. */
    void shutdown() {
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
        screen = null; service = null;
    }

    /** Starts MainActivity from the launcher and creates its player's surface. */
    ActivityController<MainActivity> launch() {
        service();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
        SurfaceView view = (SurfaceView) find(screen.get().getWindow().getDecorView(), SurfaceView.class::isInstance);
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[] {SurfaceHolder.class},
            (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        return screen;
    }

    /**
     * Runs the device for this long on the real clock: hands the app's service starts to
     * ReceiverService and runs the main looper, moving its clock as real time passes.
     */
    void run(long millis) {
        long end = System.nanoTime() + millis * 1_000_000, last = System.nanoTime();
        do {
            List<Intent> starts = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) starts.add(next);
            for (Intent start : starts) service().onStartCommand(start, 0, ++startId);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (echo && screen != null) echo();
            try { Thread.sleep(10); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
        } while (System.nanoTime() < end);
    }

    /** The text that the screen shows, one visible view a line. */
    String screenText() { return text(screen.get().getWindow().getDecorView()); }

    static String text(View root) {
        List<String> lines = new ArrayList<>();
        collect(root, lines);
        return String.join("\n", lines);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) lines.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }

    private void echo() {
        String text = screenText();
        if (text.equals(shown)) return;
        shown = text;
        System.out.printf(Locale.ROOT, "%n[%.1f s]%n%s%n", (System.nanoTime() - started) / 1e9, text);
    }

    /** The first view in screen order that is wanted, or null. */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The start: Robolectric hosts the app through JUnit, as it does for the tests. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Start {
        @Test public void run() {
            Device device = boot(); device.echo = true;
            device.launch();
            device.run(Long.getLong("device.seconds", 60) * 1000);
            device.shutdown();
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("device.seconds", args[0]);
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
