/*
 * Seeds the global payroll concept catalog with one record per catalog entry, in two groups: the
 * entries of PerceptionTypeCatalog stored with type "Percepcion", and the entries of
 * PayrollConceptCatalog stored with type "Deduccion". applyGlobalChanges drives the work and calls
 * seedConcept for each entry; seedConcept looks up the clave and type pair through the system
 * service and, only when no row is found, saves a record built by buildConcept. Progress goes to
 * the inherited listener before each group. The asimilables formula update runs after all concepts
 * are saved. Nothing is changed inside company schemas.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class ConceptCatalogSeeder extends DatabaseUpdate {

    /**
     * Hands the fixed BigDecimal 2.79 and the Spring context to the DatabaseUpdate constructor;
     * the value is not used anywhere else in this class.
     */
    public ConceptCatalogSeeder(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.79), applicationContext);
    }

    /**
     * Every call here goes through getSystemService, so it touches the shared catalog rather than
     * a company schema. Each seed checks for an existing row first, so running this method again
     * adds nothing that is already present.
     */
    @Override
    protected void applyGlobalChanges() {
        // These literals are used both as the lookup filter on "e.tipo" and as the stored tipo, so
        // the two always agree; if one is changed, rows saved under the old text stop matching and
        // a rerun inserts them again.
        String tipoPercepcion = "Percepcion";
        String tipoDeduccion = "Deduccion";

        getListener().onMessage("Actualizando conceptos de percepciones...");

        // Conceptos con tipo catalogo SAT Percepcion
        seedConcept(PerceptionTypeCatalog.pensionInstallmentIncome, tipoPercepcion);
        // Every entry in this group comes from PerceptionTypeCatalog and is stored as a
        // perception; each call performs its own find and, if needed, its own save.
        seedConcept(PerceptionTypeCatalog.shareIncome, tipoPercepcion);
        seedConcept(PerceptionTypeCatalog.assimilatedIncome, tipoPercepcion);
        seedConcept(PerceptionTypeCatalog.foodAllowance, tipoPercepcion);
        seedConcept(PerceptionTypeCatalog.lodgingAllowance, tipoPercepcion);
        seedConcept(PerceptionTypeCatalog.attendancePrizes, tipoPercepcion);
        seedConcept(PerceptionTypeCatalog.perDiem, tipoPercepcion);

        getListener().onMessage("Actualizando conceptos de deducciones...");

        // Conceptos con tipo catalogo SAT Deduccion
        seedConcept(PayrollConceptCatalog.ANNUAL_BONUS_ADJUST_EXEMPT, tipoDeduccion);
        // The lookup key is clave plus tipo, so an entry whose name also appears in the perception
        // group above still gets its own row under "Deduccion".
        seedConcept(PayrollConceptCatalog.ANNUAL_BONUS_ADJUST_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.PROFIT_SHARING_ADJUST_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.PROFIT_SHARING_ADJUST_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.MEDICAL_REIMBURSEMENT_ADJUST_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SAVINGS_FUND_ADJUST_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SAVINGS_BOX_ADJUST_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.EMPLOYER_PAID_CONTRIBUTIONS_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.PUNCTUALITY_AWARD_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.LIFE_INSURANCE_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.MAJOR_MEDICAL_INSURANCE_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.EMPLOYER_PAID_UNION_DUES_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.DISABILITY_SUBSIDY_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SCHOLARSHIP_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.OVERTIME_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.OVERTIME_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SUNDAY_PREMIUM_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SUNDAY_PREMIUM_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.VACATION_PREMIUM_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.VACATION_PREMIUM_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SENIORITY_PREMIUM_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SENIORITY_PREMIUM_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SEVERANCE_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SEVERANCE_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RETIREMENT_INSURANCE_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.COMPENSATION_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.COMPENSATION_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FUNERAL_REIMBURSEMENT_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.EMPLOYER_PAID_SOCIAL_SECURITY_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.COMMISSIONS_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.GROCERY_VOUCHER_EXEMPT, tipoDeduccion);

        // The blank line only groups the calls visually; each seedConcept call is independent, so
        // reordering them changes only the insertion order of new rows.
        seedConcept(PayrollConceptCatalog.RESTAURANT_VOUCHER_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FUEL_VOUCHER_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.CLOTHING_VOUCHER_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RENT_AID_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.EYEGLASSES_AID_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.TRANSPORT_AID_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FUNERAL_AID_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.OTHER_SALARY_INCOME_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.OTHER_SALARY_INCOME_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RETIREMENT_PENSION_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RETIREMENT_PENSION_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SEVERANCE_CUMULATIVE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SEVERANCE_NON_CUMULATIVE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RETIREMENT_PENSION_CUMULATIVE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RETIREMENT_PENSION_NON_CUMULATIVE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.EMPLOYMENT_SUBSIDY, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SHARE_INCOME_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SHARE_INCOME_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FOOD_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FOOD_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.HOUSING_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.HOUSING_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.ATTENDANCE_AWARD, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.NON_SALARY_PAYMENTS, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.PER_DIEM_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.PER_DIEM_PROVIDED, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SAVINGS_FUND_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SAVINGS_BOX_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.LIFE_INSURANCE_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.MAJOR_MEDICAL_INSURANCE_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.DISABILITY_SUBSIDY_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SCHOLARSHIP_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RETIREMENT_INSURANCE_TAXABLE, tipoDeduccion);

        seedConcept(PayrollConceptCatalog.GROCERY_VOUCHER_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RESTAURANT_VOUCHER_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FUEL_VOUCHER_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.CLOTHING_VOUCHER_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.RENT_AID_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SCHOOL_SUPPLIES_AID_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.EYEGLASSES_AID_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.TRANSPORT_AID_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.FUNERAL_AID_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.ASSIMILATED_INCOME_ADJUST_TAXABLE, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.PER_DIEM_EXEMPT, tipoDeduccion);
        seedConcept(PayrollConceptCatalog.SALARY_ADJUST_TAXABLE, tipoDeduccion);


        getListener().onMessage("Actualizando fórmula para asimilables...");
        // Runs only after every concept above has been looked up or saved, so whatever this step
        // does sees the complete catalog.
        addAsimilablesFormulaUpdate();
    }

    /**
     * Finds the concept by its catalog name as clave together with the given type, and creates it
     * only when the find returns null. For example, seeding OVERTIME_EXEMPT a second time finds
     * the first row and does nothing.
     */
    private void seedConcept(NamedDescription concept, String conceptType) {
        var existingConcept = getSystemService().findConceptoNomina(CollectionUtils.toList(
                FilterFactory.eq("e.clave", concept.getName()),
                FilterFactory.eq("e.tipo", conceptType)
        ));

        // Existing rows are never updated, so a later change to a catalog description or name does
        // not reach rows that were already seeded.
        if (existingConcept == null) {
            ConceptoNominaDto newConcept = buildConcept(concept, conceptType);
            getSystemService().saveConceptoNomina(newConcept);
        }
    }

    /**
     * This update makes no per-company changes; the empty override satisfies the abstract contract
     * of DatabaseUpdate.
     */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schemaName) {
    }

    /**
     * Builds the unsaved record from the catalog entry alone. The SAT key and SAT description
     * repeat clave and description, so all four fields come from the same two catalog values.
     */
    private ConceptoNominaDto buildConcept(NamedDescription concept, String conceptType) {
        var newConcept = new ConceptoNominaDto();
        newConcept.setClave(concept.getName());
        newConcept.setDescripcion(concept.getDescription());
        newConcept.setTipo(conceptType);
        // Seeded concepts are marked as neither virtual nor capturable, unlike the holiday concept
        // "109", which sets both to true.
        newConcept.setVirtual(false);
        newConcept.setCapturable(false);
        newConcept.setSatClave(concept.getName()); // Mismo valor que clave
        newConcept.setSatDescripcion(concept.getDescription()); // Mismo valor que descripcion
        return newConcept;
    }

}
