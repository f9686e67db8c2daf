/*
 * Groups what a finiquito calculation returns: the calculation DTO, its records and its metadata
 * entries.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;

import java.io.Serializable;
import java.util.List;

/**
 * Clase contenedora de resultados para el cálculo de un Finiquito.
 */
public class ResultadoCalculoFiniquitoDto implements Serializable {

    /**
     * All three references start as null; the no-argument constructor sets nothing.
     */
    CalculoFiniquitoDto calculoDto;
    List<RegistroFiniquitoDto> registros;
    List<MetadatoCalculoNominaDto> metadatos;

    /**
     * Java serialization of an instance succeeds only if the calculation DTO, the record and
     * metadata types, and the list implementations used are serializable too.
     */
    public ResultadoCalculoFiniquitoDto() {
    }

    public CalculoFiniquitoDto getCalculoDto() {
        return calculoDto;
    }

    public void setCalculoDto(CalculoFiniquitoDto calculoDto) {
        this.calculoDto = calculoDto;
    }

    public List<RegistroFiniquitoDto> getRegistros() {
        return registros;
    }

    /**
     * Stores the given list reference as is, so the caller and this object share it.
     */
    public void setRegistros(List<RegistroFiniquitoDto> registros) {
        this.registros = registros;
    }

    public List<MetadatoCalculoNominaDto> getMetadatos() {
        return metadatos;
    }

    public void setMetadatos(List<MetadatoCalculoNominaDto> metadatos) {
        this.metadatos = metadatos;
    }
}
