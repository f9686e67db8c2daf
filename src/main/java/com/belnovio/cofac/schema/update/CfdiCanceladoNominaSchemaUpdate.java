/*
 * Version 3.01 schema update that, globally, looks up the machine identifier, reports a failed
 * lookup to the company service or runs its activation check on success, then runs two inherited
 * steps; per company it adds and backfills a reason column on cfdicanceladonomina.
 */
package com.belnovio.cofac.schema.update;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class CfdiCanceladoNominaSchemaUpdate extends DatabaseUpdate {

    public CfdiCanceladoNominaSchemaUpdate(ApplicationContext context) {
        super(NumericUtils.newBg(3.01), context);
    }

    @Override
    protected void applyGlobalChanges() {
        AppService comfacService = getCompanyService();
        String machineKey = null;
        // Si no se obtiene la información del equipo, el error se reporta al servicio.
        try  {
            machineKey = SystemIdentifiers.getPcId();
        }catch (final Throwable t) {
            try  {
                comfacService.reportPcidError(CatalogConstants.errorMessage(t));
            } catch (Exception ex) {/* Do nothing */}
        }
        if (machineKey != null) {
            try {
                comfacService.isActive();
            } catch(final Exception ex)  { /* Do nothing */ }
        }
        addPayrollFormulaUpdate();
        onBeforeStep5();
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        // Only a freshly added column is backfilled: every existing row gets '02' before not null
        // is applied, which would fail while any row still held null.
        if (addColumnIfMissing(schema, "cfdicanceladonomina", "motivo", "text")) {
            executeSql("update " + schema + ".cfdicanceladonomina set motivo = '02'");
            executeSql("alter table " + schema + ".cfdicanceladonomina alter column motivo set not null");
        }
    }
}
