/*
 * Converts one nomina12:Percepcion element, which has five required attributes, an optional
 * AccionesOTitulos child and any number of HorasExtra children. writeXml writes the attributes and
 * then has each nested object append itself under the new element. readFrom reads the attributes,
 * builds AccionesOTitulos from the first match, and builds one HorasExtra for each matching
 * descendant in document order. Percepciones creates one Percepcion for each nomina12:Percepcion
 * it finds.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Percepcion extends XmlNode {

    String tipoPercepcion;
    String clave;
    String concepto;
    String importeGravado;
    String importeExento;
    AccionesOTitulos acciones;
    /**
     * After reading, this is null, not empty, when the node has no HorasExtra; writeXml handles
     * null by writing no HorasExtra.
     */
    List<HorasExtra> horasExtra;

    public String getTipoPercepcion() {
        return tipoPercepcion;
    }

    public void setTipoPercepcion(String tipoPercepcion) {
        this.tipoPercepcion = tipoPercepcion;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getImporteGravado() {
        return importeGravado;
    }

    public void setImporteGravado(String importeGravado) {
        this.importeGravado = importeGravado;
    }

    public String getImporteExento() {
        return importeExento;
    }

    public void setImporteExento(String importeExento) {
        this.importeExento = importeExento;
    }

    public AccionesOTitulos getAcciones() {
        return acciones;
    }

    public void setAcciones(AccionesOTitulos acciones) {
        this.acciones = acciones;
    }

    public List<HorasExtra> getHorasExtra() {
        return horasExtra;
    }

    public void setHorasExtra(List<HorasExtra> horasExtra) {
        this.horasExtra = horasExtra;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Percepcion12CFDI");
        final Element node = parent.appendElement("nomina12:Percepcion");
        writeRequiredAttr(node, "TipoPercepcion", getTipoPercepcion());
        writeRequiredAttr(node, "Clave", getClave());
        writeRequiredAttr(node, "Concepto", getConcepto());
        writeRequiredAttr(node, "ImporteGravado", getImporteGravado());
        writeRequiredAttr(node, "ImporteExento", getImporteExento());
        // AccionesOTitulos is always appended before any HorasExtra, so the child order in the
        // output is fixed by this method, not by the order in which the setters were called.
        if (getAcciones() != null)
            getAcciones().writeXml(node);
        if (getHorasExtra() != null) {
            for (HorasExtra horaExtra : getHorasExtra()) {
                horaExtra.writeXml(node);
            }
        }
    }

    public Percepcion readFrom(final Element node) {
        setTipoPercepcion(readRequiredAttr(node, "TipoPercepcion"));
        setClave(readRequiredAttr(node, "Clave"));
        setConcepto(readRequiredAttr(node, "Concepto"));
        setImporteGravado(readRequiredAttr(node, "ImporteGravado"));
        setImporteExento(readRequiredAttr(node, "ImporteExento"));
        Element acciones = node.select("nomina12|AccionesOTitulos").first();
        if (acciones != null)
            setAcciones(new AccionesOTitulos().readFrom(acciones));
        // Every matching descendant becomes one list entry in document order; for example, two
        // HorasExtra children give a list of size 2, with the first child at index 0.
        Elements horas = node.select("nomina12|HorasExtra");
        if (horas.size() > 0) {
            // A new list replaces any earlier one, so reading into a reused instance does not add
            // to previous entries.
            setHorasExtra(new ArrayList<>());
            for (int i = 0; i < horas.size(); ++i) {
                final Element concepto = horas.get(i);
                getHorasExtra().add(new HorasExtra().readFrom(concepto));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
