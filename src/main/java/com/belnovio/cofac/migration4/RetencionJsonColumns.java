/*
 * Update 4.2002. Globally, it runs the final-settlement formula update, adds deduction 107 with
 * the caused-subsidy SAT name and description, and makes deductions 004 and 007 capturable. For
 * each company, it converts the impuestos and extra columns of both retention payment tables from
 * text to jsonb, but only when they are still text, so reruns are harmless. isRequired returns
 * false.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.aux.catalog.PayrollConceptCatalog;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.RowMapper;

public class RetencionJsonColumns extends DatabaseUpdate {

	public RetencionJsonColumns(final ApplicationContext context) {
		super(NumericUtils.newBg(4.2002), context);
	}

	@Override
	protected void applyGlobalChanges() {
		addFinalSettlementFormulaUpdate();
		addDeduction("107", "Ajuste al Subsidio Causado", false,
				PayrollConceptCatalog.CAUSED_SUBSIDY.getName(),
				PayrollConceptCatalog.CAUSED_SUBSIDY.getDescription());
		// Maps the projection (id, then capturable) into a ProcessFlag. JDBC getBoolean reads SQL
		// null as false, so a null capturable also gets switched on below.
		final RowMapper<ProcessFlag> rowMapper = (rs, rowNum) -> {
			final ProcessFlag holder = new ProcessFlag(this);
			holder.index = rs.getInt(1);
			holder.flag = rs.getBoolean(2);
			return holder;
		};
		// Las deducciones 004 y 007 deben ser capturables
		ProcessFlag concepto004 = queryOne(Query.select("conceptonomina as e")
				.setProjection(
						Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.capturable")))
				.add(Restrictions.eq("e.clave", "004")).add(Restrictions.eq("e.tipo", "Deduccion")), rowMapper);
		// Both deductions are looked up by clave and tipo Deduccion, and the null checks below let
		// either one be absent.
		ProcessFlag concepto007 = queryOne(Query.select("conceptonomina as e")
				.setProjection(
						Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.capturable")))
				.add(Restrictions.eq("e.clave", "007")).add(Restrictions.eq("e.tipo", "Deduccion")), rowMapper);
		// The update is keyed by id and issued only when capturable is false, so a second run
		// writes nothing.
		if (concepto004 != null && !concepto004.flag) {
			execute(Query.update("conceptonomina").addValue("capturable", Boolean.TRUE).add(Restrictions.eq("id", concepto004.index)));
		}
		if (concepto007 != null && !concepto007.flag) {
			execute(Query.update("conceptonomina").addValue("capturable", Boolean.TRUE).add(Restrictions.eq("id", concepto007.index)));
		}
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
		// Conversion runs only when the reported type is "text". Any other result, including null
		// or a column already jsonb, leaves the column alone.
		if ("text".equals(getColumnType(schema, "retencionpagoemitido", "impuestos"))) {
			// The ::jsonb cast parses every stored value, and one value that is not valid JSON
			// makes the whole alter fail.
			executeSql("alter table " + schema
					+ ".retencionpagoemitido alter column impuestos type jsonb using impuestos::jsonb");
		}
		if ("text".equals(getColumnType(schema, "retencionpagoemitido", "extra"))) {
			executeSql(
					"alter table " + schema + ".retencionpagoemitido alter column extra type jsonb using extra::jsonb");
		}
		if ("text".equals(getColumnType(schema, "retencionpagorecibido", "impuestos"))) {
			executeSql("alter table " + schema
					+ ".retencionpagorecibido alter column impuestos type jsonb using impuestos::jsonb");
		}
		if ("text".equals(getColumnType(schema, "retencionpagorecibido", "extra"))) {
			executeSql(
					"alter table " + schema + ".retencionpagorecibido alter column extra type jsonb using extra::jsonb");
		}
	}

	/**
	 * Returning false marks this step as not required.
	 */
	@Override
	public boolean isRequired() {
		return false;
	}
}
