package com.belnovio.cofac.config.persistence.dao.inventory;

import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

/**
 * Servicio para generación de reportes de inventario.
 */
public interface InventoryReportService {

    /**
     * Genera el reporte de existencias al momento.
     *
     * @param empresaId identificador de la empresa
     * @param nivel     nivel de agrupación
     * @param boid      identificador asociado
     * @param tipoBoid  tipo asociado al boid
     * @return objeto {@link JasperPrint} con el reporte generado
     */
    JasperPrint buildStockReport(int empresaId, int nivel, String boid, String tipoBoid);

    /**
     * Genera el reporte de existencias a una fecha específica.
     *
     * @param empresaId identificador de la empresa
     * @param nivel     nivel de agrupación
     * @param fecha     fecha objetivo del reporte
     * @return objeto {@link JasperPrint} con el reporte generado
     */
    JasperPrint buildStockReportAt(int empresaId, int nivel, Date fecha);

    /**
     * Genera el reporte de movimientos de inventario.
     *
     * @param empresaId identificador de la empresa
     * @param desde     fecha inicial del rango
     * @param hasta     fecha final del rango
     * @param tipo      tipo de movimiento
     * @param origenId  identificador del origen
     * @param referencia referencia del documento
     * @return objeto {@link JasperPrint} con el reporte generado
     */
    JasperPrint buildMovementReport(int empresaId, Date desde, Date hasta, String tipo, int origenId, String referencia);

    /**
     * Genera un resumen de movimientos de inventario.
     *
     * @param empresaId identificador de la empresa
     * @param desde     fecha inicial del rango
     * @param hasta     fecha final del rango
     * @param origenId  identificador del origen
     * @return objeto JSON con el resumen
     */
    JSONObject buildMovementSummary(int empresaId, Date desde, Date hasta, int origenId);

    /**
     * Genera el reporte de costeo de inventario.
     *
     * @param empresaId   identificador de la empresa
     * @param nivel       nivel de agrupación
     * @param fecha       fecha de referencia
     * @param detallado   indica si el reporte debe ser detallado
     * @param convertido  indica si se deben convertir los costos
     * @return objeto {@link JasperPrint} con el reporte generado
     */
    JasperPrint buildValuationReport(int empresaId, int nivel, Date fecha, boolean detallado, boolean convertido);

    /**
     * Genera el reporte kardex de un producto.
     *
     * @param empresaId identificador de la empresa
     * @param nivel     nivel de agrupación
     * @param desde     fecha inicial del rango
     * @param hasta     fecha final del rango
     * @return objeto {@link JasperPrint} con el reporte generado
     */
    JasperPrint buildKardexReport(int empresaId, int nivel, Date desde, Date hasta);

    /**
     * Prepara el kardex de un producto para impresión.
     *
     * @param empresaId identificador de la empresa
     * @param nivel     nivel de agrupación
     * @param desde     fecha inicial del rango
     * @param hasta     fecha final del rango
     * @return objeto {@link JasperPrint} listo para imprimir
     */
    JasperPrint printKardexReport(int empresaId, int nivel, Date desde, Date hasta);

    /*
     * Los nombres con que la llama la fachada de reportes.
     */

    default JasperPrint obtenerInventariosExistencias(int empresaId, int nivel, String boid, String tipoBoid) {
        return buildStockReport(empresaId, nivel, boid, tipoBoid);
    }

    default JasperPrint obtenerInventariosProductoKardex(int empresaId, int nivel, Date fecha) {
        return buildStockReportAt(empresaId, nivel, fecha);
    }

    default JasperPrint obtenerInventariosMovimientos(int empresaId, Date desde, Date hasta, String tipo, int origenId, String referencia) {
        return buildMovementReport(empresaId, desde, hasta, tipo, origenId, referencia);
    }

    default JSONObject obtenerInventariosMovimientosJson(int empresaId, Date desde, Date hasta, int origenId) {
        return buildMovementSummary(empresaId, desde, hasta, origenId);
    }

    default JasperPrint obtenerInventariosCostoActual(int empresaId, int nivel, Date fecha, boolean detallado, boolean convertido) {
        return buildValuationReport(empresaId, nivel, fecha, detallado, convertido);
    }

    default JasperPrint obtenerInventariosUtilidades(int empresaId, int nivel, Date desde, Date hasta) {
        return buildKardexReport(empresaId, nivel, desde, hasta);
    }

    default JasperPrint obtenerInventariosUtilidadesDetalle(int empresaId, int nivel, Date desde, Date hasta) {
        return printKardexReport(empresaId, nivel, desde, hasta);
    }
}
