/*
 * Picks a ksoap2 keep-alive transport for a SOAP URL. When the system reports a default proxy host
 * and Wi-Fi is off, the full URL goes through an HTTP proxy. Otherwise an https URL gets the HTTPS
 * transport built from host, port and path, and any other or unparsable URL gets the plain HTTP
 * transport.
 */
package com.renvivo.android.apps.authenticator.connectivity;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpTransportSE;
import org.ksoap2.transport.KeepAliveHttpsTransportSE;

public class MyHttpTransportSE {
    public static HttpTransportSE getHttpTransportSE(Context context, String url, int timeoutInMilliseconds) {
        HttpTransportSE httpTransportSE = null;

        String proxyAddr = Proxy.getDefaultHost();
        int proxyPort = Proxy.getDefaultPort();

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The proxy branch ignores the URL scheme, so an https URL is also sent through
        // KeepAliveHttpTransportSE.
        if (proxyAddr != null && wm.isWifiEnabled() == false) {
            java.net.Proxy proxy = new java.net.Proxy(
                    java.net.Proxy.Type.HTTP, new InetSocketAddress(
                    proxyAddr, proxyPort));

            httpTransportSE = new KeepAliveHttpTransportSE(proxy, url, timeoutInMilliseconds);
        } else {

            try {
                URL urlParsed = new URL(url);

                if (urlParsed.getProtocol().equalsIgnoreCase("https")) {

                    String urlHost = urlParsed.getHost();
                    int urlPort = urlParsed.getPort();
                    String urlPath = urlParsed.getPath();

                    if (urlPort == -1) {
                        urlPort = 443;
                    }
                    System.out.println("KeepAliveHttpsTransportSE:" + urlHost + "," + urlPort + "," + urlPath);

                    httpTransportSE = new KeepAliveHttpsTransportSE(urlHost, urlPort, urlPath, timeoutInMilliseconds);
                } else {
                    httpTransportSE = new KeepAliveHttpTransportSE(url, timeoutInMilliseconds);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();

                httpTransportSE = new KeepAliveHttpTransportSE(url, timeoutInMilliseconds);
            }

        }
        return httpTransportSE;

    }

    /**
     * Skips the proxy and scheme checks and always uses the plain keep-alive transport.
     */
    public static HttpTransportSE getKeepAliveHttpTransportSE(String url, int timeoutInMilliseconds) {
        return new KeepAliveHttpTransportSE(url, timeoutInMilliseconds);
    }
}
