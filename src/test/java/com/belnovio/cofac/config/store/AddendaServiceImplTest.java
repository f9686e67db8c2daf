/*
 * Checks through the global DataAccess that renaming an addenda cannot take another entry's name,
 * while a rename to a free name or keeping its own name is accepted.
 */
package com.belnovio.cofac.config.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The addenda catalogue of the global configuration, as the addenda dialog creates and renames its
 * entries through the global facade ("### crearAddenda", "### modificrAddenda").
 */
class AddendaServiceImplTest {

	TestDataContexts contexts;
	DataAccess global;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("t45g5_addenda", 945_500);
		global = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		contexts.close();
	}

	@Test
	void keepsAddendaNamesUniqueWhenRenaming() {
		// createAddenda returns the new id, which updateAddenda then takes to pick the row.
		global.createAddenda("SORIANA", "SOR123456AB1");
		int chedraui = global.createAddenda("CHEDRAUI", "CHE123456AB1");

		RuntimeException repetido = assertThrows(RuntimeException.class, () -> global.updateAddenda(chedraui, "SORIANA", "CHE123456AB1"));
		assertEquals("El nombre de la addenda ya existe", repetido.getMessage());
		// renaming to a free name, or keeping its own name, is still allowed
		global.updateAddenda(chedraui, "CHEDRAUI 2", "CHE123456AB1");
		// Its own name with a changed second value passes, so the uniqueness check leaves out the
		// row being updated.
		global.updateAddenda(chedraui, "CHEDRAUI 2", "CHE123456AB2");
	}
}
