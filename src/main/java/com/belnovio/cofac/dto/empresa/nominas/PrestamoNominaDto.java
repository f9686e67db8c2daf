/*
 * Carries one payroll loan row, together with the employee number, hire date, and person name and
 * RFC from two joined tables, for the querier annotations to fill and read. The class annotation
 * names table prestamonomina as alias e. It joins empleadonomina (empl) on e.empleado_id and
 * persona (per) on empl.persona_id, the same join chain as MovimientoNominaDto. Loan terms,
 * totals, paid amounts and balance sit side by side, but the class only stores them. No setter
 * recomputes another field, so a caller that changes monto, interes or a paid amount must also set
 * total and saldo if those are to agree.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import com.belnovio.querier.annotations.QuerierColumn;
import com.belnovio.querier.annotations.QuerierColumnId;
import com.belnovio.querier.annotations.QuerierJoin;
import com.belnovio.querier.annotations.QuerierJoinCondition;
import com.belnovio.querier.annotations.QuerierTable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * As in the movement mapping, the per join refers to the empl alias from the join above it, so the
 * two must change together.
 */
@QuerierTable(
    name = "prestamonomina",
    alias = "e",
    joins = {
        @QuerierJoin(name = "empleadonomina", alias = "empl", conditions = {@QuerierJoinCondition(source = "e.empleado_id")}),
        @QuerierJoin(name = "persona", alias = "per", conditions = {@QuerierJoinCondition(source = "empl.persona_id")})})
public class PrestamoNominaDto extends AbstractDto {

    // Identifier column; it reads 0 until set, like every int field here.
    @QuerierColumnId
    int id;
    @QuerierColumn
    LocalDateTime creacion;
    @QuerierColumn
    String creador;
    @QuerierColumn
    String tipo;

    // Joined columns name their alias; this one is the loan row's own employee reference, the
    // column the empl join starts from.
    @QuerierColumn("e.empleado_id")
    int empleadoId;
    @QuerierColumn("empl.numero")
    int empleadoNumero;
    @QuerierColumn("empl.fechaingreso")
    LocalDate empleadoFechaIngreso;

    // Taken from the employee row, not the loan row; it is the column the persona join starts
    // from.
    @QuerierColumn("empl.persona_id")
    int personaId;
    @QuerierColumn("per.nombre")
    String personaNombre;
    @QuerierColumn("per.rfc")
    String personaRfc;

    @QuerierColumn
    String folio;
    // Amounts and the rate are BigDecimal so decimal values stay exact; they read null until set,
    // and calling add or multiply on a null one throws NullPointerException.
    @QuerierColumn
    BigDecimal monto;
    // The period count and the periods per year are kept as given, with no check here for zero or
    // negatives, so a caller dividing by either must guard against 0.
    @QuerierColumn
    int periodos;
    @QuerierColumn
    int periodosAnio;
    @QuerierColumn
    BigDecimal tasaInteres;
    // The discount and rate types are free strings; this class enforces no set of allowed values.
    @QuerierColumn
    String tipoDescuento;
    @QuerierColumn
    String tipoTasa;

    // Stored values, not derived ones: the class computes neither interes nor total from monto,
    // tasaInteres and periodos.
    @QuerierColumn
    BigDecimal interes;
    @QuerierColumn
    BigDecimal total;

    @QuerierColumn
    LocalDate fechaInicio;

    // The paid capital, paid interest and balance are likewise stored as given; saldo does not
    // change when the paid amounts do.
    @QuerierColumn
    BigDecimal pagadoCapital;
    @QuerierColumn
    BigDecimal pagadoInteres;
    @QuerierColumn
    BigDecimal saldo;

    @QuerierColumn
    String comentarios;

    // Primitive boolean, so it reads false until set.
    @QuerierColumn
    boolean pausado;

    // Kept as a single string; its format is neither parsed nor checked in this class.
    @QuerierColumn
    String amortizacion;

    // The no-argument constructor leaves every field at its default, so values arrive only through
    // the setters or the mapping.
    public PrestamoNominaDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDateTime getCreacion() {
        return creacion;
    }

    public void setCreacion(LocalDateTime creacion) {
        this.creacion = creacion;
    }

    public String getCreador() {
        return creador;
    }

    public void setCreador(String creador) {
        this.creador = creador;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public int getEmpleadoNumero() {
        return empleadoNumero;
    }

    public void setEmpleadoNumero(int empleadoNumero) {
        this.empleadoNumero = empleadoNumero;
    }

    public LocalDate getEmpleadoFechaIngreso() {
        return empleadoFechaIngreso;
    }

    public void setEmpleadoFechaIngreso(LocalDate empleadoFechaIngreso) {
        this.empleadoFechaIngreso = empleadoFechaIngreso;
    }

    public int getPersonaId() {
        return personaId;
    }

    public void setPersonaId(int personaId) {
        this.personaId = personaId;
    }

    public String getPersonaNombre() {
        return personaNombre;
    }

    public void setPersonaNombre(String personaNombre) {
        this.personaNombre = personaNombre;
    }

    public String getPersonaRfc() {
        return personaRfc;
    }

    public void setPersonaRfc(String personaRfc) {
        this.personaRfc = personaRfc;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public int getPeriodos() {
        return periodos;
    }

    public void setPeriodos(int periodos) {
        this.periodos = periodos;
    }

    public int getPeriodosAnio() {
        return periodosAnio;
    }

    public void setPeriodosAnio(int periodosAnio) {
        this.periodosAnio = periodosAnio;
    }

    public BigDecimal getTasaInteres() {
        return tasaInteres;
    }

    public void setTasaInteres(BigDecimal tasaInteres) {
        this.tasaInteres = tasaInteres;
    }

    public String getTipoDescuento() {
        return tipoDescuento;
    }

    public void setTipoDescuento(String tipoDescuento) {
        this.tipoDescuento = tipoDescuento;
    }

    public String getTipoTasa() {
        return tipoTasa;
    }

    public void setTipoTasa(String tipoTasa) {
        this.tipoTasa = tipoTasa;
    }

    public BigDecimal getInteres() {
        return interes;
    }

    public void setInteres(BigDecimal interes) {
        this.interes = interes;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public LocalDate getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(LocalDate fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public BigDecimal getPagadoCapital() {
        return pagadoCapital;
    }

    public void setPagadoCapital(BigDecimal pagadoCapital) {
        this.pagadoCapital = pagadoCapital;
    }

    public BigDecimal getPagadoInteres() {
        return pagadoInteres;
    }

    public void setPagadoInteres(BigDecimal pagadoInteres) {
        this.pagadoInteres = pagadoInteres;
    }

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }

    public boolean isPausado() {
        return pausado;
    }

    public void setPausado(boolean pausado) {
        this.pausado = pausado;
    }

    public String getAmortizacion() {
        return amortizacion;
    }

    public void setAmortizacion(String amortizacion) {
        this.amortizacion = amortizacion;
    }
}
