package com.belbetia.receiver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/** A sender on this machine: TLS 1.2 to the receiver's port, speaking Wire's frames. */
final class Sender implements AutoCloseable {
    final SSLSocket socket;
    final DataInputStream input;
    final DataOutputStream output;

    Sender(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(10_000); socket.startHandshake();
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    Wire.Frame read() throws IOException { return Wire.read(input); }

    void send(int type, JSONObject value) throws IOException { Wire.send(output, type, value); }

    void send(int type, long pts, byte[] data) throws IOException { write(output, type, pts, data); }

    /** A frame with any type, pts and payload, as Wire.send would not write it. */
    static void write(DataOutputStream output, int type, long pts, byte[] data) throws IOException {
        output.writeInt(Wire.MAGIC); output.writeShort(type); output.writeShort(0);
        output.writeInt(data.length); output.writeLong(pts); output.write(data); output.flush();
    }

    /** Reads the hello, answers with the code that the receiver shows, and starts a stream. */
    JSONObject pairAndStart(Device device, ReceiverService.ViewState view, String start) throws Exception {
        Wire.Frame hello = read();
        if (hello.type != 1) throw new IOException("Expected hello");
        await(device, () -> !view.pin.isEmpty());
        send(2, new JSONObject().put("pin", view.pin));
        send(3, new JSONObject(start));
        Wire.Frame reply = read();
        if (reply.type != 4) throw new IOException("START refused: " + reply.json());
        return reply.json();
    }

    /** Runs the device until the condition holds, for 10 s at most. */
    static void await(Device device, BooleanSupplier condition) {
        // The device runs first, so that what the receiver posted before reaches the view.
        for (int i = 0; i < 500; i++) { device.run(20); if (condition.getAsBoolean()) return; }
        throw new AssertionError("Timed out");
    }

    @Override public void close() throws IOException { socket.close(); }
}
