/*
 * Defines the perception codes as constants and builds ten more entries whose codes are 'OP' plus
 * an OtherPaymentTypeCatalog code, registering all of them in operationCatalog so that one lookup
 * serves both kinds. The predicates classify a code by comparing it with constant names: a
 * retirement group, an assimilated-income group, a severance group, and isOtherPerception as the
 * complement of all three. toBaseCode and toOperationCode translate between an 'OP' code and its
 * other-payment code along one fixed pairing. isOperationPayment tells whether a value resolves to
 * one of those mirrored entries or to perception 017.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Implementa el catalogo para tipos de percepciones
 */
public class PerceptionTypeCatalog {

    // Número
    // Descripción
    // Clave
    // 1, Sueldos, Salarios  Rayas y Jornales 001
    // 2, Gratificación Anual (Aguinaldo) 002
    // 3, Participación de los Trabajadores en las Utilidades PTU 003
    // 4, Reembolso de Gastos Médicos Dentales y Hospitalarios 004
    // 5, Fondo de Ahorro 005
    // 6, Caja de ahorro 006
    // no 7, no
    // no 8, no
    // 9, Contribuciones a Cargo del Trabajador Pagadas por el Patrón 009
    // 10 Premios por puntualidad 010
    // 11, Prima de Seguro de vida 011
    // 12, Seguro de Gastos Médicos Mayores 012
    // 13, Cuotas Sindicales Pagadas por el Patrón 013
    // 14, Subsidios por incapacidad 014
    // 15, Becas para trabajadores y/o hijos 015
    // no 16, no
    // no 18, no

    public static final NamedDescription salary = new NamedDescription("001", "Sueldos, Salarios  Rayas y Jornales", false);
    /**
     * Each perception entry uses its three-digit code as the name and the text as the description;
     * the name is what the predicates and mapping methods compare.
     */
    public static final NamedDescription annualBonus = new NamedDescription("002", "Gratificación Anual (Aguinaldo)", false);
    public static final NamedDescription profitSharing = new NamedDescription("003", "Participación de los Trabajadores en las Utilidades PTU", false);
    public static final NamedDescription medicalReimbursement = new NamedDescription("004", "Reembolso de Gastos Médicos Dentales y Hospitalarios", false);
    public static final NamedDescription savingsFund = new NamedDescription("005", "Fondo de Ahorro", false);
    public static final NamedDescription savingsBox = new NamedDescription("006", "Caja de ahorro", false);
    public static final NamedDescription employerPaidContributions = new NamedDescription("009", "Contribuciones a Cargo del Trabajador Pagadas por el Patrón", false);
    public static final NamedDescription punctualityBonus = new NamedDescription("010", "Premios por puntualidad", false);
    public static final NamedDescription lifeInsurancePremium = new NamedDescription("011", "Prima de Seguro de vida", false);
    public static final NamedDescription majorMedicalInsurance = new NamedDescription("012", "Seguro de Gastos Médicos Mayores", false);
    public static final NamedDescription unionDues = new NamedDescription("013", "Cuotas Sindicales Pagadas por el Patrón", false);
    public static final NamedDescription disabilitySubsidy = new NamedDescription("014", "Subsidios por incapacidad", false);
    public static final NamedDescription scholarships = new NamedDescription("015", "Becas para trabajadores y/o hijos", false);

    /**
     * Built with the two-argument constructor, unlike its neighbors. Codes 016 and 018 are absent
     * here, as are 007 and 008 above, so no constant or catalog entry carries them. Code 017 is
     * also counted by isOperationPayment and isEmploymentSubsidy, and it maps to the other-payment
     * employment subsidy in toBaseCode.
     */
    public static final NamedDescription employmentSubsidy = new NamedDescription("017", "Subsidio para el empleo");

    public static final NamedDescription overtimePay = new NamedDescription("019", "Horas extra", false);
    public static final NamedDescription sundayPremium = new NamedDescription("020", "Prima dominical", false);
    public static final NamedDescription vacationPremium = new NamedDescription("021", "Prima vacacional", false);
    public static final NamedDescription seniorityPremium = new NamedDescription("022", "Prima por antigüedad", false);
    /**
     * 023 forms the severance group of isSeveranceRelated together with 022 and 025.
     */
    public static final NamedDescription separationPayments = new NamedDescription("023", "Pagos por separación", false);
    public static final NamedDescription retirementInsurance = new NamedDescription("024", "Seguro de retiro", false);
    public static final NamedDescription indemnities = new NamedDescription("025", "Indemnizaciones", false);
    public static final NamedDescription funeralReimbursement = new NamedDescription("026", "Reembolso por funeral", false);
    public static final NamedDescription socialSecurityPaid = new NamedDescription("027", "Cuotas de seguridad social pagadas por el patrón", false);
    public static final NamedDescription commissions = new NamedDescription("028", "Comisiones", false);
    public static final NamedDescription groceryVouchers = new NamedDescription("029", "Vales de despensa", false);
    public static final NamedDescription restaurantVouchers = new NamedDescription("030", "Vales de restaurante", false);
    public static final NamedDescription gasolineVouchers = new NamedDescription("031", "Vales de gasolina", false);
    public static final NamedDescription clothingVouchers = new NamedDescription("032", "Vales de ropa", false);
    public static final NamedDescription rentAid = new NamedDescription("033", "Ayuda para renta", false);
    public static final NamedDescription schoolSupplyAid = new NamedDescription("034", "Ayuda para artículos escolares", false);
    public static final NamedDescription eyewearAid = new NamedDescription("035", "Ayuda para anteojos", false);
    public static final NamedDescription transportAid = new NamedDescription("036", "Ayuda para transporte", false);
    public static final NamedDescription funeralAid = new NamedDescription("037", "Ayuda para gastos de funeral", false);
    public static final NamedDescription otherSalaryIncome = new NamedDescription("038", "Otros ingresos por salarios", false);
    /**
     * Together with 044, 051, 052 and 053, this entry is in the retirement group matched by
     * isRetirementPayment.
     */
    public static final NamedDescription pensionIncome = new NamedDescription("039", "Jubilaciones, pensiones o haberes de retiro", false);
    public static final NamedDescription pensionInstallmentIncome = new NamedDescription("044", "Jubilaciones, pensiones o haberes de retiro en parcialidades", false);
    /**
     * 045 and 046 form the assimilated-income group checked by isAssimilatedIncome.
     */
    public static final NamedDescription shareIncome = new NamedDescription("045", "Ingresos en acciones o títulos valor que representan bienes", false);
    public static final NamedDescription assimilatedIncome = new NamedDescription("046", "Ingresos asimilados a salarios", false);
    public static final NamedDescription foodAllowance = new NamedDescription("047", "Alimentación", false);
    public static final NamedDescription lodgingAllowance = new NamedDescription("048", "Habitación", false);
    public static final NamedDescription attendancePrizes = new NamedDescription("049", "Premios por asistencia", false);
    public static final NamedDescription perDiem = new NamedDescription("050", "Viáticos", false);
    public static final NamedDescription pensionInstallmentSettlement = new NamedDescription("051", "Pagos por gratificaciones, primas, compensaciones, recompensas u otros a extrabajadores derivados de jubilación en parcialidades", false);
    public static final NamedDescription judicialPensionInstallments = new NamedDescription("052", "Pagos que se realicen a extrabajadores que obtengan una jubilación en parcialidades derivados de la ejecución de resoluciones judicial o de un laudo", false);
    public static final NamedDescription judicialPensionLumpSum = new NamedDescription("053", "Pagos que se realicen a extrabajadores que obtengan una jubilación en una sola exhibición derivados de la ejecución de resoluciones judicial o de un laudo", false);
    public static final NamedDescription restDaysWorked = new NamedDescription("054", "Días de descanso laborados", false);
    public static final NamedDescription mandatoryRestDaysWorked = new NamedDescription("055", "Días de descanso obligatorios laborados", false);
    public static final NamedDescription socialProvision = new NamedDescription("056", "Previsión social, Art 93 fracciones VIII y IX LISR", false);

    /**
     * Built from OtherPaymentTypeCatalog.isrRefund, not from salary. Its code is 'OP' followed by
     * that entry's code, and its description is copied unchanged. The nine constants below follow
     * the same pattern, each paired with a different other-payment entry; this pairing is what
     * toBaseCode and toOperationCode translate in both directions.
     */
    public static final NamedDescription operationSalary = new NamedDescription("OP" + OtherPaymentTypeCatalog.isrRefund.getName(), OtherPaymentTypeCatalog.isrRefund.getDescription(), false);
    /**
     * Built from the other-payment employment subsidy, so isEmploymentSubsidy and toBaseCode treat
     * its code the same way as perception 017.
     */
    public static final NamedDescription operationAnnualBonus = new NamedDescription("OP" + OtherPaymentTypeCatalog.employmentSubsidy.getName(), OtherPaymentTypeCatalog.employmentSubsidy.getDescription(), false);
    public static final NamedDescription operationProfitSharing = new NamedDescription("OP" + OtherPaymentTypeCatalog.expenseAllowance.getName(), OtherPaymentTypeCatalog.expenseAllowance.getDescription(), false);
    /**
     * Built from balanceCompensation; isMedicalReimbursement matches only this entry's code, so
     * perception 004 is not matched.
     */
    public static final NamedDescription operationMedicalReimbursement = new NamedDescription("OP" + OtherPaymentTypeCatalog.balanceCompensation.getName(), OtherPaymentTypeCatalog.balanceCompensation.getDescription(), false);
    public static final NamedDescription operationSavingsFund = new NamedDescription("OP" + OtherPaymentTypeCatalog.excessIsrRefund.getName(), OtherPaymentTypeCatalog.excessIsrRefund.getDescription(), false);
    public static final NamedDescription operationSavingsBox = new NamedDescription("OP" + OtherPaymentTypeCatalog.foodBenefits.getName(), OtherPaymentTypeCatalog.foodBenefits.getDescription(), false);
    public static final NamedDescription operationEmployerContributions = new NamedDescription("OP" + OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName(), OtherPaymentTypeCatalog.isrSubsidyAdjustment.getDescription(), false);
    public static final NamedDescription operationPunctualityBonus = new NamedDescription("OP" + OtherPaymentTypeCatalog.subsidyAdjustment.getName(), OtherPaymentTypeCatalog.subsidyAdjustment.getDescription(), false);
    public static final NamedDescription operationLifeInsurance = new NamedDescription("OP" + OtherPaymentTypeCatalog.housingRefund.getName(), OtherPaymentTypeCatalog.housingRefund.getDescription(), false);
    /**
     * Built from otherPayments. toOperationCode returns this code for any other-payment entry
     * outside its nine explicit pairs, and toBaseCode returns otherPayments for any entry it
     * cannot pair.
     */
    public static final NamedDescription operationMajorMedicalInsurance = new NamedDescription("OP" + OtherPaymentTypeCatalog.otherPayments.getName(), OtherPaymentTypeCatalog.otherPayments.getDescription(), false);

    /**
     * Holds the 48 perception entries followed by the ten OP entries, 58 in all. In the code and
     * description indexes, an entry added later replaces an earlier one that has the same code or
     * description.
     */
    public static final DescriptionCatalog operationCatalog = new DescriptionCatalog();
    static {
        // Registration order sets the order seen by getEntries, getNames and the combo-box
        // fillers, and it decides which entry wins when two share a code or description.
        operationCatalog.add(salary);
        operationCatalog.add(annualBonus);
        operationCatalog.add(profitSharing);
        operationCatalog.add(medicalReimbursement);
        operationCatalog.add(savingsFund);
        operationCatalog.add(savingsBox);
        operationCatalog.add(employerPaidContributions);
        operationCatalog.add(punctualityBonus);
        operationCatalog.add(lifeInsurancePremium);
        operationCatalog.add(majorMedicalInsurance);
        operationCatalog.add(unionDues);
        operationCatalog.add(disabilitySubsidy);
        operationCatalog.add(scholarships);
        operationCatalog.add(employmentSubsidy);
        operationCatalog.add(overtimePay);
        operationCatalog.add(sundayPremium);
        operationCatalog.add(vacationPremium);
        operationCatalog.add(seniorityPremium);
        operationCatalog.add(separationPayments);
        operationCatalog.add(retirementInsurance);
        operationCatalog.add(indemnities);
        operationCatalog.add(funeralReimbursement);
        operationCatalog.add(socialSecurityPaid);
        operationCatalog.add(commissions);
        operationCatalog.add(groceryVouchers);
        operationCatalog.add(restaurantVouchers);
        operationCatalog.add(gasolineVouchers);
        operationCatalog.add(clothingVouchers);
        operationCatalog.add(rentAid);
        operationCatalog.add(schoolSupplyAid);
        operationCatalog.add(eyewearAid);
        operationCatalog.add(transportAid);
        operationCatalog.add(funeralAid);
        operationCatalog.add(otherSalaryIncome);
        operationCatalog.add(pensionIncome);
        operationCatalog.add(pensionInstallmentIncome);
        operationCatalog.add(shareIncome);
        operationCatalog.add(assimilatedIncome);
        operationCatalog.add(foodAllowance);
        operationCatalog.add(lodgingAllowance);
        operationCatalog.add(attendancePrizes);
        operationCatalog.add(perDiem);
        operationCatalog.add(pensionInstallmentSettlement);
        operationCatalog.add(judicialPensionInstallments);
        operationCatalog.add(judicialPensionLumpSum);
        operationCatalog.add(restDaysWorked);
        operationCatalog.add(mandatoryRestDaysWorked);
        operationCatalog.add(socialProvision);
        // OP entries are added after the plain perceptions, so if one of them shares a description
        // with a perception, find by description returns the OP entry.
        operationCatalog.add(operationSalary);
        operationCatalog.add(operationAnnualBonus);
        operationCatalog.add(operationProfitSharing);
        operationCatalog.add(operationMedicalReimbursement);
        operationCatalog.add(operationSavingsFund);
        operationCatalog.add(operationSavingsBox);
        operationCatalog.add(operationEmployerContributions);
        operationCatalog.add(operationPunctualityBonus);
        operationCatalog.add(operationLifeInsurance);
        operationCatalog.add(operationMajorMedicalInsurance);
    }

    /**
     * Verifica si el tipo de percepción es distinto a las calificadas como otro tipo de cuentas
     * 
     * @param code Código del rubro
     * @return Verdadero en caso de ser un concepto sobre otro tipo de percepción
     */
    public static boolean isOtherPerception(String code) {
        // All three group checks call equals on a constant's code with the argument, so a null or
        // unknown code fails each of them and this returns true. For example, '019' gives true,
        // while '039' gives false because isRetirementPayment matches it.
        return !isRetirementPayment(code) && !isAssimilatedIncome(code) && !isSeveranceRelated(code);
    }

    /**
     * Verifica si el rubro es relacionado con jubilación, pensión o haberes de retiro
     * 
     * @param code Valor en el catálogo
     * @return Verdadero si es considerado como tal
     */
    public static boolean isRetirementPayment(String code) {
        // Matches exactly the codes 039, 044, 051, 052 and 053. The comparison is case-sensitive
        // and does not trim, so ' 039' with a leading space is not matched.
        return
            pensionIncome.getName().equals(code) ||
            judicialPensionLumpSum.getName().equals(code) ||
            pensionInstallmentIncome.getName().equals(code) ||
            pensionInstallmentSettlement.getName().equals(code) ||
            judicialPensionInstallments.getName().equals(code);
    }

    /**
     * Verifica si el rubro es considerado como referente a ingresos asimilados
     * 
     * @param code Valor en el catálogo
     * @return Vedadero si es considerado como tal
     */
    public static boolean isAssimilatedIncome(String code) {
        // Matches only 045 and 046; any other value, including null, gives false.
        return
            shareIncome.getName().equals(code) ||
            assimilatedIncome.getName().equals(code);
    }

    /**
     * Verifica si el rubro es considerado como una de las cuentas relacionadas con la separación (despido o baja de un
     * trabajador) los valores considerados son:
     * <li>Prima de antiguedad
     * <li>Pagos por separación
     * <li>Indemnizaciones
     * 
     * @param code Valor en el catálogo
     * @return Vedadero si es considerado como tal
     */
    public static boolean isSeveranceRelated(String code) {
        // Matches only 022, 023 and 025.
        return
            seniorityPremium.getName().equals(code) ||
            separationPayments.getName().equals(code) ||
            indemnities.getName().equals(code);
    }

    /**
     * Verifica si el código refiere a horas extra
     * 
     * @param code Valor a verificar
     * @return Verdadero en caso de ser identificado como horas extra
     */
    public static boolean isOvertimePay(String code) {
        // True only for 019; a composite key or description is not resolved here.
        return overtimePay.getName().equals(code);
    }

    /**
     * Accepts both perception code 017 and the OP code built from the other-payment employment
     * subsidy, so either form of the subsidy is recognized. It compares bare codes only and does
     * not go through find.
     */
    public static boolean isEmploymentSubsidy(String code) {
        return employmentSubsidy.getName().equals(code) || operationAnnualBonus.getName().equals(code);
    }

    /**
     * Verifica si el valor seleccionado es un reembolso de gastos médicos
     * 
     * @param code Valor a verificar
     * @return Verdadero en caso de ser reembolso de gastos médicos
     */
    public static boolean isMedicalReimbursement(String code) {
        // Compares only with the OP code derived from OtherPaymentTypeCatalog.balanceCompensation.
        return operationMedicalReimbursement.getName().equals(code);
    }

    /**
     * Verifica si el código del otro tipo de pago se corresponde a una operación
     * 
     * @param name Nombre del rubro a verificar
     * @return Verdadero en caso de ser una operación
     */
    public static boolean isOperationPayment(String name) {
        // find tries the 'code/description' key, then the bare code, then the description, so a
        // caller may pass any of the three forms. The comparison below uses the name of the
        // resolved entry.
        NamedDescription entry = operationCatalog.find(name);
        // Eleven names count as operations: the ten OP entries and perception 017. A value that
        // resolves to any other entry, for example '001', returns false.
        if (entry != null)
            return (
                employmentSubsidy.getName().equals(entry.getName()) ||
                operationSalary.getName().equals(entry.getName()) ||
                operationAnnualBonus.getName().equals(entry.getName()) ||
                operationProfitSharing.getName().equals(entry.getName()) ||
                operationMedicalReimbursement.getName().equals(entry.getName()) ||
                operationSavingsFund.getName().equals(entry.getName()) ||
                operationSavingsBox.getName().equals(entry.getName()) ||
                operationEmployerContributions.getName().equals(entry.getName()) ||
                operationPunctualityBonus.getName().equals(entry.getName()) ||
                operationLifeInsurance.getName().equals(entry.getName()) ||
                operationMajorMedicalInsurance.getName().equals(entry.getName()));
        // Reached only when the value does not resolve in operationCatalog at all.
        return false;
    }

    /**
     * Convierte un código de operación ("OP...") al código correspondiente del catálogo de otros pagos
     * 
     * @param operationCode Código de la operación
     * @return Código en el catálogo de otros pagos
     */
    public static String toBaseCode(String operationCode) {
        // The value must resolve in operationCatalog. On a miss, entry is null and the first
        // getName() call below throws a NullPointerException.
        NamedDescription entry = operationCatalog.find(operationCode);
        // Matching uses the resolved entry's name, so a composite key or description passed in is
        // first reduced to a code. For example, the composite key of operationSalary yields the
        // isrRefund code.
        if (operationSalary.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.isrRefund.getName();
        // Perception 017 and the OP employment-subsidy code both map to the same other-payment
        // code, so this direction is many-to-one.
        if (employmentSubsidy.getName().equals(entry.getName()) || operationAnnualBonus.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.employmentSubsidy.getName();
        if (operationProfitSharing.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.expenseAllowance.getName();
        if (operationMedicalReimbursement.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.balanceCompensation.getName();
        if (operationSavingsFund.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.excessIsrRefund.getName();
        if (operationSavingsBox.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.foodBenefits.getName();
        if (operationEmployerContributions.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName();
        if (operationPunctualityBonus.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.subsidyAdjustment.getName();
        if (operationLifeInsurance.getName().equals(entry.getName()))
            return OtherPaymentTypeCatalog.housingRefund.getName();
        // Fallback for operationMajorMedicalInsurance and for any resolved perception that is not
        // an OP entry; for example, '001' yields the otherPayments code.
        return OtherPaymentTypeCatalog.otherPayments.getName();
    }

    /**
     * Convierte un código del catálogo de otros pagos a su código de operación ("OP...")
     * 
     * @param code Código en el catálogo de otros pagos
     * @return Código de la operación
     */
    public static String toOperationCode(String code) {
        // Looks the value up in the other-payments catalog, so the composite key, the code or the
        // description of an other-payment entry are all accepted.
        NamedDescription entry = OtherPaymentTypeCatalog.catalog.find(code);
        // Unlike toBaseCode, an unknown value fails with a RuntimeException whose message includes
        // the value.
        if (entry == null)
            throw new RuntimeException("No existe otro pago con el valor: " + code);
        // Each branch reverses one pair from toBaseCode. As long as the other-payment codes are
        // distinct, an OP code sent through toBaseCode and back returns itself, while 017 comes
        // back as the OP employment-subsidy code.
        if (OtherPaymentTypeCatalog.isrRefund.getName().equals(entry.getName()))
            return operationSalary.getName();
        if (OtherPaymentTypeCatalog.employmentSubsidy.getName().equals(entry.getName()))
            return operationAnnualBonus.getName();
        if (OtherPaymentTypeCatalog.expenseAllowance.getName().equals(entry.getName()))
            return operationProfitSharing.getName();
        if (OtherPaymentTypeCatalog.balanceCompensation.getName().equals(entry.getName()))
            return operationMedicalReimbursement.getName();
        if (OtherPaymentTypeCatalog.excessIsrRefund.getName().equals(entry.getName()))
            return operationSavingsFund.getName();
        if (OtherPaymentTypeCatalog.foodBenefits.getName().equals(entry.getName()))
            return operationSavingsBox.getName();
        if (OtherPaymentTypeCatalog.isrSubsidyAdjustment.getName().equals(entry.getName()))
            return operationEmployerContributions.getName();
        if (OtherPaymentTypeCatalog.subsidyAdjustment.getName().equals(entry.getName()))
            return operationPunctualityBonus.getName();
        if (OtherPaymentTypeCatalog.housingRefund.getName().equals(entry.getName()))
            return operationLifeInsurance.getName();
        // Fallback: otherPayments and any other-payment entry not paired above map to
        // operationMajorMedicalInsurance.
        return operationMajorMedicalInsurance.getName();
    }
}
