/*
 * Builds the company's payroll reports and the text lines for IMSS and INFONAVIT submissions, all
 * from data read through the two injected data contexts, with the company id taken from the query
 * context. Two methods fill the same compiled Jasper template with employees, per-concept totals
 * and contribution sums: one for one payroll calculation, one for a set of settlements. Others
 * return row DTOs for a payroll-tax breakdown, an attendance grid, a vacation history and an
 * annual salary declaration. The rest produce fixed-width movement lines or render a contract from
 * a document template. The methods share no mutable state, and the two private helpers at the end
 * serve only the annual declaration.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.payroll.catalog.CatalogLookup;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.sat.catalogos.TipoContratoEnum;
import com.belnovio.sat.catalogos.imss.ImssBaja;
import com.belnovio.sat.catalogos.imss.TipoPago;
import com.belnovio.sat.catalogos.imss.TipoSalario;
import com.belnovio.sat.catalogos.imss.TipoTrabajador;
import com.belnovio.cofac.core.api.empresa.ConfiguracionDao;
import com.belnovio.cofac.payroll2.EmpleadoNominaApi;
import com.belnovio.cofac.core.api.empresa.nomina.PayrollReportService;
import com.belnovio.cofac.core.api.global.GlobalConfiguracionDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.core.mapper.empresa.nomina.DeduccionRowMapper;
import com.belnovio.cofac.mapper.nomina.PercepcionRowMapper;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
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
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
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
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

/**
 * Extends QueryDaoSupport for queryList and getQueryContext. Apart from the two injected contexts,
 * the instance keeps no fields. Every public method loads what it needs, validates with Spring
 * Assert (which throws IllegalArgumentException) and returns a fresh result, so callers may invoke
 * the methods in any order.
 */
public class PayrollReportGenerator extends QueryDaoSupport implements PayrollReportService {
    /**
     * Supplies the DAOs used outside the company scope in this class: the company record,
     * currencies, monthly subsidy and annual ISR tables, holidays, global configuration and stored
     * files.
     */
    @Autowired private GlobalDataContext globalDataContext;
    /**
     * Supplies the company-scoped DAOs: payroll calculations and settlements, employees and their
     * salary events, configuration values, attendance, rosters, overtime, vacations, persons,
     * branches and income documents.
     */
    @Autowired private EmpresaDataContext empresaDataContext;

    @Override public JasperPrint buildPayrollListReport(int calculoId, String registroPatronal){
        // Ids start at 1, so zero or a negative id is rejected before any query runs.
        Assert.isTrue(calculoId > 0, "El id del cálculo es inválido");
        EmpresaDto e = globalDataContext.globalEmpresaDao().findById(getQueryContext().getEmpresaId());
        CalculoNominaDto c = empresaDataContext.calculoNominaDao().find(FilterBuilder.filterById(calculoId));
        Assert.notNull(c, "El cálculo de nómina no existe con el id proporcionado");

        // Every row query is scoped to the calculation. The employer registration filter is added
        // only when given, so a null value keeps all employees of the calculation.
        List<Filter> filters = FilterFactory.toList(FilterFactory.eq("e.calculo_id", calculoId));

        if (registroPatronal != null) {
            filters.add(FilterFactory.eq("empl.registropatronal", registroPatronal));
        }

        // Groups the calculation's rows by employee id. Each key becomes one employee section of
        // the report, and an employee with no rows never appears.
        Map<Integer, List<RegistroNominaDto>> registros = empresaDataContext.calculoNominaDao().listRegistros(filters, null, -1, -1)
                .stream()
                .collect(Collectors.groupingBy(r -> r.getEmpleadoId()));

        // Also fails when the calculation has rows but none belong to the requested employer
        // registration.
        Assert.notEmpty(registros, "El cálculo no posee registros para el registro patronal indicado");

        // These ids scope the metadata and employee queries below to the employees that have rows
        // after the registration filter.
        List<Integer> empleadoIds = registros.keySet().stream().distinct().collect(Collectors.toList());

        // CFDIs are fetched for the whole calculation without the registration filter and keyed by
        // employee id. They are used only as the source of days paid for employees that lack
        // day-breakdown metadata.
        Map<Integer, CfdiNominaDto> cfdis = empresaDataContext.calculoNominaDao()
                .listCfdis(FilterBuilder.filterEq("e.calculo_id", calculoId), null, -1, -1).stream()
                .collect(Collectors.toMap(cfdi -> cfdi.getEmpleadoId(), cfdi -> cfdi));

        // Reads only metadata of type CalculoNomina for this calculation and the listed employees,
        // so ISN and IMSS sums follow the registration filter too.
        List<MetadatoCalculoNominaDto> metadatos = empresaDataContext.calculoNominaDao()
                .listMetadatos(FilterFactory.toList(
                        FilterFactory.eq("e.calculo", "CalculoNomina"),
                        FilterFactory.eq("e.calculo_id", calculoId),
                        FilterFactory.in("e.empleado_id", empleadoIds)
                ), null, -1, -1);

        // Turns the metadata into a name-to-value map for each employee. If an employee has two
        // entries with the same name, the merge function keeps the later one.
        Map<Integer, Map<String, String>> metadatosByEmpleado = metadatos.stream().collect(Collectors.groupingBy(
                metadato -> metadato.getEmpleadoId(),
                Collectors.toMap(metadato -> metadato.getMetadato(), metadato -> metadato.getValor(), (x, y) -> y)
        ));

        // Adds every ISN metadata value of the listed employees into one amount. For example,
        // values "120.50" and "80.00" give 200.50; with no ISN entries the result stays zero.
        BigDecimal isn = metadatos.stream().filter(item -> item.getMetadato().equals("ISN"))
                .map(item -> NumericUtils.newBg(item.getValor())).reduce(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y));

        // The employee DTOs are wrapped in report rows and sorted by ascending number. This order
        // drives the loop below and the order of rows printed in the report.
        List<Empleado> empleados = empresaDataContext.empleadoNominaDao()
                .list(FilterBuilder.filterIn("e.id", empleadoIds), null, -1, -1).stream()
                .map(dto -> new Empleado(dto)).sorted((x,y) -> x.getNumero() - y.getNumero())
                .collect(Collectors.toList());

        /* Variables para el detalle por empleado */
        Map<String,Registro> globalP = new HashMap<>();
        Map<String,Registro> globalD = new HashMap<>();
        BigDecimal totalP = NumericUtils.ZERO;
        BigDecimal totalD = NumericUtils.ZERO;
        BigDecimal totalN = NumericUtils.ZERO;
        // These accumulators collect the employer-side amounts from the "Pat" object of each
        // employee's Imss metadata. The obr variables below collect the worker-side amounts from
        // "Obr".
        BigDecimal EMCF  = NumericUtils.ZERO;
        BigDecimal EMEX  = NumericUtils.ZERO;
        BigDecimal EMDI  = NumericUtils.ZERO;
        BigDecimal IV    = NumericUtils.ZERO;
        BigDecimal CV    = NumericUtils.ZERO;
        BigDecimal RT    = NumericUtils.ZERO;
        BigDecimal SR    = NumericUtils.ZERO;
        BigDecimal GP    = NumericUtils.ZERO;
        BigDecimal INF   = NumericUtils.ZERO;
        BigDecimal obrEMEX   = NumericUtils.ZERO;
        BigDecimal obrEMDI   = NumericUtils.ZERO;
        BigDecimal obrIV   = NumericUtils.ZERO;
        BigDecimal obrCV   = NumericUtils.ZERO;

        // Loaded lazily, at most once, and only if some employee lacks day-breakdown metadata.
        Map<Integer, Optional<EventoSalarioDto>> eventosMap = null;

        for(Empleado empleado : empleados) {
            // Never null, because the employees were loaded from the keys of registros. metas is
            // null when the employee has no metadata at all, so every later metadata check tests
            // for null first.
            List<RegistroNominaDto> partidas = registros.get(empleado.getId());
            Map<String, String> metas = metadatosByEmpleado.get(empleado.getId());

            for(RegistroNominaDto partida : partidas){
                // A row's amount is its taxed part plus its exempt part, combined through
                // CurrencyUtils.safeSum.
                BigDecimal monto = CurrencyUtils.safeSum(partida.getImporteGravado(), partida.getImporteExento());
                // Virtual concepts carry precomputed totals instead of detail. Codes 150, 250 and
                // 251 fill the employee's perception, deduction and net totals and add into the
                // report totals. Any other virtual code is ignored.
                if(partida.isConceptoVirtual()){
                    if("150".equals(partida.getConcepto())){
                        empleado.setTotalPercepciones(monto);
                        totalP = NumericUtils.bgAdd(totalP, monto);
                    }else if("250".equals(partida.getConcepto())){
                        empleado.setTotalDeducciones(monto);
                        totalD = NumericUtils.bgAdd(totalD, monto);
                    }else if("251".equals(partida.getConcepto())){
                        empleado.setTotalNeto(monto);
                        totalN = NumericUtils.bgAdd(totalN, monto);
                    }
                }else{
                    // Only a concept type of exactly "Percepcion" is listed as a perception; every
                    // other type, including null, goes to deductions.
                    if( "Percepcion".equals(partida.getConceptoTipo()) ){
                        empleado.getPercepciones().add(new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        // The report-wide entry for a concept is a separate Registro created the
                        // first time the concept appears, with that row's description. Later rows
                        // only add to its amount, so the employee's own entries are never changed.
                        if(globalP.containsKey(partida.getConcepto())) {
                            globalP.get(partida.getConcepto())
                                    .setMonto(CurrencyUtils.safeSum(globalP.get(partida.getConcepto()).getMonto(), monto));
                        }else{
                            globalP.put(partida.getConcepto(), new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        }
                    }else{
                        empleado.getDeducciones().add(new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        if(globalD.containsKey(partida.getConcepto())) {
                            globalD.get(partida.getConcepto())
                                    .setMonto(CurrencyUtils.safeSum(globalD.get(partida.getConcepto()).getMonto(), monto));
                        }else{
                            globalD.put(partida.getConcepto(), new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        }
                    }
                }
            }

            // DesDiasPag holds a JSON object whose keys are consecutive numbers starting at "1".
            // Days paid are reset to zero and summed across the entries, and the three salary
            // fields are overwritten at each step, so the last entry wins.
            if(metas != null && metas.containsKey("DesDiasPag")) {
                JSONObject json = new JSONObject(metas.get("DesDiasPag"));
                empleado.setDiasPagados(NumericUtils.ZERO);
                // Stops at the first missing key. For example, keys "1" and "2" with Dias 7 and 8
                // give 15 days, with salaries taken from entry "2"; a gap at "2" would ignore "3"
                // and beyond.
                for(int i = 1; json.has(Integer.toString(i)); i++){
                    JSONObject dia = json.getJSONObject(Integer.toString(i));
                    empleado.setDiasPagados(NumericUtils.bgAdd(empleado.getDiasPagados(), dia.getBigDecimal("Dias")));
                    empleado.setSalarioDiario(dia.getBigDecimal("SalDia"));
                    empleado.setSalarioDiarioIntegrado(dia.getBigDecimal("SalInt"));
                    // When SalBas is absent, the contribution base falls back to the integrated
                    // salary of the same entry.
                    empleado.setSalarioBaseCotizacion(dia.optBigDecimal("SalBas", dia.getBigDecimal("SalInt")));
                }
            }else{
                // A single event query serves every employee that needs it, filtered to events on
                // or before the payment date and, unless the calculation's periodicity is "Todas",
                // to employees with the same periodicity.
                if(eventosMap == null){
                    List<Filter> fn = FilterFactory.toList(FilterFactory.lte("e.fecha", c.getPago()));
                    if(!"Todas".equals(c.getPeriodicidad())){
                        fn.add(FilterFactory.eq("empl.periodicidad", c.getPeriodicidad()));
                    }
                    // For each employee, maxBy on the event date keeps the latest event that is
                    // not after the payment date. That event supplies the salaries in force when
                    // the payroll was paid.
                    eventosMap = empresaDataContext.empleadoNominaDao()
                            .listEventos(fn, Order.toList(Order.asc("empl.numero"), Order.asc("e.fecha")), -1, -1).stream()
                            .collect( Collectors.groupingBy(x -> x.getEmpleadoId(), Collectors.maxBy((x,y) -> x.getFecha().compareTo(y.getFecha()))) ) ;
                }

                // Assumes each such employee has at least one matching event. Otherwise the map
                // lookup or Optional.get fails.
                EventoSalarioDto u = eventosMap.get(empleado.getId()).get();
                // Days paid come from the employee's CFDI when one exists for the calculation, and
                // otherwise default to one.
                empleado.setDiasPagados(cfdis.containsKey(empleado.getId()) ? cfdis.get(empleado.getId()).getDiasPagados() : NumericUtils.ONE);
                empleado.setSalarioDiario(u.getSalarioDiario());
                empleado.setSalarioDiarioIntegrado(u.getSalarioDiarioIntegrado());
                empleado.setSalarioBaseCotizacion(u.getSalarioBaseCotizacion());
            }

            // Discounted days are set only when the metadata exists; otherwise the report row
            // keeps whatever value Empleado starts with.
            if(metas != null && metas.containsKey("DiasDesc")){
                empleado.setDiasDescontados(NumericUtils.newBg(metas.get("DiasDesc")));
            }

            // The Imss metadata must hold both "Pat" and "Obr" objects; getJSONObject throws if
            // either is missing.
            if(metas != null && metas.containsKey("Imss")){
                JSONObject json = new JSONObject(metas.get("Imss"));
                JSONObject pat = json.getJSONObject("Pat");
                JSONObject obr = json.getJSONObject("Obr");

                // A missing key yields a null from optBigDecimal, which is passed to safeSum
                // together with the running total.
                EMCF = CurrencyUtils.safeSum(EMCF, pat.optBigDecimal("EMCF", null));
                EMEX = CurrencyUtils.safeSum(EMEX, pat.optBigDecimal("EMEX", null));
                EMDI = CurrencyUtils.safeSum(EMDI, pat.optBigDecimal("EMDI", null));
                IV = CurrencyUtils.safeSum(IV, pat.optBigDecimal("IV", null));
                CV = CurrencyUtils.safeSum(CV, pat.optBigDecimal("CV", null));
                RT = CurrencyUtils.safeSum(RT, pat.optBigDecimal("RT", null));
                SR = CurrencyUtils.safeSum(SR, pat.optBigDecimal("SR", null));
                GP = CurrencyUtils.safeSum(GP, pat.optBigDecimal("GP", null));
                INF = CurrencyUtils.safeSum(INF, pat.optBigDecimal("INF", null));
                obrEMEX = CurrencyUtils.safeSum(obrEMEX, obr.optBigDecimal("EMEX", null));
                obrEMDI = CurrencyUtils.safeSum(obrEMDI, obr.optBigDecimal("EMDI", null));
                obrIV = CurrencyUtils.safeSum(obrIV, obr.optBigDecimal("IV", null));
                obrCV = CurrencyUtils.safeSum(obrCV, obr.optBigDecimal("CV", null));
            }
        }

        // Sorts each employee's concepts by their string key. Because the comparison is textual,
        // "10" sorts before "9".
        for(Empleado empleado : empleados){
            empleado.setPercepciones(empleado.getPercepciones().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
            empleado.setDeducciones(empleado.getDeducciones().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
        }

        /* Domicilio de la empresa */
        StringBuilder domicilio = new StringBuilder();
        // Builds the address from six configuration values. " Int " and the interior number are
        // added only when that value is non-empty, which gives a shape such as "A B Int C Col D, E
        // F".
        domicilio.append(empresaDataContext.configuracionDao().getValue("__007__")); domicilio.append(" ");
        domicilio.append(empresaDataContext.configuracionDao().getValue("__008__"));
        String num_interior = empresaDataContext.configuracionDao().getValue("__009__");
        // The configuration value must be non-null, because length() is called on it directly.
        if(num_interior.length() > 0){
            domicilio.append(" Int "); domicilio.append(num_interior);
        }
        domicilio.append(" Col "); domicilio.append(empresaDataContext.configuracionDao().getValue("__010__"));
        domicilio.append(", "); domicilio.append(empresaDataContext.configuracionDao().getValue("__013__"));
        domicilio.append(" "); domicilio.append(empresaDataContext.configuracionDao().getValue("__014__"));

        /* Variables para JasperReports */
        Map<String,Object> parametros = new HashMap<>();
        parametros.put("persona", e.getNombre());
        parametros.put("rfc", e.getRfc());
        parametros.put("registroPatronal", registroPatronal != null ? registroPatronal : "Todos");
        // The month abbreviation depends on the JVM default locale, since SimpleDateFormat is
        // built without an explicit one.
        parametros.put("titulo","Lista de Raya del " + new SimpleDateFormat("dd/MMM/yyyy").format(c.getInicio()) + " al " + new SimpleDateFormat("dd/MMM/yyyy").format(c.getTermino()));
        parametros.put("subtitulo","Periodo " + c.getPeriodicidad() + " No. " + FormatUtils.TwoDigitsFormat.format(c.getPeriodo()) + " - Pagado el " + FormatUtils.SimpleDateFormat.format(c.getPago()));
        parametros.put("domicilio", domicilio.toString());
        parametros.put("empleados", empleados);
        // Report-wide concept totals are sorted by key in the same textual way as each employee's
        // list.
        parametros.put("globalPercepciones", globalP.values().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
        parametros.put("globalDeducciones", globalD.values().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
        parametros.put("totalPercepciones", totalP);
        parametros.put("totalDeducciones", totalD);
        parametros.put("totalNeto", totalN);
        parametros.put("noEmpleados", empleados.size());
        parametros.put("patEMCF", EMCF);
        parametros.put("patEMEX", EMEX);
        parametros.put("patEMDI", EMDI);
        parametros.put("patIV", IV);
        parametros.put("patCV", CV);
        parametros.put("patRT", RT);
        parametros.put("patSR", SR);
        parametros.put("patGP", GP);
        parametros.put("patINF", INF);
        parametros.put("obrEMEX", obrEMEX);
        parametros.put("obrEMDI", obrEMDI);
        parametros.put("obrIV", obrIV);
        parametros.put("obrCV", obrCV);
        parametros.put("isn", isn);
        // The employer obligation adds all nine employer-side sums plus ISN. The two IMSS totals
        // below use only the first five employer fields and the four worker fields.
        parametros.put("obligacionEmpresa", NumericUtils.bgAdd(EMCF,EMEX,EMDI,IV,CV,RT,SR,GP,INF,isn));
        parametros.put("imssEmpresa", NumericUtils.bgAdd(EMCF, EMEX, EMDI, IV, CV));
        parametros.put("imssEmpleado", NumericUtils.bgAdd(obrEMEX, obrEMDI, obrIV, obrCV));

        // The path is relative, so it resolves against the process working directory. The file
        // must be a compiled Jasper report.
        File fileReporteNomina = new File("data/global/reportes/","ListaRaya.jasper");
        FileInputStream reporte;
        try {
            // A missing or unreadable template becomes an unchecked RuntimeException, so callers
            // see no checked IOException.
            reporte = FileUtils.openInputStream(fileReporteNomina);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        try {
            // An empty data source is passed because all content, including the employee list,
            // reaches the template as parameters.
            return JasperFillManager.fillReport( (JasperReport)JRLoader.loadObject(reporte), parametros, new JREmptyDataSource());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * @param ids identificadores de los finiquitos
     */
    @Override public JasperPrint buildSeveranceListReport(List<Integer> ids){
        // Builds the same payroll list layout for settlements instead of a regular calculation.
        // Each settlement is processed in full (rows, metadata, IMSS and ISN) inside one loop.
        // Salary data come from the settlement itself, and the subtitle uses the shared
        // termination date.
        Assert.notEmpty(ids, "El listado de ids es inválido");

        EmpresaDto e = globalDataContext.globalEmpresaDao().findById(getQueryContext().getEmpresaId());
        // Ordering by employee number fixes the order of the report rows, since no sort happens
        // later.
        List<CalculoFiniquitoDto> finiquitos = empresaDataContext.calculoFiniquitoDao()
                .list(FilterBuilder.filterIn("e.id", ids), Order.toList(Order.asc("empl.numero")), -1, -1);

        // Ids that match no settlement make the counts differ. Duplicate ids do as well, since the
        // IN filter returns each settlement once.
        Assert.isTrue(finiquitos.size() == ids.size(), "La cantidad de cálculos no coincide con los ids proporcionados");

        List<Empleado> empleados = new ArrayList<>();

        /* Variables para el detalle por empleado */
        Map<String,Registro> globalP = new HashMap<>();
        Map<String,Registro> globalD = new HashMap<>();
        BigDecimal totalP = NumericUtils.ZERO;
        BigDecimal totalD = NumericUtils.ZERO;
        BigDecimal totalN = NumericUtils.ZERO;
        BigDecimal EMCF  = NumericUtils.ZERO;
        BigDecimal EMEX  = NumericUtils.ZERO;
        BigDecimal EMDI  = NumericUtils.ZERO;
        BigDecimal IV    = NumericUtils.ZERO;
        BigDecimal CV    = NumericUtils.ZERO;
        BigDecimal RT    = NumericUtils.ZERO;
        BigDecimal SR    = NumericUtils.ZERO;
        BigDecimal GP    = NumericUtils.ZERO;
        BigDecimal INF   = NumericUtils.ZERO;
        BigDecimal obrEMEX   = NumericUtils.ZERO;
        BigDecimal obrEMDI   = NumericUtils.ZERO;
        BigDecimal obrIV   = NumericUtils.ZERO;
        BigDecimal obrCV   = NumericUtils.ZERO;
        BigDecimal isn = NumericUtils.ZERO;

        // The first settlement's termination date is the reference. The loop requires every other
        // settlement to have the same date because the subtitle prints only one.
        Date fechaBaja = finiquitos.get(0).getFechaBaja();
        // Becomes the shared employer registration, or an empty string once two settlements
        // differ. For example, A, A, B gives "".
        String registroPatronal = null;

        for(CalculoFiniquitoDto finiquito : finiquitos) {
            Assert.isTrue(DateUtils.eq(fechaBaja, finiquito.getFechaBaja()), "La fecha de baja de los finiquitos debe ser la misma");

            // One employee lookup per settlement, which also provides the registration compared
            // above.
            EmpleadoNominaDto k = empresaDataContext.empleadoNominaDao().find(FilterBuilder.filterById(finiquito.getEmpleadoId()));

            if(registroPatronal == null) {
                registroPatronal = k.getRegistroPatronal();
            } else if(!registroPatronal.equals(k.getRegistroPatronal())) {
                registroPatronal = "";
            }

            // Rows and metadata are loaded one settlement at a time, so the number of queries
            // grows with the number of ids.
            List<RegistroFiniquitoDto> partidas = empresaDataContext.calculoFiniquitoDao().listRegistros(Arrays.asList(finiquito.getId()));
            List<MetadatoCalculoNominaDto> metadatos = empresaDataContext.calculoFiniquitoDao().listMetadatos(Arrays.asList(finiquito.getId()));

            // If several Imss metadata entries exist, only the first one the stream returns is
            // used.
            Optional<MetadatoCalculoNominaDto> imssOptional = metadatos.stream()
                    .filter(m -> m.getMetadato().equals("Imss")).findFirst();

            JSONObject imss = null;
            if(imssOptional.isPresent()){
                MetadatoCalculoNominaDto meta = imssOptional.get();
                imss = new JSONObject(meta.getValor());
            }

            // ISN adds across all settlements, summing every ISN metadata entry of each one.
            isn = NumericUtils.bgAdd(isn, metadatos.stream().filter(item -> item.getMetadato().equals("ISN"))
                    .map(item -> NumericUtils.newBg(item.getValor())).reduce(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y)));

            // Days paid and the three salaries come straight from the settlement, with no metadata
            // or event fallback as in the payroll list.
            Empleado empleado = new Empleado(k);
            empleado.setDiasPagados(finiquito.getDiasPagados());
            empleado.setSalarioDiario(finiquito.getSalarioDiario());
            empleado.setSalarioDiarioIntegrado(finiquito.getSalarioDiarioIntegrado());
            empleado.setSalarioBaseCotizacion(finiquito.getSalarioBaseCotizacion());

            // Classification matches the payroll list: virtual codes 150, 250 and 251 set totals,
            // "Percepcion" rows are perceptions, and everything else is a deduction. All of them
            // feed the report-wide maps.
            for(RegistroFiniquitoDto partida : partidas){
                BigDecimal monto = CurrencyUtils.safeSum(partida.getImporteGravado(), partida.getImporteExento());
                if(partida.isConceptoVirtual()){
                    if("150".equals(partida.getConcepto())){
                        empleado.setTotalPercepciones(monto);
                        totalP = NumericUtils.bgAdd(totalP, monto);
                    }else if("250".equals(partida.getConcepto())){
                        empleado.setTotalDeducciones(monto);
                        totalD = NumericUtils.bgAdd(totalD, monto);
                    }else if("251".equals(partida.getConcepto())){
                        empleado.setTotalNeto(monto);
                        totalN = NumericUtils.bgAdd(totalN, monto);
                    }
                }else{
                    if( "Percepcion".equals(partida.getConceptoTipo()) ){
                        empleado.getPercepciones().add(new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        if(globalP.containsKey(partida.getConcepto())) {
                            globalP.get(partida.getConcepto())
                                    .setMonto(CurrencyUtils.safeSum(globalP.get(partida.getConcepto()).getMonto(), monto));
                        }else{
                            globalP.put(partida.getConcepto(), new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        }
                    }else{
                        empleado.getDeducciones().add(new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        if(globalD.containsKey(partida.getConcepto())) {
                            globalD.get(partida.getConcepto())
                                    .setMonto(CurrencyUtils.safeSum(globalD.get(partida.getConcepto()).getMonto(), monto));
                        }else{
                            globalD.put(partida.getConcepto(), new Registro(partida.getConcepto(), partida.getConceptoDescripcion(), monto));
                        }
                    }
                }
            }

            if(imss != null) {
                JSONObject pat = imss.getJSONObject("Pat");
                JSONObject obr = imss.getJSONObject("Obr");
                EMCF = CurrencyUtils.safeSum(EMCF, pat.optBigDecimal("EMCF", null));
                EMEX = CurrencyUtils.safeSum(EMEX, pat.optBigDecimal("EMEX", null));
                EMDI = CurrencyUtils.safeSum(EMDI, pat.optBigDecimal("EMDI", null));
                IV = CurrencyUtils.safeSum(IV, pat.optBigDecimal("IV", null));
                CV = CurrencyUtils.safeSum(CV, pat.optBigDecimal("CV", null));
                RT = CurrencyUtils.safeSum(RT, pat.optBigDecimal("RT", null));
                SR = CurrencyUtils.safeSum(SR, pat.optBigDecimal("SR", null));
                GP = CurrencyUtils.safeSum(GP, pat.optBigDecimal("GP", null));
                INF = CurrencyUtils.safeSum(INF, pat.optBigDecimal("INF", null));
                obrEMEX = CurrencyUtils.safeSum(obrEMEX, obr.optBigDecimal("EMEX", null));
                obrEMDI = CurrencyUtils.safeSum(obrEMDI, obr.optBigDecimal("EMDI", null));
                obrIV = CurrencyUtils.safeSum(obrIV, obr.optBigDecimal("IV", null));
                obrCV = CurrencyUtils.safeSum(obrCV, obr.optBigDecimal("CV", null));
            }

            // Sorting happens here rather than in a second pass, because the employee is complete
            // once its rows are processed.
            empleado.setPercepciones(empleado.getPercepciones().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
            empleado.setDeducciones(empleado.getDeducciones().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));

            empleados.add(empleado);
        }

        /* Domicilio de la empresa */
        StringBuilder domicilio = new StringBuilder();
        domicilio.append(empresaDataContext.configuracionDao().getValue("__007__")); domicilio.append(" ");
        domicilio.append(empresaDataContext.configuracionDao().getValue("__008__"));
        String num_interior = empresaDataContext.configuracionDao().getValue("__009__");
        if(num_interior.length() > 0){
            domicilio.append(" Int "); domicilio.append(num_interior);
        }
        domicilio.append(" Col "); domicilio.append(empresaDataContext.configuracionDao().getValue("__010__"));
        domicilio.append(", "); domicilio.append(empresaDataContext.configuracionDao().getValue("__013__"));
        domicilio.append(" "); domicilio.append(empresaDataContext.configuracionDao().getValue("__014__"));

        /* Variables para JasperReports */
        Map<String,Object> parametros = new HashMap<>();
        parametros.put("persona", e.getNombre());
        parametros.put("rfc", e.getRfc());
        parametros.put("registroPatronal", registroPatronal);
        parametros.put("titulo", "Lista de Raya para Finiquitos");
        parametros.put("subtitulo", "Pagados el día " + FormatUtils.SimpleDateFormat.format(fechaBaja));
        parametros.put("domicilio", domicilio.toString());
        parametros.put("empleados", empleados);
        parametros.put("globalPercepciones", globalP.values().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
        parametros.put("globalDeducciones", globalD.values().stream().sorted((x,y) -> x.getClave().compareTo(y.getClave())).collect(Collectors.toList()));
        parametros.put("totalPercepciones", totalP);
        parametros.put("totalDeducciones", totalD);
        parametros.put("totalNeto", totalN);
        parametros.put("noEmpleados", empleados.size());
        parametros.put("patEMCF", EMCF);
        parametros.put("patEMEX", EMEX);
        parametros.put("patEMDI", EMDI);
        parametros.put("patIV", IV);
        parametros.put("patCV", CV);
        parametros.put("patRT", RT);
        parametros.put("patSR", SR);
        parametros.put("patGP", GP);
        parametros.put("patINF", INF);
        parametros.put("obrEMEX", obrEMEX);
        parametros.put("obrEMDI", obrEMDI);
        parametros.put("obrIV", obrIV);
        parametros.put("obrCV", obrCV);
        parametros.put("isn", isn);
        parametros.put("obligacionEmpresa", NumericUtils.bgAdd(EMCF,EMEX,EMDI,IV,CV,RT,SR,GP,INF,isn));
        parametros.put("imssEmpresa", NumericUtils.bgAdd(EMCF, EMEX, EMDI, IV, CV));
        parametros.put("imssEmpleado", NumericUtils.bgAdd(obrEMEX, obrEMDI, obrIV, obrCV));

        // Same template as the payroll list, so both methods must supply the same parameter names.
        File fileReporteNomina = new File("data/global/reportes/","ListaRaya.jasper");
        FileInputStream reporte;
        try {
            reporte = FileUtils.openInputStream(fileReporteNomina);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        try {
            return JasperFillManager.fillReport( (JasperReport)JRLoader.loadObject(reporte), parametros, new JREmptyDataSource());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Computes payroll-tax bases per employee from stamped payrolls paid in the range. Perceptions
     * whose SAT key is in one configured list are added up, and deductions whose key is in a
     * second list are subtracted. The rate is then applied, and per-date and per-key breakdowns
     * are attached along with the employee's income documents. The query output is grouped by
     * person, so every employee record of the same person receives the same totals.
     */
    @Override public List<EmpleadoImpuestoSobreNominaDto> findPayrollTaxEmployees(LocalDateTime pagoDesde, LocalDateTime pagoHasta, BigDecimal tasa, String registroPatronal) {
        // The range must start in 2014 or later and stay within one calendar year; the months are
        // not otherwise checked.
        Assert.isTrue(pagoDesde.getYear() >= 2014, "El año debe ser igual o mayor que el 2014");
        Assert.isTrue(pagoDesde.getYear() == pagoHasta.getYear(), "El rango de meses debe ser del mismo año");

        GlobalConfiguracionDao configuracion = globalDataContext.globalConfiguracionDao();
        // Both lists come from comma-separated global configuration values: ISN holds the SAT
        // perception keys to tax and DED the SAT deduction keys to subtract.
        List<String> ISN = CollectionUtils.stringCommaToStringList(configuracion.getValue("__046__"));
        List<String> DED = CollectionUtils.stringCommaToStringList(configuracion.getValue("__045__"));

        // Only the perception list is required; an empty deduction list just skips the deduction
        // query.
        Assert.notEmpty(ISN, "La lista de conceptos para ISN está vacía, configúrela en Global -> Periodos y Fórmulas de Nómina -> Valores");

        // The second column is the combined taxed plus exempt amount, yet it is stored in
        // importeGravado. Every later sum reads that field as the full amount, and the same mapper
        // is reused for deductions.
        RowMapper<PercepcionConsultaDto> percepcionesRowMapper = (rs, nowNum) -> {
            PercepcionConsultaDto k = new PercepcionConsultaDto();
            k.setSatClave(rs.getString(1));
            k.setImporteGravado(rs.getBigDecimal(2));
            k.setNominaFechaPago(rs.getTimestamp(3));
            k.setPersonaId(rs.getInt(4));
            k.setIngresoId(rs.getInt(5));

            return k;
        };

        // Joins each perception to its payroll and to the income document of that payroll. Only
        // payments dated within the range and only documents with status "Vigente" count.
        Query query = Query.select(getQueryContext().getEmpresaId(), "percepcion as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.satclave"))
                                .add(Projections.free("e.importegravado + e.importeexento", "importe"))
                                .add(Projections.property("n.fechapago", "fechaPago"))
                                .add(Projections.property("i.persona_id", "personaId"))
                                .add(Projections.property("i.id", "ingresoId"))
                )
                .leftJoin("nomina n", "n.id", "e.nomina_id")
                .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                .add(Restrictions.bw("n.fechapago", pagoDesde, pagoHasta))
                .add(Restrictions.in("e.satclave", ISN))
                .add(Restrictions.eq("i.status", "Vigente"));


        // The employer registration filter is read from the payroll row, not from the employee's
        // current record.
        if(registroPatronal != null) {
            query.add(Restrictions.eq("n.registropatronal", registroPatronal));
        }

        List<PercepcionConsultaDto> percepcionesConsulta = queryList(query, percepcionesRowMapper);

        // An empty result stops here with an error instead of returning an empty list.
        Assert.notEmpty(percepcionesConsulta, "No se encontraron resultados en el periodo indicado");

        // Employees are looked up by person, ordered by number. Deductions are not used to find
        // people, so a person with deductions but no matching perceptions gets no row.
        List<Integer> personasId = percepcionesConsulta.stream().map(x -> x.getPersonaId()).distinct().collect(Collectors.toList());

        List<EmpleadoNominaDto> empleadosDto = empresaDataContext.empleadoNominaDao().list(
                FilterBuilder.filterIn("e.persona_id", personasId), Order.toList(Order.asc("e.numero")), -1, -1);

        // Stays an empty list when no deduction keys are configured, so the groupings and the
        // merge below still work.
        List<PercepcionConsultaDto> deduccionesConsulta = Collections.EMPTY_LIST;
        if(DED.size() > 0){
            // Same projection, joins and filters as the perception query, but over deductions with
            // the DED keys.
            query = Query.select(getQueryContext().getEmpresaId(), "deduccion as e")
                    .setProjection(
                            Projections.createList()
                                    .add(Projections.property("e.satclave"))
                                    .add(Projections.free("e.importegravado + e.importeexento", "importe"))
                                    .add(Projections.property("n.fechapago", "fechaPago"))
                                    .add(Projections.property("i.persona_id", "personaId"))
                                    .add(Projections.property("i.id", "ingresoId"))
                    )
                    .leftJoin("nomina n", "n.id", "e.nomina_id")
                    .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                    .add(Restrictions.bw("n.fechapago", pagoDesde, pagoHasta))
                    .add(Restrictions.in("e.satclave", DED))
                    .add(Restrictions.eq("i.status", "Vigente"));

            if(registroPatronal != null) {
                query.add(Restrictions.eq("n.registropatronal", registroPatronal));
            }

            deduccionesConsulta = queryList(query, percepcionesRowMapper);
        }

        /* Dónde se guardarán agrupaderas (agrupadoras) por clave. */
        Map<Integer, Map<Date, Map<String, BigDecimal>>> percepcionesByClaveDetallada =
                percepcionesConsulta.stream().collect(Collectors.groupingBy(
                        a -> a.getPersonaId(),
                        Collectors.groupingBy(
                                b -> b.getNominaFechaPago(),
                                Collectors.toMap(c -> c.getSatClave(), d -> d.getImporteGravado(), (x,y) -> NumericUtils.bgAdd(x,y))
                        )
                ));

        // The detailed map above splits amounts by person, payment date and SAT key; this one adds
        // them by person and key only. For example, 1000 and 1200 of the same key on two dates
        // stay separate there and become 2200 here.
        Map<Integer, Map<String, BigDecimal>> percepcionesByClave =
                percepcionesConsulta.stream().collect(Collectors.groupingBy(
                        a -> a.getPersonaId(),
                        Collectors.toMap(c -> c.getSatClave(), d -> d.getImporteGravado(), (x,y) -> NumericUtils.bgAdd(x,y))
                ));

        /* Dónde se guardarán agrupaderas (agrupadoras) por clave. */
        Map<Integer, Map<Date, Map<String, BigDecimal>>> deduccionesByClaveDetallada =
                deduccionesConsulta.stream().collect(Collectors.groupingBy(
                        a -> a.getPersonaId(),
                        Collectors.groupingBy(
                                b -> b.getNominaFechaPago(),
                                Collectors.toMap(c -> c.getSatClave(), d -> d.getImporteGravado(), (x,y) -> NumericUtils.bgAdd(x,y))
                        )
                ));

        // Deduction maps are built the same way and are empty when no deduction query ran.
        Map<Integer, Map<String, BigDecimal>> deduccionesByClave =
                deduccionesConsulta.stream().collect(Collectors.groupingBy(
                        a -> a.getPersonaId(),
                        Collectors.toMap(c -> c.getSatClave(), d -> d.getImporteGravado(), (x,y) -> NumericUtils.bgAdd(x,y))
                ));

        // Default when no income ids were collected, so the per-employee lookup still returns an
        // empty list.
        Map<Integer, List<IngresoDto>> ingresosByPersonaId = Collections.EMPTY_MAP;

        // The merge happens after every grouping has been built, so adding deductions to this list
        // cannot change the perception sums. It only gathers the income ids of both kinds.
        percepcionesConsulta.addAll(deduccionesConsulta);
        List<Integer> ingresoIds = percepcionesConsulta.stream().map(p -> p.getIngresoId()).distinct().collect(Collectors.toList());

        // Income documents are grouped by person, so an employee receives every matched document
        // of its person.
        if(ingresoIds.size() > 0){
            ingresosByPersonaId = empresaDataContext.ingresoDao()
                    .list(Arrays.asList(FilterFactory.anyEq("e.id", ingresoIds)), null, -1, -1)
                    .stream()
                    .collect(Collectors.groupingBy(i -> i.getPersonaId()));
        }

        List<EmpleadoImpuestoSobreNominaDto> empleadosDtoReturn = new ArrayList<>();
        // One output item for each employee record found for the persons.
        for(EmpleadoNominaDto eDto : empleadosDto){
            EmpleadoImpuestoSobreNominaDto item = new EmpleadoImpuestoSobreNominaDto(eDto);

            Map<String, BigDecimal> percepciones = percepcionesByClave.getOrDefault(eDto.getPersonaId(), Collections.emptyMap());
            Map<String, BigDecimal> deducciones = deduccionesByClave.getOrDefault(eDto.getPersonaId(), Collections.emptyMap());
            // Total of the configured perceptions across the range for this person; zero when the
            // person has none.
            final BigDecimal bTotal = percepciones.values().stream().reduce(NumericUtils.ZERO, (x,y) -> NumericUtils.bgAdd(x,y));

            // Starts from the perception total and subtracts each deduction. For example,
            // perceptions 5000 and 1000 with one deduction of 500 give a base of 5500, and the
            // base can turn negative.
            BigDecimal BASE = deducciones.values().stream().reduce(bTotal, (x,y) -> NumericUtils.bgDel(x, y));
            // The rate is passed to bgAmountOfPercent exactly as the caller supplied it, and the
            // result is rounded with CurrencyUtils.round.
            BigDecimal IMPUESTO = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(BASE, tasa));

            item.setBase(BASE);
            item.setIsn(IMPUESTO);
            item.setPercepcionesDetallesMap(percepcionesByClaveDetallada.getOrDefault(eDto.getPersonaId(), Collections.emptyMap()));
            item.setDeduccionesDetallesMap(deduccionesByClaveDetallada.getOrDefault(eDto.getPersonaId(), Collections.emptyMap()));
            item.setPercepcionesResumenMap(percepciones);
            item.setDeduccionesResumenMap(deducciones);
            item.setIngresos(ingresosByPersonaId.getOrDefault(eDto.getPersonaId(), Collections.emptyList()));

            empleadosDtoReturn.add(item);
        }

        return empleadosDtoReturn;
    }

    /**
     * Produces one fixed-width line per hire event on the exact date for one employer
     * registration, followed by a footer line. Contract types SinRelacionTrabajo, Jubilacion and
     * Otro are excluded, and lines follow employee number order.
     */
    @Override
    public List<String> buildHireMovementLines(Date fecha, String registroPatronal) {
        // The configuration JSON is keyed by employer registration; a registration missing from it
        // is rejected before any event query.
        JSONObject rps = empresaDataContext.configuracionDao().getJson("__070__");
        Assert.isTrue(rps.has(registroPatronal), "El registro patronal ya fué eliminado, cierre y abra la pantalla");

        // The value is trimmed to null, so a blank or missing clave_sub fails the next assertion.
        String claveSub = StringUtils.trimToNull(rps.getJSONObject(registroPatronal).optString("clave_sub"));
        Assert.notNull(claveSub, "La subdelegación no ha sido configurada para el registro patronal");
        // The fixed suffix makes the value used in both the detail lines and the footer. For
        // example, "12" becomes "12400".
        claveSub += "400";

        List<Filter> filters = Arrays.asList(
                FilterFactory.eq("e.fecha", fecha),
                FilterFactory.eq("e.tipoevento", "Alta"),
                FilterFactory.eq("empl.registropatronal", registroPatronal),
                FilterFactory.not_in("empl.tipocontrato",
                        TipoContratoEnum.SinRelacionTrabajo.getName(),
                        TipoContratoEnum.Jubilacion.getName(),
                        TipoContratoEnum.Otro.getName())
        );

        List<EventoSalarioDto> eventos = empresaDataContext.empleadoNominaDao()
                .listEventos(filters, Order.toList(Order.asc("empl.numero")), -1, -1);

        // An empty result is an error, so the footer is never written for zero events.
        Assert.notEmpty(eventos, "No existen movimiento de ALTA en la fecha seleccionada");

        List<Integer> ids = eventos.stream().map(v -> v.getEmpleadoId()).distinct()
                .collect(Collectors.toList());

        // Employee records are fetched once and indexed by id; each event line looks up its
        // employee here.
        Map<Integer, EmpleadoNominaDto> empleadosMap = empresaDataContext.empleadoNominaDao()
                .list(FilterBuilder.filterIn("e.id", ids), null, -1, -1).stream()
                .collect(Collectors.toMap(v -> v.getId(), v -> v));

        // Despite its name this function does not trim. It removes accents and uppercases, so
        // "José" becomes "JOSE".
        Function<String,String> trim = x -> StringUtils.upperCase(StringUtils.stripAccents(x));
        LocalDate fecha_local = LocalDateUtils.toLocalDate(fecha);
        List<String> rows = new ArrayList<>();

        for(EventoSalarioDto evento : eventos){
            EmpleadoNominaDto empleado = empleadosMap.get(evento.getEmpleadoId());
            // The employee's extra JSON supplies the worker type used below.
            JSONObject extra = ExtraJsonParser.parse(empleado.getExtra());

            // Splits the formatted contribution base into whole and cents parts. For example, if
            // the formatter yields "250.75", the whole part "250" is padded to "0250" and the
            // cents are "75".
            String salarioStr = FormatUtils.ThreeDigitsTwoDecimalsFormat.format(evento.getSalarioBaseCotizacion());
            String salarioEntero = StringUtils.leftPad(salarioStr.substring(0, salarioStr.length() - 3), 4, '0');
            String salarioCentavos = salarioStr.substring(salarioStr.length() - 2);

            StringBuilder line = new StringBuilder();
            // leftPad and rightPad never cut longer values, so an over-long field shifts every
            // later position of the line.
            line.append(StringUtils.leftPad(registroPatronal, 11));
            line.append(StringUtils.leftPad(empleado.getImss(), 11));
            line.append(StringUtils.rightPad(trim.apply(empleado.getPaterno()), 27));
            line.append(StringUtils.rightPad(trim.apply(StringUtils.trimToEmpty(empleado.getMaterno())), 27));
            line.append(StringUtils.rightPad(trim.apply(empleado.getNombre()), 27));
            line.append(salarioEntero);
            line.append(salarioCentavos);
            line.append(StringUtils.repeat(' ', 6));
            // Uses imss_tipo_trabajador from extra, or the catalog's default when absent. Salary
            // type and pay type come from the event and are resolved through their catalogs.
            line.append(TipoTrabajador.Catalogo.byName(extra.optString("imss_tipo_trabajador", TipoTrabajador.Predeterminado.getName())).getName());
            line.append(TipoSalario.Catalogo.byName(evento.getTipoSalario()).getName());
            line.append(TipoPago.Catalogo.byName(evento.getTipoPago()).getName());
            // The date is written as two-digit day, two-digit month and four-digit year.
            line.append(FormatUtils.TwoDigitsFormat.format(fecha_local.getDayOfMonth()));
            line.append(FormatUtils.TwoDigitsFormat.format(fecha_local.getMonthValue()));
            line.append(fecha_local.getYear());
            line.append(StringUtils.repeat(' ', 5));
            // Fixed movement code for hires; the modification and termination methods write "07"
            // and "02" at this position.
            line.append("08");
            line.append(StringUtils.leftPad(claveSub, 5));
            // The employee number is left-aligned in ten characters, then one space separates it
            // from the CURP.
            line.append(StringUtils.rightPad(Integer.toString(empleado.getNumero()), 10, ' '));
            line.append(' ');
            line.append(StringUtils.leftPad(empleado.getPersonaCurp(), 18));
            // Every detail line ends with the character "9".
            line.append("9");

            rows.add(line.toString());
        }

        // The footer uses the same line width and ends with "9" as well.
        StringBuilder footerLine = new StringBuilder();
        footerLine.append(StringUtils.repeat('*', 13));
        footerLine.append(StringUtils.repeat(' ', 43));
        // The event count is zero-padded to six digits; 7 events give "000007". An employee with
        // two events that day counts twice.
        footerLine.append(StringUtils.leftPad(Integer.toString(eventos.size()), 6, '0'));
        footerLine.append(StringUtils.repeat(' ', 71));
        footerLine.append(claveSub);
        footerLine.append(StringUtils.repeat(' ', 29));
        footerLine.append("9");

        rows.add(footerLine.toString());

        return rows;
    }

    /**
     * Same line and footer layout as the hire lines, but for "Modificacion" events, with movement
     * code "07". The contribution base written is the one carried by each modification event.
     */
    @Override
    public List<String> buildModificationMovementLines(Date fecha, String registroPatronal) {
        JSONObject rps = empresaDataContext.configuracionDao().getJson("__070__");
        Assert.isTrue(rps.has(registroPatronal), "El registro patronal ya fué eliminado, cierre y abra la pantalla");

        String claveSub = StringUtils.trimToNull(rps.getJSONObject(registroPatronal).optString("clave_sub"));
        Assert.notNull(claveSub, "La subdelegación no ha sido configurada para el registro patronal");
        claveSub += "400";

        List<Filter> filters = Arrays.asList(
                FilterFactory.eq("e.fecha", fecha),
                FilterFactory.eq("e.tipoevento", "Modificacion"),
                FilterFactory.eq("empl.registropatronal", registroPatronal),
                FilterFactory.not_in("empl.tipocontrato",
                        TipoContratoEnum.SinRelacionTrabajo.getName(),
                        TipoContratoEnum.Jubilacion.getName(),
                        TipoContratoEnum.Otro.getName())
        );

        List<EventoSalarioDto> eventos = empresaDataContext.empleadoNominaDao()
                .listEventos(filters, Order.toList(Order.asc("empl.numero")), -1, -1);

        // As for hires, an empty result is an error rather than an empty file.
        Assert.notEmpty(eventos, "No existen movimientos de MODIFICACION en la fecha seleccionada");

        List<Integer> ids = eventos.stream().map(v -> v.getEmpleadoId()).distinct()
                .collect(Collectors.toList());

        Map<Integer, EmpleadoNominaDto> empleadosMap = empresaDataContext.empleadoNominaDao()
                .list(FilterBuilder.filterIn("e.id", ids), null, -1, -1).stream()
                .collect(Collectors.toMap(v -> v.getId(), v -> v));

        Function<String,String> trim = x -> StringUtils.upperCase(StringUtils.stripAccents(x));
        LocalDate fecha_local = LocalDateUtils.toLocalDate(fecha);
        List<String> rows = new ArrayList<>();

        for(EventoSalarioDto evento : eventos){
            EmpleadoNominaDto empleado = empleadosMap.get(evento.getEmpleadoId());
            JSONObject extra = ExtraJsonParser.parse(empleado.getExtra());

            // Same whole and cents split as the hire lines, applied to the modified contribution
            // base.
            String salarioStr = FormatUtils.ThreeDigitsTwoDecimalsFormat.format(evento.getSalarioBaseCotizacion());
            String salarioEntero = StringUtils.leftPad(salarioStr.substring(0, salarioStr.length() - 3), 4, '0');
            String salarioCentavos = salarioStr.substring(salarioStr.length() - 2);

            StringBuilder line = new StringBuilder();
            line.append(StringUtils.leftPad(registroPatronal, 11));
            line.append(StringUtils.leftPad(empleado.getImss(), 11));
            line.append(StringUtils.rightPad(trim.apply(empleado.getPaterno()), 27));
            line.append(StringUtils.rightPad(trim.apply(StringUtils.trimToEmpty(empleado.getMaterno())), 27));
            line.append(StringUtils.rightPad(trim.apply(empleado.getNombre()), 27));
            line.append(salarioEntero);
            line.append(salarioCentavos);
            line.append(StringUtils.repeat(' ', 6));
            line.append(TipoTrabajador.Catalogo.byName(extra.optString("imss_tipo_trabajador", TipoTrabajador.Predeterminado.getName())).getName());
            line.append(TipoSalario.Catalogo.byName(evento.getTipoSalario()).getName());
            line.append(TipoPago.Catalogo.byName(evento.getTipoPago()).getName());
            line.append(FormatUtils.TwoDigitsFormat.format(fecha_local.getDayOfMonth()));
            line.append(FormatUtils.TwoDigitsFormat.format(fecha_local.getMonthValue()));
            line.append(fecha_local.getYear());
            line.append(StringUtils.repeat(' ', 5));
            // Movement code for modifications, at the same position as "08" in the hire lines.
            line.append("07");
            line.append(StringUtils.leftPad(claveSub, 5));
            line.append(StringUtils.rightPad(Integer.toString(empleado.getNumero()), 10, ' '));
            line.append(' ');
            line.append(StringUtils.leftPad(empleado.getPersonaCurp(), 18));
            line.append("9");

            rows.add(line.toString());
        }

        StringBuilder footerLine = new StringBuilder();
        footerLine.append(StringUtils.repeat('*', 13));
        footerLine.append(StringUtils.repeat(' ', 43));
        footerLine.append(StringUtils.leftPad(Integer.toString(eventos.size()), 6, '0'));
        footerLine.append(StringUtils.repeat(' ', 71));
        footerLine.append(claveSub);
        footerLine.append(StringUtils.repeat(' ', 29));
        footerLine.append("9");

        rows.add(footerLine.toString());

        return rows;
    }

    /**
     * Lines for "Baja" events on the exact date. The salary fields are replaced by fifteen zeros,
     * the code "02" is written, and a catalog value resolved from the event's tipoSalario field
     * follows the employee number. Eighteen spaces take the place of the CURP, and the extra JSON
     * is not read.
     */
    @Override
    public List<String> buildTerminationMovementLines(Date fecha, String registroPatronal) {
        JSONObject rps = empresaDataContext.configuracionDao().getJson("__070__");
        Assert.isTrue(rps.has(registroPatronal), "El registro patronal ya fué eliminado, cierre y abra la pantalla");

        String claveSub = StringUtils.trimToNull(rps.getJSONObject(registroPatronal).optString("clave_sub"));
        Assert.notNull(claveSub, "La subdelegación no ha sido configurada para el registro patronal");
        claveSub += "400";

        List<Filter> filters = Arrays.asList(
                FilterFactory.eq("e.fecha", fecha),
                FilterFactory.eq("e.tipoevento", "Baja"),
                FilterFactory.eq("empl.registropatronal", registroPatronal),
                FilterFactory.not_in("empl.tipocontrato",
                        TipoContratoEnum.SinRelacionTrabajo.getName(),
                        TipoContratoEnum.Jubilacion.getName(),
                        TipoContratoEnum.Otro.getName())
        );

        List<EventoSalarioDto> eventos = empresaDataContext.empleadoNominaDao()
                .listEventos(filters, Order.toList(Order.asc("empl.numero")), -1, -1);

        Assert.notEmpty(eventos, "No existen movimientos de BAJA en la fecha seleccionada");

        List<Integer> ids = eventos.stream().map(v -> v.getEmpleadoId()).distinct()
                .collect(Collectors.toList());

        Map<Integer, EmpleadoNominaDto> empleadosMap = empresaDataContext.empleadoNominaDao()
                .list(FilterBuilder.filterIn("e.id", ids), null, -1, -1).stream()
                .collect(Collectors.toMap(v -> v.getId(), v -> v));

        Function<String,String> trim = x -> StringUtils.upperCase(StringUtils.stripAccents(x));
        LocalDate fecha_local = LocalDateUtils.toLocalDate(fecha);
        List<String> rows = new ArrayList<>();

        for(EventoSalarioDto evento : eventos){
            EmpleadoNominaDto empleado = empleadosMap.get(evento.getEmpleadoId());

            StringBuilder line = new StringBuilder();
            line.append(StringUtils.leftPad(registroPatronal, 11));
            line.append(StringUtils.leftPad(empleado.getImss(), 11));
            line.append(StringUtils.rightPad(trim.apply(empleado.getPaterno()), 27));
            line.append(StringUtils.rightPad(trim.apply(StringUtils.trimToEmpty(empleado.getMaterno())), 27));
            line.append(StringUtils.rightPad(trim.apply(empleado.getNombre()), 27));
            // Fifteen zeros fill the span that holds salary and worker, salary and pay types in
            // the other two layouts, keeping the date at the same position.
            line.append(StringUtils.repeat("0", 15));
            line.append(FormatUtils.TwoDigitsFormat.format(fecha_local.getDayOfMonth()));
            line.append(FormatUtils.TwoDigitsFormat.format(fecha_local.getMonthValue()));
            line.append(fecha_local.getYear());
            line.append(StringUtils.repeat(' ', 5));
            line.append("02");
            line.append(StringUtils.leftPad(claveSub, 5));
            line.append(StringUtils.rightPad(Integer.toString(empleado.getNumero()), 10, ' '));
            // The termination cause is resolved through the ImssBaja catalog from the event's
            // tipoSalario value.
            line.append(ImssBaja.Catalogo.byName(evento.getTipoSalario()).getName());
            line.append(StringUtils.repeat(' ', 18));
            line.append("9");

            rows.add(line.toString());
        }

        // Same footer as the other movement files, counting termination events.
        StringBuilder footerLine = new StringBuilder();
        footerLine.append(StringUtils.repeat('*', 13));
        footerLine.append(StringUtils.repeat(' ', 43));
        footerLine.append(StringUtils.leftPad(Integer.toString(eventos.size()), 6, '0'));
        footerLine.append(StringUtils.repeat(' ', 71));
        footerLine.append(claveSub);
        footerLine.append(StringUtils.repeat(' ', 29));
        footerLine.append("9");

        rows.add(footerLine.toString());

        return rows;
    }

    /**
     * Produces one INFONAVIT line per hire event in an inclusive date range, with no footer. Each
     * line combines fixed-length identifiers, the '$'-joined name, the contribution base and the
     * employee's credit data. Employees without a credit number get zeroed credit fields.
     */
    @Override
    public List<String> buildInfonavitMovementLines(Date desde, Date hasta, String registroPatronal) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La hasta desde es inválida");
        // Equal dates are allowed, which gives a single-day range.
        Assert.isTrue(DateUtils.lte(desde, hasta), "La fecha desde debe ser menor o igual que la fecha hasta");

        JSONObject rps = empresaDataContext.configuracionDao().getJson("__070__");
        // The registration must still be configured, although clave_sub is not needed in this
        // layout.
        Assert.isTrue(rps.has(registroPatronal), "El registro patronal ya fué eliminado, cierre y abra la pantalla");

        List<Filter> filters = Arrays.asList(
                FilterFactory.between("e.fecha", desde, hasta),
                FilterFactory.eq("e.tipoevento", "Alta"),
                FilterFactory.eq("empl.registropatronal", registroPatronal),
                FilterFactory.not_in("empl.tipocontrato",
                        TipoContratoEnum.SinRelacionTrabajo.getName(),
                        TipoContratoEnum.Jubilacion.getName(),
                        TipoContratoEnum.Otro.getName())
        );

        List<EventoSalarioDto> eventos = empresaDataContext.empleadoNominaDao()
                .listEventos(filters, Order.toList(Order.asc("empl.numero")), -1, -1);

        Assert.notEmpty(eventos, "No existen movimientos de ALTA en la fecha seleccionada");

        List<Integer> ids = eventos.stream().map(v -> v.getEmpleadoId()).distinct()
                .collect(Collectors.toList());

        Map<Integer, EmpleadoNominaDto> empleadosMap = empresaDataContext.empleadoNominaDao()
                .list(FilterBuilder.filterIn("e.id", ids), null, -1, -1).stream()
                .collect(Collectors.toMap(v -> v.getId(), v -> v));

        // Credits that started before this cutoff are written with a fixed date string instead of
        // their own start date.
        final LocalDate INFONAVIT_CORTE = LocalDate.of(1997, Month.JULY, 1);
        List<String> rows = new ArrayList<>();

        for(EventoSalarioDto evento : eventos){
            EmpleadoNominaDto empleado = empleadosMap.get(evento.getEmpleadoId());
            JSONObject extra = ExtraJsonParser.parse(empleado.getExtra());

            String salarioStr = FormatUtils.ThreeDigitsTwoDecimalsFormat.format(evento.getSalarioBaseCotizacion());
            // Unlike the movement lines, the whole part is not padded here; it is padded to five
            // digits when appended.
            String salarioEntero = salarioStr.substring(0, salarioStr.length() - 3);
            String salarioCentavos = salarioStr.substring(salarioStr.length() - 2);
            // A blank or null credit number counts as no credit, which leaves the three credit
            // fields zero-filled.
            boolean hasInfonavit = StringUtils.trimToNull(empleado.getInfonavit()) != null;

            String infonavitInicio = StringUtils.repeat("0", 8); // 8
            String infonavitTipo = StringUtils.repeat("0", 1); // 1
            String infonavitValor = StringUtils.repeat("0", 8); // 8

            if(hasInfonavit){
                // With a credit, infonavit_inicio must exist in extra; infonavit_tipo and the
                // matching value key are then read with getters that throw when absent.
                Assert.isTrue(extra.has("infonavit_inicio"), "No se ha definido el inicio del crédito infonavit para: " + empleado.getPersonaNombre());

                // The start date text must match LocalDateUtils.SimpleDateFormat, or parsing
                // throws.
                LocalDate infonavitInicioFecha = LocalDate.parse(extra.getString("infonavit_inicio"), LocalDateUtils.SimpleDateFormat);

                if(infonavitInicioFecha.isBefore(INFONAVIT_CORTE)){
                    infonavitInicio = "30061997";
                }else{
                    infonavitInicio = infonavitInicioFecha.format(LocalDateUtils.DayMonthFullYearFormat);
                }

                BigDecimal valor = null;
                // Credit types map to "1" for Porcentaje and "2" for Cuota Fija Pesos. Any other
                // value, including an unknown one, maps to "3" and reads infonavit_nosalarios.
                if("Porcentaje".equals(extra.getString("infonavit_tipo"))){
                    infonavitTipo = "1";
                    valor = extra.getBigDecimal("infonavit_porcentaje");
                }else if("Cuota Fija Pesos".equals(extra.getString("infonavit_tipo"))){
                    infonavitTipo = "2";
                    valor = extra.getBigDecimal("infonavit_cuotafija");
                }else{
                    infonavitTipo = "3";
                    valor = extra.getBigDecimal("infonavit_nosalarios");
                }

                // Splits the value into whole and four decimal digits. For example, if the
                // formatter yields "25.5000", the whole part "25" becomes "0025" and the result is
                // "00255000", eight characters.
                String valorStr = FormatUtils.TwoDigitsFourDecimalsFormat.format(valor);
                String valorEntero = valorStr.substring(0, valorStr.length() - 5);
                String valorCentavos = valorStr.substring(valorStr.length() - 4);

                infonavitValor = StringUtils.leftPad(valorEntero, 4, '0') + valorCentavos;
            }

            // These length checks pin the fixed positions of the line, since the three identifiers
            // are appended without padding.
            Assert.isTrue(StringUtils.length(empleado.getImss()) == 11,
                    "El NSS no es de 11 dígitos para el empleado: " + empleado.getPersonaNombre());

            Assert.isTrue(StringUtils.length(empleado.getPersonaRfc()) == 13,
                    "El RFC no es de 13 dígitos para el empleado: " + empleado.getPersonaNombre());

            Assert.isTrue(StringUtils.length(empleado.getPersonaCurp()) == 18,
                    "El CURP no es de 18 dígitos para el empleado: " + empleado.getPersonaNombre());

            StringBuilder line = new StringBuilder();
            line.append(registroPatronal); // 11
            line.append(empleado.getImss()); //22
            line.append(empleado.getPersonaRfc()); // 35
            line.append(empleado.getPersonaCurp()); // 53
            // Surname, second surname and first name are joined with '$' and uppercased, but
            // accents are kept, unlike the movement lines. A missing second surname leaves two '$'
            // side by side.
            line.append(StringUtils.rightPad(
                        empleado.getPaterno().toUpperCase() + '$' + StringUtils.trimToEmpty(empleado.getMaterno()).toUpperCase() + '$' + empleado.getNombre().toUpperCase()
                    , 50, ' ')); // 103
            line.append(TipoTrabajador.Catalogo.byName(extra.optString("imss_tipo_trabajador", TipoTrabajador.Predeterminado.getName())).getName()); // 104
            line.append(TipoPago.Catalogo.byName(evento.getTipoPago()).getName()); // 105
            line.append(FormatUtils.DayMonthFullYearFormat.format(evento.getFecha())); // 113
            line.append(StringUtils.leftPad(salarioEntero, 5, '0')); // 118
            line.append(salarioCentavos); // 120
            // The employee number is zero-padded to six digits and then space-padded to seventeen;
            // 42 becomes "000042" followed by eleven spaces.
            line.append(StringUtils.rightPad(StringUtils.leftPad(Integer.toString(empleado.getNumero()), 6, '0'), 17, ' ')); // 137
            line.append(StringUtils.rightPad(StringUtils.trimToEmpty(empleado.getInfonavit()), 10, ' ')); // 147
            line.append(infonavitInicio); // 155
            line.append(infonavitTipo); // 156
            line.append(infonavitValor); // 164

            rows.add(line.toString());
        }

        return rows;
    }

    /**
     * Builds a month-by-day attendance grid per employee between two dates of the same year. A
     * day's code comes from a recorded attendance if one exists; otherwise from the roster, where
     * a rest day gives "DE" and anything else "AT"; otherwise holidays and weekly rest days give
     * "DE" and all remaining days give "AT". Overtime hours are attached in the same month-by-day
     * shape.
     */
    @Override
    public List<AsistenciaReporteDto> buildAttendanceReport(LocalDate desde, LocalDate hasta, String periodicidad, String registroPatronal) {
        Assert.notNull(desde, "La fecha desde es inválida");
        Assert.notNull(hasta, "La fecha hasta es inválida");
        // hasta must be strictly later than desde, so a single-day range is rejected.
        Assert.isTrue(hasta.isAfter(desde), "La fecha hasta debe ser mayor que la fecha desde");
        // The single-year rule matters because holidays are matched by day of year below; across
        // years the same number would mean different dates.
        Assert.isTrue(desde.getYear() == hasta.getYear(), "El año debe ser el mismo en ambas fechas");

        // Picks employees that are active and started by the end date, or that were terminated on
        // or after the start date.
        List<Filter> filters = FilterFactory.toList(
                FilterFactory.or(
                        FilterFactory.and(
                                FilterFactory.lte("e.fechaingreso", hasta),
                                FilterFactory.eq("e.status", "Alta")
                        ),
                        FilterFactory.and(
                                FilterFactory.gte("e.fechabaja", desde),
                                FilterFactory.eq("e.status", "Baja")
                        )
                )
        );

        if(periodicidad != null && !"Todas".equals(periodicidad)){
            filters.add(FilterFactory.eq("e.periodicidad", periodicidad));
        }
        if(registroPatronal != null && !"Todos".equals(registroPatronal)){
            filters.add(FilterFactory.eq("e.registropatronal", registroPatronal));
        }

        List<EmpleadoNominaDto> empleados = empresaDataContext.empleadoNominaDao()
                .list(filters, Order.toList(Order.asc("e.numero")), -1, -1);

        // Returns early because the IN filter below needs at least one id.
        if (empleados.size() == 0) {
            return Collections.emptyList();
        }

        // The same employee and date filter serves the attendance, roster and overtime queries.
        filters = FilterFactory.toList(
                FilterFactory.in("e.empleado_id", empleados.stream().map(e -> e.getId()).collect(Collectors.toList())),
                FilterFactory.between("e.fecha", desde, hasta)
        );

        // Maps each employee to date and recorded code. toMap has no merge function, so two
        // records for the same employee and date make it throw.
        Map<Integer, Map<LocalDate, String>> asistencias = empresaDataContext.asistenciaDao().list(filters, null, -1, -1).stream().collect(Collectors.groupingBy(
                a -> a.getEmpleadoId(),
                Collectors.toMap(b -> LocalDateUtils.toLocalDate(b.getFecha()), c -> c.getTipo())
        ));

        Map<Integer, Map<LocalDate, RolAsistenciaDto>> roles = empresaDataContext.rolAsistenciaDao().list(filters, null, -1, -1).stream().collect(Collectors.groupingBy(
                a -> a.getEmpleadoId(),
                Collectors.toMap(b -> LocalDateUtils.toLocalDate(b.getFecha()), c -> c)
        ));

        Map<Integer, List<TiempoExtraDto>> te = empresaDataContext.tiempoExtraDao().list(filters, null, -1, -1)
                .stream().collect(Collectors.groupingBy(a -> a.getEmpleadoId()));

        // Holidays include rows with no company and rows of the current company.
        filters =FilterFactory.toList(FilterFactory.between("e.fecha", desde, hasta));
        filters.add(FilterFactory.or(FilterFactory.isNul("e.empresaid"),
                FilterFactory.eq("e.empresaid", getQueryContext().getEmpresaId())));

        List<DiaFestivoDto> diasFestivos = globalDataContext.globalDiaFestivoDao()
                .list(filters, null, -1, -1);

        // Stores day-of-year numbers only; the same-year assertion keeps them unambiguous.
        Set<Integer> diasFestivosSet = new HashSet<>();
        for(DiaFestivoDto df : diasFestivos){
            diasFestivosSet.add(LocalDateUtils.toLocalDate(df.getFecha()).getDayOfYear());
        }

        List<AsistenciaReporteDto> rows = new ArrayList<>();
        for (EmpleadoNominaDto empleado : empleados) {
            final LocalDate fechaIngreso = LocalDateUtils.toLocalDate(empleado.getFechaIngreso());
            final LocalDate fechaBaja = empleado.getFechaBaja() != null ? LocalDateUtils.toLocalDate(empleado.getFechaBaja()) : null;

            // Each employee's range is clipped to start no earlier than hire and to end at
            // termination when that falls within the range.
            LocalDate desde_ = fechaIngreso.isBefore(desde) ? desde : fechaIngreso;
            LocalDate hasta_ = fechaBaja != null && !fechaBaja.isAfter(hasta) ? fechaBaja : hasta;

            Map<LocalDate, String> asistenciasEmpleado = asistencias.containsKey(empleado.getId()) ? asistencias.get(empleado.getId()) : Collections.emptyMap();
            Map<LocalDate, RolAsistenciaDto> rolEmpleado = roles.containsKey(empleado.getId()) ? roles.get(empleado.getId()) : Collections.emptyMap();
            List<DayOfWeek> diaDescanso = new ArrayList<>();

            // The comma-separated rest days are trimmed and converted with
            // CurrencyUtils.toDayOfWeek.
            for(String c : StringUtils.split(empleado.getDiaDescanso(), ',')){
                diaDescanso.add(CurrencyUtils.toDayOfWeek(StringUtils.trimToEmpty(c)));
            }

            AsistenciaReporteDto row = new AsistenciaReporteDto();
            row.setId(empleado.getId());
            row.setNumero(empleado.getNumero());
            row.setNombre(empleado.getPersonaNombre());
            row.setRfc(empleado.getPersonaRfc());
            row.setCurp(empleado.getPersonaCurp());
            row.setImss(empleado.getImss());
            row.setPeriodicidad(empleado.getPeriodicidad());
            row.setDepartamento(empleado.getDepartamento());
            row.setFechaIngreso(empleado.getFechaIngreso());
            row.setFechaBaja(empleado.getFechaBaja());
            row.setStatus(empleado.getStatus());
            row.setAsisMap(new HashMap<>());

            // Overtime is nested as month, day of month and hours. Two entries for one day keep
            // the later one, and employees without overtime get no overtime map at all.
            if(te.containsKey(empleado.getId())){
                row.setTeMap(new HashMap<>());
                for(TiempoExtraDto i : te.get(empleado.getId())) {
                    LocalDate fecha = LocalDateUtils.toLocalDate(i.getFecha());
                    if(!row.getTeMap().containsKey(fecha.getMonthValue())) {
                        row.getTeMap().put(fecha.getMonthValue(),  new HashMap<>());
                    }
                    row.getTeMap().get(fecha.getMonthValue()).put(fecha.getDayOfMonth(), i.getHoras());
                }
            }

            // Walks every day of the clipped range inclusively. A day of hasta_ before desde_,
            // such as a hire after the range, yields an employee row with an empty grid.
            while(!desde_.isAfter(hasta_)){
                String c = asistenciasEmpleado.get(desde_);

                if(c == null) {
                    RolAsistenciaDto r = rolEmpleado.get(desde_);

                    if(r != null){
                        c = r.isDescanso() ? "DE" : "AT";
                    } else  if(
                        diasFestivosSet.contains(desde_.getDayOfYear()) ||
                        diaDescanso.contains(desde_.getDayOfWeek())
                    ) {
                        c = "DE";
                    } else {
                        c = "AT";
                    }
                }

                // Month buckets are created on first use, so only months inside the clipped range
                // appear.
                if(!row.getAsisMap().containsKey(desde_.getMonthValue())){
                    row.getAsisMap().put(desde_.getMonthValue(), new HashMap<>());
                }

                row.getAsisMap().get(desde_.getMonthValue()).put(desde_.getDayOfMonth(), c);

                desde_ = desde_.plusDays(1);
            }

            rows.add(row);
        }

        return rows;
    }

    /**
     * Returns, per employee and per year in the range, the vacation and vacation premium
     * entitlement rows. Rows are linked to their employment period through the Alta date of the
     * matching version. When the newest row of a year belongs to an older period, an empty
     * placeholder for the current period is added first.
     */
    @Override
    public List<VacacionesReporteDto> buildVacationReport(int anioDesde, int anioHasta, String periodicidad, String registroPatronal, boolean activos, boolean usarNombresParaOrdenar) {
        // Years before 2014 are rejected, and a reversed range fails the second check.
        Assert.isTrue(anioDesde >= 2014, "El año desde debe ser mayor o igual que el 2014");
        Assert.isTrue(anioHasta >= anioDesde, "El año hasta debe ser mayor o igual que el año desde");

        // The returned list must accept additions, because filters are appended to it right away.
        List<Filter> filters = FilterBuilder.filterBetween("e.anio", anioDesde, anioHasta);

        if(periodicidad != null && !"Todas".equals(periodicidad)){
            filters.add(FilterFactory.eq("empl.periodicidad", periodicidad));
        }

        if(registroPatronal != null && !"Todos".equals(registroPatronal)){
            filters.add(FilterFactory.eq("empl.registropatronal", registroPatronal));
        }

        // For active employees only the current employment period counts, by comparing the
        // vacation row's version with the employee's version column. Otherwise both active and
        // terminated employees with any version are included.
        if(activos) {
            filters.add(FilterFactory.eq("empl.status", "Alta"));
            filters.add(FilterFactory.eqOp("e.version", "empl.version"));
        } else {
            filters.add(FilterFactory.in("empl.status", Arrays.asList("Alta", "Baja")));
        }

        List<VacacionesDto> vacacionesAux = empresaDataContext.vacacionesDao().list(filters, null, -1, -1);

        if (vacacionesAux.size() == 0) {
            return Collections.emptyList();
        }

        List<Integer> empleados = vacacionesAux.stream().map(x -> x.getEmpleadoId()).distinct().collect(Collectors.toList());

        // The same list object is cleared and refilled for the premium query, scoped to employees
        // found in the vacation rows.
        filters.clear();
        filters.add(FilterFactory.in("e.empleado_id", empleados));

        if(activos) {
            filters.add(FilterFactory.eq("empl.status", "Alta"));
            filters.add(FilterFactory.eqOp("e.version", "empl.version"));
        } else {
            filters.add(FilterFactory.in("empl.status", Arrays.asList("Alta", "Baja")));
        }

        List<PrimaVacacionalDto> primasAux = empresaDataContext.primaVacacionalDao().list(filters, null, -1, -1);

        // Output order follows this query, by person name or by employee number.
        List<EmpleadoNominaDto> empleadosAux = empresaDataContext.empleadoNominaDao()
                .list(FilterBuilder.filterIn("e.id", empleados), Order.toList(usarNombresParaOrdenar ? Order.asc("p.nombre") : Order.asc("e.numero")), -1, -1);

        /* Variables temporales */
        Map<Integer, Map<Integer, List<VacacionesDto>>> porEmpleadoYAnio = vacacionesAux.stream().collect(Collectors.groupingBy(
                e -> e.getEmpleadoId(),
                Collectors.groupingBy(e -> e.getAnio())
        ));

        // Premium rows are grouped like the vacation rows above, by employee and then by year, so
        // both can be read for the same year.
        Map<Integer, Map<Integer, List<PrimaVacacionalDto>>> primasPorEmpleadoYAnio = primasAux.stream().collect(Collectors.groupingBy(
                e -> e.getEmpleadoId(),
                Collectors.groupingBy(e -> e.getAnio())
        ));

        // Hire and termination events are ordered by name and then date, which places each
        // employee's events in date order.
        Map<Integer, List<EventoSalarioDto>> eventosMap = empresaDataContext.empleadoNominaDao()
                .listEventos(Arrays.asList(
                        FilterFactory.in("e.empleado_id", empleados),
                        FilterFactory.in("e.tipoevento", Arrays.asList("Alta", "Baja"))
                ), Order.toList(Order.asc("p.nombre"), Order.asc("e.fecha")), -1, -1).stream()
                .collect(Collectors.groupingBy(e -> e.getEmpleadoId()));

        // Each Alta starts a new version, and the following Baja shares it. For example, Alta,
        // Baja, Alta gives versions 1, 1, 2, which are compared with vacation row versions.
        for(Integer key : eventosMap.keySet()){
            List<EventoSalarioDto> eventos = eventosMap.get(key);
            int version = 0;
            for(EventoSalarioDto evento : eventos){
                if("Alta".equals(evento.getTipoEvento())) {
                    version++;
                }
                evento.setVersion(version);
            }
        }

        List<VacacionesReporteDto> vacaciones = new ArrayList<>();
        for(EmpleadoNominaDto empleado : empleadosAux){
            VacacionesReporteDto vacacionesReporteDto = new VacacionesReporteDto();
            vacacionesReporteDto.setId(empleado.getId());
            vacacionesReporteDto.setNumero(empleado.getNumero());
            vacacionesReporteDto.setNombre(empleado.getPersonaNombre());
            vacacionesReporteDto.setRfc(empleado.getPersonaRfc());
            vacacionesReporteDto.setCurp(empleado.getPersonaCurp());
            vacacionesReporteDto.setImss(empleado.getImss());
            vacacionesReporteDto.setPeriodicidad(empleado.getPeriodicidad());
            vacacionesReporteDto.setDepartamento(empleado.getDepartamento());
            vacacionesReporteDto.setFechaIngreso(empleado.getFechaIngreso());
            vacacionesReporteDto.setFechaBaja(empleado.getFechaBaja());
            vacacionesReporteDto.setStatus(empleado.getStatus());
            vacacionesReporteDto.setVersion(empleado.getVersion());
            vacacionesReporteDto.setAnios(new ArrayList<>());

            final Map<Integer, List<VacacionesDto>> empleadoVacaciones = porEmpleadoYAnio.getOrDefault(empleado.getId(), Collections.emptyMap());
            final Map<Integer, List<PrimaVacacionalDto>> empleadoPrimas = primasPorEmpleadoYAnio.getOrDefault(empleado.getId(), Collections.emptyMap());
            // Maps each version to its event dates keyed by "Alta" or "Baja". Every included
            // employee needs at least one event, or the get returns null.
            Map<Integer, Map<String, LocalDate>> eventosPorEmpeladoMap = eventosMap.get(empleado.getId()).stream()
                    .collect(Collectors.groupingBy(e -> e.getVersion(), Collectors.toMap(e -> e.getTipoEvento(), e -> LocalDateUtils.toLocalDate(e.getFecha()))));

            for(int anio = anioDesde; anio <= anioHasta; anio++) {
                // Newest version first, so index 0 is the most recent employment period for that
                // year.
                List<VacacionesDto> vacacionesAnio = empleadoVacaciones.getOrDefault(anio, Collections.emptyList()).stream()
                        .sorted((x, y) -> y.getVersion() - x.getVersion())
                        .collect(Collectors.toList());

                // Premium rows use the same ordering; they are read by position next to the
                // vacation rows.
                List<PrimaVacacionalDto> primasAnio = empleadoPrimas.getOrDefault(anio, Collections.emptyList()).stream()
                        .sorted((x, y) -> y.getVersion() - x.getVersion())
                        .collect(Collectors.toList());

                // Builds a row with zero counts and null amounts, used when a year has no data for
                // the current period.
                BiFunction<Integer, Integer, VacacionesAnioReporteDto> ifEmpty = (a, v) -> {
                    VacacionesAnioReporteDto vacaciponAnio = new VacacionesAnioReporteDto();
                    vacaciponAnio.setAnio(a);
                    vacaciponAnio.setDiasAnio(0);
                    vacaciponAnio.setAniversario(null);
                    vacaciponAnio.setAntiguedad(0);
                    vacaciponAnio.setDiasAnioDevengados(0);
                    vacaciponAnio.setDiasVacaciones(null);
                    vacaciponAnio.setPorcentajePrima(null);
                    vacaciponAnio.setDiasPrima(null);
                    vacaciponAnio.setDiasVacacionesDevengados(null);
                    vacaciponAnio.setDiasVacacionesPagados(null);
                    vacaciponAnio.setDiasPrimaDevengados(null);
                    vacaciponAnio.setDiasPrimaPagados(null);
                    vacaciponAnio.setVersion(v);
                    return vacaciponAnio;
                };

                if (vacacionesAnio.size() == 0) {
                    vacacionesReporteDto.getAnios().add(ifEmpty.apply(anio, empleado.getVersion()));
                } else {
                    final VacacionesDto vacacionesAnioMax = vacacionesAnio.get(0);

                    // When the year's newest row belongs to an earlier employment, a placeholder
                    // for the current version is added before the older rows.
                    if (vacacionesAnioMax.getVersion() != empleado.getVersion()) {
                        vacacionesReporteDto.getAnios().add(ifEmpty.apply(anio, empleado.getVersion()));
                    }

                    for(int i = 0; i < vacacionesAnio.size(); i++){
                        VacacionesDto vacacion = vacacionesAnio.get(i);
                        // Assumes one premium row per vacation row in the same year and version
                        // order; fewer premium rows make get(i) throw.
                        PrimaVacacionalDto prima = primasAnio.get(i);

                        // The anniversary is the period's hire date plus the anniversary
                        // seniority. For example, a hire on 2018-03-10 with seniority 2 gives
                        // 2020-03-10.
                        LocalDate aniversario = eventosPorEmpeladoMap.get(vacacion.getVersion()).get("Alta")
                                .plusYears(vacacion.getAntiguedadAniversario());

                        VacacionesAnioReporteDto vacanio = new VacacionesAnioReporteDto();
                        vacanio.setAnio(anio);
                        // Days in the year ending at the anniversary; for 2020-03-10 that year
                        // contains 29 February, so the value is 366.
                        vacanio.setDiasAnio((int) ChronoUnit.DAYS.between(aniversario.minusYears(1), aniversario));
                        vacanio.setAniversario(aniversario);
                        vacanio.setAntiguedad(vacacion.getAntiguedadAniversario());
                        vacanio.setDiasAnioDevengados(vacacion.getDiasDevengados());
                        vacanio.setDiasVacaciones(NumericUtils.newBg(vacacion.getDiasVacaciones()));
                        vacanio.setPorcentajePrima(prima.getPrima());
                        // Premium days derive from the vacation days and the premium percentage
                        // through bgAmountOfPercent.
                        vacanio.setDiasPrima(NumericUtils.bgAmountOfPercent(vacanio.getDiasVacaciones(), vacanio.getPorcentajePrima()));
                        vacanio.setDiasVacacionesDevengados(vacacion.getProporcionDiasDevengados());
                        vacanio.setDiasVacacionesPagados(vacacion.getDiasPagados());
                        vacanio.setDiasPrimaDevengados(prima.getProporcionDiasDevengados());
                        vacanio.setDiasPrimaPagados(prima.getDiasPagados());
                        vacanio.setVersion(vacacion.getVersion());

                        vacacionesReporteDto.getAnios().add(vacanio);
                    }
                }
            }

            vacaciones.add(vacacionesReporteDto);
        }

        return vacaciones;
    }

    /**
     * Renders an employment contract for one employee from a .docx template. Only the salaries and
     * wages regime with an indefinite-term contract is allowed. The template is a built-in file,
     * chosen by the remote-work flag, unless a model name selects a stored file from global
     * configuration. The data map combines company configuration, the employee, their default
     * fiscal address and the salary of their hire event.
     */
    @Override
    public byte[] generateEmployeeContract(int empleadoId, String modelo) {
        Assert.isTrue(empleadoId > 0, "El id del empleado es inválido");

        EmpleadoNominaDto empleado = empresaDataContext.empleadoNominaDao().find(FilterBuilder.filterById(empleadoId));
        Assert.notNull(empleado, "El empleado no existe con el id proporcionado");

        // Only the person's default fiscal address is used; CurrencyUtils.validateDomicilio checks
        // it later.
        DomicilioFiscalDto domicilio = empresaDataContext.personaDao().findDomicilioFiscal(Arrays.asList(
                FilterFactory.eq("e.persona_id", empleado.getPersonaId()),
                FilterFactory.eq("e.predeterminado", Boolean.TRUE)
        ));

        // The starting salary is the hire event dated on the employee's hire date.
        EventoSalarioDto primerEvento = empresaDataContext.empleadoNominaDao().findEvento(Arrays.asList(
                FilterFactory.eq("e.empleado_id", empleado.getId()),
                FilterFactory.eq("e.fecha", empleado.getFechaIngreso()),
                FilterFactory.eq("e.tipoevento", "Alta")));

        JSONObject json = ExtraJsonParser.parse(empleado.getExtra());

        MonedaDto moneda = globalDataContext.globalMonedaDao().findByClave("MXN");

        // The regime and contract checks run after the loads above, so a missing employee still
        // fails first with its own message.
        Assert.isTrue(RegimenFiscalUtils.isSueldosSalarios(empleado.getRegimenFiscal()), "Solo se generan contratos para empleados bajo el régimen de sueldos y salarios");
        Assert.isTrue(TipoContratoEnum.TiempoIndeterminado.getName().equals(empleado.getTipoContrato()), "Solo se generan contratos para empleados con contrato: " + TipoContratoEnum.TiempoIndeterminado.getDescription());

        File contrato = null;
        // Without a model, the built-in template depends on trabajador_a_distancia, which is
        // treated as false when absent.
        if(modelo == null) {
            if(!json.optBoolean("trabajador_a_distancia")){
                contrato = new File("data/global/reportes/", "ContratoTiempoIndeterminado.docx");
            } else {
                contrato = new File("data/global/reportes/", "ContratoTiempoIndeterminadoDistancia.docx");
            }
        } else {
            JSONArray archivos = globalDataContext.globalConfiguracionDao().getJsonArray("__140__");
            // Each configured entry pairs a model name "m" with a file id "a". The loop does not
            // stop at the first match, so with duplicate names the last one wins.
            for(int j = 0; j < archivos.length(); j++) {
                JSONObject agg = archivos.getJSONObject(j);
                if(agg.getString("m").equals(modelo)) {
                    contrato = DocumentFileCache.getDocxFile(agg.getInt("a"), globalDataContext.globalArchivoDao());
                }
            }
        }
        // Also covers a model name that matched nothing, which leaves contrato null.
        Assert.isTrue(contrato != null && contrato.exists(), "El archivo de plantilla no existe");
        Assert.isTrue(contrato.canRead(), "El archivo de plantilla no se puede leer");

        CurrencyUtils.validateDomicilio(domicilio);

        ConfiguracionDao configuracion = empresaDataContext.configuracionDao();
        Map<String,Object> data = new HashMap<>();
        data.put("razonSocial", configuracion.getValue("__003__"));
        data.put("representanteLegal", configuracion.getValue("__003__"));
        data.put("rfc", configuracion.getValue("__004__"));
        data.put("calle", configuracion.getValue("__007__"));
        data.put("exterior", configuracion.getValue("__008__"));
        data.put("interior", configuracion.getValue("__009__"));
        data.put("colonia", configuracion.getValue("__010__"));
        data.put("localidad", configuracion.getValue("__011__"));
        data.put("referencia", configuracion.getValue("__012__"));
        data.put("municipio", configuracion.getValue("__013__"));
        data.put("estado", configuracion.getValue("__014__"));
        data.put("codigoPostal", configuracion.getValue("__016__"));
        data.put("empl", empleado);
        // Age is in whole years, from birth date to the current date.
        data.put("edad", ChronoUnit.YEARS.between(LocalDateUtils.toLocalDate(empleado.getFechaNacimiento()), LocalDate.now()));
        data.put("dom", domicilio);
        data.put("sueldoDiario", primerEvento.getSalarioDiario());
        // The salary is also written out in words for the MXN currency loaded above.
        data.put("sueldoDiarioLetra", CurrencyUtils.amountInWords(primerEvento.getSalarioDiario(), moneda));
        data.put("extra", json);

        return DocumentFileCache.renderReport(contrato, data);
    }

    /**
     * Builds one annual salary declaration row per RFC from stamped payrolls paid between the
     * dates. Perceptions are summed by SAT key into taxed and exempt totals and deductions by ISR
     * keys. Numbered fields are filled, and for employees under annual calculation the year's ISR
     * is worked out from the annual table and the annualized subsidy table. A failure for any
     * employee stops the whole report.
     */
    @Override
    public List<AnualSueldosSalariosDto> buildAnnualSalaryReport(int anio, Date fechaPagoDesde, Date fechaPagoHasta) {
        Assert.isTrue(anio >= 2010, "El año debe ser mayor o igual que el 2010");
        Assert.notNull(fechaPagoDesde, "La fecha desde es inválida");
        Assert.notNull(fechaPagoHasta, "La fecha hasta es inválida");
        // The end date must be strictly after the start date.
        Assert.isTrue(DateUtils.gt(fechaPagoHasta, fechaPagoDesde), "La fecha hasta debe ser mayor que la fecha desde");

        final Date desde = fechaPagoDesde;
        final Date hasta = fechaPagoHasta;

        // Monthly subsidy rows of the year in ascending lower limit order; the loop below turns
        // them into yearly amounts in place.
        final List<SubsidioEmpleoDto> subsidioAnterior = globalDataContext.globalSubsidioEmpleoDao().list(
                FilterFactory.toList(
                        FilterFactory.eq("e.periodicidad", "Mensual"),
                        FilterFactory.eq("e.anio", anio)
                ), Order.toList(Order.asc("e.limiteinferior")), -1, -1);

        Assert.notEmpty(subsidioAnterior, "No se ha capturado la tarifa mensual de subsidio para el año seleccionado");
        final BigDecimal DOCE = NumericUtils.newBg(12);
        final BigDecimal CENTAVO = NumericUtils.newBg(0.01D);
        // Upper limits and subsidies are multiplied by twelve. Each later row's lower limit
        // becomes the previous yearly upper limit plus one cent, while the first row's lower limit
        // keeps its loaded value. For example, monthly rows up to 1000 and 2000 with subsidies 100
        // and 50 become up to 12000 (1200) and 12000.01 to 24000 (600).
        for(int i = 0; i < subsidioAnterior.size(); i++){
            final SubsidioEmpleoDto subsidio = subsidioAnterior.get(i);
            if(i > 0){
                subsidio.setLimiteInferior(NumericUtils.bgAdd(subsidioAnterior.get(i-1).getLimiteSuperior(), CENTAVO));
            }
            subsidio.setLimiteSuperior(NumericUtils.bgMuliply(subsidio.getLimiteSuperior(), DOCE));
            subsidio.setSubsidio(NumericUtils.bgMuliply(subsidio.getSubsidio(), DOCE));
        }

        // One row per payroll with a "Vigente" income document paid in the range, carrying payroll
        // id and person id, RFC and CURP. The rows are read as four-element arrays.
        List<Object[]> nominas = queryList(Query.select(getQueryContext().getEmpresaId(), "nomina as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id", "nomId"))
                                .add(Projections.property("p.id", "pId"))
                                .add(Projections.property("p.rfc", "pRfc"))
                                .add(Projections.property("p.curp", "pCurp"))
                )
                .leftJoin("ingreso as i", "i.nomina_id", "e.id")
                .leftJoin("persona as p", "p.id", "i.persona_id")
                .add(Restrictions.bw("e.fechapago", desde, hasta))
                .add(Restrictions.eq("i.status", "Vigente")),
                new AmountRowMapper(this));

        // Every perception of those payrolls, with its payroll id, later mapped to an RFC.
        List<PercepcionDto> percepciones = queryList(Query.select(getQueryContext().getEmpresaId(), "percepcion as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("n.id", "nominaId"))
                                .add(Projections.property("e.clave"))
                                .add(Projections.property("e.descripcion"))
                                .add(Projections.property("e.satclave"))
                                .add(Projections.property("e.importegravado"))
                                .add(Projections.property("e.importeexento"))
                                .add(Projections.property("i.id", "ingresoId"))
                )
                .leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
                .add(Restrictions.bw("n.fechapago", desde, hasta))
                .add(Restrictions.eq("i.status", "Vigente")),
                new PercepcionRowMapper());

        // Only the ISR, ISR adjustment and subsidy adjustment deductions are loaded.
        List<DeduccionDto> deducciones = queryList(Query.select(getQueryContext().getEmpresaId(), "deduccion as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.nomina_id", "nominaId"))
                                .add(Projections.property("e.clave"))
                                .add(Projections.property("e.descripcion"))
                                .add(Projections.property("e.satclave"))
                                .add(Projections.property("e.importegravado"))
                                .add(Projections.property("e.importeexento"))
                                .add(Projections.property("i.id", "ingresoId"))
                )
                .leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
                .add(Restrictions.bw("n.fechapago", desde, hasta))
                .add(Restrictions.eq("i.status", "Vigente"))
                .add(Restrictions.in("e.satclave", ConceptoDeduccion.Isr.getName(), ConceptoDeduccion.AjusteIsr.getName(), ConceptoDeduccion.AjusteSubsidio.getName())),
                new DeduccionRowMapper());

        List<String> rfcs = new ArrayList<>();

        Map<String, Integer> personaId = new HashMap<>();
        Map<String, String> curp = new HashMap<>();
        Map<Integer, String> nominaRfc = new HashMap<>();

        // An RFC's person id and CURP come from the first payroll that carries it; later payrolls
        // only add their payroll-to-RFC link.
        for(Object[] objects : nominas){
            Integer id = (Integer) objects[0];
            Integer persona = (Integer) objects[1];
            String rfc = (String) objects[2];
            String CURP = (String) objects[3];

            if(!rfcs.contains(rfc)) {
                rfcs.add(rfc);
                personaId.put(rfc, persona);
                curp.put(rfc, CURP);
            }

            nominaRfc.put(id, rfc);
        }

        Map<String, Map<String, BigDecimal>> percepcionGravado = new HashMap<>();
        Map<String, Map<String, BigDecimal>> percepcionExento = new HashMap<>();

        // Taxed and exempt amounts go into separate maps keyed by RFC and SAT key, starting from
        // zero through safeBg.
        for(PercepcionDto percepcionDto : percepciones) {
            final String r = nominaRfc.get(percepcionDto.getNominaId());

            Map<String, BigDecimal> byClave = percepcionGravado.get(r);
            if(byClave == null){
                percepcionGravado.put(r, byClave = new HashMap<>());
            }

            BigDecimal importe = NumericUtils.safeBg(byClave.get(percepcionDto.getSatClave()));
            byClave.put(percepcionDto.getSatClave(), NumericUtils.bgAdd(importe, percepcionDto.getImporteGravado()));

            byClave = percepcionExento.get(r);
            if(byClave == null){
                percepcionExento.put(r, byClave = new HashMap<>());
            }

            importe = NumericUtils.safeBg(byClave.get(percepcionDto.getSatClave()));
            byClave.put(percepcionDto.getSatClave(), NumericUtils.bgAdd(importe, percepcionDto.getImporteExento()));
        }

        Map<String, Map<String, BigDecimal>> deduccionAgg = new HashMap<>();

        // Deductions store taxed plus exempt as one amount per RFC and SAT key.
        for(DeduccionDto deduccionDto : deducciones) {
            final String r = nominaRfc.get(deduccionDto.getNominaId());

            Map<String, BigDecimal> byClave = deduccionAgg.get(r);
            if(byClave == null){
                deduccionAgg.put(r, byClave = new HashMap<>());
            }

            BigDecimal importe = NumericUtils.safeBg(byClave.get(deduccionDto.getSatClave()));
            byClave.put(deduccionDto.getSatClave(), NumericUtils.bgAdd(importe, NumericUtils.bgAdd(deduccionDto.getImporteGravado(), deduccionDto.getImporteExento())));
        }

        // Output rows follow ascending RFC order.
        Collections.sort(rfcs);

        EmpleadoNominaApi empApi = empresaDataContext.empleadoNominaDao();
        // Caches branches by id so each branch is read only once.
        Map<Integer, SucursalDto> sucursales = new HashMap<>();

        // The company's state must match the SAT catalog; it is used for employees without a
        // branch.
        NamedDescription estadoClave = ConceptRegistry.findConcept(empresaDataContext.configuracionDao().getValue("__014__"), CatalogLookup.estados());
        Assert.notNull(estadoClave, "El estado en el domicilio fiscal no coincide con alguno en el catálogo del SAT, edite el estado en Empresa->Configuraciones->Datos Fiscales");

        String estadoDescription = estadoClave.getDescription();
        Calendar calendar = DateUtils.getCalendar();
        List<AnualSueldosSalariosDto> aggs = new ArrayList<>();

        for(final String rfc : rfcs) {
            final Integer id = personaId.get(rfc);
            final String CURP = curp.get(rfc);
            final Map<String, BigDecimal> byGravado = percepcionGravado.get(rfc);
            final Map<String, BigDecimal> byExento = percepcionExento.get(rfc);
            final Map<String, BigDecimal> byDeducciones = deduccionAgg.get(rfc) != null ? deduccionAgg.get(rfc) : Collections.emptyMap();

            // The person is resolved to an employee record, which supplies dates, names, regime,
            // zone and branch.
            EmpleadoNominaDto empleado = empApi.find(FilterFactory.toList(FilterFactory.eq("e.persona_id", id)));

            String estado;
            // A positive branch id means the state comes from that branch, which must also match
            // the catalog.
            if(empleado.getSucursalId() > 0) {
                SucursalDto sucursal = sucursales.get(empleado.getSucursalId());
                if(sucursal == null) {
                    sucursal = empresaDataContext.sucursalDao().find(
                            FilterFactory.toList(FilterFactory.eq("e.id", empleado.getSucursalId()))
                    );
                    sucursales.put(sucursal.getId(), sucursal);
                }
                NamedDescription estadoSucursal = ConceptRegistry.findConcept(sucursal.getEstado(), CatalogLookup.estados());
                Assert.notNull(estadoSucursal, "El estado en la sucursal donde laboró el empleado no coincide con alguno en el catálogo del SAT, edite la sucursal y asigne el estado");
                estado = estadoSucursal.getDescription();
            } else {
                estado =  estadoDescription;
            }

            // Annual calculation applies only when the employee has the flag and was employed over
            // the whole range: hired on or before the start and not terminated before the end.
            boolean calculoAnual = empleado.isCalculoAnual()
                    && DateUtils.lte(empleado.getFechaIngreso(), fechaPagoDesde)
                    && (empleado.getFechaBaja() == null || DateUtils.gte(empleado.getFechaBaja(), fechaPagoHasta));

            try {
                AnualSueldosSalariosDto agg = new AnualSueldosSalariosDto();

                // The start month is "01" when hired before the range; otherwise it is the hire
                // month. Calendar months start at zero, so a March hire gives 2 + 1 and "03".
                if(DateUtils.lt(empleado.getFechaIngreso(), fechaPagoDesde)){
                    agg.set_1("01");
                } else {
                    calendar.setTime(empleado.getFechaIngreso());
                    agg.set_1(FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.MONTH) + 1));
                }


                // The end month is "12" unless a termination falls on or before the end date, in
                // which case it is that month.
                if(empleado.getFechaBaja() == null || DateUtils.gt(empleado.getFechaBaja(), fechaPagoHasta)) {
                    agg.set_2("12");
                } else {
                    calendar.setTime(empleado.getFechaBaja());
                    agg.set_2(FormatUtils.TwoDigitsFormat.format(calendar.get(Calendar.MONTH) + 1));
                }

                agg.set_3(rfc);
                agg.set_4(CURP);
                agg.set_5(empleado.getPaterno());
                agg.set_6(StringUtils.trimToEmpty(empleado.getMaterno()));
                agg.set_7(empleado.getNombre());

                agg.set_8(empleado.getZonaEconomica());
                agg.set_9(true);
                agg.set_10(false);
                agg.set_11(false);
                agg.set_12(null);
                agg.set_13(false);
                agg.set_14(empleado.getRegimenFiscal());
                agg.set_15(estado);

                agg.set_16(null);
                agg.set_17(null);
                agg.set_18(null);
                agg.set_19(null);
                agg.set_20(null);
                agg.set_21(null);
                agg.set_22(null);
                agg.set_23(null);
                agg.set_24(null);
                agg.set_25(null);
                agg.set_26(null);
                agg.set_27(false);
                agg.set_28(null);
                agg.set_29(null);

                // Field 30 is true only when the regime is neither assimilated nor salaries and
                // wages; fields 31 and 32 mark those two regimes.
                agg.set_30(!RegimenFiscalUtils.isAsimilados(empleado.getRegimenFiscal())
                        && !RegimenFiscalUtils.isSueldosSalarios(empleado.getRegimenFiscal()));

                agg.set_31(RegimenFiscalUtils.isAsimilados(empleado.getRegimenFiscal()));
                agg.set_32(RegimenFiscalUtils.isSueldosSalarios(empleado.getRegimenFiscal()));

                // The salary amount is the taxed salary total minus the ISR and subsidy adjustment
                // deductions; each missing value counts as zero.
                BigDecimal _01 = NumericUtils.safeBg(byGravado.get(PayrollConcepts.salary.getName()));
                BigDecimal ISR1 = NumericUtils.safeBg(byDeducciones.get(ConceptoDeduccion.AjusteIsr.getName()));
                BigDecimal ISR2 = NumericUtils.safeBg(byDeducciones.get(ConceptoDeduccion.AjusteSubsidio.getName()));
                final BigDecimal sueldos = NumericUtils.bgDel(_01, ISR1, ISR2);

                // Assimilated employees also receive the salary amount and the ISR withheld in
                // their own section.
                if(agg.is_31()) {
                    AnualSueldosSalariosAsimiladosDto asimilados = new AnualSueldosSalariosAsimiladosDto();

                    asimilados.set_51(sueldos);
                    asimilados.set_52(NumericUtils.safeBg(byDeducciones.get(ConceptoDeduccion.Isr.getName())));
                    asimilados.set_53(false);
                    asimilados.set_54(null);
                    asimilados.set_55(null);
                    asimilados.set_56(null);
                    asimilados.set_57(null);

                    agg.setAsimialdos(asimilados);
                }

                // Two running totals: taxed amounts add into one for field 114 and exempt amounts
                // into the other for field 115.
                AmountAccumulator sueldosSumatoria = new AmountAccumulator(this);
                AmountAccumulator asimiladosSumatoria = new AmountAccumulator(this);

                AnualSueldosSalariosPagosDelPatronDto pagos = new AnualSueldosSalariosPagosDelPatronDto();

                // The adjusted salary counts toward the taxed total.
                pagos.set_58(accumulatePayments(   sueldos,                   sueldosSumatoria));

                pagos.set_59(null);

                // From here each concept pair sends its taxed value to the first total and its
                // exempt value to the second; absent keys leave the field null and add nothing.
                pagos.set_60(accumulatePayments(   byGravado.get(PayrollConcepts.Campo60.getName()),   sueldosSumatoria));
                pagos.set_61(accumulatePayments(   byExento.get(PayrollConcepts.Campo60.getName()),    asimiladosSumatoria));

                pagos.set_62(null);
                pagos.set_63(null);

                pagos.set_64(accumulatePayments( byGravado.get(PayrollConcepts.Campo64.getName()),   sueldosSumatoria));
                pagos.set_65(accumulatePayments( byExento.get(PayrollConcepts.Campo64.getName()),    asimiladosSumatoria));

                pagos.set_66(accumulatePayments( byGravado.get(PayrollConcepts.Campo66.getName()),   sueldosSumatoria));
                pagos.set_67(accumulatePayments( byExento.get(PayrollConcepts.Campo66.getName()),    asimiladosSumatoria));

                pagos.set_68(accumulatePayments( byGravado.get(PayrollConcepts.Campo68.getName()),   sueldosSumatoria));
                pagos.set_69(accumulatePayments( byExento.get(PayrollConcepts.Campo68.getName()),    asimiladosSumatoria));

                pagos.set_70(accumulatePayments( byGravado.get(PayrollConcepts.Campo70.getName()),   sueldosSumatoria));
                pagos.set_71(accumulatePayments( byExento.get(PayrollConcepts.Campo70.getName()),    asimiladosSumatoria));

                pagos.set_72(accumulatePayments( byGravado.get(PayrollConcepts.Campo72.getName()),   sueldosSumatoria));
                pagos.set_73(accumulatePayments( byExento.get(PayrollConcepts.Campo72.getName()),    asimiladosSumatoria));

                pagos.set_74(accumulatePayments( byGravado.get(PayrollConcepts.Campo74.getName()),   sueldosSumatoria));
                pagos.set_75(accumulatePayments( byExento.get(PayrollConcepts.Campo74.getName()),    asimiladosSumatoria));

                pagos.set_76(accumulatePayments( byGravado.get(PayrollConcepts.Campo76.getName()),   sueldosSumatoria));
                pagos.set_77(accumulatePayments( byExento.get(PayrollConcepts.Campo76.getName()),    asimiladosSumatoria));

                pagos.set_78(accumulatePayments( byGravado.get(PayrollConcepts.Campo78.getName()),    sueldosSumatoria));
                pagos.set_79(accumulatePayments( byExento.get(PayrollConcepts.Campo78.getName()),     asimiladosSumatoria));

                pagos.set_80(accumulatePayments( byGravado.get(PayrollConcepts.Campo80.getName()),   sueldosSumatoria));
                pagos.set_81(accumulatePayments( byExento.get(PayrollConcepts.Campo80.getName()),    asimiladosSumatoria));

                pagos.set_82(accumulatePayments( byGravado.get(PayrollConcepts.Campo82.getName()),    sueldosSumatoria));
                pagos.set_83(accumulatePayments( byExento.get(PayrollConcepts.Campo82.getName()),     asimiladosSumatoria));

                pagos.set_84(accumulatePayments( byGravado.get(PayrollConcepts.Campo84.getName()),    sueldosSumatoria));
                pagos.set_85(accumulatePayments( byExento.get(PayrollConcepts.Campo84.getName()),     asimiladosSumatoria));

                pagos.set_86(accumulatePayments( byGravado.get(PayrollConcepts.Campo86.getName()),    sueldosSumatoria));
                pagos.set_87(accumulatePayments( byExento.get(PayrollConcepts.Campo86.getName()),     asimiladosSumatoria));

                pagos.set_88(accumulatePayments( byGravado.get(PayrollConcepts.Campo88.getName()),    sueldosSumatoria));
                pagos.set_89(accumulatePayments( byExento.get(PayrollConcepts.Campo88.getName()),     asimiladosSumatoria));

                pagos.set_90(accumulatePayments( byGravado.get(PayrollConcepts.Campo90.getName()),    sueldosSumatoria));
                pagos.set_91(accumulatePayments( byExento.get(PayrollConcepts.Campo90.getName()),     asimiladosSumatoria));

                pagos.set_92(accumulatePayments( byGravado.get(PayrollConcepts.Campo92.getName()),    sueldosSumatoria));
                pagos.set_93(accumulatePayments( byExento.get(PayrollConcepts.Campo92.getName()),     asimiladosSumatoria));

                pagos.set_94(accumulatePayments( byGravado.get(PayrollConcepts.Campo94.getName()),    sueldosSumatoria));
                pagos.set_95(accumulatePayments( byExento.get(PayrollConcepts.Campo94.getName()),     asimiladosSumatoria));

                pagos.set_96(accumulatePayments( byGravado.get(PayrollConcepts.Campo96.getName()),  sueldosSumatoria));
                pagos.set_97(accumulatePayments( byExento.get(PayrollConcepts.Campo96.getName()),   asimiladosSumatoria));

                pagos.set_98(accumulatePayments( byGravado.get(PayrollConcepts.Campo98.getName()),    sueldosSumatoria));
                pagos.set_99(accumulatePayments( byExento.get(PayrollConcepts.Campo98.getName()),     asimiladosSumatoria));

                pagos.set_100(accumulatePayments( byGravado.get(PayrollConcepts.Campo100.getName()),     sueldosSumatoria));
                pagos.set_101(accumulatePayments( byExento.get(PayrollConcepts.Campo100.getName()),      asimiladosSumatoria));

                pagos.set_102(accumulatePayments( byGravado.get(PayrollConcepts.Campo102.getName()),     sueldosSumatoria));
                pagos.set_103(accumulatePayments( byExento.get(PayrollConcepts.Campo102.getName()),      asimiladosSumatoria));

                pagos.set_104(accumulatePayments( byGravado.get(PayrollConcepts.Campo104.getName()),     sueldosSumatoria));
                pagos.set_105(accumulatePayments( byExento.get(PayrollConcepts.Campo104.getName()),      asimiladosSumatoria));

                pagos.set_106(accumulatePayments( byGravado.get(PayrollConcepts.Campo106.getName()),     sueldosSumatoria));
                pagos.set_107(accumulatePayments( byExento.get(PayrollConcepts.Campo106.getName()),      asimiladosSumatoria));

                pagos.set_108(accumulatePayments( byGravado.get(PayrollConcepts.Campo108.getName()),     sueldosSumatoria));
                pagos.set_109(accumulatePayments( byExento.get(PayrollConcepts.Campo108.getName()),      asimiladosSumatoria));

                pagos.set_110(null);

                pagos.set_111(null);

                pagos.set_112(accumulatePayments( byGravado.get(PayrollConcepts.Campo112.getName()),     sueldosSumatoria));
                pagos.set_113(accumulatePayments( byExento.get(PayrollConcepts.Campo112.getName()),      asimiladosSumatoria));

                pagos.set_114(sueldosSumatoria.amount);
                pagos.set_115(asimiladosSumatoria.amount);

                // Total ISR withheld over the range, zero when no ISR deduction exists.
                final BigDecimal ISR = NumericUtils.safeBg(byDeducciones.get(ConceptoDeduccion.Isr.getName()));

                pagos.set_116(ISR);
                pagos.set_117(null);

                BigDecimal isrCausado = NumericUtils.ZERO;
                BigDecimal subsidioTarifa = NumericUtils.ZERO;
                BigDecimal retencionPatron = null;
                BigDecimal subsidioAplicado = NumericUtils.ZERO;

                // The year's ISR is computed only for annual-calculation employees with a positive
                // taxed total; otherwise the ISR and subsidy amounts stay zero and the retention
                // stays null.
                if(calculoAnual && NumericUtils.gtZero(sueldosSumatoria.amount)) {
                    // Looks up the annual table row whose limits contain the taxed total for the
                    // given year.
                    final IsrAnualDto tabla = globalDataContext.globalIsrAnualDao().find(
                            FilterFactory.toList(
                                    FilterFactory.eq("e.anio", anio),
                                    FilterFactory.lte("e.limiteInferior", sueldosSumatoria.amount),
                                    FilterFactory.gte("e.limiteSuperior", sueldosSumatoria.amount)
                            )
                    );

                    if(tabla == null){
                        throw new RuntimeException("No existe una tarifa de ISR para el monto: " + FormatUtils.MillionFormat.format(sueldosSumatoria.amount) + " y año " + anio);
                    }

                    // Element 6 of the breakdown is used as the tax caused for the year.
                    isrCausado = CfdiTaxUtils.computeIsrBreakdown(tabla, sueldosSumatoria.amount)[6];
                    // Reads the annualized subsidy rows prepared at the start of the method.
                    subsidioTarifa = findApplicableSubsidy(subsidioAnterior, sueldosSumatoria.amount);

                    // The difference is written only when more ISR was withheld than caused;
                    // otherwise field 118 stays null.
                    if(NumericUtils.gt(ISR, isrCausado)){
                        retencionPatron = NumericUtils.bgDel(ISR, isrCausado);
                    }

                    // Set only when the tax caused exceeds the table subsidy; otherwise it stays
                    // zero.
                    if(NumericUtils.gt(isrCausado, subsidioTarifa)){
                        subsidioAplicado = NumericUtils.bgDel(isrCausado, subsidioTarifa);
                    }
                }

                pagos.set_118(retencionPatron);
                pagos.set_119(null);
                pagos.set_120(null);
                pagos.set_121(null);
                pagos.set_122(null);
                pagos.set_123(null);
                // Field 124 is the sum of the taxed and exempt totals.
                pagos.set_124(NumericUtils.bgAdd(sueldosSumatoria.amount, asimiladosSumatoria.amount));
                pagos.set_125(null);

                // Field 126 adds taxed and exempt amounts of its concept directly and does not
                // feed either running total.
                pagos.set_126(NumericUtils.bgAdd(   NumericUtils.safeBg(byGravado.get(PayrollConcepts.Campo126.getName())),
                                                    NumericUtils.safeBg(byExento.get(PayrollConcepts.Campo126.getName()))));

                agg.setPagosDelPatron(pagos);

                AnualSueldosSalariosIsrResumenDto isr =  new AnualSueldosSalariosIsrResumenDto();
                isr.set_127(null);
                isr.set_128(isrCausado);
                isr.set_129(null);
                isr.set_130(null);
                isr.set_131(subsidioAplicado);
                isr.set_132(null);
                isr.set_133(null);
                isr.set_134(subsidioTarifa);

                agg.setIsrResumen(isr);

                aggs.add(agg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure for one employee is rethrown with that employee's number and name,
                // which stops the report.
                throw new RuntimeException("No. " + empleado.getNumero() + ", " + empleado.getNombre() + " " + empleado.getPaterno() + " " + empleado.getMaterno() + ": " + MonthNames.getMessage(e));
            }
        }

        return aggs;
    }

    /**
     * Passes null through unchanged so that absent concepts stay empty in the DTO, and adds any
     * present amount to the given accumulator before returning it.
     */
    private BigDecimal accumulatePayments(BigDecimal importe, AmountAccumulator accumulator){
        if(importe == null) {
            return null;
        }
        accumulator.amount = NumericUtils.bgAdd(accumulator.amount, importe);
        return importe;
    }

    /**
     * Returns the subsidy of the first row whose inclusive limits contain the amount, or zero when
     * none does; the rows must already hold yearly limits.
     */
    private BigDecimal findApplicableSubsidy(List<SubsidioEmpleoDto> subsidios, BigDecimal gravado) {
        for(SubsidioEmpleoDto subsidio : subsidios) {
            if( NumericUtils.gte(gravado, subsidio.getLimiteInferior())
                &&  NumericUtils.lte(gravado, subsidio.getLimiteSuperior())) {
                return subsidio.getSubsidio();
            }
        }
        return NumericUtils.ZERO;
    }

}
