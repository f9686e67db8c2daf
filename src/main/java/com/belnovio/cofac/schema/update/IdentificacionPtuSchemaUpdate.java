/*
 * Version 3.0103 schema update: globally it fetches the machine identifier, reporting a failed
 * lookup to the company service or calling its activation check on success, with failures from
 * either service call ignored; per company it adds five decimal(16,6) PTU columns to
 * identificacionptu.
 */
package com.belnovio.cofac.schema.update;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class IdentificacionPtuSchemaUpdate extends DatabaseUpdate {

    public IdentificacionPtuSchemaUpdate(ApplicationContext context)
    {
	    super(NumericUtils.newBg(3.0103), context);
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
            } catch (Exception ex) { /* Do nothing */ }
        }
        // The activation check only runs when an identifier was obtained; after a failed lookup
        // machineKey stays null and the service has already been given the error.
        if (machineKey != null) {
            try {
                comfacService.isActive();
            } catch(final Exception ex) { /* Do nothing */ }
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
	    // No not-null constraint or backfill follows, unlike the grupo and motivo columns in the
	    // other updates.
	    addColumnIfMissing(schema, "identificacionptu", "ptupagadaultimoanio", "decimal(16,6)");
        addColumnIfMissing(schema, "identificacionptu", "ptupagadapenultimoanio", "decimal(16,6)");
        addColumnIfMissing(schema, "identificacionptu", "ptupagadaantepenultimoanio", "decimal(16,6)");
        addColumnIfMissing(schema, "identificacionptu", "topeptupromedioanual", "decimal(16,6)");
        addColumnIfMissing(schema, "identificacionptu", "topeptutresmeses", "decimal(16,6)");
    }
}
