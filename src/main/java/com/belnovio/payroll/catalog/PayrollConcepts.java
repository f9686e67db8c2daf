/*
 * Defines fixed payroll concepts as static code and description pairs, registers all of them in
 * one ConceptRegistry when the class is initialized, and offers static predicates and conversions
 * over them. Perceptions use three-digit codes, while a second group takes its codes and texts
 * from OtherPaymentTypeCatalog, with "OP" added in front of each code. The range predicates
 * compare the argument with fixed codes directly. isOtherPayment and toStandardCode first resolve
 * the argument through registry, and toOtherPaymentCode resolves it through
 * OtherPaymentTypeCatalog.catalog. toStandardCode and toOtherPaymentCode convert between the "OP"
 * codes and the catalog codes in opposite directions.
 */
package com.belnovio.payroll.catalog;

import com.belnovio.aux.catalog.OtherPaymentTypeCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of payroll concept codes. Each NamedDescription's name is the code and its description
 * is the catalog text. The predicates below compare codes with String.equals, so null or an
 * unknown code matches none of them.
 */
public class PayrollConcepts {
    /**
     * ConceptRegistry.find uses descriptions verbatim as lookup keys. Editing any text here, even
     * the double space, changes which strings resolve to this concept.
     */
    public static final NamedDescription salary = new NamedDescription("001", "Sueldos, Salarios  Rayas y Jornales", false);
    public static final NamedDescription annualBonus = new NamedDescription("002", "Gratificación Anual (Aguinaldo)", false);
    public static final NamedDescription profitSharing = new NamedDescription("003", "Participación de los Trabajadores en las Utilidades PTU", false);
    public static final NamedDescription medicalReimbursement = new NamedDescription("004", "Reembolso de Gastos Médicos Dentales y Hospitalarios", false);
    public static final NamedDescription savingsFund = new NamedDescription("005", "Fondo de Ahorro", false);
    public static final NamedDescription savingsBox = new NamedDescription("006", "Caja de ahorro", false);
    /**
     * The code sequence has gaps: 007 and 008 have no entry, and neither do 016, 018 and 040 to
     * 043 further down. A concept's code therefore cannot be worked out from its position in this
     * list.
     */
    public static final NamedDescription employerContributions = new NamedDescription("009", "Contribuciones a Cargo del Trabajador Pagadas por el Patrón", false);
    public static final NamedDescription punctualityBonus = new NamedDescription("010", "Premios por puntualidad", false);
    public static final NamedDescription lifeInsurance = new NamedDescription("011", "Prima de Seguro de vida", false);
    public static final NamedDescription majorMedicalInsurance = new NamedDescription("012", "Seguro de Gastos Médicos Mayores", false);
    public static final NamedDescription unionDues = new NamedDescription("013", "Cuotas Sindicales Pagadas por el Patrón", false);
    public static final NamedDescription disabilitySubsidy = new NamedDescription("014", "Subsidios por incapacidad", false);
    public static final NamedDescription scholarships = new NamedDescription("015", "Becas para trabajadores y/o hijos", false);
    /**
     * Although its code is a plain "017", isOtherPayment counts this as an other payment and
     * toStandardCode maps it to the same code as otherAnnualBonus. toOtherPaymentCode never
     * returns it.
     */
    public static final NamedDescription employmentSubsidy = new NamedDescription("017", "Subsidio para el empleo");
    public static final NamedDescription overtime = new NamedDescription("019", "Horas extra", false);
    public static final NamedDescription sundayPremium = new NamedDescription("020", "Prima dominical", false);
    public static final NamedDescription vacationPremium = new NamedDescription("021", "Prima vacacional", false);
    public static final NamedDescription seniorityPremium = new NamedDescription("022", "Prima por antigüedad", false);
    public static final NamedDescription separationPay = new NamedDescription("023", "Pagos por separación", false);
    public static final NamedDescription retirementInsurance = new NamedDescription("024", "Seguro de retiro", false);
    public static final NamedDescription indemnities = new NamedDescription("025", "Indemnizaciones", false);
    public static final NamedDescription funeralReimbursement = new NamedDescription("026", "Reembolso por funeral", false);
    public static final NamedDescription socialSecurityDues = new NamedDescription("027", "Cuotas de seguridad social pagadas por el patrón", false);
    public static final NamedDescription commissions = new NamedDescription("028", "Comisiones", false);
    public static final NamedDescription groceryVouchers = new NamedDescription("029", "Vales de despensa", false);
    public static final NamedDescription restaurantVouchers = new NamedDescription("030", "Vales de restaurante", false);
    public static final NamedDescription fuelVouchers = new NamedDescription("031", "Vales de gasolina", false);
    public static final NamedDescription clothingVouchers = new NamedDescription("032", "Vales de ropa", false);
    public static final NamedDescription rentAid = new NamedDescription("033", "Ayuda para renta", false);
    public static final NamedDescription schoolSupplyAid = new NamedDescription("034", "Ayuda para artículos escolares", false);
    public static final NamedDescription eyewearAid = new NamedDescription("035", "Ayuda para anteojos", false);
    public static final NamedDescription transportAid = new NamedDescription("036", "Ayuda para transporte", false);
    public static final NamedDescription funeralExpenseAid = new NamedDescription("037", "Ayuda para gastos de funeral", false);
    public static final NamedDescription otherSalaryIncome = new NamedDescription("038", "Otros ingresos por salarios", false);
    public static final NamedDescription retirementPension = new NamedDescription("039", "Jubilaciones, pensiones o haberes de retiro", false);
    /**
     * This entry jumps from 039 to 044. Code 044 belongs to the pension set in isPensionConcept
     * even though it is declared apart from 039.
     */
    public static final NamedDescription partialRetirementPension = new NamedDescription("044", "Jubilaciones, pensiones o haberes de retiro en parcialidades", false);
    public static final NamedDescription stockIncome = new NamedDescription("045", "Ingresos en acciones o títulos valor que representan bienes", false);
    public static final NamedDescription salaryLikeIncome = new NamedDescription("046", "Ingresos asimilados a salarios", false);
    public static final NamedDescription foodAllowance = new NamedDescription("047", "Alimentación", false);
    public static final NamedDescription housingAllowance = new NamedDescription("048", "Habitación", false);
    public static final NamedDescription attendanceBonus = new NamedDescription("049", "Premios por asistencia", false);
    public static final NamedDescription travelAllowance = new NamedDescription("050", "Viáticos", false);
    public static final NamedDescription formerEmployeeBonusInstallments = new NamedDescription("051", "Pagos por gratificaciones, primas, compensaciones, recompensas u otros a extrabajadores derivados de jubilación en parcialidades", false);
    public static final NamedDescription formerEmployeeCourtInstallments = new NamedDescription("052", "Pagos que se realicen a extrabajadores que obtengan una jubilación en parcialidades derivados de la ejecución de resoluciones judicial o de un laudo", false);
    public static final NamedDescription formerEmployeeCourtLumpSum = new NamedDescription("053", "Pagos que se realicen a extrabajadores que obtengan una jubilación en una sola exhibición derivados de la ejecución de resoluciones judicial o de un laudo", false);
    // Concepts built from the other-payment catalog, their codes prefixed with "OP"
    public static final NamedDescription otherSalaryPayment = new NamedDescription("OP" + OtherPaymentTypeCatalog.isrRefund.getName(), OtherPaymentTypeCatalog.isrRefund.getDescription(), false);
    /**
     * The field name and its source differ: this concept is built from the catalog's
     * employmentSubsidy. isSubsidyConcept groups it with the plain "017" concept for that reason,
     * and toOtherPaymentCode maps that catalog entry here.
     */
    public static final NamedDescription otherAnnualBonus = new NamedDescription("OP" + OtherPaymentTypeCatalog.employmentSubsidy.getName(), OtherPaymentTypeCatalog.employmentSubsidy.getDescription(), false);
    public static final NamedDescription otherProfitSharing = new NamedDescription("OP" + OtherPaymentTypeCatalog.expenseAllowance.getName(), OtherPaymentTypeCatalog.expenseAllowance.getDescription(), false);
    public static final NamedDescription otherMedicalReimbursement = new NamedDescription("OP" + OtherPaymentTypeCatalog.balanceCompensation.getName(), OtherPaymentTypeCatalog.balanceCompensation.getDescription(), false);
    public static final NamedDescription otherSavingsFund = new NamedDescription("OP" + OtherPaymentTypeCatalog.excessIsrRefund.getName(), OtherPaymentTypeCatalog.excessIsrRefund.getDescription(), false);
    public static final NamedDescription otherSavingsBox = new NamedDescription("OP" + OtherPaymentTypeCatalog.foodBenefits.getName(), OtherPaymentTypeCatalog.foodBenefits.getDescription(), false);
    public static final NamedDescription otherEmployerContributions = new NamedDescription("OP" + OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName(), OtherPaymentTypeCatalog.isrSubsidyAdjustment.getDescription(), false);
    public static final NamedDescription otherPunctualityBonus = new NamedDescription("OP" + OtherPaymentTypeCatalog.subsidyAdjustment.getName(), OtherPaymentTypeCatalog.subsidyAdjustment.getDescription(), false);
    public static final NamedDescription otherLifeInsurance = new NamedDescription("OP" + OtherPaymentTypeCatalog.housingRefund.getName(), OtherPaymentTypeCatalog.housingRefund.getDescription(), false);
    /**
     * Filled in the static block below, which runs after every field initializer above, so no
     * registered entry is null.
     */
    public static final ConceptRegistry registry;

    static {
        // The order of the register calls sets the order of getConcepts, getNames, getDescriptions
        // and the combo boxes.
        registry = new ConceptRegistry();
        // Registration happens only in this block, not in the field initializers. A new field
        // needs its own register call, or find cannot resolve it: isOtherPayment then gives false
        // for it and toStandardCode throws on it.
        registry.register(PayrollConcepts.salary);
        registry.register(PayrollConcepts.annualBonus);
        registry.register(PayrollConcepts.profitSharing);
        registry.register(PayrollConcepts.medicalReimbursement);
        registry.register(PayrollConcepts.savingsFund);
        registry.register(PayrollConcepts.savingsBox);
        registry.register(PayrollConcepts.employerContributions);
        registry.register(PayrollConcepts.punctualityBonus);
        registry.register(PayrollConcepts.lifeInsurance);
        registry.register(PayrollConcepts.majorMedicalInsurance);
        registry.register(PayrollConcepts.unionDues);
        registry.register(PayrollConcepts.disabilitySubsidy);
        registry.register(PayrollConcepts.scholarships);
        // employmentSubsidy is registered inside the perception block, so it is listed between
        // scholarships and overtime. isOtherPayment still treats it as an other payment.
        registry.register(PayrollConcepts.employmentSubsidy);
        registry.register(PayrollConcepts.overtime);
        registry.register(PayrollConcepts.sundayPremium);
        registry.register(PayrollConcepts.vacationPremium);
        registry.register(PayrollConcepts.seniorityPremium);
        registry.register(PayrollConcepts.separationPay);
        registry.register(PayrollConcepts.retirementInsurance);
        registry.register(PayrollConcepts.indemnities);
        registry.register(PayrollConcepts.funeralReimbursement);
        registry.register(PayrollConcepts.socialSecurityDues);
        registry.register(PayrollConcepts.commissions);
        registry.register(PayrollConcepts.groceryVouchers);
        registry.register(PayrollConcepts.restaurantVouchers);
        registry.register(PayrollConcepts.fuelVouchers);
        registry.register(PayrollConcepts.clothingVouchers);
        registry.register(PayrollConcepts.rentAid);
        registry.register(PayrollConcepts.schoolSupplyAid);
        registry.register(PayrollConcepts.eyewearAid);
        registry.register(PayrollConcepts.transportAid);
        registry.register(PayrollConcepts.funeralExpenseAid);
        registry.register(PayrollConcepts.otherSalaryIncome);
        registry.register(PayrollConcepts.retirementPension);
        registry.register(PayrollConcepts.partialRetirementPension);
        registry.register(PayrollConcepts.stockIncome);
        registry.register(PayrollConcepts.salaryLikeIncome);
        registry.register(PayrollConcepts.foodAllowance);
        registry.register(PayrollConcepts.housingAllowance);
        registry.register(PayrollConcepts.attendanceBonus);
        registry.register(PayrollConcepts.travelAllowance);
        registry.register(PayrollConcepts.formerEmployeeBonusInstallments);
        registry.register(PayrollConcepts.formerEmployeeCourtInstallments);
        registry.register(PayrollConcepts.formerEmployeeCourtLumpSum);

        // The other-payment concepts are registered after the perceptions, so they are listed
        // last. If a later entry shared a code or description with an earlier one, it would
        // replace that one in find while both stay listed.
        registry.register(PayrollConcepts.otherSalaryPayment);
        registry.register(PayrollConcepts.otherAnnualBonus);
        registry.register(PayrollConcepts.otherProfitSharing);
        registry.register(PayrollConcepts.otherMedicalReimbursement);
        registry.register(PayrollConcepts.otherSavingsFund);
        registry.register(PayrollConcepts.otherSavingsBox);
        registry.register(PayrollConcepts.otherEmployerContributions);
        registry.register(PayrollConcepts.otherPunctualityBonus);
        registry.register(PayrollConcepts.otherLifeInsurance);
    }

    /**
     * Everything that is not a pension, stock or separation concept counts as taxable. This
     * includes unknown codes, null, and descriptions or "name/description" keys, because the
     * helpers match exact codes only. Example: "022" gives false and "001" gives true.
     */
    public static boolean isTaxable(String concept) {
        // The pension, stock and separation code sets do not overlap, so the order of these checks
        // changes only how many comparisons run, not the result. For "045" the pension check fails
        // and the stock check returns false.
        if (isPensionConcept(concept)) {
            return false;
        }
        if (isStockConcept(concept)) {
            return false;
        }
        return !isSeparationConcept(concept);
    }

    /**
     * Matches exactly 039, 053, 044, 051 and 052. Calling equals on the constant's code with the
     * argument as parameter means a null argument yields false instead of throwing, and the same
     * holds for the predicates below.
     */
    public static boolean isPensionConcept(String concept) {
        return retirementPension.getName().equals(concept)
                || formerEmployeeCourtLumpSum.getName().equals(concept)
                || partialRetirementPension.getName().equals(concept)
                || formerEmployeeBonusInstallments.getName().equals(concept)
                || formerEmployeeCourtInstallments.getName().equals(concept);
    }

    /**
     * Matches 045 and 046 only. The salary-like income concept 046 is grouped here with stock
     * income, so isTaxable also returns false for it.
     */
    public static boolean isStockConcept(String concept) {
        return stockIncome.getName().equals(concept)
                || salaryLikeIncome.getName().equals(concept);
    }

    /**
     * Matches 022, 023 and 025. The codes 024 and 026 fall between them but are not separation
     * concepts here, so isTaxable returns true for them.
     */
    public static boolean isSeparationConcept(String concept) {
        return seniorityPremium.getName().equals(concept)
                || separationPay.getName().equals(concept)
                || indemnities.getName().equals(concept);
    }

    /**
     * Exact match on "019" only. Padded codes, descriptions or "name/description" keys give false
     * because no registry lookup happens.
     */
    public static boolean isOvertimeConcept(String concept) {
        return overtime.getName().equals(concept);
    }

    /**
     * The other-payment annual bonus counts as a subsidy here alongside employmentSubsidy.
     * toStandardCode groups the same pair.
     */
    public static boolean isSubsidyConcept(String concept) {
        // Compares raw codes only. A description of either concept does not match here, even when
        // isOtherPayment would accept it through registry.find.
        return employmentSubsidy.getName().equals(concept)
                || otherAnnualBonus.getName().equals(concept);
    }

    /**
     * Only the "OP" other-payment concept matches; the plain "004" perception does not.
     */
    public static boolean isMedicalReimbursementConcept(String concept) {
        // The code compared is "OP" plus the catalog balanceCompensation code. A bare catalog code
        // without the prefix does not match.
        return otherMedicalReimbursement.getName().equals(concept);
    }

    /**
     * Unlike the code-only predicates above, this resolves the argument through registry.find, so
     * a code, a description or a "name/description" key all work. It is true for employmentSubsidy
     * and the nine "OP" concepts, and false when nothing resolves.
     */
    public static boolean isOtherPayment(String concept) {
        // A null from find means the argument resolved to nothing in registry. This method handles
        // that case and returns false, while toStandardCode does not check for it.
        NamedDescription nd = PayrollConcepts.registry.find(concept);
        if (nd != null) {
            // The comparisons use the resolved entry's code rather than the raw argument. Any two
            // inputs that find resolves to the same entry therefore get the same answer, whether
            // they were a code or a description.
            return employmentSubsidy.getName().equals(nd.getName())
                    || otherSalaryPayment.getName().equals(nd.getName())
                    || otherAnnualBonus.getName().equals(nd.getName())
                    || otherProfitSharing.getName().equals(nd.getName())
                    || otherMedicalReimbursement.getName().equals(nd.getName())
                    || otherSavingsFund.getName().equals(nd.getName())
                    || otherSavingsBox.getName().equals(nd.getName())
                    || otherEmployerContributions.getName().equals(nd.getName())
                    || otherPunctualityBonus.getName().equals(nd.getName())
                    || otherLifeInsurance.getName().equals(nd.getName());
        }
        // Reached only when find returned null.
        return false;
    }

    /**
     * Maps an "OP" concept back to its OtherPaymentTypes code, which amounts to dropping the "OP"
     * prefix. For example, otherSavingsBox yields savingsBoxPayment's code. The argument must
     * resolve in registry; otherwise nd is null and nd.getName() throws NullPointerException.
     */
    public static String toStandardCode(String concept) {
        // When isOtherPayment is true for the argument, nd is one of the ten other-payment
        // concepts. Each of them then reaches a specific branch below, with otherLifeInsurance
        // reaching the final one, so checking isOtherPayment first keeps this lookup from ending
        // in null.
        NamedDescription nd = PayrollConcepts.registry.find(concept);
        if (otherSalaryPayment.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.isrRefund.getName();
        } else if (employmentSubsidy.getName().equals(nd.getName())
                || otherAnnualBonus.getName().equals(nd.getName())) {
            // Two inputs share one output here: "017" and otherAnnualBonus both give the catalog
            // employmentSubsidy code. Passing that result to toOtherPaymentCode returns
            // otherAnnualBonus's code, not "017", so the round trip is not exact for
            // employmentSubsidy.
            return OtherPaymentTypeCatalog.employmentSubsidy.getName();
        } else if (otherProfitSharing.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.expenseAllowance.getName();
        } else if (otherMedicalReimbursement.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.balanceCompensation.getName();
        } else if (otherSavingsFund.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.excessIsrRefund.getName();
        } else if (otherSavingsBox.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.foodBenefits.getName();
        } else if (otherEmployerContributions.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName();
        } else if (otherPunctualityBonus.getName().equals(nd.getName())) {
            return OtherPaymentTypeCatalog.subsidyAdjustment.getName();
        } else {
            // otherLifeInsurance has no explicit test and arrives here. Any other resolved concept
            // that none of the tests above matches also lands here and gets housingRefund's code.
            return OtherPaymentTypeCatalog.housingRefund.getName();
        }
    }

    /**
     * Inverse of toStandardCode. Looks the argument up in OtherPaymentTypeCatalog.catalog by code,
     * description or key, and returns the matching "OP" code.
     */
    public static String toOtherPaymentCode(String concept) {
        // The lookup runs against the catalog's own entries rather than registry. The argument is
        // therefore matched against catalog values, not against the PayrollConcepts fields.
        NamedDescription nd = OtherPaymentTypeCatalog.catalog.find(concept);
        // An unresolved value fails at once instead of reaching the last branch.
        if (nd == null) {
            // String concatenation writes a null argument as the text "null" in the message.
            throw new RuntimeException("No existe otro pago con el valor: " + concept);
        }
        // Each branch mirrors the field initializer of the matching "OP" constant, so for a
        // catalog entry E the result is "OP" followed by E's code. Passing that result to
        // toStandardCode gives E's code back, provided registry.find resolves the "OP" code.
        if (OtherPaymentTypeCatalog.isrRefund.getName().equals(nd.getName())) {
            return otherSalaryPayment.getName();
        } else if (OtherPaymentTypeCatalog.employmentSubsidy.getName().equals(nd.getName())) {
            // The catalog employmentSubsidy maps to otherAnnualBonus, the concept built from it,
            // and never to the plain "017" concept.
            return otherAnnualBonus.getName();
        } else if (OtherPaymentTypeCatalog.expenseAllowance.getName().equals(nd.getName())) {
            return otherProfitSharing.getName();
        } else if (OtherPaymentTypeCatalog.balanceCompensation.getName().equals(nd.getName())) {
            return otherMedicalReimbursement.getName();
        } else if (OtherPaymentTypeCatalog.excessIsrRefund.getName().equals(nd.getName())) {
            return otherSavingsFund.getName();
        } else if (OtherPaymentTypeCatalog.foodBenefits.getName().equals(nd.getName())) {
            return otherSavingsBox.getName();
        } else if (OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName().equals(nd.getName())) {
            return otherEmployerContributions.getName();
        } else if (OtherPaymentTypeCatalog.subsidyAdjustment.getName().equals(nd.getName())) {
            return otherPunctualityBonus.getName();
        } else {
            // Covers housingRefund, which has no explicit test. Any further catalog entry that
            // matches none of the tests above also maps to otherLifeInsurance's code.
            return otherLifeInsurance.getName();
        }
    }
}
