/*
 * Shows the receiver's live state and drives the receiver. The screen is built in code and binds
 * to ReceiverService from onStart to onStop. While bound, it attaches as the service's Observer,
 * so update repaints the labels, the pairing code, the cover over the player and the requested
 * orientation. The player's surface follows the SurfaceView's lifecycle and reaches the service
 * from whichever side appears second: surfaceCreated or onServiceConnected. Start, stop, suspend
 * and restart go through the static ReceiverService.command. The bound instance supplies
 * running(), logs and the surface hand-off.
 */
package com.belbetia.receiver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.belbetia.receiver.AboutActivity.BACKGROUND;
import static com.belbetia.receiver.AboutActivity.BODY;
import static com.belbetia.receiver.AboutActivity.INK;
import static com.belbetia.receiver.AboutActivity.MUTED;
import static com.belbetia.receiver.AboutActivity.PANEL;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The receiver's screen: its name, state, address and pairing code above the player, with the
 * receiver's controls below. Views are built in code, as on the About screen. ReceiverService is
 * bound while the screen is visible, and the player's surface is handed to it while it exists.
 */
public final class MainActivity extends Activity
    implements ReceiverService.Observer, SurfaceHolder.Callback {
    /**
     * Request code for the log document picker; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int EXPORT = 1;

    /**
     * Non-null only between onServiceConnected and either onStop or a disconnection; callers check
     * it or run only after the connection.
     */
    private ReceiverService service;
    /**
     * Replaced when the dialog saves, so onStop's background check and update's rotate check use
     * the new values at once.
     */
    private ReceiverSettings settings;
    /**
     * Last state given to update, STOPPED until the first one; the settings dialog uses it to warn
     * that saving disconnects a stream.
     */
    private ReceiverService.State state = ReceiverService.State.STOPPED;
    /**
     * Null before surfaceCreated and after surfaceDestroyed; it is kept so that a binding that
     * connects later can still receive it.
     */
    private Surface surface;
    /**
     * Set when a document is chosen and cleared as soon as export begins writing.
     */
    private Uri pendingExport;
    /**
     * Set only when onStop suspends a running receiver, so the next onStart sends START exactly
     * once; it is not kept in the saved instance state.
     */
    private boolean suspended;
    /**
     * The player's aspect ratio, 16:9 until update reports a picture size.
     */
    private int pictureWidth = 16, pictureHeight = 9;
    private TextView name, status, endpoint, detail, pin, instruction, overlay;
    private FrameLayout player;
    private Button toggle;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName component, IBinder binder) {
            service = ((ReceiverService.LocalBinder) binder).service();
            // surfaceCreated may already have run before the binding connected; its surface, or
            // null if there is none yet, is passed here.
            service.surface(surface); service.attach(MainActivity.this);
            // A document chosen while the screen was hidden is written once the service is back.
            if (pendingExport != null) export(pendingExport);
        }

        // After an unexpected disconnect, running() returns false and the surface and export paths
        // skip the service until it reconnects.
        @Override public void onServiceDisconnected(ComponentName component) { service = null; }
    };

    /** The same language choice as the About screen. */
    @Override protected void attachBaseContext(Context context) {
        super.attachBaseContext(AboutActivity.localizedContext(context));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        settings = ReceiverSettings.read(this);
        // The views must exist before onStart binds, because update writes straight into these
        // fields.
        setContentView(screen());
        // The foreground service's notification needs this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        // Only a fresh start counts as opening the app; a recreation keeps what the user chose.
        if (state == null && settings.launch) ReceiverService.command(this, ReceiverService.START);
    }

    @Override protected void onStart() {
        super.onStart();
        // The connection is delivered later, on the main thread, so service stays null for the
        // rest of onStart.
        bindService(new Intent(this, ReceiverService.class), connection, BIND_AUTO_CREATE);
        // This START goes through command rather than the bound instance, so it does not wait for
        // the binding above.
        if (suspended) { suspended = false; ReceiverService.command(this, ReceiverService.START); }
    }

    @Override protected void onStop() {
        // Leaving the app, not a configuration change, suspends a running receiver when receiving
        // in the background is off; coming back starts it again.
        if (!isChangingConfigurations() && !settings.background && running()) {
            // running() reads the bound service, so a receiver already paused with the toggle is
            // not marked suspended and is not restarted on return.
            suspended = true; ReceiverService.command(this, ReceiverService.SUSPEND);
        }
        // Detaching before unbinding stops the service from calling update on views that are no
        // longer shown.
        if (service != null) service.detach(this);
        // Cleared by hand because onServiceDisconnected is not called for an unbind that the
        // client asks for.
        unbindService(connection); service = null;
        super.onStop();
    }

    private View screen() {
        LinearLayout root = column(); root.setBackgroundColor(BACKGROUND);
        int padding = dp(16); root.setPadding(padding, padding, padding, padding);
        name = text(24, INK); root.addView(name);
        status = text(18, BODY); root.addView(status);
        endpoint = text(16, MUTED); root.addView(endpoint);
        detail = text(16, BODY); root.addView(detail);
        // update shows this large code and the instruction together, and hides both when the view
        // state carries no code.
        pin = text(48, INK); pin.setLetterSpacing(0.2f); root.addView(pin);
        instruction = text(16, BODY); instruction.setText(R.string.pairing_instruction);
        root.addView(instruction);

        // The player keeps the picture's width:height, as large as the space around it allows.
        player = new FrameLayout(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                // Example: 1000 × 1000 at 16:9 gives 1000 × 562.
                if ((long) width * pictureHeight > (long) height * pictureWidth) {
                    // Example: 1000 × 400 at 16:9 gives 9000 > 6400, so the width becomes 400 × 16
                    // / 9 = 711, and the player measures 711 × 400.
                    width = (int) ((long) height * pictureWidth / pictureHeight);
                } else {
                    height = (int) ((long) width * pictureHeight / pictureWidth);
                }
                // Both sizes are forced EXACTLY so the SurfaceView and the overlay fill exactly
                // the computed box.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        player.setBackgroundColor(0xFF000000);
        // The activity is the holder's callback, so the surface field follows this view's surface
        // as it is created and destroyed.
        SurfaceView video = new SurfaceView(this); video.getHolder().addCallback(this);
        player.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The overlay sits over the video; update hides it only once a picture can be shown.
        overlay = text(18, MUTED); overlay.setGravity(Gravity.CENTER);
        player.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout stage = new FrameLayout(this);
        // WRAP_CONTENT lets the player report its reduced size, and CENTER places it in the middle
        // of the stage.
        stage.addView(player, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the stage all the height left over by the text rows and the
        // button row.
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        stageParams.topMargin = dp(12); root.addView(stage, stageParams);

        LinearLayout actions = new LinearLayout(this); actions.setBackgroundColor(PANEL);
        // The action is chosen at click time from running(), so with no service bound the button
        // always sends START.
        toggle = button(actions, R.string.start_receiving, () -> ReceiverService.command(this,
            running() ? ReceiverService.STOP : ReceiverService.START));
        button(actions, R.string.receiver_settings, this::settings);
        button(actions, R.string.export_logs, this::exportLogs);
        button(actions, R.string.about_entry, () -> startActivity(new Intent(this, AboutActivity.class)));
        root.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return root;
    }

    @Override public void update(ReceiverService.ViewState view) {
        state = view.state;
        name.setText(view.name);
        status.setText(ReceiverService.status(this, view.state));
        endpoint.setText(view.address.isEmpty() ? getString(R.string.no_lan) :
            getString(R.string.lan_endpoint, view.address + (view.port > 0 ? ":" + view.port : "")));
        detail.setText(view.detail); detail.setVisibility(view.detail.isEmpty() ? View.GONE : View.VISIBLE);
        pin.setText(view.pin);
        int pairing = view.pin.isEmpty() ? View.GONE : View.VISIBLE;
        pin.setVisibility(pairing); instruction.setVisibility(pairing);
        // AUDIO always shows the audio message, and any state other than VIDEO shows waiting. In
        // VIDEO, a picture switch shows preparing and an empty codec shows waiting. Only a VIDEO
        // state with a codec and no switch gives 0, which hides the overlay.
        int cover = view.state == ReceiverService.State.AUDIO ? R.string.receiving_cast_audio :
            view.state != ReceiverService.State.VIDEO ? R.string.waiting_picture :
            view.switchingVideo ? R.string.preparing_picture :
            view.codec.isEmpty() ? R.string.waiting_picture : 0;
        overlay.setText(cover == 0 ? "" : getString(cover));
        overlay.setVisibility(cover == 0 ? View.GONE : View.VISIBLE);
        // Only a changed size triggers requestLayout, which runs the player's onMeasure again with
        // the new ratio.
        if (view.width != pictureWidth || view.height != pictureHeight) {
            pictureWidth = view.width; pictureHeight = view.height; player.requestLayout();
        }
        // The label follows running() rather than view.state.
        toggle.setText(running() ? R.string.pause_receiving : R.string.start_receiving);
        // While video plays, the screen turns with the picture: landscape when wider than tall.
        int orientation = !settings.rotate || view.state != ReceiverService.State.VIDEO ?
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : view.width > view.height ?
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        // For example, with rotate on and a 1080 × 1920 picture, the screen locks to sensor
        // portrait; a square picture also gives portrait, since its width is not greater.
        // Comparing with the current request first avoids asking again on every update.
        if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // With no binding yet, onServiceConnected delivers this surface later.
        surface = holder.getSurface(); if (service != null) service.surface(surface);
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The service is told at once, while the surface still exists.
        surface = null; if (service != null) service.surface(null);
    }

    private void settings() {
        // A fresh copy from storage is edited, so Cancel leaves both the stored settings and
        // this.settings untouched.
        ReceiverSettings edited = ReceiverSettings.read(this);
        LinearLayout form = column(); int padding = dp(20); form.setPadding(padding, dp(8), padding, 0);
        TextView label = text(14, MUTED); label.setText(R.string.receiver_name); form.addView(label);
        EditText nameField = new EditText(this); nameField.setSingleLine(); nameField.setText(edited.name);
        form.addView(nameField);
        Spinner quality = new Spinner(this);
        quality.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
            ReceiverSettings.QUALITY));
        // Quality is stored as an index into ReceiverSettings.QUALITY, which is the same as the
        // spinner's position.
        quality.setSelection(edited.quality); form.addView(quality);
        Switch audio = option(form, R.string.play_sender_audio, edited.audio);
        Switch pinRule = option(form, R.string.screen_pin_pairing, edited.pin);
        Switch launch = option(form, R.string.start_when_opened, edited.launch);
        Switch boot = option(form, R.string.start_after_boot, edited.boot);
        Switch background = option(form, R.string.receive_in_background, edited.background);
        Switch rotate = option(form, R.string.rotate_with_cast, edited.rotate);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.receiver_settings)
            .setView(scroll).setNegativeButton(R.string.cancel, null)
            .setPositiveButton(running() ? R.string.save_restart : R.string.save, null);
        // A session that is already playing audio or video also gets a message that saving will
        // disconnect it.
        if (state == ReceiverService.State.AUDIO || state == ReceiverService.State.VIDEO) {
            builder.setMessage(R.string.save_disconnects);
        }
        AlertDialog dialog = builder.show();
        // Set after show() so that an invalid name keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String value = nameField.getText().toString();
            // A name that validName rejects, such as "kitchen.local" in the tests, leaves the
            // dialog open with an error on the field and saves nothing.
            if (!ReceiverSettings.validName(value)) {
                nameField.setError(getString(R.string.invalid_receiver_name)); return;
            }
            edited.name = value; edited.quality = quality.getSelectedItemPosition();
            edited.audio = audio.isChecked(); edited.pin = pinRule.isChecked();
            edited.launch = launch.isChecked(); edited.boot = boot.isChecked();
            edited.background = background.isChecked(); edited.rotate = rotate.isChecked();
            // The name is shown at once, before the service reports it, and this.settings takes
            // the new values for onStop and update.
            edited.save(this); settings = edited; name.setText(value);
            // A restart applies the new name, quality and code rule to the running receiver.
            if (running()) ReceiverService.command(this, ReceiverService.RESTART);
            dialog.dismiss();
        });
    }

    private void exportLogs() {
        try {
            // The picker suggests the name receiver-log.txt. With no app able to create documents,
            // the ActivityNotFoundException turns into a toast.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "receiver-log.txt"), EXPORT);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, R.string.no_document_picker, Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Cancelled pickers, other request codes and results without a URI are ignored.
        if (request != EXPORT || result != RESULT_OK || data == null || data.getData() == null) return;
        // The result can arrive before the new binding connects, so the URI is kept for
        // onServiceConnected to write.
        pendingExport = data.getData();
        if (service != null) export(pendingExport);
    }

    private void export(Uri target) {
        // Cleared first, so a failed write is not retried on the next connection.
        pendingExport = null;
        int message = R.string.logs_exported;
        // The stream closes even when the write throws. A null stream is turned into an
        // IOException, and any IOException or RuntimeException ends in the same failure toast.
        try (OutputStream output = getContentResolver().openOutputStream(target)) {
            if (output == null) throw new IOException("No stream for " + target);
            output.write(service.logs().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException error) {
            message = R.string.logs_save_failed;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Whether the bound receiver is running; false while the service is not bound. */
    private boolean running() { return service != null && service.running(); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    private TextView text(int size, int color) {
        TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(color); return view;
    }

    /**
     * Width 0 with weight 1 gives each button an equal share of the row.
     */
    private Button button(LinearLayout parent, int label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return button;
    }

    private Switch option(LinearLayout form, int label, boolean checked) {
        Switch option = new Switch(this); option.setText(label); option.setChecked(checked);
        form.addView(option); return option;
    }

    /**
     * Rounds dp times the display density; for example, 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
