package com.gardaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Plays Adobe AIR's part for the extensions under Robolectric: it loads an extension, hands its
 * context AIR's Activity, calls its functions with one string argument and collects the status
 * events.
 */
public class AirHost {
    public interface Output {
        void println(String line);
    }

    public final Activity activity;
    public final List<String> events = new ArrayList<String>();
    public final List<Intent> startedActivities = new ArrayList<Intent>();
    private final Output out;
    private FREExtension extension;
    private FREContext context;

    public AirHost(Output out) {
        this.out = out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
    }

    public FREContext load(String extensionClass) throws Exception {
        extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext("");
        context.setHost(activity, new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(String code, String level) {
                synchronized (events) {
                    events.add(code + " " + level);
                }
                print("event " + code + " " + level);
            }
        });
        print("functions " + new TreeSet<String>(context.getFunctions().keySet()));
        return context;
    }

    public String call(String function, String argument) {
        FREObject result = context.getFunctions().get(function)
                .call(context, new FREObject[]{FREObject.newObject(argument)});
        String value = result == null ? null : result.getAsString();
        print("return " + value);
        return value;
    }

    /**
     * The host runs for that long: the main looper is idled while other threads work, and each
     * activity that the code starts is reported.
     */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            List<Intent> batch = new ArrayList<Intent>();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                batch.add(0, started);
            }
            for (Intent intent : batch) {
                startedActivities.add(intent);
                print("started " + describe(intent));
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                + " " + intent.getData() + " " + intent.getType() + " " + intent.getParcelableExtra(Intent.EXTRA_STREAM)
                + (inner == null ? "" : " [" + describe(inner) + "]");
    }

    public FREExtension extension() {
        return extension;
    }

    private synchronized void print(String line) {
        out.println(line);
    }
}
