package com.sytetix.android.host;

import android.app.Notification;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetix.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would, under Robolectric, and lets a person drive it from standard
 * input. The manifest's application starts; Android starts and binds its service; the managed
 * configuration (server_autoconfig) comes from -Dhost.autoconfig as a device manager would give
 * it; the launcher activity starts and each activity the app starts comes to the front. With
 * -Dhost.data=DIR the app's files are kept in DIR, and the next run starts the app again as a new
 * process with what it stored. Commands, one a line:
 * <pre>
 * tap ID|TEXT        long ID|TEXT        type ID TEXT…        swipe ID [ROW] left|right
 * scroll ID down|up  menu ID|TITLE       back                 home                 reopen
 * screen off|on      wifi off|on         dnd on|off           headset on|off       remove task
 * notifications      notification N [ACTION…]                 open URI             wait SECONDS
 * print
 * </pre>
 * After each command it prints the current activity and the windows on the screen with their
 * visible views, and each toast as it shows. Start it with
 * {@code mvn test -Dtest=Host -Dhost.autoconfig=127.0.0.1:7080}.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    private Device device;
    private int toasts;

    @Test
    public void run() throws Exception {
        device = new Device();
        device.launch();
        device.settle(1);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                command(line.trim().split("\\s+", 2));
                device.settle(0.5);
                Device.StoredFiles.keep();
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    private void command(String[] w) throws Exception {
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap":
                device.tap(arg);
                break;
            case "long":
                device.longTap(arg);
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                device.type(a[0], a.length > 1 ? a[1] : "");
                break;
            }
            case "swipe": {
                String[] a = arg.split("\\s+");
                if (a.length > 2) {
                    device.swipe(a[0], Integer.parseInt(a[1]), "left".equals(a[2]));
                } else {
                    device.swipe(a[0], "left".equals(a[1]));
                }
                break;
            }
            case "scroll": {
                String[] a = arg.split("\\s+");
                device.scroll(a[0], a.length < 2 || "down".equals(a[1]));
                break;
            }
            case "menu":
                device.menu(arg);
                break;
            case "back":
                device.back();
                break;
            case "home":
                device.home();
                break;
            case "reopen":
                device.reopen();
                break;
            case "screen":
                device.screen("on".equals(arg));
                break;
            case "wifi":
                device.wifi("on".equals(arg));
                break;
            case "dnd":
                device.doNotDisturb("on".equals(arg));
                break;
            case "headset":
                device.headset("on".equals(arg));
                break;
            case "remove":
                device.removeTask();
                break;
            case "notifications":
                int number = 1;
                for (StatusBarNotification posted : device.notifications()) {
                    Notification n = posted.getNotification();
                    StringBuilder actions = new StringBuilder();
                    for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                        actions.append(" [").append(n.actions[i].title).append("]");
                    }
                    CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                    System.out.println("# " + number++ + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + (text == null ? "" : ": " + text) + actions);
                }
                break;
            case "notification": {
                String[] a = arg.split("\\s+", 2);
                device.tapNotification(Integer.parseInt(a[0]), a.length > 1 ? a[1] : null);
                break;
            }
            case "open":
                device.open(arg);
                break;
            case "wait":
                device.settle(Double.parseDouble(arg));
                break;
            case "print":
                break;
            default:
                System.out.println("! unknown command " + w[0]);
        }
    }

    /** The toasts shown since, the current activity, and the windows on the screen with their visible views. */
    private void print() {
        List<Toast> shown = shadowOf(device.app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("~ toast \"" + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text") + "\"");
        }
        if (device.isEmpty()) {
            System.out.println("= no activity");
        } else {
            System.out.println("= " + device.current().getClass().getName() + (device.current().isResumed() ? "" : " (in the background)"));
        }
        for (View window : device.windows()) {
            System.out.println("+ " + Device.kind(window));
            print(window, "  ");
        }
        System.out.flush();
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = device.app.getResources().getResourceEntryName(view.getId());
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
