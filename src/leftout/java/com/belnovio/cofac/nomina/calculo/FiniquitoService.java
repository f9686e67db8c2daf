/*
 * Computes and stores employee separation settlements: a termination with no amounts, a
 * formula-driven settlement for salaried employees, a formula-driven one for assimilated-income
 * workers, and a fixed-rule indemnity that splits amounts into exempt and taxed parts and computes
 * ISR. The calculation methods validate the DTO and the employee, then either run a Groovy formula
 * or compute amounts directly, collecting PayrollFunction writers. When saving, they insert the
 * calculofiniquito row first and then run each writer with its new id, and the same writers become
 * the returned registros and metadatos. generarIngresoCfdi later reads the stored rows back to
 * build a payroll CFDI, and cancelarCalculo undoes a calculation.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.payroll.PayrollFormulaBase;
import com.belnovio.cofac.payroll.NominaScriptContext;
import com.belnovio.cofac.payroll.PayrollFunction;
import com.belnovio.cofac.finiquito.steps.FiniquitoConceptWriter;
import com.belnovio.cofac.finiquito.steps.FiniquitoMetadataWriter;
import com.belnovio.cofac.server.dao.empresa.ConfiguracionDao;
import com.belnovio.cofac.payroll2.FiniquitoApi;
import com.belnovio.cofac.server.dao.global.GlobalConfiguracionDao;
import com.belnovio.cofac.mapper.nomina.CalculoFiniquitoMapper;
import com.belnovio.cofac.mapper.nomina.MetadatoRowMapper;
import com.belnovio.cofac.mapper.nomina.RegistroFiniquitoRowMapper;
import com.belnovio.cofac.accounting2.NominaConceptUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.BajaMotivo;
import com.belnovio.payroll.catalog.HoraExtraCodes;
import com.belnovio.payroll.catalog.NominaTipoCodes;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.payroll.catalog.TipoRelacionCatalog;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements FiniquitoApi on top of QueryDaoSupport, whose helpers (queryInt, executeUpdate,
 * queryList, applyFilters) and data source every method uses; the id of each row this class
 * inserts with an explicit id comes from the cofac_sequence sequence.
 */
public class FiniquitoService extends QueryDaoSupport implements FiniquitoApi
{
	/**
	 * Global catalogs shared across companies: periods, configuration, ISR and subsidy tables,
	 * minimum wages, UMA and concepts, consulted when the company has no entry of its own.
	 */
	@Autowired
	private GlobalDataContext globalData;
	/**
	 * Per-company DAOs for employees, periods, configuration, concepts, branches, ingresos and
	 * payroll CFDI creation; company periods and formulas are tried before the global ones.
	 */
	@Autowired
	private EmpresaDataContext empresaData;

	/**
	 * Records a termination with no settlement amounts: marks the employee as Baja, adds a Baja
	 * salary event and a calculofiniquito row with zero importe, zero paid days, generarcfdi false
	 * and an empty JSON object as parameters, then returns that row's id. Every Assert runs before
	 * the first write, so a validation failure leaves the database untouched.
	 */
	@Override
	public int registrarBaja(CalculoFiniquitoDto calculo) 
	{
		// Spring's Assert throws IllegalArgumentException with the given message, so each of these
		// checks aborts the call at that point.
		Assert.notNull(calculo, "El dto es nulo");
		Assert.notNull(calculo.getFechaBaja(), "La fecha de baja es inválida");
		Assert.isTrue( calculo.getAnio() >= 2014, "El año debe ser igual o mayor al 2014" );
		Assert.isTrue( calculo.getPeriodo() >= 1, "El año debe ser igual o mayor que 1" );
		Assert.hasText( calculo.getMotivo(), "El motivo de baja es inválido" );

		List<Filter> filtros1 = FilterFactory.toList(
			FilterFactory.eq( "e.id", calculo.getEmpleadoId()));
		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(filtros1);

		// Only an active (Alta) employee can be terminated, and the termination date may equal the
		// hire date but not precede it.
		Assert.notNull( empleado, "El empleado no existe con el id proporcionado" );
		Assert.isTrue( "Alta".equals(empleado.getStatus()), "El status del empleado no es alta" );
		Assert.isTrue( DateUtils.gte(calculo.getFechaBaja(), empleado.getFechaIngreso()), "La fecha de baja no debe ser menor que la fecha de ingreso" );

		// The employee's regime decides which salary fields are required: salaried employees need
		// all four amounts positive, while assimilated workers need only the salary and have the
		// three integration figures overwritten with zero, so whatever the caller sent for them is
		// discarded and zeros are stored.
		if( RegimenFiscalUtils.isSueldos(empleado.getRegimenFiscal()) )
		{
			Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiario())), "El salario diario debe ser mayor que cero");
			Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getFactorIntegracion())), "El factor de integración debe ser mayor que cero");
			Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
			Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioBaseCotizacion())), "El salario base de cotización ser mayor que cero");
		}
		else if( RegimenFiscalUtils.isAsimilados(empleado.getRegimenFiscal()) )
		{
			Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiario())), "El salario del periodo debe ser mayor que cero");

			calculo.setFactorIntegracion(NumericUtils.ZERO);
			calculo.setSalarioDiarioIntegrado(NumericUtils.ZERO);
			calculo.setSalarioBaseCotizacion(NumericUtils.ZERO);
		}
		else
		{
			// An unrecognised regime always fails here, since isTrue(false) throws
			// unconditionally.
			Assert.isTrue( false, "El régimen es desconocido: " + empleado.getRegimenFiscal() );
		}

		// Seniority may be zero but not negative, both in years and in weeks.
		Assert.isTrue( NumericUtils.gteZero(NumericUtils.safeBg( calculo.getAntiguedad())), "La antiguedad debe ser mayor igual que cero");
		Assert.isTrue( calculo.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero" );

		// Latest end date among the employee's payroll calculations: the max over cfdinomina rows
		// joined to their calculonomina row. With no payroll yet the max is null and the next
		// check passes.
		Date fechaUltimoTerminoCalculo = queryDate(Query
			.select(getQueryContext().getDataSource(), "cfdinomina as e")
			.setProjection(Projections.max("cal.termino"))
			.add(Restrictions.eq("e.empleado_id", calculo.getEmpleadoId()))
			.leftJoin("calculonomina as cal", "cal.id", "e.calculo_id"));
				
		// Here the termination must fall strictly after that end date; calcularFiniquito uses gte,
		// so a date equal to the last period end passes there but fails here.
		Assert.isTrue( fechaUltimoTerminoCalculo == null || DateUtils.gt(calculo.getFechaBaja(), fechaUltimoTerminoCalculo), "La fecha de baja es anterior al ultimo dia de un periodo de nómina calculado");

		// Marks the employee as terminated; cancelarCalculo reverses exactly these three columns.
		executeUpdate(Query
			.update(getQueryContext().getDataSource(), "empleadonomina")
			.addValue("fechabaja", calculo.getFechaBaja())
			.addValue("motivobaja", calculo.getMotivo())
			.addValue("status", "Baja")
			.add(Restrictions.eq("id", empleado.getId())));
				
		// The event id is drawn from the shared sequence before the insert. tiposalario receives
		// the termination reason and valorincremento zero; cancelarCalculo later deletes this
		// event by employee, date and the Baja event type.
		int eventoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
		executeUpdate(Query
			.insert(getQueryContext().getDataSource(), "eventosalario")
			.addValue("id", eventoId)
			.addValue("empleado_id", empleado.getId())
			.addValue("fecha", calculo.getFechaBaja())
			.addValue("tipoevento", "Baja")
			.addValue("tipoincremento", "Ninguno")
			.addValue("valorincremento", NumericUtils.ZERO)
			.addValue("salariodiario", calculo.getSalarioDiario())
			.addValue("factorintegracion", calculo.getFactorIntegracion())
			.addValue("salariodiariointegrado", calculo.getSalarioDiarioIntegrado())
			.addValue("salariobasecotizacion", calculo.getSalarioBaseCotizacion())
			.addValue("tiposalario", calculo.getMotivo())
			.addValue("tipopago", null));

		// indemnizacion false keeps this row among those cancelarCalculo checks for the employee's
		// latest calculation, and generarcfdi false with a zero importe marks it as carrying no
		// settlement amounts.
		int calculoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
		executeUpdate(Query
			.insert(getQueryContext().getDataSource(), "calculofiniquito")
			.addValue("id", calculoId)
			.addValue("creacion", new Date())
			.addValue("creador", getTenant())
			.addValue("empleado_id", empleado.getId())
			.addValue("indemnizacion", Boolean.FALSE)
			.addValue("fechaingreso", empleado.getFechaIngreso())
			.addValue("fechabaja", calculo.getFechaBaja())
			.addValue("anio", calculo.getAnio())
			.addValue("periodo", calculo.getPeriodo())
			.addValue("periodicidad", empleado.getPeriodicidad())
			.addValue("motivo", calculo.getMotivo())
			.addValue("salariodiario", calculo.getSalarioDiario())
			.addValue("factorintegracion", calculo.getFactorIntegracion())
			.addValue("salariodiariointegrado", calculo.getSalarioDiarioIntegrado())
			.addValue("salariobasecotizacion", calculo.getSalarioBaseCotizacion())
			.addValue("antiguedad", calculo.getAntiguedad())
			.addValue("antiguedadensemanas", calculo.getAntiguedadEnSemanas())
			.addValue("generarcfdi", Boolean.FALSE)
			.addValue("diaspagados", NumericUtils.ZERO)
			.addValue("serie", "")
			.addValue("formapago", "")
			.addValue("condicionespago", "")
			.addValue("metodopago", "")
			.addValue("cuentapago", "")
			.addValue("importe", NumericUtils.ZERO)
			.addValue("ingreso_id", null)
			.addValue("parametros", new JSONObject().toString()));

		// The returned id is the sequence value drawn above, usable later with cancelarCalculo or
		// findCalculo.
		return calculoId;
	}
	
	/**
	 * Runs the configured settlement formula for a salaried employee and, when guardar is true,
	 * stores the termination, the calculation row and everything the formula produced. Without
	 * guardar nothing is written, yet the result still lists the concepts and metadata the formula
	 * generated. The returned calculation DTO is the object passed in, with importe, indemnizacion
	 * and the payment fields overwritten.
	 */
	@Override
	public ResultadoCalculoFiniquitoDto calcularFiniquito( CalculoFiniquitoDto calculo, boolean guardar ) 
	{
		Assert.notNull(calculo, "El dto es nulo");
		Assert.notNull(calculo.getFechaBaja(), "La fecha de baja es inválida");
		Assert.isTrue( calculo.getAnio() >= 2014, "El año debe ser igual o mayor al 2014" );
		Assert.isTrue( calculo.getPeriodo() >= 1, "El año debe ser igual o mayor que 1" );
		Assert.hasText( calculo.getMotivo(), "El motivo de baja es inválido" );

		// Unlike registrarBaja, all four salary figures must be positive up front, since this path
		// later requires the salaried regime anyway.
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiario())), "El salario diario debe ser mayor que cero");
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getFactorIntegracion())), "El factor de integración debe ser mayor que cero");
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioBaseCotizacion())), "El salario base de cotización ser mayor que cero");

		Assert.isTrue( NumericUtils.gteZero(NumericUtils.safeBg( calculo.getAntiguedad())), "La antiguedad debe ser mayor igual que cero");
		Assert.isTrue( calculo.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero" );

		// Payment fields are forced to the catalog defaults and empty strings whatever the caller
		// sent; the series is only trimmed, with null becoming an empty string.
		calculo.setSerie(StringUtils.trimToEmpty(calculo.getSerie()));
		calculo.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
		calculo.setCondicionesPago("");
		calculo.setMetodoPago(ConceptRegistry.keyOf(PaymentCodes.METODO_PAGO_DEFAULT));
		calculo.setCuentaPago("");

		// getParametros must hold JSON object text. Every key below is read with getBigDecimal,
		// which throws JSONException when the key is missing or not numeric, so all twenty-one
		// keys must be present even when their value is zero.
		JSONObject parametros = new JSONObject( calculo.getParametros() );

		BigDecimal diasNomina = parametros.getBigDecimal("DiasNomina");
		BigDecimal diaSiete = parametros.getBigDecimal("DiaSiete");
		BigDecimal diasVacaciones = parametros.getBigDecimal("DiasVacaciones");
		BigDecimal diasPrimaVacacional = parametros.getBigDecimal("DiasPrimaVacacional");
		BigDecimal diasAguinaldo = parametros.getBigDecimal("DiasAguinaldo");
		BigDecimal diasHorasExtrasDobles = parametros.getBigDecimal("DiasHorasExtrasDobles");
		BigDecimal horasExtrasDobles = parametros.getBigDecimal("HorasExtrasDobles");
		BigDecimal cajaAhorro = parametros.getBigDecimal("CajaAhorro");
		BigDecimal fondoAhorroEmpleado = parametros.getBigDecimal("FondoAhorroEmpleado");
		BigDecimal fondoAhorroPatron = parametros.getBigDecimal("FondoAhorroPatron");
		BigDecimal premiosPuntualidad = parametros.getBigDecimal("PremiosPuntualidad");
		BigDecimal premiosAsistencia = parametros.getBigDecimal("PremiosAsistencia");
		BigDecimal bonoProductividad = parametros.getBigDecimal("BonoProductividad");
		BigDecimal valesDespensa = parametros.getBigDecimal("ValesDespensa");
		BigDecimal valesDespensaEfectivo = parametros.getBigDecimal("ValesDespensaEfectivo");
		BigDecimal otrasPercepciones = parametros.getBigDecimal("OtrasPercepciones");
		BigDecimal infonavit = parametros.getBigDecimal("Infonavit");
		BigDecimal fonacot = parametros.getBigDecimal("Fonacot");
		BigDecimal anticipoSalarios = parametros.getBigDecimal("AnticipoSalarios");
		BigDecimal prestamosEmpresa = parametros.getBigDecimal("PrestamosEmpresa");
		BigDecimal otrasDeducciones = parametros.getBigDecimal("OtrasDeducciones");

		// Cargar datos del empleado
		List<Filter> filtros1 = FilterFactory.toList(
			FilterFactory.eq( "e.id", calculo.getEmpleadoId()));
		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(filtros1);

		Assert.notNull( empleado, "El empleado no existe con el id proporcionado" );
		Assert.isTrue( "Alta".equals(empleado.getStatus()), "El status del empleado no es alta" );
		Assert.isTrue( DateUtils.gte(calculo.getFechaBaja(), empleado.getFechaIngreso()), "La fecha de baja no debe ser menor que la fecha de ingreso" );

		// Only the salaried regime reaches this formula; assimilated workers go through
		// calcularAsimilados.
		Assert.isTrue( RegimenFiscalUtils.isSueldos(empleado.getRegimenFiscal()), "El régimen fiscal del empleado no es por sueldos y salarios" );

		// Validar fechaBaja sea mayor o mayor igual a la fecha del periodo final de ultima nomina
		Date fechaUltimoTerminoCalculo = queryDate(Query
			.select(getQueryContext().getDataSource(), "cfdinomina as e")
			.setProjection(Projections.max("cal.termino"))
			.add(Restrictions.eq("e.empleado_id", calculo.getEmpleadoId()))
			.leftJoin("calculonomina as cal", "cal.id", "e.calculo_id"));
				
		// A termination on the same day as the last calculated period's end is accepted on this
		// path.
		Assert.isTrue( fechaUltimoTerminoCalculo == null || DateUtils.gte(calculo.getFechaBaja(), fechaUltimoTerminoCalculo), "La fecha de baja es anterior al ultimo dia de un periodo de nómina calculado");

		// Finds the period matching the employee's periodicity and the requested year and period
		// number, first among the company's periods.
		List<Filter> filtros2 = FilterFactory.toList(
			FilterFactory.eq( "e.periodicidad", empleado.getPeriodicidad()),
			FilterFactory.eq( "e.anio", calculo.getAnio()),
			FilterFactory.eq( "e.periodo", calculo.getPeriodo()));
		PeriodoNominaDto periodoNomina = empresaData.periodoNominaDao().findOne(filtros2);

		List<PeriodoNominaDto> colPeriodos = null;
		// The whole bimester containing that period is loaded in ascending period order from the
		// same source that supplied the period, so company and global periods are never mixed.
		// Only the global lookup is asserted, because the company branch runs only when its
		// findOne returned a period.
		if( periodoNomina != null ){
			colPeriodos = empresaData.periodoNominaDao().findPage( FilterFactory.toList(
				FilterFactory.eq( "e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.eq( "e.anio", calculo.getAnio()),
				FilterFactory.eq( "e.bimestre", periodoNomina.getBimestre() )), Order.toList(
					Order.asc("e.periodo") ), -1, -1);
		}else{
			periodoNomina = globalData.globalPeriodoNominaDao().findOne(filtros2);
			Assert.notNull(periodoNomina, "No se ha definido el periodo en configuraciones globales o de la empresa");
			colPeriodos = globalData.globalPeriodoNominaDao().findPage( FilterFactory.toList(
				FilterFactory.eq( "e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.eq( "e.anio", calculo.getAnio()),
				FilterFactory.eq( "e.bimestre", periodoNomina.getBimestre() )), Order.toList(
					Order.asc("e.periodo") ), -1, -1);
		}

		// The month of the lowest-numbered period names the first group: every period in that
		// month goes to colPeriodosMesUltimo and the rest to colPeriodosMesAnterior. Later code
		// calls get(0) on both lists, so the bimester must span two months or
		// IndexOutOfBoundsException is thrown. Example: periods 3 and 4 in one month and 5 and 6
		// in the next give [3,4] and [5,6].
		int mesUltimo = colPeriodos.get(0).getMes();
		List<PeriodoNominaDto> colPeriodosMesUltimo = new ArrayList<>();
		List<PeriodoNominaDto> colPeriodosMesAnterior = new ArrayList<>();

		for( PeriodoNominaDto p : colPeriodos ){
			if( mesUltimo == p.getMes() ){
				colPeriodosMesUltimo.add( p );
			}else{
				colPeriodosMesAnterior.add( p );
			}
		}

		ConfiguracionDao opcionesEmpresa = empresaData.configuracionDao();
		GlobalConfiguracionDao opcionesGlobal = globalData.globalConfiguracionDao();
		String campoFormulaTemplate;
		String campoFormulaGlobal;
		// Periodicity picks two configuration keys, one read from company options and one from
		// global options; any periodicity not matched by the four names uses the last pair.
		if( "Semanal".equals(empleado.getPeriodicidad()) ){
			campoFormulaTemplate = "__301__";	// Numero de campo de formula finiquito
			campoFormulaGlobal = "__051__";		// Numero de campo de formula finiquito
		}else if( "Decenal".equals(empleado.getPeriodicidad()) ){
			campoFormulaTemplate = "__302__";	// Numero de campo de formula finiquito
			campoFormulaGlobal = "__052__";		// Numero de campo de formula finiquito
		}else if( "Catorcenal".equals(empleado.getPeriodicidad()) ){
			campoFormulaTemplate = "__306__";	// Numero de campo de formula finiquito
			campoFormulaGlobal = "__056__";		// Numero de campo de formula finiquito
		}else if( "Quincenal".equals(empleado.getPeriodicidad()) ){
			campoFormulaTemplate = "__303__";	// Numero de campo de formula finiquito
			campoFormulaGlobal = "__053__";		// Numero de campo de formula finiquito
		}else{
			campoFormulaTemplate = "__304__";	// Numero de campo de formula finiquito
			campoFormulaGlobal = "__054__";		// Numero de campo de formula finiquito
		}
		// Nombre de la template
		String templateName = opcionesEmpresa.getString(campoFormulaTemplate);
		// La formula
		String templateFormula = StringUtils.trimToNull(opcionesEmpresa.getString("finiquito:" + templateName) );

		// The company option holds a template name and the formula itself is stored under
		// finiquito: plus that name. A blank formula falls back to the global options, whose
		// template name replaces the company one; only that global result is asserted.
		if( templateFormula == null ){
			// Checar en opciones globales
			templateName = opcionesGlobal.getString(campoFormulaGlobal);
			templateFormula = StringUtils.trimToNull(opcionesGlobal.getString("finiquito:" + templateName));
			Assert.notNull(templateFormula, "No se ha definido la fórmula de cálculo");
		}

		// Comma-separated SAT keys whose percepciones add to, and whose deducciones subtract from,
		// the ISN base; both lists come from global configuration only.
		List<String> colPercepcionesISN = CollectionUtils.stringCommaToStringList(
			opcionesGlobal.getString("__046__") );
		List<String> colDeduccionesISN = CollectionUtils.stringCommaToStringList(
			opcionesGlobal.getString("__045__") );

		// Captured once so the binding receives a single instant for the whole evaluation.
		Date fechaActual = new Date();
		BigDecimal anioNumero = NumericUtils.newBg(calculo.getAnio());
		BigDecimal periodoNumero = NumericUtils.newBg(calculo.getPeriodo());
		// Find PRIMA_RIESGO
		JSONObject jsonPrimaRiesgo = opcionesEmpresa.getJson("__070__");
		// The risk premium option is a JSON object keyed by employer registration, each entry
		// holding rates keyed by year; a registration with no entry fails here rather than inside
		// the formula.
		Assert.isTrue( jsonPrimaRiesgo.has(empleado.getRegistroPatronal()), "La configuración del registro patronal '" + empleado.getRegistroPatronal() + "' no ha sido asignada");
		JSONObject jsonPrimaAnual = jsonPrimaRiesgo.getJSONObject(empleado.getRegistroPatronal());
		
		String anioActualStr = Integer.toString(calculo.getAnio());
		String anioPrevioStr = Integer.toString(calculo.getAnio()-1);
		
		BigDecimal bgPrimaRiesgo = NumericUtils.ZERO;
		// The first bimester uses the previous year's rate and every other bimester the current
		// year's: for year N, bimester 1 reads key N-1 and bimester 3 reads key N. The key needed
		// must exist or the assertion fails.
		if( periodoNomina.getBimestre() == 1 ){
			// Checar que exista el dato anual del registro patronal
			Assert.isTrue( jsonPrimaAnual.has(anioPrevioStr),
				"El registro patronal '" + empleado.getRegistroPatronal() + "' no tiene asignada la prima de riesgo para el año " + anioPrevioStr);
			bgPrimaRiesgo = jsonPrimaAnual.getBigDecimal(anioPrevioStr);
		}else{
			// Checar que exista el dato anual del registro patronal
			Assert.isTrue( jsonPrimaAnual.has(anioActualStr),
				"El registro patronal '" + empleado.getRegistroPatronal() + "' no tiene asigna la prima de riesgo para el año " + anioActualStr);
			bgPrimaRiesgo = jsonPrimaAnual.getBigDecimal(anioActualStr);
		}
		// Inicio y termino de los dos meses calendario del bimestre
		Calendar ctmp = Calendar.getInstance();
		ctmp.set( Calendar.YEAR, calculo.getAnio() );
		ctmp.set( Calendar.MONTH, mesUltimo );
		ctmp.set( Calendar.DAY_OF_MONTH, 1 );
		ctmp.set( Calendar.HOUR_OF_DAY, 0 );
		ctmp.set( Calendar.MINUTE, 0 );
		ctmp.set( Calendar.SECOND, 0 );
		ctmp.set( Calendar.MILLISECOND, 0 );
		Date mesInicio = ctmp.getTime();
		ctmp.add( Calendar.MONTH, 1 );
		ctmp.add( Calendar.MILLISECOND, -1 );
		Date mesTermino = ctmp.getTime();

		ctmp.add( Calendar.MILLISECOND, 1 );
		Date bimestreMes2Fecha1 = ctmp.getTime();
		ctmp.add( Calendar.MONTH, 1 );
		ctmp.add( Calendar.MILLISECOND, -1 );
		Date bimestreMes2Fecha2 = ctmp.getTime();

		Date periodoMesInicio = null;
		Date periodoMesTermino = null;

		// The period's own month decides which calendar month is reported as the current one: the
		// first month when it equals mesUltimo, otherwise the second.
		if( periodoNomina.getMes() == mesUltimo ){
			periodoMesInicio = mesInicio;
			periodoMesTermino = mesTermino;
		}else{
			periodoMesInicio = bimestreMes2Fecha1;
			periodoMesTermino = bimestreMes2Fecha2;
		}

		// These first and last period numbers need both month groups non-empty. The bimester range
		// runs from the first period of the first group to the last period of the second.
		int mesUltimoCalcNomina = periodoNomina.getMes();
		int periodoMesUltimoInicial = colPeriodosMesUltimo.get(0).getPeriodo();
		int periodoMesUltimoFinal = colPeriodosMesUltimo.get(colPeriodosMesUltimo.size()-1).getPeriodo();
		int periodoMesAnteriorInicial = colPeriodosMesAnterior.get(0).getPeriodo();
		int periodoMesAnteriorFinal = colPeriodosMesAnterior.get(colPeriodosMesAnterior.size()-1).getPeriodo();
		// Datos de los periodos de los meses
		BigDecimal periodoMesActualInicial = NumericUtils.newBg((mesUltimoCalcNomina == mesUltimo) ? periodoMesUltimoInicial : periodoMesAnteriorInicial);
		BigDecimal periodoMesActualFinal = NumericUtils.newBg((mesUltimoCalcNomina == mesUltimo) ? periodoMesUltimoFinal : periodoMesAnteriorFinal);

		BigDecimal periodoBimestreInicial = NumericUtils.newBg(periodoMesUltimoInicial);
		BigDecimal periodoBimestreFinal = NumericUtils.newBg(periodoMesAnteriorFinal);

		// Adding one makes each count include both ends, so a period that starts and ends on the
		// same day counts as one day.
		BigDecimal numeroDiasBimestre = NumericUtils.newBg( DateUtils.getDatesDifferenceInDays(mesInicio, bimestreMes2Fecha2) + 1 );
		BigDecimal numeroDiasMes = NumericUtils.newBg( DateUtils.getDatesDifferenceInDays(periodoMesInicio, periodoMesTermino) + 1 );
		BigDecimal numeroDiasPeriodo = NumericUtils.newBg( DateUtils.getDatesDifferenceInDays(periodoNomina.getInicio(), periodoNomina.getTermino()) + 1 );

		// Periods remaining including the requested one. Same example: to month end 6 - 5 + 1 = 2
		// and to bimester end 6 - 5 + 1 = 2, with 2 periods in the month and 4 in the bimester.
		BigDecimal numeroPeriodosFinalMes = NumericUtils.newBg( ((mesUltimoCalcNomina == mesUltimo) ? periodoMesUltimoFinal : periodoMesAnteriorFinal) - calculo.getPeriodo() + 1 );
		BigDecimal numeroPeriodosFinalBimestre = NumericUtils.newBg( periodoMesAnteriorFinal - calculo.getPeriodo() + 1 );

		BigDecimal numeroPeriodosTotalesMes = NumericUtils.newBg( ((mesUltimoCalcNomina == mesUltimo) ? colPeriodosMesUltimo.size() : colPeriodosMesAnterior.size()) );
		BigDecimal numeroPeriodosTotalesBimestre = NumericUtils.newBg( colPeriodos.size() );

		// Load ISR/Subsido tables
		List<IsrRetencionesDto> colIsr = globalData.globalIsrRetencionesDao().findPage(FilterFactory.toList(FilterFactory.eq( "e.anio", calculo.getAnio()) ), Order.toList(
			Order.asc("e.periodicidad"),
			Order.asc("e.limiteinferior")
		), -1, -1);
		// The year's ISR and employment subsidy rows, sorted by periodicity and lower limit, are
		// grouped per periodicity by NominaConceptUtils before going into the script variables.
		Map<String, ?> mapaIsr = NominaConceptUtils.groupIsrByPeriodicidad(colIsr);

		Map<String, ?> mapaSubsidio = NominaConceptUtils.groupSubsidioByPeriodicidad(globalData.globalSubsidioEmpleoDao().findPage( FilterFactory.toList(FilterFactory.eq( "e.anio", calculo.getAnio()) ), Order.toList(
			Order.asc("e.periodicidad"),
			Order.asc("e.limiteinferior")
		), -1, -1));

		// Salarios minimos
		Map<String,Object> mapaSalarioMinima = new HashMap<>();
		// Minimum wages for zones A, B and F are looked up for the single termination day, with
		// start and end both set to fechaBaja.
		mapaSalarioMinima.put("A", globalData.globalSalarioMinimoDao().findSalarioMinimo("A", calculo.getFechaBaja(), calculo.getFechaBaja() ));
		mapaSalarioMinima.put("B", globalData.globalSalarioMinimoDao().findSalarioMinimo("B", calculo.getFechaBaja(), calculo.getFechaBaja() ));
		mapaSalarioMinima.put("F", globalData.globalSalarioMinimoDao().findSalarioMinimo("F", calculo.getFechaBaja(), calculo.getFechaBaja() ));

		// Find UMA
		UmaDto uma = globalData.globalUmaDao().findUma(calculo.getFechaBaja());

		// Load Concepto tables
		List<ConceptoNominaDto> colConceptos = globalData.globalConceptoNominaDao().findPage(null, null, -1, -1);
		// Global concepts come first and company concepts are appended, so under the first-wins
		// rule below a company concept sharing type and key with a global one is ignored.
		colConceptos.addAll( empresaData.conceptoNominaDao().findPage(null, null, -1, -1) );

		// Concepts are indexed by type, then by key, for lookup from the script context.
		Map<String,Map<String,ConceptoNominaDto>> mapaConceptos = new HashMap<>();
		for( ConceptoNominaDto d : colConceptos ){
			Map<String,ConceptoNominaDto> mapaTmp1 = mapaConceptos.get(d.getTipo());
			if( mapaTmp1 == null ){
				mapaTmp1 = new HashMap<>();
				mapaConceptos.put(d.getTipo(), mapaTmp1);
			}
			// El primer concepto con la misma clave prevalece
			if( !mapaTmp1.containsKey(d.getClave()) )
				mapaTmp1.put(d.getClave(), d);
		}

		// Variables the script context reads: holiday and incidence entries are explicitly null on
		// this path, and the risk premium chosen above is exposed as PRIMA_RIESGO.
		Map<String,Object> mapaVariables = new HashMap<>();
		mapaVariables.put("__IsrRetenciones__", mapaIsr);
		mapaVariables.put("__SubsidioEmpleo__", mapaSubsidio);
		mapaVariables.put("__SalarioMinimo__", mapaSalarioMinima);
		mapaVariables.put("__UMA__", uma);
		mapaVariables.put("__DiaFestivo__", null);
		mapaVariables.put("__Concepto__", mapaConceptos);
		mapaVariables.put("PRIMA_RIESGO", bgPrimaRiesgo);
		mapaVariables.put("__Incidencias__", null);

		// Shared output list: handed to the script context, then scanned for concept writers to
		// build the ISN base, extended with the ISN metadata, executed when saving and turned into
		// the result.
		List<PayrollFunction> colFunciones = new ArrayList<>();

		NominaScriptContext scriptContext = new NominaScriptContext( getQueryContext(), mapaVariables, colFunciones, empleado );
		// ctmp is passed in its final state, the last millisecond of the bimester's second month,
		// not the current date.
		Binding binding = PayrollFormulaBase.createBinding( fechaActual, ctmp );

		// Funciones expuestas a la formula
		binding.setVariable("tarifaIsr", new ClosureWrapper( scriptContext::tarifaIsr));
		binding.setVariable("tarifaSubsidio", new ClosureWrapper( scriptContext::tarifaSubsidio));
		binding.setVariable("salarioMinimo", new ClosureWrapper( scriptContext::salarioMinimo));
		binding.setVariable("uma", new ClosureWrapper( scriptContext::uma));
		binding.setVariable("empleado", new ClosureWrapper( scriptContext::empleado));

		// Request salary figures go to the formula; $SalarioBaja is always zero on this path, and
		// only calcularAsimilados fills it.
		binding.setVariable("$FechaBaja", calculo.getFechaBaja());
		binding.setVariable("$SD", calculo.getSalarioDiario());
		binding.setVariable("$SDI", calculo.getSalarioDiarioIntegrado());
		binding.setVariable("$SBC", calculo.getSalarioBaseCotizacion());
		binding.setVariable("primaRiesgo", new ClosureWrapper( scriptContext::primaRiesgo));

		binding.setVariable("$SalarioBaja", NumericUtils.ZERO);
		binding.setVariable("$Antiguedad", calculo.getAntiguedad());
		// Each JSON parameter is exposed under a $ name, and several names differ from their JSON
		// keys (HorasExtrasDobles becomes $HorasExtraDobles, ValesDespensa becomes
		// $ValesDeDespensa), so a formula must use the binding names.
		binding.setVariable("$DiasNomina", diasNomina);
		binding.setVariable("$DiaSiete", diaSiete);
		binding.setVariable("$DiasVacaciones", diasVacaciones);
		binding.setVariable("$DiasPrimaVacacional", diasPrimaVacacional);
		binding.setVariable("$DiasAguinaldo", diasAguinaldo);
		binding.setVariable("$DiasHorasExtraDobles", diasHorasExtrasDobles);
		binding.setVariable("$HorasExtraDobles", horasExtrasDobles);
		binding.setVariable("$CajaAhorro", cajaAhorro);
		binding.setVariable("$FondoAhorroEmpleado", fondoAhorroEmpleado);
		binding.setVariable("$FondoAhorroPatron", fondoAhorroPatron);
		binding.setVariable("$PremiosPorPuntualidad", premiosPuntualidad);
		binding.setVariable("$PremiosPorAsistencia", premiosAsistencia);
		binding.setVariable("$BonoPorProductividad", bonoProductividad);
		binding.setVariable("$ValesDeDespensa", valesDespensa);
		binding.setVariable("$ValesDeDespensaEnEfectivo", valesDespensaEfectivo);
		binding.setVariable("$OtrasPercepciones", otrasPercepciones);
		binding.setVariable("$Infonavit", infonavit);
		binding.setVariable("$Fonacot", fonacot);
		binding.setVariable("$AnticipoSalarios", anticipoSalarios);
		binding.setVariable("$PrestamosEmpresa", prestamosEmpresa);
		binding.setVariable("$OtrasDeducciones", otrasDeducciones);

		// These four functions are how the formula produces output; they delegate to the script
		// context, which was built around colFunciones.
		binding.setVariable("agregarPercepcion", new ClosureWrapper( scriptContext::agregarPercepcion));
		binding.setVariable("agregarDeduccion", new ClosureWrapper( scriptContext::agregarDeduccion));
		binding.setVariable("agregarMetadato", new ClosureWrapper( scriptContext::agregarMetadato));
		binding.setVariable("agregarMetadatoImss", new ClosureWrapper( scriptContext::agregarMetadatoImss));

		// Datos del periodo de pago
		binding.setVariable("$Anio", anioNumero );
		// Year and period number are exposed as BigDecimal values built from the DTO's ints.
		binding.setVariable("$Periodo", periodoNumero );
		binding.setVariable("$Periodicidad", empleado.getPeriodicidad() );
		binding.setVariable("$FechaInicioPeriodo", periodoNomina.getInicio() );
		binding.setVariable("$FechaTerminoPeriodo", periodoNomina.getTermino() );

		// Period and calendar ranges computed above; the bimester's end date is the last
		// millisecond of its second month.
		binding.setVariable("$PeriodoInicialMes", periodoMesActualInicial);
		binding.setVariable("$PeriodoFinalMes", periodoMesActualFinal);

		binding.setVariable("$PeriodoInicialBimestre", periodoBimestreInicial);
		binding.setVariable("$PeriodoFinalBimestre", periodoBimestreFinal);

		binding.setVariable("$FechaInicioMesCalendario", periodoMesInicio);
		binding.setVariable("$FechaTerminoMesCalendario", periodoMesTermino);

		binding.setVariable("$FechaInicioBimestreCalendario", mesInicio);
		binding.setVariable("$FechaTerminoBimestreCalendario", bimestreMes2Fecha2);

		binding.setVariable("$NumeroDiasPeriodo", numeroDiasPeriodo );

		binding.setVariable("$NumeroDiasMesCalendario", numeroDiasMes );
		binding.setVariable("$NumeroDiasBimestreCalendario", numeroDiasBimestre );

		binding.setVariable("$NumeroPeriodosParaFinMes", numeroPeriodosFinalMes );
		binding.setVariable("$NumeroPeriodosTotalesMes", numeroPeriodosTotalesMes );

		binding.setVariable("$NumeroPeriodosParaFinBimestre", numeroPeriodosFinalBimestre );
		binding.setVariable("$NumeroPeriodosTotalesBimestre", numeroPeriodosTotalesBimestre );

		// The formula runs in a fresh shell over this binding. Its final value must be a
		// BigDecimal or the cast throws ClassCastException, and any exception from the script
		// propagates before anything is written.
		GroovyShell shell = new GroovyShell(binding);
		BigDecimal importeEvaluado = (BigDecimal) shell.evaluate(templateFormula);

		// The formula's result becomes the settlement amount stored on the row and later used as
		// the CFDI total.
		calculo.setImporte(importeEvaluado);
		calculo.setIndemnizacion(false);

		// Write ISN concept if necessary
		if( NumericUtils.gtZero(empleado.getTasaIsn()) && colPercepcionesISN.size() > 0 ){
			BigDecimal isnBase = NumericUtils.ZERO;
			for( int kkk=0; kkk<colFunciones.size(); kkk++){
				if( !(colFunciones.get(kkk) instanceof FiniquitoConceptWriter) )
					continue;

				FiniquitoConceptWriter w = (FiniquitoConceptWriter) colFunciones.get(kkk);
				if( w.getConcepto().isVirtual() )
					continue;

				if( "Percepcion".equals(w.getConcepto().getTipo()) &&
				colPercepcionesISN.contains(w.getConcepto().getSatClave()) ){
					isnBase = NumericUtils.bgAdd(isnBase, w.getImporteGravado(), w.getImporteExento());
				}else if( "Deduccion".equals(w.getConcepto().getTipo()) &&
				colDeduccionesISN.contains(w.getConcepto().getSatClave()) ){
					isnBase = NumericUtils.bgDel(isnBase, w.getImporteGravado(), w.getImporteExento());
				}
			}

			BigDecimal isn = CurrencyUtils.round( NumericUtils.bgAmountOfPercent( isnBase, empleado.getTasaIsn()) );
			// The ISN amount is recorded only as a metadata writer appended after the formula's
			// writers, so it is saved and reported but adds no concept line and does not change
			// importe.
			colFunciones.add(new FiniquitoMetadataWriter( empleado, "ISN", isn.toString() ));
		}

		// All writes happen here, after the formula succeeded: employee status, Baja salary event,
		// calculation row, then each writer. Unlike registrarBaja, the row gets generarcfdi true,
		// diaspagados from DiasNomina and the full parameter JSON.
		if( guardar ){
			executeUpdate(Query
				.update(getQueryContext().getDataSource(), "empleadonomina")
				.addValue("fechabaja", calculo.getFechaBaja())
				.addValue("motivobaja", calculo.getMotivo())
				.addValue("status", "Baja")
				.add(Restrictions.eq("id", empleado.getId())));
				
			int eventoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			executeUpdate(Query
				.insert(getQueryContext().getDataSource(), "eventosalario")
				.addValue("id", eventoId)
				.addValue("empleado_id", empleado.getId())
				.addValue("fecha", calculo.getFechaBaja())
				.addValue("tipoevento", "Baja")
				.addValue("tipoincremento", "Ninguno")
				.addValue("valorincremento", NumericUtils.ZERO)
				.addValue("salariodiario", calculo.getSalarioDiario())
				.addValue("factorintegracion", calculo.getFactorIntegracion())
				.addValue("salariodiariointegrado", calculo.getSalarioDiarioIntegrado())
				.addValue("salariobasecotizacion", calculo.getSalarioBaseCotizacion())
				.addValue("tiposalario", calculo.getMotivo())
				.addValue("tipopago", null));

			int calculoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			executeUpdate(Query
				.insert(getQueryContext().getDataSource(), "calculofiniquito")
				.addValue("id", calculoId)
				.addValue("creacion", new Date())
				.addValue("creador", getTenant())
				.addValue("empleado_id", empleado.getId())
				.addValue("indemnizacion", Boolean.FALSE)
				.addValue("fechaingreso", empleado.getFechaIngreso())
				.addValue("fechabaja", calculo.getFechaBaja())
				.addValue("anio", calculo.getAnio())
				.addValue("periodo", calculo.getPeriodo())
				.addValue("periodicidad", empleado.getPeriodicidad())
				.addValue("motivo", calculo.getMotivo())
				.addValue("salariodiario", calculo.getSalarioDiario())
				.addValue("factorintegracion", calculo.getFactorIntegracion())
				.addValue("salariodiariointegrado", calculo.getSalarioDiarioIntegrado())
				.addValue("salariobasecotizacion", calculo.getSalarioBaseCotizacion())
				.addValue("antiguedad", calculo.getAntiguedad())
				.addValue("antiguedadensemanas", calculo.getAntiguedadEnSemanas())
				.addValue("generarcfdi", Boolean.TRUE)
				.addValue("diaspagados", diasNomina)
				.addValue("serie", calculo.getSerie())
				.addValue("formapago", ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT))
				.addValue("condicionespago", "")
				.addValue("metodopago", ConceptRegistry.keyOf(PaymentCodes.METODO_PAGO_DEFAULT))
				.addValue("cuentapago", "")
				.addValue("importe", calculo.getImporte())
				.addValue("ingreso_id", null)
				.addValue("parametros", calculo.getParametros()));

			// The new id is set on the DTO before the writers run, because each writer receives
			// calculo.getId() as the parent row id.
			calculo.setId(calculoId);

			for( PayrollFunction w : colFunciones ){
				w.execute( getJdbcTemplate(), this, calculo.getId() );
			}
		}

		// The result is built from the same writers whether or not they were saved; each line's
		// calculoId is whatever id the DTO holds, the new one only when guardar is true.
		ResultadoCalculoFiniquitoDto result = new ResultadoCalculoFiniquitoDto();
		List<RegistroFiniquitoDto> colRegistros = new ArrayList<>();
		List<MetadatoCalculoNominaDto> colMetadatos = new ArrayList<>();

		for( PayrollFunction w : colFunciones ){
			if (w instanceof FiniquitoConceptWriter) {
				FiniquitoConceptWriter finiquitoConcepto = (FiniquitoConceptWriter) w;

				// A concept with zero exempt and zero taxed amounts is left out of the result
				// unless its writer forces registration.
				if (NumericUtils.eqZero(finiquitoConcepto.getImporteExento())
						&& NumericUtils.eqZero(finiquitoConcepto.getImporteGravado()) && !finiquitoConcepto.isForzarRegistro())
					continue;

				RegistroFiniquitoDto dto = new RegistroFiniquitoDto();
				dto.setCalculoId(calculo.getId());
				dto.setConcepto( finiquitoConcepto.getConcepto().getClave() );
				dto.setConceptoTipo(finiquitoConcepto.getConcepto().getTipo());
				dto.setConceptoDescripcion(finiquitoConcepto.getConcepto().getDescripcion());
				dto.setConceptoVirtual(finiquitoConcepto.getConcepto().isVirtual());
				dto.setConceptoSatClave(finiquitoConcepto.getConcepto().getSatClave());
				dto.setImporteExento(finiquitoConcepto.getImporteExento());
				dto.setImporteGravado(finiquitoConcepto.getImporteGravado());

				colRegistros.add(dto);
			}else if( w instanceof FiniquitoMetadataWriter ){
				FiniquitoMetadataWriter finiquitoMetadato = (FiniquitoMetadataWriter) w;

				MetadatoCalculoNominaDto dto = new MetadatoCalculoNominaDto();
				dto.setEmpleadoId(finiquitoMetadato.getEmployee().getId());
				dto.setEmpleadoNumero(finiquitoMetadato.getEmployee().getNumero());
				dto.setMetadato(finiquitoMetadato.getMetadato());
				dto.setValor(finiquitoMetadato.getValor());

				colMetadatos.add(dto);
			}
		}

		result.setCalculoDto(calculo);
		result.setRegistros(colRegistros);
		result.setMetadatos(colMetadatos);
		return result;
	}
	
	/**
	 * Settlement for assimilated-income workers, run through a smaller formula with an extra
	 * percepcion and deduccion passed as incidences. Saving mirrors calcularFiniquito, except that
	 * the three integration figures are stored as zero and the parameters as an empty JSON object.
	 * The returned metadata list is always empty, even when the formula added metadata writers.
	 */
	@Override
	public ResultadoCalculoFiniquitoDto calcularAsimilados( CalculoFiniquitoDto calculo, BigDecimal percepcion, BigDecimal deduccion, boolean guardar ) 
	{
		Assert.notNull(calculo, "El dto es nulo");
		Assert.notNull(calculo.getFechaBaja(), "La fecha de baja es inválida");
		Assert.isTrue( calculo.getAnio() >= 2014, "El año debe ser igual o mayor al 2014" );
		Assert.isTrue( calculo.getPeriodo() >= 1, "El año debe ser igual o mayor que 1" );
		Assert.hasText( calculo.getMotivo(), "El motivo de baja es inválido" );

		// Only the salary to pay must be positive here; factor, SDI and SBC are not checked.
		// Payment fields other than the series stay as sent on the DTO, though the saved row uses
		// the catalog defaults.
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiario())), "El sueldo a pagar debe ser mayor que cero");
		Assert.isTrue( NumericUtils.gteZero(NumericUtils.safeBg( calculo.getAntiguedad())), "La antiguedad debe ser mayor igual que cero");
		Assert.isTrue( calculo.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero" );

		calculo.setSerie(StringUtils.trimToEmpty(calculo.getSerie()));

		// Cargar datos del empleado
		List<Filter> filtros1 = FilterFactory.toList(
			FilterFactory.eq( "e.id", calculo.getEmpleadoId()));
		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(filtros1);

		Assert.notNull( empleado, "El empleado no existe con el id proporcionado" );
		Assert.isTrue( "Alta".equals(empleado.getStatus()), "El status del empleado no es alta" );
		// Only status and regime are checked on this path; there is no hire-date or last-payroll
		// date check.
		Assert.isTrue( RegimenFiscalUtils.isAsimilados(empleado.getRegimenFiscal()), "El régimen fiscal del trabajador no es asimilados a salarios" );

		List<Filter> filtros2 = FilterFactory.toList(
			FilterFactory.eq( "e.periodicidad", empleado.getPeriodicidad()),
			FilterFactory.eq( "e.anio", calculo.getAnio()),
			FilterFactory.eq( "e.periodo", calculo.getPeriodo()));
		// Period and bimester lookup follow calcularFiniquito: company first, then global.
		PeriodoNominaDto periodoNomina = empresaData.periodoNominaDao().findOne(filtros2);

		List<PeriodoNominaDto> colPeriodos = null;
		
		if( periodoNomina != null ){
			colPeriodos = empresaData.periodoNominaDao().findPage( FilterFactory.toList(
				FilterFactory.eq( "e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.eq( "e.anio", calculo.getAnio()),
				FilterFactory.eq( "e.bimestre", periodoNomina.getBimestre() )), Order.toList(
					Order.asc("e.periodo") ), -1, -1);
		}else{
			periodoNomina = globalData.globalPeriodoNominaDao().findOne(filtros2);
			Assert.notNull(periodoNomina, "No se ha definido el periodo en configuraciones globales o de la empresa");
			
			colPeriodos = globalData.globalPeriodoNominaDao().findPage( FilterFactory.toList(
				FilterFactory.eq( "e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.eq( "e.anio", calculo.getAnio()),
				FilterFactory.eq( "e.bimestre", periodoNomina.getBimestre() )), Order.toList(
					Order.asc("e.periodo") ), -1, -1);
		}

		// colPeriodos must be non-empty, or get(0) throws IndexOutOfBoundsException.
		int mesUltimo = colPeriodos.get(0).getMes();
		List<PeriodoNominaDto> colPeriodosMesUltimo = new ArrayList<>();
		List<PeriodoNominaDto> colPeriodosMesAnterior = new ArrayList<>();

		for( PeriodoNominaDto p : colPeriodos ){
			if( mesUltimo == p.getMes() ){
				colPeriodosMesUltimo.add( p );
			}else{
				colPeriodosMesAnterior.add( p );
			}
		}
		
		ConfiguracionDao opcionesEmpresa = empresaData.configuracionDao();
		GlobalConfiguracionDao opcionesGlobal = globalData.globalConfiguracionDao();
		String campoRefFormula;
		String campoFormula;

		// Only a biweekly periodicity has its own pair of keys; every other periodicity shares the
		// second pair.
		if( "Quincenal".equals(empleado.getPeriodicidad()) ){
			campoRefFormula = "__413__";	// Numero de campo de formula asimilables
			campoFormula = "__713__";		// Numero de campo de formula asimilables
		}else{
			campoRefFormula = "__414__";	// Numero de campo de formula asimilables
			campoFormula = "__714__";		// Numero de campo de formula asimilables
		}
		
		// Nombre de la template
		String refFormula = opcionesEmpresa.getString(campoRefFormula);
		// La formula
		String formula = StringUtils.trimToNull(opcionesEmpresa.getString("asimilables:" + refFormula));

		// Same two-level lookup as the settlement formula, under the asimilables: prefix instead.
		if( formula == null ){
			// Checar en opciones globales
			refFormula = opcionesGlobal.getString(campoFormula);
			formula = StringUtils.trimToNull(opcionesGlobal.getString("asimilables:" + refFormula));

			Assert.notNull(formula, "No se ha definido la fórmula de cálculo");
		}
		
		Date fechaActual = new Date();

		UmaDto uma = globalData.globalUmaDao().findUma(calculo.getFechaBaja());

		// Load ISR tables
		List<IsrRetencionesDto> colIsr = globalData.globalIsrRetencionesDao().findPage(FilterFactory.toList(
			FilterFactory.eq( "e.anio", calculo.getAnio())
		), Order.toList(
			Order.asc("e.periodicidad"),
			Order.asc("e.limiteinferior")
		), -1, -1);
		// Only ISR tables are loaded; subsidy, minimum wage and risk premium are null in the
		// variables map below.
		Map<String, ?> mapaIsr = NominaConceptUtils.groupIsrByPeriodicidad(colIsr);

		// Load Concepto tables
		List<ConceptoNominaDto> colConceptos = globalData.globalConceptoNominaDao().findPage(null, null, -1, -1);
		colConceptos.addAll( empresaData.conceptoNominaDao().findPage(null, null, -1, -1) );

		Map<String,Map<String,ConceptoNominaDto>> mapaConceptos = new HashMap<>();
		for( ConceptoNominaDto d : colConceptos ){
			Map<String,ConceptoNominaDto> mapaTmp1 = mapaConceptos.get(d.getTipo());
			if( mapaTmp1 == null ){
				mapaTmp1 = new HashMap<>();
				mapaConceptos.put(d.getTipo(), mapaTmp1);
			}
			// El primer concepto con la misma clave prevalece
			if( !mapaTmp1.containsKey(d.getClave()) )
				mapaTmp1.put(d.getClave(), d);
		}

		// Incidencias
		Map<String,Object> mapaIncidencias = new HashMap<>();
		// Each positive amount becomes a one-entry incidence keyed by a fixed concept key under
		// Percepcion or Deduccion; a null, zero or negative amount adds no entry. The formula
		// reaches them through the incidencias function.
		if( percepcion != null && NumericUtils.gtZero(percepcion) ){
			mapaIncidencias.put("Percepcion", Collections.singletonMap("106", percepcion));
		}
		if( deduccion != null && NumericUtils.gtZero(deduccion) ){
			mapaIncidencias.put("Deduccion", Collections.singletonMap("007", deduccion));
		}

		Map<String,Object> mapaVariables = new HashMap<>();
		mapaVariables.put("__IsrRetenciones__", mapaIsr);
		mapaVariables.put("__SubsidioEmpleo__", null);
		mapaVariables.put("__SalarioMinimo__", null);
		mapaVariables.put("__DiaFestivo__", null);
		mapaVariables.put("__UMA__", uma);
		mapaVariables.put("__Concepto__", mapaConceptos);
		mapaVariables.put("PRIMA_RIESGO", null);
		mapaVariables.put("__Incidencias__", mapaIncidencias);

		List<PayrollFunction> colFunciones = new ArrayList<>();

		NominaScriptContext scriptContext = new NominaScriptContext( getQueryContext(), mapaVariables, colFunciones, empleado );

		// A fresh calendar from DateUtils is passed here rather than a bimester boundary.
		Binding binding = PayrollFormulaBase.createBinding( fechaActual, DateUtils.getCalendar() );
		// Funciones expuestas a la formula
		binding.setVariable("tarifaIsr", new ClosureWrapper( scriptContext::tarifaIsr ));
		binding.setVariable("uma", new ClosureWrapper( scriptContext::uma ));
		binding.setVariable("empleado", new ClosureWrapper( scriptContext::empleado ));

		// $SalarioBaja carries the salary to pay and $DiasNomina the DTO's paid days. None of the
		// period, month or bimester variables of calcularFiniquito are bound, so a formula that
		// refers to them fails with a missing property error.
		binding.setVariable("$Periodicidad", empleado.getPeriodicidad());
		binding.setVariable("$FechaBaja", calculo.getFechaBaja());
		binding.setVariable("$SalarioBaja", calculo.getSalarioDiario());
		binding.setVariable("$Antiguedad", calculo.getAntiguedad());
		binding.setVariable("$DiasNomina", calculo.getDiasPagados());

		binding.setVariable("agregarPercepcion", new ClosureWrapper( scriptContext::agregarPercepcion));
		binding.setVariable("agregarDeduccion", new ClosureWrapper( scriptContext::agregarDeduccion));
		binding.setVariable("agregarMetadato", new ClosureWrapper( scriptContext::agregarMetadato));
		binding.setVariable("incidencias", new ClosureWrapper( scriptContext::incidencias));

		// Same rule as the settlement formula: the final value must be a BigDecimal.
		GroovyShell shell = new GroovyShell(binding);
		BigDecimal importeEvaluado = (BigDecimal) shell.evaluate(formula);

		calculo.setImporte(importeEvaluado);
		calculo.setIndemnizacion(false);

		// The same three writes as calcularFiniquito; this path has no ISN step.
		if( guardar ){
			executeUpdate(Query
				.update(getQueryContext().getDataSource(), "empleadonomina")
				.addValue("fechabaja", calculo.getFechaBaja())
				.addValue("motivobaja", calculo.getMotivo())
				.addValue("status", "Baja")
				.add(Restrictions.eq("id", empleado.getId())));
				
			int eventoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			executeUpdate(Query
				.insert(getQueryContext().getDataSource(), "eventosalario")
				.addValue("id", eventoId)
				.addValue("empleado_id", empleado.getId())
				.addValue("fecha", calculo.getFechaBaja())
				.addValue("tipoevento", "Baja")
				.addValue("tipoincremento", "Ninguno")
				.addValue("valorincremento", NumericUtils.ZERO)
				.addValue("salariodiario", calculo.getSalarioDiario())
				.addValue("factorintegracion", NumericUtils.ZERO)
				.addValue("salariodiariointegrado", NumericUtils.ZERO)
				.addValue("salariobasecotizacion", NumericUtils.ZERO)
				.addValue("tiposalario", calculo.getMotivo())
				.addValue("tipopago", null));

			int calculoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			executeUpdate(Query
				.insert(getQueryContext().getDataSource(), "calculofiniquito")
				.addValue("id", calculoId)
				.addValue("creacion", new Date())
				.addValue("creador", getTenant())
				.addValue("empleado_id", empleado.getId())
				.addValue("indemnizacion", Boolean.FALSE)
				.addValue("fechaingreso", empleado.getFechaIngreso())
				.addValue("fechabaja", calculo.getFechaBaja())
				.addValue("anio", calculo.getAnio())
				.addValue("periodo", calculo.getPeriodo())
				.addValue("periodicidad", empleado.getPeriodicidad())
				.addValue("motivo", calculo.getMotivo())
				.addValue("salariodiario", calculo.getSalarioDiario())
				.addValue("factorintegracion", NumericUtils.ZERO)
				.addValue("salariodiariointegrado", NumericUtils.ZERO)
				.addValue("salariobasecotizacion", NumericUtils.ZERO)
				.addValue("antiguedad", calculo.getAntiguedad())
				.addValue("antiguedadensemanas", calculo.getAntiguedadEnSemanas())
				.addValue("generarcfdi", Boolean.TRUE)
				.addValue("diaspagados", calculo.getDiasPagados())
				.addValue("serie", calculo.getSerie())
				.addValue("formapago", ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT))
				.addValue("condicionespago", "")
				.addValue("metodopago", ConceptRegistry.keyOf(PaymentCodes.METODO_PAGO_DEFAULT))
				.addValue("cuentapago", "")
				.addValue("importe", calculo.getImporte())
				.addValue("ingreso_id", null)
				.addValue("parametros", new JSONObject().toString()));

			calculo.setId(calculoId);

			for( PayrollFunction w : colFunciones ){
				w.execute(getJdbcTemplate(), this, calculo.getId());
			}
		}

		ResultadoCalculoFiniquitoDto result = new ResultadoCalculoFiniquitoDto();
		List<RegistroFiniquitoDto> colRegistros = new ArrayList<>();

		// Only concept writers are reported; metadata writers are executed when saving but never
		// returned.
		for( PayrollFunction w : colFunciones ){
			if (w instanceof FiniquitoConceptWriter) {
				FiniquitoConceptWriter finiquitoConcepto = (FiniquitoConceptWriter) w;

				if (NumericUtils.eqZero(finiquitoConcepto.getImporteExento())
						&& NumericUtils.eqZero(finiquitoConcepto.getImporteGravado()) && !finiquitoConcepto.isForzarRegistro())
					continue;

				RegistroFiniquitoDto dto = new RegistroFiniquitoDto();
				dto.setCalculoId(calculo.getId());
				dto.setConcepto( finiquitoConcepto.getConcepto().getClave() );
				dto.setConceptoTipo(finiquitoConcepto.getConcepto().getTipo());
				dto.setConceptoDescripcion(finiquitoConcepto.getConcepto().getDescripcion());
				dto.setConceptoVirtual(finiquitoConcepto.getConcepto().isVirtual());
				dto.setConceptoSatClave(finiquitoConcepto.getConcepto().getSatClave());
				dto.setImporteExento(finiquitoConcepto.getImporteExento());
				dto.setImporteGravado(finiquitoConcepto.getImporteGravado());

				colRegistros.add(dto);
			}
		}

		result.setCalculoDto(calculo);
		result.setRegistros(colRegistros);
		result.setMetadatos( Collections.emptyList());
		return result;
	}

	/**
	 * Computes a severance indemnity for an already terminated salaried employee without any
	 * formula: fixed and per-year indemnity, a capped seniority premium, lost wages and other
	 * payments, split into exempt and taxed parts, with ISR on the taxed excess. The writers are
	 * built in memory, saved when guardar is true, and always returned. The employee row and
	 * salary events are left unchanged.
	 */
	@Override
	public ResultadoCalculoFiniquitoDto calcularIndemnizacion( CalculoFiniquitoDto calculo, boolean guardar) 
	{
		// On this path fechaBaja is the payment date, which must be on or after the termination
		// event; period and reason are not required.
		Assert.notNull(calculo, "El dto es nulo");
		Assert.notNull(calculo.getFechaIngreso(), "La fecha de ingreso es inválida");
		Assert.notNull(calculo.getFechaBaja(), "La fecha de pago es inválida");
		Assert.isTrue( calculo.getAnio() >= 2014, "El año debe ser igual o mayor al 2014" );

		// Validaciones diferentes a las de la baja
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiario())), "El salario diario debe ser mayor que cero");
		// The integration factor is not checked here and is stored as zero.
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
		Assert.isTrue( NumericUtils.gtZero(NumericUtils.safeBg( calculo.getSalarioBaseCotizacion())), "El salario base de cotización debe ser mayor que cero");
		Assert.isTrue( NumericUtils.gteZero(NumericUtils.safeBg( calculo.getAntiguedad())), "La antiguedad debe ser mayor o igual que cero");
		Assert.isTrue( calculo.getAntiguedadEnSemanas() >= 0, "La antiguedad en semanas debe ser mayor o igual que cero" );

		calculo.setSerie(StringUtils.trimToEmpty(calculo.getSerie()));
		calculo.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
		calculo.setCondicionesPago("");
		calculo.setMetodoPago(ConceptRegistry.keyOf(PaymentCodes.METODO_PAGO_DEFAULT));
		calculo.setCuentaPago("");

		List<Filter> filtros1 = FilterFactory.toList(
			FilterFactory.eq( "e.id", calculo.getEmpleadoId() ));
		EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(filtros1);
		Assert.notNull( empleado, "El empleado no existe con el id proporcionado" );
		// The employee must already be terminated, the reverse of the other calculation paths.
		Assert.isTrue( "Baja".equals(empleado.getStatus()), "El status del empleado debe ser BAJA" );

		Assert.isTrue( RegimenFiscalUtils.isSueldos(empleado.getRegimenFiscal()), "El régimen fiscal del empleado no es por sueldos y salarios" );

		// Validar fechaPago sea mayor o mayor igual a la fecha de baja
		EventoSalarioDto eventoDto = empresaData.empleadoNominaDao().findEventoSalario(empleado.getId(), calculo.getFechaBaja());

		// findEventoSalario is looked up with the payment date, and the returned event's date is
		// the termination date compared here.
		Assert.isTrue( DateUtils.gte(calculo.getFechaBaja(), eventoDto.getFecha()), "La fecha de pago debe ser mayor o igual a la fecha de la baja");

		// Buscar salario mínimo
		BigDecimal salarioMinimoDiario = (BigDecimal) globalData.globalSalarioMinimoDao().findSalarioMinimo(empleado.getZonaEconomica(), calculo.getFechaBaja(), calculo.getFechaBaja()).get(FormatUtils.SimpleDateFormat.format(calculo.getFechaBaja()));

		// The minimum wage comes from the map returned for the employee's economic zone, keyed by
		// the payment date formatted with FormatUtils.SimpleDateFormat; no entry for that day
		// leaves it null and fails here.
		Assert.notNull(salarioMinimoDiario, "El salario mínimo para la zona '" + empleado.getZonaEconomica() + "' no ha sido definido");

		// SueldoMensualOrdinario and the four day counts are required, since getBigDecimal and
		// getInt throw JSONException when a key is absent; OtrosPagosPorSeparacion is optional and
		// null when missing.
		JSONObject jsonParametros = new JSONObject( calculo.getParametros() );

		BigDecimal sueldoMensualOrdinario = jsonParametros.getBigDecimal("SueldoMensualOrdinario");
		int tresMesesDias = jsonParametros.getInt("IndemnizacionFijaDias");
		int veinteDiasPorAnioDias = jsonParametros.getInt("IndemnizacionPorAnioDias");
		int primaAntiguedadDias = jsonParametros.getInt("PrimaAntiguedadDias");
		int salariosCaidosDias = jsonParametros.getInt("SalariosCaidosDias");

		// Every component below is based on the salario diario integrado.
		BigDecimal grUtilidades = calculo.getSalarioDiarioIntegrado();

		// Example with SDI 500, 5 years of seniority and day counts 90, 20, 12 and 0: fixed part
		// 500 × 90 = 45000, per-year part 500 × 5 × 20 = 50000, lost wages 0.
		BigDecimal tresMeses = CurrencyUtils.round( NumericUtils.bgMuliply( grUtilidades, tresMesesDias ) );
		BigDecimal veinteDiasPorAnio = CurrencyUtils.round( NumericUtils.bgMuliply( grUtilidades, NumericUtils.bgMuliply( calculo.getAntiguedad(), veinteDiasPorAnioDias ) ) );
		
		// La prima de antigüedad se topa a dos salarios mínimos
		BigDecimal mayorAU = NumericUtils.gt( grUtilidades, NumericUtils.bgMuliply(salarioMinimoDiario, 2) )
				? NumericUtils.bgMuliply(salarioMinimoDiario, 2): grUtilidades;

		// With a minimum wage of 200 the premium base is capped at 400, so the premium is 400 × 5
		// × 12 = 24000; an SDI at or below twice the minimum wage is used as is.
		BigDecimal primaAntiguedad = CurrencyUtils.round( NumericUtils.bgMuliply( mayorAU, NumericUtils.bgMuliply( calculo.getAntiguedad(), primaAntiguedadDias ) ) );
		BigDecimal salariosCaidos = CurrencyUtils.round( NumericUtils.bgMuliply( grUtilidades, salariosCaidosDias ) );
		BigDecimal otrosPagos = jsonParametros.optBigDecimal("OtrosPagosPorSeparacion", null);

		BigDecimal grTotalOpps = CurrencyUtils.sum( NumericUtils.ZERO, tresMeses, veinteDiasPorAnio, primaAntiguedad, salariosCaidos, otrosPagos );

		// A zero total means no separation payment, which fails here; in the example the total is
		// 45000 + 50000 + 24000 = 119000.
		Assert.isTrue( NumericUtils.gtZero(grTotalOpps), "El total de los pagos por separación es cero");

		// Only the year's monthly ISR table is loaded, ordered by lower limit, because the tax
		// below is based on the ordinary monthly salary.
		List<IsrRetencionesDto> colIsr = globalData.globalIsrRetencionesDao().findPage(FilterFactory.toList(
			FilterFactory.eq( "e.anio", calculo.getAnio() ),
			FilterFactory.eq( "e.periodicidad", "Mensual" )
		), Order.toList(
			Order.asc("e.limiteinferior")
		), -1, -1);

		// Each concept used below is looked up in the global catalog by type and key and must
		// exist; company concepts are not consulted.
		List<Filter> filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Percepcion"),
			FilterFactory.eq( "e.clave", "022")
		);
		ConceptoNominaDto percepcionDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(percepcionDto, "El concepto 022 (Prima por antigüedad) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Percepcion"),
			FilterFactory.eq( "e.clave", "135")
		);
		ConceptoNominaDto percepcionTresMesesDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(percepcionTresMesesDto, "El concepto 135 (Indemnización fija) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Percepcion"),
			FilterFactory.eq( "e.clave", "136")
		);
		ConceptoNominaDto percepcionVeinteDiasPorAnioDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(percepcionVeinteDiasPorAnioDto, "El concepto 136 (Indemnización por año) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Percepcion"),
			FilterFactory.eq( "e.clave", "137")
		);
		ConceptoNominaDto percepcionSalariosCaidosDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(percepcionSalariosCaidosDto, "El concepto 137 (Salarios caídos) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Percepcion"),
			FilterFactory.eq( "e.clave", "138")
		);
		ConceptoNominaDto percepcionOtrosPagosDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(percepcionOtrosPagosDto, "El concepto 138 (Otros pagos por separación) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Deduccion"),			
			FilterFactory.eq( "e.clave", ConceptoDeduccion.ISR.getName() ));
		ConceptoNominaDto deduccionDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(deduccionDto, "El concepto con clave 002 (ISR) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Percepcion"),
			FilterFactory.eq( "e.clave", "150")
		);
		ConceptoNominaDto percepcionSumaDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(percepcionSumaDto, "El concepto 150 (total percepciones) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Deduccion"),			
			FilterFactory.eq( "e.clave", "230" ));
		ConceptoNominaDto deduccionSumaBaseDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(deduccionSumaBaseDto, "El concepto con clave 230 (Base para ISR) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Deduccion"),			
			FilterFactory.eq( "e.clave", "250" ));
		ConceptoNominaDto deduccionSumaDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(deduccionSumaDto, "El concepto con clave 250 (Total deducciones) no existe");

		filtros = Arrays.asList(
			FilterFactory.eq( "e.tipo", "Deduccion"),
			FilterFactory.eq( "e.clave", "251" ));
		ConceptoNominaDto deduccionTotalDto = globalData.globalConceptoNominaDao().findOne(filtros);
		Assert.notNull(deduccionTotalDto, "El concepto con clave 251 (Neto a pagar) no existe");

		// colConceptos keeps the order fixed part, per-year, premium, lost wages, other payments,
		// and holds only positive components; map stores each one's exempt (Ex) and taxed (Gr)
		// amounts, starting fully exempt.
		List<String> colConceptos = new ArrayList<>();
		Map<String,BigDecimal> map = new HashMap<>();

		if( tresMeses != null && NumericUtils.gtZero(tresMeses) ){
			colConceptos.add("tresMeses");
			map.put("tresMesesEx", tresMeses);
			map.put("tresMesesGr", NumericUtils.ZERO);
		}
		if( veinteDiasPorAnio != null && NumericUtils.gtZero(veinteDiasPorAnio) ){
			colConceptos.add("veinteDiasPorAnio");
			map.put("veinteDiasPorAnioEx", veinteDiasPorAnio);
			map.put("veinteDiasPorAnioGr", NumericUtils.ZERO);
		}
		if( primaAntiguedad != null && NumericUtils.gtZero(primaAntiguedad) ){
			colConceptos.add("primaAntiguedad");
			map.put("primaAntiguedadEx", primaAntiguedad);
			map.put("primaAntiguedadGr", NumericUtils.ZERO);
		}
		if( salariosCaidos != null && NumericUtils.gtZero(salariosCaidos) ){
			colConceptos.add("salariosCaidos");
			map.put("salariosCaidosEx", salariosCaidos);
			map.put("salariosCaidosGr", NumericUtils.ZERO);
		}
		if( otrosPagos != null && NumericUtils.gtZero(otrosPagos) ){
			colConceptos.add("otrosPagos");
			map.put("otrosPagosEx", otrosPagos);
			map.put("otrosPagosGr", NumericUtils.ZERO);
		}

		BigDecimal colMesesMasVeinte = null;
		// Monto exento: 90 salarios mínimos por año de servicio
		BigDecimal grIngrAcumulable = CurrencyUtils.round( NumericUtils.bgMuliply( NumericUtils.bgMuliply( salarioMinimoDiario, 90), calculo.getAntiguedad() ) );
		BigDecimal grIngrNoAcumulable = NumericUtils.ZERO;

		// In the example the excess is 119000 - 90000 = 29000.
		if( NumericUtils.gt( grTotalOpps, grIngrAcumulable ) )
		{
			BigDecimal fraccionNoAcumulable = CurrencyUtils.subtract(grTotalOpps, grIngrAcumulable);
			BigDecimal remanente = NumericUtils.ONE_HUNDRED;
			BigDecimal frNoAcumulableRestante = fraccionNoAcumulable;

			// Reparte el excedente gravado entre los conceptos en proporción a su importe; el último recibe el resto
			for( int kkk=0; kkk<colConceptos.size(); kkk++ )
			{
				// Each concept except the last takes its share of the total as a rounded percent
				// and that percent of the excess; the last takes what is left of both, so the
				// taxed parts sum to the excess despite rounding. Example: 45000 is 37.82 percent
				// and gets 10967.80, 50000 is 42.02 percent and gets 12185.80, and the premium
				// gets the remaining 5846.40, leaving 18153.60 exempt.
				BigDecimal conceptoEx = map.get(colConceptos.get(kkk) + "Ex");
				BigDecimal conceptoPercent = remanente;
				BigDecimal conceptoFraccion = frNoAcumulableRestante;

				if( kkk < colConceptos.size()-1 ){
					conceptoPercent = CurrencyUtils.round( NumericUtils.bgPercentOf(
						conceptoEx,
						grTotalOpps ) );

					conceptoFraccion = CurrencyUtils.round( NumericUtils.bgAmountOfPercent(
						fraccionNoAcumulable,
						conceptoPercent ));
				}

				remanente = CurrencyUtils.subtract(remanente, conceptoPercent);
				frNoAcumulableRestante = CurrencyUtils.subtract(frNoAcumulableRestante, conceptoFraccion);

				map.put(colConceptos.get(kkk) + "Ex", CurrencyUtils.subtract(conceptoEx, conceptoFraccion));
				map.put(colConceptos.get(kkk) + "Gr", conceptoFraccion);
			}

			// Picks the first monthly bracket whose limits include the ordinary monthly salary,
			// inclusive at both ends; no match fails.
			IsrRetencionesDto tarifa = null;
			for( IsrRetencionesDto d: colIsr )
			{
				if( NumericUtils.gte(sueldoMensualOrdinario, d.getLimiteInferior()) && NumericUtils.lte(sueldoMensualOrdinario, d.getLimiteSuperior()) )
				{
					tarifa = d;
					break;
				}
			}

			Assert.notNull(tarifa, "No se encuentra tarifa mensual para el sueldo mensual ordinario");

			// ISR on the excess uses the effective rate of the ordinary monthly salary. Example:
			// salary 15000 in a bracket with lower limit 10000, 20 percent and fixed fee 1000
			// gives 1000 + 1000 = 2000, a rate of 2000 / 15000, and ISR of about 29000 × 0.1333 =
			// 3866.67.
			BigDecimal isrDiferencia = CurrencyUtils.subtract(sueldoMensualOrdinario, tarifa.getLimiteInferior());
			BigDecimal isrPorciento = CurrencyUtils.round( NumericUtils.bgAmountOfPercent( isrDiferencia, tarifa.getPorcentajeExcedente() ) );
			colMesesMasVeinte = CurrencyUtils.round( NumericUtils.bgMuliply( fraccionNoAcumulable, NumericUtils.bgDivide(CurrencyUtils.sum(tarifa.getCuotaFija(), isrPorciento), sueldoMensualOrdinario) ));

			// grIngrNoAcumulable ends equal to the excess, 29000 in the example.
			grIngrNoAcumulable = CurrencyUtils.subtract(grTotalOpps, grIngrAcumulable);
		}

		// Registros de percepciones gravadas y exentas resultantes
		List<PayrollFunction> writers = new ArrayList<>();
		// Writers are created in the same order and under the same positive-amount tests as
		// colConceptos, so every map key they read has been set.
		if( tresMeses != null && NumericUtils.gtZero(tresMeses) )
			writers.add( new FiniquitoConceptWriter(percepcionTresMesesDto,  map.get("tresMesesEx"), map.get("tresMesesGr"), false) );
		if( veinteDiasPorAnio != null && NumericUtils.gtZero(veinteDiasPorAnio) )
			writers.add( new FiniquitoConceptWriter(percepcionVeinteDiasPorAnioDto,  map.get("veinteDiasPorAnioEx"), map.get("veinteDiasPorAnioGr"), false) );
		if( primaAntiguedad != null && NumericUtils.gtZero(primaAntiguedad) )
			writers.add( new FiniquitoConceptWriter(percepcionDto,  map.get("primaAntiguedadEx"), map.get("primaAntiguedadGr"), false) );
		if( salariosCaidos != null && NumericUtils.gtZero(salariosCaidos) )
			writers.add( new FiniquitoConceptWriter(percepcionSalariosCaidosDto,  map.get("salariosCaidosEx"), map.get("salariosCaidosGr"), false) );
		if( otrosPagos != null && NumericUtils.gtZero(otrosPagos) )
			writers.add( new FiniquitoConceptWriter(percepcionOtrosPagosDto,  map.get("otrosPagosEx"), map.get("otrosPagosGr"), false) );

		// Percepciones total the full separation amount, deducciones the ISR or zero, and the net
		// is total minus ISR: 119000 - 3866.67 = 115133.33 in the example.
		BigDecimal grTotalPercepciones = grTotalOpps;
		BigDecimal grTotalDeducciones = colMesesMasVeinte != null ? colMesesMasVeinte : NumericUtils.ZERO;
		BigDecimal grNetoAPagar = CurrencyUtils.subtract(grTotalPercepciones, colMesesMasVeinte);
		// The ISR line and its base are written only when ISR was computed.
		if( colMesesMasVeinte != null ){
			writers.add( new FiniquitoConceptWriter(deduccionDto, colMesesMasVeinte, NumericUtils.ZERO, false) );
			writers.add( new FiniquitoConceptWriter(deduccionSumaBaseDto, grIngrNoAcumulable, NumericUtils.ZERO, false) );
		}

		// The three total concepts are always created, with the amount in the taxed column and
		// zero exempt, so the zero filter below drops a total that is zero.
		writers.add( new FiniquitoConceptWriter(percepcionSumaDto,  NumericUtils.ZERO, grTotalPercepciones, false) );
		writers.add( new FiniquitoConceptWriter(deduccionSumaDto,  NumericUtils.ZERO, grTotalDeducciones, false) );
		writers.add( new FiniquitoConceptWriter(deduccionTotalDto,  NumericUtils.ZERO, grNetoAPagar, false) );

		// The net becomes importe, which generarIngresoCfdi later uses as the CFDI total.
		calculo.setImporte(grNetoAPagar);
		calculo.setIndemnizacion(true);

		// Metadatos
		writers.add( new FiniquitoMetadataWriter(empleado, "RegimenFiscal", ConceptRegistry.keyOf(RegimenFiscalUtils.REGIMEN_SUELDOS)) );
		writers.add( new FiniquitoMetadataWriter(empleado, "OppsTotal", grTotalOpps.toString()) );
		writers.add( new FiniquitoMetadataWriter(empleado, "OppsAnios", calculo.getAntiguedad().toString()) );
		writers.add( new FiniquitoMetadataWriter(empleado, "OppsUltimoSueldoMensOrd", sueldoMensualOrdinario.toString()) );
		writers.add( new FiniquitoMetadataWriter(empleado, "OppsIngrAcum", grIngrNoAcumulable.toString()) );
		writers.add( new FiniquitoMetadataWriter(empleado, "OppsIngrNoAcum", NumericUtils.ZERO.toString()) );
		
		// Saving writes only the calculation row and the writers: indemnizacion true, period 0,
		// empty reason, hire date and periodicity taken from the DTO rather than the employee,
		// zero paid days and zero integration factor.
		if( guardar ){
			
			int calculoId = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			executeUpdate(Query
				.insert(getQueryContext().getDataSource(), "calculofiniquito")
				.addValue("id", calculoId)
				.addValue("creacion", new Date())
				.addValue("creador", getTenant())
				.addValue("empleado_id", empleado.getId())
				.addValue("indemnizacion", Boolean.TRUE)
				.addValue("fechaingreso", calculo.getFechaIngreso())
				.addValue("fechabaja", calculo.getFechaBaja())
				.addValue("anio", calculo.getAnio())
				.addValue("periodo", 0)
				.addValue("periodicidad", calculo.getPeriodicidad())
				.addValue("motivo", "")
				.addValue("salariodiario", calculo.getSalarioDiario())
				.addValue("factorintegracion", NumericUtils.ZERO)
				.addValue("salariodiariointegrado", calculo.getSalarioDiarioIntegrado())
				.addValue("salariobasecotizacion", calculo.getSalarioBaseCotizacion())
				.addValue("antiguedad", calculo.getAntiguedad())
				.addValue("antiguedadensemanas", calculo.getAntiguedadEnSemanas())
				.addValue("generarcfdi", Boolean.TRUE)
				.addValue("diaspagados", 0)
				.addValue("serie", calculo.getSerie())
				.addValue("formapago", ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT))
				.addValue("condicionespago", "")
				.addValue("metodopago", ConceptRegistry.keyOf(PaymentCodes.METODO_PAGO_DEFAULT))
				.addValue("cuentapago", "")
				.addValue("importe", calculo.getImporte())
				.addValue("ingreso_id", null)
				.addValue("parametros", calculo.getParametros()));

			// The id must be set before the writers run, since each one stores it as its parent
			// id.
			calculo.setId(calculoId);

			for( PayrollFunction w : writers )
			{
				w.execute( getJdbcTemplate(), this, calculo.getId() );
			}
		}

		ResultadoCalculoFiniquitoDto dto = new ResultadoCalculoFiniquitoDto();
		dto.setCalculoDto(calculo);

		List<RegistroFiniquitoDto> colRegistroDto = new ArrayList<>();
		List<MetadatoCalculoNominaDto> colMetadatoDto = new ArrayList<>();

		for( PayrollFunction w : writers ){
			if (w instanceof FiniquitoConceptWriter) 
			{
				FiniquitoConceptWriter finiquitoConcepto = (FiniquitoConceptWriter) w;

				if (NumericUtils.eqZero(finiquitoConcepto.getImporteExento())
						&& NumericUtils.eqZero(finiquitoConcepto.getImporteGravado()) && !finiquitoConcepto.isForzarRegistro())
					continue;

				RegistroFiniquitoDto registro = new RegistroFiniquitoDto();
				registro.setCalculoId(calculo.getId());
				registro.setConcepto( finiquitoConcepto.getConcepto().getClave() );
				registro.setConceptoTipo(finiquitoConcepto.getConcepto().getTipo());
				registro.setConceptoDescripcion(finiquitoConcepto.getConcepto().getDescripcion());
				registro.setConceptoVirtual(finiquitoConcepto.getConcepto().isVirtual());
				registro.setConceptoSatClave(finiquitoConcepto.getConcepto().getSatClave());
				registro.setImporteExento(finiquitoConcepto.getImporteExento());
				registro.setImporteGravado(finiquitoConcepto.getImporteGravado());

				colRegistroDto.add(registro);
			}else if( w instanceof FiniquitoMetadataWriter ){
				FiniquitoMetadataWriter finiquitoMetadato = (FiniquitoMetadataWriter) w;

				MetadatoCalculoNominaDto dto1 = new MetadatoCalculoNominaDto();
				dto1.setEmpleadoId(finiquitoMetadato.getEmployee().getId());
				dto1.setEmpleadoNumero(finiquitoMetadato.getEmployee().getNumero());
				dto1.setMetadato(finiquitoMetadato.getMetadato());
				dto1.setValor(finiquitoMetadato.getValor());

				colMetadatoDto.add(dto1);
			}
		}

		dto.setRegistros(colRegistroDto);
		dto.setMetadatos(colMetadatoDto);
		return dto;
	}
	
	/**
	 * Inserts one concept line of a calculation with an id drawn from the sequence. Writers
	 * receive this service in execute, which gives them these insert methods. The id is set on the
	 * DTO before executeUpdate runs, so the DTO already carries it if the insert fails.
	 */
	@Override
	public void insertRegistro( RegistroFiniquitoDto dto ) 
	{
		int id = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
		Query query = Query
			.insert(getQueryContext().getDataSource(), "registrofiniquito")
			.addValue("id", id)
			.addValue("calculo_id", dto.getCalculoId())
			.addValue("concepto", dto.getConcepto())
			.addValue("conceptodescripcion", dto.getConceptoDescripcion())
			.addValue("conceptotipo", dto.getConceptoTipo())
			.addValue("conceptovirtual", dto.isConceptoVirtual())
			.addValue("conceptosatclave", dto.getConceptoSatClave())
			.addValue("importeexento", dto.getImporteExento())
			.addValue("importegravado", dto.getImporteGravado());
		dto.setId(id);
		executeUpdate(query);
	}

	/**
	 * Inserts one metadata row tagged CalculoFiniquito under the given calculation id;
	 * findMetadatos and generarIngresoCfdi select only rows with that tag.
	 */
	@Override
	public void insertMetadato( int mcalculoNominaId, MetadatoCalculoNominaDto dto ) 
	{
		executeUpdate(Query
			.insert(getQueryContext().getDataSource(), "metadatocalculonomina")
			.addValue("calculo", "CalculoFiniquito")
			.addValue("calculo_id", mcalculoNominaId)
			.addValue("empleado_id", dto.getEmpleadoId())
			.addValue("metadato", dto.getMetadato())
			.addValue("valor", dto.getValor()));
	}
	
	/**
	 * Undoes a calculation in order: cancels and logs a stamped CFDI, checks that a termination
	 * can be reversed, restores the employee, deletes metadata, lines and the calculation row, and
	 * finally deletes an unstamped ingreso. Indemnity calculations skip the employee checks and
	 * the restore.
	 */
	@Override
	public void cancelarCalculo( int calculoId, String usuarioId, String motivo )
	{
		CalculoFiniquitoDto c = findCalculo(FilterFactory.toList(FilterFactory.eq("e.id", calculoId)));

		// A positive XML id means the linked ingreso was stamped; only then is a cancellation
		// requested and logged.
		if( c.getIngresoXmlId() > 0 ){
			
			// Cancelar CFDI emitido previamente
			if( BajaMotivo.DEFAULT.getName().equals(motivo) == false ){
				// A SatGeneralError from the CFDI cancellation is swallowed, so the local rollback
				// continues even if the cancellation failed.
				try{
					empresaData.ingresoDao().cancelar(c.getIngresoId(), motivo, "", false, usuarioId);
				}catch( SatGeneralError ex )
				{
					
				}
			}
			// Registrar en el historico de empleados
			int cancelacioNid = queryInt(Query.fromSequence(getQueryContext().getDataSource(), "cofac_sequence"));
			// The history row stores period 90 for an indemnity and 80 otherwise, together with
			// the ingreso id and the reason.
			executeUpdate(Query
				.insert(getQueryContext().getDataSource(), "cfdicanceladonomina")
				.addValue("id", cancelacioNid)
				.addValue("anio", c.getAnio())
				.addValue("periodo", ((!c.isIndemnizacion()) ? 80 : 90))
				.addValue("periodicidad", c.getPeriodicidad())
				.addValue("empleado_id", c.getEmpleadoId())
				.addValue("cancelacion", new Date())
				.addValue("cancelo", getTenant())
				.addValue("ingreso_id", c.getIngresoId())
				.addValue("motivo", motivo));
		}
		
		// Comprobar que es el ultimo calculo de finiquito utilizado
		if( c.isIndemnizacion() == false ){
			
			// This must be the employee's latest non-indemnity calculation by termination date; an
			// older one cannot be cancelled.
			int calculoUltimoVigenteId = queryInt(Query
				.select( getQueryContext().getDataSource(), "calculofiniquito as e" )
				.setProjection( Projections.property("e.id") )
				.add(Restrictions.eq("e.empleado_id", c.getEmpleadoId()))
				.add(Restrictions.eq("e.indemnizacion", Boolean.FALSE))
				.orderDesc("e.fechabaja")
				.setPageSize(1));
				
			Assert.isTrue( c.getId() == calculoUltimoVigenteId, "El cálculo de finiquito que intenta cancelar no es el último del empleado" );

			// Checar en los eventos de salario de la baja
			int fechaEventoUltimoVigente = queryInt(Query
				.select( getQueryContext().getDataSource(), "eventosalario as e" )
				.setProjection( Projections.property("e.id") )
				.add(Restrictions.eq("e.empleado_id", c.getEmpleadoId()))
				.add(Restrictions.gt("e.fecha", c.getFechaBaja()))
				.setPageSize(1));
				
			// Any salary event dated after the termination counts as a rehire and blocks
			// cancellation; the check expects 0 when no such event exists.
			Assert.isTrue( fechaEventoUltimoVigente == 0, "No se pude cancelar la baja/finiquito por que el empleado ya reingresó");
		}
				
		// Clears termination date and reason, sets status Alta and deletes the Baja event of the
		// same date, reversing what registrarBaja and the saving paths wrote.
		if( !c.isIndemnizacion() ){
			// Reestablecer datos en el empleado
			executeUpdate(Query
				.update(getQueryContext().getDataSource(), "empleadonomina")
				.addValue("fechabaja", null)
				.addValue("motivobaja", null)
				.addValue("status", "Alta")
				.add(Restrictions.eq("id", c.getEmpleadoId())));
				
			// Cancelar evento de salario
			executeUpdate(Query
				.delete(getQueryContext().getDataSource(), "eventosalario")
				.add(Restrictions.eq("empleado_id", c.getEmpleadoId()))
				.add(Restrictions.eq("fecha", c.getFechaBaja()))
				.add(Restrictions.eq("tipoevento", "Baja")));
		}

		// Eliminar metadatos
		executeUpdate(Query
			.delete(getQueryContext().getDataSource(), "metadatocalculonomina")
			.add(Restrictions.eq("calculo_id", c.getId())));

		// Eliminar registros del finiquito
		executeUpdate(Query
			.delete(getQueryContext().getDataSource(), "registrofiniquito")
			.add(Restrictions.eq("calculo_id", c.getId())));

		// Eliminar calculo
		executeUpdate(Query
			.delete(getQueryContext().getDataSource(), "calculofiniquito")
			.add(Restrictions.eq("id", c.getId())));

		// An ingreso generated but never stamped is deleted after the calculation row that pointed
		// to it; a stamped one is kept.
		if( c.getIngresoId() > 0 && c.getIngresoXmlId() == 0 ){
			
			empresaData.ingresoDao().delete(c.getIngresoId());
		}
	}
	
	
	/**
	 * Builds the payroll CFDI for a saved calculation from its stored lines and metadata, stamps
	 * it when timbrado is true, links the new ingreso id to the calculation and returns it.
	 */
	@Override
	public int generarIngresoCfdi( int calculoId, int sustitucionCfdiId, boolean timbrado ) 
	{
		Assert.isTrue( calculoId > 0, "El id del CFDI es inválido" );
		CalculoFiniquitoDto calculoGet = findCalculo(FilterFactory.toList(FilterFactory.eq("e.id", calculoId)));

		Assert.notNull( calculoGet, "El empleado no existe con el id proporcionado" );
		Assert.hasText( calculoGet.getFormaPago(), "La forma de pago no esta definida" );
		Assert.hasText( calculoGet.getMetodoPago(), "El metodo de pago no esta definido" );

		// A calculation already linked to an ingreso is rejected, so repeating the call never
		// creates a second CFDI.
		if( calculoGet.getIngresoId() > 0 )
			throw new SatGeneralError("Ya se generó la información del CFDI indicado");

		EmpleadoNominaDto empleadoGet = empresaData.empleadoNominaDao().findOne(FilterFactory.toList(FilterFactory.eq("e.id", calculoGet.getEmpleadoId())));
		
		// Obtener codigo postal de sucursal
		String codigoPostal = null;
		
		// The postal code comes from the employee's branch when one is assigned, otherwise from a
		// company configuration key; either must pass CurrencyUtils.isValidCodigoPostal.
		if( empleadoGet.getSucursalId() > 0 ){
			codigoPostal = empresaData.sucursalDao().findOne( FilterFactory.toList( FilterFactory.eq("e.id", empleadoGet.getSucursalId())) ).getCodigoPostal();
			
			if( CurrencyUtils.isValidCodigoPostal(codigoPostal) == false )
				throw new RuntimeException("El código postal de la sucursal es inválido");
		}else{
			
			codigoPostal = empresaData.configuracionDao().getString("__016__");
			if( CurrencyUtils.isValidCodigoPostal(codigoPostal) == false )
				throw new RuntimeException("El código postal del domicilio fiscal es inválido");
		}

		IngresoDto sustitutoGet = null;
		// A positive substitution id loads the CFDI being replaced, which becomes a related
		// document of the substitution type below.
		if( sustitucionCfdiId > 0 ){
			
			sustitutoGet = empresaData.ingresoDao().findOne(FilterBuilder.filterById(sustitucionCfdiId));
			Assert.notNull(sustitutoGet, "El ingreso sustituido no existe con el id proporcionado");	
		}

		// A calculation with no stored lines cannot produce a CFDI.
		List<RegistroFiniquitoDto> colRegistroDto = findRegistros(Arrays.asList(calculoId));
		Assert.notEmpty(colRegistroDto, "El empleado no tiene percepciones ni deducciones");

		// Metadata of this calculation and employee, limited to rows tagged CalculoFiniquito.
		List<MetadatoCalculoNominaDto> colMetadatoDto = queryList(Query
			.select(getQueryContext().getDataSource(), "metadatocalculonomina as e")
			.setProjection(
				Projections.createList()
					.add(Projections.property("e.calculo_id", "calculoId"))
					.add(Projections.property("empl.id", "empleadoId"))
					.add(Projections.property("empl.numero", "empleadoNumero"))
					.add(Projections.property("e.metadato"))
					.add(Projections.property("e.valor")))
			.add(Restrictions.eq("e.calculo", "CalculoFiniquito"))
			.add(Restrictions.eq("e.calculo_id", calculoGet.getId()))
			.add(Restrictions.eq("e.empleado_id", calculoGet.getEmpleadoId()))
			.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id"), new MetadatoRowMapper());

		List<RegistroFiniquitoDto> colPercepcionesDto = new ArrayList<>();
		List<RegistroFiniquitoDto> colDeduccionesDto = new ArrayList<>();

		// Virtual concepts are left out of the CFDI, and every non-virtual line whose type is not
		// Percepcion is treated as a deduccion.
		for( RegistroFiniquitoDto rd : colRegistroDto ){
			if( rd.isConceptoVirtual() )
				continue;
			
			if( "Percepcion".equals(rd.getConceptoTipo()) ){
				colPercepcionesDto.add(rd);
			}else{
				colDeduccionesDto.add(rd);
			}
		}

		// Each list is sorted with its own comparator, both built with this service.
		Collections.sort(colPercepcionesDto, new FiniquitoConceptoExtractor(this));
		Collections.sort(colDeduccionesDto, new SeveranceConceptExtractor(this));

		List<PercepcionDto> colPercepciones = new ArrayList<>();

		for( RegistroFiniquitoDto rd : colPercepcionesDto ){
			PercepcionDto percepcion = new PercepcionDto();
			percepcion.setClave(rd.getConcepto());
			percepcion.setDescripcion(rd.getConceptoDescripcion());
			percepcion.setSatClave(rd.getConceptoSatClave());
			percepcion.setImporteExento(rd.getImporteExento());
			percepcion.setImporteGravado(rd.getImporteGravado());

			colPercepciones.add(percepcion);
		}

		List<DeduccionDto> colDeducciones = new ArrayList<>();

		for( RegistroFiniquitoDto rd : colDeduccionesDto ){
			DeduccionDto deduccion = new DeduccionDto();
			deduccion.setClave(rd.getConcepto());
			deduccion.setDescripcion(rd.getConceptoDescripcion());
			deduccion.setSatClave(rd.getConceptoSatClave());
			deduccion.setImporteExento(rd.getImporteExento());
			deduccion.setImporteGravado(rd.getImporteGravado());

			colDeducciones.add(deduccion);
		}

		// Metadata become a name-to-value map; a repeated name keeps the last value read.
		Map<String,Object> mapaMetadatos = new HashMap<>();
		for( MetadatoCalculoNominaDto d : colMetadatoDto ){
			mapaMetadatos.put(d.getMetadato(), d.getValor());
		}

		// Only non-indemnity calculations whose termination falls between the two fixed dates
		// parsed below, and that have no SubEmpl metadata yet, get an employment subsidy entry
		// here.
		if( calculoGet.isIndemnizacion() == false ){
			
			Date pagoTerminoReformaSubsidio = FormatUtils.parse(FormatUtils.SimpleDateFormat, "01/01/2017");
			Date liquidacionInicioReformaSubsidio = FormatUtils.parse(FormatUtils.SimpleDateFormat, "01/04/2017");

			// Checar si aplica el subsidio al empleado
			if( DateUtils.bw(calculoGet.getFechaBaja(), pagoTerminoReformaSubsidio, liquidacionInicioReformaSubsidio ) &&
			mapaMetadatos.containsKey("SubEmpl") == false ){
				
				// The subsidy base is the taxed amount of percepciones whose SAT key is the salary
				// concept.
				BigDecimal grSalarios = NumericUtils.ZERO;

				for( PercepcionDto d : colPercepciones ){
					if( PayrollConcepts.salary.getName().equals(d.getSatClave() ) ){
						grSalarios = NumericUtils.bgAdd(grSalarios, d.getImporteGravado());
					}
				}

				if( NumericUtils.gtZero(grSalarios) ){
					
					// Looks up the subsidy row of the fixed year for the employee's periodicity
					// with lower limit at most the base and upper limit above it; no row fails.
					BigDecimal grSubsidio = queryBigDecimal(Query
						.select("subsidioempleo as e")
						.setProjection(Projections.property("e.subsidio"))
						.add(Restrictions.eq("e.anio", 2017))
						.add(Restrictions.eq("e.periodicidad", empleadoGet.getPeriodicidad()))
						.add(Restrictions.le("e.limiteinferior", grSalarios))
						.add(Restrictions.gt("e.limitesuperior", grSalarios)));
					
					Assert.notNull(grSubsidio, "No existe una entrada en la tabla del subsidio para el 2017 con la cantidad: " + grSalarios);
					
					// A positive subsidy is both saved as SubEmpl metadata and added to the map
					// sent with this CFDI.
					if( NumericUtils.gtZero(grSubsidio) ){
						executeUpdate(Query
							.insert(getQueryContext().getDataSource(), "metadatocalculonomina")
							.addValue("calculo", "CalculoFiniquito")
							.addValue("calculo_id", calculoGet.getId())
							.addValue("empleado_id", empleadoGet.getId())
							.addValue("metadato", "SubEmpl")
							.addValue("valor", grSubsidio.toString()));
							
						mapaMetadatos.put("SubEmpl", grSubsidio.toString());
					}
				}
			}
		}

		List<HoraExtraDto> colHorasExtras = Collections.emptyList();
		// Double overtime is reported only when HeDoblesDias is present; HeDoblesHoras and
		// HeDoblesImporte are read from the same map and converted the same way.
		if( mapaMetadatos.containsKey("HeDoblesDias") ){
			HoraExtraDto heDto = new HoraExtraDto();
			heDto.setTipo(HoraExtraCodes.DOBLES.getDescription());
			heDto.setDias(NumericUtils.newBg((String) mapaMetadatos.get("HeDoblesDias")).intValue());
			heDto.setHoras(NumericUtils.newBg((String) mapaMetadatos.get("HeDoblesHoras")).intValue());
			heDto.setImporte(NumericUtils.newBg((String) mapaMetadatos.get("HeDoblesImporte")));

			colHorasExtras = Arrays.asList(heDto);
		}

		// Totals are recomputed from the non-virtual lines as exempt plus taxed, while the CFDI
		// total is the stored importe rather than their difference.
		BigDecimal grTotalPer = NumericUtils.ZERO;
		for( PercepcionDto p : colPercepciones ){
			grTotalPer = CurrencyUtils.sum( grTotalPer, p.getImporteExento(), p.getImporteGravado() );
		}
		BigDecimal grTotalDed = NumericUtils.ZERO;
		for( DeduccionDto p : colDeducciones ){
			grTotalDed = CurrencyUtils.sum( grTotalDed, p.getImporteExento(), p.getImporteGravado() );
		}
		BigDecimal grTotal = calculoGet.getImporte();

		NominaDto nominaDto = new NominaDto();
		// The CFDI is an extraordinary payroll whose payment, start and end dates all equal the
		// calculation's fechaBaja; seniority is passed in weeks.
		nominaDto.setTipo( NominaTipoCodes.EXTRAORDINARIA.getDescription() );
		nominaDto.setFechaPago( calculoGet.getFechaBaja() );
		nominaDto.setFechaInicialPago( calculoGet.getFechaBaja() );
		nominaDto.setFechaFinalPago( calculoGet.getFechaBaja() );
		nominaDto.setDiasPagados( calculoGet.getDiasPagados() );
		nominaDto.setAntiguedad( NumericUtils.newBg( calculoGet.getAntiguedadEnSemanas() ));
		nominaDto.setSalarioDiarioIntegrado( calculoGet.getSalarioDiarioIntegrado());
		nominaDto.setSalarioBaseCotizacion( calculoGet.getSalarioBaseCotizacion());
		nominaDto.setRegistroPatronal( calculoGet.getEmpleadoRegistroPatronal());

		List<CfdiRelacionadoDto> colRelacionados = null;
		if( sustitutoGet != null ){
			CfdiRelacionadoDto relacionadoDto = new CfdiRelacionadoDto();
			relacionadoDto.setTipoRelacion(ConceptRegistry.keyOf(TipoRelacionCatalog.SUSTITUCION));
			relacionadoDto.setGrupo(1);
			relacionadoDto.setDestinoId(sustitutoGet.getId());
			relacionadoDto.setDestinoUuid(sustitutoGet.getUuid());
			colRelacionados = Arrays.asList(relacionadoDto);
		}

		// createNomina saves and, when timbrado is true, stamps the CFDI; the first element of its
		// result array is the new ingreso id.
		int ingresoId = (Integer) empresaData.nominaDao().createNomina(
			true 		// guardar
			, timbrado	// timbrar
			, calculoGet.getPersonaId()
			, calculoGet.getSerie()
			, new Date()
			, codigoPostal
			, grTotalPer
			, grTotalDed
			, grTotal
			, colRelacionados
			, nominaDto
			, colPercepciones
			, colDeducciones
			, Collections.emptyList()
			, colHorasExtras
			, mapaMetadatos
			, null)[0];

		// Actualizar el calculo de la nomina con el id del CFDI generado
		executeUpdate(Query
			.update(getQueryContext().getDataSource(), "calculofiniquito")
			.addValue("ingreso_id", ingresoId )
			.add(Restrictions.eq("id", calculoGet.getId())));

		return ingresoId;
	}

	/**
	 * Counts with the same joins as findCalculos, so filters on the empl, p and i aliases work in
	 * both.
	 */
	@Override
	public int countCalculos(List<Filter> filtros) {
		Query query = Query
			.select(getQueryContext().getDataSource(), "calculofiniquito as e")
			.setProjection(Projections.count("e.id"))
			.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
			.leftJoin("persona as p", "p.id", "empl.persona_id")
			.leftJoin("ingreso as i", "i.id", "e.ingreso_id");
		applyFilters(query, filtros);
		return queryInt(query);
	}

	/**
	 * Pages over calculations joined to employee, person and ingreso; ingreso columns are null for
	 * a calculation with no CFDI, and CalculoFiniquitoMapper maps the aliased columns onto the
	 * DTO.
	 */
	@Override
	public List<CalculoFiniquitoDto> findCalculos(List<Filter> filtros, List<Order> orders, int pageSize, int pageNumber) 
	{
		Query query = Query
			.select(getQueryContext().getDataSource(), "calculofiniquito as e")
			.setProjection(
				Projections.createList()
					.add( Projections.property("e.id"))
					.add( Projections.property("e.creacion"))
					.add( Projections.property("e.creador"))
					.add( Projections.property("empl.id", "empleadoId"))
					.add( Projections.property("empl.numero", "empleadoNumero"))
					.add( Projections.property("empl.departamento", "empleadoDepartamento"))
					.add( Projections.property("empl.registropatronal", "empleadoRegistroPatronal"))
					.add( Projections.property("p.id", "personaId"))
					.add( Projections.property("p.rfc", "personaRfc"))
					.add( Projections.property("p.nombre", "personaNombre"))
					.add( Projections.property("e.indemnizacion"))
					.add( Projections.property("e.fechaingreso"))
					.add( Projections.property("e.fechabaja"))
					.add( Projections.property("e.anio"))
					.add( Projections.property("e.periodo"))
					.add( Projections.property("e.periodicidad"))
					.add( Projections.property("e.motivo"))
					.add( Projections.property("e.salariodiario"))
					.add( Projections.property("e.factorintegracion"))
					.add( Projections.property("e.salariodiariointegrado"))
					.add( Projections.property("e.salariobasecotizacion"))
					.add( Projections.property("e.antiguedad"))
					.add( Projections.property("e.antiguedadensemanas"))
					.add( Projections.property("e.generarcfdi"))
					.add( Projections.property("e.diaspagados"))
					.add( Projections.property("e.serie"))
					.add( Projections.property("e.formapago"))
					.add( Projections.property("e.condicionespago"))
					.add( Projections.property("e.metodopago"))
					.add( Projections.property("e.cuentapago"))
					.add( Projections.property("e.importe"))
					.add( Projections.property("e.parametros"))
					.add( Projections.property("i.id", "ingresoId"))
					.add( Projections.property("i.modalidad", "ingresoModalidad"))
					.add( Projections.property("i.serie", "ingresoSerie"))
					.add( Projections.property("i.folio", "ingresoFolio"))
					.add( Projections.property("i.uuid", "ingresoUuid"))
					.add( Projections.property("i.xml_id", "ingresoXmlId"))
					.add( Projections.property("i.enviado", "ingresoEnviado")))
			.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
			.leftJoin("persona as p", "p.id", "empl.persona_id")
			.leftJoin("ingreso as i", "i.id", "e.ingreso_id")
			.setPageSize(pageSize).setPageNumber(pageNumber);
		applyFilters(query, filtros);
		applyOrders(query, orders);
		return queryList(query, new CalculoFiniquitoMapper());
	}

	/**
	 * Returns the single calculation matching the filters through singleOrNull; cancelarCalculo
	 * and generarIngresoCfdi look calculations up by id this way.
	 */
	public CalculoFiniquitoDto findCalculo(List<Filter> filtros) 
	{
		return singleOrNull(findCalculos(filtros, null, 0, 0));
	}

	// Registros
	@Override
	public List<RegistroFiniquitoDto> findRegistros(List<Integer> colCalculoId) 
	{
		// An empty id list is rejected; otherwise lines of all listed calculations come back
		// ordered by calculation id.
		Assert.notEmpty(colCalculoId, "Se requiere al menos un id de cálculo de finiquito");

		return queryList(Query
			.select( getQueryContext().getDataSource(), "registrofiniquito as e" )
			.setProjection(
				Projections.createList()
					.add( Projections.property("e.id"))
					.add( Projections.property("e.calculo_id", "calculoId"))
					.add( Projections.property("e.concepto"))
					.add( Projections.property("e.conceptodescripcion"))
					.add( Projections.property("e.conceptotipo"))
					.add( Projections.property("e.conceptovirtual"))
					.add( Projections.property("e.conceptosatclave"))
					.add( Projections.property("e.importeexento"))
					.add( Projections.property("e.importegravado")))
			.add(Restrictions.in("e.calculo_id", colCalculoId))
			.orderAsc("e.calculo_id"), new RegistroFiniquitoRowMapper());
	}

	// Metadatos
	@Override
	public List<MetadatoCalculoNominaDto> findMetadatos(List<Integer> colCalculoId) 
	{
		// Same rule for metadata, limited to rows tagged CalculoFiniquito and joined to the
		// employee for its number.
		Assert.notEmpty(colCalculoId, "Se requiere al menos un id de cálculo de finiquito");

		return queryList(Query
			.select(getQueryContext().getDataSource(), "metadatocalculonomina as e")
			.setProjection(
				Projections.createList()
					.add( Projections.property("e.calculo_id", "calculoId"))
					.add( Projections.property("empl.id", "empleadoId"))
					.add( Projections.property("empl.numero", "empleadoNumero"))
					.add( Projections.property("e.metadato"))
					.add( Projections.property("e.valor")))
			.add(Restrictions.eq("e.calculo", "CalculoFiniquito"))
			.add(Restrictions.in("e.calculo_id", colCalculoId))
			.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
			.orderAsc("e.calculo_id"), new MetadatoRowMapper());
	}

	/**
	 * Untyped entry point that delegates to findCalculo; the raw list is passed on as filters, so
	 * it must hold Filter instances.
	 */
	@Override
	public Object findCalculoUntyped(List list) {
		return findCalculo( list );
	}
	
}
