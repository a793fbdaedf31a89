/*
 * Builds the multi-login setup at startup. create reads the bundled asset multilogin.json, turns
 * it into a MultiLoginConfig of enabled plugins plus a cancel option, and passes a
 * MultiLoginSystem built from it to LoginManager. Parsing also collects every plugin's initializer
 * name into dependencyNames, which getDependencyNames exposes, while dependencies() returns an
 * empty list. Any failure while reading or parsing is logged and swallowed, so no login system is
 * set, but create still returns this. MultiLoginConfig, MultiLoginPlugin and Cancelable are plain
 * holders of the parsed strings.
 */
package com.talrator.mysdk.multi_login;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.plugin.MultiPluginInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiLoginInit extends MultiPluginInitializer<MultiLoginInit> {

    private final static Logger logger = Logger.getLogger(MultiLoginInit.class);

    /**
     * Filled as a side effect of getPluginsFromJson and only ever appended to. It holds names for
     * disabled plugins too, and it stays partly filled if parsing fails later.
     */
    private final List<String> dependencyNames = new ArrayList<>();

    @Override
    public List<String> getDependencyNames() {
        return dependencyNames;
    }

    @Override
    @NonNull public MultiLoginInit create(@NonNull Context context) {
        logger.i("MySDK_Login","MultiLoginInit create()");

        // setLoginSystem runs only when the whole config parsed. A missing key such as plugins or
        // cancelable throws before it, so the login manager is not touched.
        try {
            MultiLoginConfig configs = getConfigsFromJson(context);
            LoginManager.INSTANCE.setLoginSystem(new MultiLoginSystem(context, configs));
        } catch (JSONException e) {
            logger.e("MySDK_Login","MultiLoginInit create() JSON exception: " + e.getMessage());
        } catch (IOException e) {
            logger.e("MySDK_Login","MultiLoginInit create() File exception: " + e.getMessage());
        } catch (Exception e) {
            // Catches every other exception too, such as one thrown by the MultiLoginSystem
            // constructor, so create does not throw.
            logger.e("MySDK_Login","MultiLoginInit create() Exception: " + e.getMessage());
        }

        return this;
    }

    @Override
    @NonNull public List<Class<? extends Initializer<?>>> dependencies() {
        return new ArrayList<>();
    }

    private MultiLoginConfig getConfigsFromJson(Context context) throws IOException, JSONException {
        MultiLoginConfig configs = new MultiLoginConfig();

        InputStream in = context.getAssets().open("multilogin.json");
        // The buffer is sized from available() and filled by a single read call, and the bytes are
        // then decoded as UTF-8.
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        in.close();
        String json = new String(buffer, StandardCharsets.UTF_8);
        // An empty file is not treated as an error. The config comes back with null plugins and
        // null cancelable and is still used to build the login system.
        if (!json.isEmpty()) {
            JSONObject jsonObject = new JSONObject(json);
            // Plugins are parsed before cancelable, so when cancelable is missing the dependency
            // names are already recorded even though create then fails.
            configs.setPlugins(getPluginsFromJson(jsonObject));
            configs.setCancelable(getCancelableFromJson(jsonObject));
        } else {
            logger.e("MySDK_Login", "getConfigsFromJson() Error: json file is empty");
        }
        return configs;
    }

    private List<MultiLoginPlugin> getPluginsFromJson(JSONObject jsonObject) throws JSONException {
        List<MultiLoginPlugin> plugins = new ArrayList<>();
        // Each entry must have all five keys. getString throws JSONException for a missing key,
        // which aborts the whole parse.
        JSONArray jsonArray = jsonObject.getJSONArray("plugins");
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject pluginObject  = jsonArray.getJSONObject(i);
            String name = pluginObject.getString("name");
            String enabledStr = pluginObject.getString("enabled");
            String stringResIdStr = pluginObject.getString("stringResIdStr");
            String drawableResIdStr = pluginObject.getString("drawableResIdStr");
            String initializer = pluginObject.getString("initializer");

            // Recorded before the enabled check, so a disabled plugin's initializer is still
            // listed as a dependency.
            dependencyNames.add(initializer);
            logger.i("MySDK_Login","getPluginsFromJson() found " + initializer + " dependency");

            // Only the exact lowercase string true enables a plugin. For example, True or yes is
            // skipped.
            if (enabledStr.compareTo("true") == 0) {
                MultiLoginPlugin plugin = new MultiLoginPlugin();
                plugin.setName(name);
                plugin.setEnabled(enabledStr);
                plugin.setStringResIdStr(stringResIdStr);
                plugin.setDrawableResIdStr(drawableResIdStr);
                plugin.setInitializer(initializer);

                plugins.add(plugin);
            }
        }

        return plugins;
    }

    /**
     * Requires a cancelable object with enabled and stringResIdStr. Both are kept as raw strings,
     * and their values are not checked.
     */
    private Cancelable getCancelableFromJson(JSONObject jsonObject) throws JSONException {
        Cancelable cancelable = new Cancelable();
        JSONObject cancelableObject  = jsonObject.getJSONObject("cancelable");
        cancelable.setEnabled(cancelableObject.getString("enabled"));
        cancelable.setStringResIdStr(cancelableObject.getString("stringResIdStr"));
        return cancelable;
    }

    /**
     * Both fields stay null until the setters run, which happens only when the JSON text is
     * non-empty.
     */
    static public class MultiLoginConfig {
        private List<MultiLoginPlugin> plugins = null;
        private Cancelable cancelable = null;

        public MultiLoginConfig() {}

        public void setPlugins(List<MultiLoginPlugin> plugins) {
            this.plugins = plugins;
        }

        public List<MultiLoginPlugin> getPlugins() {
            return plugins;
        }

        public void setCancelable(Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        public Cancelable getCancelable() {
            return cancelable;
        }
    }

    /**
     * Holds the raw JSON strings, with resource ids kept as names and not resolved here.
     * getPluginsFromJson builds instances only for enabled entries, so enabled holds true for
     * those.
     */
    static public class MultiLoginPlugin {
        private String name = "";
        private String stringResIdStr = "";
        private String drawableResIdStr = "";
        private String enabled = "";
        private String initializer = "";

        public MultiLoginPlugin() {}

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStringResIdStr() {
            return this.stringResIdStr;
        }

        public void setStringResIdStr(String stringResId) {
            this.stringResIdStr = stringResId;
        }

        public String getDrawableResIdStr() {
            return this.drawableResIdStr;
        }

        public void setDrawableResIdStr(String drawableResId) {
            this.drawableResIdStr = drawableResId;
        }

        public String getEnabled() {
            return this.enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getInitializer() {
            return this.initializer;
        }

        public void setInitializer(String initializer) {
            this.initializer = initializer;
        }
    }

    /**
     * Both fields default to the empty string until getCancelableFromJson sets them.
     */
    static public class Cancelable {
        private String enabled = "";
        private String stringResIdStr = "";

        public Cancelable() {}

        public String getEnabled() {
            return this.enabled;
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getStringResIdStr() {
            return this.stringResIdStr;
        }

        public void setStringResIdStr(String stringResId) {
            this.stringResIdStr = stringResId;
        }
    }
}
