/*
 * Top-level object for the platform services data: a fixed version, nine text totals and a list of
 * service details. writeXml appends a ServiciosPlataformasTecnologicas element under the given
 * parent and writes the version and totals as attributes. It then adds one Servicios wrapper and
 * lets each DetallesDelServicio write itself inside it. parseElement reads the same attributes,
 * replaces the list with a new one and fills it from every DetallesDelServicio under the first
 * Servicios child. The prefix plataformasTecnologicas, equal to NAME, is used literally in every
 * tag that these classes write or select.
 */
package com.belnovio.aux.retencionpago.plataformastecnologicas;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ServiciosPlataformasTecnologicas extends VersionedElement {

    public static final String VERSION = "1.0";
    public static final String NAME = "plataformasTecnologicas";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/PlataformasTecnologicas10";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/PlataformasTecnologicas10/ServiciosPlataformasTecnologicas10.xsd";

    String periodicidad;

    /**
     * Kept as text; nothing here ties it to the number of entries in detalles.
     */
    String numServ;

    String montoTotServSinIva;

    String totalIvaTrasladado;

    String totalIvaRetenido;

    String totalIsrRetenido;

    String difIvaEntregadoPrestServ;

    String montoTotalUsoPlataforma;

    String montoTotalContribucionGubernamental;

    /**
     * Holds the details in document order. parseElement replaces it with a new ArrayList on each
     * call, and writeXml iterates it directly, so it must be set before writing; an empty list is
     * allowed.
     */
    List<DetallesDelServicio> detalles;

    public ServiciosPlataformasTecnologicas() {
        super(VERSION);
    }

    public String getPeriodicidad() {
        return periodicidad;
    }

    public void setPeriodicidad(String periodicidad) {
        this.periodicidad = periodicidad;
    }

    public String getNumServ() {
        return numServ;
    }

    public void setNumServ(String numServ) {
        this.numServ = numServ;
    }

    public String getMontoTotServSinIva() {
        return montoTotServSinIva;
    }

    public void setMontoTotServSinIva(String montoTotServSinIva) {
        this.montoTotServSinIva = montoTotServSinIva;
    }

    public String getTotalIvaTrasladado() {
        return totalIvaTrasladado;
    }

    public void setTotalIvaTrasladado(String totalIvaTrasladado) {
        this.totalIvaTrasladado = totalIvaTrasladado;
    }

    public String getTotalIvaRetenido() {
        return totalIvaRetenido;
    }

    public void setTotalIvaRetenido(String totalIvaRetenido) {
        this.totalIvaRetenido = totalIvaRetenido;
    }

    public String getTotalIsrRetenido() {
        return totalIsrRetenido;
    }

    public void setTotalIsrRetenido(String totalIsrRetenido) {
        this.totalIsrRetenido = totalIsrRetenido;
    }

    public String getDifIvaEntregadoPrestServ() {
        return difIvaEntregadoPrestServ;
    }

    public void setDifIvaEntregadoPrestServ(String difIvaEntregadoPrestServ) {
        this.difIvaEntregadoPrestServ = difIvaEntregadoPrestServ;
    }

    public String getMontoTotalUsoPlataforma() {
        return montoTotalUsoPlataforma;
    }

    public void setMontoTotalUsoPlataforma(String montoTotalUsoPlataforma) {
        this.montoTotalUsoPlataforma = montoTotalUsoPlataforma;
    }

    public String getMontoTotalContribucionGubernamental() {
        return montoTotalContribucionGubernamental;
    }

    public void setMontoTotalContribucionGubernamental(String montoTotalContribucionGubernamental) {
        this.montoTotalContribucionGubernamental = montoTotalContribucionGubernamental;
    }

    public List<DetallesDelServicio> getDetalles() {
        return detalles;
    }

    public void setDetalles(List<DetallesDelServicio> detalles) {
        this.detalles = detalles;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para ServiciosPlataformasTecnologicas10");
        Element e = parent.appendElement("plataformasTecnologicas:"+"ServiciosPlataformasTecnologicas");

        writeRequiredAttr(e, "Version", getVersion());
        writeRequiredAttr(e, "Periodicidad", getPeriodicidad());
        writeRequiredAttr(e, "NumServ", getNumServ());
        writeRequiredAttr(e, "MonTotServSIVA", getMontoTotServSinIva());
        writeRequiredAttr(e, "TotalIVATrasladado", getTotalIvaTrasladado());
        writeRequiredAttr(e, "TotalIVARetenido", getTotalIvaRetenido());
        writeRequiredAttr(e, "TotalISRRetenido", getTotalIsrRetenido());
        writeRequiredAttr(e, "DifIVAEntregadoPrestServ", getDifIvaEntregadoPrestServ());
        writeRequiredAttr(e, "MonTotalporUsoPlataforma", getMontoTotalUsoPlataforma());
        // This is the only total that is optional on write, matching the trimToNull applied to it
        // on read.
        writeOptionalAttr(e, "MonTotalContribucionGubernamental", getMontoTotalContribucionGubernamental());
        // The Servicios wrapper is always written, even with no details; in that case it is an
        // empty element that parseElement can still find.
        Element r = e.appendElement("plataformasTecnologicas:"+"Servicios");
        for (DetallesDelServicio det : getDetalles()) {
            det.writeXml(r);
        }
    }

    /**
     * Version is not read back; the instance keeps the version set in its constructor.
     * Periodicidad and MonTotalContribucionGubernamental are trimmed to null when blank, while the
     * other totals keep jsoup's empty string for a missing attribute.
     */
    public ServiciosPlataformasTecnologicas parseElement(Element node) {
        setPeriodicidad(StringUtils.trimToNull(node.attr("Periodicidad")));
        setNumServ(node.attr("NumServ"));
        setMontoTotServSinIva(node.attr("MonTotServSIVA"));
        setTotalIvaTrasladado(node.attr("TotalIVATrasladado"));
        setTotalIvaRetenido(node.attr("TotalIVARetenido"));
        setTotalIsrRetenido(node.attr("TotalISRRetenido"));
        setDifIvaEntregadoPrestServ(node.attr("DifIVAEntregadoPrestServ"));
        setMontoTotalUsoPlataforma(node.attr("MonTotalporUsoPlataforma"));
        setMontoTotalContribucionGubernamental(StringUtils.trimToNull(node.attr("MonTotalContribucionGubernamental")));
        // A fresh list is created before the lookup, so repeated parses never append to the
        // details from an earlier call.
        setDetalles(new ArrayList<>());
        Element detallesEl = node.select("plataformasTecnologicas|Servicios").first();
        // select searches every descendant of the wrapper, not just its direct children, and
        // yields matches in document order. Each match is parsed into a new DetallesDelServicio.
        for (Element e : detallesEl.select("plataformasTecnologicas|DetallesDelServicio")) {
            getDetalles().add(new DetallesDelServicio().parseElement(e));
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parseElement(node);
    }
}
