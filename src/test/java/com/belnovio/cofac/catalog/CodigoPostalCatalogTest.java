/*
 * Imports postal-code lines through CofacCatalogSync into the global table and reads rows back.
 * The check shows that a later file updates and adds rows without removing the ones it leaves out.
 */
package com.belnovio.cofac.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.FilterBuilders;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SAT > Catálogo de Códigos Postales, import of a pipe-separated file (Ctrl+click on Descargar):
 * the lines go through the catalog sync into the global postal-code table, where the branch form
 * looks a typed postal code up.
 */
class CodigoPostalCatalogTest {

	TestDataContexts contexts;
	DataAccess service;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("t23_codigopostal", 950_000);
		service = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		contexts.close();
	}

	/**
	 * The lines go in as given, pipe-separated, and whatever messages the sync reports are
	 * dropped.
	 */
	void importar(String... lines) {
		CofacCatalogSync.importCatalogRecords(List.of(lines), new CodigoPostalCatalog(service), msg -> {
		});
	}

	/**
	 * Renders a stored row as estado/municipio/localidad/ followed by the three flags run
	 * together, so 22000|BCN|004|01|1|1|0 gives BCN/004/01/110; null when the code is not stored.
	 */
	String fila(String codigo) {
		var dto = service.findCodigoPostal(FilterBuilders.eq("e.codigo", codigo));
		return dto == null ? null : dto.getClaveEstado() + "/" + dto.getClaveMunicipio() + "/" + dto.getClaveLocalidad() + "/"
				+ dto.getEff() + dto.getDhv() + dto.getDhi();
	}

	@Test
	void importsThePostalCodesABranchLooksUp() {
		importar("44100|JAL|039|03|0|0|0", "06000|CMX|015|01|0|0|0");
		assertEquals("JAL/039/03/000", fila("44100"));
		assertEquals("CMX/015/01/000", fila("06000"));

		// a later file changes a row and adds one; the rows it leaves out stay
		importar("44100|JAL|120|03|0|0|0", "22000|BCN|004|01|1|1|0");
		assertEquals("JAL/120/03/000", fila("44100"));
		assertEquals("BCN/004/01/110", fila("22000"));
		// Three rows: 06000 from the first file survives, 44100 is updated in place rather than
		// duplicated, and 22000 is new; a null filter counts them all.
		assertEquals(3, service.countCodigosPostales(null));
	}
}
