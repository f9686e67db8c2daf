/*
 * Carries one payment-level withholding and maps only the inherited tax code and amount to and
 * from the ImpuestoP and ImporteP attributes of a RetencionP element. readXml forwards to parse,
 * which fills and returns this same instance.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

import org.jsoup.nodes.Element;

public class PagoRetencion20 extends TaxNodeBase {
    String base;
    String tipoFactor;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getTipoFactor() {
        return tipoFactor;
    }

    public void setTipoFactor(String tipoFactor) {
        this.tipoFactor = tipoFactor;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para PagoImpuestoRetencionPagos20");
        }
        Element node = parent.appendElement("pago20:RetencionP");
        writeRequiredAttr(node, "ImpuestoP", this.getImpuesto());
        writeRequiredAttr(node, "ImporteP", this.getImporte());
    }

    /**
     * Returns this so the container can write new PagoRetencion20().parse(e) and add the result in
     * one step.
     */
    public PagoRetencion20 parse(Element node) {
        setImpuesto(readRequiredAttr(node, "ImpuestoP"));
        setImporte(readRequiredAttr(node, "ImporteP"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
