/*
 * Upgrade step registered under version 2.93 that works as a CompanyUpdater in two parts. Its
 * global part deletes one named row from the configuracion table. Its per-schema part inserts nine
 * named rows into the given schema's configuracion table, each with the value "1".
 */
package com.belnovio.cofac.upgrade.steps;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class ConfigFlagsUpgrade extends CompanyUpdater {

	public ConfigFlagsUpgrade(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.93), applicationContext);
	}

	@Override
	protected void applyGlobalUpdate() {
		// The delete is built without a schema argument, unlike the per-schema inserts below, and
		// it matches only on nombre.
		runQuery(Query.delete("configuracion").add(Restrictions.eq("nombre", "__070__")));
	}

	@Override
	protected void applyToSchema(EmpresaDto empresa, String schema) {
		// All nine rows share this value, so Integer.toString(on) stores the string "1" each time.
		int on = 1;
		// The inserts are not preceded by a lookup, so the step relies on these names being absent
		// from the schema before it runs.
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0220__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0221__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0222__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0223__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0224__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0225__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0226__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0227__")
				.addValue("valor", Integer.toString(on)));
		runQuery(Query.insert(schema, "configuracion").addValue("nombre", "__0228__")
				.addValue("valor", Integer.toString(on)));
	}

}
