package com.sdk.base.model;

/**
 * One payment, from the script's Pay (or DoOffcialPay) arguments:
 * <pre>[preOrder, money, desc, extra, balance]</pre>
 * preOrder is the order number the game server made (GeneratePreOrder), money the whole amount, desc the goods'
 * name, extra what the channel hands back to the server, balance the role's balance once paid. Missing
 * trailing entries read as "".
 */
public class NPCPayInfo {
    public static final int PRE_ORDER = 0, MONEY = 1, DESC = 2, EXTRA = 3, BALANCE = 4;

    private final NPCRoleInfo roleInfo;
    private final String preOrder, money, desc, extra;

    public NPCPayInfo(NPCRoleInfo roleInfo, Object[] payArgs) {
        this.roleInfo = roleInfo;
        preOrder = NPCRoleInfo.at(payArgs, PRE_ORDER, "");
        money = NPCRoleInfo.at(payArgs, MONEY, "");
        desc = NPCRoleInfo.at(payArgs, DESC, "");
        extra = NPCRoleInfo.at(payArgs, EXTRA, "");
    }

    public NPCRoleInfo getRoleInfo() {
        return roleInfo;
    }

    public String getPreOrder() {
        return preOrder;
    }

    public String getMoney() {
        return money;
    }

    public String getDesc() {
        return desc;
    }

    public String getExtra() {
        return extra;
    }
}
