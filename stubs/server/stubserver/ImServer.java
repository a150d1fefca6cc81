package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IM server (the IM part of the server program). It speaks the line protocol
 * described at the top of stubs/rtuim/rtuim.c, the native IM core stand-in: logins checked by
 * {@link Auth} (the user is the number the app logs in with), messages between users (stored,
 * delivered live to online users, kept for history), history, read marks, status (online and
 * last seen) and deletes (one message, or a whole dialog for one side). The control part acts
 * as the far side (sendAs, markRead, delete) and can cut a user's link (refuse). State is in memory.
 */
public class ImServer {

    public interface Auth {
        boolean check(String user, int terminalId, String password);
    }

    /** One stored message; times are seconds. */
    public static class Message {
        public final long id;
        public final String from;
        public final String to;
        public final int type;
        public final String text;
        public final long time;
        volatile boolean read;
        final Set<String> hiddenFor = new HashSet<String>();

        Message(long id, String from, String to, int type, String text, long time) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.type = type;
            this.text = text;
            this.time = time;
        }

        public boolean isRead() {
            return read;
        }

        public boolean isVisibleTo(String user) {
            return (from.equals(user) || to.equals(user)) && !hiddenFor.contains(user);
        }

        String peerOf(String user) {
            return from.equals(user) ? to : from;
        }
    }

    private final Auth mAuth;
    private final List<Message> mMessages = new ArrayList<Message>();
    private final Map<String, List<Session>> mSessions = new HashMap<String, List<Session>>();
    private final Map<String, Long> mLastSeen = new HashMap<String, Long>();
    private final Set<String> mRefused = new HashSet<String>();
    private long mNextEventId = 1;

    public ImServer(Auth auth) {
        mAuth = auth;
    }

    public void start(int port) throws IOException {
        StubServer.serve(port, "ImServer:" + port, socket -> new Session(socket).start());
    }

    /** Sends a message as another user (the control part's "far side"). */
    public synchronized Message sendAs(String from, String to, String text) {
        return store(from, to, 0, text);
    }

    /** The user reads a message sent to them (also the control part's "far side"); false if there is none unread. */
    public synchronized boolean markRead(String user, long id) {
        Message m = find(id, user);
        if (m == null || !m.to.equals(user) || m.read) {
            return false;
        }
        m.read = true;
        notify(m.from, "READ", m.id);
        return true;
    }

    /** The user deletes a message of a dialog (also the control part's "far side"); the peer is told. */
    public synchronized Message delete(String user, long id) {
        Message m = find(id, user);
        if (m != null) {
            mMessages.remove(m);
            notify(m.peerOf(user), "DELETED", mNextEventId++, now(), m.id, esc(user));
        }
        return m;
    }

    /** Drops the user's sessions and refuses their logins (a lost link), or lets them in again. */
    public synchronized void refuse(String user, boolean refused) {
        if (!refused) {
            mRefused.remove(user);
        } else if (mRefused.add(user) && mSessions.containsKey(user)) {
            for (Session s : mSessions.get(user)) {
                s.close();
            }
        }
    }

    /** Whether the user has a session. */
    public synchronized boolean isOnline(String user) {
        return mSessions.containsKey(user);
    }

    /** Forgets every stored message and refusal. */
    public synchronized void clear() {
        mMessages.clear();
        mRefused.clear();
    }

    /** Every stored message, oldest first. */
    public synchronized List<Message> messages() {
        return new ArrayList<Message>(mMessages);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Message store(String from, String to, int type, String text) {
        Message m = new Message(mNextEventId++, from, to, type, text, now());
        mMessages.add(m);
        notify(to, "MSG", m.id, m.time, esc(from), 0, esc(text));
        return m;
    }

    private void notify(String user, Object... fields) {
        List<Session> sessions = mSessions.get(user);
        if (sessions != null) {
            for (Session s : sessions) {
                s.send(fields);
            }
        }
    }

    private Message find(long id, String user) {
        return StubServer.find(mMessages, m -> m.id == id && m.isVisibleTo(user));
    }

    private synchronized boolean login(Session session, String user, int terminal, String password) {
        if (mRefused.contains(user) || !mAuth.check(user, terminal, password)) {
            return false;
        }
        List<Session> sessions = mSessions.get(user);
        if (sessions == null) {
            mSessions.put(user, sessions = new ArrayList<Session>());
        }
        sessions.add(session);
        return true;
    }

    private synchronized void logout(Session session, String user) {
        List<Session> sessions = mSessions.get(user);
        if (sessions != null && sessions.remove(session) && sessions.isEmpty()) {
            mSessions.remove(user);
            mLastSeen.put(user, now());
        }
    }

    /** Handles one request of a logged-in user. */
    private synchronized void handle(Session s, String user, String[] f) {
        String cmd = f[0];
        if (cmd.equals("SEND") && f.length == 5) {
            Message m = store(user, unesc(f[2]), Integer.parseInt(f[3]), unesc(f[4]));
            s.send("DONE", f[1], 1, m.id, m.time);
        } else if (cmd.equals("READ") && f.length == 3) {
            markRead(user, Long.parseLong(f[2]));
        } else if (cmd.equals("HISTORY") && f.length == 5) {
            String peer = unesc(f[2]);
            long begin = Long.parseLong(f[3]);
            long end = Long.parseLong(f[4]);
            s.send("HIST", f[1], 1);
            s.send("HBEGIN", f[1]);
            for (Message m : mMessages) {
                if (m.isVisibleTo(user) && m.time >= begin && m.time <= end
                        && (peer.isEmpty() || m.peerOf(user).equals(peer))) {
                    boolean out = m.from.equals(user);
                    s.send("HMSG", f[1], m.id, m.time, esc(m.peerOf(user)), out ? m.type : 0,
                            out ? 1 : 0, m.read ? 1 : 0, esc(m.text));
                }
            }
            s.send("HEND", f[1]);
        } else if (cmd.equals("STATUS") && f.length == 3) {
            String other = unesc(f[2]);
            boolean online = mSessions.containsKey(other);
            Long lastSeen = online ? Long.valueOf(now()) : mLastSeen.get(other);
            s.send("STATUS", f[1], f[2], online ? 1 : 0, lastSeen == null ? 0 : lastSeen);
        } else if (cmd.equals("DELETE") && f.length == 3) {
            Message m = delete(user, Long.parseLong(f[2]));
            s.send("DONE", f[1], m == null ? 0 : 1, m == null ? 0 : m.id, now());
        } else if (cmd.equals("CLEAR") && f.length == 3) {
            String peer = unesc(f[2]);
            for (Message m : mMessages) {
                if (m.isVisibleTo(user) && m.peerOf(user).equals(peer)) {
                    m.hiddenFor.add(user);
                }
            }
            s.send("DONE", f[1], 1, 0, now());
        }
    }

    /** A string field in wire form: printable ASCII, "\\" and "\\uXXXX" for the rest. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                b.append("\\\\");
            } else if (c >= 0x20 && c < 0x7f) {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        return b.toString();
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\\') {
                b.append('\\');
                i++;
            } else if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** One client connection; the first line must be a LOGIN. */
    private class Session extends Thread {
        private final Socket mSocket;
        private Writer mOut;

        Session(Socket socket) {
            super("ImServer session");
            setDaemon(true);
            mSocket = socket;
        }

        @Override
        public void run() {
            String user = null;
            try {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(mSocket.getInputStream(), StandardCharsets.US_ASCII));
                mOut = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.US_ASCII);
                String line = in.readLine();
                String[] f = line == null ? new String[0] : line.split("\t", -1);
                String name = f.length == 5 && f[0].equals("LOGIN") ? unesc(f[1]) : null;
                if (name == null || !login(this, name, Integer.parseInt(f[2]), unesc(f[3]))) {
                    send("FAIL", "login refused");
                    return;
                }
                user = name;
                send("OK");
                while ((line = in.readLine()) != null) {
                    handle(this, user, line.split("\t", -1));
                }
            } catch (IOException | RuntimeException e) {
                // the connection is dropped
            } finally {
                if (user != null) {
                    logout(this, user);
                }
                close();
            }
        }

        synchronized void send(Object... fields) {
            StringBuilder b = new StringBuilder();
            for (Object field : fields) {
                if (b.length() > 0) {
                    b.append('\t');
                }
                b.append(field);
            }
            try {
                mOut.write(b.append('\n').toString());
                mOut.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
