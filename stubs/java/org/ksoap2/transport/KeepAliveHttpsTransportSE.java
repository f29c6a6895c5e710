/*
 * Stand-in for ksoap2-android's KeepAliveHttpsTransportSE: HttpTransportSE to an https URL made
 * of host, port and path.
 */
package org.ksoap2.transport;

public class KeepAliveHttpsTransportSE extends HttpTransportSE {
    public KeepAliveHttpsTransportSE(String host, int port, String file, int timeout) {
        super(null, "https://" + host + ":" + port + file, timeout);
    }
}
