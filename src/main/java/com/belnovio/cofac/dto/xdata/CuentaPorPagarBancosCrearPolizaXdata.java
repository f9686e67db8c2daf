package com.belnovio.cofac.dto.xdata;

import java.io.Serializable;
import java.util.List;

/**
 * Options for creating a policy. The booleans default to false and the strings and lists default
 * to null until set.
 */
public class CuentaPorPagarBancosCrearPolizaXdata  implements Serializable{
    
    /**
     * Tipo de Consecutivo para usar en la poliza (A=Automatico, M=Manual)
     */
    String tipoConsecutivo;
    /**
     * Pasivar impuestos retenidos
     */
    boolean pasivarRetenciones;
    /**
     * Conciliar en moneda extranjera en pesos MXP
     */
    boolean monExtEnPesos;
    /**
     * Reglas para calculos
     */
    String reglasJson;
    /**
     * Percepciones para hacer el desglose
     */
    List<String> desglosePercepciones;
    /**
     * Deducciones para hacer el desglose
     */
    List<String> desgloseDeducciones;

    /**
     * Tipo de Consecutivo para usar en la poliza (A=Automatico, M=Manual)
     * @return the tipoConsecutivo
     */
    public String getTipoConsecutivo() {
        // Expected to be A for automatic or M for manual. The value is not checked here, so any
        // other string, or null, is kept as is.
        return tipoConsecutivo;
    }

    /**
     * Tipo de Consecutivo para usar en la poliza (A=Automatico, M=Manual)
     * @param tipoConsecutivo the tipoConsecutivo to set
     */
    public void setTipoConsecutivo(String tipoConsecutivo) {
        this.tipoConsecutivo = tipoConsecutivo;
    }

    /**
     * Pasiva retenciones
     * @return the pasivarRetenciones
     */
    public boolean isPasivarRetenciones() {
        // false by default, so retained taxes are only treated as liabilities when this is set
        // explicitly.
        return pasivarRetenciones;
    }

    /**
     * Pasiva retenciones
     * @param pasivarRetenciones the pasivarRetenciones to set
     */
    public void setPasivarRetenciones(boolean pasivarRetenciones) {
        this.pasivarRetenciones = pasivarRetenciones;
    }

    /**
     * Utiliza la moneda extrajera para el calculo en la poliza
     * @return the monExtEnPesos
     */
    public boolean isMonExtEnPesos() {
        // false by default.
        return monExtEnPesos;
    }

    /**
     * Utiliza la moneda extrajera para el calculo en la poliza
     * @param monExtEnPesos the monExtEnPesos to set
     */
    public void setMonExtEnPesos(boolean monExtEnPesos) {
        this.monExtEnPesos = monExtEnPesos;
    }

    /**
     * Objeto de javascripts y otros
     * @return the reglasJson
     */
    public String getReglasJson() {
        // Kept as raw JSON text. This class neither parses nor validates it, so a malformed string
        // only fails wherever it is read.
        return reglasJson;
    }

    /**
     * Objeto de javascripts y otros
     * @param reglasJson the reglasJson to set
     */
    public void setReglasJson(String reglasJson) {
        this.reglasJson = reglasJson;
    }

    /**
     * Percepciones del desglose de nómina
     * @return the desglosePercepciones
     */
    public List<String> getDesglosePercepciones() {
        // Names used to break down payroll perceptions. Null and empty are separate states the
        // caller has to handle.
        return desglosePercepciones;
    }

    /**
     * Percepciones del desglose de nómina
     * @param desglosePercepciones the desglosePercepciones to set
     */
    public void setDesglosePercepciones(List<String> desglosePercepciones) {
        this.desglosePercepciones = desglosePercepciones;
    }

    /**
     * Deducciones del desglose de nómina
     * @return the desgloseDeducciones
     */
    public List<String> getDesgloseDeducciones() {
        // Handled the same way as desglosePercepciones: stored as given, null when never set.
        return desgloseDeducciones;
    }

    /**
     * Deducciones del desglose de nómina
     * @param desgloseDeducciones the desgloseDeducciones to set
     */
    public void setDesgloseDeducciones(List<String> desgloseDeducciones) {
        this.desgloseDeducciones = desgloseDeducciones;
    }
}
