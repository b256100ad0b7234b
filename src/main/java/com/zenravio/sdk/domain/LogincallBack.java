package com.zenravio.sdk.domain;

/**
 * A successful login of the account SDK: the user id and the values reported to the script.
 */
public class LogincallBack {
    private final String userId;
    private final String[] argsArr;

    public LogincallBack(String userId, String[] argsArr) {
        this.userId = userId;
        this.argsArr = argsArr;
    }

    public String getUserId() {
        return userId;
    }

    public Object[] getArgsArr() {
        return argsArr;
    }
}
