/*
 * Plain stand-in for the company's 2FA SOAP web service, which can't be had here. A small HTTP
 * server on 127.0.0.1 that answers each operation WebServiceFunction sends from the state it keeps:
 * accounts (account code and setup key) and the devices bound to them, pending login requests and
 * announcements, all given by its caller. It keeps every request it received. Built with the tests
 * and the start, not into the app.
 */
package example.twofa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilderFactory;

public class TwoFactorServer {
    /** Devices one account may be bound to. */
    public static final int DEVICE_LIMIT = 3;

    /** What the service keeps of one device bound to one account. */
    public static class Binding {
        public String channel;
        public String language = "EN";
        public String functions = "NC";
        public String bindCheck = "1";
    }

    public static class Account {
        public final String key;
        public final Map<String, Binding> devices = new LinkedHashMap<>();

        Account(String key) {
            this.key = key;
        }
    }

    /** One operation received, with its parameters by name. */
    public static class Request {
        public final String operation;
        public final Map<String, String> params;

        Request(String operation, Map<String, String> params) {
            this.operation = operation;
            this.params = params;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Binding> deviceSettings = new LinkedHashMap<>();
    private final Map<String, String> pendingLogins = new LinkedHashMap<>();
    private final Map<String, String> answers = new LinkedHashMap<>();
    private final List<String[]> announcements = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private int lowestVersion;

    public TwoFactorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/twofa.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String accode, String setupKey) {
        accounts.put(accode, new Account(setupKey));
    }

    public synchronized Account account(String accode) {
        return accounts.get(accode);
    }

    public synchronized void addPendingLogin(String accode, String sessionId) {
        pendingLogins.put(sessionId, accode);
    }

    /** @return the user's answer to a login request, or null while there is none */
    public synchronized String answerOf(String sessionId) {
        return answers.get(sessionId);
    }

    public synchronized void addAnnouncement(String id, String title, String dateTime, String body) {
        announcements.add(new String[] {id, title, dateTime, body});
    }

    public synchronized void setLowestVersion(int version) {
        lowestVersion = version;
    }

    public synchronized List<Request> requests(String operation) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.operation.equals(operation)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element soapBody = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element operation = firstElement(soapBody.getFirstChild());
            Map<String, String> params = new LinkedHashMap<>();
            for (Element p = firstElement(operation.getFirstChild()); p != null; p = firstElement(p.getNextSibling())) {
                params.put(p.getLocalName(), p.getTextContent());
            }
            String name = operation.getLocalName();
            String result = answer(name, params);
            body = "<" + name + "Response xmlns=\"" + operation.getNamespaceURI() + "\"><" + name + "Result>"
                    + escape(result) + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized String answer(String operation, Map<String, String> p) {
        requests.add(new Request(operation, p));
        switch (operation) {
            case "BindUserDevice": {
                Account account = accounts.get(p.get("Accode"));
                if (account == null || !account.key.equals(p.get("EnteredKey"))) {
                    return "-1";
                }
                if (account.devices.containsKey(p.get("DeviceId"))) {
                    return "0";
                }
                if (account.devices.size() >= DEVICE_LIMIT) {
                    return "-3";
                }
                bind(account, p.get("DeviceId"), p.get("channel"));
                return "1";
            }
            case "checkVersion":
                return Integer.parseInt(p.get("versionNo")) >= lowestVersion
                        ? "True;" + lowestVersion : "False;" + lowestVersion;
            case "getUserNotification": {
                StringJoiner records = new StringJoiner("~#~");
                for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                    Binding binding = entry.getValue().devices.get(p.get("DeviceToken"));
                    if (binding != null) {
                        records.add(String.join("~:~", "T", entry.getKey(), binding.language,
                                binding.functions, binding.channel, entry.getValue().key));
                    }
                }
                return records.length() == 0 ? "F" : records.toString();
            }
            case "setUserNotification": {
                Binding binding;
                if (p.containsKey("Accode")) {
                    Account account = accounts.get(p.get("Accode"));
                    binding = account == null ? null : account.devices.get(p.get("DeviceToken"));
                } else {
                    binding = deviceSettings.computeIfAbsent(p.get("DeviceToken"), token -> new Binding());
                }
                if (binding == null) {
                    return "F";
                }
                binding.language = p.get("Lang");
                binding.functions = p.get("FuncSetting");
                binding.bindCheck = p.get("BindCheck");
                return "T";
            }
            case "UpdateUserDevicesByBindingKey":
                for (Account account : accounts.values()) {
                    if (account.key.equals(p.get("BindedKey"))) {
                        bind(account, p.get("DeviceToken"), p.get("Channel"));
                        return "T";
                    }
                }
                return "F";
            case "getAttentionList": {
                StringJoiner records = new StringJoiner("~#~");
                for (String[] a : announcements) {
                    records.add(a[0] + "~:~" + a[1] + "~:~" + a[2]);
                }
                return records.toString();
            }
            case "getAttentionDetail":
                for (String[] a : announcements) {
                    if (a[0].equals(p.get("attentionID"))) {
                        return a[2] + "~:~" + a[1] + "~:~" + a[3];
                    }
                }
                return "";
            case "SetUserApproval":
                if (p.get("Accode").equals(pendingLogins.get(p.get("SessionID")))) {
                    pendingLogins.remove(p.get("SessionID"));
                    answers.put(p.get("SessionID"), p.get("UserResponse"));
                    return "T";
                }
                return "F";
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private static void bind(Account account, String device, String channel) {
        Binding binding = account.devices.computeIfAbsent(device, d -> new Binding());
        binding.channel = channel;
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
