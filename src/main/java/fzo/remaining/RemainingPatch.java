/*
 * Rewrites bytecode of a fixed set of game classes to change energy costs, thresholds and
 * behaviour, using the ASM tree API. apply checks that the name is one of the targets, parses the
 * bytes into a ClassNode and sends it to one per-class method. Each of those methods finds
 * instructions by their shape, edits constants or reroutes them into static methods on the Hooks
 * class, and counts what it changed. A count other than the expected one throws, so a class whose
 * layout differs is rejected and not half-patched. The edited tree is then serialized, passed to
 * AnchorPatch.verify and returned.
 */
package fzo.remaining;

import fzo.rail.AnchorPatch;

import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class RemainingPatch implements Opcodes {
  /**
   * Dotted binary names of the classes that can be patched; apply compares its target argument
   * against these with equals.
   */
  public static final String MINER="ic2.core.block.machine.tileentity.TileEntityMiner",PUMP="ic2.core.block.machine.tileentity.TileEntityPump",GEO="ic2.core.block.generator.tileentity.TileEntityGeoGenerator",
    SCANNER="ic2.core.item.tool.ItemScanner",ADVSCAN="ic2.core.item.tool.ItemScannerAdv",LASER="ic2.core.item.tool.ItemToolMiningLaser",QUANTUM="ic2.core.item.armor.ItemArmorQuantumSuit",
    TELE="ic2.core.block.machine.tileentity.TileEntityTeleporter",SCRAP="ic2.core.item.ItemScrapbox",DRILL="gravisuite.ItemAdvDDrill",LP="logisticspipes.blocks.powertile.LogisticsPowerJuntionTileEntity_BuildCraft",
    FUEL="buildcraft.api.fuels.IronEngineFuel",SOLDER="logisticspipes.blocks.LogisticsSolderingTileEntity";
  /**
   * Whitelist checked first by apply; every entry has a branch in apply's dispatch.
   */
  public static final String[] TARGETS={MINER,PUMP,GEO,SCANNER,ADVSCAN,LASER,QUANTUM,TELE,SCRAP,DRILL,LP,FUEL,SOLDER};
  /**
   * Internal (slash-separated) name that every injected INVOKESTATIC uses as its owner.
   */
  private static final String HOOK="fzo/remaining/Hooks";

  /**
   * All layout checks go through here, so any mismatch throws IllegalStateException from inside
   * apply before any bytes are written.
   */
  static void require(boolean ok,String msg){if(!ok)throw new IllegalStateException(msg);}
  // Neighbouring real instruction, skipping labels, line numbers and frames.
  static AbstractInsnNode prev(AbstractInsnNode n){do n=n.getPrevious();while(n!=null&&n.getOpcode()<0);return n;}
  static AbstractInsnNode next(AbstractInsnNode n){do n=n.getNext();while(n!=null&&n.getOpcode()<0);return n;}
  // Integer pushed by a BIPUSH/SIPUSH, LDC or ICONST_* instruction, or Integer.MIN_VALUE otherwise.
  static int integer(AbstractInsnNode n){if(n instanceof IntInsnNode)return((IntInsnNode)n).operand;if(n instanceof LdcInsnNode&&((LdcInsnNode)n).cst instanceof Integer)return(Integer)((LdcInsnNode)n).cst;return n.getOpcode()>=2&&n.getOpcode()<=8?n.getOpcode()-3:Integer.MIN_VALUE;}
  /**
   * Always emits LDC, so any int replacement fits without choosing between ICONST, BIPUSH and
   * SIPUSH.
   */
  static AbstractInsnNode constant(int v){return new LdcInsnNode(v);}
  /**
   * Returns the first method whose name and descriptor both match; a missing method throws, which
   * is why callers can rely on the lookup succeeding.
   */
  static MethodNode method(ClassNode c,String name,String desc){for(MethodNode m:c.methods)if(m.name.equals(name)&&m.desc.equals(desc))return m;throw new IllegalStateException("Missing "+name+desc);}
  /**
   * Swaps every push of before for a push of after and returns how many were swapped; callers
   * require an exact count to confirm the layout. For example, replace(init,32,128) returning 1
   * means exactly one 32 was found.
   */
  static int replace(MethodNode m,int before,int after){int n=0;for(AbstractInsnNode i:m.instructions.toArray())if(integer(i)==before){m.instructions.set(i,constant(after));n++;}return n;}
  /**
   * Before each plain RETURN, passes this (slot 0) and the first argument (slot 1) to the named
   * hook, so the target must be an instance method whose first parameter is a reference.
   */
  static void retHook(MethodNode m,String hook){for(AbstractInsnNode i:m.instructions.toArray())if(i.getOpcode()==RETURN){InsnList s=new InsnList();s.add(new VarInsnNode(ALOAD,0));s.add(new VarInsnNode(ALOAD,1));s.add(new MethodInsnNode(INVOKESTATIC,HOOK,hook,"(Ljava/lang/Object;Ljava/lang/Object;)V"));m.instructions.insertBefore(i,s);}}

  /**
   * Everything is edited in memory on the ClassNode, so a require failure in any patcher stops the
   * call with no output.
   */
  public static byte[] apply(String target,byte[] bytes) throws Exception {
    require(Arrays.asList(TARGETS).contains(target),"wrong target");
    // Flag 0 keeps the existing stack map frames, which stay valid because the edits below keep
    // the stack shape at each branch target.
    ClassNode c=new ClassNode();new ClassReader(bytes).accept(c,0);require(c.name.equals(target.replace('.','/')),"class mismatch");
    if(target.equals(MINER))miner(c);else if(target.equals(PUMP))pump(c);else if(target.equals(GEO))geo(c);else if(target.equals(SCANNER)||target.equals(ADVSCAN))scanner(c,target.equals(ADVSCAN));
    else if(target.equals(LASER))laser(c);else if(target.equals(QUANTUM))quantum(c);else if(target.equals(TELE))tele(c);else if(target.equals(SCRAP))scrap(c);else if(target.equals(DRILL))drill(c);
    else if(target.equals(LP))lp(c);else if(target.equals(SOLDER))solder(c);else fuel(c);
    // COMPUTE_MAXS recalculates max stack and locals but not frames, which is why geo adds its own
    // FrameNode.
    ClassWriter w=new ClassWriter(ClassWriter.COMPUTE_MAXS);c.accept(w);byte[] out=w.toByteArray();AnchorPatch.verify(out);return out;
  }

  private static void miner(ClassNode c){
    // Each of the two constructor constants must occur exactly once, so 32 becomes 128 and 1000
    // becomes 4000.
    MethodNode init=method(c,"<init>","()V");require(replace(init,32,128)==1&&replace(init,1000,4000)==1,"miner input/buffer");
    // The single constant 100 in isOperating is replaced by the int that minerReserve returns for
    // this tile, which turns a fixed threshold into one the hook decides.
    MethodNode op=method(c,"isOperating","()Z");int gates=0;for(AbstractInsnNode i:op.instructions.toArray())if(integer(i)==100){InsnList s=new InsnList();s.add(new VarInsnNode(ALOAD,0));s.add(new MethodInsnNode(INVOKESTATIC,HOOK,"minerReserve","(Ljava/lang/Object;)I"));op.instructions.insertBefore(i,s);op.instructions.remove(i);gates++;}require(gates==1,"miner gate");
    // Quadruple every constant energy debit (energy -= x becomes energy -= x * 4).
    int debits=0;for(String name:new String[]{"g","mine","mineBlock"}){MethodNode m=method(c,name,name.equals("mine")?"()Z":"()V");for(AbstractInsnNode i:m.instructions.toArray())if(i instanceof FieldInsnNode&&i.getOpcode()==PUTFIELD&&((FieldInsnNode)i).name.equals("energy")){AbstractInsnNode sub=prev(i);require(sub.getOpcode()==ISUB,"unexpected miner write");AbstractInsnNode before=prev(sub);if(!(before instanceof MethodInsnNode)){InsnList s=new InsnList();s.add(new InsnNode(ICONST_4));s.add(new InsnNode(IMUL));m.instructions.insertBefore(sub,s);debits++;}}}
    // Every energy write in these three methods must be an ISUB. Only those whose subtrahend is
    // not a method result are scaled, for example energy - 5 becomes energy - 5*4 = 20, and
    // exactly six must be found.
    require(debits==6,"miner debit count "+debits);
    // A constant 2 directly before an IF_ICMPLT becomes 8. For each charge call, the fourth real
    // instruction before it must be the energy field access; the value it leaves on the stack is
    // then passed with this to minerChargeBudget, and charge sees the hook's result.
    MethodNode g=method(c,"g","()V");int withdraw=0,charge=0;for(AbstractInsnNode i:g.instructions.toArray()){if(i instanceof JumpInsnNode&&i.getOpcode()==IF_ICMPLT&&integer(prev(i))==2){g.instructions.set(prev(i),constant(8));withdraw++;}if(i instanceof MethodInsnNode&&((MethodInsnNode)i).name.equals("charge")){AbstractInsnNode gate=prev(prev(prev(prev(i))));require(gate instanceof FieldInsnNode&&((FieldInsnNode)gate).name.equals("energy"),"miner charge budget");InsnList s=new InsnList();s.add(new VarInsnNode(ALOAD,0));s.add(new MethodInsnNode(INVOKESTATIC,HOOK,"minerChargeBudget","(ILjava/lang/Object;)I"));g.instructions.insert(gate,s);charge++;}}
    // g must contain one withdraw gate and two charge calls, or the miner is rejected.
    require(withdraw==1&&charge==2,"withdraw/charge gates");
  }

  private static void pump(ClassNode c){
    // The single energy write must be energy - 1 and becomes energy - 4. Each IFLE tested right
    // after reading energy gets a pushed 4 and becomes IF_ICMPLT, so "skip when energy <= 0"
    // becomes "skip when energy < 4". For example, 3 energy used to pass and now skips. Exactly
    // two such gates are required.
    MethodNode g=method(c,"g","()V");int debits=0,gates=0;for(AbstractInsnNode i:g.instructions.toArray()){if(i instanceof FieldInsnNode&&i.getOpcode()==PUTFIELD&&((FieldInsnNode)i).name.equals("energy")){AbstractInsnNode sub=prev(i);require(sub.getOpcode()==ISUB&&integer(prev(sub))==1,"pump debit");g.instructions.set(prev(sub),constant(4));debits++;}if(i instanceof JumpInsnNode&&i.getOpcode()==IFLE&&prev(i) instanceof FieldInsnNode&&((FieldInsnNode)prev(i)).name.equals("energy")){g.instructions.insertBefore(i,constant(4));((JumpInsnNode)i).setOpcode(IF_ICMPLT);gates++;}}require(debits==1&&gates==2,"pump gates");
  }

  private static void geo(ClassNode c){
    // Exactly one constant 2 in distributeLava becomes 1.
    require(replace(method(c,"distributeLava","(I)I"),2,1)==1,"geo direct pump units");
    // Adding a second gainEnergy()Z would give the class a duplicate method, so any existing
    // method with that name aborts the patch.
    for(MethodNode m:c.methods)require(!m.name.equals("gainEnergy"),"existing geo override");
    // Generated override: if (fuel >= 2 && isConverting()) { storage += production; fuel -= 2; return true; } return false;
    final String owner="ic2/core/block/generator/tileentity/TileEntityBaseGenerator";MethodNode m=new MethodNode(ACC_PUBLIC,"gainEnergy","()Z",null,null);c.methods.add(m);LabelNode end=new LabelNode();m.instructions.add(new VarInsnNode(ALOAD,0));m.instructions.add(new FieldInsnNode(GETFIELD,owner,"fuel","I"));m.instructions.add(new InsnNode(ICONST_2));m.instructions.add(new JumpInsnNode(IF_ICMPLT,end));m.instructions.add(new VarInsnNode(ALOAD,0));m.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,owner,"isConverting","()Z"));m.instructions.add(new JumpInsnNode(IFEQ,end));m.instructions.add(new VarInsnNode(ALOAD,0));m.instructions.add(new InsnNode(DUP));m.instructions.add(new FieldInsnNode(GETFIELD,owner,"storage","S"));m.instructions.add(new VarInsnNode(ALOAD,0));m.instructions.add(new FieldInsnNode(GETFIELD,owner,"production","I"));m.instructions.add(new InsnNode(IADD));m.instructions.add(new InsnNode(I2S));m.instructions.add(new FieldInsnNode(PUTFIELD,owner,"storage","S"));m.instructions.add(new VarInsnNode(ALOAD,0));m.instructions.add(new InsnNode(DUP));m.instructions.add(new FieldInsnNode(GETFIELD,owner,"fuel","I"));m.instructions.add(new InsnNode(ICONST_2));m.instructions.add(new InsnNode(ISUB));m.instructions.add(new FieldInsnNode(PUTFIELD,owner,"fuel","I"));m.instructions.add(new InsnNode(ICONST_1));m.instructions.add(new InsnNode(IRETURN));m.instructions.add(end);m.instructions.add(new FrameNode(F_SAME,0,null,0,null));m.instructions.add(new InsnNode(ICONST_0));m.instructions.add(new InsnNode(IRETURN));
  }

  /**
   * In every method, each ElectricItem.use call has its cost two real instructions earlier; it
   * must be 50 or 250 and becomes 300 or 750. The basic scanner must have three such calls and the
   * advanced one exactly one.
   */
  private static void scanner(ClassNode c,boolean advanced){int n=0;for(MethodNode m:c.methods)for(AbstractInsnNode i:m.instructions.toArray())if(i instanceof MethodInsnNode&&((MethodInsnNode)i).name.equals("use")&&((MethodInsnNode)i).owner.equals("ic2/core/item/ElectricItem")){AbstractInsnNode cost=prev(prev(i));int value=integer(cost);require(value==50||value==250,"scanner cost layout");m.instructions.set(cost,constant(value==50?300:750));n++;}require(n==(advanced?1:3),"scanner cost count");}
  /**
   * Each IASTORE in a stores the next entry of old in order and is rewritten to the matching entry
   * of ne, so the fourth entry stays 0. The index<7 test short-circuits first, so an eighth store
   * fails the require and does not overrun old. One 3000 in onItemUseFirst also becomes 2500.
   */
  private static void laser(ClassNode c){MethodNode a=method(c,"a","(Lur;Lyc;Lqx;)Lur;");int[] old={1250,100,5000,0,2500,10000,5000},ne={2500,500,10000,0,5000,20000,10000};int index=0;for(AbstractInsnNode i:a.instructions.toArray())if(i.getOpcode()==IASTORE){require(index<7&&integer(prev(i))==old[index],"laser mode table");a.instructions.set(prev(i),constant(ne[index++]));}require(index==7,"seven laser modes");require(replace(method(c,"onItemUseFirst","(Lur;Lqx;Lyc;IIIIFFF)Z"),3000,2500)==1,"horizontal laser cost");}
  /**
   * In the fall handler, this, getEnergyPerDamage and the IMUL are removed around the damage load
   * in local 4, so fallCost receives only the damage. The tick method is scanned in order, and the
   * LDC strings QuantumLeggings and QuantumBoots switch which section later calls belong to. In
   * the leggings section, canUse gets local 2 appended and goes to sprintReady, use goes to
   * noSprintTickDebit, and the receiver's a(FFF) call goes to sprintMove with the receiver as its
   * first argument. In the boots section, the 1000 cost and the 1000 gate become 5000. Each of the
   * five edits must happen exactly once.
   */
  private static void quantum(ClassNode c){MethodNode fall=method(c,"onEntityLivingFallEvent","(Lnet/minecraftforge/event/entity/living/LivingFallEvent;)V");int fallGates=0;for(AbstractInsnNode i:fall.instructions.toArray())if(i instanceof MethodInsnNode&&((MethodInsnNode)i).name.equals("getEnergyPerDamage")){AbstractInsnNode load=prev(i);AbstractInsnNode damage=next(i);AbstractInsnNode mul=next(damage);require(load.getOpcode()==ALOAD&&((VarInsnNode)load).var==0&&damage.getOpcode()==ILOAD&&((VarInsnNode)damage).var==4&&mul.getOpcode()==IMUL,"fall formula");fall.instructions.remove(load);fall.instructions.remove(i);fall.instructions.set(mul,new MethodInsnNode(INVOKESTATIC,HOOK,"fallCost","(I)I"));fallGates++;}require(fallGates==1,"fall cost formula");MethodNode tick=method(c,"onArmorTickUpdate","(Lyc;Lqx;Lur;)V");boolean legs=false,boots=false;int sprint=0,noSprint=0,sprintMove=0,bootCost=0,bootGate=0;for(AbstractInsnNode i:tick.instructions.toArray()){if(i instanceof LdcInsnNode&&((LdcInsnNode)i).cst.equals("QuantumLeggings")){legs=true;boots=false;}if(i instanceof LdcInsnNode&&((LdcInsnNode)i).cst.equals("QuantumBoots")){legs=false;boots=true;}if(!(i instanceof MethodInsnNode))continue;MethodInsnNode m=(MethodInsnNode)i;if(legs&&m.owner.equals("ic2/core/item/ElectricItem")&&m.name.equals("canUse")){tick.instructions.insertBefore(i,new VarInsnNode(ALOAD,2));tick.instructions.set(i,new MethodInsnNode(INVOKESTATIC,HOOK,"sprintReady","(Ljava/lang/Object;ILjava/lang/Object;)Z"));sprint++;}if(legs&&m.owner.equals("ic2/core/item/ElectricItem")&&m.name.equals("use")){tick.instructions.set(i,new MethodInsnNode(INVOKESTATIC,HOOK,"noSprintTickDebit","(Ljava/lang/Object;ILjava/lang/Object;)Z"));noSprint++;}if(legs&&m.owner.equals("qx")&&m.name.equals("a")&&m.desc.equals("(FFF)V")){tick.instructions.set(i,new MethodInsnNode(INVOKESTATIC,HOOK,"sprintMove","(Ljava/lang/Object;FFF)V"));sprintMove++;}if(boots&&m.owner.equals("ic2/core/item/ElectricItem")&&m.name.equals("use")){require(integer(prev(prev(i)))==1000,"jump cost");tick.instructions.set(prev(prev(i)),constant(5000));bootCost++;}if(boots&&m.owner.equals("ic2/core/item/ElectricItem")&&m.name.equals("canUse")){require(integer(prev(i))==1000,"jump gate");tick.instructions.set(prev(i),constant(5000));bootGate++;}}require(sprint==1&&noSprint==1&&sprintMove==1&&bootCost==1&&bootGate==1,"quantum mobility layout "+sprint+"/"+noSprint+"/"+sprintMove+"/"+bootCost+"/"+bootGate);}
  /**
   * Adds the long field fzo$nextTeleport to the class. The INSTANCEOF IEnergyStorage in each of
   * the two energy methods becomes isMFSU, which leaves the same reference-to-int stack effect. In
   * teleport, the value stored to local 5 passes through teleportCost, the getWeightOf result
   * passes through teleportWeight with this and the first argument, and teleported runs right
   * after consumeEnergy. The two methods taking bq call readCooldown and writeCooldown at each
   * return.
   */
  private static void tele(ClassNode c){c.fields.add(new FieldNode(ACC_PUBLIC|ACC_SYNTHETIC,"fzo$nextTeleport","J",null,null));int storage=0;for(String n:new String[]{"getAvailableEnergy","consumeEnergy"}){MethodNode m=method(c,n,n.equals("consumeEnergy")?"(I)V":"()I");for(AbstractInsnNode i:m.instructions.toArray())if(i instanceof TypeInsnNode&&i.getOpcode()==INSTANCEOF&&((TypeInsnNode)i).desc.equals("ic2/api/IEnergyStorage")){m.instructions.set(i,new MethodInsnNode(INVOKESTATIC,HOOK,"isMFSU","(Ljava/lang/Object;)Z"));storage++;}}require(storage==2,"tele storage gates");MethodNode t=method(c,"teleport","(Llq;)V");int weight=0,cost=0,consumed=0;for(AbstractInsnNode i:t.instructions.toArray()){if(i instanceof VarInsnNode&&i.getOpcode()==ISTORE&&((VarInsnNode)i).var==5){t.instructions.insertBefore(i,new MethodInsnNode(INVOKESTATIC,HOOK,"teleportCost","(I)I"));cost++;}if(i instanceof MethodInsnNode){MethodInsnNode m=(MethodInsnNode)i;if(m.name.equals("getWeightOf")){InsnList g=new InsnList();g.add(new VarInsnNode(ALOAD,0));g.add(new VarInsnNode(ALOAD,1));g.add(new MethodInsnNode(INVOKESTATIC,HOOK,"teleportWeight","(ILjava/lang/Object;Ljava/lang/Object;)I"));t.instructions.insert(i,g);weight++;}if(m.name.equals("consumeEnergy")){InsnList h=new InsnList();h.add(new VarInsnNode(ALOAD,0));h.add(new VarInsnNode(ALOAD,1));h.add(new MethodInsnNode(INVOKESTATIC,HOOK,"teleported","(Ljava/lang/Object;Ljava/lang/Object;)V"));t.instructions.insert(i,h);consumed++;}}}require(weight==1&&cost==1&&consumed==1,"tele operation layout");retHook(method(c,"a","(Lbq;)V"),"readCooldown");retHook(method(c,"b","(Lbq;)V"),"writeCooldown");}
  /**
   * The static dropList goes through rebalanceLoot before the last RETURN of init, found by
   * scanning back from the end, and at the entry of getDrop and getDropList. A new InsnList is
   * built per method because inserting a list empties it.
   */
  private static void scrap(ClassNode c){int n=0;for(String name:new String[]{"init","getDrop","getDropList"}){MethodNode m=method(c,name,name.equals("getDrop")?"(Lyc;)Lur;":name.equals("init")?"()V":"()Ljava/util/List;");InsnList g=new InsnList();g.add(new FieldInsnNode(GETSTATIC,c.name,"dropList","Ljava/util/List;"));g.add(new MethodInsnNode(INVOKESTATIC,HOOK,"rebalanceLoot","(Ljava/util/List;)V"));if(name.equals("init")){AbstractInsnNode r=m.instructions.getLast();while(r.getOpcode()!=RETURN)r=r.getPrevious();m.instructions.insertBefore(r,g);}else m.instructions.insert(g);n++;}require(n==3,"scrap hooks");}
  /**
   * In every method, each this.energyPerOperation read becomes the constant 160, with the ALOAD 0
   * removed so the stack stays balanced. Four reads are required.
   */
  private static void drill(ClassNode c){int n=0;for(MethodNode m:c.methods)for(AbstractInsnNode i:m.instructions.toArray())if(i instanceof FieldInsnNode&&i.getOpcode()==GETFIELD&&((FieldInsnNode)i).name.equals("energyPerOperation")){AbstractInsnNode aload=prev(i);require(aload.getOpcode()==ALOAD&&((VarInsnNode)aload).var==0,"drill receiver");m.instructions.remove(aload);m.instructions.set(i,constant(160));n++;}require(n==4,"drill debit and speed gates");}
  /**
   * The multiplier GETSTATIC is removed and the following IMUL is replaced by lpCost, so the
   * operand that was to be multiplied becomes lpCost's sole argument. This happens once per
   * method, in both useEnergy and canUseEnergy.
   */
  private static void lp(ClassNode c){int n=0;for(String name:new String[]{"useEnergy","canUseEnergy"}){MethodNode m=method(c,name,"(ILjava/util/List;)Z");for(AbstractInsnNode i:m.instructions.toArray())if(i instanceof FieldInsnNode&&i.getOpcode()==GETSTATIC&&((FieldInsnNode)i).name.equals("POWER_USAGE_MULTIPLIER")){AbstractInsnNode mul=next(i);require(mul.getOpcode()==IMUL,"LP price expression");m.instructions.remove(i);m.instructions.set(mul,new MethodInsnNode(INVOKESTATIC,HOOK,"lpCost","(I)I"));n++;}}require(n==2,"LP multiplier paths");}
  /**
   * The single itemID read in getFuelForLiquid is passed through fuelID, so the lookup uses the id
   * the hook returns.
   */
  private static void fuel(ClassNode c){MethodNode m=method(c,"getFuelForLiquid","(Lnet/minecraftforge/liquids/LiquidStack;)Lbuildcraft/api/fuels/IronEngineFuel;");int n=0;for(AbstractInsnNode i:m.instructions.toArray())if(i instanceof FieldInsnNode&&i.getOpcode()==GETFIELD&&((FieldInsnNode)i).name.equals("itemID")){m.instructions.insert(i,new MethodInsnNode(INVOKESTATIC,HOOK,"fuelID","(I)I"));n++;}require(n==1,"fuel lookup gate");}
  /**
   * Each of the three interface calls to IPowerProvider.useEnergy(FFZ)F in g becomes a static
   * solderEnergy call. The provider that was the receiver becomes its first argument, so the stack
   * is unchanged.
   */
  private static void solder(ClassNode c){MethodNode g=method(c,"g","()V");int n=0;for(AbstractInsnNode i:g.instructions.toArray())if(i instanceof MethodInsnNode&&((MethodInsnNode)i).owner.equals("buildcraft/api/power/IPowerProvider")&&((MethodInsnNode)i).name.equals("useEnergy")&&((MethodInsnNode)i).desc.equals("(FFZ)F")){g.instructions.set(i,new MethodInsnNode(INVOKESTATIC,HOOK,"solderEnergy","(Lbuildcraft/api/power/IPowerProvider;FFZ)F"));n++;}require(n==3,"solder consumption paths");}
}
