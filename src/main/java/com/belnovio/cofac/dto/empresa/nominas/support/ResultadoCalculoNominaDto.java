/*
 * Groups the output of a payroll calculation: the calculation DTO, the CFDI documents, the records
 * and the metadata entries, each set and read separately.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;

import java.io.Serializable;
import java.util.List;

/**
 * Clase contenedora de resultados de un cálculo de nómina.
 */
public class ResultadoCalculoNominaDto implements Serializable {

    /**
     * Every field stays null until its setter runs, so readers must handle a result that is only
     * partly filled.
     */
    CalculoNominaDto calculoDto;
    List<CfdiNominaDto> cfdis;
    List<RegistroNominaDto> registros;
    List<MetadatoCalculoNominaDto> metadatos;

    /**
     * Being Serializable, an instance serializes only if every list and DTO it points to is
     * serializable as well.
     */
    public ResultadoCalculoNominaDto() {
    }

    public CalculoNominaDto getCalculoDto() {
        return calculoDto;
    }

    public void setCalculoDto(CalculoNominaDto calculoDto) {
        this.calculoDto = calculoDto;
    }

    public List<CfdiNominaDto> getCfdis() {
        return cfdis;
    }

    /**
     * Keeps the caller's list; nothing here copies it or checks it for null.
     */
    public void setCfdis(List<CfdiNominaDto> cfdis) {
        this.cfdis = cfdis;
    }

    public List<RegistroNominaDto> getRegistros() {
        return registros;
    }

    public void setRegistros(List<RegistroNominaDto> registros) {
        this.registros = registros;
    }

    public List<MetadatoCalculoNominaDto> getMetadatos() {
        return metadatos;
    }

    public void setMetadatos(List<MetadatoCalculoNominaDto> metadatos) {
        this.metadatos = metadatos;
    }
}
