/*
 * A serializable bean holding one air-transport code record: a key, a nationality, an airline, a
 * designator and a validity window of two dates. Callers create it with the no-argument
 * constructor, fill it through setters and read it back through getters. Nothing here is computed
 * or checked.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;

public class CodigoTransporteAereoSatDto implements Serializable {
    String clave;
    String nacionalidad;
    String aerolinea;
    String designadorOaci;
    /**
     * inicioVigencia and terminoVigencia are the start and end of the validity window. No check
     * keeps the start before the end, and either date may stay null.
     */
    LocalDate inicioVigencia;
    LocalDate terminoVigencia;

    public CodigoTransporteAereoSatDto() {
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getNacionalidad() {
        return nacionalidad;
    }

    public void setNacionalidad(String nacionalidad) {
        this.nacionalidad = nacionalidad;
    }

    public String getAerolinea() {
        return aerolinea;
    }

    public void setAerolinea(String aerolinea) {
        this.aerolinea = aerolinea;
    }

    public String getDesignadorOaci() {
        return designadorOaci;
    }

    public void setDesignadorOaci(String designadorOaci) {
        this.designadorOaci = designadorOaci;
    }

    public LocalDate getInicioVigencia() {
        return inicioVigencia;
    }

    public void setInicioVigencia(LocalDate inicioVigencia) {
        this.inicioVigencia = inicioVigencia;
    }

    public LocalDate getTerminoVigencia() {
        return terminoVigencia;
    }

    public void setTerminoVigencia(LocalDate terminoVigencia) {
        this.terminoVigencia = terminoVigencia;
    }
}
