/*
 * Builds an invoicing company through TestInvoicing and, before each test, stores the Cfdi.xsl
 * template from the test classpath as a global text setting. The test saves one invoice and
 * fetches its PDF bytes through CatalogoDao before and after generating its CFDI XML. Each of the
 * two fetch calls works in only one of those states and throws IllegalArgumentException in the
 * other.
 */
package com.belnovio.cofac.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util.CodeConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The PDF of an invoice, as the issued-invoices screen opens it: before stamping the preview
 * ("### obtenerIngresoPdfPreview"), after it the issued CFDI ("### obtenerIngresoPdf"), both
 * rendered by FopReportService with the default template Def_CFDI that the PDF templates screen
 * saved in the settings.
 */
class IssuedInvoicePdfTest {

	TestInvoicing company;

	@BeforeEach
	void start() throws IOException {
		company = new TestInvoicing("tests_pdf", 872_000);
		// The template must be on the test classpath. Without it getResourceAsStream returns null
		// and setup fails.
		try (InputStream template = getClass().getClassLoader().getResourceAsStream("xsl/Cfdi.xsl")) {
			company.contexts.globalService().setText(CodeConstants.join("__136__", "Def_CFDI"),
					new String(template.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	static void assertPdf(byte[] pdf) {
		// Only the first five bytes, the PDF header, are checked. The page content is not.
		assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.US_ASCII));
	}

	@Test
	void rendersThePreviewAndTheIssuedInvoice() {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("2", "500", "Colegiatura"));
		// An invoice with one line of quantity 2 at 500, dated now. The id it returns keys both
		// fetch calls.
		int id = company.records.saveIngreso(company.factura(partidas, new Date()), partidas, null);
		CatalogoDao consultas = company.contexts.spring.getBean(CatalogoDao.class);

		// Before the XML exists, the preview comes from findBytesPorIndice and findBytesAlternos
		// refuses.
		assertPdf(consultas.findBytesPorIndice(id));
		assertThrows(IllegalArgumentException.class, () -> consultas.findBytesAlternos(id));

		// Once the CFDI XML is generated, the roles swap: the issued PDF comes from
		// findBytesAlternos and the preview call refuses.
		company.records.generarXmlCfdi(id);
		assertPdf(consultas.findBytesAlternos(id));
		assertThrows(IllegalArgumentException.class, () -> consultas.findBytesPorIndice(id));
	}
}
