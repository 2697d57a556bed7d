// Stand-in for the maker's report server, which is not part of this project:
// prints each client report it receives and answers "/OK".
// Start: java stubs/ReportServer.java PORT
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            System.out.println("Report received at " + ex.getRequestURI().getPath());
            for (String kv : (query == null ? "" : query).split("&")) {
                System.out.println("  " + URLDecoder.decode(kv, StandardCharsets.UTF_8));
            }
            byte[] body = "/OK".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("ReportServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
