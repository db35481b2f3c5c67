// Stand-in for the app's vendor back end, written for this project; not the real service.
// It answers https://127.0.0.1:<port>/app/<method> (the JSON POSTs of Connectivity and
// ConnectivityBase, coded both ways with the app's own EncImp) from its own users, sessions and
// purchases, and serves the files of its folder by MD5 at /products/DEDIC/<HASH>.
// Its TLS certificate (for 127.0.0.1) is backend.p12 beside this file; the tests' JVM trusts it.
// It answers unpaid: its HTTP API has no way to pay. addUser and recordPurchase are for src/test
// code only (tests and the start harness).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
    public static final String PID = "DEDIC";

    private static class Account {
        String password;
        boolean active;
        /** The product key of a recorded purchase, null while unpaid. */
        String key;
    }

    /** The key and certificate it serves TLS with, and their password. */
    private static final File KEYSTORE = new File("stubs/backend/backend.p12");
    private static final char[] KEYSTORE_PASSWORD = "backend".toCharArray();

    private final HttpsServer server;
    private final File files;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    /** session -> address */
    private final Map<String, String> sessions = new HashMap<>();
    private String appVersion = "1.0.3";
    private int productVersion = 1;

    /**
     * Binds 127.0.0.1:port (0: any free port, see getPort()); files is the folder it serves.
     */
    public BackendServer(int port, File files) throws Exception {
        this.files = files;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The JDK's TLS sets up its named groups once a JVM, from the first provider of EC
        // parameters; under Robolectric that is Conscrypt, which refuses some: set them up without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        tls.createSSLEngine();
        if (conscrypt != null)
            Security.insertProviderAt(conscrypt, 1);
        server.createContext("/", this);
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

    /** What the germandic.domain property takes: 127.0.0.1:port */
    public String getDomain() {
        return "127.0.0.1:" + getPort();
    }

    /** The latest app version query_versions hands out as "dedic". */
    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** For src/test only: the dictionary version query_versions, query_active and getbought hand out. */
    public synchronized void setProductVersion(int version) {
        productVersion = version;
    }

    /** The password signup gave to address (it is also printed), null for an unknown address. */
    public synchronized String getPassword(String address) {
        Account a = accounts.get(address);
        return a == null ? null : a.password;
    }

    /** For src/test only: adds an active user and opens a session for it, as a login would. */
    public synchronized String addUser(String address, String password) {
        Account a = new Account();
        a.password = password;
        a.active = true;
        accounts.put(address, a);
        return newSession(address);
    }

    /** For src/test only: records that address bought DEDIC, with the product key that goes with it. */
    public synchronized void recordPurchase(String address, String key) {
        accounts.get(address).key = key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/app/") && "POST".equals(exchange.getRequestMethod())) {
                String body = EncImp.decryptNet(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                if (body == null)
                    throw new JSONException("not coded as the app codes its requests");
                JSONObject answer = answer(path.substring(5), new JSONObject(body));
                if (answer == null) {
                    send(exchange, 404, null);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    send(exchange, 200, EncImp.encryptNet(answer.toString()).getBytes("UTF-8"));
                }
            } else if (path.startsWith("/products/" + PID + "/")) {
                File file = findByHash(path.substring(path.lastIndexOf('/') + 1));
                if (file == null) {
                    send(exchange, 404, null);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                        copy(in, out);
                    }
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException e) {
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String method, JSONObject request) throws JSONException, IOException {
        if ("signup".equals(method))
            return signup(request.optString("address"));
        if ("login".equals(method))
            return login(request.optString("username"), request.optString("password"));

        String session = request.optString("session_id", null);
        String address = session == null ? null : sessions.get(session);
        Account account = address != null && address.equals(request.optString("username")) ? accounts.get(address) : null;
        JSONObject result = result(account == null ? "invalid" : "ok");
        switch (method) {
            case "check":
                return result;
            case "query_versions":
                result.put("dedic", appVersion);
                if (account != null)
                    result.put("products", new JSONObject().put(PID, productVersion));
                return result;
            case "query_active":
                if (account == null)
                    return result;
                JSONObject products = new JSONObject();
                if (account.key != null) {
                    JSONObject fileItems = new JSONObject();
                    int i = 1;
                    for (File f : listFiles())
                        fileItems.put(String.valueOf(i++), fileItem(f).put("title", f.getName()));
                    products.put(PID, new JSONObject().put("code", account.key).put("version", productVersion)
                            .put("files", fileItems));
                }
                return result.put("products", products);
            case "preparebuy":
                if (account == null || !PID.equals(request.optString("pid")))
                    return result;
                if (account.key != null)
                    return result.put("buy_result", "bought");
                return result.put("buy_result", "ready").put("token", newToken());
            case "getbought":
                if (account == null || account.key == null || !PID.equals(request.optString("pid")))
                    return result;
                JSONArray list = new JSONArray();
                for (File f : listFiles())
                    list.put(fileItem(f));
                return result.put("pid", PID).put("version", productVersion).put("key", account.key)
                        .put("url", "https://" + getDomain() + "/products/" + PID + "/").put("files", list);
            default:
                return null;
        }
    }

    private JSONObject signup(String address) throws JSONException {
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}") && !address.matches("\\+?\\d{4,14}"))
            return result("wrong");
        Account a = accounts.get(address);
        if (a != null && a.active)
            return result("exist");
        String answer = a == null ? "created" : "notactive";
        if (a == null) {
            a = new Account();
            a.password = newToken().substring(0, 8);
            accounts.put(address, a);
        }
        System.out.println("backend: password for " + address + ": " + a.password);
        return result(answer);
    }

    private JSONObject login(String address, String password) throws JSONException {
        Account a = accounts.get(address);
        if (a == null || !a.password.equals(password))
            return result("invalid");
        a.active = true;
        return result("logged").put("session", newSession(address));
    }

    private String newSession(String address) {
        String session = newToken();
        sessions.put(session, address);
        return session;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return String.format("%032x", new BigInteger(1, bytes));
    }

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private JSONObject fileItem(File f) throws JSONException, IOException {
        return new JSONObject().put("filename", f.getName()).put("version", productVersion)
                .put("size", f.length()).put("hash", md5(f));
    }

    private File[] listFiles() {
        File[] list = files.listFiles(File::isFile);
        if (list == null)
            return new File[0];
        Arrays.sort(list);
        return list;
    }

    private File findByHash(String hash) throws IOException {
        for (File f : listFiles())
            if (md5(f).equalsIgnoreCase(hash))
                return f;
        return null;
    }

    /** Upper-case hex MD5, as DownloadProductService and ConnectingFragment compare it. */
    private static String md5(File f) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(buffer)) > 0)
                digest.update(buffer, 0, n);
        }
        return String.format("%032X", new BigInteger(1, digest.digest()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }

    /**
     * java backend.BackendServer <port> <files folder>. EncImp's cipher names the "BC" provider,
     * which Robolectric registers; on its own the server adds BouncyCastle's from the class path.
     */
    public static void main(String[] args) throws Exception {
        if (Security.getProvider("BC") == null)
            Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                    .getConstructor().newInstance());
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("backend: listening on " + server.getDomain() + ", files from " + args[1]);
    }
}
