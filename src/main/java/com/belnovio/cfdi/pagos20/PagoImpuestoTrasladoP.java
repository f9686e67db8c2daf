/*
 * Reads and writes one pago20:TrasladoP element. BaseP and TipoFactorP are kept in this class,
 * while ImpuestoP, TasaOCuotaP and ImporteP map onto the impuesto, tasaOCuota and importe
 * accessors inherited from TaxNode.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.cfdi.node.TaxNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class PagoImpuestoTrasladoP extends TaxNode {
    String _baseP;
    String _tipoFactorP;

    public String getBaseP() {
        return _baseP;
    }

    public void setBaseP(String baseP) {
        _baseP = baseP;
    }

    public String getTipoFactorP() {
        return _tipoFactorP;
    }

    public void setTipoFactorP(String tipoFactorP) {
        _tipoFactorP = tipoFactorP;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) throw new RuntimeException("Elemento parent es nulo para PagoImpuestoTrasladoPagos20");
        Element node = parent.appendElement("pago20:TrasladoP");
        writeRequiredAttr(node,"BaseP",getBaseP());
        // BaseP, ImpuestoP and TipoFactorP are required; TasaOCuotaP and ImporteP are optional,
        // and the call order sets the attribute order.
        writeRequiredAttr(node,"ImpuestoP", getImpuesto());
        writeRequiredAttr(node,"TipoFactorP", getTipoFactorP());
        writeOptionalAttr(node,"TasaOCuotaP", getTasaOCuota());
        writeOptionalAttr(node,"ImporteP", getImporte());
    }

    /**
     * Reads the five attributes back with the same names and the same required and optional split
     * as writeXml, then returns this.
     */
    public PagoImpuestoTrasladoP readFrom(Element element) {
        setBaseP(readRequiredAttr(element, "BaseP"));
        setImpuesto(readRequiredAttr(element,"ImpuestoP"));
        setTipoFactorP(readRequiredAttr(element,"TipoFactorP"));
        setTasaOCuota(readOptionalAttr(element,"TasaOCuotaP"));
        setImporte(readOptionalAttr(element, "ImporteP"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return readFrom(element);
    }
}
