/*
 * Represents one service detail: six text attributes plus up to three optional child objects for
 * transferred taxes, a government contribution and a commission. writeXml appends a
 * DetallesDelServicio element and writes its attributes. It then hands that element to each
 * non-null child's own writeXml, so the children nest beneath it. parseElement runs the reverse
 * path: it reads the attributes, then looks up each child by its prefixed tag and parses it into a
 * fresh object. A child that is absent on read stays null, which is exactly the case writeXml
 * skips.
 */
package com.belnovio.aux.retencionpago.plataformastecnologicas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class DetallesDelServicio extends XmlNode {

    String formaPagoServ;

    String tipoDeServ;

    String subTipServ;

    String rfcTerceroAutorizado;

    String fechaServ;

    String precioServSinIva;

    /**
     * Each of the three child references may be null; null means the child element is not written,
     * or was not found on read.
     */
    ImpuestosTrasladadosDelServicio impuestosTrasladados;

    ContribucionGubernamental contribucionGubernamental;

    ComisionDelServicio comisionDelServicio;

    public String getFormaPagoServ() {
        return formaPagoServ;
    }

    public void setFormaPagoServ(String formaPagoServ) {
        this.formaPagoServ = formaPagoServ;
    }

    public String getTipoDeServ() {
        return tipoDeServ;
    }

    public void setTipoDeServ(String tipoDeServ) {
        this.tipoDeServ = tipoDeServ;
    }

    public String getSubTipServ() {
        return subTipServ;
    }

    public void setSubTipServ(String subTipServ) {
        this.subTipServ = subTipServ;
    }

    public String getRfcTerceroAutorizado() {
        return rfcTerceroAutorizado;
    }

    public void setRfcTerceroAutorizado(String rfcTerceroAutorizado) {
        this.rfcTerceroAutorizado = rfcTerceroAutorizado;
    }

    public String getFechaServ() {
        return fechaServ;
    }

    public void setFechaServ(String fechaServ) {
        this.fechaServ = fechaServ;
    }

    public String getPrecioServSinIva() {
        return precioServSinIva;
    }

    public void setPrecioServSinIva(String precioServSinIva) {
        this.precioServSinIva = precioServSinIva;
    }

    public ImpuestosTrasladadosDelServicio getImpuestosTrasladados() {
        return impuestosTrasladados;
    }

    public void setImpuestosTrasladados(ImpuestosTrasladadosDelServicio impuestosTrasladados) {
        this.impuestosTrasladados = impuestosTrasladados;
    }

    public ContribucionGubernamental getContribucionGubernamental() {
        return contribucionGubernamental;
    }

    public void setContribucionGubernamental(ContribucionGubernamental contribucionGubernamental) {
        this.contribucionGubernamental = contribucionGubernamental;
    }

    public ComisionDelServicio getComisionDelServicio() {
        return comisionDelServicio;
    }

    public void setComisionDelServicio(ComisionDelServicio comisionDelServicio) {
        this.comisionDelServicio = comisionDelServicio;
    }

    /**
     * Attribute order is fixed. Children follow in the order taxes, contribution, commission, and
     * each is appended to this new element rather than to parent.
     */
    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Detalles10");

        Element e = parent.appendElement("plataformasTecnologicas:"+"DetallesDelServicio");
        writeRequiredAttr(e, "FormaPagoServ", getFormaPagoServ());
        writeRequiredAttr(e, "TipoDeServ", getTipoDeServ());
        writeOptionalAttr(e, "SubTipServ", getSubTipServ());
        writeOptionalAttr(e, "RFCTerceroAutorizado", getRfcTerceroAutorizado());
        writeRequiredAttr(e, "FechaServ", getFechaServ());
        writeRequiredAttr(e, "PrecioServSinIVA", getPrecioServSinIva());
        if (getImpuestosTrasladados() != null)
            getImpuestosTrasladados().writeXml(e);
        if (getContribucionGubernamental() != null)
            getContribucionGubernamental().writeXml(e);
        if (getComisionDelServicio() != null)
            getComisionDelServicio().writeXml(e);
    }

    /**
     * Returns this, which lets callers write new DetallesDelServicio().parseElement(el), as
     * ServiciosPlataformasTecnologicas does.
     */
    public DetallesDelServicio parseElement(Element node) {
        setFormaPagoServ(node.attr("FormaPagoServ"));
        setTipoDeServ(node.attr("TipoDeServ"));
        // Only the two optional attributes go through trimToNull, so a blank SubTipServ or
        // RFCTerceroAutorizado becomes null. The required ones keep jsoup's empty string for a
        // missing attribute.
        setSubTipServ(StringUtils.trimToNull(node.attr("SubTipServ")));
        setRfcTerceroAutorizado(StringUtils.trimToNull(node.attr("RFCTerceroAutorizado")));
        setFechaServ(node.attr("FechaServ"));
        setPrecioServSinIva(node.attr("PrecioServSinIVA"));
        // The ns|tag selector matches elements named
        // plataformasTecnologicas:ImpuestosTrasladadosdelServicio, with the lowercase "del" that
        // the child writes. select searches all descendants, and first() keeps only the earliest
        // match in document order.
        Element impuestosEl = node.select("plataformasTecnologicas|ImpuestosTrasladadosdelServicio").first();
        // When no match exists the setter is skipped, so on a fresh instance the field stays null.
        if (impuestosEl != null)
            setImpuestosTrasladados(new ImpuestosTrasladadosDelServicio().parseElement(impuestosEl));
        Element contribucionEl = node.select("plataformasTecnologicas|ContribucionGubernamental").first();
        if (contribucionEl != null)
            setContribucionGubernamental(new ContribucionGubernamental().parseElement(contribucionEl));
        Element comisionEl = node.select("plataformasTecnologicas|ComisionDelServicio").first();
        if (comisionEl != null)
            setComisionDelServicio(new ComisionDelServicio().parseElement(comisionEl));

        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parseElement(node);
    }
}
