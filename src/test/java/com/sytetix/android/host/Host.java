package com.sytetix.android.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.android.one.app.SytetixOneApplication;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would, under Robolectric, and lets a person drive it from standard
 * input. The manifest's application starts; the service starts; the managed configuration
 * (server_autoconfig) comes from -Dhost.autoconfig as a device manager would give it; the launcher
 * activity starts and each activity the app starts comes to the front. Commands, one a line:
 * <pre>
 * tap ID|TEXT        long ID|TEXT        type ID TEXT…        swipe ID ROW left|right
 * menu ID|TITLE      back                home                 screen off|on
 * open URI           wait SECONDS        print
 * </pre>
 * After each command it prints the current activity and its visible views. Start it with
 * {@code mvn test -Dtest=Host -Dhost.autoconfig=127.0.0.1:7080}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SytetixOneApplication.class, shadows = Host.ManagedConfiguration.class)
public class Host {

    /** The device manager's configuration of the app. */
    @Implements(RestrictionsManager.class)
    public static class ManagedConfiguration {
        @Implementation
        protected Bundle getApplicationRestrictions() {
            Bundle restrictions = new Bundle();
            if (System.getProperty("host.autoconfig") != null) {
                restrictions.putString("server_autoconfig", System.getProperty("host.autoconfig"));
            }
            return restrictions;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

    @Test
    public void run() throws Exception {
        // the person at the device allows what the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        SytetixService service = Robolectric.buildService(SytetixService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SytetixService.class), service.onBind(null));
        AbstractSytetixApplication.getProxy().bind();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // the service the app started gets its start command once the launcher is up
        service.onStartCommand(new Intent(app, SytetixService.class), 0, 1);
        settle(1);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                command(line.trim().split("\\s+", 2));
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(0.5);
            print();
        }
    }

    private void command(String[] w) throws Exception {
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap":
                find(arg).performClick();
                break;
            case "long":
                find(arg).performLongClick();
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                ((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "swipe": {
                String[] a = arg.split("\\s+");
                swipe(((ViewGroup) find(a[0])).getChildAt(Integer.parseInt(a[1])), "left".equals(a[2]));
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "back":
                current().onBackPressed();
                break;
            case "home":
                top().pause().stop();
                break;
            case "screen":
                app.sendBroadcast(new Intent("on".equals(arg) ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            case "open":
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "wait":
                settle(Double.parseDouble(arg));
                break;
            case "print":
                break;
            default:
                System.out.println("! unknown command " + w[0]);
        }
    }

    /** Starts the activity that the intent names or resolves to, in front; another app's is told. */
    private void start(Intent intent) {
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
            if (!stack.isEmpty() && !current().isFinishing()) {
                top().pause().stop();
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) {
                    stack.remove(stack.size() - 1).destroy();
                }
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for a while, as the network answers, bringing each activity the app
     * starts to the front and the one below a finished one back.
     */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = stack.isEmpty() ? null : shadowOf(current()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null) {
                start(next);
            }
            while (!stack.isEmpty() && current().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    top().restart().resume();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private Activity current() {
        return top().get();
    }

    /** The visible view with the id name, else the first one showing the text. */
    private View find(String idOrText) {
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

    private void swipe(View row, boolean left) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float from = left ? 400 : 50;
        float to = left ? 50 : 400;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Picks the options-menu item with the id name or title ("home" for the action bar's up). */
    private void menu(String idOrTitle) {
        int id = "home".equals(idOrTitle) ? android.R.id.home : app.getResources().getIdentifier(idOrTitle, "id", app.getPackageName());
        Menu menu = shadowOf(current()).getOptionsMenu();
        for (int i = 0; id == 0 && menu != null && i < menu.size(); i++) {
            if (idOrTitle.contentEquals(menu.getItem(i).getTitle())) {
                id = menu.getItem(i).getItemId();
            }
        }
        shadowOf(current()).clickMenuItem(id);
    }

    /** The current activity and its visible views: id name, class, text, enabled and checked. */
    private void print() {
        if (stack.isEmpty()) {
            System.out.println("= no activity");
            return;
        }
        System.out.println("= " + current().getClass().getName());
        print(current().getWindow().getDecorView(), "  ");
        System.out.flush();
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = app.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = String.valueOf(view.getId());
            }
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty() || view instanceof Checkable) {
            System.out.println(indent + (id.isEmpty() ? "-" : id) + " " + view.getClass().getSimpleName()
                    + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + (view.isEnabled() ? "" : " disabled")
                    + (view instanceof Checkable && ((Checkable) view).isChecked() ? " checked" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
            }
        }
    }
}
