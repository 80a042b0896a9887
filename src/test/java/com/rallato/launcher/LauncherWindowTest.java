/*
 * Drives the launcher window in-process through the Ui helpers against a file-based staging
 * channel. Before each test, channels() publishes client 1.0 to channel/client and stages a
 * launcher release under root; open() then starts Launcher in managed mode on that root and
 * channel. Tests wait for French status labels, click buttons by their text, and check files under
 * root/releases and root/userdata. close() disposes the windows after each test. Some tests
 * publish a newer client while the window is open, which exercises the background monitor that
 * probes the channel.
 */
package com.rallato.launcher;

import static com.rallato.Staging.payload;
import static com.rallato.Staging.publish;
import static com.rallato.Ui.await;
import static com.rallato.Ui.click;
import static com.rallato.Ui.edt;
import static com.rallato.Ui.find;
import static com.rallato.Ui.label;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallato.Staging;
import com.rallato.Ui;
import com.rallato.audio.AudioDirector;
import com.rallato.ui.ResonanceScrollBarUI;
import com.rallato.ui.ResonanceSwing;
import com.rallato.ui.ResonanceToggleUI;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherWindowTest {
  @TempDir Path dir;
  Path root;

  @BeforeEach
  void channels() throws Exception {
    root = dir.resolve("root");
    // Sequence 1 orders this release before the later publishes, which use 2.
    publishClient("1.0", 1);
    Staging.launcherRelease(dir, dir.resolve("channel"), root);
  }

  @AfterEach
  void close() throws Exception {
    Ui.closeAll();
  }

  private void publishClient(String version, long sequence) throws Exception {
    // Payload entries are "path=content" strings. game.jar holds 1,500,000 bytes, which the window
    // shows as "1,5 / 1,5 Mo".
    publish(payload(dir.resolve("client-" + version), "app/game.jar=" + "g".repeat(1_500_000),
        "assets/notes.txt=version " + version), dir.resolve("channel/client"), "client", version, sequence);
  }

  private void open() throws Exception {
    Launcher.main(new String[] {"--managed", "--root", root.toString(), "--channel",
        dir.resolve("channel/client").toUri().toString()});
  }

  private void settings() throws Exception {
    // Waits until the gear button is enabled, then clicks it on the EDT. The INSTALLATION heading
    // confirms that the settings panel opened.
    JButton gear = await("settings", () -> find(JButton.class, b -> "launcher-settings".equals(b.getName()) && b.isEnabled()));
    edt(() -> {
      gear.doClick();
      return null;
    });
    label("INSTALLATION");
  }

  private Path release() throws Exception {
    try (var releases = Files.list(root.resolve("releases"))) {
      // Only one release is expected; orElseThrow fails the test when none is installed.
      return releases.findFirst().orElseThrow();
    }
  }

  @Test
  void smokeModeCapturesTheWindow() throws Exception {
    Path shot = dir.resolve("shot.png");
    // Runs in a separate JVM with its own prefs directory and no extra environment. It must report
    // LAUNCHER_UI_PASS, end with EXIT 0 and write a non-empty screenshot.
    String out = Staging.spawn(dir.resolve("prefs"), java.util.Map.of(), "--ui-smoke", "--root", root.toString(), "--channel",
        dir.resolve("channel/client").toUri().toString(), "--screenshot", shot.toString());
    assertTrue(out.contains("LAUNCHER_UI_PASS") && out.endsWith("EXIT 0"), out);
    assertTrue(Files.size(shot) > 0);
  }

  @Test
  void fileChooserGetsResonanceDelegates() throws Exception {
    edt(() -> {
      // The defaults are installed before the chooser is built so that its subcomponents pick up
      // the Resonance delegates. Check boxes are skipped because JCheckBox extends JToggleButton.
      ResonanceSwing.installDefaults();
      JFileChooser chooser = new JFileChooser(dir.toFile());
      java.util.List<java.awt.Component> parts = new java.util.ArrayList<>();
      collect(chooser, parts);
      // Guards against the loop below passing without checking any toggle button.
      assertTrue(parts.stream().anyMatch(c -> c instanceof JToggleButton));
      for (var c : parts) {
        if (c instanceof JToggleButton t && !(c instanceof JCheckBox)) assertTrue(t.getUI() instanceof ResonanceToggleUI);
        if (c instanceof JScrollBar s) assertTrue(s.getUI() instanceof ResonanceScrollBarUI);
      }
      return null;
    });
  }

  private static void collect(java.awt.Component c, java.util.List<java.awt.Component> out) {
    out.add(c);
    // Depth-first walk that adds each parent before its children.
    if (c instanceof java.awt.Container k) for (var child : k.getComponents()) collect(child, out);
  }

  @Test
  void windowInstallsTheGameOnItsOwn() throws Exception {
    open();
    label("Version installée : 1.0");
    label("Prêt à jouer.");
    label("1,5 / 1,5 Mo");
    // A finished install leaves the first progress bar found at 1000.
    assertEquals(1000, (int) edt(() -> find(JProgressBar.class, b -> true).getValue()));
  }

  @Test
  void repairRestoresDeletedAndChangedFiles() throws Exception {
    open();
    label("Prêt à jouer.");
    // One file is removed and one is altered, so repair has to handle both a missing file and
    // changed content.
    Files.delete(release().resolve("app/game.jar"));
    Files.writeString(release().resolve("assets/notes.txt"), "changed");
    settings();
    click("RÉPARER LES FICHIERS");
    // Succeeds once game.jar is back and notes.txt again holds the published "version 1.0".
    await("repair", () -> Files.exists(release().resolve("app/game.jar"))
        && Files.readString(release().resolve("assets/notes.txt")).equals("version 1.0"));
  }

  @Test
  void updateCheckOffersANewerGameThenSaysAllIsCurrent() throws Exception {
    open();
    label("Prêt à jouer.");
    settings();
    // Published and checked in one EDT event: a monitor probe that sees 2.0 can only queue its
    // install behind this check, which then offers the update.
    edt(() -> {
      publishClient("2.0", 2);
      find(JButton.class, b -> "VÉRIFIER LES MISES À JOUR".equals(b.getText())).doClick();
      return null;
    });
    // The check sees 2.0 and offers it instead of installing it silently. After the update, a
    // second check finds nothing newer and shows the launcher up-to-date dialog; OK returns to the
    // status text.
    label("MISE À JOUR DU JEU DISPONIBLE");
    click("METTRE À JOUR");
    label("Version installée : 2.0");
    click("VÉRIFIER LES MISES À JOUR");
    label("LAUNCHER DÉJÀ À JOUR");
    click("OK");
    label("Launcher à jour.");
  }

  @Test
  void recentLogsAreCopiedToTheClipboard() throws Exception {
    open();
    settings();
    click("Copier les logs récents");
    label("Aucun log récent à copier.");
    Files.createDirectories(root.resolve("userdata"));
    Files.write(root.resolve("userdata/launcher.log"),
        IntStream.range(0, 250).mapToObj(i -> "line " + i).collect(Collectors.toList()));
    click("Copier les logs récents");
    label("200 lignes copiées.");
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(copied.startsWith("line 50\n") && copied.endsWith("\nline 249"), copied);
  }

  @Test
  void soundSettingsStoreLevelsAndReducedMotion() throws Exception {
    open();
    settings();
    edt(() -> {
      var sliders = Ui.all(JSlider.class, s -> true);
      // 30 and 55 read back below as .30f master and .55f music, so the first slider is master,
      // the second is music, and 0–100 maps to 0–1.
      sliders.get(0).setValue(30);
      sliders.get(1).setValue(55);
      find(JCheckBox.class, c -> c.getText().equals("Réduire les animations")).doClick();
      return null;
    });
    // A new AudioDirector on the same directory reads the stored levels; its loader returns null
    // for every path.
    try (AudioDirector director = new AudioDirector(dir, (path, loop) -> null, true)) {
      assertEquals(.30f, director.master(), 1e-6);
      assertEquals(.55f, director.volume(AudioDirector.Bus.MUSIC), 1e-6);
    }
    assertTrue(ResonanceSwing.reduced());
    edt(() -> {
      // Switches reduced motion off again, because ResonanceSwing.reduced() is static state that
      // later tests in the same JVM would also see.
      find(JCheckBox.class, c -> c.getText().equals("Réduire les animations")).doClick();
      return null;
    });
  }

  @Test
  void monitorInstallsANewClientReleaseWithoutPrompt() throws Exception {
    open();
    label("Prêt à jouer.");
    // Published from the test thread with no click, so only the background monitor can install
    // 2.0.
    publishClient("2.0", 2);
    label("Version installée : 2.0");
    // The monitor installs without a prompt, so the update-available label must not exist at all.
    assertNull(edt(() -> find(javax.swing.JLabel.class, l -> "MISE À JOUR DU JEU DISPONIBLE".equals(l.getText()))));
  }

  @Test
  void failureShowsItsMessageRetryAndLog() throws Exception {
    Path current = dir.resolve("channel/client/current.json");
    // Prepends AAAA to the signature value in current.json, so the very first install fails
    // verification.
    Files.writeString(current, Files.readString(current).replace("\"signature\":\"", "\"signature\":\"AAAA"));
    open();
    JButton retry = await("retry", () -> find(JButton.class, b -> "RÉESSAYER".equals(b.getText()) && b.isEnabled()));
    // The failure is logged with both its code and the phase it happened in.
    assertTrue(Files.readString(root.resolve("userdata/launcher.log")).contains("code=SIGNATURE_INVALID phase=initial_install"));
    // A monitor probe soon overwrites the status: the texts shown now and from the retry on are kept.
    java.util.List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<>();
    edt(() -> {
      // Records the current texts and every later change, so a message that is quickly overwritten
      // is still seen by the await below.
      for (javax.swing.JLabel l : Ui.all(javax.swing.JLabel.class, l -> true)) {
        shown.add(String.valueOf(l.getText()));
        l.addPropertyChangeListener("text", e -> shown.add((String) e.getNewValue()));
      }
      retry.doClick();
      return null;
    });
    await("message", () -> shown.contains("Signature invalide · mise à jour bloquée."));
  }
}
