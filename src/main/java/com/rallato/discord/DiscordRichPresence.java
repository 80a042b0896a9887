/*
 * Publishes a game's status to a locally running Discord client over its local IPC pipe or Unix
 * socket. Callers pick an activity through launcher, selectingServer or online. set stores it as
 * the desired activity under the object's monitor, bumps a revision counter and wakes a daemon
 * worker thread. The worker connects, sends a handshake and requires READY, then sends a
 * SET_ACTIVITY frame whenever the revision differs from the last one sent, checking each reply. On
 * failure it logs a deduplicated notice, sleeps five seconds and reconnects, until close sets the
 * flag, wakes and interrupts the worker and closes the live connection.
 */
package com.rallato.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class DiscordRichPresence implements AutoCloseable {

    private static final int HANDSHAKE = 0;
    private static final int FRAME = 1;
    private static final int CLOSE = 2;
    /**
     * Upper bound on a reply body, 1,048,576 bytes; read rejects a larger header length before
     * allocating the body buffer.
     */
    private static final int MAX_FRAME = 1 << 20;
    /**
     * Seconds since the epoch, taken once at class load, so every activity frame carries the same
     * start timestamp across updates and reconnects.
     */
    private static final long STARTED = System.currentTimeMillis() / 1000L;

    private final String applicationId;
    private final Connector connector;
    private final Consumer<String> logger;

    /**
     * Lets the worker run against either a pipe or a socket, or a connector supplied through the
     * package-private constructors; output and input are fetched again for every frame written or
     * read.
     */
    interface Connection extends Closeable {

        InputStream input() throws IOException;

        OutputStream output() throws IOException;
    }

    interface Connector {

        Connection open() throws IOException;
    }

    private record Activity(String details, String state) {}

    private final AtomicBoolean closed = new AtomicBoolean();
    private final Thread worker;
    /**
     * Volatile because close runs on another thread and closes this connection to unblock a read
     * the worker may be waiting in.
     */
    private volatile Connection active;
    /**
     * desired and revision are only touched under the object's monitor; the counter lets a forced
     * call resend an activity equal to the current one.
     */
    private Activity desired;
    private long revision;
    /**
     * Holds the last logged message so the same failure, repeated every five seconds while Discord
     * is absent, is logged once.
     */
    private String lastNotice = "";

    public static DiscordRichPresence create() {
        return create(message -> {});
    }

    /**
     * The id comes from the system property, then the environment variable, then the classpath
     * properties file, stopping at the first nonblank value; an unreadable file leaves it empty,
     * which yields an instance with no worker.
     */
    public static DiscordRichPresence create(Consumer<String> logger) {
        String id = System.getProperty("rallato.discord.applicationId", "").trim();
        if (id.isEmpty()) {
            id = System.getenv().getOrDefault("RALLATO_DISCORD_APPLICATION_ID", "").trim();
        }
        if (id.isEmpty()) {
            try (InputStream in = DiscordRichPresence.class.getResourceAsStream("/discord.properties")) {
                if (in != null) {
                    var p = new Properties();
                    p.load(in);
                    id = p.getProperty("applicationId", "").trim();
                }
            } catch (IOException ignored) {}
        }
        return new DiscordRichPresence(id, DiscordRichPresence::connect, logger);
    }

    public static DiscordRichPresence disabled() {
        // An empty id fails the digit pattern, so no worker starts and this connector is never
        // called.
        return new DiscordRichPresence("", () -> null, message -> {});
    }

    DiscordRichPresence(String applicationId, Connector connector) {
        this(applicationId, connector, message -> {});
    }

    DiscordRichPresence(String applicationId, Connector connector, Consumer<String> logger) {
        this.applicationId = applicationId;
        this.connector = connector;
        this.logger = logger == null ? message -> {} : logger;
        // Only 15 to 24 ASCII digits start the worker; any other id gives an instance on which set
        // returns at once.
        if (applicationId.matches("[0-9]{15,24}")) {
            worker = new Thread(this::run, "discord-rich-presence");
            worker.setDaemon(true);
            worker.start();
        } else {
            worker = null;
        }
    }

    public boolean enabled() {
        return worker != null;
    }

    /**
     * Forced, so calling this again bumps the revision and republishes the same activity.
     */
    public void launcher() {
        set(new Activity("Dans le launcher", "Prépare son aventure"), true);
    }

    public void selectingServer(String server) {
        set(new Activity("Choisit un serveur", text(server, 64, "Avalan")), false);
    }

    public void online(String character, String zone, String server) {
        set(
                new Activity(
                        "En ligne · " + text(character, 48, "Voyageur"),
                        text(zone, 72, "Avalan") + " (" + text(server, 48, "Avalan") + ")"),
                false);
    }

    /**
     * Fields are sanitized here so the equality check compares exactly what would be sent;
     * notifyAll wakes the worker blocked in run.
     */
    private synchronized void set(Activity next, boolean force) {
        if (worker == null || closed.get()) return;
        next = new Activity(text(next.details, 96, "RALLATO Resonance"), text(next.state, 96, "Avalan"));
        if (!force && next.equals(desired)) return;
        desired = next;
        revision++;
        notifyAll();
    }

    private void run() {
        while (!closed.get()) {
            // Try-with-resources closes each connection on every exit, so each pass of the outer
            // loop starts from a fresh connection.
            try (Connection connection = connector.open()) {
                active = connection;
                write(connection.output(), HANDSHAKE, handshake(applicationId));
                // A reply other than READY throws, sending control to the catch below and into the
                // retry delay.
                response(read(connection.input()), "READY");
                notice("connecté à Discord");
                // Revisions start at 1 after the first set, so -1 makes the current activity go
                // out right after every reconnect.
                long sent = -1;
                while (!closed.get()) {
                    Activity activity;
                    long current;
                    synchronized (this) {
                        while (!closed.get() && (desired == null || revision == sent)) wait(30_000L);
                        activity = desired;
                        current = revision;
                    }
                    if (closed.get()) break;
                    if (activity == null) continue;
                    write(connection.output(), FRAME, activity(activity));
                    response(read(connection.input()), "SET_ACTIVITY");
                    // Recorded only after the reply confirms, so if writing or confirming fails
                    // the same activity is sent again after reconnecting.
                    sent = current;
                    notice("activité publiée : " + activity.details + " — " + activity.state);
                }
                try {
                    // A best-effort close frame; its failure is ignored because the connection
                    // closes right after.
                    write(connection.output(), CLOSE, "{}");
                } catch (IOException ignored) {}
            } catch (Exception unavailable) {
                if (!closed.get()) notice("connexion impossible : " + reason(unavailable));
                if (!closed.get()) {
                    try {
                        Thread.sleep(5_000L);
                    } catch (InterruptedException interrupted) {
                        // An interrupt during the retry delay ends the worker for good, restoring
                        // the flag.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            } finally {
                // Cleared so close never tries to close a connection the worker has already
                // finished with.
                active = null;
            }
        }
    }

    static String handshake(String id) {
        var body = new JsonObject();
        body.addProperty("v", 1);
        body.addProperty("client_id", id);
        return body.toString();
    }

    /**
     * An ERROR event always throws, with code and message trimmed; after that READY is checked on
     * evt and SET_ACTIVITY on cmd. A reply that is not a JSON object throws as unreadable.
     */
    static void response(String raw, String expected) throws IOException {
        JsonObject value;
        try {
            value = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception invalid) {
            throw new IOException("réponse Discord illisible", invalid);
        }
        var event = value.has("evt") && !value.get("evt").isJsonNull() ? value.get("evt").getAsString() : "";
        if ("ERROR".equals(event)) {
            JsonObject data = value.has("data") && value.get("data").isJsonObject()
                    ? value.getAsJsonObject("data") : new JsonObject();
            String code = data.has("code") ? data.get("code").getAsString() : "inconnu";
            String message = data.has("message") ? data.get("message").getAsString() : "commande refusée";
            throw new IOException("Discord refuse la commande [" + text(code, 24, "inconnu") + "] "
                    + text(message, 120, "commande refusée"));
        }
        if ("READY".equals(expected) && !"READY".equals(event)) {
            throw new IOException("Discord n'a pas confirmé la connexion");
        }
        String command = value.has("cmd") && !value.get("cmd").isJsonNull() ? value.get("cmd").getAsString() : "";
        if ("SET_ACTIVITY".equals(expected) && !"SET_ACTIVITY".equals(command)) {
            throw new IOException("Discord n'a pas confirmé l'activité");
        }
    }

    /**
     * Applies the same trimming and fallbacks as set before building the command.
     */
    static String activity(String details, String state) {
        return activity(new Activity(
                text(details, 96, "RALLATO Resonance"), text(state, 96, "Avalan")));
    }

    /**
     * Each frame gets a fresh random nonce and this process's pid.
     */
    private static String activity(Activity value) {
        var timestamps = new JsonObject();
        timestamps.addProperty("start", STARTED);
        var activity = new JsonObject();
        activity.addProperty("details", value.details);
        activity.addProperty("state", value.state);
        activity.add("timestamps", timestamps);
        activity.addProperty("instance", false);
        var args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        var command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        command.addProperty("nonce", UUID.randomUUID().toString());
        return command.toString();
    }

    /**
     * Control characters become spaces, the result is trimmed and runs of spaces collapse; empty
     * input gives the fallback. Longer text is cut to exactly limit characters: limit 5 and
     * "abcdefg" give "abcd…".
     */
    private static String text(String value, int limit, String fallback) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim().replaceAll(" +", " ");
        if (clean.isEmpty()) clean = fallback;
        return clean.length() <= limit ? clean : clean.substring(0, limit - 1) + "…";
    }

    /**
     * Shares the monitor with set; logger exceptions are swallowed so a faulty logger cannot stop
     * the worker.
     */
    private synchronized void notice(String message) {
        if (message.equals(lastNotice)) return;
        lastNotice = message;
        try {
            logger.accept("Discord Rich Presence · " + message);
        } catch (RuntimeException ignored) {}
    }

    /**
     * connect attaches each per-path error as suppressed, so the first of them is reported instead
     * of the generic wrapper message.
     */
    private static String reason(Exception failure) {
        Throwable useful = failure;
        if (failure.getSuppressed().length > 0) useful = failure.getSuppressed()[0];
        String message = useful.getMessage();
        return useful.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : " · " + text(message, 140, "erreur locale"));
    }

    /**
     * Frame layout is opcode then body length, both 4-byte little-endian, then the UTF-8 body:
     * opcode 1 with "{}" gives 01 00 00 00 02 00 00 00 then the two body bytes.
     */
    static byte[] packet(int opcode, String json) {
        var body = json.getBytes(StandardCharsets.UTF_8);
        var frame = new byte[8 + body.length];
        little(frame, 0, opcode);
        little(frame, 4, body.length);
        System.arraycopy(body, 0, frame, 8, body.length);
        return frame;
    }

    private static void write(OutputStream output, int opcode, String json) throws IOException {
        output.write(packet(opcode, json));
        output.flush();
    }

    /**
     * readNBytes blocks until the count is met or the stream ends, so a short result means the
     * peer closed.
     */
    private static String read(InputStream input) throws IOException {
        byte[] header = input.readNBytes(8);
        if (header.length != 8) throw new EOFException("Discord IPC fermé");
        int length = value(header, 4);
        // A length with the top bit set decodes as negative and is rejected with the oversized
        // ones.
        if (length < 0 || length > MAX_FRAME) throw new IOException("Réponse Discord IPC invalide");
        byte[] body = input.readNBytes(length);
        if (body.length != length) throw new EOFException("Réponse Discord IPC incomplète");
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void little(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) target[offset + i] = (byte) (value >>> (8 * i));
    }

    /**
     * Masking with 255 stops sign extension of bytes 0x80 and above from overwriting the higher
     * bits.
     */
    private static int value(byte[] source, int offset) {
        return (source[offset] & 255)
                | ((source[offset + 1] & 255) << 8)
                | ((source[offset + 2] & 255) << 16)
                | ((source[offset + 3] & 255) << 24);
    }

    /**
     * Windows tries named pipes 0 to 9; elsewhere, each directory from the listed variables plus
     * /tmp, deduplicated in insertion order, is tried with sockets 0 to 9. The first success wins;
     * otherwise all failures ride along as suppressed.
     */
    private static Connection connect() throws IOException {
        List<IOException> failures = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            for (int i = 0; i < 10; i++) {
                try {
                    return file(new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw"));
                } catch (IOException failure) {
                    failures.add(failure);
                }
            }
        } else {
            var bases = new LinkedHashSet<Path>();
            for (String name : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
                String value = System.getenv(name);
                if (value != null && !value.isBlank()) bases.add(Path.of(value));
            }
            bases.add(Path.of("/tmp"));
            for (var base : bases) {
                for (int i = 0; i < 10; i++) {
                    try {
                        return unix(base.resolve("discord-ipc-" + i));
                    } catch (IOException failure) {
                        failures.add(failure);
                    }
                }
            }
        }
        IOException failure = new IOException("Discord local indisponible");
        for (IOException cause : failures) failure.addSuppressed(cause);
        throw failure;
    }

    /**
     * Streams share the file's descriptor and are never closed themselves; closing the
     * RandomAccessFile releases it.
     */
    private static Connection file(RandomAccessFile file) {
        return new Connection() {

            @Override
            public InputStream input() throws IOException {
                return new FileInputStream(file.getFD());
            }

            @Override
            public OutputStream output() throws IOException {
                return new FileOutputStream(file.getFD());
            }

            @Override
            public void close() throws IOException {
                file.close();
            }
        };
    }

    /**
     * The channel is closed when connect fails, so each failed candidate path releases its socket.
     */
    private static Connection unix(Path path) throws IOException {
        var channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
            return socket(channel);
        } catch (IOException failure) {
            channel.close();
            throw failure;
        }
    }

    private static Connection socket(SocketChannel channel) {
        return new Connection() {

            @Override
            public InputStream input() {
                return Channels.newInputStream(channel);
            }

            @Override
            public OutputStream output() {
                return Channels.newOutputStream(channel);
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    @Override
    public synchronized void close() {
        if (!closed.compareAndSet(false, true)) return;
        notifyAll();
        Connection connection = active;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {}
        }
        if (worker != null) worker.interrupt();
    }
}
