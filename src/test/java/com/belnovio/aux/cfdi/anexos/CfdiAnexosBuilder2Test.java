/*
 * Builds the portal form for a plain invoice offline. The HTTP client is a stub and the emitter
 * page is hand-written XML, and the test checks only that the emitter RFC reaches the form.
 */
package com.belnovio.aux.cfdi.anexos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.certs.CfdiXml;

import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

/**
 * The form that CfdiStamper posts to the SAT portal for an invoice with no payments or payroll
 * complement.
 */
class CfdiAnexosBuilder2Test {

	/**
	 * The invoice has one concept with ObjetoImp 01, no taxes and no Complemento element, so it
	 * carries no payment or payroll data to add.
	 */
	static final String CFDI_40 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Serie=\"A\" Folio=\"17\""
			+ " Fecha=\"2024-05-02T10:15:00\" Sello=\"abc=\" NoCertificado=\"30001000000500003416\" Certificado=\"MIIC\""
			+ " FormaPago=\"03\" SubTotal=\"1000.00\" Moneda=\"MXN\" Total=\"1000.00\" TipoDeComprobante=\"I\" Exportacion=\"01\""
			+ " MetodoPago=\"PUE\" LugarExpedicion=\"64000\">"
			+ "<cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
			+ "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
			+ " RegimenFiscalReceptor=\"601\" UsoCFDI=\"G03\"/>"
			+ "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"84111506\" Cantidad=\"1\" ClaveUnidad=\"E48\" Descripcion=\"Asesoría\""
			+ " ValorUnitario=\"1000.00\" Importe=\"1000.00\" ObjetoImp=\"01\"/></cfdi:Conceptos></cfdi:Comprobante>";

	/**
	 * Every method answers with an empty map or string, so anything the builder fetches comes back
	 * empty and the form rests on the invoice and the page alone.
	 */
	static final HttpClientApi API = new HttpClientApi() {
		public Map<String, String> fetchPages(List<String> urls) { return Map.of(); }
		public Map<String, String> fetchPagesRaw(List<String> urls) { return Map.of(); }
		public String fetchPage(String url) { return ""; }
		public String fetchPageRaw(String url) { return ""; }
		public String postPage(String url) { return ""; }
		public String postPageRaw(String url) { return ""; }
		public String postForm(String url, String data) { return ""; }
		public String postFormRaw(String url, String data) { return ""; }
		public String postFormEncoded(String url, String data) { return ""; }
	};

	@Test
	void buildsTheFormOfAnInvoiceWithoutComplement() {
		// This is the emitter data the builder reads, and its empty elements give it values that
		// are present but blank.
		Document page = CfdiXml.parseXml("<datos><RfcAutenticado>EKU9003173C9</RfcAutenticado><AplicacionFactura>1</AplicacionFactura>"
				+ "<Ejercicio>2024</Ejercicio><Nombre>ESCUELA KEMPER URGATE</Nombre><TipoPersonaEmisor>PM</TipoPersonaEmisor>"
				+ "<ActividadEconomicaPrepEmisor/><ActividadEconomicaEmisor/><ObligacionEmisor/><RolEmisor/>"
				+ "<PermiteDonaciones/></datos>");
		// The page goes through the same parser as the invoice, and process returns the form as a
		// jsoup Document that is searched here by CSS selector.
		Document form = new CfdiAnexosBuilder2().process((Comprobante) CfdiXml.readCfdi(CFDI_40), API, page);
		assertEquals("EKU9003173C9", form.selectFirst("propiedad[id=emisorRfc]").text());
	}
}
