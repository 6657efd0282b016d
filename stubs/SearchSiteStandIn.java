/*
 * STAND-IN for the member-search site that the crawlers call, which can't be reached from here.
 * It is not that site: it answers the two endpoints the crawlers use from the small data file
 * stubs/members.tsv, and nothing else.
 *
 * The crawlers reach it through their own setting -Dproxy=localhost:PORT. Their URLs are https, so
 * the client sends CONNECT <host>:443; this answers 200 and then serves TLS with a self-signed
 * certificate for HOST, made with the JDK's keytool on the first start (stubs/standin.p12, kept out
 * of git). The crawler's JVM trusts it with -Djavax.net.ssl.trustStore=stubs/standin.p12
 * -Djavax.net.ssl.trustStorePassword=standin.
 *
 * Start: java stubs/SearchSiteStandIn.java [port]   (from the project folder; port 8089 by default)
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class SearchSiteStandIn {

    static final String HOST = "www.asco.org";
    static final Path KEYSTORE = Paths.get("stubs/standin.p12");
    static final String PASSWORD = "standin";
    static final Path DATA = Paths.get("stubs/members.tsv");
    static final int PAGE_SIZE = 5;

    static List<Map<String, String>> members = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        loadMembers();
        SSLContext tls = sslContext();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Search-site stand-in for " + HOST + " on localhost:" + port + " with " + members.size() + " members");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, tls)).start();
            }
        }
    }

    /** Reads the data file: a header line names the columns; lines starting with # are comments. */
    static void loadMembers() throws IOException {
        String[] columns = null;
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            String[] values = line.split("\t", -1);
            if (columns == null) {
                columns = values;
                continue;
            }
            Map<String, String> member = new HashMap<>();
            for (int i = 0; i < columns.length; i++) {
                member.put(columns[i], i < values.length ? values[i] : "");
            }
            members.add(member);
        }
    }

    /** Makes the self-signed certificate for HOST with keytool when there is none yet. */
    static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEYSTORE)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed to make " + KEYSTORE);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One request a connection: CONNECT, 200, then TLS and one GET inside the tunnel. */
    static void serve(Socket socket, SSLContext tls) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] connect = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // proxy headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            if (!connect[0].equals("CONNECT")) {
                respond(out, "405 Method Not Allowed", "{\"error\":\"only CONNECT to " + HOST + ":443\"}");
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, HOST, 443, true)) {
                tunnel.setUseClientMode(false);
                InputStream tin = tunnel.getInputStream();
                String[] request = readLine(tin).split(" ");
                while (!readLine(tin).isEmpty()) {
                    // request headers are not needed
                }
                System.out.println(request[0] + " " + request[1]);
                String[] target = request[1].split("\\?", 2);
                Map<String, String> query = parseQuery(target.length > 1 ? target[1] : "");
                OutputStream tout = tunnel.getOutputStream();
                if (request[0].equals("GET") && target[0].equals("/md-fetch/advancedSearch")) {
                    respond(tout, "200 OK", search(query));
                } else if (request[0].equals("GET") && target[0].equals("/md-fetch/profile")) {
                    respond(tout, "200 OK", profile(query.getOrDefault("profileId", "")));
                } else {
                    respond(tout, "404 Not Found", "{\"error\":\"no such endpoint\"}");
                }
            }
        } catch (Exception ex) {
            System.err.println("Request failed: " + ex);
        }
    }

    /**
     * Filters on ZipCode, and on ProfessionalAccount when it is not empty, sorts by last name and
     * returns page Skip (1-based). TotalRows is the match count on every page; a page past the
     * last has no rows.
     */
    static String search(Map<String, String> query) {
        String zip = query.getOrDefault("ZipCode", "");
        String profession = query.getOrDefault("ProfessionalAccount", "");
        int page = Integer.parseInt(query.getOrDefault("Skip", "1"));
        List<Map<String, String>> matches = members.stream()
                .filter(m -> m.get("zip").equals(zip))
                .filter(m -> profession.isEmpty() || m.get("profession").equals(profession))
                .sorted(Comparator.comparing(m -> m.get("last_name")))
                .collect(Collectors.toList());
        int from = Math.max(page - 1, 0) * PAGE_SIZE;
        List<Map<String, String>> rows = from < matches.size()
                ? matches.subList(from, Math.min(from + PAGE_SIZE, matches.size())) : List.of();
        String results = rows.stream()
                .map(m -> "{\"ImisId\":" + str(m.get("imis_id")) + ",\"UGuid\":" + str(m.get("uguid"))
                        + ",\"State\":" + str(m.get("state")) + "}")
                .collect(Collectors.joining(","));
        return "{\"TotalRows\":" + matches.size() + ",\"MemberSearchResults\":[" + results + "]}";
    }

    /** The member's detail, or an error object with a code for an unknown id. */
    static String profile(String uguid) {
        for (Map<String, String> m : members) {
            if (!m.get("uguid").equals(uguid)) {
                continue;
            }
            List<String> educations = new ArrayList<>();
            for (String entry : m.get("educations").split(";")) {
                if (!entry.isEmpty()) {
                    String[] parts = entry.split(":", 2);
                    educations.add("{\"Degree\":" + strOrNull(parts[0]) + ",\"Institution\":" + str(parts[1]) + "}");
                }
            }
            return "{\"error\":{\"code\":null},\"data\":{"
                    + "\"Addresses\":{\"CityA\":" + str(m.get("city")) + ",\"StateA\":" + str(m.get("address_state"))
                    + ",\"EmailA\":" + strOrNull(m.get("email")) + ",\"PhoneA\":" + strOrNull(m.get("phone")) + "},"
                    + "\"Educations\":[" + String.join(",", educations) + "],"
                    + "\"PersonalInfo\":{\"FullName\":" + str(m.get("full_name")) + "}}}";
        }
        return "{\"error\":{\"code\":404,\"message\":\"Profile not found\"},\"data\":null}";
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String strOrNull(String value) {
        return value.isEmpty() ? "null" : str(value);
    }

    static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads one line byte by byte, so nothing past it is taken from the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
