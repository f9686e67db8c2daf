/*
 * Tax summary node: writeXml appends cfdi:Impuestos with optional retained and transferred totals,
 * then a cfdi:Retenciones wrapper holding each RetencionCFDI and a cfdi:Traslados wrapper holding
 * each TrasladoCFDI. parse reads the totals and rebuilds both lists from the wrappers, handing
 * each entry to its own class's parse. A null list means no wrapper at all, while an empty list
 * still produces an empty wrapper, and parse keeps that distinction.
 */
package com.belnovio.cfdi.complemento;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImpuestosCFDI extends XmlNode {
    /**
     * Totals are kept as the trimmed attribute strings; nothing here sums the entries or checks
     * the totals against the lists.
     */
    String totalImpuestosRetenidos;
    String totalImpuestosTrasladados;
    List<RetencionCFDI> retenciones;
    List<TrasladoCFDI> traslados;

    public String getTotalImpuestosRetenidos() {
        return totalImpuestosRetenidos;
    }

    public void setTotalImpuestosRetenidos(final String totalImpuestosRetenidos) {
        this.totalImpuestosRetenidos = totalImpuestosRetenidos;
    }

    public String getTotalImpuestosTrasladados() {
        return totalImpuestosTrasladados;
    }

    public void setTotalImpuestosTrasladados(final String totalImpuestosTrasladados) {
        this.totalImpuestosTrasladados = totalImpuestosTrasladados;
    }

    public List<RetencionCFDI> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(final List<RetencionCFDI> retenciones) {
        this.retenciones = retenciones;
    }

    public List<TrasladoCFDI> getTraslados() {
        return traslados;
    }

    public void setTraslados(final List<TrasladoCFDI> traslados) {
        this.traslados = traslados;
    }

    @Override
    public void writeXml(final Element element) {
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para ImpuestosCFDI");
        }
        final Element impuestos = element.appendElement("cfdi:Impuestos");
        this.writeOptionalAttr(impuestos, "totalImpuestosRetenidos", this.getTotalImpuestosRetenidos());
        this.writeOptionalAttr(impuestos, "totalImpuestosTrasladados", this.getTotalImpuestosTrasladados());
        // The wrapper is appended whenever the list is non-null, so an empty list yields an empty
        // cfdi:Retenciones element.
        if (this.getRetenciones() != null) {
            final Element retencionesElement = impuestos.appendElement("cfdi:Retenciones");
            for (final RetencionCFDI retencion : this.getRetenciones()) {
                retencion.writeXml(retencionesElement);
            }
        }
        if (this.getTraslados() != null) {
            final Element trasladosElement = impuestos.appendElement("cfdi:Traslados");
            for (final TrasladoCFDI traslado : this.getTraslados()) {
                traslado.writeXml(trasladosElement);
            }
        }
    }

    public ImpuestosCFDI parse(final Element element) {
        // A missing or blank total is stored as null.
        this.setTotalImpuestosRetenidos(StringUtils.trimToNull(element.attr("totalImpuestosRetenidos")));
        this.setTotalImpuestosTrasladados(StringUtils.trimToNull(element.attr("totalImpuestosTrasladados")));
        // parse retenciones
        final Element retencionesElement = element.select("cfdi|Retenciones").first();
        if (retencionesElement != null) {
            // select matches every cfdi:Retencion descendant of the wrapper, not only direct
            // children. The list is replaced with a fresh one before filling, so a repeated parse
            // does not append to earlier entries.
            final Elements elements = retencionesElement.select("cfdi|Retencion");
            this.setRetenciones(new ArrayList<>());
            for (int i = 0; i < elements.size(); i++) {
                final Element retencion = elements.get(i);
                this.getRetenciones().add(new RetencionCFDI().parse(retencion));
            }
        }
        // parse traslados
        final Element trasladosElement = element.select("cfdi|Traslados").first();
        // When the wrapper is absent the setter is not called, so a reused instance keeps whatever
        // traslados list it already had; on a new instance the list stays null. The same holds for
        // retenciones above.
        if (trasladosElement != null) {
            final Elements elements = trasladosElement.select("cfdi|Traslado");
            this.setTraslados(new ArrayList<>());
            // Entries keep document order; for example, three Traslado children give a
            // three-element list in the same order.
            for (int i = 0; i < elements.size(); i++) {
                final Element traslado = elements.get(i);
                this.getTraslados().add(new TrasladoCFDI().parse(traslado));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(final Element element) {
        return this.parse(element);
    }
}
