/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk.entity;

/** An order handed to the channel's payment. */
public class OrderInfo {
    private String cpOrderID, goodsName, goodsID, goodsDesc, extrasParams;
    private int count;
    private double amount, price;

    public void setCpOrderID(String v) {
        cpOrderID = v;
    }

    public String getCpOrderID() {
        return cpOrderID;
    }

    public void setGoodsName(String v) {
        goodsName = v;
    }

    public void setGoodsID(String v) {
        goodsID = v;
    }

    public void setGoodsDesc(String v) {
        goodsDesc = v;
    }

    public void setExtrasParams(String v) {
        extrasParams = v;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setCount(int v) {
        count = v;
    }

    public void setAmount(double v) {
        amount = v;
    }

    public double getAmount() {
        return amount;
    }

    public void setPrice(double v) {
        price = v;
    }
}
