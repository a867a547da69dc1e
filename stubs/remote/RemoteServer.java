/*
 * Stand-in for the remote server that the box and the developers' tools call on port 8080
 * (update.example, updates.example, update-server.example, device-registry.example and
 * server.example, which stubs/hosts leads to this machine). Its answers are computed from
 * remote.txt and the pack file beside it; registrations and finished book updates are kept in
 * memory.
 */
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RemoteServer implements HttpHandler {
    public static final int PORT = 8080;
    /** The score file format written: header "SMARTSCORE", this version, six UTF fields, body. */
    private static final int SCORE_FORMAT = 0x01000000;

    private int packVersion;
    private byte[] pack;
    private final Vector<String[]> boxes = new Vector<String[]>();
    private final Vector<String[]> books = new Vector<String[]>();
    private final Vector<String[]> scores = new Vector<String[]>();
    /** "appid bookid" of each book reported done. */
    private final Set<String> closed = new HashSet<String>();

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/", new RemoteServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("remote server stand-in listening on port " + PORT);
    }

    public RemoteServer() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                RemoteServer.class.getResourceAsStream("remote.txt"), StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] f = line.split("\\|");
            if (f[0].equals("pack")) {
                packVersion = Integer.parseInt(f[1]);
                pack = RemoteServer.class.getResourceAsStream(f[2]).readAllBytes();
            } else if (f[0].equals("box")) {
                boxes.add(f);
            } else if (f[0].equals("book")) {
                books.add(f);
            } else if (f[0].equals("score")) {
                scores.add(f);
            }
        }
        reader.close();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ring/rc")) {
            command(new DataInputStream(exchange.getRequestBody()).readUTF(), out);
        } else if (path.equals("/ring/getsn")) {
            out.writeUTF(getSerial(exchange.getRemoteAddress().getAddress().getHostAddress()));
        } else if (path.equals("/ring/closeupdate")) {
            closed.add(query.get("appid") + " " + query.get("bid"));
            out.write(1);
        } else if (path.equals("/smartscale/getspecupdatebookinfo")) {
            writeBooks(out, query.get("appid"));
        } else if (path.equals("/smartscale/getupdatebookinfo")) {
            writeBooks(out, null);
        } else if (path.equals("/smartscale/getupdatescaleinfo")) {
            for (String[] s : scores) {
                if (s[2].equals(query.get("bookid"))) {
                    out.writeInt(Integer.parseInt(s[1]));
                    out.writeUTF(s[4]);
                    out.writeInt(Integer.parseInt(s[3]));
                }
            }
            out.writeInt(0);
        } else if (path.equals("/smartscale/ssdownscc") || path.equals("/smartscale/ssdown.zip")) {
            writeScoreZip(out, query.get("sid"));
        }
        exchange.sendResponseHeaders(baos.size() > 0 ? 200 : 404, baos.size() > 0 ? baos.size() : -1);
        exchange.getResponseBody().write(baos.toByteArray());
        exchange.close();
    }

    private void command(String command, DataOutputStream out) throws IOException {
        String[] words = command.split(" ");
        if (words[0].equals("VS_LSM")) {
            out.writeInt(packVersion);
        } else if (words[0].equals("APP_LSM")) {
            int sum = 0;
            for (byte b : pack) {
                sum += b;
            }
            out.writeInt(pack.length);
            out.write(pack);
            out.writeInt(sum);
        } else if (words[0].equals("LS_LM")) {
            out.writeInt(boxes.size());
            for (String[] box : boxes) {
                out.writeInt(Integer.parseInt(box[1]));
                out.writeUTF(box[2]);
                out.writeInt(Integer.parseInt(box[3]));
                out.writeUTF(box[4]);
            }
        } else if (words[0].equals("REG_LM") && words.length > 2) {
            boxes.removeIf(box -> box[2].equals(words[1]));
            boxes.add(new String[]{"box", String.valueOf(boxes.size() + 1), words[1], "1", words[2]});
            out.writeUTF("ok");
        }
    }

    /** The serial number of the box at that address, "" for an unknown one. */
    private String getSerial(String ip) {
        for (String[] box : boxes) {
            if (box[4].equals(ip)) {
                return box[2];
            }
        }
        return "";
    }

    /** Each book not yet reported done by appid (every book where appid is null), then 0. */
    private void writeBooks(DataOutputStream out, String appid) throws IOException {
        for (String[] book : books) {
            if (appid == null || !closed.contains(appid + " " + book[1])) {
                out.writeInt(Integer.parseInt(book[1]));
                out.writeUTF(book[2]);
                out.writeInt(Integer.parseInt(book[3]));
            }
        }
        out.writeInt(0);
    }

    private void writeScoreZip(DataOutputStream out, String sid) throws IOException {
        for (String[] s : scores) {
            if (s[1].equals(sid)) {
                ZipOutputStream zos = new ZipOutputStream(out);
                for (String ext : new String[]{"ss", "ssx"}) {
                    zos.putNextEntry(new ZipEntry(s[4] + "." + ext));
                    DataOutputStream dos = new DataOutputStream(zos);
                    dos.writeBytes("SMARTSCORE");
                    dos.writeInt(SCORE_FORMAT);
                    dos.writeUTF(s[4]);
                    dos.writeUTF(s[5]);
                    for (int i = 0; i < 4; i++) {
                        dos.writeUTF("");
                    }
                    dos.write((s[4] + " score for ." + ext).getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
                zos.finish();
            }
        }
    }
}
