/*
 * Stand-in for ksoap2-android's KeepAliveHttpTransportSE: HttpTransportSE with the connection
 * kept alive, as HttpURLConnection does by default.
 */
package org.ksoap2.transport;

import java.net.Proxy;

public class KeepAliveHttpTransportSE extends HttpTransportSE {
    public KeepAliveHttpTransportSE(String url, int timeout) {
        super(null, url, timeout);
    }

    public KeepAliveHttpTransportSE(Proxy proxy, String url, int timeout) {
        super(proxy, url, timeout);
    }
}
