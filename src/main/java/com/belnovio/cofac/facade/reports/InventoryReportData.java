/*
 * Builds inventory report data by switching on the "reporte" parameter. Each recognised report
 * name reads its own parameters and calls exactly one data-service query, and every query is
 * scoped by "almacenId". An unknown name throws.
 */
package com.belnovio.cofac.facade.reports;

import java.util.Date;
import java.util.Map;

public class InventoryReportData extends AbstractReport {

	@Override
	protected Object buildData(Map<String, Object> params) {
		// Determinar que tipo de datos son necesarios
		Object op = params.get("reporte");
		Integer almacenId = (Integer) params.get("almacenId");
		// Each name is compared by calling equals on the constant, so a null "reporte" reaches the
		// final exception instead of failing here.
		if ("Existencias".equals(op)) {
			Integer categoriaId = (Integer) params.get("categoriaId");
			String seccion = (String) params.get("seccion");
			String familia = (String) params.get("fammilia");
			return getDataService().printReport(almacenId, categoriaId, seccion, familia);
		} else if ("ProductoKardex".equals(op)) {
			Integer productoId = (Integer) params.get("productoId");
			Date hasta = (Date) params.get("hasta");
			return getDataService().printReportByDate(almacenId, productoId, hasta);
		} else if ("CostoActual".equals(op)) {
			Integer agrupador = (Integer) params.get("agrupador");
			Date hasta = (Date) params.get("hasta");
			// These flags are cast to primitive boolean, so both keys must be present in the map;
			// a missing value fails on unboxing.
			boolean soloConExistencia = (boolean) params.get("soloConExistencia");
			boolean ordenarPorCodigo = (boolean) params.get("ordenarPorCodigo");
			return getDataService().printMonthlyReport(almacenId, agrupador, hasta, soloConExistencia, ordenarPorCodigo);
		} else if ("Utilidades".equals(op)) {
			Integer agrupador = (Integer) params.get("agrupador");
			Date desde = (Date) params.get("desde");
			Date hasta = (Date) params.get("hasta");
			return getDataService().printPeriodReport(almacenId, agrupador, desde, hasta);
		} else if ("UtilidadesDetalle".equals(op)) {
			Integer productoId = (Integer) params.get("productoId");
			Date desde = (Date) params.get("desde");
			Date hasta = (Date) params.get("hasta");
			return getDataService().printPeriodDocument(productoId, almacenId, desde, hasta);
		} else if ("InventarioMovimientos".equals(op)) {
			Date desde = (Date) params.get("desde");
			Date hasta = (Date) params.get("hasta");
			String modo = (String) params.get("tipo");
			String criterio = (String) params.get("periodo");
			Integer tipo = (Integer) params.get("orden");
			// Mind the argument order: "tipo" is passed as the string modo, "orden" as the integer
			// tipo, and "periodo" goes last as criterio.
			return getDataService().printRangeReport(almacenId, desde, hasta, modo, tipo, criterio);
		} else {
			throw new RuntimeException("No se reconoce el reporte para inventarios: " + op);
		}
	}

}
