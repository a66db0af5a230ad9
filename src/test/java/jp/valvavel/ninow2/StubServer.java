/*
 * Drives the DeliveryServer stub entirely by reflection. The constructor starts it on port 0 with
 * stubs/data.json, reads back the port it bound, points AppInfo at it and sets demo mode to 0 so
 * the app talks to it. received and data read its fields, and stop shuts it down. refusing is a
 * separate JDK HttpServer for error paths. Its caller must stop it.
 */
package jp.valvavel.ninow2;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import jp.valvavel.ninow2.Data.Config.AppInfo;
import jp.valvavel.ninow2.Data.Config.ModeInfo;

/**
 * The replacement delivery server of stubs/ (a class of the unnamed package, so reached by
 * reflection), started on a free port with the app's server setting pointing at it.
 */
class StubServer {
    final Object server;

    StubServer() throws Exception {
        // Static start(int, Path), so the receiver is null. Port 0 lets the system pick a free
        // port, and the data path is relative to the working directory.
        server = Class.forName("DeliveryServer").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Path.of("stubs/data.json"));
        int port = ReflectionHelpers.callInstanceMethod(server, "port");
        AppInfo.getInstance().setServerName("http://127.0.0.1:" + port);
        // Demo mode 0 makes the app use the server instead of its local data files, as TaskTest
        // shows for demo mode 1.
        ModeInfo.getInstance().setDemoMode(0);
    }

    /** What the app sent to a call, one map per request. */
    List<Map<String, String>> received(String call) {
        Map<String, List<Map<String, String>>> received = ReflectionHelpers.getField(server, "received");
        // Calls never made give an empty list rather than null, so tests can poll with isEmpty
        // before any request.
        return received.getOrDefault(call, List.of());
    }

    /** The server's data, as it holds it now. */
    Map<String, Object> data() {
        return ReflectionHelpers.getField(server, "data");
    }

    /** Points the app at a server that refuses every call with an error object. */
    static HttpServer refusing() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            // Status 200 with an error object, so the failure shows only in the JSON body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // The port is read back from the bound address, since port 0 was requested.
        AppInfo.getInstance().setServerName("http://127.0.0.1:" + refusing.getAddress().getPort());
        return refusing;
    }

    void stop() {
        ReflectionHelpers.callInstanceMethod(server, "stop");
    }
}
