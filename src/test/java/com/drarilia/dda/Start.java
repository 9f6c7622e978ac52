/*
 * Runs one app component by hand inside Robolectric and reports what it did. main runs the run
 * test through JUnitCore and exits with 0 or 1. run reads the start.* system properties through
 * property and builds the intent with its extras. It fakes a connected Wi-Fi, starts the component
 * as an activity, a service or a receiver, and advances the main looper in real time. It then
 * prints the window texts and shown dialogs, draws the window to target/screen.png, and lists
 * notifications, started activities and the last toast.
 */
package com.drarilia.dda;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for a run by hand: starts the component named by -Dstart.component (an activity,
 * a service, or a receiver that gets a broadcast) with the optional -Dstart.action, -Dstart.data and
 * -Dstart.extras ("key=text;key:b=true;key:i=1;key:l=1;key:list=a,b"), runs the main looper for
 * -Dstart.seconds with Wi-Fi connected unless -Dstart.wifi=off, prints what the window shows (or the notifications) and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Lets the run start from a plain java command. Failure traces are printed, and the exit
     * status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String property(String name, String otherwise) {
        String value = System.getProperty("start." + name, "");
        // An empty value, or one starting with "${", counts as unset. A placeholder passed on
        // without substitution, such as "${start.data}", therefore falls back to the default.
        return value.isEmpty() || value.startsWith("${") ? otherwise : value;
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Defaults to MainActivity. The named class must be on the test class path, or
        // Class.forName throws.
        Class<?> component = Class.forName(property("component", MainActivity.class.getName()));
        Intent intent = new Intent(app, component);
        intent.setAction(property("action", null));
        String data = property("data", null);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        // Entries are split on ";" and empty ones are skipped, so a trailing ";" or an unset
        // property adds nothing.
        for (String extra : property("extras", "").split(";")) {
            if (extra.isEmpty()) {
                continue;
            }
            // Splits at the first "=", so a value may itself contain "=". An entry with no "="
            // makes indexOf return -1, and substring then throws.
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            // The suffix picks the type and is cut off the key. "count:i=3" puts int 3 under
            // "count", "names:list=a,b" puts the list [a, b] under "names", and any other key gets
            // the text as a String.
            if (key.endsWith(":b")) {
                intent.putExtra(key.substring(0, key.length() - 2), Boolean.parseBoolean(value));
            } else if (key.endsWith(":i")) {
                intent.putExtra(key.substring(0, key.length() - 2), Integer.parseInt(value));
            } else if (key.endsWith(":l")) {
                intent.putExtra(key.substring(0, key.length() - 2), Long.parseLong(value));
            } else if (key.endsWith(":list")) {
                ArrayList<String> list = new ArrayList<>(java.util.Arrays.asList(value.split(",")));
                intent.putStringArrayListExtra(key.substring(0, key.length() - 5), list);
            } else {
                intent.putExtra(key, value);
            }
        }
        // Any value but "off" leaves Wi-Fi connected.
        if (!property("wifi", "on").equals("off")) {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        Activity activity = null;
        if (Activity.class.isAssignableFrom(component)) {
            // As on a device, an activity that finishes in onCreate is not started or resumed.
            org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(component.asSubclass(Activity.class), intent).create();
            if (!controller.get().isFinishing()) {
                // Runs the rest of the launch up to a visible window, which the printed texts and
                // the screenshot below read.
                controller.start().postCreate(null).resume().visible();
            }
            // Kept even when finishing, so its window is still printed and drawn.
            activity = controller.get();
        } else if (Service.class.isAssignableFrom(component)) {
            // A service gets onCreate, then one onStartCommand with start id 1 that carries the
            // intent.
            Robolectric.buildService(component.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else {
            // The system hands a broadcast to a new instance of the receiver.
            intent.setComponent(new ComponentName(app, component));
            ((BroadcastReceiver) component.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        // The default of 4 seconds is 40 rounds of 100 ms. Each round sleeps in real time and
        // advances the main looper by the same amount, so both background work and posted or
        // delayed messages get their time.
        long seconds = Long.parseLong(property("seconds", "4"));
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getName() + " shows:");
            printTexts(root);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog shows:");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            // The decor view is laid out at a fixed 480 by 800 pixels to match the bitmap, so the
            // image size does not depend on the emulated screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote target/screen.png");
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Drains the started-activity queue, printing each intent the component launched.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("== started: " + started);
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        // Returns on INVISIBLE and GONE alike, so nothing inside a hidden layout is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // For a WebView, prints its current URL.
        if (view instanceof android.webkit.WebView) {
            System.out.println("[page " + ((android.webkit.WebView) view).getUrl() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
