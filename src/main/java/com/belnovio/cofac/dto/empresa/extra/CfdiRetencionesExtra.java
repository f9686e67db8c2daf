/*
 * Extra retention data read from JSON: the issuer and receiver tax regimes, plus the related CFDIs
 * grouped by relation type in the nested group class.
 */
package com.belnovio.cofac.dto.empresa.extra;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown JSON keys are skipped here, while each nested group still does not ignore them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CfdiRetencionesExtra {
    /**
     * Régimen fiscal del emisor
     */
    @JsonProperty("rfEmisor")
    String regimenFiscalEmisor;
    /**
     * Régimen fiscal del receptor
     */
    @JsonProperty("rfReceptor")
    String regimenFiscalReceptor;
    /**
     * Has no default, so it stays null when the key is absent; each element is a group with its
     * own list.
     */
    @JsonProperty("cfdisRelacionados")
    List<CfdiRelacionadoGrupoExtra> cfdisRelacionados;

    public String getRegimenFiscalEmisor() {
        return regimenFiscalEmisor;
    }

    public void setRegimenFiscalEmisor(String regimenFiscalEmisor) {
        this.regimenFiscalEmisor = regimenFiscalEmisor;
    }

    public String getRegimenFiscalReceptor() {
        return regimenFiscalReceptor;
    }

    public void setRegimenFiscalReceptor(String regimenFiscalReceptor) {
        this.regimenFiscalReceptor = regimenFiscalReceptor;
    }

    public List<CfdiRelacionadoGrupoExtra> getCfdisRelacionados() {
        return cfdisRelacionados;
    }

    public void setCfdisRelacionados(List<CfdiRelacionadoGrupoExtra> cfdisRelacionados) {
        this.cfdisRelacionados = cfdisRelacionados;
    }
}
