/*
 * Contract of the remote service. It covers person and income-document maintenance, CFDI XML and
 * PDF generation, email notification and cancellation of incomes, and catalog queries built from
 * the querier's Filter and Order lists. It also handles a SAT portal connection. Records cross it
 * as int ids, and portal connections as a String connId.
 */
package com.belnovio.cofac.api;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.support.PortalSatDtoSupport;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Servicio que el programa publica por HTTP (HttpExporterContext, "remApi") para que otro programa
 * cree y consulte personas e ingresos de la empresa y use la conexión al portal del SAT.
 */
public interface RemoteApi {

	int crearPersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios);

	void editarPersona(PersonaDto dto, List<DomicilioFiscalDto> domicilios);

	void eliminarPersona(int personaId);

	int crearIngreso(IngresoDto dto, List<PartidaIngresoDto> partidas);

	void editarIngreso(IngresoDto dto, List<PartidaIngresoDto> partidas);

	void eliminarIngreso(int ingresoId);

	/**
	 * crearIngresoXml takes a connId, while asignarIngresoXml takes XML bytes the caller already
	 * has; both return a CrearXmlCfdi.
	 */
	CrearXmlCfdi crearIngresoXml(int ingresoId, String connId);

	CrearXmlCfdi asignarIngresoXml(int ingresoId, byte[] xml);

	byte[] crearIngresoPdf(int ingresoId);

	void eliminarIngresoPdf(int ingresoId);

	/**
	 * Both notification methods take a cuentaId with recipient, title and body; obtenerEnvios
	 * returns the CuentaCorreoDto entries for a cuentaId.
	 */
	void notificarIngreso(int cuentaId, int ingresoId, String correo, String titulo, String cuerpo);

	void setIngresoEnviado(int ingresoId, String correo);

	void cancelarIngreso(int ingresoId, String connId);

	int asignarIngresoCancelacion(int ingresoId, String connId);

	String notificarIngresoCancelacion(int cuentaId, int ingresoId, String correo, String titulo, String cuerpo);

	/**
	 * Each catalog count pairs with a list method taking the same filters plus orders, offset and
	 * limit. This allows paging: count once, then fetch pages.
	 */
	int obtenerPersonaCantidadParaCatalogo(List<Filter> filters);

	List<PersonaDto> obtenerPersonaListaParaCatalogo(List<Filter> filters, List<Order> orders, int offset, int limit);

	PersonaDto obtenerPersona(List<Filter> filters);

	DomicilioFiscalDto obtenerPersonaDomicilioFiscal(List<Filter> filters);

	List<DomicilioFiscalDto> obtenerPersonaDomiciliosFiscales(List<Filter> filters, List<Order> orders);

	/**
	 * Overloaded on the number of string parameters; which fields they match is left to the
	 * implementation.
	 */
	boolean obtenerIngresoExiste(String parametro1, String parametro2, String parametro3);

	boolean obtenerIngresoExiste(String parametro);

	int obtenerIngresoCantidadParaCatalogo(List<Filter> filters);

	List<IngresoDto> obtenerIngresoListaParaCatalogo(List<Filter> filters, List<Order> orders, int offset, int limit);

	IngresoDto obtenerIngresoPorFiltros(List<Filter> filters);

	List<String> obtenerIngresoHistorialImpuestos();

	List<String> obtenerIngresoHistorialFormaPago(String busqueda);

	List<String> obtenerIngresoHistorialCondicionesPago(String busqueda);

	List<String> obtenerIngresoHistorialMetodoPago(String busqueda, int tipo);

	List<String> obtenerIngresoHistorialCuentaPago(String busqueda, int inicio);

	List<String> obtenerIngresoHistorialMoneda(String busqueda);

	List<String> obtenerIngresoHistorialConceptoNomina();

	byte[] obtenerArchivoPdfPreview(int ingresoId);

	ArchivoDto obtenerArchivo(int archivoId);

	List<CuentaCorreoDto> obtenerEnvios(int cuentaId);

	SucursalDto obtenerSucursal(int sucursalId);

	String obtenerConfString(String clave);

	/**
	 * confirmarConexionPortalCfdi takes a captcha text alongside connId and returns bytes, and
	 * terminarConexionPortalCfdi takes only connId.
	 */
	PortalSatDtoSupport crearConexionPortalCfdi();

	byte[] confirmarConexionPortalCfdi(String connId, String captcha);

	void terminarConexionPortalCfdi(String connId);
}
