/*
 * The global step looks up the machine identifier, reports a failure to the AppService, and calls
 * isActive when the lookup succeeds. It then runs the payroll formula update, gives diafestivo a
 * sequence-filled primary key, and creates and imports the umi table when it is absent. Per
 * company, it adds a required ajustesubsidio flag.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class NominaMigration extends DatabaseUpdate {

	public NominaMigration(final ApplicationContext applicationContext) {
		super(NumericUtils.newBg(2.999), applicationContext);
	}

	@Override
	protected void applyGlobalChanges() {
		AppService appService = getFormulaService();
		String computerData = null;
		// Failures to read the identifier, and failures to report that, are swallowed so the
		// update continues. computerData then stays null, which skips the isActive call.
		try {
			computerData = SystemIdentifiers.getPcId();
		} catch (Throwable e) {
			try {
				appService.reportPcidError(CatalogConstants.errorMessage(e));
			} catch (Exception ignore) {
			}
		}
		if (computerData != null) {
			try {
				appService.isActive();
			} catch (Exception ignore) {
			}
		}
		try {
			getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
			addPayrollFormulaUpdate();
		} catch (Exception e) {
			getListener().onMessage("Ocurrió un error durante la actualización de nómina");
		}
		// This runs only when id was just added. The old primary key is dropped, and every row
		// gets a distinct value from cofac_sequence. Only after that can id become the primary
		// key, because null ids would block the constraint.
		if (addColumnIfMissing("public", "diafestivo", "id", "integer")) {
			addColumnIfMissing("public", "diafestivo", "empresaid", "integer");
			executeSql("alter table public.diafestivo drop constraint diafestivo_pkey");
			executeSql("update public.diafestivo set id = nextval('public.cofac_sequence')");
			executeSql("alter table public.diafestivo add constraint diafestivo_pkey primary key(id)");
		}
		if (!tableExists("public", "umi")) {
			StringBuilder builder = new StringBuilder();
			builder.append("create table public.umi(");
			builder.append("  id int primary key,");
			builder.append("  valor decimal(16, 6) not null)");
			executeSql(builder.toString());
			// The import runs only right after the table is created.
			CofacCatalogSync.importUmi(getSystemService(), appService, 0, getListener());
		}
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
		if (addColumnIfMissing(schema, "calculonomina", "ajustesubsidio", "boolean")) {
			executeSql("update "+schema+".calculonomina set ajustesubsidio = false");
			executeSql("alter table "+schema+".calculonomina alter ajustesubsidio set not null");
		}
	}

}
