/*
 * Defines expense-type codes as NamedDescription constants, registers all of them in one
 * DescriptionCatalog, and offers four static methods that each return a different hand-picked
 * subset in declaration order. Codes carry a letter prefix that groups them: G, I, D, P and S
 * entries, plus the four-character CP01 and CN01. The subset lists are built independently of the
 * catalog. Adding a constant therefore means updating the static block and deciding which of the
 * four lists should include it.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

/**
 * Expense type codes.
 */
public class ExpenseTypeCatalog {

    /**
     * Codes are strings with letter prefixes and varying length, two of them four characters long,
     * so nothing here can treat them as fixed-width or numeric.
     */
    public final static NamedDescription MERCHANDISE_ACQUISITION = new NamedDescription("G01", "Adquisición de mercancias");
    public final static NamedDescription RETURNS_DISCOUNTS = new NamedDescription("G02", "Devoluciones, descuentos o bonificaciones");
    public final static NamedDescription GENERAL_EXPENSES = new NamedDescription("G03", "Gastos en general");
    public final static NamedDescription CONSTRUCTIONS = new NamedDescription("I01", "Construcciones");
    public final static NamedDescription OFFICE_FURNITURE = new NamedDescription("I02", "Mobilario y equipo de oficina por inversiones");
    public final static NamedDescription TRANSPORT_EQUIPMENT = new NamedDescription("I03", "Equipo de transporte");
    public final static NamedDescription COMPUTER_EQUIPMENT = new NamedDescription("I04", "Equipo de computo y accesorios");
    public final static NamedDescription DIES_MOLDS_TOOLS = new NamedDescription("I05", "Dados, troqueles, moldes, matrices y herramental");
    public final static NamedDescription TELEPHONE_COMMUNICATIONS = new NamedDescription("I06", "Comunicaciones telefónicas");
    public final static NamedDescription SATELLITE_COMMUNICATIONS = new NamedDescription("I07", "Comunicaciones satelitales");
    public final static NamedDescription OTHER_MACHINERY = new NamedDescription("I08", "Otra maquinaria y equipo");
    public final static NamedDescription MEDICAL_FEES = new NamedDescription("D01", "Honorarios médicos, dentales y gastos hospitalarios");
    public final static NamedDescription MEDICAL_DISABILITY = new NamedDescription("D02", "Gastos médicos por incapacidad o discapacidad");
    public final static NamedDescription FUNERAL_EXPENSES = new NamedDescription("D03", "Gastos funerales");
    public final static NamedDescription DONATIONS = new NamedDescription("D04", "Donativos");
    public final static NamedDescription MORTGAGE_INTEREST = new NamedDescription("D05", "Intereses reales efectivamente pagados por créditos hipotecarios (casa habitación)");
    public final static NamedDescription VOLUNTARY_SAR = new NamedDescription("D06", "Aportaciones voluntarias al SAR");
    public final static NamedDescription MEDICAL_INSURANCE_PREMIUMS = new NamedDescription("D07", "Primas por seguros de gastos médicos");
    public final static NamedDescription SCHOOL_TRANSPORT = new NamedDescription("D08", "Gastos de transportación escolar obligatoria");
    public final static NamedDescription PENSION_SAVINGS = new NamedDescription("D09", "Depósitos en cuentas para el ahorro, primas que tengan como base planes de pensiones");
    public final static NamedDescription EDUCATIONAL_SERVICES = new NamedDescription("D10", "Pagos por servicios educativos (colegiaturas)");
    /**
     * P01 is the only constant left out of getPayrollCodes, and getNonFiscalCodes also omits it,
     * while both deduction lists include it.
     */
    public final static NamedDescription TO_BE_DEFINED = new NamedDescription("P01", "Por definir");
    /**
     * S01, CP01 and CN01 appear in neither deduction list; S01 and CP01 are in getNonFiscalCodes,
     * and all three are in getPayrollCodes.
     */
    public final static NamedDescription NO_FISCAL_EFFECT = new NamedDescription("S01", "Sin efectos fiscales.");
    public final static NamedDescription PAYMENTS = new NamedDescription("CP01", "Pagos");
    public final static NamedDescription PAYROLL = new NamedDescription("CN01", "Nómina");

    /**
     * Only the reference is final; the catalog gets its entries from the static block below, which
     * must stay after this declaration because Java rejects static initializers that name a field
     * declared later.
     */
    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(MERCHANDISE_ACQUISITION);
        catalog.add(RETURNS_DISCOUNTS);
        catalog.add(GENERAL_EXPENSES);
        catalog.add(CONSTRUCTIONS);
        catalog.add(OFFICE_FURNITURE);
        catalog.add(TRANSPORT_EQUIPMENT);
        catalog.add(COMPUTER_EQUIPMENT);
        catalog.add(DIES_MOLDS_TOOLS);
        catalog.add(TELEPHONE_COMMUNICATIONS);
        catalog.add(SATELLITE_COMMUNICATIONS);
        catalog.add(OTHER_MACHINERY);
        catalog.add(MEDICAL_FEES);
        catalog.add(MEDICAL_DISABILITY);
        catalog.add(FUNERAL_EXPENSES);
        catalog.add(DONATIONS);
        catalog.add(MORTGAGE_INTEREST);
        catalog.add(VOLUNTARY_SAR);
        catalog.add(MEDICAL_INSURANCE_PREMIUMS);
        catalog.add(SCHOOL_TRANSPORT);
        catalog.add(PENSION_SAVINGS);
        catalog.add(EDUCATIONAL_SERVICES);
        catalog.add(TO_BE_DEFINED);
        catalog.add(NO_FISCAL_EFFECT);
        catalog.add(PAYMENTS);
        catalog.add(PAYROLL);
    }

    public static List<NamedDescription> getAllDeductions() {
        return Arrays.asList(
                MERCHANDISE_ACQUISITION, RETURNS_DISCOUNTS, GENERAL_EXPENSES,
                CONSTRUCTIONS, OFFICE_FURNITURE, TRANSPORT_EQUIPMENT,
                COMPUTER_EQUIPMENT, DIES_MOLDS_TOOLS, TELEPHONE_COMMUNICATIONS,
                SATELLITE_COMMUNICATIONS, OTHER_MACHINERY, MEDICAL_FEES,
                MEDICAL_DISABILITY, FUNERAL_EXPENSES, DONATIONS,
                MORTGAGE_INTEREST, VOLUNTARY_SAR, MEDICAL_INSURANCE_PREMIUMS,
                SCHOOL_TRANSPORT, PENSION_SAVINGS, EDUCATIONAL_SERVICES,
                TO_BE_DEFINED
        );
    }

    /**
     * Same as getAllDeductions without the ten D codes: G01 to G03, I01 to I08 and P01, twelve
     * entries.
     */
    public static List<NamedDescription> getBasicDeductions() {
        return Arrays.asList(
                MERCHANDISE_ACQUISITION, RETURNS_DISCOUNTS, GENERAL_EXPENSES,
                CONSTRUCTIONS, OFFICE_FURNITURE, TRANSPORT_EQUIPMENT,
                COMPUTER_EQUIPMENT, DIES_MOLDS_TOOLS, TELEPHONE_COMMUNICATIONS,
                SATELLITE_COMMUNICATIONS, OTHER_MACHINERY, TO_BE_DEFINED
        );
    }

    public static List<NamedDescription> getPayrollCodes() {
        return Arrays.asList(
                MERCHANDISE_ACQUISITION, RETURNS_DISCOUNTS, GENERAL_EXPENSES,
                CONSTRUCTIONS, OFFICE_FURNITURE, TRANSPORT_EQUIPMENT,
                COMPUTER_EQUIPMENT, DIES_MOLDS_TOOLS, TELEPHONE_COMMUNICATIONS,
                SATELLITE_COMMUNICATIONS, OTHER_MACHINERY, MEDICAL_FEES,
                MEDICAL_DISABILITY, FUNERAL_EXPENSES, DONATIONS,
                MORTGAGE_INTEREST, VOLUNTARY_SAR, MEDICAL_INSURANCE_PREMIUMS,
                SCHOOL_TRANSPORT, PENSION_SAVINGS, EDUCATIONAL_SERVICES,
                NO_FISCAL_EFFECT, PAYMENTS, PAYROLL
        );
    }

    public static List<NamedDescription> getNonFiscalCodes() {
        return Arrays.asList(
                MERCHANDISE_ACQUISITION, RETURNS_DISCOUNTS, GENERAL_EXPENSES,
                CONSTRUCTIONS, OFFICE_FURNITURE, TRANSPORT_EQUIPMENT,
                COMPUTER_EQUIPMENT, DIES_MOLDS_TOOLS, TELEPHONE_COMMUNICATIONS,
                SATELLITE_COMMUNICATIONS, OTHER_MACHINERY, NO_FISCAL_EFFECT,
                PAYMENTS
        );
    }
}
