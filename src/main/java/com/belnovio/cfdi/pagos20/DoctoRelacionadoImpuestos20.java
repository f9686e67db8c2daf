/*
 * Models the tax block of a related document: an ImpuestosDR element holding optional
 * RetencionesDR and TrasladosDR groups, each a list of child nodes. writeXml and parse mirror each
 * other. A null list means the group element is absent, while a non-null list, even an empty one,
 * comes from or produces a present group. Each child writes itself into its group element, and
 * readXml forwards to parse, so both entry points fill this same instance.
 */
package com.belnovio.cfdi.pagos20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DoctoRelacionadoImpuestos20 extends XmlNode {
    /**
     * Stays null unless set or filled by parse from a RetencionesDR group, and writeXml treats
     * null and empty differently.
     */
    List<DoctoRelacionadoRetencion20> retenciones;
    List<DoctoRelacionadoImpuestoTrasladoDR> traslados;

    public List<DoctoRelacionadoRetencion20> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(List<DoctoRelacionadoRetencion20> retenciones) {
        this.retenciones = retenciones;
    }

    public List<DoctoRelacionadoImpuestoTrasladoDR> getTraslados() {
        return traslados;
    }

    public void setTraslados(List<DoctoRelacionadoImpuestoTrasladoDR> traslados) {
        this.traslados = traslados;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para DoctoRelacionadoImpuestoPagos20");
        }
        Element node = parent.appendElement("pago20:ImpuestosDR");
        // This tests for null, not emptiness, so an empty list still emits an empty RetencionesDR
        // element and a parsed empty group round-trips.
        if (getRetenciones() != null) {
            Element retenciones = node.appendElement("pago20:RetencionesDR");
            getRetenciones().forEach(x -> x.writeXml(retenciones));
        }
        if (getTraslados() != null) {
            Element traslados = node.appendElement("pago20:TrasladosDR");
            getTraslados().forEach(x -> x.writeXml(traslados));
        }
    }

    public DoctoRelacionadoImpuestos20 parse(Element node) {
        // Retenciones
        Element retenciones = node.select("pago20|RetencionesDR").first();
        if (retenciones != null) {
            setRetenciones(new ArrayList<>());
            // select searches every descendant of the group, so RetencionDR elements at any depth
            // below it are collected in document order.
            for (Element retencion : retenciones.select("pago20|RetencionDR")) {
                getRetenciones().add(new DoctoRelacionadoRetencion20().parse(retencion));
            }
        }
        // Traslados
        Element traslados = node.select("pago20|TrasladosDR").first();
        if (traslados != null) {
            setTraslados(new ArrayList<>());
            for (Element traslado : traslados.select("pago20|TrasladoDR")) {
                getTraslados().add(new DoctoRelacionadoImpuestoTrasladoDR().readFrom(traslado));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
