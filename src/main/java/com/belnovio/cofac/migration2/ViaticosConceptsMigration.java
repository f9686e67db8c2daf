/*
 * Updates the global payroll concept catalogue for per-diem and related items. The global step
 * reports progress and calls the base class's payroll formula update. It then sets virtual and
 * capturable to false on the concepts keyed by PerceptionTypeCatalog.perDiem and
 * operationProfitSharing when they exist. Finally it creates perceptions 112 and 113 and deduction
 * 206 only if they are missing. Unlike IndemnizacionConceptsMigration, nothing here is wrapped in
 * a try, so a failing lookup or save propagates to the caller. The company step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;

import org.springframework.context.ApplicationContext;

public class ViaticosConceptsMigration extends DatabaseUpdate {
    public ViaticosConceptsMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.9915), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        this.getListener().onMessage("Actualizando fórmula para nomina...");
        this.addPayrollFormulaUpdate();
        // The clave comes from the catalogue entry's getName rather than a literal. A concept that
        // is not found is skipped, not created.
        final ConceptoNominaDto nominaConcept024 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", PerceptionTypeCatalog.perDiem.getName()), FilterFactory.eq("e.tipo", "Percepcion")}));
        if (nominaConcept024 != null) {
            nominaConcept024.setVirtual(false);
            nominaConcept024.setCapturable(false);
            this.getSystemService().updateConceptoNomina(nominaConcept024);
        }
        // This gets the same treatment as the perDiem concept. Only its virtual and capturable
        // flags change, and its other fields are saved as found.
        final ConceptoNominaDto nominaConcept019 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", PerceptionTypeCatalog.operationProfitSharing.getName()), FilterFactory.eq("e.tipo", "Percepcion")}));
        if (nominaConcept019 != null) {
            nominaConcept019.setVirtual(false);
            nominaConcept019.setCapturable(false);
            this.getSystemService().updateConceptoNomina(nominaConcept019);
        }
        // Concepts 112 and 113 are created virtual and capturable, with both SAT fields set to
        // empty strings. An existing 112 or 113 is left exactly as it is.
        final ConceptoNominaDto nominaConcept112 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "112"), FilterFactory.eq("e.tipo", "Percepcion")}));
        if (nominaConcept112 == null) {
            final ConceptoNominaDto concepto = new ConceptoNominaDto();
            concepto.setClave("112");
            concepto.setDescripcion("Viáticos Exentos");
            concepto.setTipo("Percepcion");
            concepto.setVirtual(true);
            concepto.setCapturable(true);
            concepto.setSatClave("");
            concepto.setSatDescripcion("");
            this.getSystemService().saveConceptoNomina(concepto);
        }
        final ConceptoNominaDto nominaConcept113 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "113"), FilterFactory.eq("e.tipo", "Percepcion")}));
        if (nominaConcept113 == null) {
            final ConceptoNominaDto concepto = new ConceptoNominaDto();
            concepto.setClave("113");
            concepto.setDescripcion("Viáticos Gravados");
            concepto.setTipo("Percepcion");
            concepto.setVirtual(true);
            concepto.setCapturable(true);
            concepto.setSatClave("");
            concepto.setSatDescripcion("");
            this.getSystemService().saveConceptoNomina(concepto);
        }
        // Deduction 206 is looked up with tipo Deduccion. It is created non-virtual but
        // capturable, with its SAT key and description taken from PayrollConceptCatalog.ABSENCE.
        final ConceptoNominaDto nominaConcept206 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "206"), FilterFactory.eq("e.tipo", "Deduccion")}));
        if (nominaConcept206 == null) {
            final ConceptoNominaDto concepto = new ConceptoNominaDto();
            concepto.setClave("206");
            concepto.setDescripcion("Permiso sin Goce de Sueldo");
            concepto.setTipo("Deduccion");
            concepto.setVirtual(false);
            concepto.setCapturable(true);
            concepto.setSatClave(PayrollConceptCatalog.ABSENCE.getName());
            concepto.setSatDescripcion(PayrollConceptCatalog.ABSENCE.getDescription());
            this.getSystemService().saveConceptoNomina(concepto);
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    }

}
