/*
 * Converts the nomina12:Percepciones element. It has five total attributes, a list of Percepcion
 * children, and optional JubilacionPensionRetiro and SeparacionIndemnizacion children. writeXml
 * writes the totals, then every Percepcion, then the pension element, then the separation element,
 * each appended by its own object. readFrom reverses this: it reads the totals, builds one
 * Percepcion per match in document order, and takes the first match for each optional child. It
 * returns this instance.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Percepciones extends XmlNode {

    String totalSueldos;
    String totalSeparacionIndemnizacion;
    String totalJubilacionPensionRetiro;
    String totalGravado;
    String totalExento;
    /**
     * This stays null after reading a node with no Percepcion children; both null and an empty
     * list make writeXml write no Percepcion elements.
     */
    List<Percepcion> percepciones;
    JubilacionPensionRetiro jubilacion;
    Separacion separacion;

    public String getTotalSueldos() {
        return totalSueldos;
    }

    public void setTotalSueldos(String totalSueldos) {
        this.totalSueldos = totalSueldos;
    }

    public String getTotalSeparacionIndemnizacion() {
        return totalSeparacionIndemnizacion;
    }

    public void setTotalSeparacionIndemnizacion(String totalSeparacionIndemnizacion) {
        this.totalSeparacionIndemnizacion = totalSeparacionIndemnizacion;
    }

    public String getTotalJubilacionPensionRetiro() {
        return totalJubilacionPensionRetiro;
    }

    public void setTotalJubilacionPensionRetiro(String totalJubilacionPensionRetiro) {
        this.totalJubilacionPensionRetiro = totalJubilacionPensionRetiro;
    }

    public String getTotalGravado() {
        return totalGravado;
    }

    public void setTotalGravado(String totalGravado) {
        this.totalGravado = totalGravado;
    }

    public String getTotalExento() {
        return totalExento;
    }

    public void setTotalExento(String totalExento) {
        this.totalExento = totalExento;
    }

    public List<Percepcion> getPercepciones() {
        return percepciones;
    }

    public void setPercepciones(List<Percepcion> percepciones) {
        this.percepciones = percepciones;
    }

    public JubilacionPensionRetiro getJubilacion() {
        return jubilacion;
    }

    public void setJubilacion(JubilacionPensionRetiro jubilacion) {
        this.jubilacion = jubilacion;
    }

    public Separacion getSeparacion() {
        return separacion;
    }

    public void setSeparacion(Separacion separacion) {
        this.separacion = separacion;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Percepciones12CFDI");
        final Element node = parent.appendElement("nomina12:Percepciones");
        writeOptionalAttr(node, "TotalSueldos", getTotalSueldos());
        writeOptionalAttr(node, "TotalSeparacionIndemnizacion", getTotalSeparacionIndemnizacion());
        writeOptionalAttr(node, "TotalJubilacionPensionRetiro", getTotalJubilacionPensionRetiro());
        // TotalGravado and TotalExento are sent to the required helper, while the three totals
        // above are sent to the optional one; readFrom uses the same split.
        writeRequiredAttr(node, "TotalGravado", getTotalGravado());
        writeRequiredAttr(node, "TotalExento", getTotalExento());
        // The order of these blocks fixes the output order: all Percepcion elements, then
        // JubilacionPensionRetiro, then SeparacionIndemnizacion.
        if (getPercepciones() != null) {
            for (Percepcion percepcion : getPercepciones())
                percepcion.writeXml(node);
        }
        if (getJubilacion() != null)
            getJubilacion().writeXml(node);
        if (getSeparacion() != null)
            getSeparacion().writeXml(node);
    }

    public Percepciones readFrom(final Element node) {
        setTotalSueldos(readOptionalAttr(node, "TotalSueldos"));
        setTotalSeparacionIndemnizacion(readOptionalAttr(node, "TotalSeparacionIndemnizacion"));
        setTotalJubilacionPensionRetiro(readOptionalAttr(node, "TotalJubilacionPensionRetiro"));
        setTotalGravado(readRequiredAttr(node, "TotalGravado"));
        setTotalExento(readRequiredAttr(node, "TotalExento"));
        // The selector matches the exact tag nomina12:Percepcion, so the enclosing
        // nomina12:Percepciones node itself is not included, even though select also tests the
        // starting element.
        Elements conceptos = node.select("nomina12|Percepcion");
        if (conceptos.size() > 0) {
            setPercepciones(new ArrayList<>());
            for (int i = 0; i < conceptos.size(); ++i) {
                final Element concepto = conceptos.get(i);
                getPercepciones().add(new Percepcion().readFrom(concepto));
            }
        }
        // Only the first JubilacionPensionRetiro is read; any later ones are ignored and the field
        // keeps its earlier value if there is none.
        Element jubilacion = node.select("nomina12|JubilacionPensionRetiro").first();
        if (jubilacion != null)
            setJubilacion(new com.belnovio.aux.cfdi.nomina12.complementos.JubilacionPensionRetiro().readFrom(jubilacion));
        // The tag here is SeparacionIndemnizacion, not the class name, and it must match the name
        // Separacion.writeXml appends, or a written separation would not be read back.
        Element separacion = node.select("nomina12|SeparacionIndemnizacion").first();
        if (separacion != null)
            setSeparacion(new Separacion().readFrom(separacion));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
