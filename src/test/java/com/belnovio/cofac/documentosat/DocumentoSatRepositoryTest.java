/*
 * Each test builds a fresh TestDataContexts database under its own name and number, saves a
 * company, and opens an isolated call on that company's id, so every record stored afterwards
 * belongs to it. The teardown ends the call before it closes the contexts. The single test runs
 * the full life of one "CSF" document: a refused empty save, a real save, reads through the
 * generic querier and the catalog DAO, and removal.
 */
package com.belnovio.cofac.documentosat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The company's tax-status certificate (constancia de situación fiscal) as ConstanciaPanel keeps
 * it: the download stores the PDF through the company facade ("### crearDocumentoSat"), the panel
 * lists the "CSF" documents with their file and opens the file's bytes, and deletes the selected
 * ones ("### eliminarDocumentoSat").
 */
class DocumentoSatRepositoryTest {

	/**
	 * Rebuilt in open and closed in close, so no stored row outlives a test.
	 */
	TestDataContexts contexts;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests8_constancia", 904_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("tests8_constancia");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("tests8_empresa");
		// The isolated call takes the id of the saved company, so the company must be stored
		// first. Every later records and querier call in the test runs inside this call.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
	}

	@AfterEach
	void close() throws Exception {
		try {
			// Ending the call sits inside the try so that contexts.close still runs if
			// endIsolatedCall throws.
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * Lists only type "CSF", newest creation first. The test expects exactly the one id it saved,
	 * so any other CSF row in this database would break the equality.
	 */
	List<DocumentoSatDto> constancias(GenericQuerier querier) {
		return querier.findOrdered(DocumentoSatDto.class, Filters.on().eq("tipo", "CSF").get(),
				Orders.on().desc("creacion").get());
	}

	@Test
	void storesListsAndDeletesTheCertificate() {
		RecordService records = contexts.recordService();
		GenericQuerier querier = contexts.spring.getBean(GenericQuerier.class);
		byte[] pdf = "%PDF-1.4 constancia".getBytes(StandardCharsets.UTF_8);
		String nombre = "tests8_CSF_EKU9003173C9_2024-05-01.pdf";
		// An empty byte array is refused before anything is stored, and the refusal carries the
		// message checked on the next line.
		IllegalArgumentException vacio = assertThrows(IllegalArgumentException.class,
				() -> records.saveEjercicioArchivo("CSF", null, null, null, nombre, new byte[0]));
		assertEquals("El documento no tiene información", vacio.getMessage());

		// The returned int is the new document's id. It drives the lookup, the list check and the
		// removal below.
		int id = records.saveEjercicioArchivo("CSF", null, null, null, nombre, pdf);
		DocumentoSatDto documento = querier.findById(DocumentoSatDto.class, id);
		assertEquals("CSF", documento.getTipo());
		assertEquals(nombre, documento.getArchivoNombre());
		// The stored size is the byte count of the saved text: "%PDF-1.4 constancia" is 19 ASCII
		// characters, so 19 bytes.
		assertEquals(pdf.length, documento.getArchivoTamanio());
		// what the panel's open/print/save actions read
		assertArrayEquals(pdf, contexts.spring.getBean(CatalogoDao.class).getArchivoData(documento.getArchivoId()));
		assertEquals(List.of(id), constancias(querier).stream().map(DocumentoSatDto::getId).toList());

		// After this call the document is gone from the CSF list, as the next assertion checks.
		records.closeEjercicioClave(id);
		assertEquals(List.of(), constancias(querier));
	}
}
