/*
 * Single withheld-tax entry: writeXml appends cfdi:Retencion with impuesto and importe to the
 * given parent, normally the cfdi:Retenciones wrapper built by ImpuestosCFDI, and parse reads both
 * attributes back.
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

public class RetencionCFDI extends TaxNodeBase {

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para Retencion");
        }
        final Element retencion = element.appendElement("cfdi:Retencion");
        this.writeRequiredAttr(retencion, "impuesto", this.getImpuesto());
        this.writeRequiredAttr(retencion, "importe", this.getImporte());
    }

    public RetencionCFDI parse(final Element element) {
        // Both values are trimmed to empty, so a missing attribute gives "" and never null.
        this.setImpuesto(StringUtils.trimToEmpty(element.attr("impuesto")));
        this.setImporte(StringUtils.trimToEmpty(element.attr("importe")));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        return this.parse(element);
    }
}
