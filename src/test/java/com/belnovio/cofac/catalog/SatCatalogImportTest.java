package com.belnovio.cofac.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CofacCatalogSync;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A SAT catalog imported from a pipe-separated file as its screen imports it (Ctrl+click on
 * Descargar): all of it into an empty table, then only its changes, and nothing when a line does
 * not parse.
 */
class SatCatalogImportTest {

	@Test
	void importsAFileThenItsChanges() throws Exception {
		try (TestDataContexts contexts = new TestDataContexts("t26_satcatalogo", 980_000)) {
			DataAccess service = contexts.globalService();
			Notifier progress = message -> {};
			// SAT leaves the end date empty for entries still in force
			CofacCatalogSync.importCatalogRecords(List.of("CTR001|Curtain Sider|01/12/2021|",
					"CTR002|Caja Seca|01/12/2021|31/12/2023"), new SubtipoRemolqueCatalog(service), progress);
			CofacCatalogSync.importCatalogRecords(List.of("CTR001|Curtain Sider (lona)|01/12/2021|",
					"CTR003|Plataforma|01/12/2021"), new SubtipoRemolqueCatalog(service), progress);

			Map<String, SubtipoRemolqueSatDto> rows = new SubtipoRemolqueCatalog(service).loadIndex();
			assertEquals(3, rows.size());
			assertEquals("Curtain Sider (lona)", rows.get("CTR001").getNombre());
			assertNull(rows.get("CTR001").getTerminoVigencia());
			assertEquals(LocalDate.of(2023, 12, 31), rows.get("CTR002").getTerminoVigencia());

			RuntimeException error = assertThrows(RuntimeException.class, () -> CofacCatalogSync.importCatalogRecords(
					List.of("CTR004|Tolva|01/12/2021|", "CTR005|Tanque|mala|"), new SubtipoRemolqueCatalog(service), progress));
			assertEquals("Error al obtener el registro 2: Puntero Nulo", error.getMessage());
			assertEquals(3, service.countSubtiposRemolque(null));
		}
	}
}
