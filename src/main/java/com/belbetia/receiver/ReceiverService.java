/*
 * Runs the receiver as a foreground service. A START or RESTART makes it watch Wi-Fi and Ethernet
 * networks and pick a LAN address. It then builds a NativeReceiver on a single background thread
 * and registers it with Discovery, retrying up to three times after failures. Engine packets and
 * events drive the MediaPipeline and a ViewState, which each publish pushes to one observer and to
 * the ongoing notification. A generation counter, bumped on each start and each teardown, lets
 * late background results recognise they are stale. Apart from the immediate playback calls in
 * packet and event, state changes run on the main looper.
 */
package com.belbetia.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.net.Inet4Address;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReceiverService extends Service
    implements NativeReceiver.Listener, Discovery.Listener {
    interface Observer {
        void update(ViewState state);
    }

    /**
     * NETWORK is set when no usable LAN address exists. AUDIO and VIDEO follow received media,
     * with VIDEO taking precedence.
     */
    enum State { STOPPED, STARTING, NETWORK, READY, AUDIO, VIDEO, ERROR }

    /**
     * publish passes this same instance every time, so an observer that keeps it sees later
     * changes. 16×9 is the size restored when a media session ends.
     */
    static final class ViewState {
        State state = State.STOPPED;
        String name = "", address = "", pin = "", detail = "", codec = "";
        int port, width = 16, height = 9, decodedWidth, decodedHeight;
        boolean switchingVideo;
    }

    private static final String CHANNEL = "sunnycast-receiver";
    private static final int NOTIFICATION_ID = 7101;
    static final String START = "receiver.start";
    static final String RESTART = "receiver.restart";
    static final String STOP = "receiver.stop";
    static final String SUSPEND = "receiver.suspend";
    static final String OPEN_PLAYER = "receiver.player";

    final class LocalBinder extends Binder {
        ReceiverService service() { return ReceiverService.this; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    /**
     * A single thread makes engine creation and close run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService lifecycle = Executors.newSingleThreadExecutor();
    private final ViewState view = new ViewState();
    private final ArrayDeque<String> journal = new ArrayDeque<>();
    private final Runnable networkChanged = this::syncNetwork;
    private final Runnable retry = this::startEngine;
    private final Runnable expirePin = () -> { view.pin = ""; publish(); };
    /**
     * Fires 15 s after discovery starts. It acts only while the state is still STARTING, so a
     * registration that already succeeded or a torn-down engine makes it a no-op.
     */
    private final Runnable registrationTimeout = () -> {
        Discovery active = this.discovery;
        if (view.state == State.STARTING && active != null) {
            failed(active, "mDNS registration timed out");
        }
    };

    private MediaPipeline playback;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private Observer observer;
    private Discovery discovery;
    /**
     * packet and event compare their source against this field before touching playback.
     */
    private volatile NativeReceiver engine;
    private Network lan;
    private String lanAddress = "";
    /**
     * desired stays true from START or RESTART until STOP, SUSPEND or onDestroy. syncNetwork,
     * startEngine and recover all do nothing while it is false.
     */
    private boolean desired, foreground, resetPending;
    private boolean ready, receivingAudio, receivingVideo;
    /**
     * failures counts retries since the last success. It is reset by a new start command, a new
     * LAN and a successful registration.
     */
    private int failures, generation;

    /**
     * START and RESTART use startForegroundService, which onStartCommand honours by calling
     * startForeground before any other work.
     */
    static void command(Context context, String action) {
        Intent intent = new Intent(context, ReceiverService.class).setAction(action);
        if (START.equals(action) || RESTART.equals(action)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        view.name = ReceiverSettings.read(this).name;
        // Each pipeline callback re-posts to the main looper and rechecks receivingVideo there.
        // Callbacks that arrive after a session ended are therefore dropped.
        playback = new MediaPipeline(new MediaPipeline.Listener() {
            @Override public void videoSize(int width, int height) {
                main.post(() -> {
                    if (!receivingVideo || width <= 0 || height <= 0) return;
                    // Only a change in decoded size is logged, but the size is published on every
                    // callback.
                    if (view.decodedWidth != width || view.decodedHeight != height) {
                        view.decodedWidth = width; view.decodedHeight = height;
                        append("Display area " + width + " × " + height);
                    }
                    view.width = width; view.height = height; publish();
                });
            }

            @Override public void videoTransition(boolean active) {
                main.post(() -> {
                    if (receivingVideo && view.switchingVideo != active) {
                        view.switchingVideo = active; publish();
                    }
                });
            }

            @Override public void rendered(String codec) {
                main.post(() -> {
                    if (!receivingVideo || codec.equals(view.codec)) return;
                    view.codec = codec; append("Video output " + codec); publish();
                });
            }

            // If the engine reports that it handled the playback failure, the message is logged
            // but not shown as detail.
            @Override public void failed(String message) {
                main.post(() -> { if (desired) {
                    append(message);
                    if (engine == null || !engine.playbackFailed(message)) {
                        view.detail = message; publish();
                    }
                }});
            }
        }, ReceiverSettings.isTv(this));
        connectivity = getSystemService(ConnectivityManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, getString(R.string.about_product),
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, is treated as START.
        String action = intent == null ? START : intent.getAction();
        if (STOP.equals(action) || SUSPEND.equals(action)) {
            desired = false; endEngine(); stopMonitoring();
            setState(State.STOPPED, "");
            if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false; stopSelf(); return START_NOT_STICKY;
        }
        if (!foreground) {
            startForeground(NOTIFICATION_ID, notification());
            foreground = true;
        }
        boolean replace = RESTART.equals(action);
        // A repeated START while already running changes nothing. RESTART falls through and
        // replaces the engine.
        if (desired && !replace) return START_STICKY;
        desired = true;
        failures = 0;
        if (replace) endEngine();
        int before = generation;
        monitorNetwork(); syncNetwork();
        // After RESTART, syncNetwork() returns early when the LAN is unchanged, which leaves no
        // engine running. This line starts one. The generation check prevents a second start when
        // syncNetwork() has already begun one.
        if (lan != null && generation == before && engine == null) startEngine();
        return START_STICKY;
    }

    private static boolean emulator() {
        return Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("goldfish");
    }

    /**
     * Registers once. Each callback only schedules a debounced syncNetwork, so a burst of events
     * collapses into one scan.
     */
    private void monitorNetwork() {
        if (networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { debounceNetwork(); }
            @Override public void onLost(Network network) { debounceNetwork(); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { debounceNetwork(); }
        };
        NetworkRequest.Builder request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        // On emulator hardware cellular transport is accepted too, matching the filter in
        // syncNetwork.
        if (emulator()) request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connectivity.registerNetworkCallback(request.build(), networkCallback);
    }

    /**
     * Example: onAvailable followed by onLinkPropertiesChanged 100 ms later cancels the first
     * post, and one syncNetwork runs 400 ms after the second event.
     */
    private void debounceNetwork() {
        main.removeCallbacks(networkChanged);
        main.postDelayed(networkChanged, 400);
    }

    /**
     * Clearing lan here means a later START rescans from scratch instead of hitting the
     * unchanged-network shortcut.
     */
    private void stopMonitoring() {
        if (networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        networkCallback = null; main.removeCallbacks(networkChanged); lan = null; lanAddress = "";
        view.address = "";
    }

    /**
     * The first qualifying network with an address is taken, but the current lan wins if it still
     * qualifies. For example, with B listed before the current A, B is chosen and then replaced by
     * A. The engine restarts only if the network or its address changed.
     */
    private void syncNetwork() {
        if (!desired) return;
        Network selected = null; String address = "";
        for (Network candidate : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
            LinkProperties properties = connectivity.getLinkProperties(candidate);
            if (capabilities == null || properties == null || !(
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                (emulator() && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))) {
                continue;
            }
            String candidateAddress = localAddress(properties);
            if (!candidateAddress.isEmpty() && (selected == null || candidate.equals(lan))) {
                selected = candidate; address = candidateAddress;
            }
        }
        // Losing every network ends a running engine and waits in NETWORK state until a callback
        // triggers another scan.
        if (selected == null) {
            if (lan != null) endEngine();
            lan = null; lanAddress = ""; view.address = "";
            setState(State.NETWORK, ""); return;
        }
        if (selected.equals(lan) && lanAddress.equals(address)) return;
        endEngine(); lan = selected; lanAddress = address; view.address = address; failures = 0;
        startEngine();
    }

    /**
     * Prefers a non-link-local IPv4 address and falls back to any other non-link-local address,
     * such as a global IPv6 one. An empty result makes the network unusable to syncNetwork.
     */
    private static String localAddress(LinkProperties properties) {
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address &&
                !address.getAddress().isLinkLocalAddress()) {
                return address.getAddress().getHostAddress();
            }
        }
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (!address.getAddress().isLinkLocalAddress()) return address.getAddress().getHostAddress();
        }
        return "";
    }

    /**
     * Settings are read on the main thread and captured by the task. The token lets the result
     * tell whether endEngine or another start ran meanwhile.
     */
    private void startEngine() {
        if (!desired || lan == null) return;
        int token = ++generation;
        ReceiverSettings settings = ReceiverSettings.read(this);
        view.name = settings.name;
        setState(State.STARTING, "");
        lifecycle.execute(() -> {
            try {
                NativeReceiver created = new NativeReceiver(this, this, settings);
                main.post(() -> {
                    // A stale engine is still closed. After onDestroy the executor is shut down
                    // and would reject the task, so a plain thread closes it instead.
                    if (token != generation || !desired) {
                        if (lifecycle.isShutdown()) new Thread(created::close, "BelbeTia cleanup").start();
                        else lifecycle.execute(created::close); return;
                    }
                    engine = created; view.port = created.port();
                    append("BelbeTia TLS listening on port " + view.port);
                    discovery = new Discovery(this, main, created, this);
                    main.postDelayed(registrationTimeout, 15000);
                    discovery.start(settings.name);
                });
            } catch (RuntimeException | LinkageError error) {
                // LinkageError also covers native library load failures. Only a still-current
                // attempt triggers recover.
                main.post(() -> { if (token == generation) recover(error.toString()); });
            }
        });
    }

    /**
     * Bumping generation first makes any creation still in flight discard its engine. Cancelling
     * retry and the two timers keeps them from acting on a torn-down engine.
     */
    private void endEngine() {
        generation++; main.removeCallbacks(retry); main.removeCallbacks(registrationTimeout);
        main.removeCallbacks(expirePin);
        if (discovery != null) discovery.close(); discovery = null;
        NativeReceiver active = engine; engine = null; if (active != null) lifecycle.execute(active::close);
        ready = false; resetPending = false; receivingAudio = receivingVideo = false;
        view.port = 0; view.pin = ""; view.codec = ""; view.decodedWidth = view.decodedHeight = 0;
        view.switchingVideo = false; playback.reset(false);
    }

    /**
     * Callbacks from a replaced Discovery are ignored by identity. If media already arrived, the
     * state resumes at VIDEO or AUDIO instead of READY.
     */
    @Override public void ready(Discovery discovery, String name) {
        if (discovery != this.discovery) return;
        main.removeCallbacks(registrationTimeout); ready = true; failures = 0; view.name = name;
        append("Discovery registered _belbetia._tcp");
        setState(receivingVideo ? State.VIDEO : receivingAudio ?
            State.AUDIO : State.READY, "");
    }

    @Override public void failed(Discovery discovery, String message) {
        if (discovery != this.discovery) return; recover(message);
    }

    /**
     * Worked schedule: the first failure retries after 1500 ms, the second after 3000 and the
     * third after 4500. A fourth consecutive failure stays in ERROR.
     */
    private void recover(String message) {
        append(message); endEngine(); setState(State.ERROR, message);
        if (!desired || lan == null) return;
        failures++; if (failures <= 3) main.postDelayed(retry, failures * 1500L);
    }

    @Override public void packet(NativeReceiver source, int type, byte[] data, long timeUs) {
        if (source == engine) playback.offer(type, data, timeUs);
    }

    /**
     * Playback resets, format changes and volume are applied at once on the calling thread.
     * Everything else is posted to main and rechecked against engine there. Type 3 returns without
     * posting, and type 5 carries a percentage in width, so 50 gives 0.5f.
     */
    @Override public void event(NativeReceiver source, int type, int width, int height, String detail) {
        if (source != engine) return;
        if (type == 0 || type == 6) playback.reset(type == 6);
        if (type == 9) playback.resetForAdaptation();
        if (type == 3) {
            if (playback.format(width, height, Integer.parseInt(detail)))
                Log.i("SunnyCast", "Mirror stream format " + width + " × " + height);
            return;
        }
        if (type == 5) playback.volume(width / 100.0f);
        main.post(() -> {
            if (source != engine) return;
            switch (type) {
                case 0:
                    if (receivingAudio || receivingVideo) append("Media session ended");
                    receivingAudio = receivingVideo = false; view.codec = view.pin = "";
                    view.width = 16; view.height = 9; view.decodedWidth = view.decodedHeight = 0;
                    view.switchingVideo = false;
                    if (ready) setState(State.READY, "");
                    break;
                case 1: case 2:
                    view.pin = "";
                    if (type == 1) receivingVideo = true; else receivingAudio = true;
                    append(type == 1 ? "Received mirror video" : "Received BelbeTia audio");
                    setState(receivingVideo ? State.VIDEO : State.AUDIO, "");
                    break;
                // The code expires after 90 s. A new request cancels the previous timer so the
                // full interval restarts.
                case 4:
                    view.pin = detail; append("A pairing code was requested");
                    main.removeCallbacks(expirePin); main.postDelayed(expirePin, 90000); publish(); break;
                // endEngine detaches the old engine, so further events from it fail the source
                // check. startEngine then reconnects on the same LAN.
                case 7:
                    if (!resetPending) {
                        resetPending = true; append("Transport disconnected");
                        endEngine(); startEngine();
                    }
                    break;
                case 8: append("Session error: " + detail); view.detail = detail; publish(); break;
            }
        });
    }

    /**
     * attach publishes at once so a new observer gets the current state. detach ignores an
     * observer that was already replaced.
     */
    void attach(Observer next) { observer = next; publish(); }
    void detach(Observer previous) { if (observer == previous) observer = null; }
    void surface(Surface next) { playback.surface(next); }
    boolean running() { return desired; }
    void selfTestResult(boolean success) {
        append(success ? "Playback self-test completed" : "Playback self-test failed");
    }
    String logs() {
        return "StarScreen 1.0.0\n" +
            "Android " + Build.VERSION.RELEASE + " · " + Build.MODEL + "\n" +
            view.address + (view.port > 0 ? ":" + view.port : "") + "\n\n" +
            String.join("\n", journal);
    }

    /**
     * Keeps at most 120 lines. At capacity the oldest is dropped before appending, so logs shows
     * the latest 120.
     */
    private void append(String message) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        if (journal.size() == 120) journal.removeFirst();
        journal.addLast(time + "  " + message); Log.i("SunnyCast", message);
    }

    private void setState(State next, String detail) {
        view.state = next; view.detail = detail; publish();
    }

    /**
     * The notification is refreshed only while in the foreground, so updates after STOP do not
     * recreate it.
     */
    private void publish() {
        Observer target = observer; if (target != null) target.update(view);
        if (foreground) getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    static String status(Context context, State state) {
        return switch (state) {
            case STARTING -> context.getString(R.string.status_starting);
            case NETWORK -> context.getString(R.string.status_waiting_lan);
            case READY -> context.getString(R.string.status_ready);
            case AUDIO -> context.getString(R.string.status_audio);
            case VIDEO -> context.getString(R.string.status_video);
            case ERROR -> context.getString(R.string.status_error);
            case STOPPED -> context.getString(R.string.status_stopped);
        };
    }

    /**
     * Distinct request codes keep the open and stop PendingIntents apart. While a pairing code is
     * pending, the content text points to pairing instead of the state.
     */
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setAction(OPEN_PLAYER),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getService(this, 1,
            new Intent(this, ReceiverService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_sunnycast).setContentTitle(view.name)
            .setContentText(view.pin.isEmpty() ? status(this, view.state) :
                getString(R.string.open_pairing_notification))
            .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true)
            .addAction(new Notification.Action.Builder(null,
                getString(R.string.pause_receiving), pause).build()).build();
    }

    /**
     * desired is cleared first so no callback, retry or network change restarts the engine during
     * teardown.
     */
    @Override public void onDestroy() {
        desired = false; endEngine(); stopMonitoring(); playback.close();
        lifecycle.shutdown(); super.onDestroy();
    }
}
