/*
 * Runs the launcher's command-line modes (--plan, --install, --verify, --repair) against a channel
 * published into the temporary folder and read through a file: URI. The first test follows one
 * release through install, damage, repair and replacement by a later sequence. The second tampers
 * with blobs, the signed manifest and the installed files, and expects a SecurityException whose
 * message starts with a fixed text. The last test checks Publish validation and the path check in
 * Patcher.
 */
package com.rallato.update;

import static com.rallato.Staging.launcher;
import static com.rallato.Staging.payload;
import static com.rallato.Staging.publish;
import static com.rallato.Staging.resign;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {
  @TempDir Path dir;

  private Path channel() { return dir.resolve("channel/client"); }

  private String[] mode(String flag) {
    // Every run shares the same root and channel, so the state left by one call is what the next
    // one sees.
    return new String[] {flag, "--root", dir.resolve("root").toString(), "--channel", channel().toUri().toString()};
  }

  private void publishVersion(String version, long sequence) throws Exception {
    // Three files of "game 1.0" (8 bytes), "intro" (5 bytes) and "#!/bin/sh" (9 bytes) make the 22
    // bytes expected by the plan.
    Path payload = payload(dir.resolve("payload-" + version), "app/game.jar=game " + version,
        "assets/intro.txt=intro", "runtime/bin/java=#!/bin/sh");
    // Set executable so the test can check that installing keeps the executable bit.
    payload.resolve("runtime/bin/java").toFile().setExecutable(true);
    publish(payload, channel(), "client", version, sequence);
  }

  private static void refused(String message, Executable run) {
    // Only the start of the message is compared, so any detail after it may differ.
    SecurityException e = assertThrows(SecurityException.class, run);
    assertTrue(e.getMessage().startsWith(message), e.getMessage());
  }

  @Test
  void publishedReleaseIsPlannedInstalledVerifiedRepairedAndReplaced() throws Exception {
    publishVersion("1.0", 1);
    // --plan reports what an install would fetch: here every file and byte.
    assertTrue(launcher(mode("--plan")).contains("PLAN files=3 bytes=22 version=1.0"));
    String install = launcher(mode("--install"));
    assertTrue(install.contains("Téléchargement") && install.contains("Prêt 22/22"), install);
    String verified = launcher(mode("--verify"));
    // --verify prints "VERIFIED " and then the release folder; 9 is the length of that prefix.
    Path release = Path.of(verified.substring(verified.indexOf("VERIFIED ") + 9).trim());
    assertEquals("game 1.0", Files.readString(release.resolve("app/game.jar")));
    assertTrue(Files.isExecutable(release.resolve("runtime/bin/java")));
    // Once installed, nothing is left to fetch.
    assertTrue(launcher(mode("--plan")).contains("PLAN files=0 bytes=0"));

    Files.delete(release.resolve("app/game.jar"));
    refused("Réparation requise : app/game.jar", () -> launcher(mode("--verify")));
    // Repair fetches again only the one missing 8-byte file.
    assertTrue(launcher(mode("--repair")).contains("PLAN files=1 bytes=8"));
    assertEquals("game 1.0", Files.readString(release.resolve("app/game.jar")));

    publishVersion("2.0", 2);
    launcher(mode("--install"));
    verified = launcher(mode("--verify"));
    Path second = Path.of(verified.substring(verified.indexOf("VERIFIED ") + 9).trim());
    assertEquals("game 2.0", Files.readString(second.resolve("app/game.jar")));
    // Version 2.0 goes into another folder, and the 1.0 release is left as it was.
    assertEquals("game 1.0", Files.readString(release.resolve("app/game.jar")), "previous release left intact");
  }

  @Test
  void channelAndInstallationRefusals() throws Exception {
    publishVersion("1.0", 1);
    Path current = channel().resolve("current.json");
    String genuine = Files.readString(current);

    Path blob = Files.list(channel().resolve("blobs")).findFirst().orElseThrow();
    byte[] original = Files.readAllBytes(blob);
    // Zeroes fill the blob at its original length, so only the hash check can catch the change.
    Files.write(blob, new byte[original.length]);
    refused("SHA-256 incorrect : ", () -> launcher(mode("--install")));
    Files.write(blob, original);

    JsonObject envelope = JsonParser.parseString(genuine).getAsJsonObject();
    byte[] signature = Base64.getDecoder().decode(envelope.get("signature").getAsString());
    // Flips the lowest bit of the first signature byte.
    signature[0] ^= 1;
    envelope.addProperty("signature", Base64.getEncoder().encodeToString(signature));
    Files.writeString(current, envelope.toString());
    refused("Signature invalide", () -> launcher(mode("--plan")));

    Files.writeString(current, genuine);
    // resign signs again after the edit, so only the expiry time, 60 seconds in the past, is
    // wrong.
    resign(channel(), m -> m.addProperty("expires", Instant.now().getEpochSecond() - 60));
    refused("Manifeste expiré", () -> launcher(mode("--plan")));
    resign(channel(), m -> m.addProperty("platform", "other-platform"));
    refused("Manifeste incompatible", () -> launcher(mode("--plan")));
    // A file path that climbs out of the release folder is refused as an invalid entry.
    resign(channel(), m -> m.getAsJsonArray("files").get(0).getAsJsonObject().addProperty("path", "../escape"));
    refused("Entrée invalide", () -> launcher(mode("--plan")));

    publishVersion("2.0", 2);
    launcher(mode("--install"));
    Files.writeString(current, genuine);
    // Once sequence 2 is installed, the manifest for sequence 1 is refused even though it is
    // validly signed.
    refused("Rollback non autorisé", () -> launcher(mode("--plan")));

    String verified = launcher(mode("--verify"));
    Path release = Path.of(verified.substring(verified.indexOf("VERIFIED ") + 9).trim());
    Files.writeString(release.resolve("app/extra.jar"), "unsigned");
    refused("Fichier non signé dans l’installation : app/extra.jar", () -> launcher(mode("--verify")));
    Files.delete(release.resolve("app/extra.jar"));
    // "INTRO" has the same length as "intro", so only the content differs.
    Files.writeString(release.resolve("assets/intro.txt"), "INTRO");
    refused("Intégrité invalide : assets/intro.txt", () -> launcher(mode("--verify")));
    // Replacing root/current with an empty JSON object makes the local state unreadable.
    Files.writeString(dir.resolve("root/current"), "{}");
    refused("État local invalide", () -> launcher(mode("--verify")));
  }

  @Test
  void publishRefusesPayloadOutsideItsScope() throws Exception {
    Path outside = payload(dir.resolve("outside"), "app/a.jar=a", "notes.txt=n");
    // notes.txt sits outside the folders a payload may use; symlinks are refused, and so are entry
    // paths that climb with "..".
    refused("Payload hors périmètre : notes.txt", () -> Publish.main(new String[] {"validate", outside.toString()}));
    Path linked = payload(dir.resolve("linked"), "app/a.jar=a");
    Files.createSymbolicLink(linked.resolve("app/secret"), Path.of("/etc/hostname"));
    refused("Symlink dans le payload", () -> Publish.main(new String[] {"validate", linked.toString()}));
    refused("Entrée invalide", () -> Patcher.safe(dir, "app/../../x"));
  }
}
