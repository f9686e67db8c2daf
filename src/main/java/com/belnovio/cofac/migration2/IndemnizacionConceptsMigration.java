/*
 * Registers four payroll perception concepts (135 to 138) that the global catalogue does not yet
 * have, and evolves each company schema's payroll tables. The global step first reports progress
 * and calls the base class's payroll formula update, then creates whichever concepts are missing.
 * Each company step adds columns with addColumnIfMissing and, only when that call returns true,
 * fills existing rows and sometimes sets the column to not null. It also drops
 * eventosalario.aplicado.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.aux.labor.PayScheme;
import com.belnovio.aux.aux.labor.WorkWeek;

import org.springframework.context.ApplicationContext;

public class IndemnizacionConceptsMigration extends DatabaseUpdate {
    public IndemnizacionConceptsMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.9986), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        this.getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
        this.addPayrollFormulaUpdate();

        // Any exception from a lookup or save is swallowed here. The concepts after the failing
        // one are then skipped, and the migration still goes on to the company step.
        try {
            // The lookup matches on both clave and tipo, so a deduction with clave 135 does not
            // count as an existing perception. A null result is the only case that creates the
            // concept.
            final ConceptoNominaDto nominaConcept135 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "135"), FilterFactory.eq("e.tipo", "Percepcion")}));
            if (nominaConcept135 == null) {
                final ConceptoNominaDto concepto = new ConceptoNominaDto();
                concepto.setClave("135");
                concepto.setDescripcion("Indemnización fija");
                concepto.setTipo("Percepcion");
                concepto.setVirtual(false);
                concepto.setCapturable(false);
                // Concepts 135 and 136 share the SAT key and description of
                // PerceptionTypeCatalog.indemnities. They differ only in clave and descripcion.
                concepto.setSatClave(PerceptionTypeCatalog.indemnities.getName());
                concepto.setSatDescripcion(PerceptionTypeCatalog.indemnities.getDescription());
                this.getSystemService().saveConceptoNomina(concepto);
            }

            final ConceptoNominaDto nominaConcept136 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "136"), FilterFactory.eq("e.tipo", "Percepcion")}));
            if (nominaConcept136 == null) {
                final ConceptoNominaDto concepto = new ConceptoNominaDto();
                concepto.setClave("136");
                concepto.setDescripcion("Indemnización por año");
                concepto.setTipo("Percepcion");
                concepto.setVirtual(false);
                concepto.setCapturable(false);
                concepto.setSatClave(PerceptionTypeCatalog.indemnities.getName());
                concepto.setSatDescripcion(PerceptionTypeCatalog.indemnities.getDescription());
                this.getSystemService().saveConceptoNomina(concepto);
            }
            final ConceptoNominaDto nominaConcept137 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "137"), FilterFactory.eq("e.tipo", "Percepcion")}));
            if (nominaConcept137 == null) {
                final ConceptoNominaDto concepto = new ConceptoNominaDto();
                concepto.setClave("137");
                concepto.setDescripcion("Salarios caídos");
                concepto.setTipo("Percepcion");
                concepto.setVirtual(false);
                concepto.setCapturable(false);
                // Concepts 137 and 138 take their SAT key and description from
                // PerceptionTypeCatalog.separationPayments instead of indemnities.
                concepto.setSatClave(PerceptionTypeCatalog.separationPayments.getName());
                concepto.setSatDescripcion(PerceptionTypeCatalog.separationPayments.getDescription());
                this.getSystemService().saveConceptoNomina(concepto);
            }
            final ConceptoNominaDto nominaConcept138 = this.getSystemService().findConceptoNomina(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.clave", "138"), FilterFactory.eq("e.tipo", "Percepcion")}));
            if (nominaConcept138 == null) {
                final ConceptoNominaDto concepto = new ConceptoNominaDto();
                concepto.setClave("138");
                concepto.setDescripcion("Otros pagos por separación");
                concepto.setTipo("Percepcion");
                concepto.setVirtual(false);
                concepto.setCapturable(false);
                concepto.setSatClave(PerceptionTypeCatalog.separationPayments.getName());
                concepto.setSatDescripcion(PerceptionTypeCatalog.separationPayments.getDescription());
                this.getSystemService().saveConceptoNomina(concepto);
            }
        } catch (final Exception ignored) {
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
        // The backfill and the not-null constraint run only when addColumnIfMissing returns true.
        // A column that already exists keeps its data and nullability.
        if (this.addColumnIfMissing(schema, "cfdinomina", "fechapago", "timestamp")) {
            // Each cfdinomina row copies pago from the calculonomina row whose id equals its
            // calculo_id. This fill must come before set not null. A row whose calculo_id matches
            // no calculonomina row gets null, and the following alter then fails.
            this.executeSql("update " + schema + ".cfdinomina set fechapago = (select e.pago from " + schema + ".calculonomina as e where e.id = " + schema + ".cfdinomina.calculo_id)");
            this.executeSql("alter table " + schema + ".cfdinomina alter column fechapago set not null");
        }
        if (this.addColumnIfMissing(schema, "eventosalario", "tiposalario", "text")) {
            // Only eventosalario rows whose employee has regimenfiscal equal to
            // PerceptionTypeCatalog2.salaries' name get the PayScheme.mixedPay description. All
            // other rows keep tiposalario null.
            this.executeSql("update " + schema + ".eventosalario set tiposalario = '" + PayScheme.mixedPay.getDescription() + "' from " + schema + ".empleadonomina empl where " + schema + ".eventosalario.empleado_id = empl.id and empl.regimenfiscal = '" + PerceptionTypeCatalog2.salaries.getName() + "'");
        }
        if (this.addColumnIfMissing(schema, "eventosalario", "tipopago", "text")) {
            // Uses the same employee filter as the tiposalario fill, storing WorkWeek.fullWeek's
            // description in tipopago.
            this.executeSql("update " + schema + ".eventosalario set tipopago = '" + WorkWeek.fullWeek.getDescription() + "' from " + schema + ".empleadonomina empl where " + schema + ".eventosalario.empleado_id = empl.id and empl.regimenfiscal = '" + PerceptionTypeCatalog2.salaries.getName() + "'");
        }
        this.dropColumnIfExists(schema, "eventosalario", "aplicado");
        // Existing calculofiniquito rows are set to false before the not-null constraint is
        // applied. Without that fill, the alter would fail on any table that already has rows.
        if (this.addColumnIfMissing(schema, "calculofiniquito", "indemnizacion", "boolean")) {
            this.executeSql("update " + schema + ".calculofiniquito set indemnizacion = false");
            this.executeSql("alter table " + schema + ".calculofiniquito alter indemnizacion set not null");
        }
    }
}
