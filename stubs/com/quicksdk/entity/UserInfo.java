/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk.entity;

/** The signed-in channel user. */
public class UserInfo {
    private final String uid;
    private final String platformUid;
    private final String token;

    public UserInfo(String uid, String platformUid, String token) {
        this.uid = uid;
        this.platformUid = platformUid;
        this.token = token;
    }

    public String getUID() {
        return uid;
    }

    public String getPlatformUid() {
        return platformUid;
    }

    public String getToken() {
        return token;
    }
}
