/*
 * Stand-in for ksoap2-android's HttpTransportSE, which no reachable registry serves: posts the
 * envelope to the URL with the SOAPAction header over HttpURLConnection and reads the reply.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {
    public final Proxy proxy;
    public final String url;
    public final int timeout;
    public String xmlVersionTag = "";

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
    }

    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /**
     * @throws IOException when the server cannot be reached, answers an HTTP error or a SOAP fault
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        // Parsing errors in the reply reach the caller only as IOException here, while ksoap2's
        // HttpTransportSE.call also declares XmlPullParserException.
        byte[] request = (xmlVersionTag + envelope.write()).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) (proxy == null
                ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                if (error != null) {
                    envelope.parse(error);
                }
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                envelope.parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
