/*
 * Builds and reads the Mercancias element of the carta porte 3.0 complement: six attributes on the
 * element, then one child per goods item, then an optional Autotransporte child. writeXml creates
 * the element under the given parent, writes the attributes, then hands that element to each
 * Mercancia and to the Autotransporte so they nest inside it. parse walks the same pieces in the
 * same order, creating a new Mercancia or Autotransporte for each child it finds and appending to
 * the list this object already holds. The totals are kept as text, and this class never compares
 * them with the goods.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * Mercancias of the cartaporte30 complement: the totals, the goods and the road transport. The
 * goods list starts empty so that parse can append directly.
 */
public class MercanciasCartaPorte30 extends XmlNode {

    String pesoBrutoTotal; // required
    String unidadPeso; // required string
    String pesoNetoTotal; // optional
    String numTotalMercancias; // required
    String cargoPorTasacion; // optional
    String logisticaInversaRecoleccionDevolucion; // optional string
    /**
     * parse only appends, so parsing twice into one instance keeps the first goods and adds the
     * second set after them. A null list set through setMercancias makes writeXml fail at the
     * forEach.
     */
    List<Mercancia> mercancias = new ArrayList<>();
    Autotransporte autotransporte; // optional element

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
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para MercanciasCartaPorte30");
        Element mercancias = parent.appendElement("cartaporte30:Mercancias");
        writeRequiredAttr(mercancias, "PesoBrutoTotal", getPesoBrutoTotal());
        writeRequiredAttr(mercancias, "UnidadPeso", getUnidadPeso());
        writeOptionalAttr(mercancias, "PesoNetoTotal", getPesoNetoTotal());
        writeRequiredAttr(mercancias, "NumTotalMercancias", getNumTotalMercancias());
        writeOptionalAttr(mercancias, "CargoPorTasacion", getCargoPorTasacion());
        writeOptionalAttr(mercancias, "LogisticaInversaRecoleccionDevolucion", getLogisticaInversaRecoleccionDevolucion());
        // Goods go out in list order and before Autotransporte. An empty list writes no Mercancia
        // child at all.
        getMercancias().forEach(item -> item.writeXml(mercancias));
        if (getAutotransporte() != null) {
            getAutotransporte().writeXml(mercancias);
        }
    }

    public MercanciasCartaPorte30 parse(Element mercancias) {
        setPesoBrutoTotal(readRequiredAttr(mercancias, "PesoBrutoTotal"));
        setUnidadPeso(readRequiredAttr(mercancias, "UnidadPeso"));
        setPesoNetoTotal(readOptionalAttr(mercancias, "PesoNetoTotal"));
        setNumTotalMercancias(readRequiredAttr(mercancias, "NumTotalMercancias"));
        setCargoPorTasacion(readOptionalAttr(mercancias, "CargoPorTasacion"));
        setLogisticaInversaRecoleccionDevolucion(readOptionalAttr(mercancias, "LogisticaInversaRecoleccionDevolucion"));
        // Only direct children: a Mercancia has no nested Mercancia, but Autotransporte is read
        // apart.
        for (Element mercancia : mercancias.select("> cartaporte30|Mercancia")) {
            getMercancias().add(new Mercancia().parse(mercancia));
        }
        // Only a direct child counts, and only the first one is taken. With none, first() gives
        // null and the field keeps its earlier value: null on a fresh object, but possibly an old
        // Autotransporte on a reused one.
        Element autotransporte = mercancias.select("> cartaporte30|Autotransporte").first();
        if (autotransporte != null) {
            setAutotransporte(new Autotransporte().parse(autotransporte));
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return this.parse(element);
    }
}
