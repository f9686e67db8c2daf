/*
 * Builds one company's payroll reports. These are Jasper ListaRaya prints for a payroll
 * calculation or for a set of severance calculations, a per-employee ISN breakdown, fixed-width
 * text lines for Alta, Modificacion and Baja salary events, attendance and vacation grids, savings
 * balances, a .docx employment contract and annual salaries return rows. Each public method reads
 * its rows through the injected global or company data context, groups them into maps keyed by
 * employee, person or RFC, and folds them into DTOs or report parameters; the class keeps no state
 * between calls besides the two contexts. Both register builders fill the same ListaRaya template
 * with the same parameter names. Each single-date movement builder writes one detail line per
 * salary event and then one trailer line. The private helpers accumulateIsrBase and
 * findSubsidyAmount serve only the annual report.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.aux.catalog.ContractTypeCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.aux.labor.EmploymentType;
import com.belnovio.aux.aux.labor.PayScheme;
import com.belnovio.aux.aux.labor.TerminationReason;
import com.belnovio.aux.aux.labor.WorkWeek;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosAsimiladosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosIsrResumenDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AnualSueldosSalariosPagosDelPatronDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AsistenciaReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesAnioReporteDto;
import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.jasper.nomina.Empleado;
import com.belnovio.cofac.jasper.nomina.Registro;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

/**
 * Implements the payroll report service on top of ReportFillerBase, whose fillReport, queryList
 * and getConnectionProvider are used here to fill Jasper templates, run projection queries and
 * resolve the current company id.
 */
public class PayrollReportGenerator extends com.belnovio.cofac.dao.ReportFillerBase 
implements com.belnovio.cofac.payroll.PayrollReportService {
	
	/**
	 * Data shared by all companies: the company directory, global configuration, holiday calendar,
	 * ISR and employment subsidy tables, currencies and stored template files.
	 */
	@Autowired
	private GlobalDataContext globalContext;
	
	/**
	 * Data of the current company: payroll and severance calculations, employees, attendance,
	 * rosters, overtime, vacations, income records, branches and company configuration.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;

	/**
	 * Fills the ListaRaya template for one payroll calculation, optionally narrowed to one
	 * employer registration. Records, CFDIs and metadata are each fetched once for the whole
	 * calculation and then joined in memory by employee id.
	 */
	@Override
	public JasperPrint buildPayrollReport(int calculoId, String registroPatronal) {
		Assert.isTrue(calculoId > 0, "El id del cálculo es inválido");
		
		// The header company comes from the global directory, looked up by the id of the company
		// the current connection belongs to.
		EmpresaDto empresa = globalContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
		
		CalculoNominaDto calculo = empresaContext.calculoNominaDao().findOne(FilterBuilders.byId(calculoId));
		Assert.notNull(calculo, "El cálculo de nómina no existe con el id proporcionado");
		
		// The record filter starts with the calculation id and has to be a mutable list, because
		// the employer registration filter may be appended to it.
		List<Filter> filtros = CollectionUtils.toList(FilterFactory.eq("e.calculo_id", calculoId));
		
		if (registroPatronal != null) {
			filtros.add(FilterFactory.eq("empl.registropatronal", registroPatronal));
		}
		
		// Payroll records of the calculation grouped by employee id. Only employees with at least
		// one record under the filters become keys, and the employee list below is loaded from
		// exactly these keys.
		Map<Integer, List<RegistroNominaDto>> registrosPorEmpleado = empresaContext.calculoNominaDao()
				.searchPayrollRecords(filtros, null, -1, -1).stream()
				.collect(Collectors.groupingBy(r -> r.getEmpleadoId()));
		Assert.notEmpty(registrosPorEmpleado, "El cálculo no posee registros para el registro patronal indicado");
		
		// Map keys are already unique, so distinct only copies them into the list used by the
		// metadata and employee queries.
		List<Integer> empleadoIds = registrosPorEmpleado.keySet().stream().distinct().collect(Collectors.toList());
		
		// CFDIs are searched by calculation only, without the registration filter, and keyed by
		// employee. toMap throws IllegalStateException if one employee has two CFDIs in the
		// calculation.
		Map<Integer, CfdiNominaDto> cfdiPorEmpleado = empresaContext.calculoNominaDao()
				.searchPayrollCfdis(FilterBuilders.eq("e.calculo_id", calculoId), null, -1, -1)
				.stream().collect(Collectors.toMap(r -> r.getEmpleadoId(), r -> r));
		
		// Metadata rows tagged CalculoNomina for this calculation and the selected employees. They
		// carry the ISN amount, the per-segment paid days, the discounted days and the IMSS
		// contribution JSON read below.
		List<MetadatoCalculoNominaDto> metadatos = empresaContext.calculoNominaDao().searchPayrollMetadata(
				CollectionUtils.toList(FilterFactory.eq("e.calculo", "CalculoNomina"),
				FilterFactory.eq("e.calculo_id", calculoId),
				FilterFactory.in("e.empleado_id", empleadoIds)), null, -1, -1);
		
		// Per employee, metadata name to value. When a name repeats, the merge function keeps the
		// later value.
		Map<Integer, Map<String, String>> metadatosPorEmpleado = metadatos.stream()
				.collect(Collectors.groupingBy(m -> m.getEmpleadoId(),
				Collectors.toMap(m -> m.getMetadato(), m -> m.getValor(), (v1, v2) -> v2)));
		
		// Company ISN is the sum of every ISN metadata value over all selected employees; for
		// example, 120.50 and 80.25 give 200.75.
		BigDecimal isn = metadatos.stream()
			.filter(m -> m.getMetadato().equals("ISN"))
			.map(m -> NumericUtils.newBg(m.getValor()))
			.reduce(NumericUtils.ZERO, (acc, v) -> NumericUtils.bgAdd(acc, v));
		
		// Employees are wrapped in the Jasper Empleado bean and sorted by employee number
		// ascending, which is the print order.
		List<Empleado> empleados = empresaContext.empleadoNominaDao().findPage(
			FilterBuilders.in("e.id", empleadoIds), null, -1, -1).stream()
				.map(e -> new Empleado(e))
				.sorted((e1, e2) -> e1.getNumero() - e2.getNumero())
				.collect(Collectors.toList());
		
		// Report-wide sums per concept code, accumulated across all employees for the summary
		// section of the print.
		Map<String, Registro> percepcionesResumen = new HashMap<>();
		Map<String, Registro> deduccionesResumen = new HashMap<>();
		
		BigDecimal totalPercepciones = NumericUtils.ZERO;
		BigDecimal totalDeducciones = NumericUtils.ZERO;
		BigDecimal totalNeto = NumericUtils.ZERO;
		
		// Employer (pat) and worker (obr) contribution totals, summed from each employee's Imss
		// metadata.
		BigDecimal patEMCF = NumericUtils.ZERO;
		BigDecimal patEMEX = NumericUtils.ZERO;
		BigDecimal patEMDI = NumericUtils.ZERO;
		BigDecimal patIV = NumericUtils.ZERO;
		BigDecimal patCV = NumericUtils.ZERO;
		BigDecimal patRT = NumericUtils.ZERO;
		BigDecimal patSR = NumericUtils.ZERO;
		BigDecimal patGP = NumericUtils.ZERO;
		BigDecimal patINF = NumericUtils.ZERO;
		
		BigDecimal obrEMEX = NumericUtils.ZERO;
		BigDecimal obrEMDI = NumericUtils.ZERO;
		BigDecimal obrIV = NumericUtils.ZERO;
		BigDecimal obrCV = NumericUtils.ZERO;
		
		// Latest salary event per employee. It is loaded the first time an employee lacks
		// DesDiasPag metadata and then reused for the rest of the loop; it stays null when every
		// employee has that metadata.
		Map<Integer, Optional<EventoSalarioDto>> ultimoEvento = null;
		
		for (Empleado empleado : empleados) {
			// Records are never null here, because the employees were loaded from this map's keys.
			// Metadata can be null for an employee without any metadata rows.
			List<RegistroNominaDto> registros = registrosPorEmpleado.get(empleado.getId());
			Map<String, String> metadatosEmpleado = metadatosPorEmpleado.get(empleado.getId());
			
			for (RegistroNominaDto r : registros) {
				// Each line's amount is its taxable plus its exempt part.
				BigDecimal importe = CfdiReportUtils.sumAmounts(r.getImporteGravado(), r.getImporteExento());
				
				// Virtual concepts carry precomputed totals rather than lines. Code 150 sets the
				// employee's perception total, 250 the deduction total and 251 the net, and each
				// is also added to the matching grand total. Any other virtual code is ignored.
				if (r.isConceptoVirtual()) {
					if ("150".equals(r.getConcepto())) {
						empleado.setTotalPercepciones(importe);
						totalPercepciones = NumericUtils.bgAdd(totalPercepciones, importe);
					} else if ("250".equals(r.getConcepto())) {
						empleado.setTotalDeducciones(importe);
						totalDeducciones = NumericUtils.bgAdd(totalDeducciones, importe);
					} else if ("251".equals(r.getConcepto())) {
						empleado.setTotalNeto(importe);
						totalNeto = NumericUtils.bgAdd(totalNeto, importe);
					}
					
				} else if ("Percepcion".equals(r.getConceptoTipo())) {
					// Rows typed Percepcion are listed under the employee and merged into the
					// summary entry for their concept code.
					empleado.getPercepciones().add(new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					
					// The summary keeps its own Registro instance, separate from the employee's,
					// so raising its monto never changes the employee line. For example, concept P
					// at 1,000 for one employee and 1,200 for another gives one summary entry of
					// 2,200.
					if (percepcionesResumen.containsKey(r.getConcepto())) {
						percepcionesResumen.get(r.getConcepto()).setMonto(CfdiReportUtils
							.sumAmounts(percepcionesResumen.get(r.getConcepto()).getMonto(), importe));
					} else {
						percepcionesResumen.put(r.getConcepto(), 
								new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					}
					
				} else {
					// Every non-virtual row whose type is not Percepcion lands on the deduction
					// side, with the same per-employee listing and per-code summary merging.
					empleado.getDeducciones().add(new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					
					if (deduccionesResumen.containsKey(r.getConcepto())) {
						deduccionesResumen.get(r.getConcepto()).setMonto(CfdiReportUtils
							.sumAmounts(deduccionesResumen.get(r.getConcepto()).getMonto(), importe));
					} else {
						deduccionesResumen.put(r.getConcepto(), 
								new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					}
				}
			}
			
			// DesDiasPag is a JSON object whose keys are consecutive numbers starting at "1". Each
			// entry gives the days paid at one salary level.
			if (metadatosEmpleado != null && metadatosEmpleado.containsKey("DesDiasPag")) {
				JSONObject desDiasPag = new JSONObject(metadatosEmpleado.get("DesDiasPag"));
				empleado.setDiasPagados(NumericUtils.ZERO);
				
				// The loop stops at the first missing key, so entries after a gap are never read.
				// Days are summed while the salary fields are overwritten, so the last entry wins:
				// entries "1" with Dias 7 and "2" with Dias 8 give 15 days and the salaries of
				// entry "2".
				for (int i = 1; desDiasPag.has(Integer.toString(i)); i++) {
					JSONObject desDia = desDiasPag.getJSONObject(Integer.toString(i));
					empleado.setDiasPagados(NumericUtils.bgAdd(empleado.getDiasPagados(), 
						desDia.getBigDecimal("Dias")));
					empleado.setSalarioDiario(desDia.getBigDecimal("SalDia"));
					empleado.setSalarioDiarioIntegrado(desDia.getBigDecimal("SalInt"));
					// SalBas is optional and falls back to the same entry's SalInt.
					empleado.setSalarioBaseCotizacion(desDia.optBigDecimal("SalBas", desDia.getBigDecimal("SalInt")));
				}
				
			} else {
				// Without per-segment data, the salaries come from the latest salary event. The
				// events query runs at most once per call, for all employees together.
				if (ultimoEvento == null) {
					// Se obtiene la información del último evento del empleado
					List<Filter> fechaFiltros = CollectionUtils.toList(
						FilterFactory.lte("e.fecha",calculo.getPago())
					);
					
					// The periodicity filter is added only when the calculation is not for all
					// periodicities (Todas).
					if (!"Todas".equals(calculo.getPeriodicidad())) {
						fechaFiltros.add(FilterFactory.eq("empl.periodicidad", calculo.getPeriodicidad()));
					}
					
					// Events dated up to the pay date, ordered by employee number and date, then
					// reduced per employee by maxBy to the one with the latest date.
					ultimoEvento = empresaContext.empleadoNominaDao().searchSalaryEvents(fechaFiltros, 
							CollectionUtils.toList(Order.asc("empl.numero"), Order.asc("e.fecha")), -1, -1).stream()
								.collect(Collectors.groupingBy(r -> r.getEmpleadoId(), 
								Collectors.<EventoSalarioDto>maxBy((r1,r2) -> r1.getFecha().compareTo(r2.getFecha()))));
				}
				
				// Precondition: the employee has at least one salary event on or before the pay
				// date that matches the periodicity filter. Otherwise the map has no entry for it
				// and this line fails.
				EventoSalarioDto evento = ultimoEvento.get(empleado.getId()).get();
				
				// Paid days come from the employee's CFDI when one exists; otherwise they default
				// to one.
				empleado.setDiasPagados(cfdiPorEmpleado.containsKey(empleado.getId()) ? 
						cfdiPorEmpleado.get(empleado.getId()).getDiasPagados() : NumericUtils.ONE);
				empleado.setSalarioDiario(evento.getSalarioDiario());
				empleado.setSalarioDiarioIntegrado(evento.getSalarioDiarioIntegrado());
				empleado.setSalarioBaseCotizacion(evento.getSalarioBaseCotizacion());
			}
			
			// Discounted days are set only when the metadata exists; otherwise the bean keeps
			// whatever the Empleado constructor gave it.
			if (metadatosEmpleado != null && metadatosEmpleado.containsKey("DiasDesc")) {
				empleado.setDiasDescontados(NumericUtils.newBg(metadatosEmpleado.get("DiasDesc")));
			}
			
			// The Imss value is a JSON object that must contain both Pat and Obr, because
			// getJSONObject throws when a key is absent. A key missing inside either object is
			// passed to sumAmounts as null.
			if (metadatosEmpleado != null && metadatosEmpleado.containsKey("Imss")) {
				JSONObject imss = new JSONObject(metadatosEmpleado.get("Imss"));
				JSONObject pat = imss.getJSONObject("Pat");
				JSONObject obr = imss.getJSONObject("Obr");
				
				patEMCF = CfdiReportUtils.sumAmounts(patEMCF, pat.optBigDecimal("EMCF", null));
				patEMEX = CfdiReportUtils.sumAmounts(patEMEX, pat.optBigDecimal("EMEX", null));
				patEMDI = CfdiReportUtils.sumAmounts(patEMDI, pat.optBigDecimal("EMDI", null));
				patIV = CfdiReportUtils.sumAmounts(patIV, pat.optBigDecimal("IV", null));
				patCV = CfdiReportUtils.sumAmounts(patCV, pat.optBigDecimal("CV", null));
				patRT = CfdiReportUtils.sumAmounts(patRT, pat.optBigDecimal("RT", null));
				patSR = CfdiReportUtils.sumAmounts(patSR, pat.optBigDecimal("SR", null));
				patGP = CfdiReportUtils.sumAmounts(patGP, pat.optBigDecimal("GP", null));
				patINF = CfdiReportUtils.sumAmounts(patINF, pat.optBigDecimal("INF", null));
				
				obrEMEX = CfdiReportUtils.sumAmounts(obrEMEX, obr.optBigDecimal("EMEX", null));
				obrEMDI = CfdiReportUtils.sumAmounts(obrEMDI, obr.optBigDecimal("EMDI", null));
				obrIV = CfdiReportUtils.sumAmounts(obrIV, obr.optBigDecimal("IV", null));
				obrCV = CfdiReportUtils.sumAmounts(obrCV, obr.optBigDecimal("CV", null));
			}
		}
		
		// Lines are sorted by concept code with String comparison, so the order is lexicographic:
		// codes 10 and 9 sort as 10 before 9.
		for (Empleado e : empleados) {
			e.setPercepciones(e.getPercepciones().stream().sorted((r1,r2) -> 
				r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
			e.setDeducciones(e.getDeducciones().stream().sorted((r1,r2) -> 
				r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
		}
		
		// Builds the one-line company address from company configuration keys. These are the same
		// keys that exportPayrollReport passes as calle, exterior, interior, colonia, municipio
		// and estado.
		StringBuilder builder = new StringBuilder();
		builder.append(empresaContext.configuracionDao().getString("__007__")).append(" ");
		builder.append(empresaContext.configuracionDao().getString("__008__"));
		
		String interior = empresaContext.configuracionDao().getString("__009__");
		
		// An empty interior value drops both the Int label and the value. The check calls length()
		// directly, so getString is expected to return a non-null string for this key.
		if (interior.length() > 0) {
			builder.append(" Int ").append(interior);
		}
		
		builder.append(" Col ");
		builder.append(empresaContext.configuracionDao().getString("__010__"));
		builder.append(", ");
		builder.append(empresaContext.configuracionDao().getString("__013__"));
		builder.append(" ").append(empresaContext.configuracionDao().getString("__014__"));
		
		Map<String, Object> params = new HashMap<>();
		params.put("persona", empresa.getNombre());
		params.put("rfc", empresa.getRfc());
		params.put("registroPatronal", registroPatronal != null ? registroPatronal : "Todos");
		// The title and subtitle use the calculation's start, end and pay dates. %02d pads the
		// period number, so period 3 prints as No. 03.
		params.put("titulo", String.format("Lista de Raya del %s al %s", 
				calculo.getInicio().format(LocalDateUtils.SimpleDateFormat),
				calculo.getTermino().format(LocalDateUtils.SimpleDateFormat)));
		params.put("subtitulo", String.format("Periodo %s No. %02d - Pagado el %s", 
				calculo.getPeriodicidad(), calculo.getPeriodo(), 
				calculo.getPago().format(LocalDateUtils.SimpleDateFormat)));
		params.put("domicilio", builder.toString());
		params.put("empleados", empleados);
		
		// Summary lists are sorted with the same lexicographic code order as the employee lines.
		params.put("globalPercepciones", percepcionesResumen.values().stream()
				.sorted((r1,r2) -> r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
		params.put("globalDeducciones", deduccionesResumen.values().stream()
			.sorted((r1,r2) -> r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
		
		params.put("totalPercepciones", totalPercepciones);
		params.put("totalDeducciones", totalDeducciones);
		params.put("totalNeto", totalNeto);
		// The employee count is the number of employees that had records, not the number of CFDIs.
		params.put("noEmpleados", empleados.size());
		params.put("patEMCF", patEMCF);
		params.put("patEMEX", patEMEX);
		params.put("patEMDI", patEMDI);
		params.put("patIV", patIV);
		params.put("patCV", patCV);
		params.put("patRT", patRT);
		params.put("patSR", patSR);
		params.put("patGP", patGP);
		params.put("patINF", patINF);
		params.put("obrEMEX", obrEMEX);
		params.put("obrEMDI", obrEMDI);
		params.put("obrIV", obrIV);
		params.put("obrCV", obrCV);
		params.put("isn", isn);
		
		// obligacionEmpresa adds all nine employer amounts plus ISN. imssEmpresa adds only EMCF,
		// EMEX, EMDI, IV and CV, and imssEmpleado adds the four worker amounts. With every
		// employer amount at 100 and ISN at 50, obligacionEmpresa is 950 and imssEmpresa is 500.
		params.put("obligacionEmpresa", NumericUtils.bgAdd(patEMCF, patEMEX, patEMDI, patIV, patCV, 
				patRT, patSR, patGP, patINF, isn));
		params.put("imssEmpresa", NumericUtils.bgAdd(patEMCF, patEMEX, patEMDI, patIV, patCV));
		params.put("imssEmpleado", NumericUtils.bgAdd(obrEMEX, obrEMDI, obrIV, obrCV));
		
		return fillReport(params, "ListaRaya");
	}

	/**
	 * Fills the same ListaRaya template for a set of severance calculations given by id. Data is
	 * read from each calculation's own records and metadata, and the parameter names match
	 * buildPayrollReport.
	 */
	@Override
	public JasperPrint buildPayrollReportByIds(List<Integer> ids) {
		Assert.notEmpty(ids, "El listado de ids es inválido");
		
		EmpresaDto empresa = globalContext.globalEmpresaDao().findById(getConnectionProvider().getEmpresaId());
		
		// Calculations are loaded in employee-number order, which becomes the print order.
		List<CalculoFiniquitoDto> finiquitos = empresaContext.calculoFiniquitoDao().findPage(
			FilterBuilders.in("e.id", ids), CollectionUtils.toList(Order.asc("empl.numero")), -1, -1);
		// The loaded count must equal the number of ids. An unknown id fails this check, and so
		// does a repeated id, which matches only one row.
		Assert.isTrue(finiquitos.size() == ids.size(), 
				"La cantidad de cálculos no coincide con los ids proporcionados");
		
		List<Empleado> empleados = new ArrayList<>();
		
		Map<String, Registro> percepcionesResumen = new HashMap<>();
		Map<String, Registro> deduccionesResumen = new HashMap<>();
		
		BigDecimal totalPercepciones = NumericUtils.ZERO;
		BigDecimal totalDeducciones = NumericUtils.ZERO;
		BigDecimal totalNeto = NumericUtils.ZERO;
		
		BigDecimal patEMCF = NumericUtils.ZERO;
		BigDecimal patEMEX = NumericUtils.ZERO;
		BigDecimal patEMDI = NumericUtils.ZERO;
		BigDecimal patIV = NumericUtils.ZERO;
		BigDecimal patCV = NumericUtils.ZERO;
		BigDecimal patRT = NumericUtils.ZERO;
		BigDecimal patSR = NumericUtils.ZERO;
		BigDecimal patGP = NumericUtils.ZERO;
		BigDecimal patINF = NumericUtils.ZERO;
		
		BigDecimal obrEMEX = NumericUtils.ZERO;
		BigDecimal obrEMDI = NumericUtils.ZERO;
		BigDecimal obrIV = NumericUtils.ZERO;
		BigDecimal obrCV = NumericUtils.ZERO;
		
		// Unlike the payroll variant, ISN starts at zero here and grows inside the loop, one
		// calculation at a time.
		BigDecimal isn = NumericUtils.ZERO;
		
		// Every calculation must share the first one's termination date, which also becomes the
		// subtitle date.
		LocalDate fechaBaja = finiquitos.get(0).getFechaBaja();
		// Resolves to the single employer registration shared by all employees. As soon as two
		// differ it becomes the empty string, and it stays empty because no later non-empty
		// registration equals it.
		String registroPatronal = null;
		
		for (CalculoFiniquitoDto finiquito : finiquitos) {
			Assert.isTrue(fechaBaja.isEqual(finiquito.getFechaBaja()), 
				"La fecha de baja de los finiquitos debe ser la misma");
			
			// Each employee is loaded individually, using the calculation's employee id.
			EmpleadoNominaDto empleadoDto = empresaContext.empleadoNominaDao().findOne(
				FilterBuilders.byId(finiquito.getEmpleadoId()));
			
			if (registroPatronal == null) {
				registroPatronal = empleadoDto.getRegistroPatronal();
			} else if (!registroPatronal.equals(empleadoDto.getRegistroPatronal())) {
				registroPatronal = "";
			}
			
			// Records and metadata are fetched separately for each calculation.
			List<RegistroFiniquitoDto> registros = empresaContext.calculoFiniquitoDao().findSeveranceRecords(
					CollectionUtils.toList(finiquito.getId()));
			List<MetadatoCalculoNominaDto> metadatos = empresaContext.calculoFiniquitoDao()
					.findSeveranceMetadata(CollectionUtils.toList(finiquito.getId()));
			
			// Only the first Imss metadata entry of the calculation is used. It is null when there
			// is none, and then the contribution sums below are skipped.
			JSONObject imss = metadatos.stream()
					.filter(m -> m.getMetadato().equals("Imss"))
					.map(m -> new JSONObject(m.getValor()))
					.findFirst().orElse(null);
			
			// All ISN metadata values of this calculation are added to the running company total.
			isn = NumericUtils.bgAdd(isn, metadatos.stream()
				.filter(m -> m.getMetadato().equals("ISN"))
				.map(m -> NumericUtils.newBg(m.getValor()))
				.reduce(NumericUtils.ZERO, (acc, v) -> NumericUtils.bgAdd(acc, v)));
			
			Empleado empleado = new Empleado(empleadoDto);
			// Paid days and salaries come straight from the severance calculation, not from
			// metadata or salary events.
			empleado.setDiasPagados(finiquito.getDiasPagados());
			empleado.setSalarioDiario(finiquito.getSalarioDiario());
			empleado.setSalarioDiarioIntegrado(finiquito.getSalarioDiarioIntegrado());
			empleado.setSalarioBaseCotizacion(finiquito.getSalarioBaseCotizacion());
			
			// Same classification as the payroll variant. Virtual codes 150, 250 and 251 set the
			// totals, Percepcion rows go to the perception side and all other rows go to the
			// deduction side.
			for (RegistroFiniquitoDto r : registros) {
				BigDecimal importe = CfdiReportUtils.sumAmounts(r.getImporteGravado(), r.getImporteExento());
				
				if (r.isConceptoVirtual()) {
					if ("150".equals(r.getConcepto())) {
						empleado.setTotalPercepciones(importe);
						totalPercepciones = NumericUtils.bgAdd(totalPercepciones, importe);
					} else if ("250".equals(r.getConcepto())) {
						empleado.setTotalDeducciones(importe);
						totalDeducciones = NumericUtils.bgAdd(totalDeducciones, importe);
					} else if ("251".equals(r.getConcepto())) {
						empleado.setTotalNeto(importe);
						totalNeto = NumericUtils.bgAdd(totalNeto, importe);
					}
					
				} else if ("Percepcion".equals(r.getConceptoTipo())) {
					empleado.getPercepciones().add(new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					
					if (percepcionesResumen.containsKey(r.getConcepto())) {
						percepcionesResumen.get(r.getConcepto()).setMonto(CfdiReportUtils
							.sumAmounts(percepcionesResumen.get(r.getConcepto()).getMonto(), importe));
					} else {
						percepcionesResumen.put(r.getConcepto(), 
								new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					}
					
				} else {
					empleado.getDeducciones().add(new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					
					if (deduccionesResumen.containsKey(r.getConcepto())) {
						deduccionesResumen.get(r.getConcepto()).setMonto(CfdiReportUtils
							.sumAmounts(deduccionesResumen.get(r.getConcepto()).getMonto(), importe));
					} else {
						deduccionesResumen.put(r.getConcepto(), 
								new Registro(r.getConcepto(), r.getConceptoDescripcion(), importe));
					}
				}
			}
			
			if (imss != null) {
				JSONObject pat = imss.getJSONObject("Pat");
				JSONObject obr = imss.getJSONObject("Obr");
				
				patEMCF = CfdiReportUtils.sumAmounts(patEMCF, pat.optBigDecimal("EMCF", null));
				patEMEX = CfdiReportUtils.sumAmounts(patEMEX, pat.optBigDecimal("EMEX", null));
				patEMDI = CfdiReportUtils.sumAmounts(patEMDI, pat.optBigDecimal("EMDI", null));
				patIV = CfdiReportUtils.sumAmounts(patIV, pat.optBigDecimal("IV", null));
				patCV = CfdiReportUtils.sumAmounts(patCV, pat.optBigDecimal("CV", null));
				patRT = CfdiReportUtils.sumAmounts(patRT, pat.optBigDecimal("RT", null));
				patSR = CfdiReportUtils.sumAmounts(patSR, pat.optBigDecimal("SR", null));
				patGP = CfdiReportUtils.sumAmounts(patGP, pat.optBigDecimal("GP", null));
				patINF = CfdiReportUtils.sumAmounts(patINF, pat.optBigDecimal("INF", null));
				
				obrEMEX = CfdiReportUtils.sumAmounts(obrEMEX, obr.optBigDecimal("EMEX", null));
				obrEMDI = CfdiReportUtils.sumAmounts(obrEMDI, obr.optBigDecimal("EMDI", null));
				obrIV = CfdiReportUtils.sumAmounts(obrIV, obr.optBigDecimal("IV", null));
				obrCV = CfdiReportUtils.sumAmounts(obrCV, obr.optBigDecimal("CV", null));
			}
			
			// Sorting is done here inside the loop, before the bean is added, using the same
			// lexicographic code order.
			empleado.setPercepciones(empleado.getPercepciones().stream().sorted((r1,r2) -> 
			r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
			empleado.setDeducciones(empleado.getDeducciones().stream().sorted((r1,r2) -> 
				r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
			
			empleados.add(empleado);
		}
		
		// Same address composition as the payroll variant, from the same configuration keys.
		StringBuilder builder = new StringBuilder();
		builder.append(empresaContext.configuracionDao().getString("__007__")).append(" ");
		builder.append(empresaContext.configuracionDao().getString("__008__"));
		
		String interior = empresaContext.configuracionDao().getString("__009__");
		
		if (interior.length() > 0) {
			builder.append(" Int ").append(interior);
		}
		
		builder.append(" Col ");
		builder.append(empresaContext.configuracionDao().getString("__010__"));
		builder.append(", ");
		builder.append(empresaContext.configuracionDao().getString("__013__"));
		builder.append(" ").append(empresaContext.configuracionDao().getString("__014__"));
		
		Map<String, Object> params = new HashMap<>();
		params.put("persona", empresa.getNombre());
		params.put("rfc", empresa.getRfc());
		params.put("registroPatronal", registroPatronal);
		// The first calculation alone decides the title: Indemnización when it is flagged as
		// indemnity, Finiquitos otherwise.
		params.put("titulo", String.format("Lista de Raya para %s", finiquitos.get(0).isIndemnizacion() ? 
				"Indemnización" : "Finiquitos"));
		params.put("subtitulo", "Pagados el día " + fechaBaja.format(LocalDateUtils.SimpleDateFormat));
		params.put("domicilio", builder.toString());
		params.put("empleados", empleados);
		
		params.put("globalPercepciones", percepcionesResumen.values().stream()
				.sorted((r1,r2) -> r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
		params.put("globalDeducciones", deduccionesResumen.values().stream()
			.sorted((r1,r2) -> r1.getClave().compareTo(r2.getClave())).collect(Collectors.toList()));
		
		params.put("totalPercepciones", totalPercepciones);
		params.put("totalDeducciones", totalDeducciones);
		params.put("totalNeto", totalNeto);
		// Equals the number of employee beans, since exactly one is built per calculation.
		params.put("noEmpleados", finiquitos.size());
		params.put("patEMCF", patEMCF);
		params.put("patEMEX", patEMEX);
		params.put("patEMDI", patEMDI);
		params.put("patIV", patIV);
		params.put("patCV", patCV);
		params.put("patRT", patRT);
		params.put("patSR", patSR);
		params.put("patGP", patGP);
		params.put("patINF", patINF);
		params.put("obrEMEX", obrEMEX);
		params.put("obrEMDI", obrEMDI);
		params.put("obrIV", obrIV);
		params.put("obrCV", obrCV);
		params.put("isn", isn);
		
		params.put("obligacionEmpresa", NumericUtils.bgAdd(patEMCF, patEMEX, patEMDI, patIV, patCV, 
				patRT, patSR, patGP, patINF, isn));
		params.put("imssEmpresa", NumericUtils.bgAdd(patEMCF, patEMEX, patEMDI, patIV, patCV));
		params.put("imssEmpleado", NumericUtils.bgAdd(obrEMEX, obrEMDI, obrIV, obrCV));
		
		return fillReport(params, "ListaRaya");
	}

	/**
	 * Computes ISN per employee for a date range inside one year. The base is the configured
	 * perception concepts less the configured deduction concepts. The tax is bgAmountOfPercent of
	 * the base at tasaIsn, rounded to two decimals.
	 */
	@Override
	public List<EmpleadoImpuestoSobreNominaDto> findEmployeeTaxReport(LocalDateTime desde, LocalDateTime hasta, BigDecimal tasaIsn, 
			String registroPatronal) {
		// Both ends must fall in the same year, from 2014 on.
		Assert.isTrue(desde.getYear() >= 2014, "El año debe ser igual o mayor que el 2014");
		Assert.isTrue(desde.getYear() == hasta.getYear(), "El rango de meses debe ser del mismo año");
		
		ConfiguracionDao configuracion = globalContext.globalConfiguracionDao();
		
		// Both concept lists are comma-separated SAT codes kept in global configuration. The
		// perception list must not be empty, while an empty deduction list just skips the
		// deduction query.
		List<String> conceptosPercepcion = CollectionUtils.stringCommaToStringList(configuracion.getString("__046__"));
		List<String> conceptosDeduccion = CollectionUtils.stringCommaToStringList(configuracion.getString("__045__"));
		
		Assert.notEmpty(conceptosPercepcion, "La lista de conceptos para ISN está vacía, configúrela en Global -> Periodos y Fórmulas de Nómina -> Valores");
		
		// Row mapper shared by both queries. Column 2 is taxable plus exempt but is stored in the
		// DTO's ImporteGravado field, so every later ImporteGravado read in this method means the
		// full amount.
		RowMapper<PercepcionConsultaDto> mapper = (rs,idx) -> {
			PercepcionConsultaDto consulta = new PercepcionConsultaDto();
			consulta.setSatClave(rs.getString(1));
			consulta.setImporteGravado(rs.getBigDecimal(2));
			consulta.setNominaFechaPago(toLocalDate2(rs.getDate(3)));
			consulta.setPersonaId(rs.getInt(4));
			consulta.setIngresoId(rs.getInt(5));
			return consulta;
		};
		
		// Perception lines paid in the range with the configured SAT codes. Each is joined to its
		// payroll and to the payroll's Vigente income record, which supplies the person and income
		// ids.
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "percepcion as e").setProjection(
			Projections.createList()
				.add(Projections.property("e.satclave"))
				.add(Projections.sql("e.importegravado + e.importeexento","importe"))
				.add(Projections.property("n.fechapago", "fechaPago"))
				.add(Projections.property("i.persona_id", "personaId"))
				.add(Projections.property("i.id", "ingresoId")))
				.leftJoin("nomina n", "n.id", "e.nomina_id")
				.leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
				.add(Restrictions.bw("n.fechapago", desde, hasta))
				.add(Restrictions.in("e.satclave", conceptosPercepcion))
				.add(Restrictions.eq("i.status", "Vigente"));
		
		// With a registration given, only payrolls of that registration are read; null means all
		// registrations.
		if (registroPatronal != null) {
			query.add(Restrictions.eq("n.registropatronal", registroPatronal));
		}
		
		List<PercepcionConsultaDto> percepciones = queryList(query, mapper);
		
		// An empty result aborts the report instead of returning an empty list.
		Assert.notEmpty(percepciones, "No se encontraron resultados en el periodo indicado");
		
		List<Integer> personaIds = percepciones.stream().map(p -> p.getPersonaId())
			.distinct().collect(Collectors.toList());
		
		// Employees are matched by person id, not by employee id, and their number order sets the
		// output order.
		List<EmpleadoNominaDto> empleados = empresaContext.empleadoNominaDao()
				.findPage(FilterBuilders.in("e.persona_id", personaIds),
						CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
		
		// Stays empty when no deduction concepts are configured, so every deduction map below is
		// empty.
		List<PercepcionConsultaDto> deducciones = Collections.emptyList();
		
		if (conceptosDeduccion.size() > 0) {
			Query deduccionQuery = 
				Query.select(getConnectionProvider().getEmpresaId(), "deduccion as e").setProjection(
				Projections.createList()
					.add(Projections.property("e.satclave"))
					.add(Projections.sql("e.importegravado + e.importeexento","importe"))
					.add(Projections.property("n.fechapago", "fechaPago"))
					.add(Projections.property("i.persona_id", "personaId"))
					.add(Projections.property("i.id", "ingresoId")))
					.leftJoin("nomina n", "n.id", "e.nomina_id")
					.leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
					.add(Restrictions.bw("n.fechapago", desde, hasta))
					.add(Restrictions.in("e.satclave", conceptosDeduccion))
					.add(Restrictions.eq("i.status", "Vigente"));
			
			if (registroPatronal != null) {
				deduccionQuery.add(Restrictions.eq("n.registropatronal", registroPatronal));
			}
			
			deducciones = queryList(deduccionQuery, mapper);
		}
		
		// Person, then pay date, then SAT code, giving the summed amount. Equal codes on the same
		// date are added, so two lines of 500 with code P paid the same day become 1,000.
		Map<Integer, Map<LocalDate, Map<String, BigDecimal>>> percepcionesDetalle = 
			percepciones.stream().collect(Collectors.groupingBy(r -> r.getPersonaId(),
				Collectors.groupingBy(r -> r.getNominaFechaPago(),
				Collectors.toMap(r -> r.getSatClave(), 
					r -> r.getImporteGravado(),
					(old, last) -> NumericUtils.bgAdd(old, last)))));
		
		// Person, then SAT code, giving the amount summed over the whole range.
		Map<Integer, Map<String, BigDecimal>> percepcionesResumen = percepciones.stream()
			.collect(Collectors.groupingBy(r -> r.getPersonaId(),
				Collectors.toMap(r -> r.getSatClave(), 
					r -> r.getImporteGravado(),
					(old, last) -> NumericUtils.bgAdd(old, last))));
		
		// Same two groupings for the configured deductions.
		Map<Integer, Map<LocalDate, Map<String, BigDecimal>>> deduccionesDetalle = 
				deducciones.stream().collect(Collectors.groupingBy(r -> r.getPersonaId(),
					Collectors.groupingBy(r -> r.getNominaFechaPago(),
					Collectors.toMap(r -> r.getSatClave(), 
						r -> r.getImporteGravado(),
						(old, last) -> NumericUtils.bgAdd(old, last)))));
			
		Map<Integer, Map<String, BigDecimal>> deduccionesResumen = deducciones.stream()
					.collect(Collectors.groupingBy(r -> r.getPersonaId(),
						Collectors.toMap(r -> r.getSatClave(), 
							r -> r.getImporteGravado(),
							(old, last) -> NumericUtils.bgAdd(old, last))));
		
		// Stays empty when no income ids were collected.
		Map<Integer, List<IngresoDto>> ingresosPorPersona = Collections.emptyMap();
		
		// The merge happens only after all four maps are built, so they are unaffected. The
		// combined list serves only to gather income ids from both queries, and it changes the
		// list returned by queryList.
		percepciones.addAll(deducciones);
		
		List<Integer> ingresoIds = percepciones.stream().map(p -> p.getIngresoId())
				.distinct().collect(Collectors.toList());
		
		if (ingresoIds.size() > 0) {
			// Income records are fetched by id and regrouped by person, so each employee row can
			// list its incomes.
			ingresosPorPersona = empresaContext.ingresoDao().getList(CollectionUtils.toList(
				FilterFactory.anyEq("e.id", ingresoIds))).stream()
				.collect(Collectors.groupingBy(r -> r.getPersonaId()));
		}
		
		List<EmpleadoImpuestoSobreNominaDto> resultado = new ArrayList<>();
		
		for (EmpleadoNominaDto empleado : empleados) {
			EmpleadoImpuestoSobreNominaDto impuesto = new EmpleadoImpuestoSobreNominaDto(empleado);
			
			// A person without rows in a map gets an empty map, which makes that side count as
			// zero.
			Map<String, BigDecimal> percepcionesResumenPersona = 
					percepcionesResumen.getOrDefault(empleado.getPersonaId(), Collections.emptyMap());
			Map<String, BigDecimal> deduccionesResumenPersona = 
					deduccionesResumen.getOrDefault(empleado.getPersonaId(), Collections.emptyMap());
			
			BigDecimal totalPercepciones = percepcionesResumenPersona.values().stream()
				.reduce(NumericUtils.ZERO, (left,right) -> NumericUtils.bgAdd(left, right));
			
			// La base es el total de percepciones menos las deducciones configuradas
			BigDecimal base = deduccionesResumenPersona.values().stream()
				.reduce(totalPercepciones, (left,right) -> NumericUtils.bgDel(left, right));
			// For example, perceptions of 8,000 and 2,000 with a configured deduction of 500 give
			// a base of 9,500. The tax is then taken from that base at tasaIsn and rounded to
			// cents.
			BigDecimal isn = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(base, tasaIsn));
			
			impuesto.setBase(base);
			impuesto.setIsn(isn);
			impuesto.setPercepcionesDetallesMap(percepcionesDetalle.getOrDefault(empleado.getPersonaId(), Collections.emptyMap()));
			impuesto.setDeduccionesDetallesMap(deduccionesDetalle.getOrDefault(empleado.getPersonaId(), Collections.emptyMap()));
			impuesto.setPercepcionesResumenMap(percepcionesResumenPersona);
			impuesto.setDeduccionesResumenMap(deduccionesResumenPersona);
			
			impuesto.setIngresos(ingresosPorPersona.getOrDefault(empleado.getPersonaId(), Collections.emptyList()));
			
			resultado.add(impuesto);
		}
		
		return resultado;
	}

	/**
	 * Builds the lines of the Alta movement file for one employer registration and one IMSS date.
	 * There is one fixed-width line per event in employee-number order, then a trailer line.
	 */
	@Override
	public List<String> listPayrollFolios(LocalDate fecha, String registroPatronal) {
		// Company configuration __070__ is a JSON object keyed by employer registration. A missing
		// key means the registration was removed.
		JSONObject configuracion = empresaContext.configuracionDao().getJsonObject("__070__");
		
		Assert.isTrue(configuracion.has(registroPatronal), 
			"El registro patronal ya fué eliminado, cierre y abra la pantalla");
		
		// The entry's clave_sub is trimmed and a blank value is rejected. The code appends the
		// literal 400 to it, and the result is used in every line.
		String subdelegacion = StringUtils.trimToNull(
				configuracion.getJSONObject(registroPatronal).optString("clave_sub"));
		
		Assert.notNull(subdelegacion, "La subdelegación no ha sido configurada para el registro patronal");
		
		String claveSubDelegacion = subdelegacion + "400";
		
		// Only salaried-regime Alta events whose IMSS date equals the given date and whose
		// employee belongs to the registration.
		List<EventoSalarioDto> eventos = empresaContext.empleadoNominaDao().searchSalaryEvents(
			CollectionUtils.toList(
				FilterFactory.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName()),
				FilterFactory.eq("e.fechaimss", fecha),
				FilterFactory.eq("e.tipoevento", "Alta"),
				FilterFactory.eq("empl.registropatronal", registroPatronal)), 
				CollectionUtils.toList(Order.asc("empl.numero")), -1, -1);
		
		Assert.notEmpty(eventos, "No existen movimiento de ALTA en la fecha seleccionada");
		
		List<Integer> empleadoIds = eventos.stream().map(e -> e.getEmpleadoId()).distinct()
				.collect(Collectors.toList());
		// Employees are loaded in one query and keyed by id. Each event's employee must be among
		// them.
		Map<Integer, EmpleadoNominaDto> empleadosById = empresaContext.empleadoNominaDao()
			.findPage(FilterBuilders.in("e.id", empleadoIds), null, -1, -1)
			.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
		
		// Upper-cases and strips accents, so Muñoz becomes MUNOZ.
		Function<String, String> normalizar = (s) -> { 
			return StringUtils.upperCase(StringUtils.stripAccents(s)); 
		};
		
		List<String> lineas = new ArrayList<>();
		
		for (EventoSalarioDto r : eventos) {
			EmpleadoNominaDto empleado = empleadosById.get(r.getEmpleadoId());
			JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
			
			// The salary base is split on the assumption that the formatted text ends in a
			// separator and two decimals. Text 245.50 gives the integer part 0245, left-padded to
			// four, and cents 50.
			String salarioFormateado = FormatUtils.ThreeDigitsTwoDecimalsFormat.format(r.getSalarioBaseCotizacion());
			String parteEntera = StringUtils.leftPad(salarioFormateado.substring(0, salarioFormateado.length() - 3), 4, '0');
			String centavos = salarioFormateado.substring(salarioFormateado.length() - 2);
			
			StringBuilder builder = new StringBuilder();
			// Field widths are registration 11, NSS 11, each name part 27, salary 4 plus 2, then 6
			// blanks. leftPad and rightPad only add characters, so these are minimum widths.
			builder.append(StringUtils.leftPad(registroPatronal, 11));
			builder.append(StringUtils.leftPad(empleado.getImss(), 11));
			
			builder.append(StringUtils.rightPad(normalizar.apply(empleado.getPaterno()), 27));
			builder.append(StringUtils.rightPad(normalizar.apply(StringUtils.trimToEmpty(empleado.getMaterno())), 27));
			builder.append(StringUtils.rightPad(normalizar.apply(empleado.getNombre()), 27));
			builder.append(parteEntera);
			builder.append(centavos);
			builder.append(StringUtils.repeat(' ', 6));
			
			// Three catalog codes follow: the employment type from extra, defaulting to fixed, the
			// salary type from the event's tipoSalario, and the work week from its tipoPago.
			builder.append(EmploymentType.catalog.find(
					extra.optString("imss_tipo_trabajador", EmploymentType.fixed.getName())).getName());
			builder.append(PayScheme.catalog.find(r.getTipoSalario()).getName());
			builder.append(WorkWeek.catalog.find(r.getTipoPago()).getName());
			
			// The date is written as two-digit day, two-digit month and then the year. Day 5 of
			// month 3 starts 0503.
			builder.append(FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
			builder.append(FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
			builder.append(fecha.getYear());
			
			builder.append(StringUtils.repeat(' ', 5));
			// Then come 5 blanks, the literal 08, the subdelegation key left-padded to 5, the
			// employee number right-padded to 10, one blank, the CURP left-padded to 18 and a
			// closing 9.
			builder.append("08");
			builder.append(StringUtils.leftPad(claveSubDelegacion, 5));
			builder.append(StringUtils.rightPad(Integer.toString(empleado.getNumero()), 10, ' '));
			builder.append(' ');
			builder.append(StringUtils.leftPad(empleado.getPersonaCurp(), 18));
			builder.append("9");
			
			lineas.add(builder.toString());
		}
		
		// Trailer line: 13 asterisks, 43 blanks, the event count zero-padded to six digits (7
		// events give 000007), 71 blanks, the subdelegation key unpadded, 29 blanks and 9.
		StringBuilder builder = new StringBuilder();
		builder.append(StringUtils.repeat('*', 13));
		
		builder.append(StringUtils.repeat(' ', 43));
		builder.append(StringUtils.leftPad(Integer.toString(eventos.size()), 6, '0'));
		
		builder.append(StringUtils.repeat(' ', 71));
		builder.append(claveSubDelegacion);
		
		builder.append(StringUtils.repeat(' ', 29));
		builder.append("9");
		
		lineas.add(builder.toString());
		
		return lineas;
	}

	/**
	 * Same checks, line layout and trailer as listPayrollFolios, but for Modificacion events and
	 * with the literal 07 where that method writes 08.
	 */
	@Override
	public List<String> listPayrollFolioCodes(LocalDate fecha, String registroPatronal) {
		JSONObject configuracion = empresaContext.configuracionDao().getJsonObject("__070__");
		
		Assert.isTrue(configuracion.has(registroPatronal), 
			"El registro patronal ya fué eliminado, cierre y abra la pantalla");
		
		String subdelegacion = StringUtils.trimToNull(
				configuracion.getJSONObject(registroPatronal).optString("clave_sub"));
		
		Assert.notNull(subdelegacion, "La subdelegación no ha sido configurada para el registro patronal");
		
		String claveSubDelegacion = subdelegacion + "400";
		
		// Only salaried-regime Modificacion events on the IMSS date for the registration.
		List<EventoSalarioDto> eventos = empresaContext.empleadoNominaDao().searchSalaryEvents(
			CollectionUtils.toList(
				FilterFactory.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName()),
				FilterFactory.eq("e.fechaimss", fecha),
				FilterFactory.eq("e.tipoevento", "Modificacion"),
				FilterFactory.eq("empl.registropatronal", registroPatronal)), 
				CollectionUtils.toList(Order.asc("empl.numero")), -1, -1);
		
		Assert.notEmpty(eventos, "No existen movimientos de MODIFICACION en la fecha seleccionada");
		
		List<Integer> empleadoIds = eventos.stream().map(e -> e.getEmpleadoId()).distinct()
				.collect(Collectors.toList());
		Map<Integer, EmpleadoNominaDto> empleadosById = empresaContext.empleadoNominaDao()
			.findPage(FilterBuilders.in("e.id", empleadoIds), null, -1, -1)
			.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
		
		Function<String, String> normalizar = (s) -> { 
			return StringUtils.upperCase(StringUtils.stripAccents(s)); 
		};
		
		List<String> lineas = new ArrayList<>();
		
		for (EventoSalarioDto r : eventos) {
			EmpleadoNominaDto empleado = empleadosById.get(r.getEmpleadoId());
			JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
			
			// Same salary split and field widths as the Alta file.
			String salarioFormateado = FormatUtils.ThreeDigitsTwoDecimalsFormat.format(r.getSalarioBaseCotizacion());
			String parteEntera = StringUtils.leftPad(salarioFormateado.substring(0, salarioFormateado.length() - 3), 4, '0');
			String centavos = salarioFormateado.substring(salarioFormateado.length() - 2);
			
			StringBuilder builder = new StringBuilder();
			builder.append(StringUtils.leftPad(registroPatronal, 11));
			builder.append(StringUtils.leftPad(empleado.getImss(), 11));
			
			builder.append(StringUtils.rightPad(normalizar.apply(empleado.getPaterno()), 27));
			builder.append(StringUtils.rightPad(normalizar.apply(StringUtils.trimToEmpty(empleado.getMaterno())), 27));
			builder.append(StringUtils.rightPad(normalizar.apply(empleado.getNombre()), 27));
			builder.append(parteEntera);
			builder.append(centavos);
			builder.append(StringUtils.repeat(' ', 6));
			
			builder.append(EmploymentType.catalog.find(
					extra.optString("imss_tipo_trabajador", EmploymentType.fixed.getName())).getName());
			builder.append(PayScheme.catalog.find(r.getTipoSalario()).getName());
			builder.append(WorkWeek.catalog.find(r.getTipoPago()).getName());
			
			builder.append(FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
			builder.append(FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
			builder.append(fecha.getYear());
			
			builder.append(StringUtils.repeat(' ', 5));
			builder.append("07");
			builder.append(StringUtils.leftPad(claveSubDelegacion, 5));
			builder.append(StringUtils.rightPad(Integer.toString(empleado.getNumero()), 10, ' '));
			builder.append(' ');
			builder.append(StringUtils.leftPad(empleado.getPersonaCurp(), 18));
			builder.append("9");
			
			lineas.add(builder.toString());
		}
		
		// Trailer identical to the Alta file's, carrying the count of Modificacion events.
		StringBuilder builder = new StringBuilder();
		builder.append(StringUtils.repeat('*', 13));
		
		builder.append(StringUtils.repeat(' ', 43));
		builder.append(StringUtils.leftPad(Integer.toString(eventos.size()), 6, '0'));
		
		builder.append(StringUtils.repeat(' ', 71));
		builder.append(claveSubDelegacion);
		
		builder.append(StringUtils.repeat(' ', 29));
		builder.append("9");
		
		lineas.add(builder.toString());
		
		return lineas;
	}
	
	/**
	 * Builds the Baja movement file with the same configuration checks, name fields and trailer as
	 * the Alta file. Detail lines drop the salary and catalog codes and add a termination reason.
	 */
	@Override
	public List<String> listPayrollUuids(LocalDate fecha, String registroPatronal) {
		JSONObject configuracion = empresaContext.configuracionDao().getJsonObject("__070__");
		
		Assert.isTrue(configuracion.has(registroPatronal), 
			"El registro patronal ya fué eliminado, cierre y abra la pantalla");
		
		String subdelegacion = StringUtils.trimToNull(
				configuracion.getJSONObject(registroPatronal).optString("clave_sub"));
		
		Assert.notNull(subdelegacion, "La subdelegación no ha sido configurada para el registro patronal");
		
		String claveSubDelegacion = subdelegacion + "400";
		
		// Only salaried-regime Baja events on the IMSS date for the registration.
		List<EventoSalarioDto> eventos = empresaContext.empleadoNominaDao().searchSalaryEvents(
			CollectionUtils.toList(
				FilterFactory.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName()),
				FilterFactory.eq("e.fechaimss", fecha),
				FilterFactory.eq("e.tipoevento", "Baja"),
				FilterFactory.eq("empl.registropatronal", registroPatronal)), 
				CollectionUtils.toList(Order.asc("empl.numero")), -1, -1);
		
		Assert.notEmpty(eventos, "No existen movimientos de BAJA en la fecha seleccionada");
		
		List<Integer> empleadoIds = eventos.stream().map(e -> e.getEmpleadoId()).distinct()
				.collect(Collectors.toList());
		Map<Integer, EmpleadoNominaDto> empleadosById = empresaContext.empleadoNominaDao()
			.findPage(FilterBuilders.in("e.id", empleadoIds), null, -1, -1)
			.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
		
		Function<String, String> normalizar = (s) -> { 
			return StringUtils.upperCase(StringUtils.stripAccents(s)); 
		};
		
		List<String> lineas = new ArrayList<>();
		
		for (EventoSalarioDto r : eventos) {
			EmpleadoNominaDto empleado = empleadosById.get(r.getEmpleadoId());
			
			StringBuilder builder = new StringBuilder();
			builder.append(StringUtils.leftPad(registroPatronal, 11));
			builder.append(StringUtils.leftPad(empleado.getImss(), 11));
			
			builder.append(StringUtils.rightPad(normalizar.apply(empleado.getPaterno()), 27));
			builder.append(StringUtils.rightPad(normalizar.apply(StringUtils.trimToEmpty(empleado.getMaterno())), 27));
			builder.append(StringUtils.rightPad(normalizar.apply(empleado.getNombre()), 27));
			// Fifteen zeros follow the names in place of the salary and catalog fields.
			builder.append(StringUtils.repeat("0", 15));
			
			builder.append(FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
			builder.append(FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
			builder.append(fecha.getYear());
			
			builder.append(StringUtils.repeat(' ', 5));
			// After the date and 5 blanks come the literal 02, the padded subdelegation key and
			// the employee number right-padded to 10.
			builder.append("02");
			builder.append(StringUtils.leftPad(claveSubDelegacion, 5));
			builder.append(StringUtils.rightPad(Integer.toString(empleado.getNumero()), 10, ' '));
			// The termination reason is looked up in its catalog from the event's tipoSalario
			// field. It is followed by 18 blanks and a closing 9.
			builder.append(TerminationReason.catalog.find(r.getTipoSalario()).getName());
			builder.append(StringUtils.repeat(' ', 18));
			builder.append("9");
			
			lineas.add(builder.toString());
		}
		
		// Trailer identical to the Alta file's, carrying the count of Baja events.
		StringBuilder builder = new StringBuilder();
		builder.append(StringUtils.repeat('*', 13));
		
		builder.append(StringUtils.repeat(' ', 43));
		builder.append(StringUtils.leftPad(Integer.toString(eventos.size()), 6, '0'));
		
		builder.append(StringUtils.repeat(' ', 71));
		builder.append(claveSubDelegacion);
		
		builder.append(StringUtils.repeat(' ', 29));
		builder.append("9");
		
		lineas.add(builder.toString());
		
		return lineas;
	}

	/**
	 * Builds a line for every salaried Alta event whose IMSS date falls in an inclusive range, in
	 * a different layout. It writes the registration unpadded, checks the lengths of NSS, RFC and
	 * CURP, joins the names with $ and adds the salary and INFONAVIT credit data. No trailer line
	 * is added.
	 */
	@Override
	public List<String> listPayrollUuidsInRange(LocalDate desde, LocalDate hasta, String registroPatronal) {
		Assert.notNull(desde, "La fecha desde es inválida");
		Assert.notNull(hasta, "La hasta desde es inválida");
		// desde must not be after hasta; equal dates select a single day.
		Assert.isTrue(LocalDateUtils.lte(desde, hasta), "La fecha desde debe ser menor o igual que la fecha hasta");
		
		// Only the presence of the registration in __070__ is checked; this layout needs no
		// subdelegation key.
		JSONObject configuracion = empresaContext.configuracionDao().getJsonObject("__070__");
		
		Assert.isTrue(configuracion.has(registroPatronal), 
			"El registro patronal ya fué eliminado, cierre y abra la pantalla");
		
		List<EventoSalarioDto> eventos = empresaContext.empleadoNominaDao().searchSalaryEvents(
				CollectionUtils.toList(
					FilterFactory.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName()),
					FilterFactory.bw("e.fechaimss", desde, hasta),
					FilterFactory.eq("e.tipoevento", "Alta"),
					FilterFactory.eq("empl.registropatronal", registroPatronal)), 
					CollectionUtils.toList(Order.asc("empl.numero")), -1, -1);
		
		Assert.notEmpty(eventos, "No existen movimientos de ALTA en la fecha seleccionada");
		
		List<Integer> empleadoIds = eventos.stream().map(e -> e.getEmpleadoId()).distinct()
				.collect(Collectors.toList());
		Map<Integer, EmpleadoNominaDto> empleadosById = empresaContext.empleadoNominaDao()
			.findPage(FilterBuilders.in("e.id", empleadoIds), null, -1, -1)
			.stream().collect(Collectors.toMap(e -> e.getId(), e -> e));
		
		// Los créditos iniciados antes de esta fecha se reportan con el 30/06/1997
		LocalDate fechaCorte = LocalDate.of(1997, Month.JULY, 1);
		List<String> lineas = new ArrayList<>();
		
		for (EventoSalarioDto r : eventos) {
			EmpleadoNominaDto empleado = empleadosById.get(r.getEmpleadoId());
			JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
			
			String salarioFormateado = FormatUtils.ThreeDigitsTwoDecimalsFormat.format(r.getSalarioBaseCotizacion());
			// The integer part is not padded here; it is left-padded to five digits when appended
			// below.
			String parteEntera = salarioFormateado.substring(0, salarioFormateado.length() - 3);
			String centavos = salarioFormateado.substring(salarioFormateado.length() - 2);
			
			// An employee has a credit when the INFONAVIT number is non-blank. Otherwise the three
			// credit fields keep their zero defaults of 8, 1 and 8 characters.
			boolean hasInfonavit = StringUtils.trimToNull(empleado.getInfonavit()) != null;
			String infonavitInicio = StringUtils.repeat("0", 8);
			String infonavitTipo = StringUtils.repeat("0", 1);
			String infonavitValor = StringUtils.repeat("0", 8);
			
			if (hasInfonavit) {
				// A credit requires infonavit_inicio in extra, parsed with SimpleDateFormat. A
				// start before the cut-off prints as 30061997; any other start is formatted with
				// DayMonthFullYearFormat.
				Assert.isTrue(extra.has("infonavit_inicio"), "No se ha definido el inicio del crédito infonavit para: "
					+ empleado.getPersonaNombre());
				
				LocalDate inicioInfonavit = LocalDate.parse(extra.getString("infonavit_inicio"), 
						LocalDateUtils.SimpleDateFormat);
				
				if (inicioInfonavit.isBefore(fechaCorte)) {
					infonavitInicio = "30061997";
				} else {
					infonavitInicio = inicioInfonavit.format(LocalDateUtils.DayMonthFullYearFormat);
				}
				
				BigDecimal tasa = null;
				
				// Credit type: Porcentaje gives 1 with infonavit_porcentaje, Cuota Fija Pesos
				// gives 2 with infonavit_cuotafija, and any other value gives 3 with
				// infonavit_nosalarios. getString throws when infonavit_tipo is missing.
				if ("Porcentaje".equals(extra.getString("infonavit_tipo"))) {
					infonavitTipo = "1";
					tasa = extra.getBigDecimal("infonavit_porcentaje");
				} else if ("Cuota Fija Pesos".equals(extra.getString("infonavit_tipo"))) {
					infonavitTipo = "2";
					tasa = extra.getBigDecimal("infonavit_cuotafija");
				} else  {
					infonavitTipo = "3";
					tasa = extra.getBigDecimal("infonavit_nosalarios");
				}
				
				// The rate is split like the salary: text 12.3456 gives integer 12 and decimals
				// 3456, so the value becomes 0012 followed by 3456. That is eight characters, the
				// same as the default.
				String tasaFormateada = FormatUtils.TwoDigitsFourDecimalsFormat.format(tasa);
				String enteraTasa = tasaFormateada.substring(0, tasaFormateada.length() - 5);
				String decimalesTasa = tasaFormateada.substring(tasaFormateada.length() - 4);
				
				infonavitValor = StringUtils.leftPad(enteraTasa, 4, '0') + decimalesTasa;
			}
			
			// These checks make the unpadded NSS, RFC and CURP columns fixed at 11, 13 and 18
			// characters.
			Assert.isTrue(StringUtils.length(empleado.getImss()) == 11, 
				"El NSS no es de 11 dígitos para el empleado: " + empleado.getPersonaNombre());
			Assert.isTrue(StringUtils.length(empleado.getPersonaRfc()) == 13, 
				"El RFC no es de 13 dígitos para el empleado: " + empleado.getPersonaNombre());
			Assert.isTrue(StringUtils.length(empleado.getPersonaCurp()) == 18, 
				"El CURP no es de 18 dígitos para el empleado: " + empleado.getPersonaNombre());
			
			StringBuilder builder = new StringBuilder();
			builder.append(registroPatronal);
			builder.append(empleado.getImss());
			builder.append(empleado.getPersonaRfc());
			builder.append(empleado.getPersonaCurp());
			// Names are upper-cased without stripping accents, joined by $ and right-padded to 50.
			// A blank second surname leaves two adjacent $ signs, as in PATERNO$$NOMBRE.
			builder.append(StringUtils.rightPad(
				empleado.getPaterno().toUpperCase() + '$' + StringUtils.trimToEmpty(empleado.getMaterno()).toUpperCase() +
					'$' + empleado.getNombre().toUpperCase(), 50, ' '));
			
			builder.append(EmploymentType.catalog.find(
					extra.optString("imss_tipo_trabajador", EmploymentType.fixed.getName())).getName());
			builder.append(WorkWeek.catalog.find(r.getTipoPago()).getName());
			
			// The date comes from the event itself, unlike the single-date files, which print the
			// parameter.
			builder.append(FormatUtils.DayMonthFullYearFormat.format(r.getFecha()));
			builder.append(StringUtils.leftPad(parteEntera, 5, '0'));
			builder.append(centavos);
			
			// The employee number is zero-padded to 6 and then blank-padded to 17, so number 42
			// becomes 000042 followed by 11 blanks.
			builder.append(StringUtils.rightPad(StringUtils.leftPad(Integer.toString(empleado.getNumero()), 6, '0'), 17, ' '));
			// The INFONAVIT number is blank-padded to 10, or is 10 blanks when there is no credit.
			builder.append(StringUtils.rightPad(StringUtils.trimToEmpty(empleado.getInfonavit()), 10, ' '));
			builder.append(infonavitInicio);
			builder.append(infonavitTipo);
			builder.append(infonavitValor);
			
			lineas.add(builder.toString());
		}
		
		return lineas;
	}

	/**
	 * Builds a month-by-day attendance grid per employee for a range inside one calendar year.
	 * Days without an attendance record are filled from the roster, the holidays and the weekly
	 * rest days.
	 */
	@Override
	public List<AsistenciaReporteDto> buildAttendanceReport(LocalDate desde, LocalDate hasta, String periodicidad, String registroPatronal) {
		Assert.notNull(desde, "La fecha desde es inválida");
		Assert.notNull(hasta, "La fecha hasta es inválida");
		// hasta must be strictly after desde and in the same year. The single year lets holidays
		// be keyed by day of year and grid cells by month and day without collisions.
		Assert.isTrue(hasta.isAfter(desde), "La fecha hasta debe ser mayor que la fecha desde");
		Assert.isTrue(desde.getYear() == hasta.getYear(), "El año debe ser el mismo en ambas fechas");
		
		// Selects Alta employees hired by the end of the range, plus Baja employees whose
		// termination is on or after its start.
		List<Filter> filtros = CollectionUtils.toList(
			FilterFactory.or(
				FilterFactory.and(FilterFactory.lte("e.fechaingreso", hasta), FilterFactory.eq("e.status", "Alta")),
				FilterFactory.and(FilterFactory.gte("e.fechabaja", desde), FilterFactory.eq("e.status", "Baja"))
			));
		
		if (periodicidad != null && !"Todas".equals(periodicidad)) {
			filtros.add(FilterFactory.eq("e.periodicidad", periodicidad));
		}
		
		if (registroPatronal != null && !"Todos".equals(registroPatronal)) {
			filtros.add(FilterFactory.eq("e.registropatronal", registroPatronal));
		}
		
		// Employees are ordered by number, which is also the result order.
		List<EmpleadoNominaDto> empleados = 
			empresaContext.empleadoNominaDao().findPage(filtros, CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
		
		if (empleados.size() == 0) {
			return Collections.emptyList();
		}
		
		// One employee-and-date filter serves the attendance, roster and overtime queries.
		List<Filter> filtrosAsistencia = CollectionUtils.toList(
			FilterFactory.in("e.empleado_id", empleados.stream().map(l -> l.getId()).collect(Collectors.toList())),
			FilterFactory.bw("e.fecha", desde, hasta)
		);
	
		// Employee, then date, then attendance code. toMap throws if an employee has two
		// attendance rows on the same date.
		Map<Integer, Map<LocalDate, String>> asistenciaPorEmpleado = 
			empresaContext.asistenciaDao().findPage(filtrosAsistencia, null, -1, -1).stream()
			.collect(Collectors.groupingBy(a -> a.getEmpleadoId(),
				Collectors.toMap(a -> a.getFecha(), a -> a.getTipo())));
		
		// Employee, then date, then roster entry, with the same one-row-per-day requirement.
		Map<Integer, Map<LocalDate, RolAsistenciaDto>> rolesPorEmpleado = 
			empresaContext.rolAsistenciaDao().findPage(filtrosAsistencia, null, -1, -1).stream()
			.collect(Collectors.groupingBy(a -> a.getEmpleadoId(),
				Collectors.toMap(a -> a.getFecha(), a -> a)));
		
		Map<Integer, List<TiempoExtraDto>> tiempoExtraPorEmpleado =
			empresaContext.tiempoExtraDao().findPage(filtrosAsistencia, null, -1, -1).stream()
			.collect(Collectors.groupingBy(te -> te.getEmpleadoId(), Collectors.toList()));
		
		List<Filter> filtrosFestivos = 
			CollectionUtils.toList(FilterFactory.bw("e.fecha", desde, hasta));
		
		// Holidays are the global rows, with a null company id, plus this company's own rows.
		filtrosFestivos.add(
			FilterFactory.or(FilterFactory.isNull("e.empresaid"), 
				FilterFactory.eq("e.empresaid",
					getConnectionProvider().getEmpresaId())));
		
		List<DiaFestivoDto> festivos = globalContext.globalDiaFestivoDao().search(filtrosFestivos, null, -1, -1);
		Set<Integer> diasFestivos = new HashSet<>();
		
		// Only the day of year is kept, which is enough because the range lies within one year.
		for (DiaFestivoDto f : festivos) {
			diasFestivos.add(f.getFecha().getDayOfYear());
		}
		
		List<AsistenciaReporteDto> resultado = new ArrayList<>();
		
		for (EmpleadoNominaDto empleado : empleados) {
			LocalDate fechaIngreso = empleado.getFechaIngreso();
			LocalDate fechaBaja = empleado.getFechaBaja() != null ? empleado.getFechaBaja() : null;
			
			// Each grid is clipped to where the range and the employment overlap. An employee
			// hired after desde starts on the hire date, and one with no termination or a later
			// one ends at hasta.
			LocalDate inicio = fechaIngreso.isBefore(desde) ? desde : fechaIngreso;
			LocalDate fin = fechaBaja == null || fechaBaja.isAfter(hasta) ? hasta : fechaBaja;
			
			Map<LocalDate, String> asistencia = asistenciaPorEmpleado
					.containsKey(empleado.getId()) ? asistenciaPorEmpleado.get(empleado.getId())
					: Collections.emptyMap();
			
			Map<LocalDate, RolAsistenciaDto> rol = 
				rolesPorEmpleado.containsKey(empleado.getId()) ? rolesPorEmpleado.get(empleado.getId())
				: Collections.emptyMap();
			
			List<DayOfWeek> diasDescanso = new ArrayList<>();
			
			// diaDescanso is a comma-separated list of day names, trimmed and converted by
			// dayNameToDayOfWeek.
			for (String c : StringUtils.split(empleado.getDiaDescanso(), ',')) {
				diasDescanso.add(CfdiReportUtils.dayNameToDayOfWeek(StringUtils.trimToEmpty(c)));
			}
			
			AsistenciaReporteDto reporte = new AsistenciaReporteDto();
			reporte.setId(empleado.getId());
			reporte.setNumero(empleado.getNumero());
			reporte.setNombre(empleado.getPersonaNombre());
			reporte.setRfc(empleado.getPersonaRfc());
			reporte.setCurp(empleado.getPersonaCurp());
			reporte.setImss(empleado.getImss());
			reporte.setPeriodicidad(empleado.getPeriodicidad());
			reporte.setDepartamento(empleado.getDepartamento());
			reporte.setFechaIngreso(empleado.getFechaIngreso());
			reporte.setFechaBaja(empleado.getFechaBaja());
			reporte.setStatus(empleado.getStatus());
			
			reporte.setAsisMap(new HashMap<>());
			
			// Overtime goes into month, then day, then hours. An employee without overtime keeps
			// teMap unset, and a second entry on the same day replaces the first.
			if (tiempoExtraPorEmpleado.containsKey(empleado.getId())) {
				reporte.setTeMap(new HashMap<>());
				
				for (TiempoExtraDto te : tiempoExtraPorEmpleado.get(empleado.getId())) {
					if (!reporte.getTeMap().containsKey(te.getFecha().getMonthValue())) {
						reporte.getTeMap().put(te.getFecha().getMonthValue(), new HashMap<>());
					}
					
					reporte.getTeMap().get(te.getFecha().getMonthValue()).put(
						te.getFecha().getDayOfMonth(),te.getHoras());
				}
			}
			
			// Walks day by day from inicio through fin inclusive, writing one code per day.
			while (!inicio.isAfter(fin)) {
				String codigo = asistencia.get(inicio);
				
				// Sin registro de asistencia se usa el rol, los festivos y los días de descanso
				if (codigo == null) {
					// A roster entry takes precedence over holidays and rest days: DE when the
					// roster marks rest, AT otherwise.
					RolAsistenciaDto rolDia = rol.get(inicio);
					
					if (rolDia != null) {
						codigo = rolDia.isDescanso() ? "DE" : "AT";
					} else if (diasFestivos.contains(inicio.getDayOfYear()) 
							|| diasDescanso.contains(inicio.getDayOfWeek())) {
						codigo = "DE";
					} else {
						codigo = "AT";
					}
				}
				
				// Month maps are created on first use, so only months that contain days of the
				// clipped span appear.
				if (!reporte.getAsisMap().containsKey(inicio.getMonthValue())) {
					reporte.getAsisMap().put(inicio.getMonthValue(), new HashMap<>());
				}
				
				reporte.getAsisMap().get(inicio.getMonthValue())
					.put(inicio.getDayOfMonth(), codigo);
				
				inicio = inicio.plusDays(1);
			}
			
			resultado.add(reporte);
		}
		
		return resultado;
	}

	/**
	 * Builds per-employee, per-year vacation rows from stored vacation records. Each employment
	 * period is numbered as a version from the employee's Alta and Baja events, and the
	 * anniversaries are derived from those versions.
	 */
	@Override
	public List<VacacionesReporteDto> buildVacationReport(int anioDesde, int anioHasta, String periodicidad,
			String registroPatronal, boolean soloAltas, boolean ordenPorNombre) {
		Assert.isTrue(anioDesde >= 2014, "El año desde debe ser mayor o igual que el 2014");
		Assert.isTrue(anioHasta >= anioDesde, "El año hasta debe ser mayor o igual que el año desde");
		
		// Vacation rows for the years anioDesde through anioHasta.
		List<Filter> filtros = FilterBuilders.between("e.anio", anioDesde, anioHasta);
		
		if (periodicidad != null && !"Todas".equals(periodicidad)) {
			filtros.add(FilterFactory.eq("empl.periodicidad", periodicidad));
		}
		
		if (registroPatronal != null && !"Todos".equals(registroPatronal)) {
			filtros.add(FilterFactory.eq("empl.registropatronal", registroPatronal));
		}
		
		// With soloAltas, only active employees are kept, and only vacation rows of their current
		// version (e.version equal to empl.version). Otherwise both Alta and Baja employees
		// qualify.
		if (soloAltas) {
			filtros.add(FilterFactory.eq("empl.status", "Alta"));
			filtros.add(FilterFactory.eqOp("e.version", "empl.version"));
		} else {
			filtros.add(FilterFactory.in("empl.status", CollectionUtils.toList("Alta", "Baja")));
		}
		
		List<VacacionesDto> vacaciones = empresaContext.vacacionesDao().findPage(filtros, null, -1, -1);
		
		if (vacaciones.size() == 0) {
			return Collections.emptyList();
		}
		
		List<Integer> empleadoIds = vacaciones.stream().map(l -> l.getEmpleadoId()).distinct().collect(Collectors.toList());
		filtros.clear();
		filtros.add(FilterFactory.in("e.empleado_id", empleadoIds));
		
		if (soloAltas) {
			filtros.add(FilterFactory.eq("empl.status", "Alta"));
			filtros.add(FilterFactory.eqOp("e.version", "empl.version"));
		} else {
			filtros.add(FilterFactory.in("empl.status", CollectionUtils.toList("Alta", "Baja")));
		}
		
		// Employees are loaded by the ids found in the vacation rows and sorted by name or by
		// number according to ordenPorNombre.
		List<EmpleadoNominaDto> empleados = empresaContext.empleadoNominaDao().findPage(
			FilterBuilders.in("e.id", empleadoIds), 
				CollectionUtils.toList(ordenPorNombre ? Order.asc("p.nombre") : Order.asc("e.numero")),
			-1, -1);
		
		// Employee, then year, then that year's vacation rows.
		Map<Integer, Map<Integer, List<VacacionesDto>>> vacacionesPorEmpleadoAnio =
			vacaciones.stream().collect(Collectors.groupingBy(v -> v.getEmpleadoId(),
				Collectors.groupingBy(v -> v.getAnio())));
		
		// Alta and Baja events per employee, kept in date order within each employee.
		Map<Integer, List<EventoSalarioDto>> eventosPorEmpleado = empresaContext.empleadoNominaDao().searchSalaryEvents(
			CollectionUtils.toList(FilterFactory.in("e.empleado_id", empleadoIds),
				FilterFactory.in("e.tipoevento", CollectionUtils.toList("Alta", "Baja"))), 
				CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("e.fecha")), -1, -1)
			.stream().collect(Collectors.groupingBy(r -> r.getEmpleadoId()));
		
		// Cada alta del empleado inicia una nueva versión de su relación laboral
		for (int personaId : eventosPorEmpleado.keySet()) {
			List<EventoSalarioDto> eventosEmpleado = eventosPorEmpleado.get(personaId);
			
			// The map keys are employee ids. Events are walked in date order, so Alta, Baja, Alta
			// are numbered 1, 1, 2, and any event before the first Alta gets 0.
			int version = 0;
			
			for (EventoSalarioDto evento : eventosEmpleado) {
				if ("Alta".equals(evento.getTipoEvento())) {
					++version;
				}
				
				evento.setVersion(version);
			}
		}
		
		List<VacacionesReporteDto> resultado = new ArrayList<>();
		
		for (EmpleadoNominaDto empleado : empleados) {
			VacacionesReporteDto reporte = new VacacionesReporteDto();
			reporte.setId(empleado.getId());
			reporte.setNumero(empleado.getNumero());
			reporte.setNombre(empleado.getPersonaNombre());
			reporte.setRfc(empleado.getPersonaRfc());
			reporte.setCurp(empleado.getPersonaCurp());
			reporte.setImss(empleado.getImss());
			reporte.setPeriodicidad(empleado.getPeriodicidad());
			reporte.setDepartamento(empleado.getDepartamento());
			reporte.setFechaIngreso(empleado.getFechaIngreso());
			reporte.setFechaBaja(empleado.getFechaBaja());
			reporte.setStatus(empleado.getStatus());
			reporte.setVersion(empleado.getVersion());
			reporte.setAnios(new ArrayList<>());
			
			// Years missing for the employee resolve to an empty list, which produces a
			// placeholder row.
			Map<Integer, List<VacacionesDto>> anios = vacacionesPorEmpleadoAnio.getOrDefault(empleado.getId(), 
					Collections.emptyMap());
			// Version, then event type, then date, for this employee. Precondition: every listed
			// employee has Alta or Baja events, and no version holds two events of the same type,
			// which would make toMap throw.
			Map<Integer, Map<String, LocalDate>> fechasPorVersion = eventosPorEmpleado.get(empleado.getId()).stream()
					.collect(Collectors.groupingBy(r -> r.getVersion(), Collectors.toMap(r -> r.getTipoEvento(), r -> r.getFecha())));
		
			for (int anio = anioDesde; anio <= anioHasta; ++anio) {
				// Rows for the year, newest version first.
				List<VacacionesDto> vacacionesAnio = anios.getOrDefault(anio, Collections.emptyList()).stream()
						.sorted((a,b) -> b.getVersion() - a.getVersion())
						.collect(Collectors.toList());
				
				// Creates a placeholder year row with zero counts and null amounts for a given
				// version.
				BiFunction<Integer, Integer, VacacionesAnioReporteDto> crearAnio = (anioActual, versionActual) -> {
					VacacionesAnioReporteDto anioReporte = new VacacionesAnioReporteDto();
					anioReporte.setAnio(anioActual);
					anioReporte.setDiasAnio(0);
					anioReporte.setAniversario(null);
					anioReporte.setAntiguedad(0);
					anioReporte.setDiasAnioTranscurridos(0);
					anioReporte.setDiasVacaciones(null);
					anioReporte.setPorcentajePrima(null);
					anioReporte.setDiasPrima(null);
					anioReporte.setDiasVacacionesDevengados(null);
					anioReporte.setDiasVacacionesPagados(null);
					anioReporte.setDiasPrimaDevengados(null);
					anioReporte.setDiasPrimaPagados(null);
					anioReporte.setVersion(versionActual);
					
					return anioReporte;
				};
				
				// A year without rows gets one placeholder for the current version. If the newest
				// row of the year belongs to an older version, a current-version placeholder is
				// added first: with current version 2 and only a version-1 row, the year shows a
				// version-2 placeholder and then the version-1 row.
				if (vacacionesAnio.size() == 0) {
					reporte.getAnios().add(crearAnio.apply(anio, empleado.getVersion()));
					
				} else {
					if (vacacionesAnio.get(0).getVersion() != empleado.getVersion()) {
						reporte.getAnios().add(crearAnio.apply(anio, empleado.getVersion()));
					}
					
					for (int j = 0; j < vacacionesAnio.size(); ++j) {
						VacacionesDto vacacion = vacacionesAnio.get(j);
						// The anniversary is the version's Alta date plus the row's seniority in
						// years. diasAnio counts the days of the year that ends on it, 365 or 366,
						// and a version without an Alta date makes this lookup fail.
						LocalDate aniversario = fechasPorVersion.get(vacacion.getVersion()).get("Alta")
							.plusYears(vacacion.getAntiguedadAniversario());
						
						VacacionesAnioReporteDto anioReporte = new VacacionesAnioReporteDto();
						anioReporte.setAnio(anio);
						anioReporte.setDiasAnio((int) ChronoUnit.DAYS.between(aniversario.minusYears(1), aniversario));
						anioReporte.setAniversario(aniversario);
						anioReporte.setAntiguedad(vacacion.getAntiguedadAniversario());
						anioReporte.setDiasAnioTranscurridos(vacacion.getDiasTranscurridos());
						anioReporte.setDiasVacaciones(NumericUtils.newBg(vacacion.getDiasVacaciones()));
						
						anioReporte.setPorcentajePrima(vacacion.getPrima());
						
						// Premium days are the vacation days taken at the premium percentage,
						// rounded to 2 decimals.
						anioReporte.setDiasPrima(NumericUtils.bgRound(
								NumericUtils.bgAmountOfPercent(anioReporte.getDiasVacaciones(), anioReporte.getPorcentajePrima()), 2));
						
						anioReporte.setDiasVacacionesDevengados(vacacion.getDiasDevengados());
						anioReporte.setDiasVacacionesPagados(vacacion.getDiasPagados());
						anioReporte.setDiasPrimaDevengados(vacacion.getDiasDevengadosPrima());
						anioReporte.setDiasPrimaPagados(vacacion.getDiasPagadosPrima());
						anioReporte.setVersion(vacacion.getVersion());
						
						reporte.getAnios().add(anioReporte);
					}
				}
			}
			
			resultado.add(reporte);
		}
		
		return resultado;
	}

	/**
	 * Returns savings fund (Fondo) or savings box (Caja) balances for active salaried employees as
	 * of an optional cut-off date. The sums are aggregated in SQL by movement type.
	 */
	@Override
	public List<SaldoMovimientosNominaDtoSupport> buildBalanceReport(String control, String periodicidad, LocalDate fecha,
			boolean incluirSinMovimientos, int empleadoId) {
		Assert.isTrue("Fondo".equals(control)
			|| "Caja".equals(control), 
			"El tipo de control no es fondo de ahorro ni caja de ahorro");
		
		Filters filtros = Filters.on()
				.eq("e.status", "Alta")
				.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName());
		
		// Todas skips the periodicity filter, and a positive empleadoId narrows the report to one
		// employee.
		if (!"Todas".equals(periodicidad))
			filtros.eq("e.periodicidad", periodicidad);
		
		if (empleadoId > 0)
			filtros.eq("e.id", empleadoId);
			
		// Employees are ordered by first name, then the paternal and maternal surnames, and the
		// result keeps this order.
		List<EmpleadoNominaDto> empleados = empresaContext.empleadoNominaDao().findPage(
			filtros.get(), Orders.on().asc("nombre").asc("paterno").asc("materno").get(), -1, -1);
		
		if (empleados.isEmpty())
			return Collections.emptyList();
		
		// One row per employee, where montouno is the employee side and montodos the employer
		// side, as the mapper below assigns them. Initial balances, discounts and deliveries are
		// summed by type, the balances sum every movement of any type, and interest comes from
		// Entrega rows only.
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "movimientonomina as e").setProjection(
			Projections.createList()
				.add(Projections.property("e.empleado_id"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.montouno else 0 end)", 
					"SaldoInicial"),"siempl"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.montodos else 0 end)",
					"SaldoInicial"),"siempr"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.montouno else 0 end)",
					"Descuento"),"apempl"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.montodos else 0 end)",
					"Descuento"),"apempr"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.montouno else 0 end)",
					"Entrega"),"enempl"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.montodos else 0 end)",
					"Entrega"),"enempr"))
				.add(Projections.sum("e.montouno", "sempl"))
				.add(Projections.sum("e.montodos", "sempr"))
				.add(Projections.sql(String.format("sum(case when e.tipo = '%s' then e.interes else 0 end)",
					"Entrega"),"interes"))
			)
			.leftJoin("empleadonomina as emp", "emp.id", "e.empleado_id")
			.add(Restrictions.eq("e.control", control))
			.add(Restrictions.geProp("e.fecha", "emp.fechaingreso"))
			.add(Restrictions.in("e.empleado_id", empleados.stream().map(e -> e.getId()).collect(Collectors.toList())))
			.addGroupBy("e.empleado_id");
		
		// Movements count only from the hire date onward, and up to and including fecha when it is
		// given.
		if (fecha != null)
			query.add(Restrictions.le("e.fecha", fecha));
		
		Map<Integer, SaldoMovimientosNominaDtoSupport> saldosPorEmpleado = 
			queryList(query,(rs,idx) -> {
				SaldoMovimientosNominaDtoSupport entidad = new SaldoMovimientosNominaDtoSupport();
				entidad.setEmpleadoId(rs.getInt(1));
				entidad.setSaldoInicialEmpleado(rs.getBigDecimal(2));
				entidad.setSaldoInicialEmpresa(rs.getBigDecimal(3));
				entidad.setAporteEmpleado(rs.getBigDecimal(4));
				entidad.setAporteEmpresa(rs.getBigDecimal(5));
				entidad.setEntregaEmpleado(rs.getBigDecimal(6));
				entidad.setEntregaEmpresa(rs.getBigDecimal(7));
				entidad.setSaldoEmpleado(rs.getBigDecimal(8));
				entidad.setSaldoEmpresa(rs.getBigDecimal(9));
				entidad.setIntereses(rs.getBigDecimal(10));
				return entidad;
			})
			.stream().collect(Collectors.toMap(s -> s.getEmpleadoId(), v -> v));
		
		List<SaldoMovimientosNominaDtoSupport> resultado = new ArrayList<>();
		
		for (EmpleadoNominaDto empleado : empleados) {
			SaldoMovimientosNominaDtoSupport saldo = saldosPorEmpleado.get(empleado.getId());
			
			// An employee with no movements is skipped unless incluirSinMovimientos is set, in
			// which case the employee gets an all-zero row.
			if (saldo == null) {
				if (!incluirSinMovimientos) {
					continue;
				}
				
				saldo = new SaldoMovimientosNominaDtoSupport();
				saldo.setEmpleadoId(empleado.getId());
				saldo.setSaldoInicialEmpleado(NumericUtils.ZERO);
				saldo.setSaldoInicialEmpresa(NumericUtils.ZERO);
				saldo.setAporteEmpleado(NumericUtils.ZERO);
				saldo.setAporteEmpresa(NumericUtils.ZERO);
				saldo.setEntregaEmpleado(NumericUtils.ZERO);
				saldo.setEntregaEmpresa(NumericUtils.ZERO);
				saldo.setSaldoEmpleado(NumericUtils.ZERO);
				saldo.setSaldoEmpresa(NumericUtils.ZERO);
				saldo.setIntereses(NumericUtils.ZERO);
			}
			
			// Identity fields are filled on both fetched rows and zero rows.
			saldo.setNoEmpleado(empleado.getNumero());
			saldo.setEmpleado(empleado.getPersonaNombre());
			saldo.setFechaIngreso(empleado.getFechaIngreso());
			saldo.setPeriodicidad(empleado.getPeriodicidad());
			
			resultado.add(saldo);
		}
		
		return resultado;
	}

	/**
	 * Renders the employment contract .docx for one employee, from either a built-in template file
	 * or a named template stored in global configuration.
	 */
	@Override
	public byte[] exportPayrollReport(int empleadoId, String plantilla) {
		Assert.isTrue(empleadoId > 0, "El id del empleado es inválido");
		
		EmpleadoNominaDto empleado = empresaContext.empleadoNominaDao().findOne(FilterBuilders.byId(empleadoId));
		Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
		
		// The daily salary comes from the Alta event dated on the hire date; without that event
		// the contract is refused.
		EventoSalarioDto evento = empresaContext.empleadoNominaDao().findSalaryEventByFilter(
			CollectionUtils.toList(FilterFactory.eq("e.empleado_id", empleado.getId()),
				FilterFactory.eq("e.fecha", empleado.getFechaIngreso()),
				FilterFactory.eq("e.tipoevento", "Alta")
			));
		
		Assert.notNull(evento, "El empleado no tiene asignado un sueldo");
		
		// The person's default fiscal address.
		DomicilioFiscalDto domicilio = empresaContext.personaDao().findDomicilio(
				CollectionUtils.toList(FilterFactory.eq("e.persona_id", empleado.getPersonaId()),
					FilterFactory.eq("e.predeterminado", Boolean.TRUE)));
		JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
		MonedaDto moneda = globalContext.globalMonedaDao().findByCode("MXN");
		
		// Contracts are produced only for salaried-regime employees with an indefinite contract
		// type.
		Assert.isTrue(PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal()),
			"Solo se generan contratos para empleados bajo el régimen de sueldos y salarios");
		
		Assert.isTrue(ContractTypeCatalog.indefiniteContract.getName().equals(empleado.getTipoContrato()),
			"Solo se generan contratos para empleados con contrato: " 
				+ ContractTypeCatalog.indefiniteContract.getDescription());
		
		File archivo = null;
		
		// Without a template name, the extra flag trabajador_a_distancia picks the file: the
		// Distancia variant when it is true, the standard one otherwise.
		if (plantilla == null) {
			if (!extra.optBoolean("trabajador_a_distancia")) {
				archivo = new File("data/global/reportes/", "ContratoTiempoIndeterminado.docx");
			} else {
				archivo = new File("data/global/reportes/", "ContratoTiempoIndeterminadoDistancia.docx");
			}
		} else {
			// Global configuration __140__ is an array of objects. The entry whose m equals the
			// template name supplies the file id a, which is fetched through ReportCache; a later
			// match replaces an earlier one. Precondition: some entry matches, since archivo is
			// still null otherwise.
			JSONArray plantillas = globalContext.globalConfiguracionDao().getJsonArray("__140__");
			
			for (int i = 0; i < plantillas.length(); ++i) {
				JSONObject p = plantillas.getJSONObject(i);
				
				if (p.getString("m").equals(plantilla)) {
					archivo = ReportCache.cachedGlobalDocx(p.getInt("a"), globalContext.globalArchivoDao());
				}
			}
		}
		
		// The chosen file must exist and be readable before rendering.
		Assert.isTrue(archivo.exists(), "El archivo de plantilla no existe");
		Assert.isTrue(archivo.canRead(), "El archivo de plantilla no se puede leer");
		
		CfdiReportUtils.stripPathPrefixes(domicilio);
		
		PropertyStore configuracion = empresaContext.configuracionDao();
		Map<String, Object> params = new HashMap<>();
		// Company data comes from company configuration keys; razonSocial and representanteLegal
		// both read key __003__.
		params.put("razonSocial", configuracion.getString("__003__"));
		params.put("representanteLegal", configuracion.getString("__003__"));
		params.put("rfc", configuracion.getString("__004__"));
		params.put("calle", configuracion.getString("__007__"));
		params.put("exterior", configuracion.getString("__008__"));
		params.put("interior", configuracion.getString("__009__"));
		params.put("colonia", configuracion.getString("__010__"));
		params.put("localidad", configuracion.getString("__011__"));
		params.put("referencia", configuracion.getString("__012__"));
		params.put("municipio", configuracion.getString("__013__"));
		params.put("estado", configuracion.getString("__014__"));
		params.put("codigoPostal", configuracion.getString("__016__"));
		
		params.put("empl", empleado);
		// Age is counted in whole years from the birth date to today.
		params.put("edad", ChronoUnit.YEARS.between(empleado.getFechaNacimiento(), LocalDate.now()));
		params.put("dom", domicilio);
		params.put("sueldoDiario", evento.getSalarioDiario());
		// The daily salary is spelled out in the MXN currency loaded above.
		params.put("sueldoDiarioLetra", CfdiReportUtils.amountInWords(evento.getSalarioDiario(), moneda));
		params.put("extra", extra);
		
		return ReportCache.renderReport(archivo, params);
	}

	/**
	 * Builds one annual salaries return row per RFC paid in a date range. Payroll, perception and
	 * selected deduction rows are folded by RFC and SAT code and mapped to numbered fields. Annual
	 * ISR and subsidy are computed for employees who qualify.
	 */
	@Override
	public List<AnualSueldosSalariosDto> buildAnnualSalaryReport(int anio, LocalDate desde, LocalDate hasta) {
		Assert.isTrue(anio >= 2010, "El año debe ser mayor o igual que el 2010");
		Assert.notNull(desde, "La fecha desde es inválida");
		Assert.notNull(hasta, "La fecha hasta es inválida");
		Assert.isTrue(LocalDateUtils.gt(hasta, desde), "La fecha hasta debe ser mayor que la fecha desde");
		
		LocalDate inicio = desde;
		LocalDate fin = hasta;
		
		// Monthly subsidy table of the year, ordered by lower limit; an empty table aborts the
		// report.
		List<SubsidioEmpleoDto> subsidios = globalContext.globalSubsidioEmpleoDao().search(
			CollectionUtils.toList(FilterFactory.eq("e.periodicidad", "Mensual"), 
				FilterFactory.eq("e.anio", anio)), 
				CollectionUtils.toList(Order.asc("e.limiteinferior")), -1, -1);
		
		Assert.notEmpty(subsidios, "No se ha capturado la tarifa mensual de subsidio para el año seleccionado");
		
		// Ajustar a anual los montos de subsidio
		
		BigDecimal doce = NumericUtils.newBg(12);
		BigDecimal centavo = NumericUtils.newBg(0.01);
		
		// Annualizes the table. Each upper limit and subsidy is multiplied by 12, and from the
		// second row on the lower limit becomes the previous, already annualized upper limit plus
		// 0.01; the first row's lower limit stays monthly. Rows 0.01-1,000 and 1,000.01-2,000
		// become 0.01-12,000 and 12,000.01-24,000.
		for (int i = 0; i < subsidios.size(); ++i) {
			SubsidioEmpleoDto subsidio = subsidios.get(i);
			
			if (i > 0) {
				subsidio.setLimiteInferior(NumericUtils.bgAdd(subsidios.get(i-1).getLimiteSuperior(), centavo));
			}
			
			subsidio.setLimiteSuperior(NumericUtils.bgMuliply(subsidio.getLimiteSuperior(), doce));
			subsidio.setSubsidio(NumericUtils.bgMuliply(subsidio.getSubsidio(), doce));
		}
		
		// Payroll ids with the person, RFC and CURP of their Vigente income records in the range.
		// Each row is an Object[] in that column order.
		List<Object[]> nominas = queryList(Query.select(getConnectionProvider().getEmpresaId(), "nomina as e").setProjection(
			Projections.createList()
				.add(Projections.property("e.id", "nomId"))
				.add(Projections.property("p.id", "pId"))
				.add(Projections.property("p.rfc", "pRfc"))
				.add(Projections.property("p.curp", "pCurp")))
				.leftJoin("ingreso as i", "i.nomina_id", "e.id")
				.leftJoin("persona as p", "p.id", "i.persona_id")
				.add(Restrictions.bw("e.fechapago", inicio, fin))
				.add(Restrictions.eq("i.status", "Vigente")),
			new NominaPersonaRowMapper(this));
		
		List<PercepcionDto> percepciones = queryList(Query.select(getConnectionProvider().getEmpresaId(), "percepcion as e").setProjection(
			Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("n.id", "nominaId"))
				.add(Projections.property("e.clave"))
				.add(Projections.property("e.descripcion"))
				.add(Projections.property("e.satclave"))
				.add(Projections.property("e.importegravado"))
				.add(Projections.property("e.importeexento"))
				.add(Projections.property("i.id", "ingresoId")))
				.leftJoin("nomina as n", "n.id", "e.nomina_id")
				.leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
				.add(Restrictions.bw("n.fechapago", inicio, fin))
				.add(Restrictions.eq("i.status", "Vigente")),
			new com.belnovio.cofac.mapper.nomina.PercepcionRowMapper());
		
		// Only ISR, disability discount and absence deductions are loaded, the three concepts used
		// below.
		List<DeduccionDto> deducciones = queryList(Query.select(getConnectionProvider().getEmpresaId(), "deduccion as e").setProjection(
			Projections.createList()
				.add(Projections.property("e.id"))
				.add(Projections.property("e.nomina_id", "nominaId"))
				.add(Projections.property("e.clave"))
				.add(Projections.property("e.descripcion"))
				.add(Projections.property("e.satclave"))
				.add(Projections.property("e.importegravado"))
				.add(Projections.property("e.importeexento"))
				.add(Projections.property("i.id", "ingresoId")))
			.leftJoin("nomina as n", "n.id", "e.nomina_id")
			.leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
			.add(Restrictions.bw("n.fechapago", inicio, fin))
			.add(Restrictions.eq("i.status", "Vigente"))
			.add(Restrictions.in("e.satclave", PayrollConceptCatalog.ISR.getName(),
				PayrollConceptCatalog.DISABILITY_DISCOUNT.getName(), 
				PayrollConceptCatalog.ABSENCE.getName())),
			new com.belnovio.cofac.mapper.nomina.DeduccionRowMapper());
		
		List<String> rfcs = new ArrayList<>();
		Map<String, Integer> personaIdByRfc = new HashMap<>();
		Map<String, String> curpByRfc = new HashMap<>();
		Map<Integer, String> rfcByNomina = new HashMap<>();
		
		// The first payroll seen for an RFC fixes its person id and CURP. Every payroll maps to
		// its RFC, so all lines of one RFC are folded together.
		for (Object[] r : nominas) {
			Integer nominaId = (Integer) r[0];
			Integer personaId = (Integer) r[1];
			String rfc = (String) r[2];
			String curp = (String) r[3];
			
			if (!rfcs.contains(rfc)) {
				rfcs.add(rfc);
				personaIdByRfc.put(rfc, personaId);
				curpByRfc.put(rfc, curp);
			}
			
			rfcByNomina.put(nominaId, rfc);
		}
		
		Map<String, Map<String, BigDecimal>> percepcionesGravadas = new HashMap<>();
		Map<String, Map<String, BigDecimal>> percepcionesExentas = new HashMap<>();
		
		// Taxable and exempt amounts are summed separately per RFC and SAT code, each addition
		// starting from the previous sum read through safeBg.
		for (PercepcionDto p : percepciones) {
			String rfc = rfcByNomina.get(p.getNominaId());
			
			Map<String, BigDecimal> gravadasSat = percepcionesGravadas.get(rfc);
			
			if (gravadasSat == null) {
				percepcionesGravadas.put(rfc, gravadasSat = new HashMap<>());
			}
			
			BigDecimal acumuladoGravado = NumericUtils.safeBg(gravadasSat.get(p.getSatClave()));
			gravadasSat.put(p.getSatClave(), NumericUtils.bgAdd(acumuladoGravado, p.getImporteGravado()));
			
			Map<String, BigDecimal> exentasSat = percepcionesExentas.get(rfc);
			
			if (exentasSat == null) {
				percepcionesExentas.put(rfc, exentasSat = new HashMap<>());
			}
			
			BigDecimal acumuladoExento = NumericUtils.safeBg(exentasSat.get(p.getSatClave()));
			exentasSat.put(p.getSatClave(), NumericUtils.bgAdd(acumuladoExento, p.getImporteExento()));
		}
		
		Map<String, Map<String, BigDecimal>> deduccionesPorRfc = new HashMap<>();
		
		// Deductions keep one combined taxable-plus-exempt sum per RFC and SAT code.
		for (DeduccionDto d : deducciones) {
			String rfc = rfcByNomina.get(d.getNominaId());
			
			Map<String, BigDecimal> deduccionesSat = deduccionesPorRfc.get(rfc);
			
			if (deduccionesSat == null) {
				deduccionesPorRfc.put(rfc, deduccionesSat = new HashMap<>());
			}
			
			BigDecimal acumulado = NumericUtils.safeBg(deduccionesSat.get(d.getSatClave()));
			deduccionesSat.put(d.getSatClave(), NumericUtils.bgAdd(acumulado, 
					NumericUtils.bgAdd(d.getImporteGravado(), d.getImporteExento())));
		}
		
		// The output follows the sorted RFC order.
		Collections.sort(rfcs);
		
		PayrollEmployeeService empleadoService = empresaContext.empleadoNominaDao();
		// Branches are cached by id, so each one is loaded once across all RFCs.
		Map<Integer, SucursalDto> sucursalesCache = new HashMap<>();
		
		// The company state must match the SAT state catalog. Its description is the state key
		// used for employees without a branch.
		NamedDescription estadoSat = DescriptionCatalog.findEntry(
			empresaContext.configuracionDao().getString("__014__"),
			GeographyCatalog.mexicanStatesCatalog());
		Assert.notNull(estadoSat, 
			"El estado en el domicilio fiscal no coincide con alguno en el catálogo del SAT, " 
			+ "edite el estado en Empresa->Configuraciones->Datos Fiscales");
		
		String estadoEmpresaClave = estadoSat.getDescription();
		
		List<AnualSueldosSalariosDto> resultado = new ArrayList<>();
		
		for (String rfc : rfcs) {
			Integer personaId = personaIdByRfc.get(rfc);
			String curp = curpByRfc.get(rfc);
			
			Map<String, BigDecimal> gravadas = percepcionesGravadas.get(rfc);
			Map<String, BigDecimal> exentas = percepcionesExentas.get(rfc);
			Map<String, BigDecimal> deduccionesRfc = deduccionesPorRfc.get(rfc);
			
			if (deduccionesRfc == null) {
				deduccionesRfc = Collections.emptyMap();
			}
			
			// A single employee record is read for the person.
			EmpleadoNominaDto empleado = empleadoService.findOne(
				CollectionUtils.toList(FilterFactory.eq("e.persona_id", personaId)));
			
			LocalDate fechaIngreso = empleado.getFechaIngreso();
			LocalDate fechaBaja = empleado.getFechaBaja();
			String estadoLabor = null;
			
			// A positive branch id uses the branch's state, which must also match the catalog.
			if (empleado.getSucursalId() > 0) {
				SucursalDto sucursal = sucursalesCache.get(empleado.getSucursalId());
				
				if (sucursal == null) {
					sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(
							FilterFactory.eq("e.id", empleado.getSucursalId())));
					sucursalesCache.put(sucursal.getId(), sucursal);
				}
				
				NamedDescription estadoSucursal = DescriptionCatalog.findEntry(
					sucursal.getEstado(), GeographyCatalog.mexicanStatesCatalog());
				Assert.notNull(estadoSucursal, "El estado en la sucursal donde laboró "
					+ "el empleado no coincide con alguno en el catálogo del SAT, " 
					+ "edite la sucursal y asigne el estado");
				
				estadoLabor = estadoSucursal.getDescription();
			} else {
				estadoLabor = estadoEmpresaClave;
			}
			
			// El cálculo anual solo aplica a quien laboró todo el periodo
			boolean anual = empleado.isCalculoAnual() 
				&& LocalDateUtils.lte(fechaIngreso, inicio) 
				&& (fechaBaja == null || LocalDateUtils.gte(fechaBaja, fin));
			
			// Any failure while building the row is printed and rethrown as a RuntimeException
			// whose message starts with the employee's number and name.
			try {
				AnualSueldosSalariosDto reporte = new AnualSueldosSalariosDto();
				
				// _1 and _2 are the first and last months worked in the range. Hired before inicio
				// gives 01, otherwise the hire month (a March hire gives 03). No termination, or
				// one after fin, gives 12; otherwise it is the termination month.
				if (LocalDateUtils.lt(fechaIngreso, inicio)) {
					reporte.set_1("01");
				} else {
					reporte.set_1(FormatUtils.TwoDigitsFormat.format(fechaIngreso.getMonthValue()));
				}
				
				if (fechaBaja == null || LocalDateUtils.gt(fechaBaja, fin)) {
					reporte.set_2("12");
				} else {
					reporte.set_2(FormatUtils.TwoDigitsFormat.format(fechaBaja.getMonthValue()));
				}
				
				reporte.set_3(rfc);
				reporte.set_4(curp);
				reporte.set_5(empleado.getPaterno());
				reporte.set_6(StringUtils.trimToEmpty(empleado.getMaterno()));
				reporte.set_7(empleado.getNombre());
				reporte.set_8(empleado.getZonaEconomica());
				reporte.set_9(true);
				reporte.set_10(false);
				reporte.set_11(false);
				reporte.set_12(null);
				reporte.set_13(false);
				reporte.set_14(empleado.getRegimenFiscal());
				reporte.set_15(estadoLabor);
				reporte.set_16(null);
				reporte.set_17(null);
				reporte.set_18(null);
				reporte.set_19(null);
				reporte.set_20(null);
				reporte.set_21(null);
				reporte.set_22(null);
				reporte.set_23(null);
				reporte.set_24(null);
				reporte.set_25(null);
				reporte.set_26(null);
				reporte.set_27(false);
				reporte.set_28(null);
				reporte.set_29(null);
				// _30 through _32 flag the regime: neither assimilated nor salaried, assimilated,
				// or salaried.
				reporte.set_30(!PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal()) 
					&& !PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal()));
				reporte.set_31(PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal()));
				
				reporte.set_32(PerceptionTypeCatalog2.isSalary(empleado.getRegimenFiscal()));
				
				// Taxable salary net of disability discounts and absences: 120,000 less 2,000 and
				// 1,000 gives 117,000.
				BigDecimal salarioGravado = NumericUtils.safeBg(gravadas.get(PerceptionTypeCatalog.salary.getName()));
				BigDecimal descuentoIncapacidad = NumericUtils.safeBg(deduccionesRfc.get(PayrollConceptCatalog.DISABILITY_DISCOUNT.getName()));
				BigDecimal faltas = NumericUtils.safeBg(deduccionesRfc.get(PayrollConceptCatalog.ABSENCE.getName()));
				BigDecimal salario = NumericUtils.bgDel(salarioGravado, descuentoIncapacidad, faltas);
				
				// Assimilated employees also get the assimilated block, holding that salary and
				// the ISR withheld.
				if (reporte.is_31()) {
					AnualSueldosSalariosAsimiladosDto asimilados = new AnualSueldosSalariosAsimiladosDto();
					asimilados.set_51(salario);
					asimilados.set_52(NumericUtils.safeBg(deduccionesRfc.get(PayrollConceptCatalog.ISR.getName())));
					asimilados.set_53(false);
					asimilados.set_54(null);
					asimilados.set_55(null);
					asimilados.set_56(null);
					asimilados.set_57(null);
					reporte.setAsimialdos(asimilados);
				}
				
				// Acumuladores de los importes gravados y exentos
				AmountHolder acumuladoGravado = new AmountHolder(this);
				AmountHolder acumuladoExento = new AmountHolder(this);
				
				AnualSueldosSalariosPagosDelPatronDto pagosPatron = new AnualSueldosSalariosPagosDelPatronDto();
				// Each accumulateIsrBase call passes its value through unchanged and adds it to
				// the taxable or exempt total. An absent code stays null in its field and adds
				// nothing.
				pagosPatron.set_58(accumulateIsrBase(salario, acumuladoGravado));
				pagosPatron.set_59(null);
				pagosPatron.set_60(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.annualBonus.getName()), acumuladoGravado));
				pagosPatron.set_61(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.annualBonus.getName()), acumuladoExento));
				pagosPatron.set_62(null);
				pagosPatron.set_63(null);
				pagosPatron.set_64(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.sundayPremium.getName()), acumuladoGravado));
				pagosPatron.set_65(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.sundayPremium.getName()), acumuladoExento));
				pagosPatron.set_66(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.vacationPremium.getName()), acumuladoGravado));
				pagosPatron.set_67(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.vacationPremium.getName()), acumuladoExento));
				pagosPatron.set_68(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.disabilitySubsidy.getName()), acumuladoGravado));
				pagosPatron.set_69(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.disabilitySubsidy.getName()), acumuladoExento));
				pagosPatron.set_70(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.profitSharing.getName()), acumuladoGravado));
				pagosPatron.set_71(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.profitSharing.getName()), acumuladoExento));
				pagosPatron.set_72(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.medicalReimbursement.getName()), acumuladoGravado));
				pagosPatron.set_73(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.medicalReimbursement.getName()), acumuladoExento));
				pagosPatron.set_74(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.savingsFund.getName()), acumuladoGravado));
				pagosPatron.set_75(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.savingsFund.getName()), acumuladoExento));
				pagosPatron.set_76(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.savingsBox.getName()), acumuladoGravado));
				pagosPatron.set_77(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.savingsBox.getName()), acumuladoExento));
				pagosPatron.set_78(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.groceryVouchers.getName()), acumuladoGravado));
				pagosPatron.set_79(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.groceryVouchers.getName()), acumuladoExento));
				pagosPatron.set_80(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.funeralAid.getName()), acumuladoGravado));
				pagosPatron.set_81(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.funeralAid.getName()), acumuladoExento));
				pagosPatron.set_82(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.employerPaidContributions.getName()), acumuladoGravado));
				pagosPatron.set_83(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.employerPaidContributions.getName()), acumuladoExento));
				pagosPatron.set_84(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.punctualityBonus.getName()), acumuladoGravado));
				pagosPatron.set_85(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.punctualityBonus.getName()), acumuladoExento));
				pagosPatron.set_86(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.lifeInsurancePremium.getName()), acumuladoGravado));
				pagosPatron.set_87(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.lifeInsurancePremium.getName()), acumuladoExento));
				pagosPatron.set_88(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.majorMedicalInsurance.getName()), acumuladoGravado));
				pagosPatron.set_89(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.majorMedicalInsurance.getName()), acumuladoExento));
				pagosPatron.set_90(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.restaurantVouchers.getName()), acumuladoGravado));
				pagosPatron.set_91(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.restaurantVouchers.getName()), acumuladoExento));
				pagosPatron.set_92(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.gasolineVouchers.getName()), acumuladoGravado));
				pagosPatron.set_93(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.gasolineVouchers.getName()), acumuladoExento));
				pagosPatron.set_94(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.clothingVouchers.getName()), acumuladoGravado));
				pagosPatron.set_95(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.clothingVouchers.getName()), acumuladoExento));
				pagosPatron.set_96(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.rentAid.getName()), acumuladoGravado));
				pagosPatron.set_97(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.rentAid.getName()), acumuladoExento));
				pagosPatron.set_98(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.schoolSupplyAid.getName()), acumuladoGravado));
				pagosPatron.set_99(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.schoolSupplyAid.getName()), acumuladoExento));
				pagosPatron.set_100(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.eyewearAid.getName()), acumuladoGravado));
				pagosPatron.set_101(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.eyewearAid.getName()), acumuladoExento));
				pagosPatron.set_102(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.transportAid.getName()), acumuladoGravado));
				pagosPatron.set_103(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.transportAid.getName()), acumuladoExento));
				pagosPatron.set_104(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.unionDues.getName()), acumuladoGravado));
				pagosPatron.set_105(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.unionDues.getName()), acumuladoExento));
				// _106 and _107 repeat the disability subsidy amounts without accumulating them
				// again, since _68 and _69 already did.
				pagosPatron.set_106(gravadas.get(PerceptionTypeCatalog.disabilitySubsidy.getName()));
				pagosPatron.set_107(exentas.get(PerceptionTypeCatalog.disabilitySubsidy.getName()));
				pagosPatron.set_108(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.scholarships.getName()), acumuladoGravado));
				pagosPatron.set_109(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.scholarships.getName()), acumuladoExento));
				pagosPatron.set_110(null);
				pagosPatron.set_111(null);
				pagosPatron.set_112(accumulateIsrBase(gravadas.get(PerceptionTypeCatalog.otherSalaryIncome.getName()), acumuladoGravado));
				pagosPatron.set_113(accumulateIsrBase(exentas.get(PerceptionTypeCatalog.otherSalaryIncome.getName()), acumuladoExento));
				
				// Totals of every taxable and exempt amount accumulated above, including the net
				// salary.
				pagosPatron.set_114(acumuladoGravado.amount);
				pagosPatron.set_115(acumuladoExento.amount);
				
				// ISR withheld during the range, zero when there is none.
				BigDecimal _116 = NumericUtils.safeBg(deduccionesRfc.get(PayrollConceptCatalog.ISR.getName()));
				pagosPatron.set_116(_116);
				pagosPatron.set_117(null);
				
				BigDecimal _128 = NumericUtils.ZERO;
				BigDecimal _134 = NumericUtils.ZERO;
				BigDecimal _131 = NumericUtils.ZERO;
				BigDecimal _118 = null;
				
				// Annual ISR runs only for qualifying employees with positive taxable income. The
				// table row must cover the amount; otherwise the error names the amount and the
				// year.
				if (anual && NumericUtils.gtZero(acumuladoGravado.amount)) {
					IsrAnualDto isrAnual = globalContext.globalIsrAnualDao().findOne(CollectionUtils.toList(
						FilterFactory.eq("e.anio", anio),
						FilterFactory.lte("e.limiteInferior", acumuladoGravado.amount),
						FilterFactory.gte("e.limiteSuperior", acumuladoGravado.amount)));
					
					if (isrAnual == null) {
						throw new RuntimeException("No existe una tarifa de ISR para el monto: " + 
								FormatUtils.MillionFormat.format(acumuladoGravado.amount) + " y año " + anio);
					}
					
					// _128 is element 6 of the table computation and _134 the annualized subsidy
					// for the same amount. _118 is withheld minus computed when withheld is
					// higher, and _131 is computed minus subsidy when computed is higher: withheld
					// 12,000, computed 10,000 and subsidy 0 give _118 2,000 and _131 10,000.
					_128 = TaxUtils.computeIsrFromTable(isrAnual, acumuladoGravado.amount)[6];
					_134 = findSubsidyAmount(subsidios, acumuladoGravado.amount);
					
					if (NumericUtils.gt(_116, _128)) {
						_118 = NumericUtils.bgDel(_116, _128);
					}
					
					if (NumericUtils.gt(_128, _134)) {
						_131 = NumericUtils.bgDel(_128, _134);
					}
				}
				
				pagosPatron.set_118(_118);
				pagosPatron.set_119(null);
				pagosPatron.set_120(null);
				pagosPatron.set_121(null);
				pagosPatron.set_122(null);
				pagosPatron.set_123(null);
				
				// _124 is the taxable plus exempt total. _126 adds both parts of the employment
				// subsidy, which is not part of the accumulated totals.
				pagosPatron.set_124(NumericUtils.bgAdd(acumuladoGravado.amount, acumuladoExento.amount));
				pagosPatron.set_125(null);
				pagosPatron.set_126(NumericUtils.bgAdd(
					NumericUtils.safeBg(gravadas.get(PerceptionTypeCatalog.employmentSubsidy.getName())),
					NumericUtils.safeBg(exentas.get(PerceptionTypeCatalog.employmentSubsidy.getName()))));
				reporte.setPagosDelPatron(pagosPatron);
				
				AnualSueldosSalariosIsrResumenDto resumen = new AnualSueldosSalariosIsrResumenDto();
				resumen.set_127(null);
				resumen.set_128(_128);
				resumen.set_129(null);
				resumen.set_130(null);
				resumen.set_131(_131);
				resumen.set_132(null);
				resumen.set_133(null);
				resumen.set_134(_134);
				reporte.setIsrResumen(resumen);
				
				resultado.add(reporte);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("No. " + empleado.getNumero() + ", " + empleado.getNombre() + " " 
					+ empleado.getPaterno() + " " + empleado.getMaterno() + 
					": " + CatalogConstants.errorMessage(ex));
			}
		}
		
		return resultado;
	}
	
	/**
	 * Adds a non-null amount to the holder's running total and returns the amount unchanged. A
	 * null amount returns null and leaves the total untouched.
	 */
	private BigDecimal accumulateIsrBase(BigDecimal base, AmountHolder acumulado) {
		if (base == null) {
			return null;
		}
		
		acumulado.amount = NumericUtils.bgAdd(acumulado.amount, base);
		return base;
	}
	
	/**
	 * Returns the subsidy of the first row whose inclusive limits contain the amount, or zero when
	 * no row does. With the annualized rows above, 15,000 falls in the row 12,000.01-24,000.
	 */
	private BigDecimal findSubsidyAmount(List<SubsidioEmpleoDto> subsidios, BigDecimal amount) {
		for (SubsidioEmpleoDto subsidio : subsidios) {
			if (NumericUtils.gte(amount, subsidio.getLimiteInferior())
				&& NumericUtils.lte(amount, subsidio.getLimiteSuperior())) {
				return subsidio.getSubsidio();
			}
		}
		
		return NumericUtils.ZERO;
	}
}
