/*
 * Plays short synthesized tones for hover and commit actions, scaled by the master and interface
 * volumes stored in preferences. play throttles hover cues, reads the volumes and hands a task to
 * a small pool. That task builds a sine burst and plays it on its own line. The pool has no queue
 * and at most four threads with a discard policy, so a cue requested while four are already
 * playing is dropped instead of waiting.
 */
package com.rallato.audio;

import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Non-blocking, bounded interface cues scaled by the stored mixer volumes. */
public final class UiSound {
    private UiSound() {}

    /**
     * With zero core threads, idle workers end after 10 seconds and no thread stays alive between
     * cues.
     */
    private static final java.util.concurrent.ThreadPoolExecutor POOL =
            new java.util.concurrent.ThreadPoolExecutor(0, 4, 10, TimeUnit.SECONDS,
                    new java.util.concurrent.SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "rallato-ui-tone");
                thread.setDaemon(true);
                return thread;
            }, new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());

    private static volatile long lastHover;

    public static void play(boolean hover) {
        // Hover cues are throttled to one per 100 ms.
        long now = System.nanoTime();
        if (hover && now - lastHover < 100_000_000L) return;
        // Only hover cues update the timestamp, so commit cues never suppress a following hover.
        if (hover) lastHover = now;

        java.util.prefs.Preferences preferences = java.util.prefs.Preferences
                .userRoot().node("com/rallato/audio");
        // With neither value stored the volume is 0.8 × 0.6 = 0.48.
        float volume = preferences.getFloat("master", .8f)
                * preferences.getFloat("INTERFACE", .6f);
        if (volume <= 0f) return;

        POOL.execute(() -> {
            SourceDataLine line = null;
            try {
                int sampleRate = 22050;
                int samples = hover ? 900 : 2200;  // 41ms hover; ~100ms commit
                byte[] pcm = new byte[samples * 2];
                for (int i = 0; i < samples; i++) {
                    double time = (double) i / sampleRate;
                    // A half-sine rise and fall over the whole cue, multiplied by an exponential
                    // decay. At the end of a 900-sample hover cue (about 0.041 s) the decay factor
                    // is about e^-1.43 ≈ 0.24.
                    double envelope = Math.sin(Math.PI * i / samples) * Math.exp(-time * 35);
                    double wave = Math.sin(2 * Math.PI * (hover ? 1100 : 740) * time)
                            + .24 * Math.sin(2 * Math.PI * 1480 * time);
                    // The wave peaks below 1.24, so at full volume the amplitude stays near 2232,
                    // well within the 16-bit range.
                    int value = (int) (wave * envelope * 1800 * volume);
                    pcm[i * 2] = (byte) value;
                    pcm[i * 2 + 1] = (byte) (value >> 8);
                }
                AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
                line = AudioSystem.getSourceDataLine(format);
                line.open(format, 4096);
                line.start();
                line.write(pcm, 0, pcm.length);
                // drain keeps this pool thread busy until the tone has played, which is what
                // bounds concurrent cues to four.
                line.drain();
            } catch (Exception ignored) {
                // Interface cues are optional.
            } finally {
                if (line != null) {
                    line.stop();
                    line.close();
                }
            }
        });
    }
}
