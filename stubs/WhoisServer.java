/*
 * Stand-in for the whois servers whois.arin.net, whois.ripe.net and whois.apnic.net, which cannot
 * be reached here. It answers on port 43 of the addresses that stubs/hosts gives them, from its own
 * table of address ranges (registry, first address, last address, country code):
 *
 *   java -Djdk.net.hosts.file=stubs/hosts stubs/WhoisServer.java stubs/whois-ranges.txt
 *
 * ARIN answers with a referral line for the RIPE and APNIC ranges, and with a record (a one-token
 * country line and a "Netblock:" line) for its own; RIPE and APNIC answer with "inetnum:" and
 * "country:" lines.
 */
import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class WhoisServer {
    static List<String[]> ranges = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0])))
            if (line.trim().length() != 0 && !line.startsWith("#"))
                ranges.add(line.trim().split("\\s+"));
        for (String registry : new String[] {"ARIN", "RIPE", "APNIC"}) {
            ServerSocket server = new ServerSocket(43, 50, InetAddress.getByName("whois." + registry.toLowerCase() + ".net"));
            new Thread(() -> serve(registry, server)).start();
        }
        System.out.println("WhoisServer listening");
    }

    static void serve(String registry, ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                String query = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                PrintStream out = new PrintStream(socket.getOutputStream());
                out.print(answer(registry, query == null ? "" : query.trim()));
                out.flush();
            } catch (Exception e) {
                System.err.println("WhoisServer " + registry + " " + e);
            }
        }
    }

    static long number(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) return -1;
        long n = 0;
        for (String part : parts) n = n * 256 + Integer.parseInt(part);
        return n;
    }

    /**
     * Any query that is not a dotted IPv4 address gets the no-match answer here, whereas the real
     * registries also look up names, handles and IPv6 addresses.
     */
    static String answer(String registry, String query) {
        long address;
        try {
            address = number(query);
        } catch (NumberFormatException e) {
            address = -1;
        }
        for (String[] range : ranges) {
            if (address < number(range[1]) || address > number(range[2])) continue;
            if (!registry.equals("ARIN"))
                return "inetnum:        " + range[1] + " - " + range[2] + "\ncountry:        " + range[3] + "\n";
            if (range[0].equals("RIPE"))
                return "European Regional Internet Registry/RIPE NCC (NETBLK-RIPE)\n";
            if (range[0].equals("APNIC"))
                return "Asia Pacific Network Information Center (NETBLK-APNIC)\n";
            return "Stand-in Registrant (NET-" + range[1].replace('.', '-') + ")\n1 Loopback Road\nLocalhost, LO 00000\n"
                + range[3] + "\n\n   Netblock: " + range[1] + " - " + range[2] + "\n";
        }
        return "No match found for " + query + ".\n";
    }
}
