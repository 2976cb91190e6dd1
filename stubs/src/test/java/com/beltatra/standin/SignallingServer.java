/*
 * Keeps an in-memory map of room to client id to socket under its own lock, and checks whether a
 * room exists against the shared state under the state's lock. Each socket's attachment records
 * its room and client id. Registering again with the same client id closes the earlier socket
 * without a disconnect notice, and relayed frames go only to the client named in "to". When the
 * last client leaves, leave removes the room from both maps. listen blocks until onStart, or an
 * onError with no socket, for at most ten seconds.
 */
package com.beltatra.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The call signalling server (a websocket, stubs/SIGNALLING.md): clients register in a room that
 * createroom made (StandInState.rooms) and the server relays their frames to the other clients of
 * the room, in order. A room is gone once its last client left.
 */
final class SignallingServer extends WebSocketServer {
    private final StandInState state;
    /** roomId -> clientId -> socket. */
    private final Map<String, Map<String, WebSocket>> rooms = new HashMap<String, Map<String, WebSocket>>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    /** Where a socket stands: its room and client id once registered; replaced or gone sockets say nothing more. */
    private static final class Place {
        String roomId;
        String clientId;
        boolean left;
    }

    SignallingServer(StandInState state, int port) {
        super(new InetSocketAddress(StandInServer.HOST, port));
        this.state = state;
        setReuseAddr(true);
        setDaemon(true);
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Place());
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JSONObject frame;
        try {
            frame = JSON.parseObject(text);
        } catch (Exception e) {
            error(socket, "bad frame");
            return;
        }
        if (StandInServer.LOG) {
            System.out.println("[standin] signalling <- " + text);
        }
        Place place = socket.getAttachment();
        String cmd = frame == null ? null : frame.getString("cmd");
        if ("check".equals(cmd)) {
            JSONObject answer = new JSONObject(true);
            answer.put("cmd", "check");
            answer.put("alive", alive(frame.getString("roomId")));
            send(socket, answer);
            socket.close();
        } else if ("register".equals(cmd)) {
            register(socket, place, frame.getString("roomId"), frame.getString("clientId"));
        } else if (place.roomId == null || place.left) {
            error(socket, "not registered");
        } else if ("message".equals(cmd) || "custom".equals(cmd) || "drop".equals(cmd)) {
            JSONObject relayed = new JSONObject(true);
            relayed.put("cmd", cmd);
            relayed.put("from", place.clientId);
            if ("message".equals(cmd)) {
                relayed.put("msg", frame.get("msg"));
            } else if ("custom".equals(cmd)) {
                relayed.put("type", frame.getString("type"));
            }
            WebSocket to;
            synchronized (rooms) {
                Map<String, WebSocket> room = rooms.get(place.roomId);
                to = room == null ? null : room.get(frame.getString("to"));
            }
            if (to != null) {
                send(to, relayed);
            }
        } else if ("hangup".equals(cmd)) {
            leave(socket, place, "hangup");
        } else {
            error(socket, "unknown cmd " + cmd);
        }
    }

    private boolean alive(String roomId) {
        synchronized (state) {
            if (roomId == null || !state.rooms.contains(roomId)) {
                return false;
            }
        }
        synchronized (rooms) {
            return rooms.containsKey(roomId) && !rooms.get(roomId).isEmpty();
        }
    }

    private void register(WebSocket socket, Place place, String roomId, String clientId) {
        boolean known;
        synchronized (state) {
            known = roomId != null && state.rooms.contains(roomId);
        }
        if (!known || clientId == null || place.roomId != null) {
            error(socket, known ? "bad register" : "unknown room " + roomId);
            return;
        }
        WebSocket older;
        JSONArray clients = new JSONArray();
        Map<String, WebSocket> others = new LinkedHashMap<String, WebSocket>();
        synchronized (rooms) {
            Map<String, WebSocket> room = rooms.computeIfAbsent(roomId, k -> new LinkedHashMap<String, WebSocket>());
            older = room.put(clientId, socket);
            place.roomId = roomId;
            place.clientId = clientId;
            clients.addAll(room.keySet());
            others.putAll(room);
            others.remove(clientId);
        }
        if (older != null) {
            // replaced: no disconnect for it
            ((Place) older.getAttachment()).left = true;
            older.close();
        }
        JSONObject registered = new JSONObject(true);
        registered.put("cmd", "registered");
        registered.put("clients", clients);
        send(socket, registered);
        JSONObject join = new JSONObject(true);
        join.put("cmd", "join");
        join.put("from", clientId);
        for (WebSocket other : others.values()) {
            send(other, join);
        }
    }

    /** Takes the socket out of its room, tells the others (hangup or disconnect), and ends an empty room. */
    private void leave(WebSocket socket, Place place, String cmd) {
        if (place == null || place.roomId == null || place.left) {
            return;
        }
        place.left = true;
        Map<String, WebSocket> others = new LinkedHashMap<String, WebSocket>();
        boolean empty;
        synchronized (rooms) {
            Map<String, WebSocket> room = rooms.get(place.roomId);
            if (room == null || room.get(place.clientId) != socket) {
                return;
            }
            room.remove(place.clientId);
            others.putAll(room);
            empty = room.isEmpty();
            if (empty) {
                rooms.remove(place.roomId);
            }
        }
        if (empty) {
            synchronized (state) {
                state.rooms.remove(place.roomId);
            }
        }
        JSONObject frame = new JSONObject(true);
        frame.put("cmd", cmd);
        frame.put("from", place.clientId);
        for (WebSocket other : others.values()) {
            send(other, frame);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        leave(socket, (Place) socket.getAttachment(), "disconnect");
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            // the server itself: it could not listen
            startError = e;
            started.countDown();
        } else if (StandInServer.LOG) {
            System.out.println("[standin] signalling error " + e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Starts listening and waits until it does. */
    void listen() throws java.io.IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
                throw new java.io.IOException("signalling server cannot listen", startError);
            }
        } catch (InterruptedException e) {
            throw new java.io.IOException(e);
        }
    }

    void close() {
        try {
            stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(WebSocket socket, JSONObject frame) {
        if (StandInServer.LOG) {
            System.out.println("[standin] signalling -> " + frame.toJSONString());
        }
        try {
            socket.send(frame.toJSONString());
        } catch (Exception e) {
            // the socket is gone; its close takes it out of the room
        }
    }

    private static void error(WebSocket socket, String text) {
        JSONObject frame = new JSONObject(true);
        frame.put("cmd", "error");
        frame.put("error", text);
        send(socket, frame);
        socket.close();
    }
}
