/*
 * Maps one Ctas entry of the catalog document to fields bound by attribute name, each kept as a
 * raw string.
 */
package com.belnovio.cofac.cfdi.accounting.catalog;

import org.simpleframework.xml.Attribute;

public class CatalogAccount {
    /**
     * Every attribute except SubCtaDe is required. Reading an entry that lacks one fails, and so
     * does writing one whose field is null.
     */
    @Attribute(required = true, name = "CodAgrup")
    String groupingCode;

    @Attribute(required = true, name = "NumCta")
    String accountNumber;

    @Attribute(required = true, name = "Desc")
    String description;

    /**
     * Optional parent account number. While it is null, the attribute is left out of the written
     * element.
     */
    @Attribute(required = false, name = "SubCtaDe")
    String parentAccount;

    /**
     * Level and nature stay plain strings, so no numeric or code check happens here.
     */
    @Attribute(required = true, name = "Nivel")
    String level;

    @Attribute(required = true, name = "Natur")
    String nature;

    public String getGroupingCode() {
        return groupingCode;
    }

    public void setGroupingCode(String value) {
        this.groupingCode = value;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String value) {
        this.accountNumber = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getParentAccount() {
        return parentAccount;
    }

    public void setParentAccount(String value) {
        this.parentAccount = value;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public String getNature() {
        return nature;
    }

    public void setNature(String value) {
        this.nature = value;
    }
}
