/*
 * Tests three launcher parts: the intro splash played from a zip of JPEG frames plus a WAV, the
 * editor session broker's HTTP endpoint, and the mapping of failures to short codes with reports
 * that leave out every message. The splash test writes its archive into the temporary folder,
 * watches for the window named "thytan-games-splash" through Ui.whileShown, and samples that
 * window's centre pixel once as it appears and once after playback. The broker test feeds the
 * broker's grant supplier through an AtomicReference that is set again before each request, so one
 * broker answers every case in turn.
 */
package com.rallato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallato.Ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedLauncherPartsTest {
  /**
   * JUnit gives each test method its own fresh folder, so the archives of one test never meet
   * those of another.
   */
  @TempDir Path dir;

  /**
   * Writes one zip entry holding a 32×18 JPEG of a single colour; the entry is left open, and the
   * next putNextEntry or the stream's close finishes it.
   */
  private static void frame(ZipOutputStream zip, String name, Color color) throws IOException {
    BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
    // JPEG is lossy, so the checks below use ranges (above 200, below 60) rather than exact colour
    // values.
    for (int y = 0; y < 18; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, color.getRGB());
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    zip.putNextEntry(new ZipEntry(name));
    zip.write(jpeg.toByteArray());
  }

  /** The centre of what the component draws now. Call on the EDT. */
  private static Color centre(Component c) {
    BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    // print paints the component and its children into the offscreen image, so the pixel can be
    // read without a screen capture.
    c.print(g);
    g.dispose();
    // The middle pixel, for example (320, 180) in a 640×360 pane.
    return new Color(image.getRGB(c.getWidth() / 2, c.getHeight() / 2));
  }

  @Test
  void splashPlaysFramesInNameOrderThenCloses() throws Exception {
    // 96 frames: f00 to f47 are red and f48 to f95 are blue. The %02d zero-padding makes string
    // order match number order (f09 sorts before f10).
    Path archive = dir.resolve("intro.zip");
    // Closing the stream in try-with-resources writes the zip's central directory, which must
    // exist before playArchive opens the file.
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
      // Written last-first: name order, not archive order, must decide.
      for (int i = 95; i >= 0; i--) frame(zip, String.format("f%02d.jpg", i), i < 48 ? Color.RED : Color.BLUE);
      zip.putNextEntry(new ZipEntry("audio.wav"));
      // 800 sample frames of 16-bit mono at 8000 Hz take 800 × 2 = 1600 bytes, which is 0.1 s of
      // silence.
      javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(new byte[1600]),
          new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false), 800), javax.sound.sampled.AudioFileFormat.Type.WAVE, zip);
    }
    // What the splash draws as it appears, then what it drew last once the intro has played.
    List<Component> screen = new ArrayList<>();
    List<Color> first = new ArrayList<>();
    Ui.whileShown(w -> {
      // Other windows reach this callback too, so only the splash window is recorded.
      if (!"thytan-games-splash".equals(w.getName())) return;
      screen.add(((JWindow) w).getContentPane());
      // The colour at the moment the window appears, which must already come from the lowest-named
      // frames.
      first.add(centre(screen.get(0)));
    }, () -> {
      // Returns only once the intro has played, so the checks below see its final state.
      SplashVideo.playArchive(archive);
      return null;
    });
    assertTrue(first.get(0).getRed() > 200 && first.get(0).getBlue() < 60, "first frames first");
    // Sampled again on the event thread; the splash must now show a frame from the blue,
    // highest-named half.
    Color last = Ui.edt(() -> centre(screen.get(0)));
    assertTrue(last.getBlue() > 200 && last.getRed() < 60, "later frames last");
    // The splash must also go away by itself once playback ends.
    Ui.await("closed", () -> Ui.find(JWindow.class, w -> "thytan-games-splash".equals(w.getName())) == null);

    Path empty = dir.resolve("empty.zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(empty))) {
      zip.putNextEntry(new ZipEntry("audio.wav"));
    }
    // An archive with audio but no frame is refused with an IllegalStateException carrying this
    // exact message.
    assertEquals("Intro sans images", assertThrows(IllegalStateException.class, () -> SplashVideo.playArchive(empty)).getMessage());
  }

  @Test
  void brokerAnswersOnlyTheKeyHolderWithABuilderGrant() throws Exception {
    // Holds what the supplier gives the broker on its next request: a Grant to return or an
    // Exception to throw.
    AtomicReference<Object> next = new AtomicReference<>();
    // The broker is closed by try-with-resources when the test ends.
    try (EditorSessionBroker broker = new EditorSessionBroker(() -> {
      if (next.get() instanceof Exception e) throw e;
      return (EditorSessionBroker.Grant) next.get();
    })) {
      HttpClient http = HttpClient.newHttpClient();
      // Sends an empty POST to the broker, adding an Authorization header only when bearer is not
      // null. Checked exceptions are wrapped so the lambda fits Function.
      java.util.function.Function<String, HttpResponse<String>> post = bearer -> {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(broker.url())).POST(HttpRequest.BodyPublishers.noBody());
        if (bearer != null) request.header("Authorization", bearer);
        try {
          return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      };
      next.set(new EditorSessionBroker.Grant("t1", "wss://r", "https://p", Set.of("worldbuilder.open")));
      // Even with a valid grant ready, a request with no header or with a wrong key gets 403.
      assertEquals(403, post.apply(null).statusCode());
      assertEquals(403, post.apply("Bearer wrong").statusCode());
      // Only "Bearer " followed by the broker's own key gets the grant, serialised as JSON with
      // its token.
      HttpResponse<String> granted = post.apply("Bearer " + broker.key());
      assertEquals(200, granted.statusCode());
      assertTrue(granted.body().contains("\"token\":\"t1\""), granted.body());
      next.set(new EditorSessionBroker.Grant("t2", "wss://r", "https://p", Set.of("worldbuilder.use")));
      // A grant holding worldbuilder.use but not worldbuilder.open gets this error body instead of
      // a token.
      assertEquals("{\"error\":\"admin_required\"}", post.apply("Bearer " + broker.key()).body());
      next.set(new IOException("session service down"));
      // A failing supplier becomes 503 rather than an exception leaking to the caller.
      assertEquals(503, post.apply("Bearer " + broker.key()).statusCode());
    }
  }

  @Test
  void failuresMapToCodesAndReportsHoldNoMessage() {
    // Message prefixes that must map to each code. Three different messages share FILE_INTEGRITY,
    // and any unlisted SecurityException falls back to SECURITY_REFUSED.
    Map<String, String> codes = Map.ofEntries(
        Map.entry("Manifeste expiré", "MANIFEST_EXPIRED"), Map.entry("Signature invalide", "SIGNATURE_INVALID"),
        Map.entry("Rollback non autorisé : 1 < 2", "ROLLBACK_REFUSED"),
        Map.entry("Fichier non signé dans l’installation : app/x", "UNSIGNED_FILE"),
        Map.entry("Réparation requise : app/x", "FILE_INTEGRITY"), Map.entry("Intégrité invalide : app/x", "FILE_INTEGRITY"),
        Map.entry("SHA-256 incorrect : app/x", "FILE_INTEGRITY"), Map.entry("État local invalide", "LOCAL_STATE_INVALID"),
        Map.entry("Identité locale invalide", "LOCAL_STATE_INVALID"), Map.entry("Manifeste incompatible", "MANIFEST_INVALID"),
        Map.entry("Manifeste invalide", "MANIFEST_INVALID"), Map.entry("Entrée invalide", "MANIFEST_INVALID"),
        Map.entry("Autre refus", "SECURITY_REFUSED"));
    // The message doubles as the assertion label, so a failure names the entry that broke.
    codes.forEach((message, code) -> assertEquals(code, LauncherFailure.of(new SecurityException(message)).code, message));
    // SessionExpired is found as the cause of an IOException, so of() looks beyond the outer
    // exception.
    assertEquals("SESSION_EXPIRED", LauncherFailure.of(new IOException(new LauncherFailure.SessionExpired())).code);
    // An exception with no known security cause gives the generic code, whatever its text.
    assertEquals("OPERATION_FAILED", LauncherFailure.of(new IOException("secret detail")).code);

    // The chain is IOException, then SecurityException("Signature invalide"), then
    // SecurityException("Manifeste expiré"). The expected SIGNATURE_INVALID shows that the nearer
    // matching cause wins over the deeper one.
    LauncherFailure first = LauncherFailure.of(new IOException("secret detail",
        new SecurityException("Signature invalide", new SecurityException("Manifeste expiré"))));
    assertEquals("SIGNATURE_INVALID", first.code);
    String report = first.report("update_probe");
    // The report begins with the code and phase on one line, then the class of the outermost
    // exception.
    assertTrue(report.startsWith("code=SIGNATURE_INVALID phase=update_probe\nexception=java.io.IOException"), report);
    // No message from any level of the chain reaches the report.
    assertFalse(report.contains("secret") || report.contains("Signature invalide") || report.contains("expiré"), report);
    // A phase outside the accepted form is written as "unknown".
    assertTrue(first.report("Bad Phase!").startsWith("code=SIGNATURE_INVALID phase=unknown"));
  }
}
