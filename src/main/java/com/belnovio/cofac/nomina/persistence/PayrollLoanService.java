/*
 * Validates and stores payroll loans and records manual payments against them, keeping each loan
 * row's paid capital, paid interest and balance in line with its movements. Inserts and updates go
 * through validate first, which also normalizes the DTO in place. Employee lookups and all
 * movement reads and writes go through the DAOs obtained from dataContext. createLoanDetail and
 * cancelLoan change a movement and then call approveLoan, which recomputes pagadocapital,
 * pagadointeres and saldo from calculateLoanSchedule; any new path that changes movements needs
 * the same final call to keep the stored balance current. Once a loan has movements, updateLoan
 * locks its financial terms and deleteLoan refuses to remove it.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.payroll.PayrollLoanDao;
import com.belnovio.cofac.dao.base.ProjectedCatalogDao;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PagoCapitalInteresSupport;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.annotations.QuerierJdbc;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.gteZero;

/**
 * Servicio para el manejo de prestamos de nomina
 */
@QuerierJdbc(schemaFunc = "getEmpresaSchema", withPersist = false)
public abstract class PayrollLoanService extends ProjectedCatalogDao<PrestamoNominaDto>
  implements PayrollLoanDao {

  /**
   * Source of the employee DAO and the movement DAO; movement counts read through it decide which
   * edits and deletes are allowed.
   */
  @Autowired
  private EmpresaDataContext dataContext;

  /**
   * Checks a loan DTO before insert or update and mutates it: folio is trimmed to empty, and for a
   * zero rate the interest-only fields are cleared. Type must be Empresa, Fondo or Caja; employee
   * id, amount, periods and periods per year must be positive; the rate may be zero but not
   * negative or null.
   */
  private void validate(PrestamoNominaDto prestamos) {
    Assert.notNull(prestamos, "Dto es nulo");
    Assert.isTrue("Empresa".equals(prestamos.getTipo())
        || "Fondo".equals(prestamos.getTipo())
        || "Caja".equals(prestamos.getTipo()), "El tipo de préstamo es inválido");

    Assert.isTrue(prestamos.getEmpleadoId() > 0, "El empleado no es válido");
    prestamos.setFolio(StringUtils.trimToEmpty(prestamos.getFolio()));
    Assert.isTrue(prestamos.getMonto()!=null && gtZero(prestamos.getMonto()),
      "El monto del préstamo debe ser mayor que 0");
    Assert.isTrue(prestamos.getPeriodos() > 0, "El número de periodos debe ser mayor que 0");
    Assert.isTrue(prestamos.getPeriodosAnio() > 0, "El número de periodos del año debe ser mayor que 0");
    Assert.isTrue(prestamos.getTasaInteres() != null && gteZero(prestamos.getTasaInteres()),
      "La tasa de interés debe ser mayor que 0");
    // With a positive rate the discount type, rate type and interest amount become required. With
    // a rate of exactly 0 the else branch runs instead: tipoDescuento and tipoTasa become empty
    // strings and amortizacion becomes null, so no stale interest data is stored.
    if (gtZero(prestamos.getTasaInteres())) {
      Assert.isTrue("Fijo".equals(prestamos.getTipoDescuento())
        || "Variable".equals(prestamos.getTipoDescuento()), "El tipo de descuento del interés es inválido");
      Assert.isTrue("Monto".equals(prestamos.getTipoTasa())
        || "Anual".equals(prestamos.getTipoTasa()), "El tipo de tasa del interés es inválida");
      Assert.isTrue(prestamos.getInteres() != null && gtZero(prestamos.getInteres()),
        "La tasa de interés es mayor que 0 pero el interés a pagar no");
      // Parsing into a JSONArray and discarding the result only checks that amortizacion is JSON
      // array text; a malformed value throws here, before anything is written.
      new JSONArray(prestamos.getAmortizacion());
    } else {
      prestamos.setTipoDescuento("");
      prestamos.setTipoTasa("");
      prestamos.setAmortizacion(null);
    }
    Assert.notNull(prestamos.getFechaInicio(), "La fecha de inicio del descuento es inválida");
  }

  @Override
  public int createLoan(PrestamoNominaDto prestamos) {
    Assert.notNull(prestamos, "El dto es inválido");
    // A non-zero id means the DTO already refers to a stored loan, which is the job of updateLoan.
    Assert.isTrue(prestamos.getId() == 0, "El id del dto es mayor que cero");
    this.validate(prestamos);

    final EmpleadoNominaDto empleado = this.dataContext.empleadoNominaDao()
      .findOne(Filters.on().eq("e.id", prestamos.getEmpleadoId()).get());

    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no se encuentra Activo");
    // Employees whose fiscal regime PerceptionTypeCatalog2 treats as assimilated may only receive
    // Empresa loans, so Fondo and Caja loans are rejected for them.
    if (PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal())) {
      Assert.isTrue("Empresa".equals(prestamos.getTipo()),
        "El empleado es asimilable, solo se pueden dar préstamos de la empresa");
    }
    // The id is taken from cofac_sequence in the connection schema before the insert, so it can be
    // both stored and returned.
    int id = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
    // A new loan starts with nothing paid: pagadocapital and pagadointeres are ZERO and saldo is
    // set to the full total.
    this.executeUpdate2(Query
      .insert(getTableName(), "prestamonomina")
      .addValue("id", id)
      .addValue("creacion", LocalDateTime.now())
      .addValue("creador", getSchemaName())
      .addValue("tipo", prestamos.getTipo())
      .addValue("empleado_id", empleado.getId())
      .addValue("folio", prestamos.getFolio())
      .addValue("monto", prestamos.getMonto())
      .addValue("periodos", prestamos.getPeriodos())
      .addValue("periodosanio", prestamos.getPeriodosAnio())
      .addValue("tasainteres", prestamos.getTasaInteres())
      .addValue("tipodescuento", prestamos.getTipoDescuento())
      .addValue("tipotasa", prestamos.getTipoTasa())
      .addValue("interes", prestamos.getInteres())
      .addValue("total", prestamos.getTotal())
      .addValue("fechainicio", prestamos.getFechaInicio())
      .addValue("pagadocapital", NumericUtils.ZERO)
      .addValue("pagadointeres", NumericUtils.ZERO)
      .addValue("saldo", prestamos.getTotal())
      .addValue("comentarios", prestamos.getComentarios())
      .addValue("pausado", prestamos.isPausado())
      .addCastValue("amortizacion", "jsonb", prestamos.getAmortizacion())
    );
    return id;
  }

  @Override
  public void updateLoan(PrestamoNominaDto prestamos) {
    Assert.notNull(prestamos, "El dto es inválido");
    Assert.isTrue(prestamos.getId() > 0, "El id del dto es cero");
    this.validate(prestamos);
    // The stored row is the reference both for the locked-term checks and for deciding which
    // columns changed.
    final PrestamoNominaDto dbobj = this.getOneById(prestamos.getId());
    Assert.notNull(dbobj, "El préstamo no existe con el id proporcionado");
    // Once any movement points at the loan, the amount, periods, periods per year, rate, discount
    // type, rate type and start date must match the stored values. Folio, interest, total,
    // comments, pause flag and amortization can still change.
    if (this.dataContext.movimientoNominaDao().getCount(
      Filters.on().eq("prestamoId", dbobj.getId()).get()) > 0) {
      Assert.isTrue(!Helper.isDiff(prestamos.getMonto(), dbobj.getMonto()),
        "El préstamo ya tiene movimientos, no se permite modificar el monto prestado");
      Assert.isTrue(prestamos.getPeriodos() == dbobj.getPeriodos(),
        "El préstamo ya tiene movimientos, no se permite modificar el número de periodos");
      Assert.isTrue(prestamos.getPeriodosAnio() == dbobj.getPeriodosAnio(), "El préstamo ya tiene movimientos," +
        " no se permite modificar el número de periodos totales en el año");
      Assert.isTrue(!Helper.isDiff(prestamos.getTasaInteres(), dbobj.getTasaInteres()),
        "El préstamo ya tiene movimientos, no se permite modificar la tasa de interes");
      Assert.isTrue(!Helper.isDiff(prestamos.getTipoDescuento(), dbobj.getTipoDescuento()),
        "El préstamo ya tiene movimientos, no se permite modificar el tipo de descuento");
      Assert.isTrue(!Helper.isDiff(prestamos.getTipoTasa(), dbobj.getTipoTasa()),
        "El préstamo ya tiene movimientos, no se permite modificar el tipo de tasa");
      Assert.isTrue(!Helper.isDiff(prestamos.getFechaInicio(), dbobj.getFechaInicio()),
        "El préstamo ya tiene movimientos, no se permite modificar la fecha de inicio de los descuentos");
    }
    // Only columns whose value differs from the stored row are added, so an unchanged DTO produces
    // no statement; saldo and the paid columns are not written here.
    final Query query = Query.update(getTableName(), "prestamonomina");
    if (Helper.isDiff(prestamos.getFolio(), dbobj.getFolio()))
      query.addValue("folio", prestamos.getFolio());

    if (Helper.isDiff(prestamos.getMonto(), dbobj.getMonto()))
      query.addValue("monto", prestamos.getMonto());

    if (prestamos.getPeriodos() != dbobj.getPeriodos())
      query.addValue("periodos", prestamos.getPeriodos());

    if (prestamos.getPeriodosAnio() != dbobj.getPeriodosAnio())
      query.addValue("periodosanio", prestamos.getPeriodosAnio());

    if (Helper.isDiff(prestamos.getTasaInteres(), dbobj.getTasaInteres()))
      query.addValue("tasainteres", prestamos.getTasaInteres());

    if (Helper.isDiff(prestamos.getTipoDescuento(), dbobj.getTipoDescuento()))
      query.addValue("tipodescuento", prestamos.getTipoDescuento());

    if (Helper.isDiff(prestamos.getTipoTasa(), dbobj.getTipoTasa()))
      query.addValue("tipotasa", prestamos.getTipoTasa());

    if (Helper.isDiff(prestamos.getInteres(), dbobj.getInteres()))
      query.addValue("interes", prestamos.getInteres());

    if (Helper.isDiff(prestamos.getTotal(), dbobj.getTotal()))
      query.addValue("total", prestamos.getTotal());

    if (Helper.isDiff(prestamos.getFechaInicio(), dbobj.getFechaInicio()))
      query.addValue("fechainicio", prestamos.getFechaInicio());

    if (Helper.isDiff(prestamos.getComentarios(), dbobj.getComentarios()))
      query.addValue("comentarios", prestamos.getComentarios());

    if (prestamos.isPausado() != dbobj.isPausado())
      query.addValue("pausado", prestamos.isPausado());

    if (Helper.isDiff(prestamos.getAmortizacion(), dbobj.getAmortizacion()))
      query.addCastValue("amortizacion", "jsonb", prestamos.getAmortizacion());

    if (query.getValues().size() > 0)
      this.executeUpdate2(query.add(Restrictions.eq("id", dbobj.getId())));

  }

  @Override
  public void deleteLoan(int loanId) {
    Assert.isTrue(loanId > 0, "Id es cero");
    final PrestamoNominaDto dto = this.getOneById(loanId);
    Assert.notNull(dto, "El prestamo no existe con el id proporcionado");
    // A loan with any movement cannot be deleted, and the delete must affect exactly one row or
    // the call fails.
    Assert.isTrue(this.dataContext.movimientoNominaDao()
        .getCount(Filters.on().eq("prestamoId", dto.getId()).get()) == 0,
      "No se puede eliminar el prestamo por que ya posee abonos");

    Assert.isTrue(this.executeUpdate2(Query
      .delete(getTableName(), "prestamonomina")
      .add(Restrictions.eq("id", dto.getId()))) == 1, "Ocurrió un error al eliminar el préstamo");
  }

  @Override
  public void setLoansStatus(List<Integer> idsPrestamos, boolean status) {
    Assert.notEmpty(idsPrestamos, "El listado de préstamos es inválido");
    // The extra pausado = !status filter limits the update to loans that actually change state.
    // With status true, only rows whose pausado is false are set to true, and ids already paused
    // or not found are skipped without error.
    this.executeUpdate2(Query
      .update(getTableName(), "prestamonomina")
      .addValue("pausado", status)
      .add(Restrictions.in("id", idsPrestamos))
      .add(Restrictions.eq("pausado", !status))
    );
  }

  @Override
  public int createLoanDetail(int loanId, LocalDate fecha, BigDecimal capital, BigDecimal interes, boolean condonado, String comentarios) {
    Assert.isTrue(loanId > 0, "Id es cero");
    Assert.notNull(fecha, "La fecha es inválida");
    // Capital must be positive while interest may be zero, so a payment can be capital only.
    Assert.isTrue(capital != null && gtZero(capital), "El pago a capital debe ser mayor que cero");
    Assert.isTrue(interes != null && gteZero(interes), "El pago a interés debe ser mayor que cero");
    final PrestamoNominaDto dto = this.getOneById(loanId);
    Assert.notNull(dto, "El prestamo no existe con el id proporcionado");

    final BigDecimal abono = NumericUtils.bgAdd(capital, interes);
    /* Saldo actual*/
    final PagoCapitalInteresSupport pagos = this.dataContext.movimientoNominaDao().calculateLoanSchedule(dto);
    final BigDecimal capitalSaldo = NumericUtils.bgDel(dto.getMonto(), pagos.getCapital());
    final BigDecimal interesSaldo = NumericUtils.bgDel(dto.getInteres(), pagos.getInteres());
    final BigDecimal saldo = NumericUtils.bgAdd(capitalSaldo, interesSaldo);
    Assert.isTrue(gtZero(saldo), "El préstamo ya fué saldado en su totalidad");

    // The payment as a whole, and each of its capital and interest parts, must fit within the
    // matching remaining balance.
    Assert.isTrue(NumericUtils.lte(abono, saldo),
      "El abono a realizar es mayor al saldo del préstamo");
    Assert.isTrue(NumericUtils.lte(capital, capitalSaldo),
      "El pago de capital a realizar es mayor al saldo del capital");
    Assert.isTrue(NumericUtils.lte(interes, interesSaldo),
      "El pago de capital a realizar es mayor al saldo del interes");
    // Only one manual payment per loan and date is allowed.
    Assert.isTrue(this.dataContext.movimientoNominaDao().getCount(Filters.on()
        .eq("prestamoId", dto.getId())
        .eq("tipo", "Abono Manual")
        .eq("fecha", fecha)
        .get()) == 0,
      "Ya existe otro abono capturado manualmente la fecha seleccionada");

    // The movement is tagged Préstamo/Abono Manual and carries capital in montoUno, zero in
    // montoDos and interest separately; cancelLoan only accepts movements of this Abono Manual
    // type.
    final MovimientoNominaDto mov = new MovimientoNominaDto();
    mov.setEmpleadoId(dto.getEmpleadoId());
    mov.setPrestamoId(dto.getId());
    mov.setControl("Préstamo");
    mov.setTipo("Abono Manual");
    mov.setFecha(fecha);

    mov.setMontoUno(capital);
    mov.setMontoDos(NumericUtils.ZERO);
    mov.setInteres(interes);
    mov.setCondonado(condonado);
    mov.setComentarios(comentarios);
    final int movimientoId = this.dataContext.movimientoNominaDao().saveLoanMovement(mov);
    // Called after the movement is saved, so the recomputed schedule includes it.
    this.approveLoan(dto);
    return movimientoId;
  }

  @Override
  public void cancelLoan(int movimiId) {
    final MovimientoNominaDto mov = this.dataContext.movimientoNominaDao().getOneById(movimiId);
    Assert.notNull(mov, "El abono no existe con el id proporcionado");
    Assert.isTrue(mov.getPrestamoId() > 0, "El abono no pertenece a un préstamo");
    // Movements of any other type come from payroll calculation and cannot be cancelled here.
    Assert.isTrue("Abono Manual".equals(mov.getTipo()),
      "No se puede eliminar por que el abono fue creado via cálculo de nómina");
    final PrestamoNominaDto dto = this.getOneById(mov.getPrestamoId());
    // The movement is handed to updateLoanMovement, and approveLoan then recomputes the loan's
    // stored totals from the movements as they stand afterwards.
    this.dataContext.movimientoNominaDao().updateLoanMovement(mov);
    this.approveLoan(dto);
  }

  @Override
  public void approveLoan(PrestamoNominaDto dto) {
    // pagadocapital and pagadointeres take the schedule's capital and interest, and saldo is
    // derived from the loan total and the sum of the two.
    final PagoCapitalInteresSupport pagos = this.dataContext.movimientoNominaDao().calculateLoanSchedule(dto);
    this.executeUpdate2(Query
      .update(getTableName(), "prestamonomina")
      .addValue("pagadocapital", pagos.getCapital())
      .addValue("pagadointeres", pagos.getInteres())
      .addValue("saldo",
        NumericUtils.bgDel(dto.getTotal(),
          NumericUtils.bgAdd(pagos.getCapital(), pagos.getInteres())))
      .add(Restrictions.eq("id", dto.getId())));
  }

}
