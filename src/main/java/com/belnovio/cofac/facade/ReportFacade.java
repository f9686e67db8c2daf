/*
 * Implements the ReportService2 operations as thin delegations to report DAOs reached through an
 * injected EmpresaDataContext. Every method writes one debug line and returns the DAO's result
 * unchanged, whether that is a JasperPrint, JSON object, DTO, list, text or bytes. Arguments are
 * passed through in the order they arrive. Calls are grouped by DAO: sales cash cuts and sale
 * prints, inventory, CFDI and income summaries, bank reports, payroll, accounting, electronic
 * accounting and tax calculations. The class keeps no state beyond the injected context, and no
 * method here needs another to have run first.
 */
package com.belnovio.cofac.facade;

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
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.main.EmpresaDataContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class ReportFacade implements ReportService2 {

    /**
     * Each method logs a fixed "###" tag at debug level. Several tags differ from the method's own
     * name and a few are shared by two methods, so match log lines by the tag text.
     */
    Logger log = Logger.getLogger(ReportFacade.class);

    /**
     * Spring injects this field, so on an instance not created by the container it stays null and
     * every method fails with NullPointerException right after logging.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    @Override
    public CorteCajaDtoSupport getCorteCaja(int cajaId) {
        log.debug("### obtenerPrecorteCajaVenta");
        // The sales DAO is fetched from the data context on every call instead of being kept in a
        // field, so each call uses whatever DAO the context returns at that moment.
        return dataContext.reporteVentaDao().buildCashCut( cajaId );
    }

    @Override
    public CorteCajaDtoSupport getCorteCajaDetalle(int cajaId) {
        log.debug("### obtenerPrecorteCajaProveedores");
        // Returns the result of buildCashCutSummary for the same cajaId; getCorteCajaResumen is
        // the method that calls buildCashCutDetail.
        return dataContext.reporteVentaDao().buildCashCutSummary( cajaId );
    }

    @Override
    public CorteCajaDtoSupport getCorteCajaResumen(int cajaId) {
        log.debug("### obtenerCorteCajaVenta");
        return dataContext.reporteVentaDao().buildCashCutDetail( cajaId );
    }

    @Override
    public CorteCajaDtoSupport getCorteCajaTotales(int cajaId) {
        log.debug("### obtenerCorteCajaProveedores");
        // Returns buildCashCutTotals for the given cajaId with nothing added here.
        return dataContext.reporteVentaDao().buildCashCutTotals( cajaId );
    }

    @Override
    public String getCorteCajaTexto(int cajaId) {
        log.debug("### obtenerImpresionTicketCfdi");
        // The string comes straight from getCashCutReference; no formatting happens in this class.
        return dataContext.reporteVentaDao().getCashCutReference( cajaId );
    }

    // Inventarios

    @Override
    public JasperPrint printReport(int grupo, int subgrupo,
                                   String catalogo,
                                   String formato) {
        // The group and subgroup ids and the catalogo and formato strings go to
        // obtenerInventariosExistencias as given, and none of them is checked here.
        log.debug("### obtenerInventariosExistencias");
        return dataContext.reporteInventariosDao().obtenerInventariosExistencias(grupo, subgrupo, catalogo, formato);
    }

    @Override
    public JasperPrint printReportByDate(int productId, int warehouseId,
                                         Date date) {
        log.debug("### obtenerInventariosProductoKardex");
        // The Date is forwarded unchanged, so a null date reaches the DAO as null.
        return dataContext.reporteInventariosDao().obtenerInventariosProductoKardex(productId, warehouseId, date);
    }

    @Override
    public JasperPrint printRangeReport(int productoId, Date inicio, Date hasta, String formato, int almacenId, String agrupar) {
        log.debug("### obtenerInventariosMovimientos");
        // All six arguments keep their order, with almacenId and agrupar after formato, which
        // matches the DAO method's parameter order.
        return dataContext.reporteInventariosDao().obtenerInventariosMovimientos(productoId, inicio, hasta, formato, almacenId, agrupar);
    }

    @Override
    public JSONObject getRangeSummaryJson(int productoId, Date inicio, Date hasta, int almacenId) {
        log.debug("### obtenerInventariosMovimientos");
        // Returns a JSON view of the same product, dates and warehouse as printRangeReport,
        // without format or grouping, and logs the same tag as that method.
        return dataContext.reporteInventariosDao().obtenerInventariosMovimientosJson(productoId, inicio, hasta, almacenId);
    }

    @Override
    public JasperPrint printMonthlyReport(int productId, int warehouseId,
                                          Date month, boolean fast, boolean details) {
        log.debug("### obtenerInventariosCostoActual");
        // The fast and details flags are passed through untouched; they change only what the DAO
        // builds.
        return dataContext.reporteInventariosDao().obtenerInventariosCostoActual(productId, warehouseId, month, fast, details);
    }

    @Override
    public JasperPrint printPeriodReport(int productoId, int almacenId, Date ini, Date fin) {
        log.debug("### obtenerInventariosUtilidades");
        // Takes the same four arguments as printPeriodDocument but calls
        // obtenerInventariosUtilidades instead of its Detalle variant.
        return dataContext.reporteInventariosDao().obtenerInventariosUtilidades(productoId, almacenId, ini, fin);
    }

    @Override
    public JasperPrint printPeriodDocument(int productId, int warehouseId,
                                           Date ini, Date fin) {
        log.debug("### obtenerInventariosUtilidadesDetalle");
        return dataContext.reporteInventariosDao().obtenerInventariosUtilidadesDetalle(productId, warehouseId, ini, fin);
    }

    @Override
    public String getDocumentText(int cotizacionId) {
        log.debug("### obtenerCotizacion");
        // Returns the text that buildReportTitle builds from cotizacionId.
        return dataContext.reporteDao().buildReportTitle(cotizacionId);
    }

    @Override
    public String getIngresoXml(IngresoDto orden) {
        log.debug("### obtenerFacturaIngresoCfdi");
        // Three methods here take an IngresoDto: this one returns buildIncomeReport's string,
        // getIngresoText returns buildIncomeSummary's string, and printIngreso returns
        // printIncome's JasperPrint.
        return dataContext.reporteDao().buildIncomeReport(orden);
    }

    @Override
    public String getIngresoText(IngresoDto orden) {
        log.debug("### obtenerFacturaIngresoCfdiPreview");
        return dataContext.reporteDao().buildIncomeSummary(orden);
    }

    @Override
    public JasperPrint printIngreso(IngresoDto orden) {
        log.debug("### obtenerAcuseCancelacionIngreso");
        return dataContext.reporteDao().printIncome(orden);
    }

    @Override
    public String getEgresoXml(EgresoDto orden) {
        log.debug("### obtenerFacturaEgresoCfdi");
        // Delegates to buildEgresoReport; income and expense XML come from separate DAO methods on
        // the same reporteDao.
        return dataContext.reporteDao().buildEgresoReport(orden);
    }

    @Override
    public ResumenCfdiRelacionadosDto getCfdiRelacionadosResumen(int emisor, LocalDate desde, LocalDate hasta, List<String> tipos, boolean relacionados) {
        log.debug("### obtenerResumenEmitidosCfdiRelacionados");
        // The tipos list and the relacionados flag are forwarded as given, along with the emisor
        // id and the LocalDate range.
        return dataContext.reporteDao().buildRelatedSummary(emisor, desde, hasta, tipos, relacionados);
    }

    @Override
    public ResumenParaGraficaDto getResumenGrafica(boolean incluirIva, boolean incluirTraslados, int emisorId, int sucursalId, Date desdeIngresos, Date hastaIngresos, Date desdeCompras, Date hastaCompras) {
        log.debug("### obtenerIngresosEgresosSumarizados");
        // The four Date arguments are two ranges, income first and then purchases. A swap between
        // them would still compile, so keep this order in line with the DAO signature.
        return dataContext.reporteDao().buildChartSummary(incluirIva, incluirTraslados, emisorId, sucursalId, desdeIngresos, hastaIngresos, desdeCompras, hastaCompras);
    }

    @Override
    public JSONObject getJsonPeriodo(LocalDate desde, LocalDate hasta, boolean aplicarIsr, int isrRegimen, boolean aplicarIva, int ivaRegimen, int ivaPeriodicidad, int ivaModalidad) {
        log.debug("### obtenerIngresosVentas");
        // The four int regime, periodicity and modality codes come after their flags, and a swap
        // among them would still compile, so order matters.
        return dataContext.reporteDao().buildTaxSummary(desde, hasta, aplicarIsr, isrRegimen, aplicarIva, ivaRegimen, ivaPeriodicidad, ivaModalidad);
    }

    @Override
    public String getRetencionEmitidaXml(RetencionPagoEmitidoDto orden) {
        log.debug("### obtenerCfdiRetencionesEmitido");
        // Issued and received withholdings go to separate DAO methods: buildRetencionEmitida here
        // and buildRetencionRecibida below.
        return dataContext.reporteDao().buildRetencionEmitida(orden);
    }

    @Override
    public String getRetencionRecibidaXml(RetencionPagoRecibidoDto orden) {
        log.debug("### obtenerCfdiRetencionesRecibido");
        return dataContext.reporteDao().buildRetencionRecibida(orden);
    }

    @Override
    public List<AntiguedadSaldosDto> getAntiguedadSaldos(int semanas, boolean vencidos, String clienteId) {
        log.debug("### obtenerAntiguedadSaldos");
        // Forwards semanas, the vencidos flag and clienteId, which is a String here and not an int
        // id.
        return dataContext.bancosReportesDao().buildAgingReport(semanas, vencidos, clienteId);
    }

    @Override
    public List<AntiguedadSaldosDto> getAntiguedadSaldosPorFecha(int semanas, String clienteId, Date fecha) {
        log.debug("### obtenerAntiguedadSaldosCliente");
        // Unlike getAntiguedadSaldos, this method takes no vencidos flag and adds a cutoff Date
        // after clienteId.
        return dataContext.bancosReportesDao().buildAgingByDate(semanas, clienteId, fecha);
    }

    @Override
    public JSONObject getJsonMovimientos(String movimiento, Date desde, Date hasta, boolean soloReferencias) {
        log.debug("### obtenerRevisionCantidades");
        // This method and getJsonMovimientosResumen share one debug tag; they differ in the DAO
        // method and in the meaning of the trailing flag.
        return dataContext.bancosReportesDao().buildJsonReport(movimiento, desde, hasta, soloReferencias);
    }

    @Override
    public JSONObject getJsonMovimientosResumen(String movimiento, Date desde, Date hasta, boolean soloRedas) {
        log.debug("### obtenerRevisionCantidades");
        return dataContext.bancosReportesDao().buildJsonSummary(movimiento, desde, hasta, soloRedas);
    }

    @Override
    public JasperPrint printDateTimeRange(int cuentaId, LocalDateTime inicio, LocalDateTime hasta) {
        log.debug("### obtenerMovimientosBancarios");
        // Uses a LocalDateTime range, while the other bank reports here take java.util.Date.
        return dataContext.bancosReportesDao().printLedgerReport(cuentaId, inicio, hasta);
    }

    @Override
    public CentradoMovimientosBancariosDto getCentradoMovimientos(int anio, int mes) {
        log.debug("### obtenerConcentradoMovimientosBancarios");
        // Forwards anio and mes as plain ints; no range check on the month is made here.
        return dataContext.bancosReportesDao().buildCenteredBankMovements(anio, mes);
    }

    @Override
    public JasperPrint printByName(int nominaId, String departamento) {
        log.debug("### obtenerListaRayaNomina");
        // Builds the print for one nominaId, filtered by the departamento string.
        return dataContext.reporteNominaDao().buildPayrollReport(nominaId, departamento);
    }

    @Override
    public JasperPrint printIds(List<Integer> ids) {
        log.debug("### obtenerListaRayaFiniquito");
        // The id list is passed as given, so an empty or null list is handled by the DAO.
        return dataContext.reporteNominaDao().buildPayrollReportByIds(ids);
    }

    @Override
    public List<EmpleadoImpuestoSobreNominaDto> getImpuestoSobreNomina(LocalDateTime desde, LocalDateTime hasta, BigDecimal limiteInferior, String departamento) {
        log.debug("### obtenerCalculoImpuestoSobreNomina");
        // limiteInferior is a BigDecimal and is forwarded unchanged with the LocalDateTime range
        // and department.
        return dataContext.reporteNominaDao().findEmployeeTaxReport(desde, hasta, limiteInferior, departamento);
    }

    @Override
    public List<String> getFechasPorTexto(LocalDate desde, String opciones) {
        log.debug("### generarDispMagReingresosNomina");
        // This method and the two after it take the same (desde, opciones) pair but call
        // listPayrollFolios, listPayrollFolioCodes and listPayrollUuids respectively.
        return dataContext.reporteNominaDao().listPayrollFolios(desde, opciones);
    }

    @Override
    public List<String> getListaCadenas(LocalDate desde, String opciones) {
        log.debug("### generarDispMagModificacionesNomina");
        return dataContext.reporteNominaDao().listPayrollFolioCodes(desde, opciones);
    }

    @Override
    public List<String> getListaRegistros(LocalDate desde, String opciones) {
        log.debug("### generarDispMagBajasNomina");
        return dataContext.reporteNominaDao().listPayrollUuids(desde, opciones);
    }

    @Override
    public List<String> getListaPeriodo(LocalDate desde, LocalDate hasta, String opciones) {
        log.debug("### generarSuaTrabajadores");
        // The only one of the four String-list methods that takes an end date, which it passes to
        // listPayrollUuidsInRange.
        return dataContext.reporteNominaDao().listPayrollUuidsInRange(desde, hasta, opciones);
    }

    @Override
    public List<AnualSueldosSalariosDto> getSueldosAnuales(int emisorId, LocalDate desde, LocalDate hasta) {
        log.debug("### obtenerDeclaracionAnualSueldosSalarios");
        // Forwards emisorId with the LocalDate range and returns the DAO's list of annual salary
        // rows.
        return dataContext.reporteNominaDao().buildAnnualSalaryReport(emisorId, desde, hasta);
    }

    @Override
    public List<AsistenciaReporteDto> getAsistencias(LocalDate desde, LocalDate hasta, String catalogo, String reporte) {
        log.debug("### obtenerAsistenciaNomina");
        // The two String arguments, catalogo and reporte, keep their order; both have the same
        // type, so a swap would still compile.
        return dataContext.reporteNominaDao().buildAttendanceReport(desde, hasta, catalogo, reporte);
    }

    @Override
    public List<VacacionesReporteDto> getVacaciones(int operacion, int anualidad, String catalogo, String opcion, boolean trabajando, boolean sibase) {
        log.debug("### obtenerVacacionesNomina");
        // Six arguments go through in order, with the two trailing flags trabajando and sibase
        // last.
        return dataContext.reporteNominaDao().buildVacationReport(operacion, anualidad, catalogo, opcion, trabajando, sibase );
    }

    @Override
    public List<SaldoMovimientosNominaDtoSupport> getSaldoMovimientosNomina(String catalogoMovimientos, String catalogoTrabajadores, LocalDate referencia, boolean porTrabajador, int excluidos) {
        log.debug("### generarSaldosMovimientosNomina");
        // Two catalog strings come first, then the reference date, the porTrabajador flag and the
        // excluidos int.
        return dataContext.reporteNominaDao().buildBalanceReport(catalogoMovimientos, catalogoTrabajadores, referencia, porTrabajador, excluidos);
    }

    @Override
    public byte[] getArchivoBytes(int nominaId, String tipoArchivo) {
        log.debug("### obtenerContratoNomina");
        // Returns raw bytes from exportPayrollReport; tipoArchivo picks the export inside the DAO.
        return dataContext.reporteNominaDao().exportPayrollReport(nominaId, tipoArchivo);
    }

    @Override
    public JasperPrint printMapReport(Map<String, Object> config) {
        log.debug("### obtenerReportesDeContabilidad");
        // The config map is passed as a whole; this class reads no keys from it.
        return dataContext.reporteContabilidadDao().obtenerReportesDeContabilidad(config);
    }

    @Override
    public Map<String, Object> getCuentasArbol(Date inicio, Date fin, int subNivel, List<CuentaContableTreeDto> cuentas) {
        log.debug("### obtenerMovimientosAuxiliares");
        // The account list and subNivel are forwarded with the Date range, and the result is the
        // DAO's map unchanged.
        return dataContext.reporteContabilidadDao().obtenerMovimientosAuxiliares(inicio, fin, subNivel, cuentas);
    }

    @Override
    public Map<String, Object> getMapaTotales(int nivel, int select, int sector, int tipo, int inicio,  int hasta) {
        log.debug("### obtenerBalanzaComprobacion");
        // Six ints are forwarded in this exact order, and the compiler cannot catch a reordering
        // between them.
        return dataContext.reporteContabilidadDao().obtenerBalanzaComprobacion(nivel, select, sector, tipo ,inicio ,hasta);
    }

    @Override
    public JasperPrint printFechas(Date desde, Date hasta, boolean tabular) {
        log.debug("### obtenerPolizas");
        // This method and printIdsConFlag log the same tag; one selects by date range and the
        // other by a list of ids.
        return dataContext.reporteContabilidadDao().obtenerPolizas( desde, hasta, tabular );
    }

    @Override
    public JasperPrint printIdsConFlag(List<Integer> polizas, boolean conUuids) {
        log.debug("### obtenerPolizas");
        return dataContext.reporteContabilidadDao().obtenerPolizasPorIds( polizas, conUuids );
    }

    @Override
    public JSONObject getJsonFechas(Date desde, Date hasta) {
        log.debug("### obtenerComparativoCxpIsr");
        // Accounting queries that return JSON use consultasContabilidadDao, not
        // reporteContabilidadDao.
        return dataContext.consultasContabilidadDao().obtenerComparativoCxpIsr(desde, hasta);
    }

    @Override
    public JSONObject getJsonFechasResumen(Date desde, Date hasta, boolean soloCfdis) {
        log.debug("### obtenerRevisionEgresosIsrIsr");
        // Resumen and Detalle take the same arguments and differ only in the DAO method they call.
        return dataContext.consultasContabilidadDao().obtenerRevisionEgresosIsrIsr(desde, hasta, soloCfdis);
    }

    @Override
    public JSONObject getJsonFechasDetalle(Date desde, Date hasta, boolean soloCfdis) {
        log.debug("### obtenerRevisionEgresosIsrIva");
        return dataContext.consultasContabilidadDao().obtenerRevisionEgresosIsrIva(desde, hasta, soloCfdis);
    }

    @Override
    public ContabilidadElectronicaDto getContabilidadElectronica(int id, int anio, boolean react, boolean codigo) {
        log.debug("### obtenerCatalogoContabilidadElectronica");
        // The electronic accounting methods below all call contabilidadElectronicaDao and return
        // its ContabilidadElectronicaDto.
        return dataContext.contabilidadElectronicaDao().obtenerCatalogoContabilidadElectronica(id, anio, react, codigo);
    }

    @Override
    public ContabilidadElectronicaDto getContabilidadElectronicaCompleta(int id, int mes, boolean inicial, boolean react, boolean codigo, boolean completo) {
        log.debug("### obtenerBalanzaContabilidadElectronica");
        return dataContext.contabilidadElectronicaDao().obtenerBalanzaContabilidadElectronica(id, mes, inicial, react, codigo, completo);
    }

    @Override
    public ContabilidadElectronicaDto getContabilidadElectronicaPeriodo(int id, int year, int mes, String numero, boolean codigo) {
        log.debug("### obtenerPolizasContabilidadElectronica");
        return dataContext.contabilidadElectronicaDao().obtenerPolizasContabilidadElectronica(id, year, mes, numero, codigo);
    }

    @Override
    public ContabilidadElectronicaDto getContabilidadElectronicaAnual(int id, int mes, int year, String numero, boolean normal) {
        log.debug("### obtenerAuxiliarCuentasContabilidadElectronica");
        // Passes mes before year, the reverse of getContabilidadElectronicaPeriodo, following this
        // DAO method's parameter order.
        return dataContext.contabilidadElectronicaDao().obtenerAuxiliarCuentasContabilidadElectronica(id, mes, year, numero, normal);
    }

    @Override
    public ContabilidadElectronicaDto getContabilidadElectronicaMensual(int id, int anio, int mes, String tipo, boolean dia) {
        log.debug("### obtenerAuxiliarFoliosContabilidadElectronica");
        // Takes anio then mes, followed by the tipo string and the dia flag.
        return dataContext.contabilidadElectronicaDao().obtenerAuxiliarFoliosContabilidadElectronica(id, anio, mes, tipo, dia);
    }

    @Override
    public JasperPrint printMes(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaActividadEmpresarial");
        // This method and the ten YearMonth methods after it each map one-to-one to a tax
        // calculation method on reporteImpuestosDao, named in each debug tag.
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaActividadEmpresarial(mes);
    }

    @Override
    public JasperPrint printMesResumen(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaServiciosProfesionales");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaServiciosProfesionales(mes);
    }

    @Override
    public JasperPrint printMesDetalle(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaArrendamiento");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaArrendamiento(mes);
    }

    @Override
    public JasperPrint printMesTotales(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaIncorporacionFiscal");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaIncorporacionFiscal(mes);
    }

    @Override
    public JasperPrint printMesAcumulado(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaSimplificadoDeConfianza");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaSimplificadoDeConfianza(mes);
    }

    @Override
    public JasperPrint printMesComparativo(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaPersonaMoralCoeficiente");
        // The month is forwarded without change; the calculation variant is chosen only by which
        // DAO method is called.
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaPersonaMoralCoeficiente(mes);
    }

    @Override
    public JasperPrint printMesExtendido(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaPersonaMoralFlujoEfectivo");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaPersonaMoralFlujoEfectivo(mes);
    }

    @Override
    public JasperPrint printMesCompleto(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosParaPersonaMoralSimplificadoDeConfianza");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosParaPersonaMoralSimplificadoDeConfianza(mes);
    }

    @Override
    public JasperPrint printMesContable(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosIva");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosIva(mes);
    }

    @Override
    public JasperPrint printMesFiscal(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosIeps");
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosIeps(mes);
    }

    @Override
    public JasperPrint printMesOperativo(YearMonth mes) {
        log.debug("### obtenerCalculoImpuestosIsh");
        // The last YearMonth delegation; all eleven return the DAO's JasperPrint as is.
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosIsh(mes);
    }

    @Override
    public JasperPrint printJson(int id, JSONObject json) {
        log.debug("### obtenerCalculoImpuestosAnual");
        // The JSONObject is handed over as given together with the id, and is not read here.
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosAnual(id,json);
    }

    @Override
    public JasperPrint printJsonResumen(int id, JSONObject json) {
        log.debug("### obtenerCalculoImpuestosAnualPersonaFisicaSimplificadoDeConfianza");
        // Takes the same (id, json) pair as printJson but calls the simplified-regime annual
        // calculation.
        return dataContext.reporteImpuestosDao().obtenerCalculoImpuestosAnualPersonaFisicaSimplificadoDeConfianza(id,json);
    }

    @Override
    public JasperPrint printPorId(int ventaId) {
        log.debug("### obtenerVenta");
        // Passes ventaId to the sales DAO's printCashCut and returns the resulting print.
        return dataContext.reporteVentaDao().printCashCut(ventaId);
    }

    @Override
    public JasperPrint printVentas(ReporteVentasInfoDto options) {
        log.debug("### obtenerVentas");
        // The options DTO goes whole to printSalesReport; no field is read or defaulted here.
        return dataContext.reporteVentaDao().printSalesReport(options);
    }

}
