/*
 * Builds and sends SOAP requests to a web service for device binding, version checks, notification
 * settings, attention items and user approvals, and turns each reply into a string. Every method
 * follows one pattern: fill a SoapObject with the operation's arguments plus the shared userLogin,
 * password and companyCode fields, wrap it in a SOAP 1.1 envelope in .NET style, post it through
 * the transport from MyHttpTransportSE, and return the reply text or a fixed failure code. Device
 * tokens and channels come from the static UserInfo.Notification state, which BindUserDevice may
 * fill in before later calls read it. Most calls retry after an SSLException, bounded by a
 * per-thread counter that retried keeps, while the attention and approval calls give up at once.
 */
package com.renvivo.android.apps.authenticator.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.renvivo.android.apps.authenticator.AuthenticatorActivity;
import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator.Common.Settings.UserInfo;
import com.renvivo.android.apps.authenticator.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Supplier;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceFunction {

    /**
     * Used both as the SOAP namespace of every request and, with the operation name appended, as
     * its SOAP action, e.g. namespace + "checkVersion".
     */
    public static String namespace = "http://2fa.service.example/";
    public static String serviceUrl = "https://2fa.service.example/webservice/twofa.asmx";
    /**
     * These public static fields are sent as UserLogin, Password and CompanyCode in every request;
     * since they are mutable, a change made anywhere applies to all later calls on any thread.
     */
    public static String userLogin = "USER_LOGIN_PLACEHOLDER";
    public static String password = "PASSWORD_PLACEHOLDER";
    public static String companyCode = "PH";

    /** A call that keeps failing with an SSLException is retried this many times, then fails. */
    private static final int MAX_SSL_RETRIES = 3;
    /** The retries of the call running on this thread that are under way. */
    private static final ThreadLocal<Integer> sslRetries = ThreadLocal.withInitial(() -> 0);

    /** Makes the retry of a failed call, counted in sslRetries while it runs. */
    private static String retried(Supplier<String> retry) {
        // The counter is raised before the retry and lowered in finally, so it falls back even
        // when the retry throws; nested retries on one thread see the running sum, which is what
        // bounds the recursion.
        sslRetries.set(sslRetries.get() + 1);
        try {
            return retry.get();
        } finally {
            sslRetries.set(sslRetries.get() - 1);
        }
    }

    /**
     * Binds the device to the account code and entered key on the server and returns the reply
     * text, or an empty string on failure. When DeviceId is null, empty or blank, a new ID is made
     * and stored first, so the request always carries an ID.
     */
    public static String BindUserDevice(Context context, String Accode, String DeviceId, String EnteredKey) {
        // Create request
        if (Utilities.isNullOrEmptyOrWhitespace(DeviceId)) {
            String androidId;
            UUID uuid = UUID.randomUUID();
            if (!Utilities.isNullOrEmptyOrWhitespace(uuid.toString())) {
                androidId = uuid.toString();
                // The generated ID is "PSHK" plus the Base64 form of the UUID's 36-character text:
                // 36 bytes give 48 Base64 characters, and Base64.DEFAULT appends a line break, so
                // the ID has 53 characters.
                DeviceId = "PSHK" + Base64.encodeToString(androidId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            } else {
                androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                DeviceId = "PSHK" + Base64.encodeToString(androidId.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            }

            Log.d("deviceId", DeviceId);

            // The new ID is persisted and copied into the notification state before the request is
            // built, so the later notification calls, which read UserInfo.Notification.DeviceID,
            // use the same ID.
            saveDeviceId(context, DeviceId);
            // The notification type is set to str_Channel only when a new ID is made; a
            // caller-supplied ID leaves the stored type as it was.
            UserInfo.Notification.DeviceID = DeviceId;
            UserInfo.Notification.Type = Constant.str_Channel;
        }
        SoapObject request = new SoapObject(namespace, "BindUserDevice");
        String SOAP_ACTION = namespace + "BindUserDevice";

        /* Add properties to the request */
        request.addProperty("Accode", Accode);
        request.addProperty("DeviceId", DeviceId);
        request.addProperty("EnteredKey", EnteredKey);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        // When the stored type is empty, the ID's length picks the channel: an ID of 53 characters
        // gets str_Channel, one of 20 gets str_JPushChannel; any other stored type is sent as is.
        request.addProperty("channel", UserInfo.Notification.Type.equals("") ?
                DeviceId.length() > 30 ? Constant.str_Channel : Constant.str_JPushChannel :
                UserInfo.Notification.Type);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110 ); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true ; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        // Each call asks MyHttpTransportSE for a transport to serviceUrl, passing 30000 as the
        // timeout.
        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            // Sets the XML declaration written ahead of the envelope, declaring UTF-8 encoding.
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            // String.valueOf turns the reply into text, so a null response comes back as the
            // string "null" rather than as null.
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            // After an SSLException the same call is made again, with the same arguments, after a
            // 500 ms pause. Each retry is a recursive call, and it repeats until the outcome is
            // not an SSLException or MAX_SSL_RETRIES retries have failed.
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    // An interrupt during the pause is only printed; the pause ends early and the
                    // retry still runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // DeviceId was reassigned above, so the lambda needs this final copy; because it
                // is the ID already sent and is not blank, a retry never generates a second ID.
                final String sentDeviceId = DeviceId;
                return retried(() -> BindUserDevice(context, Accode, sentDeviceId, EnteredKey));
            } else {
                // Any other exception, or an SSLException once the retries are used up, yields an
                // empty string.
                return "";
            }
        }
    }

    /**
     * Writes the ID under PROPERTY_REG_ID together with the current IsDeviceIDSaved flag, and also
     * sets AuthenticatorActivity.Device.DeviceID so the in-memory and stored IDs match.
     */
    public static void saveDeviceId(Context context, String DeviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.PREFS_NAME,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constant.PROPERTY_REG_ID, DeviceId);
        // The flag is copied from AuthenticatorActivity.Device as it stands; this method does not
        // set it itself.
        editor.putBoolean(Constant.PROPERTY_SAVED_REG_ID, AuthenticatorActivity.Device.IsDeviceIDSaved);
        AuthenticatorActivity.Device.DeviceID = DeviceId;
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        editor.commit();
    }

    /**
     * Asks the server whether the given version number is accepted and maps the reply to one code:
     * "Y" or "N" from the reply's first field, or "DC" when the reply is empty or the call fails.
     */
    public static String checkVersion(Context context, String Version) {

        // Create request
        SoapObject request = new SoapObject(namespace, "checkVersion");
        String SOAP_ACTION = namespace + "checkVersion";

        //Add properties to the request
        request.addProperty("channel", "11");
        request.addProperty("versionNo", Version);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            // An empty reply prints as anyType{} and is reported as "DC", the same code a failed
            // call gets.
            if (String.valueOf(response).equals("anyType{}"))
                return "DC";
            else {
                String[] Results = String.valueOf(response).split(";");
                // Only the first semicolon-separated field is compared, exactly and
                // case-sensitively: "True;x" gives "Y", while "true" or "False;x" gives "N".
                return Results[0].equals("True") ? "Y" : "N";
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // With MAX_SSL_RETRIES at 3, a call whose every attempt fails this way runs four
            // times: the counter reads 0, 1 and 2 at the first three failures, which retry, and 3
            // at the fourth, which returns the failure value.
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The retry result is passed back as is, so a retried call can still end in "DC".
                return retried(() -> checkVersion(context, Version));
            }
            else
                return "DC";
        }
    }

    /**
     * Fetches the user's notification settings for this device and returns the reply text, or "F"
     * on failure; it is an instance method, though it reads only static state.
     */
    public String GetUserNotification(Context context) {

        // Create request
        SoapObject request = new SoapObject(namespace, "getUserNotification");
        String SOAP_ACTION = namespace + "getUserNotification";

        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        // With a stored type of str_JPushChannel the JPush ID is sent as the token, with any other
        // type the general DeviceID; the notification requests below use the same rule.
        request.addProperty("DeviceToken", UserInfo.Notification.Type.equals(Constant.str_JPushChannel) ?
                UserInfo.Notification.JPushDeviceID : UserInfo.Notification.DeviceID);
        request.addProperty("Channel", UserInfo.Notification.Type);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return retried(() -> GetUserNotification(context));
            } else {
                // The failure code here is "F", not the empty string the other notification calls
                // return.
                return "F";
            }
        }
    }

    /**
     * Sends the function setting and bind check for this device with the stored language,
     * returning the reply text or an empty string on failure.
     */
    public String SetUserNotification(Context context, String FuncSetting, String BindCheck) {

        // Create request
        SoapObject request = new SoapObject(namespace, "setUserNotification");
        String SOAP_ACTION = namespace + "setUserNotification";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("DeviceToken", UserInfo.Notification.Type.equals(Constant.str_JPushChannel) ?
                UserInfo.Notification.JPushDeviceID : UserInfo.Notification.DeviceID);
        request.addProperty("Channel", UserInfo.Notification.Type);
        // Lang comes from the stored notification language; the five-argument overload takes it
        // from the caller instead.
        request.addProperty("Lang", UserInfo.Notification.Language);
        request.addProperty("FuncSetting", FuncSetting);
        request.addProperty("BindCheck", BindCheck);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return retried(() -> SetUserNotification(context, FuncSetting, BindCheck));
            } else {
                return "";
            }
        }
    }

    /**
     * Updates the user's devices that hold the given binding key; the reply content is not read,
     * so the result is "1" whenever the call completes and "0" after a failure.
     */
    public String SetUserNotificationByKey(Context context, String bindedKey) {

        // Create request
        SoapObject request = new SoapObject(namespace, "UpdateUserDevicesByBindingKey");
        String SOAP_ACTION = namespace + "UpdateUserDevicesByBindingKey";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("BindedKey", bindedKey);
        request.addProperty("DeviceToken", UserInfo.Notification.Type.equals(Constant.str_JPushChannel) ?
                UserInfo.Notification.JPushDeviceID : UserInfo.Notification.DeviceID);
        // Channel comes from Constant.Channel, not from UserInfo.Notification.Type, although the
        // token above still follows the stored type.
        request.addProperty("Channel", Constant.Channel);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            // getResponse is still called, so a SOAP fault in the reply throws here and leads to
            // "0" instead of "1".
            soapEnvelope.getResponse();
            return "1";
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return retried(() -> SetUserNotificationByKey(context, bindedKey));
            } else {
                return "0";
            }
        }
    }

    /**
     * Fetches the detail of one attention item for this device; it makes one attempt only,
     * returning an empty string on any exception, SSL errors included.
     */
    public String getAttentionDetail(Context context, String AttentionID) {

        // Create request
        SoapObject request = new SoapObject(namespace, "getAttentionDetail");
        String SOAP_ACTION = namespace + "getAttentionDetail";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("attentionID", AttentionID);
        request.addProperty("DeviceToken", UserInfo.Notification.Type.equals(Constant.str_JPushChannel) ?
                UserInfo.Notification.JPushDeviceID : UserInfo.Notification.DeviceID);
        request.addProperty("Channel", UserInfo.Notification.Type);
        request.addProperty("CompanyCode", companyCode);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Lists attention items for this device, sending the given OTP with the request; like
     * getAttentionDetail it has no retry and returns an empty string on failure.
     */
    public String getAttentionList(Context context, String OTP) {

        // Create request
        SoapObject request = new SoapObject(namespace, "getAttentionList");
        String SOAP_ACTION = namespace + "getAttentionList";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("DeviceToken", UserInfo.Notification.Type.equals(Constant.str_JPushChannel) ?
                UserInfo.Notification.JPushDeviceID : UserInfo.Notification.DeviceID);
        request.addProperty("OTP", OTP);
        request.addProperty("Channel", UserInfo.Notification.Type);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the user's response for a session under the account code and returns the reply text;
     * it sends no device token or channel, and it is not retried, so an SSLException yields an
     * empty string straight away.
     */
    public String setUserApproval(Context context, String Accode, String SessionID, String Response) {

        // Create request
        SoapObject request = new SoapObject(namespace, "SetUserApproval");
        String SOAP_ACTION = namespace + "SetUserApproval";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("Accode", Accode);
        request.addProperty("SessionID", SessionID);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("UserResponse", Response);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Reuses the setUserNotification operation with BindCheck set to "-1" to unbind this device.
     */
    public String unbindUserNotification(Context context, String FuncSetting) {
        // Create request
        SoapObject request = new SoapObject(namespace, "setUserNotification");
        String SOAP_ACTION = namespace + "setUserNotification";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        // Always sends the general DeviceID and str_Channel, whatever the stored type; the
        // four-argument overload below takes both values from the caller.
        request.addProperty("DeviceToken", UserInfo.Notification.DeviceID);
        request.addProperty("Channel", Constant.str_Channel);
        request.addProperty("Lang", UserInfo.Notification.Language);
        request.addProperty("FuncSetting", FuncSetting);
        request.addProperty("BindCheck", "-1");

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return retried(() -> unbindUserNotification(context, FuncSetting));
            } else {
                return "";
            }
        }
    }

    /**
     * Variant of SetUserNotification that sends the given language instead of the stored one and
     * adds the account code; the retry passes all five arguments again.
     */
    public String SetUserNotification(Context context, String FuncSetting, String BindCheck, String Accode, String Language) {

        // Create request
        SoapObject request = new SoapObject(namespace, "setUserNotification");
        String SOAP_ACTION = namespace + "setUserNotification";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("DeviceToken", UserInfo.Notification.Type.equals(Constant.str_JPushChannel) ?
                UserInfo.Notification.JPushDeviceID : UserInfo.Notification.DeviceID);
        request.addProperty("Channel", UserInfo.Notification.Type);
        request.addProperty("Lang", Language);
        request.addProperty("FuncSetting", FuncSetting);
        request.addProperty("BindCheck", BindCheck);
        request.addProperty("Accode", Accode);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return retried(() -> SetUserNotification(context, FuncSetting, BindCheck, Accode, Language));
            } else {
                return "";
            }
        }
    }

    /**
     * Unbinds a device named by the caller, sending the given channel and token unchanged, with
     * BindCheck fixed at "-1" as in the two-argument overload.
     */
    public String unbindUserNotification(Context context, String FuncSetting, String channel, String deviceToken) {
        // Create request
        SoapObject request = new SoapObject(namespace, "setUserNotification");
        String SOAP_ACTION = namespace + "setUserNotification";

        //Add properties to the request
        request.addProperty("UserLogin", userLogin);
        request.addProperty("Password", password);
        request.addProperty("CompanyCode", companyCode);
        request.addProperty("DeviceToken", deviceToken);
        request.addProperty("Channel", channel);
        request.addProperty("Lang", UserInfo.Notification.Language);
        request.addProperty("FuncSetting", FuncSetting);
        request.addProperty("BindCheck", "-1");

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110); //SoapEnvelope.VER11
        soapEnvelope.dotNet = true; //! To make sure it is a dot net
        soapEnvelope.setOutputSoapObject(request);

        HttpTransportSE transport = MyHttpTransportSE.getHttpTransportSE(context, serviceUrl, 30000);

        try {
            transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            transport.call(SOAP_ACTION, soapEnvelope);
            Object response = soapEnvelope.getResponse();
            return String.valueOf(response);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if (ex instanceof javax.net.ssl.SSLException && sslRetries.get() < MAX_SSL_RETRIES) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return retried(() -> unbindUserNotification(context, FuncSetting, channel, deviceToken));
            } else {
                return "";
            }
        }
    }

}
