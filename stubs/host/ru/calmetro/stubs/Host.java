/*
 * Stand-in for the Android system's part under Robolectric (the host program): Robolectric only
 * records the services and activities the app starts, so this creates and runs each service the
 * app asked for, opens each activity it started, and runs the main looper until what is awaited
 * shows. It can print what a screen shows.
 */
package ru.calmetro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Activity> opened = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Intent, Activity> callers = new IdentityHashMap<>();
    private final Map<Activity, Intent> awaitingResult = new HashMap<>();
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    private final Set<Activity> stopped = new HashSet<>();
    private boolean print;

    public Host() {
        // The device's external storage, with room for the app's downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 17, 1 << 17);
        // The device's media player: every file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public Host printing() {
        print = true;
        return this;
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return activity.cast(opened(Robolectric.buildActivity(activity)));
    }

    /**
     * Plays the system's part until the condition gives a value (not null, not false).
     */
    public <T> T until(Callable<T> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            if (!step()) {
                Thread.sleep(20);
            }
        }
    }

    /**
     * Runs the services and opens the activities started since the last step; finished activities
     * give their results to the ones that asked and are destroyed, and the screen beneath shows again.
     *
     * @return whether anything was started
     */
    public boolean step() throws Exception {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
            any = true;
        }
        ShadowActivity.IntentForResult forResult;
        while (!opened.isEmpty() && (forResult = shadowOf(getLast()).getNextStartedActivityForResult()) != null) {
            callers.put(forResult.intent, caller());
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // for another app (a map, a browser): none is installed here
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity caller = callers.remove(intent);
            // A new instance is built for every started activity: the intent's flags and the
            // manifest's launchMode are not read. Android reuses an open instance for a singleTop
            // activity that is on top, or for a clearing flag, and calls onNewIntent instead, so
            // here such deliveries must be made by hand through newIntent.
            Activity started = opened(Robolectric.buildActivity(type, intent));
            if (caller != null) {
                awaitingResult.put(started, intent);
                resultTo.put(started, caller);
            }
            any = true;
        }
        for (Activity activity : new ArrayList<>(opened)) {
            if (activity.isFinishing() && !activity.isDestroyed()) {
                finished(activity);
                any = true;
            }
        }
        return any;
    }

    /**
     * As Android ends a finished activity: it is paused, the screen beneath restarts, its result
     * goes to the activity that asked for it, the screen beneath resumes, and the finished one is
     * stopped and destroyed.
     */
    private void finished(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        boolean wasStopped = stopped.remove(activity);
        if (!wasStopped) {
            controller.pause();
        }
        Activity beneath = getTop();
        boolean restart = beneath != null && stopped.remove(beneath);
        if (restart) {
            controllers.get(beneath).restart();
        }
        Activity caller = resultTo.remove(activity);
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(awaitingResult.get(activity),
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        awaitingResult.remove(activity);
        if (restart) {
            controllers.get(beneath).resume();
        }
        if (!wasStopped) {
            controller.stop();
        }
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService is created, handles this one intent on the calling thread and is
            // destroyed, once for every start. On Android it handles queued intents in turn on a
            // worker thread and is destroyed only when the queue is empty.
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Every start passes flags 0 and startId 1, while Android gives each start of a
            // running service a new, increasing startId.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    public List<Activity> getOpened() {
        return opened;
    }

    public Activity getLast() {
        return opened.isEmpty() ? null : opened.get(opened.size() - 1);
    }

    /**
     * The activity that asked for a result, which need not be the one that shows: Android marks
     * an activity (Activity.mStartedActivity) when it starts another for a result.
     */
    private Activity caller() throws Exception {
        Field asked = Activity.class.getDeclaredField("mStartedActivity");
        asked.setAccessible(true);
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = opened.get(i);
            if (!activity.isDestroyed() && asked.getBoolean(activity)) {
                asked.setBoolean(activity, false);
                return activity;
            }
        }
        return getTop();
    }

    /**
     * The activity that shows: the latest one opened that is neither finishing nor destroyed.
     */
    private Activity getTop() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isFinishing() && !opened.get(i).isDestroyed()) {
                return opened.get(i);
            }
        }
        return null;
    }

    /**
     * Opens the activity as Android does: the one that showed is paused, the new one is created
     * and resumed, then the one beneath is stopped.
     */
    private Activity opened(ActivityController<? extends Activity> controller) {
        Activity beneath = null;
        for (int i = opened.size() - 1; i >= 0 && beneath == null; i--) {
            if (!opened.get(i).isDestroyed() && !stopped.contains(opened.get(i))) {
                beneath = opened.get(i);
            }
        }
        if (beneath != null) {
            controllers.get(beneath).pause();
        }
        controller.setup();
        if (beneath != null) {
            controllers.get(beneath).stop();
            stopped.add(beneath);
        }
        Activity activity = controller.get();
        opened.add(activity);
        controllers.put(activity, controller);
        if (print) {
            print(activity);
        }
        return activity;
    }

    /**
     * Delivers an intent to an open activity, as the system does for a singleTop one.
     */
    public void newIntent(Activity activity, Intent intent) {
        controllers.get(activity).newIntent(intent);
    }

    /**
     * Ends the app's run: destroys its open activities and running services.
     */
    public void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = controllers.get(opened.get(i));
            if (!controller.get().isDestroyed()) {
                (stopped.remove(controller.get()) ? controller : controller.pause().stop()).destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /**
     * Prints the texts a screen shows, the rows of its lists included.
     */
    public void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, "");
        return texts;
    }

    private static void collect(View view, List<String> texts, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> row = new ArrayList<>();
                collect(adapter.getView(i, null, list), row, "");
                texts.add(indent + "- " + String.join(" | ", row));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(indent + ((TextView) view).getText());
        }
    }
}
