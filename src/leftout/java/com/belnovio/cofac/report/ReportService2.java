/*
 * Report and export operations declared without logic of their own. Builders return filled
 * JasperReports JasperPrint documents, and the other methods return JSONObject data, DTO lists,
 * maps, strings or raw bytes. Some types line up: a JSONObject from a getJson method and a Map
 * from getBalanzaContable or getMapaContable have the types that buildReporteJson and
 * buildReporteMapa accept. Date parameters mix java.util.Date, which is an instant, with
 * LocalDate, LocalDateTime and YearMonth, which carry no time zone, so values may need converting
 * between the two kinds.
 */
package com.belnovio.cofac.report;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.ContabilidadElectronicaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AsistenciaReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteDto;
import com.belnovio.cofac.dto.empresa.support.ResumenCfdiRelacionadosDto;
import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ReporteVentasInfoDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;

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
    * The four CorteCaja methods share one int parameter, all return CorteCajaDtoSupport and differ
    * only by name.
    */
   CorteCajaDtoSupport getCorteCaja(int i);

   CorteCajaDtoSupport getCorteCajaDetalle(int i);

   CorteCajaDtoSupport getCorteCajaResumen(int i);

   CorteCajaDtoSupport getCorteCajaTotales(int i);

   JasperPrint buildReporteEmpresa(int i, int i1, String s, String s1);

   JasperPrint buildReporteDia(int i, int i1, Date date);

   JasperPrint buildReportePeriodo(int i, Date date, Date date1, String s, int i1, String s1);

   /**
    * Takes the same leading int and two Dates as buildReportePeriodo but returns JSON data instead
    * of a JasperPrint.
    */
   JSONObject getJsonPeriodo(int i, Date date, Date date1, int i1);

   JasperPrint buildReporteFecha(int i, int i1, Date date, boolean b, boolean b1);

   JasperPrint buildReporteRango(int i, int i1, Date date, Date date1);

   JasperPrint buildReporteRangoResumen(int i, int i1, Date date, Date date1);

   String getFolio(int i);

   /**
    * The Ingreso and Egreso methods take a whole DTO and return their result as a String, not as a
    * file or byte array.
    */
   String getXmlIngreso(IngresoDto ingresoDto);

   String getPdfIngreso(IngresoDto ingresoDto);

   String getXmlEgreso(EgresoDto egresoDto);

   ResumenCfdiRelacionadosDto getResumenCfdiRelacionados(LocalDate localDate, LocalDate localDate1, List<String> list, boolean b);

   /**
    * Takes two booleans, two ints and four Dates; argument order matters because all four Dates
    * share one type, so the compiler cannot catch a swap.
    */
   ResumenParaGraficaDto getResumenGrafica(boolean b, boolean b1, int i, int i1, Date date, Date date1, Date date2, Date date3);

   JSONObject getJsonResumen(Date date, Date date1, int i, boolean b, int i1, int i2);

   String getXmlRetencionEmitida(RetencionPagoEmitidoDto retencionPagoEmitidoDto);

   String getXmlRetencionRecibida(RetencionPagoRecibidoDto retencionPagoRecibidoDto);

   List<AntiguedadSaldosDto> getAntiguedadSaldos(int i, boolean b, String s);

   List<AntiguedadSaldosDto> getAntiguedadSaldosFecha(int i, String s, Date date);

   JSONObject getJsonEstadoCuenta(String s, Date date, Date date1, boolean b);

   JSONObject getJsonEstadoCuentaResumen(String s, Date date, Date date1, boolean b);

   JasperPrint buildReporteHoras(int i, LocalDateTime localDateTime, LocalDateTime localDateTime1);

   List<SaldoDtoSupport> getSaldos(int i, int i1);

   JasperPrint buildReporteCliente(int i, String s);

   /**
    * Accepts a List<Integer>; buildReporteListaFiltro below takes the same kind of list plus one
    * boolean.
    */
   JasperPrint buildReporteLista(List<Integer> list);

   List<EmpleadoImpuestoSobreNominaDto> getImpuestoSobreNomina(LocalDateTime localDateTime, LocalDateTime localDateTime1, BigDecimal bigDecimal, String s);

   List<String> getUuidsFecha(Date date, String s);

   List<String> getFoliosFecha(Date date, String s);

   List<String> getSeriesFecha(Date date, String s);

   List<String> getUuidsRango(Date date, Date date1, String s);

   List<AnualSueldosSalariosDto> getSueldosAnuales(int i, Date date, Date date1);

   List<AsistenciaReporteDto> getAsistencias(LocalDate localDate, LocalDate localDate1, String s, String s1);

   List<VacacionesReporteDto> getVacaciones(int i, int i1, String s, String s1, boolean b, boolean b1);

   /**
    * The only method that returns raw bytes rather than a report, DTO or string.
    */
   byte[] getArchivoBytes(int i, String s);

   JasperPrint buildReporteMapa(Map<String, Object> map);

   Map<String, Object> getBalanzaContable(Date date, Date date1, int i, List<CuentaContableTreeDto> list);

   Map<String, Object> getMapaContable(int i, int i1, int i2, int i3, int i4, int i5);

   JasperPrint buildReporteFechas(Date date, Date date1, boolean b);

   JasperPrint buildReporteListaFiltro(List<Integer> list, boolean b);

   JSONObject getJsonFechas(Date date, Date date1);

   JSONObject getJsonFechasResumen(Date date, Date date1, boolean b);

   JSONObject getJsonFechasDetalle(Date date, Date date1, boolean b);

   /**
    * The five ContabilidadElectronica methods all return ContabilidadElectronicaDto; the three
    * Periodo variants take three ints, a String and a boolean.
    */
   ContabilidadElectronicaDto getContabilidadElectronica(int i, int i1, boolean b, boolean b1);

   ContabilidadElectronicaDto getContabilidadElectronicaCompleta(int i, int i1, boolean b, boolean b1, boolean b2, boolean b3);

   ContabilidadElectronicaDto getContabilidadElectronicaPeriodo(int i, int i1, int i2, String s, boolean b);

   ContabilidadElectronicaDto getContabilidadElectronicaPeriodoResumen(int i, int i1, int i2, String s, boolean b);

   ContabilidadElectronicaDto getContabilidadElectronicaPeriodoDetalle(int i, int i1, int i2, String s, boolean b);

   /**
    * The eleven buildReporteMes methods each take only a YearMonth, so callers pass no day or time
    * of day.
    */
   JasperPrint buildReporteMes(YearMonth yearMonth);

   JasperPrint buildReporteMesResumen(YearMonth yearMonth);

   JasperPrint buildReporteMesDetalle(YearMonth yearMonth);

   JasperPrint buildReporteMesTotales(YearMonth yearMonth);

   JasperPrint buildReporteMesContable(YearMonth yearMonth);

   JasperPrint buildReporteMesFiscal(YearMonth yearMonth);

   JasperPrint buildReporteMesNomina(YearMonth yearMonth);

   JasperPrint buildReporteMesImpuestos(YearMonth yearMonth);

   JasperPrint buildReporteMesIva(YearMonth yearMonth);

   JasperPrint buildReporteMesIsr(YearMonth yearMonth);

   JasperPrint buildReporteMesIeps(YearMonth yearMonth);

   /**
    * Both JSON builders take an int alongside a JSONObject, such as one returned by the getJson
    * methods.
    */
   JasperPrint buildReporteJson(int i, JSONObject jSONObject);

   JasperPrint buildReporteJsonResumen(int i, JSONObject jSONObject);

   JasperPrint buildReporteIndice(int i);

   JasperPrint buildReporteVentas(ReporteVentasInfoDto reporteVentasInfoDto);
}
