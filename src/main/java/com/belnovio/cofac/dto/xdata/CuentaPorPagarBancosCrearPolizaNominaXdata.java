package com.belnovio.cofac.dto.xdata;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the relations, incomes, perceptions and deductions used together for a payroll policy. All
 * four lists start null and are exposed as the same instances, not copies.
 */
public class CuentaPorPagarBancosCrearPolizaNominaXdata implements Serializable {

    /**
     * Contiene las relaciones a afectar
     */
    List<RelacionPolizaSimpleDto> relaciones;
    /**
     * Contiene los ingresos a afectados
     */
    List<IngresoDto> ingresos;
    /**
     * Percepciones del modulo de nóminas
     */
    List<PercepcionConsultaDto> percepciones;
    /**
     * Deducciones del modulo de nóminas
     */
    List<DeduccionConsultaDto> deducciones;

    /**
     * Relaciones Poliza Simple
     * @return the relaciones
     */
    public List<RelacionPolizaSimpleDto> getRelaciones() {
        // Returns the stored instance, so changes made by the caller show up here as well.
        return relaciones;
    }

    /**
     * Relaciones Poliza Simple
     * @param relaciones the relaciones to set
     */
    public void setRelaciones(List<RelacionPolizaSimpleDto> relaciones) {
        this.relaciones = relaciones;
    }

    /**
     * Ingresos asociados al pago
     * @return the ingresos
     */
    public List<IngresoDto> getIngresos() {
        return ingresos;
    }

    /**
     * Ingresos asociados al pago
     * @param ingresos the ingresos to set
     */
    public void setIngresos(List<IngresoDto> ingresos) {
        // Keeps the reference given, and null is accepted.
        this.ingresos = ingresos;
    }

    /**
     * Percepciones Modulo Nominas
     * @return the percepciones
     */
    public List<PercepcionConsultaDto> getPercepciones() {
        return percepciones;
    }

    /**
     * Percepciones Modulo Nominas
     * @param percepciones the percepciones to set
     */
    public void setPercepciones(List<PercepcionConsultaDto> percepciones) {
        // Percepciones and deducciones are set separately. Nothing here requires both to be
        // present.
        this.percepciones = percepciones;
    }

    /**
     * Deducciones Modulo Nominas
     * @return the deducciones
     */
    public List<DeduccionConsultaDto> getDeducciones() {
        return deducciones;
    }

    /**
     * Deducciones Modulo Nominas
     * @param deducciones the deducciones to set
     */
    public void setDeducciones(List<DeduccionConsultaDto> deducciones) {
        this.deducciones = deducciones;
    }
}
