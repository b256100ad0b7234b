/*
 * Accumulates named, typed global variables as name to (type, value) pairs and flattens them into
 * a string array headed by an "InitializeConfig" marker, which addArgsFromArray can read back.
 * Setters such as setAgent or AppNeedVerify each store one entry, and a repeated name replaces the
 * earlier one.
 */
package com.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.Platform;

public class PackInitializeConfig {

	/**
	 * Maps each variable name to a two-element array of type and value.
	 */
	Map<String, String[]> _args = new HashMap<String, String[]>();
	public void addGlobalVar(String key, String type, String value) {
		_args.put(key, new String[] { type, value });
	}

	// 参数每三个一组：名称、类型、值，忽略 InitializeConfig 标记
	public PackInitializeConfig addArgsFromArray(String[] array) {
		// A null element in the array throws on the equals call below.
		if (array == null || array.length == 0)
			return this;
		List<String> lst = new ArrayList<String>();
		for (String s : array) {
			if (s.equals("InitializeConfig"))
				continue;
			lst.add(s.trim());
		}
		// Marker entries are skipped, but the message reports the raw length with them included.
		// For example, {"InitializeConfig","Agent","Number","5"} passes with three entries.
		if (lst.size() % 3 != 0) {
			throw new IllegalArgumentException(
					"the length of array should be 3x"
							+ " but the act length is :: " + array.length);
		}
		for (int i = 0; i < lst.size(); i += 3) {
			addGlobalVar(lst.get(i), lst.get(i + 1), lst.get(i + 2));
		}
		return this;
	}

	public PackInitializeConfig setAgent(String agent) {
		addGlobalVar("Agent", "Number", agent);
		return this;
	}

	public PackInitializeConfig setChannel(String channel) {
		addGlobalVar("Channel", "Number", channel);
		return this;
	}

	public PackInitializeConfig setExtractPlugin() {
		addGlobalVar("HasPluginInSdk", "Boolean", "true");
		return this;
	}

	public void useOfficialSDK(boolean use){
		// For GAME_TYPE 1, 3 or 4, the flag is stored as given. For 2, it is inverted under a
		// different name, so use=true stores AppCustomUI "false". Any other type adds nothing.
		if(Platform.GAME_TYPE==1 || Platform.GAME_TYPE==3 || Platform.GAME_TYPE==4){
			addGlobalVar("NPC_SDK", "Boolean",""+use);
		}else if(Platform.GAME_TYPE==2){
			addGlobalVar("AppCustomUI", "Boolean",""+(!use));
		}
	}

	public void AppWillShowLogo(boolean will){
		addGlobalVar("AppWillShowLogo", "Boolean", ""+will);
	}
	public void AppWillCheckExit(boolean will){
		addGlobalVar("AppWillCheckExit", "Boolean", ""+will);
	}
	public void AppNeedPayOrder(boolean need){
		addGlobalVar("AppNeedPayOrder", "Boolean", ""+need);
	}

	public void EnablePayMessage(boolean need){
		addGlobalVar("EnablePayMessage", "Boolean", ""+need);
	}
	public void HadLoginCacel(boolean need) {
		addGlobalVar("HadLoginCacel", "Boolean", ""+need);
	}
	public void EnableOfficalPay(boolean need) {
		addGlobalVar("EnableOfficalPay", "Boolean", ""+need);
	}

	public void AppNeedVerify(boolean need){
		addGlobalVar("AppNeedVerify", "Boolean", ""+need);
	}
	
	/**
	 * HashMap iteration order is unspecified, so the order of the triples varies, but each triple
	 * stays together.
	 */
	public String[] toArray() {
		List<String> act = new ArrayList<String>();
		act.add("InitializeConfig");
		for (Map.Entry<String, String[]> ent : _args.entrySet()) {
			act.add(ent.getKey());
			act.add(ent.getValue()[0]);
			act.add(ent.getValue()[1]);
		}
		return act.toArray(new String[] {});
	}
}
