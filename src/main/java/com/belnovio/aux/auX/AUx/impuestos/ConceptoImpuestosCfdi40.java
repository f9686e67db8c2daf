/*
 * Represents the cfdi:Impuestos block of a single concept, holding lists of transferred and
 * withheld taxes. writeXml appends cfdi:Impuestos, then a cfdi:Traslados wrapper and a
 * cfdi:Retenciones wrapper, each filled by its list items. parse finds the first of each wrapper
 * and builds one object per child, returning this instance.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Objeto para información de traslados y retenciones por concepto/partida
 */
public class ConceptoImpuestosCfdi40 extends XmlNode {

    /**
     * A null list leaves its wrapper out; a non-null empty list still writes an empty
     * cfdi:Traslados or cfdi:Retenciones.
     */
    List<ConceptoImpuestoTrasladoCFDI40> traslados;
    List<ConceptoImpuestoRetencion> retenciones;

    public List<ConceptoImpuestoTrasladoCFDI40> getTraslados() {
        return traslados;
    }

    public void setTraslados(List<ConceptoImpuestoTrasladoCFDI40> traslados) {
        this.traslados = traslados;
    }

    public List<ConceptoImpuestoRetencion> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(List<ConceptoImpuestoRetencion> retenciones) {
        this.retenciones = retenciones;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para ConceptoImpuestosCFDI40");

        var eImpuestos = parent.appendElement("cfdi:Impuestos");

        // Traslados are appended before Retenciones, giving a fixed child order whatever order the
        // setters were called in.
        if (getTraslados() != null) {
            var eTraslados = eImpuestos.appendElement("cfdi:Traslados");

            for (var traslado : getTraslados()) {
                traslado.writeXml(eTraslados);
            }

        }

        if (getRetenciones() != null) {
            var eRetenciones = eImpuestos.appendElement("cfdi:Retenciones");

            for (var retencion : getRetenciones()) {
                retencion.writeXml(eRetenciones);
            }
        }

    }

    public ConceptoImpuestosCfdi40 parse(Element parent) {
        // Only the first cfdi:Traslados below parent is read. Example: two cfdi:Traslado children
        // under it give a two-item list, and a wrapper with none gives an empty list that writeXml
        // writes back as an empty wrapper.
        var eTraslados = parent.select("cfdi|Traslados").first();

        if (eTraslados != null) {
            setTraslados(new ArrayList<>());

            for (var eTraslado : eTraslados.select("cfdi|Traslado")) {
                getTraslados().add(new ConceptoImpuestoTrasladoCFDI40().parse(eTraslado));
            }
        }

        var eRetenciones = parent.select("cfdi|Retenciones").first();

        if (eRetenciones != null) {
            setRetenciones(new ArrayList<>());

            for (var eRetencion : eRetenciones.select("cfdi|Retencion")) {
                // Retention items are built through fromElement, unlike traslados, which use
                // parse.
                getRetenciones().add(new ConceptoImpuestoRetencion().fromElement(eRetencion));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
