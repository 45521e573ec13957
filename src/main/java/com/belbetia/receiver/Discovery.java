/*
 * Makes the receiver findable on the local network in two ways: a DNS-SD service registration
 * advertising the engine's port, and a background thread that answers JSON UDP probes on port
 * 47990. close sets the closed flag, closes the socket so the blocked receive ends, and
 * unregisters the service. If start reaches its end without an exception, success is posted to the
 * listener on the main handler, but only if close has not run by then.
 */
package com.belbetia.receiver;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class Discovery implements NsdManager.RegistrationListener {
    interface Listener { void ready(Discovery discovery, String name); void failed(Discovery discovery, String message); }

    private final NsdManager nsd; private final Handler main; private final NativeReceiver engine;
    /**
     * closed is volatile because close writes it on one thread while the responder thread reads
     * it.
     */
    private final Listener listener; private DatagramSocket socket; private volatile boolean closed;

    Discovery(Context context, Handler main, NativeReceiver engine, Listener listener) {
        this.nsd = context.getSystemService(NsdManager.class); this.main = main; this.engine = engine;
        this.listener = listener;
    }

    void start(String name) {
        // Address reuse is set before bind, the only point where it takes effect. Any exception is
        // reported to failed with just the exception's class name.
        try {
            socket = new DatagramSocket(null); socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(47990)); new Thread(this::respond, "BelbeTia discovery").start();
            var info = new NsdServiceInfo(); info.setServiceName(name); info.setServiceType("_belbetia._tcp.");
            info.setPort(engine.port()); info.setAttribute("version", "1");
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, this);
            main.post(() -> { if (!closed) listener.ready(this, name); });
        } catch (Exception error) {
            listener.failed(this, "BelbeTia discovery: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Ignores datagrams over 1024 bytes and those from multicast source addresses. It replies at
     * most once every 30ms.
     */
    private void respond() {
        var buffer = new byte[2048]; long last = 0L;
        while (!closed) {
            try {
                var packet = new DatagramPacket(buffer, buffer.length); socket.receive(packet);
                if (packet.getLength() > 1024 || packet.getAddress().isMulticastAddress()) continue;
                // At most one reply every 30 ms.
                long now = SystemClock.elapsedRealtime(); if (now - last < 30L) continue;
                var request = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                var query = request.optString("query");
                // A valid probe declares protocol belbetia/1 and a query of exactly 32 lowercase
                // hex characters. The reply echoes that query so the sender can match it to its
                // request.
                if (!"belbetia/1".equals(request.optString("protocol")) || !query.matches("[a-f0-9]{32}")) continue;
                try {
                    // Each identity byte becomes two hex digits. Masking with 0xff keeps negative
                    // bytes from printing as sign-extended values.
                    var id = new StringBuilder(); for (var b : engine.identity) id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                    var response = new JSONObject().put("protocol", "belbetia/1").put("query", query)
                            .put("name", engine.settings.name).put("port", engine.port()).put("id", id.toString())
                            .toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
                } finally {
                    // The timestamp is updated even when building or sending the reply fails, so
                    // failed attempts still count toward the rate limit.
                    last = now;
                }
            } catch (Exception ignored) {
                // Closing the socket makes receive throw, and the loop ends only once closed is
                // set. Malformed JSON or other errors are skipped and the loop keeps listening.
                if (closed) return;
            }
        }
    }

    void close() {
        closed = true;
        DatagramSocket socket = this.socket;
        if (socket != null) socket.close();
        try { nsd.unregisterService(this); } catch (Exception ignored) {}
    }

    @Override public void onServiceRegistered(NsdServiceInfo info) {}
    @Override public void onRegistrationFailed(NsdServiceInfo info, int error) {}
    @Override public void onServiceUnregistered(NsdServiceInfo info) {}
    @Override public void onUnregistrationFailed(NsdServiceInfo info, int error) {}
}
