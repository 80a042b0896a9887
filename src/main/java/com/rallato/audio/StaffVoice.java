/*
 * Captures the microphone in 20 ms frames, mu-law encodes them and hands them to a Sender for the
 * current scope. It also mixes frames from up to eight remote speakers onto one output line.
 * scope() starts a capture thread tagged with a generation number; that thread sends only while
 * its scope and generation are still current, so a later scope change retires it. receive() queues
 * frames for each user, and a single scheduled thread runs play() every 20 ms: it takes one frame
 * per speaker, sums them, applies the stored volume and writes the result. The object monitor
 * guards the speaker map and the output line, while capture reads the volatile fields without
 * locking.
 */
package com.rallato.audio;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** Bounded real-time staff voice audio (microphone capture and mixed playback). */
public final class StaffVoice implements AutoCloseable {
    /**
     * Shared by every instance and loaded once from the user preferences when the class is
     * initialised.
     */
    private static volatile float gain = loadVolume();

    private static float loadVolume() {
        // A stored value outside 0 to 1 is clamped, and any preference failure falls back to full
        // volume.
        try { return Math.max(0f, Math.min(1f, Preferences.userNodeForPackage(StaffVoice.class).getFloat("announcements", 1f))); }
        catch (Exception _error) { return 1f; }
    }

    public static float volume() { return gain; }

    public static void volume(float value) {
        gain = Math.max(0f, Math.min(1f, value));
        // A failed save is ignored, so the new volume still applies for the rest of this run.
        try { Preferences.userNodeForPackage(StaffVoice.class).putFloat("announcements", gain); }
        catch (Exception _error) {}
    }

    public interface Sender { void frame(String scope, byte[] pcmu); }
    /**
     * 8 kHz, 16-bit signed, mono, little-endian. One 160-sample frame is therefore 320 bytes and
     * lasts 20 ms.
     */
    private static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, false);
    /**
     * last holds the System.nanoTime of the newest frame and drives the 300 ms expiry in play and
     * status.
     */
    private static final class Speaker { String name; long last; final ArrayDeque<byte[]> frames = new ArrayDeque<>(); }

    private final Sender sender;
    private final ScheduledExecutorService audio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rallato-voice-playback");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;
    private volatile String scope = "";
    private volatile String problem = "";
    /**
     * Incremented on every scope change so that a capture thread can tell whether it is still
     * current.
     */
    private volatile long generation;
    private volatile TargetDataLine microphone;
    private SourceDataLine output;
    private final Map<String, Speaker> speakers = new HashMap<>();

    public StaffVoice(Sender value) {
        sender = value;
        // The 20 ms period matches one frame, so each tick consumes at most one frame per speaker.
        audio.scheduleAtFixedRate(this::play, 0, 20, TimeUnit.MILLISECONDS);
    }

    /** Starts at most one independent microphone path, never blocking the UI thread. */
    public synchronized void scope(String requested) {
        if (closed || scope.equals(requested)) return;
        scope = requested;
        long revision = ++generation;
        TargetDataLine previous = microphone;
        // Clearing microphone before stopping the old line makes that thread's microphone == line
        // checks fail, so it stops reading and sending.
        microphone = null;
        if (previous != null) {
            previous.stop();
            previous.close();
        }
        // An empty scope means the microphone is off, so no thread is started and any previous
        // problem text is kept.
        if (requested.isEmpty()) return;
        problem = "";
        Thread thread = new Thread(() -> capture(requested, revision), "rallato-voice-microphone");
        thread.setDaemon(true);
        thread.start();
    }

    private void capture(String requested, long revision) {
        TargetDataLine line = null;
        try {
            line = AudioSystem.getTargetDataLine(FORMAT);
            // 1280 bytes holds four 320-byte frames.
            line.open(FORMAT, 1280);
            synchronized (this) {
                // Opening the line happens outside the lock, so the scope may have changed
                // meanwhile; the line is then discarded instead of published.
                if (closed || !scope.equals(requested) || generation != revision) {
                    line.close();
                    return;
                }
                microphone = line;
            }
            line.start();
            byte[] pcm = new byte[320];
            while (!closed && microphone == line && scope.equals(requested)) {
                int read = 0;
                while (read < pcm.length && microphone == line) {
                    int n = line.read(pcm, read, pcm.length - read);
                    if (n <= 0) break;
                    read += n;
                }
                // A short read means the line was stopped, closed or failed, and capture ends.
                if (read != pcm.length) return;
                byte[] frame = new byte[VoiceCodec.SAMPLES];
                // Packs each little-endian byte pair into a sample and encodes it, turning 320 PCM
                // bytes into 160 mu-law bytes.
                for (int i = 0; i < frame.length; i++) frame[i] = VoiceCodec.encode((short) ((pcm[i*2] & 255) | (pcm[i*2+1] << 8)));
                // Rechecked just before sending so that no frame goes out under a scope that has
                // already been replaced.
                if (!closed && microphone == line && scope.equals(requested) && generation == revision) sender.frame(requested, frame);
            }
        } catch (Exception _error) {
            // Only the current capture thread reports a problem. Resetting scope lets status show
            // the problem and lets a later scope() call retry the same scope.
            if (scope.equals(requested) && generation == revision) {
                problem = "Microphone indisponible";
                scope = "";
            }
        } finally {
            if (line != null) line.close();
        }
    }

    /** Buffers at most three frames for each of at most eight speakers. */
    public synchronized void receive(String user, String name, byte[] frame) {
        // Frames of any length other than 160 are dropped.
        if (closed || frame.length != VoiceCodec.SAMPLES) return;
        Speaker speaker = speakers.get(user);
        if (speaker == null) {
            // A ninth user is ignored until an existing speaker stops or expires.
            if (speakers.size() >= 8) return;
            speaker = new Speaker();
            speakers.put(user, speaker);
        }
        speaker.name = name;
        speaker.last = System.nanoTime();
        // Dropping the oldest frame caps the backlog at three frames, which is 60 ms per speaker.
        if (speaker.frames.size() >= 3) speaker.frames.removeFirst();
        speaker.frames.addLast(frame);
    }

    public synchronized void stop(String user) {
        speakers.remove(user);
        // Flushing discards queued output once nobody is speaking.
        if (speakers.isEmpty() && output != null) output.flush();
    }

    public synchronized void clear() {
        speakers.clear();
        if (output != null) output.flush();
    }

    public synchronized String status() {
        // The order of checks is: a recorded problem, then an open microphone, then speakers heard
        // within the last 300 ms.
        if (!problem.isEmpty()) return problem;
        if (!scope.isEmpty()) return "Micro ouvert — " + (scope.equals("server") ? "Serveur" : "Carte");
        StringBuilder names = new StringBuilder();
        long now = System.nanoTime();
        for (Speaker speaker : speakers.values()) if (now - speaker.last < 300_000_000L) {
            if (names.length() > 0) names.append(", ");
            names.append(speaker.name);
        }
        return names.length() == 0 ? "" : "Annonce vocale — " + names;
    }

    private synchronized void play() {
        if (closed) return;
        try {
            long now = System.nanoTime();
            Iterator<Speaker> iterator = speakers.values().iterator();
            int[] mix = new int[VoiceCodec.SAMPLES];
            boolean active = false;
            while (iterator.hasNext()) {
                Speaker speaker = iterator.next();
                if (now - speaker.last > 300_000_000L) { iterator.remove(); continue; }
                byte[] frame = speaker.frames.pollFirst();
                if (frame == null) continue;
                active = true;
                // The sum is kept in an int so that several loud speakers do not wrap before
                // clamping.
                for (int i = 0; i < mix.length; i++) mix[i] += VoiceCodec.decode(frame[i]);
            }
            // The output line is only opened once there is something to play.
            if (!active) return;
            if (output == null) {
                output = AudioSystem.getSourceDataLine(FORMAT);
                output.open(FORMAT, 1280);
                output.start();
            }
            // If the line cannot take a full frame without blocking, this tick writes nothing, and
            // the frames already polled above are not played.
            if (output.available() < 320) return;
            byte[] pcm = new byte[320];
            for (int i = 0; i < mix.length; i++) {
                // Clamps after scaling; for example, two samples of 20000 at gain 1 sum to 40000
                // and are written as 32767.
                int value = Math.max(-32768, Math.min(32767, Math.round(mix[i] * gain)));
                pcm[i*2] = (byte) value;
                pcm[i*2+1] = (byte) (value >> 8);
            }
            output.write(pcm, 0, pcm.length);
        } catch (Exception _error) {
            // Any failure closes the output and drops all speakers. The next tick with incoming
            // audio opens a new line.
            if (output != null) {
                output.close();
                output = null;
            }
            speakers.clear();
            problem = "Sortie vocale indisponible";
        }
    }

    @Override public synchronized void close() {
        // scope("") must run before closed is set, because scope returns at once when closed is
        // true.
        scope("");
        closed = true;
        audio.shutdownNow();
        speakers.clear();
        if (output != null) { output.stop(); output.close(); output = null; }
    }
}
