/*
 * Checks audio file extensions and opens files as 16-bit signed little-endian PCM through Java
 * Sound, keeping the source's sample rate and channel count. AudioDirector.resolve uses the
 * extension check, and GameAudioBackend decodes through pcm.
 */
package com.rallato.audio;

import java.nio.file.Path;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class AudioFiles {
    private AudioFiles() {}

    /**
     * Only the suffix is checked, case-insensitively; for example "Theme.OGG" is accepted whatever
     * its content.
     */
    public static boolean supported(String path) {
        if (path == null) return false;
        String s=path.toLowerCase(Locale.ROOT);
        return s.endsWith(".wav")||s.endsWith(".mp3")||s.endsWith(".ogg");
    }

    public static AudioInputStream pcm(Path path) throws Exception {
        if (!supported(path.toString())) throw new IllegalArgumentException("OGG, MP3 ou WAV requis");
        AudioInputStream source=AudioSystem.getAudioInputStream(path.toFile());
        // On any failure the source is closed before rethrowing. On success the caller owns the
        // returned stream.
        try {
            AudioFormat format=source.getFormat();
            float rate=format.getSampleRate();
            int channels=format.getChannels();
            // Only mono or stereo with a positive sample rate is accepted.
            if (rate<=0 || channels<1 || channels>2) {
                throw new IllegalArgumentException("Piste mono ou stéréo requise");
            }
            // The frame is 2 bytes per channel, so stereo gives 4-byte frames at the same rate.
            AudioFormat target=new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,rate,16,channels,channels*2,rate,false);
            // A source already in this format is returned unchanged.
            if (format.matches(target)) { return source; }
            if (!AudioSystem.isConversionSupported(target, format)) {
                throw new IllegalArgumentException("Encodage audio non décodable : "+path.getFileName());
            }
            return AudioSystem.getAudioInputStream(target, source);
        } catch (Exception e) { source.close(); throw e; }
    }
}
