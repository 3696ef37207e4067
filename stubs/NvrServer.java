// Stand-in for the NVR server, which can't be had here: it proves its identity as Connector expects.
// `java stubs/NvrServer.java PORT ID` serves 127.0.0.1:PORT and prints the server's JSON.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.Arrays;
import java.util.Base64;

public class NvrServer {
    public final String json;

    public NvrServer(int port, String id) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] x509 = pair.getPublic().getEncoded(); // X.509 form: the raw key is bytes 12 to 44
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        json = "{\"id\":\"" + id + "\",\"name\":\"NVR " + id + "\",\"key\":\"" + b64.encodeToString(Arrays.copyOfRange(x509, 12, 44))
            + "\",\"urls\":[\"http://127.0.0.1:" + http.getAddress().getPort() + "\"]}";
        http.createContext("/api/identity", ex -> {
            byte[] body;
            try {
                Signature s = Signature.getInstance("Ed25519");
                s.initSign(pair.getPrivate());
                s.update(("istiqbol-identity:v1:" + id + ":" + ex.getRequestURI().getQuery().substring(6)).getBytes());
                body = ("{\"server_id\":\"" + id + "\",\"signature\":\"" + b64.encodeToString(s.sign()) + "\"}").getBytes();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new NvrServer(Integer.parseInt(args[0]), args[1]).json);
    }
}
