/*
 * Decides which video modes this device can decode and advertises them as a JSON list. A mode must
 * first pass the caps set by the quality setting. It then needs at least one regular platform
 * decoder whose capabilities accept the size, rate and codec type. modes walks a fixed grid of
 * candidates through that check and keeps the ones that pass.
 */
package com.belbetia.receiver;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReceiverCapabilities {
    /**
     * Only the exact string "hevc" selects HEVC. Any other value, including null, maps to the AVC
     * type.
     */
    static String mime(String codec) {
        return "hevc".equals(codec) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    /**
     * From Android Q the platform flag decides. On older releases a name that starts with a
     * platform software prefix or contains ".sw." counts as software, and every other name counts
     * as hardware.
     */
    static boolean hardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated();
        String name = info.getName().toLowerCase(Locale.ROOT);
        return !(name.startsWith("omx.google.") || name.startsWith("c2.android.") ||
            name.contains(".sw."));
    }

    /**
     * Encoders are rejected first. Software decoders are also rejected for widths above 1920. The
     * cheaper size-and-rate check runs before building a full format for isFormatSupported. Above
     * 1920 the format also pins HEVC Main or AVC High. A codec that lacks the type throws, and
     * that counts as unsupported.
     */
    static boolean supports(
        MediaCodecInfo info, String codec, int width, int height, int fps) {
        if (info.isEncoder() || (width > 1920 && !hardware(info))) return false;
        try {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime(codec));
            MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
            if (video == null || !video.areSizeAndRateSupported(width, height, fps)) return false;
            MediaFormat format = MediaFormat.createVideoFormat(mime(codec), width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            if (width > 1920) format.setInteger(MediaFormat.KEY_PROFILE,
                "hevc".equals(codec) ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain :
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            return capabilities.isFormatSupported(format);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Worked caps: quality 0 allows up to 1920×1080 at 60 fps, quality 1 up to 1920×1080 at 30,
     * and quality 2 up to 1280×720 at 30. Both sides must also be even and at least 16, so
     * 1279×720 fails.
     */
    static boolean allowed(ReceiverSettings settings, int width, int height, int fps) {
        int maxWidth = settings.quality == 2 ? 1280 : 1920;
        int maxHeight = settings.quality == 2 ? 720 : 1080;
        int maxFps = settings.quality == 0 ? 60 : 30;
        return width >= 16 && height >= 16 && width <= maxWidth && height <= maxHeight &&
            (width & 1) == 0 && (height & 1) == 0 && fps >= 1 && fps <= maxFps;
    }

    /**
     * Short-circuits on the codec name and quality caps before the costlier codec list scan. It
     * returns on the first decoder that qualifies, and an empty list yields false.
     */
    static boolean supports(
        ReceiverSettings settings, String codec, int width, int height, int fps) {
        if (!("h264".equals(codec) || "hevc".equals(codec)) || !allowed(settings, width, height, fps)) {
            return false;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (supports(info, codec, width, height, fps)) return true;
        }
        return false;
    }

    /**
     * Tries 2 sizes × 3 rates × 2 codecs = 12 candidates, with HEVC listed before H.264 for each
     * size and rate. With quality 2 only 1280×720 at 30 fps can pass, so at most two entries
     * result.
     */
    static JSONArray modes(ReceiverSettings settings) throws Exception {
        JSONArray modes = new JSONArray();
        for (int[] size : new int[][] { {1280, 720}, {1920, 1080} }) {
            for (int fps : new int[] {30, 50, 60}) {
                for (String codec : new String[] {"hevc", "h264"}) {
                    if (supports(settings, codec, size[0], size[1], fps)) modes.put(new JSONObject()
                        .put("codec", codec).put("width", size[0]).put("height", size[1])
                        .put("fps", fps));
                }
            }
        }
        return modes;
    }
}
