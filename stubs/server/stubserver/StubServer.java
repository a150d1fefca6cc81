package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the RTU telephony server and the services around it (the server program of
 * stubs/server; JDK only). All parts listen on localhost:
 * <ul>
 *     <li>8447 RTU XML API over HTTPS, POST /mobile_request/get.aspx: the request format of the
 *     app's RtuRequestBuilder, answers in the shapes its parsers read;</li>
 *     <li>8448 billing over HTTP, GET /call_rate and /balance (the URLs reach the app in the
 *     terminals' client_settings);</li>
 *     <li>8449 IM ({@link ImServer}), 8450 feedback ({@link FeedbackServer}), 8451 wake-up (named in
 *     the system info);</li>
 *     <li>8452 control: one text command per line for the far side of an exchange ("help").</li>
 * </ul>
 * The state (users, terminals, contacts, forwarding rules, voicemail, missed calls) lives in memory,
 * seeded from data.xml beside this file (-Dstub.data=path overrides). The HTTPS key comes from the
 * keystore named by -Dstub.keystore (password changeit).
 * Standalone: java -Dstub.keystore=target/stub.jks -cp CLASSES stubserver.StubServer [keystore [data]]
 * from the project directory; tests call {@link #start()}.
 */
public class StubServer {

    public static final int RTU_PORT = 8447, BILLING_PORT = 8448, IM_PORT = 8449, FEEDBACK_PORT = 8450,
            WAKEUP_PORT = 8451, CONTROL_PORT = 8452;

    /** A command of the control port; returns the text after "OK ". */
    private interface Control {
        String run(String[] args) throws Exception;
    }

    static class Terminal {
        String id, login, password, kind = "RTUClient", description = "", token = "";
        boolean receiving = true;
    }

    static class Group {
        String guid, name, type;
        long changeTime;
        final List<String> contacts = new ArrayList<String>();
    }

    static class Contact {
        String guid, name, number, email, jid, vcard;
        long changeTime;
    }

    static class User {
        String number, login, password, name, domain, voicemail, balance, services;
        boolean expired;
        int maxTerminals;
        final List<Terminal> terminals = new ArrayList<Terminal>();
        final List<Group> groups = new ArrayList<Group>();
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        final List<Map<String, String>> forwardings = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> missedCalls = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> voicemails = new ArrayList<Map<String, String>>();
    }

    private static final String[] FORWARDING = {"guid", "service", "priority", "is_default", "enabled", "state",
            "forward", "timeout", "source"};
    private static final String[] SCHEDULE = {"time_enabled", "time_from", "time_to", "days_enabled", "monday",
            "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    private static final String[] MISSED_CALL = {"guid", "call_id", "number", "to", "timestamp", "duration"};
    private static final String[] VOICEMAIL = {"guid", "from", "timestamp", "duration", "unread"};

    private static StubServer sInstance;

    private final List<User> mUsers = new ArrayList<User>();
    private String mSipListeners;
    /** The version system info reports (a test may make the server an older one). */
    public volatile String mVersion;
    /** The data file's terminal_defaults: the same for every terminal. */
    private String mTtl, mAudio, mVideo, mParameters;
    private final List<String[]> mRates = new ArrayList<String[]>();
    private final Map<String, Control> mControls = new LinkedHashMap<String, Control>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextTerminalId = 100;
    private ImServer mIm;
    /** While set, the RTU API answers 503 (a test's outage). */
    public volatile boolean mRtuDown;
    private WakeUpServer mWakeUp;

    /**
     * Starts every part once per JVM and returns the running server.
     */
    public static synchronized StubServer start() throws Exception {
        if (sInstance == null) {
            StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/server/stubserver/data.xml")));
            server.startAll(System.getProperty("stub.keystore"));
            sInstance = server;
        }
        return sInstance;
    }

    /** Starts every part if needed, and puts the state back as the data file has it (a test's start). */
    public static synchronized StubServer reset() throws Exception {
        StubServer server = start();
        synchronized (server) {
            server.load(server.mSeed);
        }
        server.mRtuDown = false;
        server.mIm.clear();
        server.mWakeUp.clear();
        FeedbackServer.RECEIVED.clear();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("stub.keystore", args[0]);
        }
        if (args.length > 1) {
            System.setProperty("stub.data", args[1]);
        }
        start();
        System.out.println("RTU XML API  https://localhost:" + RTU_PORT + "/mobile_request/get.aspx");
        System.out.println("billing      http://localhost:" + BILLING_PORT + "/call_rate, /balance");
        System.out.println("IM           localhost:" + IM_PORT);
        System.out.println("feedback     http://localhost:" + FEEDBACK_PORT);
        System.out.println("wake-up      localhost:" + WAKEUP_PORT);
        System.out.println("control      localhost:" + CONTROL_PORT + " (one command a line, \"help\")");
    }

    /** The data file's root, parsed once. */
    private final Element mSeed;

    StubServer(File data) throws Exception {
        mSeed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
        load(mSeed);
        control("help", args -> String.join(" ", mControls.keySet()));
        control("missed", args -> addMissedCall(args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 0,
                args.length > 4 ? Long.parseLong(args[4]) : System.currentTimeMillis()));
        control("voicemail", args -> addVoicemail(args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 10));
        control("im", args -> "event " + mIm.sendAs(args[1], args[2], rest(args, 3)).id);
        control("imread", args -> "read " + mIm.markRead(args[1], Long.parseLong(args[2])));
        control("imdelete", args -> "deleted " + (mIm.delete(args[1], Long.parseLong(args[2])) != null));
        control("imlink", args -> {
            mIm.refuse(args[1], args[2].equals("off"));
            return args[1] + " " + args[2];
        });
        control("wakeup", args -> mWakeUp.wakeUp(args[1]));
        control("takeover", args -> takeOver(args[1], rest(args, 2)));
    }

    private void startAll(String keystore) throws Exception {
        if (keystore == null) {
            throw new IllegalStateException("no keystore: give -Dstub.keystore=path (or the first argument)");
        }
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer rtu = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), RTU_PORT), 0);
        rtu.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rtu.createContext("/mobile_request/get.aspx", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (mRtuDown) {
                reply(exchange, 503, "text/plain", "");
                return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", rtuRequest(request));
        });
        rtu.start();

        HttpServer billing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BILLING_PORT), 0);
        billing.createContext("/", exchange -> {
            String answer = billingRequest(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            reply(exchange, answer == null ? 403 : answer.isEmpty() ? 404 : 200, "text/xml; charset=utf-8", answer == null ? "" : answer);
        });
        billing.start();

        mIm = new ImServer((user, terminalId, password) -> checkTerminal(user, terminalId, password));
        mIm.start(IM_PORT);
        mWakeUp = new WakeUpServer((number, terminalId, login, md5) -> checkTerminalHash(number, terminalId, login, md5));
        mWakeUp.start(WAKEUP_PORT);
        new FeedbackServer().start(FEEDBACK_PORT);
        startControl();
    }

    ////////////////////////////// data file //////////////////////////////////////////////////////

    /** Puts the users, rates and settings back as the data file has them. */
    private void load(Element root) {
        mUsers.clear();
        mRates.clear();
        mSipListeners = root.getAttribute("sip");
        mVersion = root.getAttribute("version");
        Element defaults = first(root, "terminal_defaults");
        mTtl = defaults.getAttribute("ttl");
        mAudio = defaults.getAttribute("audio");
        mVideo = defaults.getAttribute("video");
        mParameters = first(defaults, "parameters").getTextContent().trim();
        for (Element rate : children(root, "rate")) {
            mRates.add(new String[] {rate.getAttribute("prefix"), rate.getAttribute("area"), rate.getAttribute("cost")});
        }
        for (Element e : children(root, "user")) {
            User user = new User();
            user.number = e.getAttribute("number");
            user.login = e.getAttribute("login");
            user.password = e.getAttribute("password");
            user.name = e.getAttribute("name");
            user.domain = e.getAttribute("domain");
            user.voicemail = e.getAttribute("voicemail");
            user.balance = e.getAttribute("balance");
            user.services = e.getAttribute("services");
            user.expired = "1".equals(e.getAttribute("expired"));
            user.maxTerminals = Integer.parseInt(e.getAttribute("max_terminals"));
            for (Element t : children(e, "terminal")) {
                Terminal terminal = newTerminal(t.getAttribute("id"), t.getAttribute("login"), t.getAttribute("password"));
                terminal.kind = t.getAttribute("kind");
                terminal.description = t.getAttribute("description");
                user.terminals.add(terminal);
                mNextTerminalId = Math.max(mNextTerminalId, Integer.parseInt(terminal.id) + 1);
            }
            for (Element g : children(e, "group")) {
                Group group = new Group();
                group.guid = g.getAttribute("guid");
                group.name = g.getAttribute("name");
                group.type = g.getAttribute("type");
                group.changeTime = Long.parseLong(g.getAttribute("change_time"));
                user.groups.add(group);
            }
            for (Element c : children(e, "contact")) {
                Contact contact = new Contact();
                contact.guid = c.getAttribute("guid");
                setContact(contact, c.getAttribute("name"), c.getAttribute("number"), c.getAttribute("email"),
                        c.getAttribute("jid"), c.getTextContent().trim());
                contact.changeTime = Long.parseLong(c.getAttribute("change_time"));
                user.contacts.put(contact.guid, contact);
                for (String guid : c.getAttribute("groups").split(" ")) {
                    findGroup(user, guid).contacts.add(contact.guid);
                }
            }
            for (Element f : children(e, "forwarding")) {
                user.forwardings.add(attributes(f, newForwarding()));
            }
            for (Element m : children(e, "missed_call")) {
                user.missedCalls.add(attributes(m, new LinkedHashMap<String, String>()));
            }
            for (Element v : children(e, "voicemail")) {
                user.voicemails.add(attributes(v, new LinkedHashMap<String, String>()));
            }
            mUsers.add(user);
        }
    }

    ////////////////////////////// RTU XML API /////////////////////////////////////////////////////

    /**
     * Answers one request: &lt;Root&gt;&lt;auth&gt;login, password, domain[, new_password]&lt;/auth&gt;
     * &lt;command name="..."&gt;parameters&lt;/command&gt;&lt;/Root&gt;.
     */
    synchronized String rtuRequest(String request) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return error(400, "Malformed request");
        }
        Element auth = first(root, "auth");
        Element command = first(root, "command");
        if (auth == null || command == null) {
            return error(400, "Malformed request");
        }
        String name = command.getAttribute("name");
        User user = findUser(text(auth, "login"), text(auth, "domain"));
        if (user == null || !user.password.equals(text(auth, "password"))) {
            return error(200, "Invalid login or password");
        }
        String newPassword = text(auth, "new_password");
        if (newPassword != null) {
            if (newPassword.equals(user.password)) {
                return error(500, "The password is already in use");
            }
            if (newPassword.length() < 6) {
                return error(501, "The password is too easy");
            }
            user.password = newPassword;
            user.expired = false;
        } else if (user.expired && name.equals("GetUser")) {
            return error(502, "The password has expired");
        }

        StringBuilder sb = new StringBuilder();
        try {
            runCommand(user, name, command, sb);
        } catch (RuntimeException e) {
            sb.setLength(0);
            result(sb, false, "Bad request: " + e);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n<command name=\"" + esc(name) + "\">\n" + sb
                + "</command>\n</Root>\n";
    }

    private void runCommand(User user, String name, Element params, StringBuilder sb) {
        switch (name) {
            case "GetUser":
                getUser(user, sb);
                break;
            case "GetSystemInfo":
                for (String listener : mSipListeners.split(" ")) {
                    el(sb, "ActiveSIPListenersInfo", listener);
                }
                el(sb, "AwakeServerAddress", "localhost:" + WAKEUP_PORT);
                el(sb, "IMServer", "localhost:" + IM_PORT);
                sb.append("<VersionInfo>\n");
                el(sb, "component", "Product");
                el(sb, "version", mVersion);
                sb.append("</VersionInfo>\n");
                break;
            case "GetUserTerminal":
                el(sb, "available_terminals_count", Math.max(0, user.maxTerminals - user.terminals.size()));
                for (Terminal t : user.terminals) {
                    sb.append("<terminal>\n");
                    terminal(t, sb);
                    sb.append("</terminal>\n");
                }
                break;
            case "CreateUserTerminal":
                if (user.terminals.size() >= user.maxTerminals) {
                    result(sb, false, "No free terminals");
                } else {
                    Terminal t = newTerminal(user);
                    editTerminal(t, params);
                    user.terminals.add(t);
                    result(sb, true, null);
                    terminal(t, sb);
                }
                break;
            case "EditUserTerminal": {
                Terminal t = findTerminal(user, text(params, "terminal_id"));
                if (t != null) {
                    editTerminal(t, params);
                }
                result(sb, t != null, "No such terminal");
                break;
            }
            case "DeleteUserTerminal": {
                // an active terminal first becomes latent (it keeps its SIP credentials), a latent one goes
                Terminal t = findTerminal(user, text(params, "terminal_id"));
                result(sb, t != null, "No such terminal");
                if (t != null && t.kind.equals("RTUClient")) {
                    t.kind = "LatentRTUClient";
                    el(sb, "login", t.login);
                    el(sb, "password", t.password);
                } else if (t != null) {
                    user.terminals.remove(t);
                }
                break;
            }
            case "GetCallForwardingSettings":
                for (Map<String, String> rule : user.forwardings) {
                    forwarding(rule, sb);
                }
                break;
            case "CreateCallForwardingSettings":
                for (Element e : children(params, "AdditionalForwarding")) {
                    Map<String, String> rule = fields(e, newForwarding());
                    if (rule.get("guid").isEmpty()) {
                        rule.put("guid", UUID.randomUUID().toString());
                    }
                    user.forwardings.add(rule);
                    result(sb, true, null);
                }
                break;
            case "EditCallForwardingSettings":
                for (Element e : children(params, "AdditionalForwarding")) {
                    Map<String, String> rule = findForwarding(user, text(e, "guid"));
                    if (rule != null) {
                        fields(e, rule);
                    }
                    result(sb, rule != null, "No such forwarding");
                }
                break;
            case "DeleteCallForwardingSettings":
                // the user's default rules (do-not-disturb) are the server's own: deleting one keeps it
                for (Element e : children(params, "guid")) {
                    Map<String, String> rule = findForwarding(user, e.getTextContent());
                    result(sb, rule != null && (rule.get("is_default").equals("1") || user.forwardings.remove(rule)),
                            "No such forwarding");
                }
                break;
            case "EditDoNotDisturb": {
                Map<String, String> rule = findForwarding(user, text(params, "guid"));
                boolean ok = rule != null && rule.get("service").equals("DoNotDisturb");
                if (ok) {
                    rule.put("enabled", text(params, "enabled"));
                }
                result(sb, ok, "No such do-not-disturb rule");
                break;
            }
            case "GetContactList":
                for (Group g : user.groups) {
                    sb.append("<group guid=\"").append(esc(g.guid)).append("\" name=\"").append(esc(g.name))
                            .append("\" change_time=\"").append(g.changeTime).append("\" type=\"").append(esc(g.type)).append("\"/>\n");
                }
                break;
            case "GetContactListForGroups": {
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
                for (Element e : children(params, "group_guid")) {
                    Group g = findGroup(user, e.getTextContent());
                    if (g != null) {
                        sb.append("<group guid=\"").append(esc(g.guid)).append("\">\n");
                        for (String guid : g.contacts) {
                            Contact c = user.contacts.get(guid);
                            contact(c, format.format(new Date(c.changeTime)), sb);
                        }
                        sb.append("</group>\n");
                    }
                }
                break;
            }
            case "GetContactList2": {
                long since = Long.parseLong(text(params, "timestamp"));
                for (Group g : user.groups) {
                    sb.append("<group guid=\"").append(esc(g.guid)).append("\" name=\"").append(esc(g.name))
                            .append("\" type=\"").append(esc(g.type)).append("\">\n");
                    for (String guid : g.contacts) {
                        Contact c = user.contacts.get(guid);
                        if (c.changeTime > since) {
                            contact(c, String.valueOf(c.changeTime), sb);
                        }
                    }
                    sb.append("</group>\n");
                }
                break;
            }
            case "CreateGroupContact": {
                Group g = new Group();
                g.guid = UUID.randomUUID().toString();
                g.name = text(params, "name");
                g.type = "4";
                g.changeTime = System.currentTimeMillis();
                user.groups.add(g);
                result(sb, true, null);
                el(sb, "guid", g.guid);
                break;
            }
            case "DeleteGroupContact": {
                Group g = findGroup(user, text(params, "group_guid"));
                result(sb, g != null && user.groups.remove(g), "No such group");
                break;
            }
            case "EditGroupContact": {
                Group g = findGroup(user, text(params, "group_guid"));
                if (g != null) {
                    g.name = text(params, "name");
                    g.changeTime = System.currentTimeMillis();
                }
                result(sb, g != null, "No such group");
                break;
            }
            case "GetVCard": {
                Contact c = user.contacts.get(text(params, "contact_guid"));
                if (c == null) {
                    result(sb, false, "No such contact");
                } else {
                    el(sb, "vcard", c.vcard);
                }
                break;
            }
            case "CreateContact": {
                String groupGuid = text(params, "group_guid");
                Group g = groupGuid != null ? findGroup(user, groupGuid) : defaultGroup(user);
                if (g == null) {
                    result(sb, false, "No such group");
                    break;
                }
                String contactGuid = text(params, "contact_guid");
                Contact c = new Contact();
                c.guid = contactGuid != null ? contactGuid : UUID.randomUUID().toString();
                editContact(c, params);
                user.contacts.put(c.guid, c);
                g.contacts.add(c.guid);
                result(sb, true, null);
                el(sb, "guid", c.guid);
                break;
            }
            case "AddContactToGroup": {
                Contact c = user.contacts.get(text(params, "contact_guid"));
                Group g = findGroup(user, text(params, "group_guid"));
                boolean ok = c != null && g != null;
                if (ok && !g.contacts.contains(c.guid)) {
                    g.contacts.add(c.guid);
                    c.changeTime = System.currentTimeMillis();
                }
                result(sb, ok, "No such contact or group");
                break;
            }
            case "DeleteContact": {
                // a contact leaves the group; one left in no group is gone
                Group g = findGroup(user, text(params, "group_guid"));
                String guid = text(params, "contact_guid");
                boolean ok = g != null && g.contacts.remove(guid);
                if (ok && !inAnyGroup(user, guid)) {
                    user.contacts.remove(guid);
                } else if (ok) {
                    user.contacts.get(guid).changeTime = System.currentTimeMillis();
                }
                result(sb, ok, "No such contact in the group");
                break;
            }
            case "EditContact": {
                Contact c = user.contacts.get(text(params, "contact_guid"));
                if (c != null) {
                    editContact(c, params);
                }
                result(sb, c != null, "No such contact");
                break;
            }
            case "GetMissedCalls":
                for (Map<String, String> call : user.missedCalls) {
                    record(sb, "missed_call", call, MISSED_CALL);
                }
                break;
            case "DeleteMissedCalls":
                for (Element e : children(params, "guid")) {
                    user.missedCalls.removeIf(call -> call.get("guid").equals(e.getTextContent()));
                }
                result(sb, true, null);
                break;
            case "GetVoicemailMessages":
                for (Map<String, String> message : user.voicemails) {
                    record(sb, "message", message, VOICEMAIL);
                }
                break;
            case "GetIMLoginForNumber": {
                // a number with no IM account gets no im_login
                User peer = findUserByNumber(text(params, "number"));
                if (peer != null && Arrays.asList(peer.services.split(" ")).contains("InstantMessaging")) {
                    el(sb, "im_login", peer.number);
                }
                break;
            }
            default:
                result(sb, false, "Unknown command " + name);
        }
    }

    private void getUser(User user, StringBuilder sb) {
        // user fields come before terminals: the client takes the first password under User
        sb.append("<User>\n");
        el(sb, "id", user.number);
        el(sb, "user", user.login);
        el(sb, "password", user.password);
        el(sb, "user_caller_id", user.number);
        el(sb, "name", user.name);
        el(sb, "p_served_user", user.number);
        sb.append("<terminals>\n");
        for (Terminal t : user.terminals) {
            sb.append("<terminal>\n");
            terminalLogin(t, sb);
            sb.append("</terminal>\n");
        }
        sb.append("</terminals>\n");
        for (String service : user.services.split(" ")) {
            sb.append("<service>\n");
            el(sb, "command", service);
            if (service.equals("VoiceMailBoxAccess")) {
                el(sb, "number", user.voicemail);
            }
            sb.append("</service>\n");
        }
        sb.append("</User>\n");
    }

    /** A terminal's first fields: id, type and SIP login (all GetUser gives of it). */
    private static void terminalLogin(Terminal t, StringBuilder sb) {
        el(sb, "terminal_id", t.id);
        el(sb, "terminal_type", "Registerable");
        el(sb, "login", t.login);
        el(sb, "password", t.password);
    }

    private void terminal(Terminal t, StringBuilder sb) {
        terminalLogin(t, sb);
        el(sb, "terminal_kind", t.kind);
        el(sb, "ttl", mTtl);
        el(sb, "terminal_description", t.description);
        el(sb, "rtu_client_type", "Android");
        el(sb, "device_token", t.token);
        el(sb, "enabled_receiving_call", t.receiving);
        for (String media : new String[] {"audio", "video"}) {
            sb.append('<').append(media).append(">\n");
            for (String codec : (media.equals("audio") ? mAudio : mVideo).split(" ")) {
                el(sb, "codec", codec);
            }
            sb.append("</").append(media).append(">\n");
        }
        el(sb, "parameters", mParameters);
    }

    private void forwarding(Map<String, String> rule, StringBuilder sb) {
        sb.append("<AdditionalForwarding>\n");
        for (String key : FORWARDING) {
            el(sb, key, rule.get(key));
        }
        record(sb, "schedule", rule, SCHEDULE);
        sb.append("</AdditionalForwarding>\n");
    }

    private static void contact(Contact c, String changeTime, StringBuilder sb) {
        sb.append("<contact guid=\"").append(esc(c.guid)).append("\" name=\"").append(esc(c.name))
                .append("\" number=\"").append(esc(c.number)).append("\" jid=\"").append(esc(c.jid))
                .append("\" email=\"").append(esc(c.email)).append("\" rc_change_time=\"").append(changeTime).append("\"/>\n");
    }

    ////////////////////////////// state ///////////////////////////////////////////////////////////

    /** The first of the items that matches, or null. */
    static <T> T find(Iterable<T> items, Predicate<? super T> match) {
        for (T item : items) {
            if (match.test(item)) {
                return item;
            }
        }
        return null;
    }

    private User findUser(String login, String domain) {
        return find(mUsers, user -> user.login.equalsIgnoreCase(login)
                && user.domain.equalsIgnoreCase(domain == null ? "" : domain));
    }

    private User findUserByNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return find(mUsers, user -> user.number.equals(digits));
    }

    private static Terminal findTerminal(User user, String id) {
        return find(user.terminals, t -> t.id.equals(id));
    }

    private Terminal findTerminal(String number, int terminalId) {
        User user = findUserByNumber(number);
        return user == null ? null : findTerminal(user, String.valueOf(terminalId));
    }

    private static Group findGroup(User user, String guid) {
        return find(user.groups, g -> g.guid.equals(guid));
    }

    /** New contacts without a group go to the first user group other than "Favorite". */
    private static Group defaultGroup(User user) {
        return find(user.groups, g -> g.type.equals("4") && !g.name.equals("Favorite"));
    }

    private static boolean inAnyGroup(User user, String contactGuid) {
        return find(user.groups, g -> g.contacts.contains(contactGuid)) != null;
    }

    private static Map<String, String> findForwarding(User user, String guid) {
        return find(user.forwardings, rule -> rule.get("guid").equals(guid));
    }

    private Terminal newTerminal(String id, String login, String password) {
        Terminal t = new Terminal();
        t.id = id;
        t.login = login;
        t.password = password;
        return t;
    }

    private static void editTerminal(Terminal t, Element params) {
        String title = text(params, "title");
        String token = text(params, "device_token");
        t.description = title != null ? title : t.description;
        t.token = token != null ? token : "";
        t.receiving = !"false".equals(text(params, "active"));
    }

    private static void editContact(Contact c, Element params) {
        setContact(c, text(params, "name"), text(params, "number"), text(params, "email"), text(params, "jid"),
                text(params, "vcard"));
        c.changeTime = System.currentTimeMillis();
    }

    private static void setContact(Contact c, String name, String number, String email, String jid, String vcard) {
        c.name = name == null ? "" : name;
        c.number = number == null ? "" : number;
        c.email = email == null ? "" : email;
        c.jid = jid == null ? "" : jid;
        c.vcard = vcard == null ? "" : vcard;
    }

    private static Map<String, String> newForwarding() {
        Map<String, String> rule = fields(FORWARDING, "", "Forward", "100", "0", "false", "Unconditional", "", "0", ".*");
        rule.putAll(fields(SCHEDULE, "false", "0:00", "23:59", "false", "true", "true", "true", "true", "true", "true", "true"));
        return rule;
    }

    /** A terminal the server makes for the user: the next id, a login from the number and id, a random password. */
    private Terminal newTerminal(User user) {
        String id = String.valueOf(mNextTerminalId++);
        return newTerminal(id, user.number + "_" + id, String.format("%08x", mRandom.nextInt()));
    }

    /** The IM server's login check: the user's number, one of its terminals and that terminal's SIP password. */
    synchronized boolean checkTerminal(String number, int terminalId, String password) {
        Terminal t = findTerminal(number, terminalId);
        return t != null && t.password.equals(password);
    }

    /** The wake-up server's login check: a terminal of the user with the number, its SIP login and the MD5 of its password. */
    synchronized boolean checkTerminalHash(String number, int terminalId, String login, String md5) throws Exception {
        Terminal t = findTerminal(number, terminalId);
        return t != null && t.login.equals(login) && WakeUpServer.md5(t.password).equalsIgnoreCase(md5);
    }

    /** Adds a call from "from" that the user with the number missed at the time; returns its guid. */
    private synchronized String addMissedCall(String number, String from, int duration, long timestamp) {
        Map<String, String> call = fields(MISSED_CALL, UUID.randomUUID().toString(), UUID.randomUUID().toString(), from,
                number, String.valueOf(timestamp), String.valueOf(duration));
        userByNumber(number).missedCalls.add(call);
        return call.get("guid");
    }

    /** Leaves an unheard voicemail from "from" for the user with the number; returns its guid. */
    private synchronized String addVoicemail(String number, String from, int duration) {
        Map<String, String> message = fields(VOICEMAIL, UUID.randomUUID().toString(), from,
                String.valueOf(System.currentTimeMillis()), String.valueOf(duration), "true");
        userByNumber(number).voicemails.add(message);
        return message.get("guid");
    }

    /** The contacts of the user with the number: "name number {groups} vCard lines joined by |", "; " between. */
    public synchronized String contacts(String number) {
        User user = userByNumber(number);
        List<String> contacts = new ArrayList<String>();
        for (Contact c : user.contacts.values()) {
            List<String> groups = new ArrayList<String>();
            for (Group g : user.groups) {
                if (g.contacts.contains(c.guid)) {
                    groups.add(g.name);
                }
            }
            contacts.add(c.name + " " + c.number + " {" + String.join(" ", groups) + "} " + c.vcard.replaceAll("\\r?\\n", "|"));
        }
        return String.join("; ", contacts);
    }

    /** The terminals of the user with the number: "id kind receiving [push token] description", "; " between. */
    public synchronized String terminals(String number) {
        List<String> terminals = new ArrayList<String>();
        for (Terminal t : userByNumber(number).terminals) {
            terminals.add(t.id + " " + t.kind + " " + t.receiving + " [" + t.token + "] " + t.description);
        }
        return String.join("; ", terminals);
    }

    /** Another device of the user with the number takes their terminals over: one new terminal so described; returns its id. */
    public synchronized String takeOver(String number, String description) {
        User user = userByNumber(number);
        Terminal t = newTerminal(user);
        t.description = description;
        user.terminals.clear();
        user.terminals.add(t);
        return t.id;
    }

    private User userByNumber(String number) {
        User user = findUserByNumber(number);
        if (user == null) {
            throw new IllegalArgumentException("no user with number " + number);
        }
        return user;
    }

    ////////////////////////////// billing /////////////////////////////////////////////////////////

    /**
     * /call_rate?login&amp;password&amp;domain&amp;number: cost of a minute and the area, from the
     * longest matching prefix (calls to users and their voicemail are internal and free); /balance:
     * the user's balance. Empty (404) for any other path; null (403) when the credentials are wrong.
     */
    synchronized String billingRequest(String path, Map<String, String> query) {
        if (!path.equals("/balance") && !path.equals("/call_rate")) {
            return "";
        }
        User user = findUser(query.get("login"), query.get("domain"));
        if (user == null || !user.password.equals(query.get("password"))) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
        if (path.endsWith("/balance")) {
            el(sb, "balance", user.balance);
        } else {
            String number = query.get("number") == null ? "" : query.get("number").replaceAll("[^0-9]", "");
            String[] best = null;
            for (String[] rate : mRates) {
                if (number.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) {
                    best = rate;
                }
            }
            boolean internal = find(mUsers, u -> number.equals(u.number) || number.equals(u.voicemail)) != null;
            el(sb, "call_cost", internal ? "0.00" : best[2]);
            el(sb, "area", internal ? "Internal" : best[1]);
        }
        return sb.append("</data>\n").toString();
    }

    ////////////////////////////// control /////////////////////////////////////////////////////////

    /** The IM part. */
    public ImServer im() {
        return mIm;
    }

    /** Adds a control command; args[0] is its name. */
    private void control(String name, Control command) {
        mControls.put(name, command);
    }

    /** Control clients are served one at a time, on the acceptor's thread. */
    private void startControl() throws IOException {
        serve(CONTROL_PORT, "StubServer control", socket -> {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    out.println(controlLine(line.trim()));
                }
            } catch (IOException e) {
                // the client went away; wait for the next one
            }
        });
    }

    /** Runs one control line, e.g. "missed 1003 5550100"; answers "OK ..." or "ERR ...". */
    public String controlLine(String line) {
        String[] args = line.split("\\s+");
        Control command = mControls.get(args[0]);
        if (command == null) {
            return "ERR unknown command; try help";
        }
        try {
            return "OK " + command.run(args);
        } catch (Exception e) {
            return "ERR " + e;
        }
    }

    private static String rest(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    ////////////////////////////// XML, HTTP and socket helpers ////////////////////////////////////

    /** Listens on the port of localhost and hands each connection to the handler, on a daemon thread. */
    static void serve(int port, String name, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    handler.accept(server.accept());
                }
            } catch (IOException e) {
                // the server socket is gone
            }
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static String error(int code, String reason) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n<Errors>\n<error code=\"" + code + "\" reason=\""
                + esc(reason) + "\"/>\n</Errors>\n</Root>\n";
    }

    private static void result(StringBuilder sb, boolean ok, String reason) {
        el(sb, "result", ok);
        if (!ok) {
            el(sb, "reason", reason);
        }
    }

    /** One element with text; the client reads the first child node, so blank text is written "\n". */
    private static void el(StringBuilder sb, String tag, Object value) {
        String text = value == null ? "" : value.toString();
        sb.append('<').append(tag).append('>').append(text.isEmpty() ? "\n" : esc(text)).append("</").append(tag).append(">\n");
    }

    private static void record(StringBuilder sb, String tag, Map<String, String> fields, String[] keys) {
        sb.append('<').append(tag).append(">\n");
        for (String key : keys) {
            el(sb, key, fields.get(key));
        }
        sb.append("</").append(tag).append(">\n");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** Text of the first element of that name below parent, or null. */
    private static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? null : e.getTextContent();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Map<String, String> attributes(Element e, Map<String, String> into) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            into.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        return into;
    }

    /** A record of the given fields with these values, in order. */
    private static Map<String, String> fields(String[] keys, String... values) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        for (int i = 0; i < values.length; i++) {
            record.put(keys[i], values[i]);
        }
        return record;
    }

    /** The leaf elements below e (schedule included) by name. */
    private static Map<String, String> fields(Element e, Map<String, String> into) {
        NodeList all = e.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element leaf = (Element) all.item(i);
            if (leaf.getElementsByTagName("*").getLength() == 0) {
                into.put(leaf.getTagName(), leaf.getTextContent());
            }
        }
        return into;
    }

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
