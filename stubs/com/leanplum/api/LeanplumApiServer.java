// Stand-in for Leanplum's API server: a loopback HTTP server that keeps the push tokens posted to
// it and answers success. Runs and tests point Leanplum.setApiUrl at url().
package com.leanplum.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LeanplumApiServer {

    private final HttpServer server;
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    public LeanplumApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.startsWith("registrationId=")) {
                    tokens.add(URLDecoder.decode(pair.substring("registrationId=".length()), StandardCharsets.UTF_8));
                }
            }
            byte[] answer = "{\"response\":[{\"success\":true}]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public List<String> tokens() {
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }
}
