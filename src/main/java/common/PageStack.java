/*
 * Keeps a global list of page stacks, each holding a history of script pages and the VMs run for
 * them, and drives all of them once per update. open creates a stack, pushes its first page and
 * appends it to stacks. A page requests a push, replace or pop by setting pageMode, and updateAll
 * carries that out before running the stack's VMs. updateAll also works out which stacks count as
 * top, moves one chosen running VM to the end of GsVM.runningVms and resets per-update VM
 * counters. refreshCountdown is shared by all stacks: page changes set it and updateAll lowers it,
 * and while it is above zero isBusy holds back music changes.
 */
package common;

import core.HashMap;
import core.ObjVector;

import drawable.Button2;
import engine.CommandRecorder;
import engine.GsManager;
import engine.GsVM;
import engine.MusicPlayer;
import engine.TouchInput;

public final class PageStack 
{
	// Module-level state
	public static ObjVector stacks;
	public static int[]      dirtyFlags;
	/**
	 * Shared argument array filled by dispatch before each invoke; slots past the current argument
	 * count keep the values of earlier calls.
	 */
	public static ScriptObj[] argBuffer;
	/**
	 * Set to 2 by a push, replace, pop or open and lowered by one at the end of each updateAll, so
	 * isBusy stays true through the following full update; e.g. set to 2 mid-update, it is 1 after
	 * that update and 0 after the next.
	 */
	public static int refreshCountdown;
	
	
	/**
	 * When true, updateAll marks every non-modal stack below this one as wasActive, so on the next
	 * update those stacks get isTop false.
	 */
	public boolean     keepPrevious;
	/**
	 * Page history of this stack; the last entry is the page that updateAll handles and dispatch
	 * calls into.
	 */
	public ObjVector   pages;
    public GsManager   manager;
    /**
     * VMs executed by updateAll, kept in ascending timeSlice order by addVm; inactive ones are
     * dropped during the update.
     */
    public ObjVector   vms;
    /**
     * VMs waiting to be merged into vms at the start of this stack's next pass in updateAll.
     */
    public ObjVector   pendingVms;
    public boolean     isModal;
    /**
     * Recomputed by updateAll: the last stack in stacks is top, and for a lower non-modal stack
     * isTop is the negation of the wasActive left by the previous update.
     */
    public boolean     isTop;
    /**
     * Slot in stacks at the moment open appended this stack; updateAll reads a VM's
     * program.host.index as its level in GsVM.sliceByLevel.
     */
    public  int         index;
    public  boolean     wasActive;
    
    /**
     * Number of passes updateAll makes over this stack's page handling and VMs per call; 0 skips
     * the stack.
     */
    public int loopCount = 1;
    /**
     * Percent from 0 to 100 when set through setAlpha.
     */
    public int alpha     = 100;
    
    
    static 
    {
    	stacks     = new ObjVector();
    	dirtyFlags = new int[2];
    	argBuffer  = new ScriptObj[9];
    }
    
    
    /**
     * Reloads the named script and rebinds the functions loaded from it.
     * Functions that are running or on a call stack keep their old code.
     * @return the comma-separated names of those functions, or null if there are none.
     */
    public static String listUnboundNames (String name)
    {
            var vmvs = new ObjVector();
            var allFuncs = new HashMap();
            GsVM.Function fn; GsVM vm;
            // Dropping the cached copy makes the first VM visited below load the script afresh; if
            // no stack holds a VM, the script stays out of the cache.
            GsVM.scriptCache.del(name);
            
            for (int ii = 0; ii < stacks.size(); ii ++)
            {
                    var vms = ((PageStack)stacks.get(ii)).vms;
                    for (int ji = 0; ji < vms.size(); ji ++)
                    {
                            vm = (GsVM) vms.get (ji);
                            // After the first put the cache hit skips the load for every later VM.
                            if (GsVM.scriptCache.get (name) == null)
                            {
                                     var script = ScriptBlock.loadScript(name);
                                     GsVM.scriptCache.put (script);
                            }
                            for (var jj = vm.functions.values(); jj.hasNext ();)
                            {
                                    fn = (GsVM.Function) jj.next ();
                                    // A function with no scriptName of its own belongs to its VM's
                                    // script.
                                    if ((fn.scriptName==null && vm.scriptName.equals(name)) || (fn.scriptName!=null && fn.scriptName.equals(name)))
                                    {
                                            // A function counts as busy when it is the VM's
                                            // current function or when any frame up to frameDepth
                                            // runs a function of the same name.
                                            var flag = (vm.currentFunc == fn);
                                            if (!flag)
                                            {
                                            	for (var k = 0; k < vm.frameDepth; k ++)
                                                {
                                                        if (vm.frames[k].function.funcName.equals(fn.funcName))
                                                        {
                                                                flag = true;
                                                                break;
                                                        }
                                                }
                                            }
                                            if (flag) 
                                            {
                                            	     // Busy names go into a map keyed by name, so a name
                                            	     // busy in any VM blocks rebinding of that name in
                                            	     // every VM.
                                            	     allFuncs.put (fn.funcName, "");
                                            }
                                            else vmvs.append (fn);
                                    }
                            }
                    }
            }
            var psc = (ScriptBlock) GsVM.scriptCache.get (name);
            for (int ji = 0; ji < vmvs.size(); ji ++)
            {
                    fn = (GsVM.Function) vmvs.get (ji);
                    if (!allFuncs.containsKey(fn.funcName))
                    {
                            // strings lists the function names of the reloaded script, and the
                            // matching position selects that function's string, float, int and
                            // code groups; a name absent from the new script leaves the function's
                            // old code in place.
                            for (int i = 0; i < psc.strings.length; i ++)
                            {
                                    if (psc.strings[i].equals( fn.funcName))
                                    {
                                            fn.strings   = psc.stringGroups[i];
                                            fn.floats    = psc.floatGroups[i];
                                            fn.ints      = psc.intGroups[i];
                                            fn.code      = psc.shortGroups[i];
                                            break;
                                    }
                            }
                    }
            }
            // Null rather than an empty string means no function was busy.
            if (allFuncs.size() == 0)  return null;
            var allNamesBuff = new StringBuffer();
            // Names come out in hash-table order, not the order they were found.
            for (var ite = allFuncs.keys(); ite.hasNext ();) 
            {
                    if (allNamesBuff.length () > 0) allNamesBuff.append (',');
                    allNamesBuff.append((String) ite.next ());
            }
            return allNamesBuff.toString();
    }
    
    
    
    /**
     * Runs one update: recomputes top flags, picks the running VM to move last, resets per-update
     * counters, then for each stack from first to last, loopCount times, applies a pending page
     * change and executes that stack's VMs.
     */
    public static void updateAll() 
    {
    	var stackCount = stacks.size() - 1;
        // With no stacks nothing is updated, not even refreshCountdown.
        if (stackCount < 0)  return;

        ScriptCommands page;
        PageStack      stack;
        GsVM           vm;
        PageStack      q;
        int            stackSwitch;
        
        ((PageStack)stacks.get (stackCount)).wasActive = false;
        ((PageStack)stacks.get (stackCount)).isTop = true;
        
        // stackSwitch becomes 1 at the first stack, going down from the top, that has
        // keepPrevious, and stays 1 for every stack below it.
        stackSwitch = ((PageStack)stacks.get (stackCount)).keepPrevious ? 1 : 0;
        
        // Filter the modal dialogs.
        
        for (var qf = stackCount - 1; qf >= 0; qf --)
        {
                q  = (PageStack)stacks.get (qf);
                if (!q.isModal)
                {
                        // isTop uses the wasActive stored by the previous update, so a change
                        // shows one update later; e.g. with stacks A, B, B.keepPrevious set and
                        // A.wasActive false, the first update leaves A.isTop true and A.wasActive
                        // true, and the second sets A.isTop false.
                        q.isTop = !q.wasActive;
                        q.wasActive = stackSwitch!=0;
                }
                else q.isTop = true;
                
                if (stackSwitch == 0) stackSwitch = q.keepPrevious ? 1 : 0;
        }

        // Move the highest-priority visible VM to the end of the running list.
        var lastVm       = GsVM.runningVms.size() - 1;
        var maxPriority  = -1;
        var bestPriority = -1;
        for (int f = 0; f <= lastVm; f ++)
        {
        	vm = (GsVM) GsVM.runningVms.get(f);
        	if (!vm.suspended && vm.program.host.isVisible())
        	{
        		var curPriority = vm.priority;
                    // The key puts priority in the high 16 bits and unusedFlag in the low bits;
                    // e.g. priority 2 and unusedFlag 3 give 131075. The >= test lets a later VM
                    // win a tie, and a key below -1 is never chosen, e.g. priority -1 with
                    // unusedFlag 4 gives -65532.
                    curPriority = (curPriority << 16) | vm.unusedFlag;
                    if (curPriority >= bestPriority)
                    {
                            maxPriority = f;
                            bestPriority = curPriority;
                    }
        	}
        }
        // The swap happens only when a candidate was found and is not already last.
        if (maxPriority >= 0 && maxPriority != lastVm)
        {
        		GsVM.runningVms.swap(maxPriority, lastVm);
        }
        // sliceByLevel is rebuilt during this update as the largest timeSlice among the VMs
        // executed at each level.
        for (int ax = 0; ax < GsVM.sliceByLevel.length; ax ++)
        		GsVM.sliceByLevel[ax] = 0;

        // Slot 0 keeps the previous update's op count and slot 1 starts again from zero.
        GsVM.opCounts[0] = GsVM.opCounts[1];
        GsVM.opCounts[1] = 0;
        // yielding follows the Debug global each update and is false when that global is absent.
        var debug = GsVM.getGlobal( "Debug");
        if (debug != null)
                GsVM.yielding = debug.getBol ();
        else GsVM.yielding = false;
        
        // reservedCount numbers the VMs executed in this update, in execution order, through their
        // unusedFlag.
        GsVM.reservedCount = 0;
        
        for (int p = 0; p <= stackCount; p ++)
        {
        	stack = ((PageStack)stacks.get (p));
        	page = (ScriptCommands) stack.pages.getLast();
        	var a2len = stack.loopCount;
        	
        	for (int a = 0; a < a2len; a ++)
        	{
        		// A page with a nonzero sessionId starts that music when another id is current,
        		// unless page changes are still settling or its host stack is not visible.
        		if (page.sessionId != 0 && MusicPlayer.getCurrentId() != page.sessionId)
        		{
        			if (!PageStack.isBusy() && page.host.isVisible()) MusicPlayer.play (page.sessionId);
        		}
        		switch (page.pageMode)
        		{
	                // pageMode 2 pushes pageName as a new page on the host stack.
	                case 2:
	                        page.host.pushPage (page.pageName);
	                        break;
	
	                // pageMode 1 replaces the top page: it is flushed and removed, every other
	                // page running the new script is closed, then a fresh page is appended; with
	                // no pages it only appends.
	                case 1:
	                        var newScript = page.host;
	                        var newScript2 = page.pageName;
	                        if (newScript.pages.size() > 0) 
	                        {	
	                            ((ScriptCommands)newScript.pages.removeLast()).flush();
	                            newScript.closePagesNamed(newScript2);
	                        }
	                        newScript.pages.append(newScript.createPage(newScript2));
	                        PageStack.refreshCountdown = 2;
	                        break;
	
	                // pageMode 3 pops the top page and wakes the page below; when none is left the
	                // whole stack is removed from stacks.
	                case 3:
	                        var newScript3 = page.host;
	                        ScriptCommands oldScript1 = (ScriptCommands) (newScript3.pages.removeLast());
	                        oldScript1.flush();
	                        PageStack.refreshCountdown = 2;
	                        if (newScript3.pages.size() > 0)
	                        {
	                            var nextPage = ((ScriptCommands) newScript3.pages.getLast());
	                            if (nextPage.vm.suspended) nextPage.vm.resume();
	                            nextPage.manager.requestFrames (1);
	                        }
	                        else
	                        {
	                        	PageStack.stacks.remove(newScript3);
	                        	// The next stack moves into this slot.
	                        	p--; stackCount--;
	                        	oldScript1.manager.requestFrames (2);
	                        }
	                        break;
        		}
	                // The reset uses the page read before the switch, so after a replace or pop it
	                // clears the page that was removed; any change also clears active buttons and
	                // touch state.
	                if (page.pageMode != 0) 
	                {
	                	page.pageMode = 0;
	                	Button2.clearActive ();
	                	TouchInput.reset(-1);
	                }
	                // With loopCount above 1, command recording is suspended for every pass but
	                // the last; e.g. loopCount 3 suspends it for passes 0 and 1.
	                CommandRecorder.suspended = (a2len > 1 && a < a2len - 1);

	                // Pending VMs are merged through addVm so vms keeps its timeSlice order.
	                if (stack.pendingVms.size() > 0)
	                {
	                	for (int bb = 0; bb < stack.pendingVms.size(); bb ++) 
	                			stack.addVm((GsVM) stack.pendingVms.get(bb));
	                	stack.pendingVms.clear();
	                }
	                for (var bx = 0; bx < stack.vms.size(); bx ++)
	                {
	                	vm = (GsVM) stack.vms.get (bx);
	                	// drop is true only for inactive VMs; VMs terminated in this pass stay in
	                	// vms until a later pass finds them inactive.
	                	boolean drop;
	                	   
	                   // Invoke VM::execute.
	                	if (!vm.active) { drop = true; }
	                	else if (!vm.started || vm.suspended)
	                	{
	                		// A VM not yet started or suspended is skipped but kept, with -1 for
	                		// both priority and unusedFlag.
	                		vm.priority  = -1;
	                		vm.unusedFlag = -1;
	                		drop      = false;
	                	}
	                	else
	                	{
	                		// unusedFlag records this VM's execution order within the update.
	                		vm.unusedFlag = GsVM.reservedCount ++;
	                                vm.priority   = -1;
	                                var level = vm.program.host.index;
	                                var slice = vm.timeSlice;
	
	                                if (slice > GsVM.sliceByLevel[level])
	                                        GsVM.sliceByLevel[level] = slice;
	
	                                // CommandRecorder.attach and GsVM.current point at this VM
	                                // before execute and are not reset after it.
	                                CommandRecorder.attach (vm);
	                                GsVM.current = vm;
	
	                                if (vm.execute ()) 
	                                		vm.terminate();
	
	                                // pauseCount counts down by one per executed pass and stops at
	                                // 0.
	                                if (vm.pauseCount > 0) vm.pauseCount --;
	                                drop = false;
	                	}
	                	if (drop)
	                	{
	                			stack.vms.remove(bx);
	                		    // Stepping back keeps the VM shifted into slot bx from being
	                		    // skipped.
	                		    bx --;
	                	}
	                }
	        	}
        }
        if (PageStack.refreshCountdown > 0) PageStack.refreshCountdown--;
    }

    /**
     * Inserts vm after the last VM whose timeSlice is not greater, keeping vms ascending with
     * equal slices in arrival order; e.g. slices [1,3,3,5] and a new 3 put it at index 3, giving
     * [1,3,3,3,5].
     */
    public void addVm (GsVM vm)
    {
        int index;
        for (index = vms.size(); index > 0; index --)
                if (vm.timeSlice >= ((GsVM) vms.get (index - 1)).timeSlice) break;
        vms.insert(index, vm);
    }
    
    /**
     * Suspends the current top page's VM, closes every page already running the same script (which
     * can include that top page), appends a new page for script and marks page changes as
     * settling.
     */
    public void pushPage(String script)
    {
        GsVM vm1;
        if (pages.size() > 0) 
        {
        	vm1 = ((ScriptCommands) pages.getLast()).vm;
    		if (!vm1.suspended) vm1.suspend();
        	closePagesNamed(script);
        }
        pages.append(createPage(script));
        refreshCountdown = 2;
    }
    
    /**
     * Builds page commands bound to this stack, terminates any active VM the commands came with,
     * and gives them a fresh VM for script.
     */
    public final ScriptCommands createPage(String script)
    {
        var commands = new ScriptCommands(manager, this);
        GsVM vm = commands.vm;
        
        if (vm != null && vm.active) vm.terminate();
        commands.vm = GsVM.createVm(commands, 16, 32, 256, script, true);
        return commands;
    }
    
    /**
     * Flushes and removes every page whose VM runs the given script; ii-- keeps the scan from
     * skipping the entry shifted into the removed slot.
     */
    public final void closePagesNamed (String script)
    {
            ScriptCommands commands;
            for (var ii = 0; ii < pages.size(); ii ++)
            {
                    commands = ((ScriptCommands) pages.get(ii));
                    if (commands.vm.scriptName.equals( script))
                    {
                            commands.flush();
                            pages.remove(ii);
                            ii --;
                    }
            }
    }
    
    /**
     * Returns the script name of the top page of the stack at index in stacks.
     */
    public static String getPageName(int index)
    {
    	PageStack stack = (PageStack) PageStack.stacks.get (index);
        ScriptCommands commands = (ScriptCommands) stack.pages.getLast();
        return commands.vm.scriptName;
    }
    
    /**
     * Calls function name on the top page of each stack from the last stack to the first, skipping
     * excludeStack and stacks whose top page lacks the function, and returns the number of calls
     * made; firstOnly stops after one call.
     */
    public static int dispatch (String name, ScriptObj obj, boolean firstOnly, PageStack excludeStack)
    {
            PageStack stack; ScriptCommands commands;
            var ii = 0;
            var jj = stacks.size() - 1;
            
            while (jj >= 0)
            {
                stack = (PageStack) stacks.get(jj);
                jj--;
                if (stack != excludeStack)
                {
                	commands = (ScriptCommands) stack.pages.getLast();
                        if (commands.hasFunction(name))
                        {
                                // The last character of the function name is its argument count.
                                var argCount = name.charAt(name.length() - 1) - '0';
                                // E.g. a name ending in 2 fills argBuffer slots 0 and 1 from obj's
                                // array; a count of 0 or 1 passes obj itself in slot 0.
                                if (argCount > 1)
                                {
                                        for (var i = 0; i < argCount; i ++) 
                                        		argBuffer[i] = (ScriptObj) obj.getAry().get(i);
                                }
                                else argBuffer[0] = obj;
                                commands.vm.invoke(name, argBuffer);
                                ii ++;
                                if (firstOnly) break;
                        }
                }
            }
            return ii;
    }

    /**
     * A new stack has no pages; open pushes the first one.
     */
    public PageStack(GsManager manager, boolean keepPrevious, boolean isModal) 
    {
    	this.pages         = new ObjVector();
        this.vms           = new ObjVector();
        this.pendingVms    = new ObjVector();
        this.manager       = manager;
        this.keepPrevious  = keepPrevious;
        this.isModal       = isModal;
    }


    public void setKeepPrevious(boolean keepPrevious)
    {
        this.keepPrevious = keepPrevious;
    }



    public static int count()
    {
        return stacks.size();
    }

    
    /**
     * The first page is pushed before the stack joins stacks, index records the slot it is
     * appended to, and three frames are requested from manager.
     */
    public static void open(GsManager manager, String script, boolean keepPrevious, boolean isModal)
    {
    	PageStack stack = new PageStack(manager, keepPrevious, isModal);
        stack.pushPage(script);
        stack.index = stacks.size();
        stacks.append(stack);
        refreshCountdown = 2;
        manager.requestFrames(3);
    }

    
    public static boolean isBusy()
    {
        return PageStack.refreshCountdown > 0;
    }

    /**
     * Modal stacks count as visible regardless of isTop; others only while updateAll marks them
     * top.
     */
    public boolean isVisible()
    {
        return isModal || isTop;
    }

    /**
     * Flushes every page but the last and keeps only the last page in the history.
     */
    public void trimToLast() 
    {
    	for (var ii = 0; ii < pages.size() - 1; ii++) 
    			((ScriptCommands) pages.get (ii)).flush(); 
        var last = ((ScriptCommands) pages.getLast());
        pages.clear();
        pages.append(last);
    }

    
    /**
     * E.g. 150 gives 100 and -5 gives 0.
     */
    public void setAlpha(int n)
    {
        alpha = Math.max (0, Math.min (n, 100));
    }

    public int getIndex()
    {
        return index;
    }
    
    
    public void setLoopCount(int count)
    {
            loopCount = count;
    }

    
    public int getAlpha ()
    {
            return alpha;
    }
    
    
    public int getLoopCount ()
    {
            return loopCount;
    }
}
