/*
 * Stand-in for the cloud file server whose address the user types into the app (its own server
 * can't be had here). JDK only, written from what the app sends and reads (Store.cloudList,
 * Store.uploadCloud, Store.downloadCloud), serving the files of one folder:
 *   GET  /api/list     {"files":[{"name","url","size"}]}, url being the file's download address
 *   POST /api/upload   multipart parts pub, name and file; stores the file under that name
 *   GET  /files/<name> the file's bytes
 * Start: java stubs/CloudServer.java <port> <folder>   (listens on 127.0.0.1 only)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    public static void main(String[] args) throws Exception {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("cloud stand-in on http://127.0.0.1:" + s.getAddress().getPort() + " serving " + args[1]);
    }

    /** Starts serving the folder on a loopback port (0 picks a free one). */
    public static HttpServer start(int port, File dir) throws Exception {
        dir.mkdirs();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/api/list", x -> {
            StringBuilder sb = new StringBuilder("{\"files\":[");
            File[] fs = dir.listFiles(File::isFile);
            for (int i = 0; fs != null && i < fs.length; i++) {
                sb.append(i > 0 ? "," : "").append("{\"name\":").append(q(fs[i].getName()))
                        .append(",\"url\":").append(q(url(x, fs[i].getName()))).append(",\"size\":").append(fs[i].length()).append('}');
            }
            send(x, 200, sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        });
        s.createContext("/api/upload", x -> {
            Map<String, byte[]> parts = new HashMap<>();
            String[] file = {null};
            parse(x, parts, file);
            String name = parts.containsKey("name") ? new String(parts.get("name"), StandardCharsets.UTF_8) : file[0];
            String reply;
            if (!parts.containsKey("file") || name == null || name.isEmpty()) reply = "{\"ok\":false,\"msg\":\"没有收到文件\"}";
            else {
                name = new File(name).getName();
                Files.write(new File(dir, name).toPath(), parts.get("file"));
                reply = "{\"ok\":true,\"url\":" + q(url(x, name)) + "}";
            }
            send(x, 200, reply.getBytes(StandardCharsets.UTF_8));
        });
        s.createContext("/files/", x -> {
            File f = new File(dir, new File(x.getRequestURI().getPath().substring("/files/".length())).getName());
            if (f.isFile()) send(x, 200, Files.readAllBytes(f.toPath()));
            else send(x, 404, new byte[0]);
        });
        s.start();
        return s;
    }

    static String url(HttpExchange x, String name) {
        return "http://" + x.getRequestHeaders().getFirst("Host") + "/files/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** multipart/form-data: each part's name to its bytes, and the file part's own file name. */
    static void parse(HttpExchange x, Map<String, byte[]> parts, String[] file) throws java.io.IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] body = x.getRequestBody().readAllBytes();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!bm.find()) return;
        // ISO-8859-1 maps each byte to one char, so file bytes pass through the split unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(bm.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!nm.find()) continue;
            String data = part.substring(end + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            parts.put(nm.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fm.find()) file[0] = fm.group(1);
        }
    }

    static void send(HttpExchange x, int code, byte[] body) throws java.io.IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream o = x.getResponseBody();
        o.write(body);
        o.close();
    }
}
