/*
 * Holds the payment totals as text and maps them to and from the attributes of a Totales element.
 * Values stay strings end to end and nothing is parsed, summed or rounded, so the text that is set
 * or read is the text that gets written. Every attribute except MontoTotalPagos goes through the
 * optional helpers. writeXml and parse list the same eleven names, so adding a total needs a
 * field, an accessor pair and one line in each method.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class TotalesPagos20 extends XmlNode {
    /**
     * Withheld totals, one per tax code; each maps to a TotalRetenciones attribute with the code
     * in capitals, e.g. totalRetencionesIsr to TotalRetencionesISR.
     */
    String totalRetencionesIva;
    String totalRetencionesIsr;
    String totalRetencionesIeps;

    /**
     * Transfer totals come in base and tax pairs per rate, with rates 16, 8 and 0 each having a
     * base field and an amount field.
     */
    String totalTrasladosBaseIva16;
    String totalTrasladosImpuestoIva16;
    String totalTrasladosBaseIva8;
    String totalTrasladosImpuestoIva8;
    String totalTrasladosBaseIva0;
    String totalTrasladosImpuestoIva0;
    /**
     * Exempt transfers carry only a base, with no matching tax amount field.
     */
    String totalTrasladosBaseIvaExento;

    /**
     * The one required total, read with readRequiredAttr and written with writeRequiredAttr,
     * unlike the ten optional ones.
     */
    String montoTotalPagos;

    public String getTotalRetencionesIva() {
        return totalRetencionesIva;
    }

    public void setTotalRetencionesIva(String totalRetencionesIva) {
        this.totalRetencionesIva = totalRetencionesIva;
    }

    public String getTotalRetencionesIsr() {
        return totalRetencionesIsr;
    }

    public void setTotalRetencionesIsr(String totalRetencionesIsr) {
        this.totalRetencionesIsr = totalRetencionesIsr;
    }

    public String getTotalRetencionesIeps() {
        return totalRetencionesIeps;
    }

    public void setTotalRetencionesIeps(String totalRetencionesIeps) {
        this.totalRetencionesIeps = totalRetencionesIeps;
    }

    public String getTotalTrasladosBaseIva16() {
        return totalTrasladosBaseIva16;
    }

    public void setTotalTrasladosBaseIva16(String totalTrasladosBaseIva16) {
        this.totalTrasladosBaseIva16 = totalTrasladosBaseIva16;
    }

    public String getTotalTrasladosImpuestoIva16() {
        return totalTrasladosImpuestoIva16;
    }

    public void setTotalTrasladosImpuestoIva16(String totalTrasladosImpuestoIva16) {
        this.totalTrasladosImpuestoIva16 = totalTrasladosImpuestoIva16;
    }

    public String getTotalTrasladosBaseIva8() {
        return totalTrasladosBaseIva8;
    }

    public void setTotalTrasladosBaseIva8(String totalTrasladosBaseIva8) {
        this.totalTrasladosBaseIva8 = totalTrasladosBaseIva8;
    }

    public String getTotalTrasladosImpuestoIva8() {
        return totalTrasladosImpuestoIva8;
    }

    public void setTotalTrasladosImpuestoIva8(String totalTrasladosImpuestoIva8) {
        this.totalTrasladosImpuestoIva8 = totalTrasladosImpuestoIva8;
    }

    public String getTotalTrasladosBaseIva0() {
        return totalTrasladosBaseIva0;
    }

    public void setTotalTrasladosBaseIva0(String totalTrasladosBaseIva0) {
        this.totalTrasladosBaseIva0 = totalTrasladosBaseIva0;
    }

    public String getTotalTrasladosImpuestoIva0() {
        return totalTrasladosImpuestoIva0;
    }

    public void setTotalTrasladosImpuestoIva0(String totalTrasladosImpuestoIva0) {
        this.totalTrasladosImpuestoIva0 = totalTrasladosImpuestoIva0;
    }

    public String getTotalTrasladosBaseIvaExento() {
        return totalTrasladosBaseIvaExento;
    }

    public void setTotalTrasladosBaseIvaExento(String totalTrasladosBaseIvaExento) {
        this.totalTrasladosBaseIvaExento = totalTrasladosBaseIvaExento;
    }

    public String getMontoTotalPagos() {
        return montoTotalPagos;
    }

    public void setMontoTotalPagos(String montoTotalPagos) {
        this.montoTotalPagos = montoTotalPagos;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para TotalesPagos20");
        }
        Element node = parent.appendElement("pago20:Totales");
        // Field and attribute names differ only in the case of the tax code, e.g.
        // getTotalTrasladosBaseIva16 writes TotalTrasladosBaseIVA16. A typo here stops the value
        // reading back, since parse looks up the exact same string.
        writeOptionalAttr(node, "TotalRetencionesIVA", getTotalRetencionesIva());
        writeOptionalAttr(node, "TotalRetencionesISR", getTotalRetencionesIsr());
        writeOptionalAttr(node, "TotalRetencionesIEPS", getTotalRetencionesIeps());
        writeOptionalAttr(node, "TotalTrasladosBaseIVA16", getTotalTrasladosBaseIva16());
        writeOptionalAttr(node, "TotalTrasladosImpuestoIVA16", getTotalTrasladosImpuestoIva16());
        writeOptionalAttr(node, "TotalTrasladosBaseIVA8", getTotalTrasladosBaseIva8());
        writeOptionalAttr(node, "TotalTrasladosImpuestoIVA8", getTotalTrasladosImpuestoIva8());
        writeOptionalAttr(node, "TotalTrasladosBaseIVA0", getTotalTrasladosBaseIva0());
        writeOptionalAttr(node, "TotalTrasladosImpuestoIVA0", getTotalTrasladosImpuestoIva0());
        writeOptionalAttr(node, "TotalTrasladosBaseIVAExento", getTotalTrasladosBaseIvaExento());
        // MontoTotalPagos is written last, after every optional total, and it is the only
        // attribute that uses the required-attribute helper.
        writeRequiredAttr(node, "MontoTotalPagos", getMontoTotalPagos());
    }

    public TotalesPagos20 parse(Element node) {
        // The ten optional attributes are read in the same order they are written, so each line
        // pairs one-to-one with a line in writeXml.
        setTotalRetencionesIva(readOptionalAttr(node, "TotalRetencionesIVA"));
        setTotalRetencionesIsr(readOptionalAttr(node, "TotalRetencionesISR"));
        setTotalRetencionesIeps(readOptionalAttr(node, "TotalRetencionesIEPS"));
        setTotalTrasladosBaseIva16(readOptionalAttr(node, "TotalTrasladosBaseIVA16"));
        setTotalTrasladosImpuestoIva16(readOptionalAttr(node, "TotalTrasladosImpuestoIVA16"));
        setTotalTrasladosBaseIva8(readOptionalAttr(node, "TotalTrasladosBaseIVA8"));
        setTotalTrasladosImpuestoIva8(readOptionalAttr(node, "TotalTrasladosImpuestoIVA8"));
        setTotalTrasladosBaseIva0(readOptionalAttr(node, "TotalTrasladosBaseIVA0"));
        setTotalTrasladosImpuestoIva0(readOptionalAttr(node, "TotalTrasladosImpuestoIVA0"));
        setTotalTrasladosBaseIvaExento(readOptionalAttr(node, "TotalTrasladosBaseIVAExento"));
        // Only this attribute goes through readRequiredAttr, so a missing MontoTotalPagos is the
        // single case handled by the required-attribute path.
        setMontoTotalPagos(readRequiredAttr(node, "MontoTotalPagos"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
