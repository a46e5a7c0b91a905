/*
 * Top-level category with its children and counters. equals and hashCode both use all six fields,
 * and childList is compared element-wise in order through CategoryChild.equals.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
    public int id;
    public String name;
    public int count;
    public ArrayList<CategoryChild> childList;
    public int order;
    public int openCount;

    /**
     * The argument order is count, childList, order, openCount; the same order is used by
     * CategoryChild.
     */
    public Category(int id, String name, int count, ArrayList<CategoryChild> childList, int order, int openCount) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.childList = childList;
        this.order = order;
        this.openCount = openCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        if (id != category.id) return false;
        if (count != category.count) return false;
        if (order != category.order) return false;
        if (openCount != category.openCount) return false;
        if (name != null ? !name.equals(category.name) : category.name != null) return false;
        return !(childList != null ? !childList.equals(category.childList) : category.childList != null);

    }

    /**
     * A 31-multiplier chain over the same fields as equals; a null name or childList adds 0.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + count;
        result = 31 * result + (childList != null ? childList.hashCode() : 0);
        result = 31 * result + order;
        result = 31 * result + openCount;
        return result;
    }
}
