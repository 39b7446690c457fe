/*
 * Keeps a per-world queue of pending volcano placements on disk and builds each one in small
 * time-limited steps. `enqueue` checks the new spot's spacing against past centers and pending
 * jobs, then saves both the center history and the queue. Each `tick` picks the job already in
 * progress, or else walks the queue. A job waits until its surrounding chunks are ready, then
 * captures a snapshot and hands it to a background worker. The resulting plan is saved, applied a
 * little at a time, and the job is removed once the chunks are saved. State is cached per world
 * object and loaded from the world folder on first use.
 */
package fzo.worldgen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class VolcanoQueue {
    /**
     * Weak keys let a world's state be dropped once its object is collected; `unload` removes it
     * sooner.
     */
    static final Map<Object, State> states = new WeakHashMap<Object, State>();
    /**
     * Diagnostics written by `tick`: the duration of the last step, the count of finished
     * volcanoes and the changes applied in the last step.
     */
    public static long lastStepNanos, completed; public static int lastApplied;
    /**
     * The key is built only from the coordinates, so two jobs at the same x, y and z are treated
     * as one. A job moves from snapshot, to future, to plan, to done; only the constructor
     * arguments are ever written to disk.
     */
    static final class Job { long seed; int x,y,z,id,meta,size; boolean done; VolcanoPlan.Snapshot snapshot; Future<VolcanoPlan> future; VolcanoPlan plan; Job(long s,int a,int b,int c,int i,int m,int n){seed=s;x=a;y=b;z=c;id=i;meta=m;size=n;} String key(){return x+":"+y+":"+z;} }
    /**
     * Reads the center history (header, a count of at most 1,000,000, then x/z pairs) and the
     * queue (header, a count of at most 4096, then job records). A wrong header or count throws
     * and aborts loading.
     */
    static final class State { LinkedHashMap<String,Job> jobs=new LinkedHashMap<String,Job>(); File file, history; List<int[]> changed=new ArrayList<int[]>(); List<int[]> centers=new ArrayList<int[]>(); State(Object g) throws Exception { Object w=g.getClass().getMethod("getWorld").invoke(g); File d=(File)w.getClass().getMethod("getWorldFolder").invoke(w); file=new File(d,"fzo-pending-volcanoes-v1.dat"); history=new File(d,"fzo-volcano-centers-v1.dat"); if(history.exists()){DataInputStream in=new DataInputStream(new FileInputStream(history));try{if(in.readInt()!=0x465A4331)throw new IOException("Bad volcano center history");int n=in.readInt();if(n<0||n>1000000)throw new IOException("Bad center count");for(int i=0;i<n;i++)centers.add(new int[]{in.readInt(),in.readInt()});}finally{in.close();}} if(file.exists()){DataInputStream in=new DataInputStream(new FileInputStream(file));try{if(in.readInt()!=0x465A5631)throw new IOException("Bad volcano queue header");int n=in.readInt();if(n<0||n>4096)throw new IOException("Bad volcano queue count");for(int i=0;i<n;i++){Job j=new Job(in.readLong(),in.readInt(),in.readInt(),in.readInt(),in.readInt(),in.readInt(),in.readInt());jobs.put(j.key(),j);}}finally{in.close();}} } }
    /**
     * Any load failure surfaces as an `IllegalStateException`, so callers never see a half-built
     * state.
     */
    static State state(Object g){try{State s=states.get(g);if(s==null){s=new State(g);states.put(g,s);}return s;}catch(Exception ex){throw new IllegalStateException("Persistent volcano queue",ex);}}
    /**
     * Writes to a `.tmp` file and then moves it over the real one. A crash therefore leaves either
     * the old queue or the new one; an atomic move is tried first.
     */
    static void save(State s){try{File t=new File(s.file.getPath()+".tmp");DataOutputStream out=new DataOutputStream(new FileOutputStream(t));try{out.writeInt(0x465A5631);out.writeInt(s.jobs.size());for(Job j:s.jobs.values()){out.writeLong(j.seed);out.writeInt(j.x);out.writeInt(j.y);out.writeInt(j.z);out.writeInt(j.id);out.writeInt(j.meta);out.writeInt(j.size);}}finally{out.close();}try{Files.move(t.toPath(),s.file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException ex){Files.move(t.toPath(),s.file.toPath(),StandardCopyOption.REPLACE_EXISTING);}}catch(IOException ex){throw new IllegalStateException("Saving volcano queue",ex);}}
    /**
     * A coordinate that is already queued counts as success. A spot is refused when it lies within
     * 192 blocks of any recorded center or pending job. For example, dx=100 and dz=150 give
     * 10000+22500=32500, which is below 36864, so it is rejected. Centers are recorded
     * permanently, even after their job is retired.
     */
    public static boolean enqueue(Object g,long s,int x,int y,int z,int id,int meta,int size){State st=state(g);Job j=new Job(s,x,y,z,id,meta,size);if(st.jobs.containsKey(j.key()))return true;if(!separated(st.centers,x,z))return false;for(Job q:st.jobs.values())if((long)(x-q.x)*(x-q.x)+(long)(z-q.z)*(z-q.z)<192L*192)return false;if(st.jobs.size()>=4096){System.err.println("[FZO World] Pending volcano queue full; optional new volcano skipped");return false;}st.centers.add(new int[]{x,z});saveCenters(st);st.jobs.put(j.key(),j);save(st);return true;}
    /**
     * The long arithmetic keeps squared distances between far-apart coordinates from overflowing
     * int.
     */
    public static boolean separated(List<int[]> centers,int x,int z){for(int[]c:centers){long dx=(long)x-c[0],dz=(long)z-c[1];if(dx*dx+dz*dz<192L*192)return false;}return true;}
    static void saveCenters(State s){try{File t=new File(s.history.getPath()+".tmp");DataOutputStream out=new DataOutputStream(new FileOutputStream(t));try{out.writeInt(0x465A4331);out.writeInt(s.centers.size());for(int[]c:s.centers){out.writeInt(c[0]);out.writeInt(c[1]);}}finally{out.close();}Files.move(t.toPath(),s.history.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(IOException ex){throw new IllegalStateException("Saving volcano centers",ex);}}

    /**
     * Walks every chunk covering the block rectangle, using `>>4` to get chunk coordinates. `>>4`
     * floors, so x0=-53 gives chunk -4. Any chunk that is unloaded, whose class is named `zy`, or
     * whose field `k` is false makes the answer false.
     */
    public static boolean ready(Object g,int x0,int z0,int x1,int z1){try{Object w=g.getClass().getMethod("getWorld").invoke(g);Method loaded=w.getClass().getMethod("isChunkLoaded",int.class,int.class);Method e=g.getClass().getMethod("e",int.class,int.class);for(int cx=x0>>4;cx<=x1>>4;cx++)for(int cz=z0>>4;cz<=z1>>4;cz++){if(!(Boolean)loaded.invoke(w,cx,cz))return false;Object c=e.invoke(g,cx,cz);if(c.getClass().getName().equals("zy")||!c.getClass().getField("k").getBoolean(c))return false;}return true;}catch(Exception ex){throw new IllegalStateException("Volcano readiness",ex);}}
    /**
     * Copies the pending rectangles and then clears them, so each one is returned only once.
     */
    public static List<int[]> drainChanged(Object g){State s=state(g);List<int[]> out=new ArrayList<int[]>(s.changed);s.changed.clear();return out;}

    /**
     * Uses `states.get` rather than `state()`, so asking about an unseen world neither creates
     * state nor reads files.
     */
    public static boolean hasActive(Object g){State s=states.get(g);if(s==null)return false;for(Job j:s.jobs.values())if(!j.done&&(j.snapshot!=null||j.future!=null||j.plan!=null))return true;return false;}
    static File planFile(State s,Job j){return new File(s.file.getParentFile(),"fzo-volcano-plan-v1-"+j.x+"-"+j.y+"-"+j.z+".dat");}
    /**
     * True only when field `l` is false on every chunk within 53 blocks of the job's center.
     */
    static boolean saved(Object g,Job j){try{Method e=g.getClass().getMethod("e",int.class,int.class);for(int cx=(j.x-53)>>4;cx<=(j.x+53)>>4;cx++)for(int cz=(j.z-53)>>4;cz<=(j.z+53)>>4;cz++)if(e.invoke(g,cx,cz).getClass().getField("l").getBoolean(e.invoke(g,cx,cz)))return false;return true;}catch(Exception ex){throw new IllegalStateException("Volcano save checkpoint",ex);}}
    /**
     * Spends at most 3 ms and looks at 8 jobs per call. A job already in progress is handled first
     * and alone. A job whose area isn't ready moves to the back of the queue. A done job is
     * removed, and its plan file deleted, only after `saved` passes. Otherwise one phase advances
     * per call: capture the snapshot, or submit it to the worker, or load a saved plan. When the
     * worker finishes, the plan is persisted before use. Applying the plan records the changed
     * area on completion.
     */
    public static void tick(Object g){long start=System.nanoTime(),budget=3000000L;lastApplied=0;State s=state(g);int n=0;List<Job> q=new ArrayList<Job>(s.jobs.values());for(Job j:q)if(!j.done&&(j.snapshot!=null||j.future!=null||j.plan!=null)){q=Collections.singletonList(j);break;}try{for(Job j:q){if(n++>=8||System.nanoTime()>=start+budget)return;if(!ready(g,j.x-53,j.z-53,j.x+53,j.z+53)){s.jobs.remove(j.key());s.jobs.put(j.key(),j);continue;}if(j.done){if(saved(g,j)){s.jobs.remove(j.key());save(s);File f=planFile(s,j);if(f.exists()&&!f.delete())throw new IOException("Could not retire volcano plan");}continue;}VolcanoHooks.Adapter a=new VolcanoHooks.Adapter(g);if(j.plan==null&&j.future==null){File f=planFile(s,j);if(!f.exists()){if(j.snapshot==null){j.snapshot=new VolcanoPlan.Snapshot(j.x,j.z,a.ceiling());j.snapshot.traits.put(j.id,8);}if(!j.snapshot.capture(a,start+budget))return;final VolcanoPlan.Snapshot snap=j.snapshot;j.future=VolcanoPlan.WORKER.submit(new Callable<VolcanoPlan>(){public VolcanoPlan call(){VolcanoHooks.generate(snap,new Random(j.seed),j.x,j.y,j.z,j.id,j.meta,j.size);return new VolcanoPlan(snap);}});j.snapshot=null;return;}j.plan=VolcanoPlan.load(f,j.x,j.z);}if(j.future!=null){if(!j.future.isDone())return;j.plan=j.future.get();j.future=null;j.plan.save(planFile(s,j));return;}int before=j.plan.cursor;boolean complete=j.plan.apply(a,start+budget);lastApplied=j.plan.cursor-before;if(lastApplied>0)rescue(g,j);if(complete){j.done=true;completed++;s.changed.add(new int[]{j.x-53,j.z-53,j.x+53,j.z+53});System.out.println("[FZO World] Incremental volcano "+j.x+","+j.z+" completed; changes="+j.plan.changes.size()+" conflictsSkipped="+j.plan.skipped+"; recovery journal retained until chunks saved");j.plan=null;}return;}}catch(Exception ex){throw new IllegalStateException("Incremental volcano queue",ex);}finally{lastStepNanos=System.nanoTime()-start;}}
    /**
     * Looks at living entities within 34 blocks of the center on x and z, and at or above its y.
     * Only those standing in, or with their head in, the volcano block or ids 10/11 are moved. An
     * entity within 2 blocks of the center is first shifted to (x+4, z+4). Each one is teleported
     * one block above `a.height` at its column.
     */
    static void rescue(Object g,Job j){try{Object w=g.getClass().getMethod("getWorld").invoke(g);ClassLoader cl=g.getClass().getClassLoader();Class<?> entity=Class.forName("org.bukkit.entity.Entity",false,cl),loc=Class.forName("org.bukkit.Location",false,cl),world=Class.forName("org.bukkit.World",false,cl);Method getLoc=entity.getMethod("getLocation"),teleport=entity.getMethod("teleport",loc);List<?> living=(List<?>)world.getMethod("getLivingEntities").invoke(w);VolcanoHooks.Adapter a=new VolcanoHooks.Adapter(g);int moved=0;for(Object o:living){Object l=getLoc.invoke(o);int x=((Number)loc.getMethod("getBlockX").invoke(l)).intValue(),y=((Number)loc.getMethod("getBlockY").invoke(l)).intValue(),z=((Number)loc.getMethod("getBlockZ").invoke(l)).intValue();if(Math.abs(x-j.x)>34||Math.abs(z-j.z)>34||y<j.y)continue;int here=a.id(x,y,z),head=a.id(x,y+1,z);if(here!=j.id&&head!=j.id&&here!=10&&here!=11&&head!=10&&head!=11)continue;if(Math.abs(x-j.x)<3&&Math.abs(z-j.z)<3){x=j.x+4;z=j.z+4;}int h=a.height(x,z);loc.getMethod("setX",double.class).invoke(l,x+.5);loc.getMethod("setY",double.class).invoke(l,h+1.);loc.getMethod("setZ",double.class).invoke(l,z+.5);if((Boolean)teleport.invoke(o,l))moved++;}if(moved>0)System.out.println("[FZO World] Rescued "+moved+" living entities from volcano blocks");}catch(Exception ex){throw new IllegalStateException("Volcano entity rescue",ex);}}

    /**
     * Drops the cached state. The next `state` call reloads it from disk, without the in-memory
     * snapshots, futures or plans.
     */
    public static void unload(Object g){states.remove(g);}
}
