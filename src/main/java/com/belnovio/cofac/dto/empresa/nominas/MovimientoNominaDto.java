/*
 * Carries one payroll movement row, together with the employee number, hire date, and person name
 * and RFC drawn from two joined tables, for the querier annotations to fill and read. The class
 * annotation names table movimientonomina as alias e. It joins empleadonomina as empl on
 * e.empleado_id, then persona as per on empl.persona_id, and the field annotations pick columns
 * from those aliases. Getters and setters only copy values: nothing here checks, derives or links
 * one field to another, so every value arrives through a setter or the mapping.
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
 * The per join's condition names the empl alias set up by the join above it, so renaming that
 * alias or dropping that join means changing this source too.
 */
@QuerierTable(
    name = "movimientonomina",
    alias = "e",
    joins = {
        @QuerierJoin(name = "empleadonomina", alias = "empl", conditions = {@QuerierJoinCondition(source = "e.empleado_id")}),
        @QuerierJoin(name = "persona", alias = "per", conditions = {@QuerierJoinCondition(source = "empl.persona_id")})})
public class MovimientoNominaDto extends AbstractDto {
    // Marked as the identifier column; like every int field here it reads 0 until set.
    @QuerierColumnId
    int id;
    @QuerierColumn
    LocalDateTime creacion;

    // Columns from the joined tables carry their alias (empl, per); this one names e, the movement
    // table itself, through the empleado_id column that the first join starts from.
    @QuerierColumn("e.empleado_id")
    int empleadoId;
    @QuerierColumn("empl.numero")
    int empleadoNumero;
    @QuerierColumn("empl.fechaingreso")
    LocalDate empleadoFechaIngreso;

    // Read from the employee row rather than the movement row: it is the same column the persona
    // join starts from.
    @QuerierColumn("empl.persona_id")
    int personaId;
    @QuerierColumn("per.nombre")
    String personaNombre;
    @QuerierColumn("per.rfc")
    String personaRfc;

    // Marked nullable in the mapping, but as a primitive int this field has no null value and
    // holds 0 until set; the same goes for the two fields below.
    @QuerierColumn(nullable = true, value = "e.calculonomina_id")
    int calculoNominaId;
    @QuerierColumn(nullable = true, value = "e.calculofiniquito_id")
    int calculoFiniquitoId;
    @QuerierColumn(nullable = true, value = "e.prestamo_id")
    int prestamoId;

    @QuerierColumn
    String control;
    @QuerierColumn
    String tipo;
    @QuerierColumn
    LocalDate fecha;

    // The amounts use BigDecimal, which keeps decimal values exact where double would round; they
    // stay null until set, and calling add or multiply on a null one throws NullPointerException.
    @QuerierColumn
    BigDecimal montoUno;
    @QuerierColumn
    BigDecimal montoDos;
    @QuerierColumn
    BigDecimal interes;
    // Primitive boolean, so it reads false until set.
    @QuerierColumn
    boolean condonado;

    // Year, month and period are plain ints with no range check here, so 0 or a month outside 1 to
    // 12 passes through as given.
    @QuerierColumn
    int anio;
    @QuerierColumn
    int mes;
    @QuerierColumn
    int periodo;

    // Free text, null until set, with no length or content check in this class.
    @QuerierColumn
    String comentarios;

    // The no-argument constructor leaves every field at its default (0, false or null), so all
    // values come in afterwards.
    public MovimientoNominaDto() {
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

    public int getCalculoNominaId() {
        return calculoNominaId;
    }

    public void setCalculoNominaId(int calculoNominaId) {
        this.calculoNominaId = calculoNominaId;
    }

    public int getCalculoFiniquitoId() {
        return calculoFiniquitoId;
    }

    public void setCalculoFiniquitoId(int calculoFiniquitoId) {
        this.calculoFiniquitoId = calculoFiniquitoId;
    }

    public int getPrestamoId() {
        return prestamoId;
    }

    public void setPrestamoId(int prestamoId) {
        this.prestamoId = prestamoId;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public LocalDate getFecha() {
        return fecha;
    }

    public void setFecha(LocalDate fecha) {
        this.fecha = fecha;
    }

    public BigDecimal getMontoUno() {
        return montoUno;
    }

    public void setMontoUno(BigDecimal montoUno) {
        this.montoUno = montoUno;
    }

    public BigDecimal getMontoDos() {
        return montoDos;
    }

    public void setMontoDos(BigDecimal montoDos) {
        this.montoDos = montoDos;
    }

    public BigDecimal getInteres() {
        return interes;
    }

    public void setInteres(BigDecimal interes) {
        this.interes = interes;
    }

    public boolean isCondonado() {
        return condonado;
    }

    public void setCondonado(boolean condonado) {
        this.condonado = condonado;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public int getMes() {
        return mes;
    }

    public void setMes(int mes) {
        this.mes = mes;
    }

    public int getPeriodo() {
        return periodo;
    }

    public void setPeriodo(int periodo) {
        this.periodo = periodo;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }
}
