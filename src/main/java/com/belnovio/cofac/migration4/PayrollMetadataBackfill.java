/*
 * Update 4.45, flagged as required. Globally, it deletes six groups of obsolete configuracion
 * keys, relaxes a not-null rule, and widens configuracion.nombre to text. It then empties the
 * postal-code SAT catalog, adds the integer columns eff, dhv and dhi, and reloads the catalog
 * through CofacCatalogSync, reporting progress to the listener. For each company schema, it widens
 * nombre the same way, logs a stored numeric setting, renames one service-type label, and
 * backfills SubEmpl metadata from OP001 and 115 payroll rows paid on or after 1 May 2024.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.catalog.CodigoPostalCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.querier.table.JoinTable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationContext;

public class PayrollMetadataBackfill extends DatabaseUpdate {

	public PayrollMetadataBackfill(final ApplicationContext context) {
		super(NumericUtils.newBg(4.45), context);
	}

	@Override
	protected void applyGlobalChanges() {
		// Each batch is a single IN delete, and any name not present simply matches no row.
		execute(Query.delete("public", "configuracion")
				.add(Restrictions.in("nombre", Arrays.asList("__281__", "__282__", "__286__", "__283__", "__284__",
						"__285__"))));
		execute(Query.delete("public", "configuracion")
				.add(Restrictions.in("nombre", Arrays.asList("__301__", "__302__", "__306__", "__303__", "__304__",
						"__305__"))));
		execute(Query.delete("public", "configuracion")
				.add(Restrictions.in("nombre", Arrays.asList("__311__", "__312__", "__316__", "__313__", "__314__",
						"__315__"))));
		execute(Query.delete("public", "configuracion")
				.add(Restrictions.in("nombre", Arrays.asList("__411__", "__412__", "__421__", "__413__", "__414__",
						"__415__"))));
		execute(Query.delete("public", "configuracion")
				.add(Restrictions.in("nombre", Arrays.asList("__416__", "__417__", "__418__", "__419__", "__420__"))));
		execute(Query.delete("public", "configuracion")
				.add(Restrictions.in("nombre", Arrays.asList("__035__", "__055__", "__706__", "__715__", "__716__",
						"__717__", "__718__", "__719__", "__720__"))));
		executeSql("alter table public.solicituddescargasat alter column ultimaverificacion drop not null");
		executeSql("alter table public.configuracion alter column nombre type text");
		// Catálogo SAT.
		getListener().onMessage("Eliminando catálogo de códigos postales...");
		// Emptying the table first is what lets the new columns be set not null without a default,
		// since no existing row can hold a null.
		executeSql("delete from public.codigopostalsat");
		// The not-null change runs only when addColumnIfMissing reports true, which this code uses
		// to mean the column was just added.
		if (addColumnIfMissing("public", "codigopostalsat", "eff", "integer")) {
			executeSql("alter table public.codigopostalsat alter column eff set not null");
		}
		if (addColumnIfMissing("public", "codigopostalsat", "dhv", "integer")) {
			executeSql("alter table public.codigopostalsat alter column dhv set not null");
		}
		if (addColumnIfMissing("public", "codigopostalsat", "dhi", "integer")) {
			executeSql("alter table public.codigopostalsat alter column dhi set not null");
		}
		getListener().onMessage("Cargando catálogo de códigos postales actualizado...");
		// A failed download does not abort the update. The exception is caught and the user is
		// told to load the catalog by hand, and until then codigopostalsat stays empty because of
		// the earlier delete.
		try {
			CofacCatalogSync.downloadCatalog(getFormulaService(), new CodigoPostalCatalog(getSystemService()), getListener());
		} catch (final Exception e) {
			getListener().onMessage("Ocurrió un problema al cargar el catálogo actualizado, por favor actualícelo manualmente en Global -> Catálogo de Códigos Postales");
		}
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
		// Each company schema gets the same widening of configuracion.nombre that was done for
		// public.
		executeSql("alter table " + schema + ".configuracion alter column nombre type text");
		// This numeric setting is only echoed to the listener as "Version"; nothing else here uses
		// it.
		final BigDecimal actual = getTableService().montoPorClave("__000__");
		getListener().onMessage("Version: " + actual);
		// Every persona still holding the old label is moved to the new one, and a rerun finds
		// none left.
		executeSql("update " + schema
				+ ".persona set tiposervicio = 'Uso o Goce Temporal de Bienes' where tiposervicio = 'Arrendamiento de Inmuebles'");
		// Registra el importe exento de los conceptos OP001 y 115 pagados desde mayo de 2024
		// como metadato del cálculo y de la nómina timbrada.
		final List<Pair<Pair<Integer, Integer>, Pair<Integer, BigDecimal>>> beans = queryList(
				Query.select(schema, "registronomina as e")
						.setProjection(Projections.createList().add(Projections.property("e.calculo_id"))
								.add(Projections.property("e.empleado_id")).add(Projections.property("ing.nomina_id"))
								.add(Projections.property("e.importeexento")).add(Projections.property("cal.pago")))
						.leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
						.join(new JoinTable("cfdinomina as cfdi", JoinTable.TYPE.LEFT).addCondition("cfdi.calculo_id", "e.calculo_id")
								.addCondition("cfdi.empleado_id", "e.empleado_id"))
						.leftJoin("ingreso as ing", "ing.id", "cfdi.ingreso_id")
						.add(Restrictions.ge("cal.pago", LocalDate.of(2024, Month.MAY, 1).atStartOfDay()))
						.add(Restrictions.in("e.concepto", Arrays.asList("OP001", "115"))).sortAsc("cal.pago"),
				(rs, rowNum) -> {
					// Rows map to ((calculo_id, empleado_id), (nomina_id, importeexento)). JDBC
					// getInt returns 0 for SQL null, so a row with no matching CFDI or ingreso
					// yields nominaId 0. The date filter on cal.pago also drops rows without a
					// calculonomina, because null never satisfies >=.
					return Pair.of(Pair.of(rs.getInt(1), rs.getInt(2)), Pair.of(rs.getInt(3), rs.getBigDecimal(4)));
				});
		for (final Pair<Pair<Integer, Integer>, Pair<Integer, BigDecimal>> bean : beans) {
			final int calculoNominaId = bean.getLeft().getLeft();
			final int empleadoId = bean.getLeft().getRight();
			final int nominaId = bean.getRight().getLeft();
			// BigDecimal.toString keeps the scale, so an exempt amount of 125.50 is stored as
			// "125.50". If importeexento is null, getBigDecimal yields null and this call throws.
			final String valor = bean.getRight().getRight().toString();
			// Each selected row inserts its own SubEmpl row keyed by calculation and employee. An
			// employee with both an OP001 and a 115 row in one calculation therefore gets two
			// metadata rows.
			execute(Query.insert(schema, "metadatocalculonomina").addValue("calculo", "CalculoNomina")
					.addValue("calculo_id", calculoNominaId).addValue("empleado_id", empleadoId)
					.addValue("metadato", "SubEmpl").addValue("valor", valor));
			// Only rows that reached a stamped payroll through the cfdinomina and ingreso joins
			// also write to metadatonomina.
			if (nominaId > 0) {
				execute(Query.insert(schema, "metadatonomina").addValue("nomina_id", nominaId)
						.addValue("metadato", "SubEmpl").addValue("valor", valor));
			}
		}
	}

	/**
	 * Returning true flags this step as required.
	 */
	@Override
	public boolean isRequired() {
		return true;
	}

}
