package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.core.CfdiServices;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.service.api.cfdi.CfdiStamping;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class IngresoService extends QueryDaoSupport implements CfdiStamping {	
	@Autowired
	private EmpresaDataContext empresaContext;
	@Autowired
	private UpdaterBase updater;

	@Autowired
	private CfdiServices cfdiServices;


	/**
	 * Validates everything first, then writes only the columns that differ from the stored
	 * ingreso. After that it reconciles partidas and related CFDIs by id: matched ones are
	 * updated, unmatched ones inserted, and missing ones deleted.
	 */
	@Override
	public void updateIngreso(IngresoDto ingresoDto, List<PartidaIngresoDto> partidas,
			List<CfdiRelacionadoDto> cfdiRelacionados) {
		Assert.notNull(ingresoDto, "El dto es inválido");
		Assert.notEmpty(partidas, "No existen partidas");
		Assert.isTrue("CFDI 3.3".equals(ingresoDto.getModalidad()) || "CFDI 4.0".equals(ingresoDto.getModalidad()),
				"Solo CFDI 3.3 y 4.0 son soportados");

		List<ImpuestoDto> impuestos = empresaContext.impuestoDao().findByCategoria(ingresoDto.getCategoria());
		Map<String, ImpuestoDto> impuestosMap = new HashMap<>();
		for (ImpuestoDto impuestoDto : impuestos) {
			impuestosMap.put(impuestoDto.getNombreUnico(), impuestoDto);
		}

		IngresoDto oldIngresoDto = getIngreso(
				FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getId())));		
		// Only a "Pendiente" ingreso may be edited.
		Assert.isTrue("Pendiente".equals(oldIngresoDto.getStatus()),"El comprobante ya fue timbrado");
		
		// Keyed by partida id. toMap throws IllegalStateException if two stored partidas share an
		// id.
		Map<Integer, PartidaIngresoDto> oldPartidasMap = findPartidasByIngreso(ingresoDto.getId()).stream()
				.collect(Collectors.toMap(PartidaIngresoDto::getId, Function.identity()));
		PersonaDto personaDto = empresaContext.personaDao().getPersona(FilterBuilder.filterById(ingresoDto.getPersonaId()));
		Assert.notNull(personaDto, "El cliente no existe con el id proporcionado");

		// The block list is consulted only when the client changes, so an ingreso already issued
		// to a listed client can still be edited. Its JSON keys are client ids; a non-numeric key
		// makes parseInt throw. An empty object blocks nobody.
		if (oldIngresoDto.getPersonaId()!=personaDto.getId()) {
			//Valida si no esta permitido la persona solicitada
			JSONObject objectTipo=empresaContext.configuracionDao().getJson("__297__");
			if (objectTipo.length()>0) {
				Assert.isTrue(!objectTipo.keySet().stream().map(s->Integer.parseInt(s)).collect(Collectors.toList()).contains(personaDto.getId()), "No está permitido crear CFDI's al cliente indicado");
			}
		}
		
		
		Assert.hasText(ingresoDto.getUso(), "El uso para el cliente es requerido");

		// ------------------ validate cfdis relacionados empezamos
		if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
			Set<Integer> destinosId = new HashSet<>();
			for (CfdiRelacionadoDto cfdiRelacionadoDto : cfdiRelacionados) {
				// Entries that already have an id are existing relations and are not revalidated.
				// The duplicate check therefore compares only the new entries against each other.
				if (cfdiRelacionadoDto.getId() > 0) {
					// si tiene id , se valida en las modificaciones
					continue;
				}
				Assert.isTrue(!destinosId.contains(cfdiRelacionadoDto.getDestinoId()),
						"Algun CFDI relacionado está duplicado");
				destinosId.add(cfdiRelacionadoDto.getDestinoId());
				Assert.hasText(cfdiRelacionadoDto.getTipoRelacion(), "El tipo de relación es inválido");
				Assert.isTrue(cfdiRelacionadoDto.getGrupo() > 0, "El grupo del cfdi relacionado es inválido");
				Assert.isTrue(cfdiRelacionadoDto.getDestinoId() > 0, "El id del cfdi relacionado es inválido");
				Assert.hasText(cfdiRelacionadoDto.getDestinoUuid(), "El UUID del cfdi relacionado es inválido");
				// The related ingreso must resolve to exactly one row.
				Assert.isTrue(countIngresos(FilterFactory
						.toList(FilterFactory.eq("e.id", cfdiRelacionadoDto.getDestinoId()))) == 1,
						"Algún CFDI emitido relacionado no existe con el ID proporcionado");
			}
		}

		// ------------------ validate cfdis relacionados terminamos

		// ---------------------- VALIDACION DE PARTIDAS EMPEZAMOS
		for (PartidaIngresoDto partidaIngreso : partidas) {
			Assert.hasText(partidaIngreso.getCodigoSat(),
					"La clave del producto o servicio del catálogo del SAT es requerida");
			Assert.hasText(partidaIngreso.getUnidadSat(),
					"La clave de la unidad de medida del catálogo del SAT es requerida");		
			
			if ("CFDI 4.0".equals(ingresoDto.getModalidad())) {
				Assert.hasText(partidaIngreso.getObjetoImpuesto(), "El obejto de impuesto es requerido para CFDI 4.0");
			}
			if (partidaIngreso.getInmuebleId() > 0) {
				Assert.notNull(empresaContext.inmuebleDao().getInmueble(partidaIngreso.getInmuebleId()),
						"El inmueble no existe con el id proporcionado");
			}
			
			if (partidaIngreso.getIeduDto() != null) {
				IeduDto ieduDto = partidaIngreso.getIeduDto();
				Assert.isTrue(ieduDto.getId() > 0, "El id del comprobante IEDU es cero");
				Assert.hasText(ieduDto.getAlumno(), "El nombre del alumno es inválido");				
				// StringUtils.length returns 0 for null, so a missing CURP fails here as well.
				Assert.isTrue(StringUtils.length(ieduDto.getCurp()) == 18, "El CURP no es de 18 dígitos");
				Assert.hasText(ieduDto.getNivelEducativo(), "El nivel educativo del alumno es inválido");
				Assert.hasText(ieduDto.getRvoe(), "La clave RVOE es inválida");
			}

		}
		//---------------------- VALIDACION DE PARTIDAS TERMINAMOS
		if (oldIngresoDto.getAgenteVentasId() != ingresoDto.getAgenteVentasId() && ingresoDto.getAgenteVentasId() > 0) {
			AgenteVentasDto agenteVentasDto = empresaContext.agenteVentasDao()
					.getAgenteVentas(FilterBuilder.filterById(ingresoDto.getAgenteVentasId()));
			Assert.notNull(agenteVentasDto, "El agente de ventas no existe con el id proporcionado");
		}

		// ------------- validate cfdi relacionados para actualizar , eliminar o
		// agregar empezamos
		Map<Integer, CfdiRelacionadoDto> oldCfdiRelacionadosMap = new HashMap<>();
		for (CfdiRelacionadoDto cfdiRelacionadoDto : findCfdiRelacionadosByOrigen(ingresoDto.getId())) {
			oldCfdiRelacionadosMap.put(cfdiRelacionadoDto.getId(), cfdiRelacionadoDto);
		}
		

		// infoJson valid rf / rf_rec
		JSONObject jsonInfo = ExtraJsonParser.parse(ingresoDto.getExtra());
		// The extra JSON must always carry "rf". CFDI 4.0 also needs "rf_rec", a domicilio and an
		// exportación.
		Assert.isTrue(jsonInfo.has("rf"), "El régimen fiscal no ha sido proporcionado");

		if ("CFDI 4.0".equals(ingresoDto.getModalidad())) {
			Assert.isTrue(ingresoDto.getDomicilioId() > 0, "El domicilio del cliente es requerido para el CFDI 4.0");
			Assert.hasText(ingresoDto.getExportacion(), "La exportación es requerida para el CFDI 4.0");
			Assert.isTrue(jsonInfo.has("rf_rec"), "El régimen fiscal del cliente es requerido para el CFDI 4.0");
		}
		
		// Collects only the changed columns. The statement runs only if at least one was added.
		Query query = Query.update(getQueryContext().getSchema(), "ingreso");
		// actualizamos ingreso empezamos
		
		// seccion del receptor empezamos
		if (oldIngresoDto.getPersonaId() != personaDto.getId()) {
			query.addValue("persona_id", personaDto.getId());
		}
		if (oldIngresoDto.getSucursalId() != ingresoDto.getSucursalId()) {
			SucursalDto sucursalDto = null;
			// An id of 0 or less clears the sucursal to null instead of looking it up.
			if (ingresoDto.getSucursalId() > 0) {
				sucursalDto = empresaContext.sucursalDao()
						.getSucursal(FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getSucursalId())));				
				Assert.notNull(sucursalDto, "La sucursal no existe con el id proporcionado");
			}
			query.addValue("sucursal_id", sucursalDto != null ? sucursalDto.getId() : null);
		}
		if (oldIngresoDto.getDomicilioId() != ingresoDto.getDomicilioId()) {
			DomicilioFiscalDto domicilioFiscalDto = null;
			if (ingresoDto.getDomicilioId() > 0) {
				domicilioFiscalDto = empresaContext.personaDao()
						.getDomicilioFiscal(FilterFactory.toList(FilterFactory.eq("e.id", ingresoDto.getDomicilioId())));				
				Assert.notNull(domicilioFiscalDto, "El domicilio no existe con el id especificado");
			}
			query.addValue("domicilio_id", domicilioFiscalDto != null ? domicilioFiscalDto.getId() : null);
		}
		if (oldIngresoDto.getAgenteVentasId() != ingresoDto.getAgenteVentasId()) {
			query.addValue("agenteventas_id", ingresoDto.getAgenteVentasId() > 0 ? ingresoDto.getAgenteVentasId() : null);
		}
		
		if (Helper.isDiff(oldIngresoDto.getUso(), ingresoDto.getUso())) {
			query.addValue("uso", ingresoDto.getUso());
		}
		
		// seccion de datos generales
		int folio=Integer.parseInt(oldIngresoDto.getFolio());
		
		
		if (Helper.isDiff(oldIngresoDto.getSerie(), ingresoDto.getSerie())) {
			// Latest range of the old categoria and serie, taken as the one with the highest
			// folioInicial. The mapped array holds id, folioInicial and ultimoFolioUsado, in that
			// order.
			Integer[] folioDto=queryOne(Query.select(getQueryContext().getSchema(), "folioscfdi")
					.setProjection(Projections.createList()
					.add(Projections.property("id"))
					.add(Projections.property("folioInicial"))
					.add(Projections.property("ultimoFolioUsado")))
					.add(Restrictions.eq("categoria", oldIngresoDto.getCategoria()))
					.add(Restrictions.eq("serie", oldIngresoDto.getSerie()))
					.orderDesc("folioInicial")
					.setPageSize(1), new FolioRowMapper(this));
			int folioScfdiId_old=folioDto[0];
			int folioInicial_old=folioDto[1];
			int folioFinal_old=folioDto[2];
			
			// solo se permite cambiar la serie del último folio usado de la serie
			Assert.isTrue(ingresoDto.getFoliosCfdiId()==folioScfdiId_old && folio==folioFinal_old,"Al modificar la serie, solo se puede realizar del último folio utilizado de la serie");
					
			
			String new_folio="";
			FoliosCfdiDto foliosCfdiDto=empresaContext.foliosCfdiDao().findDisponible(oldIngresoDto.getCategoria(), ingresoDto.getSerie());
			Assert.notNull(foliosCfdiDto,"No existen folios disponibles para la nueva serie, agregue un nuevo rango");
			// A counter of 0 means the range has never been used, so numbering starts at
			// folioInicial. For example, folioInicial 100 with counter 0 gives 100, and counter
			// 157 gives 158.
			if (foliosCfdiDto.getUltimoFolioUsado()==0) {
				new_folio=Integer.toString(foliosCfdiDto.getFolioInicial());
			}
			else {
				new_folio=Integer.toString(foliosCfdiDto.getUltimoFolioUsado()+1);
			}
			// Imported comprobantes are left out, so only a non-imported ingreso already holding
			// this serie and folio blocks the change.
			int folioActual=queryInt(Query.select(getQueryContext().getSchema(), "ingreso")
					.setProjection(Projections.count("*"))
					.add(Restrictions.eq("categoria", oldIngresoDto.getCategoria()))
					.add(Restrictions.eq("serie", ingresoDto.getSerie()))
					.add(Restrictions.eq("folio", new_folio))
					.add( Restrictions.eq("importado", false)));
			if (folioActual>0) {
				Assert.isTrue(false,"Ya existe el comprobante de categoria '" +ingresoDto.getCategoria()+ "' para la serie: '"
						+ ingresoDto.getSerie() + "' y el folio: "+new_folio +", actualize el número de folio");
			}
			
			query.addValue("serie", ingresoDto.getSerie());
			
			query.addValue("folio", new_folio);
			
			query.addValue("folioscfdi_id", foliosCfdiDto.getId());
			
			// Roll the old range back as if this folio had never been used. If the folio was the
			// first of the range, the counter goes back to 0 (unused). Otherwise it goes to
			// folio-1. For example, with folioInicial 100: folio 157 gives 156, and folio 100
			// gives 0. The new range is then marked as used up to new_folio.
			empresaContext.foliosCfdiDao().updateUltimoFolioUsado(folioScfdiId_old, folioInicial_old==folio?0:folio-1);
			empresaContext.foliosCfdiDao().updateUltimoFolioUsado(foliosCfdiDto.getId(), Integer.parseInt(new_folio));
		} 
		
		

		if (Helper.isDiff(oldIngresoDto.getFechaExpedicion(), ingresoDto.getFechaExpedicion())) {
			query.addValue("fechaExpedicion", ingresoDto.getFechaExpedicion());
		}
		if (Helper.isDiff(oldIngresoDto.getFormaPago(),ingresoDto.getFormaPago())) {			
			query.addValue("formaPago", ingresoDto.getFormaPago());
		}
		if (Helper.isDiff(oldIngresoDto.getCondicionesPago(), ingresoDto.getCondicionesPago())) {
			query.addValue("condicionesPago", ingresoDto.getCondicionesPago());
		}
		if (Helper.isDiff(oldIngresoDto.getTipoComprobante(), ingresoDto.getTipoComprobante())) {
			query.addValue("tipoComprobante", ingresoDto.getTipoComprobante());
		}
		if (Helper.isDiff(oldIngresoDto.getExportacion(), ingresoDto.getExportacion())) {
			query.addValue("exportacion", ingresoDto.getExportacion());
		}
		if (Helper.isDiff(oldIngresoDto.getMetodoPago(), ingresoDto.getMetodoPago())) {
			query.addValue("metodoPago", ingresoDto.getMetodoPago());
		}
		if (Helper.isDiff(oldIngresoDto.getCuentaPago(), ingresoDto.getCuentaPago())) {
			query.addValue("cuentaPago", ingresoDto.getCuentaPago());
		}
		if (Helper.isDiff(oldIngresoDto.getLugarExpedicion(), ingresoDto.getLugarExpedicion())) {
			query.addValue("lugarExpedicion", ingresoDto.getLugarExpedicion());
		}
		if (Helper.isDiff(oldIngresoDto.getDescuento(), ingresoDto.getDescuento())) {
			query.addValue("descuento", ingresoDto.getDescuento());
		}
		if (Helper.isDiff(oldIngresoDto.getMotivoDescuento(), ingresoDto.getMotivoDescuento())) {
			query.addValue("motivoDescuento", ingresoDto.getMotivoDescuento());
		}
		if (Helper.isDiff(oldIngresoDto.getMoneda(), ingresoDto.getMoneda())) {
			query.addValue("moneda", ingresoDto.getMoneda());
		}
		if (Helper.isDiff(oldIngresoDto.getTipoCambio(), ingresoDto.getTipoCambio())) {
			query.addValue("tipoCambio", ingresoDto.getTipoCambio());
		}
		if (Helper.isDiff(oldIngresoDto.getSubtotal(), ingresoDto.getSubtotal())) {
			query.addValue("subtotal", ingresoDto.getSubtotal());
		}
		if (Helper.isDiff(oldIngresoDto.getTotal(), ingresoDto.getTotal())) {
			query.addValue("total", ingresoDto.getTotal());
		}
		if (Helper.isDiff(oldIngresoDto.getTotalLetra(), ingresoDto.getTotalLetra())) {
			query.addValue("totalLetra", ingresoDto.getTotalLetra());
		}
		if (Helper.isDiff(oldIngresoDto.getConfirmacion(), ingresoDto.getConfirmacion())) {
			query.addValue("confirmacion", ingresoDto.getConfirmacion());
		}
		// Impuestos and extra are compared as JSON, not as text. Extra is stored in its string
		// form.
		if (Helper.isDiffJson(oldIngresoDto.getImpuestos(), ingresoDto.getImpuestos())) {
			query.addValue("impuestos", ingresoDto.getImpuestos());
		}
		if (Helper.isDiffJson(oldIngresoDto.getExtra(), ingresoDto.getExtra())) {
			query.addValue("extra", ingresoDto.getExtra()!=null?ingresoDto.getExtra().toString():null);
		}		
				
		
		// The id restriction is attached only here, so an update with no values is never executed.
		if (query.getValues().size()>0) {
			query.add(Restrictions.eq("id", ingresoDto.getId()));
			executeUpdate(query);
		}
			
			
		for (PartidaIngresoDto partidaIngresoDto : partidas) {
			// Removing each matched partida leaves in the map only those not sent in the request,
			// and the loop below deletes them. An id with no stored partida, such as a new line,
			// is inserted instead.
			PartidaIngresoDto oldDto = oldPartidasMap.remove(partidaIngresoDto.getId());
			if (oldDto != null) {
				// actualizar partidadingreso
				
				if (oldDto.getIeduDto() != null) {
					empresaContext.ieduDao().update(oldDto.getIeduDto());
				}

				query = Query.update(getQueryContext().getSchema(), "partidaingreso");
				if (Helper.isDiff(oldDto.getCodigoSat(), partidaIngresoDto.getCodigoSat())) {
					query.addValue("codigosat", partidaIngresoDto.getCodigoSat());
				}
				if (Helper.isDiff(oldDto.getUnidadSat(), partidaIngresoDto.getUnidadSat())) {
					query.addValue("unidadsat", partidaIngresoDto.getUnidadSat());
				}
				// Cantidad is compared numerically. The other columns are compared with isDiff.
				if (NumericUtils.ne(oldDto.getCantidad(), partidaIngresoDto.getCantidad())) {
					query.addValue("cantidad", partidaIngresoDto.getCantidad());
				}
				if (Helper.isDiff(oldDto.getCodigo(), partidaIngresoDto.getCodigo())) {
					query.addValue("codigo", partidaIngresoDto.getCodigo());
				}
				if (Helper.isDiff(oldDto.getUnidad(), partidaIngresoDto.getUnidad())) {
					query.addValue("unidad", partidaIngresoDto.getUnidad());
				}
				if (Helper.isDiff(oldDto.getDescripcion(), partidaIngresoDto.getDescripcion())) {
					query.addValue("descripcion", partidaIngresoDto.getDescripcion());
				}
				if (Helper.isDiff(oldDto.getComentarios(),partidaIngresoDto.getComentarios())) {				
					query.addValue("comentarios", partidaIngresoDto.getComentarios());
				}
				if (Helper.isDiff(oldDto.getCostoUnitario(), partidaIngresoDto.getCostoUnitario())) {
					query.addValue("costoUnitario", partidaIngresoDto.getCostoUnitario());
				}
				if (Helper.isDiff(oldDto.getImporte(), partidaIngresoDto.getImporte())) {
					query.addValue("importe", partidaIngresoDto.getImporte());
				}
				if (Helper.isDiff(oldDto.getDescuento(), partidaIngresoDto.getDescuento())) {
					query.addValue("descuento", partidaIngresoDto.getDescuento());
				}
				if (Helper.isDiff(oldDto.getObjetoImpuesto(), partidaIngresoDto.getObjetoImpuesto())) {
					query.addValue("objetoimpuesto", partidaIngresoDto.getObjetoImpuesto());
				}
				if (Helper.isDiff(oldDto.getImpuestos(), partidaIngresoDto.getImpuestos())) {
					query.addValue("impuestos", partidaIngresoDto.getImpuestos());
				}

				if (oldDto.getInmuebleId() != partidaIngresoDto.getInmuebleId()) {
					query.addValue("inmueble_id", partidaIngresoDto.getInmuebleId() > 0 ? partidaIngresoDto.getInmuebleId() : null);
				}

				if (query.getValues().size()>0) {
					query.add(Restrictions.eq("id", partidaIngresoDto.getId()));
					executeUpdate(query);	
				}
			}
			else {
				// insert new partidaingreso
				int ieduId = 0;
				// The IEDU row is inserted first so that its id can be stored on the partida. An
				// id of 0 is written as null.
				if (partidaIngresoDto.getIeduDto() != null) {
					ieduId = empresaContext.ieduDao().insert(partidaIngresoDto.getIeduDto());
				}

				// Partidas and related CFDIs both draw their ids from ingreso_sequence.
				int newPartidaId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "ingreso_sequence"));
				executeUpdate(Query.insert(getQueryContext().getSchema(), "partidaingreso")
						.addValue("id", newPartidaId)
						.addValue("codigosat", partidaIngresoDto.getCodigoSat())
						.addValue("unidadsat", partidaIngresoDto.getUnidadSat())
						.addValue("cantidad", partidaIngresoDto.getCantidad())
						.addValue("codigo", partidaIngresoDto.getCodigo())
						.addValue("unidad", partidaIngresoDto.getUnidad())
						.addValue("descripcion", partidaIngresoDto.getDescripcion())
						.addValue("comentarios", partidaIngresoDto.getComentarios())
						.addValue("costoUnitario", partidaIngresoDto.getCostoUnitario())
						.addValue("importe", partidaIngresoDto.getImporte())
						.addValue("descuento", partidaIngresoDto.getDescuento())
						.addValue("objetoimpuesto", partidaIngresoDto.getObjetoImpuesto())
						.addValue("impuestos", partidaIngresoDto.getImpuestos())
						.addValue("ingreso_id", ingresoDto.getId())
						.addValue("inmueble_id", partidaIngresoDto.getInmuebleId() > 0 ? partidaIngresoDto.getInmuebleId() : null)
						.addValue("iedu_id", ieduId > 0 ? ieduId : null)
						.addValue("movimiento_id", null)
						.addValue("virtual_id", null));
			}
		}

		// Partidas missing from the request are deleted. The notEmpty check above ensures at least
		// one partida is kept.
		for (PartidaIngresoDto oldFaltantes : oldPartidasMap.values()) {
			executeUpdate(Query.delete(getQueryContext().getSchema(), "partidaingreso")
					.add(Restrictions.eq("id", oldFaltantes.getId())));
		}

		// cfdiRelacionados
		if (cfdiRelacionados != null && cfdiRelacionados.size() > 0) {
			for (CfdiRelacionadoDto cfdiRelacionadoDto : cfdiRelacionados) {
				// Existing related CFDIs matched by id are kept unchanged and never updated.
				// Entries with no match are inserted. Whatever stays in the map is deleted below,
				// so a null or empty list removes every stored relation.
				CfdiRelacionadoDto cfdiOldDto = oldCfdiRelacionadosMap.remove(cfdiRelacionadoDto.getId());
				if (cfdiOldDto == null) {
					// insertar cfdi relacionado
					int cfdiRelacionadoId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "ingreso_sequence"));
					executeUpdate(Query.insert(getQueryContext().getSchema(), "cfdirelacionadoingreso")
							.addValue("id", cfdiRelacionadoId)
							.addValue("tiporelacion", cfdiRelacionadoDto.getTipoRelacion())
							.addValue("grupo", cfdiRelacionadoDto.getGrupo())
							.addValue("origen_id", oldIngresoDto.getId())
							.addValue("destino_id", cfdiRelacionadoDto.getDestinoId())
							.addValue("destinouuid", cfdiRelacionadoDto.getDestinoUuid()));
				}
			}
		}

		for (CfdiRelacionadoDto cfdiOldDto : oldCfdiRelacionadosMap.values()) {
			executeUpdate(Query.delete(getQueryContext().getSchema(), "cfdirelacionadoingreso")
					.add(Restrictions.eq("id", cfdiOldDto.getId())));
		}

		empresaContext.impuestoDao().saveImpuestos("__5003__", ingresoDto.getImpuestos());
	}

	/**
	 * Rewrites only the folio column when it differs, leaving serie and the folio range counters
	 * as they are. It asserts that the ingreso exists but does not check its status.
	 */
	@Override
	public void updateFolio(int ingresoId, String folio) {
		IngresoDto ingresoDto = getIngreso(FilterFactory.toList(FilterFactory.eq("e.id", ingresoId)));
		Assert.notNull(ingresoDto, "El ingreso no existe con el id proprocionado");
		Query query = Query.update(getQueryContext().getSchema(), "ingreso");
		if (Helper.isDiff(ingresoDto.getFolio(),folio)) {
			query.addValue("folio",folio)
			     .add(Restrictions.eq("id", ingresoId));
			executeUpdate(query);
		}
	}
	

}
