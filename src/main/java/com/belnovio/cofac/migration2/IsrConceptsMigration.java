/*
 * Ensures that four payroll deduction concepts (243 to 246) exist in the global catalogue.
 * Existing 243 and 244 only get their descripcion rewritten. isRequired is overridden to return
 * false, and the company step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class IsrConceptsMigration extends DatabaseUpdate {
    public IsrConceptsMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.9993), applicationContext);
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    protected void applyGlobalChanges() {
        // When 243 is found by clave plus tipo Deduccion, only its descripcion is changed and
        // saved with updateConceptoNomina. Otherwise addDeduction creates it, passing false as the
        // third argument.
        final ConceptoNominaDto deduction243 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "243"), FilterFactory.eq("e.tipo", "Deduccion")}));
        if (deduction243 != null) {
            deduction243.setDescripcion("ISR Mensual Determinado Antes de Subsidio");
            this.getSystemService().updateConceptoNomina(deduction243);
        } else {
            this.addDeduction("243", "ISR Mensual Determinado Antes de Subsidio", false);
        }
        final ConceptoNominaDto deduction244 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "244"), FilterFactory.eq("e.tipo", "Deduccion")}));
        if (deduction244 != null) {
            deduction244.setDescripcion("Subsidio Mensual Correspondido");
            this.getSystemService().updateConceptoNomina(deduction244);
        } else {
            this.addDeduction("244", "Subsidio Mensual Correspondido", false);
        }
        // Concepts 245 and 246 go straight to addDeduction without a lookup. Whether a rerun
        // creates duplicates therefore depends on what addDeduction does.
        this.addDeduction("245", "ISR Mensual Determinado", false);
        this.addDeduction("246", "ISR Mensual Retenido", false);
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    }
}
