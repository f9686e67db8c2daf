/*
 * Models one cce11:Destinatario with an optional tax registration number and name, plus a nested
 * DomicilioCce11 for its address. writeXml appends the element and then has the domicilio append
 * itself inside it. parse reads the attributes and hands the first cce11:Domicilio found below to
 * DomicilioCce11.parse.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DestinatarioCce11 extends XmlNode {

    String numRegIdTrib;
    String nombre;
    DomicilioCce11 domicilio;

    public String getNumRegIdTrib() {
        return this.numRegIdTrib;
    }

    public void setNumRegIdTrib(String numRegIdTrib) {
        this.numRegIdTrib = numRegIdTrib;
    }

    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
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
            throw new RuntimeException("Elemento parent es nulo para DestinatarioCce11");

        var eDestinatario = parent.appendElement("cce11:Destinatario");
        writeOptionalAttr(eDestinatario, "NumRegIdTrib", getNumRegIdTrib());
        writeOptionalAttr(eDestinatario, "Nombre", getNombre());
        // Precondition: domicilio must be set before writing, because it is dereferenced here
        // without the null test that EmisorCce11 and ReceptorCce11 use.
        getDomicilio().writeXml(eDestinatario);
    }

    public DestinatarioCce11 parse(Element parent) {
        setNumRegIdTrib(readOptionalAttr(parent, "NumRegIdTrib"));
        setNombre(readOptionalAttr(parent, "Nombre"));

        // The first match is passed on directly, so a Destinatario element is expected to contain
        // a cce11:Domicilio.
        Element eDomicilio = parent.select("cce11|Domicilio").first();
        setDomicilio(new DomicilioCce11().parse(eDomicilio));

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
