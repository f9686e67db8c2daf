/*
 * Holds four text values for one rule, documento, aplicaPara, condicion and plantilla, each behind
 * a getter/setter pair that stores and returns it with no checks or parsing.
 */
package com.belnovio.cofac.dto.common;

import java.io.Serializable;

public class ReglaConceptoPolizaDto implements Serializable {
    String documento;
    String aplicaPara;
    String condicion;
    String plantilla;

    /**
     * Declaring the one-argument constructor removes Java's implicit no-argument one, so this
     * explicit version keeps that form available; it leaves every field null.
     */
    public ReglaConceptoPolizaDto(){}

    public ReglaConceptoPolizaDto(String documento) {
        this.setDocumento(documento);
    }

    public String getDocumento(){ return this.documento; }
    public void setDocumento(String x) { this.documento = x; }

    public String getAplicaPara() {
        return aplicaPara;
    }

    public void setAplicaPara(String aplicaPara) {
        this.aplicaPara = aplicaPara;
    }

    public String getCondicion() {
        return condicion;
    }

    public void setCondicion(String condicion) {
        this.condicion = condicion;
    }

    public String getPlantilla() {
        return plantilla;
    }

    public void setPlantilla(String plantilla) {
        this.plantilla = plantilla;
    }
}
