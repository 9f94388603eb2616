package com.example.kidproject.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;
import com.example.stubserver.StubServer;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's user and system, as the start (LaunchApp) and the tests drive the app: it starts
 * activities as the system would, follows every activity that is started or finished, taps, types,
 * presses back, lets time pass, delivers pushes, and prints what is on the screen.
 */
public class Phone {
    private final StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toasts;
    public boolean quiet;

    public Phone(StubServer server) {
        this.server = server;
    }

    /** Opens the manifest's launcher activity, as from the home screen. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        String cls = intent.getComponent().getClassName();
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(cls)) {
                // the activity is there already (MainPage is singleTask): it gets the intent
                while (stack.size() > i + 1) destroy(stack.remove(stack.size() - 1));
                ActivityController<? extends Activity> c = stack.get(i);
                c.newIntent(intent).resume();
                settle();
                return top();
            }
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(cls), intent);
        stack.add(c);
        c.setup();
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** One step of LaunchApp's list. */
    public void step(String step) throws Exception {
        String arg = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
        String verb = step.contains("=") ? step.substring(0, step.indexOf('=')) : step;
        switch (verb) {
            case "tap": tap(arg); break;
            case "type": type(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1)); break;
            case "back": back(); break;
            case "swipe": swipe(arg); break;
            case "wait": waitSeconds(Double.parseDouble(arg)); break;
            case "launch": launch(); break;
            case "push": push(arg); break;
            case "png": png(arg); break;
            case "watch": server.addWatch(arg); print(); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    public void tap(String target) {
        View v = find(target);
        if (v == null) throw new AssertionError("nothing to tap named \"" + target + "\"");
        if (!quiet) System.out.println("=== tap " + describe(v));
        v.performClick();
        settle();
    }

    public void type(String idName, String text) {
        if (text.equals("$sms")) text = server.lastSmsCode();
        View v = find(idName);
        if (!(v instanceof TextView)) throw new AssertionError("no text field " + idName);
        ((TextView) v).setText(text);
        settle();
    }

    /** Swipes the pager with this id name one page on, as a finger moving to the left. */
    public void swipe(String idName) {
        ViewPager pager = (ViewPager) find(idName);
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        settle();
    }

    public void back() {
        Activity a = top();
        View focus = topWindow();
        if (focus != null && focus != a.getWindow().getDecorView()) {
            focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            focus.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** Lets simulated time pass, running the main looper as it goes and giving worker threads time. */
    public void waitSeconds(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 10));
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            pause(15);
        }
        settle();
    }

    /** The push service delivers a custom message to the app. */
    public void push(String extraJson) {
        Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        i.setPackage(app.getPackageName());
        Bundle b = new Bundle();
        b.putString(JPushInterface.EXTRA_MESSAGE, "");
        b.putString(JPushInterface.EXTRA_EXTRA, extraJson);
        i.putExtras(b);
        app.sendBroadcast(i);
        settle();
    }

    /** Runs what is ready on the main looper and what worker threads post back, then prints the screen. */
    public void settle() {
        long end = System.currentTimeMillis() + 600;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            pause(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        print();
    }

    /** Starts what was started and drops what finished; the top activity is the running task's. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())
                    && !isOurs(next)) {
                if (!quiet) System.out.println("=== the system would open " + next);
                continue;
            }
            if (!quiet) System.out.println("=== started " + next.getComponent().getShortClassName());
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                destroy(c);
                if (i == stack.size() && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = stack.isEmpty() ? new ComponentName("com.android.launcher", "Home") : top().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private boolean isOurs(Intent i) {
        try {
            Class.forName(i.getComponent().getClassName());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        try {
            c.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.out.println("=== while closing " + c.get().getClass().getSimpleName() + ": " + e);
        }
    }

    public void png(String file) throws Exception {
        View root = topWindow();
        if (root == null || root.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + file);
    }

    /** Every window on the screen, bottom first: activities, dialogs, popups. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        Activity a = top();
        View base = a == null ? null : a.getWindow().getDecorView();
        for (View v : views) {
            if (v == base) out.clear(); // what lies under the top activity is hidden
            if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) out.add(v);
        }
        return out;
    }

    private View topWindow() {
        List<View> w = windows();
        return w.isEmpty() ? null : w.get(w.size() - 1);
    }

    public void print() {
        if (quiet) return;
        Activity a = top();
        System.out.println("=== screen: " + (a == null ? "(none)" : a.getClass().getSimpleName()));
        for (View w : windows()) dump(w, 1);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("=== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** Finds a visible view by text or id name, topmost window first. */
    public View find(String target) {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            View hit = find(w.get(i), target);
            if (hit != null) return hit;
        }
        return null;
    }

    public String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View w : windows()) text(w, sb);
        return sb.toString();
    }

    private static void text(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) text(g.getChildAt(i), sb);
        }
    }

    private static View find(View v, String target) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && target.equals(((TextView) v).getText().toString())) return clickable(v);
        if (v.getId() != View.NO_ID && target.equals(idName(v))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), target);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) return p;
        }
        return v;
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "0x" + Integer.toHexString(v.getId());
        }
    }

    private static String describe(View v) {
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) sb.append(" #").append(idName(v));
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        return sb.toString();
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() == View.GONE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        System.out.println(sb.append(describe(v)));
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity " + name, e);
        }
    }
}
