/*
 * Only when the global payroll concept catalog has entries, it marks the sundayPremium and
 * groceryVouchers perception concepts capturable and then refreshes the payroll formula,
 * announcing it to the listener. Their keys come from PerceptionTypeCatalog names rather than
 * literals. Company schemas are left unchanged.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class NominaConceptosMigration extends DatabaseUpdate {

    public NominaConceptosMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.54), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // With an empty catalog nothing is updated and the formula is not refreshed.
        if (getSystemService().countConceptosNomina(null) > 0) {
            // prima dominical
            ConceptoNominaDto primaDominicalDto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                    FilterFactory.eq("e.clave", PerceptionTypeCatalog.sundayPremium.getName()),
                    FilterFactory.eq("e.tipo", "Percepcion")
            ));
            // Writes only for an existing concept that is not yet capturable, so a second run
            // changes nothing.
            if (primaDominicalDto != null && !primaDominicalDto.isCapturable()) {
                primaDominicalDto.setCapturable(true);
                getSystemService().updateConceptoNomina(primaDominicalDto);
            }
            // vales de despensa
            ConceptoNominaDto despensaDto = getSystemService().findConceptoNomina(CollectionUtils.toList(
                    FilterFactory.eq("e.clave", PerceptionTypeCatalog.groceryVouchers.getName()),
                    FilterFactory.eq("e.tipo", "Percepcion")
            ));
            // Same check as above, applied to the grocery vouchers concept.
            if (despensaDto != null && !despensaDto.isCapturable()) {
                despensaDto.setCapturable(true);
                getSystemService().updateConceptoNomina(despensaDto);
            }
            getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
            addPayrollFormulaUpdate();
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
    }

}
