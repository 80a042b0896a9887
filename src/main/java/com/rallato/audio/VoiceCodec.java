/*
 * Converts between 16-bit PCM samples and 8-bit mu-law bytes. encode biases the magnitude, finds
 * its segment and packs sign, segment and four mantissa bits, inverted; decode reverses this.
 */
package com.rallato.audio;

/** G.711 mu-law: 160 PCM16 samples (20ms) in exactly 160 payload bytes. */
public final class VoiceCodec {
    public static final int SAMPLES = 160;
    private VoiceCodec() {}

    public static byte encode(short pcm) {
        int sign = (pcm >> 8) & 0x80, value = pcm;
        if (sign != 0) value = -value;
        // Clamping at 32635 keeps magnitude plus the 0x84 bias at 32767.
        value = Math.min(32635, value) + 0x84;
        int segment = 7, mask = 0x4000;
        while (segment > 0 && (value & mask) == 0) { segment--; mask >>= 1; }
        return (byte) ~(sign | (segment << 4) | ((value >> (segment + 3)) & 0x0F));
    }

    public static short decode(byte input) {
        int value = ~input & 0xFF;
        int magnitude = (((value & 0x0F) << 3) + 0x84) << ((value >> 4) & 0x07);
        return (short) ((value & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
    }
}
