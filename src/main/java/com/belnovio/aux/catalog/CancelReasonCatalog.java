/*
 * Holds the cancellation reasons as four NamedDescription constants with two-digit string codes
 * "01" to "04" and Spanish display text, and registers them in a shared DescriptionCatalog in
 * declaration order.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

public class CancelReasonCatalog {

    /**
     * Unlike BankCatalog, IncomeTypeCatalog and PeriodicityCatalog, these entries use the
     * two-argument NamedDescription constructor, with no third boolean.
     */
    public final static NamedDescription ISSUED_WITH_ERRORS_RELATED = new NamedDescription("01", "Comprobante emitido con errores con relación");
    public final static NamedDescription ISSUED_WITH_ERRORS_UNRELATED = new NamedDescription("02", "Comprobante emitido con errores sin relación");
    public final static NamedDescription OPERATION_NOT_CARRIED_OUT = new NamedDescription("03", "No se llevó a cabo la operación");
    public final static NamedDescription NOMINATIVE_GLOBAL_INVOICE = new NamedDescription("04", "Operación nominativa relacionada en una factura global");

    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        catalog.add(ISSUED_WITH_ERRORS_RELATED);
        catalog.add(ISSUED_WITH_ERRORS_UNRELATED);
        catalog.add(OPERATION_NOT_CARRIED_OUT);
        catalog.add(NOMINATIVE_GLOBAL_INVOICE);
    }

}
