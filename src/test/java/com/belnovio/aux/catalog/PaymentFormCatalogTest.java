/*
 * Exercises payment form lookup by bare code, by code/description key and by description alone,
 * then the ordering and beneficiary account checks that each form applies.
 */
package com.belnovio.aux.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The SAT payment forms as a payment is captured: a stored value ("03", its description or
 * "03/Transferencia electrónica de fondos") resolves to its entry, and the ordering and
 * beneficiary accounts must fit the form.
 */
class PaymentFormCatalogTest {

	@Test
	void resolvesTheFormAndChecksItsAccounts() {
		String transfer = DescriptionCatalog.toKey(PaymentFormCatalog.electronicFundsTransfer);
		assertEquals("03/Transferencia electrónica de fondos", transfer);
		assertEquals(PaymentFormCatalog.electronicFundsTransfer, PaymentFormCatalog.catalog.find("03"));
		assertEquals(PaymentFormCatalog.electronicFundsTransfer, PaymentFormCatalog.catalog.find(transfer));
		// The description is looked up across both catalogs passed in, and the match comes back in
		// the code/description key form.
		assertEquals("99/Por definir", DescriptionCatalog.findKey("Por definir", TaxRegimeCatalog.catalog, PaymentFormCatalog.catalog));
		// findByName gives null for the combined key, so only find accepts the code/description
		// form.
		assertNull(PaymentFormCatalog.catalog.findByName(transfer));

		assertTrue(PaymentFormCatalog.validateOrderingAccount(transfer, "012180001234567891"));
		// The same 16-digit account passes as the ordering account for form 03 but fails as its
		// beneficiary account, so each side has its own rule.
		assertTrue(PaymentFormCatalog.validateOrderingAccount("03", "1234567890123456"));
		assertFalse(PaymentFormCatalog.validateBeneficiaryAccount("03", "1234567890123456"));
		assertFalse(PaymentFormCatalog.validateOrderingAccount("04", "123456789012345"));
		assertTrue(PaymentFormCatalog.validateBeneficiaryAccount("05", "WALLET_0001"));
		// For form 01 a blank account passes, while a ten-digit account throws instead of
		// returning false.
		assertTrue(PaymentFormCatalog.validateOrderingAccount("01", " "));
		assertThrows(RuntimeException.class, () -> PaymentFormCatalog.validateOrderingAccount("01", "1234567890"));
		assertFalse(PaymentFormCatalog.isBankedForm("99"));
	}
}
