/*
 * Holds the issuer of a retention document and maps it to and from a retenciones:Emisor element,
 * with RFCEmisor required and the name and CURP optional. readEmisor fills this same instance and
 * returns it, so readXml hands back the object it was called on.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

/**
 * getRfc carries the RFC and getNombre the name, for PairNode callers.
 */
public class EmisorXml extends PairNode {
    String rfc;
    String name;
    String curp;

    @Override
    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    @Override
    public String getNombre() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurp() {
        return curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) {
            throw new RuntimeException("Elemento parent es nulo para EmisorRET");
        }
        // appendElement adds a new child on every call, so writing twice gives two Emisor
        // elements.
        Element node = parent.appendElement("retenciones:Emisor");
        writeRequiredAttr(node,"RFCEmisor",getRfc());
        writeOptionalAttr(node,"NomDenRazSocE",getNombre());
        writeOptionalAttr(node,"CURPE",getCurp());
    }

    public EmisorXml readEmisor(Element parent) {
        // jsoup's attr returns an empty string for a missing attribute; the required RFC keeps
        // that empty string, while trimToNull turns a missing or blank optional name or CURP into
        // null.
        setRfc(parent.attr("RFCEmisor"));
        setName(StringUtils.trimToNull(parent.attr("NomDenRazSocE")));
        setCurp(StringUtils.trimToNull(parent.attr("CURPE")));
        return this;
    }

    @Override
    public XmlReadable readXml(Element child) {
        return readEmisor(child);
    }
}
