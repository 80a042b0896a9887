/*
 * Test helpers for the update and launcher tests. They write payload folders, publish them with
 * Publish.main and the private key in stubs/, re-sign edited manifests, and install a launcher
 * release through Patcher. They also start stubs/StagingServer.java in a child JVM and run the
 * launcher either in a child JVM or in-process with its standard output captured.
 */
package com.rallato;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallato.update.Patcher;
import com.rallato.update.Publish;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.function.Consumer;

/** Test helper: payloads and channels published with the staging key from stubs/. */
public final class Staging {
  /**
   * Resolved against the working directory when the class loads, so the absolute path stays valid
   * when passed to Publish.main.
   */
  public static final Path KEY = Path.of("stubs/staging-release-private.der").toAbsolutePath();

  private Staging() {}

  /** Writes each "path=content" pair under dir and returns dir. */
  public static Path payload(Path dir, String... files) throws Exception {
    for (String file : files) {
      // The split is at the first '=', so content may contain '='. For example, "app/a.txt=x=1"
      // writes "x=1". An argument without '=' makes substring throw.
      int eq = file.indexOf('=');
      Path target = dir.resolve(file.substring(0, eq));
      Files.createDirectories(target.getParent());
      Files.writeString(target, file.substring(eq + 1));
    }
    return dir;
  }

  public static void publish(Path payload, Path channel, String product, String version, long sequence)
      throws Exception {
    // The platform comes from Patcher.platform, so the published manifest passes Patcher.check on
    // this machine.
    Publish.main(new String[] {"publish", payload.toString(), channel.toString(), KEY.toString(), product,
        version, Long.toString(sequence), Patcher.platform()});
  }

  /** Rewrites the channel's current.json with an edited manifest, signed with the staging key. */
  public static void resign(Path channel, Consumer<JsonObject> edit) throws Exception {
    Path current = channel.resolve("current.json");
    JsonObject envelope = JsonParser.parseString(Files.readString(current)).getAsJsonObject();
    // The manifest is decoded from the envelope's Base64 field before being edited.
    JsonObject manifest = JsonParser.parseString(new String(
        Base64.getDecoder().decode(envelope.get("manifest").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject();
    edit.accept(manifest);
    // toString gives compact JSON. The new bytes differ from the published ones, so the re-signed
    // manifest gets a new release id in Patcher.
    byte[] bytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
    Signature s = Signature.getInstance("Ed25519");
    // The key file is read as PKCS#8 DER.
    s.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(KEY))));
    s.update(bytes);
    // Only manifest and signature are replaced. Any other envelope properties stay as they were.
    envelope.addProperty("manifest", Base64.getEncoder().encodeToString(bytes));
    envelope.addProperty("signature", Base64.getEncoder().encodeToString(s.sign()));
    Files.writeString(current, envelope.toString());
  }

  /** Publishes launcher 1.0 into channels/launcher and installs it under root/launcher. */
  public static void launcherRelease(Path work, Path channels, Path root) throws Exception {
    Path channel = channels.resolve("launcher");
    // Publishing happens only when the channel has no current.json, so repeated calls reuse the
    // existing launcher channel.
    if (!Files.exists(channel.resolve("current.json")))
      publish(payload(work.resolve("launcher-payload"), "app/launcher.jar=launcher"), channel, "launcher", "1.0", 1);
    // Patcher verifies with the public key from the classpath resource /release-public.der, not
    // with a key derived from KEY.
    Patcher self = new Patcher(channel.toUri(), Patcher.publicKey(
        Staging.class.getResourceAsStream("/release-public.der").readAllBytes()), root.resolve("launcher"), "launcher");
    self.install(self.remote());
  }

  /** Starts the staging server stand-in on channels and waits until it listens. */
  public static Process server(Path channels) throws Exception {
    // Runs the server's single source file with this JVM's java binary, with stderr merged into
    // stdout.
    Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/StagingServer.java", channels.toString()).redirectErrorStream(true).start();
    var lines = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
    // If output ends before the ready line, waitFor supplies the child's exit code for the error.
    for (String line; (line = lines.readLine()) != null; )
      if (line.startsWith("STAGING_SERVER_READY")) {
        // Keeps reading the child's output after startup so a full pipe never blocks it. The
        // thread is a daemon so it does not keep the test JVM running.
        Thread drain = new Thread(() -> lines.lines().forEach(l -> {}));
        drain.setDaemon(true);
        drain.start();
        return server;
      }
    throw new IllegalStateException("staging server did not start: exit " + server.waitFor());
  }

  /**
   * Runs the launcher in a new JVM and returns its output and "EXIT n". JAVA_TOOL_OPTIONS gives it
   * and every launcher it starts the test preferences, the staging hosts file and trust store.
   */
  public static String spawn(Path prefs, java.util.Map<String, String> env, String... args) throws Exception {
    // The MAIN entry of env chooses the main class and defaults to the launcher. putAll also
    // passes MAIN to the child.
    java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), env.getOrDefault("MAIN", "com.rallato.launcher.Launcher")));
    command.addAll(java.util.List.of(args));
    Path log = Files.createTempFile("launcher", ".log");
    // Output goes to a temporary file instead of a pipe, so the child can never block on it.
    // waitFor has no timeout.
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
    builder.environment().putAll(env);
    builder.environment().put("JAVA_TOOL_OPTIONS", "-Djava.util.prefs.userRoot=" + prefs
        + " -Djdk.net.hosts.file=" + Path.of("stubs/hosts").toAbsolutePath()
        + " -Djavax.net.ssl.trustStore=" + Path.of("target/staging-tls/truststore.p12").toAbsolutePath()
        + " -Djavax.net.ssl.trustStorePassword=changeit");
    int exit = builder.start().waitFor();
    return Files.readString(log) + "EXIT " + exit;
  }

  /** Runs Launcher.main and returns what it printed. */
  public static String launcher(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The stream uses auto-flush and UTF-8, matching the decoding on return.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      com.rallato.launcher.Launcher.main(args);
    } finally {
      // System.out is restored even when main throws.
      System.setOut(old);
    }
    return out.toString(StandardCharsets.UTF_8);
  }
}
