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

    /**
     * Sets xml or retenciones by runtime type. Both stay null for any other InvoiceNode type.
     */
    public RetencionView(InvoiceNode parts) {
        this.parts = parts;
        this.xml = parts instanceof RetencionesXml ? (RetencionesXml) parts : null;
        this.retenciones = parts instanceof Retenciones ? (Retenciones) parts : null;
    }

    /**
     * retenciones stays null, so getFlag returns false.
     */
    public RetencionView(RetencionesXml parts) {
        this.parts = parts;
        this.xml = parts;
    }

    /**
     * xml stays null, so getParts returns false.
     */
    public RetencionView(Retenciones parts) {
        this.parts = parts;
        this.retenciones = parts;
    }

    // true cuando el nodo es un RetencionesXml
    public boolean getParts() {
        return this.xml != null;
    }

    public boolean getFlag() {
        return this.retenciones != null;
    }

    public InvoiceNode getNodes() {
        return parts;
    }

    public RetencionesXml getExtra() {
        return xml;
    }

    public Retenciones getRetenciones() {
        return retenciones;
    }

    /**
     * These delegate to InvoiceNode, and their names differ from the getters they call; for
     * example, getEmisorName returns getFechaExp and getFecha returns getCveRetenc.
     */
    public String getRetencion() {
        return parts.getVersion();
    }

    public String getEmisorName() {
        return parts.getFechaExp();
    }

    public String getSerie() {
        return parts.getNoCertificado();
    }

    public String getFolio() {
        return parts.getSello();
    }

    public String getFecha() {
        return parts.getCveRetencion();
    }

    public String getLugar() {
        return parts.getDescRetencion();
    }

    public String getMoneda() {
        return parts.getFolioInterno();
    }

    public String getReceptorRfc() {
        // When getParts is false, retenciones is dereferenced, so the view must wrap a
        // RetencionesXml or a Retenciones.
        return this.getParts() ? xml.getPeriodo().getMesIni() : retenciones.getPeriodo().getMesInicial();
    }

    public String getMesFin() {
        return this.getParts() ? xml.getPeriodo().getMesFin() : retenciones.getPeriodo().getMesFinal();
    }

    public String getEjercicio() {
        return this.getParts() ? xml.getPeriodo().getEjerc() : retenciones.getPeriodo().getEjercicio();
    }

    public String getNacionalidad() {
        return this.getParts() ? xml.getReceptor().getNacionalidad() : retenciones.getReceptor().getNacionalidad();
    }

    public String getMontoTotOperacion() {
        return this.getParts() ? xml.getTotales().getMontoTotOperacion() : retenciones.getTotales().getMontoOperacion();
    }

    public String getMontoTotGrav() {
        return this.getParts() ? xml.getTotales().getMontoTotGrav() : retenciones.getTotales().getMontoGravado();
    }

    public String getMontoTotExent() {
        return this.getParts() ? xml.getTotales().getMontoTotExent() : retenciones.getTotales().getMontoExento();
    }

    public String getMontoTotRet() {
        return this.getParts() ? xml.getTotales().getMontoTotRet() : retenciones.getTotales().getMontoRetenido();
    }

    /**
     * Never returns null. A missing tax list gives an empty list, and each item becomes a new
     * PeriodoData.
     */
    public List<PeriodoData> getSubnodes() {
        if(this.getParts()) {
            return xml.getTotales().getImpuestos() != null ? xml.getTotales().getImpuestos().stream().map(item -> new PeriodoData(item)).collect(Collectors.toList()) : Collections.emptyList();
        }
        return retenciones.getTotales().getImpuestosRetenidos() != null ? retenciones.getTotales().getImpuestosRetenidos().stream().map(item -> new PeriodoData(item)).collect(Collectors.toList()) : Collections.emptyList();
    }


    public PairNode getEmisorNode() {
        return parts.getEmisorNode();
    }

    public PairNode getReceptorNode() {
        return parts.getReceptorNode();
    }

    public ComplementBase getComplement() {
        return parts.getComplement();
    }
}
