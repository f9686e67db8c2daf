package com.belnovio.cofac.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.DataSourceFactory;
import com.belnovio.cofac.report.data.FileBundle;
import com.belnovio.cofac.report.data.ReportData;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Received CFDI imported from their XML files as Comprobantes » Comprobantes Recibidos » Importar
 * does it (the importerService bean): each file becomes an expense of its issuer, and a file
 * addressed to another RFC is counted as failed.
 */
class CfdiImporterTest {

	TestDataContexts contexts;
	String schema;

	@TempDir
	Path carpeta;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("t25_importer", 971_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("RECIBIDOS");
		empresa.setRfc("PEGJ800101AB1");
		empresa.setNombre("Juan Pérez García");
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		schema = "cofac_" + id;
		contexts.appContext().startIsolatedCall(id);
	}

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/** A stamped CFDI 4.0 of 1000 plus IVA; its TFD keeps the CFDI's seal, the SAT's is another. */
	File cfdi(String nombre, String receptor, String uuid) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Serie=\"PA\" Folio=\"101\""
				+ " Fecha=\"2025-03-05T10:00:00\" Sello=\"c2VsbG9DRkQ=\" FormaPago=\"03\" NoCertificado=\"30001000000500003416\""
				+ " Certificado=\"MIIC\" SubTotal=\"1000.00\" Moneda=\"MXN\" Total=\"1160.00\" TipoDeComprobante=\"I\""
				+ " Exportacion=\"01\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\">"
				+ "<cfdi:Emisor Rfc=\"PAO010101AB1\" Nombre=\"PAPELERIA OLMOS\" RegimenFiscal=\"601\"/>"
				+ "<cfdi:Receptor Rfc=\"" + receptor + "\" Nombre=\"JUAN PEREZ GARCIA\" DomicilioFiscalReceptor=\"64000\""
				+ " RegimenFiscalReceptor=\"612\" UsoCFDI=\"G03\"/>"
				+ "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"44121600\" Cantidad=\"1\" ClaveUnidad=\"E48\" Descripcion=\"Papelería\""
				+ " ValorUnitario=\"1000.00\" Importe=\"1000.00\" ObjetoImp=\"02\"><cfdi:Impuestos><cfdi:Traslados>"
				+ "<cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
				+ "</cfdi:Traslados></cfdi:Impuestos></cfdi:Concepto></cfdi:Conceptos>"
				+ "<cfdi:Impuestos TotalImpuestosTrasladados=\"160.00\"><cfdi:Traslados>"
				+ "<cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
				+ "</cfdi:Traslados></cfdi:Impuestos><cfdi:Complemento>"
				+ "<tfd:TimbreFiscalDigital xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"1.1\" UUID=\"" + uuid + "\""
				+ " FechaTimbrado=\"2025-03-05T10:05:00\" RfcProvCertif=\"SAT970701NN3\" SelloCFD=\"c2VsbG9DRkQ=\""
				+ " NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"c2VsbG9TQVQ=\"/></cfdi:Complemento></cfdi:Comprobante>";
		return Files.writeString(carpeta.resolve(nombre), xml, StandardCharsets.UTF_8).toFile();
	}

	@Test
	void importsTheStampedCfdiAndRefusesOneForAnotherRfc() throws Exception {
		FileBundle bundle = new FileBundle();
		bundle.setName("recibidos");
		bundle.setFiles(List.of(cfdi("a.xml", "PEGJ800101AB1", "5E2C7B1A-0000-4000-8000-000000000001"),
				cfdi("b.xml", "XAXX010101000", "5E2C7B1A-0000-4000-8000-000000000002")));

		ReportData report = contexts.spring.getBean(DataSourceFactory.class)
				.importInvoices(monitor -> List.of(bundle), m -> { }, null, false);
		assertEquals(2, report.getTotalCount());
		assertEquals(1, report.getProcessedCount());
		assertEquals(1, report.getErrorCount());
		assertEquals(0, new BigDecimal("1160").compareTo(contexts.db.jdbc().queryForObject(
				"select total from " + schema + ".egreso where uuid = '5E2C7B1A-0000-4000-8000-000000000001'", BigDecimal.class)));
	}
}
