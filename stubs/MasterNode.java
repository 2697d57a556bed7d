// Stand-in for the master node that the nodes report to; the real one is not part of this project.
// Answers NodeTalkie's line commands from what it is sent and given at start, kept in memory.
// Start: java stubs/MasterNode.java PORT [/BLT=LIST] [/BWO=LIST] [/RZF=LIST] [user=NAME:PASSWORD ...]
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MasterNode {

    static final Map<String, String> lists = new HashMap<>();
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> usersByHash = new HashMap<>();
    static final Map<String, String> errors = new HashMap<>();
    static final Map<String, Long> quotas = new HashMap<>();
    static final Map<String, Long> traffic = new HashMap<>();
    static final Set<String> relays = new LinkedHashSet<>();
    static String counts = "";

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[0].equals("user")) {
                String[] up = kv[1].split(":", 2);
                passwords.put(up[0], up[1]);
            } else {
                lists.put(kv[0], kv[1]);
            }
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("MasterNode listening on 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                String reply = answer(line);
                if (reply != null) {
                    out.println(reply);
                }
            }
        } catch (Exception e) {
            System.out.println("MasterNode, " + e);
        }
    }

    // The reply line, or null for the commands whose reply the node does not read.
    static synchronized String answer(String line) {
        String[] p = line.split(" ");
        String cmd = p[0];
        String arg = p.length > 1 ? p[1] : "";
        switch (cmd) {
            case "/PING": return "/OK";
            case "/HELLO": counts = line.substring(cmd.length()).trim(); return "/OK";
            case "/GND": return counts;
            case "/AQ": return String.valueOf(quotas.merge(arg, 1L, Long::sum));
            case "/LT": traffic.merge(arg, Long.parseLong(p[2]), Long::sum); return "/OK";
            case "/QTC": return String.valueOf(traffic.getOrDefault(arg, 0L));
            case "/ARIP": relays.add(arg); return null;
            case "/RLF": return String.join(",", relays);
            case "/AE": errors.put(arg, line.substring(cmd.length() + 1)); return null;
            case "/QE": return errors.getOrDefault(arg, "");
            case "/AL": case "/AS": case "/ACQ": System.out.println(line); return null;
            case "/AU": usersByHash.put(p[2], arg); return "/OK";
            case "/FU": return usersByHash.getOrDefault(arg, "");
            case "/ISS": return usersByHash.containsKey(arg) ? "/TRUE" : "/FALSE";
            case "/RU": return usersByHash.remove(arg) != null ? "/OK" : "/FALSE";
            case "/VU": return p.length > 2 && p[2].equals(passwords.get(arg)) ? "/TRUE" : "/FALSE";
            case "/BLT": case "/BWO": case "/RZF": return lists.getOrDefault(cmd, "");
            default: return "/ERR";
        }
    }
}
