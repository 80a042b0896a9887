/*
 * Plays an intro stored in a zip archive, made of JPEG frames and audio.wav, in a full-screen
 * borderless window. The frame shown is chosen from the audio position while sound plays and from
 * the system clock otherwise. Playback blocks the calling thread, which must not be the event
 * dispatch thread, and all window work is handed to it through invokeAndWait or invokeLater. The
 * held variant keeps the window after a complete run, shows a loading message in it, and stores it
 * in a static field until closeHeld disposes it. play and playHeld return the failure instead of
 * throwing it.
 */
package com.rallato.launcher;

import com.rallato.ui.ResonanceSwing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

final class SplashVideo{
 private SplashVideo(){}
 /**
  * Set and cleared on the event dispatch thread; null when no window is kept.
  */
 private static volatile JWindow held;
 /**
  * Can be called from any thread and does nothing when no window is held.
  */
 static void closeHeld(){ SwingUtilities.invokeLater(()->{var w=held;held=null;if(w!=null)w.dispose();});}
 /**
  * Only the directory of film is used, to find the archive. A failure also disposes a window kept
  * by an earlier held run.
  */
 static Throwable playHeld(Path film){try{playArchive(film.resolveSibling("thytan-games-intro.zip"),true);return null;}catch(Exception e){closeHeld();return e;}}
 static Throwable play(Path film){try{playArchive(film.resolveSibling("thytan-games-intro.zip"));return null;}catch(Exception error){return error;}}
 static void playArchive(Path archive) throws Exception{playArchive(archive,false);}
 private static void playArchive(Path archive,boolean retain) throws Exception{
  // Playback blocks while it runs, and invokeAndWait cannot be called from the event dispatch
  // thread.
  if(SwingUtilities.isEventDispatchThread())throw new IllegalStateException("Playback must run off EDT");
  try(var zip=new ZipFile(archive.toFile())){
   // Frames are ordered by entry name, so numbers need zero padding: 10.jpg sorts before 2.jpg.
   List<? extends ZipEntry> frames=zip.stream().filter(e->e.getName().endsWith(".jpg")).sorted(Comparator.comparing(ZipEntry::getName)).toList();
   if(frames.isEmpty())throw new IllegalStateException("Intro sans images");
   var screen=new Screen();
   // The first frame is decoded before the window opens, so the window never appears empty.
   try(InputStream stream=zip.getInputStream(frames.get(0))){screen.frame=ImageIO.read(stream);}
   if(screen.frame==null)throw new IllegalStateException("Image intro illisible");
   Clip audio=null;JWindow[] window={null};
   boolean completed=false;
   // When no audio device is available, playback goes on silently using the wall clock.
   try{try(BufferedInputStream stream=new BufferedInputStream(zip.getInputStream(zip.getEntry("audio.wav")));AudioInputStream sound=AudioSystem.getAudioInputStream(stream)){audio=AudioSystem.getClip();audio.open(sound);}
       catch(LineUnavailableException|IllegalArgumentException noDevice){System.err.println("Intro: périphérique audio indisponible ("+noDevice.getClass().getSimpleName()+")");if(audio!=null)audio.close();audio=null;}
    SwingUtilities.invokeAndWait(()->{var v=new JWindow();window[0]=v;v.setName("thytan-games-splash");v.setContentPane(screen);v.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds());v.setVisible(true);v.toFront();screen.paintImmediately(screen.getBounds());});
    // Frames run at 24 per second; the audio clock drives them while it plays
    long duration=Math.max(frames.size()*1_000_000_000L/24,audio==null?0:audio.getMicrosecondLength()*1_000L);
    if(audio!=null)audio.start();
    long start=System.nanoTime();int shown=0;
    while(System.nanoTime()-start<duration){
     long elapsed=audio!=null&&audio.isRunning()?audio.getMicrosecondPosition()*1_000L:System.nanoTime()-start;
     // For example, 1.5 s elapsed gives frame 36, capped at the last frame. A frame is decoded
     // only when the index changes, so frames are skipped if decoding falls behind.
     int index=Math.min(frames.size()-1,(int)(elapsed*24/1_000_000_000L));
     if(index!=shown){try(InputStream stream=zip.getInputStream(frames.get(index))){var next=ImageIO.read(stream);if(next==null)throw new IllegalStateException("Image intro illisible");screen.frame=next;}screen.repaint();shown=index;}
     LockSupport.parkNanos(2_000_000L);
     // Thread.interrupted clears the flag and ends playback through the finally block.
     if(Thread.interrupted())throw new InterruptedException("Intro interrompue");
    }
    completed=true;
   }finally{
    if(audio!=null){audio.stop();audio.close();}
    // Interrupted or failed runs always dispose the window, even in held mode.
    boolean keep=retain&&completed;
    SwingUtilities.invokeAndWait(()->{if(window[0]!=null){if(keep){held=window[0];JPanel loading=new ResonanceSwing.Cosmos();loading.setLayout(new GridBagLayout());var message=new JLabel("RALLATO  /  Connexion au monde…");message.setForeground(ResonanceSwing.TEXT);message.setFont(new Font("SansSerif",Font.PLAIN,18));loading.add(message);held.setContentPane(loading);held.validate();held.repaint();}else window[0].dispose();}});
   }
  }
 }
 /**
  * frame is volatile because the playback thread writes it while painting reads it on the event
  * dispatch thread.
  */
 private static final class Screen extends JPanel{volatile BufferedImage frame;Screen(){setBackground(Color.BLACK);}
  /**
   * Scales to fit while keeping the aspect ratio, and centres the image: a 1920×1080 frame in a
   * 1280×1024 panel gives s≈0.667, so it is drawn at 1280×720 with 152 px above and below.
   */
  @Override protected void paintComponent(Graphics g){super.paintComponent(g);var f=frame;if(f==null)return;double s=Math.min((double)getWidth()/f.getWidth(),(double)getHeight()/f.getHeight());int w=(int)(f.getWidth()*s),h=(int)(f.getHeight()*s);((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);g.drawImage(f,(getWidth()-w)/2,(getHeight()-h)/2,w,h,null);}}
}
