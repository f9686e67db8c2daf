/*
 * Carries the state shared by each severance operation: the JdbcTemplate passed to
 * PayrollJdbcBase, the SeveranceService, the CalculoFiniquitoDto being processed and the
 * LoanMovementService. Operations read these through the getters inside aplicar.
 */
package com.belnovio.cofac.nomina.finiquito.operaciones;

import com.belnovio.cofac.Aux.payroll.formulas.PayrollJdbcBase;
import com.belnovio.cofac.payroll.LoanMovementService;
import com.belnovio.cofac.payroll.SeveranceService;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import org.springframework.jdbc.core.JdbcTemplate;

public class FiniquitoContexto extends PayrollJdbcBase
{
    SeveranceService servicio;
    CalculoFiniquitoDto calculo;
    LoanMovementService movimientos;

    public FiniquitoContexto(JdbcTemplate template, SeveranceService servicio, CalculoFiniquitoDto calculo, LoanMovementService movimientos) 
    {
        // The template goes only to the superclass; this class keeps no field of its own for it.
        super(template);
        this.servicio = servicio;
        this.calculo = calculo;
        this.movimientos = movimientos;
    }

    public SeveranceService getServicio() {
        return servicio;
    }

    public CalculoFiniquitoDto getCalculo() {
        return calculo;
    }

    public LoanMovementService getMovimientos()
    {
        return movimientos;
    }
}
