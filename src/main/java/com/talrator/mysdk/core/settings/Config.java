package com.talrator.mysdk.core.settings;

/**
 * Setting keys in Settings' preferences, each with the default used while it is unset. The
 * default's type is the stored type. Keys filled from manifest meta-data use the meta-data name.
 */
public enum Config {
    // From the manifest's application meta-data
    APP_ID("app_id", ""),
    MAIN_ACTIVITY("main_activity", ""),
    CHANNEL_ID("channel_id", ""),
    CUSTOMER_SUPPORT_ALLOWED("customer_support_allowed", false),
    IN_GAME_LOGIN_SUPPORTED("in_game_login_supported", false),
    ENABLE_ANALYTICS_SYSTEM("enable_analytics_system", true),
    MULTILOGIN_PP_CHECKBOX("multilogin_pp_checkbox", false),
    INIT_SERVICE_URL("init_service_url", "https://init.service.example"),

    // From the package info and the SDK's BuildConfig
    GAME_VERSION_CODE("game_version_code", 0),
    GAME_VERSION_NAME("game_version_name", ""),
    MYSDK_VERSION("mysdk_version", ""),

    // Created on the first start and kept
    INSTALLATION_ID("installation_id", ""),
    INSTALLATION_TIME("installation_time", 0L),
    LOCAL_PLAYER_ID("local_player_id", "");

    private final String key;
    private final Object defValue;

    Config(String key, Object defValue) {
        this.key = key;
        this.defValue = defValue;
    }

    public String key() {
        return key;
    }

    public Object defValue() {
        return defValue;
    }
}
