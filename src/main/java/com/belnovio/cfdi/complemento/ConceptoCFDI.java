/*
 * Represents one invoice line: writeXml builds a cfdi:Concepto element with its amounts and
 * description, an optional cfdi:CuentaPredial child and an optional complement, and parse reads
 * the same shape back. Values live in fields inherited from TaxBase, so the quantity travels
 * through getRate/setRate and the CuentaPredial number through getFactor/setFactor. Both
 * directions hand the complement to ComplementoConceptoCFDI.
 */
package com.belnovio.cfdi.complemento;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

import com.belnovio.aux.auX.AUx.taxbase.TaxBase;
import com.belnovio.aux.base.XmlReadable;

public class ConceptoCFDI extends TaxBase {
    ComplementoConceptoCFDI complemento;

    public ComplementoConceptoCFDI getComplemento() {
        return this.complemento;
    }

    public void setComplemento(final ComplementoConceptoCFDI complemento) {
        this.complemento = complemento;
    }

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para ConceptoCFDI");
        }
        final Element concepto = element.appendElement("cfdi:Concepto");
        // The XML attribute cantidad is filled from the rate field, and parse stores it back
        // there.
        this.writeRequiredAttr(concepto, "cantidad", this.getRate());
        this.writeRequiredAttr(concepto, "unidad", this.getUnidad());
        this.writeOptionalAttr(concepto, "noIdentificacion", this.getNoIdentificacion());
        this.writeRequiredAttr(concepto, "descripcion", this.getDescripcion());
        this.writeRequiredAttr(concepto, "valorUnitario", this.getValorUnitario());
        this.writeRequiredAttr(concepto, "importe", this.getImporte());
        // CuentaPredial is written only when the factor field is set, and parse sets that field
        // only when the child exists, so a line without one round-trips with a null factor.
        if (this.getFactor() != null) {
            final Element cuentaPredial = concepto.appendElement("cfdi:CuentaPredial");
            this.writeRequiredAttr(cuentaPredial, "numero", this.getFactor());
        }
        if (this.getComplemento() != null) {
            this.getComplemento().writeXml(concepto);
        }
    }

    public ConceptoCFDI parse(final Element element) {
        // Amount attributes are trimmed to "" rather than null and noIdentificacion to null, while
        // unidad and descripcion are kept exactly as read, surrounding spaces included.
        this.setRate(StringUtils.trimToEmpty(element.attr("cantidad")));
        this.setUnidad(element.attr("unidad"));
        this.setNoIdentificacion(StringUtils.trimToNull(element.attr("noIdentificacion")));
        this.setDescripcion(element.attr("descripcion"));
        this.setValorUnitario(StringUtils.trimToEmpty(element.attr("valorUnitario")));
        this.setImporte(StringUtils.trimToEmpty(element.attr("importe")));
        final Element cuentaPredial = element.select("cfdi|CuentaPredial").first();
        if (cuentaPredial != null) {
            this.setFactor(cuentaPredial.attr("numero"));
        }
        final Element complementoConcepto = element.select("cfdi|ComplementoConcepto").first();
        if (complementoConcepto != null) {
            this.setComplemento(new ComplementoConceptoCFDI().parse(complementoConcepto));
            // A ComplementoConcepto element holding neither supported complement is dropped here.
            // This matches the complement's writeXml, which would emit nothing for it anyway.
            if ((this.getComplemento().getSchoolComplement() == null)
                    && (this.getComplemento().getThirdPartyComplement() == null)) {
                this.setComplemento(null);
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        return this.parse(element);
    }
}
