/*
 * Holds one withholding line of a related document's taxes and maps it to and from a RetencionDR
 * element. Base and factor type are stored here, while tax, rate-or-quota and amount use the
 * inherited tax-node accessors. All five travel as required attributes whose names end in DR.
 */
package com.belnovio.cfdi.pagos20;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

import org.jsoup.nodes.Element;

public class DoctoRelacionadoRetencion20 extends TaxNodeBase {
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
            throw new RuntimeException("Elemento parent es nulo para DoctoRelacionadoImpuestoRetencionPagos20");
        }
        Element node = parent.appendElement("pago20:RetencionDR");
        // The five attribute names written here must match the ones parse reads below, or a
        // written element would not read back into the same values.
        writeRequiredAttr(node, "BaseDR", this.getBase());
        writeRequiredAttr(node, "ImpuestoDR", this.getImpuesto());
        writeRequiredAttr(node, "TipoFactorDR", this.getTipoFactor());
        writeRequiredAttr(node, "TasaOCuotaDR", this.getTasaOCuota());
        writeRequiredAttr(node, "ImporteDR", this.getImporte());
    }

    public DoctoRelacionadoRetencion20 parse(Element node) {
        // Returns this after filling it, so a caller can build and fill a line in one expression,
        // as the tax container does with new DoctoRelacionadoRetencion20().parse(e).
        setBase(readRequiredAttr(node, "BaseDR"));
        setImpuesto(readRequiredAttr(node, "ImpuestoDR"));
        setTipoFactor(readRequiredAttr(node, "TipoFactorDR"));
        setTasaOCuota(readRequiredAttr(node, "TasaOCuotaDR"));
        setImporte(readRequiredAttr(node, "ImporteDR"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
