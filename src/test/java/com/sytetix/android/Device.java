package com.sytetix.android;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.media.AudioManager;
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
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.fail;
import static org.robolectric.util.ReflectionHelpers.getField;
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

    /**
     * Notes which screen started each activity, Android puts it in that screen's task, and which
     * screen waits for its result.
     */
    @Implements(Instrumentation.class)
    public static class StartedFrom extends ShadowInstrumentation {
        static final Map<Intent, Context> sources = new IdentityHashMap<Intent, Context>();
        static final Map<Intent, Activity> forResult = new IdentityHashMap<Intent, Activity>();

        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                                                   Intent intent, int requestCode, Bundle options) {
            sources.put(intent, who);
            if (requestCode >= 0 && target != null) {
                forResult.put(intent, target);
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** Android's part of a back press: the screen's fragment back stack first, then the screen closes. */
    @Implements(Activity.class)
    public static class BackPress extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            if (!activity.getFragmentManager().popBackStackImmediate()) {
                activity.finish();
            }
        }
    }

    /**
     * The app's files, kept between runs in the folder -Dhost.data names, as a device keeps them
     * between the app's processes: the process finds them when its application starts.
     */
    @Implements(Application.class)
    public static class StoredFiles extends ShadowApplication {
        @RealObject
        private Application application;

        @Implementation
        protected void onCreate() throws IOException {
            if (System.getProperty("host.data") != null) {
                copy(Paths.get(System.getProperty("host.data")), application.getDataDir().toPath());
            }
        }

        /** Keeps what the app has stored so far. */
        public static void keep() throws IOException {
            if (System.getProperty("host.data") != null) {
                copy(RuntimeEnvironment.getApplication().getDataDir().toPath(), Paths.get(System.getProperty("host.data")));
            }
        }

        private static void copy(Path from, Path to) throws IOException {
            if (!Files.isDirectory(from)) {
                return;
            }
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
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
    /** The screens started for a result, with the screen that waits for it. */
    private final Map<Activity, Activity> waiting = new IdentityHashMap<Activity, Activity>();

    /**
     * The app's process starts: the person at the device allows what the app asks for, the app's
     * sounds play for as long as they last, and Android creates the service the application
     * started, gives it the start and hands the application's binding its binder.
     */
    public Device() throws Exception {
        // a new process: the splash starts over
        Field state = AbstractSplashScreenActivity.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, AbstractSplashScreenActivity.SplashActivityState.START);
        StartedFrom.sources.clear();
        StartedFrom.forResult.clear();
        // animations that never end (a ringing phone): frames come only as the clock advances
        ShadowChoreographer.setPaused(true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        playsSounds();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(SytetixService.class, started).create().startCommand(0, 1).get();
        // the application bound before Robolectric knew the service (it answered with no binder): its binding gets the binder
        ComponentName name = new ComponentName(app, SytetixService.class);
        IBinder binder = service.onBind(new Intent(app, SytetixService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (ServiceConnection binding : shadowOf(app).getBoundServiceConnections()) {
            binding.onServiceConnected(name, binder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media player knows the app's WAV sounds, by resource, package offset or file, and plays each for its length. */
    private void playsSounds() throws IllegalAccessException {
        Map<String, Integer> raw = new HashMap<String, Integer>();
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            raw.put("raw@" + app.getResources().openRawResourceFd(id).getStartOffset(), id);
            raw.put("android.resource://" + app.getPackageName() + "/" + id, id);
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = getField(source, "dataSource").toString().replaceFirst("^file://", "");
            try (InputStream in = raw.containsKey(name) ? app.getResources().openRawResource(raw.get(name)) : Files.newInputStream(Paths.get(name))) {
                byte[] header = new byte[44];
                if (in.read(header) < header.length) {
                    return null;
                }
                ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        });
    }

    /** The device manager gives the app its configuration, as it does while the app runs. */
    public void manageWith(String autoconfig) {
        ManagedConfiguration.restrictions = new Bundle();
        ManagedConfiguration.restrictions.putString("server_autoconfig", autoconfig);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The person touches the app's icon. */
    public void launch() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
            if (StartedFrom.forResult.containsKey(intent)) {
                waiting.put(top().get(), StartedFrom.forResult.remove(intent));
            }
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
        List<Activity> gone = new ArrayList<Activity>();
        for (Task task : tasks) {
            task.removeIf(finished -> finished.get().isFinishing() && gone.add(finished.destroy().get()));
        }
        tasks.removeIf(List::isEmpty);
        if (topFinished && !tasks.isEmpty()) {
            top().restart();
        }
        // a screen waiting for a result gets it before it resumes
        for (Activity finished : gone) {
            Activity caller = waiting.remove(finished);
            if (caller != null && !caller.isDestroyed()) {
                shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
        }
        if (topFinished && !tasks.isEmpty()) {
            top().resume();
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

    /**
     * The windows on the screen, the front one last: the current screen's own while it is in front,
     * then its dialogs and pop-ups, and the windows the app draws over other apps.
     */
    public List<View> windows() {
        List<View> windows = new ArrayList<View>();
        Activity shown = !tasks.isEmpty() && current().isResumed() ? current() : null;
        if (shown != null) {
            windows.add(shown.getWindow().getDecorView());
        }
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
            Activity owner = activityOf(window.getContext());
            if (window.isAttachedToWindow() && window.getVisibility() == View.VISIBLE && (owner == null || owner == shown)
                    && !"screen".equals(kind(window))) {
                windows.add(window);
            }
        }
        return windows;
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** A window's kind: the screen, a dialog, a pop-up, or drawn over other apps. */
    public static String kind(View window) {
        int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
        return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "screen"
                : type < WindowManager.LayoutParams.FIRST_SUB_WINDOW ? "dialog"
                : type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "pop-up" : "over other apps";
    }

    public void tap(String idOrText) {
        touched(idOrText, false).performClick();
    }

    public void longTap(String idOrText) {
        touched(idOrText, true).performLongClick();
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** Back goes to the front window: the screen, or the dialog or pop-up over it. */
    public void back() {
        List<View> windows = windows();
        View front = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        if (front != null && !"screen".equals(kind(front))) {
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            current().onBackPressed();
        }
    }

    /** The person leaves the app for the home screen. */
    public void home() {
        top().pause().stop();
    }

    /** The person comes back to the app; with no screen left, the launcher icon starts it again. */
    public void reopen() throws Exception {
        if (tasks.isEmpty()) {
            launch();
        } else {
            top().restart().resume();
        }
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

    /** The device turns: Android makes the screen in front anew from its saved state. */
    public void rotate() {
        Task front = tasks.get(tasks.size() - 1);
        ActivityController<? extends Activity> turned = front.remove(front.size() - 1);
        Bundle state = new Bundle();
        turned.pause().saveInstanceState(state).stop().destroy();
        front.add(Robolectric.buildActivity(turned.get().getClass(), turned.get().getIntent()).setup(state));
        if (waiting.containsKey(turned.get())) {
            waiting.put(current(), waiting.remove(turned.get()));
        }
    }

    /** Do Not Disturb on the device is switched on or off. */
    public void doNotDisturb(boolean on) {
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", on ? 1 : 0);
    }

    /** A Bluetooth headset connects to the device, or goes: Android drops its audio link with it. */
    public void headset(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, on ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        if (!on) {
            ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(false);
        }
        app.sendBroadcast(new Intent(on ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
    }

    /** What the app has posted in the notification shade, oldest first. */
    public List<StatusBarNotification> notifications() {
        List<StatusBarNotification> posted = new ArrayList<StatusBarNotification>();
        for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            posted.add(n);
        }
        posted.sort((a, b) -> Long.compare(a.getPostTime(), b.getPostTime()));
        return posted;
    }

    /** The person taps the notification (1 the oldest), or its action with the title, as the shade does. */
    public void tapNotification(int number, String action) throws PendingIntent.CanceledException {
        StatusBarNotification posted = notifications().get(number - 1);
        Notification n = posted.getNotification();
        PendingIntent intent = n.contentIntent;
        for (int i = 0; action != null && n.actions != null && i < n.actions.length; i++) {
            intent = action.contentEquals(n.actions[i].title) ? n.actions[i].actionIntent : intent;
        }
        intent.send();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0 && action == null) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(posted.getTag(), posted.getId());
        }
    }

    /** The view with the id name (a shown one first), else the first one showing the text, in the front window first. */
    public View find(String idOrText) {
        List<View> windows = windows();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        id = id != 0 ? id : app.getResources().getIdentifier(idOrText, "id", "android");
        for (int w = windows.size() - 1; w >= 0; w--) {
            View view = id != 0 ? shownWithId(windows.get(w), id) : null;
            view = view == null && id != 0 ? windows.get(w).findViewById(id) : view;
            if (view != null) {
                return view;
            }
            ArrayList<View> found = new ArrayList<View>();
            windows.get(w).findViewsWithText(found, idOrText, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                if (v.isShown()) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("no view " + idOrText);
    }

    /** The first shown view with the id in the view's tree, or null. */
    private static View shownWithId(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownWithId(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a visible view has the id name or shows the text. */
    public boolean shows(String idOrText) {
        try {
            return find(idOrText) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** What a touch on the view reaches: the view, its clickable (or long-clickable) parent, or its list's row. */
    private View touched(String idOrText, boolean longTouch) {
        View view = find(idOrText);
        // a text inside a list row touches its row
        while (!(longTouch ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!longTouch && view.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return new View(app);
        }
        return view;
    }

    /** Swipes the row of the list left or right. */
    public void swipe(String listId, int row, boolean left) throws Exception {
        View view = ((ViewGroup) find(listId)).getChildAt(row);
        drag(view, view.getWidth() * (left ? 0.9f : 0.1f), view.getWidth() * (left ? 0.1f : 0.9f));
    }

    /** Drags the view (a slider's knob) from where it is to the left or right edge of its window. */
    public void swipe(String id, boolean left) throws Exception {
        View view = find(id);
        drag(view, view.getWidth() / 2f, left ? -10000 : 10000);
    }

    /** A finger's touches through the view's window, across the view's middle from one x in it to another. */
    private void drag(View view, float from, float to) throws Exception {
        int[] at = new int[2];
        View window = view.getRootView();
        // the finger waits for the view to be laid out whole on the screen (a screen sliding in)
        until(() -> {
            view.getLocationInWindow(at);
            return view.getWidth() > 0 && at[0] >= 0 && at[0] + view.getWidth() <= window.getWidth();
        });
        // across the middle of what shows of it (the last row of a list may show in part)
        Rect shown = new Rect();
        view.getLocalVisibleRect(shown);
        float y = at[1] + shown.exactCenterY();
        from += at[0];
        to = Math.max(0, Math.min(window.getWidth(), to + at[0]));
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A finger scrolls the list by most of its height, down (to the rows below) or up. */
    public void scroll(String listId, boolean down) {
        View list = find(listId);
        int by = (down ? 1 : -1) * list.getHeight() * 4 / 5;
        if (list instanceof AbsListView) {
            ((AbsListView) list).scrollListBy(by);
        } else {
            list.scrollBy(0, by);
        }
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
