/*
 * Passes a null icon to FormItem, so member rows have a colour but no icon. memberId is kept
 * beside the name, colour and amount.
 */
package com.lormevio.accounting.data;

/**
 * A report row summing one member's shares (MemberCharge money) of the charges.
 */
public class MemberFormItem extends FormItem {
    private final String memberId;

    public MemberFormItem(String memberId, String name, String color, double money) {
        super(name, null, color, money);
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }
}
