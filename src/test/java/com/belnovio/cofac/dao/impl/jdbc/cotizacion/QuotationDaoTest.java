/*
 * Checks quotations end to end through the company facade and CatalogoDao, in a TestInvoicing
 * company that has one quoter created before each test. The first test numbers two quotations by
 * serie and invoices one with TestInvoicing's helpers. It links that invoice to the quotation and
 * then sees edit, delete and till charge refused, while the other quotation stays deletable. The
 * second test covers the refusals on save, a quotation for a prospect kept by name, an edit that
 * replaces lines, and the status notes that end the pending state.
 */
package com.belnovio.cofac.dao.impl.jdbc.cotizacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Quotations as the quotations screen makes them through the company facade: a quoter ("###
 * crearCotizador"), quotations numbered by serie ("### crearCotizacion"), listed with their client
 * and quoter ("### obtenerCotizacionListaParaCatalogo"), and a quotation invoiced: the invoice saved
 * from its lines and the quotation linked to it ("### agregarCfdiCotizacion"), after which it can
 * no longer be edited, deleted or charged at the till.
 */
class QuotationDaoTest {

	TestInvoicing company;
	RecordService records;
	/**
	 * Read side of the quotations, taken from the Spring context; records is the write side.
	 */
	CatalogoDao consultas;
	/**
	 * The quoter's id, shared by every quotation built in a test.
	 */
	int cotizador;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests4_cotizacion", 891_000);
		records = company.records;
		consultas = company.contexts.spring.getBean(CatalogoDao.class);
		CotizadorDto dto = new CotizadorDto();
		dto.setNombre("Ana Pérez");
		dto.setCorreo("ana@example.com");
		dto.setTelefono("8112345678");
		cotizador = records.saveCotizador(dto, null, null);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/** A line as the quotation's line dialog fills it, with IVA 16% and ISR 10%. */
	static PartidaCotizacionDto partida(String cantidad, String precio, String descripcion) {
		// The line is built through TestInvoicing so its amount and tax JSON match what an invoice
		// line of the same values would carry.
		PartidaIngresoDto conImpuestos = TestInvoicing.partida(cantidad, precio, descripcion);
		PartidaCotizacionDto partida = new PartidaCotizacionDto();
		partida.setCodigo("");
		partida.setUnidad("Servicio");
		partida.setDescripcion(descripcion);
		partida.setCantidad(conImpuestos.getCantidad());
		partida.setPrecio(conImpuestos.getCostoUnitario());
		partida.setImporte(conImpuestos.getImporte());
		partida.setDescuento(BigDecimal.ZERO);
		// With a zero discount the line total equals its amount.
		partida.setTotal(conImpuestos.getImporte());
		partida.setImpuestosJson(conImpuestos.getImpuestos());
		partida.setComentarios("");
		return partida;
	}

	CotizacionDto cotizacion(int clienteId, String clienteNombre, List<PartidaCotizacionDto> partidas) {
		BigDecimal subtotal = partidas.stream().map(PartidaCotizacionDto::getImporte).reduce(BigDecimal.ZERO, BigDecimal::add);
		CotizacionDto dto = new CotizacionDto();
		dto.setClienteId(clienteId);
		dto.setClienteNombre(clienteNombre);
		// A prospect (client id 0) gets no address id.
		dto.setDomicilioId(clienteId > 0 ? company.domicilioId : 0);
		dto.setCotizadorId(cotizador);
		dto.setContacto("Compras");
		dto.setCorreo("compras@example.com");
		dto.setSerie("COT");
		dto.setMotivo("Colegiaturas");
		dto.setFecha(new Date());
		// The L keeps the product in long arithmetic; in int it would overflow from 25 days up (25
		// × 86,400,000 > 2,147,483,647).
		dto.setVigencia(new Date(System.currentTimeMillis() + 15 * 86_400_000L));
		dto.setSubtotal(subtotal);
		dto.setDescuento(BigDecimal.ZERO);
		dto.setTotal(subtotal);
		dto.setMoneda("MXN");
		// The quotation-level tax JSON is left empty, and subtotal and total are equal.
		dto.setImpuestosJson("{}");
		return dto;
	}

	CotizacionDto guardada(int id) {
		// Reads the stored quotation by id; after a deletion this gives null.
		return consultas.findCotizacion(FilterBuilders.byId(id));
	}

	static void assertRefused(String message, Executable call) {
		// Refusals are recognised by their exact IllegalArgumentException message.
		assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
	}

	@Test
	void invoicesAQuotationOnceAndFreezesIt() {
		List<PartidaCotizacionDto> partidas = List.of(partida("2", "500", "Colegiatura"), partida("1", "250", "Inscripción"));
		// Two quotations in serie COT get folios 1 and 2 in the order they are saved.
		int id = records.saveCotizacion(cotizacion(company.clienteId, null, partidas), partidas);
		int otra = records.saveCotizacion(cotizacion(company.clienteId, null, partidas), partidas);
		CotizacionDto cotizacion = guardada(id);
		assertEquals("Pendiente", cotizacion.getStatus());
		assertEquals(1, cotizacion.getFolio());
		assertEquals(2, guardada(otra).getFolio());
		// The client name is passed as null, and the stored quotation reads it back from the
		// client record.
		assertEquals("Universidad Robotica Española", cotizacion.getClienteNombre());
		assertEquals("Ana Pérez", cotizacion.getCotizador());
		assertEquals(2, consultas.findCotizaciones(FilterBuilders.eq("e.serie", "COT"), null, -1, -1).size());
		assertEquals(2, consultas.countCotizaciones(FilterBuilders.eq("e.serie", "COT")));
		assertEquals(2, consultas.findPartidasCotizacion(id).size());

		// the invoice takes the quotation's lines, then the quotation is marked with it
		List<PartidaIngresoDto> lineas = consultas.findPartidasCotizacion(id).stream()
				.map(p -> TestInvoicing.partida(p.getCantidad().toPlainString(), p.getPrecio().toPlainString(), p.getDescripcion()))
				.toList();
		// This is the company's first invoice, so it takes folio A100 of serie A.
		int ingresoId = records.saveIngreso(company.factura(lineas, new Date()), lineas, null);
		assertEquals("A100", records.findCotizacionEstado(id, ingresoId));
		// Linking the same invoice a second time returns the same text, and the quotation's
		// invoice list stays "A100".
		assertEquals("A100", records.findCotizacionEstado(id, ingresoId));
		cotizacion = guardada(id);
		assertEquals("Facturada", cotizacion.getStatus());
		assertEquals("A100", cotizacion.getCfdis());

		// An effectively final copy so the lambda below can capture it.
		CotizacionDto editada = cotizacion;
		assertRefused("La cotización no está pendiente", () -> records.updateCotizacion(editada, partidas));
		assertRefused("No se puede eliminar por que ya fue facturada o cobrada en caja", () -> records.cancelCotizacion(id));
		assertRefused("La cotización fue facturada o cobrada en caja", () -> records.saveCotizacionVenta(id, new VentaDto(), List.of()));
		// the other one is still pending: it can be deleted
		records.cancelCotizacion(otra);
		assertNull(guardada(otra));
	}

	@Test
	void keepsProspectsAndEditsOnlyPendingQuotations() {
		List<PartidaCotizacionDto> partidas = List.of(partida("1", "100", "Curso"), partida("1", "50", "Material"));
		// A quotation with no lines is refused before anything else is checked.
		assertRefused("No existen partidas", () -> records.saveCotizacion(cotizacion(company.clienteId, null, partidas), List.of()));
		// Client id 0 with a blank name is refused: a prospect needs a name.
		assertRefused("Se requiere un cliente", () -> records.saveCotizacion(cotizacion(0, " ", partidas), partidas));

		// a prospect, not yet a client, is kept by name
		int id = records.saveCotizacion(cotizacion(0, "Colegio Nuevo", partidas), partidas);
		CotizacionDto cotizacion = guardada(id);
		assertEquals("Colegio Nuevo", cotizacion.getClienteNombre());
		assertEquals(0, cotizacion.getClienteId());

		// edited with one line less and a new one
		List<PartidaCotizacionDto> actuales = consultas.findPartidasCotizacion(id);
		PartidaCotizacionDto nueva = partida("3", "20", "Libros");
		// The total is set by the caller: 1 × 100 + 3 × 20 = 160; the test reads back this figure.
		cotizacion.setTotal(new BigDecimal("160"));
		records.updateCotizacion(cotizacion, List.of(actuales.get(0), nueva));
		assertEquals(List.of("Curso", "Libros"), consultas.findPartidasCotizacion(id).stream().map(PartidaCotizacionDto::getDescripcion).toList());
		assertEquals(0, new BigDecimal("160").compareTo(guardada(id).getTotal()));

		// A note may only move a quotation to Enviada, Facturada or Cancelada; Pendiente is
		// refused.
		assertRefused("El status debe ser enviada, facturada o cancelada", () -> records.setCotizacionNota(id, "Pendiente"));
		records.setCotizacionNota(id, "Cancelada");
		assertEquals("Cancelada", guardada(id).getStatus());
		// Once cancelled, the quotation is no longer pending and cannot be edited.
		assertRefused("La cotización no está pendiente", () -> records.updateCotizacion(guardada(id), partidas));
	}
}
