package com.belnovio.cofac.ingreso;

import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.base.catalog.RegimenFiscalEmpresaCatalog;
import com.belnovio.base.error.AppException;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.cfdi.CfdiServices;
import com.belnovio.cofac.data.api.ingreso.CfdiStamping;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.errors.CfdiNotFoundException;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Loads an already issued CFDI into the ingreso tables. It resolves or creates the receptor,
 * payroll data, properties, payments and relations around it.
 */
public class IngresoService extends QueryDaoSupport implements CfdiStamping
{
    @Autowired
    private EmpresaDataContext empresaContext;

    @Autowired
    private UpdaterBase querySource;

    @Autowired
    private CfdiServices cfdiServices;


	@Override
	public int insertIngreso(FacturacionIngresoDto dto)
    {
		Assert.notNull(dto,"El dto es inválido");
		// The UUID is upper-cased before the duplicate check and the insert, so the same UUID in
		// lower case is still seen as a duplicate.
		dto.setUuid(StringUtils.upperCase(dto.getUuid()));
		if(existsByUuid(dto.getUuid())) {
			throw new AppException("El comprobante con el UUID '"+dto.getUuid()+"' del contribuyente '"+dto.getEmisor().getNombre()+"' ya fue cargada");
		}
		//Verificar movimientos en pagos
		if(dto.getPagos()!=null) {
			// Every movement must reference a CFDI that is already stored. The insert of
			// movimientopagoingreso further down relies on this, because it reads the referenced
			// ingreso's id without a null check.
			for(PagoIngresoDto dtopago:dto.getPagos()) {
				if(dtopago.getMovs()!=null) {
					for(MovimientoPagoIngresoDto dtoMov:dtopago.getMovs()) {
						if(!existsByUuid(dtoMov.getIngresoUuid())) {
							throw new CfdiNotFoundException("El CFDI asociado al pago no existe: "+dtoMov.getIngresoUuid(),dtoMov.getIngresoUuid());
						}
					}
				}
			}
		}
		JSONObject extra = new JSONObject(dto.getExtra());
		//Impuestos
		List<ImpuestoDto> listaImpuestos = empresaContext.impuestoDao().findByCategoria(dto.getCategoria());
		int posicionImpuesto=0;
		for(ImpuestoDto impuestoDto:listaImpuestos) {
			posicionImpuesto = Math.max(posicionImpuesto, impuestoDto.getPosicion());
		}		
		//Buscar receptor
		PersonaDto receptor = null;
		// These two RFCs are generic and shared by many receptors, so the RFC alone cannot
		// identify a person. They are matched by RFC plus trimmed name.
		if("XAXX010101000".equals(dto.getReceptor().getRfc()) || "XEXX010101000".equals(dto.getReceptor().getRfc())) {
			List<PersonaDto> listaClientes = empresaContext.personaDao().findList(FilterFactory.toList(
					FilterFactory.eq("e.nombre", StringUtils.trimToEmpty(dto.getReceptor().getNombre())),
					FilterFactory.eq("e.rfc", dto.getReceptor().getRfc())
			),null,-1,-1);
			// Assert.isTrue(false, ...) always throws, so duplicate catalogue entries stop the
			// load instead of picking one at random.
			if(listaClientes.size() > 1) {
				Assert.isTrue(false, "En el catálogo de clientes/proveedores, existen dos o mas entradas para el RFC: "+dto.getReceptor().getRfc()+" y nombre: '"+StringUtils.trimToEmpty(dto.getReceptor().getNombre())+"', deje uno solo");
			}
			// No match leaves receptor null, and a new persona is inserted below.
			receptor = (listaClientes.size()==1) ? listaClientes.get(0):null;
		}else {
			receptor = empresaContext.personaDao().findSingle(FilterBuilder.filterEq("e.rfc", dto.getReceptor().getRfc()));
		}
		int personaId=0;
		int domicilioId=0;
		if(receptor==null) {
			// A new persona is only marked as cliente when this is not a payroll receipt.
			dto.getReceptor().setCliente(dto.getEmpleadoDto()==null);
			dto.getReceptor().setNumeroCliente("");
			dto.getReceptor().setProveedor(false);
			dto.getReceptor().setNumeroProveedor("");
			dto.getReceptor().setTipoProveedor("Nacional");
			dto.getReceptor().setTipoServicio("Otros");		
			List<DomicilioFiscalDto> listaDomicilios=null;
    		// The address is stored as the default one so the default-address lookup below can
    		// find it.
    		if(dto.getDomicilioReceptor()!=null) {
    			dto.getDomicilioReceptor().setPredeterminado(true);
    			listaDomicilios = Arrays.asList(dto.getDomicilioReceptor());
    		}
			personaId = empresaContext.personaDao().insert(
					dto.getReceptor(),listaDomicilios);			
		}else {
			personaId = receptor.getId();
			boolean actualizado = false;
    		if(!receptor.isCliente()){
    			receptor.setCliente(true);
    			actualizado = true;
    		}
			// Régimen fiscal values are kept as a pipe list and only appended when absent. For
			// example, "601|612" plus "626" becomes "601|612|626", and adding "612" again changes
			// nothing.
			if(StringUtils.trimToNull(dto.getReceptor().getRegimenesFiscales())!=null){
				List<String> listaRegimenes = CofacUtils.parsePipeList(receptor.getRegimenesFiscales()); 
				if(!listaRegimenes.contains(dto.getReceptor().getRegimenesFiscales())) {
					listaRegimenes.add(dto.getReceptor().getRegimenesFiscales());
					receptor.setRegimenesFiscales(CollectionUtils.stringsToStringPipe(listaRegimenes));
					actualizado = true;
				}
    		}
    		// The persona is only rewritten when the cliente flag or the régimen list actually
    		// changed.
    		if(actualizado){
    			empresaContext.personaDao().update(receptor, null);
    		}
		}
		// Only modalities other than CFDI 4.0 link the default address. Otherwise domicilioId
		// stays 0 and is stored as null.
		if(!"CFDI 4.0".equals(dto.getModalidad())){
			DomicilioFiscalDto domicilioFiscalDto = empresaContext.personaDao().findDomicilio(Arrays.asList(
					FilterFactory.eq("e.persona_id", personaId),
					FilterFactory.eq("e.predeterminado", true)
				));
			domicilioId = domicilioFiscalDto!=null ? domicilioFiscalDto.getId():0;
		}
		//Nomina
		int nominaId=0;
		if(dto.getEmpleadoDto()!=null) {
			// An existing employee for this persona is reused. Only a missing one is created from
			// the receptor name.
			EmpleadoNominaDto empleado = (EmpleadoNominaDto) empresaContext.empleadoNominaDao().findSingle(FilterFactory.toList(FilterFactory.eq("e.persona_id", personaId)));
			if(empleado==null) {
				//Necesitamos obtener Apellido Paterno y Materno
				String[] nombreSegmentado = StringUtils.split(dto.getReceptor().getNombre(), ' ');
				StringBuilder sbSegmented = new StringBuilder();
				for(String nombreCompleto:nombreSegmentado) {
					if(nombreCompleto.length()==0) {
						continue;
					}
					if(sbSegmented.length()>0) {
						sbSegmented.append(" ");
					}
					sbSegmented.append(nombreCompleto);
				}				
				String nombreCompleto = sbSegmented.toString();
				String paterno = null, materno = null, nombre=null;
				// Two words are read as nombre and paterno, with materno empty. With more words,
				// the last is materno, the one before it paterno, and the rest nombre. For
				// example, "JUAN CARLOS PEREZ LOPEZ" gives nombre "JUAN CARLOS", paterno "PEREZ"
				// and materno "LOPEZ".
				if(StringUtils.countMatches(nombreCompleto, " ")==1) {
					nombre = StringUtils.substring(nombreCompleto, 0, StringUtils.indexOf(nombreCompleto, ' '));					
					paterno = StringUtils.substring(nombreCompleto, StringUtils.indexOf(nombreCompleto, ' ')+1);
				}else {
					materno = StringUtils.substring(nombreCompleto,StringUtils.lastIndexOf(nombreCompleto, ' ')+1);
					String sinMateno = StringUtils.substring(nombreCompleto, 0, nombreCompleto.length()-materno.length()-1);
					nombre = StringUtils.substring(sinMateno,0,StringUtils.lastIndexOf(sinMateno, ' '));
					paterno = StringUtils.substring(sinMateno,StringUtils.lastIndexOf(sinMateno, ' ')+1);
				}
				dto.getEmpleadoDto().setId(0);
				dto.getEmpleadoDto().setPersonaId(personaId);
				dto.getEmpleadoDto().setNombre(nombre);
				dto.getEmpleadoDto().setPaterno(paterno);
				dto.getEmpleadoDto().setMaterno(StringUtils.trimToEmpty(materno));
				// JSONObject.getString throws if "rf" is absent from extra.
				dto.getEmpleadoDto().setRegimenFiscalEmpresa(ConceptRegistry.findKey(extra.getString("rf"), RegimenFiscalEmpresaCatalog.DEFAULT));
				dto.getEmpleadoDto().setCalculoAnual(true);
				dto.getEmpleadoDto().setCalcularSubsidio(true);
				dto.getEmpleadoDto().setDiaDescanso("Domingo");
				dto.getEmpleadoDto().setTasaIsn(NumericUtils.ZERO);
				// If "rf" maps to no known régimen, the value under key "1" of the "__002__"
				// configuration is used instead. An empty configuration leaves it null.
				if(dto.getEmpleadoDto().getRegimenFiscalEmpresa()==null) {
					JSONObject regimenEmpresa = empresaContext.configuracionDao().getJson("__002__");
					if(regimenEmpresa.length()>0) {
						String valor = regimenEmpresa.getString("1");
						dto.getEmpleadoDto().setRegimenFiscalEmpresa(ConceptRegistry.findKey(valor, RegimenFiscalEmpresaCatalog.DEFAULT));
					}
				}
				int empleadoId = empresaContext.empleadoNominaDao().insert(dto.getEmpleadoDto(),null,null);
				dto.getEmpleadoDto().setId(empleadoId);
			}
			// Null payroll lists are replaced by empty ones before being handed to the nómina
			// insert.
			if(dto.getPercepciones()==null) {
			    dto.setPercepciones(new ArrayList<>());
            }
			if(dto.getDeducciones()==null) {
                dto.setDeducciones(new ArrayList<>());
            }
			Object[] resultado = empresaContext.nominaDao().insert(
					false, "CFDI 4.0".equals(dto.getModalidad()), personaId,
					null, null, null, null, null,
					null, null, 
					dto.getNominaDto(), dto.getPercepciones(), dto.getDeducciones(), 
					dto.getIncapacidades(), dto.getHorasExtras(), 
					dto.getMetadatos(), dto.getCompensacion());
			// The first element of the insert result is the nómina id stored on the ingreso.
			nominaId = ((Number)resultado[0]).intValue();
		}
		//Asegurar inmuebles
		Map<String,Integer> predialInmuebleId = new HashMap<>();
		for(PartidaIngresoDto partida:dto.getPartidas()) {
			partida.setUnidad(StringUtils.trimToEmpty(partida.getUnidad()));
			partida.setDescripcion(StringUtils.trimToEmpty(partida.getDescripcion()));
			if(StringUtils.isNotBlank(partida.getInmueblePredial())) {
				Integer inmuebleId = predialInmuebleId.get(partida.getInmueblePredial());
				if(inmuebleId==null){
					InmuebleDto inmueble = new InmuebleDto();
		            inmueble.setDomicilio("");
		            inmueble.setCiudad("");
		            inmueble.setEstado("");
		            inmueble.setCodigoPostal("");
		            inmueble.setPredial(partida.getInmueblePredial());
		            inmueble.setRenta(NumericUtils.ZERO);
		            inmueble.setDeshabilitado(false);
					inmuebleId = empresaContext.inmuebleDao().insert(inmueble);
					predialInmuebleId.put(partida.getInmueblePredial(), inmuebleId);
				}
				partida.setInmuebleId(inmuebleId);
			}
		}
		
		// UUIDs with this prefix are always stored as "Vigente", whatever status the dto carried.
		if(dto.getUuid().startsWith("AAAAAAAA")) {
			dto.setStatus("Vigente");
		}
		// Caps each text field to a maximum length before the insert. Shorter values pass through
		// unchanged.
		dto.setSerie(CurrencyUtils.truncate(dto.getSerie(),32));
		dto.setFormaPago(CurrencyUtils.truncate(dto.getFormaPago(),64));
		dto.setCondicionesPago(CurrencyUtils.truncate(dto.getCondicionesPago(),128));
		dto.setMetodoPago(CurrencyUtils.truncate(dto.getMetodoPago(),64));
		dto.setCuentaPago(CurrencyUtils.truncate(dto.getCuentaPago(),64));
		dto.setLugarExpedicion(CurrencyUtils.truncate(dto.getLugarExpedicion(),255));
		dto.setMotivoDescuento(CurrencyUtils.truncate(dto.getMotivoDescuento(),255));
		dto.setMoneda(CurrencyUtils.truncate(dto.getMoneda(),32));
		// The ingreso, partida, pago, movimiento and relation ids all come from the same
		// "ingreso_sequence".
		int idIngreso = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
		executeUpdate(Query.insert(getQueryContext().getSchema(),"ingreso")
		        .addValue("id", idIngreso)
                .addValue("modalidad",dto.getModalidad())
                .addValue("sucursal_id",null)
                .addValue("persona_id",personaId)
                .addValue("domicilio_id",domicilioId>0?domicilioId:null)
                .addValue("agenteventas_id",null)
                .addValue("uso",StringUtils.trimToNull(dto.getUso()))
                .addValue("categoria",dto.getCategoria())
                .addValue("status",dto.getStatus())
                .addValue("fechaExpedicion",dto.getFechaExpedicion())
                .addValue("fechaCancelacion",dto.getFechaCancelacion())
                .addValue("serie",dto.getSerie())
                .addValue("folio",dto.getFolio())
                .addValue("formaPago",StringUtils.trimToEmpty(dto.getFormaPago()))
                .addValue("condicionesPago",dto.getCondicionesPago())
                .addValue("tipoComprobante",dto.getTipoComprobante())
                .addValue("exportacion",dto.getExportacion())
                .addValue("metodoPago",StringUtils.trimToEmpty(dto.getMetodoPago()))
                .addValue("cuentaPago",dto.getCuentaPago())
                .addValue("lugarExpedicion",dto.getLugarExpedicion())
                .addValue("descuento",dto.getDescuento())
                .addValue("motivoDescuento",dto.getMotivoDescuento())
                .addValue("moneda",dto.getMoneda())
                .addValue("tipoCambio",dto.getTipoCambio())
                .addValue("subtotal",dto.getSubtotal())
                .addValue("total",dto.getTotal())
                .addValue("totalLetra",dto.getTotalLetra())
                .addValue("confirmacion",StringUtils.trimToNull(dto.getConfirmacion()))
                .addValue("impuestos",StringUtils.trimToNull(dto.getImpuestos()))
                .addValue("xml_id",dto.getXmlId())
                .addValue("uuid",dto.getUuid())
                .addValue("importado",true)
                .addValue("ignorar",false)
                .addValue("enviado",null)
                .addValue("enviadocancelacion",null)
                .addValue("folioscfdi_id",null)
                .addValue("certificadoemisor",dto.getCertificadoEmisor())
                .addValue("donataria_id",null)
                .addValue("donatariaobjetosocial_id",null)
                .addValue("origen_id",null)
                .addValue("nomina_id",nominaId>0?nominaId:null)
                .addValue("contabilidad",null)
                .addValue("statusbanco",null)
                .addValue("tipodocumento",null)
                .addValue("fechacompletado",null)
                .addValue("extra",dto.getExtra()!=null?dto.getExtra().toString():null));
		for(PartidaIngresoDto partida:dto.getPartidas()) {
			//Validar
			if(partida.getDescripcion().length() > 255) {
				partida.setDescripcion(StringUtils.substring(partida.getDescripcion(), 0, 255));				
			}
			int idPartida = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
			executeUpdate(Query.insert(getQueryContext().getSchema(),"partidaingreso")
			        .addValue("id",idPartida)
                    .addValue("codigosat",partida.getCodigoSat())
                    .addValue("unidadsat",partida.getUnidadSat())
                    .addValue("cantidad",partida.getCantidad())
                    .addValue("codigo",null)
                    .addValue("unidad",partida.getUnidad())
                    .addValue("descripcion",StringUtils.trimToNull(partida.getDescripcion()))
                    .addValue("comentarios",null)
                    .addValue("costoUnitario",partida.getCostoUnitario())
                    .addValue("descuento",NumericUtils.ZERO)
                    .addValue("importe",partida.getImporte())
                    .addValue("objetoimpuesto",partida.getObjetoImpuesto())
                    .addValue("impuestos",partida.getImpuestos())
                    .addValue("ingreso_id",idIngreso)
                    .addValue("inmueble_id",partida.getInmuebleId()>0?partida.getInmuebleId():null)
                    .addValue("iedu_id",null)
                    .addValue("movimiento_id",null));
		}
		//Pagos
		if(dto.getPagos()!=null) {
			for(PagoIngresoDto pago:dto.getPagos()) {
				// A zero account id means no account was given, and it is stored as null.
				int cuentaEmisor = 0;
				int cuentaReceptor = 0;
				if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
					cuentaEmisor = empresaContext.cuentaBancariaDao().ensureCuenta(personaId,
							pago.getCuentaEmisorCuenta(), pago.getCuentaEmisorBancoRfc(), 
							pago.getCuentaEmisorBancoNombre(), pago.getMoneda());
				}
				if(StringUtils.isNotBlank(pago.getCuentaReceptorCuenta())) {
					// The receptor account is ensured with persona 0, while the emisor account is
					// tied to personaId.
					cuentaReceptor = empresaContext.cuentaBancariaDao().ensureCuenta(0,
							pago.getCuentaReceptorCuenta(), pago.getCuentaReceptorBancoRfc(), 
							pago.getCuentaReceptorBancoNombre(), pago.getMoneda());
				}
				int idPagoIngreso = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
				executeUpdate(Query.insert(getQueryContext().getSchema(),"pagoingreso")
				        .addValue("id",idPagoIngreso)
				        .addValue("ingreso_id",idIngreso)
				        .addValue("fechapago",pago.getFechaPago())
				        .addValue("formapago",pago.getFormaPago())
				        .addValue("moneda",pago.getMoneda())
				        .addValue("tipocambio",pago.getTipoCambio())
				        .addValue("monto",pago.getMonto())
				        .addValue("numerooperacion",StringUtils.trimToNull(pago.getNumeroOperacion()))
				        .addValue("cuentaemisor_id",cuentaEmisor>0?cuentaEmisor:null)
				        .addValue("cuentareceptor_id",cuentaReceptor>0?cuentaReceptor:null)
				        .addValue("tipocadena",pago.getTipoCadena())
				        .addValue("certificadopago",pago.getCertificadoPago())
				        .addValue("cadenapago",pago.getCadenaPago())
				        .addValue("sellopago",pago.getSelloPago())
				        .addValue("impuestos",pago.getImpuestos())
				);
				if(pago.getMovs()!=null) {
					for(MovimientoPagoIngresoDto mov:pago.getMovs()) {
						IngresoDto ingreso = getIngreso(FilterFactory.toList(FilterFactory.eq("e.uuid",mov.getIngresoUuid())));
						int idMovimiento = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
						executeUpdate(Query.insert(getQueryContext().getSchema(),"movimientopagoingreso")
						        .addValue("id",idMovimiento)
						        .addValue("pagoingreso_id",idPagoIngreso)
						        .addValue("ingreso_id",ingreso.getId())
						        .addValue("parcialidad",mov.getParcialidad())
						        .addValue("saldoanterior",mov.getSaldoAnterior())
						        .addValue("importepagado",mov.getImportePagado())
						        .addValue("saldoinsoluto",mov.getSaldoInsoluto())
						        .addValue("objetoimpuesto",mov.getObjetoImpuesto())
						        .addValue("impuestos",mov.getImpuestos())
						);
					}
				}
			}
		}
		//CfdiRelacionados
		if("CFDI 3.3".equals(dto.getModalidad()) || "CFDI 4.0".equals(dto.getModalidad())) {
			// Relations saved earlier by other CFDIs that pointed at this UUID before it was
			// loaded now get their destino_id filled in.
			List<CfdiRelacionadoDto> listaPreRelacionadas = findCfdiRelacionados(FilterFactory.toList(FilterFactory.eq("e.destinouuid", dto.getUuid())),false);
			for(CfdiRelacionadoDto cfdiPreRelacionado:listaPreRelacionadas) {
				executeUpdate(Query.update(getQueryContext().getSchema(),"cfdirelacionadoingreso")
				        .addValue("destino_id",idIngreso)
                        .add(Restrictions.eq("id",cfdiPreRelacionado.getId()))
				);
			}
			if(dto.getRelaciones()!=null && dto.getRelaciones().size()>0) {
				for (CfdiRelacionadoDto relacion : dto.getRelaciones()) {
					// The destination may not be loaded yet. In that case destino_id is stored as
					// null with its UUID kept, so a later load of that CFDI can complete it in the
					// step above.
					IngresoDto destino = singleOrNull(findIngresos(Arrays.asList(FilterFactory.eq("e.uuid", relacion.getDestinoUuid())), null, -1, -1));
					int idRelacion = queryInt(Query.fromSequence(getQueryContext().getSchema(),"ingreso_sequence"));
					executeUpdate(Query.insert(getQueryContext().getSchema(),"cfdirelacionadoingreso")
                            .addValue("id",idRelacion)
                            .addValue("tiporelacion",relacion.getTipoRelacion())
                            .addValue("grupo",relacion.getGrupo())
                            .addValue("origen_id",idIngreso)
                            .addValue("destino_id",destino!=null?destino.getId():null)
                            .addValue("destinouuid",relacion.getDestinoUuid())
					);
				}
			}
			//Cuentas por cobrar
			if(("ingreso".equals(dto.getTipoComprobante()) || "egreso".equals(dto.getTipoComprobante())) && 
					dto.getMetodoPago().startsWith(PaymentCodes.MetodoPago.getName()) && NumericUtils.gtZero(dto.getTotal()) && "Vigente".equals(dto.getStatus())) {
				// A receivable is only registered for ingreso or egreso documents whose método de
				// pago starts with the configured code, whose total is above zero and whose status
				// is Vigente. This happens only within the CFDI 3.3 and 4.0 modalities.
				empresaContext.cuentaPorCobrarDao().register(
						idIngreso, dto.getFechaExpedicion(), 
						"CFDI "+CurrencyUtils.describe(dto),null);
			}
		}
		//Asegura impuestos
		empresaContext.impuestoDao().ensureImpuestos("__5003__", dto.getImpuestos());
		return idIngreso;
    }
	
}
