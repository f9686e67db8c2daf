/*
 * A plain mutable bean that holds one row of the formatter example, read and written only through
 * its getters and setters. The raw and formatted copies of the amount and the date are independent
 * fields, and nothing here keeps them in step.
 */
package com.belnovio.swing.table.examples.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Row of the formatter example: an id, a name, and an amount and a date each held twice, once as
 * entered and once for a formatted column.
 */
public class FormatPojo {

    private int id;
    private String name;
    private BigDecimal amount;
    /**
     * This is set separately from amount, and changing one never changes the other, so a caller
     * that wants both columns to match must set both.
     */
    private BigDecimal formattedAmount;
    private Date date;
    private Date formattedDate;

    /**
     * All six values are stored as given, with no null checks, and the Date references are kept as
     * they were passed in.
     */
    public FormatPojo(int id, String name, BigDecimal amount, BigDecimal formattedAmount, Date date,
            Date formattedDate) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.formattedAmount = formattedAmount;
        this.date = date;
        this.formattedDate = formattedDate;
    }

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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getFormattedAmount() {
        return formattedAmount;
    }

    public void setFormattedAmount(BigDecimal formattedAmount) {
        this.formattedAmount = formattedAmount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getFormattedDate() {
        return formattedDate;
    }

    public void setFormattedDate(Date formattedDate) {
        this.formattedDate = formattedDate;
    }
}
