/*
 * Stores and maintains accounting journal entries (table poliza) and their movements
 * (polizamovimiento) for the current company, whose id comes from the query context and is passed
 * to each query built here. Each movement is linked in polizamov_cuenta to its own account and to
 * every ancestor of that account, so sums taken over that table by account can cover a whole
 * branch, as getMovementsInRange does. insertEntry, updateEntry, moveEntry and cancelEntry first
 * check their input, the open or closed status of the period and the uniqueness of the entry
 * number, then write rows, then record an audit entry and ask the tax calculation to recompute
 * from the entry's date. Movements that carry accounting data also feed relacionpoliza, which maps
 * a persona, entry type, grouping and description to the account last used for them. The read
 * methods build filtered, ordered and optionally paged queries and map the rows to DTOs.
 */
package com.belnovio.cofac.Aux.AUx.aux.fixedasset;

import com.belnovio.cofac.accounting.JournalEntryService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.common.ClienteNameMapper;
import com.belnovio.cofac.dao.mapper.empresa.contabilidad.PolizaMapper;
import com.belnovio.cofac.dao.mapper.empresa.contabilidad.PolizaMovimientoConsultaRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.contabilidad.PolizaMovimientoMapper;
import com.belnovio.cofac.dao.mapper.empresa.contabilidad.RelacionPolizaCompletaMapper;
import com.belnovio.cofac.dao.mapper.empresa.contabilidad.RelacionPolizaSimpleMapper;
import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaCompletaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.sort.CuentaContableComparator;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements JournalEntryService on top of the query helpers inherited from QueryDaoSupport
 * (queryInt, queryIntegers, queryList, executeUpdate, applyFilters, applyOrders, singleOrNull).
 * Its only fields are the two injected contexts, so every call works on database rows and local
 * variables alone.
 */
public class PolizaDaoImpl extends QueryDaoSupport implements JournalEntryService {
	/**
	 * Gives access to the company's other DAOs used here: period closing status, configuration,
	 * accounts, fixed assets and tax recalculation.
	 */
	@Autowired
	private EmpresaDataContext empresaDataContext;
	/**
	 * Used only to reach the global audit DAO, which receives one record after each create, modify
	 * or delete done in this class.
	 */
	@Autowired
	private GlobalDataContext globalDataContext;

	/**
	 * Creates an entry with its movements and returns the new entry id drawn from cofac_sequence.
	 * The entry must have id 0, ejercicio 2005 or later, periodo 1 to 14, numero above zero, tipo
	 * 1, 2 or 3, non-null date, concepto and totals, equal cargo and abono totals, and an open
	 * month; a failed Spring Assert throws IllegalArgumentException. An empty movement list passes
	 * every check and the entry is stored with no movements.
	 */
	@Override
	public int insertEntry(final PolizaDto poliza, final List<PolizaMovimientoDto> movimientos) {
		Assert.notNull(poliza, "El dto es nulo");
		Assert.isTrue(movimientos != null, "El listado de movimientos es nulo");
		Assert.isTrue(poliza.getId() == 0, "El id es inválido");
		Assert.isTrue(poliza.getEjercicio() >= 2005, "El ejercicio debe ser mayor o igual que 2005");
		Assert.isTrue(poliza.getPeriodo() >= 1 && poliza.getPeriodo() <= 14, "El periodo debe estar entre 1 y 14");
		Assert.isTrue(poliza.getNumero() > 0, "El número de póliza debe ser mayor que cero");
		Assert.notNull(poliza.getFecha(), "La fecha es inválida");
		Assert.isTrue(1 == poliza.getTipo() || 2 == poliza.getTipo() || 3 == poliza.getTipo(), "El tipo de póliza es inválido");
		Assert.notNull(poliza.getConcepto(), "El concepto de la póliza es nulo");
		Assert.notNull(poliza.getTotalCargo(), "El total a cargo es nulo");
		Assert.notNull(poliza.getTotalAbono(), "El total de abono es nulo");
		Assert.isTrue(NumericUtils.eq(poliza.getTotalCargo(), poliza.getTotalAbono()), "Las sumas deben ser iguales");
		// The closed-month check comes before any read of the accounts or any write, so a closed
		// period rejects the call with nothing changed.
		Assert.isTrue(!empresaDataContext.statusEjercicioDao().isMesCerrado(poliza.getEjercicio(), poliza.getPeriodo()), "El mes ha sido cerrado");
		// Ancestor accounts of each movement's account, ordered by level
		final Map<Integer, List<Integer>> ancestorsByCuenta = new HashMap<>();
		for (final PolizaMovimientoDto movimiento : movimientos) {
			// New movements must have id 0 or below; the movements built by getMovementsInRange
			// carry id 0, so they pass this check.
			Assert.isTrue(movimiento.getId() <= 0, "El id del movimiento es inválido");
			Assert.isTrue(movimiento.getCuentaContableId() > 0, "El id de la cuenta contable es inválido");
			Assert.notNull(movimiento.getCargo(), "El cargo es inválido");
			Assert.notNull(movimiento.getAbono(), "El abono es inválido");
			// Ancestors are fetched once per distinct account; five movements on two accounts
			// cause two lookups. The map is read again when writing link rows, and this loop
			// guarantees an entry for every movement's account.
			if (!ancestorsByCuenta.containsKey(movimiento.getCuentaContableId())) {
				final List<Integer> ancestros = this.queryIntegers(Query.select(getQueryContext().getEmpresaId(), "cuentacontable_ancestro").setProjection(Projections.property("ancestro_id")).add(Restrictions.eq("cuenta_id", movimiento.getCuentaContableId())).orderAsc("nivel"));
				ancestorsByCuenta.put(movimiento.getCuentaContableId(), ancestros);
			}
			// StringUtils.trimToNull turns blank or whitespace-only accounting data into null,
			// which stores null in the contabilidad column and makes saveRelaciones skip the
			// movement.
			movimiento.setContabilidad(StringUtils.trimToNull(movimiento.getContabilidad()));
		}
		// Sets the numbering scope: when this configuration value equals "Periodo", a number only
		// has to be unique within ejercicio, tipo and periodo; with any other value it must be
		// unique within ejercicio and tipo for the whole year, so number 17 of tipo 1 in period 3
		// then also blocks number 17 of tipo 1 in period 8.
		final String criterio = this.empresaDataContext.configuracionDao().getValor("__031__");
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza").setProjection(Projections.count("*"));
		query.add(Restrictions.eq("ejercicio", poliza.getEjercicio()));
		query.add(Restrictions.eq("tipo", poliza.getTipo()));
		query.add(Restrictions.eq("numero", poliza.getNumero()));
		if ("Periodo".equals(criterio)) {
			query.add(Restrictions.eq("periodo", poliza.getPeriodo()));
		}
		// A clash here raises SatGeneralError, a different exception type from the
		// IllegalArgumentException raised by the assertions above.
		if (this.queryInt(query) > 0) {
			throw new com.belnovio.aux.error.SatGeneralError("La póliza ya existe con el número indicado");
		}
		final com.belnovio.cofac.accounting.CuentaContableDao cuentaContableDao = this.empresaDataContext.cuentaContableDao();
		final Set<Integer> cuentasValidadas = new HashSet<>();
		// Each distinct account is loaded once and must be affectable; the error text states a
		// non-affectable account has subaccounts. Every account is checked before the first
		// insert, so a rejected account leaves nothing written.
		for (final PolizaMovimientoDto movimiento : movimientos) {
			if (!cuentasValidadas.contains(movimiento.getCuentaContableId())) {
				final CuentaContableDto cuentaContable = cuentaContableDao.findCuentaContable(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(movimiento.getCuentaContableId())) }));
				if (!cuentaContable.isAfectable()) {
					throw new RuntimeException("La cuenta '" + movimiento.getCuentaContable() + "' no es afectable por que tiene subcuentas");
				}
				cuentasValidadas.add(movimiento.getCuentaContableId());
			}
		}
		// The entry id is taken before the insert because each movement row below needs it as
		// poliza_id. fechamodificacion starts null and is only set later by updateEntry when a
		// column changes.
		final int polizaId = this.queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
		this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "poliza").addValue("id", polizaId).addValue("ejercicio", poliza.getEjercicio()).addValue("periodo", poliza.getPeriodo()).addValue("fecha", poliza.getFecha()).addValue("tipo", poliza.getTipo()).addValue("numero", poliza.getNumero()).addValue("concepto", poliza.getConcepto()).addValue("totalcargo", poliza.getTotalCargo()).addValue("totalabono", poliza.getTotalAbono()).addValue("fechamodificacion", null).addValue("clavemetodo", poliza.getClaveMetodo()).addValue("descripcionmetodo", poliza.getDescripcionMetodo()).addValue("codigomoneda", poliza.getCodigoMoneda()).addValue("descripcionmoneda", poliza.getDescripcionMoneda()).addValue("tipocambio", poliza.getTipoCambio()));
		for (final PolizaMovimientoDto movimiento : movimientos) {
			// Each movement gets its own sequence id, then one link row per ancestor in level
			// order and a last one for the account itself; an account with two ancestors yields
			// three polizamov_cuenta rows for that movement.
			final int movimientoId = this.queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
			this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamovimiento").addValue("id", movimientoId).addValue("numero", movimiento.getNumero()).addValue("cuentacontable_id", movimiento.getCuentaContableId()).addValue("cargo", movimiento.getCargo()).addValue("abono", movimiento.getAbono()).addValue("referencia", movimiento.getReferencia()).addValue("concepto", movimiento.getConcepto()).addValue("poliza_id", polizaId).addValue("contabilidad", movimiento.getContabilidad()));
			for (final Integer cuentaId : ancestorsByCuenta.get(movimiento.getCuentaContableId())) {
				this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamov_cuenta").addValue("cuenta_id", cuentaId).addValue("movimiento_id", movimientoId));
			}
			this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamov_cuenta").addValue("cuenta_id", movimiento.getCuentaContableId()).addValue("movimiento_id", movimientoId));
			// Runs after the movement's rows are written, passing the entry's tipo as the relation
			// type.
			saveRelaciones(poliza.getTipo(), movimiento);
		}
		final int auditoriaId = getQueryContext().getEmpresaId();
		final String modulo = "Contabilidad";
		final String accion = "Crear";
		final StringBuilder identificador = new StringBuilder();
		if (poliza.getTipo() == 3) {
			identificador.append("D/");
		} else if (poliza.getTipo() == 1) {
			identificador.append("I/");
		} else {
			identificador.append("E/");
		}
		identificador.append(poliza.getEjercicio());
		identificador.append("-");
		identificador.append(poliza.getPeriodo());
		identificador.append(":");
		identificador.append(poliza.getNumero());
		final StringBuilder descripcion = new StringBuilder();
		descripcion.append("Total [");
		descripcion.append(FormatUtils.MillionFormatSixDigits.format(poliza.getTotalCargo()));
		descripcion.append("]");
		this.globalDataContext.globalAuditoriaDao().registrar(auditoriaId, modulo, accion, identificador.toString(), poliza.getFecha(), descripcion.toString());
		// The tax recalculation comes last, after every row and the audit record are written, and
		// starts from the entry's date converted to LocalDateTime.
		this.empresaDataContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(poliza.getFecha()), false);
		return polizaId;
	}

	/**
	 * Makes the stored entry match the given one: header columns that differ are updated, supplied
	 * movements whose id matches a stored one are updated, the rest are inserted, and stored
	 * movements not supplied are deleted. Header checks match insertEntry except that the id must
	 * be positive and both totals must be zero or more.
	 */
	@Override
	public void updateEntry(final PolizaDto poliza, final List<PolizaMovimientoDto> movimientos) {
		Assert.notNull(poliza, "El dto es nulo");
		Assert.isTrue(movimientos != null, "El listado de movimientos es nulo");
		Assert.isTrue(poliza.getId() > 0, "El id es inválido");
		Assert.isTrue(poliza.getEjercicio() >= 2005, "El ejercicio debe ser mayor o igual que 2005");
		Assert.isTrue(poliza.getPeriodo() >= 1 && poliza.getPeriodo() <= 14, "El periodo debe estar entre 1 y 14");
		Assert.isTrue(poliza.getNumero() > 0, "El número de póliza debe ser mayor que cero");
		Assert.notNull(poliza.getFecha(), "La fecha es inválida");
		Assert.isTrue(1 == poliza.getTipo() || 2 == poliza.getTipo() || 3 == poliza.getTipo(), "El tipo de póliza es inválido");
		Assert.notNull(poliza.getConcepto(), "El concepto de la póliza es nulo");
		Assert.isTrue(poliza.getTotalCargo() != null, "El total a cargo es nulo");
		Assert.isTrue(poliza.getTotalAbono() != null, "El total de abono es nulo");
		Assert.isTrue(NumericUtils.gteZero(poliza.getTotalCargo()), "El total a cargo debe ser mayor o igual a cero");
		Assert.isTrue(NumericUtils.gteZero(poliza.getTotalAbono()), "El total de abono debe ser mayor o igual a cero");
		Assert.isTrue(NumericUtils.eq(poliza.getTotalCargo(), poliza.getTotalAbono()), "Las sumas deben ser iguales");
		Assert.isTrue(!this.empresaDataContext.statusEjercicioDao().isMesCerrado(poliza.getEjercicio(), poliza.getPeriodo()), "El mes ha sido cerrado");
		final Map<Integer, List<Integer>> ancestorsByCuenta = new HashMap<>();
		for (final PolizaMovimientoDto movimiento : movimientos) {
			Assert.isTrue(movimiento.getCuentaContableId() > 0, "El id de la cuenta contable es inválido");
			Assert.isTrue(movimiento.getCargo() != null, "El cargo es inválido");
			Assert.isTrue(movimiento.getAbono() != null, "El abono es inválido");
			// A movement whose cargo plus abono is zero is rejected; cargo 0 and abono 0 fails,
			// cargo 100 and abono 0 passes. Ancestors are gathered for every movement because an
			// existing one may move to another account and need new link rows.
			Assert.isTrue(NumericUtils.ne(NumericUtils.bgAdd(movimiento.getCargo(), movimiento.getAbono()), NumericUtils.ZERO), "La suma del cargo y abono no deben ser cero para un movimiento");
			if (!ancestorsByCuenta.containsKey(movimiento.getCuentaContableId())) {
				final List<Integer> ancestros = this.queryIntegers(Query.select(getQueryContext().getEmpresaId(), "cuentacontable_ancestro").setProjection(Projections.property("ancestro_id")).add(Restrictions.eq("cuenta_id", movimiento.getCuentaContableId())).orderAsc("nivel"));
				ancestorsByCuenta.put(movimiento.getCuentaContableId(), ancestros);
			}
		}
		final String criterio = this.empresaDataContext.configuracionDao().getValor("__031__");
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza").setProjection(Projections.count("*"));
		// Leaving out the entry's own id lets it keep its current number without counting as a
		// clash.
		query.add(Restrictions.not(Restrictions.eq("id", poliza.getId())));
		query.add(Restrictions.eq("ejercicio", poliza.getEjercicio()));
		query.add(Restrictions.eq("tipo", poliza.getTipo()));
		query.add(Restrictions.eq("numero", poliza.getNumero()));
		if ("Periodo".equals(criterio)) {
			query.add(Restrictions.eq("periodo", poliza.getPeriodo()));
		}
		if (this.queryInt(query) > 0) {
			// This path raises IllegalArgumentException through Spring's Assert, while insertEntry
			// throws SatGeneralError for the same case.
			Assert.isTrue(false, "El número de póliza: " + poliza.getNumero() + " ya está siendo utilizado");
		}
		// Same affectable-account rule as insertEntry, checked for all accounts before the first
		// write.
		final com.belnovio.cofac.accounting.CuentaContableDao cuentaContableDao = this.empresaDataContext.cuentaContableDao();
		final Set<Integer> cuentasValidadas = new HashSet<>();
		for (final PolizaMovimientoDto movimiento : movimientos) {
			if (!cuentasValidadas.contains(movimiento.getCuentaContableId())) {
				final CuentaContableDto cuentaContable = cuentaContableDao.findCuentaContable(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(movimiento.getCuentaContableId())) }));
				if (!cuentaContable.isAfectable()) {
					throw new RuntimeException("La cuenta " + movimiento.getCuentaContable() + " no es afectable");
				}
				cuentasValidadas.add(movimiento.getCuentaContableId());
			}
		}
		// The stored entry must exist; its movements are loaded by entry id and indexed by
		// movement id so supplied movements can be matched to them.
		final PolizaDto polizaDb = findPoliza(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(poliza.getId())) }));
		Assert.notNull(polizaDb, "La póliza no existe con el id proporcionado");
		final List<PolizaMovimientoDto> movimientosDb = getMovementsByIds(Arrays.asList(new Integer[] { Integer.valueOf(poliza.getId()) }));
		final Map<Integer, PolizaMovimientoDto> mapMovimientosDb = new HashMap<>();
		for (final PolizaMovimientoDto movimientoDb : movimientosDb) {
			mapMovimientosDb.put(Integer.valueOf(movimientoDb.getId()), movimientoDb);
		}
		// One timestamp is used for fechamodificacion, taken before any write.
		final Date currentDate = new Date();
		// Only the changed columns are written
		final Query query3 = Query.update(getQueryContext().getEmpresaId(), "poliza");
		if (Helper.isDiff(Integer.valueOf(polizaDb.getEjercicio()), Integer.valueOf(poliza.getEjercicio()))) {
			query3.addValue("ejercicio", poliza.getEjercicio());
		}
		if (Helper.isDiff(Integer.valueOf(polizaDb.getPeriodo()), Integer.valueOf(poliza.getPeriodo()))) {
			query3.addValue("periodo", poliza.getPeriodo());
		}
		if (polizaDb.getTipo() != poliza.getTipo()) {
			query3.addValue("tipo", poliza.getTipo());
		}
		if (Helper.isDiff(polizaDb.getFecha(), poliza.getFecha())) {
			query3.addValue("fecha", poliza.getFecha());
		}
		if (polizaDb.getNumero() != poliza.getNumero()) {
			query3.addValue("numero", poliza.getNumero());
		}
		if (Helper.isDiff(polizaDb.getConcepto(), poliza.getConcepto())) {
			query3.addValue("concepto", poliza.getConcepto());
		}
		if (Helper.isDiff(polizaDb.getTotalCargo(), poliza.getTotalCargo())) {
			query3.addValue("totalcargo", poliza.getTotalCargo());
		}
		if (Helper.isDiff(polizaDb.getTotalAbono(), poliza.getTotalAbono())) {
			query3.addValue("totalabono", poliza.getTotalAbono());
		}
		if (Helper.isDiff(polizaDb.getClaveMetodo(), poliza.getClaveMetodo())) {
			query3.addValue("clavemetodo", poliza.getClaveMetodo());
		}
		if (Helper.isDiff(polizaDb.getDescripcionMetodo(), poliza.getDescripcionMetodo())) {
			query3.addValue("descripcionmetodo", poliza.getDescripcionMetodo());
		}
		if (Helper.isDiff(polizaDb.getCodigoMoneda(), poliza.getCodigoMoneda())) {
			query3.addValue("codigomoneda", poliza.getCodigoMoneda());
		}
		if (Helper.isDiff(polizaDb.getDescripcionMoneda(), poliza.getDescripcionMoneda())) {
			query3.addValue("descripcionmoneda", poliza.getDescripcionMoneda());
		}
		if (Helper.isDiff(polizaDb.getTipoCambio(), poliza.getTipoCambio())) {
			query3.addValue("tipocambio", poliza.getTipoCambio());
		}
		// When no column differs no UPDATE is issued and fechamodificacion keeps its old value;
		// the id restriction goes in only after the size test, so the test sees changed columns
		// only.
		if (query3.getValues().size() > 0) {
			query3.addValue("fechamodificacion", currentDate);
			query3.add(Restrictions.eq("id", poliza.getId()));
			this.executeUpdate(query3);
		}
		for (final PolizaMovimientoDto movimiento5 : movimientos) {
			// remove both finds the stored movement and marks it as kept, so whatever stays in the
			// map after the loop is deleted. An id of 0, a negative id or an id from another entry
			// finds nothing and takes the insert branch with a fresh sequence id.
			final PolizaMovimientoDto movimientoDb2 = mapMovimientosDb.remove(Integer.valueOf(movimiento5.getId()));
			if (movimientoDb2 != null) {
				// Compares numero, account, cargo, abono, referencia and concepto; contabilidad is
				// written only when a movement is inserted.
				final Query query4 = Query.update(getQueryContext().getEmpresaId(), "polizamovimiento");
				if (movimientoDb2.getNumero() != movimiento5.getNumero()) {
					query4.addValue("numero", movimiento5.getNumero());
				}
				if (movimientoDb2.getCuentaContableId() != movimiento5.getCuentaContableId()) {
					query4.addValue("cuentacontable_id", movimiento5.getCuentaContableId());
				}
				if (Helper.isDiff(movimientoDb2.getCargo(), movimiento5.getCargo())) {
					query4.addValue("cargo", movimiento5.getCargo());
				}
				if (Helper.isDiff(movimientoDb2.getAbono(), movimiento5.getAbono())) {
					query4.addValue("abono", movimiento5.getAbono());
				}
				if (Helper.isDiff(movimientoDb2.getReferencia(), movimiento5.getReferencia())) {
					query4.addValue("referencia", movimiento5.getReferencia());
				}
				if (Helper.isDiff(movimientoDb2.getConcepto(), movimiento5.getConcepto())) {
					query4.addValue("concepto", movimiento5.getConcepto());
				}
				if (query4.getValues().size() > 0) {
					query4.add(Restrictions.eq("id", movimiento5.getId()));
					this.executeUpdate(query4);
				}
				// After an account change all of the movement's link rows are deleted and rebuilt
				// from the new account's ancestors, so branch sums stop counting it under the old
				// account's ancestors.
				if (movimientoDb2.getCuentaContableId() != movimiento5.getCuentaContableId()) {
					this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "polizamov_cuenta").add(Restrictions.eq("movimiento_id", movimientoDb2.getId())));
					for (final Integer cuentaId : ancestorsByCuenta.get(movimiento5.getCuentaContableId())) {
						this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamov_cuenta").addValue("cuenta_id", cuentaId).addValue("movimiento_id", movimiento5.getId()));
					}
					this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamov_cuenta").addValue("cuenta_id", movimiento5.getCuentaContableId()).addValue("movimiento_id", movimiento5.getId()));
				}
			} else {
				final int movimientoId = this.queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
				this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamovimiento").addValue("id", movimientoId).addValue("numero", movimiento5.getNumero()).addValue("cuentacontable_id", movimiento5.getCuentaContableId()).addValue("cargo", movimiento5.getCargo()).addValue("abono", movimiento5.getAbono()).addValue("referencia", movimiento5.getReferencia()).addValue("concepto", movimiento5.getConcepto()).addValue("poliza_id", poliza.getId()).addValue("contabilidad", movimiento5.getContabilidad()));
				for (final Integer cuentaId2 : ancestorsByCuenta.get(movimiento5.getCuentaContableId())) {
					this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamov_cuenta").addValue("cuenta_id", cuentaId2).addValue("movimiento_id", movimientoId));
				}
				this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "polizamov_cuenta").addValue("cuenta_id", movimiento5.getCuentaContableId()).addValue("movimiento_id", movimientoId));
			}
			// Runs for every supplied movement, whether updated or inserted, with the entry's
			// current tipo.
			saveRelaciones(poliza.getTipo(), movimiento5);
		}
		// Movements no longer present in the entry are removed
		for (final PolizaMovimientoDto movimiento6 : mapMovimientosDb.values()) {
			// Link rows are removed before the movement row so none is left pointing at a deleted
			// movement id.
			this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "polizamov_cuenta").add(Restrictions.eq("movimiento_id", movimiento6.getId())));
			this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "polizamovimiento").add(Restrictions.eq("id", movimiento6.getId())));
		}
		// Same audit record as insertEntry with action "Modificar", built from the new values.
		final int auditoriaId = getQueryContext().getEmpresaId();
		final String modulo = "Contabilidad";
		final String accion = "Modificar";
		final StringBuilder identificador2 = new StringBuilder();
		if (poliza.getTipo() == 3) {
			identificador2.append("D/");
		} else if (poliza.getTipo() == 1) {
			identificador2.append("I/");
		} else {
			identificador2.append("E/");
		}
		identificador2.append(poliza.getEjercicio());
		identificador2.append("-");
		identificador2.append(poliza.getPeriodo());
		identificador2.append(":");
		identificador2.append(poliza.getNumero());
		final StringBuilder descripcion2 = new StringBuilder();
		descripcion2.append("Total [");
		descripcion2.append(FormatUtils.MillionFormatSixDigits.format(poliza.getTotalCargo()));
		descripcion2.append("]");
		this.globalDataContext.globalAuditoriaDao().registrar(auditoriaId, modulo, accion, identificador2.toString(), poliza.getFecha(), descripcion2.toString());
		this.empresaDataContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(poliza.getFecha()), false);
	}

	/**
	 * Shifts the numbers of the listed entries by cantidad, upward when positive and downward when
	 * negative. Every id must be found, all entries must share ejercicio and tipo, and also
	 * periodo when numbering is per period, and every period involved must be open. No audit
	 * record or tax recalculation follows.
	 */
	@Override
	public void setEntriesStatus(final List<Integer> listado, final int cantidad) {
		Assert.notEmpty(listado, "El listado de pólizas es inválido");
		Assert.isTrue(cantidad != 0, "La cantidad debe ser diferente de cero");
		// Sorting by numero against the shift means entries 3, 4 and 5 with cantidad +1 are read
		// as 5, 4, 3: 5 moves to 6, then 4 to the freed 5, then 3 to 4, while ascending order
		// would find 4 still taken when moving 3.
		final List<PolizaDto> polizas = findPolizas(FilterFactory.toList(new Filter[] { FilterFactory.in("e.id", listado) }), Order.toList(new Order[] { cantidad > 0 ? Order.desc("e.numero") : Order.asc("e.numero") }), -1, -1);
		// Catches ids that no longer exist; a list with a repeated id also fails, since the IN
		// query returns that entry once.
		Assert.isTrue(polizas.size() == listado.size(), "El listado devuelto de pólizas es diferente al listado proporcionado, por favor actualize");
		final String criterio = this.empresaDataContext.configuracionDao().getValor("__031__");
		// get(0) has a row because the list is non-empty and the sizes matched.
		final int ejercicio = polizas.get(0).getEjercicio();
		final int periodo = polizas.get(0).getPeriodo();
		final int tipo = polizas.get(0).getTipo();
		final Set<Integer> periodos = new HashSet<>();
		periodos.add(periodo);
		for (final PolizaDto poliza : polizas) {
			Assert.isTrue(ejercicio == poliza.getEjercicio(), "No todas las pólizas son del mismo ejercicio");
			// Periods are still collected when numbering is yearly, so every period that holds one
			// of the entries is checked for closing below.
			if ("Periodo".equals(criterio)) {
				Assert.isTrue(periodo == poliza.getPeriodo(), "No todas las pólizas son del mismo periodo");
			}
			periodos.add(poliza.getPeriodo());
			Assert.isTrue(tipo == poliza.getTipo(), "No todas las pólizas son del mismo tipo");
		}
		for (final Integer periodo2 : periodos) {
			Assert.isTrue(!this.empresaDataContext.statusEjercicioDao().isMesCerrado(ejercicio, periodo2), "El mes ha sido cerrado");
		}
		// Processed in the direction of the shift so each new number is free when it is taken
		for (final PolizaDto poliza2 : polizas) {
			final int nuevoNumero = poliza2.getNumero() + cantidad;
			// The clash check counts any entry with the target number, including entries outside
			// the list, so shifting 3 by +1 fails when an unlisted entry 4 exists. Each entry is
			// checked and updated in turn, so a clash found late comes after earlier entries have
			// already been renumbered.
			final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza").setProjection(Projections.count("*"));
			query.add(Restrictions.eq("ejercicio", poliza2.getEjercicio()));
			query.add(Restrictions.eq("tipo", poliza2.getTipo()));
			query.add(Restrictions.eq("numero", nuevoNumero));
			if ("Periodo".equals(criterio)) {
				query.add(Restrictions.eq("periodo", poliza2.getPeriodo()));
			}
			if (this.queryInt(query) > 0) {
				Assert.isTrue(false, "El número de póliza " + poliza2.getNumero() + " no se puede recorrer a " + nuevoNumero + " por que ya está siendo utilizado");
			}
			this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "poliza").addValue("numero", nuevoNumero).add(Restrictions.eq("id", poliza2.getId())));
		}
	}

	/**
	 * Gives one entry a new tipo and number, keeping its ejercicio, periodo, date and movements.
	 * nuevoTipo must be positive and differ from the current tipo, and the stored entry's month
	 * must be open.
	 */
	@Override
	public void moveEntry(final int polizaId, final int nuevoTipo, final int nuevoNumero) {
		Assert.isTrue(polizaId > 0, "El id de la póliza es inválido");
		Assert.isTrue(nuevoTipo > 0, "El nuevo tipo es inválido");
		Assert.isTrue(nuevoNumero > 0, "El número de la póliza es inválido");
		final PolizaDto poliza = findPoliza(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(polizaId)) }));
		Assert.notNull(poliza, "La póliza no existe con el id proporcionado");
		Assert.isTrue(poliza.getTipo() != nuevoTipo, "El nuevo tipo de póliza es el mismo que el tipo actual");
		Assert.isTrue(!this.empresaDataContext.statusEjercicioDao().isMesCerrado(poliza.getEjercicio(), poliza.getPeriodo()), "El mes ha sido cerrado");
		final String criterio = this.empresaDataContext.configuracionDao().getValor("__031__");
		// The entry itself cannot match this count because its stored tipo differs from nuevoTipo,
		// so unlike updateEntry no id exclusion is needed.
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza").setProjection(Projections.count("*"));
		query.add(Restrictions.eq("ejercicio", poliza.getEjercicio()));
		query.add(Restrictions.eq("tipo", nuevoTipo));
		query.add(Restrictions.eq("numero", nuevoNumero));
		if ("Periodo".equals(criterio)) {
			query.add(Restrictions.eq("periodo", poliza.getPeriodo()));
		}
		if (this.queryInt(query) > 0) {
			Assert.isTrue(false, "Ya existe una póliza con el número " + nuevoNumero + " para el nuevo tipo indicado");
		}
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "poliza").addValue("tipo", nuevoTipo).addValue("numero", nuevoNumero).add(Restrictions.eq("id", poliza.getId())));
		final int auditoriaId = getQueryContext().getEmpresaId();
		final String modulo = "Contabilidad";
		final String accion = "Modificar";
		final StringBuilder identificador = new StringBuilder();
		// The audit identifier uses the new tipo and number with the stored ejercicio and periodo;
		// the total comes from the stored entry.
		if (nuevoTipo == 3) {
			identificador.append("D/");
		} else if (nuevoTipo == 1) {
			identificador.append("I/");
		} else {
			identificador.append("E/");
		}
		identificador.append(poliza.getEjercicio());
		identificador.append("-");
		identificador.append(poliza.getPeriodo());
		identificador.append(":");
		identificador.append(nuevoNumero);
		final StringBuilder descripcion = new StringBuilder();
		descripcion.append("Total [");
		descripcion.append(FormatUtils.MillionFormatSixDigits.format(poliza.getTotalCargo()));
		descripcion.append("]");
		this.globalDataContext.globalAuditoriaDao().registrar(auditoriaId, modulo, accion, identificador.toString(), poliza.getFecha(), descripcion.toString());
		this.empresaDataContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(poliza.getFecha()), false);
	}

	/**
	 * Deletes an entry after detaching the records that point to it. The entry is read first so
	 * its ejercicio, periodo, tipo, number, total and date are still at hand for the audit record
	 * and the tax recalculation after the rows are gone.
	 */
	@Override
	public void cancelEntry(final int polizaId) {
		final PolizaDto poliza = findPoliza(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(polizaId)) }));
		Assert.isTrue(poliza.getEjercicio() >= 2005, "El ejercicio debe ser mayor o igual que 2005");
		Assert.isTrue(poliza.getPeriodo() >= 1 && poliza.getPeriodo() <= 14, "El periodo debe estar entre 1 y 14");
		Assert.isTrue(!this.empresaDataContext.statusEjercicioDao().isMesCerrado(poliza.getEjercicio(), poliza.getPeriodo()), "El mes ha sido cerrado");
		// Detach every record that references the entry before deleting it
		this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "relacioningreso").add(Restrictions.eq("poliza_id", polizaId)));
		this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "relacionegreso").add(Restrictions.eq("poliza_id", polizaId)));
		// Receivables and payables keep their rows; only the columns that point to this entry,
		// both polizapasivo_id and polizacancelacion_id, are cleared, and the same is done for
		// collections and payments.
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporcobrar").addValue("polizapasivo_id", null).add(Restrictions.eq("polizapasivo_id", polizaId)));
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporcobrar").addValue("polizacancelacion_id", null).add(Restrictions.eq("polizacancelacion_id", polizaId)));
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporpagar").addValue("polizapasivo_id", null).add(Restrictions.eq("polizapasivo_id", polizaId)));
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cuentaporpagar").addValue("polizacancelacion_id", null).add(Restrictions.eq("polizacancelacion_id", polizaId)));
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "cobrorealizado").addValue("poliza_id", null).add(Restrictions.eq("poliza_id", polizaId)));
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "pagorealizado").addValue("poliza_id", null).add(Restrictions.eq("poliza_id", polizaId)));
		// The fixed asset whose polizabaja_id is this entry loses that link and is then passed by
		// id to actualizar; only the asset returned by findActivoFijo is handled here.
		final ActivoFijoDto activoFijo = this.empresaDataContext.activoFijoDao().findActivoFijo(com.belnovio.cofac.support.FilterHelper.filterEq("e.polizabaja_id", Integer.valueOf(polizaId)));
		if (activoFijo != null) {
			this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "activofijo").addValue("polizabaja_id", null).add(Restrictions.eq("id", activoFijo.getId())));
			this.empresaDataContext.activoFijoDao().actualizar(activoFijo.getId());
		}
		// Depreciation records stay but lose their link to the entry.
		this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "activofijodepreciacion").addValue("poliza_id", null).add(Restrictions.eq("poliza_id", polizaId)));
		// polizamov_cuenta is keyed by movement id, so its rows are deleted per movement before
		// the movements are deleted by entry id and the entry last.
		final List<PolizaMovimientoDto> movimientos = getMovementsByIds(Arrays.asList(new Integer[] { Integer.valueOf(polizaId) }));
		for (final PolizaMovimientoDto movimiento : movimientos) {
			this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "polizamov_cuenta").add(Restrictions.eq("movimiento_id", movimiento.getId())));
		}
		this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "polizamovimiento").add(Restrictions.eq("poliza_id", polizaId)));
		this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "poliza").add(Restrictions.eq("id", polizaId)));
		// Audit record with action "Eliminar", built from the values read before deletion.
		final int auditoriaId = getQueryContext().getEmpresaId();
		final String modulo = "Contabilidad";
		final String accion = "Eliminar";
		final StringBuilder identificador = new StringBuilder();
		if (poliza.getTipo() == 3) {
			identificador.append("D/");
		} else if (poliza.getTipo() == 1) {
			identificador.append("I/");
		} else {
			identificador.append("E/");
		}
		identificador.append(poliza.getEjercicio());
		identificador.append("-");
		identificador.append(poliza.getPeriodo());
		identificador.append(":");
		identificador.append(poliza.getNumero());
		final StringBuilder descripcion = new StringBuilder();
		descripcion.append("Total [");
		descripcion.append(FormatUtils.MillionFormatSixDigits.format(poliza.getTotalCargo()));
		descripcion.append("]");
		this.globalDataContext.globalAuditoriaDao().registrar(auditoriaId, modulo, accion, identificador.toString(), poliza.getFecha(), descripcion.toString());
		this.empresaDataContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(poliza.getFecha()), false);
	}

	/**
	 * Deletes one relacionpoliza row by its own id, such as an id returned by
	 * searchEntrySummaries; no entry or movement rows are touched.
	 */
	@Override
	public void postEntry(final int id) {
		this.executeUpdate(Query.delete(getQueryContext().getEmpresaId(), "relacionpoliza").add(Restrictions.eq("id", id)));
	}

	/**
	 * The movements come from getMovementsByIds ordered by numero and then id, so their relative
	 * order is kept and gaps are closed: numbers 1, 3, 4 become 1, 2, 3, and only rows whose
	 * number changes are updated.
	 */
	@Override
	public void reverseEntry(final int id) {
		final PolizaDto poliza = findPoliza(FilterFactory.toList(new Filter[] { FilterFactory.eq("e.id", Integer.valueOf(id)) }));
		final List<PolizaMovimientoDto> movimientos = getMovementsByIds(Arrays.asList(new Integer[] { Integer.valueOf(poliza.getId()) }));
		// Renumbers the movements consecutively starting at 1
		int numero = 1;
		for (final PolizaMovimientoDto movimiento : movimientos) {
			if (movimiento.getNumero() != numero) {
				this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "polizamovimiento").addValue("numero", numero).add(Restrictions.eq("id", movimiento.getId())));
			}
			numero++;
		}
	}

	// Remembers the account used for each grouping and description found in the movement's accounting data
	private void saveRelaciones(final int tipoPoliza, final PolizaMovimientoDto movimiento) {
		// The data is a JSON object with keys "1", "2" and so on, each holding per_id, ori and
		// descr; reading stops at the first missing key, so with keys 1, 2 and 4 the entry under 4
		// is never read.
		if (movimiento.getContabilidad() != null) {
			final JSONObject object = new JSONObject(movimiento.getContabilidad());
			for (int i = 1; object.has(Integer.toString(i)); ++i) {
				final JSONObject contabilidad = object.getJSONObject(Integer.toString(i));
				final int personaId = contabilidad.getInt("per_id");
				final String agrupacion = contabilidad.getString("ori");
				final String descripcion = contabilidad.getString("descr");
				// A description that starts with '@' ends the whole method, so any later keys of
				// this movement are not processed.
				if (descripcion.charAt(0) == '@') {
					return;
				}
				// Looks up the stored account for this persona (or for a null persona when per_id
				// is 0 or below), entry type, grouping and description; a result of 0 is treated
				// as no existing row.
				final int relacionId = this.queryInt(Query.select(getQueryContext().getEmpresaId(), "relacionpoliza as e").setProjection(Projections.property("e.cuentacontable_id")).add((personaId > 0) ? Restrictions.eq("e.persona_id", personaId) : Restrictions.isNull("e.persona_id")).add(Restrictions.eq("e.tipopoliza", tipoPoliza)).add(Restrictions.eq("e.agrupacion", agrupacion)).add(Restrictions.eq("e.descripcion", descripcion)));
				if (relacionId == 0) {
					final int relacionId2 = this.queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
					// A new relation stores cargo as true when the movement's cargo is above zero,
					// an empty tipocomprobante, and the movement's concepto trimmed to null.
					this.executeUpdate(Query.insert(getQueryContext().getEmpresaId(), "relacionpoliza").addValue("id", relacionId2).addValue("persona_id", (personaId > 0) ? Integer.valueOf(personaId) : null).addValue("tipopoliza", tipoPoliza).addValue("agrupacion", agrupacion).addValue("tipocomprobante", "").addValue("descripcion", descripcion).addValue("cargo", NumericUtils.gtZero(movimiento.getCargo())).addValue("cuentacontable_id", (int)movimiento.getCuentaContableId()).addValue("concepto", StringUtils.trimToNull(movimiento.getConcepto())));
				} else if (relacionId != movimiento.getCuentaContableId()) {
					// An existing relation that points to another account is moved to this
					// movement's account, using the same four criteria as the lookup, so every row
					// matching them is updated.
					this.executeUpdate(Query.update(getQueryContext().getEmpresaId(), "relacionpoliza").addValue("cuentacontable_id", movimiento.getCuentaContableId()).add((personaId > 0) ? Restrictions.eq("persona_id", personaId) : Restrictions.isNull("persona_id")).add(Restrictions.eq("tipopoliza", tipoPoliza)).add(Restrictions.eq("agrupacion", agrupacion)).add(Restrictions.eq("descripcion", descripcion)));
				}
			}
		}
	}

	/**
	 * Returns the highest number in use rather than a row count: numbers 1, 2 and 7 give 7. A
	 * periodo of 0 or below searches the whole ejercicio.
	 */
	@Override
	public int countEntries(final int ejercicio, final int tipo, final int periodo) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza").setProjection(Projections.max("numero"));
		query.add(Restrictions.eq("ejercicio", ejercicio));
		query.add(Restrictions.eq("tipo", tipo));
		if (periodo > 0) {
			query.add(Restrictions.eq("periodo", periodo));
		}
		return this.queryInt(query);
	}

	/**
	 * The ids are entry ids, matched against poliza_id. The left join keeps a movement even when
	 * its account row is not found, and the order groups rows by entry, then by numero with id
	 * breaking ties, which reverseEntry relies on.
	 */
	@Override
	public List<PolizaMovimientoDto> getMovementsByIds(final List<Integer> ids) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "polizamovimiento as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.numero")).add(Projections.property("e.cargo")).add(Projections.property("e.abono")).add(Projections.property("e.referencia")).add(Projections.property("e.concepto")).add(Projections.property("e.poliza_id", "polizaId")).add(Projections.property("e.contabilidad")).add(Projections.property("cc.id", "cuentaContableId")).add(Projections.property("cc.cuenta", "cuentaContable")).add(Projections.property("cc.nombre", "cuentaContableNombre")).add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza"))).leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id").add(Restrictions.in("e.poliza_id", ids)).orderAsc("e.poliza_id").orderAsc("e.numero").orderAsc("e.id");
		return this.queryList(query, new PolizaMovimientoMapper());
	}

	/**
	 * Counts entries matching the filters, which refer to the entry table by alias e.
	 */
	@Override
	public int countPolizas(final List<Filter> filters) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza as e").setProjection(Projections.count("*", "count"));
		applyFilters(query, filters);
		return this.queryInt(query);
	}

	/**
	 * Reads entry headers with the filters and orders applied; the paging values go straight to
	 * the query, and the callers in this class pass -1 for both.
	 */
	@Override
	public List<PolizaDto> findPolizas(final List<Filter> filters, final List<Order> orders, final int pageSize, final int pageNumber) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.ejercicio")).add(Projections.property("e.periodo")).add(Projections.property("e.fecha")).add(Projections.property("e.tipo")).add(Projections.property("e.numero")).add(Projections.property("e.concepto")).add(Projections.property("e.totalCargo")).add(Projections.property("e.totalAbono")).add(Projections.property("e.fechaModificacion")).add(Projections.property("e.clavemetodo")).add(Projections.property("e.descripcionmetodo")).add(Projections.property("e.codigomoneda")).add(Projections.property("e.descripcionmoneda")).add(Projections.property("e.tipocambio"))).setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return this.queryList(query, new PolizaMapper());
	}

	/**
	 * Runs findPolizas with no order and -1 paging and hands the list to singleOrNull.
	 */
	public PolizaDto findPoliza(final List<Filter> filters) {
		return singleOrNull(findPolizas(filters, null, -1, -1));
	}

	/**
	 * Returns the distinct concepts of entries dated from three years before the current moment
	 * onward, using DateUtils' calendar; entries dated after today are included too.
	 */
	@Override
	public List<String> getEntryFolios() {
		final Calendar calendar = DateUtils.getCalendar();
		calendar.setTime(new Date());
		calendar.add(Calendar.YEAR, -3);
		final Query query = Query.select(getQueryContext().getEmpresaId(), "poliza as e").setProjection(Projections.distinct("e.concepto")).add(Restrictions.ge("e.fecha", calendar.getTime()));
		return this.queryList(query, new ClienteNameMapper());
	}

	/**
	 * Reads relacionpoliza rows with their account number, name and nature through a left join,
	 * paged and filtered by the caller; the returned id is the one postEntry deletes by.
	 */
	@Override
	public List<RelacionPolizaSimpleDto> searchEntrySummaries(final List<Filter> filters, final List<Order> orders, final int pageSize, final int pageNumber) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "relacionpoliza as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.persona_id", "personaId")).add(Projections.property("e.descripcion")).add(Projections.property("e.cargo")).add(Projections.property("cc.id", "cuentaContableId")).add(Projections.property("cc.cuenta", "cuentaContable")).add(Projections.property("cc.nombre", "cuentaContableNombre")).add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza")).add(Projections.property("e.concepto"))).leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id").setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return this.queryList(query, new RelacionPolizaSimpleMapper());
	}

	/**
	 * A personaId above zero returns that persona's relations; 0 or below returns the relations
	 * with no persona. Rows are ordered by entry type, grouping, voucher type, description and
	 * account number.
	 */
	@Override
	public List<RelacionPolizaCompletaDto> getEntryDetail(final int personaId) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "relacionpoliza as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("p.id", "personaId")).add(Projections.property("p.nombre", "persona")).add(Projections.property("p.rfc", "personaRfc")).add(Projections.property("e.tipopoliza")).add(Projections.property("e.agrupacion")).add(Projections.property("e.tipocomprobante")).add(Projections.property("e.descripcion")).add(Projections.property("e.cargo")).add(Projections.property("cc.id", "cuentaContableId")).add(Projections.property("cc.cuenta", "cuentaContable")).add(Projections.property("cc.nombre", "cuentaContableNombre")).add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza")).add(Projections.property("e.concepto"))).add((personaId > 0) ? Restrictions.eq("e.persona_id", personaId) : Restrictions.isNull("e.persona_id")).leftJoin("persona as p", "p.id", "e.persona_id").leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id").orderAsc("e.tipopoliza").orderAsc("e.agrupacion").orderAsc("e.tipocomprobante").orderAsc("e.descripcion").orderAsc("cc.cuenta");
		return this.queryList(query, new RelacionPolizaCompletaMapper());
	}

	// Builds the movements that cancel the balance of every affectable "Resultados" account up to the end
	// of the given year, with a final movement against the given account for the difference
	@Override
	public List<PolizaMovimientoDto> getMovementsInRange(final int month, final int cuentaResultadoId) {
		// Calendar field 1 is YEAR, 6 DAY_OF_YEAR, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND and 14
		// MILLISECOND. The value passed as month is set as the year, the time moves to January 1
		// at midnight, then one year is added and one millisecond taken away, giving December 31
		// at 23:59:59.999 of that year.
		final Calendar calendar = DateUtils.getCalendar();
		calendar.set(1, month);
		calendar.set(6, 1);
		calendar.set(11, 0);
		calendar.set(12, 0);
		calendar.set(13, 0);
		calendar.set(14, 0);
		calendar.add(1, 1);
		calendar.add(14, -1);
		final Date limit = calendar.getTime();
		// Every account is put in the map before any parent lookup, so a child can be attached
		// whatever its place in the sorted list; the comparator order still decides child order
		// and so the order of the built movements. Accounts whose parent id is 0 or below become
		// roots.
		final List<CuentaContableDto> cuentas = this.empresaDataContext.cuentaContableDao().findCuentasContables(null, null, -1, -1);
		Collections.sort(cuentas, new CuentaContableComparator());
		final Map<Integer, CuentaContableTreeDto> map = new HashMap<>();
		for (final CuentaContableDto cuenta : cuentas) {
			map.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
		}
		final List<CuentaContableTreeDto> dtos = new ArrayList<>();
		for (final CuentaContableDto cuenta2 : cuentas) {
			final CuentaContableTreeDto dto = map.get(cuenta2.getId());
			if (cuenta2.getSubcuentaDeId() > 0) {
				final CuentaContableTreeDto dtoParent = map.get(cuenta2.getSubcuentaDeId());
				dtoParent.agregarHijo(dto);
			} else {
				dtos.add(dto);
			}
		}
		// Walks every root in order, collecting affectable "Resultados" accounts depth first.
		final List<CuentaContableTreeDto> seleccionadas = new ArrayList<>();
		for (final CuentaContableTreeDto dto2 : dtos) {
			collectResultadosCuentas(seleccionadas, dto2);
		}
		final CuentaContableTreeDto cuentaResultado = map.get(cuentaResultadoId);
		// Sums cargo and abono per affectable "Resultados" account over the link table, for
		// entries dated before the limit; each row comes back through SumasMapper as id, cargo
		// total and abono total.
		final Query query = Query.select(getQueryContext().getEmpresaId(), "polizamov_cuenta as e").setProjection(Projections.createList().add(Projections.property("cc.id", "id")).add(Projections.free("sum(m.cargo)", "cargos")).add(Projections.free("sum(m.abono)", "abonos"))).add(Restrictions.lt("p.fecha", limit)).add(Restrictions.eq("cc.tipo", "Resultados")).add(Restrictions.eq("cc.afectable", Boolean.TRUE)).leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id").leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id").leftJoin("poliza as p", "p.id", "m.poliza_id").addGroupBy("cc.id");
		final List sumas = this.queryList(query, new SumasMapper(this));
		final Map<Integer, BigDecimal> cargos = new HashMap<>();
		final Map<Integer, BigDecimal> abonos = new HashMap<>();
		// Accounts with no row get null from these maps, which goes through NumericUtils.safeBg
		// before use.
		for (final Object[] ultimo3 : (List<Object[]>) sumas) {
			cargos.put((Integer)ultimo3[0], (BigDecimal)ultimo3[1]);
			abonos.put((Integer)ultimo3[0], (BigDecimal)ultimo3[2]);
		}
		BigDecimal sumaCargos = NumericUtils.ZERO;
		BigDecimal sumaAbonos = NumericUtils.ZERO;
		final List<PolizaMovimientoDto> resultados = new ArrayList<>();
		for (final CuentaContableTreeDto cuenta3 : seleccionadas) {
			final BigDecimal cargo = NumericUtils.safeBg((BigDecimal)cargos.get(cuenta3.getId()));
			final BigDecimal abono = NumericUtils.safeBg((BigDecimal)abonos.get(cuenta3.getId()));
			// An account whose sums are equal needs no movement and is skipped. Otherwise the
			// movement goes on the opposite side of the balance: cargo 500 and abono 200 give
			// abono 300; cargo 100 and abono 400 give cargo 300.
			if (NumericUtils.eq(cargo, abono)) {
				continue;
			}
			BigDecimal cargo2;
			BigDecimal abono2;
			if (NumericUtils.gt(cargo, abono)) {
				abono2 = NumericUtils.bgDel(cargo, abono);
				cargo2 = NumericUtils.ZERO;
			} else {
				cargo2 = NumericUtils.bgDel(abono, cargo);
				abono2 = NumericUtils.ZERO;
			}
			final PolizaMovimientoDto movimiento = new PolizaMovimientoDto();
			// Id 0 and polizaId 0 mark the movements as not yet stored, which insertEntry accepts;
			// numbers run 1, 2, 3 in list order.
			movimiento.setId(0);
			movimiento.setNumero(resultados.size() + 1);
			movimiento.setCuentaContableId(cuenta3.getId());
			movimiento.setCuentaContable(cuenta3.getCuenta());
			movimiento.setCuentaContableNombre(cuenta3.getNombre());
			movimiento.setCuentaContableNaturaleza(cuenta3.getNaturaleza());
			movimiento.setCargo(cargo2);
			movimiento.setAbono(abono2);
			movimiento.setReferencia("");
			movimiento.setConcepto("");
			movimiento.setPolizaId(0);
			resultados.add(movimiento);
			sumaCargos = NumericUtils.bgAdd(sumaCargos, cargo2);
			sumaAbonos = NumericUtils.bgAdd(sumaAbonos, abono2);
		}
		// The last movement on the given account makes the totals equal: after abono 300 and cargo
		// 100, sumaCargos is 100 and sumaAbonos 300, so it takes cargo 200 and both sides reach
		// 300. The account is found only in the map built above, so its id must belong to an
		// existing account.
		if (!NumericUtils.eq(sumaCargos, sumaAbonos)) {
			BigDecimal cargo3;
			BigDecimal abono3;
			if (NumericUtils.gt(sumaCargos, sumaAbonos)) {
				abono3 = NumericUtils.bgDel(sumaCargos, sumaAbonos);
				cargo3 = NumericUtils.ZERO;
			} else {
				cargo3 = NumericUtils.bgDel(sumaAbonos, sumaCargos);
				abono3 = NumericUtils.ZERO;
			}
			final PolizaMovimientoDto movimiento2 = new PolizaMovimientoDto();
			movimiento2.setId(0);
			movimiento2.setNumero(resultados.size() + 1);
			movimiento2.setCuentaContableId(cuentaResultado.getId());
			movimiento2.setCuentaContable(cuentaResultado.getCuenta());
			movimiento2.setCuentaContableNombre(cuentaResultado.getNombre());
			movimiento2.setCuentaContableNaturaleza(cuentaResultado.getNaturaleza());
			movimiento2.setCargo(cargo3);
			movimiento2.setAbono(abono3);
			movimiento2.setReferencia("");
			movimiento2.setConcepto("");
			movimiento2.setPolizaId(0);
			resultados.add(movimiento2);
		}
		return resultados;
	}

	/**
	 * Adds the account before its children, so the list is in depth-first pre-order, and descends
	 * into every child even when the parent itself is not selected.
	 */
	private void collectResultadosCuentas(final List<CuentaContableTreeDto> seleccionadas, final CuentaContableTreeDto cuenta) {
		if ("Resultados".equals(cuenta.getTipo()) && cuenta.isAfectable()) {
			seleccionadas.add(cuenta);
		}
		if (cuenta.getHijos() != null) {
			for (final CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>) (List) cuenta.getHijos()) {
				collectResultadosCuentas(seleccionadas, hijo);
			}
		}
	}

	/**
	 * Counts movements; the joins to the account and entry tables let filters use the cc and p
	 * aliases, matching the joins of searchMovements so a count and a page built from the same
	 * filters agree.
	 */
	@Override
	public int countEntryQuery(final List<Filter> filters) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "polizamovimiento as e").setProjection(Projections.count("e.*", "count")).leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id").leftJoin("poliza as p", "p.id", "e.poliza_id");
		applyFilters(query, filters);
		return this.queryInt(query);
	}

	/**
	 * Reads movements together with their account and their entry's header fields, so filters and
	 * orders may refer to e, cc or p.
	 */
	@Override
	public List<PolizaMovimientoConsultaDto> searchMovements(final List<Filter> filters, final List<Order> orders, final int pageSize, final int pageNumber) {
		final Query query = Query.select(getQueryContext().getEmpresaId(), "polizamovimiento as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.numero")).add(Projections.property("e.cargo")).add(Projections.property("e.abono")).add(Projections.property("e.referencia")).add(Projections.property("e.concepto")).add(Projections.property("e.contabilidad")).add(Projections.property("cc.id", "cuentaContableId")).add(Projections.property("cc.cuenta", "cuentaContable")).add(Projections.property("cc.nombre", "cuentaContableNombre")).add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza")).add(Projections.property("p.id", "polizaId")).add(Projections.property("p.ejercicio", "polizaEjercicio")).add(Projections.property("p.periodo", "polizaPeriodo")).add(Projections.property("p.fecha", "polizaFecha")).add(Projections.property("p.tipo", "polizaTipo")).add(Projections.property("p.numero", "polizaNumero")).add(Projections.property("p.concepto", "polizaConcepto"))).leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id").leftJoin("poliza as p", "p.id", "e.poliza_id").setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return this.queryList(query, new PolizaMovimientoConsultaRowMapper());
	}

	/**
	 * Runs searchMovements with no order and -1 paging and hands the list to singleOrNull.
	 */
	@Override
	public PolizaMovimientoConsultaDto findMovement(final List<Filter> filters) {
		return singleOrNull(searchMovements(filters, null, -1, -1));
	}

	/**
	 * Untyped variant of findPoliza; the raw filter list is passed straight through.
	 */
	@Override
	public Object findPolizaObject(final List filters) {
		return findPoliza(filters);
	}
}
