/*
 * Keeps a per-employee ledger in the movimientonomina table for two controls, "Fondo" and "Caja":
 * initial balances dated at the hire date, dated "Entrega" payouts stored as negative amounts, and
 * rows tied to a loan and to a payroll or severance calculation. Every insert goes through
 * saveLoanMovement, which draws its id from a sequence. Each public method checks its rules with
 * Spring Assert before writing, so a broken rule throws IllegalArgumentException. Employee,
 * calculation and loan data come from DAOs reached through the injected EmpresaDataContext. The
 * last three methods read the affected loan ids, delete the movements, and then pass each loan to
 * approveLoan.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PagoCapitalInteresSupport;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.dao.base.ProjectedCatalogDao;
import com.belnovio.cofac.payroll.LoanMovementService;
import com.belnovio.cofac.payroll.PayrollLoanDao;
import com.belnovio.querier.Query;
import com.belnovio.querier.annotations.QuerierJdbc;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Abstract JDBC DAO over movimientonomina that implements the loan-movement operations, using the
 * inherited query helpers (queryInt, getCount, getList, executeUpdate2, baseQuery,
 * mapPropertyName) against the schema named by the annotation.
 */
@QuerierJdbc(schemaFunc = "getEmpresaSchema", withPersist = false)
public abstract class MovimientoNominaService extends ProjectedCatalogDao<MovimientoNominaDto> implements LoanMovementService {

    /**
     * Source of the employee, payroll-calculation, loan and movement DAOs that these methods query
     * alongside this table.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    @Override
    public int saveLoanMovement(MovimientoNominaDto movimiento) {
        // The id is taken from cofac_sequence in the connection's schema before the insert, so the
        // caller receives the new key without reading it back.
        final int id = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
        // Linked ids of zero or less are written as SQL null, so a DTO with no payroll
        // calculation, severance or loan leaves those columns empty; creacion is stamped with the
        // current time.
        executeUpdate2(Query.insert(getTableName(), "movimientonomina")
            .addValue("id", id)
            .addValue("creacion", LocalDateTime.now())
            .addValue("empleado_id", movimiento.getEmpleadoId())
            .addValue("calculonomina_id", (movimiento.getCalculoNominaId() > 0) ? movimiento.getCalculoNominaId() : null)
            .addValue("calculofiniquito_id", (movimiento.getCalculoFiniquitoId() > 0) ? movimiento.getCalculoFiniquitoId() : null)
            .addValue("prestamo_id", (movimiento.getPrestamoId() > 0) ? movimiento.getPrestamoId() : null)
            .addValue("control", movimiento.getControl())
            .addValue("tipo", movimiento.getTipo())
            .addValue("fecha", movimiento.getFecha())
            .addValue("montouno", movimiento.getMontoUno())
            .addValue("montodos", movimiento.getMontoDos())
            .addValue("interes", movimiento.getInteres())
            .addValue("condonado", movimiento.isCondonado())
            .addValue("anio", movimiento.getAnio())
            .addValue("mes", movimiento.getMes())
            .addValue("periodo", movimiento.getPeriodo())
            .addValue("comentarios", movimiento.getComentarios())
        );
        return id;
    }

    @Override
    public void updateLoanMovement(MovimientoNominaDto movimiento) {
        // Deletes the row whose id matches and fails with the message unless exactly one row was
        // affected; deleteLoanMovement removes an initial balance through this call.
        Assert.isTrue(
            executeUpdate2(
                Query.delete(getTableName(), "movimientonomina")
                    .add(Restrictions.eq("id", movimiento.getId()))
            ) == 1,
            "Ocurrió un error al eliminar el movimiento"
        );
    }

    @Override
    public int registerLoanPayment(int empleadoId, String control, BigDecimal montoUno, BigDecimal montoDos, String comentarios) {
        // The employee must exist and have status "Alta" before any initial balance is recorded.
        final EmpleadoNominaDto empleado = dataContext.empleadoNominaDao().findOne(Filters.on()
            .eq("e.id", empleadoId)
            .get()
        );
        Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
        Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no se encuentra activo");

        // Only the two controls are accepted, and the employee amount must be strictly positive.
        Assert.isTrue("Fondo".equals(control) || "Caja".equals(control), "El control para el movimiento de nómina es inválido, debe ser Fondo o Caja");
        Assert.isTrue(montoUno != null && NumericUtils.gtZero(montoUno), "El monto uno debe ser mayor que cero");

        // For Fondo the company amount must match the employee amount, so 1000 and 1000 passes
        // while 1000 and 900 fails; for Caja any given montoDos is ignored and 0 is stored.
        if("Fondo".equals(control)) {
            Assert.isTrue(montoDos != null && NumericUtils.eq(montoDos, montoUno), "El monto de la empresa debe ser igual al monto del empleado");
        } else {
            montoDos = NumericUtils.ZERO;
        }

        // At most one SaldoInicial may exist per control, employee and hire date; a second call
        // fails until the first is removed with deleteLoanMovement.
        Assert.isTrue(
            getCount(Filters.on()
                .eq("control", control)
                .eq("empleadoId", empleado.getId())
                .eq("fecha", empleado.getFechaIngreso())
                .eq("tipo", "SaldoInicial")
                .get()
            ) == 0,
            "El movimiento de saldo inicial ya existe, debe eliminarlo y crearlo nuevamente"
        );

        // The initial balance is dated at the hire date, and year and month come from that date,
        // so a hire in March gives mes 3; periodo is fixed at 0.
        final MovimientoNominaDto movimiento = new MovimientoNominaDto();
        movimiento.setEmpleadoId(empleado.getId());
        movimiento.setControl(control);
        movimiento.setTipo("SaldoInicial");
        movimiento.setFecha(empleado.getFechaIngreso());
        movimiento.setMontoUno(montoUno);
        movimiento.setMontoDos(montoDos);
        movimiento.setInteres(NumericUtils.ZERO);
        movimiento.setAnio(empleado.getFechaIngreso().getYear());
        movimiento.setMes(empleado.getFechaIngreso().getMonthValue());
        movimiento.setPeriodo(0);
        movimiento.setComentarios(comentarios);
        return saveLoanMovement(movimiento);
    }

    @Override
    public void applyLoanInterest(String control, LocalDate fecha, String comentarios, Map<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> pagos) {
        // fecha may not be later than two months after today; an empty or null map is rejected.
        Assert.isTrue("Fondo".equals(control) || "Caja".equals(control), "El control para el movimiento de nómina es inválido, debe ser Fondo o Caja");
        Assert.isTrue(fecha != null, "La fecha es inválida");
        Assert.isTrue(LocalDateUtils.lte(fecha, LocalDate.now().plusMonths(2)), "La fecha de entrega no debe ser mayor a 2 meses a partir de hoy");
        Assert.notEmpty(pagos, "El listado de pagos es inválido");

        // Rejects the whole batch if any employee in pagos already has a movement of this control
        // on the same date, whatever its type.
        for(MovimientoNominaDto movimiento : getList(Filters.on().eq("control", control).eq("fecha", fecha).get())) {
            Assert.isTrue(!pagos.containsKey(movimiento.getEmpleadoId()), String.format("La entrega para el empleado %s ya existe en la fecha indicada", movimiento.getPersonaNombre()));
        }

        // Loads every employee in the batch with one IN query, with no ordering or paging, and
        // indexes them by id for the two passes below.
        final Map<Integer, EmpleadoNominaDto> empleadosPorId = dataContext.empleadoNominaDao()
            .findPage(Filters.on()
                .in("e.id", pagos.keySet().stream().collect(Collectors.toList()))
                .get(),
                null,
                -1,
                -1
            )
            .stream()
            .collect(Collectors.toMap(e -> e.getId(), Function.identity()));

        // All checks run in this first pass, so a bad entry stops the call before the second pass
        // inserts any row. In each triple, left is the employee amount, middle the company amount
        // (required and positive only for Fondo), and right the interest.
        for(Map.Entry<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> entry : pagos.entrySet()) {
            final EmpleadoNominaDto empleado = empleadosPorId.get(entry.getKey());
            // A key with no matching employee comes back as null from the map, which is reported
            // here.
            Assert.notNull(empleado, "No todos los empleados en el listado de pagos existen");
            Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no se encuentra activo: " + empleado.getPersonaNombre());
            Assert.notNull(entry.getValue(), "El valor del pago es nulo");
            Assert.notNull(entry.getValue().getLeft(), "El monto del empleado a entregar es inválido para: " + empleado.getPersonaNombre());
            Assert.isTrue(NumericUtils.gtZero(entry.getValue().getLeft()), "El monto del empleado a entregar es 0 para: " + empleado.getPersonaNombre());
            if("Fondo".equals(control)) {
                Assert.notNull(entry.getValue().getMiddle(), "El monto de la empresa a entregar es inválido para: " + empleado.getPersonaNombre());
                Assert.isTrue(NumericUtils.gtZero(entry.getValue().getMiddle()), "El monto de la empresa a entregar es 0 para: " + empleado.getPersonaNombre());
            }
        }

        final int ejercicio = fecha.getYear();
        final int periodo = fecha.getMonthValue();

        // Blank or whitespace-only comments are stored as null.
        final String comentariosNulos = StringUtils.trimToNull(comentarios);

        // Each payout is stored negated, so left 500 and middle 500 under Fondo become montoUno
        // -500 and montoDos -500; under Caja montoDos is 0. A null interest is turned into a value
        // by safeBg instead of being stored as null.
        for(Map.Entry<Integer, Triple<BigDecimal, BigDecimal, BigDecimal>> entry : pagos.entrySet()) {
            final EmpleadoNominaDto empleado = empleadosPorId.get(entry.getKey());
            final MovimientoNominaDto movimiento = new MovimientoNominaDto();
            movimiento.setEmpleadoId(empleado.getId());
            movimiento.setControl(control);
            movimiento.setTipo("Entrega");
            movimiento.setFecha(fecha);
            movimiento.setMontoUno(entry.getValue().getLeft().negate());
            movimiento.setMontoDos("Fondo".equals(control) ? entry.getValue().getMiddle().negate() : NumericUtils.ZERO);
            movimiento.setInteres(NumericUtils.safeBg(entry.getValue().getRight()));
            movimiento.setAnio(ejercicio);
            movimiento.setMes(periodo);
            movimiento.setPeriodo(0);
            movimiento.setComentarios(comentariosNulos);
            saveLoanMovement(movimiento);
        }
    }

    @Override
    public void deleteLoanMovement(int id) {
        // Only an initial balance can be removed here, and only while the employee is active and
        // the movement still falls on the current hire date.
        final MovimientoNominaDto movimiento = dataContext.movimientoNominaDao().getOneById(id);
        Assert.notNull(movimiento, "El abono no existe con el id proporcionado");
        Assert.isTrue("SaldoInicial".equals(movimiento.getTipo()), "No se puede eliminar el movimiento por que no es saldo inicial");
        final EmpleadoNominaDto empleado = dataContext.empleadoNominaDao().findOne(Filters.on()
            .eq("e.id", movimiento.getEmpleadoId())
            .get()
        );
        Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no se encuentra activo");
        Assert.isTrue(LocalDateUtils.eq(empleado.getFechaIngreso(), movimiento.getFecha()), "El movimiento no corresponde a la fecha de ingreso del empleado");
        // Counts Entrega rows of the same control dated after the hire date; any such payout
        // blocks removal of the initial balance.
        Assert.isTrue(
            queryInt(baseQuery()
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq(mapPropertyName("control"), movimiento.getControl()))
                .add(Restrictions.eq(mapPropertyName("tipo"), "Entrega"))
                .add(Restrictions.eq(mapPropertyName("empleadoId"), movimiento.getEmpleadoId()))
                .add(Restrictions.gt(mapPropertyName("fecha"), movimiento.getEmpleadoFechaIngreso()))
            ) == 0,
            "Ya existen entregas al empleado, no se puede eliminar el saldo inicial"
        );
        updateLoanMovement(movimiento);
    }

    @Override
    public void cancelLoanMovement(int id) {
        // Only the latest payout can be cancelled: any Entrega of the same control for this
        // employee dated later blocks it.
        final MovimientoNominaDto movimiento = getOneById(id);
        Assert.notNull(movimiento, "El movimiento de entrega no existe con el id proporcionado");
        Assert.isTrue("Entrega".equals(movimiento.getTipo()), "El movimiento no es de tipo Entrega");
        //Validar que no se pueda eliminar una entrega anterior a otras registradas para el empleado
        Assert.isTrue(
            getCount(Filters.on()
                .eq("control", movimiento.getControl())
                .eq("tipo", movimiento.getTipo())
                .eq("empleadoId", movimiento.getEmpleadoId())
                .gt("fecha", movimiento.getFecha())
                .get()
            ) == 0,
            "No se puede eliminar la entrega por que existen entregas posteriores al empleado"
        );
        //Buscar que no exista un CFDI para el empleado con el calculo de la fecha de pago calculada
        final EmpleadoNominaDto empleado = dataContext.empleadoNominaDao().findOne(Filters.on()
            .eq("e.id", movimiento.getEmpleadoId())
            .get()
        );
        // Requires the employee to be active and the hire date to be strictly before the payout,
        // so a payout made before a later rehire cannot be cancelled.
        Assert.isTrue("Alta".equals(empleado.getStatus()), "No se puede eliminar la entrega por que el empleado fue dado de baja");
        Assert.isTrue(LocalDateUtils.lt(empleado.getFechaIngreso(), movimiento.getFecha()),
            "No se puede eliminar la entrega por que el empleado fue dado de baja y recontratado");

        // Finds the payroll calculation whose tipo equals the control and whose payment date
        // equals the payout date; if one exists, the cancellation is refused once a cfdinomina row
        // exists for this employee and that calculation.
        final CalculoNominaDto calculo = dataContext.calculoNominaDao().findOne(Filters.on()
            .eq("e.tipo", movimiento.getControl())
            .eq("e.pago", movimiento.getFecha())
            .get()
        );
        if(calculo != null) {
            Assert.isTrue(queryInt(Query.select(getConnectionProvider().getSchema(), "cfdinomina as e")
                    .setProjection(Projections.count("e.*"))
                    .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                    .add(Restrictions.eq("e.calculo_id", calculo.getId()))
                ) == 0,
                "No se puede eliminar la entrega por que ya generó su cálculo de nómina (reparto)"
            );
        }
        // Deletes by employee, control, type and date rather than by id, so every Entrega row
        // matching those four values is removed together.
        executeUpdate2(Query.delete(getTableName(), "movimientonomina")
            .add(Restrictions.eq("empleado_id", movimiento.getEmpleadoId()))
            .add(Restrictions.eq("control", movimiento.getControl()))
            .add(Restrictions.eq("tipo", movimiento.getTipo()))
            .add(Restrictions.eq("fecha", movimiento.getFecha()))
        );
    }

    @Override
    public PagoCapitalInteresSupport calculateLoanSchedule(PrestamoNominaDto prestamo) {
        // Sums montoUno as capital and interes as interest over every movement of the loan;
        // coalesce makes a loan with no movements return 0 and 0 instead of null.
        return queryOne(baseQuery()
            .setProjection(Projections.createList()
                .add(Projections.sql(String.format("coalesce(sum(%s), 0)", mapPropertyName("montoUno")), "capital"))
                .add(Projections.sql(String.format("coalesce(sum(%s), 0)", mapPropertyName("interes")), "interes"))
            )
            .add(Restrictions.eq(mapPropertyName("prestamoId"), prestamo.getId()))
            , (ResultSet rs, int rn) -> {
            try {
                // Columns are read by position: 1 is capital and 2 is interest, matching the
                // projection order above.
                return new PagoCapitalInteresSupport(rs.getBigDecimal(1), rs.getBigDecimal(2));
            } catch(Throwable t) {
                // sneakyThrow lets SQLException leave the lambda without wrapping it, and the
                // throw keeps the compiler satisfied that the lambda returns.
                throw sneakyThrow(t);
            }
        });
    }

    @Override
    public void linkLoanCfdi(CfdiNominaDto cfdi, CalculoNominaDto calculo) {
        // The loan ids must be read before the delete, because the movements that link them are
        // what gets removed.
        final PayrollLoanDao loanDao = dataContext.prestamoNominaDao();
        List<PrestamoNominaDto> prestamos = Collections.emptyList();
        final List<Integer> prestamoIds = queryIntegers(
            baseQuery()
                .setProjection(Projections.distinct(mapPropertyName("prestamoId")))
                .add(Restrictions.eq(mapPropertyName("empleadoId"), cfdi.getEmpleadoId()))
                .add(Restrictions.eq(mapPropertyName("calculoNominaId"), calculo.getId()))
        );
        // With no linked loans the lookup is skipped and the empty list leaves the final loop
        // idle.
        if(prestamoIds.size() > 0) {
            prestamos = loanDao.getList(Filters.on().in("id", prestamoIds).get());
        }
        // Removes only this employee's movements for the calculation, then passes each loan they
        // referenced to approveLoan.
        executeUpdate2(Query.delete(getTableName(), "movimientonomina")
            .add(Restrictions.eq("empleado_id", cfdi.getEmpleadoId()))
            .add(Restrictions.eq("calculonomina_id", calculo.getId()))
        );
        for(PrestamoNominaDto prestamo : prestamos) {
            loanDao.approveLoan(prestamo);
        }
    }

    @Override
    public void applyLoanToPayroll(CalculoNominaDto calculo) {
        // Same sequence as linkLoanCfdi but for every employee in the calculation: collect the
        // loan ids, delete all the calculation's movements, then call approveLoan on each loan.
        final PayrollLoanDao loanDao = dataContext.prestamoNominaDao();
        List<PrestamoNominaDto> prestamos = Collections.emptyList();
        final List<Integer> prestamoIds = queryIntegers(
            baseQuery()
                .setProjection(Projections.distinct(mapPropertyName("prestamoId")))
                .add(Restrictions.eq(mapPropertyName("calculoNominaId"), calculo.getId()))
        );
        // Skips the loan query when the calculation produced no movements with a loan.
        if(prestamoIds.size() > 0) {
            prestamos = loanDao.getList(Filters.on().in("id", prestamoIds).get());
        }
        // The delete is not limited by employee, so every movement tied to this payroll
        // calculation is removed.
        executeUpdate2(Query.delete(getTableName(), "movimientonomina")
            .add(Restrictions.eq("calculonomina_id", calculo.getId()))
        );
        for(PrestamoNominaDto prestamo : prestamos) {
            loanDao.approveLoan(prestamo);
        }
    }

    @Override
    public void applyLoanToSeverance(CalculoFiniquitoDto finiquito) {
        // Mirrors applyLoanToPayroll but keys on the severance calculation through
        // calculofiniquito_id.
        final PayrollLoanDao loanDao = dataContext.prestamoNominaDao();
        List<PrestamoNominaDto> prestamos = Collections.emptyList();
        final List<Integer> prestamoIds = queryIntegers(
            baseQuery()
                .setProjection(Projections.distinct(mapPropertyName("prestamoId")))
                .add(Restrictions.eq(mapPropertyName("calculoFiniquitoId"), finiquito.getId()))
        );
        if(prestamoIds.size() > 0) {
            prestamos = loanDao.getList(Filters.on().in("id", prestamoIds).get());
        }
        // After the delete, each loan that had movements in this severance is passed back to
        // approveLoan.
        executeUpdate2(Query.delete(getTableName(), "movimientonomina")
            .add(Restrictions.eq("calculofiniquito_id", finiquito.getId()))
        );
        for(PrestamoNominaDto prestamo : prestamos) {
            loanDao.approveLoan(prestamo);
        }
    }

    // Rethrows a checked exception from the row mapper without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original exception object is
        // thrown unchanged; callers infer T as RuntimeException and need no throws clause.
        throw (T) thrown;
    }
}
