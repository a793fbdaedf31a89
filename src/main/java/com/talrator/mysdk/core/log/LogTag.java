/*
 * Groups the log tag strings passed to Logger, so that each SDK area, such as billing, login or
 * ads, logs under its own tag.
 */
package com.talrator.mysdk.core.log;

public final class LogTag {

    public static final String COMMON = "MySDK_Common";

    public static final String LOGIN = "MySDK_Login";

    public static final String BILLING = "MySDK_Billing";

    public static final String ANALYTICS = "MySDK_Analytics";

    public static final String ADS = "MySDK_Ads";

    public static final String PRIVACYPOLICY = "MySDK_PrivacyPolicy";

    public static final String ANTIADDICTION = "MySDK_AntiAddiction";
}
