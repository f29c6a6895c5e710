/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope, which no reachable registry serves:
 * writes a SOAP 1.1 envelope around the request and reads the response's result from the reply.
 */
package org.ksoap2.serialization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope {
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Stored but ignored: the envelope is always SOAP 1.1, whatever version ksoap2 would choose.
     */
    public final int version;
    /** .NET services take the request's properties in the request's namespace. */
    public boolean dotNet;
    public SoapObject bodyOut;
    public Object response;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public Object getResponse() {
        return response;
    }

    /** The envelope's XML, without the declaration. */
    public String write() {
        StringBuilder xml = new StringBuilder("<v:Envelope xmlns:v=\"" + ENV + "\"><v:Header /><v:Body>");
        String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            xml.append('<').append(name).append('>')
                    .append(escape(String.valueOf(bodyOut.propertyValues.get(i))))
                    .append("</").append(name).append('>');
        }
        return xml.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
    }

    /**
     * Takes the text of the response element's first child; an empty one reads "anyType{}".
     *
     * @throws IOException for a SOAP fault or a reply that is no envelope
     */
    public void parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            Element body = (Element) document.getElementsByTagNameNS(ENV, "Body").item(0);
            Element reply = firstElement(body);
            if (reply == null) {
                throw new IOException("Empty SOAP body");
            }
            if ("Fault".equals(reply.getLocalName()) && ENV.equals(reply.getNamespaceURI())) {
                // ksoap2 keeps a fault as the body and throws SoapFault from getResponse, whereas
                // this stub throws an IOException during parsing.
                throw new IOException("SOAP fault: " + reply.getTextContent());
            }
            Element result = firstElement(reply);
            response = result == null ? null
                    : result.getTextContent().isEmpty() ? "anyType{}" : result.getTextContent();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply", e);
        }
    }

    private static Element firstElement(Node parent) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }
}
