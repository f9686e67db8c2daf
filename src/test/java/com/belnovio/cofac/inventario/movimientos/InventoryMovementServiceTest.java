/*
 * Each test opens a fresh company database with warehouses A and B saved in setup, and creates its
 * products through RecordService. Entries go through saveProductoMovimiento. Exits go through
 * applyProductoMovimiento, which returns the exit id and a pending-movement id. The helpers read
 * stock per warehouse, an exit's breakdown against entries, perishable stock by expiry, and kardex
 * rows parsed from the Jasper report. Dates are offsets in hours from a start ten hours back, so
 * the hora arguments set the order in which the methods consume entries.
 */
package com.belnovio.cofac.inventario.movimientos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.config.persistence.dao.inventory.ProductAttributeDao;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade.reports.InventoryReportData;
import com.belnovio.cofac.jasper.ReportTemplatesTest;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inventory movements as the inventory screen's dialogs make them through the company facade:
 * entries ("### crearProductoMovimientoEntrada"), exits ("### crearProductoMovimientoSalida")
 * broken down against the entries by the product's method (PEPS, UEPS, CPP), an entry moved to
 * another warehouse ("### actualizarProductoMovimientoCosto"), and the stock per warehouse that the
 * exit dialog reads ("### obtenerProductoExistencia"), and the perishable entries by their expiry
 * (Punto de Venta > Productos por Caducar, "### obtenerProductosPorCaducar"), and a product's kardex
 * (Existencia de Productos > Kardex, InventoryReportData "ProductoKardex").
 */
public class InventoryMovementServiceTest {

	/**
	 * Milliseconds in one hour.
	 */
	static final long HORA = 3_600_000L;

	TestDataContexts contexts;
	RecordService records;
	CatalogoDao consultas;
	int almacenA;
	int almacenB;
	/**
	 * Ten hours back, so movements at hours 0 to 4 lie before now and a report run up to new
	 * Date() covers them all.
	 */
	long inicio = System.currentTimeMillis() - 10 * HORA;

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("tests4_inventario", 890_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("ALMACEN");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		records = contexts.recordService();
		consultas = contexts.spring.getBean(CatalogoDao.class);
		// Fresh ids in every test, since each test has its own database.
		almacenA = almacen("A", "Matriz");
		almacenB = almacen("B", "Bodega");
	}

	@AfterEach
	void stop() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	int almacen(String clave, String descripcion) {
		AlmacenProductoDto almacen = new AlmacenProductoDto();
		almacen.setClave(clave);
		almacen.setDescripcion(descripcion);
		return records.saveAlmacenProducto(almacen);
	}

	/** A stocked material (not for sale, so without SAT keys) valued by the given method. */
	int producto(String codigo, String metodo) {
		// Not perishable.
		return producto(codigo, metodo, false);
	}

	int producto(String codigo, String metodo, boolean perecedero) {
		ProductoDto dto = new ProductoDto();
		dto.setCodigo(codigo);
		dto.setDescripcion("Material " + codigo);
		dto.setTipo("Producto");
		// noSeVende with a zero sale cost. inventario is set so the product keeps stock.
		dto.setNoSeVende(true);
		dto.setCostoVenta(BigDecimal.ZERO);
		dto.setInventario(true);
		dto.setMetodoInventario(metodo);
		dto.setPerecedero(perecedero);
		dto.setSeccion("");
		dto.setFamilia("");
		dto.setMinimo(BigDecimal.ZERO);
		dto.setMaximo(BigDecimal.ZERO);
		return records.saveProducto(dto);
	}

	/** The movement as the entry and exit dialogs fill it, an hour apart each. */
	ProductoMovimientoDto movimiento(int producto, int almacen, int hora, String cantidad, String costo) {
		ProductoMovimientoDto movimiento = new ProductoMovimientoDto();
		movimiento.setProductoId(producto);
		movimiento.setAlmacenId(almacen);
		// fecha is inicio plus hora hours. For example, hora 2 is eight hours before the test
		// started.
		movimiento.setFecha(new Date(inicio + hora * HORA));
		movimiento.setCantidad(new BigDecimal(cantidad));
		movimiento.setCosto(new BigDecimal(costo));
		movimiento.setObservaciones("");
		return movimiento;
	}

	BigDecimal existencia(int producto, int almacen) {
		// Stock of the product in one warehouse. The empty text and null are passed as the stock
		// reads need them here.
		return consultas.calcularDecimalPorJson(producto, almacen, "", null);
	}

	/** The exit's breakdown against the entries: entry id, quantity and unit cost of each part. */
	Set<String> desglose(int salida) {
		// Parts are keyed on e.salida_id and rendered as "entryId:quantity@cost" with trailing
		// zeros stripped, so 10.00 compares as 10. A Set is used because the order of parts is not
		// asserted.
		return contexts.empresa().productoMovimientoDao().listOutgoingMovements(FilterBuilders.eq("e.salida_id", salida),
				null, -1, -1).stream()
				.map((ProductoMovimientoSalidaDto s) -> s.getEntradaId() + ":" + s.getCantidad().stripTrailingZeros().toPlainString()
						+ "@" + s.getCosto().stripTrailingZeros().toPlainString())
				.collect(Collectors.toSet());
	}

	static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale. The failure message is built only when the assertion fails.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	void entersTakesOutAndMovesStockBetweenWarehouses() {
		int clavo = producto("CLAVO", "PEPS");
		// Two entries of 10 units each, at hours 0 and 1, costing 5 and 7.
		int entrada1 = records.saveProductoMovimiento(movimiento(clavo, almacenA, 0, "10", "5"), false);
		int entrada2 = records.saveProductoMovimiento(movimiento(clavo, almacenA, 1, "10", "7"), false);
		assertAmount("20", existencia(clavo, almacenA));
		// After both entries, the product's costoCompra is 7, the cost of the later entry.
		assertAmount("7", contexts.empresa().productoDao().findProducto(FilterBuilders.byId(clavo)).getCostoCompra());

		// first in, first out: the whole first entry, then half of the second
		int[] salida = records.applyProductoMovimiento(movimiento(clavo, almacenA, 2, "15", "0"), false);
		// The second element is 0 when nothing is left pending: 15 units fit in the 20 in stock.
		assertEquals(0, salida[1]);
		// 15 = all 10 units of the first entry at 5 plus 5 units of the second at 7.
		assertEquals(Set.of(entrada1 + ":10@5", entrada2 + ":5@7"), desglose(salida[0]));
		// 20 - 15 = 5 left in warehouse A.
		assertAmount("5", existencia(clavo, almacenA));

		// an entry moved to the other warehouse takes its stock along
		int entrada3 = records.saveProductoMovimiento(movimiento(clavo, almacenA, 3, "4", "9"), false);
		assertAmount("9", existencia(clavo, almacenA));
		// No exit has drawn on entry 3 yet, so its warehouse can change. A drops from 9 to 5 and B
		// gets 4.
		records.addProductoStock(entrada3, new Date(inicio + 3 * HORA), almacenB, new BigDecimal("4"), new BigDecimal("9"));
		assertAmount("5", existencia(clavo, almacenA));
		assertAmount("4", existencia(clavo, almacenB));

		// an entry that an exit drew on stays where and as it is
		IllegalArgumentException movida = assertThrows(IllegalArgumentException.class, () -> records.addProductoStock(entrada1,
				new Date(inicio), almacenB, new BigDecimal("10"), new BigDecimal("5")));
		// This message is the refusal shown when an exit has already drawn on the entry.
		assertEquals("No se puede modificar la cantidad o el almacén por que ya posee movimientos de salida", movida.getMessage());
		// The refused change leaves warehouse A's stock as it was.
		assertAmount("5", existencia(clavo, almacenA));
	}

	@Test
	void valuesExitsByEachMethodAndDeliversPendingOnesOnTheNextEntry() {
		// last in, first out takes the newest entry first; average cost prices every part alike
		int ueps = producto("TORNILLO", "UEPS");
		int cpp = producto("TUERCA", "CPP");
		// entradas[0] holds the UEPS product's two entries and entradas[1] the CPP product's.
		int[][] entradas = new int[2][];
		int i = 0;
		for (int producto : new int[] { ueps, cpp }) {
			entradas[i++] = new int[] { records.saveProductoMovimiento(movimiento(producto, almacenA, 0, "10", "5"), false),
					records.saveProductoMovimiento(movimiento(producto, almacenA, 1, "10", "7"), false) };
		}
		int salidaUeps = records.applyProductoMovimiento(movimiento(ueps, almacenA, 2, "12", "0"), false)[0];
		// 12 = all 10 units of the newer entry at 7 plus 2 units of the older at 5.
		assertEquals(Set.of(entradas[0][1] + ":10@7", entradas[0][0] + ":2@5"), desglose(salidaUeps));
		// (10 x 5 + 10 x 7) / 20
		int salidaCpp = records.applyProductoMovimiento(movimiento(cpp, almacenA, 2, "12", "0"), false)[0];
		// The parts still follow entry order, 10 units from the first entry and 2 from the second.
		// Only the cost is averaged: 120 / 20 = 6.
		assertEquals(Set.of(entradas[1][0] + ":10@6", entradas[1][1] + ":2@6"), desglose(salidaCpp));

		// with nothing in the other warehouse: refused, unless left pending of delivery
		IllegalArgumentException negativa = assertThrows(IllegalArgumentException.class,
				() -> records.applyProductoMovimiento(movimiento(cpp, almacenB, 3, "3", "0"), false));
		// The message names the product by its descripcion, "Material " plus its code.
		assertEquals("El movimiento ocasiona una existencia negativa para el producto: Material TUERCA", negativa.getMessage());
		// With the flag set the same exit is accepted, with no exit id (0) and a pending id in the
		// second element. The stock stays 0 instead of going negative.
		int[] pendiente = records.applyProductoMovimiento(movimiento(cpp, almacenB, 3, "3", "0"), true);
		assertEquals(0, pendiente[0]);
		assertAmount("0", existencia(cpp, almacenB));

		// the next entry there delivers it first
		records.saveProductoMovimiento(movimiento(cpp, almacenB, 4, "5", "8"), true);
		// The entry of 5 at hour 4 first delivers the pending 3, so the virtual movement shows 3
		// delivered and 3 consumed, and 5 - 3 = 2 stays in stock.
		ProductoMovimientoVirtualDto virtual = contexts.empresa().productoMovimientoDao().findVirtualMovement(FilterBuilders.byId(pendiente[1]));
		assertAmount("3", virtual.getEntregado());
		assertAmount("3", virtual.getConsumido());
		assertAmount("2", existencia(cpp, almacenB));
	}

	List<String> porCaducar(Integer dias) {
		// A null dias passes a null date, which lists every perishable entry with stock left.
		// Otherwise the limit is now plus dias days.
		return consultas.findMovimientosProductoPorFecha(dias == null ? null : new Date(System.currentTimeMillis() + dias * 24 * HORA))
				.stream().map(m -> m.getProductoCodigo() + ":" + m.getCantidad().stripTrailingZeros().toPlainString())
				.collect(Collectors.toList());
	}

	@Test
	void listsWhatIsLeftOfPerishableEntriesByTheirExpiry() {
		// Only LECHE is perishable. ARROZ gets the same expiry below but never appears in the
		// list.
		int leche = producto("LECHE", "PEPS", true);
		int arroz = producto("ARROZ", "PEPS", false);
		ProductoMovimientoDto primera = movimiento(leche, almacenA, 0, "10", "1");
		primera.setCaducidad(new Date(System.currentTimeMillis() + 5 * 24 * HORA));
		records.saveProductoMovimiento(primera, false);
		ProductoMovimientoDto segunda = movimiento(leche, almacenA, 1, "10", "1");
		segunda.setCaducidad(new Date(System.currentTimeMillis() + 30 * 24 * HORA));
		records.saveProductoMovimiento(segunda, false);
		ProductoMovimientoDto noPerecedero = movimiento(arroz, almacenA, 0, "10", "1");
		noPerecedero.setCaducidad(primera.getCaducidad());
		records.saveProductoMovimiento(noPerecedero, false);

		// the first entry, less the 4 the first exit drew on it
		records.applyProductoMovimiento(movimiento(leche, almacenA, 2, "4", "1"), false);
		// Within 10 days only the first entry, due in 5, is listed with 10 - 4 = 6. Without a
		// limit, the entry due in 30 days follows with its 10.
		assertEquals(List.of("LECHE:6"), porCaducar(10));
		assertEquals(List.of("LECHE:6", "LECHE:10"), porCaducar(null));

		// an entry taken out whole is no longer listed
		records.applyProductoMovimiento(movimiento(leche, almacenA, 3, "6", "1"), false);
		// The exit of 6 uses up the first entry. The second falls beyond 10 days, so nothing is
		// listed.
		assertEquals(List.of(), porCaducar(10));
	}

	/** The kardex rows of a product in warehouse A: reference, entry (+) or exit (-), cost, running stock. */
	List<String> kardex(int producto) {
		// Asks the kardex report for warehouse A and the given product up to now. getData returns
		// an Object that is cast to JasperPrint.
		JasperPrint print = (JasperPrint) contexts.spring.getBean(InventoryReportData.class).getData(new HashMap<>(Map.of(
				"reporte", "ProductoKardex", "almacenId", almacenA, "productoId", producto, "hasta", new Date())));
		List<String> texts = ReportTemplatesTest.texts(print);
		DecimalFormat numero = new DecimalFormat("#,##0.00");
		numero.setParseBigDecimal(true);
		// Parses report text in the "#,##0.00" pattern into a BigDecimal. For example, "1,234.50"
		// becomes 1234.5, printed without trailing zeros.
		Function<String, String> n = t -> ((BigDecimal) numero.parse(t, new ParsePosition(0))).stripTrailingZeros().toPlainString();
		List<String> rows = new ArrayList<>();
		// after the title (4) and the headers (6), six texts a row: date, reference, entry, exit, cost, stock
		for (int i = 10; i + 6 <= texts.size(); i += 6) {
			List<String> row = texts.subList(i, i + 6);
			// An empty entry column marks an exit. The row then shows "-" with the exit column's
			// quantity.
			rows.add(row.get(1) + ":" + (row.get(2).isEmpty() ? "-" + n.apply(row.get(3)) : "+" + n.apply(row.get(2)))
					+ "@" + n.apply(row.get(4)) + "=" + n.apply(row.get(5)));
		}
		return rows;
	}

	@Test
	void listsEachProductsMovementsWithItsRunningStock() {
		int clavo = producto("CLAVO", "PEPS");
		int tuerca = producto("TUERCA", "CPP");
		// Columns: E for entry or S for exit, product, hour, quantity, cost, and the observaciones
		// that become the kardex reference.
		String[][] movimientos = { { "E", "clavo", "0", "10", "5", "Compra 1" }, { "E", "tuerca", "0", "8", "2", "Compra 2" },
				{ "S", "clavo", "1", "3", "9", "Ticket T-0001" }, { "E", "clavo", "2", "4", "6", "Compra 3" },
				{ "S", "tuerca", "2", "5", "3", "Ticket T-0002" }, { "S", "clavo", "3", "2", "0", "Merma" } };
		for (String[] m : movimientos) {
			ProductoMovimientoDto movimiento = movimiento("clavo".equals(m[1]) ? clavo : tuerca, almacenA, Integer.parseInt(m[2]), m[3], m[4]);
			movimiento.setObservaciones(m[5]);
			if ("E".equals(m[0])) {
				records.saveProductoMovimiento(movimiento, false);
			} else {
				// Exits carry the cost given here, which the kardex rows below show as 9, 3 and 0.
				records.applyProductoMovimiento(movimiento, false);
			}
		}
		// the other warehouse's stock is not in this kardex
		records.saveProductoMovimiento(movimiento(clavo, almacenB, 1, "7", "5"), false);

		// Running stock: 10, then 10 - 3 = 7, 7 + 4 = 11, 11 - 2 = 9. The entry of 7 in warehouse
		// B is not counted.
		assertEquals(List.of("Compra 1:+10@5=10", "Ticket T-0001:-3@9=7", "Compra 3:+4@6=11", "Merma:-2@0=9"), kardex(clavo));
		// 8 in, then 8 - 5 = 3.
		assertEquals(List.of("Compra 2:+8@2=8", "Ticket T-0002:-5@3=3"), kardex(tuerca));
		assertAmount("9", existencia(clavo, almacenA));
	}

	@Test
	void keepsApartEntitiesWhoseValuesSitUnderOtherAttributes() {
		// Works on the attribute DAO directly, without RecordService.
		ProductAttributeDao atributos = contexts.empresa().atributoProductoDao();
		int[] ids = new int[2];
		String[] nombres = { "Color exterior", "Color interior" };
		for (int i = 0; i < 2; i++) {
			AtributoProductoDto atributo = new AtributoProductoDto();
			atributo.setNombre(nombres[i]);
			// Both attributes offer the same two values.
			atributo.setValores("{\"Rojo\":1,\"Azul\":2}");
			ids[i] = atributos.insertAttribute(atributo);
		}
		GrupoAtributoProductoDto grupo = new GrupoAtributoProductoDto();
		grupo.setNombre("Colores");
		// The group maps the two attribute ids to positions 1 and 2.
		grupo.setAtributos(new JSONObject().put(Integer.toString(ids[0]), 1).put(Integer.toString(ids[1]), 2).toString());
		int grupoId = atributos.insertGroup(grupo);

		// An entity is keyed by the value held under each attribute id. Swapping which attribute
		// holds Rojo and which holds Azul must give another entity.
		int rojoAzul = atributos.getOrCreateEntity(grupoId,
				new JSONObject().put(Integer.toString(ids[0]), "Rojo").put(Integer.toString(ids[1]), "Azul"));
		int azulRojo = atributos.getOrCreateEntity(grupoId,
				new JSONObject().put(Integer.toString(ids[0]), "Azul").put(Integer.toString(ids[1]), "Rojo"));

		assertNotEquals(rojoAzul, azulRojo);
		// Asking again with the first pair of values finds the entity already created, with no new
		// one made.
		assertEquals(rojoAzul, atributos.findEntityId(grupoId,
				new JSONObject().put(Integer.toString(ids[0]), "Rojo").put(Integer.toString(ids[1]), "Azul")));
	}

	@Test
	void importLeavesAnExistingProductWithoutCategoryWhenItsRowNamesNone() {
		CategoriaProductoDto categoria = new CategoriaProductoDto();
		categoria.setNombre("Ferreteria");
		// The category is saved with the two null arguments.
		contexts.empresa().categoriaProductoDao().saveCategory(categoria, null, null);
		int clavo = producto("CLAVO", "PEPS");
		ProductoDto fila = contexts.empresa().productoDao().findProducto(FilterBuilders.byId(clavo));
		fila.setCategoriaNombre("Ferreteria");
		// The first import sets the category named on the row.
		contexts.empresa().productoDao().importPrices(List.of(fila), new HashMap<>());

		fila = contexts.empresa().productoDao().findProducto(FilterBuilders.byId(clavo));
		fila.setCategoriaNombre(null);
		// The second import passes the same row with a null category name.
		contexts.empresa().productoDao().importPrices(List.of(fila), new HashMap<>());

		// After the import with no category name, categoriaId reads 0.
		assertEquals(0, contexts.empresa().productoDao().findProducto(FilterBuilders.byId(clavo)).getCategoriaId());
	}

	@Test
	void detailsTheProfitOfAKitWhoseSaleConsumedNoStockedComponent() {
		// a kit sold for a service only: its exit is virtual and no component exit is written
		ProductoDto dto = kit("INSTALACION");
		// The kit is also marked noSeVende before saving.
		dto.setNoSeVende(true);
		int kit = records.saveProducto(dto);
		// An exit of 2 at 50 for a kit with no components and no inventory.
		records.applyProductoMovimiento(movimiento(kit, almacenA, 1, "2", "50"), false);

		JasperPrint print = (JasperPrint) contexts.spring.getBean(InventoryReportData.class).getData(new HashMap<>(Map.of(
				"reporte", "UtilidadesDetalle", "almacenId", almacenA, "productoId", kit,
				"desde", new Date(inicio), "hasta", new Date())));
		// The detail report still lists the kit's exit under "Registro de Salida".
		assertTrue(ReportTemplatesTest.texts(print).contains("Registro de Salida"));
	}

	/** A kit "Paquete de instalación" with no components, kept out of the inventory. */
	public static ProductoDto kit(String codigo) {
		// Public and static so other tests can build the same kit. inventario is false and extra
		// holds an empty "kit" object, so it has no components.
		ProductoDto dto = new ProductoDto();
		dto.setCodigo(codigo);
		dto.setDescripcion("Paquete de instalación");
		dto.setTipo("Kit/Receta");
		dto.setCostoVenta(BigDecimal.ZERO);
		dto.setInventario(false);
		dto.setMetodoInventario("PEPS");
		dto.setSeccion("");
		dto.setFamilia("");
		dto.setMinimo(BigDecimal.ZERO);
		dto.setMaximo(BigDecimal.ZERO);
		dto.setExtra("{\"kit\":{}}");
		return dto;
	}
}
