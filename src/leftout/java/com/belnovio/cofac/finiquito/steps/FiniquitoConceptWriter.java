/*
 * Holds one settlement concept with its exempt and taxed amounts and, once the base class's
 * execute unpacks a template, settlement API and calculation id, turns them into a settlement
 * record for the API's addRegistro. All values are set at construction and only read back through
 * getters, so each step writes one fixed record.
 */
package com.belnovio.cofac.finiquito.steps;

import com.belnovio.cofac.payroll2.FiniquitoApi;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

import org.springframework.jdbc.core.JdbcTemplate;

public class FiniquitoConceptWriter extends AbstractFiniquitoStep {

    ConceptoNominaDto concepto;
    BigDecimal importeExento;
    BigDecimal importeGravado;
    boolean forzarRegistro;

    public FiniquitoConceptWriter(ConceptoNominaDto concepto, BigDecimal importeExento,
                                  BigDecimal importeGravado, boolean forzarRegistro) {
        this.concepto = concepto;
        this.importeExento = importeExento;
        this.importeGravado = importeGravado;
        this.forzarRegistro = forzarRegistro;
    }

    @Override
    public void run(JdbcTemplate template, FiniquitoApi api, int calculoId) {
        // Only record non-zero amounts unless the record is forced
        if (!NumericUtils.eqZero(importeExento) || !NumericUtils.eqZero(importeGravado) || this.forzarRegistro) {
            // Either non-zero amount or the force flag is enough: exempt 0 with taxed 150.00
            // writes a record, while both zero with the flag false writes nothing.
            RegistroFiniquitoDto registroFiniquito = new RegistroFiniquitoDto();
            // The record carries no employee id; calculoId is its only link to the settlement.
            registroFiniquito.setCalculoId(calculoId);
            registroFiniquito.setConcepto(this.concepto.getClave());
            registroFiniquito.setConceptoDescripcion(this.concepto.getDescripcion());
            registroFiniquito.setConceptoTipo(this.concepto.getTipo());
            registroFiniquito.setConceptoVirtual(this.concepto.isVirtual());
            registroFiniquito.setConceptoSatClave(this.concepto.getSatClave());
            registroFiniquito.setImporteExento(this.importeExento);
            registroFiniquito.setImporteGravado(this.importeGravado);
            api.addRegistro(registroFiniquito);
        }
    }

    public ConceptoNominaDto getConcepto() {
        return concepto;
    }

    public BigDecimal getImporteExento() {
        return importeExento;
    }

    public BigDecimal getImporteGravado() {
        return importeGravado;
    }

    public boolean isForzarRegistro() {
        return forzarRegistro;
    }
}
