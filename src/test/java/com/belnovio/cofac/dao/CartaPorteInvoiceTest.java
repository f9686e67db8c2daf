/*
 * Issues freight invoices carrying a carta porte complement and reads the stamped XML back to
 * check what went out. cartaPorte builds the 3.1 extra data. guardar stores it as JSON under the
 * given extras key, on an invoice in the Carta Porte category and CP series. timbrar stamps the
 * invoice and loads its XML from the stored file. The key decides the version: under cartaPorte31
 * the XML carries the 3.1 complement, under cartaPorte30 the 3.0 one. CfdiXml.readCfdi parses the
 * XML back and cadenaOriginal rebuilds the sealed string, so the assertions cover both the
 * complement nodes and what the seal covers.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.auX.AUx.Aux.cartaporte30.CartaPorte30;
import com.belnovio.aux.auX.AUx.Aux.cartaporte30.UbicacionCartaPorte30;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.cartaporte31.CartaPorte;
import com.belnovio.aux.cartaporte31.IdentificacionVehicular;
import com.belnovio.aux.cartaporte31.Mercancia;
import com.belnovio.aux.cartaporte31.TipoFigura;
import com.belnovio.aux.cartaporte31.Ubicacion;
import com.belnovio.catalog.Ports;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.dto.common.DomicilioBaseDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20FiguraExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20TransporteExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;

/**
 * Issuing an income invoice with the carta porte 3.1 complement, as the carta porte invoice screen
 * does: its data stored under the extras key "cartaPorte31" (CartaPorteIngresoPanel), the invoice
 * saved and stamped; the stored XML carries the cartaporte31:CartaPorte complement.
 */
class CartaPorteInvoiceTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests6_cp", 897_000);
		// Registers folios 1 to 99 of series CP under the Carta Porte category, the category and
		// series that guardar gives every invoice here.
		FoliosCfdiDto folios = new FoliosCfdiDto();
		folios.setCategoria("Carta Porte");
		folios.setSerie("CP");
		folios.setFolioInicial(1);
		folios.setFolioFinal(99);
		company.records.saveFoliosCfdi(folios);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/**
	 * Generic so the same address fills both a location and the operator figure; it returns its
	 * argument for chaining. The municipality is never set, yet the stamped destination carries
	 * 039, so it is filled on the way out from these fields.
	 */
	static <T extends DomicilioBaseDto> T enMonterrey(T d) {
		d.setCalle("Zaragoza");
		d.setExterior("100");
		d.setEstado("NLE");
		d.setPais("MEX");
		d.setCodigoPostal("64000");
		return d;
	}

	static CartaPorte20UbicacionExtra ubicacion(String tipo, String id, BigDecimal distancia) {
		CartaPorte20UbicacionExtra u = enMonterrey(new CartaPorte20UbicacionExtra());
		u.setTipo(tipo);
		u.setIdentificador(id);
		u.setRfc("URE180429TM6");
		u.setPersona("Universidad Robotica Española");
		// This fixed time comes back in the XML in ISO form, with seconds added.
		u.setFecha(LocalDateTime.of(2024, 5, 2, 10, 30));
		// Null for the origin and 120 for the destination; only the destination's distance is
		// asserted, as 120.00.
		u.setDistancia(distancia);
		return u;
	}

	/** The carta porte as CartaPorte31Panel.toExtra leaves it: one trip, one good, no trailer. */
	static CartaPorte31Extra cartaPorte() {
		CartaPorte31Extra cp = new CartaPorte31Extra();
		cp.setTransporteInternacional(ConstantsHolder.NO);
		// With NO here, the stamped complement leaves the isthmus attribute out, and it reads back
		// as null; the isthmus test sets SI instead.
		cp.setRegistroIstmo(ConstantsHolder.NO);
		// Plain decimals here; the XML writes them at fixed scales: 120 as 120.00, weight 850.5 as
		// 850.500, quantity 2 as 2.000000 and value 1500 as 1500.00.
		cp.setTotalDistanciaEnKm(new BigDecimal("120"));
		cp.setTipoSeguroCarga("Sin Seguro");
		cp.setUbicaciones(List.of(ubicacion("Origen", "OR000001", null), ubicacion("Destino", "DE000002", new BigDecimal("120"))));
		CartaPorte30MercanciaExtra m = new CartaPorte30MercanciaExtra();
		m.setCodigoSat("24121500");
		m.setUnidadSat("KGM");
		m.setDescripcion("Cajas de cartón");
		m.setCantidad(new BigDecimal("2"));
		m.setPeso(new BigDecimal("850.5"));
		m.setValor(new BigDecimal("1500"));
		m.setMoneda("MXN");
		m.setSectorCofepris(ConstantsHolder.NO);
		cp.setMercancias(List.of(m));
		// The count agrees with the one good in the list, and it comes out as NumTotalMercancias
		// 1.
		cp.setTotalMercancias(1);
		cp.setEsLogisticaInversaRecoleccionDevolucion(ConstantsHolder.NO);
		cp.setTotalPeso(new BigDecimal("850.5"));
		cp.setTotalPesoUnidad("KGM");
		cp.setTipoPermisoSct("TPAF01");
		cp.setNumeroPermisoSct("NUM-123");
		// C2, the plate and the model year end up together in IdentificacionVehicular.
		cp.setConfigTransporte("C2");
		cp.setPesoBrutoVehicular(new BigDecimal("12.5"));
		CartaPorte20TransporteExtra camion = new CartaPorte20TransporteExtra();
		camion.setTipo("Camión Unitario");
		camion.setPlaca("ABC1234");
		camion.setModelo("2020");
		cp.setAutotransporte(camion);
		cp.setAseguradoraRc("Seguros del Norte");
		cp.setPolizaRc("RC-77");
		// The single operator comes out as the first figure, with figure type 01.
		CartaPorte20FiguraExtra operador = enMonterrey(new CartaPorte20FiguraExtra());
		operador.setRfc("XIQB891116QE4");
		operador.setNombre("Juan Operador");
		operador.setNumeroLicencia("LIC-42");
		cp.setOperadorUno(operador);
		return cp;
	}

	/** Saves a freight invoice carrying the carta porte as CartaPorteIngresoPanel stores it. */
	int guardar(String clave, Object cartaPorte, Date fecha) {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "3000", "Flete Monterrey"));
		// Replaces the SAT product code that partida gives the line.
		partidas.get(0).setCodigoSat("78101802");
		IngresoDto ingreso = company.factura(partidas, fecha);
		ingreso.setCategoria("Carta Porte");
		ingreso.setSerie("CP");
		// Keeps whatever extras company.factura already wrote, starting from an empty object when
		// there are none, and adds the carta porte beside them.
		JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
		// Converted with the Spring context's ObjectMapper, so the stored JSON follows the same
		// mapping the application uses.
		extra.put(clave, VentaJsonUtils.toJsonObject(company.contexts.spring.getBean(ObjectMapper.class), cartaPorte));
		ingreso.setExtra(extra.toString());
		return company.records.saveIngreso(ingreso, partidas, null);
	}

	/**
	 * generarXmlCfdi stamps and returns the id of the stored XML file, whose bytes are decoded as
	 * UTF-8.
	 */
	String timbrar(int id) {
		return new String(company.contexts.empresa().archivoDao()
				.getArchivoData(company.records.generarXmlCfdi(id).getXmlId()), StandardCharsets.UTF_8);
	}

	@Test
	void issuesAnInvoiceWithCartaPorte31() {
		String xml = timbrar(guardar("cartaPorte31", cartaPorte(), new Date()));
		assertTrue(xml.contains("xmlns:cartaporte31=\"http://www.sat.gob.mx/CartaPorte31\""), xml);
		Comprobante cfdi = (Comprobante) CfdiXml.readCfdi(xml);
		CartaPorte cp = cfdi.getComplemento().getCartaPorte31();
		// sealed with the complement in the cadena original
		assertTrue(CfdiXml.cadenaOriginal(cfdi).contains("|3.1|" + cp.getIdCcp() + "|No|"), CfdiXml.cadenaOriginal(cfdi));
		// IdCcp is produced at stamping and never set in the extra: CCC, five hex digits, a dash,
		// then 27 hex digits and dashes.
		assertTrue(cp.getIdCcp().matches("CCC[0-9A-F]{5}-[0-9A-F-]{27}"), cp.getIdCcp());
		assertEquals("120.00", cp.getTotalDistRec());
		assertEquals(null, cp.getRegistroIstmo());
		List<Ubicacion> ubicaciones = cp.getUbicaciones().getUbicaciones();
		// The locations keep the order of the extra's list, origin first.
		assertEquals(List.of("OR000001", "DE000002"), ubicaciones.stream().map(Ubicacion::getIdUbicacion).toList());
		assertEquals("2024-05-02T10:30:00", ubicaciones.get(0).getFechaHoraSalidaLlegada());
		assertEquals("120.00", ubicaciones.get(1).getDistanciaRecorrida());
		assertEquals("039", ubicaciones.get(1).getDomicilio().getMunicipio());
		assertEquals("1", cp.getMercancias().getNumTotalMercancias());
		assertEquals("850.500", cp.getMercancias().getPesoBrutoTotal());
		Mercancia mercancia = cp.getMercancias().getMercancias().get(0);
		assertEquals("24121500", mercancia.getBienesTransp());
		assertEquals("2.000000", mercancia.getCantidad());
		assertEquals("1500.00", mercancia.getValorMercancia());
		IdentificacionVehicular vehiculo = cp.getMercancias().getAutotransporte().getIdentificacionVehicular();
		assertEquals(List.of("C2", "ABC1234", "2020"), List.of(vehiculo.getConfigVehicular(), vehiculo.getPlacaVM(), vehiculo.getAnioModeloVM()));
		TipoFigura operador = cp.getFiguraTransporte().getTiposFigura().get(0);
		// Figure type 01 is written for the first operator; the RFC, name and licence come from
		// operadorUno.
		assertEquals(List.of("01", "XIQB891116QE4", "Juan Operador", "LIC-42"),
				List.of(operador.getTipoFigura(), operador.getRfcFigura(), operador.getNombreFigura(), operador.getNumLicencia()));
	}

	/** With the isthmus flag, the poles go out as keys that name the ports chosen on the screen. */
	@Test
	void writesTheIsthmusPolesWithTheFlag() {
		CartaPorte31Extra istmo = cartaPorte();
		istmo.setRegistroIstmo(ConstantsHolder.SI);
		// The extra stores the port names; the XML carries keys instead, which the next assertions
		// map back.
		istmo.setUbicacionPoloOrigen(Ports.CoatzacoalcosI.getName());
		istmo.setUbicacionPoloDestino(Ports.SalinaCruz.getName());
		CartaPorte cp = ((Comprobante) CfdiXml.readCfdi(timbrar(guardar("cartaPorte31", istmo, new Date())))).getComplemento().getCartaPorte31();
		assertEquals("Sí", cp.getRegistroIstmo());
		// the printed report and the reopened screen read the keys back through the ports catalog
		assertSame(Ports.CoatzacoalcosI, Ports.mainList.find(cp.getUbicacionPoloOrigen()));
		assertSame(Ports.SalinaCruz, Ports.mainList.find(cp.getUbicacionPoloDestino()));
	}

	/** A carta porte 3.0 (e.g. a cloned older one) stored under "cartaPorte30" goes out as the 3.0 complement. */
	@Test
	void issuesAnInvoiceWithCartaPorte30() {
		CartaPorte30Extra cp30 = new CartaPorte30Extra();
		// copyProperties copies the properties that the 3.1 and 3.0 extras share by name and type,
		// so the 3.0 invoice carries the same trip, good, vehicle and operator.
		BeanUtils.copyProperties(cartaPorte(), cp30);
		String xml = timbrar(guardar("cartaPorte30", cp30, new Date()));
		assertTrue(xml.contains("xmlns:cartaporte30=\"http://www.sat.gob.mx/CartaPorte30\""), xml);
		// The schemaLocation pairs the 3.0 namespace with its XSD, and no 3.1 prefix appears
		// anywhere.
		assertTrue(xml.contains("http://www.sat.gob.mx/CartaPorte30 http://www.sat.gob.mx/sitio_internet/cfd/CartaPorte/CartaPorte30.xsd"), xml);
		assertFalse(xml.contains("cartaporte31"), xml);
		Comprobante cfdi = (Comprobante) CfdiXml.readCfdi(xml);
		// Parsed back, only the 3.0 slot of the complement is filled.
		assertEquals(null, cfdi.getComplemento().getCartaPorte31());
		CartaPorte30 cp = cfdi.getComplemento().getCartaPorte30();
		// sealed with the complement in the cadena original, its locations and goods too
		String cadena = CfdiXml.cadenaOriginal(cfdi);
		assertTrue(cadena.contains("|3.0|" + cp.getIdCcp() + "|No|120.00|"), cadena);
		// The sealed string also holds the street and number, the good's SAT code and the operator
		// name, so locations, goods and figures were sealed too.
		assertTrue(cadena.contains("|Zaragoza|100|") && cadena.contains("|24121500|") && cadena.contains("|Juan Operador|"), cadena);
		assertTrue(cp.getIdCcp().matches("CCC[0-9A-F]{5}-[0-9A-F-]{27}"), cp.getIdCcp());
		assertEquals(List.of("No", "120.00"), List.of(cp.getTranspInternac(), cp.getTotalDistRec()));
		List<UbicacionCartaPorte30> ubicaciones = cp.getUbicaciones().getUbicaciones();
		assertEquals(List.of("OR000001", "DE000002"), ubicaciones.stream().map(UbicacionCartaPorte30::getIdUbicacion).toList());
		assertEquals("120.00", ubicaciones.get(1).getDistanciaRecorrida());
		assertEquals("039", ubicaciones.get(1).getDomicilio().getMunicipio());
		assertEquals(List.of("1", "850.500"), List.of(cp.getMercancias().getNumTotalMercancias(), cp.getMercancias().getPesoBrutoTotal()));
		var mercancia = cp.getMercancias().getMercancias().get(0);
		assertEquals(List.of("24121500", "2.000000", "1500.00"), List.of(mercancia.getBienesTransp(), mercancia.getCantidad(), mercancia.getValorMercancia()));
		var vehiculo = cp.getMercancias().getAutotransporte().getIdentificacionVehicular();
		assertEquals(List.of("C2", "ABC1234", "2020"), List.of(vehiculo.getConfigVehicular(), vehiculo.getPlacaVM(), vehiculo.getAnioModeloVM()));
		// The 3.0 figure classes expose the same values under English getter names.
		var operador = cp.getFiguraTransporte().getFiguras().get(0);
		assertEquals(List.of("01", "XIQB891116QE4", "Juan Operador", "LIC-42"),
				List.of(operador.getFigureType(), operador.getRfcFigure(), operador.getFigureName(), operador.getLicenseNumber()));
	}
}
