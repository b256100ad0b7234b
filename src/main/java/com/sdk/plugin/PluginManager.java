/*
 * Keeps one process-wide list of plugin objects and passes each call it receives to every loaded
 * plugin, in load order. initPlugins must run first: until then the list is empty and every
 * forwarding method does nothing. Calls run synchronously on the caller's thread, and an exception
 * thrown by one plugin ends the loop, so the plugins after it miss that event. pay and exit give
 * the same listener object to every plugin.
 */
package com.sdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.PluginInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the plugins named in the string resource sdk_plugin (a comma list of class names, for example
 * com.sdk.plugin.Plugin_syndata) and hands each of them what Platform receives, in the listed order.
 */
public class PluginManager {
    static final String TAG = "SdkInvoker";
    private static PluginManager instance;
    /**
     * Filled only by initPlugins, in the order the names appear in its comma list, and only read
     * by the forwarding methods.
     */
    private final List<PluginInterface> plugins = new ArrayList<PluginInterface>();

    /**
     * Creates the instance on first use; the lock makes two threads that call at the same moment
     * still share one manager.
     */
    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    /**
     * Instantiates each named class once. A name that is empty, unknown or not a PluginInterface is logged and
     * skipped, so the others still load.
     */
    public void initPlugins(String classNames) {
        if (classNames == null) {
            return;
        }
        for (String name : classNames.split(",")) {
            name = name.trim();
            // Blank entries are dropped, and so are classes already in the list, so "a,,a" loads a
            // single plugin and calling initPlugins again adds only new names.
            if (name.length() == 0 || isLoaded(name)) {
                continue;
            }
            try {
                // A class without a no-argument constructor fails here with NoSuchMethodException,
                // and an inaccessible constructor fails with IllegalAccessException; the catch
                // below handles both.
                Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
                if (plugin instanceof PluginInterface) {
                    plugins.add((PluginInterface) plugin);
                    Log.i(TAG, "plugin loaded: " + name);
                } else {
                    Log.e(TAG, "not a plugin: " + name);
                }
            } catch (Exception e) {
                // Catching Exception also covers ClassNotFoundException and a constructor that
                // throws, which arrives wrapped in InvocationTargetException. Errors, such as
                // ExceptionInInitializerError from a failing static initializer, still escape
                // initPlugins.
                Log.e(TAG, "plugin not loaded: " + name + " " + e);
            }
        }
    }

    private boolean isLoaded(String name) {
        for (PluginInterface p : plugins) {
            // Matches the exact binary class name that Class.forName was given, so the same class
            // written differently is not recognised as a duplicate.
            if (p.getClass().getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void onCreate(Activity act) {
        for (PluginInterface p : plugins) p.onCreate(act);
    }

    public void onStart(Activity act) {
        for (PluginInterface p : plugins) p.onStart(act);
    }

    public void onResume(Activity act) {
        for (PluginInterface p : plugins) p.onResume(act);
    }

    public void onPause(Activity act) {
        for (PluginInterface p : plugins) p.onPause(act);
    }

    public void onStop(Activity act) {
        for (PluginInterface p : plugins) p.onStop(act);
    }

    public void onDestroy(Activity act) {
        for (PluginInterface p : plugins) p.onDestroy(act);
    }

    public void Initialize(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.Initialize(act, args);
    }

    public void login(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.login(act, args);
    }

    public void logout(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.logout(act, args);
    }

    public void pay(Activity act, NPCPayInfo payInfo, NPCPayResultListener listener) {
        for (PluginInterface p : plugins) p.pay(act, payInfo, listener);
    }

    public void exit(Activity act, NPCExitListener listener) {
        for (PluginInterface p : plugins) p.exit(act, listener);
    }

    public void CreateRole(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.CreateRole(act, args);
    }

    public void Register(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.Register(act, args);
    }

    public void Level_up(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.Level_up(act, args);
    }

    public void submitGameInfo(Activity act, int submitType, NPCRoleInfo roleInfo) {
        for (PluginInterface p : plugins) p.submitGameInfo(act, submitType, roleInfo);
    }

    public void EnableDataTrack(Activity act, Object[] args) {
        for (PluginInterface p : plugins) p.EnableDataTrack(act, args);
    }

    public void doAction(String name, Object[] args) {
        for (PluginInterface p : plugins) p.doAction(name, args);
    }
}
