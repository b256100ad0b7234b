/*
 * Runs compiled script functions as a stack-based bytecode interpreter: each VM owns preallocated
 * value slots, local slots and call frames, and runs until its code ends or its pause count rises
 * above zero. A call to a name missing from the VM's function table goes to a built-in chosen by
 * the hash of that name. Built-ins can load or unload script blocks, spawn child VMs and change
 * scheduling state. Any other unknown name goes to the program's own invoker. Static state is
 * shared by every VM: the script-block cache, global variables, the list of registered running
 * VMs, one-shot size settings for the next child, and a small pool of VMs that invoke borrows by
 * call depth. A child shares its parent's function table and local scope, and terminating a VM
 * first terminates its children.
 */
package engine;

import adapter.DebugUtil;
import adapter.DuFi;
import adapter.DuVi;

import common.BigNum;
import common.MemoryBuffer;
import common.PageStack;
import common.ScriptBlock;
import common.ScriptCommands;
import common.ScriptObj;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

/**
 * A VM is built in one of three ways: fresh from a script by createVm, as a child by spawnVm, or
 * borrowed from vmPool by invoke. All three then run their code through execute.
 */
public final class GsVM implements DebugUtil.DebugUtilVM {
    /**
     * The VM whose call stack buildStackTrace reports; invoke swaps it for the pooled VM only
     * while it formats an error.
     */
    public static GsVM current;
    /**
     * Cache of loaded script blocks, shared by createVm, the block-loading built-in and
     * reloadScripts, and registered with GsMMC when the class loads.
     */
    public static MemoryBuffer scriptCache;
    /**
     * Global variables by name; setGlobal writes here, and path instructions whose operand is
     * negative but not -1 read and create entries here.
     */
    public static HashMap globals;
    /**
     * VMs reused by invoke, which takes slot callDepth + 1; callDepth starts at 1, so the first
     * invoke uses slot 2 and nested invokes can reach slot 5 at most.
     */
    public static GsVM[] vmPool;
    /**
     * One nine-element argument row per pool level. A pooled VM uses the row at callDepth, so a
     * nested built-in call does not overwrite an outer level's arguments; every non-pooled VM
     * shares row 0.
     */
    public static ScriptObj[][] argPool;
    /**
     * invoke returns the object at its depth and reuses it, so a caller must copy the value before
     * the next invoke at the same depth; the static block fills only the first six slots.
     */
    public static ScriptObj[] returnPool;
    /**
     * Nesting level of invoke; it is 1 when no invoke is running, is raised before a pooled VM
     * runs and is lowered on both normal return and error.
     */
    public static int callDepth;
    /**
     * One-shot sizes for the next child VM: a built-in sets them and the GsVM(GsVM) constructor
     * uses and zeroes them. The value size becomes the stack length and the ref size the locals
     * length.
     */
    public static int nextFrameSize;
    public static int nextValueSize;
    public static int nextRefSize;
    /**
     * One-shot time slice for the next spawned VM; spawnVm zeroes it after use, and while it is
     * zero a child inherits its parent's slice.
     */
    public static int nextTimeSlice;
    public static int reservedCount;
    public static int vmIdCounter;
    /**
     * Sentinel pushed on waitStack at each function entry, so a return knows where the VMs spawned
     * during its frame end.
     */
    public static Object frameMarker;
    /**
     * While set, opcode 26 relative jumps are not taken and execution falls through.
     */
    public static boolean yielding;
    /**
     * Scratch buffer for building a spawned function's name; spawnVm empties it right after each
     * use.
     */
    public static StringBuffer nameBuffer;
    /**
     * VMs that registered themselves through a built-in; the last entry decides isRunnable for
     * every other VM.
     */
    public static ObjVector runningVms;
    /**
     * Reused return slot for built-ins. Its contents are copied onto the stack right after each
     * call, so the next built-in call may overwrite it.
     */
    public ScriptObj result;
    public int priority;
    public int memorySize;
    /**
     * Set on the whole subtree by suspend and cleared by resume; isRunnable checks it only on the
     * last running VM.
     */
    public boolean suspended;
    public boolean started;
    public boolean active;
    /**
     * Marks vmPool instances. They take arguments from argPool by depth, defer runnability to
     * CommandRecorder, and attach the VMs they spawn to their own parent.
     */
    public boolean pooled;
    public int unusedFlag;
    public GsVM parent;
    public ObjVector children;
    /**
     * execute runs only while this is zero. suspend and terminate raise it, resume lowers it one
     * step, and some built-ins set it directly.
     */
    public int pauseCount;
    public ScriptCommands program;
    public int timeSlice;
    /**
     * Functions entered, used for error traces; a call appends and a return removes, in step with
     * frames.
     */
    public ObjVector callStack;
    public String scriptName;
    public Function currentFunc;
    /**
     * Saved caller state per nested call. Its length caps call depth, and going past it is
     * reported as a function stack overflow.
     */
    public Frame[] frames;
    public int frameDepth;
    /**
     * Local slots are addressed as localBase plus the operand; a call shifts the base by an amount
     * popped from the stack, and a return restores it.
     */
    public ScriptObj[] locals;
    public int localBase;
    /**
     * Named local variables, shared with parent and child VMs through the GsVM(GsVM) constructor.
     */
    public HashMap localScope;
    /**
     * Preallocated slots reused in place: pushes call set on the slot at stackTop instead of
     * storing new objects, so a popped value stays readable until it is overwritten.
     */
    public ScriptObj[] stack;
    public int stackTop;
    /**
     * Constant tables of the current function; a call and a return swap them together with code.
     */
    public String[] strings;
    public float[] floats;
    public int[] ints;
    public short[] code;
    public int pc;
    public HashMap functions;
    /**
     * Holds frameMarker entries interleaved with the VMs that must end when the current frame
     * returns.
     */
    public ObjVector waitStack;
    public int vmId;
    /**
     * Threshold per host index: a spawned VM whose time slice is below its host's entry runs once
     * at once instead of being handed to addVm.
     */
    public static int[] sliceByLevel;
    /**
     * execute adds one to index 1 for each instruction it decodes.
     */
    public static int[] opCounts;

    static {
        GsMMC.appendBuffer(GsVM.scriptCache = new MemoryBuffer("script", 2097152, 4194304));
        GsVM.globals = new HashMap(128);
        GsVM.vmPool = new GsVM[6];
        GsVM.argPool = new ScriptObj[6][];
        GsVM.returnPool = new ScriptObj[9];
        // Each pool level gets its VM, its nine-slot argument row and its return object together,
        // all at the same index.
        int i = 0;
        while (i < GsVM.vmPool.length) {
            // Pooled VMs start without a program; invoke lends them program, functions and scope
            // for one call and clears them afterwards.
            GsVM.vmPool[i] = new GsVM(null, 16, 32, 128);
            GsVM.vmPool[i].pooled = true;
            ScriptObj[] array = new ScriptObj[9];
            for (int j = 0; j < 9; ++j) {
                array[j] = new ScriptObj();
            }
            GsVM.argPool[i] = array;
            GsVM.returnPool[i] = new ScriptObj();
            ++i;
        }
        // With callDepth at 1, invoke's first borrowed VM is slot 2 and its return object is
        // returnPool[2].
        GsVM.callDepth = 1;
        GsVM.frameMarker = new Object();
        GsVM.reservedCount = 0;
        // ids handed out to the pooled VMs above are not counted
        GsVM.vmIdCounter = 0;
        GsVM.nameBuffer = new StringBuffer();
        GsVM.runningVms = new ObjVector();
        GsVM.sliceByLevel = new int[8];
        GsVM.opCounts = new int[2];
    }

    public static ScriptObj getGlobal(final String key) {
        return (ScriptObj) GsVM.globals.get(key);
    }

    /**
     * Returns false while the page stack is busy or this VM's host is hidden. Otherwise it returns
     * true unless the last registered VM is visible, is not suspended, and is neither this VM nor
     * one of its ancestors. For example, with runningVms ending in A, a VM whose parent chain
     * reaches A may run, but an unrelated VM may not.
     */
    public boolean isRunnable() {
        if (this.pooled) {
            // A borrowed pool VM has no host of its own to check, so the VM CommandRecorder is
            // recording decides.
            return CommandRecorder.currentVm.isRunnable();
        }
        if (PageStack.isBusy() || !this.program.host.isVisible()) {
            return false;
        }
        if (GsVM.runningVms.size() == 0) {
            return true;
        }
        final GsVM last = (GsVM) GsVM.runningVms.getLast();
        if (last == this) {
            return true;
        }
        if (last.program.host.isVisible() && !last.suspended) {
            // Walks up the parent chain looking for last; reaching the root without meeting it
            // means another VM's flow has priority.
            GsVM vm = this;
            do {
                vm = vm.parent;
                if (vm == null) {
                    return false;
                }
            } while (vm != last);
            return true;
        }
        return true;
    }

    /**
     * Decodes and runs instructions until the code is used up or pauseCount becomes nonzero. It
     * returns true only when pc has passed the end, so a paused VM returns false and a later call
     * continues from the saved pc.
     */
    public final boolean execute() {
        while (this.pauseCount == 0 && this.pc < this.code.length) {
            final int[] opCounts = GsVM.opCounts;
            ++opCounts[1];
            // low 5 bits hold the opcode, the rest an absolute target or an operand biased by 1024
            final int instr = this.code[this.pc++] & 0xFFFF;
            // For example, code word 32930 gives op 32930 & 31 = 2, target 1029 and operand 5, so
            // it pushes the number 5. Targets span 0 to 2047 and operands span -1024 to 1023.
            final int op = instr & 0x1F;
            final int target = instr >> 5;
            final int operand = target - 1024;
            // The debugger is given pc - 1, the address of the instruction just fetched.
            if (DebugUtil.Debug) {
                DebugUtil.checkPause(this, this.currentFunc.scriptName, this.currentFunc.funcName, this.pc - 1, op);
            }
            switch (op) {
                case 1: {
                    // Operand 0 pushes false and any other value pushes true.
                    this.stack[this.stackTop++].setBol(operand != 0);
                    break;
                }
                case 2: {
                    this.stack[this.stackTop++].setNum(operand);
                    break;
                }
                case 3: {
                    // Integers that do not fit the operand come from the function's int table
                    // instead.
                    this.stack[this.stackTop++].setNum(this.ints[operand]);
                    break;
                }
                case 4: {
                    this.stack[this.stackTop++].setStr(this.strings[operand]);
                    break;
                }
                case 20: {
                    // Opcode 20 pushes a reference to the local slot; opcode 5 below pushes a copy
                    // of the value it refers to.
                    this.stack[this.stackTop++].setRef(this.locals[this.localBase + operand]);
                    break;
                }
                case 5: {
                    this.stack[this.stackTop++].set(this.locals[this.localBase + operand].getRef());
                    break;
                }
                case 21: {
                    // Opcode 21 resolves a path and creates missing map entries, then pushes a
                    // reference. Opcode 6 does not create entries and pushes a copy, and
                    // resolveRef returns null when a step is missing.
                    final ScriptObj ref = this.resolveRef(operand, true);
                    this.stack[this.stackTop++].setRef(ref);
                    break;
                }
                case 6: {
                    final ScriptObj ref = this.resolveRef(operand, false);
                    this.stack[this.stackTop++].set(ref);
                    break;
                }
                case 22: {
                    // Opcode 22 overwrites the slot itself, replacing any reference held there;
                    // opcode 7 writes through such a reference.
                    this.locals[this.localBase + operand].set(this.stack[--this.stackTop]);
                    break;
                }
                case 7: {
                    ScriptObj local = this.locals[this.localBase + operand];
                    // A local that holds a reference is written through to its target, unless the
                    // incoming value is also a reference, in which case the slot itself is
                    // rebound.
                    if (local.type == 6 && this.stack[this.stackTop - 1].type != 6) {
                        local = local.getRef();
                    }
                    local.set(this.stack[--this.stackTop]);
                    break;
                }
                case 23: {
                    final ScriptObj local = this.locals[this.localBase + operand];
                    ObjVector ary = local.getAry();
                    // The array is created on the first append, and the stored element is a copy,
                    // so later reuse of the stack slot does not change it.
                    if (ary == null) {
                        ary = new ObjVector();
                        local.setAry(ary);
                    }
                    ary.append(new ScriptObj(this.stack[--this.stackTop]));
                    break;
                }
                case 28: {
                    final ScriptObj local = this.locals[this.localBase + operand];
                    HashMap map = (HashMap) local.value;
                    if (map == null) {
                        map = new HashMap();
                        local.setMap(map);
                    }
                    // The value is on top with the key below it, and both are copied into the map.
                    final ScriptObj value = this.stack[--this.stackTop];
                    map.put(new ScriptObj(this.stack[--this.stackTop]), new ScriptObj(value));
                    break;
                }
                case 8: {
                    // The stack holds the path keys, then the depth, then the value on top.
                    // Dropping depth + 2 entries leaves pathStart at the first key while the value
                    // and keys stay readable in their old slots. For example, keys at 5 and 6,
                    // depth at 7 and value at 8 with stackTop 9 give stackTop 5.
                    final ScriptObj value = this.stack[this.stackTop - 1];
                    int depth = this.stack[this.stackTop - 2].getNum();
                    this.stackTop -= depth + 2;
                    int pathStart = this.stackTop;
                    final ScriptObj root;
                    // A non-negative operand names a local slot as the root. Operand -1 means the
                    // local scope and other negatives mean globals; there the first key is the
                    // variable's name and is taken off the path.
                    if (operand >= 0) {
                        root = this.locals[this.localBase + operand].getRef();
                    }
                    else {
                        final HashMap scope = (operand == -1) ? this.localScope : GsVM.globals;
                        root = getOrCreate(scope, (String) this.stack[pathStart].value).getRef();
                        // A one-key path is just a named variable, so it is assigned directly.
                        if (depth == 1) {
                            root.set(value);
                            break;
                        }
                        ++pathStart;
                        --depth;
                    }
                    this.resolvePath(root, pathStart, depth).set(value);
                    break;
                }
                case 12: {
                    // Same layout as opcode 8 with the operator code on top; the value is combined
                    // in place through oper_two instead of assigned.
                    final int operator = this.stack[this.stackTop - 1].getNum();
                    final ScriptObj value = this.stack[this.stackTop - 2];
                    int depth = this.stack[this.stackTop - 3].getNum();
                    this.stackTop -= depth + 3;
                    int pathStart = this.stackTop;
                    final ScriptObj root;
                    if (operand >= 0) {
                        root = this.locals[this.localBase + operand].getRef();
                    }
                    else {
                        final HashMap scope = (operand == -1) ? this.localScope : GsVM.globals;
                        root = getOrCreate(scope, (String) this.stack[pathStart].value).getRef();
                        if (depth == 1) {
                            root.oper_two(value, operator);
                            break;
                        }
                        ++pathStart;
                        --depth;
                    }
                    this.resolvePath(root, pathStart, depth).oper_two(value, operator);
                    break;
                }
                case 11: {
                    // The stack holds the value and then the operator code; both are popped and
                    // applied to the local's target.
                    this.stackTop -= 2;
                    final ScriptObj ref = this.locals[this.localBase + operand].getRef();
                    ref.oper_two(this.stack[this.stackTop], this.stack[this.stackTop + 1].getNum());
                    break;
                }
                case 18: {
                    // Unary operators change the top slot in place with no pop or push.
                    final ScriptObj value = this.stack[this.stackTop - 1];
                    // unary minus
                    if (operand == 15) {
                        if (value.type == 9) {
                            final BigNum bigNum = (BigNum) value.value;
                            bigNum.value = -bigNum.value;
                            break;
                        }
                        if (value.type == 2) {
                            value.number = -value.number;
                            break;
                        }
                        if (value.type == 7) {
                            value.decimal = -value.decimal;
                            break;
                        }
                    }
                    // logical not
                    if (operand == 10) {
                        if (value.type == 1) {
                            value.number = (value.number == 0) ? 1 : 0;
                            break;
                        }
                        // An empty value under logical not becomes boolean true.
                        if (value.type == 0) {
                            value.number = 1;
                            value.type = 1;
                            break;
                        }
                    }
                    // Reached by any other operand, or by a type not handled above for unary minus
                    // or not.
                    throw new EngineException("Invalid operation: " + value.typeOf() + " " + ScriptObj.operString(operand));
                }
                case 19: {
                    // The right operand is popped and the result is left in the left operand's
                    // slot.
                    --this.stackTop;
                    final ScriptObj[] stack = this.stack;
                    final int left = this.stackTop - 1;
                    stack[left].oper_two(this.stack[this.stackTop], operand);
                    break;
                }
                case 13: {
                    // For a call the stack holds the arguments and then, on top, the amount to add
                    // to localBase.
                    final int localShift = this.stack[--this.stackTop].getNum();
                    String funcName = this.strings[operand];
                    int argCount = this.getArgCount(funcName);
                    final int callHash = funcName.hashCode();
                    String indirect = null;
                    // indirect call: the first argument names the function to run
                    if (callHash >= -1442983381 && callHash <= -1442983373) {
                        indirect = (String) this.stack[this.stackTop - argCount].value;
                        // The target function must take one argument fewer than the indirect call;
                        // for example, an indirect call with three arguments needs a name ending
                        // in 2.
                        if (this.getArgCount(indirect) != argCount - 1) {
                            throw new EngineException("Don't call function " + indirect);
                        }
                        // Moves each remaining argument down over the name's slot, so they line up
                        // as the target's arguments.
                        for (int i = argCount; i > 0; --i) {
                            this.stack[this.stackTop - i].set(this.stack[this.stackTop - i + 1]);
                        }
                        --this.stackTop;
                    }
                    if (indirect != null) {
                        --argCount;
                        funcName = indirect;
                    }
                    Function function = (Function) this.functions.get(funcName);
                    // The name is not a loaded script function, so it runs as a built-in.
                    if (function == null) {
                        // Arguments are copied into the buffer before their stack slots are
                        // popped, so built-ins and invokeFunction2 still see them after the pop.
                        final ScriptObj[] args = GsVM.argPool[this.pooled ? GsVM.callDepth : 0];
                        this.stackTop -= argCount;
                        for (int j = 0; j < argCount; ++j) {
                            args[j].set(this.stack[this.stackTop + j]);
                        }
                        // built-in functions are dispatched by the hash of their name
                        ScriptObj returned = null;
                        switch (funcName.hashCode()) {
                            case -526561474: {
                                // String form of the first argument; the next case converts
                                // through Toolkit.toString with the second argument as a number.
                                this.result.setStr(args[0].toString());
                                returned = this.result;
                                break;
                            }
                            case -526561473: {
                                this.result.setStr(Toolkit.toString(args[0], args[1].getNum()));
                                returned = this.result;
                                break;
                            }
                            case 168237322: {
                                // Sizes for the next child VM, raised to at least 16, 32 and 64;
                                // the next case also records a one-shot time slice.
                                GsVM.nextFrameSize = Math.max(args[0].getNum(), 16);
                                GsVM.nextValueSize = Math.max(args[1].getNum(), 32);
                                GsVM.nextRefSize = Math.max(args[2].getNum(), 64);
                                break;
                            }
                            case 168237323: {
                                GsVM.nextFrameSize = Math.max(args[0].getNum(), 16);
                                GsVM.nextValueSize = Math.max(args[1].getNum(), 32);
                                GsVM.nextRefSize = Math.max(args[2].getNum(), 64);
                                GsVM.nextTimeSlice = args[3].getNum();
                                break;
                            }
                            case 1252859529: {
                                // A nonzero pause count stops execute after this instruction, and
                                // resume lowers it by one step, so a count of 3 needs three
                                // resumes.
                                this.pauseCount = 1;
                                break;
                            }
                            case 1252859530: {
                                this.pauseCount = args[0].getNum();
                                break;
                            }
                            case -2060038241: {
                                GsVM.runningVms.remove(this);
                                break;
                            }
                            case -1773536609: {
                                // An array is cleared in place; any other value is cast to a map.
                                if (args[0].type == 5) {
                                    args[0].getAry().clear();
                                    break;
                                }
                                ((HashMap) args[0].value).clear();
                                break;
                            }
                            case -1579197247: {
                                this.result.setBig(new BigNum(args[0]).value);
                                returned = this.result;
                                break;
                            }
                            case -1323136907: {
                                this.result.setNum(this.timeSlice);
                                returned = this.result;
                                break;
                            }
                            case -1316897676: {
                                this.result.setBol(GsVM.runningVms.indexOf(this) >= 0);
                                returned = this.result;
                                break;
                            }
                            case -979743746: {
                                this.result.setBol(this.isRunnable());
                                returned = this.result;
                                break;
                            }
                            case -611829181: {
                                this.result.setStr(args[0].typeOf());
                                returned = this.result;
                                break;
                            }
                            case -448178345: {
                                final ScriptObj container = args[0];
                                final ScriptObj key = args[1];
                                final ScriptObj removed;
                                // From an array, a numeric key removes by index and any other key
                                // removes by value. A map deletes by key, and any other container
                                // passes null to result.set.
                                if (container.type == 5) {
                                    final ObjVector list = (ObjVector) container.value;
                                    removed = (ScriptObj) ((key.type == 2) ? list.remove(key.number) : list.remove(key));
                                }
                                else if (container.type != 8) {
                                    removed = null;
                                }
                                else {
                                    removed = (ScriptObj) ((HashMap) container.value).del(key);
                                }
                                this.result.set(removed);
                                returned = this.result;
                                break;
                            }
                            case -342935076: {
                                this.result.setStr(this.scriptName);
                                returned = this.result;
                                break;
                            }
                            case -240364744: {
                                // Registers this VM at most once.
                                if (GsVM.runningVms.indexOf(this) < 0) {
                                    GsVM.runningVms.appendLast(this);
                                }
                                break;
                            }
                            case 73596374: {
                                final String text = args[0].toString();
                                // For example, a run time of 3723000 ms prints as [01:02:03];
                                // hours wrap at 24.
                                final int runTime = Toolkit.getRunTime();
                                System.out.println(String.format("[%02d:%02d:%02d] %s", runTime / 3600000 % 24, runTime / 60000 % 60, runTime / 1000 % 60, text));
                                break;
                            }
                            case 74111469: {
                                this.result.setMap(new HashMap());
                                returned = this.result;
                                break;
                            }
                            case 86957174: {
                                this.result.setNum(Toolkit.toInt(args[0]));
                                returned = this.result;
                                break;
                            }
                            case 205528677: {
                                // Loads the block through the cache and adds its functions to this
                                // VM's table, which child VMs share. A name already defined
                                // throws, and names added before it stay in place.
                                final String blockName = (String) args[0].value;
                                ScriptBlock block = (ScriptBlock) GsVM.scriptCache.get(blockName);
                                if (block == null) {
                                    block = ScriptBlock.loadScript(blockName);
                                    GsVM.scriptCache.put(block);
                                }
                                for (int i = 0; i < block.strings.length; ++i) {
                                    final String name = block.strings[i];
                                    final Function existing = (Function) this.functions.get(name);
                                    if (existing != null) {
                                        throw new EngineException("Already define function " + existing.funcName);
                                    }
                                    this.functions.put(name, new Function(blockName, name, block.stringGroups[i], block.floatGroups[i], block.intGroups[i], block.shortGroups[i]));
                                }
                                break;
                            }
                            case 464674174: {
                                // Looks for the id first among the host's pending VMs, then among
                                // its active ones; an unknown id does nothing.
                                final PageStack host = this.program.host;
                                final int id = args[0].getNum();
                                GsVM found = null;
                                for (int i = 0; i < host.pendingVms.size(); ++i) {
                                    final GsVM vm = (GsVM) host.pendingVms.get(i);
                                    if (vm.vmId == id) {
                                        found = vm;
                                        break;
                                    }
                                }
                                if (found == null) {
                                    for (int i = 0; i < host.vms.size(); ++i) {
                                        final GsVM vm = (GsVM) host.vms.get(i);
                                        if (vm.vmId == id) {
                                            found = vm;
                                            break;
                                        }
                                    }
                                }
                                if (found != null) {
                                    found.terminate();
                                }
                                break;
                            }
                            case 606431309: {
                                final ScriptObj container = args[0];
                                final int index = args[1].getNum();
                                final ScriptObj item = args[2];
                                // A container that is not an array becomes an empty array first,
                                // dropping its old contents. A copy of the item is inserted and
                                // the item itself is returned.
                                if (container.type != 5) {
                                    container.type = 5;
                                    container.number = 0;
                                    container.value = new ObjVector();
                                }
                                ((ObjVector) container.value).insert(index, new ScriptObj(item));
                                this.result.set(item);
                                returned = this.result;
                                break;
                            }
                            case 930210730: {
                                this.result.setAry(new ObjVector());
                                returned = this.result;
                                break;
                            }
                            case 1237835885: {
                                this.result.set(args[0].append(args[1]));
                                returned = this.result;
                                break;
                            }
                            case 1264181185: {
                                final String name = (String) args[0].value;
                                this.result.setBol(this.functions.get(name) != null);
                                returned = this.result;
                                break;
                            }
                            case 1397383784: {
                                this.result.setDec(Toolkit.toFloat(args[0]));
                                returned = this.result;
                                break;
                            }
                            case 1434120217: {
                                String name = null;
                                // Scans from the newest registered VM for one that is visible and
                                // not suspended; the result is null when there is none.
                                for (int i = GsVM.runningVms.size() - 1; i >= 0; --i) {
                                    final GsVM vm = (GsVM) GsVM.runningVms.get(i);
                                    if (vm.program.host.isVisible() && !vm.suspended) {
                                        name = vm.currentFunc.funcName;
                                        break;
                                    }
                                }
                                this.result.setStr(name);
                                returned = this.result;
                                break;
                            }
                            case 1538270043: {
                                this.result.setObj(this);
                                returned = this.result;
                                break;
                            }
                            case 1593011047: {
                                // On an array this gives the index of the value; on any other
                                // container it gives the map value for that key.
                                if (args[0].type == 5) {
                                    this.result.setNum(args[0].getAry().indexOf(args[1]));
                                }
                                else {
                                    this.result.setObj(((HashMap) args[0].value).get(args[1]));
                                }
                                returned = this.result;
                                break;
                            }
                            case 2001045816: {
                                this.result.setNum(args[0].length());
                                returned = this.result;
                                break;
                            }
                            case 2004637079: {
                                final String blockName = (String) args[0].value;
                                // Unloading happens only while the block is still cached. Names
                                // are collected first so the table is not changed while it is
                                // being walked. Every function from that block is removed, also
                                // for the VMs that share the table.
                                if ((ScriptBlock) GsVM.scriptCache.get(blockName) == null) {
                                    break;
                                }
                                final HashMap.Iterator values = this.functions.values();
                                final ObjVector names = new ObjVector();
                                while (values.hasNext()) {
                                    final Function loaded = (Function) values.next();
                                    if (loaded.scriptName != null && loaded.scriptName.equals(blockName)) {
                                        names.append(loaded.funcName);
                                    }
                                }
                                for (int i = 0; i < names.size(); ++i) {
                                    this.functions.del(names.get(i));
                                }
                                break;
                            }
                            // Hashes of strings that differ only in their last character differ by
                            // exactly the character difference. So each run of nine consecutive
                            // hashes covers one name with nine argument-count endings.
                            case -1161610552:
                            case -1161610551:
                            case -1161610550:
                            case -1161610549:
                            case -1161610548:
                            case -1161610547:
                            case -1161610546:
                            case -1161610545:
                            case -1161610544: {
                                // Spawns a child VM and returns its id.
                                this.result.setNum(this.spawnVm(this, funcName, args, false).vmId);
                                returned = this.result;
                                break;
                            }
                            case -791767488:
                            case -791767487:
                            case -791767486:
                            case -791767485:
                            case -791767484:
                            case -791767483:
                            case -791767482:
                            case -791767481:
                            case -791767480: {
                                final GsVM spawned = this.spawnVm(this, funcName, args, false);
                                // Also placed on waitStack, so the child ends when the current
                                // frame returns.
                                this.waitStack.appendLast(spawned);
                                this.result.setNum(spawned.vmId);
                                returned = this.result;
                                break;
                            }
                            case -28462027:
                            case -28462026:
                            case -28462025:
                            case -28462024:
                            case -28462023:
                            case -28462022:
                            case -28462021:
                            case -28462020:
                            case -28462019: {
                                // Same as above, but the child is attached to the root of this
                                // VM's parent chain.
                                this.result.setNum(this.spawnVm(this, funcName, args, true).vmId);
                                returned = this.result;
                                break;
                            }
                            default: {
                                // Any remaining name goes to the program, together with the
                                // argument buffer.
                                returned = this.program.invokeFunction2(this, funcName, args);
                                break;
                            }
                        }
                        // Every built-in pushes exactly one slot, including those that leave
                        // returned null.
                        this.stack[this.stackTop].set(returned);
                        ++this.stackTop;
                        function = null;
                    }
                    if (function == null) {
                        break;
                    }
                    this.callStack.appendLast(function);
                    try {
                        final Frame frame = this.frames[this.frameDepth];
                        frame.function = this.currentFunc;
                        frame.returnPc = this.pc;
                        frame.returnBase = this.localBase;
                        // Marks where the arguments begin, so the return value later lands in the
                        // first argument's slot.
                        frame.returnStackTop = this.stackTop - argCount;
                        ++this.frameDepth;
                    }
                    catch (IndexOutOfBoundsException ex) {
                        throw new EngineException("Function stack overflow");
                    }
                    this.currentFunc = function;
                    // The arguments stay on the stack, and the callee's locals start localShift
                    // slots above the caller's.
                    this.localBase += localShift;
                    this.strings = function.strings;
                    this.floats = function.floats;
                    this.ints = function.ints;
                    this.code = function.code;
                    this.pc = 0;
                    // Marks the start of this frame's spawned VMs on waitStack.
                    this.waitStack.appendLast(GsVM.frameMarker);
                    break;
                }
                case 14: {
                    // A return from the outermost frame ends the run by moving pc to the end, so
                    // execute returns true.
                    if (this.frameDepth < 1) {
                        this.pc = this.code.length;
                        break;
                    }
                    this.callStack.removeLast();
                    final Frame frame = this.frames[--this.frameDepth];
                    this.currentFunc = frame.function;
                    this.localBase = frame.returnBase;
                    this.pc = frame.returnPc;
                    // For example, with arguments at 8 and 9, returnStackTop is 8; if the callee
                    // leaves stackTop at 11, stack[10] is copied to stack[8] and stackTop becomes
                    // 9. If stackTop is already 9, slot 8 is kept as it is.
                    final int returnTop = frame.returnStackTop + 1;
                    if (this.stackTop != returnTop) {
                        this.stack[returnTop - 1].set(this.stack[this.stackTop - 1]);
                    }
                    this.stackTop = returnTop;
                    this.strings = this.currentFunc.strings;
                    this.floats = this.currentFunc.floats;
                    this.ints = this.currentFunc.ints;
                    this.code = this.currentFunc.code;
                    // VMs spawned while this frame ran end with it
                    while (true) {
                        final Object waiting = this.waitStack.removeLast();
                        if (waiting == GsVM.frameMarker) {
                            break;
                        }
                        ((GsVM) waiting).terminate();
                    }
                    break;
                }
                case 16: {
                    // Absolute jump to the target address.
                    this.pc = target;
                    break;
                }
                case 26: {
                    if (!GsVM.yielding) {
                        // Relative jump by the signed operand, skipped while yielding is set.
                        this.pc += operand;
                    }
                    break;
                }
                case 15: {
                    // Opcode 15 pops its condition; opcodes 24 and 25 below keep it on the stack
                    // for short-circuit evaluation.
                    if (!this.stack[--this.stackTop].checkBol()) {
                        this.pc = target;
                    }
                    break;
                }
                case 24: {
                    if (this.stack[this.stackTop - 1].checkBol()) {
                        this.pc = target;
                    }
                    break;
                }
                case 25: {
                    if (!this.stack[this.stackTop - 1].checkBol()) {
                        this.pc = target;
                    }
                    break;
                }
                case 17: {
                    // Switch-style compare: on a match both values are popped and control jumps;
                    // otherwise only the top is popped, so the subject stays for the next
                    // comparison.
                    if (this.stack[this.stackTop - 1].equals(this.stack[this.stackTop - 2])) {
                        this.stackTop -= 2;
                        this.pc = target;
                        break;
                    }
                    --this.stackTop;
                    break;
                }
                case 27: {
                    this.stack[this.stackTop++].setDec(this.floats[operand]);
                    break;
                }
                case 9: {
                    --this.stackTop;
                    break;
                }
                case 10: {
                    // Pushes a cleared slot.
                    this.stack[this.stackTop++].clear();
                    break;
                }
                default: {
                    throw new EngineException("Invalid command " + op);
                }
            }
        }
        return this.pc >= this.code.length;
    }

    /**
     * Builds a top-level VM with its own function table, filled from the named block through the
     * cache. When start is set it gives the VM a time slice of 50, registers it with the host and
     * enters Main_0, whose trailing 0 means no arguments are read from the null array.
     */
    public static GsVM createVm(final ScriptCommands program, final int frameSize, final int stackSize, final int localSize, final String name, final boolean start) {
        final GsVM gsVM = new GsVM(program, frameSize, stackSize, localSize);
        gsVM.functions.clear();
        gsVM.localScope.clear();
        ScriptBlock script = (ScriptBlock) GsVM.scriptCache.get(name);
        if (script == null) {
            script = ScriptBlock.loadScript(name);
            GsVM.scriptCache.put(script);
        }
        for (int i = 0; i < script.strings.length; ++i) {
            final String funcName = script.strings[i];
            final Function function = gsVM.new Function(name, funcName, script.stringGroups[i], script.floatGroups[i], script.intGroups[i], script.shortGroups[i]);
            gsVM.functions.put(funcName, function);
        }
        gsVM.scriptName = name;
        if (start) {
            gsVM.timeSlice = 50;
            gsVM.program.host.addVm(gsVM);
            gsVM.startFunction("Main_0", null);
        }
        return gsVM;
    }

    /**
     * Walks depth keys from stack[start]. An array is indexed numerically through getAVal, and a
     * map is looked up by key, with a missing entry created empty under a copy of the key. Any
     * other type throws. The result is dereferenced before it is returned.
     */
    public final ScriptObj resolvePath(final ScriptObj root, final int start, final int depth) {
        ScriptObj resolvedObj = root;
        for (int j = 0; j < depth; ++j) {
            final ScriptObj key = this.stack[start + j];
            if (resolvedObj.type == 5) {
                resolvedObj = resolvedObj.getAVal(key.getNum());
            }
            else {
                if (resolvedObj.type != 8) {
                    throw new EngineException("Unable to access " + key);
                }
                ScriptObj child = null;
                if (resolvedObj.type == 8) {
                    child = (ScriptObj) ((HashMap) resolvedObj.value).get(key);
                }
                if (child == null) {
                    child = new ScriptObj();
                    if (resolvedObj.type != 8) {
                        resolvedObj.type = 8;
                        resolvedObj.number = 0;
                        resolvedObj.value = new HashMap();
                    }
                    ((HashMap) resolvedObj.value).put(new ScriptObj(key), child);
                }
                resolvedObj = child;
            }
        }
        return resolvedObj.getRef();
    }

    /**
     * Sizes are raised to at least 16 frames, 64 locals and 32 stack slots, and every slot is
     * filled with an object so execute can set values in place.
     */
    public final void initialize(final ScriptCommands program, final int frameSize, final int stackSize, final int localSize) {
        this.program = program;
        this.active = true;
        this.frames = new Frame[Math.max(frameSize, 16)];
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = new Frame();
        }
        this.locals = new ScriptObj[Math.max(localSize, 64)];
        for (int j = 0; j < this.locals.length; ++j) {
            this.locals[j] = new ScriptObj();
        }
        this.stack = new ScriptObj[Math.max(stackSize, 32)];
        for (int k = 0; k < this.stack.length; ++k) {
            this.stack[k] = new ScriptObj();
        }
        // Charges an estimate based on the locals count, which terminate releases; for example,
        // 128 locals charge (128 + 32) * 28 + 2048 = 6528.
        GsMMC.applyMemory(this.memorySize = (this.locals.length + 32) * 28 + 2048);
    }

    /**
     * The first store keeps a copy. Later stores update that object in place, so any reference
     * already taken to the global sees the new value.
     */
    public static void setGlobal(final String key, final ScriptObj scriptObj) {
        final ScriptObj existing = (ScriptObj) GsVM.globals.get(key);
        if (existing == null) {
            GsVM.globals.put(key, new ScriptObj(scriptObj));
        }
        else {
            existing.set(scriptObj);
        }
    }

    /**
     * Creates and starts a child VM for a spawn built-in, whose first argument names the script
     * function. An immediate-run path executes the child once at once when its time slice is below
     * the host's threshold; otherwise the host's addVm receives it.
     */
    public final GsVM spawnVm(final GsVM caller, final String name, final ScriptObj[] args, final boolean fromRoot) {
        GsVM parent;
        if (fromRoot) {
            // Climbs to the root of this VM's parent chain.
            for (parent = this; parent.parent != null; parent = parent.parent) {}
        }
        else if (caller.pooled) {
            // A borrowed pool VM is not a lasting owner, so the child attaches to the VM that
            // borrowed it.
            parent = caller.parent;
        }
        else {
            parent = caller;
        }
        final GsVM gsVM = new GsVM(parent);
        final int argCount = this.getArgCount(name) - 1;
        // For example, a spawn built-in whose name ends in 3, called with "Foo", x and y, builds
        // "Foo_2" and shifts the arguments to x and y.
        GsVM.nameBuffer.append((String) args[0].value).append('_').append(argCount);
        final String funcName = GsVM.nameBuffer.toString();
        GsVM.nameBuffer.setLength(0);
        // drop the function name from the arguments
        for (int i = 0; i < argCount; ++i) {
            args[i].set(args[i + 1]);
        }
        parent.children.append(gsVM);
        gsVM.startFunction(funcName, args);
        if (caller.pooled) {
            // This pause keeps the immediate run below from executing any instruction; that path
            // lowers it again afterwards.
            ++gsVM.pauseCount;
        }
        if (GsVM.nextTimeSlice <= 0) {
            gsVM.timeSlice = parent.timeSlice;
        }
        else {
            gsVM.timeSlice = GsVM.nextTimeSlice;
            GsVM.nextTimeSlice = 0;
        }
        final PageStack host = gsVM.program.host;
        // A slice below the host's threshold starts the child at once: it is placed on pendingVms
        // and executed once.
        if (gsVM.timeSlice < GsVM.sliceByLevel[host.index]) {
            host.pendingVms.append(gsVM);
            gsVM.execute();
            --gsVM.pauseCount;
        }
        else {
            host.addVm(gsVM);
        }
        return gsVM;
    }

    /**
     * Pops a path laid out as keys and then the depth, like opcode 8 without a value, and resolves
     * it from a local slot or named variable. With create set, missing map entries are made
     * through resolvePath. Without it, the result is null when an array index is not below the
     * size or a map key is missing.
     */
    public final ScriptObj resolveRef(final int slot, final boolean create) {
        int depth = this.stack[this.stackTop - 1].getNum();
        this.stackTop -= depth + 1;
        int pathStart = this.stackTop;
        ScriptObj node;
        if (slot >= 0) {
            node = this.locals[this.localBase + slot].getRef();
        }
        else {
            final HashMap scope = (slot == -1) ? this.localScope : GsVM.globals;
            node = getOrCreate(scope, (String) this.stack[pathStart].value).getRef();
            // A one-key path is the named variable itself.
            if (depth == 1) {
                return node;
            }
            ++pathStart;
            --depth;
        }
        if (create) {
            return this.resolvePath(node, pathStart, depth);
        }
        for (int i = 0; i < depth; ++i) {
            final ScriptObj key = this.stack[pathStart + i];
            if (node.type == 5) {
                final ObjVector ary = node.getAry();
                final int index = key.getNum();
                if (ary.size() <= index) {
                    return null;
                }
                node = (ScriptObj) ary.get(index);
            }
            else {
                if (node.type != 8) {
                    throw new EngineException("Unable to access " + key);
                }
                ScriptObj child = null;
                if (node.type == 8) {
                    child = (ScriptObj) ((HashMap) node.value).get(key);
                }
                node = child;
                if (node == null) {
                    return null;
                }
            }
        }
        return node.getRef();
    }

    /**
     * Fresh function table and local scope; each VM takes the next id from vmIdCounter.
     */
    public GsVM(final ScriptCommands program, final int frameSize, final int stackSize, final int localSize) {
        this.result = new ScriptObj();
        this.callStack = new ObjVector();
        this.waitStack = new ObjVector();
        this.vmId = ++GsVM.vmIdCounter;
        this.functions = new HashMap(256);
        this.localScope = new HashMap(128);
        this.children = new ObjVector();
        this.initialize(program, frameSize, stackSize, localSize);
    }

    /**
     * Shares the parent's function table and local scope by reference. The one-shot sizes are used
     * only when all three are set, and then zeroed; otherwise defaults are used.
     */
    public GsVM(final GsVM parent) {
        this.result = new ScriptObj();
        this.callStack = new ObjVector();
        this.waitStack = new ObjVector();
        this.vmId = ++GsVM.vmIdCounter;
        this.functions = parent.functions;
        this.localScope = parent.localScope;
        this.children = new ObjVector();
        if (GsVM.nextFrameSize >= 1 && GsVM.nextValueSize >= 1 && GsVM.nextRefSize >= 1) {
            this.initialize(parent.program, GsVM.nextFrameSize, GsVM.nextValueSize, GsVM.nextRefSize);
            GsVM.nextFrameSize = 0;
            GsVM.nextValueSize = 0;
            GsVM.nextRefSize = 0;
        }
        else {
            this.initialize(parent.program, 16, 32, 64);
        }
        this.parent = parent;
        this.scriptName = parent.scriptName;
    }

    /**
     * Missing keys get an empty value stored under them, so callers always receive an object they
     * can write into.
     */
    public static ScriptObj getOrCreate(final HashMap hashMap, final String key) {
        ScriptObj scriptObj = (ScriptObj) hashMap.get(key);
        if (scriptObj == null) {
            scriptObj = new ScriptObj();
            hashMap.put(key, scriptObj);
        }
        return scriptObj;
    }

    public static void releaseBuffers() {
        GsVM.scriptCache.freeAll();
    }

    /**
     * Loads every cached script again from its source (the patch, once it is on) and rebinds the
     * functions that are not running; running ones keep their old code.
     */
    public static void reloadScripts() {
        // Paths are collected first, so the second loop does not walk scriptCache.queue while the
        // calls run.
        final ObjVector paths = new ObjVector();
        for (int i = 0; i < GsVM.scriptCache.queue.size(); i++) {
            paths.append(((ScriptBlock) GsVM.scriptCache.queue.get(i)).path);
        }
        for (int i = 0; i < paths.size(); i++) {
            PageStack.listUnboundNames((String) paths.get(i));
        }
    }

    /**
     * Describes GsVM.current's call stack, outermost call first. Only the last entry gets a source
     * line, looked up with the current pc.
     */
    public static String buildStackTrace() {
        final StringBuffer sb = new StringBuffer("Script function stack\r\n");
        sb.append("\tfrom ").append(GsVM.current.scriptName).append("\r\n");
        final ObjVector callStack = GsVM.current.callStack;
        for (int i = 0; i < callStack.size(); ++i) {
            final Function function = (Function) callStack.get(i);
            sb.append("\tcall ").append(function.funcName).append(" (").append(function.scriptName).append(")\r\n");
            if (i == callStack.size() - 1) {
                final String scriptLine = DebugUtil.getScriptLine(function.scriptName, function.funcName, GsVM.current.pc);
                if (scriptLine != null) {
                    sb.append("\t").append(scriptLine).append("\r\n");
                }
            }
        }
        return sb.toString();
    }

    // function names end with their argument count
    public final int getArgCount(final String name) {
        // For example, "Foo_2" gives '2' - '0' = 2; only one trailing digit is read, so counts run
        // from 0 to 9.
        return name.charAt(name.length() - 1) - '0';
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    /**
     * Copies into the existing stack slots; args needs at least count entries, and a count of 0
     * never reads it.
     */
    public final void pushArgs(final int count, final ScriptObj[] args) {
        for (int i = 0; i < count; ++i) {
            this.stack[this.stackTop++].set(args[i]);
        }
    }

    /**
     * Ignored unless pc is 0, so a VM that has begun running is not restarted. The marker lets the
     * VMs spawned during this function end when it returns.
     */
    public final void startFunction(final String name, final ScriptObj[] args) {
        if (this.pc != 0) {
            return;
        }
        this.enterFunction(name);
        this.pushArgs(this.getArgCount(name), args);
        this.callStack.appendLast(this.currentFunc);
        this.waitStack.appendLast(GsVM.frameMarker);
        this.started = true;
    }

    /**
     * Throws when the name is not loaded. Otherwise it resets frames, stack, local base and pc, so
     * any earlier call state is dropped.
     */
    public final void enterFunction(final String key) {
        final Function function = (Function) this.functions.get(key);
        if (function == null) {
            throw new EngineException("Invalid function " + key);
        }
        this.currentFunc = function;
        this.localBase = 0;
        this.strings = function.strings;
        this.floats = function.floats;
        this.ints = function.ints;
        this.code = function.code;
        this.frameDepth = 0;
        this.stackTop = 0;
        this.pc = 0;
    }

    /**
     * Children resume first. The pause count never drops below zero, so a VM suspended twice needs
     * two resumes.
     */
    public void resume() {
        for (int i = 0; i < this.children.size(); ++i) {
            ((GsVM) this.children.get(i)).resume();
        }
        this.suspended = false;
        if (this.pauseCount > 0) {
            --this.pauseCount;
        }
    }

    /**
     * Repeat calls do nothing once active is false. Each child's terminate removes it from this
     * list, which is what advances the loop. Raising the pause count stops any further execute.
     */
    public void terminate() {
        if (!this.active) {
            return;
        }
        while (this.children.size() > 0) {
            ((GsVM) this.children.get(0)).terminate();
        }
        if (this.parent != null) {
            this.parent.waitStack.remove(this);
            this.parent.children.remove(this);
        }
        GsVM.runningVms.remove(this);
        this.active = false;
        ++this.pauseCount;
        GsMMC.freeMemory(this.memorySize);
    }

    /**
     * Suspends the whole subtree, and each call adds one to the pause count.
     */
    public void suspend() {
        for (int i = 0; i < this.children.size(); ++i) {
            ((GsVM) this.children.get(i)).suspend();
        }
        this.suspended = true;
        ++this.pauseCount;
    }

    /**
     * Index frameDepth is the running function at pc - 1. Each lower index is a caller saved in
     * frames, with the pc it resumes at; frameDepth 2 gives three entries, outermost first.
     */
    @Override
    public DuFi[] getDUCallStack() {
        final DuFi[] array = new DuFi[this.frameDepth + 1];
        array[this.frameDepth] = new DuFi(this.currentFunc.scriptName, this.currentFunc.funcName, this.localBase, this.pc - 1);
        for (int i = 0; i < this.frameDepth; ++i) {
            final Frame frame = this.frames[i];
            array[i] = new DuFi(frame.function.scriptName, frame.function.funcName, frame.returnBase, frame.returnPc);
        }
        return array;
    }

    /**
     * -2 wraps the globals and -1 the local scope; any other index is an absolute local slot, not
     * offset by localBase.
     */
    @Override
    public DuVi getDUVariable(final int index) {
        Variable variable = null;
        switch (index) {
            case -2: {
                variable = new Variable(new ScriptObj(GsVM.globals), "Global");
                break;
            }
            case -1: {
                variable = new Variable(new ScriptObj(this.localScope), "Local");
                break;
            }
            default: {
                variable = new Variable(this.locals[index], null);
                break;
            }
        }
        return variable;
    }

    @Override
    public int hashCode() {
        return this.vmId;
    }

    /**
     * Runs a script function to completion on the pooled VM for the next depth, lending it this
     * VM's program, functions, scope and time slice. The result is the top of that VM's stack,
     * placed in returnPool; a failure is rethrown as an EngineException carrying the script trace.
     */
    public ScriptObj invoke(final String name, final ScriptObj[] args) {
        // For example, the first invoke from depth 1 takes vmPool[2] and returns through
        // returnPool[2].
        final GsVM gsVM = GsVM.vmPool[GsVM.callDepth + 1];
        gsVM.parent = this;
        gsVM.program = this.program;
        gsVM.scriptName = this.scriptName;
        gsVM.functions = this.functions;
        gsVM.localScope = this.localScope;
        gsVM.timeSlice = this.timeSlice;
        gsVM.enterFunction(name);
        gsVM.pushArgs(this.getArgCount(name), args);
        ++GsVM.callDepth;
        try {
            // The caller's function is recorded so a trace built from the pooled VM still shows
            // where the call came from.
            gsVM.callStack.appendLast(this.currentFunc);
            while (!gsVM.execute()) { }
            gsVM.callStack.removeLast();
        }
        catch (Exception ex) {
            // The trace is built with the pooled VM as current and current is then restored. The
            // underlying exception is printed, and depth is lowered before the rethrow.
            final GsVM previous = GsVM.current;
            GsVM.current = gsVM;
            final EngineException error = new EngineException((previous != null) ? buildStackTrace() : "Initialize error");
            GsVM.current = previous;
            ex.printStackTrace(System.out);
            --GsVM.callDepth;
            throw error;
        }
        // An empty stack yields a cleared value.
        if (gsVM.stackTop > 0) {
            GsVM.returnPool[GsVM.callDepth].set(gsVM.stack[gsVM.stackTop - 1]);
        }
        else {
            GsVM.returnPool[GsVM.callDepth].clear();
        }
        // Drops the borrowed references so the pool slot holds none of this VM's state between
        // calls.
        gsVM.parent = null;
        gsVM.program = null;
        gsVM.scriptName = null;
        gsVM.functions = null;
        gsVM.localScope = null;
        // Returns the slot for this depth, then lowers callDepth.
        return GsVM.returnPool[GsVM.callDepth--];
    }

    /**
     * Caller state saved by a call instruction and restored by the return instruction.
     */
    public final class Frame
    {
        public Function function;
        public int returnPc;
        public int returnBase;
        /**
         * Stack index of the first argument; the return value is written there.
         */
        public int returnStackTop;
    }

    /**
     * One compiled script function: its code and the constant tables its operands index.
     */
    public final class Function
    {
        public String scriptName;
        public String funcName;
        public String[] strings;
        public float[] floats;
        public int[] ints;
        public short[] code;

        public Function(final String scriptName, final String funcName, final String[] strings, final float[] floats, final int[] ints, final short[] code) {
            this.scriptName = scriptName;
            this.funcName = funcName;
            this.strings = strings;
            this.floats = floats;
            this.ints = ints;
            this.code = code;
        }
    }

    /**
     * Debugger view of a value; a reference is unwrapped to its target and flagged through
     * isRefer.
     */
    public final class Variable implements DuVi
    {
        public String name;
        public ScriptObj value;
        public boolean isRef;

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public int getType() {
            return this.value.type;
        }

        @Override
        public String getValue() {
            String string = null;
            switch (this.value.type) {
                case 5:
                case 8: {
                    string = "size=" + this.value.length();
                    break;
                }
                default: {
                    string = this.value.toString();
                    break;
                }
            }
            return string;
        }

        @Override
        public boolean hasChildren() {
            boolean b = false;
            switch (this.value.type) {
                case 5:
                case 8: {
                    b = (this.value.length() > 0);
                    break;
                }
            }
            return b;
        }

        @Override
        public DuVi[] getChildren() {
            Variable[] array = null;
            switch (this.value.type) {
                case 5:
                case 8: {
                    int n = 0;
                    if (this.value.type == 5) {
                        // Arrays show at most their first 300 elements.
                        final int min = Math.min(300, this.value.length());
                        array = new Variable[min];
                        while (n < min) {
                            array[n] = new Variable(this.value.getAVal(n), "[" + n + "]");
                            ++n;
                        }
                        break;
                    }
                    // Map entries are listed in the map's iteration order, each named by its key's
                    // string form.
                    array = new Variable[this.value.length()];
                    final HashMap hashMap = (HashMap) this.value.value;
                    final HashMap.Iterator keys = hashMap.keys();
                    while (keys.hasNext()) {
                        final Object next = keys.next();
                        array[n++] = new Variable((ScriptObj) hashMap.get(next), next.toString());
                    }
                    break;
                }
            }
            return array;
        }

        @Override
        public void setName(final String name) {
            this.name = name;
        }

        @Override
        public boolean isRefer() {
            return this.isRef;
        }

        public Variable(final ScriptObj scriptObj, final String name) {
            this.name = name;
            if (scriptObj.type() == 6) {
                this.value = scriptObj.getRef();
                this.isRef = true;
            }
            else {
                this.value = scriptObj;
            }
        }
    }
}
