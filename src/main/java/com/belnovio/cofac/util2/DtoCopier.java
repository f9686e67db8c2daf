/*
 * Static copy methods that each build a new DTO of the same type as their argument and transfer a
 * fixed list of properties through getter and setter pairs. copyPersonaFields is the one method
 * that returns nothing: it fills an existing object and is shared by copyPersona and copyOperador.
 * Two methods do more than transfer values: copyIngreso parses its extra text as JSON and drops
 * four keys, and copyPartidaIngreso builds a new nested IeduDto instead of passing the source's
 * along. The methods share no state and need no call order. Every method reads from its argument
 * without a null check, so a null argument throws a NullPointerException.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.support.OperadorDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Field-by-field copy utility for DTO objects.
 */
public class DtoCopier {

	// --- Global / Fiscal ---

	public static IsrRetencionesDto copyIsrRetenciones(IsrRetencionesDto dto) {
		// Seven properties go across: id, periodicidad, anio and the bracket values. No check is
		// made that limiteInferior is at most limiteSuperior, so the copy reproduces whatever
		// bracket the source holds.
		IsrRetencionesDto result = new IsrRetencionesDto();
		result.setId(dto.getId());
		result.setPeriodicidad(dto.getPeriodicidad());
		result.setAnio(dto.getAnio());
		result.setLimiteInferior(dto.getLimiteInferior());
		result.setLimiteSuperior(dto.getLimiteSuperior());
		result.setCuotaFija(dto.getCuotaFija());
		result.setPorcentajeExcedente(dto.getPorcentajeExcedente());
		return result;
	}

	/**
	 * The same bracket layout as copyIsrRetenciones, plus aplicaPara, so the copy carries eight
	 * properties.
	 */
	public static IsrProvisionesDto copyIsrProvisiones(IsrProvisionesDto dto) {
		IsrProvisionesDto result = new IsrProvisionesDto();
		result.setId(dto.getId());
		result.setAplicaPara(dto.getAplicaPara());
		result.setPeriodicidad(dto.getPeriodicidad());
		result.setAnio(dto.getAnio());
		result.setLimiteInferior(dto.getLimiteInferior());
		result.setLimiteSuperior(dto.getLimiteSuperior());
		result.setCuotaFija(dto.getCuotaFija());
		result.setPorcentajeExcedente(dto.getPorcentajeExcedente());
		return result;
	}

	/**
	 * The annual table has no periodicidad, so only id, anio and the four bracket values are
	 * transferred.
	 */
	public static IsrAnualDto copyIsrAnual(IsrAnualDto dto) {
		IsrAnualDto result = new IsrAnualDto();
		result.setId(dto.getId());
		result.setAnio(dto.getAnio());
		result.setLimiteInferior(dto.getLimiteInferior());
		result.setLimiteSuperior(dto.getLimiteSuperior());
		result.setCuotaFija(dto.getCuotaFija());
		result.setPorcentajeExcedente(dto.getPorcentajeExcedente());
		return result;
	}

	/**
	 * The bracket here ends in a single subsidio amount instead of a cuotaFija and
	 * porcentajeExcedente pair.
	 */
	public static SubsidioEmpleoDto copySubsidioEmpleo(SubsidioEmpleoDto dto) {
		SubsidioEmpleoDto result = new SubsidioEmpleoDto();
		result.setId(dto.getId());
		result.setPeriodicidad(dto.getPeriodicidad());
		result.setAnio(dto.getAnio());
		result.setLimiteInferior(dto.getLimiteInferior());
		result.setLimiteSuperior(dto.getLimiteSuperior());
		result.setSubsidio(dto.getSubsidio());
		return result;
	}

	/**
	 * desde and hasta are passed through unchanged, with no check that one precedes the other. Two
	 * sources that differ only in zona therefore yield two copies that differ only in zona.
	 */
	public static SalarioMinimoDto copySalarioMinimo(SalarioMinimoDto dto) {
		SalarioMinimoDto result = new SalarioMinimoDto();
		result.setId(dto.getId());
		result.setZona(dto.getZona());
		result.setAnio(dto.getAnio());
		result.setDesde(dto.getDesde());
		result.setHasta(dto.getHasta());
		result.setSalario(dto.getSalario());
		return result;
	}

	/**
	 * The seniority range and its diasVacaciones and prima are copied as a unit. The range is not
	 * checked, so an antiguedadInicial above antiguedadFinal survives the copy.
	 */
	public static TablaVacacionesDto copyTablaVacaciones(TablaVacacionesDto dto) {
		TablaVacacionesDto result = new TablaVacacionesDto();
		result.setId(dto.getId());
		result.setNombre(dto.getNombre());
		result.setAntiguedadInicial(dto.getAntiguedadInicial());
		result.setAntiguedadFinal(dto.getAntiguedadFinal());
		result.setDiasVacaciones(dto.getDiasVacaciones());
		result.setPrima(dto.getPrima());
		return result;
	}

	/**
	 * The inactive flag is read through isInactiva and written back unchanged, so copying an
	 * inactive company gives an inactive copy.
	 */
	public static EmpresaDto copyEmpresa(EmpresaDto dto) {
		EmpresaDto result = new EmpresaDto();
		result.setId(dto.getId());
		result.setAlias(dto.getAlias());
		result.setRfc(dto.getRfc());
		result.setNombre(dto.getNombre());
		result.setInactiva(dto.isInactiva());
		return result;
	}

	/**
	 * Like copyImpuesto, and unlike every other copy method here, this sets no id. The result
	 * carries only codigo, enteros and decimales.
	 */
	public static MonedaDto copyMoneda(MonedaDto dto) {
		MonedaDto result = new MonedaDto();
		result.setCodigo(dto.getCodigo());
		result.setEnteros(dto.getEnteros());
		result.setDecimales(dto.getDecimales());
		return result;
	}

	/**
	 * Only id, nombre and ruta are transferred. Nothing is read from or written to the path the
	 * ruta value names.
	 */
	public static ArchivoDto copyArchivo(ArchivoDto dto) {
		ArchivoDto result = new ArchivoDto();
		result.setId(dto.getId());
		result.setNombre(dto.getNombre());
		result.setRuta(dto.getRuta());
		return result;
	}

	// --- Empresa ---

	public static PersonaDto copyPersona(PersonaDto dto) {
		// Delegates to copyPersonaFields, so the list of person properties is written once and
		// shared with copyOperador. A new PersonaDto property needs to be added only there.
		PersonaDto result = new PersonaDto();
		copyPersonaFields(result, dto);
		return result;
	}

	/**
	 * Overwrites each listed property of dest with the value from src, including nulls. For
	 * example, if dest already holds an RFC and src.getRfc() returns null, dest ends with a null
	 * RFC. The caller owns dest, and both arguments must be non-null. Because the parameter type
	 * is PersonaDto, any subtype can be passed as dest, but only these person properties are set
	 * on it.
	 */
	public static void copyPersonaFields(PersonaDto dest, PersonaDto src) {
		dest.setId(src.getId());
		dest.setNombre(src.getNombre());
		dest.setRfc(src.getRfc());
		dest.setRegimenesFiscales(src.getRegimenesFiscales());
		dest.setCurp(src.getCurp());
		dest.setPaisResidencia(src.getPaisResidencia());
		dest.setIdentificacionFiscal(src.getIdentificacionFiscal());
		dest.setCliente(src.isCliente());
		dest.setNumeroCliente(src.getNumeroCliente());
		dest.setUsoPredeterminado(src.getUsoPredeterminado());
		dest.setClienteCorreoVentas(src.getClienteCorreoVentas());
		dest.setClienteCorreoPagos(src.getClienteCorreoPagos());
		dest.setClienteCredito(src.isClienteCredito());
		dest.setClienteLimiteCredito(src.getClienteLimiteCredito());
		dest.setClienteDiasCredito(src.getClienteDiasCredito());
		dest.setClientePeriodoPago(src.getClientePeriodoPago());
		dest.setClienteDiaPago(src.getClienteDiaPago());
		// The salesperson's id and name are copied side by side as two independent values. The
		// name is not looked up from the id.
		dest.setAgenteVentasId(src.getAgenteVentasId());
		dest.setAgenteVentas(src.getAgenteVentas());
		dest.setProveedor(src.isProveedor());
		dest.setNumeroProveedor(src.getNumeroProveedor());
		dest.setTipoProveedor(src.getTipoProveedor());
		dest.setTipoServicio(src.getTipoServicio());
		dest.setProveedorCorreoPagos(src.getProveedorCorreoPagos());
		dest.setProveedorCredito(src.isProveedorCredito());
		dest.setProveedorDiasCredito(src.getProveedorDiasCredito());
		dest.setOperador(src.isOperador());
		dest.setExtra(src.getExtra());
	}

	public static OperadorDto copyOperador(OperadorDto dto) {
		// Builds the subtype instance first so that the shared helper can fill its inherited
		// person properties in place.
		OperadorDto result = new OperadorDto();
		// copy superclass fields via copyPersonaFields
		copyPersonaFields(result, dto);
		// copyPersonaFields does not set the license properties, so they are transferred here
		// after it returns. A further operator-only property would need its own line here.
		result.setNumeroLicencia(dto.getNumeroLicencia());
		result.setVigenciaLicencia(dto.getVigenciaLicencia());
		return result;
	}

	public static DomicilioFiscalDto copyDomicilioFiscal(DomicilioFiscalDto dto) {
		// personaId is copied, so the result points at the same owner as the source. The
		// predeterminado flag is copied as it stands, so the copy also reads as the default
		// address whenever the source does.
		DomicilioFiscalDto result = new DomicilioFiscalDto();
		result.setId(dto.getId());
		result.setPersonaId(dto.getPersonaId());
		result.setCalle(dto.getCalle());
		result.setExterior(dto.getExterior());
		result.setInterior(dto.getInterior());
		result.setColonia(dto.getColonia());
		result.setLocalidad(dto.getLocalidad());
		result.setReferencia(dto.getReferencia());
		result.setMunicipio(dto.getMunicipio());
		result.setEstado(dto.getEstado());
		result.setPais(dto.getPais());
		result.setCodigoPostal(dto.getCodigoPostal());
		result.setContacto(dto.getContacto());
		result.setTelefonoOficina(dto.getTelefonoOficina());
		result.setTelefonoCelular(dto.getTelefonoCelular());
		result.setCorreoElectronico(dto.getCorreoElectronico());
		result.setPaginaWeb(dto.getPaginaWeb());
		result.setPredeterminado(dto.isPredeterminado());
		return result;
	}

	public static ImpuestoDto copyImpuesto(ImpuestoDto dto) {
		// No id is transferred. dependeDe and posicion are copied as they stand without being
		// resolved against any other tax, and porcentaje is not recomputed.
		ImpuestoDto result = new ImpuestoDto();
		result.setCategoria(dto.getCategoria());
		result.setNombreUnico(dto.getNombreUnico());
		result.setSiglas(dto.getSiglas());
		result.setDescripcion(dto.getDescripcion());
		result.setPosicion(dto.getPosicion());
		result.setPorcentaje(dto.getPorcentaje());
		result.setAplicaFisica(dto.isAplicaFisica());
		result.setAplicaMoral(dto.isAplicaMoral());
		result.setTipo(dto.getTipo());
		result.setLocal(dto.isLocal());
		result.setDependeDe(dto.getDependeDe());
		result.setPredeterminadoEnPartidas(dto.isPredeterminadoEnPartidas());
		return result;
	}

	// --- Cotizacion ---

	public static CotizacionDto copyCotizacion(CotizacionDto dto) {
		// Each reference id is copied next to its descriptive text, none derived from the other:
		// clienteId with clienteNombre and clienteRfc, cotizadorId with cotizador, sucursalId with
		// sucursal. impuestosJson and extra are passed as plain values without parsing, unlike the
		// extra handling in copyIngreso.
		CotizacionDto result = new CotizacionDto();
		result.setId(dto.getId());
		result.setSucursalId(dto.getSucursalId());
		result.setSucursal(dto.getSucursal());
		result.setClienteId(dto.getClienteId());
		result.setClienteNombre(dto.getClienteNombre());
		result.setClienteRfc(dto.getClienteRfc());
		result.setDomicilioId(dto.getDomicilioId());
		result.setCotizadorId(dto.getCotizadorId());
		result.setCotizador(dto.getCotizador());
		result.setStatus(dto.getStatus());
		result.setContacto(dto.getContacto());
		result.setCorreo(dto.getCorreo());
		result.setMotivo(dto.getMotivo());
		result.setFecha(dto.getFecha());
		result.setVigencia(dto.getVigencia());
		result.setSerie(dto.getSerie());
		result.setFolio(dto.getFolio());
		result.setSubtotal(dto.getSubtotal());
		result.setDescuento(dto.getDescuento());
		result.setTotal(dto.getTotal());
		result.setMoneda(dto.getMoneda());
		result.setImpuestosJson(dto.getImpuestosJson());
		result.setEnviado(dto.getEnviado());
		result.setExtra(dto.getExtra());
		return result;
	}

	// --- Ingresos ---

	public static IngresoDto copyIngreso(IngresoDto dto) {
		// Transfers the invoice properties one by one, then cleans the copied extra text. The
		// source's own extra is never modified, because the cleaning works on a parsed object
		// built from the copied string.
		IngresoDto result = new IngresoDto();
		result.setId(dto.getId());
		result.setModalidad(dto.getModalidad());
		result.setSucursalId(dto.getSucursalId());
		result.setPersonaId(dto.getPersonaId());
		result.setPersonaNombre(dto.getPersonaNombre());
		result.setPersonaRfc(dto.getPersonaRfc());
		result.setDomicilioId(dto.getDomicilioId());
		result.setAgenteVentasId(dto.getAgenteVentasId());
		result.setAgenteVentas(dto.getAgenteVentas());
		result.setUso(dto.getUso());
		result.setCategoria(dto.getCategoria());
		result.setStatus(dto.getStatus());
		result.setFechaExpedicion(dto.getFechaExpedicion());
		result.setSerie(dto.getSerie());
		result.setFolio(dto.getFolio());
		result.setFormaPago(dto.getFormaPago());
		result.setCondicionesPago(dto.getCondicionesPago());
		result.setTipoComprobante(dto.getTipoComprobante());
		result.setExportacion(dto.getExportacion());
		result.setMetodoPago(dto.getMetodoPago());
		result.setCuentaPago(dto.getCuentaPago());
		result.setLugarExpedicion(dto.getLugarExpedicion());
		result.setDescuento(dto.getDescuento());
		result.setMotivoDescuento(dto.getMotivoDescuento());
		result.setMoneda(dto.getMoneda());
		result.setTipoCambio(dto.getTipoCambio());
		result.setSubtotal(dto.getSubtotal());
		result.setTotal(dto.getTotal());
		result.setTotalLetra(dto.getTotalLetra());
		result.setConfirmacion(dto.getConfirmacion());
		result.setImpuestos(dto.getImpuestos());
		result.setXmlId(dto.getXmlId());
		result.setUuid(dto.getUuid());
		result.setEnviado(dto.getEnviado());
		result.setFoliosCfdiId(dto.getFoliosCfdiId());
		result.setCertificadoEmisor(dto.getCertificadoEmisor());
		result.setDonatariaId(dto.getDonatariaId());
		result.setDonatariaObjetoSocialId(dto.getDonatariaObjetoSocialId());
		result.setOrigenId(dto.getOrigenId());
		result.setOrigen(dto.getOrigen());
		result.setNominaId(dto.getNominaId());
		// extra is set before it is inspected, so the blank check and the parse below read the
		// value just copied from dto.
		result.setExtra(dto.getExtra());
		// isNotBlank skips null, empty and whitespace-only text, which therefore stays exactly as
		// copied without any parsing.
		if (StringUtils.isNotBlank(result.getExtra())) {
			// Text that is not a JSON object, such as an array or malformed input, makes the
			// JSONObject constructor throw a JSONException. That exception leaves this method, so
			// no copy is returned.
			JSONObject json = new JSONObject(result.getExtra());
			// Each of the four keys coti, pdv, ord_ser and div_ori is removed when present, and
			// other keys are kept. For example, {"coti":12,"nota":"a"} becomes {"nota":"a"}.
			if (json.has("coti")) {
				json.remove("coti");
			}
			if (json.has("pdv")) {
				json.remove("pdv");
			}
			if (json.has("ord_ser")) {
				json.remove("ord_ser");
			}
			if (json.has("div_ori")) {
				json.remove("div_ori");
			}
			// The object is serialized again even when no key was removed. The copy's extra can
			// therefore differ in spacing or key order from the source's text while holding the
			// same entries.
			result.setExtra(json.toString());
		}
		return result;
	}

	public static PartidaIngresoDto copyPartidaIngreso(PartidaIngresoDto dto) {
		// Line values such as cantidad, costoUnitario, descuento and importe are copied as they
		// stand; importe is not recomputed. ieduId is transferred separately from the nested
		// IeduDto handled below.
		PartidaIngresoDto result = new PartidaIngresoDto();
		result.setId(dto.getId());
		result.setCodigoSat(dto.getCodigoSat());
		result.setUnidadSat(dto.getUnidadSat());
		result.setCodigo(dto.getCodigo());
		result.setCantidad(dto.getCantidad());
		result.setUnidad(dto.getUnidad());
		result.setDescripcion(dto.getDescripcion());
		result.setComentarios(dto.getComentarios());
		result.setCostoUnitario(dto.getCostoUnitario());
		result.setDescuento(dto.getDescuento());
		result.setImporte(dto.getImporte());
		result.setIeduId(dto.getIeduId());
		result.setImpuestos(dto.getImpuestos());
		// When the source has a nested IeduDto, a new one is created and filled with six
		// properties, so changing a field on the copy's IeduDto does not change the source's
		// object. When it is null, setIeduDto is never called and the result keeps its constructor
		// default.
		if (dto.getIeduDto() != null) {
			result.setIeduDto(new IeduDto());
			// Each following line reads the nested object back through result.getIeduDto(), which
			// relies on that getter returning the instance just passed to setIeduDto.
			result.getIeduDto().setId(dto.getIeduDto().getId());
			result.getIeduDto().setAlumno(dto.getIeduDto().getAlumno());
			result.getIeduDto().setCurp(dto.getIeduDto().getCurp());
			result.getIeduDto().setNivelEducativo(
					dto.getIeduDto().getNivelEducativo());
			result.getIeduDto().setRvoe(dto.getIeduDto().getRvoe());
			result.getIeduDto().setRfcPago(dto.getIeduDto().getRfcPago());
		}
		return result;
	}

	public static AlumnoDto copyAlumno(AlumnoDto dto) {
		// personaId is copied, so the student copy stays linked to the same person id as the
		// source. curp and the name parts are passed through without being checked against each
		// other.
		AlumnoDto result = new AlumnoDto();
		result.setId(dto.getId());
		result.setNombre(dto.getNombre());
		result.setPaterno(dto.getPaterno());
		result.setMaterno(dto.getMaterno());
		result.setSexo(dto.getSexo());
		result.setEstadoNacimiento(dto.getEstadoNacimiento());
		result.setFechaNacimiento(dto.getFechaNacimiento());
		result.setCurp(dto.getCurp());
		result.setPersonaId(dto.getPersonaId());
		return result;
	}

	// --- Egresos ---

	public static EgresoDto copyEgreso(EgresoDto dto) {
		// Cancellation and linkage data, such as egresoOriginalId, fechaCancelacion and
		// statusBanco, are copied as they stand. A cancelled source therefore yields a copy with
		// the same cancellation date.
		EgresoDto result = new EgresoDto();
		result.setId(dto.getId());
		result.setModalidad(dto.getModalidad());
		result.setPersonaId(dto.getPersonaId());
		result.setPersonaNombre(dto.getPersonaNombre());
		result.setPersonaRfc(dto.getPersonaRfc());
		result.setStatus(dto.getStatus());
		result.setFechaExpedicion(dto.getFechaExpedicion());
		result.setNumeroAprobacion(dto.getNumeroAprobacion());
		result.setSerie(dto.getSerie());
		result.setFolio(dto.getFolio());
		result.setFormaPago(dto.getFormaPago());
		result.setCondicionesPago(dto.getCondicionesPago());
		result.setTipoComprobante(dto.getTipoComprobante());
		result.setMetodoPago(dto.getMetodoPago());
		result.setCuentaPago(dto.getCuentaPago());
		result.setLugarExpedicion(dto.getLugarExpedicion());
		result.setDescuento(dto.getDescuento());
		result.setMotivoDescuento(dto.getMotivoDescuento());
		result.setMoneda(dto.getMoneda());
		result.setTipoCambio(dto.getTipoCambio());
		result.setSubtotal(dto.getSubtotal());
		result.setTotal(dto.getTotal());
		result.setEgresoOriginalId(dto.getEgresoOriginalId());
		result.setXmlId(dto.getXmlId());
		result.setUuid(dto.getUuid());
		result.setFechaCancelacion(dto.getFechaCancelacion());
		result.setContabilidad(dto.getContabilidad());
		result.setStatusBanco(dto.getStatusBanco());
		result.setTipoDocumento(dto.getTipoDocumento());
		return result;
	}

	public static PartidaEgresoDto copyPartidaEgreso(PartidaEgresoDto dto) {
		// importe is copied rather than recomputed from cantidad and costoUnitario. For example, a
		// source with cantidad 2, costoUnitario 10 and importe 25 gives a copy whose importe is
		// still 25.
		PartidaEgresoDto result = new PartidaEgresoDto();
		result.setId(dto.getId());
		result.setCantidad(dto.getCantidad());
		result.setUnidad(dto.getUnidad());
		result.setDescripcion(dto.getDescripcion());
		result.setCostoUnitario(dto.getCostoUnitario());
		result.setImporte(dto.getImporte());
		return result;
	}

	// --- Cuenta Correo ---

	public static CuentaCorreoDto copyCuentaCorreo(CuentaCorreoDto dto) {
		// The copy includes clave and both token values alongside servidor, puerto, usuario and
		// the autentificacion and tls flags. params is passed through as a single value.
		CuentaCorreoDto result = new CuentaCorreoDto();
		result.setId(dto.getId());
		result.setTipo(dto.getTipo());
		result.setCuenta(dto.getCuenta());
		result.setServidor(dto.getServidor());
		result.setPuerto(dto.getPuerto());
		result.setUsuario(dto.getUsuario());
		result.setClave(dto.getClave());
		result.setAutentificacion(dto.isAutentificacion());
		result.setTls(dto.isTls());
		result.setAccessToken(dto.getAccessToken());
		result.setRefreshToken(dto.getRefreshToken());
		result.setParams(dto.getParams());
		return result;
	}

	// --- Donatarias ---

	public static DonatariaDto copyDonataria(DonatariaDto dto) {
		// The authorization number, its date, the leyenda and the activo flag are transferred as
		// they stand, with no check that an active record has an authorization date.
		DonatariaDto result = new DonatariaDto();
		result.setId(dto.getId());
		result.setNoAutorizacion(dto.getNoAutorizacion());
		result.setFechaAutorizacion(dto.getFechaAutorizacion());
		result.setLeyenda(dto.getLeyenda());
		result.setActivo(dto.isActivo());
		return result;
	}

	public static DonatariaObjetoSocialDto copyDonatariaObjetoSocial(
			DonatariaObjetoSocialDto dto) {
		// Only id and objetoSocial exist in this copy's list.
		DonatariaObjetoSocialDto result = new DonatariaObjetoSocialDto();
		result.setId(dto.getId());
		result.setObjetoSocial(dto.getObjetoSocial());
		return result;
	}

	// --- Rvoes ---

	public static RvoeDto copyRvoe(RvoeDto dto) {
		// The deshabilitado flag is copied, so a disabled RVOE stays disabled in the copy.
		RvoeDto result = new RvoeDto();
		result.setId(dto.getId());
		result.setClave(dto.getClave());
		result.setDescripcion(dto.getDescripcion());
		result.setDeshabilitado(dto.isDeshabilitado());
		return result;
	}

	// --- Nomina ---

	public static ConceptoNominaDto copyConceptoNomina(ConceptoNominaDto dto) {
		// Both the internal clave and descripcion and the satClave and satDescripcion pair are
		// copied independently, along with the virtual and capturable flags.
		ConceptoNominaDto result = new ConceptoNominaDto();
		result.setId(dto.getId());
		result.setClave(dto.getClave());
		result.setDescripcion(dto.getDescripcion());
		result.setTipo(dto.getTipo());
		result.setVirtual(dto.isVirtual());
		result.setCapturable(dto.isCapturable());
		result.setSatClave(dto.getSatClave());
		result.setSatDescripcion(dto.getSatDescripcion());
		return result;
	}

	public static IncidenciaNominaDto copyIncidenciaNomina(
			IncidenciaNominaDto dto) {
		// Employee and concept ids travel with their descriptive companions, such as
		// empleadoNumero, personaNombre, conceptoDescripcion and conceptoTipo. None of these is
		// re-derived from an id here. The incidence covers a single anio and periodo.
		IncidenciaNominaDto result = new IncidenciaNominaDto();
		result.setId(dto.getId());
		result.setCreacion(dto.getCreacion());
		result.setCreador(dto.getCreador());
		result.setEmpleadoId(dto.getEmpleadoId());
		result.setEmpleadoNumero(dto.getEmpleadoNumero());
		result.setEmpleadoPeriodicidad(dto.getEmpleadoPeriodicidad());
		result.setPersonaId(dto.getPersonaId());
		result.setPersonaNombre(dto.getPersonaNombre());
		result.setConcepto(dto.getConcepto());
		result.setConceptoDescripcion(dto.getConceptoDescripcion());
		result.setConceptoTipo(dto.getConceptoTipo());
		result.setConceptoVirtual(dto.isConceptoVirtual());
		result.setAnio(dto.getAnio());
		result.setPeriodo(dto.getPeriodo());
		result.setValor(dto.getValor());
		return result;
	}

	public static IncidenciaFijaNominaDto copyIncidenciaFijaNomina(
			IncidenciaFijaNominaDto dto) {
		// Differs from copyIncidenciaNomina by a periodoInicial to periodoFinal range instead of
		// one periodo, and by the deshabilitada flag with its cancelacion and cancelador values.
		// The range is not checked for order.
		IncidenciaFijaNominaDto result = new IncidenciaFijaNominaDto();
		result.setId(dto.getId());
		result.setCreacion(dto.getCreacion());
		result.setCreador(dto.getCreador());
		result.setEmpleadoId(dto.getEmpleadoId());
		result.setEmpleadoNumero(dto.getEmpleadoNumero());
		result.setEmpleadoPeriodicidad(dto.getEmpleadoPeriodicidad());
		result.setPersonaId(dto.getPersonaId());
		result.setPersonaNombre(dto.getPersonaNombre());
		result.setConcepto(dto.getConcepto());
		result.setConceptoDescripcion(dto.getConceptoDescripcion());
		result.setConceptoTipo(dto.getConceptoTipo());
		result.setConceptoVirtual(dto.isConceptoVirtual());
		result.setAnio(dto.getAnio());
		result.setPeriodoInicial(dto.getPeriodoInicial());
		result.setPeriodoFinal(dto.getPeriodoFinal());
		result.setValor(dto.getValor());
		result.setDeshabilitada(dto.isDeshabilitada());
		result.setCancelacion(dto.getCancelacion());
		result.setCancelador(dto.getCancelador());
		return result;
	}

	// --- Inventario ---

	public static ProductoDto copyProducto(ProductoDto dto) {
		// Stock limits minimo and maximo are copied without checking that minimo is at most
		// maximo. extra is passed as text without the key stripping done in copyIngreso, and
		// imagenId and imagenNombre are copied as a pair.
		ProductoDto result = new ProductoDto();
		result.setId(dto.getId());
		result.setCodigoSat(dto.getCodigoSat());
		result.setUnidadSat(dto.getUnidadSat());
		result.setCodigo(dto.getCodigo());
		result.setCodigoInterno(dto.getCodigoInterno());
		result.setUnidad(dto.getUnidad());
		result.setDescripcion(dto.getDescripcion());
		result.setTipo(dto.getTipo());
		result.setCategoriaId(dto.getCategoriaId());
		result.setCategoriaNombre(dto.getCategoriaNombre());
		result.setGrupoId(dto.getGrupoId());
		result.setGrupoNombre(dto.getGrupoNombre());
		result.setProveedorId(dto.getProveedorId());
		result.setProveedorNombre(dto.getProveedorNombre());
		result.setProveedorRfc(dto.getProveedorRfc());
		result.setSeccion(dto.getSeccion());
		result.setFamilia(dto.getFamilia());
		result.setMinimo(dto.getMinimo());
		result.setMaximo(dto.getMaximo());
		result.setNoSeVende(dto.isNoSeVende());
		result.setInventario(dto.isInventario());
		result.setPerecedero(dto.isPerecedero());
		result.setCostoCompra(dto.getCostoCompra());
		result.setCostoVenta(dto.getCostoVenta());
		result.setDeshabilitado(dto.isDeshabilitado());
		result.setIncluyeImpuestos(dto.isIncluyeImpuestos());
		result.setMetodoInventario(dto.getMetodoInventario());
		result.setPareto(dto.getPareto());
		result.setExtra(dto.getExtra());
		result.setImagenId(dto.getImagenId());
		result.setImagenNombre(dto.getImagenNombre());
		result.setCongelaEntradas(dto.isCongelaEntradas());
		result.setCongelaSalidas(dto.isCongelaSalidas());
		return result;
	}

	public static AlmacenProductoDto copyAlmacenProducto(
			AlmacenProductoDto dto) {
		// Four properties go across: id, clave, descripcion and the consignacion flag.
		AlmacenProductoDto result = new AlmacenProductoDto();
		result.setId(dto.getId());
		result.setClave(dto.getClave());
		result.setDescripcion(dto.getDescripcion());
		result.setConsignacion(dto.isConsignacion());
		return result;
	}

	// --- Cobros ---

	public static CobroRealizadoDto copyCobroRealizado(CobroRealizadoDto dto) {
		// montoMxn and impuestosMxn are copied rather than recomputed from monto and tipoCambio.
		// For example, a source with monto 100 and tipoCambio 17 keeps whatever montoMxn it
		// stored, whether or not that is 1700. extra is not parsed, and movimientos passes as one
		// value.
		CobroRealizadoDto result = new CobroRealizadoDto();
		result.setId(dto.getId());
		result.setCreacion(dto.getCreacion());
		result.setIngresoId(dto.getIngresoId());
		result.setEgresoId(dto.getEgresoId());
		result.setClienteId(dto.getClienteId());
		result.setClienteNombre(dto.getClienteNombre());
		result.setClienteRfc(dto.getClienteRfc());
		result.setConcepto(dto.getConcepto());
		result.setTipoDocumento(dto.getTipoDocumento());
		result.setAplicaPara(dto.getAplicaPara());
		result.setAcumulable(dto.getAcumulable());
		result.setFechaPago(dto.getFechaPago());
		result.setFormaPago(dto.getFormaPago());
		result.setNumeroOperacion(dto.getNumeroOperacion());
		result.setMonto(dto.getMonto());
		result.setMoneda(dto.getMoneda());
		result.setTipoCambio(dto.getTipoCambio());
		result.setCuentaEmisorId(dto.getCuentaEmisorId());
		result.setCuentaEmisorCuenta(dto.getCuentaEmisorCuenta());
		result.setCuentaEmisorBancoRfc(dto.getCuentaEmisorBancoRfc());
		result.setCuentaEmisorBancoNombre(dto.getCuentaEmisorBancoNombre());
		result.setCuentaReceptorId(dto.getCuentaReceptorId());
		result.setCuentaReceptorCuenta(dto.getCuentaReceptorCuenta());
		result.setCuentaReceptorBancoRfc(dto.getCuentaReceptorBancoRfc());
		result.setCuentaReceptorBancoNombre(dto.getCuentaReceptorBancoNombre());
		result.setExtra(dto.getExtra());
		result.setPolizaId(dto.getPolizaId());
		result.setMontoMxn(dto.getMontoMxn());
		result.setImpuestosMxn(dto.getImpuestosMxn());
		result.setComentarios(dto.getComentarios());
		result.setEmitidoId(dto.getEmitidoId());
		result.setEmitidoStatus(dto.getEmitidoStatus());
		result.setEmitidoFechaExpedicion(dto.getEmitidoFechaExpedicion());
		result.setEmitidoSerieFolio(dto.getEmitidoSerieFolio());
		result.setEmitidoEnviado(dto.getEmitidoEnviado());
		result.setEmitidoUuid(dto.getEmitidoUuid());
		result.setEmitidoXmlId(dto.getEmitidoXmlId());
		result.setCfdiFechaExpedicion(dto.getCfdiFechaExpedicion());
		result.setTimbrado(dto.isTimbrado());
		result.setMovimientos(dto.getMovimientos());
		return result;
	}

	// --- Pagos ---

	public static PagoRealizadoDto copyPagoRealizado(PagoRealizadoDto dto) {
		// Mirrors copyCobroRealizado with beneficiario in place of cliente, deducible in place of
		// acumulable and a recibido group in place of the emitido group. No setExtra call appears
		// in this list. montoMxn is likewise copied, not recomputed.
		PagoRealizadoDto result = new PagoRealizadoDto();
		result.setId(dto.getId());
		result.setCreacion(dto.getCreacion());
		result.setEgresoId(dto.getEgresoId());
		result.setIngresoId(dto.getIngresoId());
		result.setBeneficiarioId(dto.getBeneficiarioId());
		result.setBeneficiarioNombre(dto.getBeneficiarioNombre());
		result.setBeneficiarioRfc(dto.getBeneficiarioRfc());
		result.setConcepto(dto.getConcepto());
		result.setTipoDocumento(dto.getTipoDocumento());
		result.setAplicaPara(dto.getAplicaPara());
		result.setDeducible(dto.getDeducible());
		result.setFechaPago(dto.getFechaPago());
		result.setFormaPago(dto.getFormaPago());
		result.setNumeroOperacion(dto.getNumeroOperacion());
		result.setMonto(dto.getMonto());
		result.setMoneda(dto.getMoneda());
		result.setTipoCambio(dto.getTipoCambio());
		result.setCuentaEmisorId(dto.getCuentaEmisorId());
		result.setCuentaEmisorCuenta(dto.getCuentaEmisorCuenta());
		result.setCuentaEmisorBancoRfc(dto.getCuentaEmisorBancoRfc());
		result.setCuentaEmisorBancoNombre(dto.getCuentaEmisorBancoNombre());
		result.setCuentaReceptorId(dto.getCuentaReceptorId());
		result.setCuentaReceptorCuenta(dto.getCuentaReceptorCuenta());
		result.setCuentaReceptorBancoRfc(dto.getCuentaReceptorBancoRfc());
		result.setCuentaReceptorBancoNombre(dto.getCuentaReceptorBancoNombre());
		result.setPolizaId(dto.getPolizaId());
		result.setMontoMxn(dto.getMontoMxn());
		result.setImpuestosMxn(dto.getImpuestosMxn());
		result.setComentarios(dto.getComentarios());
		result.setRecibidoId(dto.getRecibidoId());
		result.setRecibidoFechaExpedicion(dto.getRecibidoFechaExpedicion());
		result.setRecibidoSerieFolio(dto.getRecibidoSerieFolio());
		result.setRecibidoUuid(dto.getRecibidoUuid());
		result.setRecibidoXmlId(dto.getRecibidoXmlId());
		result.setCfdiFechaExpedicion(dto.getCfdiFechaExpedicion());
		result.setTimbrado(dto.isTimbrado());
		result.setMovimientos(dto.getMovimientos());
		return result;

	}

	// --- Contabilidad ---

	public static CuentaContableDto copyCuentaContable(CuentaContableDto dto) {
		// nivel and cuentaSinGuiones are copied rather than derived from cuenta. The three
		// subcuentaDe values are copied side by side, so the parent's number and name are not
		// looked up from subcuentaDeId.
		CuentaContableDto result = new CuentaContableDto();
		result.setId(dto.getId());
		result.setCuenta(dto.getCuenta());
		result.setNombre(dto.getNombre());
		result.setRegistro(dto.getRegistro());
		result.setInactiva(dto.isInactiva());
		result.setNaturaleza(dto.getNaturaleza());
		result.setTipo(dto.getTipo());
		result.setMayor(dto.isMayor());
		result.setCodigoAgrupador(dto.getCodigoAgrupador());
		result.setCodigoAgrupadorNombre(dto.getCodigoAgrupadorNombre());
		result.setNivel(dto.getNivel());
		result.setSubcuentaDeId(dto.getSubcuentaDeId());
		result.setSubcuentaDeCuenta(dto.getSubcuentaDeCuenta());
		result.setSubcuentaDeNombre(dto.getSubcuentaDeNombre());
		result.setAfectable(dto.isAfectable());
		result.setCuentaSinGuiones(dto.getCuentaSinGuiones());
		return result;
	}

	public static PolizaDto copyPoliza(PolizaDto dto) {
		// totalCargo and totalAbono are copied without checking that they balance. tipo and
		// tipoString are transferred separately, so the copy keeps whatever pairing the source
		// had.
		PolizaDto result = new PolizaDto();
		result.setId(dto.getId());
		result.setEjercicio(dto.getEjercicio());
		result.setPeriodo(dto.getPeriodo());
		result.setFecha(dto.getFecha());
		result.setTipo(dto.getTipo());
		result.setTipoString(dto.getTipoString());
		result.setNumero(dto.getNumero());
		result.setConcepto(dto.getConcepto());
		result.setTotalCargo(dto.getTotalCargo());
		result.setTotalAbono(dto.getTotalAbono());
		result.setFechaModificacion(dto.getFechaModificacion());
		result.setClaveMetodo(dto.getClaveMetodo());
		result.setDescripcionMetodo(dto.getDescripcionMetodo());
		result.setCodigoMoneda(dto.getCodigoMoneda());
		result.setDescripcionMoneda(dto.getDescripcionMoneda());
		result.setTipoCambio(dto.getTipoCambio());
		return result;
	}

}
