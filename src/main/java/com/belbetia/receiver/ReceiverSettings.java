/*
 * Loads and saves receiver preferences in a private SharedPreferences file, filling defaults. read
 * also performs a one-time migration that turns the pin option on and replaces former built-in
 * names with the current localized default. validName checks a user-chosen name, and identity
 * creates and keeps a random 6-byte device identifier on first use.
 */
package com.belbetia.receiver;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

final class ReceiverSettings {
    /**
     * The index is the stored quality, matching the caps in ReceiverCapabilities.allowed: 0 is
     * 1080p60, 1 is 1080p30 and 2 is 720p30.
     */
    static final String[] QUALITY = { "1080p / 60 fps", "1080p / 30 fps", "720p / 30 fps" };

    String name;
    int quality;
    boolean audio, pin, launch, boot, background, rotate;

    static boolean isTv(Context context) {
        return context.getSystemService(UiModeManager.class).getCurrentModeType() ==
            Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("receiver", Context.MODE_PRIVATE);
    }

    static ReceiverSettings read(Context context) {
        SharedPreferences preferences = storage(context);
        // The version marker is stored with the forced value, so the pin is forced on only once
        // and later choices persist.
        if (preferences.getInt("pairing/pinPolicyVersion", 0) < 1) {
            preferences.edit().putBoolean("pin", true)
                .putInt("pairing/pinPolicyVersion", 1).apply();
        }
        boolean tv = isTv(context);
        ReceiverSettings settings = new ReceiverSettings();
        settings.name = preferences.getString("name", null);
        // Former built-in default names are replaced by the current localized default
        if (settings.name == null || "SunnyCast TV".equals(settings.name) ||
            "SunnyCast Mobile".equals(settings.name) || "StarScreen TV".equals(settings.name) ||
            "StarScreen Mobile".equals(settings.name) ||
            "\u70ab\u661f\u00b7\u6620\u5e55 TV".equals(settings.name) ||
            "\u70ab\u661f\u00b7\u6620\u5e55 Mobile".equals(settings.name)) {
            settings.name = context.getString(tv ?
                R.string.receiver_default_tv : R.string.receiver_default_mobile);
        }
        int storedQuality = preferences.getInt("quality", 0);
        // An out-of-range stored value such as 5 or -1 falls back to 0.
        settings.quality = storedQuality < 0 || storedQuality >= QUALITY.length ? 0 : storedQuality;
        settings.audio = preferences.getBoolean("audio", true);
        settings.pin = preferences.getBoolean("pin", true);
        settings.launch = preferences.getBoolean("launch", true);
        settings.boot = preferences.getBoolean("boot", false);
        settings.background = preferences.getBoolean("background", true);
        settings.rotate = preferences.getBoolean("rotate", true);
        return settings;
    }

    /**
     * apply writes asynchronously. The name is stored as given, so callers must check validName
     * first.
     */
    void save(Context context) {
        storage(context).edit()
            .putString("name", name)
            .putInt("quality", quality)
            .putBoolean("audio", audio)
            .putBoolean("pin", pin)
            .putBoolean("launch", launch)
            .putBoolean("boot", boot)
            .putBoolean("background", background)
            .putBoolean("rotate", rotate)
            .apply();
    }

    /**
     * The limit counts UTF-8 bytes, not characters. Seventeen CJK characters take 51 bytes and are
     * rejected, while 50 ASCII characters pass.
     */
    static boolean validName(String value) {
        return !value.isEmpty() && value.getBytes(StandardCharsets.UTF_8).length <= 50 &&
            !value.toLowerCase(Locale.ROOT).contains(".local") &&
            value.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * The synchronized lock and the blocking commit ensure concurrent or back-to-back first calls
     * return the same stored bytes.
     */
    static synchronized byte[] identity(Context context) {
        SharedPreferences preferences = storage(context);
        String encoded = preferences.getString("deviceId", null);
        if (encoded != null) return Base64.decode(encoded, Base64.NO_WRAP);
        // For example, a first byte of 0xFF becomes 0xFE and 0x01 becomes 0x02.
        byte[] raw = new byte[6];
        new SecureRandom().nextBytes(raw);
        // Mark as a locally administered, unicast address
        raw[0] = (byte) ((raw[0] & 0xfc) | 0x02);
        preferences.edit().putString("deviceId", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        return raw;
    }
}
