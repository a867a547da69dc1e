/*
 * Starts the remote server and the app together once, then checks the app's update, push, reboot,
 * about and admin pages and the developer tool mains against them. The server, the activity,
 * static flags such as LocalHttpService.needUpdate and the files under local/ all carry over from
 * one test to the next. So each test either records a baseline or sets what it later reads; for
 * example, pushesAPackToTheListedBox deletes local/ver first. Two tests end with the app killing
 * its own process, and awaitKilled waits for that through the Robolectric shadow.
 */
package com.jalrevex.ring.slm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.os.Process;

import com.jalrevex.ring.Box;
import com.jalrevex.ring.serv.LocalDeleteDirService;
import com.jalrevex.ring.serv.LocalLoadSSByIDService;
import com.jalrevex.ring.serv.LocalPushPackService;
import com.jalrevex.ring.serv.http.LocalHttpService;
import com.jalrevex.ring.ss.FileUtil;
import com.jalrevex.ring.test.TestDelFile;
import com.jalrevex.ring.test.TestHttpStream;
import com.jalrevex.ring.test.TestRC;
import com.jalrevex.ring.test.TestSLM;
import com.jalrevex.ring.test.TestUpdate;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import remote.RemoteServer;

/** The app started with the remote server stand-in, and the developers' tools run against both. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBoxTest {
    /**
     * Serial number the app runs under; the remote server's book query and the about and admin
     * pages are checked against it.
     */
    private static final String SN = "SLM2015000099";
    /**
     * Static so it outlives the test instance JUnit creates for each method; it is set once,
     * before any test changes the flag.
     */
    private static boolean needUpdateAtStart;

    @Before
    public void startOnce() throws Exception {
        // @Before runs before every test; this check keeps the server and the activity started
        // only once, since a second HttpServer on port 8080 would fail to bind.
        if (MainActivity.instance != null) {
            return;
        }
        RemoteServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        Box.awaitPort(8383);
        needUpdateAtStart = LocalHttpService.needUpdate;
        // the scores of the books still to be sent are fetched at start
        for (int i = 0; i < 200 && new DataInputStream(new URL("http://update-server.example:8080/smartscale/getspecupdatebookinfo?appid=" + SN).openStream()).readInt() != 0; i++) {
            Thread.sleep(100);
        }
    }

    private static void awaitKilled() throws InterruptedException {
        // Waits up to 50 × 100 ms (about 5 s) for the app to kill its own process, which
        // Robolectric records rather than performs.
        for (int i = 0; i < 50 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(100);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startsOnlineAndNeedsTheServersNewerPack() {
        assertFalse(LocalHttpService.MODE_OFFLINE);
        assertEquals(16777315, DyClassLoader.APP_VERSION);
        assertTrue(needUpdateAtStart);
    }

    @Test
    public void updatesTheSoftwareAndRestarts() throws Exception {
        // Sets the flag itself, so the result does not depend on whether an earlier test already
        // updated and cleared it.
        LocalHttpService.needUpdate = true;
        assertTrue(Box.get(8383, "/index.html").contains("/LocalUpdateService"));
        String page = Box.get(8383, "/LocalUpdateService");
        // Up to 100 polls of 100 ms; until the version text shows, every page must be a progress
        // page that refreshes to itself and shows a percentage.
        for (int i = 0; i < 100 && !page.contains("v1.0.0.99"); i++) {
            assertTrue(page.contains("url=/LocalUpdateService") && page.contains("%"));
            Thread.sleep(100);
            page = Box.get(8383, "/LocalUpdateService");
        }
        // Once the update finishes, the page links back to the index, the saved zip equals the
        // served pack byte for byte, and local/ver holds the new version.
        assertTrue(page.contains("/index.html"));
        assertArrayEquals(RemoteServer.class.getResourceAsStream("pack.zip").readAllBytes(), FileUtil.readFile(new File("local/sw16777315.zip")));
        assertEquals(16777315, new DataInputStream(new FileInputStream("local/ver")).readInt());
        assertFalse(LocalHttpService.needUpdate);
        awaitKilled();
    }

    @Test
    public void pushesAPackToTheListedBox() throws Exception {
        // A two-byte zip and no local/ver, so a version read at the end can only have come from
        // the push.
        FileUtil.writeFile(new File("local/sw16777315.zip"), new byte[]{1, 2});
        new File("local/ver").delete();
        LocalPushPackService.main(new String[0]);
        assertEquals(16777315, new DataInputStream(new FileInputStream("local/ver")).readInt());
        awaitKilled();
    }

    @Test
    public void aboutAndAdminShowVersionsSerialAndAddress() throws Exception {
        String about = Box.get(8383, "/LocalAboutService");
        assertTrue(about.contains("v1.0.0.99") && about.contains(SN));
        String admin = Box.get(8383, "/LocalAdminService");
        assertTrue(admin.contains(SN) && admin.contains("127.0.0.1") && admin.contains("1000063") && admin.contains("MIDI"));
    }

    @Test
    public void rebootsEachListedBox() throws Exception {
        PowerManager power = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
        // The count is taken before the requests so only this test's reboots are measured; the
        // direct request and TestRC together must add three.
        int rebooted = shadowOf(power).getTimesRebooted();
        assertEquals("ok", Box.get(8383, "/LocalRebootService").trim());
        TestRC.main(new String[0]);
        assertEquals(rebooted + 3, shadowOf(power).getTimesRebooted());
    }

    @Test
    public void fetchesPendingBooksAtStartAndServesThem() throws Exception {
        // Each book fetched at start leaves its .ss and .ssx files behind and no downloaded zip.
        for (String score : new String[]{"classical/莫扎特/雪之梦(入门版)", "classical/莫扎特/小星星变奏曲", "children/儿歌/找朋友"}) {
            assertTrue(new File("local/" + score + ".ss").exists() && new File("local/" + score + ".ssx").exists());
            assertFalse(new File("local/" + score + ".zip").exists());
        }
        LocalLoadSSByIDService.main(new String[0]);
        assertTrue(new String(FileUtil.readFile(new File("c:\\soft\\test.ss"))).startsWith("SMARTSCORE"));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // TestSLM prints to the console, so its output is captured; the finally block restores
        // System.out even if the tool throws.
        System.setOut(new PrintStream(printed, true));
        try {
            TestSLM.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("SMARTSCORE"));
    }

    @Test
    public void toolsListBooksAndDownloadAScore() throws Exception {
        TestUpdate.main(new String[0]);
        ZipFile zip = new ZipFile("c:\\soft\\test.zip");
        assertTrue(zip.getEntry("雪之梦(入门版).ssx") != null);
        zip.close();
    }

    @Test
    public void toolsLogDeleteAndClearTheWifiSetting() throws Exception {
        // both listed boxes get the log
        assertEquals(2, TestHttpStream.getLocalSmartDevicesFromRemoteServ().size());
        // The log written locally must hold exactly these four bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, FileUtil.readFile(new File("local/log/测试")));
        FileUtil.writeFile(new File("local/jazzother/a.ss"), new byte[1]);
        // TestDelFile must remove the whole jazzother folder, not just the file put in it.
        TestDelFile.main(new String[0]);
        assertFalse(new File("local/jazzother").exists());
        FileUtil.writeFile(new File("local/wifi"), new byte[1]);
        LocalDeleteDirService.main(new String[0]);
        assertFalse(new File("local/wifi").exists());
    }
}
