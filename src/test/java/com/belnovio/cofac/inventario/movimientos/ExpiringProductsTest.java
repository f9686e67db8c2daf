package com.belnovio.cofac.inventario.movimientos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Punto de Venta > Productos por Caducar: the entries of perishable products that expire by the
 * picked date, with what is left of each after the exits drew on it ("### obtenerProductosPorCaducar").
 */
class ExpiringProductsTest {

	static final long DIA = 86_400_000L;

	TestDataContexts contexts;
	RecordService records;
	int almacen;
	long hoy = System.currentTimeMillis();

	@BeforeEach
	void start() {
		contexts = new TestDataContexts("t23_caducar", 951_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("ABARROTES");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		records = contexts.recordService();
		AlmacenProductoDto dto = new AlmacenProductoDto();
		dto.setClave("A");
		dto.setDescripcion("Matriz");
		almacen = records.saveAlmacenProducto(dto);
	}

	@AfterEach
	void stop() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	int producto(String codigo, boolean perecedero) {
		ProductoDto dto = new ProductoDto();
		dto.setCodigo(codigo);
		dto.setDescripcion(codigo);
		dto.setTipo("Producto");
		dto.setNoSeVende(true);
		dto.setCostoVenta(BigDecimal.ZERO);
		dto.setInventario(true);
		dto.setPerecedero(perecedero);
		dto.setMetodoInventario("PEPS");
		dto.setSeccion("");
		dto.setFamilia("");
		dto.setMinimo(BigDecimal.ZERO);
		dto.setMaximo(BigDecimal.ZERO);
		return records.saveProducto(dto);
	}

	ProductoMovimientoDto movimiento(int producto, int dia, String cantidad, Integer caduca) {
		ProductoMovimientoDto dto = new ProductoMovimientoDto();
		dto.setProductoId(producto);
		dto.setAlmacenId(almacen);
		dto.setFecha(new Date(hoy - (10 - dia) * DIA));
		dto.setCaducidad(caduca == null ? null : new Date(hoy + caduca * DIA));
		dto.setCantidad(new BigDecimal(cantidad));
		dto.setCosto(BigDecimal.ONE);
		dto.setObservaciones("");
		return dto;
	}

	List<String> porCaducar(Integer dias) {
		return contexts.spring.getBean(CatalogoDao.class).findMovimientosProductoPorFecha(dias == null ? null : new Date(hoy + dias * DIA))
				.stream().map(m -> m.getProductoCodigo() + ":" + m.getCantidad().stripTrailingZeros().toPlainString())
				.collect(Collectors.toList());
	}

	@Test
	void listsWhatIsLeftOfPerishableEntriesByTheirExpiry() {
		int leche = producto("LECHE", true);
		int arroz = producto("ARROZ", false);
		records.saveProductoMovimiento(movimiento(leche, 0, "10", 5), false);
		records.saveProductoMovimiento(movimiento(leche, 1, "10", 30), false);
		records.saveProductoMovimiento(movimiento(arroz, 0, "10", 5), false);

		// the first entry, less the 4 the first exit drew on it
		records.applyProductoMovimiento(movimiento(leche, 2, "4", null), false);
		assertEquals(List.of("LECHE:6"), porCaducar(10));
		assertEquals(List.of("LECHE:6", "LECHE:10"), porCaducar(null));

		// an entry taken out whole is no longer listed
		records.applyProductoMovimiento(movimiento(leche, 3, "6", null), false);
		assertEquals(List.of(), porCaducar(10));
	}
}
