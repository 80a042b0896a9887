/*
 * Downloads, verifies and installs signed releases from an update channel. remote reads
 * current.json; parse checks the Ed25519 signature over the exact manifest bytes and then
 * validates each entry; check, the expiry test and a sequence comparison with installed() follow.
 * plan and install both call missing, which hashes what is already on disk; install holds lock(),
 * downloads into temporary files, sets executable bits, deletes unlisted files and writes
 * root/current last. verifiedRelease repeats every check on the installed folder before it is
 * used. LOCKS is shared by every Patcher in the JVM and is keyed by root.
 */
package com.rallato.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Update engine: reads a signed channel (current.json and blobs/), installs each release into
 * root/releases/&lt;id&gt; and points root/current at the installed release's signed envelope.
 */
public final class Patcher {
  /**
   * Shared Gson instance; disableHtmlEscaping only changes how strings are written, not how they
   * are parsed.
   */
  public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * A manifest is accepted only when its schema equals SCHEMA and its minLauncher is at most
   * LAUNCHER_VERSION. For example, minLauncher 2 is refused by check.
   */
  private static final int SCHEMA = 1, LAUNCHER_VERSION = 1;
  /**
   * One ReentrantLock per normalized root, shared across instances. A FileChannel lock belongs to
   * the whole JVM, and a second lock on the same file from this process throws
   * OverlappingFileLockException, so threads are serialised here before the file lock is taken.
   */
  private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

  /**
   * Filled by Gson from the signed manifest JSON. expires is compared with epoch seconds, and
   * sequence must not go below the installed one.
   */
  public static final class Manifest {
    public int schema;
    public int minLauncher;
    public String product;
    public boolean restartRequired;
    public String version;
    public long sequence;
    public String platform;
    public long expires;
    public List<Entry> files;
  }

  /**
   * path is relative to the release folder and url is relative to the channel. Both must pass
   * safe. sha256 must be 64 lowercase hex digits.
   */
  public static final class Entry {
    public String path;
    public long size;
    public String sha256;
    public String url;
    public boolean executable;
  }

  /**
   * Both fields are Base64. The signature covers the decoded manifest bytes, not any re-serialised
   * form.
   */
  public static final class Envelope {
    public String manifest;
    public String signature;
  }

  /** A manifest whose signature was checked; id is the SHA-256 of the signed manifest bytes. */
  public static final class Signed {
    /**
     * Lowercase hex SHA-256 of the manifest bytes. It is also the release folder name, so each
     * distinct signed manifest installs into its own folder.
     */
    private final String id;
    private final Manifest manifest;
    /**
     * The raw envelope bytes as received. install writes them unchanged to root/current, so
     * installed() can verify that signature again later.
     */
    private final byte[] envelope;

    private Signed(String id, Manifest manifest, byte[] envelope) {
      this.id = id;
      this.manifest = manifest;
      this.envelope = envelope;
    }

    public String id() { return id; }
    public Manifest manifest() { return manifest; }
  }

  /**
   * files and bytes count only the entries that still need fetching, as found by missing.
   */
  public record Plan(Signed signed, int files, long bytes) {}
  /**
   * completed and total are byte counts for both the "Préparation" and "Téléchargement" phases.
   */
  public record Progress(String phase, long completed, long total) {}

  /** Held across threads of this process (reentrant) and across processes (file lock). */
  public static final class Lock implements AutoCloseable {
    /**
     * channel and file are null when this thread already held the lock; only the outermost Lock
     * owns the file lock.
     */
    private final ReentrantLock local;
    private final FileChannel channel;
    private final FileLock file;

    private Lock(ReentrantLock local, FileChannel channel, FileLock file) {
      this.local = local;
      this.channel = channel;
      this.file = file;
    }

    /**
     * The finally block still releases the reentrant lock when file release or channel close
     * throws.
     */
    @Override public void close() throws IOException {
      try {
        if (channel != null) { file.release(); channel.close(); }
      } finally {
        local.unlock();
      }
    }
  }

  private final URI channel;
  private final PublicKey key;
  private final Path root;
  private final String product;
  /**
   * Volatile because onProgress may run on a different thread from the one calling install or
   * plan.
   */
  private volatile Consumer<Progress> progress = p -> {};

  public Patcher(URI channel, PublicKey key, Path root, String product) {
    this.channel = channel;
    this.key = key;
    // Absolute and normalized, so equivalent spellings of a root share one LOCKS entry and safe
    // compares against the same base.
    this.root = root.toAbsolutePath().normalize();
    this.product = product;
  }

  public Path root() { return root; }

  /**
   * A null listener restores the no-op, so progress.accept never meets null.
   */
  public void onProgress(Consumer<Progress> listener) { progress = listener == null ? p -> {} : listener; }

  /** Fetches, verifies and checks the channel's current.json. */
  public Signed remote() throws Exception {
    byte[] raw;
    try (InputStream in = open("current.json")) {
      raw = in.readAllBytes();
    }
    // The signature is verified before any manifest field is trusted. Compatibility is checked
    // only after that.
    Signed remote = parse(raw, "Signature invalide", "Manifeste invalide");
    check(remote.manifest);
    if (remote.manifest.expires < Instant.now().getEpochSecond()) throw new SecurityException("Manifeste expiré");
    // installed() throws on a corrupt or foreign local state, so remote fails as well in that
    // case.
    Signed local = installed();
    // An equal sequence is allowed, so the same release can be fetched again for repair. Only a
    // lower one is refused.
    if (local != null && remote.manifest.sequence < local.manifest.sequence)
      throw new SecurityException(
          "Rollback non autorisé : " + remote.manifest.sequence + " < " + local.manifest.sequence);
    return remote;
  }

  /** The installed release, checked again against its signature, or null when none is. */
  public Signed installed() throws Exception {
    Path current = root.resolve("current");
    if (!Files.isRegularFile(current)) return null;
    // Only the signature and the product are checked here. An installed release keeps loading
    // after its expires time has passed.
    Signed local = parse(Files.readAllBytes(current), "État local invalide", "État local invalide");
    if (!product.equals(local.manifest.product)) throw new SecurityException("Identité locale invalide");
    return local;
  }

  /** How many files, and bytes, install still has to fetch for this release. */
  public Plan plan(Signed signed) throws Exception {
    // missing hashes every present file, so plan can take as long as a full verification and
    // reports "Préparation" progress.
    List<Entry> missing = missing(signed);
    return new Plan(signed, missing.size(), missing.stream().mapToLong(e -> e.size).sum());
  }

  /** Fetches what the plan lists, removes unlisted files, then points current at the release. */
  public void install(Signed signed) throws Exception {
    // The missing list is recomputed while holding the lock instead of reusing an earlier plan,
    // because another process may have changed the folder since.
    try (Lock ignored = lock()) {
      List<Entry> missing = missing(signed);
      // done counts bytes of the fetched entries only. For entries of 100 and 300 bytes, progress
      // reports 100/400 and then 400/400.
      long total = missing.stream().mapToLong(e -> e.size).sum(), done = 0;
      Path release = release(signed);
      Files.createDirectories(release);
      for (Entry e : missing) {
        fetch(e, safe(release, e.path));
        done += e.size;
        progress.accept(new Progress("Téléchargement", done, total));
      }
      // Executable bits are set on every flagged entry, including files that were already intact.
      for (Entry e : signed.manifest.files) if (e.executable) executable(safe(release, e.path));
      for (Path p : unlisted(release, signed.manifest)) Files.delete(p);
      // root/current is rewritten last. A failure during any earlier step leaves current pointing
      // at the previous release.
      atomicWrite(root.resolve("current"), signed.envelope);
      progress.accept(new Progress("Prêt", total, total));
    }
  }

  /** The entries whose file in the release folder is missing or differs, reporting "Préparation". */
  private List<Entry> missing(Signed signed) throws Exception {
    Path release = release(signed);
    // total covers every listed file, not only the missing ones, because every file is hashed.
    long total = signed.manifest.files.stream().mapToLong(e -> e.size).sum(), done = 0;
    List<Entry> missing = new ArrayList<>();
    for (Entry e : signed.manifest.files) {
      if (!intact(safe(release, e.path), e)) missing.add(e);
      done += e.size;
      progress.accept(new Progress("Préparation", done, total));
    }
    return missing;
  }

  /** The installed release's folder, after every file was checked against the signed manifest. */
  public Path verifiedRelease() throws Exception {
    Signed local = installed();
    if (local == null) throw new SecurityException("Réparation requise : current");
    Path release = release(local);
    // Checks run in order: existence, then size and hash, then extra files. The first problem
    // found is the one reported.
    for (Entry e : local.manifest.files) {
      Path file = safe(release, e.path);
      if (!Files.isRegularFile(file)) throw new SecurityException("Réparation requise : " + e.path);
      if (!intact(file, e)) throw new SecurityException("Intégrité invalide : " + e.path);
    }
    List<Path> unlisted = unlisted(release, local.manifest);
    if (!unlisted.isEmpty())
      throw new SecurityException("Fichier non signé dans l’installation : "
          + release.relativize(unlisted.get(0)).toString().replace('\\', '/'));
    return release;
  }

  public Lock lock() throws IOException {
    ReentrantLock local = LOCKS.computeIfAbsent(root, r -> new ReentrantLock());
    local.lock();
    // A hold count above 1 means this thread already owns the root. The returned Lock then only
    // undoes this reentrant hold.
    if (local.getHoldCount() > 1) return new Lock(local, null, null);
    try {
      Files.createDirectories(root);
      // channel.lock() blocks until any other process holding root/lock releases it.
      FileChannel channel =
          FileChannel.open(root.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      try {
        return new Lock(local, channel, channel.lock());
      } catch (IOException | RuntimeException e) {
        channel.close();
        throw e;
      }
    } catch (IOException | RuntimeException e) {
      local.unlock();
      throw e;
    }
  }

  /** Resolves a relative path inside root; a path that is absolute or leaves root is refused. */
  public static Path safe(Path root, String relative) {
    // Refuses null or empty paths, a leading slash, backslashes and colons, which rules out
    // Windows drive letters and alternate separators.
    if (relative == null || relative.isEmpty() || relative.startsWith("/") || relative.contains("\\") || relative.contains(":"))
      throw new SecurityException("Entrée invalide");
    // The limit of -1 keeps trailing empty strings, so "a/" and "a//b" are refused along with "."
    // and "..".
    for (String part : relative.split("/", -1))
      if (part.isEmpty() || part.equals(".") || part.equals(".."))
        throw new SecurityException("Entrée invalide");
    Path base = root.toAbsolutePath().normalize();
    Path resolved = base.resolve(relative).normalize();
    // A path that normalizes to base itself is refused too. For example, "bin/app" under /r gives
    // /r/bin/app.
    if (!resolved.startsWith(base) || resolved.equals(base)) throw new SecurityException("Entrée invalide");
    return resolved;
  }

  public static void atomicWrite(Path path, byte[] bytes) throws IOException {
    Path target = path.toAbsolutePath();
    Files.createDirectories(target.getParent());
    // The temporary file sits beside the target, so the move is a rename within one directory and
    // one filesystem.
    Path tmp = target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".tmp");
    try {
      // CREATE_NEW fails instead of overwriting if the random name already exists.
      Files.write(tmp, bytes, StandardOpenOption.CREATE_NEW);
      Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move tmp no longer exists; this only clears a leftover from a failed
      // write or move.
      Files.deleteIfExists(tmp);
    }
  }

  public static String hash(Path file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
    }
    // HexFormat.of() writes lowercase digits, the same form that parse requires for Entry.sha256.
    return HexFormat.of().formatHex(digest.digest());
  }

  public static String hash(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /** Reads an X.509 encoded Ed25519 public key, as Publish keygen writes it. */
  public static PublicKey publicKey(byte[] encoded) throws Exception {
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
  }

  /** The OS first ("windows", "macos", "linux"), then the architecture, e.g. "linux-x64". */
  public static String platform() {
    // Any OS name not starting with "windows" or "mac" maps to linux, and any architecture other
    // than aarch64 or arm64 maps to x64. For example, "Mac OS X" on "aarch64" gives "macos-arm64".
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
    return (os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "macos" : "linux")
        + (arch.equals("aarch64") || arch.equals("arm64") ? "-arm64" : "-x64");
  }

  private InputStream open(String relative) throws IOException {
    // URI.resolve follows standard relative resolution. A channel without a trailing slash has its
    // last segment replaced, not extended.
    URLConnection connection = channel.resolve(relative).toURL().openConnection();
    // The connect timeout is 15 s and each read waits at most 30 s, so a stalled server ends in an
    // exception instead of hanging.
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    return connection.getInputStream();
  }

  private Signed parse(byte[] raw, String badSignature, String badManifest) throws Exception {
    Envelope envelope;
    byte[] manifest, signature;
    try {
      envelope = JSON.fromJson(new String(raw, StandardCharsets.UTF_8), Envelope.class);
      manifest = Base64.getDecoder().decode(envelope.manifest);
      signature = Base64.getDecoder().decode(envelope.signature);
    } catch (Exception e) {
      throw new SecurityException(badManifest, e);
    }
    Signature verifier = Signature.getInstance("Ed25519");
    verifier.initVerify(key);
    verifier.update(manifest);
    boolean valid;
    try {
      // verify can throw on a malformed signature, for example one of the wrong length. That case
      // is reported as an invalid signature.
      valid = verifier.verify(signature);
    } catch (Exception e) {
      valid = false;
    }
    if (!valid) throw new SecurityException(badSignature);
    Manifest m;
    try {
      // The manifest JSON is parsed only after its bytes are verified.
      m = JSON.fromJson(new String(manifest, StandardCharsets.UTF_8), Manifest.class);
    } catch (Exception e) {
      throw new SecurityException(badManifest, e);
    }
    if (m == null || m.product == null || m.version == null || m.platform == null || m.files == null)
      throw new SecurityException(badManifest);
    Set<String> paths = new HashSet<>();
    for (Entry e : m.files) {
      // paths.add rejects duplicate paths. A null path is added once and then refused by safe.
      if (e == null || e.size < 0 || e.sha256 == null || !e.sha256.matches("[0-9a-f]{64}")
          || e.url == null || !paths.add(e.path))
        throw new SecurityException("Entrée invalide");
      // Validating against "/" checks the path and url shape without needing a real folder.
      safe(Path.of("/"), e.path);
      safe(Path.of("/"), e.url);
    }
    // id is derived from the signed bytes and envelope keeps the raw input. The same envelope
    // therefore always maps to the same release folder.
    return new Signed(hash(manifest), m, raw);
  }

  private void check(Manifest m) {
    if (m.schema != SCHEMA || m.minLauncher > LAUNCHER_VERSION || !product.equals(m.product)
        || !platform().equals(m.platform))
      throw new SecurityException("Manifeste incompatible");
  }

  /**
   * Gives root/releases/<id>.
   */
  private Path release(Signed signed) {
    return root.resolve("releases").resolve(signed.id);
  }

  /** The files in the release folder that the manifest does not list. */
  private static List<Path> unlisted(Path release, Manifest m) throws IOException {
    Set<Path> listed = new HashSet<>();
    // Listed paths come from safe, so they are absolute and normalized like the paths Files.walk
    // returns from the release folder.
    for (Entry e : m.files) listed.add(safe(release, e.path));
    try (Stream<Path> walk = Files.walk(release)) {
      // Directories are skipped, so empty folders stay. Files.walk does not follow links, so an
      // unlisted link is returned and deleted itself.
      return walk.filter(p -> !Files.isDirectory(p) && !listed.contains(p)).toList();
    }
  }

  private static boolean intact(Path file, Entry e) throws Exception {
    // With NOFOLLOW_LINKS, a symbolic link at an entry's path counts as not intact. The size is
    // compared first, so a file of the wrong size is not hashed.
    return Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)
        && Files.size(file) == e.size && hash(file).equals(e.sha256);
  }

  private void fetch(Entry e, Path target) throws Exception {
    Files.createDirectories(target.getParent());
    // The temporary file is kept under root/releases, on the same filesystem as the release
    // folder, so the final ATOMIC_MOVE can rename it.
    Path tmp = root.resolve("releases/.download-" + UUID.randomUUID() + ".part");
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long size = 0;
      try (InputStream in = open(e.url); OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW)) {
        byte[] buffer = new byte[65536];
        // Reading stops once size passes e.size, so at most one buffer beyond the expected size is
        // read before the size check rejects the file.
        for (int n; (n = in.read(buffer)) > 0 && size <= e.size; size += n) {
          digest.update(buffer, 0, n);
          out.write(buffer, 0, n);
        }
      }
      if (size != e.size || !HexFormat.of().formatHex(digest.digest()).equals(e.sha256))
        throw new SecurityException("SHA-256 incorrect : " + e.path);
      // The target is deleted first because ATOMIC_MOVE without REPLACE_EXISTING may fail when the
      // target exists.
      Files.deleteIfExists(target);
      Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(tmp);
    }
  }

  /**
   * Adds execute permission for owner, group and others and keeps the existing bits. Filesystems
   * without POSIX attributes throw UnsupportedOperationException, which is ignored.
   */
  private static void executable(Path file) throws IOException {
    try {
      Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
      permissions.add(PosixFilePermission.OWNER_EXECUTE);
      permissions.add(PosixFilePermission.GROUP_EXECUTE);
      permissions.add(PosixFilePermission.OTHERS_EXECUTE);
      Files.setPosixFilePermissions(file, permissions);
    } catch (UnsupportedOperationException notPosix) {
      // Windows has no executable bit.
    }
  }
}
