/*
 * JUnit tests for the audio code shared with the game client. AudioDirector runs on a recording
 * voice factory, so crossfades, buses, limits and path checks are read back as gains and close
 * flags. GameAudioBackend is tested with a recording AudioDevice. PcmBackend, UiSound and
 * StaffVoice play through the sound configuration, whose playback file is read back sample by
 * sample by played. capture() must run first: it writes the capture file that StaffVoice reads and
 * creates the playback file that the other tests measure.
 */
package com.rallato.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.audio.AudioDevice;
import com.rallato.audio.AudioDirector.Bus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The audio parts shared with the game client; lines open on the sound stand-in stubs/asound.conf. */
class SharedAudioTest {
  /**
   * Path.of throws at class initialisation if RALLATO_ALSA_PLAYBACK is unset.
   */
  static final Path PLAYBACK = Path.of(System.getenv("RALLATO_ALSA_PLAYBACK"));
  @TempDir Path dir;

  @BeforeAll
  static void capture() throws Exception {
    // The capture file must exist before Java Sound first lists the device's lines.
    ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
    while (pcm.hasRemaining()) pcm.putShort((short) 1000);
    // 16000 little-endian samples of value 1000. The second StaffVoice check expects each captured
    // frame to equal a frame of encode(1000).
    Files.write(Path.of(System.getenv("RALLATO_ALSA_CAPTURE")), pcm.array());
    // Creating the playback file up front lets the tests call Files.size before anything has
    // played.
    if (!Files.exists(PLAYBACK)) Files.createFile(PLAYBACK);
  }

  /**
   * Records the last gain set and whether close ran, so tests can read what AudioDirector did.
   */
  static final class Voice implements AudioDirector.Voice {
    float gain;
    boolean closed;
    public void gain(float value) { gain = value; }
    public void close() { closed = true; }
    public boolean alive() { return !closed; }
  }

  /**
   * Voices in the order the factory opened them; index 0 is the first track.
   */
  private final List<Voice> opened = new ArrayList<>();

  /**
   * Creates three empty track files. The factory ignores the path and loop flag and only records a
   * new Voice.
   */
  private AudioDirector director() throws Exception {
    for (String track : new String[] {"a.wav", "b.wav", "c.wav"}) Files.createDirectories(dir.resolve("music")).resolve(track).toFile().createNewFile();
    return new AudioDirector(dir, (path, loop) -> {
      Voice voice = new Voice();
      opened.add(voice);
      return voice;
    }, false);
  }

  /**
   * Writes an 8000 Hz, 16-bit, mono, signed little-endian WAV of samples copies of value. For
   * example, 20480 samples of 16384 give 0.5 in float.
   */
  static Path wav(Path file, short value, int samples) throws Exception {
    ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    while (pcm.hasRemaining()) pcm.putShort(value);
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(8000, 16, 1, true, false), samples),
        AudioFileFormat.Type.WAVE, file.toFile());
    return file;
  }

  /**
   * Waits, a minute at most, until the samples that the playback file holds past start satisfy
   * enough, and returns them. A line's samples are all in the file once its close returns.
   */
  static short[] played(long start, Predicate<short[]> enough) throws Exception {
    // Re-reads everything past start every 20 ms until enough accepts it.
    for (long end = System.nanoTime() + 60_000_000_000L;; Thread.sleep(20)) {
      byte[] bytes;
      try (RandomAccessFile in = new RandomAccessFile(PLAYBACK.toFile(), "r")) {
        in.seek(start);
        // The "& ~1" rounds the byte count down to even, so only whole 16-bit samples are decoded.
        in.readFully(bytes = new byte[(int) (in.length() - start) & ~1]);
      }
      short[] out = new short[bytes.length / 2];
      ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
      if (enough.test(out)) return out;
      // This assertion fails only after the deadline; before that the loop sleeps and retries.
      assertTrue(System.nanoTime() < end, "the device got " + out.length + " samples");
    }
  }

  @Test
  void musicCrossfadesReplaysAndReverses() throws Exception {
    AudioDirector d = director();
    // After a full fade at level 1 the test expects a gain of .8. Half a crossfade then leaves
    // both tracks at .4.
    d.music("music/a.wav", 1, 2);
    Voice a = opened.get(0);
    d.tick(2);
    assertEquals(.8f, a.gain, 1e-6);
    d.music("music/b.wav", 1, 2);
    Voice b = opened.get(1);
    d.tick(1);
    assertEquals(.4f, a.gain, 1e-6);
    assertEquals(.4f, b.gain, 1e-6);
    // Asking for the track that is fading out reverses its fade: one more tick brings a back to .8
    // and closes b, without opening a third voice.
    d.music("music/a.wav", 1, 2);
    d.tick(1);
    assertEquals(2, opened.size(), "the track fading out is reversed, not reopened");
    assertEquals(.8f, a.gain, 1e-6);
    assertTrue(b.closed);
    // The path "./music/a.wav" must count as the live track, so only its gain halves from .8 to
    // .4.
    d.music("./music/a.wav", .5f, 2);
    assertEquals(2, opened.size(), "the live track only changes its volume");
    assertEquals(.4f, a.gain, 1e-6);
  }

  @Test
  void zonesCombatAmbientAndEffects() throws Exception {
    AudioDirector d = director();
    d.zone("music/a.wav", 1, 1);
    // While in combat, a zone change only updates the track that leaveCombat returns to, which
    // here is c.
    d.enterCombat("music/b.wav");
    d.zone("music/c.wav", 1, 1);
    assertTrue(d.musicId().endsWith("b.wav"));
    d.leaveCombat();
    assertTrue(d.musicId().endsWith("c.wav"));
    // The MUSIC bus is refused for ambient sounds.
    assertThrows(IllegalArgumentException.class, () -> d.ambient("rain", "music/a.wav", Bus.MUSIC, 1));
    d.ambient("rain", "music/a.wav", Bus.WEATHER, .5f);
    // Level .5 on WEATHER is expected to give .4, half of the .8 a full-level track reached.
    assertEquals(.4f, opened.get(opened.size() - 1).gain, 1e-6);
    // Of 13 effects, the test expects only the oldest to be closed and the other 12 to stay open.
    for (int i = 0; i < 13; i++) d.effect("music/a.wav", Bus.EFFECTS, 1);
    List<Voice> effects = opened.subList(opened.size() - 13, opened.size());
    assertTrue(effects.get(0).closed);
    assertTrue(effects.subList(1, 13).stream().noneMatch(v -> v.closed));
  }

  @Test
  void levelsAreClampedAndPathsStayInTheirRoots() throws Exception {
    AudioDirector d = director();
    d.master(2);
    d.volume(Bus.MUSIC, -1);
    assertEquals(1, d.master());
    assertEquals(0, d.volume(Bus.MUSIC));
    d.master(Float.NaN);
    assertEquals(0, d.master());
    // Refused forms: an absolute path, a parent step, a backslash, and a link pointing outside the
    // root.
    for (String bad : new String[] {dir.resolve("music/a.wav").toString(), "../a.wav", "music\\a.wav", "music/link.wav"}) {
      // The link is created and deleted on every pass, so it exists during each of the four
      // checks.
      Files.createSymbolicLink(dir.resolve("music/link.wav"), wav(Files.createTempFile("outside", ".wav"), (short) 0, 10));
      assertThrows(IllegalArgumentException.class, () -> d.resolve(bad), bad);
      Files.delete(dir.resolve("music/link.wav"));
    }
    Path fallback = Files.createDirectories(dir.resolve("fallback/sfx"));
    wav(fallback.resolve("hit.wav"), (short) 0, 10);
    d.fallbackRoot(dir.resolve("fallback"));
    // A file missing under dir is found under the fallback root and returned as its real path.
    assertEquals(fallback.resolve("hit.wav").toRealPath(), d.resolve("sfx/hit.wav"));
  }

  /**
   * writeSamples waits on go, so the playback thread stalls at its first write until the test
   * releases it. dispose counts down disposed.
   */
  static final class Device implements AudioDevice {
    final List<float[]> blocks = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch go = new CountDownLatch(1), disposed = new CountDownLatch(1);
    public boolean isMono() { return true; }
    public void writeSamples(short[] samples, int offset, int count) {}
    public void writeSamples(float[] samples, int offset, int count) {
      try {
        go.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      float[] block = new float[count];
      System.arraycopy(samples, offset, block, 0, count);
      blocks.add(block);
    }
    public int getLatency() { return 10; }
    public void dispose() { disposed.countDown(); }
    public void setVolume(float volume) {}
    public void pause() {}
    public void resume() {}
  }

  @Test
  void gameBackendRampsGainLoopsAndFallsBackOnlyByDefault() throws Exception {
    Device device = new Device();
    // The gain is set before go is released, so the playback thread is held at its first write
    // until then.
    AudioDirector.Voice voice = new GameAudioBackend((rate, mono) -> device).open(wav(dir.resolve("tone.wav"), (short) 16384, 20480), false);
    voice.gain(1);
    device.go.countDown();
    device.disposed.await();
    // Skips any block whose last sample is zero, such as one computed before the gain arrived.
    float[] first = device.blocks.stream().filter(b -> b[b.length - 1] != 0).findFirst().orElseThrow();
    // A linear ramp over 2048 samples starts at .5/2048 and reaches .5 at index 2047. 20480
    // samples make 10 blocks of 2048.
    assertEquals(.5f / 2048, first[0], 1e-6);
    assertEquals(.5f, first[2047], 1e-6);
    assertEquals(10, device.blocks.size());

    Device looping = new Device();
    looping.go.countDown();
    AudioDirector.Voice loop = new GameAudioBackend((rate, mono) -> looping).open(wav(dir.resolve("short.wav"), (short) 0, 100), true);
    while (looping.blocks.size() < 5) Thread.sleep(10);
    loop.close();
    looping.disposed.await();

    // A device factory that throws makes open throw. The no-argument constructor instead falls
    // back to a PcmBackend voice.
    assertThrows(IOException.class, () -> new GameAudioBackend((rate, mono) -> { throw new IOException("no device"); })
        .open(dir.resolve("tone.wav"), false));
    AudioDirector.Voice fallback = new GameAudioBackend().open(dir.resolve("tone.wav"), false);
    assertSame(PcmBackend.class, fallback.getClass().getEnclosingClass());
    fallback.close();
  }

  @Test
  void pcmBackendAndUiSoundPlayIntoTheDeviceAtTheirGain() throws Exception {
    long start = Files.size(PLAYBACK);
    // Looping, so the tone lasts until the gain has reached the voice, however late that is: the
    // voice plays silent, ramps in over one buffer, then holds 1000 × .5.
    AudioDirector.Voice voice = new PcmBackend().open(wav(dir.resolve("tone.wav"), (short) 1000, 16000), true);
    voice.gain(.5f);
    // Past this point the device gets no more than its pipes hold of silence (a few hundred KiB),
    // then the tone: a voice that stays silent ends the wait after 2 MiB.
    int late = (int) (Files.size(PLAYBACK) - start) / 2;
    short[] samples = played(start, s -> IntStream.range(late, s.length).filter(i -> s[i] != 0).count() >= 20000 || s.length - late >= 1 << 20);
    voice.close();
    // The first sample equal to 500 marks the end of the ramp. The sample before it must lie
    // strictly between 0 and 500.
    int first = IntStream.range(0, samples.length).filter(i -> samples[i] == 500).findFirst().orElse(samples.length);
    assertTrue(first > 0 && samples[first - 1] > 0 && samples[first - 1] < 500, "ramped in from silence");
    assertTrue(samples.length - first >= 16000 && IntStream.range(first, samples.length).allMatch(i -> samples[i] == 500), "held at .5");

    Preferences levels = Preferences.userRoot().node("com/rallato/audio");
    levels.putFloat("INTERFACE", 1);
    int[] peaks = new int[2];
    for (int i = 0; i < 2; i++) {
      // master is 1 on the first pass and .5 on the second, so the second peak should be half the
      // first, within 2.
      levels.putFloat("master", 1 - i * .5f);
      start = Files.size(PLAYBACK);
      UiSound.play(false);
      short[] cue = played(start, s -> s.length >= 2200);
      for (short s : cue) peaks[i] = Math.max(peaks[i], Math.abs(s));
    }
    assertEquals(peaks[0] / 2.0, peaks[1], 2, "the cue follows master × INTERFACE");
    levels.putFloat("master", 0);
    start = Files.size(PLAYBACK);
    // With master at 0 nothing is written: the file size is still start after 500 ms.
    UiSound.play(false);
    Thread.sleep(500);
    assertEquals(start, Files.size(PLAYBACK), "a muted interface plays nothing");
  }

  @Test
  void staffVoiceCapturesMixesAndCapsSpeakers() throws Exception {
    List<String> sent = Collections.synchronizedList(new ArrayList<>());
    StaffVoice.volume(1);
    // A frame of VoiceCodec.SAMPLES bytes, each the mu-law code of 1000.
    byte[] frame = new byte[VoiceCodec.SAMPLES];
    java.util.Arrays.fill(frame, VoiceCodec.encode((short) 1000));
    long start = Files.size(PLAYBACK);
    try (StaffVoice voice = new StaffVoice((scope, pcmu) -> sent.add(scope))) {
      // Each round is taken under the voice's lock, so a mixer tick gets every speaker's frame or
      // none; rounds go on until mixed frames reach the file. A status read 300 ms or more after
      // its round has forgotten the speakers: the next round's is read.
      String status = "";
      for (long end = System.nanoTime() + 60_000_000_000L; Files.size(PLAYBACK) < start + 320 || status.isEmpty(); Thread.sleep(20)) {
        assertTrue(System.nanoTime() < end, "nothing mixed");
        synchronized (voice) {
          long round = System.nanoTime();
          for (int i = 0; i < 9; i++) voice.receive("user" + i, "N" + i, frame);
          String now = voice.status();
          if (System.nanoTime() - round < 300_000_000L) status = now;
        }
      }
      assertTrue(status.startsWith("Annonce vocale — ") && status.contains("N7"), status);
      // Nine speakers are sent, but the status is expected to name N7 and not N8, so eight are
      // kept.
      assertFalse(status.contains("N8"), "a ninth speaker is dropped");
    }
    short[] mixed = played(start, s -> s.length >= 160);
    // The first nonzero mixed sample should equal eight times the decoded frame value, one for
    // each kept speaker.
    assertEquals(8 * VoiceCodec.decode(frame[0]), java.util.stream.IntStream.range(0, mixed.length).map(i -> mixed[i])
        .filter(v -> v != 0).findFirst().orElse(0), "eight speakers mixed");

    try (StaffVoice voice = new StaffVoice((scope, pcmu) -> sent.add(scope + " " + java.util.Arrays.equals(frame, pcmu)))) {
      voice.scope("server");
      assertEquals("Micro ouvert — Serveur", voice.status());
      for (int i = 0; i < 100 && sent.isEmpty(); i++) Thread.sleep(50);
      // The sent frame equals frame because the capture file holds only samples of 1000.
      assertEquals("server true", sent.get(0));
      voice.scope("map");
      assertEquals("Micro ouvert — Carte", voice.status());
    }
  }

  @Test
  void voiceCodecRoundTripsWithinMuLawError() {
    for (int x = -32768; x <= 32767; x++) {
      // Inputs beyond ±32635 are clipped first. The allowed error is 8 or a sixteenth of the
      // magnitude, whichever is larger.
      int decoded = VoiceCodec.decode(VoiceCodec.encode((short) x)), clipped = Math.max(-32635, Math.min(32635, x));
      assertTrue(Math.abs(decoded - clipped) <= Math.max(8, Math.abs(clipped) / 16), "sample " + x);
      // Using -Math.max(x, -32767) avoids negating -32768, which would wrap back to -32768 as a
      // short.
      assertEquals(-decoded, VoiceCodec.decode(VoiceCodec.encode((short) -Math.max(x, -32767))), "sign " + x);
    }
    // The largest input decodes to 32124, below the 32635 clip bound.
    assertEquals(32124, VoiceCodec.decode(VoiceCodec.encode(Short.MAX_VALUE)));
  }
}
