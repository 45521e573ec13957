/*
 * Frames JSON messages on a byte stream behind a fixed 20-byte header of magic, type, flags,
 * length and pts. send writes UTF-8 JSON with zero flags and pts. read checks the header and size
 * limits, reads the payload and passes it to NativeReceiver.validate before returning a Frame.
 */
package com.belbetia.receiver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Wire {

    static final int MAGIC = 0x43435031;
    /**
     * Payload length cap, 4 MiB or 4194304 bytes.
     */
    static final int MAX = 4 * 1024 * 1024;

    static final class Frame {
        final int type;
        final long pts;
        final byte[] data;

        Frame(int type, long pts, byte[] data) {
            this.type = type;
            this.pts = pts;
            this.data = data;
        }

        /**
         * An empty or non-JSON payload makes the JSONObject constructor throw.
         */
        JSONObject json() throws Exception {
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        }
    }

    static void send(DataOutputStream out, int type, JSONObject value)
            throws IOException {

        // A null value sends a header with length 0 and no payload.
        byte[] bytes = value == null
                ? new byte[0]
                : value.toString().getBytes(StandardCharsets.UTF_8);

        // Locking the stream keeps one message's header and payload from interleaving with another
        // sender's.
        synchronized (out) {
            out.writeInt(MAGIC);
            out.writeShort(type);
            out.writeShort(0);
            out.writeInt(bytes.length);
            out.writeLong(0);
            out.write(bytes);
            out.flush();
        }
    }

    static Frame read(DataInputStream in) throws IOException {

        int magic = in.readInt();

        if (magic != MAGIC) {
            throw new IOException("Invalid protocol magic");
        }

        int type = in.readUnsignedShort();
        int flags = in.readUnsignedShort();
        int length = in.readInt();
        long pts = in.readLong();

        // Checked before allocating, so a negative or oversized length never reaches the array.
        if (flags != 0 || length < 0 || length > MAX || pts < 0) {
            throw new IOException("Invalid frame header");
        }

        // Only frame types 10, 11 and 13 may exceed 4096 bytes
        if (type != 10 && type != 11 && type != 13 && length > 4096) {
            throw new IOException("Invalid frame header");
        }

        byte[] data = new byte[length];
        // Blocks until all length bytes arrive, or throws EOFException if the stream ends first.
        in.readFully(data);

        if (!NativeReceiver.validate(type, data, pts)) {
            throw new IOException("Invalid frame payload");
        }

        return new Frame(type, pts, data);
    }
}
