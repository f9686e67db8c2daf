/*
 * Declares the reporting operations: filled JasperReports documents (JasperPrint), org.json
 * objects, XML and text renderings, bytes, DTO lists and maps. Most print methods take an int
 * plantillaId first. Inputs use java.util.Date, LocalDate, LocalDateTime or YearMonth, so callers
 * must pass the date type each signature names. The maps returned by getCuentasArbol and
 * getMapaTotales have the same type that printMapReport takes.
 */
package com.belnovio.cofac.report;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CentradoMovimientosBancariosDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AsistenciaReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteDto;
import com.belnovio.cofac.dto.empresa.support.ResumenCfdiRelacionadosDto;
import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.json.JSONObject;

public interface ReportService2 {


    /**
     * The four CorteCaja lookups all take an int id and return CorteCajaDtoSupport.
     * getCorteCajaTexto takes the same id and returns a String.
     */
    CorteCajaDtoSupport getCorteCaja(int id);

    CorteCajaDtoSupport getCorteCajaDetalle(int id);

    CorteCajaDtoSupport getCorteCajaResumen(int id);

    CorteCajaDtoSupport getCorteCajaTotales(int id);

    String getCorteCajaTexto(int id);

    /**
     * In JasperReports a JasperPrint is a report already filled with data and ready to export or
     * view.
     */
    JasperPrint printReport(int plantillaId, int orientation, String titulo, String usuario);

    JasperPrint printReportByDate(int plantillaId, int orientation, Date fecha);

    JasperPrint printRangeReport(int plantillaId, Date inicio, Date fin, String usuario, int id, String nombre);

    /**
     * Takes the same plantillaId and Date range as printRangeReport plus an int modo, and returns
     * JSON instead of a filled report.
     */
    JSONObject getRangeSummaryJson(int plantillaId, Date inicio, Date fin, int modo);

    /**
     * Takes a single Date, while the printMes methods below take a YearMonth.
     */
    JasperPrint printMonthlyReport(int plantillaId, int modo, Date fecha, boolean isc, boolean detalle);

    /**
     * printPeriodReport and printPeriodDocument have identical parameter lists, so only the method
     * name chooses between them.
     */
    JasperPrint printPeriodReport(int plantillaId, int modo, Date inicio, Date fin);

    JasperPrint printPeriodDocument(int plantillaId, int modo, Date inicio, Date fin);

    String getDocumentText(int id);

    /**
     * getIngresoXml, getIngresoText and printIngreso take the IngresoDto itself rather than an id.
     */
    String getIngresoXml(IngresoDto ingreso);

    String getIngresoText(IngresoDto ingreso);

    JasperPrint printIngreso(IngresoDto ingreso);

    String getEgresoXml(EgresoDto egreso);

    /**
     * Combines a LocalDate range with a list of uuid strings and a boolean.
     */
    ResumenCfdiRelacionadosDto getCfdiRelacionadosResumen(int id, LocalDate fechaInicio, LocalDate fechaFin, List<String> uuids, boolean mostrar);

    /**
     * The four Date parameters share a type, so the compiler cannot catch arguments passed in the
     * wrong order.
     */
    ResumenParaGraficaDto getResumenGrafica(boolean incluirCanceladas, boolean incluirEgreso, int modo, int ejercicio, Date fecha, Date inicio, Date fin, Date extra);

    /**
     * Five int parameters follow the dates, so a swapped argument also compiles silently here.
     */
    JSONObject getJsonPeriodo(LocalDate inicio, LocalDate fin, boolean expo, int tipo, boolean deslPago, int vigencia, int drecho, int timbres);

    String getRetencionEmitidaXml(RetencionPagoEmitidoDto retencion);

    String getRetencionRecibidaXml(RetencionPagoRecibidoDto retencion);

    /**
     * getAntiguedadSaldosPorFecha drops the boolean, adds a Date and puts usuario second.
     */
    List<AntiguedadSaldosDto> getAntiguedadSaldos(int id, boolean isc, String usuario);

    List<AntiguedadSaldosDto> getAntiguedadSaldosPorFecha(int id, String usuario, Date fecha);

    /**
     * getJsonMovimientos and getJsonMovimientosResumen take identical parameters: a String, two
     * Dates and a boolean.
     */
    JSONObject getJsonMovimientos(String cta, Date i, Date f, boolean isc);

    JSONObject getJsonMovimientosResumen(String cta, Date i, Date f, boolean isc);

    /**
     * Takes LocalDateTime bounds, unlike the Date ranges elsewhere.
     */
    JasperPrint printDateTimeRange(int plantillaId, LocalDateTime inicio, LocalDateTime fin);

    CentradoMovimientosBancariosDto getCentradoMovimientos(int ejercicio, int mes);

    JasperPrint printByName(int idEmisor, String nombre);

    /**
     * printIdsConFlag takes the same List<Integer> plus one boolean.
     */
    JasperPrint printIds(List<Integer> ids);

    /**
     * The rate is a BigDecimal, so it keeps its exact decimal scale.
     */
    List<EmpleadoImpuestoSobreNominaDto> getImpuestoSobreNomina(LocalDateTime i, LocalDateTime f, BigDecimal tasaImpuesto,String tipo);

    /**
     * These four lookups return List<String>, and getListaCadenas and getListaRegistros share
     * exactly the same parameters.
     */
    List<String> getFechasPorTexto(LocalDate inicio,String filtro);
    List<String> getListaCadenas(LocalDate fecha,String nombre);
    List<String> getListaRegistros(LocalDate fecha,String nombre);
    List<String> getListaPeriodo(LocalDate inicio,LocalDate fin ,String nombre);
    
    
    /*----------------------------------RRHH-----------------------------------*/
    List<AnualSueldosSalariosDto> getSueldosAnuales(int ejercicio,LocalDate inicio,LocalDate fin);
    List<AsistenciaReporteDto> getAsistencias(LocalDate i,LocalDate f,String str,String depto);
    List<VacacionesReporteDto> getVacaciones(int id,int status, String nom,String depto, boolean inst,boolean ext);
    List<SaldoMovimientosNominaDtoSupport> getSaldoMovimientosNomina(String nombre,String dpto,LocalDate fecha,boolean cancelados,int tipo);
    /**
     * Takes an id and a name, while FileService.getArchivoData takes only an id.
     */
    byte[] getArchivoBytes(int id,String nom);
    
    
    
    
    /**
     * Keys and value types in the Map<String,Object> are not checked by the compiler.
     */
    JasperPrint printMapReport(Map<String, Object> datos);
    
    /**
     * Takes a list of CuentaContableTreeDto along with the Date range and returns a map.
     */
    Map<String, Object> getCuentasArbol(Date i, Date f, int tipoCatalogo,List<CuentaContableTreeDto> cuentas);
    
    Map<String, Object> getMapaTotales(int modo,int id,int ejercicio, int mes, int tipoCatalogo, int mayor);

    JasperPrint printFechas(Date inicio, Date fin, boolean proyecto);

    JasperPrint printIdsConFlag(List<Integer> ids, boolean proyecto);

    /**
     * Three JSON variants over the same Date range; the resumen and detalle forms add the boolean
     * proyecto, as printFechas and printIdsConFlag do.
     */
    JSONObject getJsonFechas(Date inicio, Date fin);

    JSONObject getJsonFechasResumen(Date inicio, Date fin, boolean proyecto);

    JSONObject getJsonFechasDetalle(Date inicio, Date fin, boolean proyecto);

    /**
     * All five ContabilidadElectronica methods return the same DTO.
     * getContabilidadElectronicaCompleta adds two booleans, and the last three share one parameter
     * list.
     */
    ContabilidadElectronicaDto getContabilidadElectronica(int ejercicio, int año, boolean subdirecciones, boolean migrado);

    ContabilidadElectronicaDto getContabilidadElectronicaCompleta(int ejercicio, int año, boolean subdirecciones, boolean migrado, boolean arch, boolean key);

    ContabilidadElectronicaDto getContabilidadElectronicaPeriodo(int ejercicio, int año, int mes, String enap, boolean test);

    ContabilidadElectronicaDto getContabilidadElectronicaAnual(int ejercicio, int año, int mes, String enap, boolean test);

    ContabilidadElectronicaDto getContabilidadElectronicaMensual(int ejercicio, int año, int mes, String enap, boolean test);

    /**
     * Each of the eleven printMes methods takes only a YearMonth.
     */
    JasperPrint printMes(YearMonth mes);

    JasperPrint printMesResumen(YearMonth mes);

    JasperPrint printMesDetalle(YearMonth mes);

    JasperPrint printMesTotales(YearMonth mes);

    JasperPrint printMesAcumulado(YearMonth mes);

    JasperPrint printMesComparativo(YearMonth mes);

    JasperPrint printMesExtendido(YearMonth mes);

    JasperPrint printMesCompleto(YearMonth mes);

    JasperPrint printMesContable(YearMonth mes);

    JasperPrint printMesFiscal(YearMonth mes);

    JasperPrint printMesOperativo(YearMonth mes);

    /**
     * printJson and printJsonResumen take a plantillaId and a JSONObject; printPorId takes only
     * the plantillaId.
     */
    JasperPrint printJson(int plantillaId, JSONObject json);

    JasperPrint printJsonResumen(int plantillaId, JSONObject json);

    JasperPrint printPorId(int plantillaId);

    /**
     * Takes one ReporteVentasInfoDto and no plantillaId.
     */
    JasperPrint printVentas(ReporteVentasInfoDto data);
}
