/*
 * Exposes the company's person and income (ingreso) records, files, settings and the tax portal
 * session to remote callers, passing each argument straight to a DAO fetched from
 * EmpresaDataContext at call time. Mail accounts are read through GlobalDataContext, and
 * AppContext supplies only the company id. Methods that write records carry @Transactional, while
 * the catalogue and lookup reads, the two PDF methods and the three portal methods open no
 * transaction here. No state is kept between calls apart from the injected contexts. Call order
 * matters only where callers pair calls: a catalogue count with its page, and portal confirm with
 * disconnect on one connId.
 */
package com.belnovio.cofac.remote;

import com.belnovio.cofac.api.RemoteApi;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.support.PortalSatDtoSupport;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Thin remote facade: each call logs at debug level and hands off to a DAO from the company
 * context (empresaData), or from the global context for mail accounts. Transaction boundaries are
 * set here, not by callers.
 */
public class RemoteApiImpl implements RemoteApi {
	/**
	 * Instance field, not static; log4j's getLogger returns the same named logger for every
	 * instance, so all instances write to the RemoteApiImpl category.
	 */
	Logger logger = Logger.getLogger(RemoteApiImpl.class);
	/**
	 * Used only by obtenerEnvios, for mail accounts.
	 */
	@Autowired private GlobalDataContext globalData;
	/**
	 * Source of every other DAO; each method asks it for its DAO at call time instead of holding
	 * one.
	 */
	@Autowired private EmpresaDataContext empresaData;
	/**
	 * Read only in eliminarIngresoPdf, where it supplies the company id that, with a uuid, keys
	 * the PDF cache.
	 */
	@Autowired private AppContext appContext;
	
	/**
	 * Spring applies this only when the call enters through the bean's proxy, so a call from
	 * another method of this class runs without it. By Spring's default an unchecked exception
	 * from the DAO rolls the transaction back.
	 */
	@Transactional
	@Override
	public int crearPersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
		logger.debug("### crearPersona");
		logger.debug("# dto: " + dto);
		logger.debug("# doms: " + domicilios);
		// The person and its address list go to a single DAO call, so both are written in the same
		// transaction; the int from crear is returned unchanged.
		return empresaData.personaDao().crear(dto, domicilios);
	}
	@Transactional
	@Override
	public void editarPersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios) {
		logger.debug("### editarPersona");
		logger.debug("# dto: " + dto);
		logger.debug("# doms: " + domicilios);
		empresaData.personaDao().editar(dto, domicilios);
	}
	@Transactional
	@Override
	public void eliminarPersona(int personaId) {
		logger.debug("### eliminarPersona");
		logger.debug("# personaId: " + personaId);
		empresaData.personaDao().eliminar(personaId);
	}
	
	
	/**
	 * partidas must not be null: its size is logged before the DAO runs, so null fails with
	 * NullPointerException inside the transaction. The third DAO argument is always null from this
	 * facade.
	 */
	@Transactional
	public int crearIngreso(IngresoDto dto, List<PartidaIngresoDto> partidas) {
		logger.debug("### crearIngreso");
		logger.debug("# dto: " + dto);
		logger.debug("# partidas: " + partidas.size());
		return empresaData.ingresoDao().saveWithDetails(dto, partidas, null);
	}
	/**
	 * Same non-null rule for partidas as in crearIngreso.
	 */
	@Transactional
	public void editarIngreso(IngresoDto dto, List<PartidaIngresoDto> partidas) {
		logger.debug("### editarIngreso");
		logger.debug("# dto: " + dto);
		logger.debug("# partidas: " + partidas.size());
		empresaData.ingresoDao().updateWithDetails(dto, partidas, null);
	}
	/**
	 * Same proxy and rollback rules as crearPersona; only the id reaches the DAO.
	 */
	@Transactional
	public void eliminarIngreso(int ingresoId) {
		logger.debug("### eliminarIngreso");
		logger.debug("# ingresoId: " + ingresoId);
		empresaData.ingresoDao().deleteIncome(ingresoId);
	}
	@Transactional(readOnly = false)
	public CrearXmlCfdi crearIngresoXml(int ingresoId, String connId) {
		logger.debug("### crearIngresoXml");
		logger.debug("# ingresoId: " + ingresoId);
		logger.debug("# connId: " + connId);
		// connId is only logged; loadXmlDto receives just ingresoId.
		return empresaData.ingresoDao().loadXmlDto(ingresoId);
	}
	@Transactional(readOnly = false)
	public CrearXmlCfdi asignarIngresoXml(int ingresoId, byte[] xml) {
		logger.debug("### asignarIngresoXml");
		logger.debug("# ingresoId: " + ingresoId);
		// The xml bytes are not logged, only the id; saveXml's result goes back to the caller as
		// is.
		return empresaData.ingresoDao().saveXml(ingresoId, xml);
	}
	public byte[] crearIngresoPdf(int ingresoId) {
		logger.debug("### crearIngresoPdf");
		logger.debug("# ingresoId: " + ingresoId);
		return empresaData.ingresoDao().findXml(ingresoId);
	}
	/**
	 * Likewise starts no transaction of its own.
	 */
	public void eliminarIngresoPdf(int ingresoId) {
		logger.debug("### eliminarIngresoPdf");
		logger.debug("# ingresoId: " + ingresoId);
		// getOneById runs first to read the record's uuid, and the cache entry removed is the one
		// keyed by the current company id and that uuid. Only the cached PDF is targeted here.
		ReportCache.deleteCachedPdf(appContext.getEmpresaId(), empresaData.ingresoDao().getOneById(ingresoId).getUuid());
	}
	@Transactional(readOnly = false)
	@Override
	public void notificarIngreso(int cuentaId, int ingresoId, String correo, String titulo, String cuerpo) {
		// cuerpo is logged in full at debug level together with the address and title.
		logger.debug("### notificarIngreso");
		logger.debug("# cuentaId: " + cuentaId);
		logger.debug("# ingresoId: " + ingresoId);
		logger.debug("# correo: " + correo);
		logger.debug("# titulo: " + titulo);
		logger.debug("# cuerpo: " + cuerpo);
		empresaData.ingresoDao().setStamp(cuentaId, ingresoId, correo, titulo, cuerpo);
	}
	@Transactional(readOnly = false)
	@Override
	public void setIngresoEnviado(int ingresoId, String correo) {
		logger.debug("### setIngresoEnviado");
		logger.debug("# ingresoId: " + ingresoId);
		logger.debug("# correo: " + correo);
		empresaData.ingresoDao().setCancelReason(ingresoId, correo);
	}
	@Transactional(readOnly = false)
	@Override
	public void cancelarIngreso(int ingresoId, String connId) {
		logger.debug("### cancelarIngreso");
		logger.debug("# ingresoId: " + ingresoId);
		logger.debug("# connId: " + connId);
		throw new RuntimeException("no soportado");
	}
	@Transactional(readOnly = false)
	@Override
	public int asignarIngresoCancelacion(int ingresoId, String connId) {
		logger.debug("### asignarIngresoCancelacion");
		logger.debug("# ingresoId: " + ingresoId);
		logger.debug("# connId: " + connId);
		// connId is logged but not passed on; the int from downloadAcuse is returned unchanged.
		return empresaData.ingresoDao().downloadAcuse(ingresoId);
	}
	/**
	 * Unlike notificarIngreso, cuerpo is passed on but not logged.
	 */
	@Transactional(readOnly = false)
	@Override
	public String notificarIngresoCancelacion(int cuentaId, int ingresoId, String correo, String titulo, String cuerpo) {
		logger.debug("### notificarIngresoCancelacion");
		logger.debug("# cuentaId: " + cuentaId);
		logger.debug("# ingresoId: " + ingresoId);
		logger.debug("# correo: " + correo);
		logger.debug("# titulo: " + titulo);
		return empresaData.ingresoDao().formatStamp(cuentaId, ingresoId, correo, titulo , cuerpo);
	}
	/**
	 * Count side of catalogue paging. Give it the same filters as obtenerPersonaListaParaCatalogo
	 * so the total matches the pages. Neither read starts a transaction here, so the count and the
	 * page are separate calls.
	 */
	@Override
	public int obtenerPersonaCantidadParaCatalogo(List<Filter> filters) {
		logger.debug("### obtenerPersonaCantidadParaCatalogo");
		return empresaData.personaDao().obtenerCantidadParaCatalogo(filters);
	}
	@Override
	public List<PersonaDto> obtenerPersonaListaParaCatalogo(List<Filter> filters, List<Order> orders, int offset, int limit) {
		logger.debug("### obtenerPersonaListaParaCatalogo");
		return empresaData.personaDao().obtenerListaParaCatalogo(filters, orders, offset, limit);
	}
	@Override
	public PersonaDto obtenerPersona(List<Filter> filters) {
		logger.debug("### obtenerPersona");
		return empresaData.personaDao().obtenerPersona(filters);
	}
	@Override
	public DomicilioFiscalDto obtenerPersonaDomicilioFiscal(List<Filter> filters) {
		logger.debug("### obtenerPersonaDomicilio");
		return empresaData.personaDao().obtenerDomicilioFiscal(filters);
	}
	@Override
	public List<DomicilioFiscalDto> obtenerPersonaDomiciliosFiscales(List<Filter> filters, List<Order> orders) {
		logger.debug("### obtenerPersonaDomicilios");
		return empresaData.personaDao().obtenerDomiciliosFiscales(filters, orders);
	}	
	@Override
	public boolean obtenerIngresoExiste(String parametro1, String parametro2, String parametro3) {
		// Both overloads log the same tag, so the debug log does not show which ran; this one
		// hands all three strings together to existsByFields.
		logger.debug("### obtenerIngresoExiste");
		return empresaData.ingresoDao().existsByFields(parametro1, parametro2, parametro3);
	}
	@Override
	public boolean obtenerIngresoExiste(String parametro) {
		logger.debug("### obtenerIngresoExiste");
		// Single-string overload: the value is checked as a uuid.
		return empresaData.ingresoDao().existsByUuid(parametro);
	}
	@Override
	public int obtenerIngresoCantidadParaCatalogo(List<Filter> filters) {
		logger.debug("### obtenerIngresoCantidadParaCatalogo");
		// Count side of the income catalogue. Give it the same filters as
		// obtenerIngresoListaParaCatalogo; since neither call opens a transaction here, the count
		// and the page are separate reads.
		return empresaData.ingresoDao().getCount(filters);
	}
	@Override
	public List<IngresoDto> obtenerIngresoListaParaCatalogo(List<Filter> filters, List<Order> orders, int offset, int limit) {
		logger.debug("### obtenerIngresoListaParaCatalogo");
		// filters, orders, offset and limit pass through untouched, so paging rules are those of
		// getList.
		return empresaData.ingresoDao().getList(filters, orders, offset, limit);
	}
	@Override
	public IngresoDto obtenerIngresoPorFiltros(List<Filter> filters) {
		logger.debug("### obtenerIngresoPorFiltros");
		// Returns the DAO's single result for the filters; how none or several matches are handled
		// is left to getOne.
		return empresaData.ingresoDao().getOne(filters);
	}
	/**
	 * The key passed to obtenerHistorial is a fixed literal; no caller input reaches it.
	 */
	@Override
	public List<String> obtenerIngresoHistorialImpuestos(){
		logger.debug("### obtenerIngresoHistorialImpuestos");
		return empresaData.impuestoDao().obtenerHistorial("__5003__");
	}
	@Override
	public List<String> obtenerIngresoHistorialFormaPago(String busqueda) {
		logger.debug("### obtenerIngresoHistorialFormaPago");
		return Collections.emptyList();
	}
	@Override
	public List<String> obtenerIngresoHistorialCondicionesPago(String busqueda) {
		logger.debug("### obtenerIngresoHistorialCondicionesPago");
		return empresaData.ingresoDao().findUuidListAlt(busqueda);
	}
	@Override
	public List<String> obtenerIngresoHistorialMetodoPago(String busqueda, int tipo) {
		logger.debug("### obtenerIngresoHistorialMetodoPago");
		return Collections.emptyList();
	}
	@Override
	public List<String> obtenerIngresoHistorialCuentaPago(String busqueda, int inicio) {
		logger.debug("### obtenerIngresoHistorialCuentaPago");
		return Collections.emptyList();
	}
	@Override
	public List<String> obtenerIngresoHistorialMoneda(String busqueda) {
		logger.debug("### obtenerIngresoHistorialMoneda");
		return Collections.emptyList();
	}
	@Override
	public List<String> obtenerIngresoHistorialConceptoNomina() {
		logger.debug("### obtenerIngresoHistorialConceptoNomina");
		return Collections.emptyList();
	}
	@Override
	public byte[] obtenerArchivoPdfPreview(int ingresoId) {
		logger.debug("### obtenerArchivoPdfPreview");
		// Bytes come straight from findPdf, with no transaction and no use of the report cache.
		return empresaData.ingresoDao().findPdf(ingresoId);
	}
	@Override
	public ArchivoDto obtenerArchivo(int archivoId) {
		logger.debug("### obtenerArchivo");
		// Fetched by id through the company DAO, with no transaction of its own.
		return empresaData.archivoDao().getArchivo(archivoId);
	}
	@Override
	public List<CuentaCorreoDto> obtenerEnvios(int cuentaId) {
		logger.debug("### obtenerEnvios");
		// The one call here that reads from globalData instead of empresaData; cuentaId goes to
		// findByCompany as given.
		return globalData.globalCuentaCorreoDao().findByCompany(cuentaId);
	}
	/**
	 * Builds a one-element filter list, "e.id" equal to sucursalId, and reuses the filter-based
	 * lookup.
	 */
	@Override
	public SucursalDto obtenerSucursal(int sucursalId) {
		logger.debug("### obtenerSucursal");
		return empresaData.sucursalDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", sucursalId)}));
	}
	@Override
	public String obtenerConfString(String clave) {
		logger.debug("### obtenerConfString");
		// Reads one configuration value by key; the key itself is not logged.
		return empresaData.configuracionDao().getString(clave);
	}
	
	/**
	 * Both flags are always false for connections made through this facade.
	 */
	@Override
	public PortalSatDtoSupport crearConexionPortalCfdi() {
		logger.debug("### crearConexionPortalCfdi");
		return empresaData.portalCfdiDao().connect(false, false);
	}
	/**
	 * connId names the portal connection for this call and for terminarConexionPortalCfdi. The
	 * captcha is written to the debug log as received.
	 */
	@Override
	public byte[] confirmarConexionPortalCfdi(String connId, String captcha) {
		logger.debug("### confirmarConexionPortalCfdi");
		logger.debug("# connId: " + connId);
		logger.debug("# captcha: " + captcha);
		// Returns the byte array from submitCaptcha unchanged.
		return empresaData.portalCfdiDao().submitCaptcha(connId, captcha);
	}
	@Override
	public void terminarConexionPortalCfdi(String connId) {
		logger.debug("### terminarConexionPortalCfdi");
		logger.debug("# connId: " + connId);
		// Releases the connection named by connId; nothing is returned, so any failure reaches the
		// caller only as an exception from disconnect.
		empresaData.portalCfdiDao().disconnect(connId);
	}
	
	
}
