package com.belnovio.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;

import org.junit.jupiter.api.Test;

/**
 * Reading a received CFDI and writing it back, as the import of received invoices does.
 */
class CfdiXmlTest {

	static final String CFDI_40 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Serie=\"A\" Folio=\"17\""
			+ " Fecha=\"2024-05-02T10:15:00\" Sello=\"abc=\" FormaPago=\"03\" NoCertificado=\"30001000000500003416\""
			+ " Certificado=\"MIIC\" SubTotal=\"1000.00\" Moneda=\"MXN\" Total=\"1160.00\" TipoDeComprobante=\"I\""
			+ " Exportacion=\"01\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\">"
			+ "<cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
			+ "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
			+ " RegimenFiscalReceptor=\"601\" UsoCFDI=\"G03\"/>"
			+ "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"50211503\" Cantidad=\"2\" ClaveUnidad=\"H87\" Descripcion=\"Cigarros\""
			+ " ValorUnitario=\"500.00\" Importe=\"1000.00\" ObjetoImp=\"02\"><cfdi:Impuestos><cfdi:Traslados>"
			+ "<cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
			+ "</cfdi:Traslados></cfdi:Impuestos></cfdi:Concepto></cfdi:Conceptos>"
			+ "<cfdi:Impuestos TotalImpuestosTrasladados=\"160.00\"><cfdi:Traslados>"
			+ "<cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
			+ "</cfdi:Traslados></cfdi:Impuestos></cfdi:Comprobante>";

	@Test
	void readsAReceivedCfdi40AndWritesItBack() {
		Comprobante comprobante = (Comprobante) CfdiXml.readCfdi(CFDI_40);
		assertEquals("1160.00", comprobante.getTotal());
		assertEquals("EKU9003173C9", comprobante.getEmisor().getRfc());
		assertEquals(1, comprobante.getConceptos().size());

		Comprobante again = (Comprobante) CfdiXml.readCfdi(CfdiXml.toXmlString(comprobante));
		assertEquals("URE180429TM6", again.getReceptor().getRfc());
		assertEquals("1000.00", again.getConceptos().get(0).getImporte());
		assertTrue(CfdiXml.toXmlString(again).contains("TotalImpuestosTrasladados=\"160.00\""));
	}

	@Test
	void refusesVersionsItCannotRead() {
		assertThrows(RuntimeException.class, () -> CfdiXml.readCfdi(CFDI_40.replace("Version=\"4.0\"", "Version=\"5.0\"")));
		assertThrows(RuntimeException.class, () -> CfdiXml.readCfdi("<?xml version=\"1.0\"?><Factura/>"));
	}
}
