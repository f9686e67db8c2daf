/*
 * Holds one transferred-tax entry of five text values. All five are written as required attributes
 * of an ImpuestosTrasladadosdelServicio child and read back from the same names, with no parsing
 * or arithmetic on the values.
 */
package com.belnovio.aux.retencionpago.plataformastecnologicas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ImpuestosTrasladadosDelServicio extends XmlNode {
    String base;

    String impuesto;

    String tipoFactor;

    String tasaCuota;

    String importe;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(String impuesto) {
        this.impuesto = impuesto;
    }

    public String getTipoFactor() {
        return tipoFactor;
    }

    public void setTipoFactor(String tipoFactor) {
        this.tipoFactor = tipoFactor;
    }

    public String getTasaCuota() {
        return tasaCuota;
    }

    public void setTasaCuota(String tasaCuota) {
        this.tasaCuota = tasaCuota;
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
            throw new RuntimeException("Elemento parent es nulo para ImpuestosTrasladados10");
        // The element name spells "del" in lowercase. DetallesDelServicio selects that exact
        // spelling when reading, so changing one side means changing the other.
        Element e = parent.appendElement("plataformasTecnologicas:"+"ImpuestosTrasladadosdelServicio");
        writeRequiredAttr(e, "Base", getBase());
        writeRequiredAttr(e, "Impuesto", getImpuesto());
        writeRequiredAttr(e, "TipoFactor", getTipoFactor());
        writeRequiredAttr(e, "TasaCuota", getTasaCuota());
        writeRequiredAttr(e, "Importe", getImporte());
    }

    /**
     * None of these values goes through trimToNull, unlike the optional fields in the sibling
     * classes. Each is stored as jsoup returns it, which is an empty string when the attribute is
     * absent.
     */
    public ImpuestosTrasladadosDelServicio parseElement(Element node) {
        setBase(node.attr("Base"));
        setImpuesto(node.attr("Impuesto"));
        setTipoFactor(node.attr("TipoFactor"));
        setTasaCuota(node.attr("TasaCuota"));
        setImporte(node.attr("Importe"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parseElement(node);
    }


}
