/*
 * Saves folio ranges for serie A of the Factura category through company.records.saveFoliosCfdi
 * and checks which ranges clash with the company's existing 100..199. rango builds a DTO with only
 * the category, serie and bounds set.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Folio ranges as the folio range dialog saves them ("### crearFoliosCfdi"): the company of
 * TestInvoicing already has serie A 100..199 for Factura.
 */
class FoliosCfdiDaoTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests_m43_folios", 996_400);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	static FoliosCfdiDto rango(int inicial, int fin) {
		FoliosCfdiDto folios = new FoliosCfdiDto();
		folios.setCategoria("Factura");
		folios.setSerie("A");
		folios.setFolioInicial(inicial);
		folios.setFolioFinal(fin);
		return folios;
	}

	@Test
	void refusesARangeThatEnclosesAnExistingOne() {
		// 50..250 contains the whole of 100..199, and the refusal is an IllegalArgumentException
		// whose exact message is checked.
		IllegalArgumentException envolvente = assertThrows(IllegalArgumentException.class,
				() -> company.records.saveFoliosCfdi(rango(50, 250)));
		assertEquals("El folio final del nuevo rango cae dentro de otro rango existente para la serie 'A'", envolvente.getMessage());
		// the range right after it is still taken
		assertTrue(company.records.saveFoliosCfdi(rango(200, 299)) > 0);
	}
}
