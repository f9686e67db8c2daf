/*
 * Builds and stamps an employee's payroll receipt. A caller creates it with the employee, fills in
 * the payment details through setters, then runs accept. accept copies every field into a new
 * CfdiNominaDto tied to the current calculation and hands it to the payroll service's stamping
 * call. The DTO is kept so getNomina can return it afterwards; before accept has run, getNomina
 * returns null.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

public class ReciboNomina extends Accion {

    EmpleadoNominaDto empleado;

    BigDecimal diasPagados;

    BigDecimal antiguedad;

    String serie;

    LocalDate fechaPago;

    String formaPago;

    String condicionesPago;

    String metodoPago;

    String cuentaPago;

    BigDecimal importe;

    CfdiNominaDto nomina;

    /**
     * Defaults are zero days, zero seniority and a zero amount, empty strings for the text fields
     * and no payment date. cuentaPago is not set here and stays null until setCuentaPago is
     * called.
     */
    public ReciboNomina(final EmpleadoNominaDto empleado) {
        super();
        this.empleado = empleado;
        diasPagados = NumericUtils.ZERO;
        antiguedad = NumericUtils.ZERO;
        importe = NumericUtils.ZERO;
        serie = "";
        fechaPago = null;
        formaPago = "";
        condicionesPago = "";
        metodoPago = "";
    }

    public void setDiasPagados(final BigDecimal $) {
        diasPagados = $;
    }

    public void setAntiguedad(final BigDecimal $) {
        antiguedad = $;
    }

    /**
     * The string setters pass input through trimToEmpty, so null becomes an empty string and " 01
     * " becomes "01".
     */
    public void setSerie(final String $) {
        serie = StringUtils.trimToEmpty($);
    }

    public void setFechaPago(final LocalDate $) {
        fechaPago = $;
    }

    public void setFormaPago(final String $) {
        formaPago = StringUtils.trimToEmpty($);
    }

    public void setCondicionesPago(final String $) {
        condicionesPago = StringUtils.trimToEmpty($);
    }

    public void setMetodoPago(final String $) {
        metodoPago = StringUtils.trimToEmpty($);
    }

    public void setCuentaPago(final String $) {
        cuentaPago = StringUtils.trimToEmpty($);
    }

    public void setImporte(final BigDecimal $) {
        importe = $;
    }

    @Override
    public void accept(final ContextoNomina ctx) {
        // A fresh DTO is built on every call, so running accept twice calls the stamping service
        // twice, and getNomina then returns the second one.
        nomina = new CfdiNominaDto();
        nomina.setCalculoId(ctx.getCalculo().getId());
        nomina.setEmpleadoId(empleado.getId());
        nomina.setDiasPagados(diasPagados);
        nomina.setAntiguedad(antiguedad);
        nomina.setSerie(serie);
        nomina.setFechaPago(fechaPago);
        nomina.setFormaPago(formaPago);
        nomina.setCondicionesPago(condicionesPago);
        nomina.setMetodoPago(metodoPago);
        nomina.setCuentaPago(cuentaPago);
        nomina.setImporte(importe);
        // ingresoId is fixed at 0, whatever the other fields hold.
        nomina.setIngresoId(0);
        ctx.getContexto().stampPayrollCfdi(nomina);
    }

    public CfdiNominaDto getNomina() {
        return nomina;
    }

}
