/*
 * Models the payment-level tax block: an ImpuestosP element with optional RetencionesP and
 * TrasladosP groups, each built from a list of child nodes. A null list means its group is absent.
 * A non-null list, even an empty one, writes a group element, and parse creates a list whenever it
 * finds the group. Children serialize themselves into the group element, and readXml forwards to
 * parse so either entry point fills this instance.
 */
package com.belnovio.cfdi.pagos20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ImpuestosPagos20 extends XmlNode {
    List<PagoRetencion20> retenciones;
    List<PagoImpuestoTrasladoP> traslados;

    public List<PagoRetencion20> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(List<PagoRetencion20> retenciones) {
        this.retenciones = retenciones;
    }

    public List<PagoImpuestoTrasladoP> getTraslados() {
        return traslados;
    }

    public void setTraslados(List<PagoImpuestoTrasladoP> traslados) {
        this.traslados = traslados;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent==null) {
            throw new RuntimeException("Elemento parent es nulo para PagoImpuestosPagos20");
        }
        Element node = parent.appendElement("pago20:ImpuestosP");
        // This is a null check only, so an empty list still produces an empty RetencionesP
        // element.
        if (getRetenciones() != null) {
            Element retenciones = node.appendElement("pago20:RetencionesP");
            getRetenciones().forEach(x-> x.writeXml(retenciones));
        }
        if (getTraslados() != null) {
            Element traslados = node.appendElement("pago20:TrasladosP");
            getTraslados().forEach(x-> x.writeXml(traslados));
        }
    }

    public ImpuestosPagos20 parse(Element node) {
        // Retenciones
        Element retenciones = node.select("pago20|RetencionesP").first();
        if (retenciones != null) {
            setRetenciones(new ArrayList<>());
            // select matches RetencionP at any depth under the group, in document order, and each
            // match becomes one new PagoRetencion20 appended to the list.
            for (Element retencion : retenciones.select("pago20|RetencionP")) {
                getRetenciones().add(new PagoRetencion20().parse(retencion));
            }
        }
        // Traslados
        Element traslados = node.select("pago20|TrasladosP").first();
        if (traslados != null) {
            setTraslados(new ArrayList<>());
            for (Element traslado : traslados.select("pago20|TrasladoP")) {
                getTraslados().add(new PagoImpuestoTrasladoP().readFrom(traslado));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parse(node);
    }
}
