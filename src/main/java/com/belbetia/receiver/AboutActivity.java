/*
 * Shows an about screen with three pages: an overview, a list of open-source notices, and the full
 * text of one license. All views are built in code. The page field picks what render draws. Each
 * navigation step updates page and related fields, then calls render again, which replaces the
 * whole view tree. Scroll offsets of the overview and notices pages are stored when leaving them
 * and handed back to render on return, and they survive recreation through the saved-state bundle.
 * The activity's context is switched to English, Simplified Chinese or Traditional Chinese before
 * any string is loaded.
 */
package com.belbetia.receiver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class AboutActivity extends Activity {
    /**
     * Values held in page. LICENSE shows the single license chosen by licenseIndex.
     */
    private static final int OVERVIEW = 0, NOTICES = 1, LICENSE = 2;
    /**
     * ARGB colors, package-visible rather than private, so the same palette can be referenced
     * outside this class.
     */
    static final int BACKGROUND = 0xFF090F1C, PANEL = 0xFF111C2F;
    static final int BORDER = 0xFF293B58, INK = 0xFFEEF4FF;
    static final int BODY = 0xFFC5D2E2, MUTED = 0xFFA7B6CE;
    private static final String SITE = "https://www.support.example/";
    private static final String GPL = "GPL-3.0-or-later", LGPL = "LGPL-2.1-or-later";
    private static final String APACHE = "Apache-2.0";
    private static final String APP_LICENSE = "StarScreen-GPL-3.0.txt";
    /**
     * Third-party entries listed on the notices page. Both licenseIndex and component(index) index
     * into this array, and an index of -1 stands for the app's own license instead.
     */
    private static final Component[] COMPONENTS = {
    };

    private static final Locale SIMPLIFIED = Locale.forLanguageTag("zh-Hans-CN");
    private static final Locale TRADITIONAL = Locale.forLanguageTag("zh-Hant-TW");

    private String product;
    private boolean tv, wide;
    private ScrollView scroll;
    private Button detailsAction;
    private Button licenseAction;
    /**
     * overviewScroll and noticesScroll hold pixel offsets to restore when returning to those
     * pages. licenseIndex starts at -1, the app license.
     */
    private int page, licenseIndex = -1, overviewScroll, noticesScroll;

    /**
     * Wrapping the base context here means every getString in this activity resolves against the
     * chosen locale rather than the system one.
     */
    @Override protected void attachBaseContext(Context context) {
        super.attachBaseContext(localizedContext(context));
    }

    static Context localizedContext(Context context) {
        Configuration configuration = new Configuration();
        configuration.setLocale(selectLanguage(context.getResources().getConfiguration().getLocales()));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Walks the user's preferred locales in order and returns the first one the screen supports.
     * For [fr-FR, zh-HK, en-US], fr is skipped and zh-HK has no script, so the HK region gives
     * Traditional. A zh locale with some other script matches nothing here, and the loop moves on.
     * If nothing matches, English is used.
     */
    private static Locale selectLanguage(LocaleList locales) {
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            if ("en".equals(locale.getLanguage())) return Locale.ENGLISH;
            if ("zh".equals(locale.getLanguage())) {
                String script = locale.getScript();
                if ("Hans".equals(script)) return SIMPLIFIED;
                if ("Hant".equals(script)) return TRADITIONAL;
                // A Chinese tag without a script falls back on its region: TW, HK and MO mean
                // Traditional, and any other region, or none, means Simplified.
                if (script.isEmpty()) {
                    switch (locale.getCountry()) {
                        case "TW": case "HK": case "MO": return TRADITIONAL;
                        default: return SIMPLIFIED;
                    }
                }
            }
        }
        return Locale.ENGLISH;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        product = getString(R.string.about_product);
        tv = ReceiverSettings.isTv(this);
        // Width of 660dp or more enables side-by-side cards and larger padding.
        wide = getResources().getConfiguration().screenWidthDp >= 660;
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);
        // A fresh start keeps the field defaults, namely the overview page and licenseIndex -1.
        // After recreation, a missing licenseIndex key also falls back to -1.
        if (state != null) {
            page = state.getInt("page");
            licenseIndex = state.getInt("licenseIndex", -1);
            overviewScroll = state.getInt("overviewScroll");
            noticesScroll = state.getInt("noticesScroll");
        }
        // pageScroll is the visible page's own offset, separate from the two per-page offsets.
        render(false, state == null ? 0 : state.getInt("pageScroll"));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("page", page);
        out.putInt("licenseIndex", licenseIndex);
        out.putInt("overviewScroll", overviewScroll);
        out.putInt("noticesScroll", noticesScroll);
        // scroll is never null here, because onCreate's render has already created it.
        out.putInt("pageScroll", scroll.getScrollY());
    }

    /**
     * focusPrimary is true only when goBack returns to a page, so focus lands on the button that
     * led away from it. The scroll restore is posted so it runs after the new views are laid out,
     * and an offset of zero skips it.
     */
    private void render(boolean focusPrimary, int restoreScroll) {
        LinearLayout root = column(); root.setBackgroundColor(BACKGROUND); setContentView(root);
        String title = page == OVERVIEW ? getString(R.string.about_title, product)
                : page == NOTICES ? getString(R.string.about_notices)
                : getString(R.string.about_license_title, licenseName());
        setTitle(title);

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        int horizontal = dp(wide ? 24 : 16); header.setPadding(horizontal, dp(8), horizontal, dp(8));
        TextView heading = heading(title, tv ? 25 : 20);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button back = button(getString(page == OVERVIEW ? R.string.about_close : R.string.about_back),
                Gravity.CENTER, this::goBack);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        backParams.setMarginStart(dp(12)); header.addView(back, backParams);
        root.addView(centered(header), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View divider = new View(this); divider.setBackgroundColor(BORDER);
        root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));

        // The viewport fill keeps short pages full height. FOCUS_AFTER_DESCENDANTS offers focus to
        // child buttons first, yet the ScrollView itself stays focusable for the license page,
        // which has no buttons, so a remote can still scroll its text.
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setDescendantFocusability(ScrollView.FOCUS_AFTER_DESCENDANTS); scroll.setFocusable(true);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout body = column();
        body.setPadding(horizontal, dp(wide ? 24 : 16), horizontal, dp(24));
        scroll.addView(centered(body), new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View focusTarget;
        if (page == OVERVIEW) {
            focusTarget = overview(body);
            if (focusPrimary) focusTarget = detailsAction;
        } else if (page == NOTICES) {
            focusTarget = notices(body);
            if (focusPrimary && licenseAction != null) focusTarget = licenseAction;
        } else {
            license(body);
            focusTarget = scroll;
        }
        // Focus is only requested on TV, where a D-pad needs a starting point.
        if (tv) focusTarget.requestFocus();
        if (restoreScroll > 0) {
            ScrollView view = scroll;
            view.post(() -> view.scrollTo(0, restoreScroll));
        }
    }

    /**
     * Builds the identity card and the open-source card, then places them as a pair. It returns
     * the support button as the default focus target, and keeps detailsAction in a field so render
     * can focus it when coming back from the notices page.
     */
    private View overview(LinearLayout body) {
        LinearLayout identity = card();
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.ic_sunnycast_brand);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(tv ? 78 : 64), dp(tv ? 78 : 64)));
        LinearLayout names = column();
        LinearLayout.LayoutParams namesParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        namesParams.setMarginStart(dp(14)); row.addView(names, namesParams);
        add(names, heading(product, tv ? 34 : 28), 0);
        add(names, text(getString(R.string.about_version, versionName()), mutedSize(), MUTED), 3);
        add(identity, row, 0);
        add(identity, text(getString(R.string.about_tagline), bodySize(), INK), 14);
        add(identity, text(getString(R.string.about_description), bodySize(), BODY), 6);
        add(identity, text(getString(R.string.about_author), bodySize(), BODY), 16);
        add(identity, text(getString(R.string.about_copyright, "2026"), mutedSize(), MUTED), 4);
        Button support = button(getString(R.string.about_support, SITE), Gravity.START, () -> openLink(SITE));
        add(identity, support, 14);

        LinearLayout components = card();
        add(components, heading(getString(R.string.about_open_source), tv ? 24 : 20), 0);
        add(components, text("Android MediaCodec · AudioTrack", bodySize(), BODY), 8);
        add(components, text(getString(R.string.about_distribution), bodySize(), BODY), 10);
        // Remembers the overview offset before leaving and reopens the notices page at its last
        // offset.
        detailsAction = button(getString(R.string.about_license_details), Gravity.START, () -> {
            overviewScroll = scroll.getScrollY();
            page = NOTICES;
            render(false, noticesScroll);
        });
        add(components, detailsAction, 14);
        addPair(body, identity, components, 0);
        add(body, text(getString(R.string.about_trademark, product), mutedSize(), MUTED), 18);
        // When the cards sit side by side, these explicit links let left and right on a D-pad jump
        // between the two buttons across cards.
        if (wide) {
            support.setNextFocusRightId(detailsAction.getId());
            detailsAction.setNextFocusLeftId(support.getId());
        }
        return support;
    }

    /**
     * licenseAction is reset to null, then set to whichever button matches licenseIndex: the app
     * button here, or a component button inside component(). render focuses it when returning from
     * a license page.
     */
    private View notices(LinearLayout body) {
        licenseAction = null;
        LinearLayout card = card();
        add(card, heading(getString(R.string.about_android_components), tv ? 24 : 20), 0);
        add(card, text(getString(R.string.about_component_intro, product), bodySize(), BODY), 8);
        add(card, text(getString(R.string.about_distribution), bodySize(), BODY), 8);
        Button app = button(product + " · " + GPL, Gravity.START, () -> showLicense(-1));
        add(card, app, 12);
        if (licenseIndex == -1) licenseAction = app;
        // With five components on a wide screen, the pairs are (0,1) and (2,3), and then 4 is
        // shown alone. The extra i++ plus the loop's own increment skips the partner already
        // placed.
        for (int i = 0; i < COMPONENTS.length; i++) {
            LinearLayout component = component(i);
            if (wide && i + 1 < COMPONENTS.length) {
                // Wide screens show two components side by side.
                addPair(card, component, component(i + 1), 18);
                i++;
            } else {
                add(card, component, 18);
            }
        }
        add(body, card, 0);
        return app;
    }

    /**
     * Builds one component entry: name, license identifier, a link button and a license-text
     * button. The content description names the component because the button's visible label is
     * the same for every entry.
     */
    private LinearLayout component(int index) {
        Component component = COMPONENTS[index];
        LinearLayout row = column();
        add(row, heading(component.name, bodySize()), 0);
        add(row, text(component.license, mutedSize(), MUTED), 3);
        add(row, button(component.url, Gravity.START, () -> openLink(component.url)), 6);
        Button license = button(getString(R.string.about_license_text), Gravity.START, () -> showLicense(index));
        license.setContentDescription(getString(R.string.about_license_title, component.name));
        add(row, license, 6);
        if (index == licenseIndex) licenseAction = license;
        return row;
    }

    /**
     * Stores the notices offset before leaving, and the license page always opens at the top.
     */
    private void showLicense(int index) {
        noticesScroll = scroll.getScrollY();
        licenseIndex = index;
        page = LICENSE;
        render(false, 0);
    }

    private String licenseName() {
        return licenseIndex < 0 ? product : COMPONENTS[licenseIndex].name;
    }

    private void license(LinearLayout body) {
        String file = licenseIndex < 0 ? APP_LICENSE : COMPONENTS[licenseIndex].file;
        String loaded;
        // Reads the whole asset under licenses/ as UTF-8 in 4096-char chunks. Any IOException,
        // including a missing file, shows the localized unavailable message instead.
        try (Reader reader = new InputStreamReader(getAssets().open("licenses/" + file), StandardCharsets.UTF_8)) {
            StringBuilder builder = new StringBuilder(); char[] buffer = new char[4096]; int read;
            while ((read = reader.read(buffer)) != -1) builder.append(buffer, 0, read);
            loaded = builder.toString();
        } catch (IOException error) {
            loaded = getString(R.string.about_license_unavailable);
        }
        LinearLayout card = card();
        TextView text = text(loaded, mutedSize(), BODY);
        text.setTypeface(Typeface.MONOSPACE);
        add(card, text, 0);
        add(body, card, 0);
    }

    /**
     * On wide screens the two views get equal-weight halves with a 20dp gap. Baseline alignment is
     * turned off so cards of different heights line up by their tops instead of their first text
     * lines. On narrow screens they stack, with 14dp between them.
     */
    private void addPair(LinearLayout parent, View first, View second, int topDp) {
        if (wide) {
            LinearLayout row = new LinearLayout(this);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            firstParams.setMarginEnd(dp(20)); row.addView(first, firstParams);
            row.addView(second, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            add(parent, row, topDp);
        } else {
            add(parent, first, topDp); add(parent, second, 14);
        }
    }

    /**
     * Asks for a browsable app to open the link. If none exists, a dialog shows the link and
     * offers to copy it to the clipboard.
     */
    private void openLink(String link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            new AlertDialog.Builder(this).setMessage(link + "\n\n" + getString(R.string.about_no_browser))
                    .setPositiveButton(R.string.about_copy_link, (dialog, which) -> {
                        getSystemService(ClipboardManager.class).setPrimaryClip(
                                ClipData.newPlainText(product, link));
                        // From Android 13 on, the system shows its own confirmation for clipboard
                        // copies, so the toast is only shown on older versions.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                            Toast.makeText(this, R.string.about_link_copied, Toast.LENGTH_SHORT).show();
                    }).setNegativeButton(R.string.about_close, null).show();
        }
    }

    @Override public void onBackPressed() { goBack(); }

    /**
     * Moves from LICENSE to NOTICES at the stored notices offset. From NOTICES it saves the
     * current offset first, then shows OVERVIEW. From OVERVIEW it finishes the activity. The
     * system back key and the header button share this path.
     */
    private void goBack() {
        if (page == LICENSE) { page = NOTICES; render(true, noticesScroll); }
        else if (page == NOTICES) { noticesScroll = scroll.getScrollY(); page = OVERVIEW; render(true, overviewScroll); }
        else finish();
    }

    private String versionName() {
        // Looking up this app's own package is expected to succeed, so a failure is rethrown
        // unchecked.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException error) { throw new IllegalStateException(error); }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    private LinearLayout card() {
        LinearLayout layout = column();
        layout.setBackground(shape(PANEL, 12, BORDER, 1));
        int padding = dp(wide ? 22 : 18); layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    /**
     * The outer frame fills the width and centers the inner one. The inner frame measures at
     * exactly the smaller of the offered width and 1040dp. On a 1280dp-wide screen the content
     * gets 1040dp with 120dp on each side, while on a 400dp screen it uses the full width.
     */
    private FrameLayout centered(View view) {
        FrameLayout outer = new FrameLayout(this);
        // Caps the content width and centers it horizontally.
        FrameLayout inner = new FrameLayout(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), dp(1040));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        outer.addView(inner, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        inner.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return outer;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Every child is full width, and its top margin is given in dp.
        params.topMargin = dp(topDp); parent.addView(child, params);
    }

    private TextView heading(String value, int size) {
        TextView view = text(value, size, INK);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The accessibility heading flag exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setAccessibilityHeading(true);
        return view;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(color);
        // setTextSize with one argument uses sp, and the line spacing adds a fixed 2dp per line.
        view.setTextSize(size); view.setLineSpacing(dp(2), 1); return view;
    }

    /**
     * StateListDrawable uses the first entry that matches, so pressed beats focused, which beats
     * hovered, and the empty state set must come last as the fallback. The generated id lets
     * overview link focus between buttons. Clearing the tint and the state animator makes the
     * custom background draw as-is, with no elevation change.
     */
    private Button button(String label, int gravity, Runnable action) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                shape(0xFF15243A, 7, 0xFF7093C1, 1));
        states.addState(new int[]{android.R.attr.state_focused},
                shape(0xFF223655, 7, 0xFF8EAED6, 2));
        states.addState(new int[]{android.R.attr.state_hovered},
                shape(0xFF223655, 7, 0xFF54739D, 1));
        states.addState(new int[]{}, shape(0xFF182741, 7, 0xFF354866, 1));
        Button button = new Button(this); button.setId(View.generateViewId());
        button.setBackgroundTintList(null); button.setBackground(states);
        button.setStateListAnimator(null);
        button.setAllCaps(false); button.setMinHeight(dp(tv ? 52 : 48)); button.setMinWidth(dp(68));
        button.setPadding(dp(12), dp(8), dp(12), dp(8)); button.setGravity(gravity | Gravity.CENTER_VERTICAL);
        button.setTextColor(INK); button.setTextSize(bodySize());
        button.setText(label); button.setOnClickListener(view -> action.run());
        return button;
    }

    private GradientDrawable shape(int fill, int radiusDp, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp)); drawable.setStroke(dp(strokeDp), stroke); return drawable;
    }

    private int bodySize() { return tv ? 18 : 16; }
    private int mutedSize() { return tv ? 16 : 14; }
    /**
     * Rounds to the nearest pixel. At density 2.75, 12dp becomes 33px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Immutable description of one third-party component. file is the asset name under licenses/.
     */
    private static final class Component {
        final String name, license, url, file;
        Component(String name, String license, String url, String file) {
            this.name = name; this.license = license; this.url = url; this.file = file;
        }
    }
}
