package net.zalnorio.mobilocker.stubs;

// Stand-in for the management server (the server that commands devices): a plain HTTP server on
// 127.0.0.1 that answers every call AppInterface declares from data a test or run gives it, and
// records each request it receives.

import android.content.Context;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Usage: {@code ManagementServer server = ManagementServer.start(); server.pointAppAt(context);
 * server.answer("getSettings", body); ... server.received("getSettings"); server.stop();}
 * Calls are named by their AppInterface method. A call with no answer set gets an empty one
 * ({} , [] or no body, from its declared type).
 */
public class ManagementServer {

    /** One request the server received: its call, the query and form fields. */
    public static class Request {
        public final String call;
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String call, String method, String path, Map<String, String> params) {
            this.call = call;
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    private static class Endpoint {
        final String call;
        final String method;
        final String defaultBody;

        Endpoint(String call, String method, String defaultBody) {
            this.call = call;
            this.method = method;
            this.defaultBody = defaultBody;
        }
    }

    private static final String PREFIX = "/api/";

    private final HttpServer server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Gson gson = new Gson();

    private ManagementServer() throws IOException {
        for (Method m : AppInterface.class.getDeclaredMethods()) {
            GET get = m.getAnnotation(GET.class);
            POST post = m.getAnnotation(POST.class);
            String path = get != null ? get.value() : post != null ? post.value() : null;
            if (path == null) continue;
            endpoints.put(PREFIX + path, new Endpoint(m.getName(), get != null ? "GET" : "POST",
                    defaultBody(m.getGenericReturnType())));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static ManagementServer start() {
        try {
            ManagementServer s = new ManagementServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** Writes the server-URL preference so that ApiClient talks to this server. */
    public void pointAppAt(Context context) {
        PrefUtils.prefs(context).edit()
                .putString(context.getString(R.string.pref_key_server_url), url()).commit();
    }

    /** The body (serialized with Gson) that the named call answers with, HTTP 200. */
    public synchronized ManagementServer answer(String call, Object body) {
        checkCall(call);
        answers.put(call, body instanceof String ? (String) body : gson.toJson(body));
        failures.remove(call);
        return this;
    }

    /** Makes the named call answer with the given HTTP error code. */
    public synchronized ManagementServer fail(String call, int httpCode) {
        checkCall(call);
        failures.put(call, httpCode);
        return this;
    }

    /** The requests received for the named call, oldest first. */
    public synchronized List<Request> received(String call) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.call.equals(call)) list.add(r);
        }
        return list;
    }

    /** Waits up to timeoutMs for a request of the named call; null if none came. */
    public Request await(String call, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (this) {
            while (true) {
                List<Request> list = received(call);
                if (!list.isEmpty()) return list.get(list.size() - 1);
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) return null;
                wait(left);
            }
        }
    }

    private void checkCall(String call) {
        for (Endpoint e : endpoints.values()) {
            if (e.call.equals(call)) return;
        }
        throw new IllegalArgumentException("AppInterface declares no call " + call);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Endpoint endpoint = endpoints.get(path);
        Map<String, String> params = new LinkedHashMap<>();
        parseFields(exchange.getRequestURI().getRawQuery(), params);
        parseFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        int code;
        String body;
        synchronized (this) {
            if (endpoint == null || !endpoint.method.equals(exchange.getRequestMethod())) {
                code = 404;
                body = "";
            } else {
                requests.add(new Request(endpoint.call, endpoint.method, path, params));
                notifyAll();
                Integer failure = failures.get(endpoint.call);
                code = failure != null ? failure : 200;
                body = failure != null ? "" : answers.getOrDefault(endpoint.call, endpoint.defaultBody);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String defaultBody(Type returnType) {
        Type answerType = ((ParameterizedType) returnType).getActualTypeArguments()[0];
        if (answerType == Void.class) return "";
        if (answerType instanceof ParameterizedType
                && List.class.isAssignableFrom((Class<?>) ((ParameterizedType) answerType).getRawType())) {
            return "[]";
        }
        return "{}";
    }

    private static void parseFields(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
