package com.rallato.launcher;

import static com.rallato.Staging.launcher;
import static com.rallato.Staging.publish;
import static com.rallato.Ui.await;
import static com.rallato.Ui.click;
import static com.rallato.Ui.edt;
import static com.rallato.Ui.find;
import static com.rallato.Ui.label;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallato.Staging;
import com.rallato.Ui;
import com.rallato.update.Patcher;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Play, World Builder and self-update through the stand-ins of stubs/ (game, runtime, intro, server). */
class PlayAndSelfUpdateTest {
  /**
   * A POSIX shell script that execs this JVM's java; "$@" passes every argument through unchanged.
   */
  static final String RUNTIME = "#!/bin/sh\nexec " + Path.of(System.getProperty("java.home"), "bin", "java") + " \"$@\"\n";
  /**
   * work is static and shared by all tests for the staged jars and channels; dir is a new
   * directory for each test.
   */
  @TempDir static Path work;
  static Path gameJar, launcherJar;
  static Process server;
  @TempDir Path dir;

  @BeforeAll
  static void stage() throws Exception {
    Path classes = work.resolve("game-classes");
    List<String> sources;
    try (Stream<Path> files = Files.walk(Path.of("stubs/game"))) {
      sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
    }
    // javac options must come before the source files, so -d and its directory go at index 0; run
    // returns 0 on success.
    sources.addAll(0, List.of("-d", classes.toString()));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(String[]::new)));
    gameJar = work.resolve("rallato-game.jar");
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(gameJar));
        Stream<Path> files = Files.walk(classes)) {
      for (Path c : files.filter(Files::isRegularFile).toList()) {
        jar.putNextEntry(new JarEntry(classes.relativize(c).toString()));
        Files.copy(c, jar);
      }
    }
    // The tests' launcher jar runs WindowDriver on this JVM's class path.
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, WindowDriver.class.getName());
    // Class-Path entries must be space-separated URLs, so each element of this JVM's class path is
    // turned into a file URI.
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
        .map(p -> Path.of(p).toUri().toString()).collect(Collectors.joining(" ")));
    launcherJar = work.resolve("launcher.jar");
    // The jar holds only the manifest; the empty try body just creates and closes it.
    try (OutputStream out = new JarOutputStream(Files.newOutputStream(launcherJar), manifest)) {}
    Path channels = work.resolve("channels");
    publish(client(work.resolve("client"), RUNTIME), channels.resolve("client"), "client", "1.0", 1);
    publish(launcherPayload(work.resolve("launcher"), RUNTIME, "1.0"), channels.resolve("launcher"), "launcher", "1.0", 1);
    server = Staging.server(channels);
  }

  @AfterAll
  static void stop() throws Exception {
    server.destroy();
    server.waitFor();
  }

  @AfterEach
  void close() throws Exception {
    Ui.closeAll();
    stopStarted();
  }

  /** Stops the launchers listed in dir/started and dir/report. */
  private void stopStarted() throws Exception {
    for (String file : new String[] {"started", "report"})
      if (Files.exists(dir.resolve(file)))
        for (String line : Files.readAllLines(dir.resolve(file))) {
          String[] words = line.split(" ");
          // Lines in started are "pid arguments", so the pid is the first word; lines in report
          // end with the pid, so it is the last word. Each process is killed and awaited so it is
          // gone before the next test; ifPresent skips pids that have already exited.
          ProcessHandle.of(Long.parseLong(file.equals("started") ? words[0] : words[words.length - 1]))
              .ifPresent(p -> { p.destroyForcibly(); p.onExit().join(); });
        }
  }

  static Path client(Path payload, String runtime) throws Exception {
    Files.createDirectories(payload.resolve("app"));
    Files.createDirectories(payload.resolve("assets"));
    Files.copy(gameJar, payload.resolve("app/rallato-game.jar"));
    Files.copy(Path.of("stubs/thytan-games-intro.zip"), payload.resolve("assets/thytan-games-intro.zip"));
    return runtime(payload, runtime);
  }

  static Path launcherPayload(Path payload, String runtime, String version) throws Exception {
    Staging.payload(payload, "app/version.txt=" + version);
    Files.copy(launcherJar, payload.resolve("app/launcher.jar"));
    return runtime(payload, runtime);
  }

  static Path runtime(Path payload, String script) throws Exception {
    Staging.payload(payload, "runtime/bin/java=" + script);
    // The script must be executable to run as the runtime's java.
    payload.resolve("runtime/bin/java").toFile().setExecutable(true);
    return payload;
  }

  /** A runtime that writes "pid arguments" to dir/started before it starts java. */
  private String recording() {
    // Appends "$$ $*" (the shell's pid and its arguments) to dir/started, then reuses RUNTIME's
    // exec line. Because exec keeps the pid, java runs under the recorded pid and stopStarted can
    // kill it.
    return "#!/bin/sh\necho \"$$ $*\" >> " + dir.resolve("started") + "\n" + RUNTIME.substring(RUNTIME.indexOf("exec"));
  }

  private String[] mode(Path channel, String... flags) {
    // Flags come first, followed by the per-test root and the client channel URI.
    return Stream.concat(Stream.of(flags), Stream.of("--root", dir.resolve("root").toString(), "--channel",
        channel.resolve("client").toUri().toString())).toArray(String[]::new);
  }

  private Path userdata(String file) {
    return dir.resolve("root/userdata").resolve(file);
  }

  @Test
  void playFromTheCommandLine() throws Exception {
    Path channel = dir.resolve("channel");
    publish(client(dir.resolve("v1"), RUNTIME), channel.resolve("client"), "client", "1.0", 1);
    Staging.launcherRelease(dir, channel, dir.resolve("root"));
    launcher(mode(channel, "--install"));
    launcher(mode(channel, "--play", "--smoke"));
    // Signed out, the client sees an empty player, no token and no realtime; the userdata path is
    // compared without a trailing slash.
    assertTrue(Files.readString(userdata("client.log")).contains("CLIENT player= token=false realtime=false userdata="
        + userdata("").toString().replaceAll("/$", "") + " smoke=true"));

    List<String> shown = new java.util.ArrayList<>();
    // Records the name of every window shown during a real play run. The intro splash must appear,
    // and no update-return or client-ready file may remain afterwards.
    Ui.whileShown(w -> shown.add(w.getName()), () -> launcher(mode(channel, "--play")));
    assertTrue(shown.contains("thytan-games-splash"), "intro shown: " + shown);
    assertTrue(Files.readString(userdata("client.log")).contains("smoke=false"));
    try (Stream<Path> files = Files.list(userdata(""))) {
      assertTrue(files.noneMatch(p -> p.getFileName().toString().matches("(update-return|client-ready)-.*")));
    }

    // The 2.0 runtime touches the file named by RALLATO_UPDATE_RETURN and exits 42; the 3.0
    // runtime below exits 3.
    publish(client(dir.resolve("v2"), "#!/bin/sh\ntouch \"$RALLATO_UPDATE_RETURN\"\nexit 42\n"), channel.resolve("client"), "client", "2.0", 2);
    launcher(mode(channel, "--install"));
    publish(client(dir.resolve("v3"), "#!/bin/sh\nexit 3\n"), channel.resolve("client"), "client", "3.0", 3);
    // Playing 2.0 ends with code 42 and the return file. The launcher then installs 3.0, which the
    // plan confirms with zero files and bytes left and version 3.0.
    launcher(mode(channel, "--play", "--smoke"));
    assertTrue(launcher(mode(channel, "--plan")).contains("PLAN files=0 bytes=0 version=3.0"), "reinstalled after 42");
    // Any other nonzero exit, here 3, fails play with an IOException that names the code.
    var failure = assertThrows(java.io.IOException.class, () -> launcher(mode(channel, "--play", "--smoke")));
    assertEquals("Le client a quitté avec le code 3", failure.getMessage());
  }

  @Test
  void builderSignedOutOpensTheViewerWorkspace() throws Exception {
    launcher(mode(work.resolve("channels"), "--install"));
    // Signed out, the builder gets the viewer workspace with empty permissions and publish values.
    launcher(mode(work.resolve("channels"), "--builder"));
    String log = Files.readString(userdata("builder.log"));
    assertTrue(log.contains("BUILDER workspace=" + userdata("world-builder-viewer") + " permissions= publish=\n"), log);
  }

  /** Opens the window on the staging channel once the game is installed, and signs in. */
  private void openSignedIn(String account, String password) throws Exception {
    Staging.launcherRelease(dir, work.resolve("channels"), dir.resolve("root"));
    // Unlike mode(), no --channel is passed.
    Launcher.main(new String[] {"--managed", "--root", dir.resolve("root").toString()});
    label("Version installée : 1.0");
    Ui.signIn(account, password);
    label("Bienvenue, " + account);
  }

  @Test
  void worldsmithPlaysAndBuildsWithFreshGrants() throws Exception {
    openSignedIn("worldsmith", "forge-resonance");
    click("JOUER");
    await("client", () -> Files.exists(userdata("client.log")) && Files.readString(userdata("client.log")).contains("broker"));
    // Matches a two-entry roles array of worldbuilder.open and worldbuilder.use, in either order.
    String roles = "roles=\\[\"worldbuilder\\.(open|use)\",\"worldbuilder\\.(open|use)\"]";
    assertTrue(Files.readString(userdata("client.log")).contains("CLIENT player=worldsmith token=true realtime=true"));
    assertTrue(Files.readString(userdata("client.log")).matches("(?s).*CLIENT broker status=200 " + roles + ".*"));
    click("World Builder");
    await("builder", () -> Files.exists(userdata("builder.log")) && Files.readString(userdata("builder.log")).contains("broker"));
    String log = Files.readString(userdata("builder.log"));
    assertTrue(log.contains("BUILDER workspace=" + userdata("world-builder") + " permissions="), log);
    assertTrue(log.matches("(?s).*permissions=\\S*worldbuilder\\.use\\S* publish=https://staging-download\\.example/mmo/world/publish\n.*"), log);
    assertTrue(log.matches("(?s).*BUILDER broker status=200 " + roles + ".*"), log);
  }

  @Test
  void accountWithoutBuilderRoleIsRefused() throws Exception {
    openSignedIn("aria", "aria-resonance");
    // The button is hidden for this account, but doClick still fires on a hidden button. This lets
    // the test check the refusal message, the logged code and phase, and that the builder never
    // started.
    assertFalse(edt(() -> find(JButton.class, b -> "World Builder".equals(b.getText())).isVisible()));
    edt(() -> {
      find(JButton.class, b -> "World Builder".equals(b.getText())).doClick();
      return null;
    });
    label("Vérification refusée");
    assertTrue(Files.readString(userdata("launcher.log")).contains("code=SECURITY_REFUSED phase=builder_session"));
    assertFalse(Files.exists(userdata("builder.log")));
  }

  @Test
  void plainStartInstallsTheLauncherAndRollsBackOneThatNeverStarts() throws Exception {
    Path channel = dir.resolve("channel"), prefs = dir.resolve("prefs");
    publish(client(dir.resolve("client"), RUNTIME), channel.resolve("client"), "client", "1.0", 1);
    publish(launcherPayload(dir.resolve("l1"), recording(), "1.0"), channel.resolve("launcher"), "launcher", "1.0", 1);
    // A plain start, without --managed, installs launcher 1.0 and starts it through the recording
    // runtime with --managed --root; root/launcher/current records which release runs.
    assertTrue(Staging.spawn(prefs, Map.of(), mode(channel)).endsWith("EXIT 0"));
    Path current = dir.resolve("root/launcher/current");
    String first = Files.readString(current);
    assertTrue(Files.readString(dir.resolve("started")).contains("--managed --root " + dir.resolve("root")));
    // A running launcher would update itself to the next release: stop it first.
    stopStarted();

    // The 2.0 runtime sleeps for 600 seconds instead of starting java, so this launcher never
    // comes up. Its manifest id is taken from the history file named "2-<id>.json".
    publish(launcherPayload(dir.resolve("l2"), "#!/bin/sh\nexec sleep 600\n", "2.0"), channel.resolve("launcher"), "launcher", "2.0", 2);
    String failedId;
    try (Stream<Path> history = Files.list(channel.resolve("launcher/history"))) {
      failedId = history.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("2-")).findFirst().orElseThrow().replaceAll("^2-|\\.json$", "");
    }
    // The start fails with EXIT 1 and records the failed id, restores the previous current, and
    // starts launcher 1.0 again, which adds the second line to started.
    assertTrue(Staging.spawn(prefs, Map.of(), mode(channel)).endsWith("EXIT 1"));
    assertEquals(failedId, Files.readString(userdata("launcher-failed-manifest")));
    assertEquals(first, Files.readString(current), "previous launcher restored");
    await("previous launcher started again", () -> Files.readAllLines(dir.resolve("started")).size() == 2);
    stopStarted();
    // A third start succeeds and keeps 1.0, because the failed id is on record.
    assertTrue(Staging.spawn(prefs, Map.of(), mode(channel)).endsWith("EXIT 0"));
    assertEquals(first, Files.readString(current), "the failed release is not offered again");

    Path fresh = dir.resolve("fresh");
    // A new root has no previous launcher to fall back on, so the start fails and no current file
    // is written.
    assertTrue(Staging.spawn(prefs, Map.of(), "--root", fresh.toString(), "--channel", channel.resolve("client").toUri().toString()).endsWith("EXIT 1"));
    assertFalse(Files.exists(fresh.resolve("launcher/current")));
  }

  @Test
  void windowRestartsIntoANewerLauncherAndComesBackSignedIn() throws Exception {
    Path root = dir.resolve("root"), channels = work.resolve("channels");
    Staging.launcherRelease(dir, channels, root);
    Files.writeString(dir.resolve("sign-in"), "aria aria-resonance");
    // MAIN selects WindowDriver; the sign-in file gives the account to use, and each launcher that
    // signs in appends a line to the report file.
    Map<String, String> env = Map.of("MAIN", WindowDriver.class.getName(), "RALLATO_TEST_SIGN_IN", dir.resolve("sign-in").toString(),
        "RALLATO_TEST_REPORT", dir.resolve("report").toString());
    // spawn blocks until the first launcher exits, so it runs asynchronously while the test
    // publishes 2.0.
    CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
      try {
        return Staging.spawn(dir.resolve("prefs"), env, "--managed", "--root", root.toString());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    await("signed in", () -> Files.exists(dir.resolve("report")));
    publish(launcherPayload(dir.resolve("l2"), recording(), "2.0"), channels.resolve("launcher"), "launcher", "2.0", 2);
    // The first launcher must exit with 0 to hand over to the update.
    assertTrue(first.get().endsWith("EXIT 0"), "the first launcher exits for the update");
    // The second report line comes from the restarted 2.0 launcher, which signed in again as aria.
    await("restarted", () -> Files.readAllLines(dir.resolve("report")).size() == 2);
    assertTrue(Files.readAllLines(dir.resolve("report")).get(1).startsWith("Bienvenue, aria "));
    assertTrue(Files.readString(dir.resolve("started")).contains("--managed --root " + root));
    // The running release matches the channel's current manifest, and no failed-manifest file
    // exists, so nothing was rolled back.
    assertEquals(Files.readString(channels.resolve("launcher/current.json")), Files.readString(root.resolve("launcher/current")), "2.0 runs");
    assertFalse(Files.exists(root.resolve("userdata/launcher-failed-manifest")), "no rollback");
  }
}
