/*
 * Converts a cartaporte31:Mercancias element to and from this object. writeXml appends the element
 * under a given parent and sets its attributes. It then appends one child per goods item and, if
 * present, an Autotransporte child. fromElement reads the same attributes and direct children
 * back, and readXml simply delegates to it. Goods items and the transport node each build
 * themselves from their own child elements.
 */
package com.belnovio.aux.cartaporte31;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Mercancías: totals, goods and road transport. The goods list starts empty.
 */
public class Mercancias extends XmlNode {

    String pesoBrutoTotal; // required
    String unidadPeso; // required
    String pesoNetoTotal; // optional
    String numTotalMercancias; // required
    String cargoPorTasacion; // optional
    String logisticaInversaRecoleccionDevolucion; // optional
    /**
     * Starts empty so writeXml and fromElement can iterate or append without a null check.
     * Replacing it with null through setMercancias makes both fail with a NullPointerException.
     */
    List<Mercancia> mercancias = new ArrayList<>();
    /**
     * Null means there is no Autotransporte child, and writeXml then omits it.
     */
    Autotransporte autotransporte;

    public String getPesoBrutoTotal() { return pesoBrutoTotal; }
    public void setPesoBrutoTotal(String pesoBrutoTotal) { this.pesoBrutoTotal = pesoBrutoTotal; }
    public String getUnidadPeso() { return unidadPeso; }
    public void setUnidadPeso(String unidadPeso) { this.unidadPeso = unidadPeso; }
    public String getPesoNetoTotal() { return pesoNetoTotal; }
    public void setPesoNetoTotal(String pesoNetoTotal) { this.pesoNetoTotal = pesoNetoTotal; }
    public String getNumTotalMercancias() { return numTotalMercancias; }
    public void setNumTotalMercancias(String numTotalMercancias) { this.numTotalMercancias = numTotalMercancias; }
    public String getCargoPorTasacion() { return cargoPorTasacion; }
    public void setCargoPorTasacion(String cargoPorTasacion) { this.cargoPorTasacion = cargoPorTasacion; }
    public String getLogisticaInversaRecoleccionDevolucion() { return logisticaInversaRecoleccionDevolucion; }
    public void setLogisticaInversaRecoleccionDevolucion(String logisticaInversaRecoleccionDevolucion) { this.logisticaInversaRecoleccionDevolucion = logisticaInversaRecoleccionDevolucion; }
    public List<Mercancia> getMercancias() { return mercancias; }
    public void setMercancias(List<Mercancia> mercancias) { this.mercancias = mercancias; }
    public Autotransporte getAutotransporte() { return autotransporte; }
    public void setAutotransporte(Autotransporte autotransporte) { this.autotransporte = autotransporte; }

    @Override
    public void writeXml(Element parent) {
        // A null parent is rejected up front, before appendElement would dereference it.
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para MercanciasCartaPorte31");
        Element e = parent.appendElement("cartaporte31:Mercancias");
        // jsoup keeps attributes in insertion order, so the output order follows these calls.
        // Whether the required or the optional helper is called decides how each value is written.
        writeRequiredAttr(e, "PesoBrutoTotal", getPesoBrutoTotal());
        writeRequiredAttr(e, "UnidadPeso", getUnidadPeso());
        writeOptionalAttr(e, "PesoNetoTotal", getPesoNetoTotal());
        writeRequiredAttr(e, "NumTotalMercancias", getNumTotalMercancias());
        writeOptionalAttr(e, "CargoPorTasacion", getCargoPorTasacion());
        writeOptionalAttr(e, "LogisticaInversaRecoleccionDevolucion", getLogisticaInversaRecoleccionDevolucion());
        // Items are written in list order, after all attributes and before the transport node.
        getMercancias().forEach(item -> item.writeXml(e));
        if (getAutotransporte() != null) {
            getAutotransporte().writeXml(e);
        }
    }

    public Mercancias fromElement(Element element) {
        setPesoBrutoTotal(readRequiredAttr(element, "PesoBrutoTotal"));
        setUnidadPeso(readRequiredAttr(element, "UnidadPeso"));
        setPesoNetoTotal(readOptionalAttr(element, "PesoNetoTotal"));
        setNumTotalMercancias(readRequiredAttr(element, "NumTotalMercancias"));
        setCargoPorTasacion(readOptionalAttr(element, "CargoPorTasacion"));
        setLogisticaInversaRecoleccionDevolucion(readOptionalAttr(element, "LogisticaInversaRecoleccionDevolucion"));
        // The leading > limits the match to direct children, and ns|tag matches the prefixed tag
        // name. Parsed items are appended to whatever the list already holds, so calling
        // fromElement twice on one instance lists each item twice.
        for (Element child : element.select("> cartaporte31|Mercancia")) {
            getMercancias().add(new Mercancia().parse(child));
        }
        // Only the first direct Autotransporte child is read. When there is none, the field keeps
        // its current value.
        Element autotransporteElement = element.select("> cartaporte31|Autotransporte").first();
        if (autotransporteElement != null) {
            setAutotransporte(new Autotransporte().fromElement(autotransporteElement));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return fromElement(element);
    }
}
