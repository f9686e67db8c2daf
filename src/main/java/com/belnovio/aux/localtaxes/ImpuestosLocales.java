/*
 * Models the local-taxes complement at version 1.0: two total strings plus lists of withheld and
 * transferred local taxes. writeXml appends an ImpuestosLocales element with the version and both
 * totals as required attributes, then every retention, then every transfer. loadFrom reads the
 * same shape back, handing each entry to RetencionLocal or TrasladoLocal.
 */
package com.belnovio.aux.localtaxes;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImpuestosLocales extends VersionedElement {

    public static final String VERSION = "1.0";
    public static final String NAMESPACE = "http://www.sat.gob.mx/implocal";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd";

    String totalRetenciones;
    String totalTraslados;
    List<RetencionLocal> retenciones;
    List<TrasladoLocal> traslados;

    public ImpuestosLocales() {
        // The version is always VERSION, since VersionedElement has no setter.
        super(VERSION);
    }

    public String getTotalRetenciones() {
        return totalRetenciones;
    }

    public void setTotalRetenciones(String totalRetenciones) {
        this.totalRetenciones = totalRetenciones;
    }

    public String getTotalTraslados() {
        return totalTraslados;
    }

    public void setTotalTraslados(String totalTraslados) {
        this.totalTraslados = totalTraslados;
    }

    public List<RetencionLocal> getRetenciones() {
        return retenciones;
    }

    public void setRetenciones(List<RetencionLocal> retenciones) {
        this.retenciones = retenciones;
    }

    public List<TrasladoLocal> getTraslados() {
        return traslados;
    }

    public void setTraslados(List<TrasladoLocal> traslados) {
        this.traslados = traslados;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException("Elemento parent es nulo para ImpuestosLocales10CFD");
        }

        Element element = parent.appendElement("ImpuestosLocales");

        // A null total throws NullPointerException from writeRequiredAttr after the element is
        // appended but before any child is written; an empty string is written as is.
        writeRequiredAttr(element, "version", getVersion());
        writeRequiredAttr(element, "TotaldeRetenciones", getTotalRetenciones());
        writeRequiredAttr(element, "TotaldeTraslados", getTotalTraslados());

        // Retentions are always written before transfers, whatever order they were read in.
        if (getRetenciones() != null) {
            for (RetencionLocal retencion : getRetenciones()) {
                retencion.writeXml(element);
            }
        }

        if (getTraslados() != null) {
            for (TrasladoLocal traslado : getTraslados()) {
                traslado.writeXml(element);
            }

        }
    }

    public ImpuestosLocales loadFrom(Element parent) {
        // jsoup's attr returns an empty string for a missing attribute, so the totals become empty
        // rather than null and a later write does not throw.
        setTotalRetenciones(parent.attr("TotaldeRetenciones"));
        setTotalTraslados(parent.attr("TotaldeTraslados"));

        // select matches descendants at any depth, not only direct children.
        Elements list = parent.select("RetencionesLocales");

        // The list stays null, not empty, when no entry is found, so writeXml skips it.
        if (list.size() > 0) {
            setRetenciones(new ArrayList<>());

            for (int i = 0; i < list.size(); i++) {
                Element element = list.get(i);

                getRetenciones().add(new RetencionLocal().loadFrom(element));
            }
        }

        list = parent.select("TrasladosLocales");

        if (list.size() > 0) {
            setTraslados(new ArrayList<>());

            for (int i = 0; i < list.size(); i++) {
                Element element = list.get(i);

                getTraslados().add(new TrasladoLocal().loadFrom(element));
            }
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return loadFrom(parent);
    }
}
