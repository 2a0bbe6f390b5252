/*
 * Adds the category id to the FormItem fields. Name, icon, colour string and money pass to
 * FormItem, which parses the colour.
 */
package com.lormevio.accounting.data;

/**
 * A report row summing the charges of one bill type (category).
 */
public class CategoryFormItem extends FormItem {
    private final String categoryId;

    public CategoryFormItem(String categoryId, String name, String icon, String color, double money) {
        super(name, icon, color, money);
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
