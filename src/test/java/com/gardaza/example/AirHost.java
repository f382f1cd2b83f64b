/*
 * Drives an extension under test from the test thread. `load` must run before `call`, since `call`
 * uses the context that `load` stores. Every wait goes through `waitFor`, which alternates idling
 * the main looper with one pass of `playSystem`. That pass turns what the shadows recorded since
 * the last pass into system actions. It keeps launched activities in a list whose last element
 * counts as the top, and running services in a map keyed by class name. Status events may arrive
 * on other threads, so the events list is locked both where the listener appends and where
 * `awaitEvent` scans. Printing is also synchronized.
 */
package com.gardaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Plays Adobe AIR's part for the extensions under Robolectric: it loads an extension, hands its
 * context AIR's Activity, calls its functions with one string argument and collects the status
 * events. While it waits it also plays the Android system's part: it launches the activities and
 * services that the code starts, destroys stopped services, answers the screen-capture consent and
 * the runtime permission requests, and gives the browser engine's page-load callbacks. The device
 * has one AVC and one AAC encoder, and a DCIM folder.
 */
public class AirHost {
    /**
     * Receives each line the host prints, for a test to echo or keep; `print` calls it under the
     * host's monitor, so lines arrive one at a time.
     */
    public interface Output {
        void println(String line);
    }

    /**
     * AIR's Activity, built and resumed by `setup` in the constructor; it is the host handed to
     * the context, and the top for results while no other activity is launched.
     */
    public final Activity activity;
    /**
     * Each status event as "code level", in arrival order; anything reading it while events can
     * still arrive should lock the list, as `awaitEvent` does.
     */
    public final List<String> events = new ArrayList<String>();
    /**
     * Activities started by `launch` or by `playSystem`, in start order; the last counts as the
     * top when results are delivered, and finishing ones are removed.
     */
    public final List<Activity> activities = new ArrayList<Activity>();
    /**
     * True unless the system property consent is "deny"; it is read at each answer, so a test may
     * change it before the request is seen.
     */
    public boolean grantConsent = !"deny".equals(System.getProperty("consent"));
    /**
     * True unless the system property permissions is "deny"; read at each answer, like
     * `grantConsent`.
     */
    public boolean grantPermissions = !"deny".equals(System.getProperty("permissions"));
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Running services by class name, so a second start reaches the same controller and a stop
     * finds it to destroy.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    /**
     * Permission requests already answered; the same last request is seen on every pass, and this
     * list makes it get one answer only.
     */
    private final List<Object> answeredRequests = new ArrayList<Object>();
    /**
     * Last URL seen per web view, keyed by identity; a web view gets page callbacks only when its
     * URL changes.
     */
    private final Map<WebView, String> loadedUrls = new IdentityHashMap<WebView, String>();
    private final Output out;
    private FREExtension extension;
    private FREContext context;
    /**
     * Toasts already printed, compared with the shadow's shown count so only a new toast prints.
     */
    private int toasts = 0;

    /**
     * Builds AIR's Activity, creates DCIM under external storage and installs both encoders; since
     * `setEncoders` resets the codec list first, a new host undoes an earlier
     * `setEncoders(false)`.
     */
    public AirHost(Output out) {
        this.out = out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        setEncoders(true);
    }

    /** The device's encoders: one AVC encoder and, with audio, one AAC encoder. */
    public static void setEncoders(boolean audio) {
        // Clearing first makes repeated calls replace the encoders instead of adding duplicates.
        ShadowMediaCodecList.reset();
        CodecProfileLevel avcLevel = new CodecProfileLevel();
        avcLevel.profile = CodecProfileLevel.AVCProfileBaseline;
        avcLevel.level = CodecProfileLevel.AVCLevel31;
        // Video encoder advertising 1280x720, AVC Baseline profile at level 3.1.
        addEncoder("c2.android.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), avcLevel);
        if (audio) {
            CodecProfileLevel aacLevel = new CodecProfileLevel();
            aacLevel.profile = CodecProfileLevel.AACObjectLC;
            // Audio encoder at 44100 Hz, one channel, AAC LC profile.
            addEncoder("c2.android.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), aacLevel);
        }
    }

    /**
     * Registers one encoder with a single profile level; the width key in the format is what tells
     * a video format from an audio one.
     */
    private static void addEncoder(String name, MediaFormat format, CodecProfileLevel level) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(true).setProfileLevels(new CodecProfileLevel[]{level});
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            // Only video encoders offer surface input, so code that feeds frames through an input
            // Surface can pick this encoder.
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
    }

    /**
     * Instantiates the class through its no-argument constructor, initializes it and creates its
     * context with an empty type. It then attaches AIR's Activity and a listener that records and
     * prints each event. The function names print sorted, since the TreeSet orders them. A class
     * that is missing or not an `FREExtension` makes this throw.
     */
    public FREContext load(String extensionClass) throws Exception {
        extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext("");
        context.setHost(activity, new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(String code, String level) {
                // Appends under the list's own lock, the same lock readers take, since the
                // listener may run off the test thread.
                synchronized (events) {
                    events.add(code + " " + level);
                }
                print("event " + code + " " + level);
            }
        });
        print("functions " + new TreeSet<String>(context.getFunctions().keySet()));
        return context;
    }

    /**
     * Passes exactly one string argument to the named function. A function name not in the map
     * makes `get` return null, and the call then throws. A null result is returned as null,
     * otherwise its string value; either way the value is printed.
     */
    public String call(String function, String argument) {
        FREObject result = context.getFunctions().get(function)
                .call(context, new FREObject[]{FREObject.newObject(argument)});
        String value = result == null ? null : result.getAsString();
        print("return " + value);
        return value;
    }

    /** Launches an activity of this app as the launcher would. */
    public Activity launch(String activityClass) throws Exception {
        // MAIN and LAUNCHER make the intent match what a launcher sends, so the activity reads the
        // same intent it would on a device.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application, activityClass);
        Activity launched = Robolectric.buildActivity(Class.forName(activityClass).asSubclass(Activity.class), intent)
                .setup().get();
        // Kept so `playSystem` answers its permission requests, takes it as the top and drops it
        // once it finishes.
        activities.add(launched);
        return launched;
    }

    public TextView view(Activity target, String idName) {
        // Resolves the id name within the app's own package, then casts what `findViewById`
        // returns to `TextView`.
        return (TextView) target.findViewById(target.getResources().getIdentifier(idName, "id", application.getPackageName()));
    }

    /**
     * The host runs for that long: the main looper is idled while other threads work, and the
     * system's part is played.
     */
    public void waitFor(long ms) throws Exception {
        // Wall-clock deadline; the do loop makes at least one pass, so `waitFor(0)` still plays
        // the system once.
        long end = System.currentTimeMillis() + ms;
        do {
            // Moves the main looper's clock 10 ms and runs what falls due, so posted and delayed
            // main-thread work keeps pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            playSystem();
            // Real sleep lets worker threads progress between passes.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The host runs until check gives a value, up to timeoutMs, and returns it (null if none came). */
    public <T> T await(Callable<T> check, long timeoutMs) throws Exception {
        // The check runs before each wait, so a value already present returns at once. Each failed
        // check is followed by 20 ms of host time. A timeout of 0 or less skips the loop and
        // returns null.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            waitFor(20);
        }
        return null;
    }

    /** Waits up to timeoutMs for an event that holds fragment, and returns it (null if none came). */
    public String awaitEvent(String fragment, long timeoutMs) throws Exception {
        // Asks for the first match.
        return awaitEvent(fragment, 1, timeoutMs);
    }

    /** Waits up to timeoutMs for the nth event that holds fragment, and returns it (null if none came). */
    public String awaitEvent(final String fragment, final int nth, long timeoutMs) throws Exception {
        // Counts matches in arrival order under the list's lock. For example, with nth 2 and the
        // events "x recording", "y", "z recording", the third event is returned, and with only one
        // match null keeps the wait going.
        return await(() -> {
            int seen = 0;
            synchronized (events) {
                for (String event : events) {
                    if (event.contains(fragment) && ++seen == nth) {
                        return event;
                    }
                }
            }
            return null;
        }, timeoutMs);
    }

    /**
     * One pass of the system's part, in a fixed order: started activities, started services,
     * stopped services, results for the top activity, permission answers and finishes, browser
     * callbacks, then a new toast. Starts are handled before stops, so a service started and
     * stopped within one pass is still created and then destroyed.
     */
    private void playSystem() throws Exception {
        List<Intent> batch = new ArrayList<Intent>();
        Intent started;
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            // Each drained intent goes to the front, reversing the drained order; since the shadow
            // hands out the latest start first, the batch ends up in start order.
            batch.add(0, started);
        }
        for (Intent intent : batch) {
            print("started " + describe(intent));
            // Only intents naming a component in this app's package are built into activities; the
            // others, including those with no component, are only printed.
            if (isOurs(intent)) {
                activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get());
            }
        }
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            print("service started " + describe(started));
            String name = started.getComponent().getClassName();
            // A running service gets the new command; another one is created first.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started).create());
            }
            // Every start, new service or not, is delivered as a command with flags 0 and start id
            // 1.
            services.get(name).withIntent(started).startCommand(0, 1);
        }
        while ((started = shadowOf(application).getNextStoppedService()) != null) {
            // A stop for a service this host never created finds no controller and prints nothing.
            ServiceController<?> service = services.remove(started.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                print("service stopped " + describe(started));
            }
        }
        // The result goes to the activity on top, the one that asked for it.
        Activity top = activities.isEmpty() ? activity : activities.get(activities.size() - 1);
        ShadowActivity.IntentForResult forResult;
        // Only requests aimed at the systemui package are answered, as the screen-capture consent;
        // other requests are drained here without a result.
        while ((forResult = shadowOf(top).getNextStartedActivityForResult()) != null) {
            if (forResult.intent.getComponent() != null
                    && forResult.intent.getComponent().getPackageName().equals("com.android.systemui")) {
                // The result carries a fresh Binder under the projection extra, the same form the
                // tests' projection helper builds.
                Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
                print("consent " + (grantConsent ? "granted" : "denied"));
                shadowOf(top).receiveResult(forResult.intent, grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            }
        }
        // Iterates over a copy because finishing activities are removed inside the loop.
        for (Activity target : new ArrayList<Activity>(activities)) {
            answer(target);
            if (target.isFinishing()) {
                activities.remove(target);
                print("finished " + target.getLocalClassName());
            }
        }
        // Walks only AIR's Activity's view tree, so a web view in another launched activity gets
        // no page callbacks.
        playBrowser(activity.getWindow().getDecorView());
        // Only the latest toast's text prints, so two toasts within one pass produce one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Answers the runtime permission requests of one activity. */
    private void answer(Activity target) {
        ShadowActivity shadow = shadowOf(target);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // `contains` compares by equals; a request already in the list is skipped on later passes.
        if (request != null && !answeredRequests.contains(request)) {
            answeredRequests.add(request);
            // Every permission in the request receives the same answer.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantPermissions) {
                // Granting on the application as well makes later permission checks agree with the
                // delivered result.
                shadowOf(application).grantPermissions(request.requestedPermissions);
            }
            print("permission " + Arrays.toString(request.requestedPermissions) + (grantPermissions ? " granted" : " denied"));
            // As the system's answer does, the answer ends the request in flight before it is delivered.
            ReflectionHelpers.setField(target, "mHasCurrentPermissionsRequest", false);
            target.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The browser engine's part: each new URL a web view loads gets page started, then finished. */
    private void playBrowser(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            // `Map.put` returns the previous URL, so this one test both records the URL and skips
            // a URL already played. A javascript: load is recorded but gets no callbacks. So after
            // page A, then a javascript: call, a later load of A counts as new and is played
            // again.
            if (url != null && !url.equals(loadedUrls.put(webView, url)) && !url.startsWith("javascript:")) {
                // Precondition: a web view that loads a URL has a `WebViewClient` set. The page
                // gets started then finished, with no favicon.
                shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
        } else if (view instanceof ViewGroup) {
            // Descends into every child, so web views at any depth are found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                playBrowser(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private boolean isOurs(Intent intent) {
        // True only for intents with an explicit component in this app's package.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(application.getPackageName());
    }

    private static String describe(Intent intent) {
        // One-line form: the short class name, or the action when there is no component, followed
        // by data, type and stream extra, each printed as null when absent. A wrapped
        // `EXTRA_INTENT` is described in brackets, recursively. For example, a stop of the capture
        // service with none of these gives ".CaptureScreenService null null null".
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                + " " + intent.getData() + " " + intent.getType() + " " + intent.getParcelableExtra(Intent.EXTRA_STREAM)
                + (inner == null ? "" : " [" + describe(inner) + "]");
    }

    public FREExtension extension() {
        // The extension `load` created; null before `load`.
        return extension;
    }

    private synchronized void print(String line) {
        // Runs under the host's monitor, so lines from event threads and the test thread never
        // interleave.
        out.println(line);
    }
}
