/*
 * Runs a TLS server on a system-chosen port, using an EC P-256 key that is created once in the
 * Android keystore and whose certificate hash is exposed as the fingerprint. A background thread
 * accepts one connection at a time and runs it fully before accepting the next. A session sends a
 * hello with limits from the settings, checks the pairing code, then handles START requests and
 * media frames, passing media to the listener with timestamps moved onto the local clock. Volatile
 * fields describe the current connection so that playbackFailed and close can act on it from other
 * threads. The finally block resets these fields after each connection.
 */
package com.belbetia.receiver;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

final class NativeReceiver {
                            final ReceiverSettings settings; final byte[] identity;
    interface Listener { void event(NativeReceiver receiver, int type, int width, int height, String detail); void packet(NativeReceiver receiver, int type, byte[] data, long timestamp); } private final AtomicBoolean closed = new AtomicBoolean();
    private final Listener listener; private final SecureRandom random = new SecureRandom(); private final PairingCode pairingCodes = new PairingCode(random);
    private final PowerManager.WakeLock wake; private final WifiManager.WifiLock wifi; private final SSLServerSocket server; private final Thread acceptor;
    private volatile SSLSocket client; private volatile DataOutputStream sessionOutput;
    /**
     * nextAllowed is a back-off deadline in elapsedRealtime milliseconds, read and written only on
     * the acceptor thread. previousFailure carries the last post-authentication error into the
     * next session's START reply.
     */
    private volatile boolean authenticated, fallbackRequested; private volatile int activeWidth; private long nextAllowed; private String previousFailure = "";
    static native boolean validate(int type, byte[] data, long pts); final String fingerprint;
    /**
     * The server is bound to port 0, so the real port is only known from the socket.
     */
    int port() { return server.getLocalPort(); }
    static { System.loadLibrary("belbetia"); }
    NativeReceiver(Context context, Listener listener, ReceiverSettings settings) { this.listener = listener; this.settings = settings; identity = ReceiverSettings.identity(context);
        // The lock is not reference counted, so one release undoes any number of acquires.
        PowerManager power = context.getSystemService(PowerManager.class); wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BelbeTia:session"); wake.setReferenceCounted(false);
        // The Wi-Fi lock stays null when no WifiManager is available, and every later use checks
        // for that.
        WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE); wifi = manager == null ? null : manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BelbeTia:stream"); if (wifi != null) wifi.setReferenceCounted(false);
        // The key is generated only when the alias is missing, so the fingerprint stays the same
        // across restarts while the entry exists.
        try { KeyStore keystore = KeyStore.getInstance("AndroidKeyStore"); keystore.load(null); String alias = "belbetia-tls-ec-v2";
            if (!keystore.containsAlias(alias)) { KeyPairGenerator ec = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore"); Calendar expiry = Calendar.getInstance(); expiry.add(Calendar.YEAR, 10);
                ec.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(new X500Principal("CN=BelbeTia Receiver")).setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotAfter(expiry.getTime()).build()); ec.generateKeyPair(); }
            // Uppercase hex of the SHA-256 over the DER certificate: 32 bytes give 64 characters.
            fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(keystore.getCertificate(alias).getEncoded()));
            // Drop keys left over from older releases
            if (keystore.containsAlias("belbetia-tls-v1")) keystore.deleteEntry("belbetia-tls-v1");
            if (keystore.containsAlias("belbetia-tls-ec-v1")) keystore.deleteEntry("belbetia-tls-ec-v1");
            // The key manager answers only EC requests, which matches the generated key. The
            // server socket has a backlog of 2 and allows only TLS 1.2.
            SSLContext tls = SSLContext.getInstance("TLS"); tls.init(new KeyManager[]{new AliasKeyManager(this, alias, (X509Certificate)keystore.getCertificate(alias), (PrivateKey)keystore.getKey(alias, null))}, null, random); server = (SSLServerSocket)tls.getServerSocketFactory().createServerSocket(0, 2); server.setEnabledProtocols(new String[]{"TLSv1.2"});
            // Any failure is wrapped, so the constructor either returns with the acceptor running
            // or throws.
            acceptor = new Thread(this::accept, "BelbeTia TLS"); acceptor.start(); } catch (Exception e) { throw new IllegalStateException("BelbeTia TLS startup failed", e); } }
    /**
     * The mask keeps each byte in 0..255 so it prints as two digits, e.g. -1 becomes FF.
     */
    private static String hex(byte[] value) { StringBuilder output = new StringBuilder(); for (byte b : value) output.append(String.format(Locale.ROOT, "%02X", b & 0xff)); return output.toString(); }
    /**
     * Sessions run on this thread, so there is at most one at a time. After close, accept throws,
     * the closed flag suppresses logging, and the loop ends.
     */
    private void accept() {
        while (!closed.get()) { try (SSLSocket socket = (SSLSocket)server.accept()) { client = socket;
                // Connections arriving during the back-off window are closed right away
                if (SystemClock.elapsedRealtime() < nextAllowed) continue;
                // Fifteen seconds are allowed for the handshake. Ninety seconds are then allowed
                // while waiting for pairing and START.
                socket.setSoTimeout(15_000); socket.setTcpNoDelay(true); socket.startHandshake(); socket.setSoTimeout(90_000);
                // After authentication, any failure other than EOF is squeezed onto one line of at
                // most 200 characters. It is reported as event 8 and sent as a best-effort type 5
                // error frame.
                try { session(socket); } catch (Exception e) { if (!closed.get() && authenticated && !(e instanceof EOFException)) { previousFailure = (e.getClass().getSimpleName() + ": " + e.getMessage()).replace('\n', ' ').replace('\r', ' '); if (previousFailure.length() > 200) previousFailure = previousFailure.substring(0, 200);
                        // Rethrowing passes the failure to the outer handler. There, any failure
                        // before authentication pushes the back-off to at least 2 seconds from
                        // now, and EOF after authentication counts as a normal hang-up that is not
                        // logged.
                        listener.event(this, 8, 0, 0, previousFailure); try { JSONObject error = new JSONObject().put("error", previousFailure); Wire.send(new DataOutputStream(socket.getOutputStream()), 5, error); } catch (Exception ignored) {} } throw e; }
            } catch (Exception e) { if (!closed.get()) { if (!authenticated || !(e instanceof EOFException)) Log.w("BelbeTiaTransport", "Session failed", e); if (!authenticated) nextAllowed = Math.max(nextAllowed, SystemClock.elapsedRealtime() + 2000L); } } finally {
                // This runs even on failure, releasing both locks and clearing the session state
                // so playbackFailed sees no session. Event 0 reports the disconnect unless
                // closing.
                if (wake.isHeld()) wake.release(); if (wifi != null && wifi.isHeld()) wifi.release(); authenticated = false; sessionOutput = null; activeWidth = 0; fallbackRequested = false; client = null;
                if (!closed.get()) listener.event(this, 0, 0, 0, ""); } } }
    /**
     * Frames follow a fixed order: hello (1), pairing (2), START (3), acceptance (4), then media.
     * Type 5 carries errors.
     */
    private void session(SSLSocket socket) throws Exception {
        // sessionOutput is published so playbackFailed can write fallback requests.
        DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65_536)); DataOutputStream output = new DataOutputStream(socket.getOutputStream()); sessionOutput = output; fallbackRequested = false; activeWidth = 0;
        // A fresh code is drawn for each connection. When the PIN setting is off the code is
        // empty, and a missing "pin" field also reads as empty. Quality 2 advertises 1280x720, any
        // other value 1920x1080, and only quality 0 advertises 60 fps.
        String pin = settings.pin ? pairingCodes.next() : ""; if (settings.pin) listener.event(this, 4, 0, 0, pin); JSONObject hello = new JSONObject().put("protocol", "belbetia/1").put("maxWidth", settings.quality == 2 ? 1280 : 1920).put("maxHeight", settings.quality == 2 ? 720 : 1080).put("maxFps", settings.quality == 0 ? 60 : 30)
                    .put("audio", settings.audio).put("requiresPin", settings.pin).put("reconfigure", true).put("videoModes", ReceiverCapabilities.modes(settings)); Wire.send(output, 1, hello); Wire.Frame auth = Wire.read(input);
        // MessageDigest.isEqual compares the codes. A rejection sets a 5 second back-off and
        // returns normally, so the outer 2 second rule does not shorten it.
        if (auth.type != 2 || !MessageDigest.isEqual(pin.getBytes("US-ASCII"), auth.json().optString("pin").getBytes("US-ASCII"))) { nextAllowed = SystemClock.elapsedRealtime() + 5000L; Wire.send(output, 5, new JSONObject().put("error", "Pairing code rejected")); return; } boolean activeSession = false;
        // The frame variable is updated only inside the body, so a renegotiating START read by the
        // inner loop is reused here. A missing width, height or fps throws from getInt and ends
        // the session.
        for (Wire.Frame frame = Wire.read(input); !closed.get(); ) { if (frame.type != 3) throw new IOException("Expected START"); JSONObject start = frame.json(); int width = start.getInt("width"), height = start.getInt("height"), fps = start.getInt("fps"); String codec = start.optString("videoCodec", "h264"); boolean wantsAudio = start.optBoolean("audio") && settings.audio;
            // An unsupported format gets a type 5 error and ends the session.
            if (!ReceiverCapabilities.supports(settings, codec, width, height, fps)) { Wire.send(output, 5, new JSONObject().put("error", "Unsupported media format")); return; }
            // Event 9 signals that a new START is replacing a running stream.
            if (activeSession) listener.event(this, 9, 0, 0, ""); activeSession = true; activeWidth = width; fallbackRequested = false;
            // The acceptance echoes the chosen format, a fixed 48000 Hz rate and the last failure
            // text, which is then cleared.
            Wire.send(output, 4, new JSONObject().put("width", width).put("height", height).put("fps", fps).put("videoCodec", codec).put("audio", wantsAudio).put("sampleRate", 48_000).put("previousError", previousFailure)); previousFailure = ""; authenticated = true;
            // Once streaming, the timeout drops to 15 seconds, so a sender that stops ends the
            // session.
            if (!wake.isHeld()) wake.acquire(); if (wifi != null && !wifi.isHeld()) wifi.acquire(); listener.event(this, 3, width, height, Integer.toString(fps)); socket.setSoTimeout(15_000); boolean reconfigure = false;
            // Timestamp checks and start notifications reset with each START.
            int videoType = "hevc".equals(codec) ? 13 : 10; long lastPts = -1, lastAudio = -1; boolean decoderStarted = false, audioStarted = false; long clockOffset = Long.MIN_VALUE;
            // A new START while streaming above 1920 wide renegotiates the stream in place
            while (!closed.get()) { frame = Wire.read(input); if (frame.type == 22) return; if (frame.type == 20) { Wire.send(output, 21, null); continue; } if (frame.type == 3 && width > 1920) { reconfigure = true; break; }
                // Only the negotiated video type or audio (11) is accepted. A START on a stream
                // 1920 or narrower also fails here.
                if (frame.type != videoType && frame.type != 11) throw new IOException("Unexpected media type"); if (frame.type == 11 && !wantsAudio) throw new IOException("Audio not negotiated");
                // Timestamps are in microseconds, matching nanoTime/1000. They must not decrease
                // within a stream and must not exceed 24 hours; equal values pass.
                long last = frame.type == 11 ? lastAudio : lastPts; if (frame.pts > 86_400_000_000L || frame.pts < last) throw new IOException("Invalid timestamp");
                // Timestamps are still checked while a fallback is pending, but frames are
                // dropped. The offset is fixed by the first forwarded frame: with a clock of
                // 5,000,000 and pts 1,000,000 the offset is 4,000,000, so pts 1,033,333 is
                // delivered at 5,033,333.
                if (frame.type == 11) lastAudio = frame.pts; else lastPts = frame.pts; if (fallbackRequested) continue; if (clockOffset == Long.MIN_VALUE) clockOffset = System.nanoTime() / 1000 - frame.pts; if (frame.type != 11) { if (!decoderStarted) { decoderStarted = true; listener.event(this, 1, 0, 0, ""); Wire.send(output, 12, null); } } else if (!audioStarted) { audioStarted = true; listener.event(this, 2, 0, 0, ""); }
                // 101 marks HEVC video, 100 H.264 video and 1 audio.
                listener.packet(this, frame.type == 13 ? 101 : frame.type == 10 ? 100 : 1, frame.data, clockOffset + frame.pts); }
            // The inner loop ends without reconfigure only when closing, which ends the session.
            if (!reconfigure) break; } }
    /**
     * This is called from outside the session thread. A stream 1920 wide or narrower cannot fall
     * back, so its connection is dropped and false is returned. A second call after a request
     * returns true without sending again.
     */
    boolean playbackFailed(String detail) { if (!authenticated || closed.get()) return false; if (activeWidth <= 1920 || fallbackRequested) { if (fallbackRequested) return true; SSLSocket active = client; if (active != null) try { active.close(); } catch (IOException ignored) {} return false; }
        // The type 23 request asks for 60 fps when 1080p60 H.264 is supported, otherwise 30. The
        // reason is "performance" only when the detail mentions 4K decoder throughput. Media is
        // dropped until a new START clears the flag. If the send fails, the connection is closed.
        fallbackRequested = true; Log.i("BelbeTia", "4K decoder fallback: " + detail); try { int fallbackFps = ReceiverCapabilities.supports(settings, "h264", 1920, 1080, 60) ? 60 : 30; Wire.send(sessionOutput, 23, new JSONObject().put("maxFps", fallbackFps).put("reason", detail.contains("4K decoder throughput") ? "performance" : "decoder")); return true; } catch (Exception ignored) { SSLSocket active = client; if (active != null) try { active.close(); } catch (IOException closeError) {} return false; } }
    /**
     * The compareAndSet makes repeated calls no-ops. Closing both sockets unblocks accept and
     * read, and the join waits at most 2 seconds.
     */
    void close() { if (!closed.compareAndSet(false, true)) return; try { server.close(); } catch (IOException ignored) {} SSLSocket active = client; if (active != null) try { active.close(); } catch (IOException ignored) {} try { acceptor.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}
