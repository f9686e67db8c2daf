/*
 * Widens four columns of the shared public.cuentacorreo table to text through the global step
 * alone. The per-company step is empty, and isRequired returns false.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class MailAccountColumnMigration extends DatabaseUpdate {

	public MailAccountColumnMigration(ApplicationContext context) {
		super(NumericUtils.newBg(4.35), context);
	}

	@Override
	protected void applyGlobalChanges() {
		// Each column is altered in its own statement. PostgreSQL text has no length limit, and
		// altering a column that is already text to text leaves it as it is.
		executeSql("alter table public.cuentacorreo alter column clave type text");
		executeSql("alter table public.cuentacorreo alter column accesstoken type text");
		executeSql("alter table public.cuentacorreo alter column refreshtoken type text");
		executeSql("alter table public.cuentacorreo alter column params type text");
	}

	@Override
	protected void applyCompanyChanges(EmpresaDto company, String schema) {

	}

	@Override
	public boolean isRequired() {
		return false;
	}
}
