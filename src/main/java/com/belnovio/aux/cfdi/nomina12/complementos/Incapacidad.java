/*
 * Converts a nomina12:Incapacidad element with required DiasIncapacidad and TipoIncapacidad
 * attributes and an optional ImporteMonetario. writeXml appends the element under the given parent
 * and writes the attributes in that order. readFrom fills the three fields from a node and returns
 * this instance for chaining.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Incapacidad extends XmlNode {

    String diasIncapacidad;
    String tipoIncapacidad;
    String importeMonetario;

    public String getDiasIncapacidad() {
        return diasIncapacidad;
    }

    public void setDiasIncapacidad(String diasIncapacidad) {
        this.diasIncapacidad = diasIncapacidad;
    }

    public String getTipoIncapacidad() {
        return tipoIncapacidad;
    }

    public void setTipoIncapacidad(String tipoIncapacidad) {
        this.tipoIncapacidad = tipoIncapacidad;
    }

    public String getImporteMonetario() {
        return importeMonetario;
    }

    public void setImporteMonetario(String importeMonetario) {
        this.importeMonetario = importeMonetario;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para IncapacidadNomina12");
        final Element node = parent.appendElement("nomina12:Incapacidad");
        writeRequiredAttr(node, "DiasIncapacidad", getDiasIncapacidad());
        writeRequiredAttr(node, "TipoIncapacidad", getTipoIncapacidad());
        // ImporteMonetario is the only value sent to the optional helper, both here and in
        // readFrom, so these two calls must change together.
        writeOptionalAttr(node, "ImporteMonetario", getImporteMonetario());
    }

    public Incapacidad readFrom(final Element node) {
        setDiasIncapacidad(readRequiredAttr(node, "DiasIncapacidad"));
        setTipoIncapacidad(readRequiredAttr(node, "TipoIncapacidad"));
        setImporteMonetario(readOptionalAttr(node, "ImporteMonetario"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
