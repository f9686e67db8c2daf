/*
 * Renames the applicability value "Actividad Empresarial" to "Actividad Empresarial y Profesional"
 * in a company's ingreso and egreso rows, then removes one configuracion entry. It builds these
 * statements with Query builders keyed by the company id, not with raw SQL.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class ApplicabilityUpdate extends DatabaseUpdate {

    public ApplicabilityUpdate(ApplicationContext context) {
        super(NumericUtils.newBg(2.4), context);
    }

    @Override
    protected void applyGlobalChanges() {
        //NOP
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String dbName) {
        // Only rows whose aplicapara equals the old text exactly change, so a second run finds
        // nothing left to update.
        execute(Query.update(empresa.getId(), "ingreso")
                .addValue("aplicapara", "Actividad Empresarial y Profesional").add(Restrictions
                .eq("aplicapara", "Actividad Empresarial")));

        execute(Query.update(empresa.getId(), "egreso")
                .addValue("aplicapara", "Actividad Empresarial y Profesional").add(Restrictions
                .eq("aplicapara", "Actividad Empresarial")));

        // The entry is deleted by exact nombre, and when it is absent nothing is deleted.
        execute(Query.delete(empresa.getId(), "configuracion")
                .add(Restrictions.eq("nombre", "__334__")));
    }
}
