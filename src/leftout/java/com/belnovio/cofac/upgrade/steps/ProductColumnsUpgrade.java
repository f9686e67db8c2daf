/*
 * Upgrade step for version 2.9 with no global work. For each schema, it adds a nullable impuestos
 * text column to partidaegreso and a nullable codigointerno text column to producto.
 */
package com.belnovio.cofac.upgrade.steps;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ProductColumnsUpgrade extends CompanyUpdater {

	public ProductColumnsUpgrade(ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.9), applicationContext);
	}

	@Override
	protected void applyGlobalUpdate() {
	}

	@Override
	protected void applyToSchema(EmpresaDto empresa, String schema) {
		// Both columns accept null, so existing rows need no backfill.
		execute("alter table " + schema + ".partidaegreso add column impuestos text null");
		execute("alter table " + schema + ".producto add column codigointerno text null");
	}

}
