/*
 * Boots SDK plugins listed in the application manifest meta-data. init stops early in a process
 * whose name ends with ":CrashProcess", starts the crash manager, and sorts meta-data keys into
 * three groups by their string value. It then resolves each key to an Initializer class and runs
 * the multi-plugins, then the ordinary plugins, and holds the postponed group until the privacy
 * policy is accepted. Ordinary plugins get their dependencies created first, depth-first. The
 * shared initialized list keeps a class from being created twice, and skipList, filled from
 * multi-plugin dependency names, keeps ordinary initialization away from those classes.
 */
package com.talrator.mysdk.core.plugin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.crash.CrashManager;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public enum AppStartup {
    INSTANCE;

    public static final String PLUGIN_TYPE_INIT = "plugin.init";
    public static final String PLUGIN_TYPE_MULTI = "plugin.multi";
    public static final String PLUGIN_TYPE_POSTPONED_INIT = "plugin.postponed.init";

    /**
     * Classes whose create has finished, in completion order. All three groups share this list,
     * and getInitialized exposes it, so a class is never created twice across doInit and
     * doInitMultiPlugins calls.
     */
    List<Class<? extends Initializer<?>>> initialized = new ArrayList<>();
    /**
     * Names of multi-plugin dependencies outside com.talrator.mysdk.core. initialize returns at
     * once for any plugin named here, so these classes are left to the multi-plugin that declared
     * them.
     */
    List<String> skipList = new ArrayList<>();

    public void init(@NonNull final Context context) {
        Log.i("MySDK_Common", "AppStartup init.");

        String processName;

        try {
            processName = getProcessName();
            Log.i("MySDK_Common", "Process name: " + processName);

            // If the name cannot be read, the exception is only logged and startup continues as if
            // in the main process.
            if (processName != null && processName.endsWith(":CrashProcess")) {
                Log.e("MySDK_Common", "We are in crash process, will not init");
                return;
            }

        } catch (Exception e) {
            Log.e("MySDK_Common", "Failed to check current process name");
        }

        if (!CrashManager.INSTANCE.isInitialized()) {
            // The context must be the Application itself, or this cast throws ClassCastException.
            CrashManager.INSTANCE.init((Application) context);
        }

        // get the names of the "base" plugin classes from the manifest
        ArrayList<String> initPluginNames = new ArrayList<>();
        ArrayList<String> multiPluginNames = new ArrayList<>();
        ArrayList<String> postponedInitPluginNames = new ArrayList<>();

        getPluginClassNamesFromManifest(context, initPluginNames, multiPluginNames, postponedInitPluginNames);

        List<Class<? extends Initializer<?>>> multiPluginInitializerClasses = getInitializers(multiPluginNames);
        // Multi-plugins go first so that handleMultiPluginDependencies fills skipList before
        // doInit consults it.
        doInitMultiPlugins(context, multiPluginInitializerClasses);

        List<Class<? extends Initializer<?>>> initializerClasses = getInitializers(initPluginNames);
        doInit(context, initializerClasses);

        // Class names are resolved now, but these plugins are created only from the listener. Each
        // acceptance callback reruns doInit, and any class already initialized is then only
        // logged.
        final List<Class<? extends Initializer<?>>> postponedInitializerClasses = getInitializers(postponedInitPluginNames);

        PrivacyPolicyManager.INSTANCE.registerPostPrivacyPolicyProcessListener(new PostPrivacyPolicyProcessListener() {
            @Override
            public void onPPAccepted() {
                doInit(context, postponedInitializerClasses);
            }
        });
    }

    public List<Class<? extends Initializer<?>>> getInitialized() {
        return initialized;
    }

    /**
     * Each top-level plugin is put in inProgress before initialize, so a dependency chain leading
     * back to it is treated as in progress rather than recursed into. One inProgress list is
     * shared by the whole batch.
     */
    private void doInit(@NonNull final Context context, List<Class<? extends Initializer<?>>> initializerClasses) {

        final ArrayList<Class<? extends Initializer<?>>> inProgress = new ArrayList<>();

        for (Class<? extends Initializer<?>> pluginClass : initializerClasses) {

            inProgress.add(pluginClass);
            initialize(context, pluginClass, inProgress);

        }
    }

    /**
     * Walks the dependency names of a MultiPluginInitializer recursively. It instantiates each
     * named Initializer class only to read that instance's own dependency names and never calls
     * create on it. A failed lookup or construction is logged, and the walk moves on to the next
     * name.
     */
    private void handleMultiPluginDependencies(@NonNull final Context context, Object plugin) {

        Log.i("MySDK_Common", "handleMultiPluginDependencies() - IN");

        List<String> deps = new ArrayList<>();

        if (plugin instanceof MultiPluginInitializer) {
            deps = ((MultiPluginInitializer) plugin).getDependencyNames();
        }

        for (String s : deps) {

            // Core SDK classes are never added, so they still initialize normally; the contains
            // check keeps names unique.
            if(!skipList.contains(s) && !s.contains("com.talrator.mysdk.core.")) {
                skipList.add(s);
            }

            Log.i("MySDK_Common", "found multi-plugin dependency : " + s);

            try {
                Class<?> clazz = Class.forName(s);
                if (Initializer.class.isAssignableFrom(clazz)) {
                    Object dependencyPlugin = clazz.getDeclaredConstructor().newInstance();
                    handleMultiPluginDependencies(context, dependencyPlugin);
                }

            } catch(Exception e) {
                Log.e("MySDK_Common", "multi-plugin exception : " + e);
            }

        }

    }

    /**
     * Each class is built with its no-arg constructor and created at once, with no dependency
     * ordering. Only after create succeeds is it marked initialized and its dependency names
     * collected. Any exception from construction or create is logged, and the loop goes on.
     */
    private void doInitMultiPlugins(@NonNull final Context context, List<Class<? extends Initializer<?>>> initializerClasses) {

        Log.i("MySDK_Common", "doInitMultiPlugins() - IN");

        for (Class<? extends Initializer<?>> pluginClass : initializerClasses) {

            if (!initialized.contains(pluginClass)) {
                try {
                    Object plugin = pluginClass.getDeclaredConstructor().newInstance();
                    ((Initializer<?>) plugin).create(context);
                    initialized.add(pluginClass);

                    handleMultiPluginDependencies(context, plugin);

                } catch (Exception e) {
                    Log.e("MySDK_Common", "Error initializing multi-plugin " + pluginClass.getName() + ": " + e);
                }
            } else {
                Log.w("MySDK_Common", "Multi-plugin " + pluginClass.getName() + " already initialized ");
            }

        }
    }

    /**
     * Depth-first: dependencies() entries are initialized before create is called on the plugin
     * itself. A dependency already initialized or in progress is skipped, which breaks cycles. For
     * A depending on B and B on A, A is in progress, B starts, finds A in progress, and B is
     * created before A.
     */
    private void initialize(Context context, Class<? extends Initializer<?>> pluginClass, ArrayList<Class<? extends Initializer<?>>> inProgress) {
        Log.i("MySDK_Common", "Trying to initialize plugin " + pluginClass.getName());

        if (skipList.contains(pluginClass.getName())) {
            return;
        }

        if (!initialized.contains(pluginClass)) {
            try {
                Initializer<?> plugin = pluginClass.getDeclaredConstructor().newInstance();
                for (Class<? extends Initializer<?>> dep : plugin.dependencies()) {
                    Log.i("MySDK_Common", "Initializing dependency " + dep.getName() + " for plugin " + pluginClass.getName());
                    if (!initialized.contains(dep) && !inProgress.contains(dep)) {
                        inProgress.add(dep);
                        initialize(context, dep, inProgress);
                    } else {
                        Log.e("MySDK_Common", "Dependency " + dep.getName() + " already initialized");
                    }
                }
                plugin.create(context);
                initialized.add(pluginClass);
                inProgress.remove(pluginClass);
                Log.i("MySDK_Common", "Plugin " + pluginClass.getName() + " initialized.");
            } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                Log.e("MySDK_Common", "Error initializing plugin " + pluginClass.getName() + ": " + e);
            }
        } else {
            Log.e("MySDK_Common", "Plugin " + pluginClass.getName() + " already initialized.");
            inProgress.remove(pluginClass);
        }
    }

    /**
     * Each meta-data entry whose value is a string equal to one of the PLUGIN_TYPE constants adds
     * its key, the class name, to the matching list; other entries are ignored.
     */
    private void getPluginClassNamesFromManifest(@NonNull Context context, @NonNull List<String> initPlugins, @NonNull List<String> multiPlugins, @NonNull List<String> postponedInitPlugins) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = applicationInfo.metaData;
            // An application without meta-data has no bundle, and so no plugins.
            if (metaData == null) {
                return;
            }

            for (String key : metaData.keySet()) {
                Object value = metaData.get(key);

                // Only String values are considered; integers or booleans declared in the manifest
                // are skipped.
                if (value.getClass().getName().compareTo(String.class.getName()) == 0) {
                    if (value.equals(PLUGIN_TYPE_INIT)) {
                        Log.i("MySDK_Common", "Found plugin class " + key + " of type: " + value);
                        initPlugins.add(key);

                    } else if (value.equals(PLUGIN_TYPE_MULTI)) {
                        Log.i("MySDK_Common", "Found plugin class " + key + " of type: " + value);
                        multiPlugins.add(key);

                    } else if (value.equals(PLUGIN_TYPE_POSTPONED_INIT)) {
                        Log.i("MySDK_Common", "Found plugin class " + key + " of type: " + value);
                        postponedInitPlugins.add(key);
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Thrown before anything is added, so all three lists stay empty.
            e.printStackTrace();
        }
    }

    /**
     * Names that cannot be loaded or do not implement Initializer are logged and dropped, so the
     * result may be shorter than the input; input order is kept.
     */
    private List<Class<? extends Initializer<?>>> getInitializers(List<String> pluginClassNames) {

        List<Class<? extends Initializer<?>>> list = new ArrayList<>();

        for (String name : pluginClassNames) {
            try {
                Class<?> clazz = Class.forName(name);
                if (Initializer.class.isAssignableFrom(clazz)) {
                    Log.i("MySDK_Common", "Plugin class " + name + " is a valid Initializer.");
                    // The unchecked cast is backed by the isAssignableFrom check above.
                    list.add((Class<? extends Initializer<?>>) clazz);

                } else {
                    Log.e("MySDK_Common", "Plugin class " + name + " is not a valid Initializer.");
                }

            } catch (ClassNotFoundException e) {
                Log.e("MySDK_Common", "Error reading metadata: " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * On API 28 and newer this uses Application.getProcessName. Older releases reach
     * ActivityThread.currentProcessName by reflection, a static method invoked with a null
     * receiver. Reflection failures are thrown to the caller, which init catches.
     */
    public static String getProcessName() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        @SuppressLint("PrivateApi") Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Method method = activityThread.getDeclaredMethod("currentProcessName");

        return (String) method.invoke(null);
    }
}
