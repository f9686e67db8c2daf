/*
 * One payroll concept amount within a severance calculation; applied to a FiniquitoContexto, it
 * builds a RegistroFiniquitoDto from the concept's fields plus the exempt and taxed amounts and
 * hands it to the context's SeveranceService, skipping zero amounts unless flagged virtual.
 */
package com.belnovio.cofac.nomina.finiquito.operaciones;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

public class ConceptoFiniquito extends OperacionFiniquito {

    ConceptoNominaDto concepto;
    BigDecimal importeExento;
    BigDecimal importeGravado;
    /**
     * Constructor flag that forces a record even when both amounts are zero; it is separate from
     * concepto.isVirtual(), which is the value written to the DTO.
     */
    boolean virtual;

    public ConceptoFiniquito(ConceptoNominaDto attribute, BigDecimal exento, BigDecimal gravado, boolean virtuxl) {
        concepto = attribute;
        importeExento = exento;
        importeGravado = gravado;
        virtual = virtuxl;
    }

    @Override
    public void aplicar(FiniquitoContexto contexto) {
        // Skips only when both amounts are zero and the flag is false; for example, exento 0,
        // gravado 0 and virtual true still writes a record.
        if (NumericUtils.eqZero(importeExento) && NumericUtils.eqZero(importeGravado) && virtual == false) {
            return;
        }
        RegistroFiniquitoDto dto = new RegistroFiniquitoDto();
        dto.setCalculoId(contexto.getCalculo().getId());
        dto.setConcepto(concepto.getClave());
        dto.setConceptoDescripcion(concepto.getDescripcion());
        dto.setConceptoTipo(concepto.getTipo());
        dto.setConceptoVirtual(concepto.isVirtual());
        dto.setConceptoSatClave(concepto.getSatClave());
        dto.setImporteExento(importeExento);
        dto.setImporteGravado(importeGravado);
        contexto.getServicio().addSeveranceRecord(dto);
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

    public boolean isVirtual() {
        return virtual;
    }

}
