/*
 * A mutable bean with only the default constructor. Its fields mix int, long, float, short,
 * boolean, boxed Integer, String, BigDecimal and Date, so one row can feed a sort on each kind of
 * column.
 */
package com.belnovio.swing.table.examples.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Row of the sorting examples: one property of each type the table sorts.
 */
public class SortingPojo {

    /**
     * Every field keeps its default until its setter is called: 0 or false for the primitives, and
     * null for name, amount, date and quantity.
     */
    private int id;
    private String name;
    private boolean disabled;
    private long age;
    private float val;
    private short children;
    private BigDecimal amount;
    private Date date;
    /**
     * This is the only boxed number, so unlike id, age, val and children it can hold null as well
     * as a value.
     */
    private Integer quantity;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public float getVal() {
        return val;
    }

    public void setVal(float val) {
        this.val = val;
    }

    public short getChildren() {
        return children;
    }

    public void setChildren(short children) {
        this.children = children;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
