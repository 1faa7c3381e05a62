/*
 * Gives tests a local server on a free port, with /slow requests held on a latch, and a loop that
 * advances Robolectric's main looper in 500 ms steps while real threads do the downloading.
 */
package com.brarofen.download2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A local HTTP server and a way to run the main looper while downloads go on. */
public final class TestSupport {

    /** Serves on 127.0.0.1; a request for /slow... waits until the gate opens. */
    public static HttpServer serve(CountDownLatch gate, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // Interrupted while waiting, the exchange is left without a response.
                    return;
                }
            }
            handler.handle(exchange);
        });
        // A thread per request, so a /slow request held on the gate does not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs the main looper, half a second of its clock at a time, until done; 10 s at most. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (!done.getAsBoolean()) {
            // The limit is wall-clock time, not looper time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each step moves the paused looper's clock by one poll interval so queued polls run;
            // the short sleep gives server and download threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }
}
