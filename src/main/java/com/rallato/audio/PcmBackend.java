/*
 * Opens an output line sized for a decoded PCM file and hands playback to a daemon thread. The
 * thread reopens the file on each pass, ramps the volume across every buffer and writes it to the
 * line, repeating while looping is requested. The caller and the thread share the volatile gain,
 * stopped and error fields. close ends the read loop and releases the line, and the thread calls
 * it itself when playback finishes or fails.
 */
package com.rallato.audio;

import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Raw PCM backend that streams a file to a source line on a daemon thread. */
public final class PcmBackend implements AudioDirector.Backend {
    @Override
    public AudioDirector.Voice open(Path path, boolean loop) throws Exception {
        // This first stream only supplies the format for opening the line; it is closed when the
        // try exits, and the thread opens its own streams.
        try (AudioInputStream input = AudioFiles.pcm(path)) {
            AudioFormat format = input.getFormat();
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format, 4096);
            Stream voice = new Stream(path, loop, line);
            Thread thread = new Thread(voice, "rallato-audio-stream");
            // As a daemon thread it does not keep the JVM alive while a sound is still playing or
            // looping.
            thread.setDaemon(true);
            thread.start();
            return voice;
        }
    }

    private static final class Stream implements AudioDirector.Voice, Runnable {
        final Path path;
        final boolean loop;
        final SourceDataLine line;
        /**
         * Starts at 0f, so playback stays silent until gain(v) sets a level.
         */
        volatile float gain;
        volatile boolean stopped;
        /**
         * An empty string means no failure has been recorded.
         */
        volatile String error="";

        Stream(Path p,boolean l,SourceDataLine s){path=p;loop=l;line=s;}
        public boolean alive(){return !stopped;}
        public String error(){return error;}
        /**
         * Clamps to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
         */
        public void gain(float v){gain=Math.max(0,Math.min(1,v));}
        /**
         * Setting stopped first lets the read loop and the catch block see the stop before the
         * line goes away. Both the caller and the thread may run this.
         */
        public void close(){stopped=true;line.stop();line.flush();line.close();}

        @Override public void run() {
            // Holds the gain reached at the end of the previous buffer; starting at 0 makes the
            // first buffer fade in.
            float applied = 0f;
            try {
                line.start();
                do {
                    try (AudioInputStream input = AudioFiles.pcm(path)) {
                        byte[] bytes = new byte[2048];
                        for(int n;!stopped&&(n=input.read(bytes))>=0;){
                            float target=gain;
                            // Treats the buffer as 16-bit little-endian samples, so s is n/2 and
                            // an odd trailing byte is left unscaled.
                            for(int i=0,s=n/2;i<s;i++){
                                int at=i*2;
                                short sample=(short)((bytes[at]&0xff)|(bytes[at+1]<<8));
                                // Ramps linearly from the old gain to the target. With applied 0,
                                // target 1 and s 1024, the first sample gets 1/1024 and the last
                                // gets exactly 1.
                                float v=applied+(target-applied)*(i+1)/s;
                                int scaled=(int)(sample*v);
                                bytes[at]=(byte)scaled;
                                bytes[at+1]=(byte)(scaled>>8);
                            }
                            applied=target;
                            // write may accept fewer bytes than offered, so the rest is retried
                            // from off; a zero return breaks out instead of spinning.
                            for(int off=0,w;!stopped&&off<n;off+=w){
                                w = line.write(bytes,off,n-off);
                                if(w<=0)break;
                            }
                        }
                    }
                } while(loop&&!stopped);
                // drain lets queued audio finish on a natural end; a stopped voice skips it.
                if(!stopped)line.drain();
            } catch(Exception e){
                // Failures after a stop are not recorded, so error stays empty for a voice that
                // was closed on purpose.
                if(!stopped)error="Lecture audio interrompue : "+e.getClass().getSimpleName();
            } finally {
                close();
            }
        }
    }
}
