package com.jalrevex.ring.slm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrevex.ring.Box;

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
        assertEquals("ok", Box.get(8383, "/LocalSwitchToOfflineService").trim());
        assertTrue(Box.get(8383, "/index.html").contains("/LocalSearchService"));
    }
}
