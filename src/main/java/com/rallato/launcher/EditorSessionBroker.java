/*
 * Serves a single HTTP route on a loopback port chosen by the system, answering with a freshly
 * fetched grant as JSON when the request carries a random per-instance bearer key. The constructor
 * creates the key, binds the socket and starts a daemon accept thread that passes each connection
 * to one worker thread, so requests are handled one after another. serve reads the request line
 * and headers through line(), checks the route, the peer address and the key, then calls
 * Provider.fresh and requires the "worldbuilder.open" role. url() and key() give a client what it
 * needs, and close() stops the accept loop and the worker.
 */
package com.rallato.launcher;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loopback-only endpoint that hands out fresh grants carrying the Builder role
 * to callers presenting the per-instance bearer key.
 */
final class EditorSessionBroker implements AutoCloseable {
    private final ServerSocket server;
    private final ExecutorService workers;
    /**
     * 32 random bytes encoded as URL-safe Base64 without padding give 43 characters; a client must
     * send exactly "Bearer " followed by this value.
     */
    private final String key;
    /**
     * Volatile so the accept thread sees close() without locking.
     */
    private volatile boolean closed;

    interface Provider { Grant fresh() throws Exception; }
    /**
     * Gson serializes all four components as the body of a 200 response.
     */
    record Grant(String token, String realtime, String publish, Set<String> roles) {}

    EditorSessionBroker(Provider provider) throws Exception {
        byte[] secret = new byte[32]; new SecureRandom().nextBytes(secret);
        key = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        server = new ServerSocket(); server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        // With a single worker, connections queue and are served one at a time; daemon threads do
        // not keep the JVM alive.
        workers = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "builder-session-renewal"); t.setDaemon(true); return t; });
        // After close(), accept() throws and the handler sees closed set, so the thread ends; any
        // other accept failure is ignored and the loop tries again.
        Thread accept = new Thread(() -> { while (!closed) try {
            // The 5-second read timeout makes line() throw on a client that stalls, instead of
            // blocking the only worker.
            Socket socket = server.accept(); socket.setSoTimeout(5000); workers.execute(() -> serve(socket, provider));
        } catch (Exception ignored) { if (closed) return; } }, "builder-session-listener");
        accept.setDaemon(true); accept.start();
    }

    private void serve(Socket socket, Provider provider) {
        try (socket) {
            InputStream input = socket.getInputStream();
            // line() throws on end of stream or an over-long line; the outer catch then closes the
            // connection with no response.
            String first = line(input); String authorization = null;
            int total = first.length();
            // Stops after 40 header lines or at the blank line; the 8192-character total includes
            // the request line, and going past it abandons the request.
            for (int index = 0; index < 40; index++) {
                String header = line(input); total += header.length();
                if (total > 8192) throw new IOException("header limit");
                if (header.isEmpty()) break;
                int colon = header.indexOf(':');
                // The name is matched case-insensitively, and a later Authorization header
                // replaces an earlier one.
                if (colon > 0 && header.substring(0, colon).equalsIgnoreCase("Authorization"))
                    authorization = header.substring(colon + 1).trim();
            }
            // The 403 default covers a wrong method or path, a non-loopback peer, and a missing or
            // different key.
            int status = 403; String body = "{\"error\":\"unauthorized\"}";
            // MessageDigest.isEqual compares the whole byte arrays rather than stopping at the
            // first differing byte.
            if (first.startsWith("POST /grant HTTP/") && socket.getInetAddress().isLoopbackAddress()
                    && authorization != null && MessageDigest.isEqual(("Bearer " + key).getBytes(StandardCharsets.UTF_8),
                    authorization.getBytes(StandardCharsets.UTF_8))) try {
                Grant grant = provider.fresh();
                // A grant without the role answers 403 admin_required; an exception from the
                // provider answers 503.
                if (!grant.roles().contains("worldbuilder.open")) body = "{\"error\":\"admin_required\"}";
                else { status = 200; body = new Gson().toJson(grant); }
            } catch (Exception ignored) { status = 503; body = "{\"error\":\"session_refresh_failed\"}"; }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Reason phrase by status: 200 gives OK, 403 gives Forbidden, and anything else (here
            // 503) gives Unavailable.
            String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : status == 403 ? "Forbidden" : "Unavailable") +
                    "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length +
                    "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
            OutputStream output = socket.getOutputStream();
            // Content-Length counts body bytes, not characters; for example the unauthorized body
            // is 24 bytes.
            output.write(head.getBytes(StandardCharsets.US_ASCII)); output.write(bytes); output.flush();
        } catch (Exception ignored) {}
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads one byte at a time, up to 4096, and returns the text before '\n' with every '\r'
        // removed, so "Host: x\r\n" yields "Host: x".
        for (int index = 0; index < 4096; index++) { int value = input.read(); if (value < 0) throw new EOFException(); if (value == '\n') return output.toString(StandardCharsets.US_ASCII).replace("\r", ""); output.write(value); }
        throw new IOException("line limit");
    }

    String url() { return "http://127.0.0.1:" + server.getLocalPort() + "/grant"; }
    String key() { return key; }

    @Override public void close() {
        // Set before closing the socket, so the accept thread's exception handler already sees it
        // and exits.
        closed = true;
        try { server.close(); } catch (Exception ignored) {}
        // shutdownNow drops queued connections and interrupts the one being served.
        workers.shutdownNow();
    }
}
