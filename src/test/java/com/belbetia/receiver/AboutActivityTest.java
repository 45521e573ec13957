/*
 * Checks the About screen under Robolectric. The tests follow its pages through buttons found by
 * their labels and check that the open page survives recreation. They also check which of English,
 * simplified Chinese or traditional Chinese localizedContext picks for a given list of locales.
 * Each assertion reads the whole window as text, one line per view, and matches its opening lines.
 */
package com.belbetia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Flattens the activity's whole view tree into text; the startsWith checks depend on its
     * top-to-bottom order.
     */
    private static String text(ActivityController<AboutActivity> about) {
        return Device.text(about.get().getWindow().getDecorView());
    }

    /**
     * Clicks the Button whose text equals the label exactly, so labels must be given in the
     * language the screen shows.
     */
    private static void click(ActivityController<AboutActivity> about, String label) {
        Device.find(about.get().getWindow().getDecorView(),
            view -> view instanceof Button button && button.getText().toString().equals(label)).performClick();
    }

    /**
     * Two clicks reach the license page, which must still be shown after recreate. Two Backs then
     * return to the first page, whose Close finishes the activity.
     */
    @Test public void pagesGoForwardAndBackAndSurviveRecreation() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(text(about).startsWith("About StarScreen\nClose\nStarScreen\nVersion 1.0.0\n"));
        click(about, "Licenses and notices");
        assertTrue(text(about).startsWith("Notices\nBack\nAndroid components\n"));
        click(about, "StarScreen · GPL-3.0-or-later");
        assertTrue(text(about).startsWith("StarScreen license\nBack\n"));
        assertTrue(text(about).contains("GNU GENERAL PUBLIC LICENSE\n                       Version 3, 29 June 2007"));
        about.recreate();
        assertTrue(text(about).startsWith("StarScreen license\nBack\n"));
        click(about, "Back");
        assertTrue(text(about).startsWith("Notices\n"));
        click(about, "Back");
        click(about, "Close");
        assertTrue(about.get().isFinishing());
    }

    /**
     * Builds a context whose configuration holds the given language tags in order and returns the
     * About label that localizedContext resolves. The label shows which string table was chosen.
     */
    private static String about(String... languages) {
        Configuration configuration = new Configuration();
        configuration.setLocales(LocaleList.forLanguageTags(String.join(",", languages)));
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(configuration);
        return AboutActivity.localizedContext(context).getString(R.string.about_entry);
    }

    /**
     * French is passed over for zh-HK, which gives traditional Chinese. The script subtag outranks
     * the region: zh-Hans-HK gives simplified and zh-Hant-CN gives traditional. With no Chinese in
     * the list, or with English listed first, the result is English.
     */
    @Test public void languageIsEnglishOrSimplifiedOrTraditionalChinese() {
        assertEquals("關於", about("fr-FR", "zh-HK"));
        assertEquals("关于", about("zh-Hans-HK"));
        assertEquals("关于", about("zh-CN"));
        assertEquals("關於", about("zh-Hant-CN"));
        assertEquals("About", about("fr-FR", "de-DE"));
        assertEquals("About", about("en-GB", "zh-TW"));
    }
}
