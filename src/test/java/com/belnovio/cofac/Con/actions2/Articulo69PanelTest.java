/*
 * Imports a 69-B taxpayer list from a CSV file, capturing what the panel saves instead of writing
 * to a database. The helper writes three heading lines ahead of the taxpayer lines, then overrides
 * the company service with a proxy that collects the saved list. It then runs parseCsv on the
 * file.
 */
package com.belnovio.cofac.Con.actions2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.report.DataAccess;

import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing a local copy of the 69-B list: three heading lines, then one taxpayer per line.
 */
class Articulo69PanelTest {

	@Test
	void importsAListWithABlankLine(@TempDir Path dir) throws Exception {
		List<Articulo69Dto> saved = importLines(dir, "1,AAA010101AAA,Alfa SA,Definitivo,,,,,,,,,,,,,,", "",
				"2,BBB010101AAA,Beta SA,Presunto,,,,,,,,,,,,,,");
		// The empty line between the two taxpayers is skipped, and both are saved in file order.
		assertEquals(2, saved.size());
		assertEquals("BBB010101AAA", saved.get(1).getRfc());
	}

	@Test
	void keepsTheDesvirtuadosOfficeApartFromItsSatPublication(@TempDir Path dir) throws Exception {
		List<Articulo69Dto> saved = importLines(dir,
				"1,CCC010101AAA,Gama SA,Desvirtuado,,,,,500-05-2023-1 de 02/03/2023,15/03/2023,,,,,,,,");
		// The ninth field, the office number and date, and the tenth, its SAT publication, land in
		// separate properties.
		assertEquals("500-05-2023-1 de 02/03/2023", saved.get(0).getNumeroFechaOficioGlobalDesvirtuados());
		assertEquals("15/03/2023", saved.get(0).getPublicacionSatDesvirtuados());
	}

	/** Writes the heading lines and the given taxpayer lines, imports them and returns what was saved. */
	@SuppressWarnings("unchecked")
	private static List<Articulo69Dto> importLines(Path dir, String... lines) throws Exception {
		Path file = dir.resolve("Listado_Completo_69-B.csv");
		List<String> all = new ArrayList<>(List.of("Información actualizada al 1 de enero", "Listado completo", "No,RFC,Nombre,Situación"));
		all.addAll(List.of(lines));
		// Written in Cp1252 so the accented heading is encoded the way the parser reads it.
		Files.write(file, all, Charset.forName("Cp1252"));
		List<Articulo69Dto> saved = new ArrayList<>();
		Articulo69Panel panel = new Articulo69Panel() {
			public DataAccess getCompanyService() {
				// Any call on the proxy takes its first argument as the saved list and returns
				// null.
				return (DataAccess) Proxy.newProxyInstance(DataAccess.class.getClassLoader(), new Class<?>[] { DataAccess.class },
						(proxy, method, args) -> {
							saved.addAll((List<Articulo69Dto>) args[0]);
							return null;
						});
			}
		};
		panel.parseCsv(file.toFile(), null);
		return saved;
	}
}
