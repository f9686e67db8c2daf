/*
 * Holds a third party's property account number and maps it to terceros:CuentaPredial with a
 * single required numero attribute; parse and writeXml mirror each other exactly.
 */
package com.belnovio.aux.cfdi.thirdparty;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ThirdPartyPropertyAccount extends XmlNode {

    String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void writeXml(Element parent) {
        // There is no null check on parent; a null parent fails inside appendElement.
        Element element=parent.appendElement("terceros:CuentaPredial");
        this.writeRequiredAttr(element,"numero",this.getNumber());
    }

    public ThirdPartyPropertyAccount parse(Element parent) {
        this.setNumber(this.readRequiredAttr(parent,"numero"));
        return this;
    }
    @Override
    public XmlReadable readXml(Element parent) {
        return this.parse(parent);
    }
}
