package com.belnovio.cofac.dto.xdata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Datos de diseño de la pantalla de Emision de Comprobantes
 */
public class EmisionComprobanteXdata implements Serializable {
    
    /**
     * Utiliza simulador de agentes
     */
    boolean habilitarAgentes;
    //tabs funcionalidades
    boolean generoFactura;
    /**
     * Every tab flag defaults to false, so a tab stays disabled unless its flag is set explicitly.
     */
    boolean generoHonorarios;
    boolean generoArrendamiento;
    boolean generoNotaCredito;
    /**
     * Bean property names follow these field and accessor names exactly, so generogenDonativo is
     * the key used when the object is bound or serialized. Renaming the field or accessor changes
     * that key.
     */
    boolean generogenDonativo;
    boolean generoIedu;
    boolean generoTraslado;
    boolean generoCartaPorte;
    /**
     * Like generogenDonativo, generoNomimna is the property key as spelled. The accessors must
     * keep the same spelling for binding to match.
     */
    boolean generoNomimna;
    /**
     * Impuestos:
     */
    List<String> historialImpuestos;
    /**
     * Columnas habilitadas (Nombre del CheckBox, Activado)
     */
    Map<String, Boolean> columnasMap;

    /**
     * Utiliza simulador de agentes
     * @return the habilitarAgentes
     */
    public boolean isHabilitarAgentes() {
        // habilitarAgentes is independent of the tab flags. Nothing in this class ties it to any
        // of them.
        return habilitarAgentes;
    }

    /**
     * Utiliza simulador de agentes
     * @param habilitarAgentes the habilitarAgentes to set
     */
    public void setHabilitarAgentes(boolean habilitarAgentes) {
        this.habilitarAgentes = habilitarAgentes;
    }

    /**
     * Utilizará el tap normal de Factura
     * @return the generoFactura
     */
    public boolean isGeneroFactura() {
        return generoFactura;
    }

    /**
     * Utilizará el tap normal de Factura
     * @param generoFactura the generoFactura to set
     */
    public void setGeneroFactura(boolean generoFactura) {
        this.generoFactura = generoFactura;
    }

    /**
     * Utilizará el tap de Honorarios
     * @return the generoHonorarios
     */
    public boolean isGeneroHonorarios() {
        return generoHonorarios;
    }

    /**
     * Utilizará el tap de Honorarios
     * @param generoHonorarios the generoHonorarios to set
     */
    public void setGeneroHonorarios(boolean generoHonorarios) {
        this.generoHonorarios = generoHonorarios;
    }

    /**
     * Utilizará el tap de Arrendamiento
     * @return the generoArrendamiento
     */
    public boolean isGeneroArrendamiento() {
        return generoArrendamiento;
    }

    /**
     * Utilizará el tap de Arrendamiento
     * @param generoArrendamiento the generoArrendamiento to set
     */
    public void setGeneroArrendamiento(boolean generoArrendamiento) {
        this.generoArrendamiento = generoArrendamiento;
    }

    /**
     * Permitirá emitir Comprobantes de Nota de Crédito
     * @return the generoNotaCredito
     */
    public boolean isGeneroNotaCredito() {
        return generoNotaCredito;
    }

    /**
     * Permitirá emitir Comprobantes de Nota de Crédito
     * @param generoNotaCredito the generoNotaCredito to set
     */
    public void setGeneroNotaCredito(boolean generoNotaCredito) {
        this.generoNotaCredito = generoNotaCredito;
    }

    /**
     * Permitirá emitir Comprobantes de Donativo
     * @return the generogenDonativo
     */
    public boolean isGenerogenDonativo() {
        // The accessor pair must keep the generogenDonativo spelling so getter and setter resolve
        // to the same property.
        return generogenDonativo;
    }

    /**
     * Permitirá emitir Comprobantes de Donativo
     * @param generogenDonativo the generogenDonativo to set
     */
    public void setGenerogenDonativo(boolean generogenDonativo) {
        this.generogenDonativo = generogenDonativo;
    }

    /**
     * Permitirá emitir Comprobantes de IEDU
     * @return the generoIedu
     */
    public boolean isGeneroIedu() {
        return generoIedu;
    }

    /**
     * Permitirá emitir Comprobantes de IEDU
     * @param generoIedu the generoIedu to set
     */
    public void setGeneroIedu(boolean generoIedu) {
        this.generoIedu = generoIedu;
    }

    /**
     * Permitirá emitir Comprobantes de traslado
     * @return the generoTraslado
     */
    public boolean isGeneroTraslado() {
        return generoTraslado;
    }

    /**
     * Permitirá emitir Comprobantes de traslado
     * @param generoTraslado the generoTraslado to set
     */
    public void setGeneroTraslado(boolean generoTraslado) {
        this.generoTraslado = generoTraslado;
    }

    /**
     * Permitirá emitir Comprobantes de Carta Porte
     * @return the generoCartaPorte
     */
    public boolean isGeneroCartaPorte() {
        return generoCartaPorte;
    }

    /**
     * Permitirá emitir Comprobantes de Carta Porte
     * @param generoCartaPorte the generoCartaPorte to set
     */
    public void setGeneroCartaPorte(boolean generoCartaPorte) {
        this.generoCartaPorte = generoCartaPorte;
    }

    /**
     * Permitirá emitir Comprobantes de Nomina
     * @return the generoNomimna
     */
    public boolean isGeneroNomimna() {
        // Same spelling rule as the field: isGeneroNomimna and setGeneroNomimna define the
        // property name.
        return generoNomimna;
    }

    /**
     * Permitirá emitir Comprobantes de Nomina
     * @param generoNomimna the generoNomimna to set
     */
    public void setGeneroNomimna(boolean generoNomimna) {
        this.generoNomimna = generoNomimna;
    }

    /**
     * Impuestos:
     * @return the historialImpuestos
     */
    public List<String> getHistorialImpuestos() {
        // Returns the stored list, or null when it was never set.
        return historialImpuestos;
    }

    /**
     * Impuestos:
     * @param historialImpuestos the historialImpuestos to set
     */
    public void setHistorialImpuestos(List<String> historialImpuestos) {
        this.historialImpuestos = historialImpuestos;
    }

    /**
     * Columnas habilitadas (Nombre del CheckBox, Activado)
     * @return the columnasMap
     */
    public Map<String, Boolean> getColumnasMap() {
        // The column map exactly as the caller set it. It is not copied or merged with defaults.
        return columnasMap;
    }

    /**
     * Columnas habilitadas (Nombre del CheckBox, Activado)
     * @param columnasMap the columnasMap to set
     */
    public void setColumnasMap(Map<String, Boolean> columnasMap) {
        this.columnasMap = columnasMap;
    }
    
    
}
