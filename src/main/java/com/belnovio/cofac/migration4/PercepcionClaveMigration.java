/*
 * Reruns the payroll formula update globally, then adds the perception concept with code OP009 for
 * the operationLifeInsurance catalog entry. The concept is added only when no concept with that
 * clave and tipo "Percepcion" already exists, so repeated runs create no duplicate. There are no
 * company changes, and the update is not marked required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;

import org.springframework.context.ApplicationContext;

public class PercepcionClaveMigration extends DatabaseUpdate {

    public PercepcionClaveMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.6102), context);
    }

    @Override
    protected void applyGlobalChanges() {
        addPayrollFormulaUpdate();
        if (getSystemService().findConceptoNomina(Filters.on()
                .eq("e.clave", PerceptionTypeCatalog.operationLifeInsurance.getName())
                .eq("e.tipo", "Percepcion").get()) == null) {
            // The catalog description is passed twice, in the second and fifth argument positions,
            // and the catalog name is passed as the clave that the lookup above searches for.
            addPerception("OP009",
                    PerceptionTypeCatalog.operationLifeInsurance.getDescription(),
                    true,
                    PerceptionTypeCatalog.operationLifeInsurance.getName(),
                    PerceptionTypeCatalog.operationLifeInsurance.getDescription());
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {

    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
