/*
 * Checks that buildFileToken writes the given bytes to a temporary file and returns its path. A
 * second call with the same name must reuse that path and overwrite the content, so a mail sent
 * afterwards reads the latest bytes.
 */
package com.belnovio.cofac.config.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The attachments the report and payroll screens hand to the global facade
 * ("### adjuntarArchivoParaCorreo") before mailing them: each is written to a temporary file whose
 * path the mail call then reads.
 */
class CuentaCorreoServiceTest {

	TestDataContexts contexts;
	DataAccess global;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("t45g5_correo", 945_600);
		global = contexts.globalService();
	}

	@AfterEach
	void stop() throws Exception {
		contexts.close();
	}

	@Test
	void mailsTheLatestContentOfAnAttachmentWithTheSameName() throws Exception {
		// The process id in the name keeps test runs in different processes from writing the same
		// file.
		String name = "VacacionesPrimaVacacional-" + ProcessHandle.current().pid() + ".xlsx";
		String first = global.buildFileToken(name, "enero".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals("enero".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(first).toPath()));

		String second = global.buildFileToken(name, "febrero".getBytes(StandardCharsets.UTF_8));
		// The token depends only on the name, so the second attachment replaces the first rather
		// than getting a new file.
		assertEquals(first, second);
		assertEquals("febrero", new String(Files.readAllBytes(new File(second).toPath()), StandardCharsets.UTF_8));
		// The file outlives the call, so the test removes it itself.
		new File(second).delete();
	}
}
