/*
 * Sub-category tied to a parent through parentId. Equality and hashing use all six fields, so the
 * same child under a different parent or with different counts is a different value.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class CategoryChild implements Serializable {
    public int id;
    public int parentId;
    public String name;
    public int count;
    public int openCount;
    public int order;

    /**
     * The parameters are ordered count, order, openCount, which differs from the field order; each
     * is assigned to the field of the same name.
     */
    public CategoryChild(int id, int parentId, String name, int count, int order, int openCount) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.count = count;
        this.openCount = openCount;
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryChild that = (CategoryChild) o;

        if (id != that.id) return false;
        if (parentId != that.parentId) return false;
        if (count != that.count) return false;
        if (openCount != that.openCount) return false;
        if (order != that.order) return false;
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + parentId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + count;
        result = 31 * result + openCount;
        result = 31 * result + order;
        return result;
    }
}
