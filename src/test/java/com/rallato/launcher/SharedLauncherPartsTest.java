package com.rallato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallato.Ui;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedLauncherPartsTest {
  @TempDir Path dir;

  private static void frame(ZipOutputStream zip, String name, Color color) throws IOException {
    BufferedImage image = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 18; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, color.getRGB());
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    zip.putNextEntry(new ZipEntry(name));
    zip.write(jpeg.toByteArray());
  }

  private Color centre() throws Exception {
    Rectangle bounds = Ui.edt(() -> Ui.find(JWindow.class, w -> "thytan-games-splash".equals(w.getName())).getBounds());
    return new Robot().getPixelColor(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
  }

  @Test
  void splashPlaysFramesInNameOrderThenCloses() throws Exception {
    Path archive = dir.resolve("intro.zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
      // Written last-first: name order, not archive order, must decide.
      for (int i = 95; i >= 0; i--) frame(zip, String.format("f%02d.jpg", i), i < 48 ? Color.RED : Color.BLUE);
      zip.putNextEntry(new ZipEntry("audio.wav"));
      javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(new byte[1600]),
          new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false), 800), javax.sound.sampled.AudioFileFormat.Type.WAVE, zip);
    }
    CompletableFuture<Void> play = CompletableFuture.runAsync(() -> {
      try {
        SplashVideo.playArchive(archive);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Ui.await("splash", () -> Ui.find(JWindow.class, w -> "thytan-games-splash".equals(w.getName()) && w.isShowing()));
    assertTrue(centre().getRed() > 200 && centre().getBlue() < 60, "first frames first");
    for (int i = 0; i < 100 && centre().getBlue() < 200; i++) Thread.sleep(50);
    assertTrue(centre().getBlue() > 200 && centre().getRed() < 60, "later frames last");
    play.get();
    Ui.await("closed", () -> Ui.find(JWindow.class, w -> "thytan-games-splash".equals(w.getName())) == null);

    Path empty = dir.resolve("empty.zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(empty))) {
      zip.putNextEntry(new ZipEntry("audio.wav"));
    }
    assertEquals("Intro sans images", assertThrows(IllegalStateException.class, () -> SplashVideo.playArchive(empty)).getMessage());
  }

  @Test
  void brokerAnswersOnlyTheKeyHolderWithABuilderGrant() throws Exception {
    AtomicReference<Object> next = new AtomicReference<>();
    try (EditorSessionBroker broker = new EditorSessionBroker(() -> {
      if (next.get() instanceof Exception e) throw e;
      return (EditorSessionBroker.Grant) next.get();
    })) {
      HttpClient http = HttpClient.newHttpClient();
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
      assertEquals(403, post.apply(null).statusCode());
      assertEquals(403, post.apply("Bearer wrong").statusCode());
      HttpResponse<String> granted = post.apply("Bearer " + broker.key());
      assertEquals(200, granted.statusCode());
      assertTrue(granted.body().contains("\"token\":\"t1\""), granted.body());
      next.set(new EditorSessionBroker.Grant("t2", "wss://r", "https://p", Set.of("worldbuilder.use")));
      assertEquals("{\"error\":\"admin_required\"}", post.apply("Bearer " + broker.key()).body());
      next.set(new IOException("session service down"));
      assertEquals(503, post.apply("Bearer " + broker.key()).statusCode());
    }
  }

  @Test
  void failuresMapToCodesAndReportsHoldNoMessage() {
    Map<String, String> codes = Map.ofEntries(
        Map.entry("Manifeste expiré", "MANIFEST_EXPIRED"), Map.entry("Signature invalide", "SIGNATURE_INVALID"),
        Map.entry("Rollback non autorisé : 1 < 2", "ROLLBACK_REFUSED"),
        Map.entry("Fichier non signé dans l’installation : app/x", "UNSIGNED_FILE"),
        Map.entry("Réparation requise : app/x", "FILE_INTEGRITY"), Map.entry("Intégrité invalide : app/x", "FILE_INTEGRITY"),
        Map.entry("SHA-256 incorrect : app/x", "FILE_INTEGRITY"), Map.entry("État local invalide", "LOCAL_STATE_INVALID"),
        Map.entry("Identité locale invalide", "LOCAL_STATE_INVALID"), Map.entry("Manifeste incompatible", "MANIFEST_INVALID"),
        Map.entry("Manifeste invalide", "MANIFEST_INVALID"), Map.entry("Entrée invalide", "MANIFEST_INVALID"),
        Map.entry("Autre refus", "SECURITY_REFUSED"));
    codes.forEach((message, code) -> assertEquals(code, LauncherFailure.of(new SecurityException(message)).code, message));
    assertEquals("SESSION_EXPIRED", LauncherFailure.of(new IOException(new LauncherFailure.SessionExpired())).code);
    assertEquals("OPERATION_FAILED", LauncherFailure.of(new IOException("secret detail")).code);

    LauncherFailure first = LauncherFailure.of(new IOException("secret detail",
        new SecurityException("Signature invalide", new SecurityException("Manifeste expiré"))));
    assertEquals("SIGNATURE_INVALID", first.code);
    String report = first.report("update_probe");
    assertTrue(report.startsWith("code=SIGNATURE_INVALID phase=update_probe\nexception=java.io.IOException"), report);
    assertFalse(report.contains("secret") || report.contains("Signature invalide") || report.contains("expiré"), report);
    assertTrue(first.report("Bad Phase!").startsWith("code=SIGNATURE_INVALID phase=unknown"));
  }
}
