/*
 * Brings each company schema to this update's level. It relaxes three not-null columns, adds a
 * required ministroculto flag, and adds fechacompletado to ingreso and egreso, filling it from
 * each document's accounting JSON. applyGlobalChanges reports progress and runs the asimilables
 * formula update, while applyCompanyChanges works on the schema it is given. For each document,
 * fillCompletionDate sums the per-poliza __Total__ amounts under MI, or under ME when MI is
 * absent. It stamps the latest date of those polizas only when that sum reaches the document
 * total.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class CompletionDateMigration extends DatabaseUpdate {

	public CompletionDateMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9958), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		getListener().onMessage("Actualizando fórmula para el cálculo de asimilables...");
		addAsimilablesFormulaUpdate();
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, final String schema) {
		executeSql("alter table "+schema+".cobrorealizado alter column impuestosmxn drop not null");
		executeSql("alter table "+schema+".pagorealizado alter column impuestosmxn drop not null");
		executeSql("alter table "+schema+".polizamovimiento alter column contabilidad drop not null");
		// The backfill runs only when the column was just added. Existing rows would hold null,
		// and setting not null over null values would fail, so they are set to false first.
		if (addColumnIfMissing(schema, "empleadonomina", "ministroculto", "boolean")) {
			executeSql("update "+schema+".empleadonomina set ministroculto = false");
			executeSql("alter table "+schema+".empleadonomina alter column ministroculto set not null");
		}
		// Each fill runs after its column is added, because the update writes fechacompletado. It
		// runs whether or not the column is new, so a rerun recomputes the rows.
		addColumnIfMissing(schema, "ingreso", "fechacompletado", "timestamp");
		fillCompletionDate(schema, "ingreso");
		addColumnIfMissing(schema, "egreso", "fechacompletado", "timestamp");
		fillCompletionDate(schema, "egreso");
	}

	private void fillCompletionDate(final String schema, final String tableName) {
		// Only documents with accounting data and a positive total are read. With a positive
		// total, an empty poliza list sums to zero and can never pass the comparison below, so the
		// in (...) list is never empty when the update runs.
		List<Object[]> idTotalContaList =
				queryList(
						Query.select(schema, tableName+" as e")
						.setProjection(
								Projections.createList()
								.add(Projections.property("e.id"))
								.add(Projections.property("e.total"))
								.add(Projections.property("e.contabilidad"))
						)
						.add(Restrictions.isNotNull("e.contabilidad"))
						.add(Restrictions.gt("e.total", NumericUtils.ZERO))
						, new TripleRowMapper(this)
				);
		for (Object[] idTotalConta : idTotalContaList) {
			Integer documentoId = (Integer) idTotalConta[0];
			BigDecimal documentoTotal = (BigDecimal) idTotalConta[1];
			String contabilidadJson = (String) idTotalConta[2];
			if (contabilidadJson.length() == 0) { // sin contabilidad no hay nada que procesar
				continue;
			}
			JSONObject contabilidad = new JSONObject(contabilidadJson);
			// MI takes precedence and ME is read only when MI is missing. A document with neither
			// keeps a null fechacompletado.
			if (contabilidad.has("MI")) {
				JSONObject ctaMonedaImp = contabilidad.getJSONObject("MI");
				// no es completo cuando no está al 100%
				JSONObject ctaImp;
				BigDecimal totalImportes = NumericUtils.ZERO;
				List<Integer> polizasIds = new ArrayList<>();
				// Each key is a poliza id in text form and is parsed as an integer. Entries
				// without __Total__ add neither an id nor an amount.
				for (String nombre : ctaMonedaImp.keySet()) {
					ctaImp = ctaMonedaImp.getJSONObject(nombre);
					if (ctaImp.has("__Total__")) {
						polizasIds.add(Integer.parseInt(nombre));
						totalImportes = NumericUtils.bgAdd(totalImportes, ctaImp.getBigDecimal("__Total__"));
					}
				}
				// Example: a total of 100 with key 5 (__Total__ 60) and key 9 (__Total__ 40) sums
				// to 100, so fechacompletado becomes the latest fecha of polizas 5 and 9. A sum of
				// 90 leaves the row untouched.
				if (NumericUtils.gte(totalImportes, documentoTotal)) { // contabilidad completa
					execute(
							Query.update(schema, tableName)
							.addSqlValue("fechacompletado",
									"select max(pol.fecha) from [].poliza pol where pol.id in ("+CollectionUtils.integersToStringComma(polizasIds)+")")
							.add(Restrictions.eq("id", documentoId))
					);
				}
			} else if (contabilidad.has("ME")) {
				JSONObject ctaMonedaImp = contabilidad.getJSONObject("ME");
				// no es completo cuando no está al 100%
				JSONObject ctaImp;
				BigDecimal totalImportes = NumericUtils.ZERO;
				List<Integer> polizasIds = new ArrayList<>();
				for (String nombre : ctaMonedaImp.keySet()) {
					ctaImp = ctaMonedaImp.getJSONObject(nombre);
					if (ctaImp.has("__Total__")) {
						polizasIds.add(Integer.parseInt(nombre));
						totalImportes = NumericUtils.bgAdd(totalImportes, ctaImp.getBigDecimal("__Total__"));
					}
				}
				if (NumericUtils.gte(totalImportes, documentoTotal)) { // contabilidad completa
					execute(
							Query.update(schema, tableName)
							.addSqlValue("fechacompletado", "select max(pol.fecha) from [].poliza pol where pol.id in ("+CollectionUtils.integersToStringComma(polizasIds)+")")
							.add(Restrictions.eq("id", documentoId))
					);
				}
			}
		}
	}

}
