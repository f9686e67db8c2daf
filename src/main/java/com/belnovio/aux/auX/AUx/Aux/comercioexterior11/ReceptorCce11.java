/*
 * Models the cce11:Receptor element with an optional NumRegIdTrib attribute and an optional nested
 * DomicilioCce11. Both directions treat the address as optional: writeXml appends it only when
 * set, and parse builds it only when a cce11:Domicilio is found below the receptor.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ReceptorCce11 extends XmlNode {

    String numRegIdTrib;
    DomicilioCce11 domicilio;

    public String getNumRegIdTrib() {
        return this.numRegIdTrib;
    }

    public void setNumRegIdTrib(String numRegIdTrib) {
        this.numRegIdTrib = numRegIdTrib;
    }

    public DomicilioCce11 getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(DomicilioCce11 domicilio) {
        this.domicilio = domicilio;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para ReceptorCce11");

        // Domicilio is appended inside eReceptor, so the address ends up nested under the receptor
        // rather than beside it.
        var eReceptor = parent.appendElement("cce11:Receptor");

        writeOptionalAttr(eReceptor, "NumRegIdTrib", getNumRegIdTrib());

        if (getDomicilio() != null) {
            getDomicilio().writeXml(eReceptor);
        }

    }

    public ReceptorCce11 parse(Element parent) {

        setNumRegIdTrib(readOptionalAttr(parent, "NumRegIdTrib"));

        // first() returns null when nothing matches, and the next test turns that into a receptor
        // without a domicilio.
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
