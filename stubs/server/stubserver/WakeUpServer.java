package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wake-up ("awake") server (the wake-up part of the server program; the system
 * info names it as AwakeServerAddress). Binary frames, big-endian: [id:1][bodyLength:u16][body].
 * A client first sends AuthRequest (1) with body [u16 length, number][i16 terminal id]
 * [u16 length, SIP login][u16 length, hex MD5 of the SIP password], checked by {@link Auth}; the
 * server answers AuthAck (2) or AuthReject (3, then closes). After that the server sends WakeUp (7)
 * when asked ({@link #wakeUp}), the client answers WakeUpAck (8); the server sends Ping (42) after
 * every PING_SECONDS of silence and the client echoes it. Every frame goes in one write.
 */
public class WakeUpServer {

    public interface Auth {
        boolean check(String number, int terminalId, String sipLogin, String md5Password) throws Exception;
    }

    static final int AUTH_REQUEST = 1, AUTH_ACK = 2, AUTH_REJECT = 3, WAKEUP = 7, WAKEUP_ACK = 8, PING = 42;
    /** Well below the 500 s after which the client gives the link up. */
    static final int PING_SECONDS = 240;
    /** How long wakeUp waits for a link and the acks. */
    static final long WAIT_MS = 15000;

    private final Auth mAuth;
    private final List<Session> mSessions = new ArrayList<Session>();

    public WakeUpServer(Auth auth) {
        mAuth = auth;
    }

    public void start(int port) throws IOException {
        StubServer.serve(port, "WakeUpServer:" + port, socket -> new Session(socket).start());
    }

    /**
     * Sends WakeUp to the authenticated links of the user with the number, and waits a while for
     * a link (if there is none yet) and for the acks; answers "acked A of N".
     */
    public String wakeUp(String number) throws InterruptedException {
        List<Session> woken = new ArrayList<Session>();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end && (woken.isEmpty() || acked(woken) < woken.size())) {
            synchronized (this) {
                for (Session s : mSessions) {
                    if (number.equals(s.mNumber) && !woken.contains(s)) {
                        s.mAcked = false;
                        s.send(WAKEUP);
                        woken.add(s);
                    }
                }
            }
            Thread.sleep(50);
        }
        return "acked " + acked(woken) + " of " + woken.size();
    }

    private static int acked(List<Session> sessions) {
        int acked = 0;
        for (Session s : sessions) {
            acked += s.mAcked ? 1 : 0;
        }
        return acked;
    }

    /** Drops every link (a test's start). */
    public synchronized void clear() {
        for (Session s : new ArrayList<Session>(mSessions)) {
            s.close();
        }
        mSessions.clear();
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** One client link; the first frame must be an AuthRequest. */
    private class Session extends Thread {
        private final Socket mSocket;
        private volatile String mNumber;
        private volatile boolean mAcked;

        Session(Socket socket) {
            super("WakeUpServer session");
            setDaemon(true);
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                mSocket.setSoTimeout(PING_SECONDS * 1000);
                while (true) {
                    int id;
                    byte[] body;
                    try {
                        id = in.readUnsignedByte();
                        body = new byte[in.readUnsignedShort()];
                        in.readFully(body);
                    } catch (SocketTimeoutException e) {
                        send(PING);
                        continue;
                    }
                    if (id == AUTH_REQUEST && mNumber == null) {
                        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
                        String number = string(b);
                        int terminalId = b.readShort();
                        String login = string(b);
                        String md5 = string(b);
                        if (!mAuth.check(number, terminalId, login, md5)) {
                            send(AUTH_REJECT);
                            return;
                        }
                        synchronized (WakeUpServer.this) {
                            mNumber = number;
                            mSessions.add(this);
                        }
                        send(AUTH_ACK);
                    } else if (id == WAKEUP_ACK) {
                        mAcked = true;
                    }
                    // a Ping is the client's echo: nothing to answer
                }
            } catch (Exception e) {
                // the link is dropped
            } finally {
                synchronized (WakeUpServer.this) {
                    mSessions.remove(this);
                }
                close();
            }
        }

        private String string(DataInputStream b) throws IOException {
            byte[] bytes = new byte[b.readUnsignedShort()];
            b.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        synchronized void send(int id) {
            try {
                OutputStream out = mSocket.getOutputStream();
                out.write(new byte[] {(byte) id, 0, 0});
                out.flush();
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
