// Stands in for the gateway server, which cannot be had here (see the class comment and README).
package stub.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the gateway server: answers the viper?Command=... requests the download client
 * sends (Receiver, Download, DownloadDelete, KeyUpload, GetCertificate) from a folder.
 * <p>
 * Layout: {@code <root>/<receiverId>/<name>.zip} are the packages waiting for a receiver,
 * {@code <root>/<receiverId>/receiver.cer} the certificate it uploaded, delivered packages are moved
 * to {@code <root>/<receiverId>/delivered/}, and {@code <root>/certificates/} holds the files
 * GetCertificate serves. A receiver is known when its folder exists.
 */
public class GatewayServer {
    private record Grant(String receiverId, String command, File file) {
    }

    private final File root;
    private final HttpServer server;
    private final Map<String, Grant> secrets = new ConcurrentHashMap<String, Grant>();
    private final SecureRandom random = new SecureRandom();

    public GatewayServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        GatewayServer gateway = new GatewayServer(new File(args[0]), Integer.parseInt(args[1]));
        gateway.start();
        System.out.println("Gateway stand-in serving " + gateway.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String command = String.valueOf(query.get("Command"));
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestURI().getPath().endsWith("/viper")) {
                throw new FileNotFoundException("No such path: " + exchange.getRequestURI().getPath());
            }
            String receiverId = query.get("ReceiverID");
            switch (command) {
                case "Receiver":
                    reply(exchange, 200, receiver(receiverId, body.split("\n", 2)[0]), true);
                    break;
                case "Download":
                    reply(exchange, 200, Files.readAllBytes(redeem(receiverId, command, query).file().toPath()), true);
                    break;
                case "DownloadDelete":
                    File file = redeem(receiverId, command, query).file();
                    File delivered = new File(file.getParentFile(), "delivered");
                    delivered.mkdirs();
                    Files.move(file.toPath(), new File(delivered, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), false);
                    break;
                case "KeyUpload":
                    File receiverFolder = receiverFolder(receiverId);
                    X509Certificate cert = parse(Base64.getMimeDecoder().decode(body.trim()));
                    Files.write(new File(receiverFolder, "receiver.cer").toPath(), cert.getEncoded());
                    reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8), false);
                    break;
                case "GetCertificate":
                    File certificate = child(new File(root, "certificates"), query.get("Name"));
                    if (certificate == null || !certificate.isFile()) {
                        throw new FileNotFoundException("No such certificate: " + query.get("Name"));
                    }
                    reply(exchange, 200, Files.readAllBytes(certificate.toPath()), true);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command: " + command);
            }
        } catch (FileNotFoundException | NoSuchFileException e) {
            fail(exchange, 404, command, e);
        } catch (SecurityException e) {
            fail(exchange, 403, command, e);
        } catch (IllegalArgumentException | CertificateException e) {
            fail(exchange, 400, command, e);
        } catch (Exception e) {
            fail(exchange, 500, command, e);
        }
    }

    private byte[] receiver(String receiverId, String request) throws IOException, GeneralSecurityException {
        File folder = receiverFolder(receiverId);
        File certificate = new File(folder, "receiver.cer");
        if (!certificate.isFile()) {
            throw new FileNotFoundException("No certificate uploaded for receiver " + receiverId);
        }
        String text;
        if (request.equals("list")) {
            StringBuilder list = new StringBuilder(receiverId).append('\n');
            String[] names = folder.list();
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".zip") && new File(folder, name).isFile()) {
                    list.append(name, 0, name.length() - 4).append('\n');
                }
            }
            text = list.append("END\n").toString();
        } else if (request.startsWith("dele_") && request.endsWith("._dele")) {
            text = grant(receiverId, "DownloadDelete", folder, request.substring(5, request.length() - 6) + ".zip");
        } else if (request.endsWith(".zip")) {
            text = grant(receiverId, "Download", folder, request);
        } else {
            throw new IllegalArgumentException("Unknown request: " + request);
        }
        return encrypt(parse(Files.readAllBytes(certificate.toPath())), text.getBytes(StandardCharsets.UTF_8));
    }

    private String grant(String receiverId, String command, File folder, String name) throws FileNotFoundException {
        File file = child(folder, name);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("No such package: " + name);
        }
        String secret = new BigInteger(128, random).toString(16);
        secrets.put(secret, new Grant(receiverId, command, file));
        return secret + "\n";
    }

    private Grant redeem(String receiverId, String command, Map<String, String> query) {
        Grant grant = secrets.remove(query.getOrDefault("Secret", ""));
        if (grant == null || !grant.command().equals(command) || !grant.receiverId().equals(receiverId)) {
            throw new SecurityException("Unknown or used secret");
        }
        return grant;
    }

    private File receiverFolder(String receiverId) throws FileNotFoundException {
        File folder = child(root, receiverId);
        if (folder == null || !folder.isDirectory()) {
            throw new FileNotFoundException("Unknown receiver: " + receiverId);
        }
        return folder;
    }

    private static File child(File folder, String name) {
        return name != null && name.matches("[^./\\\\][^/\\\\]*") ? new File(folder, name) : null;
    }

    private static X509Certificate parse(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * The RSA block holding the DESede key is as long as the certificate key's modulus; the data
     * follows, DESede/CBC encrypted with a zero IV.
     */
    public static byte[] encrypt(X509Certificate certificate, byte[] data) throws GeneralSecurityException {
        SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(rsa.doFinal(key.getEncoded()));
        out.writeBytes(des.doFinal(data));
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] data, boolean base64) throws IOException {
        byte[] body = base64 ? Base64.getEncoder().encode(data) : data;
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        if (base64) {
            exchange.getResponseHeaders().set("Download-Size", String.valueOf(data.length));
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void fail(HttpExchange exchange, int status, String command, Exception e) throws IOException {
        System.err.println("Gateway stand-in: " + command + " refused (" + status + "): " + e);
        reply(exchange, status, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), false);
    }
}
