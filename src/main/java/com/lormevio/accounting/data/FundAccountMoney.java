/*
 * Immutable row data for a fund account. The constructor takes money and order as boxed values, so
 * a null for either becomes 0 instead of failing on unboxing.
 */
package com.lormevio.accounting.data;

/**
 * A fund account with its balance, as the fund list shows it. Lists sort by the display order.
 */
public class FundAccountMoney implements Comparable<FundAccountMoney> {
    private final String fundId;
    private final String name;
    private final String memo;
    private final String icon;
    private final String color;
    private final double money;
    private final int order;
    private final String parentId;

    public FundAccountMoney(String fundId, String name, String memo, String icon, String color, Double money,
                            Integer order, String parentId) {
        this.fundId = fundId;
        this.name = name;
        this.memo = memo;
        this.icon = icon;
        this.color = color;
        this.money = money == null ? 0 : money;
        this.order = order == null ? 0 : order;
        this.parentId = parentId;
    }

    @Override
    public int compareTo(FundAccountMoney other) {
        // Orders by the order field only, ascending. Accounts with equal order compare as equal,
        // and Collections.sort leaves those in their input order.
        return Integer.compare(order, other.order);
    }

    public String getFundId() {
        return fundId;
    }

    public String getName() {
        return name;
    }

    public String getMemo() {
        return memo;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public double getMoney() {
        return money;
    }

    public int getOrder() {
        return order;
    }

    public String getParentId() {
        return parentId;
    }
}
