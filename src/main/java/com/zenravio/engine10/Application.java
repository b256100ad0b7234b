/*
 * Bridges a script engine and a Platform object inside the game activity. Scripts call
 * invokeFunction, which dispatches on the hash code of the function name, either forwarding
 * actions to the platform or reading its state and results. The platform queues actions back
 * through putAction from any thread. beforeUpdateFrame drains that queue before each frame and
 * runs processAction, which sets script globals, restarts the game or exits. Lifecycle callbacks
 * are forwarded to the platform as named actions once initMoudle has created it.
 */
package com.zenravio.engine10;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.Manager;

import android.content.Intent;

import common.Extend;
import common.ScriptObj;

import core.ObjQueue;
import core.ObjVector;

import engine.GsManager;
import engine.GsVM;
import engine.ScriptVars;

import java.util.Arrays;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplicationImp implements Actionable {

    /**
     * Null until initMoudle runs. The lifecycle forwards check for null, but invokeFunction and
     * exitConfirm use it without a check.
     */
    public Platform platform;
    /**
     * Refreshed from the NeedKeyEvent script value before each frame, and returned by
     * needKeyEvent.
     */
    public boolean keyEventEnabled = false;
    /**
     * Shared between callers of putAction and the frame loop; every access locks on the queue
     * itself.
     */
    public ObjQueue actionQueue = new ObjQueue();

    @Override
    public boolean invokeFunction(String action, Object argv2, Object retv2) {
        // Arguments and result arrive as Object and are cast to ScriptObj; any other type throws
        // ClassCastException.
        ScriptObj[] argv = (ScriptObj[]) argv2;
        ScriptObj retv = (ScriptObj) retv2;

        // 按函数名的哈希值分发
        switch (action.hashCode()) {
            case -65120089:
                String function = (String) argv[0].value;
                // data stays null unless argv[1] has type 5. In that case each element of its
                // vector becomes a string, so the platform receives either strings or null.
                Object[] data = null;
                if (argv[1].type == 5) {
                    ObjVector vec = argv[1].getAry();
                    data = new Object[vec.size()];
                    for (int i = 0; i < vec.size(); i++) {
                        data[i] = ((ScriptObj) vec.get(i)).toString();
                    }
                }
                platform.doAction(function, data);
                return true;

            case -1626702538:
                retv.setNum(platform.getState());
                return true;

            case -1257113030:
                retv.setNum(1);
                return true;

            case 44414001:
                retv.setNum(1);
                return true;

            // Every entry of getResult must be a String, or the cast throws. No result yet gives an empty array.
            case -542156326:
                Object[] res = platform.getResult();
                ObjVector vec2 = new ObjVector();
                // A null result gives an empty vector rather than a null return value.
                for (int i = 0; res != null && i < res.length; i++) {
                    vec2.append(new ScriptObj((String) res[i]));
                }
                retv.set(new ScriptObj(vec2));
                return true;
        }
        // An unmatched hash returns false and leaves retv untouched, which tells the caller the
        // function is not handled here.
        return false;
    }


    @Override
    public void putAction(Object[] data) {
        synchronized (actionQueue) {
            actionQueue.appendLast(data);
        }
    }


    /**
     * Runs one queued action. data[0] is the action name and the remaining entries are its
     * arguments; unknown names do nothing.
     */
    public void processAction(Object[] data) {
        System.out.println("doAction " + Arrays.toString(data));
        String action = (String) data[0];
        if (action.equals("InitializeConfig")) {
            // Arguments come in name, type, value triples from index 1. For example,
            // {"InitializeConfig","Sound","Boolean","true"} reads one triple and stops at i = 4. A
            // count not divisible by three makes data[i + 1] or data[i + 2] throw
            // ArrayIndexOutOfBoundsException, and unrecognized type names are skipped.
            int i = 1;
            while (i < data.length) {
                String vName = (String) data[i + 0];
                String vType = (String) data[i + 1];
                String vData = (String) data[i + 2];
                i += 3;
                if (vType.equals("Boolean")) {
                    boolean v = Boolean.parseBoolean(vData);
                    // The one shared ScriptVars.scriptObj is filled and then handed to setGlobal
                    // for each Boolean or String entry.
                    ScriptVars.scriptObj.setBol(v);
                    GsVM.setGlobal(vName, ScriptVars.scriptObj);
                } else if (vType.equals("Number")) {
                    // Integer.parseInt throws NumberFormatException on non-integer text.
                    ScriptVars.setScriptNum(vName, Integer.parseInt(vData));
                } else if (vType.equals("String")) {
                    ScriptVars.scriptObj.setStr(vData);
                    GsVM.setGlobal(vName, ScriptVars.scriptObj);

                }
            }


        } else if (action.equals("RestartGame")) {
                gsManager.restart();

        } else if (action.equals("ExitGame")) {
            // exiting is set only when the OS script value is 0; initManager sets that value to 1.
            if (ScriptVars.getScriptNum("OS") == 0) {
                gsManager.exiting = true;
            }
            gsManager.context.exitApplication();
        }
    }

    /**
     * Assigned in initManager, and processAction dereferences it, so queued actions must not run
     * before the manager exists.
     */
    public GsManager gsManager;

    @Override
    public Manager initManager(AdaContext context) {
        // OS, Resolution and Quality are seeded to 1 before anything else runs. GameExtend is then
        // loaded by name; if loading or instantiation fails, the trace is printed and GsManager
        // receives a null extend.
        ScriptVars.setScriptNum("OS", 1);
        ScriptVars.setScriptNum("Resolution", 1);
        ScriptVars.setScriptNum("Quality", 1);
        Extend extend = null;
        try {
            extend = (Extend) Class.forName("game.GameExtend").newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        gsManager =  new  GsManager( this,context, extend) ;
        return   gsManager ;
    }

    @Override
    public void initMoudle() {
        // The activity is passed as both constructor arguments.
        platform = new Platform(this, this);
        ScriptVars.setScriptNum("Agent", 500);
        ScriptVars.setScriptNum("Channel", 1);
    }

    @Override
    public boolean noPause() {
        return false;
    }

    @Override
    public boolean needKeyEvent() {
        return this.keyEventEnabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (platform != null) platform.doAction("Resume", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (platform != null) platform.doAction("Start", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (platform != null) platform.doAction("Stop", null);
    }

    @Override
    public void onDestroy() {
        // Destroy is forwarded before super.onDestroy, whereas the other callbacks forward after
        // the base class has handled them.
        if (platform != null) platform.doAction("Destroy", null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (platform != null) platform.doAction("Pause", null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (platform != null) platform.doAction("Intent", new Object[]{intent});
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are boxed to Integer inside the array.
        if (platform != null) platform.doAction("Result", new Object[]{requestCode, resultCode, data});
    }

    @Override
    public void exitConfirm() {
        // When scripts set AppWillCheckExit, the platform receives "Exit" in place of the base
        // class confirmation.
        boolean logic = ScriptVars.getScriptBool("AppWillCheckExit");
        if (logic) {
            platform.doAction("Exit", null);
        } else {
            super.exitConfirm();
        }
    }

    @Override
    public void beforeUpdateFrame() {
        this.keyEventEnabled = ScriptVars.getScriptBool("NeedKeyEvent");
        // The lock is held for the whole drain, so a putAction made meanwhile blocks and its
        // action runs on the next frame.
        synchronized (actionQueue) {
            while (actionQueue.size() > 0) {
                processAction((Object[]) actionQueue.removeFirst());
            }
        }
    }
}
