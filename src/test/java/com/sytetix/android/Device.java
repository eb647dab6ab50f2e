package com.sytetix.android;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device the app runs on under Robolectric, as the person at it uses it: the manifest's
 * application and its service run as Android would run them, the launcher starts the app, each
 * activity the app starts comes to the front and the one below a finished one back. The host and
 * the tests drive the app through it. Screens live in tasks as Android keeps them: a screen joins the
 * task of the screen that started it, a new task start joins the task it was first started for
 * (else the front one) unless it asks for a task of its own, and a task can move to the back.
 */
public class Device {

    /** The device manager's configuration of the app (server_autoconfig), -Dhost.autoconfig at first. */
    @Implements(RestrictionsManager.class)
    public static class ManagedConfiguration {
        public static Bundle restrictions;

        public static void reset() {
            restrictions = new Bundle();
            if (System.getProperty("host.autoconfig") != null) {
                restrictions.putString("server_autoconfig", System.getProperty("host.autoconfig"));
            }
        }

        @Implementation
        protected Bundle getApplicationRestrictions() {
            if (restrictions == null) {
                reset();
            }
            return restrictions;
        }
    }

    /** Android's settings, with Do Not Disturb (zen_mode) off until set. */
    @Implements(Settings.Global.class)
    public static class GlobalSettings extends ShadowSettings.ShadowGlobal {
        @Implementation
        protected static String getString(ContentResolver cr, String name) {
            return getStringForUser(cr, name, 0);
        }

        @Implementation
        protected static String getStringForUser(ContentResolver cr, String name, int user) {
            String value = ShadowSettings.ShadowGlobal.getStringForUser(cr, name, user);
            return value == null && "zen_mode".equals(name) ? "0" : value;
        }
    }

    /** Notes which screen started each activity: Android puts it in that screen's task. */
    @Implements(Instrumentation.class)
    public static class StartedFrom extends ShadowInstrumentation {
        static final Map<Intent, Context> sources = new IdentityHashMap<Intent, Context>();

        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                                                   Intent intent, int requestCode, Bundle options) {
            sources.put(intent, who);
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** A task: its screens, oldest first, and the screen it was started for. */
    private static class Task extends ArrayList<ActivityController<? extends Activity>> {
        final ComponentName root;

        Task(ComponentName root) {
            this.root = root;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final SytetixService service;
    /** The tasks, the one in front last. */
    private final List<Task> tasks = new ArrayList<Task>();

    /** The person at the device allows what the app asks for; the app's service is there to bind. */
    public Device() throws Exception {
        // a new process: the splash starts over
        Field state = AbstractSplashScreenActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, AbstractSplashScreenActivity.SplashActivityState.START);
        StartedFrom.sources.clear();
        // animations that never end (a ringing phone): frames come only as the clock advances
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        service = Robolectric.buildService(SytetixService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SytetixService.class), service.onBind(null));
        // the app bound before the service was there
        AbstractSytetixApplication.getProxy().bind();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device manager gives the app its configuration, as it does while the app runs. */
    public void manageWith(String autoconfig) {
        ManagedConfiguration.restrictions = new Bundle();
        ManagedConfiguration.restrictions.putString("server_autoconfig", autoconfig);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The person touches the app's icon; the service the app started gets its start command. */
    public void launch() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Intent started = shadowOf(app).getNextStartedService();
        service.onStartCommand(started != null ? started : new Intent(app, SytetixService.class), 0, 1);
    }

    /** Starts the activity that the intent names or resolves to, in front; another app's is told. */
    public void start(Intent intent) {
        Context source = StartedFrom.sources.remove(intent);
        if (intent.getComponent() == null) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                System.out.println("! to another app: " + intent);
                return;
            }
            intent.setClassName(app, target.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
            ActivityController<? extends Activity> shown = !tasks.isEmpty() && current().isResumed() ? top() : null;
            boolean newTask = mode == ActivityInfo.LAUNCH_SINGLE_TASK || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
            boolean ownTask = newTask && (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0;
            Task task = mode == ActivityInfo.LAUNCH_SINGLE_TASK ? taskOf(cls) : null;
            for (int t = tasks.size() - 1; task == null && !ownTask && t >= 0; t--) {
                Task candidate = tasks.get(t);
                boolean sourceTask = candidate.stream().anyMatch(screen -> screen.get() == source);
                if (newTask ? intent.getComponent().equals(candidate.root) : sourceTask) {
                    task = candidate;
                }
            }
            if (task == null && !tasks.isEmpty() && !ownTask) {
                task = tasks.get(tasks.size() - 1);
            }
            if (task == null) {
                task = new Task(intent.getComponent());
                tasks.add(task);
            }
            int at = task.size() - 1;
            while (at >= 0 && (task.get(at).get().getClass() != cls || task.get(at).get().isFinishing())) {
                at--;
            }
            boolean onTop = at >= 0 && at == task.size() - 1;
            tasks.remove(task);
            tasks.add(task);
            // the one there already takes the intent: singleTask (those above it finish), singleTop on top, reordered to front
            if (at >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && (mode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    || onTop && (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
                ActivityController<? extends Activity> existing = task.remove(at);
                if (shown != null) {
                    shown.pause();
                }
                if (shown != null && shown != existing) {
                    shown.stop();
                }
                while (mode == ActivityInfo.LAUNCH_SINGLE_TASK && task.size() > at) {
                    task.remove(task.size() - 1).destroy();
                }
                task.add(existing.newIntent(intent));
                (shown == existing ? existing : existing.restart()).resume();
                return;
            }
            if (shown != null) {
                shown.pause().stop();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!task.isEmpty()) {
                    task.remove(task.size() - 1).destroy();
                }
            }
            task.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The front-most task holding a screen of the class, or null. */
    private Task taskOf(Class<? extends Activity> cls) {
        for (int t = tasks.size() - 1; t >= 0; t--) {
            if (tasks.get(t).stream().anyMatch(screen -> screen.get().getClass() == cls && !screen.get().isFinishing())) {
                return tasks.get(t);
            }
        }
        return null;
    }

    /** Runs the device for a while, as the network answers. */
    public void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the device until done, or fails. */
    public void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (done.call()) {
                return;
            }
            step();
        }
        fail("waited in vain");
    }

    /** Runs the device until the screen of the class is in front. */
    public <A extends Activity> A until(Class<A> screen) throws Exception {
        until(() -> screen.isInstance(current()));
        return screen.cast(current());
    }

    private void step() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // the activities started meanwhile, in the order started (Robolectric hands the last first)
        List<Intent> started = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        // a screen moved its task behind the others (it did so before the screens it started)
        for (Task task : new ArrayList<Task>(tasks)) {
            for (ActivityController<? extends Activity> screen : task) {
                if (shadowOf(screen.get()).isTaskMovedToBack()) {
                    setField(shadowOf(screen.get()), "isTaskMovedToBack", false);
                    boolean shown = task == tasks.get(tasks.size() - 1) && current().isResumed();
                    if (shown) {
                        top().pause().stop();
                    }
                    tasks.remove(task);
                    tasks.add(0, task);
                    if (shown) {
                        top().restart().resume();
                    }
                    break;
                }
            }
        }
        for (Intent next : started) {
            start(next);
        }
        boolean topFinished = !tasks.isEmpty() && current().isFinishing();
        if (topFinished) {
            top().pause().stop();
        }
        // the finished ones below the top were stopped when the next one started; a task goes with its last screen
        for (Task task : tasks) {
            task.removeIf(finished -> finished.get().isFinishing() && finished.destroy() != null);
        }
        tasks.removeIf(List::isEmpty);
        if (topFinished && !tasks.isEmpty()) {
            top().restart().resume();
        }
    }

    public boolean isEmpty() {
        return tasks.isEmpty();
    }

    private ActivityController<? extends Activity> top() {
        Task front = tasks.get(tasks.size() - 1);
        return front.get(front.size() - 1);
    }

    public Activity current() {
        return top().get();
    }

    public void tap(String idOrText) {
        touched(idOrText).performClick();
    }

    public void longTap(String idOrText) {
        touched(idOrText).performLongClick();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
    }

    public void back() {
        current().onBackPressed();
    }

    /** The person leaves the app for the home screen. */
    public void home() {
        top().pause().stop();
    }

    /** The person comes back to the app. */
    public void reopen() {
        top().restart().resume();
    }

    /** The person swipes the app's task away: its screens go and the service is told. */
    public void removeTask() {
        Task front = tasks.remove(tasks.size() - 1);
        Intent root = front.get(0).get().getIntent();
        front.get(front.size() - 1).pause().stop();
        while (!front.isEmpty()) {
            front.remove(front.size() - 1).destroy();
        }
        service.onTaskRemoved(root);
    }

    public void screen(boolean on) {
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** The device's Wi-Fi connects, or its connection is lost, as Android tells the apps. */
    public void wifi(boolean on) {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED)));
    }

    /** Another app, in front of this one, opens the link. */
    public void open(String uri) {
        if (!tasks.isEmpty() && current().isResumed()) {
            home();
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The visible view with the id name, else the first one showing the text. */
    public View find(String idOrText) {
        View root = current().getWindow().getDecorView();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null) {
            ArrayList<View> found = new ArrayList<View>();
            root.findViewsWithText(found, idOrText, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (v.isShown()) {
                    view = v;
                    break;
                }
            }
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idOrText);
        }
        return view;
    }

    /** Whether a visible view has the id name or shows the text. */
    public boolean shows(String idOrText) {
        try {
            return find(idOrText) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** What a touch on the view reaches: the view, its clickable parent, or its list's row. */
    private View touched(String idOrText) {
        View view = find(idOrText);
        // a text inside a list row clicks its row
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return new View(app);
        }
        return view;
    }

    /** Swipes the row of the list left or right. */
    public void swipe(String listId, int row, boolean left) {
        View view = ((ViewGroup) find(listId)).getChildAt(row);
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = left ? 400 : 50;
        float to = left ? 50 : 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Picks the options-menu item with the id name or title ("home" for the action bar's up). */
    public void menu(String idOrTitle) {
        int id = "home".equals(idOrTitle) ? android.R.id.home : app.getResources().getIdentifier(idOrTitle, "id", app.getPackageName());
        Menu menu = shadowOf(current()).getOptionsMenu();
        for (int i = 0; id == 0 && menu != null && i < menu.size(); i++) {
            if (idOrTitle.contentEquals(menu.getItem(i).getTitle())) {
                id = menu.getItem(i).getItemId();
            }
        }
        shadowOf(current()).clickMenuItem(id);
    }
}
