/*
 * STAND-IN for the Discord desktop client, which this machine does not have. It listens on the Unix
 * socket discord-ipc-0 in $XDG_RUNTIME_DIR (or /tmp when unset), speaks the IPC framing that
 * DiscordRichPresence writes (8-byte little-endian opcode and length, then JSON), answers the
 * handshake with a READY event and each SET_ACTIVITY with its acknowledgement, and prints each
 * activity it receives. Run: java stubs/DiscordStandIn.java
 */

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscordStandIn {
  public static void main(String[] args) throws Exception {
    String base = System.getenv("XDG_RUNTIME_DIR");
    Path socket = Path.of(base == null || base.isBlank() ? "/tmp" : base, "discord-ipc-0");
    Files.deleteIfExists(socket);
    ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(socket));
    System.out.println("DISCORD_STAND_IN_READY " + socket);
    while (true) {
      SocketChannel client = server.accept();
      Thread thread = new Thread(() -> serve(client));
      thread.setDaemon(true);
      thread.start();
    }
  }

  static void serve(SocketChannel client) {
    try (client) {
      InputStream in = Channels.newInputStream(client);
      OutputStream out = Channels.newOutputStream(client);
      while (true) {
        byte[] header = in.readNBytes(8);
        if (header.length < 8) return;
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = fields.getInt(), length = fields.getInt();
        byte[] body = in.readNBytes(length);
        if (body.length != length) throw new EOFException();
        String json = new String(body, StandardCharsets.UTF_8);
        if (opcode == 0) {
          System.out.println("HANDSHAKE " + json);
          write(out, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,\"user\":{\"username\":\"stand-in\"}}}");
        } else if (opcode == 1 && json.contains("\"cmd\":\"SET_ACTIVITY\"")) {
          System.out.println("ACTIVITY " + field(json, "details") + " — " + field(json, "state"));
          write(out, 1, "{\"cmd\":\"SET_ACTIVITY\",\"evt\":null,\"nonce\":\"" + field(json, "nonce") + "\",\"data\":{}}");
        } else if (opcode == 2) {
          return;
        }
      }
    } catch (IOException e) {
      System.out.println("CLOSED " + e.getClass().getSimpleName());
    }
  }

  /** The raw text of a string field, escapes left as they are. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1) : "";
  }

  static void write(OutputStream out, int opcode, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
    frame.putInt(opcode).putInt(body.length).put(body);
    out.write(frame.array());
    out.flush();
  }
}
