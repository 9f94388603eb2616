package com.example.kidproject.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.jpush.android.api.JPushInterface;
import com.custom.util.ConstantParams;
import com.example.stubserver.StubServer;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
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
    /** The user has gone to the home screen (home()): the app's activities are stopped, the launcher is on top. */
    private boolean atHome;

    public Phone(StubServer server) {
        this.server = server;
        // the phone's player plays a sound file for as long as its bytes hold (it opens no other file)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int millis = soundMillis(new java.io.File((String) ReflectionHelpers.getField(source, "dataSource")));
            return millis < 0 ? null : new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(millis, 0);
        });
        // and its media volume is up, as on a phone in use (a test mutes it when it needs to)
        ((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0);
        // an SD card of its own, mounted (the app's folders were set from the first test's); its microphone: Microphone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConstantParams.imagePath = Environment.getExternalStorageDirectory() + "/bangbangbear/image/";
        ConstantParams.audioPath = Environment.getExternalStorageDirectory() + "/bangbangbear/audio/";
        ConstantParams.recordPath = Environment.getExternalStorageDirectory() + "/bangbangbear/record/";
        // an intent that no installed app takes fails, as on a phone; this one has the system's own apps, not the AR card app
        shadowOf(app).checkActivities(true);
        install("browser", Intent.ACTION_VIEW, "http", null);
        install("dialer", Intent.ACTION_CALL, "tel", null);
        install("settings", android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package", null);
        install("gallery", Intent.ACTION_GET_CONTENT, null, "image/*");
        install("installer", Intent.ACTION_VIEW, "file", "application/vnd.android.package-archive");
    }

    /**
     * The length of a sound file as a player reads it: AMR-NB 12.2k (the microphone's: "#!AMR\n", then 1600 bytes
     * a second) or PCM WAV (the watch's: the byte rate at 28, the data after 44); -1 for any other or no file.
     */
    private static int soundMillis(java.io.File file) {
        byte[] b;
        try {
            b = java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            return -1;
        }
        String head = new String(b, 0, Math.min(6, b.length), java.nio.charset.StandardCharsets.US_ASCII);
        if (head.equals("#!AMR\n")) return (int) ((b.length - 6) * 1000L / 1600);
        if (!head.startsWith("RIFF") || b.length < 44) return -1;
        int byteRate = java.nio.ByteBuffer.wrap(b, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        return (int) ((b.length - 44) * 1000L / byteRate);
    }

    /** An app of the phone's with one activity that takes this action (with this data scheme or type). */
    private void install(String name, String action, String scheme, String type) {
        ComponentName c = new ComponentName("com.android." + name, "com.android." + name + ".Main");
        IntentFilter filter = type == null ? new IntentFilter(action) : IntentFilter.create(action, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** Opens the manifest's launcher activity, as from the home screen. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        String cls = intent.getComponent().getClassName();
        boolean fromHome = atHome;
        atHome = false;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1)); // a new task replaces the old
        }
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(cls)) {
                // the activity is there already (MainPage is singleTask): it gets the intent
                while (stack.size() > i + 1) destroy(stack.remove(stack.size() - 1));
                ActivityController<? extends Activity> c = stack.get(i);
                if (fromHome) c.restart();
                c.newIntent(intent).resume();
                settle();
                return top();
            }
        }
        if (!stack.isEmpty() && !fromHome) stack.get(stack.size() - 1).pause().stop();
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
        String[] a = arg.split(":", 4);
        switch (verb) {
            case "tap": tap(arg); break;
            case "hold": hold(arg); break;
            case "draw": draw(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1)); break;
            case "type": type(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1)); break;
            case "back": back(); break;
            case "home": home(); break;
            case "swipe": swipe(arg); break;
            case "pull": pull(arg); break;
            case "wait": waitSeconds(Double.parseDouble(arg)); break;
            case "launch": launch(); break;
            case "push": push(arg); break;
            case "notification": openNotification(); break;
            case "png": png(arg); break;
            case "watch": server.addWatch(arg); print(); break;
            case "version": server.setUpdateVersion(arg); print(); break;
            case "press": press(a[0], Double.parseDouble(a[1])); break;
            case "touch": tapAt(a[0], Float.parseFloat(a[1].split(",")[0]), Float.parseFloat(a[1].split(",")[1])); break;
            case "pick": pick(a[0], Integer.parseInt(a[1])); break;
            // the watch acts through the stand-in server
            case "position": watchDoes(() -> server.watchReportsPosition(a[0], Double.parseDouble(a[1].split(",")[0]), Double.parseDouble(a[1].split(",")[1]))); break;
            case "recording": watchDoes(() -> server.watchRecords(a[0], Integer.parseInt(a[1]))); break;
            case "voice": watchDoes(() -> server.watchSendsVoice(a[0], Integer.parseInt(a[1]))); break;
            case "sos": watchDoes(() -> server.watchSos(a[0], Integer.parseInt(a[1]))); break;
            case "alert": watchDoes(() -> server.watchAlert(a[0], a[1], a[2])); break;
            case "event": watchDoes(() -> server.watchEvent(a[0], a[1], a[2], a.length > 3 ? a[3] : "")); break;
            case "read": watchDoes(() -> { server.watchReportsMessage(a[0], Integer.parseInt(a[1]), "0"); return 0; }); break;
            case "offline": case "online": watchDoes(() -> { server.watchOnline(a[0], verb.equals("online")); return 0; }); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    public void tap(String target) {
        View v = find(target);
        if (v == null) throw new AssertionError("nothing to tap named \"" + target + "\"");
        if (!quiet) System.out.println("=== tap " + describe(v));
        View row = row(v);
        if (row != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        settle();
    }

    /** Presses and holds the view whose text or id name is X (in a list: the list's item long click). */
    public void hold(String target) {
        View v = find(target);
        if (v == null) throw new AssertionError("nothing to hold named \"" + target + "\"");
        if (!quiet) System.out.println("=== hold " + describe(v));
        View row = row(v);
        if (row != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
            }
        } else {
            // the finger rests on the view, the press goes to the first one that takes long presses
            View p = v;
            while (!p.isLongClickable() && p.getParent() instanceof View) p = (View) p.getParent();
            (p.isLongClickable() ? p : v).performLongClick();
        }
        settle();
    }

    /**
     * Draws a pattern with one finger on the view with this id name, seen as a 3x3 grid of points
     * (0 1 2 / 3 4 5 / 6 7 8) in its centred square: down on the first point, through the others, up.
     */
    public void draw(String idName, String points) {
        View v = find(idName);
        if (v == null) throw new AssertionError("nothing to draw on named \"" + idName + "\"");
        float size = Math.min(v.getWidth(), v.getHeight()), cell = size / 3;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length(); i++) {
            int p = points.charAt(i) - '0';
            float x = (v.getWidth() - size) / 2 + cell * (p % 3) + cell / 2;
            float y = (v.getHeight() - size) / 2 + cell * (p / 3) + cell / 2;
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
            if (i == points.length() - 1) {
                v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 50 + 20,
                        android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        settle();
    }

    /** One event of a finger on the view with this id name, at x, y (pixels from its top left). */
    public void touch(String idName, int action, float x, float y) {
        dispatch(idName, action, x, y, 0);
        settle();
    }

    /** A finger taps the view with this id name at x, y: a map at a marker, or at a place. */
    public void tapAt(String idName, float x, float y) {
        dispatch(idName, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        dispatch(idName, android.view.MotionEvent.ACTION_UP, x, y, 50);
        settle();
    }

    /** A finger rests on the middle of the view with this id name for the seconds given, then lifts (a talk button). */
    public void press(String idName, double seconds) {
        View v = find(idName);
        if (v == null) throw new AssertionError("nothing to press named \"" + idName + "\"");
        if (!quiet) System.out.println("=== press " + describe(v) + " for " + seconds + " s");
        touch(idName, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        waitSeconds(seconds);
        touch(idName, android.view.MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private void dispatch(String idName, int action, float x, float y, long later) {
        View v = find(idName);
        if (v == null) throw new AssertionError("nothing to touch named \"" + idName + "\"");
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + later, action, x, y, 0));
    }

    /** Picks the item at position n (0 the first) of the list or grid with this id name (items with no text or id). */
    public void pick(String idName, int n) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(idName);
        if (!quiet) System.out.println("=== pick item " + n + " of " + describe(list));
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
        settle();
    }

    /**
     * The watch does something through the stand-in server (which answers with a token, 0 for none); then the
     * push service delivers the push that the server queued for it, if any.
     */
    private void watchDoes(java.util.function.IntSupplier act) {
        int queued = server.pushes().size();
        int tk = act.getAsInt();
        if (!quiet && tk != 0) System.out.println("=== the watch: token " + tk);
        if (server.pushes().size() > queued) push(server.lastPush()); else settle();
    }

    /** The list row that a tap on this (not clickable) view lands on, or null. */
    private static View row(View v) {
        for (View p = v; p != null && !p.isClickable(); p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (isRow(p)) return p;
        }
        return null;
    }

    /** An item view of a list or grid (a spinner's shown item is not: a tap opens the spinner). */
    private static boolean isRow(View p) {
        return p.getParent() instanceof android.widget.AdapterView && !(p.getParent() instanceof android.widget.AbsSpinner);
    }

    public void type(String idName, String text) {
        if (text.equals("$sms")) text = server.lastSmsCode();
        View v = find(idName);
        if (!(v instanceof TextView)) throw new AssertionError("no text field " + idName);
        ((TextView) v).setText(text);
        settle();
    }

    /** Swipes the pager with this id name one page on, as a finger moving to the left. */
    /**
     * Pulls down with one finger on the view with this id name (a SwipeRefreshLayout). If the layout
     * takes the pull and starts refreshing, its listener is told, as the end of the spinner's
     * animation tells it on a device (Robolectric draws no frames, so that animation never ends).
     */
    public void pull(String idName) {
        View v = find(idName);
        if (v == null) throw new AssertionError("nothing to pull named \"" + idName + "\"");
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x, 610, 0));
        android.support.v4.widget.SwipeRefreshLayout layout = (android.support.v4.widget.SwipeRefreshLayout) v;
        if (layout.isRefreshing()) {
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        }
        settle();
    }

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

    /**
     * Lets simulated time pass in small steps, up to the given seconds, until the condition holds (what the app
     * does on other threads takes real time, more on a busy machine); returns whether it holds.
     */
    public boolean waitUntil(java.util.function.BooleanSupplier done, double seconds) {
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) waitSeconds(0.2);
        return done.getAsBoolean();
    }

    /** The home key: the top activity stops and the app runs in the background until an activity is started. */
    public void home() {
        if (!stack.isEmpty() && !atHome) stack.get(stack.size() - 1).pause().stop();
        atHome = true;
        settle();
    }

    /** Intents the app handed to other apps (a call, a browser, ...), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    /** The user opens the newest notification in the status bar (its content intent is sent). */
    public void openNotification() throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification newest = null;
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (newest == null || n.when >= newest.when) newest = n;
        }
        if (newest == null) throw new AssertionError("no notification to open");
        if (!quiet) System.out.println("=== open notification \"" + shadowOf(newest).getContentTitle() + "\"");
        newest.contentIntent.send();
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
                outside.add(next);
                continue;
            }
            if (!quiet) System.out.println("=== started " + next.getComponent().getShortClassName());
            Activity caller = shown();
            start(next);
            if (requestCode(next) >= 0 && caller != null) resultTo.put(top(), new Object[] {caller, next});
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                destroy(c);
                deliverResult(c.get());
                if (i == stack.size() && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = stack.isEmpty() || atHome ? new ComponentName("com.android.launcher", "Home") : top().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Activity started for a result → {the activity that started it, the request intent}. */
    private final java.util.Map<Activity, Object[]> resultTo = new java.util.HashMap<>();

    /** The activity the user sees: the top one, or the current tab's activity when the top one hosts tabs. */
    private Activity shown() {
        Activity a = top();
        if (a instanceof android.app.ActivityGroup) {
            Activity tab = ((android.app.ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
            if (tab != null) return tab;
        }
        return a;
    }

    private static int requestCode(Intent started) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                    ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
            Object target = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, started));
            return ReflectionHelpers.getField(target, "requestCode");
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** As the system does when an activity started for a result finishes: the caller's onActivityResult. */
    private void deliverResult(Activity finished) {
        Object[] to = resultTo.remove(finished);
        if (to == null) return;
        shadowOf((Activity) to[0]).receiveResult((Intent) to[1], shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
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
        // view animations are drawn as at the current time (no frame has set it: it is 0, before every start)
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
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
        List<View> early = new ArrayList<>(); // the top activity's dialogs shown (in onCreate/onResume) before its window
        boolean seen = false;
        for (View v : views) {
            boolean shown = v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE;
            if (v == base) { // what lies under the top activity is hidden
                out.clear();
                if (shown) out.add(v);
                out.addAll(early);
                seen = true;
            } else if (shown && !seen && base != null && activityOf(v.getContext()) == a) {
                early.add(v);
            } else if (shown) {
                out.add(v);
            }
        }
        return out;
    }

    private static Context activityOf(Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper
                && ((android.content.ContextWrapper) c).getBaseContext() != null) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c;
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
            if (p.isClickable() || isRow(p)) return p;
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
