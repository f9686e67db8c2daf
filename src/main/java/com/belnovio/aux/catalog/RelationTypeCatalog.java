/*
 * Holds the nine relation types, codes 01 through 09, as constants and loads all of them into one
 * lookup catalog when the class is initialized. Two methods expose them as lists: every type, or
 * every type except the installment (08) and deferred (09) payment invoices.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

public class RelationTypeCatalog {

	public static final NamedDescription creditNote = new NamedDescription("01", "Nota de crédito de los documentos relacionados", false);
	public static final NamedDescription debitNote = new NamedDescription("02", "Nota de débito de los documentos relacionados", false);
	public static final NamedDescription goodsReturn = new NamedDescription("03", "Devolución de mercancía sobre facturas o traslados previos", false);
	public static final NamedDescription cfdiSubstitution = new NamedDescription("04", "Sustitución de los CFDI previos", false);
	public static final NamedDescription previouslyInvoicedTransfer = new NamedDescription("05", "Traslados de mercancias facturados previamente", false);
	public static final NamedDescription transferInvoice = new NamedDescription("06", "Factura generada por los traslados previos", false);
	public static final NamedDescription advancePaymentApplication = new NamedDescription("07", "CFDI por aplicación de anticipo", false);
	public static final NamedDescription installmentPaymentInvoice = new NamedDescription("08", "Factura generada por pagos en parcialidades", false);
	public static final NamedDescription deferredPaymentInvoice = new NamedDescription("09", "Factura generada por pagos diferidos", false);

	/**
	 * Each add indexes the entry by 'name/description', by code and by description, so find
	 * accepts any of the three forms. A later entry with the same code or description would
	 * replace the earlier one in that index.
	 */
	public static final DescriptionCatalog catalog = new DescriptionCatalog();

	static {
		catalog.add(creditNote);
		catalog.add(debitNote);
		catalog.add(goodsReturn);
		catalog.add(cfdiSubstitution);
		catalog.add(previouslyInvoicedTransfer);
		catalog.add(transferInvoice);
		catalog.add(advancePaymentApplication);
		catalog.add(installmentPaymentInvoice);
		catalog.add(deferredPaymentInvoice);
	}

	/**
	 * Obtiene toda la lista de relaciones
	 * 
	 * @return Lista de relaciones
	 */
	public static List<NamedDescription> allRelations() {
		// Returns a new fixed-size list on each call, in catalog order; callers cannot add or
		// remove items.
		return Arrays.asList(creditNote, debitNote, goodsReturn, cfdiSubstitution, previouslyInvoicedTransfer, transferInvoice, advancePaymentApplication,
		        installmentPaymentInvoice, deferredPaymentInvoice);
	}

	/**
	 * Obtiene la lista de relaciones, excepto las de pagos en parcialidades o diferidos
	 * 
	 * @return Lista de relaciones
	 */
	public static List<NamedDescription> returnableRelations() {
		// Same order as allRelations without its last two items, so it holds the seven entries 01
		// through 07.
		return Arrays.asList(creditNote, debitNote, goodsReturn, cfdiSubstitution, previouslyInvoicedTransfer, transferInvoice, advancePaymentApplication);
	}

}
