/*
 * Stamps an invoice in the issuing company, switches the isolated call to a newly created company
 * with the invoice receiver's RFC and name, and imports the stamped XML there through
 * DataSourceFactory.importInvoices. importar wraps one file in a FileBundle and passes a supplier
 * returning it, a no-op message handler, null and false as they stand. The ReportData it returns
 * carries processed and error counts and the received expenses. A copy with an altered seal is
 * imported first and must count one error. The genuine XML must then be processed once as a
 * Vigente received CFDI with the same UUID and total.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.facade2.DataSourceFactory;
import com.belnovio.cofac.report.data.FileBundle;
import com.belnovio.cofac.report.data.ReportData;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Comprobantes > Comprobantes Recibidos > Importar: the receiver of a stamped invoice imports its
 * XML ("importInvoices", as ImportInvoicesTask runs it) and gets it as a received CFDI; an XML whose
 * seal is not the one its stamp carries is refused.
 */
class ImportacionRecibidosTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("t22_recibidos", 942_000);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	ReportData importar(File xml) {
		FileBundle bundle = new FileBundle();
		bundle.setName(xml.getName());
		bundle.setFiles(List.of(xml));
		return company.contexts.spring.getBean(DataSourceFactory.class).importInvoices(notifier -> List.of(bundle), message -> {
		}, null, false);
	}

	@Test
	void importsAStampedInvoiceAndRefusesOneWithAnotherSeal(@TempDir Path dir) throws Exception {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("2", "500", "Colegiatura"));
		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(company.records.saveIngreso(company.factura(partidas, new Date()), partidas, null));
		// The XML is decoded as UTF-8 from the archive stored at stamping.
		String xml = new String(company.contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId()), StandardCharsets.UTF_8);

		// the client, as a company of its own, receives it
		company.contexts.appContext().endIsolatedCall();
		EmpresaDto receptor = new EmpresaDto();
		receptor.setAlias("URE");
		receptor.setRfc("URE180429TM6");
		receptor.setNombre("Universidad Robotica Española");
		// saveEmpresaWithFlag returns the saved company, whose id opens the new call.
		company.contexts.appContext().startIsolatedCall(company.contexts.globalService().saveEmpresaWithFlag(receptor, true).getId());

		// " Sello=\"" is 8 characters long, so sello indexes the first character of the seal
		// value; the leading space and the quote keep SelloCFD and SelloSAT from matching.
		int sello = xml.indexOf(" Sello=\"") + 8;
		// The first four characters of the seal become AAAA, and the XML keeps its length.
		File alterado = Files.writeString(dir.resolve("alterado.xml"), xml.substring(0, sello) + "AAAA" + xml.substring(sello + 4)).toFile();
		// The altered copy goes first, so no received CFDI with that UUID exists yet when it is
		// refused.
		assertEquals(1, importar(alterado).getErrorCount());

		ReportData importado = importar(Files.writeString(dir.resolve("factura.xml"), xml).toFile());
		assertEquals(1, importado.getProcessedCount());
		EgresoDto recibido = importado.getExpenses().get(0);
		assertEquals(timbrado.getUuid(), recibido.getUuid());
		// 1000 + 160 IVA − 100 ISR = 1060.
		assertEquals(0, new BigDecimal("1060").compareTo(recibido.getTotal()));
		assertEquals("Vigente", recibido.getStatus());
	}
}
