/*
 * Holds one line of a settlement calculation: the calculation id it belongs to; the concepto code
 * with its type, description, virtual flag and SAT key; and the importeExento and importeGravado
 * amounts. It has no mapping annotations and no logic, so both amounts are kept apart and never
 * summed here.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class RegistroFiniquitoDto extends AbstractDto {
    int id;
    /**
     * A plain number linking the line to its calculation; it reads 0 until set, and nothing here
     * checks that the calculation exists.
     */
    int calculoId;

    String concepto;
    String conceptoTipo;
    String conceptoDescripcion;
    /**
     * Primitive boolean, false unless set; the class itself never acts on it.
     */
    boolean conceptoVirtual;
    String conceptoSatClave;
    /**
     * Two separate BigDecimal amounts, each null until set; no total of the pair is kept, so a
     * caller needing one must add them and handle null first.
     */
    BigDecimal importeExento;
    BigDecimal importeGravado;

    public RegistroFiniquitoDto() {
    }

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
