package com.rallato.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class PresenceTest {
  final List<String> log = new CopyOnWriteArrayList<>();

  /** The Discord side of a piped connection. */
  static final class Peer {
    /**
     * Each pipe buffers 1 << 16 = 65,536 bytes, so a whole frame can be written before the other
     * side starts reading.
     */
    final PipedInputStream fromPresence = new PipedInputStream(1 << 16), toClient = new PipedInputStream(1 << 16);
    final OutputStream toPresence;
    final OutputStream clientOut;

    Peer() throws IOException {
      toPresence = new PipedOutputStream(toClient);
      clientOut = new PipedOutputStream(fromPresence);
    }

    DiscordRichPresence.Connection connection() {
      return new DiscordRichPresence.Connection() {
        public InputStream input() { return toClient; }
        public OutputStream output() { return clientOut; }
        // Closing the connection closes the write end that feeds toClient, so the presence's
        // pending reads end instead of waiting.
        public void close() throws IOException { toPresence.close(); }
      };
    }

    JsonObject read(int opcode) throws IOException {
      // A frame starts with an 8-byte little-endian header: the opcode as an int, then the payload
      // length as an int. Exactly that many bytes are then read, decoded as UTF-8 and parsed as
      // one JSON object.
      ByteBuffer header = ByteBuffer.wrap(fromPresence.readNBytes(8)).order(ByteOrder.LITTLE_ENDIAN);
      assertEquals(opcode, header.getInt());
      return JsonParser.parseString(new String(fromPresence.readNBytes(header.getInt()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    void answer(String json) throws IOException {
      // Answers use opcode 1 and the presence's own packet framing, which is the same layout that
      // read() checks.
      toPresence.write(DiscordRichPresence.packet(1, json));
      toPresence.flush();
    }
  }

  private void await(String text) throws InterruptedException {
    // Polls up to 200 times, 50 ms apart (about 10 seconds), before the assertion below fails and
    // prints the whole log.
    for (int i = 0; i < 200 && log.stream().noneMatch(l -> l.contains(text)); i++) Thread.sleep(50);
    assertTrue(log.stream().anyMatch(l -> l.contains(text)), text + " in " + log);
  }

  @Test
  void handshakeThenCleanedActivity() throws Exception {
    Peer peer = new Peer();
    try (DiscordRichPresence presence = new DiscordRichPresence("123456789012345678", peer::connection, log::add)) {
      JsonObject hello = peer.read(0);
      assertEquals("123456789012345678", hello.get("client_id").getAsString());
      peer.answer("{\"evt\":\"READY\"}");
      await("connecté à Discord");
      // The name has leading, trailing and inner runs of spaces, a tab and a newline; the expected
      // details show it trimmed and collapsed to single spaces. The empty and null arguments still
      // produce the state checked below.
      presence.online("  Héros\n\tdu  Nord ", "", null);
      JsonObject activity = peer.read(1).getAsJsonObject("args").getAsJsonObject("activity");
      assertEquals("En ligne · Héros du Nord", activity.get("details").getAsString());
      assertEquals("Avalan (Avalan)", activity.get("state").getAsString());
      peer.answer("{\"cmd\":\"SET_ACTIVITY\"}");
      await("activité publiée : En ligne · Héros du Nord — Avalan (Avalan)");
    }
  }

  @Test
  void refusalsAndOversizedFrames() throws Exception {
    IOException refused = assertThrows(IOException.class, () -> DiscordRichPresence.response(
        "{\"evt\":\"ERROR\",\"data\":{\"code\":4000,\"message\":\"bad\"}}", "READY"));
    assertEquals("Discord refuse la commande [4000] bad", refused.getMessage());
    assertThrows(IOException.class, () -> DiscordRichPresence.response("{\"evt\":\"READY\"}", "SET_ACTIVITY"));

    Peer peer = new Peer();
    try (DiscordRichPresence presence = new DiscordRichPresence("123456789012345678", peer::connection, log::add)) {
      peer.read(0);
      // The header announces opcode 1 and a length of (1 << 20) + 1 = 1,048,577 bytes, and no body
      // follows. The refusal can therefore only be logged if the length is checked before any
      // payload is read.
      peer.toPresence.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt((1 << 20) + 1).array());
      peer.toPresence.flush();
      await("connexion impossible : IOException · Réponse Discord IPC invalide");
    }
  }

  @Test
  void createConnectsToTheLocalClient() throws Exception {
    Process discord = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/DiscordStandIn.java").redirectErrorStream(true).start();
    try {
      var lines = new java.io.BufferedReader(new java.io.InputStreamReader(discord.getInputStream(), StandardCharsets.UTF_8));
      assertTrue(lines.readLine().startsWith("DISCORD_STAND_IN_READY"));
      System.setProperty("rallato.discord.applicationId", "123456789012345678");
      try (DiscordRichPresence presence = DiscordRichPresence.create(log::add)) {
        presence.launcher();
        await("activité publiée : Dans le launcher — Prépare son aventure");
      }
      assertTrue(log.get(0).endsWith("connecté à Discord"), log.toString());
      assertTrue(lines.readLine().startsWith("HANDSHAKE"));
      assertEquals("ACTIVITY Dans le launcher — Prépare son aventure", lines.readLine());
    } finally {
      discord.destroy();
    }
  }
}
