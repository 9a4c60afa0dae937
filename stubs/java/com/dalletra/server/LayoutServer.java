// Stand-in for the app's layout server (cawClientApi v1, reached through com.dalletra.api.CawClient): the real
// server can't be had here. A small HTTP server on a loopback port serving the three POST methods under
// _ah/api/cawClientApi/v1/ (gzip-compressed bodies accepted). It stores what it receives, keyed by manufacturer,
// device name and launcher package, and answers from that alone.
//
// In-process: new LayoutServer(0).start(), then System.setProperty("caw.api.rootUrl", server.getRootUrl()).
// As a program: main [port] (default 8080) prints the root URL to give the app as caw.api.rootUrl.
package com.dalletra.server;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LayoutServer implements HttpHandler {
    public static final String SERVICE_PATH = "/_ah/api/cawClientApi/v1/";

    static final String[] PADDINGS = {"paddingLeft", "paddingRight", "paddingTop", "paddingBottom",
            "paddingLeftLandscape", "paddingRightLandscape", "paddingTopLandscape", "paddingBottomLandscape"};
    static final String[] WIDGET = {"widgetLabelTextSize", "widgetFolderLabelSpacing", "widgetPaddingTop",
            "widgetPaddingBottom", "widgetLabelTextSizeLandscape", "widgetFolderLabelSpacingLandscape",
            "widgetPaddingTopLandscape", "widgetPaddingBottomLandscape"};

    private final JsonFactory json = new JacksonFactory();
    private final HttpServer server;
    /** Latest layout suggestion per device and launcher. */
    private final Map<String, GenericJson> suggestions = new HashMap<>();
    /** Grid variants per device and launcher, by grid name, in the order first received. */
    private final Map<String, Map<String, GenericJson>> gridVariants = new HashMap<>();

    public LayoutServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SERVICE_PATH, this);
    }

    public LayoutServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The root URL for CawClient (ApiClient reads it from the system property caw.api.rootUrl). */
    public String getRootUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + getPort() + "/_ah/api/";
    }

    public static void main(String[] args) throws IOException {
        LayoutServer server = new LayoutServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Layout server listening; start the app with -Dcaw.api.rootUrl=" + server.getRootUrl());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(SERVICE_PATH.length());
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Method " + exchange.getRequestMethod() + " not allowed");
                return;
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            GenericJson request = json.fromInputStream(in, StandardCharsets.UTF_8, GenericJson.class);
            GenericJson reply;
            synchronized (this) {
                if (method.equals("addDeviceLauncherConfigSuggestionEntity")) {
                    reply = addSuggestion(request);
                } else if (method.equals("addGridVariantWidgetLayout")) {
                    reply = addGridVariant(request);
                } else if (method.equals("getdeviceconfigresponsedto")) {
                    reply = getDeviceConfig(request);
                } else {
                    sendError(exchange, 404, "Unknown method " + method);
                    return;
                }
            }
            send(exchange, 200, reply);
        } catch (IOException | RuntimeException e) {
            sendError(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private GenericJson addSuggestion(GenericJson request) {
        if (isEmpty(request.get("deviceName"))) {
            return status(false, 400, "deviceName is required");
        }
        GenericJson stored = new GenericJson();
        for (String field : PADDINGS) stored.set(field, intValue(request.get(field)));
        copyWidgetValues(request, stored);
        suggestions.put(key(request), stored);
        return status(true, 0, "Layout suggestion stored");
    }

    private GenericJson addGridVariant(GenericJson request) {
        if (isEmpty(request.get("deviceName"))) {
            return status(false, 400, "deviceName is required");
        }
        GenericJson stored = new GenericJson();
        stored.set("name", request.get("gridName") == null ? "" : request.get("gridName").toString());
        copyWidgetValues(request, stored);
        Map<String, GenericJson> variants = gridVariants.get(key(request));
        if (variants == null) {
            variants = new LinkedHashMap<>();
            gridVariants.put(key(request), variants);
        }
        variants.put((String) stored.get("name"), stored);
        return status(true, 0, "Grid variant stored");
    }

    private GenericJson getDeviceConfig(GenericJson request) {
        GenericJson stored = suggestions.get(key(request));
        GenericJson reply = status(true, 0, stored != null ? "" : "No device specific config");
        reply.set("deviceSpecificConfigAvailable", stored != null);
        for (String field : PADDINGS) reply.set(field, stored != null ? stored.get(field) : 0);
        for (String field : WIDGET) reply.set(field, stored != null ? stored.get(field) : 0f);
        Map<String, GenericJson> variants = gridVariants.get(key(request));
        List<GenericJson> list = new ArrayList<>();
        if (variants != null) list.addAll(variants.values());
        reply.set("gridVariantConfigList", list);
        return reply;
    }

    private static void copyWidgetValues(GenericJson from, GenericJson to) {
        for (String field : WIDGET) {
            Object value = from.get(field);
            to.set(field, value instanceof Number ? ((Number) value).floatValue() : 0f);
        }
    }

    private static int intValue(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    private static String key(GenericJson request) {
        return request.get("manufacturer") + "|" + request.get("deviceName") + "|" + request.get("launcherPackageName");
    }

    private static GenericJson status(boolean success, int errorCode, String msg) {
        GenericJson reply = new GenericJson();
        reply.set("success", success);
        reply.set("errorCode", errorCode);
        reply.set("msg", msg);
        return reply;
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        GenericJson error = new GenericJson();
        error.set("code", code);
        error.set("message", message);
        GenericJson reply = new GenericJson();
        reply.set("error", error);
        send(exchange, code, reply);
    }

    private void send(HttpExchange exchange, int code, GenericJson reply) throws IOException {
        byte[] body = json.toString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
