/*
 * Accepts loopback connections on a daemon thread and gives each one its own reader thread. That
 * thread parses length-prefixed frames, where the length counts the two-byte protocol plus the
 * JSON body, and signs the client in by comparing an MD5 of uid, token id, the session's token key
 * and the time. Heartbeats are acknowledged only after sign-in. transfer, signedIn and drop walk
 * the shared client list by uid, and both sign-in and disconnect send a contacts-changed transfer
 * to users whose contacts hold that uid.
 */
package com.beltatra.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push socket of the stand-in server, in the protocol that com.beltatra.api.NotifyClient
 * speaks (frames int32 length | int16 protocol | UTF-8 JSON body): it signs a client in against
 * the server's sessions, answers heartbeats and sends TRANSFER frames to the signed-in clients of
 * a user when something changed for it.
 */
final class PushServer implements Runnable {
    static final short SIGN = 1;
    static final short SIGN_RESULT = 2;
    static final short HEARTBEAT = 3;
    static final short HEARTBEAT_ACK = 4;
    static final short TRANSFER = 5;

    private final StandInState state;
    private final ServerSocket serverSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();

    private final class Client implements Runnable {
        final Socket socket;
        DataOutputStream out;
        volatile long uid = -1;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(short protocol, JSONObject body) {
            byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
            try {
                out.writeInt(bytes.length + 2);
                out.writeShort(protocol);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    int length = in.readInt();
                    if (length < 2 || length > 1024 * 1024) {
                        break;
                    }
                    short protocol = in.readShort();
                    byte[] bytes = new byte[length - 2];
                    in.readFully(bytes);
                    JSONObject body = bytes.length == 0 ? new JSONObject() : JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
                    if (protocol == SIGN) {
                        JSONObject result = new JSONObject();
                        result.put("Result", sign(body) ? 1 : 0);
                        if (StandInServer.LOG) {
                            System.out.println("[standin] push sign " + body.getLongValue("UID") + " -> " + result);
                        }
                        send(SIGN_RESULT, result);
                        if (uid < 0) {
                            break;
                        }
                        presenceChanged(uid);
                    } else if (protocol == HEARTBEAT && uid >= 0) {
                        send(HEARTBEAT_ACK, new JSONObject());
                    }
                }
            } catch (Exception e) {
                // the link is gone
            }
            close();
            if (uid >= 0) {
                presenceChanged(uid);
            }
        }

        /** Sign = md5(uid:tokenId:tokenKey:Time) with the tokenKey of the server's session. */
        private boolean sign(JSONObject body) {
            long id = body.getLongValue("UID");
            String tokenId = body.getString("TokenID");
            synchronized (state) {
                StandInState.Session session = tokenId == null ? null : state.sessions.get(tokenId);
                if (session == null || session.uid != id) {
                    return false;
                }
                String expected = StandInState.md5(id + ":" + tokenId + ":" + session.tokenKey + ":" + body.getLongValue("Time"));
                if (!expected.equalsIgnoreCase(body.getString("Sign"))) {
                    return false;
                }
            }
            uid = id;
            return true;
        }
    }

    PushServer(StandInState state, int port) throws IOException {
        this.state = state;
        // reuse is set before the bind, so the links of a server that just ended (TIME_WAIT) do not block it
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        Thread thread = new Thread(this, "standin-push");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Client client = new Client(serverSocket.accept());
                clients.add(client);
                Thread thread = new Thread(client, "standin-push-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Tells every signed-in client of uid that something changed (NotifyClient's child protocols). */
    void transfer(long uid, int child, JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("Child", child);
        body.put("Data", data == null ? new JSONObject() : data);
        for (Client client : clients) {
            if (client.uid == uid && client.out != null) {
                if (StandInServer.LOG) {
                    System.out.println("[standin] push to " + uid + " " + body);
                }
                client.send(TRANSFER, body);
            }
        }
    }

    /** Tells the users whose contacts hold uid that its link signed in or dropped, so they fetch statuses again. */
    private void presenceChanged(long uid) {
        List<Long> watchers = new ArrayList<Long>();
        synchronized (state) {
            for (long other : state.users.keySet()) {
                if (other != uid && state.contactsOf(other).contains(uid)) {
                    watchers.add(other);
                }
            }
        }
        for (long other : watchers) {
            transfer(other, ApiHandlers.PUSH_CONTACTS_CHANGED, null);
        }
    }

    boolean signedIn(long uid) {
        for (Client client : clients) {
            if (client.uid == uid) {
                return true;
            }
        }
        return false;
    }

    /** Drops the links of uid, as a server that restarts does. */
    void drop(long uid) {
        for (Client client : clients) {
            if (client.uid == uid) {
                client.close();
            }
        }
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Client client : clients) {
            client.close();
        }
    }
}
