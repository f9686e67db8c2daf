/*
 * Stores three one-byte CSF documents in a fresh company database, then asks
 * GenericQuerier.findPageContent for page 1 with page size 2, ordered by ascending id. The
 * assertions show that page numbers count from zero: page 1 of size 2 skips the first two rows and
 * holds only "c.pdf", with 2 pages and 3 rows in all.
 */
package com.belnovio.cofac.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.querier.PageContent;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A paged list (PojoPagedPanel, as Comprobantes > Comprobantes Emitidos uses it) asks the generic
 * querier for the page it shows by its page number and page size, and gets that page's rows with
 * the page count and the row count.
 */
class CatalogServiceImplTest {

	@Test
	void readsThePageNumberOfThePageSize() throws Exception {
		// try-with-resources closes the contexts even when the body or ending the call throws.
		try (TestDataContexts contexts = new TestDataContexts("t21b_paginas", 931_000)) {
			EmpresaDto empresa = new EmpresaDto();
			empresa.setAlias("t21b_paginas");
			empresa.setRfc("EKU9003173C9");
			empresa.setNombre("t21b_empresa");
			contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
			// The inner finally ends the isolated call before the outer block closes the contexts.
			try {
				for (String nombre : List.of("a.pdf", "b.pdf", "c.pdf")) {
					contexts.recordService().saveEjercicioArchivo("CSF", null, null, null, nombre, new byte[] { 1 });
				}
				PageContent<DocumentoSatDto> page = contexts.spring.getBean(GenericQuerier.class).findPageContent(DocumentoSatDto.class,
						Filters.on().eq("tipo", "CSF").get(), Orders.on().asc("id").get(), 1, 2);
				assertEquals(List.of("c.pdf"), page.getContent().stream().map(DocumentoSatDto::getArchivoNombre).toList());
				assertEquals(2, page.getTotalPages());
				assertEquals(3, page.getTotalElements());
			} finally {
				contexts.appContext().endIsolatedCall();
			}
		}
	}
}
