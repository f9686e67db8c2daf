/*
 * Holds the totals of a retention document: four required amounts kept as text, plus an optional
 * list of withheld taxes. It maps them to and from a retenciones:Totales element. writeXml puts
 * each tax as a nested ImpRetenidos child after the totals attributes, and readTotales rebuilds
 * that list through ImpuestoRetenidoXml.readImpuesto. RetencionView reads this data for version
 * 1.0 documents.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TotalesXml extends XmlNode {
    String montoTotOperacion; // requerido
    String montoTotGrav; // requerido
    String montoTotExent; // requerido
    String montoTotRet; // requerido

    /**
     * When writing, null and empty both mean no entries; readTotales only ever leaves this null or
     * non-empty.
     */
    List<ImpuestoRetenidoXml> impuestos; // opcional, a partir de 1 al infinito

    public String getMontoTotOperacion() {
        return montoTotOperacion;
    }

    public void setMontoTotOperacion(String montoTotOperacion) {
        this.montoTotOperacion = montoTotOperacion;
    }

    public String getMontoTotGrav() {
        return montoTotGrav;
    }

    public void setMontoTotGrav(String montoTotGrav) {
        this.montoTotGrav = montoTotGrav;
    }

    public String getMontoTotExent() {
        return montoTotExent;
    }

    public void setMontoTotExent(String montoTotExent) {
        this.montoTotExent = montoTotExent;
    }

    public String getMontoTotRet() {
        return montoTotRet;
    }

    public void setMontoTotRet(String montoTotRet) {
        this.montoTotRet = montoTotRet;
    }

    public List<ImpuestoRetenidoXml> getImpuestos() {
        return impuestos;
    }

    public void setImpuestos(List<ImpuestoRetenidoXml> impuestos) {
        this.impuestos = impuestos;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) {
            throw new RuntimeException("Elemento parent es nulo para TotalesRET10");
        }
        Element node = parent.appendElement("retenciones:Totales");
        writeRequiredAttr(node,"montoTotOperacion",getMontoTotOperacion());
        writeRequiredAttr(node,"montoTotGrav",getMontoTotGrav());
        writeRequiredAttr(node,"montoTotExent",getMontoTotExent());
        writeRequiredAttr(node,"montoTotRet",getMontoTotRet());
        // The null check lets a list that readTotales left null pass through; an empty list also
        // writes no children.
        if(getImpuestos() != null && getImpuestos().size() > 0) {
            for(ImpuestoRetenidoXml tmp : getImpuestos()) {
                // Each entry appends its own element under node, in list order.
                tmp.writeXml(node);
            }
        }
    }

    public TotalesXml readTotales(Element parent) {
        setMontoTotOperacion(parent.attr("montoTotOperacion"));
        setMontoTotGrav(parent.attr("montoTotGrav"));
        setMontoTotExent(parent.attr("montoTotExent"));
        setMontoTotRet(parent.attr("montoTotRet"));
        // select searches all descendants of parent, not only direct children, and returns matches
        // in document order, so the list keeps the order of the source.
        Elements etiquetas = parent.select("retenciones|ImpRetenidos");
        // impuestos stays null, not empty, when no entry is found. RetencionView.getImpuestos turns
        // that null into an empty list.
        if(etiquetas.size() > 0) {
            // Each read creates a fresh list, so entries from an earlier read on the same instance
            // are replaced rather than added to.
            setImpuestos(new ArrayList<ImpuestoRetenidoXml>());
            for(int i=0; i<etiquetas.size(); i++) {
                Element etiqueta = etiquetas.get(i);
                getImpuestos().add(new ImpuestoRetenidoXml().readImpuesto(etiqueta));
            }
        }
        return this;
    }

    @Override
    public XmlReadable readXml(Element child) {
        return readTotales(child);
    }
}
