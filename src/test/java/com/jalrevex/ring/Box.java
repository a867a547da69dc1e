package com.jalrevex.ring;

import com.jalrevex.ring.serv.http.LocalHttpThread;
import com.jalrevex.ring.ss.ResourceAdaptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** Test helper: a box's requests over real sockets. */
public class Box {

    /** Serves root on port (0: any) as the app does, each connection handed to LocalHttpThread. */
    public static int serve(int port, File root) throws IOException {
        // Port 0 lets the system pick a free port, and the return value tells the caller which.
        ServerSocket server = new ServerSocket(port);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    // A thread and a ResourceAdaptor per connection, so a slow request doesn't
                    // hold up the next accept.
                    new Thread(() -> new LocalHttpThread(client, new ResourceAdaptor(root)).process()).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so the test JVM can exit while accept blocks.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Waits until something listens on port. */
    public static void awaitPort(int port) throws InterruptedException {
        // 600 tries 100 ms apart, about a minute in all.
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /** The body answered to a request for path, posting body where it is not null. */
    public static byte[] request(int port, String path, byte[] body) throws IOException {
        URLConnection connection = new URL("http://127.0.0.1:" + port + path).openConnection();
        // A box that never answers fails the read after 20 s instead of hanging the test.
        connection.setReadTimeout(20000);
        if (body != null) {
            // For an HTTP URL, setDoOutput turns the request into a POST.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(body);
            os.close();
        }
        InputStream is = connection.getInputStream();
        byte[] data = is.readAllBytes();
        is.close();
        return data;
    }

    public static String get(int port, String path) throws IOException {
        return new String(request(port, path, null), StandardCharsets.UTF_8);
    }
}
