/*
 * Holds app-wide string constants: push channel labels, message category names, language codes,
 * and a file name plus key names that read like stored-preference keys. Fields without final can
 * be reassigned at runtime, while the rest are fixed.
 */
package com.renvivo.android.apps.authenticator.Common;

public final class Constant {
    public static String Channel = "11";
    public static String str_Channel = "FCM";
    public static String str_JPushChannel = "JPush";
    public static String SYSTEM = "SYSTEM";
    public static String PROMOTION = "PROMOTION";
    /**
     * Equal in value to SYSTEM, as JPUSH_PROMOTION is to PROMOTION, so a string comparison cannot
     * tell the FCM and JPush forms apart.
     */
    public static String JPUSH_SYSTEM = "SYSTEM";
    public static String JPUSH_PROMOTION = "PROMOTION";
    public static final String TESTING_KEY = "YOUR_TESTING_KEY";

    public static final class Language {
        public static final String ZH = "ZH";
        public static final String EN = "EN";
        public static final String GB = "GB";
    }

    public static final String PREFS_NAME = "CQPrefsFile";

    public static final String PROPERTY_PUSH_TYPE = "push_notification_type";

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_ISSAVED_FCM_PROMOTION = "fcm_promotion";
    public static final String PROPERTY_ISSAVED_FCM_SYSTEM = "fcm_system";

    public static final String PROPERTY_SAVED_REG_ID = "saved_reg_id";
    public static final String PROPERTY_COUNT_NOTI_REG = "count_noti_reg";
    public static final String PROPERTY_DONOT_REG_NOTI = "donot_reg_noti";

    // JPush 相關
    public static final String PROPERTY_JPUSH_REG_ID = "jpush_reg_id";
}
