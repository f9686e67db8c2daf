/*
 * Saves and maintains accounting entries (poliza) and their lines for the current company, and
 * answers queries over them. The create, update, shift, type-change and delete methods validate
 * input with Spring Assert, which throws IllegalArgumentException, and refuse periods that
 * statusEjercicioDao reports closed; create, update, shift and type change also check the entry
 * number for uniqueness, adding the period to that check when the __031__ configuration value is
 * "Periodo". Each saved line also gets polizamov_cuenta rows for its account and each ancestor,
 * and the result-account balance query sums through them. Create, update, type change and delete
 * finish with an audit record and a tax recalculation from the entry date. The read methods build
 * Query objects, apply the caller's filters and orders, and map the rows to DTOs.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.accounting.AccountDao;
import com.belnovio.cofac.accounting.JournalEntryDao;
import com.belnovio.cofac.dao.BaseQueryDao;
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
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.rowmapper.PolizaMovimientoConsultaRowMapper;
import com.belnovio.cofac.rowmapper.PolizaMovimientoRowMapper;
import com.belnovio.cofac.rowmapper.PolizaRowMapper;
import com.belnovio.cofac.rowmapper.RelacionPolizaCompletaRowMapper;
import com.belnovio.cofac.rowmapper.RelacionPolizaSimpleRowMapper;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Works through the query helpers inherited from BaseQueryDao; each Query is built with
 * getConnectionProvider().getEmpresaId(), and the raw SQL in renumberMonthEntries gets the same
 * scope through Query.buildEmpresaSchema.
 */
public class PolizaManager extends BaseQueryDao implements JournalEntryDao
{
	/**
	 * Supplies the per-company DAOs used here: ejercicio status, configuration, accounts, tax
	 * recalculation and fixed assets.
	 */
	@Autowired private EmpresaDataContext empresaContext;
	/**
	 * Used only for the audit DAO that records creations, modifications and deletions.
	 */
	@Autowired private GlobalDataContext globalContext;

	/**
	 * Inserts a new entry with its lines and returns the poliza id drawn from cofac_sequence.
	 * Every check runs before the first insert: field asserts, the closed-month check, per-line
	 * asserts with ancestor loading, the number uniqueness query and the afectable check on each
	 * distinct account. If one of them fails, this method writes nothing.
	 */
	@Override
	public int createJournalEntry(PolizaDto dto, List<PolizaMovimientoDto> movimientos)
	{
		Assert.notNull(dto, "El dto es nulo");
		Assert.isTrue(movimientos != null, "El listado de movimientos es nulo");
		// A new entry must arrive with id 0; the stored id comes from the sequence further down.
		Assert.isTrue(dto.getId() == 0, "El id es inválido");
		Assert.isTrue(dto.getEjercicio() >= 2005, "El ejercicio debe ser mayor o igual que 2005");
		// Periods from 1 to 14 pass, so 13 and 14 are accepted as well as 1 to 12.
		Assert.isTrue(dto.getPeriodo() >= 1 && dto.getPeriodo() <= 14, "El periodo debe estar entre 1 y 14");
		Assert.isTrue(dto.getNumero() > 0, "El número de póliza debe ser mayor que cero");
		Assert.notNull(dto.getFecha(), "La fecha es inválida");
		// Only types 1, 2 and 3 pass; the audit folio below turns them into the prefixes I/, E/
		// and D/.
		Assert.isTrue(1 == dto.getTipo() || 2 == dto.getTipo() || 3 == dto.getTipo(), "El tipo de póliza es inválido");
		Assert.notNull(dto.getConcepto(), "El concepto de la póliza es nulo");
		Assert.notNull(dto.getTotalCargo(), "El total a cargo es nulo");
		Assert.notNull(dto.getTotalAbono(), "El total de abono es nulo");
		// Debits and credits must balance: totals of 150.00 and 149.99 are refused here.
		Assert.isTrue(NumericUtils.eq(dto.getTotalCargo(), dto.getTotalAbono()), "Las sumas deben ser iguales");
		Assert.isTrue(!empresaContext.statusEjercicioDao().isMesCerrado(dto.getEjercicio(), dto.getPeriodo()), "El mes ha sido cerrado");

		// Caches each account's ancestor ids, ordered by nivel, so an account used by several
		// lines is queried once and the list is reused when the polizamov_cuenta rows are written.
		final Map<Integer, List<Integer>> ancestrosPorCuenta = new HashMap<>();

		for (PolizaMovimientoDto movimiento : movimientos)
		{
			// Lines must be new as well: id 0 or negative.
			Assert.isTrue(movimiento.getId() <= 0, "El id del movimiento es inválido");
			Assert.isTrue(movimiento.getCuentaContableId() > 0, "El id de la cuenta contable es inválido");
			Assert.notNull(movimiento.getCargo(), "El cargo es inválido");
			Assert.notNull(movimiento.getAbono(), "El abono es inválido");

			if (!ancestrosPorCuenta.containsKey(movimiento.getCuentaContableId()))
			{
				List<Integer> ancestros = queryIntegers(
					Query.select(getConnectionProvider().getEmpresaId(), "cuentacontable_ancestro")
						.setProjection(Projections.property("ancestro_id"))
						.add(Restrictions.eq("cuenta_id", movimiento.getCuentaContableId()))
						.sortAsc("nivel"));

				ancestrosPorCuenta.put(movimiento.getCuentaContableId(), ancestros);
			}

			// Blank contabilidad text becomes null. NULL is then stored instead of an empty
			// string, and updateRelacionPolizas skips the line.
			movimiento.setContabilidad(StringUtils.trimToNull(movimiento.getContabilidad()));
		}

		// The value under __031__ decides the uniqueness scope: ejercicio, tipo and numero, plus
		// periodo only when it equals "Periodo".
		String modoNumeracion = empresaContext.configuracionDao().getValor("__031__");

		Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("ejercicio", dto.getEjercicio()))
			.add(Restrictions.eq("tipo", dto.getTipo()))
			.add(Restrictions.eq("numero", dto.getNumero()));

		// Example: with "Periodo", type 1 number 5 may exist in both period 3 and period 4 of
		// 2021; with any other value, including null, the second one is rejected.
		if ("Periodo".equals(modoNumeracion))
		{
			query.add(Restrictions.eq("periodo", dto.getPeriodo()));
		}

		// A clash throws SatGeneralError, while the other checks in this method throw
		// IllegalArgumentException through Assert.
		if (queryInt(query) > 0)
		{
			throw new SatGeneralError("La póliza ya existe con el número indicado");
		}

		AccountDao accountDao = empresaContext.cuentaContableDao();

		// Accounts already checked are skipped, so each distinct account is looked up once however
		// many lines use it.
		Set<Integer> cuentasValidadas = new HashSet<>();

		for (PolizaMovimientoDto movimiento : movimientos)
		{
			if (!cuentasValidadas.contains(movimiento.getCuentaContableId()))
			{
				// findCuentaContable is given a filter on the account id; an account that is not
				// afectable stops the whole entry before any insert.
				if (!accountDao.findCuentaContable(CollectionUtils.toList(FilterFactory
					.eq("e.id", movimiento.getCuentaContableId())))
					.isAfectable())
				{
					throw new RuntimeException("La cuenta '" + movimiento.getCuentaContable() + "' no es afectable por que tiene subcuentas");
				}

				cuentasValidadas.add(movimiento.getCuentaContableId());
			}
		}

		// The entry id and each line id are drawn one at a time from cofac_sequence, which also
		// supplies relacionpoliza ids.
		int polizaId = queryInt(
			Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));

		executeUpdate2(
			Query.insert(getConnectionProvider().getEmpresaId(), "poliza")
				.addValue("id", polizaId)
				.addValue("ejercicio", dto.getEjercicio())
				.addValue("periodo", dto.getPeriodo())
				.addValue("fecha", dto.getFecha())
				.addValue("tipo", dto.getTipo())
				.addValue("numero", dto.getNumero())
				.addValue("concepto", dto.getConcepto())
				.addValue("totalcargo", dto.getTotalCargo())
				.addValue("totalabono", dto.getTotalAbono())
				.addValue("fechamodificacion", null)
				.addValue("clavemetodo", dto.getClaveMetodo())
				.addValue("descripcionmetodo", dto.getDescripcionMetodo())
				.addValue("codigomoneda", dto.getCodigoMoneda())
				.addValue("descripcionmoneda", dto.getDescripcionMoneda())
				.addValue("tipocambio", dto.getTipoCambio()));

		// Lines are inserted in list order with the numero each one carries; nothing is renumbered
		// here.
		for (PolizaMovimientoDto movimiento : movimientos)
		{
			int movimientoId = queryInt(
				Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));

			executeUpdate2(
				Query.insert(getConnectionProvider().getEmpresaId(), "polizamovimiento")
					.addValue("id", movimientoId)
					.addValue("numero", movimiento.getNumero())
					.addValue("cuentacontable_id", movimiento.getCuentaContableId())
					.addValue("cargo", movimiento.getCargo())
					.addValue("abono", movimiento.getAbono())
					.addValue("referencia", movimiento.getReferencia())
					.addValue("concepto", movimiento.getConcepto())
					.addValue("poliza_id", polizaId)
					.addValue("contabilidad", movimiento.getContabilidad()));

			// One polizamov_cuenta row per ancestor, then one for the account itself. Example: an
			// account with ancestors 10 and 20 gives three rows, for 10, 20 and the account, all
			// pointing at this line, so sums grouped by cuenta_id count the line at every level.
			for (Integer i : ancestrosPorCuenta.get(movimiento.getCuentaContableId()))
			{
				executeUpdate2(
					Query.insert(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
						.addValue("cuenta_id", i)
						.addValue("movimiento_id", movimientoId));
			}

			executeUpdate2(
				Query.insert(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
					.addValue("cuenta_id", movimiento.getCuentaContableId())
					.addValue("movimiento_id", movimientoId));

			// Runs after the line's own rows exist; the entry tipo is passed because relations are
			// keyed by it.
			updateRelacionPolizas(dto.getTipo(), movimiento);
		}

		int userId = getConnectionProvider().getEmpresaId();
		String modulo = "Contabilidad";
		String accion = "Crear";

		// Folio example: tipo 1, ejercicio 2021, periodo 3, numero 15 gives "I/2021-3:15"; tipo 2
		// takes the E/ prefix through the final else.
		StringBuilder folioBuilder = new StringBuilder();

		if (dto.getTipo() == 3)
		{
			folioBuilder.append("D/");
		}
		else if (dto.getTipo() == 1)
		{
			folioBuilder.append("I/");
		}
		else
		{
			folioBuilder.append("E/");
		}

		folioBuilder.append(dto.getEjercicio());
		folioBuilder.append("-");
		folioBuilder.append(dto.getPeriodo());
		folioBuilder.append(":");
		folioBuilder.append(dto.getNumero());

		StringBuilder totalBuilder = new StringBuilder();
		totalBuilder.append("Total [");
		// Only the debit total is shown, which the balance check above made equal to the credit
		// total.
		totalBuilder.append(FormatUtils.MillionFormatSixDigits.format(dto.getTotalCargo()));
		totalBuilder.append("]");

		globalContext.globalAuditoriaDao().registrar(userId, modulo, accion, folioBuilder.toString(), dto.getFecha(), totalBuilder.toString());

		// Tax figures are recalculated from the entry date once every row has been written.
		empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(dto.getFecha()), false);

		return polizaId;
	}

	/**
	 * Replaces a stored entry's header and lines with the given ones. Header and line columns are
	 * written only when they differ from the stored values. A line whose id matches a stored line
	 * is updated, any other line is inserted, and stored lines missing from the list are deleted.
	 * All validation, including a uniqueness check that ignores the entry's own row, runs before
	 * the first write.
	 */
	@Override
	public void updateJournalEntry(PolizaDto dto, List<PolizaMovimientoDto> movimientos)
	{
		Assert.notNull(dto, "El dto es nulo");
		Assert.isTrue(movimientos != null, "El listado de movimientos es nulo");
		Assert.isTrue(dto.getId() > 0, "El id es inválido");
		Assert.isTrue(dto.getEjercicio() >= 2005, "El ejercicio debe ser mayor o igual que 2005");
		Assert.isTrue(dto.getPeriodo() >= 1 && dto.getPeriodo() <= 14, "El periodo debe estar entre 1 y 14");
		Assert.isTrue(dto.getNumero() > 0, "El número de póliza debe ser mayor que cero");
		Assert.notNull(dto.getFecha(), "La fecha es inválida");
		Assert.isTrue(1 == dto.getTipo() || 2 == dto.getTipo() || 3 == dto.getTipo(), "El tipo de póliza es inválido");
		Assert.notNull(dto.getConcepto(), "El concepto de la póliza es nulo");
		Assert.isTrue(dto.getTotalCargo() != null, "El total a cargo es nulo");
		Assert.isTrue(dto.getTotalAbono() != null, "El total de abono es nulo");
		// Beyond the checks in createJournalEntry, the totals must be zero or positive, and the
		// cargo plus abono of each line must not be zero.
		Assert.isTrue(NumericUtils.gteZero(dto.getTotalCargo()), "El total a cargo debe ser mayor o igual a cero");
		Assert.isTrue(NumericUtils.gteZero(dto.getTotalAbono()), "El total de abono debe ser mayor o igual a cero");
		Assert.isTrue(NumericUtils.eq(dto.getTotalCargo(), dto.getTotalAbono()), "Las sumas deben ser iguales");
		Assert.isTrue(!empresaContext.statusEjercicioDao().isPeriodoCerrado(dto.getEjercicio(), dto.getPeriodo()), "El mes ha sido cerrado");

		final Map<Integer, List<Integer>> ancestrosPorCuenta = new HashMap<>();

		for (PolizaMovimientoDto movimiento : movimientos)
		{
			Assert.isTrue(movimiento.getCuentaContableId() > 0, "El id de la cuenta contable es inválido");
			Assert.isTrue(movimiento.getCargo() != null, "El cargo es inválido");
			Assert.isTrue(movimiento.getAbono() != null, "El abono es inválido");

			// Example: cargo 0 with abono 0 fails, and so does cargo 100 with abono -100, because
			// both sums are zero.
			Assert.isTrue(
				NumericUtils.ne(NumericUtils.bgAdd(movimiento.getCargo(), movimiento.getAbono()), NumericUtils.ZERO),
				"La suma del cargo y abono no deben ser cero para un movimiento");

			if (!ancestrosPorCuenta.containsKey(movimiento.getCuentaContableId()))
			{
				List<Integer> ancestros = queryIntegers(
					Query.select(getConnectionProvider().getEmpresaId(), "cuentacontable_ancestro")
						.setProjection(Projections.property("ancestro_id"))
						.add(Restrictions.eq("cuenta_id", movimiento.getCuentaContableId()))
						.sortAsc("nivel"));

				ancestrosPorCuenta.put(movimiento.getCuentaContableId(), ancestros);
			}
		}

		String modoNumeracion = empresaContext.configuracionDao().getValor("__031__");

		Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza")
			.setProjection(Projections.count("*"))
			.add(Restrictions.not(Restrictions.eq("id", dto.getId())))
			.add(Restrictions.eq("ejercicio", dto.getEjercicio()))
			.add(Restrictions.eq("tipo", dto.getTipo()))
			.add(Restrictions.eq("numero", dto.getNumero()));

		if ("Periodo".equals(modoNumeracion))
		{
			query.add(Restrictions.eq("periodo", dto.getPeriodo()));
		}

		if (queryInt(query) > 0)
		{
			// Assert.isTrue(false) throws IllegalArgumentException with this message, the same
			// failure type as the other checks in this method.
			Assert.isTrue(false, "El número de póliza: " + dto.getNumero() + " ya está siendo utilizado");
		}

		AccountDao accountDao = empresaContext.cuentaContableDao();

		Set<Integer> cuentasValidadas = new HashSet<>();

		for (PolizaMovimientoDto movimiento : movimientos)
		{
			if (!cuentasValidadas.contains(movimiento.getCuentaContableId()))
			{
				if (!accountDao.findCuentaContable(CollectionUtils.toList(FilterFactory
					.eq("e.id", movimiento.getCuentaContableId())))
					.isAfectable())
				{
					throw new RuntimeException("La cuenta " + movimiento.getCuentaContable() + " no es afectable");
				}

				cuentasValidadas.add(movimiento.getCuentaContableId());
			}
		}

		// Read only after validation; a missing id fails here, before anything is written.
		PolizaDto actual = findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
		Assert.notNull(actual, "La póliza no existe con el id proporcionado");

		// Stored lines keyed by id; each one is removed from the map when an incoming line claims
		// it, so the lines left afterwards are the ones to delete.
		List<PolizaMovimientoDto> existentes = findEntryLines(CollectionUtils.toList(dto.getId()));

		Map<Integer, PolizaMovimientoDto> existentesPorId = new HashMap<>();

		for (PolizaMovimientoDto existente : existentes)
		{
			existentesPorId.put(existente.getId(), existente);
		}

		// One timestamp serves the whole update.
		Date ahora = new Date();

		Query polizaUpdate = Query.update(getConnectionProvider().getEmpresaId(), "poliza");

		if (Helper.isDiff(actual.getEjercicio(), dto.getEjercicio()))
		{
			polizaUpdate.addValue("ejercicio", dto.getEjercicio());
		}

		if (Helper.isDiff(actual.getPeriodo(), dto.getPeriodo()))
		{
			polizaUpdate.addValue("periodo", dto.getPeriodo());
		}

		if (actual.getTipo() != dto.getTipo())
		{
			polizaUpdate.addValue("tipo", dto.getTipo());
		}

		if (Helper.isDiff(actual.getFecha(), dto.getFecha()))
		{
			polizaUpdate.addValue("fecha", dto.getFecha());
		}

		if (actual.getNumero() != dto.getNumero())
		{
			polizaUpdate.addValue("numero", dto.getNumero());
		}

		if (Helper.isDiff(actual.getConcepto(), dto.getConcepto()))
		{
			polizaUpdate.addValue("concepto", dto.getConcepto());
		}

		if (Helper.isDiff(actual.getTotalCargo(), dto.getTotalCargo()))
		{
			polizaUpdate.addValue("totalcargo", dto.getTotalCargo());
		}

		if (Helper.isDiff(actual.getTotalAbono(), dto.getTotalAbono()))
		{
			polizaUpdate.addValue("totalabono", dto.getTotalAbono());
		}

		if (Helper.isDiff(actual.getClaveMetodo(), dto.getClaveMetodo()))
		{
			polizaUpdate.addValue("clavemetodo", dto.getClaveMetodo());
		}

		if (Helper.isDiff(actual.getDescripcionMetodo(), dto.getDescripcionMetodo()))
		{
			polizaUpdate.addValue("descripcionmetodo", dto.getDescripcionMetodo());
		}

		if (Helper.isDiff(actual.getCodigoMoneda(), dto.getCodigoMoneda()))
		{
			polizaUpdate.addValue("codigomoneda", dto.getCodigoMoneda());
		}

		if (Helper.isDiff(actual.getDescripcionMoneda(), dto.getDescripcionMoneda()))
		{
			polizaUpdate.addValue("descripcionmoneda", dto.getDescripcionMoneda());
		}

		if (Helper.isDiff(actual.getTipoCambio(), dto.getTipoCambio()))
		{
			polizaUpdate.addValue("tipocambio", dto.getTipoCambio());
		}

		// The statement runs only if at least one column differed, and fechamodificacion is added
		// only then, so an unchanged header keeps its earlier modification date.
		if (polizaUpdate.getValues().size() > 0)
		{
			polizaUpdate.addValue("fechamodificacion", ahora).add(Restrictions.eq("id", dto.getId()));

			executeUpdate2(polizaUpdate);
		}

		for (PolizaMovimientoDto movimiento : movimientos)
		{
			// remove both finds and claims the stored line. An incoming id of 0, or one belonging
			// to another entry, finds nothing here and is inserted as a new line of this entry.
			PolizaMovimientoDto existente = existentesPorId.remove(movimiento.getId());

			if (existente != null)
			{
				Query movimientoUpdate = Query.update(getConnectionProvider().getEmpresaId(), "polizamovimiento");

				// Only numero, account, cargo, abono, referencia and concepto are compared and
				// written for a stored line.
				if (existente.getNumero() != movimiento.getNumero())
				{
					movimientoUpdate.addValue("numero", movimiento.getNumero());
				}

				if (existente.getCuentaContableId() != movimiento.getCuentaContableId())
				{
					movimientoUpdate.addValue("cuentacontable_id", movimiento.getCuentaContableId());
				}

				if (Helper.isDiff(existente.getCargo(), movimiento.getCargo()))
				{
					movimientoUpdate.addValue("cargo", movimiento.getCargo());
				}

				if (Helper.isDiff(existente.getAbono(), movimiento.getAbono()))
				{
					movimientoUpdate.addValue("abono", movimiento.getAbono());
				}

				if (Helper.isDiff(existente.getReferencia(), movimiento.getReferencia()))
				{
					movimientoUpdate.addValue("referencia", movimiento.getReferencia());
				}

				if (Helper.isDiff(existente.getConcepto(), movimiento.getConcepto()))
				{
					movimientoUpdate.addValue("concepto", movimiento.getConcepto());
				}

				if (movimientoUpdate.getValues().size() > 0)
				{
					movimientoUpdate.add(Restrictions.eq("id", movimiento.getId()));

					executeUpdate2(movimientoUpdate);
				}

				// When the account changes, all link rows of the line are dropped and rebuilt from
				// the new account's ancestors, so grouped sums stop counting the line under the
				// old branch.
				if (existente.getCuentaContableId() != movimiento.getCuentaContableId())
				{
					executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
						.add(Restrictions.eq("movimiento_id", existente.getId())));

					for (Integer i : ancestrosPorCuenta.get(movimiento.getCuentaContableId()))
					{
						executeUpdate2(
							Query.insert(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
								.addValue("cuenta_id", i)
								.addValue("movimiento_id", movimiento.getId()));
					}

					executeUpdate2(
						Query.insert(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
							.addValue("cuenta_id", movimiento.getCuentaContableId())
							.addValue("movimiento_id", movimiento.getId()));
				}
			}
			else
			{
				// Same insert path as in createJournalEntry, tied to the existing poliza id.
				int movimientoId = queryInt(
					Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));

				executeUpdate2(
					Query.insert(getConnectionProvider().getEmpresaId(), "polizamovimiento")
						.addValue("id", movimientoId)
						.addValue("numero", movimiento.getNumero())
						.addValue("cuentacontable_id", movimiento.getCuentaContableId())
						.addValue("cargo", movimiento.getCargo())
						.addValue("abono", movimiento.getAbono())
						.addValue("referencia", movimiento.getReferencia())
						.addValue("concepto", movimiento.getConcepto())
						.addValue("poliza_id", dto.getId())
						.addValue("contabilidad", movimiento.getContabilidad()));

				for (Integer i : ancestrosPorCuenta.get(movimiento.getCuentaContableId()))
				{
					executeUpdate2(
						Query.insert(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
							.addValue("cuenta_id", i)
							.addValue("movimiento_id", movimientoId));
				}

				executeUpdate2(
					Query.insert(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
						.addValue("cuenta_id", movimiento.getCuentaContableId())
						.addValue("movimiento_id", movimientoId));
			}

			// Runs for updated and inserted lines alike.
			updateRelacionPolizas(dto.getTipo(), movimiento);
		}

		// los movimientos que ya no vienen en el listado se eliminan
		for (final PolizaMovimientoDto restante : existentesPorId.values())
		{
			// Link rows are deleted before the line row, so no polizamov_cuenta row is left
			// pointing at the deleted movement id.
			executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
				.add(Restrictions.eq("movimiento_id", restante.getId())));

			executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizamovimiento")
				.add(Restrictions.eq("id", restante.getId())));
		}

		int userId = getConnectionProvider().getEmpresaId();
		String modulo = "Contabilidad";
		String accion = "Modificar";

		// Same folio format as in createJournalEntry, built from the new values; the action
		// recorded is Modificar.
		StringBuilder folioBuilder = new StringBuilder();

		if (dto.getTipo() == 3)
		{
			folioBuilder.append("D/");
		}
		else if (dto.getTipo() == 1)
		{
			folioBuilder.append("I/");
		}
		else
		{
			folioBuilder.append("E/");
		}

		folioBuilder.append(dto.getEjercicio());
		folioBuilder.append("-");
		folioBuilder.append(dto.getPeriodo());
		folioBuilder.append(":");
		folioBuilder.append(dto.getNumero());

		StringBuilder totalBuilder = new StringBuilder();
		totalBuilder.append("Total [");
		totalBuilder.append(FormatUtils.MillionFormatSixDigits.format(dto.getTotalCargo()));
		totalBuilder.append("]");

		globalContext.globalAuditoriaDao().registrar(userId, modulo, accion, folioBuilder.toString(), dto.getFecha(), totalBuilder.toString());

		empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(dto.getFecha()), false);
	}

	/**
	 * Renumbers every entry of one tipo in a year to 1, 2, 3 and so on, following the given order
	 * fields, and returns the row count of the final UPDATE. In "Periodo" mode only one month of
	 * the year is renumbered. It works through a temporary sequence and a temporary table, which
	 * the finally block drops whether or not a step fails.
	 */
	@Override
	public int renumberMonthEntries(YearMonth month, int tipo, List<String> orderFields)
	{
		Assert.notNull(month, "El periodo es inválido");
		Assert.notEmpty(orderFields, "El listado de campos para ordenar está vacío");

		for (String orderField : orderFields)
		{
			// Each order field must be a column name, optionally prefixed by one alias and a dot,
			// optionally followed by asc or desc in any letter case, such as "e.fecha desc" or
			// "numero". Anything else is refused before the text is placed into the SQL below.
			Assert.isTrue(orderField != null
				&& orderField.trim().matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?(\\s+(?i:asc|desc))?"),
				"El campo para ordenar es inválido: " + orderField);
		}

		Assert.isTrue(3 == tipo || 1 == tipo || 2 == tipo, "El tipo de póliza es inválido");
		// Years before 2010 are refused here, a tighter bound than the 2005 used when entries are
		// saved.
		Assert.isTrue(month.getYear() >= 2010, "El ejercicio debe ser igual o mayor que el 2010");

		String configuracion = empresaContext.configuracionDao().getValor("__031__");
		// Here a blank or missing configuration value counts as "Periodo". In createJournalEntry,
		// updateJournalEntry and changeEntryType, a missing value adds no periodo restriction to the
		// uniqueness check.
		String modoNumeracion = ObjectUtils.firstNonNull(
			StringUtils.trimToNull(configuracion), "Periodo");
		// The temporary objects have fixed names and are visible only to the database session that
		// creates them.
		String seqName = "respolnum_seq";
		String tempTable = "respolnum_tbl";
		// Schema-qualified table name for the raw SQL statements, which do not go through Query.
		String polizaTable = String.format("%s.poliza", Query.buildEmpresaSchema(getConnectionProvider().getEmpresaId()));

		try
		{
			// The first pass draws numbers from 10000000 upward.
			getJdbcTemplate().execute(String.format("CREATE TEMP SEQUENCE %s START WITH 10000000 INCREMENT BY 1", seqName));

			getJdbcTemplate().execute(String.format("CREATE TEMP TABLE %s (poliza_id INTEGER NOT NULL, siguiente INTEGER NOT NULL)", tempTable));

			// primero se mueven los números actuales fuera de rango para no chocar al renumerar
			Query query = Query.update(getConnectionProvider().getEmpresaId(), "poliza")
				.addSqlValue("numero", String.format("nextval('%s')", seqName))
				.add(Restrictions.eq("ejercicio", month.getYear()))
				.add(Restrictions.eq("tipo", tipo));

			// Example: numbers 5, 7 and 9 first become 10000000, 10000001 and 10000002. The later
			// assignment of 1, 2 and 3 therefore cannot meet a number that an entry of the same
			// set still holds.
			if (modoNumeracion.equals("Periodo"))
			{
				query.add(Restrictions.eq("periodo", month.getMonthValue()));
			}

			// Without the periodo condition, this pass moves every entry of that tipo in the whole
			// year.
			executeUpdate2(query);

			// Restarting at 1 makes the numbers handed out by the INSERT below start from 1.
			getJdbcTemplate().execute(String.format("ALTER SEQUENCE %s RESTART WITH 1", seqName));

			// The period filter and the ORDER BY list are written straight into the SQL text. The
			// filters repeat those of the first pass, so the same rows receive new numbers.
			String periodoFilter = modoNumeracion.equals("Periodo") ? String.format("AND e.periodo = %s", month.getMonthValue()) : "";
			String orderBy = orderFields.stream().collect(Collectors.joining(", "));
			String insertSql = String.format("INSERT INTO %s (SELECT e.id, nextval('%s') FROM %s AS e WHERE e.ejercicio = %s AND e.tipo = %s %s "
				+ "ORDER BY %s)", tempTable, seqName, polizaTable, month.getYear(), tipo, periodoFilter, orderBy);

			this.getJdbcTemplate().update(insertSql);

			// Joins the real table to the temporary one on id, so only the entries listed there
			// change, and their count is returned.
			String updateSql = String.format("UPDATE %s SET numero = pol.siguiente FROM %s pol WHERE %s.id = pol.poliza_id",
				polizaTable, tempTable, polizaTable);

			return this.getJdbcTemplate().update(updateSql);
		}
		finally
		{
			// Runs even when a step above throws, so the temporary objects do not remain in the
			// session.
			getJdbcTemplate().execute(String.format("DROP TABLE IF EXISTS %s", tempTable));
			getJdbcTemplate().execute(String.format("DROP SEQUENCE IF EXISTS %s", seqName));
		}
	}

	/**
	 * Adds cantidad to the number of each listed entry, with one update per entry. All entries
	 * must share ejercicio and tipo, and also periodo in "Periodo" mode, and no period involved
	 * may be closed.
	 */
	@Override
	public void shiftEntryNumbers(List<Integer> polizaIds, int cantidad)
	{
		Assert.notEmpty(polizaIds, "El listado de pólizas es inválido");
		Assert.isTrue(cantidad != 0, "La cantidad debe ser diferente de cero");

		// Order matters: shifting up processes the highest number first, and shifting down the
		// lowest first. Example: entries 3 and 4 shifted by +1 go 4 to 5, then 3 to the now free
		// 4. In ascending order, 3 to 4 would hit the existing 4 and fail.
		List<PolizaDto> polizas = findPolizas(
			CollectionUtils.toList(FilterFactory.in("e.id", polizaIds)),
			CollectionUtils.toList(cantidad > 0 ? Order.desc("e.numero") : Order.asc("e.numero")),
			-1,
			-1);

		// A count mismatch means some id was not found or was listed twice.
		Assert.isTrue(polizas.size() == polizaIds.size(), "El listado devuelto de pólizas es diferente al listado proporcionado, por favor actualize");

		String configuracion = empresaContext.configuracionDao().getValor("__031__");
		// A missing or blank __031__ value counts as "Periodo" here, as in renumberMonthEntries.
		String modoNumeracion = ObjectUtils.firstNonNull(
			StringUtils.trimToNull(configuracion), "Periodo");

		int ejercicio = polizas.get(0).getEjercicio();
		int periodo = polizas.get(0).getPeriodo();
		int tipo = polizas.get(0).getTipo();

		// Collects every period present, which matters when the mode is not "Periodo" and the
		// entries may span several months.
		Set<Integer> periodos = new HashSet<>();
		periodos.add(periodo);

		for (PolizaDto dto : polizas)
		{
			Assert.isTrue(ejercicio == dto.getEjercicio(), "No todas las pólizas son del mismo ejercicio");

			if ("Periodo".equals(modoNumeracion))
			{
				Assert.isTrue(periodo == dto.getPeriodo(), "No todas las pólizas son del mismo periodo");
			}

			periodos.add(dto.getPeriodo());

			Assert.isTrue(tipo == dto.getTipo(), "No todas las pólizas son del mismo tipo");
		}

		for (Integer periodoId : periodos)
		{
			Assert.isTrue(!empresaContext.statusEjercicioDao().isPeriodoCerrado(ejercicio, periodoId), "El mes ha sido cerrado");
		}

		for (PolizaDto dto : polizas)
		{
			int nuevoNumero = dto.getNumero() + cantidad;

			Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza")
				.setProjection(Projections.count("*"))
				.add(Restrictions.eq("ejercicio", dto.getEjercicio()))
				.add(Restrictions.eq("tipo", dto.getTipo()))
				.add(Restrictions.eq("numero", nuevoNumero));

			if ("Periodo".equals(modoNumeracion))
			{
				query.add(Restrictions.eq("periodo", dto.getPeriodo()));
			}

			// Checked for each entry just before its own update, so an earlier update in this loop
			// can free the number a later entry needs.
			if (queryInt(query) > 0)
			{
				Assert.isTrue(false, "El número de póliza " + dto.getNumero() + " no se puede recorrer a " + nuevoNumero + " por que ya está siendo utilizado");
			}

			executeUpdate2(
				Query.update(getConnectionProvider().getEmpresaId(), "poliza")
					.addValue("numero", nuevoNumero)
					.add(Restrictions.eq("id", dto.getId())));
		}
	}

	/**
	 * Moves one entry to another tipo under a new number. The target number is checked for
	 * uniqueness within the new tipo, and the old tipo and number are overwritten in a single
	 * update.
	 */
	@Override
	public void changeEntryType(int polizaId, int nuevoTipo, int nuevoNumero)
	{
		Assert.isTrue(polizaId > 0, "El id de la póliza es inválido");
		Assert.isTrue(nuevoTipo > 0, "El nuevo tipo es inválido");
		Assert.isTrue(nuevoNumero > 0, "El número de la póliza es inválido");

		PolizaDto dto = findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", polizaId)));
		Assert.notNull(dto, "La póliza no existe con el id proporcionado");
		Assert.isTrue(dto.getTipo() != nuevoTipo, "El nuevo tipo de póliza es el mismo que el tipo actual");
		Assert.isTrue(!empresaContext.statusEjercicioDao().isPeriodoCerrado(dto.getEjercicio(), dto.getPeriodo()), "El mes ha sido cerrado");

		String configuracion = empresaContext.configuracionDao().getValor("__031__");

		Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("ejercicio", dto.getEjercicio()))
			.add(Restrictions.eq("tipo", nuevoTipo))
			.add(Restrictions.eq("numero", nuevoNumero));

		if ("Periodo".equals(configuracion))
		{
			query.add(Restrictions.eq("periodo", dto.getPeriodo()));
		}

		if (queryInt(query) > 0)
		{
			Assert.isTrue(false, "Ya existe una póliza con el número " + nuevoNumero + " para el nuevo tipo indicado");
		}

		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "poliza")
			.addValue("tipo", nuevoTipo)
			.addValue("numero", nuevoNumero)
			.add(Restrictions.eq("id", dto.getId())));

		int userId = getConnectionProvider().getEmpresaId();
		String modulo = "Contabilidad";
		String accion = "Modificar";

		StringBuilder folioBuilder = new StringBuilder();

		// The folio uses the new tipo and number with the entry's unchanged ejercicio and periodo.
		if (nuevoTipo == 3)
		{
			folioBuilder.append("D/");
		}
		else if (nuevoTipo == 1)
		{
			folioBuilder.append("I/");
		}
		else
		{
			folioBuilder.append("E/");
		}

		folioBuilder.append(dto.getEjercicio());
		folioBuilder.append("-");
		folioBuilder.append(dto.getPeriodo());
		folioBuilder.append(":");
		folioBuilder.append(nuevoNumero);

		StringBuilder totalBuilder = new StringBuilder();
		totalBuilder.append("Total [");
		// The totals come from the stored entry, which this method does not change.
		totalBuilder.append(FormatUtils.MillionFormatSixDigits.format(dto.getTotalCargo()));
		totalBuilder.append("]");

		globalContext.globalAuditoriaDao().registrar(userId, modulo, accion, folioBuilder.toString(), dto.getFecha(), totalBuilder.toString());

		empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(dto.getFecha()), false);
	}

	/**
	 * Deletes an entry after clearing references to it. relacioningreso and relacionegreso rows
	 * are deleted, and poliza columns in cuentaporcobrar, cuentaporpagar, cobrorealizado,
	 * pagorealizado, bancomovimiento and activofijodepreciacion are set to NULL. Link rows, lines
	 * and the polizaingreso, polizaegreso, polizapartida and polizapago* rows are deleted before
	 * the poliza row itself.
	 */
	@Override
	public void deleteJournalEntry(int polizaId)
	{
		// Read first, both for the checks and for the audit record, which is written after the row
		// is gone.
		PolizaDto dto = findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", polizaId)));

		// These range checks apply the save-time rules to the stored row.
		Assert.isTrue(dto.getEjercicio() >= 2005, "El ejercicio debe ser mayor o igual que 2005");
		Assert.isTrue(dto.getPeriodo() >= 1 && dto.getPeriodo() <= 14, "El periodo debe estar entre 1 y 14");
		Assert.isTrue(!empresaContext.statusEjercicioDao().isPeriodoCerrado(dto.getEjercicio(), dto.getPeriodo()), "El mes ha sido cerrado");

		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "relacioningreso").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "relacionegreso").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cuentaporcobrar").addValue("polizapasivo_id", null).add(Restrictions.eq("polizapasivo_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cuentaporcobrar").addValue("polizacancelacion_id", null).add(Restrictions.eq("polizacancelacion_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cuentaporpagar").addValue("polizapasivo_id", null).add(Restrictions.eq("polizapasivo_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cuentaporpagar").addValue("polizacancelacion_id", null).add(Restrictions.eq("polizacancelacion_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "cobrorealizado").addValue("poliza_id", null).add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "pagorealizado").addValue("poliza_id", null).add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "bancomovimiento").addValue("poliza_id", null).add(Restrictions.eq("poliza_id", polizaId)));

		// Only the activofijo returned by this lookup has its polizabaja_id cleared, and
		// actualizarEstado runs on it after the clearing.
		ActivoFijoDto activoFijo = empresaContext.activoFijoDao().findActivoFijo(
			FilterBuilders.eq("e.polizabaja_id", polizaId));

		if (activoFijo != null)
		{
			executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "activofijo")
				.addValue("polizabaja_id", null)
				.add(Restrictions.eq("id", activoFijo.getId())));

			empresaContext.activoFijoDao().actualizarEstado(activoFijo.getId());
		}

		executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "activofijodepreciacion")
			.addValue("poliza_id", null)
			.add(Restrictions.eq("poliza_id", polizaId)));

		// Link rows are deleted line by line before the lines themselves.
		for (PolizaMovimientoDto movimiento : findEntryLines(CollectionUtils.toList(polizaId)))
		{
			executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizamov_cuenta")
				.add(Restrictions.eq("movimiento_id", movimiento.getId())));
		}

		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizamovimiento").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizaingreso").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizaegreso").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizapartida").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizapagocheque").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizapagotransferencia").add(Restrictions.eq("poliza_id", polizaId)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "polizapagootro").add(Restrictions.eq("poliza_id", polizaId)));

		// The poliza row goes last, after the rows above that refer to it by poliza_id have been
		// deleted or set to NULL.
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "poliza").add(Restrictions.eq("id", polizaId)));

		int userId = getConnectionProvider().getEmpresaId();
		String modulo = "Contabilidad";
		String accion = "Eliminar";

		StringBuilder folioBuilder = new StringBuilder();

		if (dto.getTipo() == 3)
		{
			folioBuilder.append("D/");
		}
		else if (dto.getTipo() == 1)
		{
			folioBuilder.append("I/");
		}
		else
		{
			folioBuilder.append("E/");
		}

		folioBuilder.append(dto.getEjercicio());
		folioBuilder.append("-");
		folioBuilder.append(dto.getPeriodo());
		folioBuilder.append(":");
		folioBuilder.append(dto.getNumero());

		StringBuilder totalBuilder = new StringBuilder();
		totalBuilder.append("Total [");
		totalBuilder.append(FormatUtils.MillionFormatSixDigits.format(dto.getTotalCargo()));
		totalBuilder.append("]");

		globalContext.globalAuditoriaDao().registrar(userId, modulo, accion, folioBuilder.toString(), dto.getFecha(), totalBuilder.toString());

		empresaContext.calculoImpuestosDao().recalcular(LocalDateUtils.toLocalDateTime(dto.getFecha()), false);
	}

	/**
	 * Deletes one relacionpoliza row by id. The lines that produced it are not touched, so a later
	 * save of such a line can create the relation again through updateRelacionPolizas.
	 */
	@Override
	public void deleteEntryRelation(int relacionPolizaId)
	{
		executeUpdate2(
			Query.delete(getConnectionProvider().getEmpresaId(), "relacionpoliza")
				.add(Restrictions.eq("id", relacionPolizaId)));
	}

	@Override
	public void renumberEntryLines(int polizaId)
	{
		PolizaDto dto = findPoliza(CollectionUtils.toList(FilterFactory.eq("e.id", polizaId)));

		List<PolizaMovimientoDto> movimientos = findEntryLines(CollectionUtils.toList(dto.getId()));
		int numero = 1;

		// renumera los movimientos de forma consecutiva
		for (PolizaMovimientoDto movimiento : movimientos)
		{
			if (movimiento.getNumero() != numero)
			{
				executeUpdate2(
					Query.update(getConnectionProvider().getEmpresaId(), "polizamovimiento")
						.addValue("numero", numero)
						.add(Restrictions.eq("id", movimiento.getId())));
			}

			numero++;
		}
	}

	/**
	 * Keeps relacionpoliza in step with the JSON in a line's contabilidad. Each JSON entry gives a
	 * key of persona (or none), poliza tipo, agrupacion and descripcion. Duplicate relations for
	 * that key are deleted, a missing relation is inserted with the line's account, and an
	 * existing one whose account differs is moved to the line's account.
	 */
	private void updateRelacionPolizas(int tipoPoliza, PolizaMovimientoDto movimiento)
	{
		if (movimiento.getContabilidad() != null)
		{
			JSONObject json = new JSONObject(movimiento.getContabilidad());

			// Entries are read under the keys "1", "2" and so on, and the loop stops at the first
			// missing key. Example: keys 1, 2 and 4 process only 1 and 2.
			for (int i = 1; json.has(Integer.toString(i)); i++)
			{
				JSONObject info = json.getJSONObject(Integer.toString(i));

				// getInt and getString throw JSONException when a field is missing; a per_id of 0
				// or less means no persona.
				int personaId = info.getInt("per_id");
				String agrupacion = info.getString("ori");
				String descripcion = info.getString("descr");

				// una descripción que inicia con '@' detiene el registro de relaciones
				if (descripcion.charAt(0) == '@')
				{
					// return ends the whole method, so entries after the '@' one are skipped as
					// well; an empty descr makes charAt throw StringIndexOutOfBoundsException.
					return;
				}

				// Loads id and account of every relation with the same key, lowest id first.
				List<Pair<Integer, Integer>> relaciones = queryList(
					Query.select(getConnectionProvider().getEmpresaId(), "relacionpoliza as e")
						.setProjection(Projections.createList()
							.add(Projections.property("e.id"))
							.add(Projections.property("e.cuentacontable_id")))
						.add((personaId > 0)
							? Restrictions.eq("e.persona_id", personaId)
							: Restrictions.isNull("e.persona_id"))
						.add(Restrictions.eq("e.tipopoliza", tipoPoliza))
						.add(Restrictions.eq("e.agrupacion", agrupacion))
						.add(Restrictions.eq("e.descripcion", descripcion))
						.sortAsc("e.id"),
					(rs, rowNum) -> {
						return Pair.of(rs.getInt(1), rs.getInt(2));
					});

				// se eliminan las relaciones duplicadas, se conserva la más reciente
				while (relaciones.size() > 1)
				{
					// Example: ids 12, 30 and 41 lose 12 and 30, and 41 stays.
					Pair<Integer, Integer> pair = relaciones.remove(0);

					executeUpdate2(
						Query.delete(getConnectionProvider().getEmpresaId(), "relacionpoliza")
							.add(Restrictions.eq("id", pair.getLeft())));
				}

				if (relaciones.isEmpty())
				{
					// A new relation stores persona as NULL when per_id is not positive,
					// tipocomprobante as an empty string, cargo as true only when the line's cargo
					// is above zero, and concepto trimmed to null.
					int id =
					queryInt(
						Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));

					executeUpdate2(
						Query.insert(getConnectionProvider().getEmpresaId(), "relacionpoliza")
							.addValue("id", id)
							.addValue("persona_id", (personaId > 0) ? personaId : null)
							.addValue("tipopoliza", tipoPoliza)
							.addValue("agrupacion", agrupacion)
							.addValue("tipocomprobante", "")
							.addValue("descripcion", descripcion)
							.addValue("cargo", NumericUtils.gtZero(movimiento.getCargo()))
							.addValue("cuentacontable_id", movimiento.getCuentaContableId())
							.addValue("concepto", StringUtils.trimToNull(movimiento.getConcepto())));
				}
				else
				{
					// getRight is an Integer, unboxed for the comparison. The update matches on
					// the key rather than the id, and after the duplicate removal above only one
					// row still has that key.
					if (relaciones.get(0).getRight() != movimiento.getCuentaContableId())
					{
						executeUpdate2(Query.update(getConnectionProvider().getEmpresaId(), "relacionpoliza")
							.addValue("cuentacontable_id", movimiento.getCuentaContableId())
							.add((personaId > 0) ? Restrictions.eq("persona_id", personaId) : Restrictions.isNull("persona_id"))
							.add(Restrictions.eq("tipopoliza", tipoPoliza))
							.add(Restrictions.eq("agrupacion", agrupacion))
							.add(Restrictions.eq("descripcion", descripcion)));
					}
				}
			}
		}
	}

	/**
	 * Highest number used for ejercicio and tipo; a periodo of 0 or less drops the period
	 * condition and spans the whole year.
	 */
	@Override
	public int findMaxEntryNumber(int ejercicio, int tipo, int periodo)
	{
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza")
			.setProjection(Projections.max("numero"))
			.add(Restrictions.eq("ejercicio", ejercicio))
			.add(Restrictions.eq("tipo", tipo));

		if (periodo > 0)
		{
			query.add(Restrictions.eq("periodo", periodo));
		}

		return queryInt(query);
	}

	/**
	 * Loads the lines of all the listed entries in one query, with each line's account code, name
	 * and naturaleza.
	 */
	@Override
	public List<PolizaMovimientoDto> findEntryLines(List<Integer> polizaIds)
	{
		// The left join keeps lines whose account row is missing, with null account fields. The
		// ordering by poliza, numero and id is what renumberEntryLines renumbers from.
		return queryList(Query.select(getConnectionProvider().getEmpresaId(), "polizamovimiento as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.numero"))
				.add(Projections.property("e.cargo"))
				.add(Projections.property("e.abono"))
				.add(Projections.property("e.referencia"))
				.add(Projections.property("e.concepto"))
				.add(Projections.property("e.poliza_id", "polizaId"))
				.add(Projections.property("e.contabilidad"))
				.add(Projections.property("cc.id", "cuentaContableId"))
				.add(Projections.property("cc.cuenta", "cuentaContable"))
				.add(Projections.property("cc.nombre", "cuentaContableNombre"))
				.add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza")))
			.leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id")
			.add(Restrictions.in("e.poliza_id", polizaIds))
			.sortAsc("e.poliza_id")
			.sortAsc("e.numero")
			.sortAsc("e.id"),
			new PolizaMovimientoRowMapper());
	}

	/**
	 * Counts poliza rows under the same alias-e filters that findPolizas accepts.
	 */
	@Override
	public int countPolizas(List<Filter> filters)
	{
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza as e")
			.setProjection(Projections.count("*", "count"));

		applyFilters(query, filters);

		return queryInt(query);
	}

	/**
	 * Pages with pageSize and pageNumber; the callers in this class pass -1 for both, and
	 * findPoliza passes no ordering.
	 */
	@Override
	public List<PolizaDto> findPolizas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber)
	{
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "poliza as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.ejercicio"))
				.add(Projections.property("e.periodo"))
				.add(Projections.property("e.fecha"))
				.add(Projections.property("e.tipo"))
				.add(Projections.property("e.numero"))
				.add(Projections.property("e.concepto"))
				.add(Projections.property("e.totalCargo"))
				.add(Projections.property("e.totalAbono"))
				.add(Projections.property("e.fechaModificacion"))
				.add(Projections.property("e.clavemetodo"))
				.add(Projections.property("e.descripcionmetodo"))
				.add(Projections.property("e.codigomoneda"))
				.add(Projections.property("e.descripcionmoneda"))
				.add(Projections.property("e.tipocambio")))
			.setPageSize(pageSize)
			.setPageNumber(pageNumber);

		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new PolizaRowMapper());
	}

	/**
	 * Unpaged, unordered lookup reduced through singleOrNull. Update, type change, delete and line
	 * renumbering use it to read the stored entry by id.
	 */
	public PolizaDto findPoliza(List<Filter> filters)
	{
		return singleOrNull(findPolizas(filters, null, -1, -1));
	}

	/**
	 * Returns the distinct concepto values of entries whose fecha is on or after this moment three
	 * years ago, with no ordering set.
	 */
	@Override
	public List<String> listEntryNumbers()
	{
		Calendar calendar = DateUtils.getCalendar();
		calendar.setTime(new Date());
		calendar.add(Calendar.YEAR, -3);

		return queryList(Query.select(getConnectionProvider().getEmpresaId(), "poliza as e")
			.setProjection(Projections.distinct("e.concepto"))
			.add(Restrictions.ge("e.fecha", calendar.getTime())),
			new StringRowMapper());
	}

	/**
	 * Pages through relacionpoliza rows with their account fields; filters and orders may use
	 * alias e for the relation and cc for the account, and the left join keeps relations without a
	 * matching account.
	 */
	@Override
	public List<RelacionPolizaSimpleDto> searchEntrySummaries(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber)
	{
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "relacionpoliza as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.persona_id", "personaId"))
				.add(Projections.property("e.descripcion"))
				.add(Projections.property("e.cargo"))
				.add(Projections.property("cc.id", "cuentaContableId"))
				.add(Projections.property("cc.cuenta", "cuentaContable"))
				.add(Projections.property("cc.nombre", "cuentaContableNombre"))
				.add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza"))
				.add(Projections.property("e.concepto")))
			.leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id")
			.setPageSize(pageSize)
			.setPageNumber(pageNumber);

		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new RelacionPolizaSimpleRowMapper());
	}

	/**
	 * Returns all relations of one persona, or those with no persona when personaId is 0 or less.
	 * Each row is joined to persona and account, and the list is sorted by tipo, agrupacion,
	 * tipocomprobante, descripcion and account code.
	 */
	@Override
	public List<RelacionPolizaCompletaDto> getEntryDetails(int personaId)
	{
		return queryList(
			Query.select(getConnectionProvider().getEmpresaId(), "relacionpoliza as e")
				.setProjection(Projections.createList()
					.add(Projections.property("e.id"))
					.add(Projections.property("p.id", "personaId"))
					.add(Projections.property("p.nombre", "persona"))
					.add(Projections.property("p.rfc", "personaRfc"))
					.add(Projections.property("e.tipopoliza"))
					.add(Projections.property("e.agrupacion"))
					.add(Projections.property("e.tipocomprobante"))
					.add(Projections.property("e.descripcion"))
					.add(Projections.property("e.cargo"))
					.add(Projections.property("cc.id", "cuentaContableId"))
					.add(Projections.property("cc.cuenta", "cuentaContable"))
					.add(Projections.property("cc.nombre", "cuentaContableNombre"))
					.add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza"))
					.add(Projections.property("e.concepto")))
				.add(personaId > 0 ? Restrictions.eq("e.persona_id", personaId) : Restrictions.isNull("e.persona_id"))
				.leftJoin("persona as p", "p.id", "e.persona_id")
				.leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id")
				.sortAsc("e.tipopoliza")
				.sortAsc("e.agrupacion")
				.sortAsc("e.tipocomprobante")
				.sortAsc("e.descripcion")
				.sortAsc("cc.cuenta"),
			new RelacionPolizaCompletaRowMapper());
	}

	/**
	 * Builds, without saving, the lines that bring every afectable account of tipo "Resultados" to
	 * zero as of the end of ejercicio, plus one balancing line on cuentaResultadoId. Each line has
	 * id 0 and polizaId 0, the form createJournalEntry accepts for new lines, and the lines are
	 * numbered from 1 in tree order.
	 */
	@Override
	public List<PolizaMovimientoDto> findEntryLinesByPeriod(int ejercicio, int cuentaResultadoId)
	{
		// último instante del ejercicio indicado
		Calendar calendar = DateUtils.getCalendar();
		// Example for ejercicio 2023: January 1 2023 at midnight, plus one year, minus one
		// millisecond, gives December 31 2023 23:59:59.999.
		calendar.set(Calendar.YEAR, ejercicio);
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.MILLISECOND, -1);

		Date fechaCorte = calendar.getTime();

		List<CuentaContableDto> cuentas = empresaContext.cuentaContableDao().findCuentasContables(null, null, -1, -1);

		// All accounts are loaded and sorted first, so children are attached, and later collected,
		// in CuentaContableComparator order.
		Collections.sort(cuentas, new CuentaContableComparator());

		// Two passes: the first creates a node for every account, and the second hooks each node
		// onto its parent by subcuentaDeId. A child may therefore come before its parent in the
		// list. Accounts with subcuentaDeId 0 or less become roots.
		final Map<Integer, CuentaContableTreeDto> nodos = new HashMap<>();

		for (CuentaContableDto cuenta : cuentas)
		{
			nodos.put(cuenta.getId(), CuentaContableTreeDto.toNormal(cuenta));
		}

		List<CuentaContableTreeDto> raices = new ArrayList<>();

		for (CuentaContableDto cuenta : cuentas)
		{
			CuentaContableTreeDto nodo = nodos.get(cuenta.getId());

			if (cuenta.getSubcuentaDeId() > 0)
			{
				CuentaContableTreeDto padre = nodos.get(cuenta.getSubcuentaDeId());
				padre.agregarHijo(nodo);

				continue;
			}

			raices.add(nodo);
		}

		List<CuentaContableTreeDto> resultadoCuentas = new ArrayList<>();

		for (CuentaContableTreeDto raiz : raices)
		{
			// collectResultados walks each tree depth first, parent before children, which sets
			// the order and numbering of the generated lines.
			collectResultados(resultadoCuentas, raiz);
		}

		CuentaContableTreeDto cuentaResultados = nodos.get(cuentaResultadoId);

		// Sums cargo and abono for each afectable result account through polizamov_cuenta, where
		// every line has a row for its own account. The p.fecha < fechaCorte condition has no
		// lower bound, so earlier ejercicios are summed as well.
		List<Object[]> saldos = queryList(Query.select(getConnectionProvider().getEmpresaId(), "polizamov_cuenta as e")
			.setProjection(Projections.createList()
				.add(Projections.property("cc.id", "id"))
				.add(Projections.sql("sum(m.cargo)", "cargos"))
				.add(Projections.sql("sum(m.abono)", "abonos")))
			.add(Restrictions.lt("p.fecha", fechaCorte))
			.add(Restrictions.eq("cc.tipo", "Resultados"))
			.add(Restrictions.eq("cc.afectable", true))
			.leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id")
			.leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id")
			.leftJoin("poliza as p", "p.id", "m.poliza_id")
			.addGroupBy("cc.id"), new CargosAbonosMapper(this));

		Map<Integer, BigDecimal> cargosPorCuenta = new HashMap<>();
		Map<Integer, BigDecimal> abonosPorCuenta = new HashMap<>();

		// Rows are read as Integer id, BigDecimal cargos and BigDecimal abonos; the casts fail if
		// CargosAbonosMapper produces other types.
		for (Object[] fila : saldos)
		{
			cargosPorCuenta.put((Integer) fila[0], (BigDecimal) fila[1]);
			abonosPorCuenta.put((Integer) fila[0], (BigDecimal) fila[2]);
		}

		BigDecimal sumaCargos = NumericUtils.ZERO;
		BigDecimal sumaAbonos = NumericUtils.ZERO;

		List<PolizaMovimientoDto> movimientos = new ArrayList<>();

		// cada cuenta de resultados se salda con un movimiento contrario
		for (CuentaContableTreeDto resultado : resultadoCuentas)
		{
			// An account with no movements has no map entry, and the null it yields is passed
			// through NumericUtils.safeBg.
			BigDecimal cargosCuenta = NumericUtils.safeBg(cargosPorCuenta.get(resultado.getId()));
			BigDecimal abonosCuenta = NumericUtils.safeBg(abonosPorCuenta.get(resultado.getId()));

			if (NumericUtils.eq(cargosCuenta, abonosCuenta))
			{
				continue;
			}

			BigDecimal cargoSaldo;
			BigDecimal abonoSaldo;

			// Example: cargos 500 and abonos 200 give an abono of 300, and cargos 100 and abonos
			// 400 give a cargo of 300; either way the account ends at zero.
			if (NumericUtils.gt(cargosCuenta, abonosCuenta))
			{
				cargoSaldo = NumericUtils.ZERO;
				abonoSaldo = NumericUtils.bgDel(cargosCuenta, abonosCuenta);
			}
			else
			{
				cargoSaldo = NumericUtils.bgDel(abonosCuenta, cargosCuenta);
				abonoSaldo = NumericUtils.ZERO;
			}

			PolizaMovimientoDto movimiento = new PolizaMovimientoDto();
			movimiento.setId(0);
			movimiento.setNumero(movimientos.size() + 1);
			movimiento.setCuentaContableId(resultado.getId());
			movimiento.setCuentaContable(resultado.getCuenta());
			movimiento.setCuentaContableNombre(resultado.getNombre());
			movimiento.setCuentaContableNaturaleza(resultado.getNaturaleza());
			movimiento.setCargo(cargoSaldo);
			movimiento.setAbono(abonoSaldo);
			movimiento.setReferencia("");
			movimiento.setConcepto("");
			movimiento.setPolizaId(0);

			movimientos.add(movimiento);

			sumaCargos = NumericUtils.bgAdd(sumaCargos, cargoSaldo);
			sumaAbonos = NumericUtils.bgAdd(sumaAbonos, abonoSaldo);
		}

		// la diferencia se lleva a la cuenta de resultados indicada
		if (!NumericUtils.eq(sumaCargos, sumaAbonos))
		{
			BigDecimal cargoDiferencia;
			BigDecimal abonoDiferencia;

			// Example: the generated lines total cargos 100 and abonos 300, so abonoDiferencia is
			// 200 and goes on the cuadre's cargo side, and both totals become 300.
			if (NumericUtils.gt(sumaCargos, sumaAbonos))
			{
				cargoDiferencia = NumericUtils.bgDel(sumaCargos, sumaAbonos);
				abonoDiferencia = NumericUtils.ZERO;
			}
			else
			{
				abonoDiferencia = NumericUtils.bgDel(sumaAbonos, sumaCargos);
				cargoDiferencia = NumericUtils.ZERO;
			}

			PolizaMovimientoDto cuadre = new PolizaMovimientoDto();
			cuadre.setId(0);
			cuadre.setNumero(movimientos.size() + 1);
			cuadre.setCuentaContableId(cuentaResultados.getId());
			cuadre.setCuentaContable(cuentaResultados.getCuenta());
			cuadre.setCuentaContableNombre(cuentaResultados.getNombre());
			cuadre.setCuentaContableNaturaleza(cuentaResultados.getNaturaleza());
			// The sides are swapped so the cuadre puts the difference on the opposite side and the
			// generated lines balance.
			cuadre.setCargo(abonoDiferencia);
			cuadre.setAbono(cargoDiferencia);
			cuadre.setReferencia("");
			cuadre.setConcepto("");
			cuadre.setPolizaId(0);

			movimientos.add(cuadre);
		}

		return movimientos;
	}

	/**
	 * Adds the node when its tipo is "Resultados" and it is afectable, then recurses into every
	 * child whatever the parent's type, so result accounts nested under other types are still
	 * found.
	 */
	private void collectResultados(List<CuentaContableTreeDto> resultados, CuentaContableTreeDto dto)
	{
		if ("Resultados".equals(dto.getTipo()) && dto.isAfectable())
		{
			resultados.add(dto);
		}

		if (dto.getHijos() != null)
		{
			// getHijos is cast through a raw List so its children can be read as
			// CuentaContableTreeDto nodes; an element of another type fails at the loop's
			// assignment.
			for (CuentaContableTreeDto hijo : (List<CuentaContableTreeDto>) (List) dto.getHijos())
			{
				collectResultados(resultados, hijo);
			}
		}
	}

	/**
	 * Counts lines joined to account cc and poliza p, so the filters may refer to e, cc and p as
	 * in searchEntryLines.
	 */
	@Override
	public int countFilteredEntries(List<Filter> filters)
	{
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "polizamovimiento as e")
			.setProjection(Projections.count("e.*", "count"))
			.leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id")
			.leftJoin("poliza as p", "p.id", "e.poliza_id");

		applyFilters(query, filters);

		return queryInt(query);
	}

	/**
	 * Pages through lines with their account and entry header fields; the left joins keep a line
	 * even when no account or poliza row matches.
	 */
	@Override
	public List<PolizaMovimientoConsultaDto> searchEntryLines(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber)
	{
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "polizamovimiento as e")
			.setProjection(Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.numero"))
				.add(Projections.property("e.cargo"))
				.add(Projections.property("e.abono"))
				.add(Projections.property("e.referencia"))
				.add(Projections.property("e.concepto"))
				.add(Projections.property("e.contabilidad"))
				.add(Projections.property("cc.id", "cuentaContableId"))
				.add(Projections.property("cc.cuenta", "cuentaContable"))
				.add(Projections.property("cc.nombre", "cuentaContableNombre"))
				.add(Projections.property("cc.naturaleza", "cuentaContableNaturaleza"))
				.add(Projections.property("p.id", "polizaId"))
				.add(Projections.property("p.ejercicio", "polizaEjercicio"))
				.add(Projections.property("p.periodo", "polizaPeriodo"))
				.add(Projections.property("p.fecha", "polizaFecha"))
				.add(Projections.property("p.tipo", "polizaTipo"))
				.add(Projections.property("p.numero", "polizaNumero"))
				.add(Projections.property("p.concepto", "polizaConcepto")))
			.leftJoin("cuentacontable as cc", "cc.id", "e.cuentacontable_id")
			.leftJoin("poliza as p", "p.id", "e.poliza_id")
			.setPageSize(pageSize)
			.setPageNumber(pageNumber);

		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new PolizaMovimientoConsultaRowMapper());
	}

	/**
	 * Unpaged, unordered search reduced through singleOrNull.
	 */
	@Override
	public PolizaMovimientoConsultaDto findEntryLine(List<Filter> filters)
	{
		return singleOrNull(searchEntryLines(filters, null, -1, -1));
	}

	/**
	 * Passes a raw filter list to findPoliza and returns the entry typed as Object.
	 */
	public Object findPolizaAsObject(List filters)
	{
		return findPoliza(filters);
	}
}
