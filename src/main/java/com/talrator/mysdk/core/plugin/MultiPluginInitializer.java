package com.talrator.mysdk.core.plugin;

import java.util.List;

/**
 * A plugin that starts other plugins itself. AppStartup skips the initializer classes named by
 * getDependencyNames() (read after create()) when it meets them as ordinary plugins.
 */
public abstract class MultiPluginInitializer<T> implements Initializer<T> {

    public abstract List<String> getDependencyNames();
}
