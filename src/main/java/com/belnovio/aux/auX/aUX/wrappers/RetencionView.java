/*
 * Presents a retention document through one set of getters whatever its version. It keeps the node
 * as InvoiceNode, and also as RetencionesXml for version 1.0 or as Retenciones for version 2.0.
 * Fields common to InvoiceNode are delegated directly. Period, receiver nationality, totals and
 * taxes come from the version-specific object, and version 1.0 is chosen whenever xml is set. The
 * view keeps references rather than copies, so it reflects later changes to the node, except that
 * getImpuestos builds new PeriodoData objects on each call.
 */
package com.belnovio.aux.auX.aUX.wrappers;

import com.belnovio.aux.base.ComplementBase;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.auX.aUX.retenciones.RetencionesXml;
import com.belnovio.aux.retenciones.v20.Retenciones;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class RetencionView {
    InvoiceNode parts;
    RetencionesXml xml;
    Retenciones retenciones;

    public RetencionView(InvoiceNode parts) {
        this.parts = parts;
        // Each field is set only when the node is of that type; a node of neither type leaves both
        // null and both version checks false.
        this.xml = parts instanceof RetencionesXml ? (RetencionesXml) parts : null;
        this.retenciones = parts instanceof Retenciones ? (Retenciones) parts : null;
    }

    /**
     * retenciones stays null, so isVersion20 returns false.
     */
    public RetencionView(RetencionesXml parts) {
        this.parts = parts;
        this.xml = parts;
    }

    /**
     * xml stays null, so isVersion10 returns false.
     */
    public RetencionView(Retenciones parts) {
        this.parts = parts;
        this.retenciones = parts;
    }

    // true cuando el nodo es un RetencionesXml
    public boolean isVersion10() {
        return this.xml != null;
    }

    public boolean isVersion20() {
        return this.retenciones != null;
    }

    public InvoiceNode getNodes() {
        return parts;
    }

    public RetencionesXml getRetenciones10() {
        return xml;
    }

    public Retenciones getRetenciones20() {
        return retenciones;
    }

    /**
     * These delegate to InvoiceNode; getCveRetenc returns getCveRetencion and getFolio returns
     * getFolioInterno.
     */
    public String getVersion() {
        return parts.getVersion();
    }

    public String getFechaExp() {
        return parts.getFechaExp();
    }

    public String getNoCertificado() {
        return parts.getNoCertificado();
    }

    public String getFolio() {
        return parts.getFolioInterno();
    }

    public String getCveRetenc() {
        return parts.getCveRetencion();
    }

    public String getDescRetenc() {
        return parts.getDescRetencion();
    }

    public String getMesIni() {
        // When isVersion10 is false, retenciones is dereferenced, so the view must wrap a
        // RetencionesXml or a Retenciones.
        return this.isVersion10() ? xml.getPeriodo().getMesIni() : retenciones.getPeriodo().getMesInicial();
    }

    public String getMesFin() {
        return this.isVersion10() ? xml.getPeriodo().getMesFin() : retenciones.getPeriodo().getMesFinal();
    }

    public String getEjercicio() {
        return this.isVersion10() ? xml.getPeriodo().getEjerc() : retenciones.getPeriodo().getEjercicio();
    }

    public String getNacionalidad() {
        return this.isVersion10() ? xml.getReceptor().getNacionalidad() : retenciones.getReceptor().getNacionalidad();
    }

    public String getMontoTotOperacion() {
        return this.isVersion10() ? xml.getTotales().getMontoTotOperacion() : retenciones.getTotales().getMontoOperacion();
    }

    public String getMontoTotGrav() {
        return this.isVersion10() ? xml.getTotales().getMontoTotGrav() : retenciones.getTotales().getMontoGravado();
    }

    public String getMontoTotExent() {
        return this.isVersion10() ? xml.getTotales().getMontoTotExent() : retenciones.getTotales().getMontoExento();
    }

    public String getMontoTotRet() {
        return this.isVersion10() ? xml.getTotales().getMontoTotRet() : retenciones.getTotales().getMontoRetenido();
    }

    public List<PeriodoData> getImpuestos() {
        if(this.isVersion10()) {
            // Each call builds a new list, and a null tax list becomes an empty list; for example,
            // two ImpRetenidos entries give two PeriodoData objects in the same order.
            return xml.getTotales().getImpuestos() != null ? xml.getTotales().getImpuestos().stream().map(item -> new PeriodoData(item)).collect(Collectors.toList()) : Collections.emptyList();
        }
        // This line runs whenever isVersion10 is false, so retenciones must be set, as in
        // getMesIni.
        return retenciones.getTotales().getImpuestosRetenidos() != null ? retenciones.getTotales().getImpuestosRetenidos().stream().map(item -> new PeriodoData(item)).collect(Collectors.toList()) : Collections.emptyList();
    }


    /**
     * The emisor, receptor and complement come straight from InvoiceNode for both versions, typed
     * as PairNode or ComplementBase whatever the version.
     */
    public PairNode getEmisor() {
        return parts.getEmisorNode();
    }

    public PairNode getReceptor() {
        return parts.getReceptorNode();
    }

    public ComplementBase getComplemento() {
        return parts.getComplement();
    }
}
