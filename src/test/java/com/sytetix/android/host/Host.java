package com.sytetix.android.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.sytetix.android.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the app as Android would, under Robolectric, and lets a person drive it from standard
 * input. The manifest's application starts; the service starts; the managed configuration
 * (server_autoconfig) comes from -Dhost.autoconfig as a device manager would give it; the launcher
 * activity starts and each activity the app starts comes to the front. Commands, one a line:
 * <pre>
 * tap ID|TEXT        long ID|TEXT        type ID TEXT…        swipe ID ROW left|right
 * menu ID|TITLE      back                home                 reopen
 * screen off|on      wifi off|on         open URI             wait SECONDS         print
 * </pre>
 * After each command it prints the current activity and its visible views. Start it with
 * {@code mvn test -Dtest=Host -Dhost.autoconfig=127.0.0.1:7080}.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    private Device device;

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
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            device.settle(0.5);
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
                device.swipe(a[0], Integer.parseInt(a[1]), "left".equals(a[2]));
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

    /** The current activity and its visible views: id name, class, text, enabled and checked. */
    private void print() {
        if (device.isEmpty()) {
            System.out.println("= no activity");
            return;
        }
        System.out.println("= " + device.current().getClass().getName());
        print(device.current().getWindow().getDecorView(), "  ");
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
