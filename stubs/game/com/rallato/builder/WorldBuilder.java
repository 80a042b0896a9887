/*
 * STAND-IN for the World Builder, which belongs to the game and is not in this repository. It
 * prints its --workspace, RALLATO_BUILDER_PERMISSIONS and RALLATO_WORLD_PUBLISH_URL, asks the
 * editor session broker for a grant when one is offered, and exits 0.
 */
package com.rallato.builder;

import com.rallato.client.Desktop;

import java.util.Arrays;

public final class WorldBuilder {
  public static void main(String[] args) throws Exception {
    int at = Arrays.asList(args).indexOf("--workspace");
    System.out.println("BUILDER workspace=" + (at < 0 || at + 1 >= args.length ? "" : args[at + 1])
        + " permissions=" + System.getenv().getOrDefault("RALLATO_BUILDER_PERMISSIONS", "")
        + " publish=" + System.getenv().getOrDefault("RALLATO_WORLD_PUBLISH_URL", ""));
    Desktop.broker("BUILDER");
  }
}
