/*
 * Keeps process-wide mutable state in static fields: the user's notification binding details, a
 * list of bound accounts, and a list of received messages. Every caller shares the same values,
 * which last until the process ends or code resets them.
 */
package com.renvivo.android.apps.authenticator.Common;

import java.util.ArrayList;

public class Settings {
    public static class UserInfo {

        public static class Notification {
            public static int BindCheck = 0;
            public static String BindAccount = "";
            public static String DeviceID = "";
            public static String JPushDeviceID = "";
            public static String Type = "";
            public static String Language = "";
            public static String CheckBinding = "T";
            public static String FunctionSetting = "";
            public static ArrayList<AccInfo> AccList = new ArrayList<AccInfo>();
        }//Notification end

        public static ArrayList<NotificationMessage> NotificationMessageList = new ArrayList<NotificationMessage>();
    }//UserInfo end


    public static class AccInfo {
        public String ChannelType;
        public String BindedAccode;
        public String ManualSetupCode;
        /**
         * New accounts default to language ZH and function setting NC.
         */
        public String Language = "ZH";
        public String FunctionSetting = "NC";
    }
}
