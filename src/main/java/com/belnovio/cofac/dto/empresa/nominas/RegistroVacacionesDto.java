/*
 * Holds the same concept and amount fields as the payroll record bean, tied to a calculation by
 * calculoId, but with no employee or person fields. Every field has a getter and setter that store
 * and return the value as given, with no checks. It extends AbstractDto.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class RegistroVacacionesDto extends AbstractDto {
    /**
     * Fields are package-private, so same-package code can set them without the setters. The ints
     * start at 0, the boolean at false, and the strings and amounts at null.
     */
    int id;
    int calculoId;
    String concepto;
    String conceptoTipo;
    String conceptoDescripcion;
    boolean conceptoVirtual;
    String conceptoSatClave;
    /**
     * The amounts are immutable BigDecimal values, so handing out the stored reference cannot let
     * a caller change it in place.
     */
    BigDecimal importeExento;
    BigDecimal importeGravado;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCalculoId() {
        return calculoId;
    }

    public void setCalculoId(int calculoId) {
        this.calculoId = calculoId;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getConceptoTipo() {
        return conceptoTipo;
    }

    public void setConceptoTipo(String conceptoTipo) {
        this.conceptoTipo = conceptoTipo;
    }

    public String getConceptoDescripcion() {
        return conceptoDescripcion;
    }

    public void setConceptoDescripcion(String conceptoDescripcion) {
        this.conceptoDescripcion = conceptoDescripcion;
    }

    public boolean isConceptoVirtual() {
        return conceptoVirtual;
    }

    public void setConceptoVirtual(boolean conceptoVirtual) {
        this.conceptoVirtual = conceptoVirtual;
    }

    public String getConceptoSatClave() {
        return conceptoSatClave;
    }

    public void setConceptoSatClave(String conceptoSatClave) {
        this.conceptoSatClave = conceptoSatClave;
    }

    public BigDecimal getImporteExento() {
        return importeExento;
    }

    public void setImporteExento(BigDecimal importeExento) {
        this.importeExento = importeExento;
    }

    public BigDecimal getImporteGravado() {
        return importeGravado;
    }

    public void setImporteGravado(BigDecimal importeGravado) {
        this.importeGravado = importeGravado;
    }
}
