/*
 * Reads and writes a concept-level cfdi:Retencion, adding Base and TipoFactor to the tax fields
 * inherited from TaxNodeBase; writeXml and fromElement handle the same five attributes in the same
 * order.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

/**
 * Detalle {@code <cfdi:Retencion>} de los impuestos de un concepto CFDI 4.0.
 *
 * <p>Atributos:
 * <ul>
 *   <li>{@code Base} (requerido).</li>
 *   <li>{@code Impuesto} (requerido) — heredado de {@link TaxNodeBase}.</li>
 *   <li>{@code TipoFactor} (requerido).</li>
 *   <li>{@code TasaOCuota} (requerido) — heredado.</li>
 *   <li>{@code Importe} (requerido) — heredado.</li>
 * </ul>
 */
public class ConceptoImpuestoRetencion extends TaxNodeBase {
  /**
   * Kept as text; Base is neither computed nor checked against Importe here.
   */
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
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para ConceptoImpuestoRetencionCFDI40");
    }
    // Shares the element name with Retencion, which writes only Impuesto and Importe; which class
    // applies depends on where in the tree the element sits.
    Element node = parent.appendElement("cfdi:Retencion");
    writeRequiredAttr(node, "Base", getBase());
    writeRequiredAttr(node, "Impuesto", getImpuesto());
    writeRequiredAttr(node, "TipoFactor", getTipoFactor());
    writeRequiredAttr(node, "TasaOCuota", getTasaOCuota());
    writeRequiredAttr(node, "Importe", getImporte());
  }

  public ConceptoImpuestoRetencion fromElement(Element elem) {
    // Every attribute goes through readRequiredAttr, so this class offers no optional path for any
    // of them.
    setBase(readRequiredAttr(elem, "Base"));
    setImpuesto(readRequiredAttr(elem, "Impuesto"));
    setTipoFactor(readRequiredAttr(elem, "TipoFactor"));
    setTasaOCuota(readRequiredAttr(elem, "TasaOCuota"));
    setImporte(readRequiredAttr(elem, "Importe"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }
}
