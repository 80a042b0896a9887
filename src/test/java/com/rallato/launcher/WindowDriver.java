package com.rallato.launcher;

import com.rallato.Ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.swing.JCheckBox;

/**
 * Test helper run as a launcher process (the launcher jar of the tests' launcher releases): runs
 * Launcher.main, signs in with the account in the RALLATO_TEST_SIGN_IN file (deleted once read,
 * "Rester connecté" unticked), then appends the greeting and its pid to RALLATO_TEST_REPORT.
 */
public final class WindowDriver {
  public static void main(String[] args) throws Exception {
    Launcher.main(args);
    Path signIn = Path.of(System.getenv().getOrDefault("RALLATO_TEST_SIGN_IN", "none"));
    if (Files.exists(signIn)) {
      String[] account = Files.readString(signIn).trim().split(" ");
      Files.delete(signIn);
      Ui.edt(() -> {
        Ui.find(JCheckBox.class, c -> true).setSelected(false);
        return null;
      });
      Ui.signIn(account[0], account[1]);
    }
    String greeting = Ui.label("Bienvenue, ");
    Files.writeString(Path.of(System.getenv("RALLATO_TEST_REPORT")),
        greeting + " " + ProcessHandle.current().pid() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
