/*
 * Saves the same IVA 16 tax under two categories, edits it by its unique name with a DTO whose
 * categoria is Factura, and checks that only Factura's row changed. iva builds a 16 percent
 * transfer tax for both kinds of person and varies only the category and the description.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The taxes of each kind of document, as the taxes dialog of the company settings saves them
 * ("### crearImpuesto", "### editarImpuesto"): every categoria keeps its own list.
 */
class ImpuestoDaoTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests_m43_impuesto", 996_500);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	static ImpuestoDto iva(String categoria, String descripcion) {
		ImpuestoDto dto = new ImpuestoDto();
		dto.setCategoria(categoria);
		dto.setNombreUnico("IVA 16");
		dto.setSiglas("IVA");
		dto.setDescripcion(descripcion);
		dto.setPosicion(1);
		dto.setPorcentaje(new BigDecimal("16"));
		dto.setTipo("Traslado");
		dto.setAplicaFisica(true);
		dto.setAplicaMoral(true);
		return dto;
	}

	@Test
	void editsTheTaxOfOneCategoriaOnly() {
		company.records.saveImpuesto(iva("Factura", "IVA trasladado"));
		company.records.saveImpuesto(iva("Nota de Crédito", "IVA trasladado"));

		// Both saved rows share the name IVA 16; the categoria inside the DTO decides that only
		// the Factura row is edited.
		company.records.setImpuestoConfig("IVA 16", iva("Factura", "IVA de facturas"));

		assertEquals("IVA de facturas", company.contexts.empresa().impuestoDao().findByCategoria("Factura").get(0).getDescripcion());
		// Nota de Crédito keeps the description it was saved with.
		assertEquals("IVA trasladado", company.contexts.empresa().impuestoDao().findByCategoria("Nota de Crédito").get(0).getDescripcion());
	}
}
