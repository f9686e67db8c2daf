/*
 * Runs every SAT catalog in turn through the same CofacCatalogSync import into the global tables.
 * A second file checks the merge rule, and a bad line must abort the whole file. Each catalog is
 * built from DataAccess by a constructor reference, so a fresh instance does each import and
 * another reads the result back through loadIndex, parseRow and keyOf. text compares rows by
 * description or name because the catalog DTOs expose one or the other.
 */
package com.belnovio.cofac.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CofacCatalogSync;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each SAT catalog imported from a pipe-separated file as its screen imports it (Ctrl+click on
 * Descargar): all of it into an empty table, then a file that changes one row and adds another,
 * and nothing when a line does not parse.
 */
class SatCatalogImportTest {

	TestDataContexts contexts;
	DataAccess service;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("t26_satcatalogo", 980_000);
		service = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		contexts.close();
	}

	/**
	 * Static so it takes a catalog of any row type; progress messages are discarded.
	 */
	static void importa(SatCatalog<?> catalog, String... lines) {
		CofacCatalogSync.importCatalogRecords(List.of(lines), catalog, message -> {
		});
	}

	/** The description of a stored row, or its name where it has no description. */
	static String text(Object dto) throws Exception {
		// Only a missing getDescripcion falls back to getNombre; any other reflection failure, or
		// a DTO with neither getter, propagates and fails the test.
		try {
			return (String) dto.getClass().getMethod("getDescripcion").invoke(dto);
		} catch (NoSuchMethodException e) {
			return (String) dto.getClass().getMethod("getNombre").invoke(dto);
		}
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void importsEachCatalogThenItsChanges() throws Exception {
		// the catalog, its first file, then a file that changes the first row and adds one; SAT
		// leaves the end date empty for entries still in force
		Object[][] files = {
				{ (Function<DataAccess, SatCatalog>) ProductoServicioCatalog::new,
						"01010101|Producto uno|2022-01-01||", "01010102|Producto dos|2022-01-01|2023-12-31|Animal",
						"01010101|Producto uno (mod)|2022-01-01||", "01010103|Producto tres|2022-01-01||" },
				{ (Function<DataAccess, SatCatalog>) UnidadMedidaCatalog::new,
						"H87|Pieza|Una pieza|2022-01-01|", "E48|Servicio|Unidad de servicio|2022-01-01|2023-12-31",
						"H87|Pieza|Una pieza (mod)|2022-01-01|", "KGM|Kilo|Kilogramo|2022-01-01|" },
				{ (Function<DataAccess, SatCatalog>) ColoniaCatalog::new,
						"0001|01000|San Ángel", "0002|01000|San Ángel Inn", "0001|01000|San Ángel (mod)", "0003|01010|Tizapán" },
				{ (Function<DataAccess, SatCatalog>) LocalidadCatalog::new,
						"01|AGU|Aguascalientes", "02|AGU|Jesús María", "01|AGU|Aguascalientes (mod)", "03|AGU|Calvillo" },
				{ (Function<DataAccess, SatCatalog>) MunicipioCatalog::new,
						"001|AGU|Aguascalientes", "002|AGU|Asientos", "001|AGU|Aguascalientes (mod)", "003|AGU|Calvillo" },
				{ (Function<DataAccess, SatCatalog>) ProductoServicioCartaPorteCatalog::new,
						"10101500|Animales vivos|0|0|01/12/2021|", "10101501|Gatos vivos|Gato|0,1|01/12/2021|31/12/2022",
						"10101500|Animales vivos (mod)|0|0|01/12/2021|", "10101502|Perros vivos|Perro|0|01/12/2021|" },
				{ (Function<DataAccess, SatCatalog>) UnidadPesoCatalog::new,
						"Gr|Gramo|Unidad de peso|g|Carta Porte|01/12/2021|", "KGM|Kilogramo|Unidad de masa|kg|Carta Porte|01/12/2021|31/12/2023",
						"Gr|Gramo|Unidad de peso (mod)|g|Carta Porte|01/12/2021|", "TNE|Tonelada|Unidad de masa|t|Carta Porte|01/12/2021|" },
				{ (Function<DataAccess, SatCatalog>) MaterialPeligrosoCatalog::new,
						"M0001|Acetileno|2.1||Gas|01/12/2021|", "M0002|Acetona|3|||01/12/2021|31/12/2022",
						"M0001|Acetileno (mod)|2.1||Gas|01/12/2021|", "M0003|Ácido|8|||01/12/2021|" },
				{ (Function<DataAccess, SatCatalog>) ConfigAutotransporteCatalog::new,
						"VL|Vehículo ligero|02|4|0, 1|01/12/2021|", "C2|Camión unitario|02|6|0, 1|01/12/2021|31/12/2022",
						"VL|Vehículo ligero (mod)|02|4|0, 1|01/12/2021|", "C3|Camión de 3 ejes|03|10|0, 1|01/12/2021|" },
				{ (Function<DataAccess, SatCatalog>) FraccionArancelariaCatalog::new,
						"01011101|Caballos|Cbza|01/01/2020|", "01011999|Los demás|Cbza|01/01/2020|31/12/2022",
						"01011101|Caballos (mod)|Cbza|01/01/2020|", "01012101|Asnos|Cbza|01/01/2020|" },
				{ (Function<DataAccess, SatCatalog>) SubtipoRemolqueCatalog::new,
						"CTR001|Curtain Sider|01/12/2021|", "CTR002|Caja Seca|01/12/2021|31/12/2023",
						"CTR001|Curtain Sider (mod)|01/12/2021|", "CTR003|Plataforma|01/12/2021" } };
		// Each row holds the constructor, then two lines for the empty table, then the changed
		// first line and a new line.
		for (Object[] file : files) {
			Function<DataAccess, SatCatalog> catalog = (Function<DataAccess, SatCatalog>) file[0];
			importa(catalog.apply(service), (String) file[1], (String) file[2]);
			// A new catalog instance does the second import, as a newly opened screen would.
			importa(catalog.apply(service), (String) file[3], (String) file[4]);

			SatCatalog stored = catalog.apply(service);
			Map index = stored.loadIndex();
			// Three keys: the changed row is updated rather than added, the untouched second row
			// stays, and the third is added. The last subtipo line has no trailing pipe, so a
			// missing end-date field is accepted too.
			assertEquals(3, index.size(), stored.getTitle());
			// splitPreserveAllTokens keeps the empty trailing fields SAT leaves for entries still
			// in force, so the line parses as an imported line would; the stored row under its key
			// must carry the changed text.
			Object changed = stored.parseRow(StringUtils.splitPreserveAllTokens((String) file[3], '|'));
			assertEquals(text(changed), text(index.get(stored.keyOf(changed))), stored.getTitle());
		}
	}

	@Test
	void importsNothingFromAFileWithALineThatDoesNotParse() {
		// The second line has the word mala where a date goes.
		RuntimeException error = assertThrows(RuntimeException.class, () -> importa(new SubtipoRemolqueCatalog(service),
				"CTR004|Tolva|01/12/2021|", "CTR005|Tanque|mala|"));
		// The error names the failing line by its 1-based position in the file.
		assertEquals("Error al obtener el registro 2: Puntero Nulo", error.getMessage());
		// Nothing is stored, not even the valid first line, so the import is all or nothing.
		assertEquals(0, service.countSubtiposRemolque(null));
	}
}
