/*
 * Creates a company through the global DataAccess and checks both places it touches: the global
 * company list, and the PostgreSQL schema that Query.buildEmpresaSchema names after its id, with
 * its tables and seeded configuration. Company DAOs reach that schema only between
 * startIsolatedCall and endIsolatedCall, so the configuration reads and writes sit inside that
 * bracket. Deleting the company must remove the list entry and drop the schema, and failed saves
 * must leave neither.
 */
package com.belnovio.cofac.config.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.querier.Query;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Creating a company as the companies screen does (DataAccess "### crearEmpresa"): its row in the
 * global tables, its own schema cofac_N with the company tables and seeded configuration, where
 * the company DAOs then write; deleting it drops both.
 */
class EmpresaDaoTest {

	TestDataContexts contexts;
	DataAccess service;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("tests_empresa", 870_000);
		service = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		contexts.close();
	}

	static EmpresaDto empresa(String alias) {
		EmpresaDto dto = new EmpresaDto();
		dto.setAlias(alias);
		dto.setRfc("EKU9003173C9");
		dto.setNombre("Escuela Kemper Urgate");
		return dto;
	}

	/**
	 * Looks the schema up in PostgreSQL's pg_namespace catalog; exactly one row means it exists.
	 */
	boolean schemaExists(String schema) {
		return contexts.db.jdbc().queryForObject("select count(*) from pg_namespace where nspname = ?", Integer.class, schema) == 1;
	}

	@Test
	void createsACompanyInItsOwnSchemaAndDeletesIt() {
		int id = service.saveEmpresaWithFlag(empresa("KEMPER"), true).getId();
		String schema = Query.buildEmpresaSchema(id);
		// The first company id equals the number given to TestDataContexts, 870000, so its schema
		// is cofac_870000.
		assertEquals("cofac_870000", schema);
		List<String> tables = contexts.db.jdbc().queryForList(
				"select table_name from information_schema.tables where table_schema = ?", String.class, schema);
		assertTrue(tables.containsAll(List.of("configuracion", "persona", "ingreso", "partidaingreso", "cuentaporcobrar",
				"cobrorealizado", "bancomovimiento", "nomina", "poliza")), tables.toString());
		assertEquals("KEMPER", service.listEmpresas().get(0).getAlias());

		// Binds the company services to this id. The finally block ends the call even when an
		// assertion fails, so later calls are not left on this company.
		contexts.appContext().startIsolatedCall(id);
		try {
			// Seeded at creation: __004__ holds the company RFC and __061__ a template that
			// carries the alias.
			assertEquals("EKU9003173C9", contexts.empresa().configuracionDao().getString("__004__"));
			assertEquals("KEMPER - Envio de CFDI $$SERIE $$FOLIO", contexts.empresa().configuracionDao().getString("__061__"));
			contexts.recordService().setConfiguracionTexto("__016__", "64000");
			assertEquals("64000", contexts.empresa().configuracionDao().getString("__016__"));
			// Read again with plain SQL from the schema's configuracion table, which shows the
			// write landed in this company's schema.
			assertEquals("64000", contexts.db.jdbc().queryForObject(
					"select valor from " + schema + ".configuracion where nombre = '__016__'", String.class));
		} finally {
			contexts.appContext().endIsolatedCall();
		}

		service.deleteEmpresa(id);
		assertFalse(schemaExists(schema));
		assertTrue(service.listEmpresas().isEmpty());
	}

	@Test
	void refusesADuplicatedAliasAndMissingData() {
		service.saveEmpresaWithFlag(empresa("KEMPER"), false);
		IllegalArgumentException twice = assertThrows(IllegalArgumentException.class,
				() -> service.saveEmpresaWithFlag(empresa("KEMPER"), true));
		assertEquals("El alias ya existe", twice.getMessage());
		EmpresaDto sinRfc = empresa("OTRA");
		sinRfc.setRfc(" ");
		assertThrows(IllegalArgumentException.class, () -> service.saveEmpresaWithFlag(sinRfc, true));
		assertEquals(1, service.listEmpresas().size());
		// Neither the duplicate nor the blank-RFC save created a row, or a schema for the next id,
		// 870001.
		assertFalse(schemaExists("cofac_870001"));
	}
}
