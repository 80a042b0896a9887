/*
 * Drives the launcher window through sign-in, registration, refusals, remembered sessions and
 * sign-out, against a staging server process started once for the whole class. Before all tests, a
 * one-file client release is published into the shared channels folder that the server reads.
 * Before each test, a launcher release is set up under a fresh root and the stored preferences are
 * cleared, and after each test every window is closed. Each test starts the launcher with open()
 * and drives it through the Ui helpers, which look controls up by their visible text.
 */
package com.rallato.launcher;

import static com.rallato.Ui.await;
import static com.rallato.Ui.click;
import static com.rallato.Ui.edt;
import static com.rallato.Ui.find;
import static com.rallato.Ui.label;
import static com.rallato.Ui.signIn;
import static com.rallato.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallato.Staging;
import com.rallato.Ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in jobs in the window, against the staging server stand-in (stubs/StagingServer.java). */
class SignInTest {
  /**
   * The user preference node the launcher writes to. It outlives each test and each process, so it
   * is cleared before every test and read to check account.identity.
   */
  static final Preferences PREFS = Preferences.userRoot().node("com/rallato/desktop-preview");
  /**
   * Static, so one folder serves the whole class; it holds the published channel the server
   * answers from.
   */
  @TempDir static Path channels;
  static Process server;
  @TempDir Path dir;
  Path root;

  @BeforeAll
  static void start() throws Exception {
    // Publishes one file, app/game.jar containing "game", as client version 1.0 with sequence 1.
    Staging.publish(Staging.payload(channels.resolve("client-payload"), "app/game.jar=game"),
        channels.resolve("client"), "client", "1.0", 1);
    server = Staging.server(channels);
  }

  @AfterAll
  static void stop() throws Exception {
    // destroy only asks the process to end; waitFor blocks until it has exited.
    server.destroy();
    server.waitFor();
  }

  @BeforeEach
  void launcher() throws Exception {
    root = dir.resolve("root");
    Staging.launcherRelease(dir, channels, root);
    // Without this, an identity remembered by an earlier test could carry into the next one.
    PREFS.clear();
  }

  @AfterEach
  void close() throws Exception {
    Ui.closeAll();
  }

  private void open() throws Exception {
    // Starts the launcher in managed mode on this test's root.
    Launcher.main(new String[] {"--managed", "--root", root.toString()});
  }

  private boolean visible(String text) throws Exception {
    // Uses isVisible, not isShowing, so a button counts if it is set visible, even when its window
    // is not on screen.
    return edt(() -> find(JButton.class, b -> text.equals(b.getText()) && b.isVisible()) != null);
  }

  /**
   * The display name is filled with the username. The chosen password goes straight into the
   * second password field found, while "Confirmation" gets the confirm text.
   */
  private void register(String username, String email, String password, String confirm) throws Exception {
    type("Pseudo", username);
    type("Nom affiché", username);
    type("E-mail", email);
    type("Confirmation", confirm);
    edt(() -> {
      Ui.all(JPasswordField.class, f -> true).get(1).setText(password);
      return null;
    });
    click("CRÉER MON COMPTE");
  }

  @Test
  void builderAccountSignsInWithItsButtons() throws Exception {
    open();
    signIn("worldsmith", "forge-resonance");
    label("Bienvenue, worldsmith");
    // A builder account gets sign-out, play and World Builder buttons.
    assertTrue(visible("Déconnexion") && visible("JOUER") && visible("World Builder"));
  }

  @Test
  void newAccountEndsSignedInWithoutBuilder() throws Exception {
    open();
    click("Créer un compte");
    register("new-player", "new@staging.example", "long-enough-secret", "long-enough-secret");
    label("Bienvenue, new-player");
    assertTrue(visible("JOUER"));
    // The staging server gives new accounts an empty role list, so no World Builder button
    // appears.
    assertFalse(visible("World Builder"));
  }

  @Test
  void refusals() throws Exception {
    open();
    signIn("aria", "wrong-password");
    label("Mot de passe incorrect.");
    // After a wrong password, the password field is emptied.
    assertEquals("", edt(() -> new String(find(JPasswordField.class, f -> true).getPassword())));
    signIn("nobody", "whatever-password");
    label("Compte inconnu.");
    click("Créer un compte");
    // Refusals run in order on the same form: passwords that differ, a one-character username, a
    // 5-character password under the 10-character minimum, then a taken username and a taken
    // e-mail. The last two use the staging server's own messages.
    register("fresh", "fresh@staging.example", "long-enough-secret", "other-long-secret");
    label("Les mots de passe diffèrent.");
    register("x", "fresh@staging.example", "long-enough-secret", "long-enough-secret");
    label("Le pseudo doit contenir 3 à 24 caractères valides.");
    register("fresh", "fresh@staging.example", "short", "short");
    label("Le mot de passe doit contenir au moins 10 caractères.");
    register("aria", "fresh@staging.example", "long-enough-secret", "long-enough-secret");
    label("Pseudo déjà utilisé.");
    register("fresh", "aria@staging.example", "long-enough-secret", "long-enough-secret");
    label("E-mail déjà utilisé.");
  }

  @Test
  void rememberedSessionFollowsTheBoxAndIsForgottenWhenUnknown() throws Exception {
    open();
    edt(() -> {
      // Unticks "Rester connecté" before signing in, so this session should not be kept.
      find(JCheckBox.class, c -> c.getText().startsWith("Rester connecté")).setSelected(false);
      return null;
    });
    signIn("aria", "aria-resonance");
    label("Bienvenue, aria");
    assertFalse(Files.exists(root.resolve("userdata/account-session")), "an unremembered session stays off disk");
    Ui.closeAll();
    open();
    // A fixed wait, because the absence of an automatic sign-in cannot be awaited. Three seconds
    // gives the launcher time to show the greeting if it wrongly would.
    Thread.sleep(3000);
    assertNull(edt(() -> find(JLabel.class, l -> "Bienvenue, aria".equals(l.getText()) && l.isShowing())));

    // The box is left at its default this time, and the restart must sign in again with no input.
    signIn("aria", "aria-resonance");
    label("Bienvenue, aria");
    Ui.closeAll();
    open();
    label("Bienvenue, aria");
    Ui.closeAll();

    Path session = root.resolve("userdata/account-session");
    // The session file is one tab-separated line. Field 1 is swapped for the unpadded base64url
    // form of "unknown", a session the server does not hold.
    String[] cookie = Files.readString(session).trim().split("\t");
    cookie[1] = Base64.getUrlEncoder().withoutPadding().encodeToString("unknown".getBytes(StandardCharsets.UTF_8));
    Files.writeString(session, String.join("\t", cookie) + "\n");
    open();
    // Faced with an unknown session, the launcher must delete the file and clear the stored
    // identity.
    await("session forgotten", () -> !Files.exists(session) && PREFS.get("account.identity", null) == null);
  }

  @Test
  void signOutForgetsTheSession() throws Exception {
    open();
    signIn("aria", "aria-resonance");
    label("Bienvenue, aria");
    click("Déconnexion");
    // The await ends once the lookup returns a showing sign-in button.
    await("login form", () -> find(JButton.class, b -> "SE CONNECTER".equals(b.getText()) && b.isShowing()));
    assertFalse(Files.exists(root.resolve("userdata/account-session")));
    assertNull(PREFS.get("account.identity", null));
  }
}
