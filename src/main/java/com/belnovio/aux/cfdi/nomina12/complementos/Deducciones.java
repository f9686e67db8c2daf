/*
 * Converts the nomina12:Deducciones element together with its Deduccion children. writeXml writes
 * the two totals through the optional-attribute helper and then asks each Deduccion in the list to
 * append itself under the new element. readFrom reads the totals and builds one Deduccion for each
 * matching descendant, so the list order follows document order.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Deducciones extends XmlNode {

    String totalOtrasDeducciones;
    String totalImpuestosRetenidos;
    List<Deduccion> deducciones;

    public String getTotalOtrasDeducciones() {
        return totalOtrasDeducciones;
    }

    public void setTotalOtrasDeducciones(String totalOtrasDeducciones) {
        this.totalOtrasDeducciones = totalOtrasDeducciones;
    }

    public String getTotalImpuestosRetenidos() {
        return totalImpuestosRetenidos;
    }

    public void setTotalImpuestosRetenidos(String totalImpuestosRetenidos) {
        this.totalImpuestosRetenidos = totalImpuestosRetenidos;
    }

    public List<Deduccion> getDeducciones() {
        return deducciones;
    }

    public void setDeducciones(List<Deduccion> deducciones) {
        this.deducciones = deducciones;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Deducciones12CFDI");
        final Element node = parent.appendElement("nomina12:Deducciones");
        writeOptionalAttr(node, "TotalOtrasDeducciones", getTotalOtrasDeducciones());
        writeOptionalAttr(node, "TotalImpuestosRetenidos", getTotalImpuestosRetenidos());
        // A null list writes no children, and an empty list also writes none; otherwise the
        // Deduccion elements follow the totals in list order.
        if (getDeducciones() != null) {
            for (Deduccion deduccion : getDeducciones())
                deduccion.writeXml(node);
        }
    }

    public Deducciones readFrom(final Element node) {
        setTotalOtrasDeducciones(readOptionalAttr(node, "TotalOtrasDeducciones"));
        setTotalImpuestosRetenidos(readOptionalAttr(node, "TotalImpuestosRetenidos"));
        // jsoup's "prefix|tag" selector matches the namespaced tag name on this node and on all of
        // its descendants, not only on direct children.
        Elements conceptos = node.select("nomina12|Deduccion");
        // With no matches the field is left as it was, which is null on a fresh instance, so
        // writeXml later writes no children instead of iterating an empty list.
        if (conceptos.size() > 0) {
            setDeducciones(new ArrayList<>());
            for (int i = 0; i < conceptos.size(); ++i) {
                final Element concepto = conceptos.get(i);
                getDeducciones().add(new Deduccion().readFrom(concepto));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
