/*
 * Models the cce11:Emisor element: an optional Curp attribute and an optional nested domicilio.
 * writeXml writes the Curp and then writes the address only when one is set. parse fills the
 * address only when a cce11:Domicilio element exists below, so either direction can omit it.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class EmisorCce11 extends XmlNode {

    String curp;
    DomicilioCce11 domicilio;

    public String getCurp() {
        return this.curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    public DomicilioCce11 getDomicilio() {
        return this.domicilio;
    }

    public void setDomicilio(DomicilioCce11 domicilio) {
        this.domicilio = domicilio;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para EmisorCce11");

        var eEmisor = parent.appendElement("cce11:Emisor");
        writeOptionalAttr(eEmisor, "Curp", getCurp());

        if (getDomicilio() != null) {
            getDomicilio().writeXml(eEmisor);
        }
    }

    public EmisorCce11 parse(Element parent) {
        setCurp(readOptionalAttr(parent, "Curp"));

        // The search covers all descendants, so the first cce11:Domicilio found anywhere under the
        // emisor is used.
        var eDomicilio = parent.select("cce11|Domicilio").first();

        if (eDomicilio != null) {
            setDomicilio(new DomicilioCce11().parse(eDomicilio));
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
