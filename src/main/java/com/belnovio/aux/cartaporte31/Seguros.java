/*
 * Maps a cartaporte31:Seguros element to and from this object, with one attribute per field and no
 * child elements. writeXml appends the element under the given parent. It writes the two civil
 * liability values with the required helper and the other five with the optional one. fromElement
 * reads the same seven attributes back, and readXml delegates to it.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Seguros del autotransporte. The civil liability insurer and policy are required.
 */
public class Seguros extends XmlNode {

    /**
     * All values, including the premium, are held as text exactly as read or set, with no numeric
     * parsing.
     */
    String aseguraRespCivil; // required
    String polizaRespCivil; // required
    String aseguraMedAmbiente; // optional
    String polizaMedAmbiente; // optional
    String aseguraCarga; // optional
    String polizaCarga; // optional
    String primaSeguro; // optional

    public String getAseguraRespCivil() { return aseguraRespCivil; }
    public void setAseguraRespCivil(String aseguraRespCivil) { this.aseguraRespCivil = aseguraRespCivil; }
    public String getPolizaRespCivil() { return polizaRespCivil; }
    public void setPolizaRespCivil(String polizaRespCivil) { this.polizaRespCivil = polizaRespCivil; }
    public String getAseguraMedAmbiente() { return aseguraMedAmbiente; }
    public void setAseguraMedAmbiente(String aseguraMedAmbiente) { this.aseguraMedAmbiente = aseguraMedAmbiente; }
    public String getPolizaMedAmbiente() { return polizaMedAmbiente; }
    public void setPolizaMedAmbiente(String polizaMedAmbiente) { this.polizaMedAmbiente = polizaMedAmbiente; }
    public String getAseguraCarga() { return aseguraCarga; }
    public void setAseguraCarga(String aseguraCarga) { this.aseguraCarga = aseguraCarga; }
    public String getPolizaCarga() { return polizaCarga; }
    public void setPolizaCarga(String polizaCarga) { this.polizaCarga = polizaCarga; }
    public String getPrimaSeguro() { return primaSeguro; }
    public void setPrimaSeguro(String primaSeguro) { this.primaSeguro = primaSeguro; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para SegurosCartaPorte31");
        // The prefixed name is used literally as the tag name, so the output carries the
        // cartaporte31 prefix without declaring its namespace here.
        Element e = parent.appendElement("cartaporte31:Seguros");
        // Attributes come out in this order, since jsoup keeps insertion order: civil liability
        // first, then environment, cargo and premium.
        writeRequiredAttr(e, "AseguraRespCivil", getAseguraRespCivil());
        writeRequiredAttr(e, "PolizaRespCivil", getPolizaRespCivil());
        writeOptionalAttr(e, "AseguraMedAmbiente", getAseguraMedAmbiente());
        writeOptionalAttr(e, "PolizaMedAmbiente", getPolizaMedAmbiente());
        writeOptionalAttr(e, "AseguraCarga", getAseguraCarga());
        writeOptionalAttr(e, "PolizaCarga", getPolizaCarga());
        writeOptionalAttr(e, "PrimaSeguro", getPrimaSeguro());
    }

    /**
     * Every field is assigned from the element's attribute of the same name as in writeXml, and
     * this is returned for chaining.
     */
    public Seguros fromElement(Element element) {
        setAseguraRespCivil(readRequiredAttr(element, "AseguraRespCivil"));
        setPolizaRespCivil(readRequiredAttr(element, "PolizaRespCivil"));
        setAseguraMedAmbiente(readOptionalAttr(element, "AseguraMedAmbiente"));
        setPolizaMedAmbiente(readOptionalAttr(element, "PolizaMedAmbiente"));
        setAseguraCarga(readOptionalAttr(element, "AseguraCarga"));
        setPolizaCarga(readOptionalAttr(element, "PolizaCarga"));
        setPrimaSeguro(readOptionalAttr(element, "PrimaSeguro"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return fromElement(element);
    }
}
