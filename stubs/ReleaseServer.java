// Stand-in for the release server download.lexicon-app.example, which can't be had here: a small
// HTTPS static file server on 127.0.0.1:443 that serves the files of one folder (stubs/release,
// or the folder given as the first argument) and answers 404 for a missing file. Its certificate,
// stubs/release-server.p12, is self-signed for download.lexicon-app.example.
// Run from the project's root: java stubs/ReleaseServer.java [folder]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    public static void main(String[] args) throws Exception {
        Path stubs = Paths.get("stubs");
        Path root = (args.length > 0 ? Paths.get(args[0]) : stubs.resolve("release")).toAbsolutePath().normalize();
        char[] password = "entre-stub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(stubs.resolve("release-server.p12").toFile())) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("serving " + root + " on https://127.0.0.1:443");
    }
}
