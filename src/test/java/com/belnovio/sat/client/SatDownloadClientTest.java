/*
 * Starts a local HttpServer with one context per SAT operation and points each
 * cofac.sat.descarga.<operation> property at it before any test runs. Each handler parses the SOAP
 * request and keeps its root element in requests. It checks the token header and the signature
 * against the test certificate, then answers with the body the running test put in answers, or
 * with a fault. Tests fill answers first, then drive SatDownloadClient through authenticate,
 * requestReceived, verify and downloadPackage, and read back what the server received. The server
 * and the properties are removed after all tests.
 */
package com.belnovio.sat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.download.model.Credentials;
import com.belnovio.aux.download.model.DownloadRequest;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.TestCsd;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAT bulk download of received CFDI: authenticate with the e.firma, request, verify and
 * download a package, against a local server that checks each request is signed with the test
 * certificate and answers as the service does.
 */
class SatDownloadClientTest {

	static final TestCsd FIEL = new TestCsd();
	/**
	 * The order of the operations does not matter: each one gets its own path and property.
	 */
	static final String[] OPERATIONS = { "autenticacion", "solicitud", "verificacion", "descarga" };
	/**
	 * The handlers run on the server's threads while the test thread reads these maps, hence the
	 * concurrent maps. Each entry holds only the latest request of that operation.
	 */
	static final Map<String, Element> requests = new ConcurrentHashMap<>();
	/**
	 * The handler reads these at request time, so each test must put the bodies it needs before
	 * making its calls.
	 */
	static final Map<String, String> answers = new ConcurrentHashMap<>();
	static HttpServer server;
	static byte[] zip;

	@BeforeAll
	static void startService() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("5E2C7B1A-0000-4000-8000-000000000001.xml"));
			out.write("<cfdi:Comprobante/>".getBytes(StandardCharsets.UTF_8));
		}
		zip = bytes.toByteArray();
		// Port 0 takes a free port. It is known as soon as the server is bound, so the properties
		// can be set before start().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (String operation : OPERATIONS) {
			server.createContext("/" + operation, exchange -> {
				String answer;
				try {
					Document doc = parse(exchange.getRequestBody().readAllBytes());
					requests.put(operation, doc.getDocumentElement());
					// Only authentication goes through without a token. Every other call must
					// carry the WRAP header with exactly the token the authentication answer gave.
					boolean authorized = "autenticacion".equals(operation)
							|| "WRAP access_token=\"TOKEN-1\"".equals(exchange.getRequestHeaders().getFirst("Authorization"));
					answer = authorized && signedByFiel(doc, operation) ? answers.get(operation)
							: "<s:Fault><faultcode>s:Client</faultcode><faultstring>Firma inválida</faultstring></s:Fault>";
				} catch (Exception e) {
					// A request that cannot be parsed or checked also comes back as a fault, with
					// the exception text as faultstring.
					answer = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + e + "</faultstring></s:Fault>";
				}
				byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" + answer + "</s:Envelope>")
						.getBytes(StandardCharsets.UTF_8);
				// Faults go out with status 500, the same status the client receives for a refused
				// signature or token.
				exchange.sendResponseHeaders(answer.contains("s:Fault") ? 500 : 200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			// The client's endpoints come from these properties. Set before the tests construct
			// any client, they send its calls to this server.
			System.setProperty("cofac.sat.descarga." + operation,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/" + operation);
		}
		server.start();
	}

	@AfterAll
	static void stopService() {
		server.stop(0);
		for (String operation : OPERATIONS) {
			// Cleared so that clients built in other tests do not inherit the local endpoints.
			System.clearProperty("cofac.sat.descarga." + operation);
		}
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups and for validating
		// the signature.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Authentication signs the timestamp of the security header; the other operations sign their
	 * request element alone (enveloped), so it is checked as its own document.
	 */
	static boolean signedByFiel(Document doc, String operation) throws Exception {
		Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context;
		if ("autenticacion".equals(operation)) {
			String token = doc.getElementsByTagNameNS("*", "BinarySecurityToken").item(0).getTextContent();
			// The certificate in the security header must be the test certificate, base64-encoded
			// as the client sends it.
			if (!CertificateUtils.encodeCertificate(FIEL.certificate).equals(token)) {
				return false;
			}
			context = new DOMValidateContext(FIEL.certificate.getPublicKey(), signature);
			// The Timestamp's wsu Id is registered as an ID attribute so the signature's reference
			// to it resolves. The DOM does not treat Id attributes as IDs on its own.
			context.setIdAttributeNS((Element) doc.getElementsByTagNameNS("*", "Timestamp").item(0), SatDownloadClient.WSU_NS, "Id");
		} else {
			Document alone = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The signature's parent, the request element, is copied into an empty document. An
			// enveloped reference to the whole document then covers that element alone, not the
			// SOAP envelope around it.
			alone.appendChild(alone.importNode(signature.getParentNode(), true));
			context = new DOMValidateContext(FIEL.certificate.getPublicKey(),
					alone.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		}
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	static SatDownloadClient client() {
		// RFC, base64 certificate, base64 key file and key password, all from the test CSD.
		return new SatDownloadClient(TestCsd.RFC, CertificateUtils.encodeCertificate(FIEL.certificate),
				CertificateUtils.encodeBase64(FIEL.keyFile), TestCsd.PASSWORD);
	}

	@Test
	void downloadsTheReceivedCfdiOfAPeriod() throws Exception {
		answers.put("autenticacion", "<s:Body><AutenticaResponse xmlns=\"http://DescargaMasivaTerceros.gob.mx\">"
				+ "<AutenticaResult>TOKEN-1</AutenticaResult></AutenticaResponse></s:Body>");
		answers.put("solicitud", "<s:Body><SolicitaDescargaRecibidosResponse xmlns=\"http://DescargaMasivaTerceros.sat.gob.mx\">"
				+ "<SolicitaDescargaRecibidosResult IdSolicitud=\"4e3d-01\" CodEstatus=\"5000\" Mensaje=\"Solicitud Aceptada\"/>"
				+ "</SolicitaDescargaRecibidosResponse></s:Body>");
		answers.put("verificacion", "<s:Body><VerificaSolicitudDescargaResponse xmlns=\"http://DescargaMasivaTerceros.sat.gob.mx\">"
				+ "<VerificaSolicitudDescargaResult CodEstatus=\"5000\" EstadoSolicitud=\"3\" NumeroCFDIs=\"1\" Mensaje=\"Solicitud Aceptada\">"
				+ "<IdsPaquetes>4E3D-01_01</IdsPaquetes></VerificaSolicitudDescargaResult></VerificaSolicitudDescargaResponse></s:Body>");
		answers.put("descarga", "<s:Header><h:respuesta CodEstatus=\"5000\" Mensaje=\"Solicitud Aceptada\""
				+ " xmlns:h=\"http://DescargaMasivaTerceros.sat.gob.mx\"/></s:Header><s:Body>"
				+ "<RespuestaDescargaMasivaTercerosSalida xmlns=\"http://DescargaMasivaTerceros.sat.gob.mx\"><Paquete>"
				+ CertificateUtils.encodeBase64(zip) + "</Paquete></RespuestaDescargaMasivaTercerosSalida></s:Body>");

		SatDownloadClient client = client();
		// Before authenticate() the client holds no token, and verify throws instead of returning
		// a result.
		assertThrows(RuntimeException.class, () -> client.verify(DownloadRequest.cfdiRequest(null, null)));
		client.authenticate();
		DownloadRequest request = DownloadRequest.cfdiRequest(LocalDateTime.of(2024, 5, 1, 0, 0), LocalDateTime.of(2024, 5, 31, 23, 59, 59));
		Credentials accepted = client.requestReceived(request);
		// Credentials carries the answer's IdSolicitud as username and its CodEstatus as password.
		assertEquals("4e3d-01", accepted.getUsername());
		assertEquals("5000", accepted.getPassword());
		Element solicitud = (Element) requests.get("solicitud").getElementsByTagNameNS("*", "solicitud").item(0);
		// The start date is sent as a local date-time to the second, with no zone or fraction. The
		// receiver is the client's own RFC.
		assertEquals("2024-05-01T00:00:00", solicitud.getAttribute("FechaInicial"));
		assertEquals(TestCsd.RFC, solicitud.getAttribute("RfcReceptor"));
		assertEquals("Vigente", solicitud.getAttribute("EstadoComprobante"));

		// verify also stores EstadoSolicitud and the package ids on the request passed in. The
		// download below reads the ids from that request.
		assertEquals(List.of("4E3D-01_01"), client.verify(request).getPackageIds());
		assertEquals("3", request.getStatus());
		File paquete = client.downloadPackage(request.getPackageIds().get(0));
		try (ZipFile file = new ZipFile(paquete)) {
			assertEquals("5E2C7B1A-0000-4000-8000-000000000001.xml", file.entries().nextElement().getName());
		}
		// The download request names the package by the id that verify returned.
		assertEquals("4E3D-01_01", ((Element) requests.get("descarga").getElementsByTagNameNS("*", "peticionDescarga").item(0))
				.getAttribute("IdPaquete"));
	}

	@Test
	void reportsTheServiceRefusals() {
		answers.put("autenticacion", "<s:Body><AutenticaResponse xmlns=\"http://DescargaMasivaTerceros.gob.mx\">"
				+ "<AutenticaResult>TOKEN-1</AutenticaResult></AutenticaResponse></s:Body>");
		answers.put("verificacion", "<s:Body><VerificaSolicitudDescargaResponse xmlns=\"http://DescargaMasivaTerceros.sat.gob.mx\">"
				+ "<VerificaSolicitudDescargaResult CodEstatus=\"300\" Mensaje=\"Usuario No Válido\"/></VerificaSolicitudDescargaResponse></s:Body>");
		SatDownloadClient client = client();
		client.authenticate();
		DownloadRequest request = DownloadRequest.cfdiRequest(null, null);
		// Only the request id is set: verify needs no prior requestReceived call.
		request.setRequestId("4e3d-01");
		RuntimeException refused = assertThrows(RuntimeException.class, () -> client.verify(request));
		// A non-5000 CodEstatus becomes a RuntimeException whose message is the code in brackets
		// followed by Mensaje.
		assertEquals("[300] Usuario No Válido", refused.getMessage());

		// A token the server does not expect fails its header check. The fault's faultstring ends
		// the exception message.
		client.token = "TOKEN-VENCIDO";
		RuntimeException fault = assertThrows(RuntimeException.class, () -> client.verify(request));
		assertTrue(fault.getMessage().endsWith("Firma inválida"), fault.getMessage());
	}
}
