/*
 * Issuer node of the invoice. It keeps its own rfc, nombre and regimenFiscal fields behind the
 * getters it overrides from TaxBaseDetail, and holds an optional fiscal address and an optional
 * ExpedidoEn address. writeXml appends cfdi:Emisor, then the fiscal address, the ExpedidoEn
 * address and a cfdi:RegimenFiscal child, in that order. parse reads the same children back, each
 * only if present, and hands them to DomicilioFiscalCFDI and DomicilioCFDI.
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.base.XmlReadable;

public class EmisorCFDI extends TaxBaseDetail {
    String rfc;
    String nombre;
    DomicilioFiscalCFDI domicilioFiscal;
    DomicilioCFDI expedidoEn;
    String regimenFiscal;

    /**
     * Overridden so the inherited accessors return this class's own fields.
     */
    @Override
    public String getRfc() {
        return this.rfc;
    }

    public void setRfc(final String rfc) {
        this.rfc = rfc;
    }

    @Override
    public String getNombre() {
        return this.nombre;
    }

    public void setNombre(final String s) {
        this.nombre = s;
    }

    public DomicilioFiscalCFDI getDomicilioFiscal() {
        return this.domicilioFiscal;
    }

    public void setDomicilioFiscal(final DomicilioFiscalCFDI domicilioFiscal) {
        this.domicilioFiscal = domicilioFiscal;
    }

    public DomicilioCFDI getExpedidoEn() {
        return this.expedidoEn;
    }

    public void setExpedidoEn(final DomicilioCFDI expedidoEn) {
        this.expedidoEn = expedidoEn;
    }

    @Override
    public String getRegimenFiscal() {
        return this.regimenFiscal;
    }

    public void setRegimenFiscal(final String regimenFiscal) {
        this.regimenFiscal = regimenFiscal;
    }

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para EmisorCFDI");
        }
        final Element emisor = element.appendElement("cfdi:Emisor");
        this.writeRequiredAttr(emisor, "rfc", this.getRfc());
        this.writeOptionalAttr(emisor, "nombre", this.getNombre());
        // Each child is written only when set. The order here sets the order of the children in
        // the output, whatever order parse reads them in.
        if (this.getDomicilioFiscal() != null) {
            this.getDomicilioFiscal().writeXml(emisor);
        }
        if (this.getExpedidoEn() != null) {
            this.getExpedidoEn().writeXml(emisor);
        }
        if (this.getRegimenFiscal() != null) {
            // The regimen goes on its own child element as the capitalised attribute Regimen, and
            // parse reads the same attribute name.
            final Element regimenFiscalElement = emisor.appendElement("cfdi:RegimenFiscal");
            this.writeRequiredAttr(regimenFiscalElement, "Regimen", this.getRegimenFiscal());
        }
    }

    public EmisorCFDI parse(final Element element) {
        // rfc is kept as read, which is an empty string when absent, while nombre is trimmed to
        // null.
        this.setRfc(element.attr("rfc"));
        this.setNombre(StringUtils.trimToNull(element.attr("nombre")));
        // Only the first matching RegimenFiscal descendant is used. Without one, the field keeps
        // its current value, which is null on a new instance.
        final Element regimenFiscalElement = element.select("cfdi|RegimenFiscal").first();
        if (regimenFiscalElement != null) {
            this.setRegimenFiscal(regimenFiscalElement.attr("Regimen"));
        }
        final Element domicilioFiscalElement = element.select("cfdi|DomicilioFiscal").first();
        if (domicilioFiscalElement != null) {
            this.setDomicilioFiscal(new DomicilioFiscalCFDI().parse(domicilioFiscalElement));
        }
        final Element expedidoEnElement = element.select("cfdi|ExpedidoEn").first();
        if (expedidoEnElement != null) {
            // The factory fixes the child tag to ExpedidoEn, so writing this object again produces
            // cfdi:ExpedidoEn.
            this.setExpedidoEn(DomicilioCFDI.expedidoEn().parse(expedidoEnElement));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        return this.parse(element);
    }
}
