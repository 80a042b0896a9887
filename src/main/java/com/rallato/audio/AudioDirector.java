/*
 * Mixes looping music, keyed ambience and weather beds, and short one-shot effects, giving each
 * voice a gain of master × bus volume × track volume, with a fade level added for music. music()
 * keeps the previous track as outgoing, and tick() ramps both levels. In realtime mode a daemon
 * scheduler calls tick every 20 ms; otherwise the caller must drive tick. zone, enterCombat and
 * leaveCombat share the stored zone, so leaving combat goes back to it. Every public method that
 * reads or changes state is synchronized, so the fade thread and the game thread use one lock.
 */
package com.rallato.audio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * Directeur audio : musique, zones, combat, ambiances et effets sont distincts.
 * Les chemins lus ici sont resolus dans la racine du projet, puis dans les racines de secours.
 * Une piste precedente fade pendant que la nouvelle monte, donc les transitions ne decoupent pas.
 */
public final class AudioDirector implements AutoCloseable {
    /**
     * Each bus has its own volume: INTERFACE starts at 0.6 and the others at 1 when no stored
     * value exists.
     */
    public enum Bus { MUSIC, AMBIENCE, WEATHER, EFFECTS, INTERFACE }
    /**
     * level is the fade position, moved toward target by advance, and volume is the caller's
     * per-track volume. Beds and effects set level to 1, but refreshGains uses level only for the
     * two music tracks.
     */
    private static final class Track {
        final String id; final Voice voice; float level, target, volume;
        Track(String id, Voice voice, float volume){this.id=id;this.voice=voice;this.volume=volume;}
    }
    /**
     * resolve searches root first, then fallbackRoots in the order they were added.
     */
    private Path root; private final List<Path> fallbackRoots = new ArrayList<>();
    private final Backend backend; private final Preferences prefs;
    private final EnumMap<Bus,Float> volumes=new EnumMap<>(Bus.class);
    private final Map<String,Track> beds=new HashMap<>(); private final Map<String,Bus> bedBuses=new HashMap<>();
    /**
     * Track does not override equals, so effectBuses is keyed by instance. effect() caps the
     * effects deque at 12 live voices, oldest first.
     */
    private final Map<Track,Bus> effectBuses=new HashMap<>(); private final Deque<Track> effects=new ArrayDeque<>();
    /**
     * current fades toward 1 and outgoing toward 0. fade is the number of seconds for a full 0→1
     * ramp, and the latest music() call sets it.
     */
    private final ScheduledExecutorService clock; private Track current,outgoing; private float fade=2f;
    private float master=.8f; private boolean closed,combat; private String zone="";
    private float zoneVolume=.7f,zoneFade=2f; private String lastError="";

    public AudioDirector(Path root) { this(root,new GameAudioBackend(),true); }
    /**
     * Without realtime there are no Preferences and no clock, so defaults are used and nothing
     * fades unless tick is called. With realtime, stored values are clamped on load, and
     * tick(0.02) runs every 20 ms, so a 2 s fade takes 100 ticks.
     */
    public AudioDirector(Path root,Backend backend,boolean realtime){this.root=root.toAbsolutePath().normalize();this.backend=backend;prefs=realtime?Preferences.userRoot().node("com/rallato/audio"):null;master=clamp(prefs==null?.8f:prefs.getFloat("master",.8f));for(Bus b:Bus.values()){float fallback=b==Bus.INTERFACE?.6f:1f;volumes.put(b,clamp(prefs==null?fallback:prefs.getFloat(b.name(),fallback)));}if(realtime){clock=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"rallato-audio-fades");t.setDaemon(true);return t;});clock.scheduleAtFixedRate(()->tick(.02f),0,20,TimeUnit.MILLISECONDS);}else clock=null;}
    /**
     * NaN becomes 0; for example 1.4 gives 1 and -0.2 gives 0.
     */
    private static float clamp(float v){return Float.isNaN(v)?0:Math.max(0,Math.min(1,v));}
    public synchronized float volume(Bus b){return volumes.get(b);} public synchronized float master(){return master;}
    /**
     * The new value is stored, then every live voice's gain is recomputed at once.
     */
    public synchronized void master(float v){master=clamp(v);if(prefs!=null)prefs.putFloat("master",master);refreshGains();}
    public synchronized void volume(Bus b,float v){volumes.put(b,clamp(v));if(prefs!=null)prefs.putFloat(b.name(),volumes.get(b));refreshGains();}
    /**
     * Changing the root leaves fallbackRoots as they are.
     */
    public synchronized void projectRoot(Path p){root=p.toAbsolutePath().normalize();}
    /**
     * fallbackRoot ignores duplicates and the current root. resolve returns null for a null or
     * blank reference, and callers treat that as silence. It rejects absolute paths, paths
     * starting with "..", backslashes and unsupported extensions. For each root in turn, the
     * normalized path must stay under that root, and its real path (links resolved) must stay
     * under the root's real path; the first regular file found is returned. For example,
     * "music/a.ogg" missing under root but present in fallback F gives F's real music/a.ogg.
     */
    public synchronized void fallbackRoot(Path p){Path r=p.toAbsolutePath().normalize();if(!r.equals(root)&&!fallbackRoots.contains(r))fallbackRoots.add(r);}    public synchronized Path resolve(String reference)throws Exception{if(reference==null||reference.trim().isEmpty())return null;Path relative=Paths.get(reference);if(relative.isAbsolute()||relative.normalize().startsWith("..")||reference.contains("\\"))throw new IllegalArgumentException("Audio hors projet");if(!AudioFiles.supported(reference))throw new IllegalArgumentException("Piste OGG, MP3 ou WAV requise");List<Path>roots=new ArrayList<>();roots.add(root);roots.addAll(fallbackRoots);for(Path base:roots){Path p=base.resolve(relative).normalize();if(!p.startsWith(base))throw new IllegalArgumentException("Audio hors projet");if(Files.isRegularFile(p)){if(!p.toRealPath().startsWith(base.toRealPath()))throw new IllegalArgumentException("Audio hors projet");return p.toRealPath();}}throw new IllegalArgumentException("Fichier audio absent : "+relative.getFileName());}
    /**
     * musicAlive is false when no music track is set.
     */
    public synchronized boolean musicAlive(){return current!=null&&current.voice.alive();} public synchronized String lastError(){return lastError;}
    public synchronized String musicId(){return current==null?"":current.id;}
    /**
     * If resolution fails, lastError is set and playback is left unchanged. The fade is clamped to
     * 0.15–10 s, and NaN gives 2. Asking for the same live track only updates its volume and
     * target, without a restart. Asking for the track now fading out reuses it, and it fades back
     * up from its current level. A new file opens at gain 0. A blank reference leaves next null,
     * so the current track fades to silence.
     */
    public synchronized void music(String reference,float volume,float seconds){if(closed)return;String id="";Path path=null;try{path=resolve(reference);if(path!=null)id=path.toString();}catch(Exception e){lastError=e.getMessage();return;}fade=Float.isNaN(seconds)?2:Math.max(.15f,Math.min(10,seconds));if(current!=null&&current.id.equals(id)&&current.voice.alive()){lastError="";current.volume=clamp(volume);current.target=1;refreshGains();return;}Track next=null;if(outgoing!=null&&outgoing.id.equals(id)&&outgoing.voice.alive()){next=outgoing;outgoing=null;next.volume=clamp(volume);}else if(path!=null){try{Voice v=backend.open(path,true);v.gain(0);next=new Track(id,v,clamp(volume));}catch(Exception e){lastError=e.getMessage();return;}}
        // Any older track still fading out is cut here, so at most two music voices exist at once.
        if(outgoing!=null){outgoing.voice.close();outgoing=null;}
        lastError="";
        // With a 2 s fade and 0.02 s ticks, each tick moves both levels by 0.01.
        outgoing=current;if(outgoing!=null)outgoing.target=0;current=next;if(current!=null)current.target=1;}
    /**
     * The zone is stored even during combat, so leaveCombat can restore it. Volume and seconds are
     * stored raw and clamped inside music().
     */
    public synchronized void zone(String reference,float volume,float seconds){zone=reference==null?"":reference;zoneVolume=volume;zoneFade=seconds;if(!combat)music(zone,zoneVolume,zoneFade);}
    /**
     * Combat music always uses volume 0.8 and a 1.2 s fade. Repeating the same reference keeps it
     * playing.
     */
    public synchronized void enterCombat(String reference){combat=true;music(reference,.8f,1.2f);}
    public synchronized void leaveCombat(){combat=false;music(zone,zoneVolume,zoneFade);}
    /**
     * Only AMBIENCE and WEATHER are accepted. For the same key, file and a live voice, only volume
     * and bus change, and the new gain applies at the next refreshGains. The new voice opens
     * before the old one closes, so a failed open keeps the old bed. Beds start at full level
     * without a fade, and a null reference removes the bed.
     */
    public synchronized void ambient(String key,String reference,Bus bus,float volume){if(bus!=Bus.AMBIENCE&&bus!=Bus.WEATHER)throw new IllegalArgumentException("Canal ambiance/météo requis");try{Path path=resolve(reference);String id=path==null?"":path.toString();Track old=beds.get(key);if(old!=null&&old.id.equals(id)&&old.voice.alive()){old.volume=clamp(volume);bedBuses.put(key,bus);return;}Track next=path==null?null:new Track(id,backend.open(path,true),clamp(volume));if(old!=null)old.voice.close();beds.remove(key);bedBuses.remove(key);if(next!=null){next.level=1;beds.put(key,next);bedBuses.put(key,bus);}refreshGains();}catch(Exception e){lastError=e.getMessage();}}
    /**
     * When 12 effects are live, the oldest are closed first. The gain is set at once because
     * effects do not fade; a null reference plays nothing.
     */
    public synchronized void effect(String reference,Bus bus,float volume){if(closed)return;try{Path path=resolve(reference);if(path==null)return;while(effects.size()>=12){Track old=effects.removeFirst();old.voice.close();effectBuses.remove(old);}Track t=new Track(path.toString(),backend.open(path,false),clamp(volume));t.level=1;t.voice.gain(master*volumes.get(bus)*t.volume);effects.addLast(t);effectBuses.put(t,bus);}catch(Exception e){lastError=e.getMessage();}}
    /**
     * A dead current track only records its error and stays in place. The outgoing track is closed
     * once its level reaches 0, dead effects are dropped, and all gains are recomputed each tick.
     */
    public synchronized void tick(float seconds){if(closed)return;if(current!=null&&!current.voice.alive())lastError=current.voice.error().isEmpty()?"Lecture audio interrompue":current.voice.error();advance(current,seconds);advance(outgoing,seconds);if(outgoing!=null&&outgoing.level<=0){outgoing.voice.close();outgoing=null;}Iterator<Track> it=effects.iterator();while(it.hasNext()){Track t=it.next();if(!t.voice.alive()){effectBuses.remove(t);it.remove();}}refreshGains();}
    /**
     * Moves the level toward target by seconds/fade without overshooting. For example, a 0.15 s
     * fade with 0.02 s ticks gives a step of about 0.133, reaching the target in 8 ticks.
     */
    private void advance(Track t,float seconds){if(t==null)return;float step=Math.max(0,seconds)/fade;t.level=t.target>t.level?Math.min(t.target,t.level+step):Math.max(t.target,t.level-step);}
    private void refreshGains(){for(Track t:effects)t.voice.gain(master*volumes.get(effectBuses.get(t))*t.volume);for(Track t:new Track[]{current,outgoing})if(t!=null)t.voice.gain(master*volumes.get(Bus.MUSIC)*t.volume*t.level);for(Map.Entry<String,Track>e:beds.entrySet())e.getValue().voice.gain(master*volumes.get(bedBuses.get(e.getKey()))*e.getValue().volume);}
    /**
     * A second call does nothing. After close, music, effect and tick return at once.
     */
    @Override public synchronized void close(){if(closed)return;closed=true;if(clock!=null)clock.shutdownNow();for(Track t:new Track[]{current,outgoing})if(t!=null)t.voice.close();for(Track t:beds.values())t.voice.close();for(Track t:effects)t.voice.close();beds.clear();effects.clear();effectBuses.clear();}

    /**
     * By default a voice reports itself alive with no error.
     */
    public interface Voice { void gain(float value); void close(); default boolean alive(){return true;} default String error(){return "";} }
    /**
     * loop is true for music and beds and false for effects.
     */
    public interface Backend { Voice open(Path path,boolean loop)throws Exception; }
}
