/*
 * STAND-IN for the staging hosts, which cannot be had here: the PRISM ID account service
 * (https://accounts.example/prismid/...), the game-session exchange
 * (https://staging-download.example/mmo/session) and the download channel
 * (https://staging-download.example/client/ and /launcher/). It is not the real service: accounts
 * and sessions live in memory, seeded from stubs/accounts.txt, and it only answers what the
 * launcher asks. Run from the repository: java stubs/StagingServer.java CHANNEL_FOLDER
 * It listens with HTTPS on 127.0.0.1:443; its certificate and the launcher's trust store are made
 * by keytool under target/staging-tls/ at the first start. Point the launcher at it with
 * stubs/hosts (see README).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StagingServer {
  static final Path TLS = Path.of("target/staging-tls");
  static final String PASSWORD = "changeit", COOKIE = "PRISMSESSID";
  static final SecureRandom RANDOM = new SecureRandom();

  record Account(String username, String email, String password, List<String> roles) {}

  static final List<Account> accounts = new ArrayList<>();
  static final Set<String> csrfTokens = ConcurrentHashMap.newKeySet();
  static final Map<String, Account> sessions = new ConcurrentHashMap<>();
  static Path channel;

  public static void main(String[] args) throws Exception {
    if (args.length != 1) throw new IllegalArgumentException("usage: java stubs/StagingServer.java CHANNEL_FOLDER");
    channel = Path.of(args[0]).toAbsolutePath().normalize();
    for (String line : Files.readAllLines(Path.of("stubs/accounts.txt"))) {
      String[] f = line.split("\\s+");
      if (line.isBlank() || line.startsWith("#")) continue;
      accounts.add(new Account(f[0], f[1], f[2], f.length > 3 ? List.of(f[3].split(",")) : List.of()));
    }
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    server.createContext("/client/", StagingServer::file);
    server.createContext("/launcher/", StagingServer::file);
    server.createContext("/prismid/", StagingServer::prismId);
    server.createContext("/mmo/session", StagingServer::session);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("STAGING_SERVER_READY https://127.0.0.1:443 channel=" + channel);
  }

  /** Makes the key pair, certificate and trust store once, with keytool. */
  static SSLContext tls() throws Exception {
    Path keys = TLS.resolve("server.p12"), trust = TLS.resolve("truststore.p12"), cert = TLS.resolve("server.pem");
    if (!Files.exists(trust)) {
      Files.createDirectories(TLS);
      Files.deleteIfExists(keys);
      keytool("-genkeypair", "-alias", "staging", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
          "-dname", "CN=staging-download.example",
          "-ext", "SAN=dns:accounts.example,dns:www.accounts.example,dns:staging-download.example",
          "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
      keytool("-exportcert", "-rfc", "-alias", "staging", "-file", cert.toString(),
          "-keystore", keys.toString(), "-storepass", PASSWORD);
      keytool("-importcert", "-noprompt", "-alias", "staging", "-file", cert.toString(),
          "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys.toFile())) {
      store.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(store, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) throw new IOException("keytool failed: " + out);
  }

  static void file(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Path file = channel.resolve(path.substring(1)).normalize();
    log(exchange, "");
    if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(channel) || !Files.isRegularFile(file)) {
      send(exchange, 404, "text/plain", "not found");
      return;
    }
    exchange.sendResponseHeaders(200, Files.size(file));
    try (var out = exchange.getResponseBody()) {
      Files.copy(file, out);
    }
  }

  static void prismId(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Account signedIn = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));
    if (exchange.getRequestMethod().equals("GET")) {
      log(exchange, signedIn == null ? "" : signedIn.username());
      if (signedIn != null) {
        send(exchange, 200, "text/html", page("<p>Connecté : " + html(signedIn.username())
            + "</p><a href=\"/prismid/logout.php\">Déconnexion</a>"));
        return;
      }
      String token = token(32);
      csrfTokens.add(token);
      String action = path.endsWith("create.php") ? "api/register.php" : "api/login.php";
      send(exchange, 200, "text/html", page("<form method=\"post\" action=\"" + action + "\">"
          + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + token + "\"></form>"));
      return;
    }
    Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String error;
    Account account = null;
    synchronized (accounts) {
      if (!csrfTokens.remove(form.getOrDefault("csrf_token", ""))) error = "Jeton de sécurité inconnu.";
      else if (path.endsWith("/api/login.php")) {
        String identifier = form.getOrDefault("identifier", "");
        account = accounts.stream().filter(a -> a.username().equalsIgnoreCase(identifier)
            || a.email().equalsIgnoreCase(identifier)).findFirst().orElse(null);
        error = account == null ? "Compte inconnu."
            : account.password().equals(form.get("password")) ? null : "Mot de passe incorrect.";
      } else if (path.endsWith("/api/register.php")) {
        String username = form.getOrDefault("username", ""), email = form.getOrDefault("email", "");
        if (accounts.stream().anyMatch(a -> a.username().equalsIgnoreCase(username))) error = "Pseudo déjà utilisé.";
        else if (accounts.stream().anyMatch(a -> a.email().equalsIgnoreCase(email))) error = "E-mail déjà utilisé.";
        else {
          account = new Account(username, email, form.get("password"), List.of());
          accounts.add(account);
          error = null;
        }
      } else error = "Page inconnue.";
    }
    log(exchange, error == null ? account.username() : error);
    if (error != null) {
      send(exchange, 200, "text/html", page("<p class=\"error\">" + html(error) + "</p>"));
      return;
    }
    String session = token(32);
    sessions.put(session, account);
    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
    exchange.getResponseHeaders().add("Location", "/prismid/");
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  static void session(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher m = Pattern.compile("\"session\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    Account account = m.find() ? sessions.get(cookie(unescape(m.group(1)))) : null;
    log(exchange, account == null ? "401" : account.username());
    if (account == null) {
      send(exchange, 401, "application/json", "{\"error\":\"session\"}");
      return;
    }
    StringBuilder roles = new StringBuilder();
    for (String role : account.roles()) roles.append(roles.length() == 0 ? "" : ",").append(json(role));
    send(exchange, 200, "application/json", "{\"token\":" + json(token(24)) + ",\"name\":" + json(account.username())
        + ",\"realtime\":\"wss://staging-download.example/realtime\",\"roles\":[" + roles + "]}");
  }

  /** The value of the session cookie in a Cookie header, or "". */
  static String cookie(String header) {
    if (header != null)
      for (String part : header.split(";")) {
        String[] pair = part.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals(COOKIE)) return pair[1];
      }
    return "";
  }

  /** Undoes JSON string escapes; Gson writes "=" as \u003d. */
  static String unescape(String text) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c != '\\') out.append(c);
      else if (text.charAt(++i) == 'u') {
        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
        i += 4;
      } else out.append(text.charAt(i));
    }
    return out.toString();
  }

  static Map<String, String> form(String body) {
    Map<String, String> out = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2)
        out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return out;
  }

  static String token(int bytes) {
    byte[] raw = new byte[bytes];
    RANDOM.nextBytes(raw);
    return java.util.HexFormat.of().formatHex(raw);
  }

  static String page(String body) {
    return "<!doctype html><html><head><meta charset=\"utf-8\"><title>PRISM ID</title></head><body>" + body + "</body></html>";
  }

  static String html(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String json(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (var out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  static void log(HttpExchange exchange, String note) {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (note.isEmpty() ? "" : " " + note));
  }
}
