/*
 * Maps one Ctas account line to six string fields and back. writeXml appends a
 * catalogocuentas:Ctas child to the catalog element and sets its attributes; parse reads the same
 * attributes into the fields and returns this. SubCtaDe is the only attribute handled by the
 * optional read and write helpers; the other five use the required ones. Values stay as raw
 * strings with no parsing or range checks.
 */
package com.belnovio.aux.Aux.accounting;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import lombok.Getter;
import lombok.Setter;

import org.jsoup.nodes.Element;

/**
 * Formato: Ctas 1.3/catalogocuentas/Ctas
 *
 */
@Getter
@Setter
public class AccountEntry extends XmlNode {
    // Atributo requerido para CodAgrup
    String groupCode;
    // Atributo requerido para NumCta
    String accountNumber;
    // Atributo requerido para Desc
    String description;
    // Atributo opcional para SubCtaDe
    String parentAccount;
    // Atributo requerido para Nivel
    String level;
    // Atributo requerido para Natur
    String nature;

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para CatalogoCuenta13");
        Element element = parent.appendElement("catalogocuentas:Ctas");
        writeRequiredAttr(element, "CodAgrup", getGroupCode());
        writeRequiredAttr(element, "NumCta", getAccountNumber());
        writeRequiredAttr(element, "Desc", getDescription());
        writeOptionalAttr(element, "SubCtaDe", getParentAccount());
        writeRequiredAttr(element, "Nivel", getLevel());
        writeRequiredAttr(element, "Natur", getNature());
    }

    /**
     * Fields are assigned directly rather than through the setters, and each one is reassigned, so
     * reusing an instance keeps nothing from an earlier parse.
     */
    public AccountEntry parse(Element element) {
        groupCode=readRequiredAttr(element,"CodAgrup");
        accountNumber=readRequiredAttr(element,"NumCta");
        description=readRequiredAttr(element,"Desc");
        parentAccount=readOptionalAttr(element,"SubCtaDe");
        level=readRequiredAttr(element,"Nivel");
        nature=readRequiredAttr(element,"Natur");
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
