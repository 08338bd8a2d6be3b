/*
 * Stand-in for the host of the built-in deck's page file (Store.BIN_URL and its mirror), which
 * can't be reached here. The file is a placeholder made here from the page table Store.IDX, read
 * out of Store.java: at each offset:length lies a plain page picture, one solid colour with its
 * page number, as a JPEG padded to that length. Any path on this host serves that file; a Range
 * request gets 206 with just those bytes. JDK only.
 * Start: java stubs/BinHost.java <port>   (listens on 127.0.0.1 only), then point the app at it
 * with -Dbin.url=http://127.0.0.1:<port>/slideshow-1.2.0.apk
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BinHost {
    public static void main(String[] args) throws Exception {
        HttpServer s = start(Integer.parseInt(args[0]));
        System.out.println("page file stand-in on http://127.0.0.1:" + s.getAddress().getPort() + "/slideshow-1.2.0.apk");
    }

    /** Starts serving on a loopback port (0 picks a free one); run from the project's root. */
    public static HttpServer start(int port) throws Exception {
        byte[] file = build(new String(Files.readAllBytes(Paths.get("src/main/java/com/valrerex/app/Store.java")), "UTF-8"));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            int from = 0, to = file.length - 1, code = 200;
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
            if (m.find()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                code = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            }
            int len = Math.max(0, to - from + 1);
            x.sendResponseHeaders(code, len == 0 ? -1 : len);
            OutputStream o = x.getResponseBody();
            o.write(file, from, len);
            o.close();
        });
        s.start();
        return s;
    }

    /** The page file laid out by the IDX table found in the given Store.java source. */
    static byte[] build(String storeSource) throws Exception {
        Matcher m = Pattern.compile("IDX = \"([^\"]+)\"").matcher(storeSource);
        if (!m.find()) throw new IllegalStateException("no IDX in Store.java");
        String[] seg = m.group(1).split(";");
        int size = 0;
        for (String e : seg) {
            String[] p = e.split(":");
            size = Math.max(size, Integer.parseInt(p[0]) + Integer.parseInt(p[1]));
        }
        byte[] file = new byte[size];
        for (int i = 0; i < seg.length; i++) {
            String[] p = seg[i].split(":");
            byte[] jpg = page(i);
            System.arraycopy(jpg, 0, file, Integer.parseInt(p[0]), Math.min(jpg.length, Integer.parseInt(p[1])));
        }
        return file;
    }

    /** Page i (from 0): one colour from around the colour wheel, its number 1.. in white. */
    static byte[] page(int i) throws Exception {
        BufferedImage img = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(i * 0.29f, 0.6f, 0.75f));
        g.fillRect(0, 0, 960, 540);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 160));
        String n = String.valueOf(i + 1);
        g.drawString(n, (960 - g.getFontMetrics().stringWidth(n)) / 2, 330);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bo);
        return bo.toByteArray();
    }
}
