package com.zenravio.sdk.caui;

/**
 * Login parameters the script passes with NPCLogin/Login, handed on to the account manager.
 */
public class CAParam {
    private Object[] params = new Object[0];

    public void initParams(Object[] args) {
        params = args == null ? new Object[0] : args.clone();
    }

    public Object[] getParams() {
        return params;
    }
}
