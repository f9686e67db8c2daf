/*
 * Represents one fiscal legend and maps it to and from a leyendasFisc:Leyenda element with three
 * attributes in lower camel case. The tax provision and the norm are optional, while the legend
 * text is required. writeXml and parse use the same three names, so values round-trip. readXml
 * forwards to parse, which fills and returns this instance.
 */
package com.belnovio.cfdi.xml.ext.complemento.leyendas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Leyenda extends XmlNode {
    String disposicionFiscal;
    String norma;
    String textoLeyenda;

    public String getDisposicionFiscal() {
        return disposicionFiscal;
    }

    public void setDisposicionFiscal(String disposicionFiscal) {
        this.disposicionFiscal = disposicionFiscal;
    }

    public String getNorma() {
        return norma;
    }

    public void setNorma(String norma) {
        this.norma = norma;
    }

    public String getTextoLeyenda() {
        return textoLeyenda;
    }

    public void setTextoLeyenda(String textoLeyenda) {
        this.textoLeyenda = textoLeyenda;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para Leyenda10");
        }
        Element node = parent.appendElement("leyendasFisc:Leyenda");
        writeOptionalAttr(node, "disposicionFiscal", getDisposicionFiscal());
        writeOptionalAttr(node, "norma", getNorma());
        // textoLeyenda is the only attribute written and read through the required helpers.
        writeRequiredAttr(node, "textoLeyenda", getTextoLeyenda());
    }

    /**
     * Returns this, so the container can add new Leyenda().parse(e) to its list directly.
     */
    public Leyenda parse(Element node) {
        setDisposicionFiscal(readOptionalAttr(node, "disposicionFiscal"));
        setNorma(readOptionalAttr(node, "norma"));
        setTextoLeyenda(readRequiredAttr(node, "textoLeyenda"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
