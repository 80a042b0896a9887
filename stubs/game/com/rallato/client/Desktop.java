/*
 * STAND-IN for the game client, which belongs to the game and is not in this repository. It only
 * shows what the launcher hands it: it creates the RALLATO_CLIENT_READY file, prints the player
 * name, whether a token and a realtime URL came, lumyn.userdata and --smoke, asks the editor
 * session broker for a grant when one is offered, and exits 0.
 */
package com.rallato.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class Desktop {
  public static void main(String[] args) throws Exception {
    String ready = System.getenv("RALLATO_CLIENT_READY");
    if (ready != null) Files.writeString(Path.of(ready), "ready");
    System.out.println("CLIENT player=" + System.getenv().getOrDefault("RALLATO_PLAYER_NAME", "")
        + " token=" + (System.getenv("RALLATO_GAME_TOKEN") != null)
        + " realtime=" + (System.getenv("RALLATO_REALTIME_URL") != null)
        + " userdata=" + System.getProperty("lumyn.userdata")
        + " smoke=" + Arrays.asList(args).contains("--smoke"));
    broker("CLIENT");
  }

  /** Posts to the launcher's editor session broker, when one is offered, and prints its answer. */
  public static void broker(String who) throws Exception {
    String url = System.getenv("RALLATO_BUILDER_SESSION_URL"), key = System.getenv("RALLATO_BUILDER_SESSION_KEY");
    if (url == null || key == null) return;
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + key)
            .POST(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString());
    String body = response.body();
    int roles = body.indexOf("\"roles\":");
    System.out.println(who + " broker status=" + response.statusCode()
        + " roles=" + (roles < 0 ? "" : body.substring(roles + 8, body.indexOf(']', roles) + 1)));
  }
}
