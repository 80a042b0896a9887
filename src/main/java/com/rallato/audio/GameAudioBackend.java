/*
 * Plays each file through a libGDX AudioDevice, decoding with AudioFiles.pcm on its own daemon
 * thread per voice. The no-argument constructor uses Gdx.audio and falls back to PcmBackend when
 * Gdx.audio is null, the device fails to open, or it reports latency ≤ 0. The factory constructor
 * turns fallback off, so errors propagate. Each Stream shares volatile gain, stopped and error
 * fields between the director and its playback thread.
 */
package com.rallato.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;

import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/** Backend realtime base sur le peripherique audio de libGDX. */
public final class GameAudioBackend implements AudioDirector.Backend {
    /**
     * mono is true when the decoded file has one channel.
     */
    public interface DeviceFactory { AudioDevice open(int rate,boolean mono) throws Exception; }
    private final DeviceFactory factory;
    private final boolean fallback;
    public GameAudioBackend(){factory=(r,m)->Gdx.audio.newAudioDevice(r,m);fallback=true;}
    public GameAudioBackend(DeviceFactory factory){this.factory=factory;fallback=false;}

    @Override public AudioDirector.Voice open(Path path,boolean loop)throws Exception{
        // The file is decoded here only to read its format and is closed before playback; run
        // opens it again.
        if(Gdx.audio==null&&fallback)return new PcmBackend().open(path,loop);AudioDevice device;try(AudioInputStream input=AudioFiles.pcm(path)){
            AudioFormat format=input.getFormat();
            try{device=factory.open(Math.round(format.getSampleRate()),format.getChannels()==1);}
            catch(Exception failure){if(fallback)return new PcmBackend().open(path,loop);throw failure;}
        }
        // A device reporting no latency is disposed before falling back.
        if(fallback&&device!=null&&device.getLatency()<=0){device.dispose();return new PcmBackend().open(path,loop);}
        if(device==null)throw new IllegalStateException("Périphérique audio du jeu indisponible");
        // The stream's gain starts at 0 until the director sets it, so playback begins silent.
        Stream stream=new Stream(path,loop,device);Thread thread=new Thread(stream,"rallato-game-audio");thread.setDaemon(true);thread.start();return stream;
    }

    private static final class Stream implements AudioDirector.Voice,Runnable{
        private final Path path;private final boolean loop;private final AudioDevice device;private volatile boolean stopped;private volatile float gain;
        private volatile String error="";
        Stream(Path path,boolean loop,AudioDevice device){this.path=path;this.loop=loop;this.device=device;}
        /**
         * alive turns false after close or when the playback thread ends for any reason.
         */
        @Override public boolean alive(){return !stopped;}
        @Override public String error(){return error;}
        /**
         * run reads this once per 4096-byte block (2048 samples) and ramps from the last applied
         * gain. For example, going from 0 to 0.5 scales sample i by 0.5·(i+1)/2048.
         */
        @Override public void gain(float value){gain=Math.max(0,Math.min(1,value));}
        /**
         * close only sets the flag. The playback thread stops before its next write, and its
         * finally block disposes the device. A looping stream reopens the file on each pass, and a
         * decode failure stores the exception's class name in error.
         */
        @Override public void close(){stopped=true;}
        // Decode en PCM 16 bits little-endian et rampe le gain sur chaque bloc pour eviter les clics.
        @Override public void run(){float applied=0;try{do{try(AudioInputStream input=AudioFiles.pcm(path)){byte[]bytes=new byte[4096];float[]samples=new float[2048];int n;while(!stopped&&(n=input.read(bytes))!=-1){int count=n/2;float target=gain;for(int i=0;i<count;i++){short sample=(short)(bytes[i*2]&255|bytes[i*2+1]<<8);samples[i]=(sample/32768f)*(applied+(target-applied)*(i+1)/Math.max(1,count));}applied=target;if(!stopped&&count>0)device.writeSamples(samples,0,count);}} }while(loop&&!stopped);}catch(Exception e){error="Lecture audio interrompue : "+e.getClass().getSimpleName();}finally{stopped=true;try{device.dispose();}catch(Exception ignored){}}}
    }
}
