package com.sdk.base.model;

/**
 * The current role, as the script reports it with CreateRole2, Register, Level_up and submitGameInfo. Every one
 * of these passes the same argument layout:
 * <pre>[serverId, serverName, roleId, roleName, roleLevel, vip, createTime]</pre>
 * A shorter array updates only the fields it reaches; the others keep what an earlier call gave.
 * The balance comes from the Pay arguments (see NPCPayInfo) once a payment succeeded.
 */
public class NPCRoleInfo {
    public static final int SERVER_ID = 0, SERVER_NAME = 1, ROLE_ID = 2, ROLE_NAME = 3, ROLE_LEVEL = 4, VIP = 5,
            CREATE_TIME = 6;

    private String serverId = "", serverName = "", roleId = "", roleName = "", roleLevel = "0", vip = "0",
            createTime = "", balance = "0";

    public void setCreateRoleArgs(Object[] args) {
        setRoleArgs(args);
    }

    public void setRegisterArgs(Object[] args) {
        setRoleArgs(args);
    }

    public void setLevelupArgs(Object[] args) {
        setRoleArgs(args);
    }

    public void setSubmitArgs(Object[] args) {
        setRoleArgs(args);
    }

    /** Takes the balance after a successful payment from the Pay arguments (NPCPayInfo.BALANCE). */
    public void setBalance(Object[] payArgs) {
        balance = at(payArgs, NPCPayInfo.BALANCE, balance);
    }

    private void setRoleArgs(Object[] args) {
        serverId = at(args, SERVER_ID, serverId);
        serverName = at(args, SERVER_NAME, serverName);
        roleId = at(args, ROLE_ID, roleId);
        roleName = at(args, ROLE_NAME, roleName);
        roleLevel = at(args, ROLE_LEVEL, roleLevel);
        vip = at(args, VIP, vip);
        createTime = at(args, CREATE_TIME, createTime);
    }

    static String at(Object[] args, int index, String old) {
        if (args == null || index >= args.length || args[index] == null) {
            return old;
        }
        return String.valueOf(args[index]);
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getVip() {
        return vip;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getBalance() {
        return balance;
    }
}
