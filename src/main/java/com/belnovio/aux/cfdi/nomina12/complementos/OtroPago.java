/*
 * Converts a nomina12:OtroPago element, which has four required attributes and may contain a
 * SubsidioAlEmpleo and a CompensacionSaldosAFavor. writeXml writes the attributes and then lets
 * each nested object that is present append its own element. readFrom reads the attributes, looks
 * for each nested element, and builds the matching object only when it finds one. It returns this
 * instance.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class OtroPago extends XmlNode {

    String tipoOtroPago;
    String clave;
    String concepto;
    String importe;
    SubsidioAlEmpleo subsidio;
    CompensacionSaldosAFavor compensacion;

    public String getTipoOtroPago() {
        return tipoOtroPago;
    }

    public void setTipoOtroPago(String tipoOtroPago) {
        this.tipoOtroPago = tipoOtroPago;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public SubsidioAlEmpleo getSubsidio() {
        return subsidio;
    }

    public void setSubsidio(SubsidioAlEmpleo subsidio) {
        this.subsidio = subsidio;
    }

    public CompensacionSaldosAFavor getCompensacion() {
        return compensacion;
    }

    public void setCompensacion(CompensacionSaldosAFavor compensacion) {
        this.compensacion = compensacion;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para OtroPagoNomina12");
        final Element node = parent.appendElement("nomina12:OtroPago");
        writeRequiredAttr(node, "TipoOtroPago", getTipoOtroPago());
        writeRequiredAttr(node, "Clave", getClave());
        writeRequiredAttr(node, "Concepto", getConcepto());
        writeRequiredAttr(node, "Importe", getImporte());
        // The nested elements come after the attributes, with SubsidioAlEmpleo first and
        // CompensacionSaldosAFavor second; a null nested object writes nothing.
        if (getSubsidio() != null)
            getSubsidio().writeXml(node);
        if (getCompensacion() != null)
            getCompensacion().writeXml(node);
    }

    public OtroPago readFrom(final Element node) {
        setTipoOtroPago(readRequiredAttr(node, "TipoOtroPago"));
        setClave(readRequiredAttr(node, "Clave"));
        setConcepto(readRequiredAttr(node, "Concepto"));
        setImporte(readRequiredAttr(node, "Importe"));
        // select searches every descendant and first() yields null when nothing matches; in that
        // case the setter is skipped, so an earlier value on a reused instance remains.
        Element subsidio = node.select("nomina12|SubsidioAlEmpleo").first();
        if (subsidio != null)
            setSubsidio(new SubsidioAlEmpleo().readFrom(subsidio));
        // Only the first CompensacionSaldosAFavor found is read, and any later ones are ignored.
        Element compensacion = node.select("nomina12|CompensacionSaldosAFavor").first();
        if (compensacion != null)
            setCompensacion(new CompensacionSaldosAFavor().readFrom(compensacion));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }
}
