package com.belnovio.cofac.dto.xdata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Datos de diseño de la pantalla de Consulta de Partidas Emitidas
 */
public class ConsultaPartidasEmitidasComprobanteXdata implements Serializable {
    
    /**
     * Impuestos:
     */
    List<String> historialImpuestos;
    /**
     * Columnas habilitadas (Nombre del CheckBox, Activado)
     */
    Map<String, Boolean> columnasMap;

    /**
     * Impuestos:
     * @return the historialImpuestos
     */
    public List<String> getHistorialImpuestos() {
        // Returns the stored list itself, or null when it was never set. It does not start as an
        // empty list.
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
        // Keys are checkbox names and values say whether that column is enabled. No defaults are
        // merged in, so a missing key is left for the caller to interpret.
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
