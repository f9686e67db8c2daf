/*
 * Keeps a company's bank statement movements in the bancomovimiento table and links each one to a
 * póliza (journal entry). Each movement belongs to a posting account that must hang under the
 * single account with grouping code 102, which the error texts call the bank control account.
 * Insert and update paths first normalise and check the DTO in validarMovimiento, refuse closed
 * periods through statusEjercicioDao, and reject exact duplicates by querying findFirst with every
 * data column. Only then do they write and, for create, update and delete, add a global audit
 * entry. All reads go through findMovimientos, which joins the account and póliza tables and also
 * backs findFirst, findOne and the duplicate checks. reconcileBankMovementsByMonth links unlinked
 * movements to pólizas automatically by matching a date-and-amount key.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.ledger.BankMovementService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class BancoMovimientoService extends BaseQueryDao implements BankMovementService {
    /**
     * Used only to reach the global audit log that records creates, updates and deletes.
     */
    @Autowired
    private GlobalDataContext globalContext;
    /**
     * Company-scoped DAOs for accounts, period status and pólizas.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Checks a movement and changes it in place: sucursal, referencia and concepto are trimmed and
     * turned from null into "". The later duplicate filters depend on this, because they compare
     * those columns for equality. For example, retiro 0 with deposito 250 passes, retiro 10 with
     * deposito 5 fails, and 0 with 0 also passes. Saldo has no sign check.
     */
    private void validarMovimiento(BancoMovimientoDto movimiento) {
        Assert.notNull(movimiento, "El dto es nulo");
        Assert.isTrue(movimiento.getCuentaId() > 0, "El id de la cuenta contable es inválido");
        Assert.notNull(movimiento.getFecha(), "La fecha es requerida");
        // Trimming has to happen before the blank check below, so that a value of only spaces
        // counts as missing.
        movimiento.setSucursal(StringUtils.trimToEmpty(movimiento.getSucursal()));
        movimiento.setReferencia(StringUtils.trimToEmpty(movimiento.getReferencia()));
        movimiento.setConcepto(StringUtils.trimToEmpty(movimiento.getConcepto()));
        Assert.isTrue(StringUtils.isNotBlank(movimiento.getReferencia()) ||
                StringUtils.isNotBlank(movimiento.getConcepto()), "La referencia o el concepto deben ser proporcionados");
        Assert.notNull(movimiento.getRetiro(), "El retiro es nulo");
        Assert.notNull(movimiento.getDeposito(), "El deposito es nulo");
        Assert.notNull(movimiento.getSaldo(), "El retirsaldo es nulo");
        Assert.isTrue(NumericUtils.gteZero(movimiento.getRetiro()), "El retiro debe ser igual o mayor que cero");
        Assert.isTrue(NumericUtils.gteZero(movimiento.getDeposito()), "El depósito debe ser igual o mayor que cero");
        // At most one side may be non-zero. Reconciliation relies on this when it adds retiro and
        // deposito to get the movement's single amount.
        Assert.isTrue(NumericUtils.eqZero(movimiento.getRetiro()) || NumericUtils.eqZero(movimiento.getDeposito()), "Solo el retiro o el depósito pueden ser mayor que cero");
    }

    /**
     * Returns the account only if it exists, is afectable, and is linked in
     * cuentacontable_ancestro to the bank control account. Each failure aborts through an Assert
     * before any caller writes anything.
     */
    private CuentaContableDto loadCuentaContable(int cuentaId) {
        CuentaContableDto cuenta = empresaContext.cuentaContableDao().findCuentaContable(Filters.on().id(cuentaId).get());
        Assert.notNull(cuenta, "La cuenta contable no existe con el id proporcionado");
        Assert.isTrue(cuenta.isAfectable(), "La cuenta contable no es afectable");
        // The bank control account is looked up by its grouping code each time. There must be
        // exactly one match, or the method fails with one of the two messages below.
        var bancos = this.empresaContext.cuentaContableDao().findPaged(CollectionUtils.toList(
                FilterFactory.eq("e.codigoagrupador", "102")
        ), null, -1, -1);
        if (bancos.size() == 0)
            Assert.isTrue(false, "No existe ninguna cuenta de mayor de bancos asociada a su código del SAT");
        else if (bancos.size() > 1)
            Assert.isTrue(false, "Existe más de una cuenta de mayor de bancos asociada a su código del SAT");
        // Counts rows in the ancestor table that pair the bank control account with this account.
        // A count of exactly one means the account is a descendant of it.
        int count = queryInt(
                Query.select(getConnectionProvider().getEmpresaId(), "cuentacontable_ancestro as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.ancestro_id", bancos.get(0).getId()))
                        .add(Restrictions.eq("e.cuenta_id", cuenta.getId())));
        Assert.isTrue(count == 1, "La cuenta contable no es subcuenta de mayor de bancos");
        return cuenta;
    }

    @Override
    public int insertBankMovements(int cuentaId, List<BancoMovimientoDto> movements) {
        Assert.notEmpty(movements, "El listado de movimientos a importar está vacío");
        Assert.isTrue(cuentaId > 0, "El id de la cuenta es inválido");
        CuentaContableDto cuenta = loadCuentaContable(cuentaId);
        // Maps each year to the set of its months, so each period is looked up only once. For
        // example, rows dated 5 Jan, 20 Jan and 1 Feb of one year give one key with months {1, 2},
        // which means two period lookups.
        Map<Integer, Set<Integer>> periodos = new HashMap<>();
        for (int idx = 0; idx < movements.size(); idx += 1) {
            BancoMovimientoDto rec = movements.get(idx);
            // Overwrites each DTO's cuentaId with the argument. This lets validarMovimiento's
            // positive-id check pass, and every row then lands in the same account. The caller's
            // objects are changed.
            rec.setCuentaId(cuentaId);
            try {
                validarMovimiento(rec);
            } catch (Exception ex) {
                // The reported row number is idx + 2, so the first list element appears as "fila
                // 2".
                throw new RuntimeException("Error en la fila " + ((idx + 2) + ": " + CatalogConstants.errorMessage(ex)));
            }
            var year = rec.getFecha().getYear();
            var month = rec.getFecha().getMonthValue();
            if (!periodos.containsKey(year))
                periodos.put(year, new HashSet<>());
            periodos.get(year).add(month);
        }
        for (Integer year : periodos.keySet())
            for (Integer month : periodos.get(year))
                if (this.empresaContext.statusEjercicioDao().isPeriodoCerrado(year, month)) {
                    // A single closed period fails the whole batch, and no row is inserted.
                    Assert.isTrue(false, "El periodo "+ CatalogConstants.monthNameByIndex(month) + "/" + year  + " ha sido cerrado");
                }
        int counter = 0;
        for (var movement : movements) {
            // The duplicate key is the account plus all seven data columns. Including saldo means
            // two equal amounts on the same day are both kept when their running balances differ.
            var found = findFirst(CollectionUtils.toList(
                    FilterFactory.eq("e.cuenta_id", cuenta.getId()),
                    FilterFactory.eq("e.fecha", movement.getFecha()),
                    FilterFactory.eq("e.sucursal", movement.getSucursal()),
                    FilterFactory.eq("e.referencia", movement.getReferencia()),
                    FilterFactory.eq("e.concepto", movement.getConcepto()),
                    FilterFactory.eq("e.retiro", movement.getRetiro()),
                    FilterFactory.eq("e.deposito", movement.getDeposito()),
                    FilterFactory.eq("e.saldo", movement.getSaldo())
            ));
            // A null result means no identical row exists. Only then are an id drawn and an audit
            // entry written.
            if (null == found) {
                // The id comes from cofac_sequence before the insert, because the insert sets the
                // id column explicitly.
                var movementId = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
                // New movements always start unlinked (poliza_id null). A póliza is attached later
                // by assignBankMovementPoliza or by reconciliation.
                executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "bancomovimiento")
                        .addValue("id", movementId)
                        .addValue("cuenta_id", cuenta.getId())
                        .addValue("fecha", movement.getFecha())
                        .addValue("sucursal", movement.getSucursal())
                        .addValue("referencia", movement.getReferencia())
                        .addValue("concepto", movement.getConcepto())
                        .addValue("retiro", movement.getRetiro())
                        .addValue("deposito", movement.getDeposito())
                        .addValue("saldo", movement.getSaldo())
                        .addValue("poliza_id", null));
                var empresaId = getConnectionProvider().getEmpresaId();
                var category = "Contabilidad";
                var action = "Crear";
                var objetive = "Movimiento Bancario";
                // Builds an audit text like "Cuenta [code] Retiro [..] Depósito [..] Saldo [..]",
                // with the amounts formatted by MillionFormatSixDigits.
                var detail = new StringBuilder();
                detail.append("Cuenta [");
                detail.append(cuenta.getCuenta());
                detail.append("] Retiro [");
                detail.append(FormatUtils.MillionFormatSixDigits.format(movement.getRetiro()));
                detail.append("] Depósito [");
                detail.append(FormatUtils.MillionFormatSixDigits.format(movement.getDeposito()));
                detail.append("] Saldo [");
                detail.append(FormatUtils.MillionFormatSixDigits.format(movement.getSaldo()));
                detail.append("]");
                // The audit entry is given the movement's own date, not the current time.
                globalContext.globalAuditoriaDao().saveLogAt(empresaId, category, action, objetive, movement.getFecha(), detail.toString());
                counter += 1;
            }
        }
        // Counts only inserted rows, never skipped duplicates.
        return counter;
    }

    @Override
    public int insertBankMovement(BancoMovimientoDto movement) {
        validarMovimiento(movement);
        // The DTO must be new. A caller that reuses a loaded DTO has to reset its id to 0 first.
        Assert.isTrue(movement.getId() == 0, "El id es mayor que cero");
        // The period check runs before loadCuentaContable, so a closed period is reported even
        // when the account is also invalid.
        Assert.isTrue(!this.empresaContext.statusEjercicioDao().isPeriodoCerrado(movement.getFecha().getYear(), movement.getFecha().getMonthValue()), "El periodo ha sido cerrado");
        CuentaContableDto cuenta = loadCuentaContable(movement.getCuentaId());
        // Same eight-column duplicate test as the batch import.
        Assert.isNull(findFirst(CollectionUtils.toList(
                FilterFactory.eq("e.cuenta_id", cuenta.getId()),
                FilterFactory.eq("e.fecha", movement.getFecha()),
                FilterFactory.eq("e.sucursal", movement.getSucursal()),
                FilterFactory.eq("e.referencia", movement.getReferencia()),
                FilterFactory.eq("e.concepto", movement.getConcepto()),
                FilterFactory.eq("e.retiro", movement.getRetiro()),
                FilterFactory.eq("e.deposito", movement.getDeposito()),
                FilterFactory.eq("e.saldo", movement.getSaldo())
        )), "El movimiento bancario ya existe");
        var movementId = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
        executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "bancomovimiento")
                .addValue("id", movementId)
                .addValue("cuenta_id", cuenta.getId())
                .addValue("fecha", movement.getFecha())
                .addValue("sucursal", movement.getSucursal())
                .addValue("referencia", movement.getReferencia())
                .addValue("concepto", movement.getConcepto())
                .addValue("retiro", movement.getRetiro())
                .addValue("deposito", movement.getDeposito())
                .addValue("saldo", movement.getSaldo())
                .addValue("poliza_id", null));
        var empresaId = getConnectionProvider().getEmpresaId();
        var category = "Contabilidad";
        var action = "Crear";
        var objetive = "Movimiento Bancario";
        var detail = new StringBuilder();
        detail.append("Cuenta [");
        detail.append(cuenta.getCuenta());
        detail.append("] Retiro [");
        detail.append(FormatUtils.MillionFormatSixDigits.format(movement.getRetiro()));
        detail.append("] Depósito [");
        detail.append(FormatUtils.MillionFormatSixDigits.format(movement.getDeposito()));
        detail.append("] Saldo [");
        detail.append(FormatUtils.MillionFormatSixDigits.format(movement.getSaldo()));
        detail.append("]");
        globalContext.globalAuditoriaDao().saveLogAt(empresaId, category, action, objetive, movement.getFecha(), detail.toString());
        // The id is returned so the caller can refer to the row, for example to link a póliza to
        // it.
        return movementId;
    }

    @Override
    public void updateBankMovement(BancoMovimientoDto movement) {
        validarMovimiento(movement);
        Assert.isTrue(movement.getId() > 0, "El id es cero");
        BancoMovimientoDto existing = findFirst(CollectionUtils.toList(
                FilterFactory.eq("e.id", movement.getId())
        ));
        // The stored row is needed both for its period and as the baseline for the change
        // detection below.
        Assert.notNull(existing, "El movimiento bancario no existe con el id proporcionado");
        // Editing is refused when the stored date's period is closed. When the date changes, the
        // check below also blocks moving the row into a closed period.
        Assert.isTrue(!this.empresaContext.statusEjercicioDao().isPeriodoCerrado(existing.getFecha().getYear(), existing.getFecha().getMonthValue()), "El periodo del registro acual ha sido cerrado");
        if (Helper.isDiff(existing.getFecha(), movement.getFecha())) {
            Assert.isTrue(!this.empresaContext.statusEjercicioDao().isPeriodoCerrado(movement.getFecha().getYear(), movement.getFecha().getMonthValue()), "El periodo del registro modificado ha sido cerrado");
        }
        // Excluding the row's own id lets an unchanged save pass. The test still rejects an edit
        // that would make the row equal another row in the same account.
        Assert.isNull(findFirst(CollectionUtils.toList(
                FilterFactory.eq("e.cuenta_id", existing.getCuentaId()),
                FilterFactory.eq("e.fecha", movement.getFecha()),
                FilterFactory.eq("e.sucursal", movement.getSucursal()),
                FilterFactory.eq("e.referencia", movement.getReferencia()),
                FilterFactory.eq("e.concepto", movement.getConcepto()),
                FilterFactory.eq("e.retiro", movement.getRetiro()),
                FilterFactory.eq("e.deposito", movement.getDeposito()),
                FilterFactory.eq("e.saldo", movement.getSaldo()),
                FilterFactory.notEq("e.id", existing.getId())
        )), "El movimiento bancario ya existe");
        var query = Query.update(getConnectionProvider().getEmpresaId(), "bancomovimiento");
        var detail = new StringBuilder();
        // Each changed field adds a SET value and an "old=>new" fragment. Fragments start with a
        // space and get another space as separator, for example " Fecha[a=>b]  Sucursal[x=>y]".
        if (Helper.isDiff(existing.getFecha(), movement.getFecha())) {
            query.addValue("fecha", movement.getFecha());
            detail.append(" Fecha[" + LocalDateUtils.SimpleDateFormat.format(existing.getFecha()) + "=>" + LocalDateUtils.SimpleDateFormat.format(movement.getFecha()) + "]");
        }
        if (Helper.isDiff(existing.getSucursal(), movement.getSucursal())) {
            query.addValue("sucursal", movement.getSucursal());
            if (detail.length() > 0) detail.append(" ");
            detail.append(" Sucursal[" + existing.getSucursal() + "=>" + movement.getSucursal() + "]");
        }
        if (Helper.isDiff(existing.getReferencia(), movement.getReferencia())) {
            query.addValue("referencia", movement.getReferencia());
            if (detail.length() > 0) detail.append(" ");
            detail.append(" Referencia[" + existing.getReferencia() + "=>" + movement.getReferencia() + "]");
        }
        if (Helper.isDiff(existing.getConcepto(), movement.getConcepto())) {
            query.addValue("concepto", movement.getConcepto());
            if (detail.length() > 0) detail.append(" ");
            detail.append(" Concepto[" + existing.getConcepto() + "=>" + movement.getConcepto() + "]");
        }
        if (Helper.isDiff(existing.getRetiro(), movement.getRetiro())) {
            query.addValue("retiro", movement.getRetiro());
            if (detail.length() > 0) detail.append(" ");
            detail.append(" Retiro[" + FormatUtils.MillionFormatSixDigits.format(existing.getRetiro()) + "=>" + FormatUtils.MillionFormatSixDigits.format(movement.getRetiro()) + "]");
        }
        if (Helper.isDiff(existing.getDeposito(), movement.getDeposito())) {
            query.addValue("deposito", movement.getDeposito());
            if (detail.length() > 0) detail.append(" ");
            detail.append(" Depósito[" + FormatUtils.MillionFormatSixDigits.format(existing.getDeposito()) + "=>" + FormatUtils.MillionFormatSixDigits.format(movement.getDeposito()) + "]");
        }
        if (Helper.isDiff(existing.getSaldo(), movement.getSaldo())) {
            query.addValue("saldo", movement.getSaldo());
            if (detail.length() > 0) detail.append(" ");
            detail.append(" Saldo[" + FormatUtils.MillionFormatSixDigits.format(existing.getSaldo()) + "=>" + FormatUtils.MillionFormatSixDigits.format(movement.getSaldo()) + "]");
        }
        // When nothing changed, no UPDATE runs and no audit entry is written.
        if (query.getValues().size() > 0) {
            // The id restriction is added only here, after all values are collected.
            query.add(Restrictions.eq("id", movement.getId()));
            executeUpdate2(query);
            var empresaId = getConnectionProvider().getEmpresaId();
            var category = "Contabilidad";
            var action = "Modificar";
            var objetive = "Movimiento Bancario";
            // The audit entry carries the new date, not the old one.
            this.globalContext.globalAuditoriaDao().saveLogAt(empresaId, category, action, objetive, movement.getFecha(), detail.toString());
        }
    }

    @Override
    public void deleteBankMovement(int bankMovementId) {
        Assert.isTrue(bankMovementId > 0, "El id es cero");
        BancoMovimientoDto existing = findFirst(CollectionUtils.toList(
                FilterFactory.eq("e.id", bankMovementId)
        ));
        Assert.notNull(existing, "El movimiento bancario no existe con el id proporcionado");
        Assert.isTrue(!this.empresaContext.statusEjercicioDao().isPeriodoCerrado(existing.getFecha().getYear(), existing.getFecha().getMonthValue()), "El periodo del registro acual ha sido cerrado");
        // The row was loaded before the delete so the audit text can still show its account and
        // amounts.
        executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "bancomovimiento").add(Restrictions.eq("id", bankMovementId)));
        var empresaId = getConnectionProvider().getEmpresaId();
        var category = "Contabilidad";
        var action = "Eliminar";
        var objetive = "Movimiento Bancario";
        var detail = new StringBuilder();
        detail.append("Cuenta [");
        // Uses the account code from the join in findMovimientos (cc.cuenta).
        detail.append(existing.getCuenta());
        detail.append("] Retiro [");
        detail.append(FormatUtils.MillionFormatSixDigits.format(existing.getRetiro()));
        detail.append("] Depósito [");
        detail.append(FormatUtils.MillionFormatSixDigits.format(existing.getDeposito()));
        detail.append("] Saldo [");
        detail.append(FormatUtils.MillionFormatSixDigits.format(existing.getSaldo()));
        detail.append("]");
        globalContext.globalAuditoriaDao().saveLogAt(empresaId, category, action, objetive, existing.getFecha(), detail.toString());
    }

    @Override
    public void assignBankMovementPoliza(int bankMovementId, int polizaId) {
        Assert.isTrue(bankMovementId > 0, "El id del movimiento es cero");
        Assert.isTrue(polizaId > 0, "El id de la póliza es cero");
        BancoMovimientoDto existing = findFirst(CollectionUtils.toList(
                FilterFactory.eq("e.id", bankMovementId)
        ));
        Assert.notNull(existing, "El movimiento bancario no existe con el id proporcionado");
        // A movement that is already linked must first be released with removeBankMovementPoliza.
        Assert.isTrue(existing.getPolizaId() == 0, "El movimiento ya fué asignado a otra póliza");
        Assert.isTrue(!empresaContext.statusEjercicioDao().isPeriodoCerrado(existing.getFecha().getYear(), existing.getFecha().getMonthValue()), "El periodo del registro acual ha sido cerrado");
        PolizaDto poliza = empresaContext.polizaDao().findPoliza((CollectionUtils.toList(
                FilterFactory.eq("e.id", polizaId)
        )));
        Assert.notNull(poliza, "La póliza no existe con el id proporcionado");
        // Tipo de póliza: 1 = ingreso, 2 = egreso
        Assert.isTrue(1 == poliza.getTipo() || 2 == poliza.getTipo(), "El tipo de póliza debe ser ingreso o egreso");
        // Because validation allows at most one non-zero side, this test also rules out movements
        // where both amounts are zero.
        if (1 == poliza.getTipo()) {
            Assert.isTrue(NumericUtils.gtZero(existing.getDeposito()), "La póliza es de tipo ingreso pero el movimiento bancario es un retiro");
        } else {
            Assert.isTrue(NumericUtils.gtZero(existing.getRetiro()), "La póliza es de tipo egreso pero el movimiento bancario es un depósito");
        }
        // Same single-match lookup of the bank control account as in loadCuentaContable.
        var bancos = this.empresaContext.cuentaContableDao().findPaged(CollectionUtils.toList(
                FilterFactory.eq("e.codigoagrupador", "102")
        ), null, -1, -1);
        if (bancos.size() == 0)
            Assert.isTrue(false, "No existe ninguna cuenta de mayor de bancos asociada a su código del SAT");
        else if (bancos.size() > 1)
            Assert.isTrue(false, "Existe más de una cuenta de mayor de bancos asociada a su código del SAT");
        CuentaContableDto cuentaBanco = bancos.get(0);
        // Loads every line of the póliza. The filter list holds the póliza id itself, not a
        // Filter.
        var movimientosPoliza = this.empresaContext.polizaDao().findMovimientos(CollectionUtils.toList(
                poliza.getId()
        ));
        List<PolizaMovimientoDto> movimientos = new ArrayList<>();
        for(var movimiento : movimientosPoliza) {
            // One ancestor-table count for each line tells whether that line's account sits under
            // the bank control account. Lines on other accounts are ignored.
            int subcuenta = queryInt(Query.select(getConnectionProvider().getEmpresaId(), "cuentacontable_ancestro as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.ancestro_id", cuentaBanco.getId()))
                .add(Restrictions.eq("e.cuenta_id", movimiento.getCuentaContableId())));
            if (subcuenta > 0) {
                movimientos.add(movimiento);
                // A bank line on a different bank account fails the whole assignment, even if the
                // amounts would match.
                Assert.isTrue(existing.getCuentaId() == movimiento.getCuentaContableId(), "La póliza tiene algun movimiento de banco que es diferente a la cuenta seleccionada");
            }
        }
        // For example, a deposit of 1500 and an ingreso póliza with bank lines charged 1000 and
        // 500 give a sum of 1500, which passes. A póliza with no bank lines sums to 0, and that
        // never equals the required positive amount.
        BigDecimal montoPoliza = NumericUtils.ZERO;
        if (1 == poliza.getTipo()) {
            for(var movimiento : movimientos) {
                // In an ingreso póliza, every bank line must be a charge (cargo > 0).
                Assert.isTrue(NumericUtils.gtZero(movimiento.getCargo()), "Un movimiento de bancos en la póliza de tipo ingreso es abono");
                montoPoliza = NumericUtils.bgAdd(montoPoliza, movimiento.getCargo());
            }
            Assert.isTrue(NumericUtils.eq(montoPoliza, existing.getDeposito()), "El monto cargado en la póliza ("
                    + FormatUtils.MillionFormatSixDigits.format(montoPoliza)
                    + ") es diferente al monto del depósito en el registro bancario ("
                    + FormatUtils.MillionFormatSixDigits.format(existing.getDeposito())
                    + ")");
        } else {
            for(var movimiento : movimientos) {
                // In an egreso póliza, every bank line must be a credit (abono > 0).
                Assert.isTrue(NumericUtils.gtZero(movimiento.getAbono()), "Un movimiento de bancos en la póliza de tipo egreso es cargo");
                montoPoliza = NumericUtils.bgAdd(montoPoliza, movimiento.getAbono());
            }
            Assert.isTrue(NumericUtils.eq(montoPoliza, existing.getRetiro()), "El monto abonado en la póliza ("
                    + FormatUtils.MillionFormatSixDigits.format(montoPoliza)
                    + ") es diferente al monto del retiro en el registro bancario ("
                    + FormatUtils.MillionFormatSixDigits.format(existing.getRetiro())
                    + ")");
        }
        // Only poliza_id is written, and only for this movement.
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "bancomovimiento")
                .addValue("poliza_id", poliza.getId())
                .add(Restrictions.eq("id", existing.getId())));
    }

    @Override
    public void removeBankMovementPoliza(int bankMovementId) {
        Assert.isTrue(bankMovementId > 0, "El id del movimiento es cero");
        BancoMovimientoDto existing = findFirst(CollectionUtils.toList(
                FilterFactory.eq("e.id", bankMovementId)
        ));
        Assert.notNull(existing, "El movimiento bancario no existe con el id proporcionado");
        Assert.isTrue(existing.getPolizaId() > 0, "El movimiento bancario no ha sido conciliado");
        Assert.isTrue(!empresaContext.statusEjercicioDao().isPeriodoCerrado(existing.getFecha().getYear(), existing.getFecha().getMonthValue()), "El periodo del registro acual ha sido cerrado");
        executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "bancomovimiento")
                .addValue("poliza_id", null)
                .add(Restrictions.eq("id", existing.getId())));
    }

    @Override
    public int reconcileBankMovementsByMonth(YearMonth periodo, int cuentaId) {
        Assert.notNull(periodo, "El mes es inválido");
        Assert.isTrue(periodo.getYear() >= 2005, "El año debe ser igual o mayor que el 2005");
        Assert.isTrue(cuentaId > 0, "El id de la cuenta contable a conciliar es cero");
        CuentaContableDto cuentaContable = loadCuentaContable(cuentaId);
        // The window runs from the first day at 00:00 to the last day at 23:59:59 of the given
        // month, and the same window is used for both movements and pólizas.
        LocalDateTime startDate = periodo.atDay(1).atStartOfDay();
        LocalDateTime finDate = periodo.atEndOfMonth().atTime(23, 59, 59);
        List<BancoMovimientoDto> movimientosBanco = findMovimientos(CollectionUtils.toList(
           FilterFactory.eq("e.cuenta_id", cuentaContable.getId()),
           FilterFactory.bw("e.fecha", startDate, finDate)
        ), CollectionUtils.toList(
                Order.asc("e.fecha")
        ), -1, -1);
        List<BancoMovimientoDto> movimientosNoConciliado = new ArrayList<>();
        List<Integer> polizasConciliada = new ArrayList<>();
        // Póliza ids already linked to a movement of this account in this month are collected, so
        // reconciliation does not offer them again.
        for (var movimientoBanco : movimientosBanco) {
            if (movimientoBanco.getPolizaId() > 0) {
                polizasConciliada.add(movimientoBanco.getPolizaId());
                continue;
            }
            movimientosNoConciliado.add(movimientoBanco);
        }
        // Returns 0 early when there is nothing to link, which avoids the póliza query.
        if (movimientosNoConciliado.size() == 0) {
            return 0;
        }
        // Tipo de póliza: 1 = ingreso, 2 = egreso
        List<PolizaMovimientoConsultaDto> movimientosPoliza = this.empresaContext.polizaDao().findPolizaConsultas(CollectionUtils.toList(
                FilterFactory.eq("e.cuentacontable_id", cuentaContable.getId()),
                FilterFactory.in("p.tipo", 1, 2),
                FilterFactory.bw("p.fecha", startDate, finDate)
        ), null, -1, -1);
        if (movimientosPoliza.size() == 0) {
            return 0;
        }
        // Groups the lines by póliza, so that each póliza becomes a single candidate amount.
        Map<Integer, List<PolizaMovimientoConsultaDto>> movimientosPairPoliza = new HashMap<>();
        for (var movimientoPoliza : movimientosPoliza) {
            List<PolizaMovimientoConsultaDto> lista = movimientosPairPoliza.get(movimientoPoliza.getPolizaId());
            if (null == lista) {
                lista = new ArrayList<>();
                movimientosPairPoliza.put(movimientoPoliza.getPolizaId(), lista);
            }
            lista.add(movimientoPoliza);
        }
        // Maps a date_amount key to the ids of pólizas that produced it. A list is used because
        // several pólizas can share a key.
        Map<String, List<Integer>> movimientosFechaMonto = new HashMap<>();
        for (Integer polizaId : movimientosPairPoliza.keySet()) {
            var lista = movimientosPairPoliza.get(polizaId);
            BigDecimal monto = NumericUtils.ZERO;
            // Set to false when an ingreso póliza has a credit on this account, or an egreso
            // póliza has a charge. Such pólizas are dropped. The break leaves monto partial, but
            // it is not used afterwards.
            boolean cargo_igual_abono = true;
            if (lista.size() > 0) {
                for (var record : lista) {
                    // Ingreso pólizas add their charges and egreso pólizas their credits. For
                    // example, bank lines charged 700 and 300 give monto 1000.
                    if (1 == record.getPolizaTipo()) {
                        monto = NumericUtils.bgAdd(monto, record.getCargo());
                        if (NumericUtils.gtZero(record.getAbono())) {
                            cargo_igual_abono = false;
                            break;
                        }
                    } else if (2 == record.getPolizaTipo()) {
                        monto = NumericUtils.bgAdd(monto, record.getAbono());
                        if (NumericUtils.gtZero(record.getCargo())) {
                            cargo_igual_abono = false;
                            break;
                        }
                    }
                }
            }
            if (!cargo_igual_abono)
                continue;
            // Only ids seen in this month's linked movements are excluded, so a póliza linked to a
            // movement in another month can still be chosen.
            if (polizasConciliada.contains(polizaId))
                continue;
            StringBuilder key = new StringBuilder();
            // The key uses the date of the póliza's first line and the formatted sum, with an
            // underscore between them.
            key.append(FormatUtils.SimpleDateFormat.format(lista.get(0).getPolizaFecha()));
            key.append("_");
            key.append(FormatUtils.MillionFormatSixDigits.format(monto));
            var movPolizaList = movimientosFechaMonto.get(key.toString());
            if (null == movPolizaList) {
                movPolizaList = new ArrayList<>();
                movimientosFechaMonto.put(key.toString(), movPolizaList);
            }
            movPolizaList.add(polizaId);
        }
        int count = 0;
        // Movements are visited in ascending date order, as findMovimientos sorted them.
        for(var record : movimientosNoConciliado) {
            StringBuilder key = new StringBuilder();
            key.append(LocalDateUtils.SimpleDateFormat.format(record.getFecha()));
            key.append("_");
            // Adding retiro and deposito gives the single non-zero amount, since validation allows
            // at most one side to be positive.
            key.append(FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(record.getRetiro(), record.getDeposito())));
            var movPolizaList = movimientosFechaMonto.get(key.toString());
            if (null != movPolizaList && movPolizaList.size() > 0) {
                // Removing the id means each póliza is used at most once in a run. When two
                // pólizas share a key, which one goes first follows the HashMap iteration order of
                // póliza ids, not their dates.
                var polizaId = movPolizaList.remove(0);
                // Each match is written immediately, so the links made before a failure stay in
                // place.
                executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "bancomovimiento")
                        .addValue("poliza_id", polizaId)
                        .add(Restrictions.eq("id", record.getId())));
                count += 1;
            }
        }
        return count;
    }

    @Override
    public int countMovimientos(List<Filter> filtros) {
        var query = Query.select(getConnectionProvider().getEmpresaId(), "bancomovimiento as e")
                .setProjection(Projections.createList().add(Projections.count("e.id")))
                .leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
                .leftJoin("poliza as p", "p.id", "e.poliza_id");
        // The filters are applied as given, and no pagination is used.
        applyFilters(query, filtros);
        return queryInt(query);
    }

    @Override
    public List<BancoMovimientoDto> findMovimientos(List<Filter> filtros, List<Order> orders, int pageSize, int pageIndex) {
        var query = Query.select(getConnectionProvider().getEmpresaId(), "bancomovimiento as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("cc.id", "cuentaId"))
                        .add(Projections.property("cc.cuenta", "cuenta"))
                        .add(Projections.property("cc.nombre", "cuentaNombre"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.sucursal"))
                        .add(Projections.property("e.referencia"))
                        .add(Projections.property("e.concepto"))
                        .add(Projections.property("e.retiro"))
                        .add(Projections.property("e.deposito"))
                        .add(Projections.property("e.saldo"))
                        .add(Projections.property("p.id", "polizaId"))
                        .add(Projections.property("p.ejercicio", "polizaEjercicio"))
                        .add(Projections.property("p.periodo", "polizaPeriodo"))
                        .add(Projections.property("p.numero", "polizaNumero"))
                        .add(Projections.property("p.tipo", "polizaTipo")))
                .leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
                .leftJoin("poliza as p", "p.id", "e.poliza_id")
                .setPageSize(pageSize)
                .setPageNumber(pageIndex);
        applyFilters(query, filtros);
        applyOrders(query, orders);
        return queryList(query, (rs, i) -> {
            try {
                var element = new BancoMovimientoDto();
                element.setId(rs.getInt("id"));
                element.setCuentaId(rs.getInt("cuentaId"));
                element.setCuenta(rs.getString("cuenta"));
                element.setCuentaNombre(rs.getString("cuentaNombre"));
                element.setFecha(toLocalDateTime(rs.getTimestamp("fecha")));
                element.setSucursal(rs.getString("sucursal"));
                element.setReferencia(rs.getString("referencia"));
                element.setConcepto(rs.getString("concepto"));
                element.setRetiro(rs.getBigDecimal("retiro"));
                element.setDeposito(rs.getBigDecimal("deposito"));
                element.setSaldo(rs.getBigDecimal("saldo"));
                // JDBC getInt returns 0 for SQL NULL, so polizaId 0 means unlinked. The checks
                // elsewhere test for 0 or > 0 on this basis.
                element.setPolizaId(rs.getInt("polizaId"));
                element.setPolizaAnio(rs.getInt("polizaEjercicio"));
                element.setPolizaMes(rs.getInt("polizaPeriodo"));
                element.setPolizaNumero(rs.getInt("polizaNumero"));
                element.setPolizaTipo(rs.getInt("polizaTipo"));
                // An unlinked row has type 0 and gets an empty type name instead of a call to
                // movementTypeName.
                element.setPolizaTipoString(element.getPolizaTipo() > 0 ? FormUtils.movementTypeName(element.getPolizaTipo()) : "");
                return element;
            } catch (Throwable ex) {
                // Lets checked exceptions from the result set escape the lambda unchanged.
                throw sneakyThrow(ex);
            }
        });
    }

    /**
     * Returns the first row findMovimientos yields, with no order given, or null when none match.
     * The duplicate checks treat null as "not found".
     */
    public BancoMovimientoDto findFirst(List<Filter> filtros) {
        return firstOrNull(findMovimientos(filtros, null, -1, -1));
    }

    @Override
    public BancoMovimientoDto findOne(List<Filter> filters) {
        // Delegates to findFirst, so both behave the same.
        return findFirst(filters);
    }

    // Rethrows checked exceptions from the row mapper without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, and because generics are erased the
        // cast does nothing at runtime. The declared RuntimeException return is never produced. It
        // only lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }
}
