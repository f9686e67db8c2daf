/*
 * Holds one commission entry with a base, a percentage and an amount. It is written as a
 * ComisionDelServicio child in which Base and Porcentaje are optional and Importe is required, and
 * it is read back from that same element.
 */
package com.belnovio.aux.retencionpago.plataformastecnologicas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ComisionDelServicio extends XmlNode {
    String base;

    String porcentaje;

    String importe;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getPorcentaje() {
        return porcentaje;
    }

    public void setPorcentaje(String porcentaje) {
        this.porcentaje = porcentaje;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Comision10");
        Element e = parent.appendElement("plataformasTecnologicas:"+"ComisionDelServicio");
        writeOptionalAttr(e, "Base", getBase());
        writeOptionalAttr(e, "Porcentaje", getPorcentaje());
        writeRequiredAttr(e, "Importe", getImporte());
    }

    public ComisionDelServicio parseElement(Element node) {
        // trimToNull turns a missing or blank optional attribute into null, matching the optional
        // writes. Importe is kept as jsoup returns it, so an absent value is an empty string.
        setBase(StringUtils.trimToNull(node.attr("Base")));
        setPorcentaje(StringUtils.trimToNull(node.attr("porcentaje")));
        setImporte(node.attr("Importe"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parseElement(node);
    }
}
