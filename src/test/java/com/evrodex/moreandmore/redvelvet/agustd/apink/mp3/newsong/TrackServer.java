/*
 * Runs a local HTTP server on port 8000 for a test class, started and stopped by JUnit's before
 * and after hooks. The request path minus its slash is the name: .html names get an empty page,
 * and all others get generated mp3 bytes. Slow names stop halfway, count down halfSent and wait on
 * release.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The static HTTP server on localhost:8000 where the shipped tracks point. Every .mp3 name is a
 * small file with an ID3v2.3 tag whose title is its name, artist "Artist", album "Album" and genre
 * "Pop"; an .html name is a page; a name that starts with "slow" sends half of its file, then
 * waits for release. A test class runs it as its class rule.
 */
final class TrackServer extends ExternalResource {
    /**
     * Both latches count only once, so only the first slow request ever blocks; later ones pass
     * straight through.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            boolean page = name.endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes(StandardCharsets.UTF_8) : mp3(name);
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a client reading a slow response sees it as
            // unfinished rather than ended.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = name.startsWith("slow") ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    halfSent.countDown();
                    // If the ten seconds run out, the rest is still written.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A pool thread per exchange keeps a waiting slow response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    protected void after() {
        // Releasing first lets a handler that is still waiting finish instead of sitting out its
        // timeout.
        release.countDown();
        server.stop(0);
    }

    static byte[] mp3(String title) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", title}, {"TPE1", "Artist"}, {"TALB", "Album"}, {"TCON", "Pop"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            // Four size bytes, two flag bytes, then a zero encoding byte. The size counts that
            // byte plus the text in a single byte, so texts must stay below 255 bytes.
            frames.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The tag size is synchsafe, seven bits per byte: 200 frame bytes give 1 and 72.
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        // 64 KiB of zeros follow the tag, so the halfway point of any file lies past its tag.
        file.write(new byte[64 * 1024], 0, 64 * 1024);
        return file.toByteArray();
    }
}
