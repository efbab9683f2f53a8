/*
 * Stand-in for the app's push-message service (GZPushMessageConnection.GZ_PM_URL_PUBLIC), which
 * can't be had here. Run: java stubs/PushMessageService.java PORT DATA_DIR
 *
 * POST .../Init.php     AES body (key: MD5 of "YOUR_AES_KEY"); answers, encrypted the same way,
 *                       DATA_DIR/messages.json with ErrorCode 0 when its BundleID is the request's,
 *                       each image Url (a file in DATA_DIR) turned into this service's address for
 *                       that file, named by the MD5 of its bytes (a Url naming no file there keeps
 *                       its name, and its GET answers 404); another BundleID gets ErrorCode 1001.
 * POST .../Display.php  prints the reported BundleID, PID and MessageID; answers ErrorCode 0.
 * GET  /images/NAME     the bytes of the DATA_DIR file so named; 404 for anything else.
 * A body that does not decrypt gets HTTP 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PushMessageService {
    private static final Pattern URL = Pattern.compile("\"Url\"\\s*:\\s*\"([^\"]*)\"");
    private static Path dataDir;

    public static void main(String[] args) throws Exception {
        dataDir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", PushMessageService::handle);
        server.start();
        System.out.println("PushMessageService listening on 127.0.0.1:" + args[0] + ", data " + dataDir);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST") && path.endsWith("/Init.php")) {
                String request = decrypt(ex);
                if (request == null) return;
                System.out.println("Init " + request);
                String config = new String(Files.readAllBytes(dataDir.resolve("messages.json")), StandardCharsets.UTF_8);
                if (!field(config, "BundleID").equals(field(request, "BundleID"))) {
                    answer(ex, "{\"ErrorCode\":\"1001\"}");
                    return;
                }
                StringBuffer sb = new StringBuffer();
                Matcher m = URL.matcher(config);
                while (m.find()) {
                    Path image = dataDir.resolve(m.group(1));
                    String address = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/"
                            + (Files.exists(image) ? hashedName(image) : m.group(1));
                    m.appendReplacement(sb, Matcher.quoteReplacement("\"Url\":\"" + address + "\""));
                }
                m.appendTail(sb);
                answer(ex, "{\"ErrorCode\":\"0\"," + sb.substring(sb.indexOf("{") + 1));
            } else if (ex.getRequestMethod().equals("POST") && path.endsWith("/Display.php")) {
                String request = decrypt(ex);
                if (request == null) return;
                System.out.println("Display BundleID=" + field(request, "BundleID") + " PID="
                        + field(request, "PID") + " MessageID=" + field(request, "MessageID"));
                answer(ex, "{\"ErrorCode\":\"0\"}");
            } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/images/")) {
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir)) {
                    for (Path file : files) {
                        if (path.equals("/images/" + hashedName(file))) {
                            System.out.println("Image " + file.getFileName() + " as " + path);
                            send(ex, 200, Files.readAllBytes(file));
                            return;
                        }
                    }
                }
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    /** The decrypted request body, or null after answering 400 when it does not decrypt. */
    private static String decrypt(HttpExchange ex) throws Exception {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, ex.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            send(ex, 400, new byte[0]);
            return null;
        }
    }

    private static void answer(HttpExchange ex, String json) throws Exception {
        send(ex, 200, aes(Cipher.ENCRYPT_MODE, json.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] aes(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(md5("YOUR_AES_KEY".getBytes(StandardCharsets.UTF_8)), "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** The file named by the lower-case hex MD5 of its bytes, with its own extension. */
    private static String hashedName(Path file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(Files.readAllBytes(file))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        String name = file.getFileName().toString();
        return sb + name.substring(name.lastIndexOf('.'));
    }

    /** A string field's value in a JSON text, or "" when it has none. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : "";
    }
}
