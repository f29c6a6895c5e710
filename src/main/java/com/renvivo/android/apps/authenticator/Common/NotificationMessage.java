/*
 * Carries one notification's text, level, title, remark and accode, with three constructors that
 * fill a growing subset of fields and leave the rest at their defaults. It can travel in a Parcel,
 * but only Message is written, so reading it back yields MsgLevel 0 and empty Title, Remark and
 * Accode.
 */
package com.renvivo.android.apps.authenticator.Common;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationMessage implements Parcelable {
    public String Message = "";
    public Integer MsgLevel;
    public String Remark = "";
    public String Title = "";
    public String Accode = "";

    public NotificationMessage(String message, Integer msgLevel) {
        Message = message;
        MsgLevel = msgLevel;
    }

    public NotificationMessage(String title, String message, Integer msgLevel) {
        Title = title;
        Message = message;
        MsgLevel = msgLevel;
    }

    public NotificationMessage(String title, String message, Integer msgLevel, String remark, String accode) {
        Title = title;
        Message = message;
        MsgLevel = msgLevel;
        Remark = remark;
        Accode = accode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Message);
    }

    public NotificationMessage(Parcel in) {
        // The order of reads must match writeToParcel, which writes Message alone.
        this.MsgLevel = 0;
        this.Message = in.readString();
    }

    /**
     * Required by Parcelable for rebuilding single instances and arrays from a Parcel.
     */
    public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel source) {
            return new NotificationMessage(source);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    };
}
