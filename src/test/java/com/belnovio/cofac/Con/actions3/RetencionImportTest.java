/*
 * Imports an issued withholdings XML into a test company, step by step as the file import task
 * does. The test reads and converts the XML, then compares its issuer with the company RFC and
 * checks that the UUID is new. It stores the XML bytes and then the withholding, whose row is read
 * back. It also covers a repeated UUID, an issuer that is not the company, and the error table's
 * receiver columns. All company calls run inside an isolated call for the saved company, which is
 * ended in finally.
 */
package com.belnovio.cofac.Con.actions3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.model.PojoTableModel;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading issued withholdings CFDIs (Retenciones 2.0) into the company, as the issued-withholdings
 * screen's file import (FileImportTask) does: read, converted, checked against the company's RFC
 * (__004__), the XML kept as a file and the withholding stored with its receiver
 * ("### crearRetencionPagoEmitidoDesdeFactura").
 */
class RetencionImportTest {

	/**
	 * A withholdings document with one issuer, a national receiver, one period and a stamp whose
	 * UUID is lower-case. It withholds two taxes, 1000.00 + 1066.67 = 2066.67.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<retenciones:Retenciones xmlns:retenciones=\"http://www.sat.gob.mx/esquemas/retencionpago/2\""
			+ " xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"2.0\" FolioInt=\"R-7\" Sello=\"abc=\""
			+ " NoCertificado=\"30001000000500003416\" Certificado=\"MIIC\" FechaExp=\"2024-05-31T10:00:00\""
			+ " LugarExpRetenc=\"64000\" CveRetenc=\"01\">"
			+ "<retenciones:Emisor RfcE=\"EKU9003173C9\" NomDenRazSocE=\"ESCUELA KEMPER URGATE\" RegimenFiscalE=\"601\"/>"
			+ "<retenciones:Receptor NacionalidadR=\"Nacional\"><retenciones:Nacional RfcR=\"XOJI740919U48\""
			+ " NomDenRazSocR=\"tests7_ret INGRID XODAR JIMENEZ\" DomicilioFiscalR=\"76028\"/></retenciones:Receptor>"
			+ "<retenciones:Periodo MesIni=\"05\" MesFin=\"05\" Ejercicio=\"2024\"/>"
			+ "<retenciones:Totales MontoTotOperacion=\"10000.00\" MontoTotGrav=\"10000.00\" MontoTotExent=\"0.00\" MontoTotRet=\"2066.67\">"
			+ "<retenciones:ImpRetenidos BaseRet=\"10000.00\" ImpuestoRet=\"001\" MontoRet=\"1000.00\" TipoPagoRet=\"01\"/>"
			+ "<retenciones:ImpRetenidos BaseRet=\"10000.00\" ImpuestoRet=\"002\" MontoRet=\"1066.67\" TipoPagoRet=\"01\"/>"
			+ "</retenciones:Totales><retenciones:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\""
			+ " UUID=\"aaaaaaaa-0000-4000-8000-000000901000\" FechaTimbrado=\"2024-05-31T10:05:00\" RfcProvCertif=\"SAT970701NN3\""
			+ " SelloCFD=\"abc=\" NoCertificadoSAT=\"30001000000500003416\" SelloSAT=\"def=\"/>"
			+ "</retenciones:Complemento></retenciones:Retenciones>";

	@Test
	void loadsAnIssuedWithholdingOnceAndOnlyTheCompanysOwn(@TempDir Path dir) throws Exception {
		// Closed by try-with-resources. The isolated call inside is ended in finally even when an
		// assertion fails.
		try (TestDataContexts contexts = new TestDataContexts("tests7_ret", 901_000)) {
			EmpresaDto empresa = new EmpresaDto();
			empresa.setAlias("tests7_ret");
			empresa.setRfc("EKU9003173C9");
			empresa.setNombre("tests7_ret Escuela Kemper Urgate");
			int empresaId = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
			contexts.appContext().startIsolatedCall(empresaId);
			try {
				CatalogoDao consultas = contexts.spring.getBean(CatalogoDao.class);
				RecordService records = contexts.recordService();
				ObjectMapper mapper = contexts.spring.getBean(ObjectMapper.class);
				File file = Files.writeString(dir.resolve("ret.xml"), XML).toFile();

				// as FileImportTask.run does for each file
				String rfc = consultas.nombrePorClave("__004__");
				FacturacionRetencionPagoEmitidoDto pojo = SatInvoiceSupport.toEmittedRetentionDto(CfdiXml.readRetenciones(file), mapper);
				// The issuer must equal the company RFC that key __004__ returns; this check
				// decides whether a file belongs to the company.
				assertEquals(rfc, pojo.getEmisor().getRfc());
				// False means the UUID has not been loaded yet.
				assertFalse(consultas.validarClaveEgreso(pojo.getUuid()));
				// The XML bytes are stored first, under a name built from the UUID. Their id goes
				// into the pojo, so the withholding row points to that file.
				pojo.setXmlId(records.saveArchivoConfiguracion(ReportCache.xmlFileName(pojo.getUuid()), FileUtils.readFileToByteArray(file)));
				// Stores the withholding with its receiver and returns the new row id used in the
				// query below.
				int id = records.timbrarRetencionEmitida(pojo);

				List<RetencionPagoEmitidoDto> rows = consultas.findRetencionesEmitidas(List.of(FilterFactory.eq("e.id", id)), null, -1, -1);
				assertEquals(1, rows.size());
				RetencionPagoEmitidoDto row = rows.get(0);
				// Stored upper-case, although the stamp has it lower-case.
				assertEquals("AAAAAAAA-0000-4000-8000-000000901000", row.getUuid());
				assertEquals("Vigente", row.getStatus());
				assertEquals("XOJI740919U48", row.getReceptorRfc());
				assertEquals("tests7_ret INGRID XODAR JIMENEZ", row.getReceptorNombre());
				// compareTo ignores scale, so 10000 equals 10000.00.
				assertEquals(0, new BigDecimal("10000").compareTo(row.getTotalOperacion()));
				assertEquals(0, new BigDecimal("2066.67").compareTo(row.getTotalRetenido()));
				// The type begins with the withholding key; the last test shows the full
				// key/description text.
				assertTrue(row.getTipo().startsWith("01"), row.getTipo());
				assertTrue(row.getImpuestos().contains("1066.67"), row.getImpuestos());
				assertEquals(pojo.getXmlId(), row.getXmlId());
				assertEquals("2024-05-31", row.getTermino().toString());
				// the unknown receiver became a persona of the company
				assertEquals(row.getReceptorId(), contexts.empresa().personaDao()
						.findOne(List.of(FilterFactory.eq("e.rfc", "XOJI740919U48"))).getId());

				// the same UUID again: the task skips it, and the facade refuses it
				assertTrue(consultas.validarClaveEgreso(pojo.getUuid()));
				// This time the XML is read from the string. The facade rejects the repeated UUID
				// with SatGeneralError, and the count stays at one.
				FacturacionRetencionPagoEmitidoDto again = SatInvoiceSupport.toEmittedRetentionDto(CfdiXml.readRetenciones(XML), mapper);
				assertThrows(SatGeneralError.class, () -> records.timbrarRetencionEmitida(again));
				assertEquals(1, consultas.countRetencionesEmitidas(List.of()));

				// another issuer's withholding does not match the company's RFC
				FacturacionRetencionPagoEmitidoDto ajena = SatInvoiceSupport.toEmittedRetentionDto(
						CfdiXml.readRetenciones(XML.replace("RfcE=\"EKU9003173C9\"", "RfcE=\"URE180429TM6\"")), mapper);
				assertNotEquals(rfc, ajena.getEmisor().getRfc());
				// and is listed in the task's error table by the receiver its row holds
				RetencionPagoEmitidoDto rechazada = new RetencionPagoEmitidoDto();
				rechazada.setReceptorNombre(ajena.getReceptor().getNombre());
				rechazada.setReceptorRfc(ajena.getReceptor().getRfc());
				// The task's error table shows the receiver name in column 2 and the receiver RFC
				// in column 3.
				PojoTableModel<?> errores = FileImportTask.errorTable().getPojoModel();
				errores.setDataSource(new LocalListPojoDataSource(List.of(rechazada)));
				assertEquals("tests7_ret INGRID XODAR JIMENEZ", errores.getValueAt(0, 2));
				assertEquals("XOJI740919U48", errores.getValueAt(0, 3));
			} finally {
				contexts.appContext().endIsolatedCall();
			}
		}
	}

	@Test
	void readsTheFinancialSectorWithholdingKey() {
		FacturacionRetencionPagoEmitidoDto pojo = SatInvoiceSupport.toEmittedRetentionDto(
				CfdiXml.readRetenciones(XML.replace("CveRetenc=\"01\"", "CveRetenc=\"27\"")), new ObjectMapper());
		// The type reads as key, slash, then the catalog description.
		assertEquals("27/Sector Financiero", pojo.getTipo());
	}
}
