/*
 * Seeds a company with a client and a setting inside its isolated call, backs it up through the
 * PdfGenerator bean into a temporary zip, and checks the archive's uid.txt, empresas.txt and
 * schema dump entry. The schema name read back from empresas.txt then drives CommandRunner's
 * restore into a second company, whose data must match the first, and a restore naming a schema
 * the archive lacks must be refused. start must add config.properties before restore reads the
 * server, port and password from it, and stop deletes the temporary folder's files before the
 * folder.
 */
package com.belnovio.cofac.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.facade2.jobs.index.CommandRunner;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.querier.Query;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * Backing up a company and restoring it as a new one, as the companies screen does: the backup
 * (the PdfGenerator bean, BackupService) dumps the company's schema with pg_dump as postgres with
 * database.admin.pass into a zip with empresas.txt and uid.txt; the company dialog takes the source
 * schema from empresas.txt, and CreateCompanyTask creates the company without tables and restores
 * the schema into it with pg_restore (CommandRunner "-m restore"), as cofac with database.pass.
 */
class BackupServiceTest {

	/**
	 * Fresh for each test; dir holds the backup zip and is removed by stop.
	 */
	TestDataContexts contexts;
	File dir;

	@BeforeEach
	void start() throws Exception {
		contexts = new TestDataContexts("tests5_respaldo", 896_000);
		// CofacContext's @PropertySource, which BackupService and CreateCompanyTask read
		contexts.spring.getEnvironment().getPropertySources().addLast(new ResourcePropertySource("classpath:config.properties"));
		dir = Files.createTempDirectory("tests5_respaldo").toFile();
	}

	@AfterEach
	void stop() throws Exception {
		// The files go first, since File.delete removes a directory only when it is empty.
		for (File file : dir.listFiles()) {
			file.delete();
		}
		dir.delete();
		contexts.close();
	}

	static EmpresaDto empresa(String alias) {
		EmpresaDto dto = new EmpresaDto();
		dto.setAlias(alias);
		dto.setRfc("EKU9003173C9");
		dto.setNombre("Escuela Kemper Urgate");
		return dto;
	}

	/** The arguments CreateCompanyTask passes to CommandRunner to load sourceSchema as the company's schema. */
	String[] restore(String sourceSchema, int empresaId, File backupFile) {
		Environment environment = contexts.spring.getEnvironment();
		// Server, port and password come from config.properties; -n names the target schema from
		// the new company's id, while -s names the schema as it sits in the archive.
		return new String[] { "-m", "restore", "-h", environment.getProperty("database.server"), "-p",
				environment.getProperty("database.port"), "-d", "cofac", "-U", "cofac", "-P",
				environment.getProperty("database.pass"), "-s", sourceSchema, "-n", Query.buildEmpresaSchema(empresaId),
				"-f", backupFile.getAbsolutePath() };
	}

	@Test
	void backsUpACompanyAndRestoresItAsANewOne() throws Exception {
		EmpresaDto original = contexts.globalService().saveEmpresaWithFlag(empresa("KEMPER"), true);
		// Opens the original company's call so the client and the setting land in its schema; the
		// finally closes it even if a save fails.
		contexts.appContext().startIsolatedCall(original.getId());
		try {
			PersonaDto cliente = new PersonaDto();
			cliente.setNombre("Universidad Robotica Española");
			cliente.setRfc("URE180429TM6");
			cliente.setCliente(true);
			contexts.recordService().savePersona(cliente, List.of());
			contexts.recordService().setConfiguracionTexto("__016__", "64000");
		} finally {
			contexts.appContext().endIsolatedCall();
		}

		File backup = new File(dir, "respaldo-cofac.zip");
		List<String> mensajes = new ArrayList<>();
		// The token becomes uid.txt, and every progress message is collected so the last one can
		// be checked for completion.
		contexts.spring.getBean(PdfGenerator.class).generate("token", original, backup, mensajes::add);
		assertTrue(mensajes.get(mensajes.size() - 1).startsWith("Respaldo terminado"), mensajes.toString());
		String sourceSchema;
		try (ZipFile zip = new ZipFile(backup)) {
			assertEquals("token", new String(zip.getInputStream(zip.getEntry("uid.txt")).readAllBytes(), StandardCharsets.UTF_8));
			// The company as stored in the archive gives the id, and so the schema name, that the
			// restore must look for.
			EmpresaDto respaldada = CfdiReportUtils.empresaFromString(
					new String(zip.getInputStream(zip.getEntry("empresas.txt")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("KEMPER", respaldada.getAlias());
			sourceSchema = Query.buildEmpresaSchema(respaldada.getId());
			// The dump of that schema must exist under pg_backup/schemas and hold data.
			assertTrue(zip.getEntry("pg_backup/schemas/" + sourceSchema + "/schema.backup").getSize() > 0);
		}

		// Saved with the flag false, unlike the original, so its schema is left for the restore to
		// fill.
		int copia = contexts.globalService().saveEmpresaWithFlag(empresa("KEMPER2"), false).getId();
		CommandRunner.runTool(restore(sourceSchema, copia, backup));
		contexts.appContext().startIsolatedCall(copia);
		try {
			// The setting and the client both came across with the restored schema.
			assertEquals("64000", contexts.empresa().configuracionDao().getString("__016__"));
			assertEquals("URE180429TM6", contexts.empresa().personaDao().findPersona(List.of()).getRfc());
		} finally {
			contexts.appContext().endIsolatedCall();
		}
		// the source company, moved aside while the archive loaded, is back under its own name
		assertEquals(1, contexts.db.jdbc().queryForObject("select count(*) from " + sourceSchema + ".persona", Integer.class));

		IllegalArgumentException otra = assertThrows(IllegalArgumentException.class,
				() -> CommandRunner.runTool(restore("cofac_1", copia + 1, backup)));
		assertEquals("El respaldo no contiene el schema cofac_1", otra.getMessage());
	}
}
