/*
 * Update 4.31 with no global work. For each company schema, it adds a self-reference devuelto_id
 * on productoventa, entregado and devuelto quantities on productomovimientovirtual, a
 * prodventadev_id link on its consumo table, and cuentacontable_id on cuentabancaria. It also
 * makes entrada_id and salida_id nullable and finally sets a boolean configuration flag. Foreign
 * keys and backfills run only when addColumnIfMissing reports a new column, so reruns skip them.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SalesReturnConstraints extends DatabaseUpdate {

	public SalesReturnConstraints(final ApplicationContext context) {
		super(NumericUtils.newBg(4.31), context);
	}

	@Override
	protected void applyGlobalChanges() {
	}

	@Override
	protected void applyCompanyChanges(final EmpresaDto empresa, final String schema) {
		// devuelto_id references productoventa itself, so a returned line points back to another
		// sale line.
		if (addColumnIfMissing(schema, "productoventa", "devuelto_id", "integer")) {
			executeSql("alter table " + schema
					+ ".productoventa add constraint productoventa_devuelto_id_fk foreign key (devuelto_id) references "
					+ schema + ".productoventa (id)");
		}
		// A new column is null for existing rows, so it is filled before the not-null change. For
		// example, a row with consumido 5 gets entregado 5 here and devuelto 0 below.
		if (addColumnIfMissing(schema, "productomovimientovirtual", "entregado", "decimal(16,6)")) {
			executeSql("update " + schema + ".productomovimientovirtual set entregado = consumido");
			executeSql("alter table " + schema + ".productomovimientovirtual alter column entregado set not null");
		}
		if (addColumnIfMissing(schema, "productomovimientovirtual", "devuelto", "decimal(16,6)")) {
			executeSql("update " + schema + ".productomovimientovirtual set devuelto = 0");
			executeSql("alter table " + schema + ".productomovimientovirtual alter column devuelto set not null");
		}
		if (addColumnIfMissing(schema, "productomovimientovirtualconsumo", "prodventadev_id", "integer")) {
			executeSql("alter table " + schema
					+ ".productomovimientovirtualconsumo add constraint productomovimientovirtualconsumo_prodventadev_id_fk foreign key (prodventadev_id) references "
					+ schema + ".productoventa (id)");
		}
		// These run on every pass, and dropping not null on a column that is already nullable has
		// no effect.
		executeSql("alter table " + schema + ".productomovimientovirtualconsumo alter column entrada_id drop not null");
		executeSql("alter table " + schema + ".productomovimientovirtualconsumo alter column salida_id drop not null");
		if (addColumnIfMissing(schema, "cuentabancaria", "cuentacontable_id", "integer")) {
			executeSql("alter table " + schema
					+ ".cuentabancaria add constraint cuentabancaria_cuentacontable_id_fk foreign key (cuentacontable_id) references "
					+ schema + ".cuentacontable (id)");
		}
		// The flag is written as true on every run, after all schema changes for the company.
		getUpdateService().setConfiguracionBoolean("__728__", true);
	}

}
