/*
 * Manages payroll employee rows in empleadonomina and their salary history in eventosalario, with
 * related persona, vacation and attendance rows, for the PayrollEmployeeService contract. An
 * employee is inserted as "En Proceso" with zero salaries. updateEmploymentData (salary regime) or
 * addSalaryChange (assimilated regime) then sets status "Alta", writes the salaries, bumps version
 * and records an "Alta" event. closeEmployment undoes that activation. While active,
 * createSalaryEvent, createSalaryEvents and createAsimiladoSalaryEvent append "Modificacion"
 * events, and cancelSalaryEvent removes the latest one. findPage and searchSalaryEvents are the
 * read paths the write methods use to load current state before validating.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.mapper.nomina.EmpleadoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.EventoSalarioRowMapper;
import com.belnovio.cofac.payroll.PayrollEmployeeService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class NominaEmpleadoDao extends BaseQueryDao implements PayrollEmployeeService {

	/**
	 * Global data source used for minimum wages, the fallback payroll periods and the vacation
	 * tables used in salary integration.
	 */
	@Autowired
	private GlobalDataContext globalContext;
	
	/**
	 * Company data source for persona, sucursal, ingreso/egreso, vacation, payroll period, payroll
	 * calculation and settlement DAOs.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;
	
	/**
	 * Checks the fields shared by create and both update paths and throws IllegalArgumentException
	 * through Spring Assert on the first rule that fails. It also mutates the dto: tasaIsn and
	 * redondeo are normalized here, so callers write the normalized values. sexo must be exactly
	 * "Hombre" or "Mujer"; either regime field must resolve in its catalog.
	 */
	private void validateEmpleado(EmpleadoNominaDto dto) {
		Assert.notNull(dto, "El dto es inválido");
		Assert.isTrue(Helper.safeBw(dto.getNombre(), 1, 64), "El nombre del alumno debe estar entre 1 y 64 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getPaterno(), 1, 64), "El apellido paterno del alumno debe estar entre 1 y 64 caracteres");
        Assert.isTrue(dto.getNumero()>0, "El número de empleado es requerido");
        Assert.isTrue("Hombre".equals(dto.getSexo()) || "Mujer".equals(dto.getSexo()), "El sexo debe ser hombre o mujer");
        Assert.notNull(dto.getFechaNacimiento(), "La fecha de nacimiento es inválida");
        Assert.notNull(dto.getFechaIngreso(), "La fecha de ingreso es inválida");
        Assert.isTrue(TaxRegimeCatalog.catalog.find(dto.getRegimenFiscalEmpresa()) != null, "El régimen fiscal de la empresa es inválido");
        Assert.notNull(PerceptionTypeCatalog2.catalog.findByName(dto.getRegimenFiscal()), "El régimen fiscal es inválido");
        Assert.isTrue(Helper.safeBw(dto.getRegistroPatronal(), 0, 16), "El registro patronal debe estar entre 1 y 16 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getImss(), 0, 32), "El número del IMSS debe estar entre 1 y 32 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getInfonavit(), 0, 32), "El número de Infonavit debe ser menor o igual a 32 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getFonacot(), 0, 32), "El número de Fonacot debe ser menor o igual a 32 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getDepartamento(), 0, 128), "El departamento debe ser menor o igual a 128 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getPuesto(), 0, 128), "El puesto debe estar entre 0 y 128 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getTipoContrato(), 0, 128), "El tipo de contrato debe estar entre 0 y 128 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getJornada(), 0, 128), "La jornada debe estar entre 0 y 128 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getPeriodicidad(), 1, 128), "La periodicidad debe estar entre 1 y 128 caracteres");
        Assert.isTrue(Helper.safeBw(dto.getClabe(), 0, 18), "El número clabe debe ser menor o igual a 18 caracteres");
        // Zero means no aguinaldo days and is accepted; otherwise at least 15 is needed. For
        // example 0 and 15 pass, while 10 throws.
        Assert.isTrue(dto.getDiasAguinaldo()==0 || dto.getDiasAguinaldo()>=15, "Los días de aguinaldo deben ser 15 días o más");
        Assert.notNull(dto.getTablaVacaciones(), "La tabla de vacaciones es nula");
        Assert.hasText(dto.getDiaDescanso(), "El día de descanso es inválido");
        // A null or negative ISN rate becomes zero. For example -0.5 is stored as 0, and 0.03 is
        // kept.
        if (dto.getTasaIsn()==null || NumericUtils.ltZero(dto.getTasaIsn())) {
        	dto.setTasaIsn(NumericUtils.ZERO);
        }
        // A null or negative rounding value becomes one. Zero is not negative, so it is kept as
        // zero.
        if (dto.getRedondeo()==null || NumericUtils.ltZero(dto.getRedondeo())) {
        	dto.setRedondeo(NumericUtils.ONE);
        }
	}
	
	/**
	 * Loads the stored persona by id and overwrites only nombre, rfc, curp and the sales email
	 * from the incoming dto. All other stored persona fields are kept. The stored record must
	 * exist, because the setters run on the loaded object.
	 */
	private PersonaDto mergePersona(PersonaDto dto, int personaId) {
		PersonaDto persona = empresaContext.personaDao().findByCriteria(CollectionUtils.toList(FilterFactory.eq("e.id", personaId)));
		persona.setNombre(dto.getNombre());
		persona.setRfc(dto.getRfc());
		persona.setCurp(dto.getCurp());
		persona.setClienteCorreoVentas(dto.getClienteCorreoVentas());
		return persona;
	}
	
	/**
	 * Inserts a new employee and returns the sequence id it was given. The persona is created,
	 * updated or left alone depending on personaId and whether a persona is passed. Salaries stay
	 * zero until an activation call writes them.
	 */
	@Override
	public int saveEmployee(EmpleadoNominaDto dto, PersonaDto persona, List<DomicilioFiscalDto> domicilios) {
		validateEmpleado(dto);
		// A non-zero id means the dto already names a stored row, so creation is refused.
		Assert.isTrue(dto.getId()==0, "El id del nuevo empleado no es cero");
		// personaId 0 requires a persona, which is inserted with its domicilios, and its new id is
		// written back into the dto. With an existing personaId, a supplied persona only updates
		// the four merged fields plus domicilios. A null persona leaves the stored persona
		// untouched.
		if (dto.getPersonaId()==0) {
			Assert.notNull(persona, "La persona es inválida");
			dto.setPersonaId(empresaContext.personaDao().insert(persona, domicilios));
		} else if (persona!=null) {
			PersonaDto personaMerged = mergePersona(persona, dto.getPersonaId());
			empresaContext.personaDao().update(personaMerged, domicilios);
		}
		SucursalDto sucursal = null;
		// A sucursalId of 0 or less stores a null sucursal_id. A positive id must match an
		// existing sucursal, or the insert is refused.
		if (dto.getSucursalId()>0) {
			sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
			Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
		}
        // The id is taken from cofac_sequence before the insert, so the same value is written and
        // returned.
        int id = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
		// Defaults applied on insert: fechaaltaimss copies fechaIngreso, the three salary columns
		// are zero, status is "En Proceso", fechabaja and motivobaja are null, and version is 0.
		// Free-text fields are trimmed to empty strings, while banco is trimmed to null.
		executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "empleadonomina")
				.addValue("id", id)
	        	.addValue("persona_id", dto.getPersonaId()) 
	        	.addValue("nombre", dto.getNombre())
	        	.addValue("paterno", dto.getPaterno())
	        	.addValue("materno", dto.getMaterno())
	        	.addValue("numero", dto.getNumero())
	        	.addValue("sexo", dto.getSexo())
	        	.addValue("estadonacimiento", dto.getEstadoNacimiento())
	        	.addValue("fechanacimiento", dto.getFechaNacimiento())
	        	.addValue("fechaingreso", dto.getFechaIngreso())
	        	.addValue("fechaaltaimss", dto.getFechaIngreso())
	        	.addValue("regimenfiscalempresa", dto.getRegimenFiscalEmpresa())
	        	.addValue("regimenfiscal", dto.getRegimenFiscal())
	        	.addValue("sindicalizado", dto.isSindicalizado())
	        	.addValue("registropatronal", StringUtils.trimToEmpty(dto.getRegistroPatronal()))
	        	.addValue("imss", StringUtils.trimToEmpty(dto.getImss()))
	        	.addValue("infonavit", StringUtils.trimToEmpty(dto.getInfonavit()))
	        	.addValue("fonacot", StringUtils.trimToEmpty(dto.getFonacot()))
	        	.addValue("departamento", StringUtils.trimToEmpty(dto.getDepartamento()))
	        	.addValue("puesto", StringUtils.trimToEmpty(dto.getPuesto()))
	        	.addValue("tipoContrato", StringUtils.trimToEmpty(dto.getTipoContrato()))
	        	.addValue("jornada", StringUtils.trimToEmpty(dto.getJornada())) 
	        	.addValue("periodicidad", StringUtils.trimToEmpty(dto.getPeriodicidad())) 
	        	.addValue("clabe", StringUtils.trimToEmpty(dto.getClabe())) 
	        	.addValue("banco", StringUtils.trimToNull(dto.getBanco())) 
	        	.addValue("diasaguinaldo", dto.getDiasAguinaldo())
	        	.addValue("tablavacaciones", dto.getTablaVacaciones())
	        	.addValue("salarioDiario", NumericUtils.ZERO) 
	        	.addValue("salarioDiarioIntegrado", NumericUtils.ZERO) 
	        	.addValue("salarioBaseCotizacion", NumericUtils.ZERO) 
	        	.addValue("zonaeconomica", StringUtils.trimToEmpty(dto.getZonaEconomica()))
	        	.addValue("sucursal_id", (sucursal!=null) ? sucursal.getId() : null)
	        	.addValue("calculoanual", dto.isCalculoAnual())
	        	.addValue("calcularsubsidio", dto.isCalcularSubsidio())
	        	.addValue("diadescanso", dto.getDiaDescanso())
	        	.addValue("tasaisn", dto.getTasaIsn())
	        	.addValue("ministroculto", dto.isMinistroCulto())
	        	.addValue("extra", dto.getExtra())
	        	.addValue("status", "En Proceso")
	        	.addValue("cfdiserie", dto.getCfdiSerie())
	        	.addValue("cfdiformapago", dto.getCfdiFormaPago())
	        	.addValue("cfdicondicionespago", dto.getCfdiCondicionesPago())
	        	.addValue("cfdimetodopago", dto.getCfdiMetodoPago())
	        	.addValue("cfdicuentapago", dto.getCfdiCuentaPago())
	        	.addValue("redondeo", dto.getRedondeo())
	        	.addValue("fechabaja", null)
	        	.addValue("motivobaja", null)
	        	.addValue("version", 0)
				);
		return id;
	}

	/**
	 * Full edit: it loads the stored row and builds an UPDATE holding only the columns whose
	 * values differ from the stored ones. Values are written as given in the dto, without the
	 * trimming that saveEmployee applies.
	 */
	@Override
	public void updateEmployee(EmpleadoNominaDto dto, PersonaDto persona, List<DomicilioFiscalDto> domicilios) {
		Assert.notNull(dto, "Los datos del empleado son inválido");
		validateEmpleado(dto);
		Assert.isTrue(dto.getId()>0, "El id del empleado es cero");
		EmpleadoNominaDto actual = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
		Assert.notNull(actual, "El empleado no existe con el id proporcionado");
		// fechaIngreso may change only while the stored status is "En Proceso". Once activated,
		// dates move through updateEmploymentData or closeEmployment instead.
		if (Helper.isDiff(actual.getFechaIngreso(), dto.getFechaIngreso())) {
			Assert.isTrue("En Proceso".equals(actual.getStatus()), "La fecha de ingreso se permite modificar solo cuando el empleado se encuentra EN PROCESO");
		}
		// The persona is looked up by the stored personaId, not the dto's, so this call cannot
		// relink the employee to another persona.
		if (persona != null) {
			PersonaDto personaMerged = mergePersona(persona, actual.getPersonaId());
			empresaContext.personaDao().update(personaMerged, domicilios);
		}
		// Each block below adds a column only when Helper.isDiff, or != for primitives, reports a
		// change between the stored and incoming value.
		Query query = Query.update(getConnectionProvider().getDialect(), "empleadonomina");
		if (Helper.isDiff(actual.getNombre(), dto.getNombre())) {
			query.addValue("nombre", dto.getNombre());
		}
		if (Helper.isDiff(actual.getPaterno(), dto.getPaterno())) {
			query.addValue("paterno", dto.getPaterno());
		}
		if (Helper.isDiff(actual.getMaterno(), dto.getMaterno())) {
			query.addValue("materno", dto.getMaterno());
		}
		if (actual.getNumero()!=dto.getNumero()) {
			query.addValue("numero", dto.getNumero());
		}
		if (Helper.isDiff(actual.getSexo(), dto.getSexo())) {
			query.addValue("sexo", dto.getSexo());
		}
		if (Helper.isDiff(actual.getEstadoNacimiento(), dto.getEstadoNacimiento())) {
			query.addValue("estadonacimiento", dto.getEstadoNacimiento());
		}
		if (Helper.isDiff(actual.getFechaNacimiento(),dto.getFechaNacimiento())) {
			query.addValue("fechanacimiento", dto.getFechaNacimiento());
		}
		if (Helper.isDiff(actual.getFechaIngreso(), dto.getFechaIngreso())) {
			query.addValue("fechaingreso", dto.getFechaIngreso());
		}
		if (Helper.isDiff(actual.getRegimenFiscalEmpresa(), dto.getRegimenFiscalEmpresa())) {
			query.addValue("regimenfiscalempresa", dto.getRegimenFiscalEmpresa());
		}
		if (Helper.isDiff(actual.getRegimenFiscal(), dto.getRegimenFiscal())) {
			query.addValue("regimenfiscal", dto.getRegimenFiscal());
		}
		if (actual.isSindicalizado()!=dto.isSindicalizado()) {
			query.addValue("sindicalizado", dto.isSindicalizado());
		}
		if (Helper.isDiff(actual.getRegistroPatronal(), dto.getRegistroPatronal())) {
			query.addValue("registropatronal", dto.getRegistroPatronal());
		}
		if (Helper.isDiff(actual.getImss(), dto.getImss())) {
			query.addValue("imss", dto.getImss());
		}
		if (Helper.isDiff(actual.getInfonavit(), dto.getInfonavit())) {
			query.addValue("infonavit", dto.getInfonavit());
		}
		if (Helper.isDiff(actual.getFonacot(), dto.getFonacot())) {
			query.addValue("fonacot", dto.getFonacot());
		}
		if (Helper.isDiff(actual.getDepartamento(), dto.getDepartamento())) {
			query.addValue("departamento", dto.getDepartamento());
		}
		if (Helper.isDiff(actual.getPuesto(), dto.getPuesto())) {
			query.addValue("puesto", dto.getPuesto());
		}
		if (Helper.isDiff(actual.getTipoContrato(), dto.getTipoContrato())) {
			query.addValue("tipoContrato", dto.getTipoContrato());
		}
		if (Helper.isDiff(actual.getJornada(), dto.getJornada())) {
			query.addValue("jornada", dto.getJornada());
		}
		if (Helper.isDiff(actual.getPeriodicidad(), dto.getPeriodicidad())) {
			query.addValue("periodicidad", dto.getPeriodicidad());
		}
		if (Helper.isDiff(actual.getClabe(), dto.getClabe())) {
			query.addValue("clabe", dto.getClabe());
		}
		if (Helper.isDiff(actual.getBanco(), dto.getBanco())) {
			query.addValue("banco", dto.getBanco());
		}
		if (actual.getDiasAguinaldo()!=dto.getDiasAguinaldo()) {
			query.addValue("diasaguinaldo", dto.getDiasAguinaldo());
		}
		if (Helper.isDiff(actual.getTablaVacaciones(), dto.getTablaVacaciones())) {
			query.addValue("tablavacaciones", dto.getTablaVacaciones());
		}
		if (Helper.isDiff(actual.getZonaEconomica(), dto.getZonaEconomica())) {
			query.addValue("zonaeconomica", dto.getZonaEconomica());
		}
		// When the branch changes, a positive id must exist and is stored. An id of 0 or less
		// clears sucursal_id to null.
		if (actual.getSucursalId()!=dto.getSucursalId()) {
			SucursalDto sucursal = null;
			if (dto.getSucursalId()>0) {
				sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
				Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
			}
        	query.addValue("sucursal_id", (sucursal!=null) ? sucursal.getId() : null);
		}
		if (actual.isCalculoAnual()!=dto.isCalculoAnual()) {
			query.addValue("calculoanual", dto.isCalculoAnual());
        }
		if (actual.isCalcularSubsidio()!=dto.isCalcularSubsidio()) {
			query.addValue("calcularsubsidio", dto.isCalcularSubsidio());
        }
		if (Helper.isDiff(actual.getDiaDescanso(), dto.getDiaDescanso())) {
			query.addValue("diadescanso", dto.getDiaDescanso());
		}
		if (Helper.isDiff(actual.getTasaIsn(), dto.getTasaIsn())) {
			query.addValue("tasaisn", dto.getTasaIsn());
		}
		if (actual.isMinistroCulto()!=dto.isMinistroCulto()) {
			query.addValue("ministroculto", dto.isMinistroCulto());
        }
		// extra is JSON text, so it is compared with Helper.isDiffJson rather than as a plain
		// string.
		if (Helper.isDiffJson(actual.getExtra(), dto.getExtra())) {
			query.addValue("extra", dto.getExtra());
		}
		if (Helper.isDiff(actual.getCfdiSerie(), dto.getCfdiSerie())) {
			query.addValue("cfdiserie", dto.getCfdiSerie());
		}
		if (Helper.isDiff(actual.getCfdiFormaPago(), dto.getCfdiFormaPago())) {
			query.addValue("cfdiformapago", dto.getCfdiFormaPago());
		}
		if (Helper.isDiff(actual.getCfdiCondicionesPago(), dto.getCfdiCondicionesPago())) {
			query.addValue("cfdicondicionespago", dto.getCfdiCondicionesPago());
		}
		if (Helper.isDiff(actual.getCfdiMetodoPago(), dto.getCfdiMetodoPago())) {
			query.addValue("cfdimetodopago", dto.getCfdiMetodoPago());
		}
		if (Helper.isDiff(actual.getCfdiCuentaPago(), dto.getCfdiCuentaPago())) {
			query.addValue("cfdicuentapago", dto.getCfdiCuentaPago());
		}
		if (Helper.isDiff(actual.getRedondeo(), dto.getRedondeo())) {
			query.addValue("redondeo", dto.getRedondeo());
		}
		// When nothing differs the UPDATE is never run, so an unchanged dto costs only the read.
		if (query.getValues().size()>0) {
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate2(query);
		}
	}
	
	/**
	 * Narrower edit without persona data. It compares the same way as the full version but never
	 * touches the name fields, numero, fechanacimiento, fechaingreso, imss, infonavit, fonacot,
	 * clabe, banco, or any cfdi field except cfdiserie. Validation still runs on the whole dto, so
	 * those untouched fields must still be valid.
	 */
	@Override
	public void updateEmployee(EmpleadoNominaDto dto) {
		Assert.notNull(dto, "Los datos del empleado son inválido");
		validateEmpleado(dto);
		Assert.isTrue(dto.getId()>0, "El id del empleado es cero");
		EmpleadoNominaDto actual = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
		Assert.notNull(actual, "El empleado no existe con el id proporcionado");
		Query query = Query.update(getConnectionProvider().getDialect(), "empleadonomina");
		if (Helper.isDiff(actual.getSexo(), dto.getSexo())) {
			query.addValue("sexo", dto.getSexo());
		}
		if (Helper.isDiff(actual.getEstadoNacimiento(), dto.getEstadoNacimiento())) {
			query.addValue("estadonacimiento", dto.getEstadoNacimiento());
		}
		if (Helper.isDiff(actual.getRegimenFiscalEmpresa(), dto.getRegimenFiscalEmpresa())) {
			query.addValue("regimenfiscalempresa", dto.getRegimenFiscalEmpresa());
		}
		if (Helper.isDiff(actual.getRegimenFiscal(), dto.getRegimenFiscal())) {
			query.addValue("regimenfiscal", dto.getRegimenFiscal());
		}
		if (actual.isSindicalizado()!=dto.isSindicalizado()) {
			query.addValue("sindicalizado", dto.isSindicalizado());
		}
		if (Helper.isDiff(actual.getRegistroPatronal(), dto.getRegistroPatronal())) {
			query.addValue("registropatronal", dto.getRegistroPatronal());
		}
		if (Helper.isDiff(actual.getDepartamento(), dto.getDepartamento())) {
			query.addValue("departamento", dto.getDepartamento());
		}
		if (Helper.isDiff(actual.getPuesto(), dto.getPuesto())) {
			query.addValue("puesto", dto.getPuesto());
		}
		if (Helper.isDiff(actual.getTipoContrato(), dto.getTipoContrato())) {
			query.addValue("tipoContrato", dto.getTipoContrato());
		}
		if (Helper.isDiff(actual.getJornada(), dto.getJornada())) {
			query.addValue("jornada", dto.getJornada());
		}
		if (Helper.isDiff(actual.getPeriodicidad(), dto.getPeriodicidad())) {
			query.addValue("periodicidad", dto.getPeriodicidad());
		}
		if (actual.getDiasAguinaldo()!=dto.getDiasAguinaldo()) {
			query.addValue("diasaguinaldo", dto.getDiasAguinaldo());
		}
		if (Helper.isDiff(actual.getTablaVacaciones(), dto.getTablaVacaciones())) {
			query.addValue("tablavacaciones", dto.getTablaVacaciones());
		}
		if (Helper.isDiff(actual.getZonaEconomica(), dto.getZonaEconomica())) {
			query.addValue("zonaeconomica", dto.getZonaEconomica());
		}
		if (actual.getSucursalId()!=dto.getSucursalId()) {
			SucursalDto sucursal = null;
			if (dto.getSucursalId()>0) {
				sucursal = empresaContext.sucursalDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
				Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
			}
        	query.addValue("sucursal_id", (sucursal!=null) ? sucursal.getId() : null);
		}
		if (actual.isCalculoAnual()!=dto.isCalculoAnual()) {
			query.addValue("calculoanual", dto.isCalculoAnual());
        }
		if (actual.isCalcularSubsidio()!=dto.isCalcularSubsidio()) {
			query.addValue("calcularsubsidio", dto.isCalcularSubsidio());
        }
		if (Helper.isDiff(actual.getDiaDescanso(), dto.getDiaDescanso())) {
			query.addValue("diadescanso", dto.getDiaDescanso());
		}
		if (Helper.isDiff(actual.getTasaIsn(), dto.getTasaIsn())) {
			query.addValue("tasaisn", dto.getTasaIsn());
		}
		if (actual.isMinistroCulto()!=dto.isMinistroCulto()) {
			query.addValue("ministroculto", dto.isMinistroCulto());
        }
		if (Helper.isDiffJson(actual.getExtra(), dto.getExtra())) {
			query.addValue("extra", dto.getExtra());
		}
		if (Helper.isDiff(actual.getCfdiSerie(), dto.getCfdiSerie())) {
			query.addValue("cfdiserie", dto.getCfdiSerie());
		}
		if (Helper.isDiff(actual.getRedondeo(), dto.getRedondeo())) {
			query.addValue("redondeo", dto.getRedondeo());
		}
		if (query.getValues().size()>0) {
			query.add(Restrictions.eq("id", dto.getId()));
			executeUpdate2(query);
		}
	}
	
	/**
	 * Stores the active flag inside the extra JSON under the key "ignorar_isn_calculo_impuestos".
	 * The stored JSON is read first and parsed to an empty object when absent, so its other keys
	 * survive the rewrite.
	 */
	@Override
	public void setEmployeeActive(int id, boolean active) {
		Assert.isTrue(id>0, "El id del empleado es cero");
		JSONObject object = VentaJsonUtils.parseJsonOrEmpty(queryString(Query
				.select(getConnectionProvider().getDialect(), "empleadonomina as e")
				.setProjection(Projections.property("e.extra"))
				.add(Restrictions.eq("e.id", id))));
		// A missing key reads as false, so setting active=false on a row without the key writes
		// nothing.
		if (active != object.optBoolean("ignorar_isn_calculo_impuestos", false)) {
			object.put("ignorar_isn_calculo_impuestos", active);
			executeUpdate2(Query
					.update(getConnectionProvider().getDialect(), "empleadonomina")
					.addValue("extra", object.toString())
					.add(Restrictions.eq("id", id)));
		}
	}
	
	/**
	 * Deletes an employee still "En Proceso" and its dependent rows, then removes the persona when
	 * nothing else refers to it. A positive empleadoDestinoId names the employee whose persona
	 * receives this persona's ingreso rows when payroll CFDIs exist.
	 */
	@Override
	public void deleteEmployee(int id, int empleadoDestinoId) {
		Assert.isTrue(id > 0, "El id es cero");
		EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El empleado no existe con el id proporcionado");
		// Only employees never activated can be deleted; for active ones closeEmployment comes
		// first.
		Assert.isTrue("En Proceso".equals(dto.getStatus()), "El empleado debe estar en proceso");
		PersonaDto persona = empresaContext.personaDao().findByCriteria(
				CollectionUtils.toList(FilterFactory.eq("e.id", dto.getPersonaId()), FilterFactory.eq("empl.id", id)));
		// The three counts are taken before any delete, so they reflect the persona's documents as
		// they stood. ingresoNominaCount counts only ingreso rows linked to a payroll (nomina_id
		// not null).
		int ingresoCount = empresaContext.ingresoDao().getCount(CollectionUtils.toList(FilterFactory.eq("e.persona_id", persona.getId())));
		int egresoCount = empresaContext.egresoDao().count(CollectionUtils.toList(FilterFactory.eq("e.persona_id", persona.getId())));
		int ingresoNominaCount = empresaContext.ingresoDao().getCount(
				CollectionUtils.toList(FilterFactory.eq("e.persona_id", persona.getId()), FilterFactory.notNull("e.nomina_id")));
		PersonaDto personaDestino = null;
		// The destination employee must exist. Its persona is what later receives the moved
		// ingreso rows.
		if (empleadoDestinoId>0) {
			EmpleadoNominaDto empleadoDestino = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", empleadoDestinoId)));
			Assert.notNull(empleadoDestino, "El empleado destino para los cfdis no existe con el id proporcionado");
			personaDestino = empresaContext.personaDao().findByCriteria(CollectionUtils.toList(FilterFactory.eq("e.id", empleadoDestino.getPersonaId())));
		}
		// Payroll CFDIs with no destination block the delete, and nothing has been deleted at this
		// point.
		if (ingresoNominaCount>0 && personaDestino==null) {
			Assert.isTrue(false, "No se puede eliminar el empleado por que ya fue utilizado en CFDI's de nómina, puede mover los CFDIS a otro empleado baso su propio riesgo");
		}
		// Any cfdinomina row for the employee also blocks the delete, whether or not a destination
		// was given.
		Assert.isTrue(queryInt(Query
				.select(getConnectionProvider().getDialect(), "cfdinomina")
				.setProjection(Projections.count("*"))
				.add(Restrictions.eq("empleado_id", dto.getId()))) == 0, 
				"No se puede eliminar el empleado por que existen cálculos de nómina para él");
		// Vacation rows exist only for salary-regime employees, so the delete is skipped for other
		// regimes.
		if (PerceptionTypeCatalog2.isSalary(dto.getRegimenFiscal()) == true) {
			executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "vacaciones").add(Restrictions.eq("empleado_id", dto.getId())));
		}
		// Dependent tables are cleared before the empleadonomina row itself.
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "rolasistencia").add(Restrictions.eq("empleado_id", id)));
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "asistencia").add(Restrictions.eq("empleado_id", id)));
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "incidencianomina").add(Restrictions.eq("empleado_id", id)));
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "incidenciafijanomina").add(Restrictions.eq("empleado_id", id)));
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "empleadonomina").add(Restrictions.eq("id", id)));
		// count() runs after the employee row was deleted, so it counts only other employees
		// sharing the persona. When ingresoNominaCount > 0, ingresoCount is also > 0, so this
		// branch is skipped and the block below handles the persona.
		if (ingresoCount == 0 && egresoCount == 0 && count(FilterBuilders.eq("e.persona_id", dto.getPersonaId())) == 0) {
			empresaContext.personaDao().delete(dto.getPersonaId());
		}
		// With a destination, all ingreso rows of the persona move to the destination's persona
		// and the persona is removed afterwards when it has no egreso and no other employee.
		if (ingresoNominaCount>0 && personaDestino!=null) {
			executeUpdate2(Query
					.update(getConnectionProvider().getDialect(), "ingreso")
					.addValue("persona_id", personaDestino.getId())
					.add(Restrictions.eq("persona_id", persona.getId())));
			if (egresoCount == 0 && count(FilterBuilders.eq("e.persona_id", dto.getPersonaId())) == 0) {
				empresaContext.personaDao().delete(dto.getPersonaId());
			}
		}
	}
	
	/**
	 * Activates a salary-regime employee. It validates the dates and salaries against the last
	 * salary event, optionally records substitution (sustitucion) data in extra, writes the salary
	 * columns with status "Alta" and a bumped version, then inserts the "Alta" salary event and
	 * starts vacation control.
	 */
	@Override
	public void updateEmploymentData(
			int id, 
			LocalDate fechaIngreso, 
			LocalDate fechaAltaImss, 
			int diasAguinaldo, 
			String tablaVacaciones,
			BigDecimal salarioDiario,
			BigDecimal factorIntegracion,
			BigDecimal salarioDiarioIntegrado,
			BigDecimal salarioBaseCotizacion,
			String tipoSalario, 
			String tipoPago, 
			BigDecimal diasAguinaldoPagados, 
			int diasVacacionesPagados, 
			BigDecimal diasPrimaVacacional) {
		Assert.isTrue(id>0, "El id es inválido");
		Assert.notNull(fechaIngreso, "La fecha de ingreso es inválida");
		Assert.notNull(fechaAltaImss, "La fecha de alta en el IMSS es inválida");
		// The IMSS registration may fall on or after the hire date. For example, hire 2023-03-10
		// with alta 2023-03-01 is refused.
		Assert.isTrue(LocalDateUtils.gte(fechaAltaImss, fechaIngreso), "La fecha de alta en el imss debe ser igual o mayor que la fecha de ingreso");
		Assert.isTrue(diasAguinaldo>=15, "Los días de aguinaldo deben ser");
		Assert.hasText(tablaVacaciones, "La tabla de vacaciones es inválida");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioDiario)), "El salario diario debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(factorIntegracion)), "El factor de integración debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioDiarioIntegrado)), "El salario diario integrado debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioBaseCotizacion)), "El salario base de cotización debe ser mayor que cero");
		Assert.hasLength(tipoSalario, "El tipo de salario es requerido");
		Assert.hasLength(tipoPago, "El tipo de pago es requerido");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(diasAguinaldoPagados)), "Los dias de aguinaldo pagados son negativos");
		Assert.isTrue(diasVacacionesPagados >= 0, "Los dias de vacaciones disfrutadas/pagados son negativos");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(diasPrimaVacacional)), "Los dias de prima vacacional pagados son negativos");
		EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El empleado no existe con el id proporcionado");
		// Anything other than "Alta" may be activated, so both "En Proceso" and a former "Baja"
		// can re-enter here.
		Assert.isTrue(!("Alta".equals(dto.getStatus())), "El empleado ya se encuentra activo");
		Assert.isTrue(PerceptionTypeCatalog2.isSalary(dto.getRegimenFiscal()), "El empleado no está en un régimen por sueldos y salarios");
		// Ordered by fecha descending with page size 1, the first element is the most recent event
		// of any type.
		List<EventoSalarioDto> eventosPrevios = searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", id)), 
				CollectionUtils.toList(Order.desc("e.fecha")), 1, -1);
		if (eventosPrevios.size()>0) {
			EventoSalarioDto ultimoEvento = eventosPrevios.get(0);
			// isAfter is strict, so a hire date equal to the last event date is refused too. A
			// previous "Baja" gets its own message pointing to cancelling the baja instead.
			boolean fechaIngresoValida = fechaIngreso.isAfter(ultimoEvento.getFecha());
            if (!fechaIngresoValida) {
            	if ("Baja".equals(ultimoEvento.getTipoEvento())) {
            		Assert.isTrue(fechaIngresoValida, "La fecha de ingreso es menor a la fecha de baja registrada anteriormente, debe cancelar la baja en lugar de activar de nuevo");
            	} else {
            		Assert.isTrue(fechaIngresoValida, "La fecha de ingreso debe ser mayor a la última fecha de movimiento regitrada que es: " + ultimoEvento.getFecha().format(LocalDateUtils.SimpleDateFormat));
            	}
            }
		}
		// fechaAniversario stays null when both dates are equal, and then no substitution data is
		// written.
		LocalDate fechaAniversario = null;
		if (fechaAltaImss.isAfter(fechaIngreso)) {
			// For an alta falling between Dec 21 and Dec 31 of its year (as LocalDateUtils.bw
			// decides), paid aguinaldo days must be zero.
			if (LocalDateUtils.bw(fechaAltaImss, LocalDate.of(fechaAltaImss.getYear(), Month.DECEMBER,21), LocalDate.of(fechaAltaImss.getYear(), Month.DECEMBER,31))) {
				Assert.isTrue(NumericUtils.eqZero(NumericUtils.safeBg(diasAguinaldoPagados)), "El cambio de compania ocurrió entre el 21 y 31 de dic por lo que no debe haber ningun dia pagado de aguinaldo para el sig año");
			}
			// The anniversary is the hire date moved forward by the whole years PayrollReport
			// counts up to the alta. For example, if it yields 3 for hire 2020-03-10 and alta
			// 2023-07-01, the anniversary is 2023-03-10.
			fechaAniversario = fechaIngreso.plusYears(PayrollReport.yearsBetweenLocalDates(fechaIngreso, fechaAltaImss));
			// When the anniversary lands exactly on the alta, no vacation or prima days may be
			// carried over.
			if (fechaAniversario.equals(fechaAltaImss)) {
				Assert.isTrue(diasVacacionesPagados == 0, "El aniversario del empleado cae en la fecha de alta en el IMSS por lo que no debe haber ningún dia pagado de vacaciones");
				Assert.isTrue(NumericUtils.eqZero(NumericUtils.safeBg(diasPrimaVacacional)), "El aniversario del empleado cae en la fecha de alta en el IMSS por lo que no debe haber ningún dia pagado de prima vacacional");
			}
		}
        JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(dto.getExtra());
        boolean extraChanged = false;
        // Any earlier sustitucion entry is dropped first, so a reactivation without a later alta
        // leaves none behind.
        if (extra.has("sustitucion") == true) {
        	extra.remove("sustitucion");
        	extraChanged = true;
        }
        if (fechaAniversario != null) {
        	// An anniversary before the alta belongs to the following vacation year. With
        	// anniversary 2023-03-10 and alta 2023-07-01, an_vac is 2024; an anniversary equal to
        	// the alta keeps 2023.
        	int anioVacaciones = fechaAniversario.isBefore(fechaAltaImss) ? (fechaAniversario.getYear() + 1) : (fechaAniversario.getYear());
        	extra.put("sustitucion", new JSONObject()
        			.put("an_agu", fechaAltaImss.getYear())
        			.put("an_vac", anioVacaciones)
        			.put("dap", NumericUtils.safeBg(diasAguinaldoPagados))
        			.put("dvdp", diasVacacionesPagados)
        			.put("dpvp", NumericUtils.safeBg(diasPrimaVacacional)));
        	extraChanged = true;
        }
        Query query = Query.update(getConnectionProvider().getDialect(), "empleadonomina");
        // fechaaltaimss is always written, while fechaingreso, diasaguinaldo, tablavacaciones and
        // extra are written only when they change.
        if (Helper.isDiff(dto.getFechaIngreso(),fechaIngreso)) {
			query.addValue("fechaingreso", fechaIngreso);
		}
        query.addValue("fechaaltaimss", fechaAltaImss);
		if (dto.getDiasAguinaldo() != diasAguinaldo) {
			query.addValue("diasaguinaldo", diasAguinaldo);
		}
		if (Helper.isDiff(dto.getTablaVacaciones(), tablaVacaciones)) {
			query.addValue("tablavacaciones", tablaVacaciones);
		}
		if (extraChanged) {
			query.addValue("extra", extra.toString());
		}
		// The version is bumped on the dto before the UPDATE, so the row and the later vacation
		// lookups use the same new number. closeEmployment subtracts one to undo it.
		dto.setVersion(dto.getVersion()+1);
		query
			.addValue("salariodiario", salarioDiario)
			.addValue("salariodiariointegrado", salarioDiarioIntegrado)
			.addValue("salariobasecotizacion", salarioBaseCotizacion)
			.addValue("status", "Alta") 
			.addValue("fechabaja", null)
			.addValue("motivobaja", null)
			.addValue("version", dto.getVersion())
			.add(Restrictions.eq("id", dto.getId()));
		executeUpdate2(query);
		// The "Alta" event records the full salary as a fixed increment, with fecha as the hire
		// date and fechaimss as the alta.
		int eventoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
		executeUpdate2(Query
				.insert(getConnectionProvider().getDialect(), "eventosalario")
				.addValue("id", eventoId)
				.addValue("empleado_id", id)
				.addValue("regimenfiscal", dto.getRegimenFiscal())
				.addValue("fecha", fechaIngreso)
				.addValue("fechaimss", fechaAltaImss)
				.addValue("tipoevento", "Alta")
				.addValue("tipoincremento", "Fijo")
				.addValue("valorincremento", salarioDiario)
				.addValue("salariodiario", salarioDiario)
				.addValue("factorintegracion", factorIntegracion)
				.addValue("salariodiariointegrado", salarioDiarioIntegrado)
				.addValue("salariobasecotizacion", salarioBaseCotizacion)
				.addValue("tiposalario", tipoSalario)
				.addValue("tipopago", tipoPago));
		// The dto is brought in line with the row just written, because setVacationStart receives
		// this dto rather than reloading it.
		dto.setFechaIngreso(fechaIngreso);
		dto.setDiasAguinaldo(diasAguinaldo);
		dto.setTablaVacaciones(tablaVacaciones);
		dto.setStatus("Alta");
		empresaContext.vacacionesDao().setVacationStart(dto, null);
		// Carried-over vacation and prima days apply only when a sustitucion entry was written
		// above and at least one of the two amounts is positive.
		if (extra.has("sustitucion") == true) {
			if ((diasVacacionesPagados > 0) || (NumericUtils.gtZero(diasPrimaVacacional) == true)) {
				// The vacation row is matched on the new version and the an_vac year stored in
				// sustitucion. If none matches, the carried days are not applied.
				VacacionesDto vacaciones = empresaContext.vacacionesDao().findOne(Filters.on()
						.eq("e.empleado_id", dto.getId())
						.eq("e.version", dto.getVersion())
						.eq("e.anio", extra.getJSONObject("sustitucion").getInt("an_vac"))
						.get());
				if (vacaciones != null) {
					final Query vacacionesQuery = Query
							.update(getConnectionProvider().getDialect(), "vacaciones")
							.add(Restrictions.eq("id", vacaciones.getId()));
					if (vacaciones != null) {
						if (diasVacacionesPagados > 0) {
							empresaContext.vacacionesDao().setVacationDays(vacaciones.getId(), fechaAniversario, diasVacacionesPagados);
							vacacionesQuery.addValue("diaspagados", NumericUtils.newBg(diasVacacionesPagados));
						}
					}
					if (vacaciones != null) {
						if (NumericUtils.gtZero(diasPrimaVacacional) == true) {
							empresaContext.vacacionesDao().updateVacationPayment(vacaciones.getId(), fechaAniversario, diasPrimaVacacional);
							vacacionesQuery.addValue("diaspagadosprima", diasPrimaVacacional);
						}
					}
					// The UPDATE always runs when a row was found; the diaspagados and
					// diaspagadosprima columns are included only for the amounts that are
					// positive.
					executeUpdate2(vacacionesQuery);
				}
			}
        }
	}
	
	/**
	 * Activation for the assimilated regime: it takes only a daily salary. The row gets status
	 * "Alta", fechaaltaimss equal to fecha, and a bumped version. The "Alta" event carries zero
	 * integration values and null IMSS date, salary type and payment type.
	 */
	@Override
	public void addSalaryChange(int id, LocalDate fecha, BigDecimal salarioDiario) {
		Assert.isTrue(id>0, "El id es inválido");
		Assert.notNull(fecha, "La fecha de ingreso es inválida");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioDiario)), "El sueldo del periodo debe ser mayor que cero");
		EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El empleado no existe con el id proporcionado");
		Assert.isTrue(!("Alta".equals(dto.getStatus())), "El empleado ya se encuentra activo");
		Assert.isTrue(PerceptionTypeCatalog2.isAssimilated(dto.getRegimenFiscal()), "El empleado no está en un régimen de asimilados al salario");
		List<EventoSalarioDto> eventosPrevios = searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", id)), 
				CollectionUtils.toList(Order.desc("e.fecha")), 1, -1);
		if (eventosPrevios.size()>0) {
			EventoSalarioDto ultimoEvento = eventosPrevios.get(0);
			// Same ordering rule as the salary-regime activation: fecha must be strictly after the
			// latest event.
			boolean fechaIngresoValida = fecha.isAfter(ultimoEvento.getFecha());
            if (!fechaIngresoValida) {
            	if ("Baja".equals(ultimoEvento.getTipoEvento())) {
            		Assert.isTrue(fechaIngresoValida, "La fecha de ingreso es menor a la fecha de baja registrada anteriormente, debe cancelar la baja en lugar de activar de nuevo");
            	} else {
            		Assert.isTrue(fechaIngresoValida, "La fecha de ingreso debe ser mayor a la última fecha de movimiento regitrada que es: " + ultimoEvento.getFecha().format(LocalDateUtils.SimpleDateFormat));
            	}
            }
		}
        Query query = Query.update(getConnectionProvider().getDialect(), "empleadonomina");
        if (Helper.isDiff(dto.getFechaIngreso(),fecha)) {
			query.addValue("fechaingreso", fecha);
		}
        // Assimilated employees have no separate IMSS date, so the activation date fills
        // fechaaltaimss.
        query.addValue("fechaaltaimss", fecha);
		dto.setVersion(dto.getVersion()+1);
		query
			.addValue("salariodiario", salarioDiario)
			.addValue("status", "Alta") 
			.addValue("fechabaja", null)
			.addValue("motivobaja", null)
			.addValue("version", dto.getVersion())
			.add(Restrictions.eq("id", dto.getId()));
		executeUpdate2(query);
		// No vacation rows are started here, unlike the salary-regime activation.
		int eventoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
		executeUpdate2(Query
				.insert(getConnectionProvider().getDialect(), "eventosalario")
				.addValue("id", eventoId)
				.addValue("regimenfiscal", dto.getRegimenFiscal())
				.addValue("empleado_id", id)
				.addValue("fecha", fecha)
				.addValue("fechaimss", null)
				.addValue("tipoevento", "Alta")
				.addValue("tipoincremento", "Fijo")
				.addValue("valorincremento", salarioDiario)
				.addValue("salariodiario", salarioDiario)
				.addValue("factorintegracion", NumericUtils.ZERO)
				.addValue("salariodiariointegrado", NumericUtils.ZERO)
				.addValue("salariobasecotizacion", NumericUtils.ZERO)
				.addValue("tiposalario", null)
				.addValue("tipopago", null));
	}
	
	/**
	 * Undoes the latest activation. If the employee was previously settled, the row is restored to
	 * that "Baja" state; otherwise it goes back to "En Proceso" with zero salaries. The "Alta"
	 * event and, for salary-regime employees, the vacation rows of the current version are then
	 * removed.
	 */
	@Override
	public void closeEmployment(int id) {
		Assert.isTrue(id>0, "El id del empleado es cero");
		EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El empleado no existe con el id proporcionado");
		Assert.isTrue("Alta".equals(dto.getStatus()), "El status del empleado no es alta");
		List<EventoSalarioDto> eventosPosteriores = searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", id), FilterFactory.gte("e.fecha", dto.getFechaIngreso())),
				null, -1, -1);
		// Only the activation event may exist on or after the hire date; any later salary change
		// must be cancelled first.
		Assert.isTrue(eventosPosteriores.size()==1, "El empleado cuenta con programaciones de cambio de salario despues de la fecha de ingreso");
		// Refused once any payroll CFDI belongs to a calculation ending on or after the hire date.
		Assert.isTrue(queryInt(Query
				.select(getConnectionProvider().getDialect(), "cfdinomina as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.empleado_id", id))
				.add(Restrictions.ge("c.termino", dto.getFechaIngreso()))
				.leftJoin("calculonomina as c", "c.id", "e.calculo_id")) == 0, 
					"El empleado ya ha participado en cálculos de nómina, no puede cancelar su Activación (Alta)");
		// The settlement with the latest fechaingreso describes the employment that preceded this
		// activation.
		List<CalculoFiniquitoDto> finiquitos = empresaContext.calculoFiniquitoDao().findPage(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", dto.getId())),
				CollectionUtils.toList(Order.desc("e.fechaingreso")), 1, -1);
		if (finiquitos.size()>0) {
			CalculoFiniquitoDto finiquito = finiquitos.get(0);
			// The salary in force at the settlement's baja date is the latest event on or before
			// it, and its salaries are restored into the row.
			EventoSalarioDto ultimoCambio = searchSalaryEvents(
					CollectionUtils.toList(FilterFactory.eq("e.empleado_id", dto.getId()), FilterFactory.lte("e.fecha", finiquito.getFechaBaja())), 
					CollectionUtils.toList(Order.desc("e.fecha")), 1, -1).get(0);
			// fechabaja and motivobaja come back from the settlement, and version drops by one to
			// undo the bump made on activation.
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "empleadonomina")
					.addValue("fechaingreso", finiquito.getFechaIngreso())
					.addValue("fechaaltaimss", finiquito.getFechaAltaImss())
					.addValue("salariodiario", ultimoCambio.getSalarioDiario())
					.addValue("salariodiariointegrado", ultimoCambio.getSalarioDiarioIntegrado())
					.addValue("salariobasecotizacion", ultimoCambio.getSalarioBaseCotizacion())
					.addValue("status", "Baja")
					.addValue("fechabaja", finiquito.getFechaBaja())
					.addValue("motivobaja", finiquito.getMotivo())
					.addValue("version", dto.getVersion()-1)
					.add(Restrictions.eq("id", id)));
		} else {
			// Without a prior settlement, the row returns to the state saveEmployee leaves it in,
			// except that fechaingreso and fechaaltaimss keep their current values.
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "empleadonomina")
					.addValue("salariodiario", NumericUtils.ZERO)
					.addValue("salariodiariointegrado", NumericUtils.ZERO)
					.addValue("salariobasecotizacion", NumericUtils.ZERO)
					.addValue("status", "En Proceso")
					.addValue("version", dto.getVersion()-1)
					.add(Restrictions.eq("id", id)));
		}
		// eventosPosteriores holds exactly one event after the check above, the one the activation
		// inserted.
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "eventosalario").add(Restrictions.eq("id", eventosPosteriores.get(0).getId())));
		if (PerceptionTypeCatalog2.isSalary(dto.getRegimenFiscal()) == true) {
        	// dto still carries the pre-decrement version, which matches the vacation rows created
        	// for this activation. Their payment rows are deleted before the vacation rows they
        	// reference.
        	List<Integer> vacacionesIds = queryIntegers(Query
        			.select(getConnectionProvider().getDialect(), "vacaciones as e")
        			.setProjection(Projections.property("e.id"))
        			.add(Restrictions.eq("e.empleado_id", id))
        			.add(Restrictions.eq("e.version", dto.getVersion()))
        			.sortAsc("e.anio"));
        	if (vacacionesIds.size()>0) {
        		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "pagovacaciones").add(Restrictions.in("vacaciones_id", vacacionesIds)));
        		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "pagoprimavacacional").add(Restrictions.in("vacaciones_id", vacacionesIds)));
        		executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "vacaciones").add(Restrictions.in("id", vacacionesIds)));
        	}
		}
	}
	
	/**
	 * Records a salary change for one active salary-regime employee, with the integration values
	 * supplied by the caller. It returns an in-memory copy of the inserted event filled from the
	 * stored employee.
	 */
	@Override
	public EventoSalarioDto createSalaryEvent(int id, LocalDate fecha, String tipoIncremento, BigDecimal valorIncremento,
			BigDecimal salarioDiario, BigDecimal factorIntegracion, BigDecimal salarioDiarioIntegrado,
			BigDecimal salarioBaseCotizacion, String tipoSalario, String tipoPago) {
		Assert.isTrue(id>0, "El id del empleado es cero");
		Assert.notNull(fecha, "La fecha de aplicación es inválida");
		Assert.hasText(tipoIncremento, "El tipo de incremento es inválido");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(valorIncremento)), "El valor de incremento debe ser igual o mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioDiario)), "El salario diario debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(factorIntegracion)), "El factor de integración debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioDiarioIntegrado)), "El salario diario integrado debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(salarioBaseCotizacion)), "El salario base de cotización debe ser mayor que cero");
		Assert.hasLength(tipoSalario, "El tipo de salario es requerido");
		Assert.hasLength(tipoPago, "El tipo de pago es requerido");
		EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El empleado no existe con el id proporcionado");
		Assert.isTrue("Alta".equals(dto.getStatus()), "El status del empleado no es alta");
		Assert.isTrue(PerceptionTypeCatalog2.isSalary(dto.getRegimenFiscal()), "El empleado no pertenece a sueldos y salarios");
		// Only one event per employee and date is allowed.
		Assert.isNull(findSalaryEventByFilter(CollectionUtils.toList(FilterFactory.eq("e.empleado_id", id), FilterFactory.eq("e.fecha", fecha))), 
				"El empleado ya tiene un cambio de sueldo para la fecha indicada");
		// The minimum wage is looked up for the employee's zonaEconomica on the change date, and
		// the new daily salary may equal it but not go below it.
		BigDecimal salarioMinimo = globalContext.globalSalarioMinimoDao().getSalarioMinimo(dto.getZonaEconomica(), fecha);
		Assert.isTrue(NumericUtils.gte(salarioDiario, salarioMinimo), "El nuevo salario diario ("+FormatUtils.MillionFormat.format(salarioDiario)+") es inferior al mínimo ("+FormatUtils.MillionFormat.format(salarioMinimo)+")");
		// The change must fall strictly after the latest event, so events stay in date order and
		// the new one becomes the latest.
		Assert.isTrue(fecha.isAfter(searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", dto.getId())), 
				CollectionUtils.toList(Order.desc("e.fecha")), 1, -1).get(0).getFecha()), "La fecha del nuevo cambio no es mayor a la fecha del último cambio aplicado");
		// The payroll period containing fecha for the employee's periodicity is looked up in the
		// company's periods first, then in the global ones. Without either, the change is refused.
		List<Filter> filtrosPeriodo = CollectionUtils.toList(
				FilterFactory.eq("e.periodicidad", dto.getPeriodicidad()), 
				FilterFactory.lte("e.inicio", fecha), 
				FilterFactory.gte("e.termino", fecha));
		PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(filtrosPeriodo);
		if (periodo==null) {
			periodo = globalContext.globalPeriodoNominaDao().findOne(filtrosPeriodo);
			Assert.notNull(periodo, "No ha generado los periodos de nómina");
		}
		CalculoNominaDto calculo = empresaContext.calculoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.anio", periodo.getAnio()), 
				FilterFactory.eq("e.periodo", periodo.getPeriodo()),
				FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
		// If that period's payroll calculation exists and already has a CFDI for this employee,
		// the change is refused. A calculation without one does not block it.
		if (calculo!=null) {
			Assert.isTrue(queryInt(Query
					.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", dto.getId()))
					.add(Restrictions.eq("e.calculo_id", calculo.getId()))) == 0, 
					"Ya se realizó el cálculo de nómina para el empleado");
		}
        // fechaimss is set to the change date itself.
        int eventoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        executeUpdate2(Query
        		.insert(getConnectionProvider().getDialect(), "eventosalario")
        		.addValue("id", eventoId)
        		.addValue("empleado_id", id)
        		.addValue("regimenfiscal", dto.getRegimenFiscal())
        		.addValue("fecha", fecha)
        		.addValue("fechaimss", fecha)
        		.addValue("tipoevento", "Modificacion")
        		.addValue("tipoincremento", tipoIncremento)
        		.addValue("valorincremento", valorIncremento)
        		.addValue("salariodiario", salarioDiario)
        		.addValue("factorintegracion", factorIntegracion)
        		.addValue("salariodiariointegrado", salarioDiarioIntegrado)
        		.addValue("salariobasecotizacion", salarioBaseCotizacion)
        		.addValue("tiposalario", tipoSalario)
        		.addValue("tipopago", tipoPago));
        // Built from the values just written rather than reloaded, so empleadoStatus is the status
        // read before the insert.
        EventoSalarioDto evento = new EventoSalarioDto();
        evento.setId(eventoId);
        
        evento.setEmpleadoId(dto.getId());
        evento.setEmpleadoNumero(dto.getNumero());
        evento.setEmpleadoPeriodicidad(dto.getPeriodicidad());
        evento.setEmpleadoStatus(dto.getStatus());
        
        evento.setPersonaId(dto.getPersonaId());
        evento.setPersonaNombre(dto.getPersonaNombre());
        
        evento.setRegimenFiscal(dto.getRegimenFiscal());
        evento.setFecha(fecha);
        evento.setFechaImss(fecha);
    	evento.setTipoEvento("Modificacion");
        evento.setTipoIncremento(tipoIncremento);
        evento.setValorIncremento(valorIncremento);
        evento.setSalarioDiario(salarioDiario);
        evento.setFactorIntegracion(factorIntegracion);
        evento.setSalarioDiarioIntegrado(salarioDiarioIntegrado);
        evento.setSalarioBaseCotizacion(salarioBaseCotizacion);
        evento.setTipoSalario(tipoSalario);
        evento.setTipoPago(tipoPago);
        return evento;
	}

	/**
	 * Applies one increment rule to several salary-regime employees. All employees are validated
	 * before any insert: status and regime, duplicate date, ordering after the latest event,
	 * period and calculation per periodicity, and the minimum wage. Each new event then derives
	 * its integration factor from that employee's vacation table.
	 */
	@Override
	public List<EventoSalarioDto> createSalaryEvents(List<Integer> ids, LocalDate fecha,
			String tipoIncremento, BigDecimal valorIncremento) {
		Assert.notEmpty(ids, "El listado de empleados es inválido");
		Assert.notNull(fecha, "La fecha de aplicación es inválida");
		Assert.hasText(tipoIncremento, "El tipo de incremento es inválido");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(valorIncremento)), "El valor de incremento debe ser igual o mayor que cero");
		List<EmpleadoNominaDto> empleados = new ArrayList<>();
		Map<Integer,EventoSalarioDto> salariosNuevos = new HashMap<>();
		List<String> periodicidades = new ArrayList<>();
		// An unknown id, inactive employee or wrong regime aborts the whole batch before any
		// insert.
		for (Integer empleadoId : ids) {
			EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", empleadoId)));
			Assert.notNull(dto, "El empleado no existe con el id proporcionado");
			Assert.isTrue("Alta".equals(dto.getStatus()), "El status del empleado no es alta: " + dto.getNombre());
			Assert.isTrue(PerceptionTypeCatalog2.isSalary(dto.getRegimenFiscal()), "El empleado no pertenece a sueldos y salarios");
			empleados.add(dto);
			Assert.isNull(findSalaryEventByFilter(CollectionUtils.toList(FilterFactory.eq("e.empleado_id", empleadoId), FilterFactory.eq("e.fecha", fecha))), 
					"El empleado "+dto.getPersonaNombre()+" ya tiene un cambio de sueldo para la fecha indicada");
			// As in the single-employee createSalaryEvent, fecha must be after the latest event
			// overall, which is then also the event in effect on fecha.
			EventoSalarioDto ultimo = searchSalaryEvents(CollectionUtils.toList(FilterFactory.eq("e.empleado_id", empleadoId)),
					CollectionUtils.toList(Order.desc("e.fecha")), 1, -1).get(0);
			Assert.isTrue(fecha.isAfter(ultimo.getFecha()), "El nuevo cambio de salario aplica para una fecha anterior al último registrado para el empleado "+dto.getPersonaNombre());
			// The map holds each employee's latest existing event; its salary is the base the
			// increment rule applies to, and its salary and payment types are reused.
			salariosNuevos.put(empleadoId, ultimo);
			if (!periodicidades.contains(dto.getPeriodicidad())) {
				periodicidades.add(dto.getPeriodicidad());
			}
		}
		// Periods and minimums are resolved once per distinct periodicity, not per employee.
		Map<String,BigDecimal> salariosMinimos = new HashMap<>();
		for (String periodicidad : periodicidades) {
			List<Filter> filtrosPeriodo = CollectionUtils.toList(
					FilterFactory.eq("e.periodicidad", periodicidad), 
					FilterFactory.lte("e.inicio", fecha), 
					FilterFactory.gte("e.termino", fecha));
			PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(filtrosPeriodo);
			if (periodo==null) {
				periodo = globalContext.globalPeriodoNominaDao().findOne(filtrosPeriodo);
				Assert.notNull(periodo, "No ha generado los periodos de nómina para la periodicidad " + periodicidad);
			}
			// Any existing payroll calculation for the period blocks the batch, whether or not it
			// has CFDIs.
			Assert.isNull(empresaContext.calculoNominaDao().findOne(CollectionUtils.toList(
					FilterFactory.eq("e.anio", periodo.getAnio()), 
					FilterFactory.eq("e.periodo", periodo.getPeriodo()),
					FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad()))), 
					"El cálculo de nómina para aplicar la fecha de cambio ya fue realizado para la periodicidad " + periodicidad);
			// The minimum is fetched for zone "A" on fecha. Employees then read it back through
			// their periodicity key.
			salariosMinimos.put(periodicidad, globalContext.globalSalarioMinimoDao().getSalarioMinimo("A", fecha));
		}
		// First pass over the computed salaries: every employee must reach the minimum before any
		// event is inserted.
		for (EmpleadoNominaDto dto : empleados) {
			BigDecimal salarioMinimo = salariosMinimos.get(dto.getPeriodicidad());
			BigDecimal salarioDiario = PayrollReport.applyAmountRule(salariosNuevos.get(dto.getId()).getSalarioDiario(), tipoIncremento, valorIncremento);
			Assert.isTrue(NumericUtils.gte(salarioDiario, salarioMinimo), "El nuevo salario diario ("+FormatUtils.MillionFormat.format(salarioDiario)+") es inferior al mínimo ("+FormatUtils.MillionFormat.format(salarioMinimo)+")");
		}
		// Vacation tables keyed by table name and then by an integer, passed whole to
		// PayrollReport.findVacationTable.
		Map<String, Map<Integer, TablaVacacionesDto>> tablasVacaciones = globalContext.globalTablaVacacionesDao().mapTablas();
		List<EventoSalarioDto> eventos = new ArrayList<>();
		for (EmpleadoNominaDto dto : empleados) {
			// Moves the hire date forward a year at a time until it passes fecha, giving the next
			// anniversary. For hire 2019-05-01 and fecha 2024-02-15 the loop stops at 2024-05-01;
			// for fecha 2024-05-01 it continues to 2025-05-01.
			LocalDate fechaIngreso = dto.getFechaIngreso();
			while (LocalDateUtils.lte(fechaIngreso, fecha)) {
				fechaIngreso = fechaIngreso.plusYears(1);
			}
			// The vacation row for that anniversary year and the employee's current version must
			// exist, or the batch stops at this employee.
			VacacionesDto vacaciones = empresaContext.vacacionesDao().findOne(Filters.on()
					.eq("e.empleado_id", dto.getId())
					.eq("e.anio", fechaIngreso.getYear())
					.eq("e.version", dto.getVersion())
					.get());
			Assert.notNull(vacaciones, "No existe un control de vacaciones para el empleado con el año " + fechaIngreso.getYear());
			// The vacation table is chosen from the vacation row's table name, seniority at
			// anniversary and year, together with the hire date.
			TablaVacacionesDto tabla = PayrollReport.findVacationTable(
					dto.getFechaIngreso(),
					vacaciones.getTabla(), 
					vacaciones.getAntiguedadAniversario(), 
					vacaciones.getAnio(),
					tablasVacaciones);
			final BigDecimal salarioMinimo = salariosMinimos.get(dto.getPeriodicidad());
			EventoSalarioDto ultimo = salariosNuevos.get(dto.getId());
			BigDecimal salarioDiario = PayrollReport.applyAmountRule(ultimo.getSalarioDiario(), tipoIncremento, valorIncremento);
			// The value from PayrollReport.calculateVacationValue becomes the integration factor.
			// The integrated daily salary is salary times factor rounded to 2 decimals, and the
			// contribution base is PayrollReport.cappedProduct of salary, factor and minimum, also
			// rounded to 2.
			BigDecimal factorIntegracion = PayrollReport.calculateVacationValue(dto.getDiasAguinaldo(), tabla, salarioDiario);
			BigDecimal salarioDiarioIntegrado = NumericUtils.bgRound(PayrollReport.multiplyAmounts(salarioDiario, factorIntegracion),2);
			BigDecimal salarioBaseCotizacion = NumericUtils.bgRound(PayrollReport.cappedProduct(salarioDiario, factorIntegracion, salarioMinimo),2);
			
			// This check is repeated inside the insert loop; every employee was already checked
			// against the minimum wage before any insert.
			Assert.isTrue(NumericUtils.gte(salarioDiario, salarioMinimo), "El nuevo salario diario ("+FormatUtils.MillionFormat.format(salarioDiario)+") es inferior al mínimo ("+FormatUtils.MillionFormat.format(salarioMinimo)+")");
			// Each event gets its own sequence id, and the change date fills both fecha and
			// fechaimss.
			int eventoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
	        executeUpdate2(Query
	        		.insert(getConnectionProvider().getDialect(), "eventosalario")
	        		.addValue("id", eventoId)
	        		.addValue("empleado_id", dto.getId())
	        		.addValue("regimenfiscal", dto.getRegimenFiscal())
	        		.addValue("fecha", fecha)
	        		.addValue("fechaimss", fecha)
	        		.addValue("tipoevento", "Modificacion")
	        		.addValue("tipoincremento", tipoIncremento)
	        		.addValue("valorincremento", valorIncremento)
	        		.addValue("salariodiario", salarioDiario)
	        		.addValue("factorintegracion", factorIntegracion)
	        		.addValue("salariodiariointegrado", salarioDiarioIntegrado)
	        		.addValue("salariobasecotizacion", salarioBaseCotizacion)
	        		.addValue("tiposalario", ultimo.getTipoSalario())
	        		.addValue("tipopago", ultimo.getTipoPago()));
	        EventoSalarioDto evento = new EventoSalarioDto();
	        evento.setId(eventoId);
	        
	        evento.setEmpleadoId(dto.getId());
	        evento.setEmpleadoNumero(dto.getNumero());
	        evento.setEmpleadoPeriodicidad(dto.getPeriodicidad());
	        evento.setEmpleadoStatus(dto.getStatus());
	        
	        evento.setPersonaId(dto.getPersonaId());
	        evento.setPersonaNombre(dto.getPersonaNombre());
	        
	        evento.setRegimenFiscal(dto.getRegimenFiscal());
	        evento.setFecha(fecha);
	        evento.setFechaImss(fecha);
	    	evento.setTipoEvento("Modificacion");
	        evento.setTipoIncremento(tipoIncremento);
	        evento.setValorIncremento(valorIncremento);
	        evento.setSalarioDiario(salarioDiario);
	        evento.setFactorIntegracion(factorIntegracion);
	        evento.setSalarioDiarioIntegrado(salarioDiarioIntegrado);
	        evento.setSalarioBaseCotizacion(salarioBaseCotizacion);
	        evento.setTipoSalario(ultimo.getTipoSalario());
	        evento.setTipoPago(ultimo.getTipoPago());
	        eventos.add(evento);
		}
		return eventos;
	}
	
	/**
	 * Salary change for an active assimilated-regime employee. The daily salary is stored as a
	 * fixed increment with zero integration values and null IMSS date, salary type and payment
	 * type. There is no minimum-wage check here, and the same duplicate-date, ordering and
	 * payroll-period rules as createSalaryEvent apply.
	 */
	@Override
	public EventoSalarioDto createAsimiladoSalaryEvent(int id, LocalDate fecha, BigDecimal salarioDiario) {
		Assert.isTrue(id>0, "El id del empleado es cero");
		Assert.notNull(fecha, "La fecha de aplicación es inválida");
		// gteZero lets a salary of exactly zero through.
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(salarioDiario)), "El sueldo del periodo debe ser mayor que cero");
		EmpleadoNominaDto dto = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El empleado no existe con el id proporcionado");
		Assert.isTrue("Alta".equals(dto.getStatus()), "El status del empleado no es alta");
		Assert.isTrue(PerceptionTypeCatalog2.isAssimilated(dto.getRegimenFiscal()), "El empleado no pertenece a asimilables al salario");
		Assert.isNull(findSalaryEventByFilter(CollectionUtils.toList(FilterFactory.eq("e.empleado_id", id), FilterFactory.eq("e.fecha", fecha))), 
				"El empleado ya tiene un cambio de sueldo para la fecha indicada");
		Assert.isTrue(fecha.isAfter(searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", dto.getId())), 
				CollectionUtils.toList(Order.desc("e.fecha")), 1, -1).get(0).getFecha()), "El nuevo cambio de salario aplica para una fecha anterior al último registrado para el empleado "+dto.getPersonaNombre());
		List<Filter> filtrosPeriodo = CollectionUtils.toList(
				FilterFactory.eq("e.periodicidad", dto.getPeriodicidad()), 
				FilterFactory.lte("e.inicio", fecha), 
				FilterFactory.gte("e.termino", fecha));
		PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(filtrosPeriodo);
		if (periodo==null) {
			periodo = globalContext.globalPeriodoNominaDao().findOne(filtrosPeriodo);
			Assert.notNull(periodo, "No ha generado los periodos de nómina");
		}
		CalculoNominaDto calculo = empresaContext.calculoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.anio", periodo.getAnio()), 
				FilterFactory.eq("e.periodo", periodo.getPeriodo()),
				FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
		if (calculo!=null) {
			Assert.isTrue(queryInt(Query
					.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", dto.getId()))
					.add(Restrictions.eq("e.calculo_id", calculo.getId()))) == 0, 
					"Ya se realizó el cálculo de nómina para el empleado");
		}
        // The returned DTO mirrors these columns, including the nulls.
        int eventoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        executeUpdate2(Query
        		.insert(getConnectionProvider().getDialect(), "eventosalario")
        		.addValue("id", eventoId)
        		.addValue("empleado_id", dto.getId())
        		.addValue("regimenfiscal", dto.getRegimenFiscal())
        		.addValue("fecha", fecha)
        		.addValue("fechaimss", null)
        		.addValue("tipoevento", "Modificacion")
        		.addValue("tipoincremento", "Fijo")
        		.addValue("valorincremento", salarioDiario)
        		.addValue("salariodiario", salarioDiario)
        		.addValue("factorintegracion", NumericUtils.ZERO)
        		.addValue("salariodiariointegrado", NumericUtils.ZERO)
        		.addValue("salariobasecotizacion", NumericUtils.ZERO)
        		.addValue("tiposalario", null)
        		.addValue("tipopago", null));
        EventoSalarioDto evento = new EventoSalarioDto();
        evento.setId(eventoId);
        
        evento.setEmpleadoId(dto.getId());
        evento.setEmpleadoNumero(dto.getNumero());
        evento.setEmpleadoPeriodicidad(dto.getPeriodicidad());
        evento.setEmpleadoStatus(dto.getStatus());
        
        evento.setPersonaId(dto.getPersonaId());
        evento.setPersonaNombre(dto.getPersonaNombre());
        
        evento.setRegimenFiscal(dto.getRegimenFiscal());
        evento.setFecha(fecha);
        evento.setFechaImss(null);
    	evento.setTipoEvento("Modificacion");
        evento.setTipoIncremento("Fijo");
        evento.setValorIncremento(salarioDiario);
        evento.setSalarioDiario(salarioDiario);
        evento.setFactorIntegracion(NumericUtils.ZERO);
        evento.setSalarioDiarioIntegrado(NumericUtils.ZERO);
        evento.setSalarioBaseCotizacion(NumericUtils.ZERO);
        evento.setTipoSalario(null);
        evento.setTipoPago(null);
        return evento;
	}
	
	/**
	 * Deletes a "Modificacion" event; "Alta" and "Baja" events cannot be removed here. The event
	 * must be the employee's latest, must not predate the latest "Baja" when the employee is in
	 * "Baja", and its payroll period must not already have a CFDI for the employee.
	 */
	@Override
	public void cancelSalaryEvent(int id) {
		EventoSalarioDto dto = findSalaryEventByFilter(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El cambio de salario no existe con el id proporcionado");
		Assert.isTrue("Modificacion".equals(dto.getTipoEvento()), "Solamente cambios de tipo Modificacion se pueden eliminar");
		// For an employee in "Baja", a modification dated on the baja day is still allowed, since
		// only strictly earlier dates are refused.
		if ("Baja".equals(dto.getEmpleadoStatus())) {
			EventoSalarioDto baja = searchSalaryEvents(
					CollectionUtils.toList(FilterFactory.eq("e.empleado_id", dto.getEmpleadoId()), FilterFactory.eq("e.tipoevento", "Baja")),
					CollectionUtils.toList(Order.desc("e.fecha")), 1, -1)
					.get(0);
			Assert.isTrue(!dto.getFecha().isBefore(baja.getFecha()), "La modificación es anterior a la última baja");
		}
		// Comparing ids against the newest event removes changes from the end only, so the
		// remaining history stays ordered.
		EventoSalarioDto ultimo = searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", dto.getEmpleadoId())), 
				CollectionUtils.toList(Order.desc("e.fecha")), 1, -1)
				.get(0);
		Assert.isTrue(dto.getId()==ultimo.getId(), "Solamente se puede eliminar el último cambio registrado");
		// The period is resolved from the event's own date and the employee's periodicity, company
		// periods first, then global.
		List<Filter> filtrosPeriodo = CollectionUtils.toList(
				FilterFactory.eq("e.periodicidad", dto.getEmpleadoPeriodicidad()), 
				FilterFactory.lte("e.inicio", dto.getFecha()), 
				FilterFactory.gte("e.termino", dto.getFecha()));
		PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(filtrosPeriodo);
		if (periodo==null) {
			periodo = globalContext.globalPeriodoNominaDao().findOne(filtrosPeriodo);
			Assert.notNull(periodo, "No ha generado los periodos de nómina para la periodicidad " + dto.getEmpleadoPeriodicidad());
		}
		CalculoNominaDto calculo = empresaContext.calculoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.anio", periodo.getAnio()), 
				FilterFactory.eq("e.periodo", periodo.getPeriodo()),
				FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
		if (calculo!=null) {
			Assert.isTrue(queryInt(Query
					.select(getConnectionProvider().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*"))
					.add(Restrictions.eq("e.empleado_id", dto.getEmpleadoId()))
					.add(Restrictions.eq("e.calculo_id", calculo.getId()))) == 0, 
					"Ya se realizó el cálculo de nómina para el empleado");
		}
        // Only the event row is deleted; empleadonomina salary columns are not modified here.
        executeUpdate2(Query
        		.delete(getConnectionProvider().getDialect(), "eventosalario")
        		.add(Restrictions.eq("id", dto.getId())));
	}
	
	/**
	 * Joins persona and sucursal just as findPage does, so the same filters on the p and su
	 * aliases work for both count and list.
	 */
	@Override
	public int count(List<Filter> filters) {
		Query query = Query
				.select(getConnectionProvider().getDialect(), "empleadonomina as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("persona as p", "p.id", "e.persona_id")
				.leftJoin("sucursal as su", "su.id", "e.sucursal_id");
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Loads employees with persona and sucursal data joined. Column aliases such as personaId,
	 * sucursal and personaNombre are the names EmpleadoNominaRowMapper reads, so a renamed alias
	 * must change in both places.
	 */
	@Override
	public List<EmpleadoNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query
				.select(getConnectionProvider().getDialect(), "empleadonomina as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.persona_id", "personaId"))
						.add(Projections.property("e.nombre"))
						.add(Projections.property("e.paterno"))
						.add(Projections.property("e.materno"))
						.add(Projections.property("e.numero"))
						.add(Projections.property("e.sexo"))
						.add(Projections.property("e.estadonacimiento"))
						.add(Projections.property("e.fechanacimiento"))
						.add(Projections.property("e.fechaingreso"))
						.add(Projections.property("e.fechaaltaimss"))
						.add(Projections.property("e.regimenfiscalempresa"))
						.add(Projections.property("e.regimenfiscal"))
						.add(Projections.property("e.sindicalizado"))
						.add(Projections.property("e.registropatronal"))
						.add(Projections.property("e.imss"))
						.add(Projections.property("e.infonavit"))
						.add(Projections.property("e.fonacot"))
						.add(Projections.property("e.departamento"))
						.add(Projections.property("e.puesto"))
						.add(Projections.property("e.tipocontrato"))
						.add(Projections.property("e.jornada"))
						.add(Projections.property("e.periodicidad"))
						.add(Projections.property("e.clabe"))
						.add(Projections.property("e.banco"))
						.add(Projections.property("e.diasaguinaldo"))
						.add(Projections.property("e.tablavacaciones"))
						.add(Projections.property("e.zonaeconomica"))
						.add(Projections.property("su.id", "sucursalId"))
						.add(Projections.property("su.alias", "sucursal"))
						.add(Projections.property("e.calculoanual"))
						.add(Projections.property("e.calcularsubsidio"))
						.add(Projections.property("e.diadescanso"))
						.add(Projections.property("e.tasaisn"))
						.add(Projections.property("e.ministroculto"))
						.add(Projections.property("e.extra"))
						.add(Projections.property("e.status"))
						.add(Projections.property("e.cfdiserie"))
						.add(Projections.property("e.cfdiformapago"))
						.add(Projections.property("e.cfdicondicionespago"))
						.add(Projections.property("e.cfdimetodopago"))
						.add(Projections.property("e.cfdicuentapago"))
						.add(Projections.property("e.redondeo"))
						.add(Projections.property("e.fechabaja"))
						.add(Projections.property("e.motivobaja"))
						.add(Projections.property("e.version"))
						.add(Projections.property("p.nombre", "personaNombre"))
						.add(Projections.property("p.rfc", "personaRfc"))
						.add(Projections.property("p.curp", "personaCurp"))
						.add(Projections.property("p.clientecorreoventas", "personaCorreoVentas")))
				.leftJoin("persona as p", "p.id", "e.persona_id")
				.leftJoin("sucursal as su", "su.id", "e.sucursal_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		// Filters and orders are applied after the joins, so they may use the e, p and su aliases.
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new EmpleadoNominaRowMapper());
	}

	/**
	 * Runs findPage with page size and number 0 and no order, then passes the list to
	 * singleOrNull. The filters are expected to match at most one employee.
	 */
	public EmpleadoNominaDto findOne(List<Filter> filters) {
		return singleOrNull(findPage(filters, null, 0, 0));
	}
	
	/**
	 * Uses the same joins as searchSalaryEvents, so filters on the e, empl and p aliases work in
	 * both.
	 */
	@Override
    public int countSalaryEvents(List<Filter> filters) {
    	Query query = Query
    			.select(getConnectionProvider().getDialect(), "eventosalario as e")
    			.setProjection(Projections.count("e.id"))
    			.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
    			.leftJoin("persona as p", "p.id", "empl.persona_id");
    	applyFilters(query, filters);
    	return queryInt(query);
	}
	
	/**
	 * Lists salary events with employee number, periodicity and status plus persona name joined
	 * in. The write methods call it with an empleado_id filter and fecha descending at page size 1
	 * to get the latest event.
	 */
	@Override
	public List<EventoSalarioDto> searchSalaryEvents(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query
				.select(getConnectionProvider().getDialect(), "eventosalario as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("empl.id", "empleadoId"))
						.add(Projections.property("empl.numero", "empleadoNumero"))
						.add(Projections.property("empl.periodicidad", "empleadoPeriodicidad"))
						.add(Projections.property("empl.status", "empleadoStatus"))
						.add(Projections.property("p.id", "personaId"))
						.add(Projections.property("p.nombre", "personaNombre"))
						.add(Projections.property("e.regimenfiscal"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.fechaimss"))
						.add(Projections.property("e.tipoevento"))
						.add(Projections.property("e.tipoincremento"))
						.add(Projections.property("e.valorincremento"))
						.add(Projections.property("e.salariodiario"))
						.add(Projections.property("e.factorintegracion"))
						.add(Projections.property("e.salariodiariointegrado"))
						.add(Projections.property("e.salariobasecotizacion"))
						.add(Projections.property("e.tiposalario"))
						.add(Projections.property("e.tipopago")))
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
    			.leftJoin("persona as p", "p.id", "empl.persona_id")
    			.setPageSize(pageSize)
    			.setPageNumber(pageNumber);
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new EventoSalarioRowMapper());
	}
	
	/**
	 * Unpaged, unordered search passed to singleOrNull; callers filter by event id or by employee
	 * and exact date.
	 */
	@Override
	public EventoSalarioDto findSalaryEventByFilter(List<Filter> filters) {
		return singleOrNull(searchSalaryEvents(filters, null, 0, 0));
	}
	
	/**
	 * Returns the event in force on fecha: the latest one dated on or before it, via page size 1
	 * ordered by fecha descending. It is also used to find the salary in effect at a given day.
	 */
	@Override
	public EventoSalarioDto findSalaryEventOn(int id, LocalDate fecha) {
		return singleOrNull(searchSalaryEvents(
				CollectionUtils.toList(FilterFactory.eq("e.empleado_id", id),FilterFactory.lte("e.fecha", fecha)), 
				CollectionUtils.toList(Order.desc("e.fecha")), 1, 0));
	}
	
	/**
	 * Returns the distinct non-null motivobaja values stored on employee rows, sorted ascending;
	 * the eventosalario table is not queried.
	 */
	@Override
	public List<String> listSalaryEventCodes() {
		return queryList(Query
				.select(getConnectionProvider().getDialect(), "empleadonomina as e")
				.setProjection(Projections.distinct("e.motivobaja"))
				.add(Restrictions.isNotNull("e.motivobaja"))
				.sortAsc("e.motivobaja")
				, new StringRowMapper());
	}

	/**
	 * Raw-typed entry point that delegates to findOne.
	 */
	public Object findByCriteria(List filters) {
		return findOne(filters);		
	}

}
