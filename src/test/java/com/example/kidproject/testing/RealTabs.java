package com.example.kidproject.testing;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.TabHost;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

/**
 * Shadows that make TabActivity + TabHost with intent tabs behave as on a device.
 * Robolectric's own ShadowTabActivity.getTabHost() returns a new, detached TabHost (not the one
 * in the layout), ShadowTabHost/ShadowTabSpec only record the specs, and the real
 * LocalActivityManager needs ActivityThread internals Robolectric lacks. These replace them:
 * the real TabHost runs and each intent tab's activity is built with Robolectric's
 * ActivityController, its decor view becoming the tab content.
 * Register all four in src/test/resources/robolectric.properties:
 *   shadows=com.example.kidproject.testing.RealTabs$Host,com.example.kidproject.testing.RealTabs$Spec,\
 *           com.example.kidproject.testing.RealTabs$Tabs,com.example.kidproject.testing.RealTabs$LocalActivities
 */
public final class RealTabs {
    private RealTabs() {}

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
        @RealObject private TabHost real;

        /** The inherited ShadowViewGroup constructor shadow would skip TabHost's own constructor body. */
        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            Shadow.invokeConstructor(TabHost.class, real,
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(AttributeSet.class, attrs),
                    ClassParameter.from(int.class, defStyleAttr),
                    ClassParameter.from(int.class, defStyleRes));
        }
    }

    /** No implementations: the real TabSpec runs. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
        @RealObject private TabActivity real;

        @Implementation
        protected Activity getCurrentActivity() {
            return real.getLocalActivityManager().getCurrentActivity();
        }
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivities {
        @RealObject private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
        /** Tabs paused (1) or stopped (2); a tab not in here is resumed. */
        private final Map<String, Integer> state = new LinkedHashMap<>();
        private String currentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> c = started.get(id);
            if (!id.equals(currentId)) pause(currentId); // the tab left pauses, as on a device
            if (c != null) {
                resume(id);
            } else {
                c = Robolectric.buildActivity(activityClass(intent), intent);
                // as LocalActivityManager does on a device: the tab's activity is a child of the
                // TabActivity, and its window is embedded (no title or action bar of its own)
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                Activity child = c.get();
                ActivityLifecycleCallback embed = (activity, stage) -> {
                    if (activity == child && stage == Stage.PRE_ON_CREATE) {
                        ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
                        Shadows.shadowOf(child).setParent(parent); // ShadowActivity answers getParent()
                        child.getWindow().setContainer(parent.getWindow());
                    }
                };
                ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(embed);
                try {
                    c.create().start().postCreate(null).resume();
                } finally {
                    ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(embed);
                }
                started.put(id, c);
            }
            currentId = id;
            return c.get().getWindow();
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("tab intent names no known activity: " + intent, e);
            }
        }

        @Implementation protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = started.get(id);
            return c == null ? null : c.get();
        }
        @Implementation protected Activity getCurrentActivity() { return getActivity(currentId); }
        @Implementation protected String getCurrentId() { return currentId; }
        @Implementation protected void dispatchCreate(Bundle state) {}
        @Implementation protected Bundle saveInstanceState() { return null; }
        /** The current tab follows the TabActivity: resumed, paused and stopped with it. */
        @Implementation protected void dispatchResume() { resume(currentId); }
        @Implementation protected void dispatchPause(boolean finishing) { pause(currentId); }

        @Implementation
        protected void dispatchStop() {
            for (String id : started.keySet()) {
                pause(id);
                if (state.get(id) == 1) started.get(id).stop();
                state.put(id, 2);
            }
        }

        private void pause(String id) {
            if (id == null || !started.containsKey(id) || state.containsKey(id)) return;
            started.get(id).pause();
            state.put(id, 1);
        }

        private void resume(String id) {
            Integer was = id == null ? null : state.remove(id);
            if (was == null) return;
            if (was == 2) started.get(id).restart();
            started.get(id).resume();
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            dispatchStop();
            for (ActivityController<? extends Activity> c : started.values()) c.destroy();
            started.clear();
            state.clear();
            currentId = null;
        }
    }
}
