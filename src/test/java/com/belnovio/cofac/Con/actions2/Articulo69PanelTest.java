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
	@SuppressWarnings("unchecked")
	void importsAListWithABlankLine(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Listado_Completo_69-B.csv");
		Files.write(file, List.of("Información actualizada al 1 de enero", "Listado completo", "No,RFC,Nombre,Situación",
				"1,AAA010101AAA,Alfa SA,Definitivo,,,,,,,,,,,,,,", "", "2,BBB010101AAA,Beta SA,Presunto,,,,,,,,,,,,,,"),
				Charset.forName("Cp1252"));
		List<Articulo69Dto> saved = new ArrayList<>();
		Articulo69Panel panel = new Articulo69Panel() {
			public DataAccess getCompanyService() {
				return (DataAccess) Proxy.newProxyInstance(DataAccess.class.getClassLoader(), new Class<?>[] { DataAccess.class },
						(proxy, method, args) -> {
							saved.addAll((List<Articulo69Dto>) args[0]);
							return null;
						});
			}
		};
		panel.parseCsv(file.toFile(), null);
		assertEquals(2, saved.size());
		assertEquals("BBB010101AAA", saved.get(1).getRfc());
	}

	@Test
	@SuppressWarnings("unchecked")
	void keepsTheDesvirtuadosOfficeApartFromItsSatPublication(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Listado_Completo_69-B.csv");
		Files.write(file, List.of("Información actualizada al 1 de enero", "Listado completo", "No,RFC,Nombre,Situación",
				"1,CCC010101AAA,Gama SA,Desvirtuado,,,,,500-05-2023-1 de 02/03/2023,15/03/2023,,,,,,,,"),
				Charset.forName("Cp1252"));
		List<Articulo69Dto> saved = new ArrayList<>();
		Articulo69Panel panel = new Articulo69Panel() {
			public DataAccess getCompanyService() {
				return (DataAccess) Proxy.newProxyInstance(DataAccess.class.getClassLoader(), new Class<?>[] { DataAccess.class },
						(proxy, method, args) -> {
							saved.addAll((List<Articulo69Dto>) args[0]);
							return null;
						});
			}
		};
		panel.parseCsv(file.toFile(), null);
		assertEquals("500-05-2023-1 de 02/03/2023", saved.get(0).getNumeroFechaOficioGlobalDesvirtuados());
		assertEquals("15/03/2023", saved.get(0).getPublicacionSatDesvirtuados());
	}
}
