package com.mivaro.cloud.push.stubs;

import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.DeviceMessage;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HandshakeRequest;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HandshakeResponse;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HeartbeatRequest;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HeartbeatResponse;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.PushResponse;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.ServerPush;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the push server (PushConfig.getServer()), which can't be had here.
 * <p>
 * Its HTTP port is reached as the proxy of the server's fixed address (http.proxyHost and
 * http.proxyPort), so the paths are /dc/selectNode.htm and so on. Its node port speaks the
 * frames that PushThread writes and reads: a 4-byte big-endian length, then UTF-8 JSON of
 * jsonmsgprotocol. A POST to /push on the HTTP port (device, app, pkg, body, type M or N,
 * optional id) sends a push to a connected device. It prints each request, frame and ack, each
 * line cut at 1000 characters.
 * <p>
 * Start: {@code StubPushServer <http port> <node port>}
 */
public class StubPushServer {
    private final InetAddress mLoopback = InetAddress.getLoopbackAddress();
    private final HttpServer mHttp;
    private final ServerSocket mNode;
    // HTTP state, touched only by the server's one dispatcher thread
    private final Set<String> mRegistrations = new HashSet<>();
    private final Map<String, Set<String>> mTags = new HashMap<>();
    // device -> token and device -> socket, shared with the node's threads
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, Socket> mDevices = new ConcurrentHashMap<>();
    private final List<String> mLog = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        new StubPushServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    }

    public StubPushServer(int httpPort, int nodePort) throws IOException {
        mNode = new ServerSocket(nodePort, 50, mLoopback);
        mHttp = HttpServer.create(new InetSocketAddress(mLoopback, httpPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        Thread acceptor = new Thread(this::accept, "stub-node");
        acceptor.setDaemon(true);
        acceptor.start();
        log("http " + getHttpPort() + ", node " + mNode.getLocalPort());
    }

    public int getHttpPort() {
        return mHttp.getAddress().getPort();
    }

    public int getNodePort() {
        return mNode.getLocalPort();
    }

    /** How many printed lines contain the given text. */
    public long count(String text) {
        return mLog.stream().filter(line -> line.contains(text)).count();
    }

    /** The node drops the device's socket. */
    public void disconnect(String device) throws IOException {
        mDevices.remove(device).close();
    }

    public void close() throws IOException {
        mHttp.stop(0);
        mNode.close();
        for (Socket socket : mDevices.values()) {
            socket.close();
        }
    }

    /** Sends a P frame to the device; answers the message id, or null when it isn't connected. */
    public String push(String device, String app, String pkg, String body, String type, String id)
            throws IOException {
        Socket socket = mDevices.get(device);
        if (socket == null) {
            log("P not sent, device " + device + " is not connected");
            return null;
        }
        ServerPush push = new ServerPush();
        push.setMessageId(id == null || id.isEmpty() ? UUID.randomUUID().toString() : id);
        push.setAppCode(app);
        push.setPkgName(pkg);
        push.setBody(body);
        push.setPushType(ServerPush.PUSH_TYPE.valueOf(type));
        send(socket, push);
        log("P sent: " + push.encode());
        return push.getMessageId();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
        String app = first(form, "appCode");
        String user = first(form, "userId");
        String device = first(form, "deviceId");
        String registration = app + "/" + user + "/" + device;
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        String errorCode = null;
        String errorMsg = null;
        int status = 200;
        try {
            switch (path) {
                case "/dc/selectNode.htm":
                    String token = UUID.randomUUID().toString();
                    mTokens.put(device, token);
                    answer.put("nodeIp", mLoopback.getHostAddress()).put("nodePort", mNode.getLocalPort())
                            .put("token", token);
                    break;
                case "/dc/devRegister.htm":
                case "/dc/userLogin.htm":
                    if (mRegistrations.add(registration)) {
                        answer.put(user.isEmpty() ? "reg" : "login", user.isEmpty() ? device : user);
                    } else {
                        errorCode = "8-01";
                        errorMsg = "already registered: " + registration;
                    }
                    break;
                case "/dc/devUnRegister.htm":
                case "/dc/userLogoff.htm":
                    if (mRegistrations.remove(registration)) {
                        answer.put(user.isEmpty() ? "unReg" : "logoff", user.isEmpty() ? device : user);
                    } else {
                        errorCode = "9-01";
                        errorMsg = "not registered: " + registration;
                    }
                    break;
                case "/dc/addTag.htm":
                    Set<String> tags = mTags.computeIfAbsent(app + "/" + user, k -> new TreeSet<>());
                    List<String> given = form.getOrDefault("tagList", List.of());
                    if ("1".equals(first(form, "method"))) {
                        tags.addAll(given);
                    } else if ("-1".equals(first(form, "method"))) {
                        tags.removeAll(given);
                    } else {
                        status = 400;
                    }
                    answer.put("appCode", app).put("userId", user).put("tags", new JSONArray(tags));
                    break;
                case "/push":
                    String id = push(first(form, "device"), first(form, "app"), first(form, "pkg"),
                            first(form, "body"), first(form, "type"), first(form, "id"));
                    status = id == null ? 404 : 200;
                    answer.put("id", id);
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject();
            log("bad request: " + e);
        }
        String text = answer.toString();
        if (errorCode != null) {
            status = 503;
            text = errorMsg;
            exchange.getResponseHeaders().add("errorCode", errorCode);
            exchange.getResponseHeaders().add("errorMsg", errorMsg);
        }
        log("-> " + status + (errorCode == null ? "" : " errorCode " + errorCode) + " " + text);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? "" : values.get(0);
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = mNode.accept();
                Thread serving = new Thread(() -> serve(socket), "stub-node-connection");
                serving.setDaemon(true);
                serving.start();
            }
        } catch (IOException closed) {
            // the node is closed
        }
    }

    private void serve(Socket socket) {
        String device = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String text = new String(frame, StandardCharsets.UTF_8);
                DeviceMessage message = DeviceMessage.decode(text);
                if (message instanceof HandshakeRequest) {
                    HandshakeRequest handshake = (HandshakeRequest) message;
                    device = handshake.getDevice();
                    HandshakeResponse answer = new HandshakeResponse();
                    answer.setResult(Objects.equals(handshake.getToken(), mTokens.get(device)) ? 20 : 40);
                    if (answer.getResult() == 20) {
                        mDevices.put(device, socket);
                    }
                    send(socket, answer);
                    log("HS " + text + " -> HSR " + answer.getResult());
                } else if (message instanceof HeartbeatRequest) {
                    send(socket, new HeartbeatResponse());
                    log("HB from " + device + " -> HBR");
                } else if (message instanceof PushResponse) {
                    log("PR " + text);
                } else {
                    log("frame ignored: " + text);
                }
            }
        } catch (Exception e) {
            log("node connection of " + device + " closed: " + e);
        } finally {
            if (device != null) {
                mDevices.remove(device, socket);
            }
        }
    }

    private static void send(Socket socket, DeviceMessage message) throws IOException {
        byte[] body = message.encode().getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
        synchronized (socket) {
            socket.getOutputStream().write(frame);
        }
    }

    private void log(String line) {
        mLog.add(line);
        System.out.println("stub push server: " + (line.length() > 1000 ? line.substring(0, 1000) + "..." : line));
    }
}
