/*
 * Checks the box's HTTP pages end to end. serve fills a temporary folder named local with copies
 * of the shipped views and two variants of one score, then starts Box.serve on a free port; each
 * test sends real requests and checks the answered text or bytes and the files left under the
 * root. The server, the root and LocalHttpService's static flags are shared by all tests, so files
 * stay for later tests and flags must be put back.
 */
package com.jalrevex.ring.serv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.jalrevex.ring.Box;
import com.jalrevex.ring.ss.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The box's pages and jobs, each a request over a socket to LocalHttpThread on a root of the test's. */
@RunWith(RobolectricTestRunner.class)
public class BoxPagesTest {
    /**
     * Created before serve runs and deleted after the class, so every test works on the same root.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static File root;
    private static int port;
    /**
     * Relative to the root and without an extension: the tests append .ss or .ssx, and the
     * favourite service takes it bare.
     */
    private static final String SONG = "classical/莫扎特/雪之梦(入门版)";

    /** A score file: header with a level, then its body. */
    private static void score(String path, String body) throws Exception {
        // The layout is the ASCII tag, an int, six UTF strings, the int 1, then the raw body; the
        // second string is the one loadsAScoreById expects after the file data.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeBytes("SMARTSCORE");
        dos.writeInt(0x01010200);
        for (String field : new String[]{"雪之梦", "莫扎特", "", "", "", ""}) {
            dos.writeUTF(field);
        }
        dos.writeInt(1);
        // writeBytes keeps only each char's low byte, so only ASCII bodies come back unchanged for
        // the endsWith checks.
        dos.writeBytes(body);
        FileUtil.writeFile(new File(root, path), baos.toByteArray());
    }

    @BeforeClass
    public static void serve() throws Exception {
        // the views shipped in local/, which the test's working folder holds a copy of
        root = folder.newFolder("local");
        // A view missing from the working folder makes readFile return null and writeFile throw on
        // it, failing the whole class before any test runs.
        for (String view : new String[]{"index.html", "wifi.html", "err.html", "update.html", "img/song.png", "serv/ss.dat",
                "serv/LocalUpdateService.html",
                "serv/LocalListDirService.html", "serv/LocalSearchService.html", "serv/LocalListFav.html"}) {
            FileUtil.writeFile(new File(root, view), FileUtil.readFile(new File("local", view)));
        }
        // The two bodies show which variant was served.
        score(SONG + ".ss", "small");
        score(SONG + ".ssx", "large");
        port = Box.serve(0, root);
    }

    private static String get(String path) throws Exception {
        return Box.get(port, path);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }

    /**
     * The upload body: the target name by writeUTF (two-byte length, then modified UTF-8), the
     * data length as a 4-byte int, then the data.
     */
    private static byte[] post(String path, String name, byte[] data) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(name);
        dos.writeInt(data.length);
        dos.write(data);
        return Box.request(port, path, baos.toByteArray());
    }

    /** The files this process holds open. */
    private static String openFiles() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each open descriptor is a symbolic link to its file; one can close between listing and
        // reading, hence the ignored IOException.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                sb.append(Files.readSymbolicLink(fd.toPath())).append('\n');
            } catch (java.io.IOException e) {
                // closed meanwhile
            }
        }
        return sb.toString();
    }

    @Test
    public void servesFilesAndErrPageForWhatNothingAnswers() throws Exception {
        assertTrue(get("/index.html").contains("/LocalSearchService"));
        assertArrayEquals(FileUtil.readFile(new File(root, "img/song.png")), Box.request(port, "/img/song.png", null));
        assertTrue(get("/NoSuchPage").contains("页面不存在"));
        // each file is closed once served
        String open = openFiles();
        assertFalse(open.contains("index.html") || open.contains("song.png") || open.contains("err.html"));
    }

    @Test
    public void browsesAFolderShowingItsIconFirst() throws Exception {
        // The score shows without its .ss, links to its load by the full encoded path, and links
        // up to the parent folder.
        String page = get("/LocalListDirService?dir=" + enc("classical/莫扎特"));
        assertTrue(page.contains("雪之梦(入门版)</div>"));
        assertTrue(page.contains("/LocalLoadSSService?ss=" + enc(SONG + ".ss")));
        assertTrue(page.contains("/LocalListDirService?dir=classical"));
        score("children/找朋友.ss", "");
        FileUtil.writeFile(new File(root, "children/icon.png"), new byte[1]);
        score("pop/a$1.ss", "");
        FileUtil.writeFile(new File(root, "pop/icon.png"), new byte[1]);
        page = get("/LocalListDirService?dir=children");
        // A folder holding icon.png is first answered with a refreshing page showing the icon, and
        // the list comes on the next request for that folder.
        assertTrue(page.contains("http-equiv=\"refresh\"") && page.contains("children%2Ficon.png"));
        // another folder asked for meanwhile shows its own icon, then its own list
        assertTrue(get("/LocalListDirService?dir=pop").contains("pop%2Ficon.png"));
        assertTrue(get("/LocalListDirService?dir=children").contains("找朋友</div>"));
        // A '$' in a file name must come through unchanged.
        assertTrue(get("/LocalListDirService?dir=pop").contains("a$1</div>"));
    }

    @Test
    public void searchesScoresByNameThroughTheIndex() throws Exception {
        // A partial name is enough; the other name must not appear, so the answer holds matches
        // only.
        String page = get("/LocalSearchService?text=" + enc("雪之"));
        assertTrue(page.contains("雪之梦(入门版)</div>"));
        assertFalse(page.contains("小星星"));
    }

    @Test
    public void addsListsAndRemovesAFavourite() throws Exception {
        get("/LocalFavService?ss=" + enc(SONG));
        assertTrue(get("/LocalListFav").contains("雪之梦(入门版)</div>"));
        // Folder lists mark a favourite with img/xing2.png.
        assertTrue(get("/LocalListDirService?dir=" + enc("classical/莫扎特")).contains("img/xing2.png"));
        get("/LocalFavService?ss=" + enc(SONG) + "&op=d");
        assertFalse(get("/LocalListFav").contains("雪之梦"));
    }

    @Test
    public void loadsAScoreForTheScreensDensity() throws Exception {
        // dp=480 gets the .ss file and dp=800 the .ssx, each whole: the answer starts with the tag
        // and ends with the body.
        String small = get("/LocalLoadSSService?ss=" + enc(SONG + ".ss") + "&dp=480");
        assertTrue(small.startsWith("SMARTSCORE") && small.endsWith("small"));
        assertTrue(get("/LocalLoadSSService?ss=" + enc(SONG + ".ss") + "&dp=800").endsWith("large"));
    }

    @Test
    public void loadsAScoreById() throws Exception {
        // The answer is the file's length as an int, its bytes, then a UTF string from its header;
        // id 1228 resolves to the .ssx, and an unknown id answers length 0.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Box.request(port, "/LocalLoadSSByIDService?sid=1228", null)));
        byte[] data = new byte[dis.readInt()];
        dis.readFully(data);
        assertTrue(new String(data).startsWith("SMARTSCORE") && new String(data).endsWith("large"));
        assertEquals("莫扎特", dis.readUTF());
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(Box.request(port, "/LocalLoadSSByIDService?sid=9", null))).readInt());
    }

    @Test
    public void savesFiveSettingsAndReadsThemBack() throws Exception {
        // Settings are kept in the folder given by its absolute path; a save answers o, a later
        // save replaces the earlier one, and a request without op answers the five ints.
        String path = "/LocalSettingService?path=" + enc(new File(root, "classical").getAbsolutePath());
        assertEquals("o", get(path + "&op=save&v1=1&v2=2&v3=3&v4=4&v5=5"));
        assertEquals("o", get(path + "&op=save&v1=5&v2=4&v3=3&v4=2&v5=1"));
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Box.request(port, path, null)));
        for (int v = 5; v > 0; v--) {
            assertEquals(v, dis.readInt());
        }
        // a table cut short reads as no rows and is written anew
        FileUtil.writeFile(new File(root, "children/setting.db"), new byte[]{0, 0, 0, 2});
        path = "/LocalSettingService?path=" + enc(new File(root, "children").getAbsolutePath());
        assertEquals("o", get(path + "&op=save&v1=7&v2=2&v3=3&v4=4&v5=5"));
        assertEquals(7, new DataInputStream(new ByteArrayInputStream(Box.request(port, path, null))).readInt());
    }

    @Test
    public void recordsPlayTimeByDay() throws Exception {
        // Each call answers suc and adds its playtime to the day's total, so two plays of 30 make
        // 60.
        String path = "/LocalScoreService?surl=a&star=3&right=10&wrong=1&score=90&corn=2&playtime=30";
        assertEquals("suc", get(path));
        assertEquals("suc", get(path));
        Calendar cal = Calendar.getInstance();
        // The day folder uses the day of the month without padding, e.g. rcd/yyyy-MM/7/total on
        // the 7th.
        File total = new File(root, "rcd/" + new SimpleDateFormat("yyyy-MM").format(cal.getTime()) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/total");
        assertEquals(60, new DataInputStream(new FileInputStream(total)).readInt());
        // and each play's record beside it, named by its time
        File[] records = total.getParentFile().listFiles((dir, name) -> !name.equals("total"));
        // Both records are equal, so either will do; each holds surl as UTF, then star, right,
        // wrong, score, corn and playtime as ints.
        DataInputStream record = new DataInputStream(new FileInputStream(records[0]));
        assertEquals("a", record.readUTF());
        assertEquals(List.of(3, 10, 1, 90, 2, 30), List.of(record.readInt(), record.readInt(), record.readInt(), record.readInt(), record.readInt(), record.readInt()));
    }

    @Test
    public void createsLogFilesOnlyUnderLog() throws Exception {
        // A plain name lands under log/, while a name leading out with .. answers fail and writes
        // nothing.
        assertEquals("suc", new String(post("/LocalCreateLogService", "a.txt", new byte[]{1, 2})));
        assertArrayEquals(new byte[]{1, 2}, FileUtil.readFile(new File(root, "log/a.txt")));
        assertEquals("fail", new String(post("/LocalCreateLogService", "../a.txt", new byte[]{1})));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void pushesFilesOnlyUnderTheRoot() throws Exception {
        // Compared trimmed, so a trailing line break in the answer is allowed.
        assertEquals("ok", new String(post("/LocalPushFileService", "pushed/f.txt", new byte[]{3})).trim());
        assertArrayEquals(new byte[]{3}, FileUtil.readFile(new File(root, "pushed/f.txt")));
        // Only the file's absence outside the root is checked, not the answer.
        post("/LocalPushFileService", "../outside.txt", new byte[]{3});
        assertFalse(new File(root.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void deletesAFolder() throws Exception {
        score("jazz/a.ss", "");
        assertTrue(get("/LocalDeleteDirService?dir=jazz").contains("删除成功"));
        assertFalse(new File(root, "jazz").exists());
        // the root itself is no folder to delete
        get("/LocalDeleteDirService?dir=.");
        assertTrue(new File(root, "index.html").exists());
    }

    @Test
    public void anUpdateThatCannotReachTheServerEnds() throws Exception {
        // Static and read by every request, so finally clears it for the tests that follow.
        com.jalrevex.ring.serv.http.LocalHttpService.needUpdate = true;
        try {
            // Starting an update answers a page that refreshes back to the update service.
            assertTrue(get("/LocalUpdateService").contains("url=/LocalUpdateService"));
            // no server here: the box offers the update again instead of its progress
            String page = get("/index.html");
            // Polls for up to 10 seconds, 100 tries 100 ms apart, until the failed update has
            // ended.
            for (int i = 0; i < 100 && !page.contains("立即更新"); i++) {
                Thread.sleep(100);
                page = get("/index.html");
            }
            assertTrue(page.contains("立即更新"));
        } finally {
            com.jalrevex.ring.serv.http.LocalHttpService.needUpdate = false;
        }
    }

    @Test
    public void setsUpWifiWhileThereIsNone() throws Exception {
        com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI = true;
        assertTrue(get("/index.html").contains("txtName"));
        File wifi = new File(root, "wifi");
        get("/LocalWIFIService?txtName=&txtPW=x");
        assertFalse(wifi.exists());
        get("/LocalWIFIService?txtName=home&txtPW=secret");
        DataInputStream dis = new DataInputStream(new FileInputStream(wifi));
        assertEquals("home", dis.readUTF());
        assertEquals("secret", dis.readUTF());
        assertFalse(com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI);
        Thread.sleep(1000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // or the box goes on without Wi-Fi
        com.jalrevex.ring.serv.http.LocalHttpService.MODE_NOWIFI = true;
        // Going offline answers ok and brings back the normal index.
        assertEquals("ok", get("/LocalSwitchToOfflineService").trim());
        assertTrue(get("/index.html").contains("/LocalSearchService"));
    }
}
