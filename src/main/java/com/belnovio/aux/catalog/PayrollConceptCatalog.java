/*
 * Lists payroll concepts as shared static code/description constants, with codes "001" through
 * "113" and no gaps. A static block registers each of them in DEDUCTION_REGISTRY when the class is
 * first initialised. Codes "001" to "023" have plain descriptions. From "024" on, every
 * description but one begins with "Ajuste", and many come in Exento/Gravado pairs whose codes are
 * often far apart. The registry and the fields hold the same instances, so a new concept is found
 * through the registry only once it is also passed to add.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * All members are static. Callers read the constants and DEDUCTION_REGISTRY directly, and nothing
 * here keeps per-instance state.
 */
public class PayrollConceptCatalog {
    /**
     * Every constant in this class passes false as a third constructor argument, whereas
     * PaymentCatalog uses the two-argument form. Codes are three-character strings, so "001" and
     * "1" are different strings, and a new code must keep the zero padding to match the rest.
     */
    public static final NamedDescription SOCIAL_SECURITY = new NamedDescription("001", "Seguridad social", false);
    /**
     * Code "002" carries the bare description "ISR". The only other entry whose description names
     * it is "101", which is about amounts withheld in a prior year.
     */
    public static final NamedDescription ISR = new NamedDescription("002", "ISR", false);
    public static final NamedDescription RETIREMENT_SAVINGS = new NamedDescription("003", "Aportaciones a retiro, cesantía en edad avanzada y vejez", false);
    /**
     * OTHER uses code "004", inside the plain range rather than at its end. It also shares its
     * simple name with PaymentCatalog.OTHER, so statically importing both by name causes a clash.
     */
    public static final NamedDescription OTHER = new NamedDescription("004", "Otros", false);
    /**
     * Housing appears under several codes with distinct descriptions: "005" for contributions,
     * "009" for loans, "010" for credit payments, and the adjustment pair "076"/"077" worded
     * Habitación.
     */
    public static final NamedDescription HOUSING_FUND = new NamedDescription("005", "Aportaciones a Fondo de vivienda", false);
    public static final NamedDescription DISABILITY_DISCOUNT = new NamedDescription("006", "Descuento por incapacidad", false);
    public static final NamedDescription ALIMONY = new NamedDescription("007", "Pensión alimenticia", false);
    public static final NamedDescription RENT = new NamedDescription("008", "Renta", false);
    public static final NamedDescription HOUSING_LOAN = new NamedDescription("009", "Préstamos provenientes del Fondo Nacional de la Vivienda para los Trabajadores", false);
    public static final NamedDescription HOUSING_CREDIT_PAYMENT = new NamedDescription("010", "Pago por crédito de vivienda", false);
    public static final NamedDescription INFONACOT_PAYMENT = new NamedDescription("011", "Pago de abonos INFONACOT", false);
    /**
     * "012" and "013" both deal with money already paid to the worker, an advance versus an
     * overpayment. They stay as separate codes with their own descriptions.
     */
    public static final NamedDescription SALARY_ADVANCE = new NamedDescription("012", "Anticipo de salarios", false);
    public static final NamedDescription OVERPAYMENT = new NamedDescription("013", "Pagos hechos con exceso al trabajador", false);
    public static final NamedDescription ERRORS = new NamedDescription("014", "Errores", false);
    public static final NamedDescription LOSSES = new NamedDescription("015", "Pérdidas", false);
    public static final NamedDescription DAMAGES = new NamedDescription("016", "Averías", false);
    public static final NamedDescription COMPANY_PRODUCT_PURCHASE = new NamedDescription("017", "Adquisición de artículos producidos por la empresa o establecimiento", false);
    public static final NamedDescription COOPERATIVE_SAVINGS_FUND = new NamedDescription("018", "Cuotas para la constitución y fomento de sociedades cooperativas y de cajas de ahorro", false);
    public static final NamedDescription UNION_DUES = new NamedDescription("019", "Cuotas sindicales", false);
    /**
     * "020" is an absence deduction, kept distinct from the disability discount at "006".
     */
    public static final NamedDescription ABSENCE = new NamedDescription("020", "Ausencia", false);
    public static final NamedDescription EMPLOYER_EMPLOYEE_DUES = new NamedDescription("021", "Cuotas obrero patronales", false);
    /**
     * "022" and "023" close the plain range. The next code, "024", opens the adjustments whose
     * descriptions all begin with "Ajuste", apart from "101".
     */
    public static final NamedDescription LOCAL_TAXES = new NamedDescription("022", "Impuestos Locales", false);
    public static final NamedDescription VOLUNTARY_CONTRIBUTIONS = new NamedDescription("023", "Aportaciones voluntarias", false);
    /**
     * Exento and Gravado variants of one concept sit next to each other here ("024"/"025", then
     * "026"/"027") and in much of "038" to "077", with Exento first. Elsewhere the taxable twin
     * lies many codes away, as noted on the entries below.
     */
    public static final NamedDescription ANNUAL_BONUS_ADJUST_EXEMPT = new NamedDescription("024", "Ajuste en Gratificación Anual Exento", false);
    public static final NamedDescription ANNUAL_BONUS_ADJUST_TAXABLE = new NamedDescription("025", "Ajuste en Gratificación Anual Gravado", false);
    public static final NamedDescription PROFIT_SHARING_ADJUST_EXEMPT = new NamedDescription("026", "Ajuste en Participación de los Trabajadores en las Utilidades PTU Exento", false);
    public static final NamedDescription PROFIT_SHARING_ADJUST_TAXABLE = new NamedDescription("027", "Ajuste en Participación de los Trabajadores en las Utilidades PTU Gravado", false);
    /**
     * "028" has no Gravado counterpart anywhere in this class.
     */
    public static final NamedDescription MEDICAL_REIMBURSEMENT_ADJUST_EXEMPT = new NamedDescription("028", "Ajuste en Reembolso de Gastos Médicos Dentales y Hospitalarios Exento", false);
    /**
     * Its Gravado twin is SAVINGS_FUND_TAXABLE at "082", 53 codes later. "030" pairs with "083" by
     * the same gap of 53.
     */
    public static final NamedDescription SAVINGS_FUND_ADJUST_EXEMPT = new NamedDescription("029", "Ajuste en Fondo de ahorro Exento", false);
    public static final NamedDescription SAVINGS_BOX_ADJUST_EXEMPT = new NamedDescription("030", "Ajuste en Caja de ahorro Exento", false);
    /**
     * "031" has no Gravado counterpart. "032" below is the reverse: it is Gravado with no Exento
     * counterpart.
     */
    public static final NamedDescription EMPLOYER_PAID_CONTRIBUTIONS_EXEMPT = new NamedDescription("031", "Ajuste en Contribuciones a Cargo del Trabajador Pagadas por el Patrón Exento", false);
    public static final NamedDescription PUNCTUALITY_AWARD_TAXABLE = new NamedDescription("032", "Ajuste en Premios por puntualidad Gravado", false);
    /**
     * Life insurance pairs "033" with "084", and major medical pairs "034" with "085". That is a
     * gap of 51, not the 53 seen for the savings entries.
     */
    public static final NamedDescription LIFE_INSURANCE_EXEMPT = new NamedDescription("033", "Ajuste en Prima de Seguro de vida Exento", false);
    public static final NamedDescription MAJOR_MEDICAL_INSURANCE_EXEMPT = new NamedDescription("034", "Ajuste en Seguro de Gastos Médicos Mayores Exento", false);
    /**
     * "035" has no Gravado twin. "036" pairs with "086" and "037" with "087", a gap of 50.
     */
    public static final NamedDescription EMPLOYER_PAID_UNION_DUES_EXEMPT = new NamedDescription("035", "Ajuste en Cuotas Sindicales Pagadas por el Patrón Exento", false);
    public static final NamedDescription DISABILITY_SUBSIDY_EXEMPT = new NamedDescription("036", "Ajuste en Subsidios por incapacidad Exento", false);
    public static final NamedDescription SCHOLARSHIP_EXEMPT = new NamedDescription("037", "Ajuste en Becas para trabajadores o hijos Exento", false);
    /**
     * "038" to "047" form five adjacent Exento/Gravado pairs, covering overtime, Sunday, vacation
     * and seniority premiums and severance.
     */
    public static final NamedDescription OVERTIME_EXEMPT = new NamedDescription("038", "Ajuste en Horas extra Exento", false);
    public static final NamedDescription OVERTIME_TAXABLE = new NamedDescription("039", "Ajuste en Horas extra Gravado", false);
    public static final NamedDescription SUNDAY_PREMIUM_EXEMPT = new NamedDescription("040", "Ajuste en Prima dominical Exento", false);
    public static final NamedDescription SUNDAY_PREMIUM_TAXABLE = new NamedDescription("041", "Ajuste en Prima dominical Gravado", false);
    public static final NamedDescription VACATION_PREMIUM_EXEMPT = new NamedDescription("042", "Ajuste en Prima vacacional Exento", false);
    public static final NamedDescription VACATION_PREMIUM_TAXABLE = new NamedDescription("043", "Ajuste en Prima vacacional Gravado", false);
    public static final NamedDescription SENIORITY_PREMIUM_EXEMPT = new NamedDescription("044", "Ajuste en Prima por antigüedad Exento", false);
    public static final NamedDescription SENIORITY_PREMIUM_TAXABLE = new NamedDescription("045", "Ajuste en Prima por antigüedad Gravado", false);
    /**
     * Severance has four entries: Exento/Gravado at "046"/"047" and Acumulable/No acumulable at
     * "067"/"068". A caller choosing a code must pick the split it needs.
     */
    public static final NamedDescription SEVERANCE_EXEMPT = new NamedDescription("046", "Ajuste en Pagos por separación Exento", false);
    public static final NamedDescription SEVERANCE_TAXABLE = new NamedDescription("047", "Ajuste en Pagos por separación Gravado", false);
    /**
     * "048" pairs with RETIREMENT_INSURANCE_TAXABLE at "088", a gap of 40.
     */
    public static final NamedDescription RETIREMENT_INSURANCE_EXEMPT = new NamedDescription("048", "Ajuste en Seguro de retiro Exento", false);
    /**
     * Despite the COMPENSATION_ names, both descriptions read Indemnizaciones. They form an
     * adjacent pair, "049"/"050".
     */
    public static final NamedDescription COMPENSATION_EXEMPT = new NamedDescription("049", "Ajuste en Indemnizaciones Exento", false);
    public static final NamedDescription COMPENSATION_TAXABLE = new NamedDescription("050", "Ajuste en Indemnizaciones Gravado", false);
    /**
     * "051" is a funeral reimbursement with no Gravado twin. It is separate from the funeral aid
     * pair "062"/"097".
     */
    public static final NamedDescription FUNERAL_REIMBURSEMENT_EXEMPT = new NamedDescription("051", "Ajuste en Reembolso por funeral Exento", false);
    /**
     * "052" has no Gravado twin, and "053" is Gravado with no Exento twin.
     */
    public static final NamedDescription EMPLOYER_PAID_SOCIAL_SECURITY_EXEMPT = new NamedDescription("052", "Ajuste en Cuotas de seguridad social pagadas por el patrón Exento", false);
    public static final NamedDescription COMMISSIONS_TAXABLE = new NamedDescription("053", "Ajuste en Comisiones Gravado", false);
    /**
     * Vouchers "054" to "057" and aids "058" to "062" are all Exento. Each Gravado twin sits
     * exactly 35 codes later, in the same order. For example, "054" plus 35 gives "089" and "062"
     * plus 35 gives "097".
     */
    public static final NamedDescription GROCERY_VOUCHER_EXEMPT = new NamedDescription("054", "Ajuste en Vales de despensa Exento", false);
    public static final NamedDescription RESTAURANT_VOUCHER_EXEMPT = new NamedDescription("055", "Ajuste en Vales de restaurante Exento", false);
    public static final NamedDescription FUEL_VOUCHER_EXEMPT = new NamedDescription("056", "Ajuste en Vales de gasolina Exento", false);
    public static final NamedDescription CLOTHING_VOUCHER_EXEMPT = new NamedDescription("057", "Ajuste en Vales de ropa Exento", false);
    public static final NamedDescription RENT_AID_EXEMPT = new NamedDescription("058", "Ajuste en Ayuda para renta Exento", false);
    public static final NamedDescription SCHOOL_SUPPLIES_AID_EXEMPT = new NamedDescription("059", "Ajuste en Ayuda para artículos escolares Exento", false);
    public static final NamedDescription EYEGLASSES_AID_EXEMPT = new NamedDescription("060", "Ajuste en Ayuda para anteojos Exento", false);
    public static final NamedDescription TRANSPORT_AID_EXEMPT = new NamedDescription("061", "Ajuste en Ayuda para transporte Exento", false);
    public static final NamedDescription FUNERAL_AID_EXEMPT = new NamedDescription("062", "Ajuste en Ayuda para gastos de funeral Exento", false);
    /**
     * "063"/"064" and "072" to "077" are adjacent Exento/Gravado pairs, with Exento first.
     */
    public static final NamedDescription OTHER_SALARY_INCOME_EXEMPT = new NamedDescription("063", "Ajuste en Otros ingresos por salarios Exento", false);
    public static final NamedDescription OTHER_SALARY_INCOME_TAXABLE = new NamedDescription("064", "Ajuste en Otros ingresos por salarios Gravado", false);
    /**
     * Pensions, like severance, have both an Exento/Gravado pair ("065"/"066") and an
     * Acumulable/No acumulable pair ("069"/"070").
     */
    public static final NamedDescription RETIREMENT_PENSION_EXEMPT = new NamedDescription("065", "Ajuste en Jubilaciones, pensiones o haberes de retiro Exento", false);
    public static final NamedDescription RETIREMENT_PENSION_TAXABLE = new NamedDescription("066", "Ajuste en Jubilaciones, pensiones o haberes de retiro Gravado", false);
    public static final NamedDescription SEVERANCE_CUMULATIVE = new NamedDescription("067", "Ajuste en Pagos por separación Acumulable", false);
    public static final NamedDescription SEVERANCE_NON_CUMULATIVE = new NamedDescription("068", "Ajuste en Pagos por separación No acumulable", false);
    public static final NamedDescription RETIREMENT_PENSION_CUMULATIVE = new NamedDescription("069", "Ajuste en Jubilaciones, pensiones o haberes de retiro Acumulable", false);
    public static final NamedDescription RETIREMENT_PENSION_NON_CUMULATIVE = new NamedDescription("070", "Ajuste en Jubilaciones, pensiones o haberes de retiro No acumulable", false);
    /**
     * The description of "071" carries neither Exento nor Gravado. The same holds for "078",
     * "079", "081" and "107".
     */
    public static final NamedDescription EMPLOYMENT_SUBSIDY = new NamedDescription("071", "Ajuste en Subsidio para el empleo efectivamente entregado al trabajador", false);
    public static final NamedDescription SHARE_INCOME_EXEMPT = new NamedDescription("072", "Ajuste en Ingresos en acciones o títulos valor que representan bienes Exento", false);
    public static final NamedDescription SHARE_INCOME_TAXABLE = new NamedDescription("073", "Ajuste en Ingresos en acciones o títulos valor que representan bienes Gravado", false);
    public static final NamedDescription FOOD_EXEMPT = new NamedDescription("074", "Ajuste en Alimentación Exento", false);
    public static final NamedDescription FOOD_TAXABLE = new NamedDescription("075", "Ajuste en Alimentación Gravado", false);
    public static final NamedDescription HOUSING_EXEMPT = new NamedDescription("076", "Ajuste en Habitación Exento", false);
    public static final NamedDescription HOUSING_TAXABLE = new NamedDescription("077", "Ajuste en Habitación Gravado", false);
    public static final NamedDescription ATTENDANCE_AWARD = new NamedDescription("078", "Ajuste en Premios por asistencia", false);
    public static final NamedDescription NON_SALARY_PAYMENTS = new NamedDescription("079", "Ajuste en Pagos distintos a los listados y que no deben considerarse como ingreso por sueldos, salarios o ingresos asimilados", false);
    /**
     * Per diem is spread over three codes: "080" gravados, "081" entregados al trabajador and
     * "100" exentos. The exempt entry therefore comes 20 codes after the taxable one.
     */
    public static final NamedDescription PER_DIEM_TAXABLE = new NamedDescription("080", "Ajuste en Viáticos gravados", false);
    public static final NamedDescription PER_DIEM_PROVIDED = new NamedDescription("081", "Ajuste en Viáticos entregados al trabajador", false);
    public static final NamedDescription SAVINGS_FUND_TAXABLE = new NamedDescription("082", "Ajuste en Fondo de ahorro Gravado", false);
    public static final NamedDescription SAVINGS_BOX_TAXABLE = new NamedDescription("083", "Ajuste en Caja de ahorro Gravado", false);
    public static final NamedDescription LIFE_INSURANCE_TAXABLE = new NamedDescription("084", "Ajuste en Prima de Seguro de vida Gravado", false);
    public static final NamedDescription MAJOR_MEDICAL_INSURANCE_TAXABLE = new NamedDescription("085", "Ajuste en Seguro de Gastos Médicos Mayores Gravado", false);
    public static final NamedDescription DISABILITY_SUBSIDY_TAXABLE = new NamedDescription("086", "Ajuste en Subsidios por incapacidad Gravado", false);
    public static final NamedDescription SCHOLARSHIP_TAXABLE = new NamedDescription("087", "Ajuste en Becas para trabajadores o hijos Gravado", false);
    public static final NamedDescription RETIREMENT_INSURANCE_TAXABLE = new NamedDescription("088", "Ajuste en Seguro de retiro Gravado", false);
    public static final NamedDescription GROCERY_VOUCHER_TAXABLE = new NamedDescription("089", "Ajuste en Vales de despensa Gravado", false);
    public static final NamedDescription RESTAURANT_VOUCHER_TAXABLE = new NamedDescription("090", "Ajuste en Vales de restaurante Gravado", false);
    public static final NamedDescription FUEL_VOUCHER_TAXABLE = new NamedDescription("091", "Ajuste en Vales de gasolina Gravado", false);
    public static final NamedDescription CLOTHING_VOUCHER_TAXABLE = new NamedDescription("092", "Ajuste en Vales de ropa Gravado", false);
    public static final NamedDescription RENT_AID_TAXABLE = new NamedDescription("093", "Ajuste en Ayuda para renta Gravado", false);
    public static final NamedDescription SCHOOL_SUPPLIES_AID_TAXABLE = new NamedDescription("094", "Ajuste en Ayuda para artículos escolares Gravado", false);
    public static final NamedDescription EYEGLASSES_AID_TAXABLE = new NamedDescription("095", "Ajuste en Ayuda para anteojos Gravado", false);
    public static final NamedDescription TRANSPORT_AID_TAXABLE = new NamedDescription("096", "Ajuste en Ayuda para transporte Gravado", false);
    public static final NamedDescription FUNERAL_AID_TAXABLE = new NamedDescription("097", "Ajuste en Ayuda para gastos de funeral Gravado", false);
    /**
     * "098" and "099" are taxable-only adjustments. They use lowercase gravados and have no exempt
     * twins.
     */
    public static final NamedDescription ASSIMILATED_INCOME_ADJUST_TAXABLE = new NamedDescription("098", "Ajuste a ingresos asimilados a salarios gravados", false);
    public static final NamedDescription SALARY_ADJUST_TAXABLE = new NamedDescription("099", "Ajuste a ingresos por sueldos y salarios gravados", false);
    public static final NamedDescription PER_DIEM_EXEMPT = new NamedDescription("100", "Ajuste en Viáticos exentos", false);
    /**
     * "101" is the only description from "024" onward that does not begin with "Ajuste".
     */
    public static final NamedDescription PRIOR_YEAR_ISR_WITHHELD = new NamedDescription("101", "ISR Retenido de ejercicio anterior", false);
    /**
     * From "102" to "113" the wording switches to lowercase plural gravados/exentos. In each pair
     * the taxable entry now comes first ("103"/"104", "105"/"106", "108"/"109", "110"/"111",
     * "112"/"113"), the reverse of the earlier Exento-first order. "102" and "107" stand alone.
     */
    public static final NamedDescription PARTIAL_RETIREMENT_PAYMENTS_TAXABLE = new NamedDescription("102", "Ajuste a pagos por gratificaciones, primas, compensaciones, recompensas u otros a extrabajadores derivados de jubilación en parcialidades, gravados", false);
    public static final NamedDescription PARTIAL_JUDICIAL_RETIREMENT_TAXABLE = new NamedDescription("103", "Ajuste a pagos que se realicen a extrabajadores que obtengan una jubilación en parcialidades derivados de la ejecución de una resolución judicial o de un laudo gravados", false);
    public static final NamedDescription PARTIAL_JUDICIAL_RETIREMENT_EXEMPT = new NamedDescription("104", "Ajuste a pagos que se realicen a extrabajadores que obtengan una jubilación en parcialidades derivados de la ejecución de una resolución judicial o de un laudo exentos", false);
    public static final NamedDescription LUMP_SUM_JUDICIAL_TAXABLE = new NamedDescription("105", "Ajuste a pagos que se realicen a extrabajadores que obtengan una jubilación en una sola exhibición derivados de la ejecución de una resolución judicial o de un laudo gravados", false);
    public static final NamedDescription LUMP_SUM_JUDICIAL_EXEMPT = new NamedDescription("106", "Ajuste a pagos que se realicen a extrabajadores que obtengan una jubilación en una sola exhibición derivados de la ejecución de una resolución judicial o de un laudo exentos", false);
    public static final NamedDescription CAUSED_SUBSIDY = new NamedDescription("107", "Ajuste al Subsidio Causado", false);
    /**
     * Rest days worked ("108"/"109") and mandatory rest days worked ("110"/"111") are separate
     * pairs. Choosing between them means matching on both the concept and the taxable or exempt
     * side.
     */
    public static final NamedDescription REST_DAY_WORKED_TAXABLE = new NamedDescription("108", "Ajuste a días de descanso laborados gravados", false);
    public static final NamedDescription REST_DAY_WORKED_EXEMPT = new NamedDescription("109", "Ajuste a días de descanso laborados exentos", false);
    public static final NamedDescription MANDATORY_REST_DAY_TAXABLE = new NamedDescription("110", "Ajuste a días de descanso obligatorios laborados gravados", false);
    public static final NamedDescription MANDATORY_REST_DAY_EXEMPT = new NamedDescription("111", "Ajuste a días de descanso obligatorios laborados exentos", false);
    public static final NamedDescription SOCIAL_PROVISION_TAXABLE = new NamedDescription("112", "Ajuste previsión social Art 93 fracciones VIII y IX LISR gravados", false);
    public static final NamedDescription SOCIAL_PROVISION_EXEMPT = new NamedDescription("113", "Ajuste previsión social Art 93 fracciones VIII y IX LISR exentos", false);

    /**
     * The static block that fills this registry must follow this field and all 113 constants.
     * Static initialisers run top to bottom, so every constant must be assigned before add
     * receives it.
     */
    public static final DescriptionCatalog DEDUCTION_REGISTRY = new DescriptionCatalog();

    static {
        // Each of the 113 constants is added exactly once, in ascending code order from "001" to
        // "113". A constant without its own add call here is still reachable as a field but is
        // absent from the registry.
        DEDUCTION_REGISTRY.add(SOCIAL_SECURITY);
        DEDUCTION_REGISTRY.add(ISR);
        DEDUCTION_REGISTRY.add(RETIREMENT_SAVINGS);
        DEDUCTION_REGISTRY.add(OTHER);
        DEDUCTION_REGISTRY.add(HOUSING_FUND);
        DEDUCTION_REGISTRY.add(DISABILITY_DISCOUNT);
        DEDUCTION_REGISTRY.add(ALIMONY);
        DEDUCTION_REGISTRY.add(RENT);
        DEDUCTION_REGISTRY.add(HOUSING_LOAN);
        DEDUCTION_REGISTRY.add(HOUSING_CREDIT_PAYMENT);
        DEDUCTION_REGISTRY.add(INFONACOT_PAYMENT);
        DEDUCTION_REGISTRY.add(SALARY_ADVANCE);
        DEDUCTION_REGISTRY.add(OVERPAYMENT);
        DEDUCTION_REGISTRY.add(ERRORS);
        DEDUCTION_REGISTRY.add(LOSSES);
        DEDUCTION_REGISTRY.add(DAMAGES);
        DEDUCTION_REGISTRY.add(COMPANY_PRODUCT_PURCHASE);
        DEDUCTION_REGISTRY.add(COOPERATIVE_SAVINGS_FUND);
        DEDUCTION_REGISTRY.add(UNION_DUES);
        DEDUCTION_REGISTRY.add(ABSENCE);
        DEDUCTION_REGISTRY.add(EMPLOYER_EMPLOYEE_DUES);
        DEDUCTION_REGISTRY.add(LOCAL_TAXES);
        DEDUCTION_REGISTRY.add(VOLUNTARY_CONTRIBUTIONS);
        // Registration moves on to the adjustments from "024", in the same order as the
        // declarations. The exempt and taxable twins noted above are therefore added far apart
        // here too.
        DEDUCTION_REGISTRY.add(ANNUAL_BONUS_ADJUST_EXEMPT);
        DEDUCTION_REGISTRY.add(ANNUAL_BONUS_ADJUST_TAXABLE);
        DEDUCTION_REGISTRY.add(PROFIT_SHARING_ADJUST_EXEMPT);
        DEDUCTION_REGISTRY.add(PROFIT_SHARING_ADJUST_TAXABLE);
        DEDUCTION_REGISTRY.add(MEDICAL_REIMBURSEMENT_ADJUST_EXEMPT);
        DEDUCTION_REGISTRY.add(SAVINGS_FUND_ADJUST_EXEMPT);
        DEDUCTION_REGISTRY.add(SAVINGS_BOX_ADJUST_EXEMPT);
        DEDUCTION_REGISTRY.add(EMPLOYER_PAID_CONTRIBUTIONS_EXEMPT);
        DEDUCTION_REGISTRY.add(PUNCTUALITY_AWARD_TAXABLE);
        DEDUCTION_REGISTRY.add(LIFE_INSURANCE_EXEMPT);
        DEDUCTION_REGISTRY.add(MAJOR_MEDICAL_INSURANCE_EXEMPT);
        DEDUCTION_REGISTRY.add(EMPLOYER_PAID_UNION_DUES_EXEMPT);
        DEDUCTION_REGISTRY.add(DISABILITY_SUBSIDY_EXEMPT);
        DEDUCTION_REGISTRY.add(SCHOLARSHIP_EXEMPT);
        DEDUCTION_REGISTRY.add(OVERTIME_EXEMPT);
        DEDUCTION_REGISTRY.add(OVERTIME_TAXABLE);
        DEDUCTION_REGISTRY.add(SUNDAY_PREMIUM_EXEMPT);
        DEDUCTION_REGISTRY.add(SUNDAY_PREMIUM_TAXABLE);
        DEDUCTION_REGISTRY.add(VACATION_PREMIUM_EXEMPT);
        DEDUCTION_REGISTRY.add(VACATION_PREMIUM_TAXABLE);
        DEDUCTION_REGISTRY.add(SENIORITY_PREMIUM_EXEMPT);
        DEDUCTION_REGISTRY.add(SENIORITY_PREMIUM_TAXABLE);
        DEDUCTION_REGISTRY.add(SEVERANCE_EXEMPT);
        DEDUCTION_REGISTRY.add(SEVERANCE_TAXABLE);
        DEDUCTION_REGISTRY.add(RETIREMENT_INSURANCE_EXEMPT);
        DEDUCTION_REGISTRY.add(COMPENSATION_EXEMPT);
        DEDUCTION_REGISTRY.add(COMPENSATION_TAXABLE);
        DEDUCTION_REGISTRY.add(FUNERAL_REIMBURSEMENT_EXEMPT);
        DEDUCTION_REGISTRY.add(EMPLOYER_PAID_SOCIAL_SECURITY_EXEMPT);
        DEDUCTION_REGISTRY.add(COMMISSIONS_TAXABLE);
        // "054" to "062" are added here, and their Gravado twins "089" to "097" are added 35
        // entries later, just as their codes differ by 35.
        DEDUCTION_REGISTRY.add(GROCERY_VOUCHER_EXEMPT);
        DEDUCTION_REGISTRY.add(RESTAURANT_VOUCHER_EXEMPT);
        DEDUCTION_REGISTRY.add(FUEL_VOUCHER_EXEMPT);
        DEDUCTION_REGISTRY.add(CLOTHING_VOUCHER_EXEMPT);
        DEDUCTION_REGISTRY.add(RENT_AID_EXEMPT);
        DEDUCTION_REGISTRY.add(SCHOOL_SUPPLIES_AID_EXEMPT);
        DEDUCTION_REGISTRY.add(EYEGLASSES_AID_EXEMPT);
        DEDUCTION_REGISTRY.add(TRANSPORT_AID_EXEMPT);
        DEDUCTION_REGISTRY.add(FUNERAL_AID_EXEMPT);
        DEDUCTION_REGISTRY.add(OTHER_SALARY_INCOME_EXEMPT);
        DEDUCTION_REGISTRY.add(OTHER_SALARY_INCOME_TAXABLE);
        DEDUCTION_REGISTRY.add(RETIREMENT_PENSION_EXEMPT);
        DEDUCTION_REGISTRY.add(RETIREMENT_PENSION_TAXABLE);
        DEDUCTION_REGISTRY.add(SEVERANCE_CUMULATIVE);
        DEDUCTION_REGISTRY.add(SEVERANCE_NON_CUMULATIVE);
        DEDUCTION_REGISTRY.add(RETIREMENT_PENSION_CUMULATIVE);
        DEDUCTION_REGISTRY.add(RETIREMENT_PENSION_NON_CUMULATIVE);
        DEDUCTION_REGISTRY.add(EMPLOYMENT_SUBSIDY);
        DEDUCTION_REGISTRY.add(SHARE_INCOME_EXEMPT);
        DEDUCTION_REGISTRY.add(SHARE_INCOME_TAXABLE);
        DEDUCTION_REGISTRY.add(FOOD_EXEMPT);
        DEDUCTION_REGISTRY.add(FOOD_TAXABLE);
        DEDUCTION_REGISTRY.add(HOUSING_EXEMPT);
        DEDUCTION_REGISTRY.add(HOUSING_TAXABLE);
        DEDUCTION_REGISTRY.add(ATTENDANCE_AWARD);
        DEDUCTION_REGISTRY.add(NON_SALARY_PAYMENTS);
        DEDUCTION_REGISTRY.add(PER_DIEM_TAXABLE);
        DEDUCTION_REGISTRY.add(PER_DIEM_PROVIDED);
        DEDUCTION_REGISTRY.add(SAVINGS_FUND_TAXABLE);
        DEDUCTION_REGISTRY.add(SAVINGS_BOX_TAXABLE);
        DEDUCTION_REGISTRY.add(LIFE_INSURANCE_TAXABLE);
        DEDUCTION_REGISTRY.add(MAJOR_MEDICAL_INSURANCE_TAXABLE);
        DEDUCTION_REGISTRY.add(DISABILITY_SUBSIDY_TAXABLE);
        DEDUCTION_REGISTRY.add(SCHOLARSHIP_TAXABLE);
        DEDUCTION_REGISTRY.add(RETIREMENT_INSURANCE_TAXABLE);
        DEDUCTION_REGISTRY.add(GROCERY_VOUCHER_TAXABLE);
        DEDUCTION_REGISTRY.add(RESTAURANT_VOUCHER_TAXABLE);
        DEDUCTION_REGISTRY.add(FUEL_VOUCHER_TAXABLE);
        DEDUCTION_REGISTRY.add(CLOTHING_VOUCHER_TAXABLE);
        DEDUCTION_REGISTRY.add(RENT_AID_TAXABLE);
        DEDUCTION_REGISTRY.add(SCHOOL_SUPPLIES_AID_TAXABLE);
        DEDUCTION_REGISTRY.add(EYEGLASSES_AID_TAXABLE);
        DEDUCTION_REGISTRY.add(TRANSPORT_AID_TAXABLE);
        DEDUCTION_REGISTRY.add(FUNERAL_AID_TAXABLE);
        DEDUCTION_REGISTRY.add(ASSIMILATED_INCOME_ADJUST_TAXABLE);
        DEDUCTION_REGISTRY.add(SALARY_ADJUST_TAXABLE);
        DEDUCTION_REGISTRY.add(PER_DIEM_EXEMPT);
        // "101" is registered between "100" and "102", following plain code order like every other
        // entry, even though its description is worded differently.
        DEDUCTION_REGISTRY.add(PRIOR_YEAR_ISR_WITHHELD);
        DEDUCTION_REGISTRY.add(PARTIAL_RETIREMENT_PAYMENTS_TAXABLE);
        DEDUCTION_REGISTRY.add(PARTIAL_JUDICIAL_RETIREMENT_TAXABLE);
        DEDUCTION_REGISTRY.add(PARTIAL_JUDICIAL_RETIREMENT_EXEMPT);
        DEDUCTION_REGISTRY.add(LUMP_SUM_JUDICIAL_TAXABLE);
        DEDUCTION_REGISTRY.add(LUMP_SUM_JUDICIAL_EXEMPT);
        DEDUCTION_REGISTRY.add(CAUSED_SUBSIDY);
        DEDUCTION_REGISTRY.add(REST_DAY_WORKED_TAXABLE);
        DEDUCTION_REGISTRY.add(REST_DAY_WORKED_EXEMPT);
        DEDUCTION_REGISTRY.add(MANDATORY_REST_DAY_TAXABLE);
        DEDUCTION_REGISTRY.add(MANDATORY_REST_DAY_EXEMPT);
        DEDUCTION_REGISTRY.add(SOCIAL_PROVISION_TAXABLE);
        // The last registration is "113". With 113 constants and 113 add calls, adding a concept
        // should raise both counts by one.
        DEDUCTION_REGISTRY.add(SOCIAL_PROVISION_EXEMPT);
    }
}
