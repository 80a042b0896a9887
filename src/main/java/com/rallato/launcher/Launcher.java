/*
 * Installs, verifies, starts and self-updates a desktop game client and its world editor from a
 * signed release channel, behind a Swing window with account sign-in. main picks a mode from the
 * flags: headless commands drive the Patcher directly, --apply-self installs a new launcher
 * release and hands over to it, and --managed or --ui-smoke build the window. In the window, long
 * operations go through run(), which disables the buttons and queues a Task on one daemon worker
 * thread, so installs, logins and launches execute in submission order; results return to the
 * event thread through invokeLater. A scheduled monitor polls the launcher and game channels and
 * skips a pass while an operation, a probe or a prompt is active. Account state comes from
 * exchanging the stored account session for a game grant and reaches child processes through
 * environment variables.
 */
package com.rallato.launcher;

import com.rallato.audio.AudioDirector;
import com.rallato.discord.DiscordRichPresence;
import com.rallato.ui.ResonanceSwing;
import com.rallato.update.Patcher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public final class Launcher {
  /**
   * User preferences node holding the installation folder and the account keys account.identity,
   * account.remember and account.updateResume; it is assigned in the static block below.
   */
  private static final Preferences PREFS;
  /**
   * Used only when neither --channel nor the rallato.channel system property is given.
   */
  private static final String DEFAULT_CHANNEL =
      "https://staging-download.example/client/";
  /**
   * Installation folder; userdata, logs, marker files and the launcher's own install area all
   * resolve under it.
   */
  private final Path root;
  /**
   * Base URI of the game channel; selfPatcher() derives the launcher channel from it as the
   * sibling folder "launcher".
   */
  private final URI channel;
  /**
   * Patcher for the "client" component, shared by every install, plan and launch in this instance.
   */
  private final Patcher patcher;
  private final DiscordRichPresence discord;
  /**
   * Stays null in the headless modes, which is why many methods check it before touching the
   * window.
   */
  private JFrame frame;
  private JButton action;
  private JButton repair;
  private JButton folder;
  private JButton self;
  private JButton builder;
  private JButton prism;
  private JButton logout;
  private JButton settings;
  private JPopupMenu settingsMenu;
  private JLabel status;
  private JLabel installed;
  private JLabel transfer;
  private JProgressBar bar;
  private JPanel authPanel;
  /**
   * Switches authPanel between its "login" and "connected" cards.
   */
  private final CardLayout authCards = new CardLayout();
  private JTextField loginIdentifier;
  private JTextField registerUsername;
  private JTextField registerDisplay;
  private JTextField registerEmail;
  private JPasswordField loginPassword;
  private JPasswordField registerPassword;
  private JPasswordField registerConfirm;
  private JCheckBox remember;
  /**
   * Names the stage that was running; error() writes it into the failure report, so each long
   * method sets it before each risky step.
   */
  private volatile String operationStep = "idle";
  /**
   * Last game manifest fetched from the channel, replaced by refresh(), the repair and install
   * paths and play().
   */
  private Patcher.Signed remote;
  /**
   * True only when the installed manifest id equals the remote one and the plan lists no files;
   * refresh() and monitorUpdates() set it, error() clears it.
   */
  private volatile boolean ready;
  /**
   * Set while a launcher or game update prompt is open or a self-update runs; it stops further
   * prompts from stacking and pauses the monitor.
   */
  private volatile boolean selfUpdatePrompt;
  /**
   * Set by run() before the task is queued and cleared in its finally block; the monitor and the
   * update prompt skip their work while it is set.
   */
  private volatile boolean operationRunning;
  /**
   * Keeps a monitor pass from starting while another one is still probing the channels.
   */
  private volatile boolean updateProbeRunning;
  /**
   * Set when the previous launcher process asked for the session to be resumed after a
   * self-update; it lets restore proceed even when "remember" is off.
   */
  private volatile boolean resumeAfterUpdate;
  /**
   * Account client whose session is kept in userdata/account-session.
   */
  private final PrismIdClient prismId;
  /**
   * Empty means signed out; the launch, logout and button-visibility checks all test it with
   * isBlank().
   */
  private String prismIdentity = "";
  private String gameToken = "";
  private String realtimeUrl = "";
  /**
   * Roles from the last game grant; worldbuilder.open shows the builder button and
   * worldbuilder.use selects the editable workspace.
   */
  private Set<String> gameRoles = Set.of();
  /**
   * Counts consecutive failed restore attempts; a success resets it to zero.
   */
  private int restoreAttempts;
  private static final URI GAME_SESSION;
  /**
   * A single thread, so logins, installs and launches queued here execute one after another in
   * submission order.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "rallato-patcher");
            // Daemon threads do not keep the JVM alive once the window closes.
            t.setDaemon(true);
            return t;
          });
  /**
   * Runs the periodic update probe and also the delayed retries of restoreRememberedSession().
   */
  private final java.util.concurrent.ScheduledExecutorService updateMonitor =
      Executors.newSingleThreadScheduledExecutor(
          r -> {
            Thread t = new Thread(r, "rallato-update-monitor");
            t.setDaemon(true);
            return t;
          });
  private JDialog registrationDialog;
  /**
   * System.nanoTime() of the last progress update pushed to the window, used to throttle progress
   * repaints.
   */
  private final AtomicLong progressUiTime = new AtomicLong();
  /**
   * Launcher manifest id already examined by the monitor; while the remote id stays equal,
   * launcher checks are skipped.
   */
  private String checkedLauncherManifest = "";
  /**
   * Game manifest id last found fully installed; together with ready it lets the monitor return
   * early.
   */
  private String checkedGameManifest = "";

  static {
    // The static initializer runs before main, so the theme defaults are in place before any Swing
    // component is created.
    ResonanceSwing.installDefaults();
    PREFS = Preferences.userRoot().node("com/rallato/desktop-preview");
    GAME_SESSION = URI.create("https://staging-download.example/mmo/session");
  }

  /**
   * Uses the public key packaged with the launcher.
   */
  Launcher(Path root, URI channel) throws Exception {
    this(root, channel, releaseKey());
  }

  /**
   * Rich presence is disabled for launchers built this way, for example the one created after a
   * folder change.
   */
  Launcher(Path root, URI channel, PublicKey key) throws Exception {
    this(root, channel, key, DiscordRichPresence.disabled());
  }

  private Launcher(
      Path root, URI channel, PublicKey key, DiscordRichPresence discord)
      throws Exception {
    this.root = root;
    this.channel = channel;
    this.discord = discord;
    // The account session is stored under this installation's userdata, so changing folders
    // changes which stored session is used.
    prismId = new PrismIdClient(root.resolve("userdata/account-session"));
    patcher = new Patcher(channel, key, root, "client");
  }

  /**
   * Reads the DER-encoded public key from the classpath and hands it to Patcher.publicKey; a
   * missing resource raises SecurityException instead of returning null.
   */
  private static PublicKey releaseKey() throws Exception {
    try (java.io.InputStream in = Launcher.class.getResourceAsStream("/release-public.der")) {
      if (in == null) throw new SecurityException("Clé de signature absente");
      return Patcher.publicKey(in.readAllBytes());
    }
  }

  /**
   * The saved installation folder wins, otherwise RallatoResonance under the user's home.
   */
  private static Path defaultRoot() {
    // The "installation" key is the one the folder chooser writes.
    return Path.of(
        PREFS.get(
            "installation", Path.of(System.getProperty("user.home"), "RallatoResonance").toString()));
  }

  /**
   * Returns the value that follows the first occurrence of flag. The loop stops before the last
   * argument, so a flag with nothing after it yields the fallback. Example:
   * {"--root","/x","--play"} with "--root" gives "/x"; {"--play","--root"} gives the fallback.
   */
  private static String arg(String[] args, String flag, String fallback) {
    for (int i = 0; i < args.length - 1; i++) if (args[i].equals(flag)) return args[i + 1];
    return fallback;
  }

  public static void main(String[] args) throws Exception {
    // Flags are tested by membership; option values such as the root path land in the set too but
    // match no flag.
    Set<String> flags = new HashSet<>(Arrays.asList(args));
    Path root = Path.of(arg(args, "--root", defaultRoot().toString()));
    // Channel precedence is --channel, then the rallato.channel system property, then the default.
    URI channel =
        URI.create(arg(args, "--channel", System.getProperty("rallato.channel", DEFAULT_CHANNEL)));
    // Any of these flags means a headless run with no window, so rich presence is not started.
    boolean command =
        flags.contains("--apply-self")
            || flags.contains("--plan")
            || flags.contains("--install")
            || flags.contains("--repair")
            || flags.contains("--verify")
            || flags.contains("--play")
            || flags.contains("--builder");
    DiscordRichPresence discord =
        command
            ? DiscordRichPresence.disabled()
            : DiscordRichPresence.create(
                message -> appendLauncherLog(root, message));
    Launcher app = new Launcher(root, channel, releaseKey(), discord);
    discord.launcher();
    // Runs in the helper process started by startSelfUpdate(); the default pid 0 means no process
    // to wait for, and a non-numeric value fails in parseLong.
    if (flags.contains("--apply-self")) {
      app.applySelf(Long.parseLong(arg(args, "--wait-pid", "0")));
      return;
    }
    if (flags.contains("--plan")
        || flags.contains("--install")
        || flags.contains("--repair")
        || flags.contains("--verify")
        || flags.contains("--play")
        || flags.contains("--builder")) {
      // Prints each progress event as phase followed by completed/total.
      app.patcher.onProgress(p -> System.out.println(p.phase() + " " + p.completed() + "/" + p.total()));
      // --plan only prints the plan; --install and --repair both fetch, print and then install the
      // same manifest.
      if (flags.contains("--plan") || flags.contains("--install") || flags.contains("--repair")) {
        Patcher.Signed m = app.patcher.remote();
        Patcher.Plan plan = app.patcher.plan(m);
        System.out.println("PLAN files=" + plan.files() + " bytes=" + plan.bytes() + " version=" + m.manifest().version);
        if (!flags.contains("--plan")) app.patcher.install(m);
      }
      // Prints the path of the verified release.
      if (flags.contains("--verify")) System.out.println("VERIFIED " + app.patcher.verifiedRelease());
      if (flags.contains("--play")) {
        // --smoke is forwarded to play(), which skips the intro and passes --smoke to the client.
        int exit = app.play(flags.contains("--smoke"));
        // A non-zero client exit becomes an exception, so the command itself fails.
        if (exit != 0) throw new IOException("Le client a quitté avec le code " + exit);
      }
      if (flags.contains("--builder")) {
        int exit = app.openBuilder();
        if (exit != 0) throw new IOException("World Builder interrompu : " + exit);
      }
      return;
    }
    // A plain start never shows a window here: applySelf(0) installs the latest launcher release
    // and starts it with --managed, and this process then ends.
    if (!flags.contains("--managed") && !flags.contains("--ui-smoke")) {
      app.applySelf(0);
      return;
    }
    // Builds the window on the event thread and waits, so the frame exists before the handshake is
    // written.
    SwingUtilities.invokeAndWait(app::ui);
    // The handshake file is the path the parent applySelf() polls for; writing the pid into it
    // tells that process the new launcher came up.
    String handshake = System.getenv("RALLATO_LAUNCHER_HANDSHAKE");
    if (handshake != null)
      Files.writeString(Path.of(handshake), Long.toString(ProcessHandle.current().pid()));
    // UI smoke mode waits 4.5 seconds for the window to settle, captures it to a PNG and exits
    // with status 0.
    if (flags.contains("--ui-smoke")) {
      Thread.sleep(4500L);
      Rectangle bounds = app.frame.getBounds();
      ImageIO.write(
          new Robot().createScreenCapture(bounds),
          "png",
          Path.of(arg(args, "--screenshot", "/tmp/rallato-launcher.png")).toFile());
      System.out.println("LAUNCHER_UI_PASS");
      System.exit(0);
    }
  }

  /**
   * Builds the main window, wires every button to a queued task, then shows the frame, restores
   * the account session, queues the initial install and starts the update monitor.
   */
  private void ui() {
    frame = new JFrame("RALLATO • Resonance");
    Image icon = appIcon();
    if (icon != null) frame.setIconImage(icon);
    // The window has no native title bar; windowBar() supplies dragging, minimize and close.
    frame.setUndecorated(true);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(1180, 720);
    frame.setMinimumSize(new Dimension(980, 620));
    frame.setLocationRelativeTo(null);
    // Queued on the worker before the initial install, so the shortcut refresh completes first.
    refreshWindowsShortcuts();

    installed = new JLabel("Recherche de mises à jour…");
    status = new JLabel("Préparation…");
    transfer = new JLabel(" ");
    // The range 0..1000 gives the bar a resolution of tenths of a percent.
    bar = new JProgressBar(0, 1000);
    bar.setBorderPainted(false);
    bar.setStringPainted(false);
    bar.setForeground(new Color(105, 209, 246));
    bar.setBackground(new Color(35, 53, 66));
    builder = new JButton("World Builder");
    folder = new JButton("Dossier");
    repair = new JButton("Réparer");
    self = new JButton("Vérifier les mises à jour");
    logout = new JButton("Déconnexion");
    // The builder and logout buttons stay hidden until authenticated() runs.
    builder.setVisible(false);
    logout.setVisible(false);
    logout.setEnabled(false);
    settings = new JButton();
    settings.setName("launcher-settings");
    settings.setIcon(new GearIcon(19, new Color(225, 236, 243)));
    settings.setToolTipText("Options et paramètres");
    settings.setPreferredSize(new Dimension(46, 46));
    settings.setMargin(new Insets(0, 0, 0, 0));
    action = new JButton("JOUER");
    // JOUER is shown only after sign-in; refresh() also keeps it hidden while no identity is set.
    action.setVisible(false);
    styleButton(action, true);
    // The button array is a fixed set for styling only; enable() keeps its own list.
    for (JButton button : new JButton[] {builder, folder, repair, self, logout, settings})
      styleButton(button, false);
    // The folder, repair and update buttons are never added to the view; the settings window
    // reaches them through doClick().
    settings.addActionListener(e -> showSettingsWindow());
    LauncherView view =
        new LauncherView(
            authPanel(), installed, status, transfer, bar, action,
            new JButton[] {settings, builder, logout});
    JPanel shell = new JPanel(new BorderLayout());
    shell.setBorder(BorderFactory.createLineBorder(new Color(95, 63, 153)));
    // Closing stops the monitor, disposes the frame and ends the JVM, so queued worker tasks do
    // not finish.
    shell.add(
        windowBar(frame, () -> frame.setState(Frame.ICONIFIED), () -> {
          updateMonitor.shutdownNow();
          frame.dispose();
          System.exit(0);
        }, ""),
        BorderLayout.NORTH);
    shell.add(view, BorderLayout.CENTER);
    frame.setContentPane(shell);

    // The chosen folder becomes the default root for later starts. A new Launcher for that folder,
    // with the packaged key and Discord presence disabled, replaces this window. This launcher's
    // worker and monitor stop once their running tasks end.
    folder.addActionListener(
        e -> {
          JFileChooser chooser = new JFileChooser(root.toFile());
          chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            PREFS.put("installation", chooser.getSelectedFile().getAbsolutePath());
            updateMonitor.shutdown();
            worker.shutdown();
            frame.dispose();
            try {
              // Runs on the event thread inside the listener, so the replacement window is built
              // there.
              new Launcher(chooser.getSelectedFile().toPath(), channel).ui();
            } catch (Exception ex) {
              error(ex);
            }
          }
        });
    // Repair installs the fetched manifest directly without first asking needsUpdate(), unlike the
    // initial install.
    repair.addActionListener(
        e ->
            run(
                () -> {
                  remote = patcher.remote();
                  patcher.install(remote);
                  refresh();
                }));
    action.addActionListener(
        e ->
            run(
                () -> {
                  // ready decides between playing and installing; after a successful play the
                  // state is refreshed, and a non-zero exit reaches error() through run().
                  if (ready) {
                    status("Jeu en cours…");
                    int exit = play(false);
                    if (exit != 0) throw new IOException("Client interrompu : " + exit);
                    refresh();
                  } else {
                    remote = patcher.remote();
                    patcher.install(remote);
                    refresh();
                  }
                }));
    // The check itself runs on the worker; its prompts are posted back to the event thread.
    self.addActionListener(e -> run(this::checkLauncherUpdate));
    logout.addActionListener(e -> logoutPrism());
    // An editor exit other than 0 is reported through run() the same way as a client crash.
    builder.addActionListener(
        e ->
            run(
                () -> {
                  status("World Builder ouvert…");
                  int exit = openBuilder();
                  if (exit != 0) throw new IOException("World Builder interrompu : " + exit);
                  refresh();
                }));
    // Progress callbacks arrive from the patcher's thread; only the label and bar updates move to
    // the event thread.
    patcher.onProgress(
        p -> {
          long now = System.nanoTime();
          // Throttles updates to one per 80 ms (80 000 000 ns), but a "Prêt" event always passes
          // so the final state is never dropped. Example: events at 0, 30 and 90 ms show the first
          // and the third.
          if (!p.phase().equals("Prêt") && now - progressUiTime.get() < 80_000_000L) return;
          progressUiTime.set(now);
          SwingUtilities.invokeLater(
              () -> {
                // Maps the phase text to three labels: any phase starting with "Préparation",
                // exactly "Prêt", and everything else as downloading.
                status.setText(
                    p.phase().startsWith("Préparation")
                        ? "Préparation des fichiers…"
                        : p.phase().equals("Prêt")
                            ? "Prêt."
                            : "Téléchargement…");
                // A total of 0 shows a full bar; otherwise the long multiplier keeps the product
                // in long arithmetic. Example: 250 000 000 of 1 000 000 000 bytes gives 250.
                bar.setValue(p.total() == 0 ? 1000 : (int) (1000L * p.completed() / p.total()));
                // Clamped at zero so a completed count above the total never shows a negative
                // remainder.
                double remaining = Math.max(0, p.total() - p.completed());
                // French formatting uses a decimal comma. Example: 12 345 678 of 50 000 000 bytes
                // reads "12,3 / 50,0 Mo · reste 37,7 Mo".
                transfer.setText(
                    String.format(
                        java.util.Locale.FRANCE,
                        "%.1f / %.1f Mo · reste %.1f Mo",
                        p.completed() / 1_000_000.0,
                        p.total() / 1_000_000.0,
                        remaining / 1_000_000.0));
              });
        });
    frame.setVisible(true);
    // Session restore queues its own worker task, which runs after the shortcut refresh and before
    // the initial install.
    restoreRememberedSession();
    run(this::ensureGameInstalled);
    // The first probe runs 2 seconds after start, and each later one 10 seconds after the previous
    // pass ends.
    updateMonitor.scheduleWithFixedDelay(this::monitorUpdates, 2, 10, TimeUnit.SECONDS);
  }

  /**
   * The primary flag is stored as the client property "primary" as well as passed to
   * ResonanceSwing.button.
   */
  private static void styleButton(JButton button, boolean primary) {
    button.putClientProperty("primary", primary);
    ResonanceSwing.button(button, primary);
  }

  private static Image appIcon() {
    // Any failure, including a missing resource, yields null, and callers then keep the default
    // icon.
    try {
      return com.rallato.ui.BrandIcon.transparentMatte(ImageIO.read(Launcher.class.getResource("/app-icon.png")));
    } catch (Exception ignored) {
      return null;
    }
  }

  // Runs in the background on Windows; failures are only reported on stderr.
  private void refreshWindowsShortcuts() {
    if (!Patcher.platform().startsWith("windows")) return;
    worker.submit(
        () -> {
          try {
            // The generated icon is rewritten under userdata on each start.
            Path icon = root.resolve("userdata/rallato-v75.ico");
            Files.createDirectories(icon.getParent());
            try (java.io.InputStream in =
                Launcher.class.getResourceAsStream("/app-icon.png")) {
              // Without the packaged image the task ends quietly, before the script is copied or
              // run.
              if (in == null) return;
              Files.write(icon, com.rallato.ui.BrandIcon.ico(ImageIO.read(in)));
            }
            Path script = root.resolve("userdata/refresh-shortcuts.ps1");
            try (java.io.InputStream in =
                Launcher.class.getResourceAsStream("/refresh-shortcuts.ps1")) {
              // The script is overwritten each time so the installed copy matches the packaged
              // one.
              Files.copy(in, script, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            // Runs the script non-interactively with the install root and icon path as arguments;
            // its combined output goes to userdata/shortcuts.log.
            Process child = new ProcessBuilder(
                    "powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                    "-InstallRoot", root.toAbsolutePath().toString(),
                    "-IconPath", icon.toAbsolutePath().toString())
                .redirectErrorStream(true)
                .redirectOutput(root.resolve("userdata/shortcuts.log").toFile())
                .start();
            // Waits at most 20 seconds, then kills the script; until then the single worker is
            // occupied and later tasks wait.
            if (!child.waitFor(20, TimeUnit.SECONDS)) child.destroy();
          } catch (Exception ex) {
            // Only the exception's class name is printed.
            System.err.println("Shortcut refresh failed: " + ex.getClass().getSimpleName());
          }
        });
  }

  /**
   * Every entry replays a click on the hidden folder, repair or update button, so the menu shares
   * their listeners and enabled state.
   */
  private JPopupMenu settingsMenu() {
    JPopupMenu menu = new JPopupMenu();
    menu.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(96, 132, 143)),
            new EmptyBorder(6, 6, 6, 6)));
    menu.setBackground(new Color(16, 29, 41));
    menu.add(menuAction("Choisir le dossier d’installation…", folder));
    menu.add(menuAction("Réparer les fichiers du jeu", repair));
    menu.addSeparator();
    menu.add(menuAction("Vérifier les mises à jour", self));
    return menu;
  }

  private JMenuItem menuAction(String text, JButton source) {
    JMenuItem item = new JMenuItem(text);
    item.setFont(new Font("SansSerif", Font.PLAIN, 13));
    item.setForeground(new Color(225, 236, 243));
    item.setBackground(new Color(16, 29, 41));
    item.setOpaque(true);
    item.setBorder(new EmptyBorder(10, 12, 10, 28));
    // doClick() on a disabled button fires no action, so while enable(false) is in effect these
    // entries do nothing.
    item.addActionListener(e -> source.doClick());
    return item;
  }

  /**
   * Trims and compares case-insensitively; null is false. Example: " worldsmith " is true.
   */
  static boolean isBuilderAccount(String identity) {
    return identity != null && identity.trim().equalsIgnoreCase("WORLDSMITH");
  }

  /**
   * Builds the custom title bar used by both the main frame and the settings dialog; the title
   * label may be empty.
   */
  private JPanel windowBar(Window window, Runnable minimize, Runnable close, String title) {
    JPanel bar = new JPanel(new BorderLayout());
    bar.setBackground(new Color(8, 7, 28));
    bar.setBorder(new EmptyBorder(0, 12, 0, 4));
    bar.setPreferredSize(new Dimension(100, 38));
    JLabel label = new JLabel(title);
    label.setForeground(new Color(163, 140, 202));
    label.setFont(new Font("SansSerif", Font.BOLD, 10));
    bar.add(label, BorderLayout.WEST);
    JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    controls.setOpaque(false);
    JButton min = windowControl(new WindowIcon(false), minimize, "Réduire");
    JButton exit = windowControl(new WindowIcon(true), close, "Fermer");
    controls.add(min);
    controls.add(exit);
    bar.add(controls, BorderLayout.EAST);
    // Dragging keeps the point where the mouse was pressed under the cursor. Example: pressed at
    // (40, 10) inside the bar, cursor at screen (500, 300), window placed at (460, 290).
    MouseAdapter drag =
        new MouseAdapter() {
          // Offset of the press inside the bar, replaced on each press.
          Point origin;

          @Override
          public void mousePressed(MouseEvent e) {
            origin = e.getPoint();
          }

          @Override
          public void mouseDragged(MouseEvent e) {
            Point screen = e.getLocationOnScreen();
            window.setLocation(screen.x - origin.x, screen.y - origin.y);
          }
        };
    bar.addMouseListener(drag);
    bar.addMouseMotionListener(drag);
    return bar;
  }

  /**
   * Flat icon button that runs the given action on click.
   */
  private JButton windowControl(Icon icon, Runnable action, String tip) {
    JButton b = new JButton(icon);
    b.setToolTipText(tip);
    b.setPreferredSize(new Dimension(42, 36));
    b.setOpaque(false);
    b.setContentAreaFilled(false);
    b.setBorderPainted(false);
    b.setFocusPainted(false);
    b.addActionListener(e -> action.run());
    return b;
  }

  /**
   * Opens a new settings dialog on each call; its buttons delegate to the main window's hidden
   * buttons.
   */
  private void showSettingsWindow() {
    // Modeless, so the main window stays usable while settings are open.
    JDialog dialog = new JDialog(frame, Dialog.ModalityType.MODELESS);
    Image icon = appIcon();
    if (icon != null) dialog.setIconImage(icon);
    dialog.setUndecorated(true);
    dialog.setSize(720, 480);
    dialog.setMinimumSize(new Dimension(640, 420));
    dialog.setLocationRelativeTo(frame);
    JPanel shell = new JPanel(new BorderLayout());
    shell.setBackground(new Color(9, 8, 29));
    shell.setBorder(BorderFactory.createLineBorder(new Color(127, 75, 205)));
    // Minimize is a no-op for this dialog; close disposes it.
    shell.add(windowBar(dialog, () -> {}, dialog::dispose, "PARAMÈTRES"), BorderLayout.NORTH);

    // The category names double as the CardLayout keys of the content panel.
    String[] names = {"Installation", "Maintenance", "Son et animations"};
    JList<String> categories = new JList<>(names);
    categories.setSelectedIndex(0);
    categories.setFixedCellHeight(48);
    categories.setBackground(new Color(13, 11, 38));
    categories.setForeground(new Color(224, 216, 240));
    categories.setSelectionBackground(new Color(73, 44, 119));
    categories.setSelectionForeground(Color.WHITE);
    categories.setBorder(new EmptyBorder(16, 12, 16, 12));
    categories.setPreferredSize(new Dimension(190, 300));
    CardLayout cards = new CardLayout();
    JPanel content = new JPanel(cards);
    content.setBackground(new Color(15, 12, 42));

    JPanel install =
        settingsCategory("INSTALLATION", "Choisissez l’emplacement utilisé pour les fichiers du jeu.");
    JLabel path = new JLabel(root.toAbsolutePath().toString());
    path.setForeground(new Color(184, 174, 207));
    path.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    install.add(path);
    install.add(Box.createVerticalStrut(18));
    JButton choose = new JButton("CHOISIR LE DOSSIER");
    styleButton(choose, false);
    choose.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    // Delegates to the folder button, so choosing a folder here rebuilds the whole launcher.
    choose.addActionListener(e -> folder.doClick());
    install.add(choose);

    JPanel maintenance = settingsCategory("MAINTENANCE", "Vérifiez ou restaurez les fichiers installés.");
    JButton repairAction = new JButton("RÉPARER LES FICHIERS");
    JButton updateAction = new JButton("VÉRIFIER LES MISES À JOUR");
    styleButton(repairAction, false);
    styleButton(updateAction, true);
    repairAction.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    updateAction.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    repairAction.addActionListener(e -> repair.doClick());
    updateAction.addActionListener(e -> self.doClick());
    maintenance.add(repairAction);
    maintenance.add(Box.createVerticalStrut(12));
    maintenance.add(updateAction);
    addLogCopyControls(maintenance);

    content.add(install, names[0]);
    content.add(maintenance, names[1]);
    // A new AudioDirector is created for each dialog.
    AudioDirector audioSettings = new AudioDirector(root);
    content.add(ResonanceSwing.audioSettings(audioSettings), names[2]);
    // dispose() fires windowClosed, so both the close button and the default close operation
    // release the audio director.
    dialog.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent e) {
            audioSettings.close();
          }
        });
    categories.addListSelectionListener(
        e -> {
          // Adjusting events during a mouse drag are ignored; only the settled selection switches
          // the card.
          if (!e.getValueIsAdjusting()) cards.show(content, categories.getSelectedValue());
        });
    shell.add(categories, BorderLayout.WEST);
    shell.add(content, BorderLayout.CENTER);
    ResonanceSwing.themeTree(shell);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setContentPane(shell);
    dialog.setVisible(true);
  }

  /**
   * Adds a button that copies the recent end of launcher.log to the system clipboard, plus a label
   * reporting the outcome.
   */
  private void addLogCopyControls(JPanel maintenance) {
    JButton copy = new JButton("Copier les logs récents");
    copy.setName("copy-recent-launcher-logs");
    styleButton(copy, false);
    copy.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    JLabel result = new JLabel("Les 200 dernières lignes de launcher.log.");
    result.setForeground(new Color(175, 163, 199));
    result.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    copy.addActionListener(
        event -> {
          // Disabled until done() runs, so a second copy cannot start while one is in progress.
          copy.setEnabled(false);
          result.setText("Lecture des logs…");
          new javax.swing.SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {
              // Reads the log and fills the clipboard off the event thread; the returned line
              // count feeds done().
              return RecentLauncherLogs.copy(
                  root.resolve("userdata/launcher.log"), Toolkit.getDefaultToolkit().getSystemClipboard());
            }

            @Override
            protected void done() {
              copy.setEnabled(true);
              try {
                // get() rethrows the background failure wrapped in ExecutionException; a count of
                // 0 gets its own message.
                int lines = get();
                result.setText(
                    lines == 0 ? "Aucun log récent à copier." : lines + " lignes copiées. Prêtes à coller.");
              } catch (Exception failure) {
                // Unwraps the background failure; Clipboard.setContents throws
                // IllegalStateException when the clipboard is unavailable, which is reported as
                // busy.
                Throwable cause =
                    failure instanceof ExecutionException ? failure.getCause() : failure;
                result.setText(
                    cause instanceof IllegalStateException
                        ? "Presse-papiers occupé. Réessayez."
                        : "Impossible de copier les logs. Réessayez.");
              }
            }
          }.execute();
        });
    maintenance.add(Box.createVerticalStrut(12));
    maintenance.add(copy);
    maintenance.add(Box.createVerticalStrut(8));
    maintenance.add(result);
  }

  /**
   * Vertical panel with a heading and description; callers append their own controls after the
   * trailing gap.
   */
  private JPanel settingsCategory(String title, String description) {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setBorder(new EmptyBorder(42, 42, 42, 42));
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    JLabel heading = new JLabel(title);
    heading.setForeground(new Color(238, 224, 255));
    heading.setFont(new Font("SansSerif", Font.BOLD, 22));
    heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    JLabel copy = new JLabel(description);
    copy.setForeground(new Color(175, 163, 199));
    copy.setFont(new Font("SansSerif", Font.PLAIN, 13));
    copy.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    p.add(heading);
    p.add(Box.createVerticalStrut(10));
    p.add(copy);
    p.add(Box.createVerticalStrut(32));
    return p;
  }

  private static void styleField(JComponent field) {
    field.setBackground(new Color(12, 25, 40));
    // Only text components have a caret, so other components skip that step.
    if (field instanceof JTextComponent) ((JTextComponent) field).setCaretColor(Color.WHITE);
    field.setForeground(new Color(238, 244, 247));
    field.setFont(new Font("SansSerif", Font.PLAIN, 14));
    field.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(112, 101, 163)), new EmptyBorder(6, 8, 6, 8)));
  }

  /**
   * Builds the account area; the field is assigned before showAccount() because showAccount()
   * switches cards on it.
   */
  private JComponent authPanel() {
    authPanel = new JPanel(authCards);
    authPanel.setOpaque(false);
    authPanel.add(loginForm(), "login");
    authPanel.add(connectedPanel(), "connected");
    showAccount("login");
    return authPanel;
  }

  /**
   * "register" opens a fresh modeless dialog, disposing any earlier one, and leaves the card
   * unchanged; any other state closes that dialog and shows the named card.
   */
  private void showAccount(String state) {
    if (state.equals("register") && frame != null) {
      if (registrationDialog != null) registrationDialog.dispose();
      registrationDialog =
          new JDialog(frame, "Créer mon compte PRISM ID", Dialog.ModalityType.MODELESS);
      JPanel content = new JPanel(new BorderLayout());
      content.setBackground(new Color(17, 19, 39));
      content.setBorder(new EmptyBorder(24, 26, 24, 26));
      content.add(registerForm());
      registrationDialog.setContentPane(content);
      registrationDialog.setSize(480, 530);
      registrationDialog.setResizable(false);
      registrationDialog.setLocationRelativeTo(frame);
      registrationDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      registrationDialog.setVisible(true);
      return;
    }
    // Leaving registration by any route closes the dialog, including after a successful sign-up.
    if (registrationDialog != null) {
      registrationDialog.dispose();
      registrationDialog = null;
    }
    authCards.show(authPanel, state);
    if (frame != null) {
      frame.getContentPane().revalidate();
      frame.getContentPane().repaint();
    }
  }

  private JPanel authBase() {
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    p.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    return p;
  }

  /**
   * Label and field on one row; the fixed label width lines the fields up, and the 36-pixel
   * maximum height stops BoxLayout from stretching rows.
   */
  private JPanel authRow(String label, JComponent field) {
    JPanel row = new JPanel(new BorderLayout(8, 0));
    row.setOpaque(false);
    JLabel text = new JLabel(label);
    text.setPreferredSize(new Dimension(104, 26));
    text.setForeground(new Color(218, 230, 239));
    row.add(text, BorderLayout.WEST);
    row.add(field, BorderLayout.CENTER);
    styleField(field);
    row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    row.setPreferredSize(new Dimension(320, 36));
    row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
    return row;
  }

  private JPanel loginForm() {
    JPanel p = authBase();
    JLabel heading = new JLabel("CONNEXION");
    heading.setForeground(new Color(105, 209, 246));
    heading.setFont(new Font("SansSerif", Font.BOLD, 12));
    heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    // Prefilled with the last identity saved by persistSession() or startSelfUpdate().
    loginIdentifier = new JTextField(PREFS.get("account.identity", ""));
    loginPassword = new JPasswordField();
    // Enter in the identifier moves focus to the password field.
    loginIdentifier.addActionListener(e -> loginPassword.requestFocusInWindow());
    loginPassword.addActionListener(
        e -> {
          // Enter in the password submits only while the button is enabled, so a login in flight
          // is not sent twice.
          if (prism.isEnabled()) prism.doClick();
        });
    p.add(heading);
    p.add(Box.createVerticalStrut(9));
    p.add(authRow("Identifiant", loginIdentifier));
    p.add(Box.createVerticalStrut(6));
    p.add(authRow("Mot de passe", loginPassword));
    // Ticked by default; persistSession() reads it after each successful sign-in.
    remember = new JCheckBox("Rester connecté sur cet appareil", true);
    remember.setOpaque(false);
    remember.setForeground(new Color(205, 220, 228));
    remember.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    p.add(Box.createVerticalStrut(6));
    p.add(remember);
    p.add(Box.createVerticalStrut(10));
    prism = new JButton("SE CONNECTER");
    prism.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    prism.putClientProperty("compact", true);
    styleButton(prism, true);
    prism.addActionListener(e -> submitLogin());
    JButton create = new JButton("Créer un compte");
    create.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    create.putClientProperty("compact", true);
    styleButton(create, false);
    create.addActionListener(e -> showAccount("register"));
    JPanel actions = new JPanel(new GridLayout(1, 2, 8, 0));
    actions.setOpaque(false);
    actions.add(prism);
    actions.add(create);
    actions.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
    p.add(actions);
    return p;
  }

  /**
   * The fields are recreated each time the dialog opens, so the register fields always refer to
   * the visible dialog.
   */
  private JPanel registerForm() {
    JPanel p = authBase();
    JLabel heading = new JLabel("CRÉER MON COMPTE");
    heading.setForeground(new Color(105, 209, 246));
    heading.setFont(new Font("SansSerif", Font.BOLD, 12));
    heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    registerUsername = new JTextField();
    registerDisplay = new JTextField();
    registerEmail = new JTextField();
    registerPassword = new JPasswordField();
    registerConfirm = new JPasswordField();
    p.add(heading);
    p.add(Box.createVerticalStrut(8));
    p.add(authRow("Pseudo", registerUsername));
    p.add(Box.createVerticalStrut(5));
    p.add(authRow("Nom affiché", registerDisplay));
    p.add(Box.createVerticalStrut(5));
    p.add(authRow("E-mail", registerEmail));
    p.add(Box.createVerticalStrut(5));
    p.add(authRow("Mot de passe", registerPassword));
    p.add(Box.createVerticalStrut(5));
    p.add(authRow("Confirmation", registerConfirm));
    p.add(Box.createVerticalStrut(10));
    JButton create = new JButton("CRÉER MON COMPTE");
    create.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    create.putClientProperty("compact", true);
    styleButton(create, true);
    create.addActionListener(e -> submitRegister(create));
    JButton back = new JButton("J’ai déjà un compte");
    back.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    styleButton(back, false);
    back.addActionListener(e -> showAccount("login"));
    p.add(create);
    p.add(Box.createVerticalStrut(5));
    p.add(back);
    return p;
  }

  private JPanel connectedPanel() {
    JPanel p = authBase();
    JLabel heading = new JLabel("● CONNECTÉ");
    heading.setForeground(new Color(105, 209, 246));
    heading.setFont(new Font("SansSerif", Font.BOLD, 12));
    heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    JLabel identity = new JLabel();
    identity.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    // The name lets authenticated() locate this label through find().
    identity.setName("prism-identity");
    identity.setForeground(Color.WHITE);
    identity.setFont(new Font("SansSerif", Font.BOLD, 18));
    p.add(heading);
    p.add(Box.createVerticalStrut(10));
    p.add(identity);
    JLabel note = new JLabel("Prêt pour une nouvelle aventure ?");
    note.setForeground(new Color(174, 165, 197));
    note.setFont(new Font("SansSerif", Font.PLAIN, 12));
    p.add(Box.createVerticalStrut(6));
    p.add(note);
    return p;
  }

  /**
   * The session cookies reach the disk only when the box is ticked. The flush writes the
   * preferences out at once, so they survive an immediate exit.
   */
  private void persistSession(GameGrant grant) throws Exception {
    // Read on the worker thread after the grant arrives, so the state of the box at that moment
    // decides persistence.
    if (remember.isSelected()) prismId.persist();
    PREFS.putBoolean("account.remember", remember.isSelected());
    PREFS.put("account.identity", grant.name());
    PREFS.flush();
  }

  /**
   * Reads the password as a char array on the event thread and disables the button, then signs in,
   * fetches the game grant and persists on the worker.
   */
  private void submitLogin() {
    char[] secret = loginPassword.getPassword();
    String identity = loginIdentifier.getText().trim();
    prism.setEnabled(false);
    // Shares the single worker, so a login waits behind any queued install or launch.
    worker.submit(
        () -> {
          try {
            PrismIdClient.Result result = prismId.login(identity, secret);
            // The password copy is zeroed right after the login call, and again in the failure
            // path.
            Arrays.fill(secret, '\0');
            GameGrant grant = null;
            // A grant is requested only after a successful login; if the exchange or persistence
            // fails, the catch below logs it and re-enables the button.
            if (result.ok()) {
              grant = exchangeGameToken();
              persistSession(grant);
            }
            // Effectively-final copy so the event-thread lambda can capture the grant.
            GameGrant accepted = grant;
            SwingUtilities.invokeLater(
                () -> {
                  // On rejection the server's message is shown, the password is cleared, and focus
                  // returns to it for another try.
                  if (result.ok() && accepted != null) {
                    authenticated(accepted);
                  } else {
                    status(result.message());
                    loginPassword.setText("");
                    loginPassword.requestFocusInWindow();
                    prism.setEnabled(true);
                  }
                });
          } catch (Exception ex) {
            Arrays.fill(secret, '\0');
            SwingUtilities.invokeLater(
                () -> {
                  // The failure report is tagged "prism_login" in launcher.log.
                  launcherLog(LauncherFailure.of(ex).report("prism_login"));
                  status("Connexion impossible · consulter launcher.log.");
                  prism.setEnabled(true);
                });
          }
        });
  }

  /**
   * Same flow as submitLogin(), with both password copies zeroed; the text fields are read when
   * the task runs on the worker.
   */
  private void submitRegister(JButton create) {
    char[] secret = registerPassword.getPassword();
    char[] repeat = registerConfirm.getPassword();
    create.setEnabled(false);
    worker.submit(
        () -> {
          try {
            PrismIdClient.Result result =
                prismId.register(
                    registerUsername.getText().trim(),
                    registerDisplay.getText().trim(),
                    registerEmail.getText().trim(),
                    secret,
                    repeat);
            Arrays.fill(secret, '\0');
            Arrays.fill(repeat, '\0');
            // A failed sign-up skips the token exchange, so grant stays null and the dialog stays
            // open with the server's message.
            GameGrant grant = result.ok() ? exchangeGameToken() : null;
            if (grant != null) persistSession(grant);
            SwingUtilities.invokeLater(
                () -> {
                  if (result.ok() && grant != null) {
                    authenticated(grant);
                  } else {
                    status(result.message());
                    create.setEnabled(true);
                  }
                });
          } catch (Exception ex) {
            Arrays.fill(secret, '\0');
            Arrays.fill(repeat, '\0');
            SwingUtilities.invokeLater(
                () -> {
                  launcherLog(LauncherFailure.of(ex).report("prism_register"));
                  status("Création impossible · consulter launcher.log.");
                  create.setEnabled(true);
                });
          }
        });
  }

  /**
   * Turns the stored account session into a game grant: token, display name, realtime address and
   * roles.
   */
  private GameGrant exchangeGameToken() throws Exception {
    String session = prismId.sessionCookieHeader();
    // A blank cookie header fails before any network call.
    if (session.isBlank()) throw new LauncherFailure.SessionExpired();
    // Sends {"session": <cookie header>} as JSON with a 10-second request timeout; the client
    // below has an 8-second connect timeout.
    HttpRequest request =
        HttpRequest.newBuilder(GAME_SESSION)
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .POST(
                HttpRequest.BodyPublishers.ofString(
                    new com.google.gson.Gson().toJson(Map.of("session", session))))
            .build();
    HttpResponse<String> response =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build()
            .send(request, HttpResponse.BodyHandlers.ofString());
    // 401 and 403 mean the session is no longer accepted; error() signs the user out for this
    // failure.
    if (response.statusCode() == 401 || response.statusCode() == 403)
      throw new LauncherFailure.SessionExpired();
    // Any other non-200 status is treated as a temporary outage and reports the status code.
    if (response.statusCode() != 200)
      throw new IOException(
          "Échange de session temporairement indisponible (" + response.statusCode() + ")");
    // The body must be a JSON object with token, name and realtime strings and a roles array; a
    // missing field makes the parsing calls throw.
    com.google.gson.JsonObject body =
        com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
    Set<String> roles = new HashSet<>();
    for (com.google.gson.JsonElement e : body.getAsJsonArray("roles")) roles.add(e.getAsString());
    // Roles are copied into an unmodifiable set.
    return new GameGrant(
        body.get("token").getAsString(),
        body.get("name").getAsString(),
        body.get("realtime").getAsString(),
        Set.copyOf(roles));
  }

  /**
   * Applies a grant to the account fields and switches the window to the signed-in state; it runs
   * on the event thread.
   */
  private void authenticated(GameGrant grant) {
    prismIdentity = grant.name();
    gameToken = grant.token();
    realtimeUrl = grant.realtime();
    gameRoles = grant.roles();
    Component label = find(authPanel, "prism-identity");
    if (label instanceof JLabel)
      ((JLabel) label).setText("Bienvenue, " + prismIdentity);
    showAccount("connected");
    logout.setVisible(true);
    logout.setEnabled(true);
    // The builder button appears only with the worldbuilder.open role.
    builder.setVisible(gameRoles.contains("worldbuilder.open"));
    action.setVisible(true);
    status("Connecté.");
    frame.revalidate();
    frame.repaint();
  }

  /**
   * Signs back in from the stored session at startup, or after a self-update, and retries on
   * temporary failures.
   */
  private void restoreRememberedSession() {
    // The resume flag is consumed once: it is copied into the field and removed from the
    // preferences.
    if (PREFS.getBoolean("account.updateResume", false)) {
      resumeAfterUpdate = true;
      PREFS.remove("account.updateResume");
    }
    // Proceeds only if "remember" was ticked or a self-update asked for the session to resume, and
    // only with a saved identity.
    if (!PREFS.getBoolean("account.remember", false) && !resumeAfterUpdate) return;
    String identity = PREFS.get("account.identity", "");
    if (identity.isBlank()) return;
    worker.submit(
        () -> {
          try {
            // With no stored cookie there is nothing to restore, so the saved account state is
            // cleared on the event thread.
            if (prismId.sessionCookieHeader().isBlank()) {
              SwingUtilities.invokeLater(this::forgetRememberedSession);
              return;
            }
            GameGrant grant = exchangeGameToken();
            // A success resets the retry count and the resume flag before the window switches to
            // signed in.
            restoreAttempts = 0;
            resumeAfterUpdate = false;
            SwingUtilities.invokeLater(() -> authenticated(grant));
          } catch (SecurityException expired) {
            // A SecurityException from the exchange is treated as an expired session and clears
            // the saved account.
            SwingUtilities.invokeLater(this::forgetRememberedSession);
          } catch (Exception unavailable) {
            // Other failures retry after 3 seconds on the monitor thread, re-entering this method.
            // Example: with the service down, attempts 1 to 5 each schedule a retry and the sixth
            // failure shows the message, six tries in all.
            if (++restoreAttempts <= 5) {
              updateMonitor.schedule(this::restoreRememberedSession, 3, TimeUnit.SECONDS);
            } else {
              status("Connexion temporairement indisponible.");
            }
          }
        });
  }

  /**
   * Drops the stored session and the saved account keys and unticks the box; the window state is
   * left to logoutPrism().
   */
  private void forgetRememberedSession() {
    resumeAfterUpdate = false;
    prismId.logout();
    PREFS.remove("account.identity");
    PREFS.remove("account.updateResume");
    PREFS.putBoolean("account.remember", false);
    if (remember != null) remember.setSelected(false);
  }

  /**
   * Clears the account fields and returns the window to the login card; the null checks let it run
   * whatever parts of the window exist.
   */
  private void logoutPrism() {
    forgetRememberedSession();
    prismIdentity = "";
    gameToken = "";
    realtimeUrl = "";
    gameRoles = Set.of();
    if (logout != null) {
      logout.setEnabled(false);
      logout.setVisible(false);
    }
    if (builder != null) builder.setVisible(false);
    if (action != null) action.setVisible(false);
    if (authPanel != null) showAccount("login");
    if (loginPassword != null) loginPassword.setText("");
    status("Déconnecté.");
    if (frame != null) {
      frame.revalidate();
      frame.repaint();
    }
  }

  /**
   * Depth-first search by component name that returns the first match, starting with root itself;
   * null when none matches.
   */
  private static Component find(Component root, String name) {
    if (name.equals(root.getName())) return root;
    if (root instanceof Container)
      for (Component child : ((Container) root).getComponents()) {
        Component found = find(child, name);
        if (found != null) return found;
      }
    return null;
  }

  /**
   * Runs the self-update as an operation; it is skipped while any prompt, operation or closed
   * window makes it unsafe to show.
   */
  private void showLauncherUpdate(Patcher.Plan plan) {
    if (selfUpdatePrompt || operationRunning || frame == null || !frame.isDisplayable()) return;
    selfUpdatePrompt = true;
    status("Mise à jour du launcher… Redémarrage automatique.");
    // On success startSelfUpdate() ends the process; if it returns or throws, the finally block
    // reopens prompts.
    run(
        () -> {
          try {
            startSelfUpdate();
          } finally {
            selfUpdatePrompt = false;
          }
        });
  }

  /**
   * Dims the main window and shows a modal "already up to date" card; setVisible blocks until OK
   * is pressed.
   */
  private void showLauncherCurrent() {
    if (selfUpdatePrompt || frame == null || !frame.isDisplayable()) return;
    selfUpdatePrompt = true;
    // Glass pane overlay painted with alpha 178 of 255, about 70 percent opaque.
    JPanel dim = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        java.awt.Graphics2D overlay = (java.awt.Graphics2D) g.create();
        overlay.setColor(new Color(5, 9, 16, 178));
        overlay.fillRect(0, 0, getWidth(), getHeight());
        overlay.dispose();
      }
    };
    dim.setOpaque(false);
    frame.setGlassPane(dim);
    dim.setVisible(true);
    JDialog dialog = new JDialog(frame, "Launcher déjà à jour", Dialog.ModalityType.APPLICATION_MODAL);
    // Closing is disabled, so OK is the only way out and always clears the prompt flag and the
    // overlay.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.setUndecorated(true);
    dialog.setAlwaysOnTop(true);
    JPanel card = new JPanel();
    card.setBackground(new Color(24, 35, 52));
    card.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(127, 194, 180), 1),
            new EmptyBorder(28, 32, 26, 32)));
    card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
    JLabel title = new JLabel("LAUNCHER DÉJÀ À JOUR");
    title.setAlignmentX(Component.LEFT_ALIGNMENT);
    title.setFont(new Font("SansSerif", Font.BOLD, 17));
    title.setForeground(new Color(224, 239, 233));
    JLabel text = new JLabel("Vous utilisez la dernière version disponible.");
    text.setAlignmentX(Component.LEFT_ALIGNMENT);
    text.setForeground(new Color(199, 213, 226));
    text.setFont(new Font("SansSerif", Font.PLAIN, 14));
    JButton ok = new JButton("OK");
    ok.setAlignmentX(Component.LEFT_ALIGNMENT);
    styleButton(ok, true);
    ok.addActionListener(
        e -> {
          dialog.dispose();
          dim.setVisible(false);
          selfUpdatePrompt = false;
          status("Launcher à jour.");
        });
    card.add(title);
    card.add(Box.createVerticalStrut(16));
    card.add(text);
    card.add(Box.createVerticalStrut(24));
    card.add(ok);
    dialog.setContentPane(card);
    dialog.pack();
    dialog.setMinimumSize(new Dimension(440, 200));
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
  }

  /**
   * Modal prompt offering the pending game update, showing the plan's download size.
   */
  private void showGameUpdate(Patcher.Plan plan) {
    if (selfUpdatePrompt || frame == null || !frame.isDisplayable()) return;
    selfUpdatePrompt = true;
    JDialog dialog = new JDialog(frame, "Mise à jour du jeu disponible", Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setUndecorated(true);
    dialog.setAlwaysOnTop(true);
    JPanel card = new JPanel();
    card.setBackground(new Color(24, 35, 52));
    card.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(127, 194, 180)),
            new EmptyBorder(28, 32, 26, 32)));
    card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
    JLabel title = new JLabel("MISE À JOUR DU JEU DISPONIBLE");
    // Example: 123 456 789 bytes reads "Une nouvelle version est prête • 123,5 Mo".
    JLabel text =
        new JLabel(
            String.format(
                java.util.Locale.FRANCE,
                "Une nouvelle version est prête • %.1f Mo",
                plan.bytes() / 1_000_000.0));
    title.setForeground(new Color(224, 239, 233));
    title.setFont(new Font("SansSerif", Font.BOLD, 17));
    text.setForeground(new Color(199, 213, 226));
    JButton update = new JButton("METTRE À JOUR");
    styleButton(update, true);
    // The prompt flag is cleared before the install is queued, so the monitor can resume once the
    // operation ends.
    update.addActionListener(
        e -> {
          dialog.dispose();
          selfUpdatePrompt = false;
          run(
              () -> {
                remote = patcher.remote();
                patcher.install(remote);
                refresh();
              });
        });
    card.add(title);
    card.add(Box.createVerticalStrut(16));
    card.add(text);
    card.add(Box.createVerticalStrut(24));
    card.add(update);
    dialog.setContentPane(card);
    dialog.pack();
    dialog.setMinimumSize(new Dimension(470, 210));
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
  }

  /**
   * One monitor pass: checks the launcher channel first, then the game channel, and either
   * prompts, marks the game ready or queues an update.
   */
  private void monitorUpdates() {
    // Skipped while an operation, another probe or a prompt is active, or once the window is gone.
    if (operationRunning
        || updateProbeRunning
        || selfUpdatePrompt
        || frame == null
        || !frame.isDisplayable()) return;
    updateProbeRunning = true;
    try {
      // A fresh launcher patcher is built on every pass.
      Patcher launcherPatcher = selfPatcher();
      Patcher.Signed launcherRemote = launcherPatcher.remote();
      // Launcher planning is skipped once the current remote id has been examined and not acted
      // on.
      if (!launcherRemote.id().equals(checkedLauncherManifest)) {
        Patcher.Signed localLauncher = launcherPatcher.installed();
        if (localLauncher == null || !localLauncher.id().equals(launcherRemote.id())) {
          Patcher.Plan plan = launcherPatcher.plan(launcherRemote);
          // A pending launcher update that is not recorded as failed opens the prompt and ends the
          // pass without recording the id, so later passes check it again.
          if (needsUpdate(launcherPatcher, plan) && !failedLauncher(launcherRemote)) {
            SwingUtilities.invokeLater(() -> showLauncherUpdate(plan));
            return;
          }
        }
        // Reached when the launcher is current, needs nothing, or its release is recorded as
        // failed.
        checkedLauncherManifest = launcherRemote.id();
      }
      Patcher.Signed latest = patcher.remote();
      // Returns early only when this game id was already found installed and nothing has since
      // cleared ready.
      if (latest.id().equals(checkedGameManifest) && ready) return;
      Patcher.Signed local = patcher.installed();
      Patcher.Plan plan = patcher.plan(latest);
      // Current means the same id is installed and the plan lists no files; ready follows that
      // result.
      boolean current = local != null && local.id().equals(latest.id()) && plan.files() == 0;
      ready = current;
      if (current) {
        checkedGameManifest = latest.id();
      } else {
        SwingUtilities.invokeLater(() -> {
          // Re-checked on the event thread because an operation may have started since the probe
          // began.
          if (!operationRunning) run(this::updateGame);
        });
      }
    } catch (Exception ex) {
      // Probe failures are logged with the tag "update_probe"; the next scheduled pass tries
      // again.
      launcherLog(LauncherFailure.of(ex).report("update_probe"));
      status("Vérification des mises à jour indisponible · nouvel essai automatique.");
    } finally {
      // Cleared on every exit path, including the early returns.
      updateProbeRunning = false;
    }
  }

  /**
   * Runs a Task on the worker as an operation; it is called on the event thread because it changes
   * the buttons directly.
   */
  private void run(Task task) {
    enable(false);
    // Set before submitting, so the monitor sees the operation even while the task still waits in
    // the queue.
    operationRunning = true;
    operationStep = "operation";
    worker.submit(
        () -> {
          try {
            task.run();
          } catch (Exception ex) {
            // Failures are logged and shown by error() instead of reaching the executor.
            error(ex);
          } finally {
            // Cleared when this task ends, and the buttons are re-enabled on the event thread.
            operationRunning = false;
            SwingUtilities.invokeLater(() -> enable(true));
          }
        });
  }

  /**
   * Switches every action button; null entries are skipped because some buttons exist only after
   * ui() or loginForm() has built them.
   */
  private void enable(boolean value) {
    for (JButton b : new JButton[] {action, repair, folder, self, builder, prism, settings})
      if (b != null) b.setEnabled(value);
    // Logout is enabled only while someone is signed in.
    if (logout != null) logout.setEnabled(value && !prismIdentity.isBlank());
  }

  /**
   * Posts the text through invokeLater so worker code can call it; before the label exists it does
   * nothing.
   */
  private void status(String value) {
    SwingUtilities.invokeLater(
        () -> {
          if (status != null) status.setText(value);
        });
  }

  /**
   * Appends one timestamped line to userdata/launcher.log; any failure is swallowed so logging
   * never throws.
   */
  private static void appendLauncherLog(Path root, String message) {
    try {
      Path file = root.resolve("userdata/launcher.log");
      Files.createDirectories(file.getParent());
      // At 2 MiB (2 097 152 bytes) the file becomes launcher.log.1, replacing any earlier backup,
      // and a new file starts.
      if (Files.isRegularFile(file) && Files.size(file) >= 2_097_152) {
        Files.move(
            file,
            file.resolveSibling("launcher.log.1"),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
      // Each line starts with the current Instant in ISO-8601 form.
      Files.writeString(
          file,
          java.time.Instant.now() + " " + message + System.lineSeparator(),
          java.nio.file.StandardOpenOption.CREATE,
          java.nio.file.StandardOpenOption.APPEND);
    } catch (Exception ignored) {
    }
  }

  private void launcherLog(String message) {
    appendLauncherLog(root, message);
  }

  /**
   * Logs a failure with the current stage and shows its message; an expired session signs the user
   * out instead of clearing ready.
   */
  private void error(Exception e) {
    LauncherFailure failure = LauncherFailure.of(e);
    launcherLog(failure.report(operationStep));
    if (!failure.sessionExpired()) ready = false;
    SwingUtilities.invokeLater(
        () -> {
          if (failure.sessionExpired()) logoutPrism();
          status(failure.message);
          // Other failures relabel the main button so the next click retries; refresh() later
          // restores the label.
          if (action != null && !failure.sessionExpired()) action.setText("RÉESSAYER");
        });
  }

  /**
   * True when nothing is installed, a different release is installed, or the plan still lists
   * files. Example: same id with one damaged file gives files() 1 and so true.
   */
  static boolean needsUpdate(Patcher p, Patcher.Plan plan) throws Exception {
    Patcher.Signed local = p.installed();
    return local == null || !local.id().equals(plan.signed().id()) || plan.files() > 0;
  }

  /**
   * The first operation queued at startup installs only when needsUpdate() says so, then refreshes
   * the labels.
   */
  private void ensureGameInstalled() throws Exception {
    operationStep = "initial_install";
    Patcher.Signed latest = patcher.remote();
    if (needsUpdate(patcher, patcher.plan(latest))) patcher.install(latest);
    refresh();
  }

  /**
   * Installs the latest game manifest without checking first; the monitor queues it once it has
   * seen the game is not current.
   */
  private void updateGame() throws Exception {
    status("Mise à jour du jeu…");
    patcher.install(patcher.remote());
    refresh();
  }

  /**
   * Re-reads the remote manifest and installed state, sets ready, and updates the labels on the
   * event thread.
   */
  private void refresh() throws Exception {
    operationStep = "distribution_check";
    remote = patcher.remote();
    Patcher.Plan plan = patcher.plan(remote);
    Patcher.Signed local = patcher.installed();
    ready = local != null && local.id().equals(remote.id()) && plan.files() == 0;
    // Recording the id lets the next monitor pass skip planning while ready stays true.
    if (ready) checkedGameManifest = remote.id();
    SwingUtilities.invokeLater(
        () -> {
          installed.setText("Version installée : " + (local == null ? "aucune" : local.manifest().version));
          // JOUER when ready, INSTALLER when nothing is installed, otherwise METTRE À JOUR.
          action.setText(ready ? "JOUER" : local == null ? "INSTALLER" : "METTRE À JOUR");
          // Stays hidden while signed out, whatever the install state.
          action.setVisible(!prismIdentity.isBlank());
          bar.setValue(ready ? 1000 : 0);
          status.setText(
              ready
                  ? "Prêt à jouer."
                  : "Mise à jour prête • "
                      + String.format(java.util.Locale.FRANCE, "%.1f Mo", plan.bytes() / 1_000_000.0));
        });
  }

  /**
   * Starts the game client from the verified release, waits for it to exit, and returns its exit
   * code, handling the update-request code itself.
   */
  public int play(boolean smoke) throws Exception {
    operationStep = "game_session";
    // A signed-in user gets a fresh grant before each launch; signed out, the client starts
    // without a token.
    if (!prismIdentity.isBlank()) {
      GameGrant fresh = exchangeGameToken();
      gameToken = fresh.token();
      realtimeUrl = fresh.realtime();
      gameRoles = fresh.roles();
    }
    // Random names keep the two marker files unique to this launch; the client is told their paths
    // through the environment.
    Path returnMarker = root.resolve("userdata/update-return-" + java.util.UUID.randomUUID());
    Path readyMarker = root.resolve("userdata/client-ready-" + java.util.UUID.randomUUID());
    int result;
    // The patcher lock and the optional editor broker stay open until the client exits and are
    // closed in reverse order.
    try (Patcher.Lock ignoredInstall = patcher.lock();
        EditorSessionBroker broker =
            prismIdentity.equalsIgnoreCase("worldsmith") && gameRoles.contains("worldbuilder.open")
                ? new EditorSessionBroker(
                    () -> {
                      GameGrant renewed = exchangeGameToken();
                      // The renewed grant's publish address swaps the wss scheme for https and a
                      // trailing /realtime for /mmo/world/publish.
                      return new EditorSessionBroker.Grant(
                          renewed.token(),
                          renewed.realtime(),
                          renewed.realtime().replaceFirst("^wss://", "https://").replaceFirst("/realtime$", "/mmo/world/publish"),
                          renewed.roles());
                    })
                : null) {
      operationStep = "installation_verify";
      // Returns the installed release folder that all runtime, app and asset paths below resolve
      // against.
      Path release = patcher.verifiedRelease();
      String executable = Patcher.platform().startsWith("windows") ? "java.exe" : "java";
      // Smoke runs skip the intro; otherwise a failure to play it aborts the launch before the
      // client starts.
      if (!smoke) {
        operationStep = "intro_video";
        Throwable splashIssue =
            SplashVideo.playHeld(release.resolve("assets/thytan-games-logo.mp4"));
        if (splashIssue != null) {
          launcherLog("Intro : " + splashIssue);
          throw new IOException("Impossible de lire l’intro Nordlight Studio", splashIssue);
        }
      }
      // The client runs on the release's own Java runtime, not the launcher's.
      List<String> cmd = new ArrayList<>();
      cmd.add(release.resolve("runtime/bin/" + executable).toString());
      // On macOS the JVM flag -XstartOnFirstThread is added.
      if (Patcher.platform().startsWith("macos")) cmd.add("-XstartOnFirstThread");
      cmd.add("--enable-native-access=ALL-UNNAMED");
      // Trust store settings are forwarded only when set on the launcher.
      for (String name : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
        if (System.getProperty(name) != null) cmd.add("-D" + name + "=" + System.getProperty(name));
      // The launcher's rallato.screenshots property is passed to the client as lumyn.screenshots.
      if (System.getProperty("rallato.screenshots") != null)
        cmd.add("-Dlumyn.screenshots=" + System.getProperty("rallato.screenshots"));
      cmd.add("-Dlumyn.userdata=" + root.resolve("userdata").toAbsolutePath());
      cmd.addAll(
          Arrays.asList(
              "-cp", classpath(release.resolve("app")), "com.rallato.client.Desktop"));
      if (smoke) cmd.add("--smoke");
      Files.createDirectories(root.resolve("userdata"));
      // The client starts in the release folder with stdout and stderr merged into
      // userdata/client.log, overwritten each launch.
      ProcessBuilder launch =
          new ProcessBuilder(cmd)
              .directory(release.toFile())
              .redirectErrorStream(true)
              .redirectOutput(root.resolve("userdata/client.log").toFile());
      if (!prismIdentity.isBlank())
        launch.environment().put("RALLATO_PLAYER_NAME", prismIdentity);
      // The token and realtime address are passed only as a pair.
      if (!gameToken.isBlank() && !realtimeUrl.isBlank()) {
        launch.environment().put("RALLATO_GAME_TOKEN", gameToken);
        launch.environment().put("RALLATO_REALTIME_URL", realtimeUrl);
      }
      // Only a signed-in worldsmith account with the worldbuilder.open role gets a broker address
      // and key.
      if (broker != null) {
        launch.environment().put("RALLATO_BUILDER_SESSION_URL", broker.url());
        launch.environment().put("RALLATO_BUILDER_SESSION_KEY", broker.key());
      }
      launch.environment().put("RALLATO_CLIENT_READY", readyMarker.toAbsolutePath().toString());
      launch.environment().put("RALLATO_UPDATE_RETURN", returnMarker.toAbsolutePath().toString());
      operationStep = "client_start";
      Process child = launch.start();
      operationStep = "client_wait";
      boolean notified = false;
      boolean handedOff = false;
      // Polls every 100 ms until the client exits, checking the two marker files.
      while (!child.waitFor(100, TimeUnit.MILLISECONDS)) {
        if (!handedOff && Files.isRegularFile(readyMarker)) {
          // The client created the ready marker: release the held intro.
          handedOff = true;
          SplashVideo.closeHeld();
        }
        // The client's update request brings the launcher forward once, however long the marker
        // stays.
        if (!notified && Files.isRegularFile(returnMarker)) {
          notified = true;
          foregroundForUpdate();
          status("Mise à jour demandée · fermer le WorldBuilder s’il est ouvert…");
        }
      }
      result = child.exitValue();
    } finally {
      // Close a held intro even when the client never signals that it is ready.
      SplashVideo.closeHeld();
      Files.deleteIfExists(returnMarker);
      Files.deleteIfExists(readyMarker);
      // Runs after every launch, whether the client exited normally or the launch failed.
      discord.launcher();
    }
    // Exit code 42 means the client asked for an update. The game is reinstalled and refreshed,
    // then a launcher update is offered if one is pending and not recorded as failed. The method
    // reports 0 so the caller does not treat this as a crash.
    if (result == 42) {
      foregroundForUpdate();
      status("Application de la mise à jour…");
      remote = patcher.remote();
      patcher.install(remote);
      refresh();
      // The game is already updated at this point; the launcher check uses its own patcher and
      // channel.
      Patcher launcher = selfPatcher();
      Patcher.Signed launcherRemote = launcher.remote();
      Patcher.Plan plan = launcher.plan(launcherRemote);
      if (needsUpdate(launcher, plan) && !failedLauncher(launcherRemote))
        SwingUtilities.invokeLater(() -> showLauncherUpdate(plan));
      return 0;
    }
    return result;
  }

  /**
   * Restores and raises the main window on the event thread; it does nothing in the headless
   * modes.
   */
  private void foregroundForUpdate() {
    if (frame != null) SwingUtilities.invokeLater(() -> {
      frame.setVisible(true);
      frame.setState(Frame.NORMAL);
      frame.toFront();
      frame.requestFocus();
    });
  }

  /**
   * Starts the world editor from the verified release and returns its exit code, holding the
   * patcher lock for its whole run.
   */
  public int openBuilder() throws Exception {
    operationStep = "builder_session";
    if (!prismIdentity.isBlank()) {
      GameGrant fresh = exchangeGameToken();
      gameToken = fresh.token();
      realtimeUrl = fresh.realtime();
      gameRoles = fresh.roles();
      // A signed-in account without worldbuilder.open is refused before anything starts; signed
      // out, no role check is made.
      if (!gameRoles.contains("worldbuilder.open"))
        throw new SecurityException("Ce compte ne dispose pas du droit World Builder.");
    }
    // The broker exists only when someone is signed in.
    try (Patcher.Lock ignored = patcher.lock();
        EditorSessionBroker broker =
            prismIdentity.isBlank()
                ? null
                : new EditorSessionBroker(
                    () -> {
                      GameGrant renewed = exchangeGameToken();
                      return new EditorSessionBroker.Grant(
                          renewed.token(),
                          renewed.realtime(),
                          renewed.realtime().replaceFirst("^wss://", "https://").replaceFirst("/realtime$", "/mmo/world/publish"),
                          renewed.roles());
                    })) {
      operationStep = "installation_verify";
      Path release = patcher.verifiedRelease();
      String executable =
          Patcher.platform().startsWith("windows") ? "java.exe" : "java";
      // worldbuilder.use selects the editable workspace, otherwise the viewer workspace; both live
      // under userdata.
      Path workspace =
          root.resolve(
                  gameRoles.contains("worldbuilder.use")
                      ? "userdata/world-builder"
                      : "userdata/world-builder-viewer")
              .toAbsolutePath();
      Files.createDirectories(workspace);
      List<String> cmd =
          new ArrayList<>(
              Arrays.asList(
                  release.resolve("runtime/bin/" + executable).toString(),
                  "--enable-native-access=ALL-UNNAMED",
                  "-Dlumyn.userdata=" + root.resolve("userdata").toAbsolutePath(),
                  "-cp",
                  classpath(release.resolve("app")),
                  "com.rallato.builder.WorldBuilder",
                  "--workspace",
                  workspace.toString()));
      // Editor output goes to userdata/builder.log, overwritten each launch.
      ProcessBuilder process =
          new ProcessBuilder(cmd)
              .directory(release.toFile())
              .redirectErrorStream(true)
              .redirectOutput(root.resolve("userdata/builder.log").toFile());
      // Roles are joined with commas in the set's iteration order, which is unspecified.
      process
          .environment()
          .put("RALLATO_BUILDER_PERMISSIONS", String.join(",", gameRoles));
      // These two variables, when inherited from the launcher's own environment, are removed
      // before the editor starts.
      process.environment().remove("RALLATO_DESKTOP_API");
      process.environment().remove("RALLATO_DESKTOP_TEST_TOKEN");
      if (!gameToken.isBlank() && !realtimeUrl.isBlank()) {
        process.environment().put("RALLATO_GAME_TOKEN", gameToken);
        process.environment().put("RALLATO_REALTIME_URL", realtimeUrl);
        // Same publish-address derivation as the broker grant, built from the current realtime
        // address.
        process
            .environment()
            .put(
                "RALLATO_WORLD_PUBLISH_URL",
                realtimeUrl
                    .replaceFirst("^wss://", "https://")
                    .replaceFirst("/realtime$", "/mmo/world/publish"));
      }
      if (broker != null) {
        process.environment().put("RALLATO_BUILDER_SESSION_URL", broker.url());
        process.environment().put("RALLATO_BUILDER_SESSION_KEY", broker.key());
      }
      // Blocks the worker until the editor exits.
      return process.start().waitFor();
    }
  }

  /**
   * Builds a classpath from the JAR files directly inside app, ignoring subfolders and other
   * files.
   */
  static String classpath(Path app) throws IOException {
    try (Stream<Path> files = Files.list(app)) {
      // Sorted case-insensitively by file name for a stable order, then joined with the platform
      // path separator. Example: b.jar, A.JAR and notes.txt give A.JAR then b.jar.
      String value =
          files
              .filter(Files::isRegularFile)
              .filter(
                  path -> path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".jar"))
              .sorted(
                  Comparator.comparing(
                      path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
              .map(Path::toString)
              .collect(Collectors.joining(File.pathSeparator));
      // An app folder without JARs fails here instead of at client start.
      if (value.isEmpty()) throw new IOException("Aucun fichier JAR client dans " + app);
      return value;
    }
  }

  /**
   * Builds the patcher for the launcher itself, installed under root/launcher and verified with
   * the packaged key.
   */
  private Patcher selfPatcher() throws Exception {
    try (java.io.InputStream in = Launcher.class.getResourceAsStream("/release-public.der")) {
      // The launcher channel is resolved as a sibling of the game channel. Example: a base path
      // ending in /client/ gives /launcher/.
      return new Patcher(
          channel.resolve("../launcher/"),
          Patcher.publicKey(in.readAllBytes()),
          root.resolve("launcher"),
          "launcher");
    }
  }

  /**
   * A pending launcher update takes priority, and the game is not checked in that case. A launcher
   * release recorded as failed is not offered.
   */
  private void checkLauncherUpdate() throws Exception {
    Patcher p = selfPatcher();
    Patcher.Signed launcherRemote = p.remote();
    Patcher.Plan launcherPlan = p.plan(launcherRemote);
    if (needsUpdate(p, launcherPlan) && !failedLauncher(launcherRemote)) {
      SwingUtilities.invokeLater(() -> showLauncherUpdate(launcherPlan));
      return;
    }
    // The game plan is computed only when no launcher prompt was raised.
    Patcher.Plan gamePlan = patcher.plan(patcher.remote());
    boolean gameNeedsUpdate = needsUpdate(patcher, gamePlan);
    SwingUtilities.invokeLater(
        () -> {
          if (gameNeedsUpdate) showGameUpdate(gamePlan);
          else showLauncherCurrent();
        });
  }

  /**
   * Re-checks the launcher channel, saves the session for resumption, starts a helper JVM with
   * --apply-self, and ends this process.
   */
  private void startSelfUpdate() throws Exception {
    Patcher p = selfPatcher();
    Patcher.Plan plan = p.plan(p.remote());
    // If the release became current meanwhile, the "up to date" card is shown instead.
    if (!needsUpdate(p, plan)) {
      SwingUtilities.invokeLater(this::showLauncherCurrent);
      return;
    }
    // The resume flag lets the new launcher sign in again even when "remember" was off.
    if (!prismIdentity.isBlank()) {
      prismId.persist();
      PREFS.put("account.identity", prismIdentity);
      PREFS.putBoolean("account.updateResume", true);
      PREFS.flush();
    }
    // The helper uses the Java runtime running this launcher, with the same classpath and main
    // class.
    String javaExecutable =
        Path.of(
                System.getProperty("java.home"),
                "bin",
                Patcher.platform().startsWith("windows") ? "java.exe" : "java")
            .toString();
    List<String> command = new ArrayList<>(Arrays.asList(javaExecutable));
    for (String name :
        new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
      if (System.getProperty(name) != null) command.add("-D" + name + "=" + System.getProperty(name));
    }
    // The helper waits for this pid to exit before it installs, and keeps the same root and
    // channel.
    command.addAll(
        Arrays.asList(
            "-cp",
            System.getProperty("java.class.path"),
            Launcher.class.getName(),
            "--apply-self",
            "--wait-pid",
            Long.toString(ProcessHandle.current().pid()),
            "--root",
            root.toString(),
            "--channel",
            channel.toString()));
    Files.createDirectories(root.resolve("userdata"));
    new ProcessBuilder(command)
        .redirectErrorStream(true)
        .redirectOutput(root.resolve("userdata/launcher-update.log").toFile())
        .start();
    // Exits immediately; the helper takes over from here.
    System.exit(0);
  }

  /**
   * Tells whether the candidate's id matches the id recorded when a new launcher release failed to
   * start.
   */
  private boolean failedLauncher(Patcher.Signed candidate) throws IOException {
    Path failed = root.resolve("userdata/launcher-failed-manifest");
    // The file content is trimmed before comparison; no file means nothing has failed.
    return Files.isRegularFile(failed) && Files.readString(failed).trim().equals(candidate.id());
  }

  /**
   * Waits for the old launcher to exit, installs the latest launcher release, starts it and
   * watches for its handshake, restoring the previous release if it never reports in.
   */
  private void applySelf(long pid) throws Exception {
    // With a pid of 0, or a process already gone, there is nothing to wait for.
    if (pid > 0)
      ProcessHandle.of(pid)
          .ifPresent(
              handle -> {
                try {
                  // The old process gets at most 30 seconds to exit before this update aborts.
                  handle.onExit().get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                  throw new IllegalStateException("Ancien launcher encore actif", e);
                }
              });
    Patcher p = selfPatcher();
    Patcher.Signed previous = p.installed();
    // The bytes of the "current" file under the patcher root are kept so a failed install can be
    // rolled back.
    byte[] previousPointer =
        previous == null ? null : Files.readAllBytes(p.root().resolve("current"));
    Patcher.Signed candidate = p.remote();
    // A candidate that failed before is not installed again; the existing release starts with a
    // handshake path nobody waits on.
    if (previous != null && failedLauncher(candidate)) {
      Path fallback = root.resolve("userdata/launcher-ready-" + java.util.UUID.randomUUID());
      Files.createDirectories(fallback.getParent());
      launchUpdated(p.verifiedRelease(), fallback);
      return;
    }
    p.install(candidate);
    Path release = p.verifiedRelease();
    Path handshake = root.resolve("userdata/launcher-ready-" + java.util.UUID.randomUUID());
    Files.createDirectories(handshake.getParent());
    Process child = launchUpdated(release, handshake);
    // Waits up to 100 times 100 ms, 10 seconds, for the new launcher to write its handshake,
    // stopping early if it exits.
    for (int i = 0; i < 100 && !Files.exists(handshake) && child.isAlive(); i++) Thread.sleep(100);
    // No handshake means the new launcher failed: it is stopped, given 5 seconds to end, and its
    // id is recorded.
    if (!Files.exists(handshake)) {
      child.destroy();
      child.waitFor(5, TimeUnit.SECONDS);
      Patcher.atomicWrite(
          root.resolve("userdata/launcher-failed-manifest"), candidate.id().getBytes(StandardCharsets.UTF_8));
      // The saved "current" file is written back under the patcher lock and the previous release
      // is started again.
      if (previous != null) {
        try (Patcher.Lock ignored = p.lock()) {
          Patcher.atomicWrite(p.root().resolve("current"), previousPointer);
        }
        launchUpdated(p.verifiedRelease(), handshake);
      } else {
        // With no earlier release, the "current" file is deleted under the lock.
        try (Patcher.Lock ignored = p.lock()) {
          Files.delete(Patcher.safe(p.root(), "current"));
        }
      }
      // The exception is thrown in both rollback cases.
      throw new IOException(
          "Nouveau launcher non démarré ; version précédente restaurée si disponible");
    }
    // A successful hand-over clears any earlier failure record.
    Files.deleteIfExists(root.resolve("userdata/launcher-failed-manifest"));
  }

  /**
   * Starts a launcher release's own launcher.jar on its bundled runtime in managed mode with this
   * root and channel.
   */
  private Process launchUpdated(Path release, Path handshake) throws Exception {
    String exe = Patcher.platform().startsWith("windows") ? "java.exe" : "java";
    List<String> args = new ArrayList<>(Arrays.asList(release.resolve("runtime/bin/" + exe).toString()));
    for (String name : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
      if (System.getProperty(name) != null) args.add("-D" + name + "=" + System.getProperty(name));
    args.addAll(
        Arrays.asList(
            "-jar",
            release.resolve("app/launcher.jar").toString(),
            "--managed",
            "--root",
            root.toString(),
            "--channel",
            channel.toString()));
    ProcessBuilder b = new ProcessBuilder(args);
    // The child writes its pid to this path once its window is built, which applySelf() polls for.
    b.environment().put("RALLATO_LAUNCHER_HANDSHAKE", handshake.toString());
    // The child shares this process's console streams.
    return b.inheritIO().start();
  }

  /**
   * Result of a session exchange; roles is the unmodifiable set built in exchangeGameToken().
   */
  private record GameGrant(String token, String name, String realtime, Set<String> roles) {}

  /**
   * Like Runnable, but may throw checked exceptions, which run() hands to error().
   */
  private interface Task {
    void run() throws Exception;
  }

  /**
   * Draws a filled gear of the given size with a darker round hole in the centre.
   */
  private static final class GearIcon implements Icon {
    private final int size;
    private final Color color;

    GearIcon(int size, Color color) {
      this.size = size;
      this.color = color;
    }

    @Override
    public int getIconWidth() {
      return size;
    }

    @Override
    public int getIconHeight() {
      return size;
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
      java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create();
      g.setRenderingHint(
          RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Drawing happens around the icon's centre.
      g.translate(x + size / 2.0, y + size / 2.0);
      g.setColor(color);
      java.awt.geom.Path2D gear = new java.awt.geom.Path2D.Double();
      int teeth = 12;
      // 24 vertices, 15 degrees apart, starting straight up and alternating between an outer
      // radius of 0.47 and an inner radius of 0.36 of the size. Example: size 19 gives radii of
      // about 8.9 and 6.8 pixels.
      for (int i = 0; i < teeth * 2; i++) {
        double angle = -Math.PI / 2 + i * Math.PI / teeth;
        double r = i % 2 == 0 ? size * 0.47 : size * 0.36;
        double px = Math.cos(angle) * r;
        double py = Math.sin(angle) * r;
        if (i == 0) gear.moveTo(px, py);
        else gear.lineTo(px, py);
      }
      gear.closePath();
      g.fill(gear);
      g.setColor(new Color(20, 35, 47));
      // The hole's diameter is 0.32 of the size, about 6.1 pixels at size 19.
      g.fill(new java.awt.geom.Ellipse2D.Double(-size * 0.16, -size * 0.16, size * 0.32, size * 0.32));
      g.dispose();
    }
  }

  /**
   * 14-pixel window control glyph: a cross for close, a low horizontal bar for minimize.
   */
  private static final class WindowIcon implements Icon {
    private final boolean close;

    WindowIcon(boolean close) {
      this.close = close;
    }

    @Override
    public int getIconWidth() {
      return 14;
    }

    @Override
    public int getIconHeight() {
      return 14;
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
      java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create();
      g.setColor(new Color(224, 216, 240));
      g.setStroke(new java.awt.BasicStroke(1.5f));
      if (close) {
        g.drawLine(x + 2, y + 2, x + 12, y + 12);
        g.drawLine(x + 12, y + 2, x + 2, y + 12);
      } else g.drawLine(x + 2, y + 10, x + 12, y + 10);
      g.dispose();
    }
  }
}
