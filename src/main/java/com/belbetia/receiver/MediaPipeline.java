package com.belbetia.receiver;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the sender's stream: video through a MediaCodec decoder onto the player's surface, audio
 * through an AudioTrack. format, offer, reset, resetForAdaptation and volume come from the
 * engine's thread, surface and close from the main thread. The decoder's callbacks run on a thread
 * of their own and never take this object's lock, since offer may wait on them while holding it.
 */
final class MediaPipeline {
    interface Listener {
        void videoSize(int width, int height);
        void videoTransition(boolean active);
        void rendered(String codec);
        void failed(String message);
    }

    /** The rate that the engine's START reply fixes. */
    private static final int SAMPLE_RATE = 48_000;

    private final Listener listener;
    private final boolean tv;
    private final HandlerThread callbacks = new HandlerThread("BelbeTia decoder");
    private final Handler handler;
    private Decoder video;
    private AudioTrack audio;
    private Surface surface;
    private float volume = 1f;
    private int width, height, fps;
    private boolean switching, failed, closed;

    MediaPipeline(Listener listener, boolean tv) {
        this.listener = listener; this.tv = tv;
        callbacks.start(); handler = new Handler(callbacks.getLooper());
    }

    /** Returns true when the negotiated size or rate differs from the previous one. */
    synchronized boolean format(int width, int height, int fps) {
        boolean changed = width != this.width || height != this.height || fps != this.fps;
        this.width = width; this.height = height; this.fps = fps;
        return changed;
    }

    /**
     * Type 100 is an H.264 access unit, 101 an HEVC one and 1 a block of 16-bit stereo PCM. timeUs
     * is on System.nanoTime()'s clock, so each picture is released for rendering at its own time.
     * After a failure, media is dropped until the next stream.
     */
    synchronized void offer(int type, byte[] data, long timeUs) {
        if (closed || failed) return;
        try {
            if (type == 1) { play(data); return; }
            // With no surface, video is dropped until one is given.
            if (surface == null) return;
            String mime = ReceiverCapabilities.mime(type == 101 ? "hevc" : "h264");
            if (video != null && !video.mime.equals(mime)) releaseVideo();
            if (video == null) { video = new Decoder(mime, switching); switching = false; }
            video.feed(data, timeUs);
        } catch (IOException | RuntimeException | InterruptedException error) {
            failed = true; releaseVideo(); releaseAudio();
            listener.failed((type == 1 ? "Audio output: " : "Video decoder: ") +
                error.toString().replace('\n', ' ').replace('\r', ' '));
        }
    }

    private void play(byte[] data) {
        if (audio == null) {
            int channels = AudioFormat.CHANNEL_OUT_STEREO, encoding = AudioFormat.ENCODING_PCM_16BIT;
            audio = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                    .setChannelMask(channels).setEncoding(encoding).build())
                .setBufferSizeInBytes(2 * AudioTrack.getMinBufferSize(SAMPLE_RATE, channels, encoding))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
            audio.setVolume(volume); audio.play();
        }
        audio.write(data, 0, data.length);
    }

    /** 0 to 1, for the current track and the next one. */
    synchronized void volume(float value) {
        volume = value; if (audio != null) audio.setVolume(value);
    }

    /** Moves the running decoder onto the new surface; without one, the decoder goes. */
    synchronized void surface(Surface next) {
        if (closed) return;
        surface = next;
        if (video == null) return;
        if (next == null) { releaseVideo(); return; }
        try {
            video.codec.setOutputSurface(next);
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            // This decoder cannot switch surfaces: the next frame starts one on the new surface.
            releaseVideo();
        }
    }

    /** A new START in the same session: the next frame starts a decoder at the new format. */
    void resetForAdaptation() {
        synchronized (this) { releaseVideo(); switching = true; failed = false; }
        listener.videoTransition(true);
    }

    /** Ends the stream. The engine never raises the event that passes true; nothing depends on it. */
    synchronized void reset(boolean event6) {
        releaseVideo(); releaseAudio();
        width = height = fps = 0; switching = failed = false;
    }

    synchronized void close() {
        reset(false); closed = true; callbacks.quitSafely();
    }

    private void releaseVideo() {
        Decoder active = video; video = null;
        if (active == null) return;
        // A transition that its decoder never finished carries over to the next one.
        switching |= active.announce && !active.rendered;
        active.released = true; active.codec.release();
    }

    private void releaseAudio() {
        if (audio != null) audio.release();
        audio = null;
    }

    /** One decoder at the negotiated size, in asynchronous mode on the callbacks thread. */
    private final class Decoder extends MediaCodec.Callback {
        final String mime, name;
        final MediaCodec codec;
        final boolean announce;
        final BlockingQueue<Integer> inputs = new LinkedBlockingQueue<>();
        volatile boolean rendered, released;

        Decoder(String mime, boolean announce) throws IOException {
            this.mime = mime; this.announce = announce;
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format);
            if (name == null) throw new IOException("no decoder for " + mime + " " + width + "×" + height);
            codec = MediaCodec.createByCodecName(name);
            try {
                codec.setCallback(this, handler);
                codec.configure(format, surface, null, 0);
                codec.start();
            } catch (RuntimeException error) {
                codec.release(); throw error;
            }
        }

        /** Queues one access unit; a decoder that takes none within a second has failed. */
        void feed(byte[] data, long timeUs) throws IOException, InterruptedException {
            Integer index = inputs.poll(1, TimeUnit.SECONDS);
            if (index == null) throw new IOException(name + " took no input for 1 s");
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear(); buffer.put(data);
            codec.queueInputBuffer(index, 0, data.length, timeUs, 0);
        }

        @Override public void onInputBufferAvailable(MediaCodec codec, int index) { inputs.add(index); }

        @Override public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (released) return;
            try {
                codec.releaseOutputBuffer(index, info.presentationTimeUs * 1000);
            } catch (IllegalStateException gone) {
                return;
            }
            if (rendered) return;
            rendered = true; listener.rendered(name);
            if (announce) listener.videoTransition(false);
        }

        @Override public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            if (released) return;
            // Decoders may pad the picture and give its visible part as a crop rectangle.
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                listener.videoSize(format.getInteger("crop-right") - format.getInteger("crop-left") + 1,
                    format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1);
            } else {
                listener.videoSize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }

        @Override public void onError(MediaCodec codec, MediaCodec.CodecException error) {
            if (released) return;
            listener.failed("Video decoder: " + name + " " + error.getDiagnosticInfo());
        }
    }
}
