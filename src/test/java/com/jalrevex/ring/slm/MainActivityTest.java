package com.jalrevex.ring.slm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrevex.ring.Box;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOfflineAndServesOnPort8383() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Box.awaitPort(8383);
        // no remote server: while offline every page is the Wi-Fi setup
        assertTrue(Box.get(8383, "/index.html").contains("txtName"));
        // Switching offline answers "ok", and the index then links the search service, no longer
        // only the Wi-Fi setup.
        assertEquals("ok", Box.get(8383, "/LocalSwitchToOfflineService").trim());
        assertTrue(Box.get(8383, "/index.html").contains("/LocalSearchService"));
        // a service that fails, here a play time without its numbers, ends its request and
        // frees its place: more of them than the server runs at once leave it answering
        for (int i = 0; i < 25; i++) {
            Socket socket = new Socket("127.0.0.1", 8383);
            // The timeout makes a server that neither answers nor closes fail the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET /LocalScoreService HTTP/1.1\r\n\r\n".getBytes());
            // -1 means the connection was closed with no reply at all.
            assertEquals(-1, socket.getInputStream().read());
            socket.close();
        }
        assertTrue(Box.get(8383, "/index.html").contains("/LocalSearchService"));
    }
}
