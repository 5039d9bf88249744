/*
 * Stand-in for the web hosts that the app names (the ROM list host, the screenshot hosts and the
 * https update host), none of which can be reached here. It listens on loopback and the app
 * reaches it as the JVM's HTTP and HTTPS proxy (useAsProxy sets http.proxyHost/http.proxyPort and
 * https.proxyHost/https.proxyPort), so the app's URLs stay as they are. GET http://HOST/PATH
 * serves the file ROOT/HOST/PATH (200 with Content-Length, else 404). CONNECT HOST:443 is
 * answered, then the same is served over TLS with the key in the PKCS12 store named by
 * javax.net.ssl.trustStore, which the build makes with keytool for the https host.
 */
package webhosts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WebHostServer {

    private final File root;
    private final ServerSocket serverSocket;
    private final SSLContext sslContext;

    public WebHostServer(File root) throws Exception {
        this.root = root;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "web hosts");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", serverSocket.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(serverSocket.getLocalPort()));
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] request = readRequestLine(plain.getInputStream());
            if ("CONNECT".equals(request[0])) {
                String host = request[1].substring(0, request[1].lastIndexOf(':'));
                plain.getOutputStream().write(ascii("HTTP/1.1 200 Connection established\r\n\r\n"));
                try (SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, host, 443, true)) {
                    tls.setUseClientMode(false);
                    request = readRequestLine(tls.getInputStream());
                    respond(tls.getOutputStream(), host, new URI(request[1]).getPath());
                }
            } else {
                URI uri = new URI(request[1]);
                respond(plain.getOutputStream(), uri.getHost(), uri.getPath());
            }
        } catch (Exception e) {
        }
    }

    /** Reads the request's head byte by byte, so nothing after it is taken, and splits its first line. */
    private static String[] readRequestLine(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
    }

    private void respond(OutputStream out, String host, String path) throws IOException {
        File file = new File(new File(root, host), path);
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(ascii("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n"));
            out.write(body);
        } else {
            out.write(ascii("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
        }
        out.flush();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
