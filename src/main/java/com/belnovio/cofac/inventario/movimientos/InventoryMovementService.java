/*
 * Records and reverses inventory movements: entries from imports, received CFDI lines and kit
 * production, exits, and "virtual" exits that stand for quantity sold without stock. Entry paths
 * validate their input and then call saveMovement or updateMovement, which insert a
 * productomovimiento row and recalculate stock through saveStockLevel. They can then settle older
 * virtual rows through consumeVirtual, which posts a real exit through applyMovement.
 * applyMovement expands Kit/Receta and Paquete products into component exits by calling itself.
 * Row ids come from cofac_sequence, and each write path first rejects dates in closed months.
 * Query methods, and an ABC classification over exit breakdown rows, complete the class.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.config.persistence.dao.inventory.InventoryMovementDao;
import com.belnovio.cofac.mapping.inventarios.ProductoMovimientoRowMapper;
import com.belnovio.cofac.mapping.inventarios.ProductoMovimientoVirtualConsumoRowMapper;
import com.belnovio.cofac.mapping.inventarios.ProductoMovimientoVirtualRowMapper;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ExistenciaProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualConsumoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.ProjectionList;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * The class works through inherited members it does not declare, such as empresaData,
 * executeUpdate2, queryInt, maxAvailableQuantity, saveStockLevel, consumeEntries and
 * findAvailableEntries, and it implements the DAO interface on top of them.
 */
public class InventoryMovementService extends InventoryValuation implements InventoryMovementDao {
	
	/**
	 * Imports entries that are identified by product code and warehouse key. The first loop
	 * validates every row and resolves its ids. It caches products, warehouses and attribute
	 * layouts by key, so each one is fetched only once. The second loop runs only after every row
	 * has passed, and it resolves attribute entities and saves. A bad row therefore throws before
	 * any movement of the batch is saved, and an empty list throws at once.
	 */
	@Override
	public void registerMovements(List<ProductoMovimientoDto> movimientos) {
		Assert.notEmpty(movimientos,"El listado de movimientos a importar está vacío");
		Map<String,ProductoDto> codigoProductos = new HashMap<>();
		Map<String,AlmacenProductoDto> claveAlmacenes = new HashMap<>();
		Map<Integer,Map<Integer, Integer>> mapNoAtrPos = new HashMap<>();
		// Maps each attribute id to its allowed values, split from the comma-separated cache
		// column of every attribute. The map is read once per call and used by the position check
		// further down.
		Map<Integer,List<String>> categoriasValores = empresaData.atributoProductoDao().listAtributos(null,null,-1,-1).stream()
				.collect(Collectors.toMap(AtributoProductoDto::getId,row-> CollectionUtils.stringCommaToStringList(row.getCache())));
		for(ProductoMovimientoDto movimiento : movimientos) {
			Assert.hasText(movimiento.getProductoCodigo(),"El código del producto es inválido");
			// Cost may be zero, but quantity must be strictly positive; both are wrapped by safeBg
			// before comparing.
			Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(movimiento.getCosto())),"El costo unitario de compra debe ser igualo mayor que cero: "+movimiento.getProductoCodigo());
			Assert.isTrue(NumericUtils.gtZero( NumericUtils.safeBg(movimiento.getCantidad())),"La cantidad debe ser diferente de cero: "+movimiento.getProductoCodigo());
			ProductoDto producto = codigoProductos.get(movimiento.getProductoCodigo());
			if(producto==null) {
				producto = empresaData.productoDao().findProducto(CollectionUtils.toList(FilterFactory.eq("e.codigo",movimiento.getProductoCodigo())));
				Assert.notNull(producto,"El producto no existe con el código: "+movimiento.getProductoCodigo());
				Assert.isTrue(producto.isInventario(),"El producto no esta marcado para llevarse en inventario: "+producto.getDescripcion());
				codigoProductos.put(producto.getCodigo(),producto);
			}
			// An expiry date is required exactly when the product is perishable. A missing date on
			// a perishable product fails, and so does a date on a non-perishable one, through
			// Assert.isTrue(false, ...).
			if(producto.isPerecedero() && movimiento.getCaducidad()==null){
				Assert.isTrue(false,"El producto '"+movimiento.getProductoCodigo()+"' es perecedero, por lo que debe indicar una fecha de caducidad");
			}else if(!producto.isPerecedero() && movimiento.getCaducidad()!=null){
				Assert.isTrue(false,"El producto '"+movimiento.getProductoCodigo()+"' no es perecedero pero tiene indicada una fecha de caducidad: "+FormatUtils.SimpleDateFormat.format(movimiento.getCaducidad()));
			}
			// A positive grupoId means the product uses an attribute group, so the row must carry
			// one non-blank comma-separated value per attribute of that group.
			if(producto.getGrupoId()>0) {
				Assert.hasText(movimiento.getEntidadAtributos(),"El producto esta configurado para utilizar atributos y ninguno fué especificado: "+producto.getCodigo());
				List<String> valores = CollectionUtils.stringCommaToStringList(movimiento.getEntidadAtributos());
				for(String valor : valores){
					Assert.hasText(valor,"El valor de los atributos no debe ser vacío para el producto: "+producto.getCodigo());
				}
				// noAtrPos maps a 1-based position to an attribute id. It is built once per group
				// by inverting the group's JSON, whose keys are attribute ids and whose integer
				// values are positions. Example: {"7":1,"9":2} becomes {1→7, 2→9}.
				Map<Integer,Integer> noAtrPos = mapNoAtrPos.get(producto.getGrupoId());
				if(noAtrPos==null){
					GrupoAtributoProductoDto grupoA = empresaData.atributoProductoDao().findGrupo(FilterBuilders.byId(producto.getGrupoId()));
					noAtrPos = new HashMap<>();
					JSONObject poss = new JSONObject(grupoA.getAtributos());
					for(String noat :	poss.keySet()){
						int key = Integer.parseInt(noat);
						noAtrPos.put(poss.getInt(noat),key);
					}
					mapNoAtrPos.put(producto.getGrupoId(),noAtrPos);
				}
				// The number of values must equal the number of attributes in the group, so every
				// position is filled exactly once.
				Assert.isTrue(valores.size()==noAtrPos.size(),"El número de valores de atributos indicados ("+valores.size()+") es diferente al numero de valores de atributos ("+noAtrPos.size()+") en el grupo asignado al producto: "+producto.getCodigo());
				JSONObject resultado = new JSONObject();
				// The value at index i is checked against the allowed list of the attribute at
				// position i+1. The comma string on the DTO is then replaced by JSON keyed by
				// attribute id. Example: "Rojo,M" with the map above becomes {"7":"Rojo","9":"M"},
				// which the second loop passes to getEntidadId.
				for(int i = 0; i < valores.size(); i++){
					String valor = valores.get(i);
					Integer atrb = noAtrPos.get(i+1);
					List<String> allowed = categoriasValores.get(atrb);
					Assert.isTrue(allowed.contains(valor),"El valor del atributo indicado en la posición "+Integer.toString(i+1)+" ("+valor+") no coincide con ningún valor disponible en el listado de valores del atributos, para el producto: "+producto.getCodigo());
					resultado.put(Integer.toString(atrb),valor);
				}
				movimiento.setEntidadAtributos(resultado.toString());
			}
			// Warehouses are cached by clave, and an unknown clave fails before any save.
			AlmacenProductoDto almacen = claveAlmacenes.get(movimiento.getAlmacenClave());
			if(almacen==null){
				almacen = empresaData.almacenProductoDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.clave",movimiento.getAlmacenClave())));
				Assert.notNull(almacen,"El almacén no existe con la clave: "+movimiento.getAlmacenClave());
				claveAlmacenes.put(almacen.getClave(),almacen);
			}
			// The ids are written back onto the caller's DTOs because saveMovement validates and
			// inserts by id, not by code or key.
			movimiento.setProductoId(producto.getId());
			movimiento.setAlmacenId(almacen.getId());
		}
		// Only rows that had their attributes converted to JSON get an entity id from getEntidadId
		// for the product's group; other rows keep the entidadId they arrived with. Each row is
		// saved with substractVirtual true, so pending virtual exits of the same product and
		// warehouse are settled from the new stock.
		for(ProductoMovimientoDto movimiento : movimientos){
			if(movimiento.getEntidadAtributos()!=null){
				ProductoDto producto = codigoProductos.get(movimiento.getProductoCodigo());
				JSONObject entidadAtributos = new JSONObject(movimiento.getEntidadAtributos());
				int entidadId = empresaData.atributoProductoDao().getEntidadId(producto.getGrupoId(),entidadAtributos);
				movimiento.setEntidadId(entidadId);
			}
			saveMovement(movimiento,true);
		}
	}
	
	/**
	 * Posts the lines of a received CFDI (an egreso) as entries. The ventaCajaId field of each
	 * movement carries a partidaegreso line id here, not a cash-sale id. All movements are checked
	 * before any insert. After each save the line's movimiento_id is set, so a second import of
	 * that line is rejected, and at the end the egreso's extra JSON is stamped.
	 */
	@Override
	public void registerMovementsFor(int egresoId, List<ProductoMovimientoDto> movimientos) {
		Assert.isTrue(egresoId>0,"El id del cfdi recibido es inválido");
		Assert.notEmpty(movimientos,"El listado de los movimientos es inválido");
		EgresoDto egreso = empresaData.egresoDao().findOne(FilterBuilders.byId(egresoId));
		Assert.notNull(egreso,"El egreso no existe con el id proporcionado");
		// The import marker lives in the "pdv" object of extra; a "fe" key there means the CFDI
		// was already imported.
		JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(egreso.getExtra());
		JSONObject pdv = extra.optJSONObject("pdv");
		Assert.isTrue(pdv==null || !pdv.has("fe"),"El CFDI recibido ya fué importado");
		List<PartidaEgresoDto> partidas = empresaData.egresoDao().findDetails(egresoId);
		// Fewer movements than lines are accepted. The egreso is still stamped afterwards, so the
		// lines left out cannot be posted by a later call, which fails the "fe" check above.
		Assert.isTrue(movimientos.size()<=partidas.size(),"El listado de partidas proporcionado es menor a los movimientos");
		// Lines are keyed by id so each movement finds its line in constant time; a duplicate id
		// would make toMap throw.
		Map<Integer, PartidaEgresoDto> mapPartidas = partidas.stream().collect(Collectors.toMap(CfdiPartidaDto::getId,row->row));
		Map<String,AlmacenProductoDto> claveAlmacenes = new HashMap<>();
		for(ProductoMovimientoDto movimiento : movimientos){
			Assert.isTrue(movimiento.getProductoId()>0,"El id del producto en algun movimiento es inválido");
			Assert.isTrue(movimiento.getAlmacenId()>0,"El id del almacén en algun movimiento es inválido");
			Assert.isTrue(movimiento.getVentaCajaId()>0,"El id de la partida es inválido");
			Assert.isTrue(movimiento.getCantidad()!=null && NumericUtils.gtZero(movimiento.getCantidad()),"La cantidad es inválida");
			movimiento.setCosto(NumericUtils.safeBg(movimiento.getCosto()));
			Assert.isTrue(NumericUtils.gteZero(movimiento.getCosto()),"El costo debe ser igualo mayor que cero");
			AlmacenProductoDto almacen = claveAlmacenes.get(movimiento.getAlmacenClave());
			if(almacen==null){
				almacen = empresaData.almacenProductoDao().findOne(FilterBuilders.byId(movimiento.getAlmacenId()));
				Assert.notNull(almacen,"El almacén no existe con el id proporcionado");
				claveAlmacenes.put(almacen.getClave(),almacen);
			}
			PartidaEgresoDto partida = mapPartidas.get(movimiento.getVentaCajaId());
			Assert.notNull(partida,"Algun id no corresponde a una partida del cfdi recibido");
			// A non-zero movimientoId means the line was already posted on its own; the message
			// reports its code and quantity in six-decimal format.
			Assert.isTrue(partida.getMovimientoId()==0,"La partida con código "+partida.getCodigo()+" y cantidad "+FormatUtils.MillionFormatSixDigits.format(partida.getCantidad())+" ya fué ingresada al inventario con anterioridad");
			ProductoDto producto = empresaData.productoDao().findProducto(FilterBuilders.byId(movimiento.getProductoId()));
			Assert.notNull(producto,"El producto no existe con el id proporcionado");
			Assert.isTrue(producto.isInventario(),"El producto no esta marcado para llevarse en inventario: "+producto.getDescripcion());
			if(producto.isPerecedero()) {
				Assert.notNull(movimiento.getCaducidad(),"El producto "+producto.getDescripcion()+" es perecedero y no se incluyó la fecha de caducidad");
			}
		}
		// One timestamp and one user, taken from getSchemaName, are stamped on the egreso for the
		// whole import.
		Date fecha = new Date();
		String persona = getSchemaName();
		String observaciones = "CFDI Recibido: "+CfdiReportUtils.egresoLabel(egreso);
		for(ProductoMovimientoDto movimiento : movimientos){
			PartidaEgresoDto partida = mapPartidas.get(movimiento.getVentaCajaId());
			// Builds notes of the form "CFDI Recibido: <label> [<line code>]", adding ". <notes>"
			// when the caller's notes are not blank.
			StringBuilder sb = new StringBuilder(observaciones);
			sb.append(" [").append(partida.getCodigo()).append("]");
			if(StringUtils.trimToNull(movimiento.getObservaciones())!=null){
				sb.append(". ").append(movimiento.getObservaciones());
			}
			// A new DTO copies only warehouse, product, expiry, cost, quantity and notes. The line
			// id in ventaCajaId is therefore not passed on to saveMovement, which would otherwise
			// look it up as a cash sale, and fecha stays unset so saveMovement stamps the current
			// time.
			ProductoMovimientoDto movimientoN = new ProductoMovimientoDto();
			movimientoN.setAlmacenId(movimiento.getAlmacenId());
			movimientoN.setProductoId(movimiento.getProductoId());
			movimientoN.setCaducidad(movimiento.getCaducidad());
			movimientoN.setCosto(movimiento.getCosto());
			movimientoN.setCantidad(movimiento.getCantidad());
			movimientoN.setObservaciones(sb.toString());
			// The returned entry id links the CFDI line to its movement; deleteMovement follows
			// this link to cancel the entry.
			int movimientoId = saveMovement(movimientoN,true);
			executeUpdate2(Query.update(getConnectionProvider().getDialect(),"partidaegreso")
					.addValue("movimiento_id", movimientoId)
					.add(Restrictions.eq("id",partida.getId())));
		}
		// marks the received CFDI as imported, with date and user
		if(pdv==null){
			// The pdv object is created on demand, and extra is written back whole with a jsonb
			// cast.
			pdv = new JSONObject();
			extra.put("pdv",pdv);
		}
		pdv.put("fe", FormatUtils.FullDateTimeFormat.format(fecha));
		pdv.put("pe", persona);
		executeUpdate2(Query.update(getConnectionProvider().getDialect(),"egreso")
				.addCastValue("extra","jsonb",extra.toString())
				.add(Restrictions.eq("id",egresoId)));
	}
	
	/**
	 * Reverses registerMovementsFor. For each line with a linked movement, the link is cleared and
	 * then cancelMovement is called. cancelMovement throws if the entry already has exits, virtual
	 * consumption or a return, or if its month is closed. Such a throw stops the loop after the
	 * earlier lines were already unlinked and cancelled by this call.
	 */
	@Override
	public void deleteMovement(int egresoId) {
		Assert.isTrue(egresoId>0,"El id del cfdi recibido es inválido");
		EgresoDto egreso = empresaData.egresoDao().findOne(FilterBuilders.byId(egresoId));
		Assert.notNull(egreso,"El egreso no existe con el id proporcionado");
		JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(egreso.getExtra());
		Assert.isTrue(extra.has("pdv"),"El CFDI recibido no ha sido importado");
		Assert.isTrue(extra.getJSONObject("pdv").has("fe"),"El CFDI recibido no ha sido importado");
		List<PartidaEgresoDto> partidas = empresaData.egresoDao().findDetails(egresoId);
		// Lines without a movement, such as those left out of a partial import, are skipped.
		for(PartidaEgresoDto partida : partidas){
			if(partida.getMovimientoId()>0){
				executeUpdate2(Query.update(getConnectionProvider().getDialect(),"partidaegreso").addValue("movimiento_id",null).add(Restrictions.eq("id",partida.getId())));
				cancelMovement(partida.getMovimientoId());
			}
		}
		// The two marker keys are removed, and pdv is dropped when nothing else remains in it.
		extra.getJSONObject("pdv").remove("fe");
		extra.getJSONObject("pdv").remove("pe");
		if(extra.getJSONObject("pdv").length()==0){
			extra.remove("pdv");
		}
		// An empty extra is stored as null instead of "{}"; trimToNull keeps the null when the
		// value reaches the update.
		if(extra.length()==0){
			egreso.setExtra(null);
		}else{
			egreso.setExtra(extra.toString());
		}
		executeUpdate2(Query.update(getConnectionProvider().getDialect(),"egreso")
				.addCastValue("extra","jsonb",StringUtils.trimToNull(egreso.getExtra()))
				.add(Restrictions.eq("id",egresoId)));
	}

	/**
	 * Posts a plain entry and returns its id. The date defaults to now and must fall in an open
	 * month. The product must be kept in inventory and must not have congelaEntradas set.
	 */
	@Override
	public int saveMovement(ProductoMovimientoDto movimiento, boolean substractVirtual) {
		Assert.isTrue(movimiento.getProductoId()>0,"El id del producto es inválido");
		Assert.isTrue(movimiento.getAlmacenId()>0,"El id de almacén es inválido");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(movimiento.getCosto())),"El costo unitario de compra debe ser igualo mayor que cero");
		Assert.isTrue(NumericUtils.gtZero( NumericUtils.safeBg(movimiento.getCantidad())),"La cantidad debe ser diferente de cero");
		Date fecha = movimiento.getFecha()!=null?movimiento.getFecha():new Date();
		// Closed months are checked against the effective date, so a back-dated movement into a
		// closed month fails even though the current month is open.
		if(empresaData.statusEjercicioDao().isMesCerrado(fecha)) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(fecha));
		ProductoDto producto = empresaData.productoDao().findProducto(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getProductoId())));
		Assert.notNull(producto,"El producto no existe con el id proporcionado");
		Assert.isTrue(producto.isInventario(),"El producto no esta marcado para llevarse en inventario: "+producto.getDescripcion());
		Assert.isTrue(!producto.isCongelaEntradas(),"El producto se encuentra bloqueado para realizar entradas: "+producto.getDescripcion());
		// Kit/Receta products are sent to updateMovement before the perishable, entity and
		// warehouse checks, which updateMovement repeats itself; that path consumes component
		// stock.
		if("Kit/Receta".equals(producto.getTipo())) return updateMovement(movimiento,substractVirtual);
		if(producto.isPerecedero()){
			Assert.notNull(movimiento.getCaducidad(),"El producto es perecedero, por lo que debe indicar una fecha de caducidad");
		}
		// An attribute entity, when given, must belong to the same group as the product.
		if(movimiento.getEntidadId()>0){
			EntidadAtributoDto entidadAtr = empresaData.atributoProductoDao().findEntidad(FilterBuilders.byId(movimiento.getEntidadId()));
			Assert.notNull(entidadAtr,"La entidad de atributos no existe con el id proporcionado");
			Assert.isTrue(entidadAtr.getGrupoId()==producto.getGrupoId(),"El grupo en la entidad de atributos es diferentes al grupo de atributos del producto");
		}
		AlmacenProductoDto almacen = empresaData.almacenProductoDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getAlmacenId())));
		Assert.notNull(almacen,"El almacén no existe con el id proporcionado");
		VentaCajaDto venta = null;
		// An entry may reference a cash sale only while that sale has no cierre.
		if(movimiento.getVentaCajaId()>0) {
			venta = empresaData.ventaCajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getVentaCajaId())));
			Assert.notNull(venta,"La venta de caja no existe con el id proporcionado");
			Assert.isNull(venta.getCierre(),"La venta de caja ha sido cerrada");
		}
		String persona = getSchemaName();
		// The id is drawn from the sequence before the insert so it can be returned and copied
		// onto the DTO for the virtual settlement below.
		int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(),"cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getDialect(),"productomovimiento")
				.addValue("id",id)
				.addValue("almacen_id",almacen.getId())
				.addValue("producto_id",producto.getId())
				.addValue("entidad_id",movimiento.getEntidadId()>0?movimiento.getEntidadId():null)
				.addValue("ventacaja_id",venta!=null?venta.getId():null)
				.addValue("persona",persona)
				.addValue("fecha",fecha)
				.addValue("tipo","Entrada")
				.addValue("ubicacion","")
				.addValue("caducidad",movimiento.getCaducidad())
				.addValue("costo",movimiento.getCosto())
				.addValue("cantidad",movimiento.getCantidad())
				.addValue("observaciones",StringUtils.trimToEmpty(movimiento.getObservaciones()))
				.addValue("virtual",Boolean.FALSE)
				.addValue("padre_id",null)
		);
		// Called after the insert with the same warehouse, entity and empty location that the row
		// was written with.
		saveStockLevel(producto.getId(),movimiento.getEntidadId(),almacen.getId(),"");
		// Lists pending virtual rows (consumido < cantidad) of the same product and warehouse, and
		// of the same entity when one is set, oldest first. Each pending remainder is fed to
		// consumeVirtual until the entry's quantity reaches zero. Example, with stock allowing: an
		// entry of 10 against pending rows of 4 and then 8 delivers 4, leaving 6, then delivers 6
		// of the 8, and the loop ends.
		if(substractVirtual){
			List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.producto_id",producto.getId())
					,FilterFactory.eq("e.almacen_id",almacen.getId())
					,FilterFactory.ltOp("e.consumido","e.cantidad"));
			if(movimiento.getEntidadId()>0){
				filters.add(FilterFactory.eq("e.entidad_id",movimiento.getEntidadId()));
			}
			// consumeVirtual writes entrada.getId() into each consumption row, so the id must be
			// set before the loop.
			movimiento.setId(id);
			List<ProductoMovimientoVirtualDto> virtuales = listVirtualMovements(filters,CollectionUtils.toList(Order.asc("e.fecha")),-1,-1);
			// The loop lowers the caller's DTO cantidad by each delivered amount. After the call,
			// that field holds the part of the entry left unsettled, not the quantity that was
			// inserted.
			while (virtuales.size()>0 && NumericUtils.gtZero(movimiento.getCantidad())){
				ProductoMovimientoVirtualDto virtual = virtuales.remove(0);
				BigDecimal consumo = CfdiReportUtils.subtractAmounts(virtual.getCantidad(),virtual.getConsumido());
				consumo = consumeVirtual(movimiento,virtual,consumo);
				movimiento.setCantidad(NumericUtils.bgDel(movimiento.getCantidad(),consumo));
			}
		}
		// The product's purchase cost follows the latest entry only when that entry's cost is
		// positive and different; zero-cost entries leave it unchanged.
		if(NumericUtils.gtZero(movimiento.getCosto()) && Helper.isDiff(producto.getCostoCompra(),movimiento.getCosto())) {
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "producto")
					.addValue("costocompra", movimiento.getCosto())
					.add(Restrictions.eq("id", producto.getId())));
		}
		return id;
	}
	
	/**
	 * Produces a Kit/Receta. It first checks that every component has enough stock in the
	 * warehouse. It then inserts the kit entry and posts one exit per component through
	 * applyMovement, with no virtual allowed and padreId set to the new entry. Last, it settles
	 * pending virtual rows and updates the cost in the same way as saveMovement.
	 */
	@Override
	public int updateMovement(ProductoMovimientoDto movimiento, boolean substractVirtual) {
		Assert.isTrue(movimiento.getProductoId()>0,"El id del producto es inválido");
		Assert.isTrue(movimiento.getAlmacenId()>0,"El id de almacén es inválido");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(movimiento.getCosto())),"El costo unitario de producción debe ser igual o mayor que cero");
		Assert.isTrue(NumericUtils.gtZero( NumericUtils.safeBg(movimiento.getCantidad())),"La cantidad debe ser diferente de cero");
		Date fecha = movimiento.getFecha()!=null?movimiento.getFecha():new Date();
		if(empresaData.statusEjercicioDao().isMesCerrado(fecha)) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(fecha));
		ProductoDto producto = empresaData.productoDao().findProducto(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getProductoId())));
		Assert.notNull(producto,"El producto no existe con el id proporcionado");
		Assert.isTrue(!producto.isCongelaEntradas(),"El producto se encuentra bloqueado para realizar entradas: "+producto.getDescripcion());
		Assert.isTrue("Kit/Receta".equals(producto.getTipo()),"El producto no es de tipo Kit/Receta, no se puede producir");
		Assert.isTrue(producto.isInventario(),"El producto es Kit/Receta pero no se lleva en inventario, no se puede producir");
		if(producto.isPerecedero()){
			Assert.notNull(movimiento.getCaducidad(),"El producto es perecedero, por lo que debe indicar una fecha de caducidad");
		}
		if(movimiento.getEntidadId()>0){
			EntidadAtributoDto entidadAtr = empresaData.atributoProductoDao().findEntidad(FilterBuilders.byId(movimiento.getEntidadId()));
			Assert.notNull(entidadAtr,"La entidad de atributos no existe con el id proporcionado");
			Assert.isTrue(entidadAtr.getGrupoId()==producto.getGrupoId(),"El grupo en la entidad de atributos es diferentes al grupo de atributos del producto");
		}
		AlmacenProductoDto almacen = empresaData.almacenProductoDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getAlmacenId())));
		Assert.notNull(almacen,"El almacén no existe con el id proporcionado");
		// Components are read from extra.kit, an object keyed "0", "1", … whose items hold aId,
		// the component product id, and c, the quantity per kit unit. The loop stops at the first
		// missing index, so a gap in the numbering ends the list.
		JSONObject kit = new JSONObject(producto.getExtra()).getJSONObject("kit");
		for(int i = 0; i < Integer.MAX_VALUE; i++){
			if(kit.has(Integer.toString(i))==false){
				break;
			}
			JSONObject childkit = kit.getJSONObject(Integer.toString(i));
			int aId = childkit.getInt("aId");
			BigDecimal canInv = childkit.getBigDecimal("c");
			ProductoDto subproducto = empresaData.productoDao().findProducto(FilterBuilders.byId(aId));
			// A component with an attribute group is refused because its exits are posted with
			// entidadId 0.
			Assert.isTrue(subproducto.getGrupoId()==0,String.format("El subproducto '%s' tiene asignado un grupo de atributos, no debe tenerlo",subproducto.getDescripcion()));
			// Required quantity = kit quantity × c, rounded to 6 decimals; for example, 4 kits ×
			// 0.25 gives 1.000000. The check passes only when maxAvailableQuantity returns exactly
			// that amount, so any shortfall aborts before the kit entry is written.
			BigDecimal requweridQ = NumericUtils.bgMuliply(movimiento.getCantidad(),canInv);
			requweridQ = NumericUtils.bgRound(requweridQ,6);
			BigDecimal actualAv = maxAvailableQuantity(requweridQ,subproducto,null,almacen.getId(),"");
			Assert.isTrue(NumericUtils.eq(requweridQ,actualAv),"No hay existencia suficiente del subproducto '"+subproducto.getDescripcion()+"', se requiere "+FormatUtils.MillionFormatSixDigits.format(requweridQ)+" y existe disponible "+FormatUtils.MillionFormatSixDigits.format(actualAv));
		}
		String persona = getSchemaName();
		int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(),"cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getDialect(),"productomovimiento")
				.addValue("id",id)
				.addValue("almacen_id",almacen.getId())
				.addValue("producto_id",producto.getId())
				.addValue("entidad_id",movimiento.getEntidadId()>0?movimiento.getEntidadId():null)
				.addValue("ventacaja_id",null)
				.addValue("persona",persona)
				.addValue("fecha",fecha)
				.addValue("tipo","Entrada")
				.addValue("ubicacion","")
				.addValue("caducidad",movimiento.getCaducidad())
				.addValue("costo",movimiento.getCosto())
				.addValue("cantidad",movimiento.getCantidad())
				.addValue("observaciones",StringUtils.trimToEmpty(movimiento.getObservaciones()))
				.addValue("virtual",Boolean.FALSE)
				.addValue("padre_id",null)
		);
		saveStockLevel(producto.getId(),movimiento.getEntidadId(),almacen.getId(),"");
		// Each component exit carries zero cost, the kit's date and notes, and padreId set to the
		// new kit entry. applyDetail is true, so the lot breakdown is built at once.
		for(int i = 0; i < Integer.MAX_VALUE; i++){
			if(kit.has(Integer.toString(i))==false){
				break;
			}
			JSONObject childKit = kit.getJSONObject(Integer.toString(i));
			int aId = childKit.getInt("aId");
			BigDecimal canInv = childKit.getBigDecimal("c");
			ProductoMovimientoDto movmnt = new ProductoMovimientoDto();
			movmnt.setFecha(fecha);
			movmnt.setAlmacenId(almacen.getId());
			movmnt.setProductoId(aId);
			movmnt.setEntidadId(0);
			movmnt.setVentaCajaId(0);
			movmnt.setCosto(NumericUtils.ZERO);
			BigDecimal requweridQ = NumericUtils.bgMuliply(movimiento.getCantidad(),canInv);
			requweridQ = NumericUtils.bgRound(requweridQ,6);
			movmnt.setCantidad(requweridQ);
			movmnt.setObservaciones(movimiento.getObservaciones());
			movmnt.setPadreId(id);
			applyMovement(movmnt,null,false,true);
		}
		// Same virtual settlement as in saveMovement, run after the component exits so the kit's
		// new stock is already recorded.
		if(substractVirtual){
			List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.producto_id",producto.getId())
					,FilterFactory.eq("e.almacen_id",almacen.getId())
					,FilterFactory.ltOp("e.consumido","e.cantidad"));
			if(movimiento.getEntidadId()>0){
				filters.add(FilterFactory.eq("e.entidad_id",movimiento.getEntidadId()));
			}
			movimiento.setId(id);
			List<ProductoMovimientoVirtualDto> virtuales = listVirtualMovements(filters,CollectionUtils.toList(Order.asc("e.fecha")),-1,-1);
			while (virtuales.size()>0 && NumericUtils.gtZero(movimiento.getCantidad())){
				ProductoMovimientoVirtualDto virtual = virtuales.remove(0);
				BigDecimal consumo = CfdiReportUtils.subtractAmounts(virtual.getCantidad(),virtual.getConsumido());
				consumo = consumeVirtual(movimiento,virtual,consumo);
				movimiento.setCantidad(NumericUtils.bgDel(movimiento.getCantidad(),consumo));
			}
		}
		if(NumericUtils.gtZero(movimiento.getCosto()) && Helper.isDiff(producto.getCostoCompra(),movimiento.getCosto())) {
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "producto")
					.addValue("costocompra", movimiento.getCosto())
					.add(Restrictions.eq("id", producto.getId())));
		}
		return id;
	}
	
	/**
	 * Edits an existing entry's date, warehouse, quantity and cost, writing only the columns that
	 * changed. The months of both the old and the new date must be open. Quantity and warehouse
	 * are frozen once breakdown rows reference the entry. Under CPP, quantity and cost are also
	 * frozen once any exit of the product exists on or after the entry date.
	 */
	@Override
	public void adjustStock(int entradaId, Date fecha, int almacenId, BigDecimal cantidad, BigDecimal costo) {
		Assert.isTrue(entradaId>0,"El movimiento debe ser mayor que cero");
		Assert.notNull(fecha,"La fecha es requerida");
		Assert.isTrue(almacenId>0,"El almacén es inválido");
		Assert.isTrue(cantidad!=null && NumericUtils.gtZero(cantidad),"La cantidad debe ser mayor que cero");
		Assert.isTrue(costo!=null && NumericUtils.gtZero(costo),"El costo debe ser mayor que cero");
		ProductoMovimientoDto movimiento = findMovimiento(FilterBuilders.byId(entradaId));
		Assert.notNull(movimiento,"El movimiento no existe con el id proporcionado");
		Assert.isTrue("Entrada".equals(movimiento.getTipo()),"El movimiento no es de tipo entrada");
		AlmacenProductoDto almacen = empresaData.almacenProductoDao().findOne(FilterBuilders.byId(almacenId));
		Assert.notNull(almacen,"El almacén no existe con el id proporcionado");
		// The stored date is checked first, so an entry in a closed month cannot be moved out of
		// it either.
		if(empresaData.statusEjercicioDao().isMesCerrado(movimiento.getFecha())) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(movimiento.getFecha()));
		if(Helper.isDiff(movimiento.getFecha(),fecha)){
			if(empresaData.statusEjercicioDao().isMesCerrado(fecha)) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(fecha));
		}
		// Breakdown rows in productomovimientosalida with this entrada_id show that exits already
		// took stock from this lot.
		if(Helper.isDiff(movimiento.getCantidad(),cantidad) || movimiento.getAlmacenId()!=almacen.getId()){
			int salidas = queryInt(Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
				.setProjection(Projections.count("e.*"))
							.add(Restrictions.eq("entrada_id",movimiento.getId())));
			Assert.isTrue(salidas==0,"No se puede modificar la cantidad o el almacén por que ya posee movimientos de salida");
		}
		ProductoDto producto = empresaData.productoDao().findProducto(FilterBuilders.byId(movimiento.getProductoId()));
		Assert.isTrue(!producto.isCongelaEntradas(),"El producto se encuentra bloqueado para realizar entradas: "+producto.getDescripcion());
		// This count covers the product's exits in every warehouse from the entry date on, not
		// only those tied to this lot.
		if("CPP".equals(producto.getMetodoInventario())){
			if(Helper.isDiff(movimiento.getCantidad(),cantidad) || Helper.isDiff(movimiento.getCosto(),costo)){
				int salidas = countAllMovements(CollectionUtils.toList(FilterFactory.eq("e.producto_id",movimiento.getProductoId())
						,FilterFactory.gte("e.fecha",movimiento.getFecha())
						,FilterFactory.eq("e.tipo","Salida")
				));
				Assert.isTrue(salidas==0,"No se puede modificar el movimiento por que el método de inventario es CPP y ya existen salidas posteriores a la fecha de ingreso");
			}
		}
		// When nothing differs, the update is never run because it has no values.
		Query query = Query.update(getConnectionProvider().getDialect(),"productomovimiento");
		if(Helper.isDiff(movimiento.getFecha(),fecha)){
			query.addValue("fecha",fecha);
		}
		if(movimiento.getAlmacenId()!=almacen.getId()){
			query.addValue("almacen_id",almacen.getId());
		}
		if(Helper.isDiff(movimiento.getCantidad(),cantidad)) {
			query.addValue("cantidad", cantidad);
		}
		if(Helper.isDiff(movimiento.getCosto(),costo)) {
			query.addValue("costo", costo);
		}
		if(query.getValues().size()>0) {
			query.add(Restrictions.eq("id", movimiento.getId()));
			executeUpdate2(query);
		}
		// movimiento still holds the values read before the update. On a warehouse change, the old
		// warehouse is recalculated first and then the new one; a quantity change alone
		// recalculates only the current warehouse.
		if(movimiento.getAlmacenId()!=almacen.getId()){
			saveStockLevel(movimiento.getProductoId(),movimiento.getEntidadId(),movimiento.getAlmacenId(),movimiento.getUbicacion());
		}
		if(movimiento.getAlmacenId()!=almacen.getId() || Helper.isDiff(movimiento.getCantidad(),cantidad)) {
			saveStockLevel(movimiento.getProductoId(), movimiento.getEntidadId(), almacen.getId(), movimiento.getUbicacion());
		}
		// A cost change is copied to every breakdown row of this entry, so the lot costs of past
		// exits follow the edited entry.
		if(Helper.isDiff(movimiento.getCosto(),costo)) {
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "productomovimientosalida").addValue("costo", costo).add(Restrictions.eq("entrada_id", entradaId)));
		}
	}

	// returns the id of the outgoing movement and the id of the virtual (pending delivery) movement
	@Override
	public int[] applyMovement(ProductoMovimientoDto movimiento, JSONObject subproductos , boolean permitirVirtual,boolean applyDetail) {
		// Service and Agrupador products, and Producto items not kept in inventory, return {0,0}
		// without writing. When the request exceeds what is available, the real exit is cut to the
		// available amount and the rest becomes a virtual row. Example: a request of 10 with 7
		// available gives an exit of 7 and a virtual row of 3. With 0 available, only the virtual
		// row is written and the exit id stays 0.
		Assert.isTrue(movimiento.getProductoId()>0,"El id del producto es inválido");
		Assert.isTrue(movimiento.getAlmacenId()>0,"El id de almacén es inválido");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(movimiento.getCosto())),"El costo unitario de venta debe ser igualo mayor que cero");
		Assert.isTrue(NumericUtils.gtZero( NumericUtils.safeBg(movimiento.getCantidad())),"La cantidad debe ser diferente de cero");
		Date fecha = movimiento.getFecha()!=null?movimiento.getFecha():new Date();
		if(empresaData.statusEjercicioDao().isMesCerrado(fecha)) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(fecha));
		ProductoDto producto = empresaData.productoDao().findProducto(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getProductoId())));
		Assert.notNull(producto,"El producto no existe con el id proporcionado");
		Assert.isTrue(!producto.isCongelaSalidas(),"El producto se encuentra bloqueado para realizar salidas: "+producto.getDescripcion());
		// A Paquete needs a subproductos object keyed "0".."n-1", each item with pid and can_inv.
		// can_inv is used as the component quantity as it stands, not multiplied by the movement
		// quantity as kit components are.
		if("Paquete".equals(producto.getTipo())){
			Assert.notNull(subproductos,"El producto es de tipo paquete y no se definieron los subproductos");
		}
		if("Servicio".equals(producto.getTipo()) || "Agrupador".equals(producto.getTipo())
				|| ("Producto".equals(producto.getTipo()) && !producto.isInventario())) return new int[]{0,0};
		EntidadAtributoDto entidadAtr = null;
		if(movimiento.getEntidadId()>0){
			entidadAtr = empresaData.atributoProductoDao().findEntidad(FilterBuilders.byId(movimiento.getEntidadId()));
			Assert.notNull(entidadAtr,"La entidad de atributos no existe con el id proporcionado");
		}
		AlmacenProductoDto almacen = empresaData.almacenProductoDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getAlmacenId())));
		Assert.notNull(almacen,"El almacén no existe con el id proporcionado");
		VentaCajaDto venta = null;
		if(movimiento.getVentaCajaId()>0) {
			venta = empresaData.ventaCajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id",movimiento.getVentaCajaId())));
			Assert.notNull(venta,"La venta de caja no existe con el id proporcionado");
		}
		BigDecimal qVirtual = null;
		// The requested quantity is compared with maxAvailableQuantity for the product, entity and
		// warehouse; the excess over that result becomes qVirtual.
		BigDecimal max = maxAvailableQuantity(movimiento.getCantidad(),producto,entidadAtr,almacen.getId(),"");
		if(NumericUtils.gt(movimiento.getCantidad(),max)){
			qVirtual = NumericUtils.bgDel(movimiento.getCantidad(),max);
			movimiento.setCantidad(max);
			// When the configuration boolean under __710__ is true, any shortfall fails. The DTO's
			// cantidad has already been lowered at that point.
			Assert.isTrue(!this.empresaData.configuracionDao().getBoolean("__710__"),"Las salidas virtuales de inventario están deshabilitadas");
		}
		// Inventory products accept a shortfall only with permitirVirtual. Non-inventory
		// Kit/Receta products skip this check and are written with the virtual flag true.
		if(producto.isInventario()) {
			Assert.isTrue(qVirtual == null || permitirVirtual, "El movimiento ocasiona una existencia negativa para el producto: " + producto.getDescripcion());
		}
		String persona = getSchemaName();
		int id = 0;
		int idVirtual = 0;
		// Without a positive available quantity nothing is inserted here, so component expansion
		// and breakdown are skipped as well.
		if(NumericUtils.gtZero(movimiento.getCantidad())) {
			id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
			executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "productomovimiento")
					.addValue("id", id)
					.addValue("almacen_id", almacen.getId())
					.addValue("producto_id", producto.getId())
					.addValue("entidad_id", movimiento.getEntidadId()>0?movimiento.getEntidadId():null)
					.addValue("ventacaja_id", venta != null ? venta.getId() : null)
					.addValue("persona", persona)
					.addValue("fecha", fecha)
					.addValue("tipo", "Salida")
					.addValue("ubicacion", "")
					.addValue("caducidad", null)
					.addValue("costo", movimiento.getCosto())
					.addValue("cantidad", movimiento.getCantidad())
					.addValue("observaciones", StringUtils.trimToEmpty(movimiento.getObservaciones()))
					.addValue("virtual", !producto.isInventario())
					.addValue("padre_id",movimiento.getPadreId()>0?movimiento.getPadreId():null));
			// Stock is recalculated only for inventory products. applyDetail false leaves the lot
			// breakdown to a later recalculateStock call, which works only on exits that have no
			// breakdown rows yet.
			if("Producto".equals(producto.getTipo()) || "Kit/Receta".equals(producto.getTipo())){
				if(producto.isInventario()){
					saveStockLevel(producto.getId(), movimiento.getEntidadId(), almacen.getId(), "");
					if(applyDetail){
						consumeEntries(producto,almacen.getId(),movimiento.getCantidad(),fecha,id);
					}
				}
				// A non-inventory kit has no stock of its own, so its exit is expanded into
				// component exits of quantity × c, rounded to 6 decimals. These carry zero cost
				// and the same sale.
				if("Kit/Receta".equals(producto.getTipo()) && !producto.isInventario()){
					JSONObject kit = new JSONObject(producto.getExtra()).getJSONObject("kit");
					for(int i = 0; i < Integer.MAX_VALUE; i++){
						if(kit.has(Integer.toString(i))==false){
							break;
						}
						JSONObject childkit = kit.getJSONObject(Integer.toString(i));
						int aId = childkit.getInt("aId");
						BigDecimal canInv = childkit.getBigDecimal("c");
						ProductoMovimientoDto movmnt = new ProductoMovimientoDto();
						movmnt.setFecha(fecha);
						movmnt.setAlmacenId(almacen.getId());
						movmnt.setProductoId(aId);
						movmnt.setEntidadId(0);
						movmnt.setVentaCajaId(venta!=null?venta.getId():0);
						movmnt.setCosto(NumericUtils.ZERO);
						BigDecimal requweridQ = NumericUtils.bgMuliply(movimiento.getCantidad(),canInv);
						requweridQ = NumericUtils.bgRound(requweridQ,6);
						movmnt.setCantidad(requweridQ);
						movmnt.setObservaciones(movimiento.getObservaciones());
						// Children take the outermost parent's id when one was passed down,
						// otherwise this exit's id. Nested expansions therefore all point at the
						// top movement, which deleteOutgoingMovement finds with a single padre_id
						// query.
						movmnt.setPadreId(movimiento.getPadreId()>0?movimiento.getPadreId():id);
						applyMovement(movmnt,null,permitirVirtual,applyDetail);
					}
				}
			}else if("Paquete".equals(producto.getTipo())){
				// Items are read by index from 0 to length()-1, so the keys must be contiguous.
				for(int i = 0; i < subproductos.length(); i++){
					JSONObject subproducto = subproductos.getJSONObject(Integer.toString(i));
					int pId = subproducto.getInt("pid");
					BigDecimal canInv = subproducto.getBigDecimal("can_inv");
					ProductoMovimientoDto movmnt = new ProductoMovimientoDto();
					movmnt.setFecha(fecha);
					movmnt.setAlmacenId(almacen.getId());
					movmnt.setProductoId(pId);
					movmnt.setEntidadId(0);
					movmnt.setVentaCajaId(venta!=null?venta.getId():0);
					movmnt.setCosto(NumericUtils.ZERO);
					movmnt.setCantidad(canInv);
					movmnt.setObservaciones(movimiento.getObservaciones());
					movmnt.setPadreId(movimiento.getPadreId()>0?movimiento.getPadreId():id);
					applyMovement(movmnt,null,permitirVirtual,applyDetail);
				}
			}else{
				// Any other product type that reaches this point is refused.
				Assert.isTrue(false,"Pendiente implementar salidas de inventario usando menus");
			}
		}
		// The virtual row stores the shortfall with consumido, entregado and devuelto at zero.
		// Later entries settle it through consumeVirtual.
		if(qVirtual!=null) {
			idVirtual = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
			executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "productomovimientovirtual")
					.addValue("id", idVirtual)
					.addValue("producto_id", producto.getId())
					.addValue("entidad_id", movimiento.getEntidadId()>0?movimiento.getEntidadId():null)
					.addValue("almacen_id", almacen.getId())
					.addValue("ventacaja_id", venta != null ? venta.getId() : null)
					.addValue("persona", persona)
					.addValue("fecha", fecha)
					.addValue("costo", movimiento.getCosto())
					.addValue("cantidad", qVirtual)
					.addValue("consumido", NumericUtils.ZERO)
					.addValue("entregado",NumericUtils.ZERO)
					.addValue("devuelto",NumericUtils.ZERO)
					.addValue("observaciones", StringUtils.trimToEmpty(movimiento.getObservaciones())));
		}
		return new int[]{id,idVirtual};
	}
	
	/**
	 * Edits the quantity and cost of an exit that has no breakdown rows yet. A larger quantity
	 * requires the increase to fit within the product's existencia in that warehouse; for example,
	 * going from 5 to 8 needs at least 3 in stock. Stock is recalculated only when the quantity
	 * changed.
	 */
	@Override
	public void adjustCost(int movimientoId, BigDecimal cantidad, BigDecimal costo) {
		Assert.isTrue(cantidad!=null && NumericUtils.gtZero(cantidad),"La cantidad para modificar el movimiento de salida es inválida");
		Assert.isTrue(costo!=null && NumericUtils.gteZero(costo),"El costo para modificar el movimiento de salida es inválido");
		ProductoMovimientoDto movimiento = findMovimiento(CollectionUtils.toList(FilterFactory.eq("e.id",movimientoId)));
		Assert.notNull(movimiento,"El movimiento no existe con el id proporcionado");
		Assert.isTrue("Salida".equals(movimiento.getTipo()),"El movimiento no es de tipo salida");
		if(empresaData.statusEjercicioDao().isMesCerrado(movimiento.getFecha())) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(movimiento.getFecha()));
		int q = queryInt(Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
			.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("salida_id",movimiento.getId())));
		Assert.isTrue(q==0,"No se puede modificar la salida del producto '"+movimiento.getProductoDescripcion()+"' por que ya posee el desglose contra las entradas");
		// A decrease needs no stock check because it returns quantity to the warehouse.
		if(NumericUtils.gt(cantidad,movimiento.getCantidad())){
			ExistenciaProductoDto existencia = empresaData.productoDao().findStockRecord(CollectionUtils.toList(
					FilterFactory.eq("e.producto_id",movimiento.getProductoId()),
					FilterFactory.eq("e.almacen_id",movimiento.getAlmacenId())));
			BigDecimal difQ = NumericUtils.bgDel(cantidad,movimiento.getCantidad());
			Assert.isTrue(NumericUtils.lte(difQ,existencia.getExistencia()),"No hay cantidad disponible en el inventario para el producto: "+movimiento.getProductoDescripcion());
		}
		Query query = Query.update(getConnectionProvider().getDialect(),"productomovimiento");
		// Only the differing columns are set, so an edit that changes nothing runs no update.
		if(Helper.isDiff(movimiento.getCantidad(),cantidad)) query.addValue("cantidad",cantidad);
		if(Helper.isDiff(movimiento.getCosto(),costo)) query.addValue("costo",costo);
		if(query.getValues().size()>0){
			query.add(Restrictions.eq("id",movimiento.getId()));
			executeUpdate2(query);
			if(Helper.isDiff(movimiento.getCantidad(),cantidad)) {
				saveStockLevel(movimiento.getProductoId(), movimiento.getEntidadId(), movimiento.getAlmacenId(), movimiento.getUbicacion());
			}
		}
	}
	
	/**
	 * Guards cancelMovement for entries made from a cash sale: the entry must have been generated
	 * in that sale, and the sale must not be closed yet.
	 */
	@Override
	public void cancelCashSaleEntry(int entradaId, int ventaCajaId) {
		Assert.isTrue(ventaCajaId>0,"El id de la venta en caja es cero");
		ProductoMovimientoDto movimiento = findMovimiento(CollectionUtils.toList(FilterFactory.eq("e.id",entradaId)));
		Assert.notNull(movimiento,"El movimiento no existe con el id proporcionado");
		Assert.isTrue("Entrada".equals(movimiento.getTipo()),"El movimiento no es de tipo entrada");
		Assert.isTrue(movimiento.getVentaCajaId()==ventaCajaId,"El movimiento no se generó en la venta de caja indicada");
		VentaCajaDto ventaCaja = empresaData.ventaCajaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id",ventaCajaId)));
		Assert.notNull(ventaCaja,"La venta de caja no existe con el id proporcionado");
		Assert.isNull(ventaCaja.getCierre(),"La venta de caja ha sido cerrada");
		cancelMovement(entradaId);
	}
	
	/**
	 * Deletes an entry only when its month is open and nothing depends on it. That means no exit
	 * breakdown rows reference it, no virtual consumption rows reference it, and no productoventa
	 * row points at it as a return. Stock is recalculated after the delete.
	 */
	@Override
	public void cancelMovement(int entradaId) {
		Assert.isTrue(entradaId>0,"El id del movimiento es cero");
		ProductoMovimientoDto movimiento = findMovimiento(CollectionUtils.toList(FilterFactory.eq("e.id",entradaId)));
		Assert.notNull(movimiento,"El movimiento no existe con el id proporcionado");
		Assert.isTrue("Entrada".equals(movimiento.getTipo()),"El movimiento no es de tipo entrada");
		if(empresaData.statusEjercicioDao().isMesCerrado(movimiento.getFecha())) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(movimiento.getFecha()));
		// Each dependency is counted separately so the error message names the specific reason.
		int q = queryInt(Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
			.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("entrada_id",movimiento.getId())));
		Assert.isTrue(q==0,"No se puede eliminar la entrada del producto '"+movimiento.getProductoDescripcion()+"' por que ya posee movimientos de salida");
		q = queryInt(Query.select(getConnectionProvider().getDialect(),"productomovimientovirtualconsumo as e")
			.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("entrada_id",movimiento.getId())));
		Assert.isTrue(q==0,"No se puede eliminar la entrada del producto '"+movimiento.getProductoDescripcion()+"' por que ya fue entregado producto");
		q = queryInt(Query.select(getConnectionProvider().getDialect(),"productoventa as e")
			.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("e.movimiento_id",movimiento.getId())));
		Assert.isTrue(q==0,"El movimiento de ingreso se generó por una devolución, no se puede eliminar");
		// The DTO was read before the delete, so saveStockLevel can still use its product, entity,
		// warehouse and location.
		executeUpdate2(Query.delete(getConnectionProvider().getDialect(),"productomovimiento").add(Restrictions.eq("id",movimiento.getId())));
		saveStockLevel(movimiento.getProductoId(),movimiento.getEntidadId(),movimiento.getAlmacenId(),movimiento.getUbicacion());
	}

	/**
	 * Deletes an exit, a virtual row, or both, as returned by applyMovement; at least one id must
	 * be positive. The month checks and the consumed check run before any delete. The method
	 * returns true whenever it completes; every refusal is thrown instead.
	 */
	@Override
	public boolean deleteOutgoingMovement(int movimientoSalidaId, int movimientoVirtualId) {
		Assert.isTrue(movimientoSalidaId>0 || movimientoVirtualId>0,"El id del movimiento de salida y del virtual son cero");
		ProductoMovimientoDto movimientoSalida = null;
		if(movimientoSalidaId>0) {
			movimientoSalida = findMovimiento(FilterBuilders.byId(movimientoSalidaId));
			Assert.notNull(movimientoSalida, "El movimiento no existe con el id proporcionado");
			Assert.isTrue("Salida".equals(movimientoSalida.getTipo()), "El movimiento no es de tipo salida");
			if(empresaData.statusEjercicioDao().isMesCerrado(movimientoSalida.getFecha())) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(movimientoSalida.getFecha()));
		}
		ProductoMovimientoVirtualDto virtual = null;
		if(movimientoVirtualId>0){
			virtual = findVirtualMovement(FilterBuilders.byId(movimientoVirtualId));
			Assert.notNull(virtual,"El producto por entregar no existe con el id proporcionado");
			// A virtual row that has been consumed at all, whether delivered or returned, can no
			// longer be deleted.
			Assert.isTrue(NumericUtils.eqZero(virtual.getConsumido()),"No se puede eliminar el producto por entregar por que ya fué entregado");
			if(empresaData.statusEjercicioDao().isMesCerrado(virtual.getFecha())) Assert.isTrue(false,"El mes ha sido cerrado: "+FormatUtils.StringMonthYearFormat.format(virtual.getFecha()));
		}
		if(movimientoSalida!=null){
			// Exits flagged virtual come from non-inventory kits. Their component exits are found
			// by padre_id and deleted first, each with its breakdown rows and a stock
			// recalculation.
			if(movimientoSalida.isVirtual()){
				List<ProductoMovimientoDto> movimientos = listAllMovements(FilterBuilders.eq("e.padre_id",movimientoSalida.getId()),null,-1,-1);
				for(ProductoMovimientoDto movimiento : movimientos){
					executeUpdate2(Query.delete(getConnectionProvider().getDialect(),"productomovimientosalida").add(Restrictions.eq("salida_id",movimiento.getId())));
					executeUpdate2(Query.delete(getConnectionProvider().getDialect(),"productomovimiento").add(Restrictions.eq("id",movimiento.getId())));
					saveStockLevel(movimiento.getProductoId(), movimiento.getEntidadId(), movimiento.getAlmacenId(), movimiento.getUbicacion());
				}
			}
			// The exit's breakdown rows are removed before its movement row, and stock is
			// recalculated afterwards.
			executeUpdate2(Query.delete(getConnectionProvider().getDialect(),"productomovimientosalida").add(Restrictions.eq("salida_id",movimientoSalida.getId())));
			executeUpdate2(Query.delete(getConnectionProvider().getDialect(),"productomovimiento").add(Restrictions.eq("id",movimientoSalida.getId())));
			saveStockLevel(movimientoSalida.getProductoId(),movimientoSalida.getEntidadId(),movimientoSalida.getAlmacenId(),movimientoSalida.getUbicacion());
		}
		// The virtual row is deleted last, after the exit handling has finished.
		if(virtual!=null)executeUpdate2(Query.delete(getConnectionProvider().getDialect(),"productomovimientovirtual").add(Restrictions.eq("id",virtual.getId())));
		return true;
	}
	
	/**
	 * Delivers q of a pending movement from the available entries of its product and warehouse, in
	 * the order findAvailableEntries returns them, and returns the amount delivered. For example,
	 * q 5 with entries of 3 and 4 delivers 3, then 2. Running out of entries first gives a partial
	 * delivery, and delivering nothing throws.
	 */
	@Override
	public BigDecimal calculateBalance(int virtualId,BigDecimal q) {
		ProductoMovimientoVirtualDto virtual = findVirtualMovement(FilterBuilders.byId(virtualId));
		Assert.isTrue(NumericUtils.gtZero(q),"La cantidad de producto a entregar es cero");
		// Pending = cantidad − consumido; the amount to deliver must be positive and no larger
		// than that.
		BigDecimal p = NumericUtils.bgDel(virtual.getCantidad(),virtual.getConsumido());
		Assert.isTrue(NumericUtils.gtZero(p),"No existe cantidad pendiente por entregar");
		Assert.isTrue(NumericUtils.lte(q,p),"La cantidad a entregar es mayor a la cantidad pendiente por entregar");
		ProductoDto producto = empresaData.productoDao().findProducto(FilterBuilders.byId(virtual.getProductoId()));
		List<ProductoMovimientoDto> entradas = findAvailableEntries(producto,virtual.getAlmacenId());
		Assert.notEmpty(entradas,"No existen partidas de entrada disponibles del producto en el almacén");
		BigDecimal entregado = NumericUtils.ZERO;
		// p is reused to hold each delivered amount, and q shrinks by it until the entries run out
		// or q reaches zero.
		while (entradas.size()>0 && NumericUtils.gtZero(q)){
			ProductoMovimientoDto entrada = entradas.remove(0);
			p = consumeVirtual(entrada,virtual,q);
			q = NumericUtils.bgDel(q,p);
			entregado = NumericUtils.bgAdd(entregado,p);
		}
		// This uses a plain RuntimeException rather than an Assert, unlike the other checks in
		// this class.
		if(NumericUtils.eqZero(entregado)) throw new RuntimeException("No hay existencia producto pendiente por entregar en el movimiento indicado");
		return entregado;
	}

	/**
	 * Delivers part of a virtual row against one entry. The amount is the smaller of
	 * maxAvailableQuantity(q, …) and the entry's cantidad, and it must be positive. Example: q 5,
	 * 4 available, entry 3 gives 3. A real exit is posted with the virtual row's cost and entity,
	 * and a consumption row links entry, exit and virtual row. The amount is then returned.
	 */
	private BigDecimal consumeVirtual(ProductoMovimientoDto entrada,ProductoMovimientoVirtualDto virtual,BigDecimal q){
		BigDecimal maximo = maxAvailableQuantity(q,empresaData.productoDao().findProducto(FilterBuilders.byId(virtual.getProductoId()))
				,virtual.getEntidadId()>0?empresaData.atributoProductoDao().findEntidad(FilterBuilders.byId(virtual.getEntidadId())):null
				,virtual.getAlmacenId(),"");
		Assert.isTrue(NumericUtils.gtZero(maximo),"No existe cantidad del producto en el almacén para ser consumida");
		// When called from saveMovement, the entry's cantidad has already been lowered by earlier
		// deliveries in that loop, so this cap uses what is left of the entry.
		if(NumericUtils.gt(maximo,entrada.getCantidad())){
			maximo = entrada.getCantidad();
		}
		ProductoMovimientoDto movimientoNuevo = new ProductoMovimientoDto();
		movimientoNuevo.setAlmacenId(virtual.getAlmacenId());
		movimientoNuevo.setProductoId(virtual.getProductoId());
		movimientoNuevo.setEntidadId(virtual.getEntidadId());
		movimientoNuevo.setVentaCajaId(0);
		movimientoNuevo.setCosto(virtual.getCosto());
		movimientoNuevo.setCantidad(maximo);
		movimientoNuevo.setObservaciones(virtual.getObservaciones()+", producto por entregar fué auto-entregado en entrada: "+entrada.getObservaciones());
		// The exit allows no virtual and builds its breakdown at once. ventaCajaId 0 keeps it
		// apart from any cash sale.
		int salidaId = applyMovement(movimientoNuevo,null,false,true)[0];
		int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(),"cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getDialect(),"productomovimientovirtualconsumo")
				.addValue("id",id)
				.addValue("entrada_id",entrada.getId())
				.addValue("salida_id",salidaId)
				.addValue("prodventadev_id",null)
				.addValue("virtual_id",virtual.getId())
				.addValue("consumo",maximo));
		// Totals are summed again from every consumption row of the virtual row instead of being
		// incremented. Rows with entrada_id count as delivered, rows with prodventadev_id count as
		// returned, and consumido is their sum.
		Pair<BigDecimal,BigDecimal> pair = queryOne(Query.select(getConnectionProvider().getDialect(),"productomovimientovirtualconsumo as e")
			.setProjection(Projections.createList()
					.add(Projections.sql("sum(case when e.entrada_id is not null then e.consumo else 0 end)","entregado"))
					.add(Projections.sql("sum(case when e.prodventadev_id is not null then e.consumo else 0 end)","devuelto")))
							.add(Restrictions.eq("e.virtual_id",virtual.getId())),(resultSet, i) -> {
			return Pair.of(resultSet.getBigDecimal(1),resultSet.getBigDecimal(2));
		});
		executeUpdate2(Query.update(getConnectionProvider().getDialect(),"productomovimientovirtual")
				.addValue("entregado",pair.getLeft())
				.addValue("devuelto",pair.getRight())
				.addValue("consumido",NumericUtils.bgAdd(pair.getLeft(),pair.getRight()))
				.add(Restrictions.eq("id",virtual.getId())));
		return maximo;
	}

	/**
	 * Builds the missing lot breakdown for an exit that was posted with applyDetail false. The
	 * exit must be non-virtual, must have no breakdown rows yet, and must belong to an inventory
	 * product. consumeEntries then gets the exit's warehouse, quantity, date and id.
	 */
	@Override
	public void recalculateStock(int salidaId) {
		ProductoMovimientoDto salida = findMovimiento(FilterBuilders.byId(salidaId));
		Assert.notNull(salida,"El movimiento no existe con el id proporcionado");
		Assert.isTrue("Salida".equals(salida.getTipo()),"El movimiento no es de salida");
		Assert.isTrue(!salida.isVirtual(),"El movimiento se generó sobre un producto que no se lleva en inventario");
		int q = queryInt(Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
				.setProjection(Projections.count("e.*"))
				.add(Restrictions.eq("e.salida_id",salidaId)));
		// Refusing when rows exist keeps the breakdown from being created twice for the same exit.
		Assert.isTrue(q==0,"La salida ya generó su detalle");
		ProductoDto producto = empresaData.productoDao().findProducto(FilterBuilders.byId(salida.getProductoId()));
		Assert.isTrue(producto.isInventario(),"El producto  no se lleva en inventario: "+producto.getCodigo());
		consumeEntries(producto,salida.getAlmacenId(),salida.getCantidad(),salida.getFecha(),salida.getId());
	}

	/**
	 * Inserts one breakdown row linking an entry and an exit, with the given date, cost and
	 * quantity, after checking the product and both movements. It writes no stock recalculation
	 * and no virtual update.
	 */
	@Override
	public void adjustStockByPeriod(int productoId, Date fecha, int entradaId, int salidaId, BigDecimal costo, BigDecimal cantidad) {
		ProductoDto producto = empresaData.productoDao().findProducto(FilterBuilders.byId(productoId));
		Assert.notNull(producto,"El producto no existe con el id proporcionado");
		Assert.isTrue(producto.isInventario(),"El producto  no se lleva en inventario");
		ProductoMovimientoDto entrada = findMovimiento(FilterBuilders.byId(entradaId));
		Assert.notNull(entrada,"El movimiento de entrada no existe con el id proporcionado");
		Assert.isTrue("Entrada".equals(entrada.getTipo()),"El movimiento de entrada no es de su tipo");
		ProductoMovimientoDto salida = findMovimiento(FilterBuilders.byId(salidaId));
		Assert.notNull(salida,"El movimiento de salida no existe con el id proporcionado");
		Assert.isTrue("Salida".equals(salida.getTipo()),"El movimiento de entrada no es de su tipo");
		Assert.isTrue(!salida.isVirtual(),"El movimiento de salida se generó sobre un producto que no se lleva en inventario");
		Assert.notNull(fecha, "La fecha es inválida");
		Assert.isTrue(costo!=null && NumericUtils.gteZero(costo),"El costo debe ser igual o mayor que cero");
		Assert.isTrue(cantidad!=null && NumericUtils.gtZero(cantidad),"La cantidad debe ser mayor que cero");
		// The row is written with the caller's values exactly as given; they are not derived from
		// the entry or the exit.
		executeUpdate2(Query.insert(getConnectionProvider().getDialect(),"productomovimientosalida")
				.addValue("producto_id",producto.getId())
				.addValue("fecha",fecha)
				.addValue("salida_id",salidaId)
				.addValue("entrada_id",entradaId)
				.addValue("costo",costo)
				.addValue("cantidad",cantidad));
	}

	/**
	 * Deletes exactly one breakdown row, matched on product, exact date, entry and exit.
	 */
	@Override
	public void deleteOutgoingBreakdown(int productoId, Date fecha, int entradaId, int salidaId) {
		List<Filter> filters = new ArrayList<>();
		filters.add(FilterFactory.eq("e.producto_id",productoId));
		filters.add(FilterFactory.eq("e.fecha",fecha));
		filters.add(FilterFactory.eq("e.entrada_id",entradaId));
		filters.add(FilterFactory.eq("e.salida_id",salidaId));
		List<ProductoMovimientoSalidaDto> movimientos = listOutgoingMovements(filters,null,-1,-1);
		// Zero matches or duplicates throw before the delete, so the delete never removes more
		// than one row.
		Assert.isTrue(movimientos.size()==1,String.format("Se encontraron %s detalle de salidas para el movimiento",movimientos.size()));
		executeUpdate2(
				Query.delete(getConnectionProvider().getDialect(),"productomovimientosalida")
						.add(Restrictions.eq("producto_id",productoId))
						.add(Restrictions.eq("fecha",fecha))
						.add(Restrictions.eq("salida_id",salidaId))
						.add(Restrictions.eq("entrada_id",entradaId)));
	}

	// ABC (Pareto) classification of the products by demand, cost or margin of their outgoing movements
	@Override
	public void purgeMovementsBetween(LocalDateTime from, LocalDateTime to) {
		// The value criterion is read from __900__; blank means "Demanda", and any text other than
		// "Demanda" or "Costo" uses the margin formula. The class shares come from __901__ to
		// __903__, where zero falls back to 80, 15 and 5. The shares are divided by 100 and must
		// add up to exactly 1.
		PropertyStore config = empresaData.configuracionDao();
		Object pnam = config.getString("__900__");
		if(StringUtils.isBlank((String)pnam)) pnam = "Demanda";
		BigDecimal pA = config.getDecimal("__901__");
		if(NumericUtils.eqZero(pA)) pA = NumericUtils.newBg(80);
		BigDecimal pB = config.getDecimal("__902__");
		if(NumericUtils.eqZero(pB)) pB = NumericUtils.newBg(15);
		BigDecimal pC = config.getDecimal("__903__");
		if(NumericUtils.eqZero(pC)) pC = NumericUtils.newBg(5);
		pA = NumericUtils.bgDivide(pA,NumericUtils.ONE_HUNDRED);
		pB = NumericUtils.bgDivide(pB,NumericUtils.ONE_HUNDRED);
		pC = NumericUtils.bgDivide(pC,NumericUtils.ONE_HUNDRED);
		Assert.isTrue(NumericUtils.eq(NumericUtils.bgAdd(pA,pB,pC),NumericUtils.ONE), "La suma de porcentajes no es igual a 100%, revise las configuraciones");
		ProjectionList projections = Projections.createList()
				.add(Projections.property("e.producto_id","pId"));
		// Groups the breakdown rows in [from, to] by product, sorted by value descending and then
		// by product id.
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
				.setProjection(projections)
				.add(Restrictions.bw("e.fecha",from,to))
				.addGroupBy("e.producto_id")
				.sortDesc("valor")
				.sortAsc("e.producto_id");
		if("Demanda".equals(pnam)) {
			projections.add(Projections.sql("sum(e.cantidad)", "valor"));
		}else if("Costo".equals(pnam)){
			projections.add(Projections.sql("sum(e.cantidad*e.costo)", "valor"));
		}else {
			// Margin = quantity × (exit movement cost − lot cost), so the exit row is joined
			// through salida_id.
			query.leftJoin("productomovimiento as ms", "ms.id", "e.salida_id");
			projections.add(Projections.sql("sum(e.cantidad*(ms.costo-e.costo))", "valor"));
		}
		List<Object[]> datos = queryList(query,(resultSet, i) ->{
			return new Object[]{resultSet.getInt(1),resultSet.getBigDecimal(2)};
		});
		Assert.notEmpty(datos,"El proceso de Clasificación ABC no puede realizarse por que no existen movimientos de inventario");
		// tV is the grand total; each product's share is its value divided by tV.
		BigDecimal tV = datos.stream().map(dataRow-> (BigDecimal)dataRow[1]).reduce(NumericUtils.ZERO, (a,b)->NumericUtils.bgAdd(a,b));
		// Takes products from the top while the running share is below the bound, so the last
		// product taken can pass it. datos is consumed, so B starts where A stopped. Example:
		// shares 0.5, 0.35, 0.1, 0.05 give A = the first two (0.85); B takes 0.1 and 0.05,
		// reaching 0.15, and C is empty.
		Function<BigDecimal,List<Integer>> collector = (bx)->{
			List<Integer> rpIds = new ArrayList<>();
			BigDecimal y = NumericUtils.ZERO;
			while(NumericUtils.lt(y,bx) && datos.size()>0){
				Object[] q = datos.remove(0);
				y = NumericUtils.bgAdd(y,NumericUtils.bgDivide((BigDecimal)q[1],tV));
				rpIds.add((Integer)q[0]);
			}
			return rpIds;
		};
		List<Integer> listA = collector.apply(pA);
		List<Integer> listB = collector.apply(pB);
		// Products left after A and B are class C; pC itself is used only in the sum check.
		List<Integer> listC = datos.stream().map(row->(Integer)row[0]).collect(Collectors.toList());
		// Holds every product's current pareto value, with blanks trimmed to "", so updates are
		// issued only on a change.
		Map<Integer,String> productParetoMap = queryList(Query.select(getConnectionProvider().getDialect(),"producto as e")
						.setProjection(Projections.createList()
								.add(Projections.property("e.id"))
								.add(Projections.property("e.pareto")))
			,((resultSet, i) -> {
				return new Object[]{resultSet.getInt(1),StringUtils.trimToEmpty(resultSet.getString(2))};
			}))
		.stream().collect(Collectors.toMap(row->(Integer)row[0],row->(String)row[1]));
		// Each visited id is removed from the map. This lets the last call assign "C" to every
		// product that had no breakdown rows in the period.
		BiConsumer<Collection<Integer>,String> consumer = (x,p)->{
			Iterator<Integer> ix = x.iterator();
			while(ix.hasNext()){
				Integer id = ix.next();
				String parAct = productParetoMap.remove(id);
				if(!p.equals(parAct)){
					executeUpdate2(Query.update(getConnectionProvider().getDialect(),"producto")
							.addValue("pareto",p)
							.add(Restrictions.eq("id",id)));
				}
			}
		};
		consumer.accept(listA,"A");
		consumer.accept(listB,"B");
		consumer.accept(listC,"C");
		consumer.accept(productParetoMap.keySet().stream().collect(Collectors.toList()),"C");
	}
	
	/**
	 * Uses the same joins as listAllMovements, so filters written against the a, p, cat and ent
	 * aliases work for both the count and the listing.
	 */
	@Override
	public int countAllMovements(List<Filter> filters){
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimiento as e")
			.setProjection(Projections.count ("e.id"))
			.leftJoin("almacenproducto as a","a.id","e.almacen_id")
			.leftJoin("producto as p","p.id","e.producto_id")
			.leftJoin("categoriaproducto as cat","cat.id","p.categoria_id")
			.leftJoin("entidadatributo as ent","ent.id","e.entidad_id");
		applyFilters(query,filters);
		return queryInt(query);
	}

	/**
	 * Left joins keep a movement in the result even when its warehouse, product, category or
	 * entity row is missing; those columns then come back as nulls.
	 */
	@Override
	public List<ProductoMovimientoDto> listAllMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimiento as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("a.id","almacenId"))
						.add(Projections.property("a.clave","almacenClave"))
						.add(Projections.property("p.id","productoId"))
						.add(Projections.property("p.codigo","productoCodigo"))
						.add(Projections.property("p.unidad","productoUnidad"))
						.add(Projections.property("p.descripcion","productoDescripcion"))
						.add(Projections.property("p.tipo","productoTipo"))
						.add(Projections.property("cat.nombre","productoCategoria"))
						.add(Projections.property("p.seccion","productoSeccion"))
						.add(Projections.property("p.familia","productoFamilia"))
						.add(Projections.property("ent.id","entidadId"))
						.add(Projections.property("ent.atributos","entidadAtributos"))
						.add(Projections.property("ent.descripcion","entidadDescripcion"))
						.add(Projections.property("e.ventacaja_id","ventaCajaId"))
						.add(Projections.property("e.persona"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.tipo"))
						.add(Projections.property("e.ubicacion"))
						.add(Projections.property("e.caducidad"))
						.add(Projections.property("e.costo"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.observaciones"))
						.add(Projections.property("e.virtual"))
						.add(Projections.property("e.padre_id","padreId")))
				.leftJoin("almacenproducto as a","a.id","e.almacen_id")
				.leftJoin("producto as p","p.id","e.producto_id")
				.leftJoin("categoriaproducto as cat","cat.id","p.categoria_id")
				.leftJoin("entidadatributo as ent","ent.id","e.entidad_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		return queryList(query, new ProductoMovimientoRowMapper());
	}
	
	/**
	 * Reads without paging or order and returns singleOrNull of the result.
	 */
	public ProductoMovimientoDto findMovimiento(List<Filter> filters) {
		return singleOrNull(listAllMovements(filters,null,-1,-1));
	}
	
	/**
	 * Lists entries of enabled perishable Producto items, limited to expiry on or before fecha
	 * when fecha is given, ordered by date and then description. Each quantity is reduced by what
	 * breakdown rows already took from that entry. Example: an entry of 10 with 4 taken is listed
	 * with 6, and with 10 taken it is left out.
	 */
	@Override
	public List<ProductoMovimientoDto> listExpiring(Date fecha) {
		List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.tipo","Entrada")
				,FilterFactory.eq("p.tipo","Producto")
				,FilterFactory.eq("p.perecedero",Boolean.TRUE)
				,FilterFactory.eq("p.deshabilitado",Boolean.FALSE));
		// A null fecha lists every such entry whatever its expiry.
		if(fecha != null) {
			filters.add(FilterFactory.lte("e.caducidad",fecha));
		}
		List<ProductoMovimientoDto> rows = listAllMovements(filters,CollectionUtils.toList(Order.asc("e.fecha"),Order.asc("p.descripcion")),-1,-1);
		if(rows.size()==0) return rows;
		// Exit totals are fetched per entry in one grouped query, restricted to the products
		// present in the rows.
		List<Integer> productos = rows.stream().map(ProductoMovimientoDto::getProductoId).distinct().collect(Collectors.toList());
		Map<Integer,BigDecimal> salidas = queryList(Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.entrada_id"))
						.add(Projections.sum("e.cantidad")))
						.add(Restrictions.anyEq("e.producto_id",productos))
						.addGroupBy("e.entrada_id"),(resultSet, i) -> {
			return new ProductoMovimientoSalidaDto(resultSet.getInt(1),resultSet.getBigDecimal(2));
		}).stream().collect(Collectors.toMap(ProductoMovimientoSalidaDto::getEntradaId,ProductoMovimientoSalidaDto::getCantidad));
		List<ProductoMovimientoDto> resultado = new ArrayList<>();
		for(ProductoMovimientoDto movimiento : rows){
			// Entries with no breakdown rows are listed with their full quantity.
			if(salidas.containsKey(movimiento.getId())){
				BigDecimal salidaQ = salidas.get(movimiento.getId());
				if(NumericUtils.lt(salidaQ,movimiento.getCantidad())){
					movimiento.setCantidad(NumericUtils.bgDel(movimiento.getCantidad(),salidaQ));
					resultado.add(movimiento);
				}
				continue;
			}
			resultado.add(movimiento);
		}
		return resultado;
	}
	
	/**
	 * Uses the same joins as listVirtualMovements apart from the warehouse, so warehouse filters
	 * through the al alias work only in the listing.
	 */
	@Override
	public int countVirtualMovements(List<Filter> filters){
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimientovirtual as e")
			.setProjection(Projections.count("e.id"))
			.leftJoin("producto as p","p.id","e.producto_id")
			.leftJoin("categoriaproducto as cat","cat.id","p.categoria_id")
			.leftJoin("entidadatributo as ent","ent.id","e.entidad_id");
		applyFilters(query,filters);
		return queryInt(query);
	}
	
	@Override
	public List<ProductoMovimientoVirtualDto> listVirtualMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber){
		// The extra diff column is the pending remainder, cantidad − consumido.
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimientovirtual as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("p.id","productoId"))
						.add(Projections.property("p.codigo","productoCodigo"))
						.add(Projections.property("p.unidad","productoUnidad"))
						.add(Projections.property("p.descripcion","productoDescripcion"))
						.add(Projections.property("p.tipo","productoTipo"))
						.add(Projections.property("cat.nombre","productoCategoria"))
						.add(Projections.property("ent.id","entidadId"))
						.add(Projections.property("ent.atributos","entidadAtributos"))
						.add(Projections.property("ent.descripcion","entidadDescripcion"))
						.add(Projections.property("p.seccion","productoSeccion"))
						.add(Projections.property("p.familia","productoFamilia"))
						.add(Projections.property("al.id","almacenId"))
						.add(Projections.property("al.clave","almacen"))
						.add(Projections.property("e.ventacaja_id","ventaCajaId"))
						.add(Projections.property("e.persona"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.costo"))
						.add(Projections.property("e.cantidad"))
						.add(Projections.property("e.consumido"))
						.add(Projections.property("e.entregado"))
						.add(Projections.property("e.devuelto"))
						.add(Projections.property("e.observaciones"))
						.add(Projections.sql("e.cantidad-e.consumido","diff")))
				.leftJoin("producto as p","p.id","e.producto_id")
				.leftJoin("categoriaproducto as cat","cat.id","p.categoria_id")
				.leftJoin("almacenproducto as al","al.id","e.almacen_id")
				.leftJoin("entidadatributo as ent","ent.id","e.entidad_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		return queryList(query, new ProductoMovimientoVirtualRowMapper());
	}
	
	/**
	 * Unpaged and unordered, returning singleOrNull of the listing.
	 */
	@Override
	public ProductoMovimientoVirtualDto findVirtualMovement(List<Filter> filters){
		return singleOrNull(listVirtualMovements(filters,null,-1,-1));
	}
	
	/**
	 * Has no joins, so filters here can name only columns of the consumption table.
	 */
	@Override
	public List<ProductoMovimientoVirtualConsumoDto> listVirtualConsumption(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber){
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimientovirtualconsumo as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.id"))
						.add(Projections.property("e.entrada_id","entradaId"))
						.add(Projections.property("e.salida_id","salidaId"))
						.add(Projections.property("e.prodventadev_id","prodVentaDevId"))
						.add(Projections.property("e.virtual_id","virtualId"))
						.add(Projections.property("e.consumo")))
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		return queryList(query, new ProductoMovimientoVirtualConsumoRowMapper());
	}
	
	/**
	 * Has no joins either; rows are mapped by position in the order the projection lists them.
	 */
	@Override
	public List<ProductoMovimientoSalidaDto> listOutgoingMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber){
		Query query = Query.select(getConnectionProvider().getDialect(),"productomovimientosalida as e")
				.setProjection(Projections.createList()
						.add(Projections.property("e.producto_id"))
						.add(Projections.property("e.fecha"))
						.add(Projections.property("e.entrada_id"))
						.add(Projections.property("e.salida_id"))
						.add(Projections.property("e.costo"))
						.add(Projections.property("e.cantidad")))
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);
		applyFilters(query,filters);
		applyOrders(query,orders);
		// Columns 1 to 6 follow the projection: product, date, entry, exit, cost, quantity.
		return queryList(query, (resultSet, ignored) -> {
			ProductoMovimientoSalidaDto element = new ProductoMovimientoSalidaDto();
			element.setProductoId(resultSet.getInt(1));
			element.setFecha(resultSet.getTimestamp(2));
			element.setEntradaId(resultSet.getInt(3));
			element.setSalidaId(resultSet.getInt(4));
			element.setCosto(resultSet.getBigDecimal(5));
			element.setCantidad(resultSet.getBigDecimal(6));
			return element;
		});
	}

	// lookup delegating to findMovimiento
	@Override
	public ProductoMovimientoDto findOne(List<Filter> filters){
		return findMovimiento(filters);
	}
}
