/*
 * Records and maintains stock movements: entries (single, batch-imported or taken from the line
 * items of a received CFDI), production of kit/recipe products, exits with recorded shortfalls,
 * edits and deletions of these, movement queries and an ABC classification of products. The entry
 * paths end in registerEntry or registerProduction. Each inserts a productomovimiento row,
 * refreshes stock through refreshExistencia and then spends the new quantity on pending virtual
 * movements, oldest first, through consumeVirtualFromEntry, which itself registers a real exit.
 * registerExit recurses into package and non-inventory kit components, passing a parent id down,
 * and stores any shortfall as a productomovimientovirtual row. Exit detail rows in
 * productomovimientosalida tie exits to the entries they drew from, and several edits and
 * deletions refuse to run once such rows or virtual consumption rows exist. The entry, production,
 * exit, update and delete paths reject a date that falls in a closed month.
 */
package com.belnovio.cofac.inventario.querier;

import com.belnovio.cofac.core.api.dao.ConfiguracionDao;
import com.belnovio.cofac.core.api.dao.inventario.InventoryMovementService;
import com.belnovio.cofac.core.mapper.dao.inventario.MovementMapper;
import com.belnovio.cofac.core.mapper.dao.inventario.VirtualConsumoMapper;
import com.belnovio.cofac.core.mapper.dao.inventario.VirtualMovementMapper;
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
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Every method works on the connection returned by getContext() and on the DAO set in daos, both
 * inherited. Stock recalculation (refreshExistencia), availability (availableExistencia,
 * availableExistenciaForKit), entry allocation (allocateEntries, findAvailableEntries) and the
 * virtual consumption total (sumVirtualConsumo) also come from the superclass.
 */
public class InventoryMovementServiceImpl extends AbstractOrdenServicioService implements InventoryMovementService {
   /**
    * Imports a batch of entries in two passes: every row is validated and resolved to product,
    * warehouse and attribute ids first, and nothing is written until all rows have passed. The
    * rows are then registered one by one through registerEntry. Each row's entidadAtributos,
    * productoId, almacenId and entidadId are rewritten on the caller's objects.
    */
   @Override
   public void importMovements(List<ProductoMovimientoDto> data) {
      // An empty or null list fails at once, before any lookup runs.
      Assert.notEmpty(data, "El listado de movimientos a importar está vacío");

      // These caches live only for this call. Repeated product codes, warehouse keys and attribute
      // groups reach the DAO once per batch instead of once per row.
      Map<String, ProductoDto> productosCache = new HashMap<>();
      Map<String, AlmacenProductoDto> almacenesCache = new HashMap<>();
      // For each group id, this holds a map from each value of the group's atributos JSON to that
      // value's key parsed as an int. It is filled lazily at the first product of that group.
      Map<Integer, Map<Integer, Integer>> gruposAtributtesPosiciones = new HashMap<>();
      // All attribute definitions are read once up front. Each attribute id maps to the list of
      // allowed values split from its comma-separated cache, and every received value is checked
      // against that list.
      Map<Integer, List<String>> atributosListas = daos.atributoProductoDao().findAll(null, null, -1, -1).stream().collect(Collectors.toMap(AtributoProductoDto::getId, (bean) -> {
         return CollectionUtils.stringCommaToStringList(bean.getCache());
      }));

      // *** Validar producto, grupo/atributos y almacén ***.
      for(ProductoMovimientoDto dto : data) {
         Assert.hasText(dto.getProductoCodigo(), "El código del producto es inválido");
         // The cost may be zero, but the quantity must be strictly positive, as the next line
         // requires.
         Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getCosto())), "El costo unitario de compra debe ser igualo mayor que cero: " + dto.getProductoCodigo());
         Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getCantidad())), "La cantidad debe ser diferente de cero: " + dto.getProductoCodigo());
         // On a cache miss, the product is looked up by code and must exist and be tracked in
         // inventory. Only then is it cached, so a failed product is never stored.
         ProductoDto productoDto = productosCache.get(dto.getProductoCodigo());
         if (productoDto == null) {
            productoDto = this.daos.productoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.codigo", dto.getProductoCodigo())}));
            Assert.notNull(productoDto, "El producto no existe con el código: " + dto.getProductoCodigo());
            Assert.isTrue(productoDto.isInventario(), "El producto no esta marcado para llevarse en inventario: " + productoDto.getDescripcion());
            productosCache.put(productoDto.getCodigo(), productoDto);
         }

         // An expiry date is required exactly when the product is perishable. A non-perishable
         // product that comes with one is rejected instead of having the date ignored.
         if (productoDto.isPerecedero() && dto.getCaducidad() == null) {
            Assert.isTrue(false, "El producto '" + dto.getProductoCodigo() + "' es perecedero, por lo que debe indicar una fecha de caducidad");
         } else if (!productoDto.isPerecedero() && dto.getCaducidad() != null) {
            Assert.isTrue(false, "El producto '" + dto.getProductoCodigo() + "' no es perecedero pero tiene indicada una fecha de caducidad: " + FormatUtils.SimpleDateFormat.format(dto.getCaducidad()));
         }

         // A product with an attribute group must bring one non-blank value per attribute of the
         // group, as comma-separated text.
         if (productoDto.getGrupoId() > 0) {
            Assert.hasText(dto.getEntidadAtributos(), "El producto esta configurado para utilizar atributos y ninguno fué especificado: " + productoDto.getCodigo());
            List<String> valoresRecibidos = CollectionUtils.stringCommaToStringList(dto.getEntidadAtributos());

            for(String valor : valoresRecibidos) {
               Assert.hasText(valor, "El valor de los atributos no debe ser vacío para el producto: " + productoDto.getCodigo());
            }

            Map<Integer, Integer> atributosPosiciones = gruposAtributtesPosiciones.get(productoDto.getGrupoId());
            if (atributosPosiciones == null) {
               // The group's atributos column is parsed as a JSON object. Each key is read as an
               // integer and stored as the value of the inverted map, with the key's JSON value as
               // the map key.
               GrupoAtributoProductoDto grupoDto = this.daos.atributoProductoDao().findGrupo(FilterBuilder.filterById(productoDto.getGrupoId()));
               atributosPosiciones = new HashMap<>();
               JSONObject json = new JSONObject(grupoDto.getAtributos());

               for(String key : json.keySet()) {
                  int posicion = Integer.parseInt(key);
                  atributosPosiciones.put(json.getInt(key), posicion);
               }

               gruposAtributtesPosiciones.put(productoDto.getGrupoId(), atributosPosiciones);
            }

            // The number of received values must equal the number of entries in the group's map,
            // so every position from 1 to n can be looked up.
            Assert.isTrue(valoresRecibidos.size() == atributosPosiciones.size(), "El número de valores de atributos indicados (" + valoresRecibidos.size() + ") es diferente al numero de valores de atributos (" + atributosPosiciones.size() + ") en el grupo asignado al producto: " + productoDto.getCodigo());
            JSONObject entidadAtributos = new JSONObject();

            // The received value at index i is matched through map key i+1. For a group
            // {"7":1,"12":2} and input "Rojo,M", position 1 gives 7, so "Rojo" must be in
            // attribute 7's list. Position 2 gives 12, so "M" must be in attribute 12's list. The
            // result is {"7":"Rojo","12":"M"}.
            for(int i = 0; i < valoresRecibidos.size(); ++i) {
               String valor = valoresRecibidos.get(i);
               Integer posicion = atributosPosiciones.get(i + 1);
               List<String> valoresDisponibles = atributosListas.get(posicion);
               Assert.isTrue(valoresDisponibles.contains(valor), "El valor del atributo indicado en la posición " + Integer.toString(i + 1) + " (" + valor + ") no coincide con ningún valor disponible en el listado de valores del atributos, para el producto: " + productoDto.getCodigo());
               entidadAtributos.put(Integer.toString(posicion), valor);
            }

            // The comma text is replaced with the JSON built above. The second pass parses this
            // field as JSON, so it must hold this form when the first pass ends.
            dto.setEntidadAtributos(entidadAtributos.toString());
         }

         // Warehouses are resolved by key and must exist. After this, the row carries only ids,
         // which is what registerEntry checks.
         AlmacenProductoDto almacenDto = almacenesCache.get(dto.getAlmacenClave());
         if (almacenDto == null) {
            almacenDto = this.daos.almacenProductoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.clave", dto.getAlmacenClave())}));
            Assert.notNull(almacenDto, "El almacén no existe con la clave: " + dto.getAlmacenClave());
            almacenesCache.put(almacenDto.getClave(), almacenDto);
         }

         dto.setProductoId(productoDto.getId());
         dto.setAlmacenId(almacenDto.getId());
      }

      // *** Ingresar movimientos al inventario ***.
      for(ProductoMovimientoDto dto : data) {
         // Only rows whose group produced attribute JSON get an attribute entity. saveEntity
         // returns its id, which is set on the row so registerEntry stores it in entidad_id.
         if (dto.getEntidadAtributos() != null) {
            ProductoDto productoDto = productosCache.get(dto.getProductoCodigo());
            JSONObject entidadAtributos = new JSONObject(dto.getEntidadAtributos());
            int entidadId = this.daos.atributoProductoDao().saveEntity(productoDto.getGrupoId(), entidadAtributos);
            dto.setEntidadId(entidadId);
         }

         // Virtual consumption is on for imports, so each imported entry immediately covers
         // earlier shortfalls of the same product, warehouse and entity.
         this.registerEntry(dto, true);
      }

   }

   /**
    * Turns selected line items of a received CFDI (an egreso) into stock entries. Each created
    * movement id is written back to its partidaegreso row, and the egreso's extra JSON is marked
    * with the import time and user. The pdv.fe key of that JSON marks the egreso as imported, and
    * cancelCfdiImport undoes the whole import.
    */
   @Override
   public void importCfdiMovements(int egresoId, List<ProductoMovimientoDto> data) {
      Assert.isTrue(egresoId > 0, "El id del cfdi recibido es inválido");
      Assert.notEmpty(data, "El listado de los movimientos es inválido");

      EgresoDto egresoDto = this.daos.egresoDao().findOne(FilterBuilder.filterById(egresoId));
      Assert.notNull(egresoDto, "El egreso no existe con el id proporcionado");
      // The extra column is parsed into JSON. The nested pdv object holds the import marker: while
      // pdv has an fe key, a second import is refused.
      JSONObject extraJson = ExtraJsonParser.toJson(egresoDto.getExtra());
      JSONObject importJson = extraJson.optJSONObject("pdv");
      Assert.isTrue(importJson == null || !importJson.has("fe"), "El CFDI recibido ya fué importado");
      List<PartidaEgresoDto> partidas = this.daos.egresoDao().findPartidas(egresoId);
      // There may be fewer movements than line items, but never more, and each movement must name
      // one of this egreso's line items.
      Assert.isTrue(data.size() <= partidas.size(), "El listado de partidas proporcionado es menor a los movimientos");
      // Line items are indexed by id so each movement can find its own item in both loops below.
      Map<Integer, PartidaEgresoDto> partidasCache = partidas.stream().collect(Collectors.toMap(CfdiPartidaDto::getId, (bean) -> {
         return bean;
      }));

      // *** Validar parámetros ***.
      Map<String, AlmacenProductoDto> almacenesCache = new HashMap<>();

      // Every row is validated before any entry is written. A bad row rejects the whole import
      // without creating movements.
      for(ProductoMovimientoDto dto : data) {
         Assert.isTrue(dto.getProductoId() > 0, "El id del producto en algun movimiento es inválido");
         Assert.isTrue(dto.getAlmacenId() > 0, "El id del almacén en algun movimiento es inválido");
         // In this method the ventaCajaId field carries the id of the egreso line item, not a cash
         // sale. It is used only to find the line item.
         Assert.isTrue(dto.getVentaCajaId() > 0, "El id de la partida es inválido");
         Assert.isTrue(dto.getCantidad() != null && NumericUtils.gtZero(dto.getCantidad()), "La cantidad es inválida");
         dto.setCosto(NumericUtils.safeBg(dto.getCosto()));
         Assert.isTrue(NumericUtils.gteZero(dto.getCosto()), "El costo debe ser igualo mayor que cero");
         AlmacenProductoDto almacenDto = almacenesCache.get(dto.getAlmacenClave());
         if (almacenDto == null) {
            almacenDto = this.daos.almacenProductoDao().findOne(FilterBuilder.filterById(dto.getAlmacenId()));
            Assert.notNull(almacenDto, "El almacén no existe con el id proporcionado");
            almacenesCache.put(almacenDto.getClave(), almacenDto);
         }

         // The line item must belong to this egreso and must not yet have a movement_id. This
         // stops the same line from entering stock twice.
         PartidaEgresoDto partidaDto = partidasCache.get(dto.getVentaCajaId());
         Assert.notNull(partidaDto, "Algun id no corresponde a una partida del cfdi recibido");
         Assert.isTrue(partidaDto.getMovimientoId() == 0, "La partida con código " + partidaDto.getCodigo() + " y cantidad " + FormatUtils.MillionFormatSixDigits.format(partidaDto.getCantidad()) + " ya fué ingresada al inventario con anterioridad");
         ProductoDto productoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(dto.getProductoId()));
         Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
         Assert.isTrue(productoDto.isInventario(), "El producto no esta marcado para llevarse en inventario: " + productoDto.getDescripcion());
         // Only perishable products need an expiry date here. A non-perishable product that comes
         // with one is not rejected on this path.
         if (productoDto.isPerecedero()) {
            Assert.notNull(dto.getCaducidad(), "El producto " + productoDto.getDescripcion() + " es perecedero y no se incluyó la fecha de caducidad");
         }
      }

      // *** Procesos de entradas ***.
      Date fecha = new Date();
      // The timestamp, user name and observation prefix are taken once, so all entries and the
      // import marker share the same values.
      String persona = this.currentUserName();
      String codigo = "CFDI Recibido: " + CurrencyUtils.formatEgreso(egresoDto);

      for(ProductoMovimientoDto dto : data) {
         PartidaEgresoDto partidaDto = partidasCache.get(dto.getVentaCajaId());
         // The observation is built as the prefix, then the line item's code in brackets, then ".
         // " and the caller's text when it is not blank. For example, "CFDI Recibido: X [ABC-1].
         // lote 5".
         StringBuilder observaciones = new StringBuilder(codigo);
         observaciones.append(" [");
         observaciones.append(partidaDto.getCodigo());
         observaciones.append("]");
         if (StringUtils.trimToNull(dto.getObservaciones()) != null) {
            observaciones.append(". ");
            observaciones.append(dto.getObservaciones());
         }

         // A fresh DTO is used, so fecha, entidadId and ventaCajaId stay unset. registerEntry then
         // stamps the current date and stores neither an attribute entity nor a cash sale.
         ProductoMovimientoDto movDto = new ProductoMovimientoDto();
         movDto.setAlmacenId(dto.getAlmacenId());
         movDto.setProductoId(dto.getProductoId());
         movDto.setCaducidad(dto.getCaducidad());
         movDto.setCosto(dto.getCosto());
         movDto.setCantidad(dto.getCantidad());
         movDto.setObservaciones(observaciones.toString());
         int movimientoId = this.registerEntry(movDto, true);
         // The new entry's id is stored on the line item. The check above and cancelCfdiImport
         // both rely on this link.
         this.executeUpdate(Query.update(this.getContext().getConnection(), "partidaegreso").addValue("movimiento_id", Integer.valueOf(movimientoId)).add(Restrictions.eq("id", Integer.valueOf(partidaDto.getId()))));
      }

      // optJSONObject returns the nested object itself. The puts below therefore change extraJson,
      // which is what gets written back.
      if (importJson == null) {
         importJson = new JSONObject();
         extraJson.put("pdv", importJson);
      }

      // fe is the formatted start time of this import and pe is the current user. The presence of
      // fe is what the import and cancel checks test.
      importJson.put("fe", FormatUtils.FullDateTimeFormat.format(fecha));
      importJson.put("pe", persona);
      this.executeUpdate(Query.update(this.getContext().getConnection(), "egreso").addValue("extra", extraJson.toString()).add(Restrictions.eq("id", Integer.valueOf(egresoId))));
   }

   /**
    * Reverses importCfdiMovements. For every linked line item, it clears the link and deletes the
    * entry, then removes the import marker from the egreso's extra JSON. deleteEntry's checks
    * still apply, so an entry that already has exits or consumed virtuals stops the cancellation.
    */
   @Override
   public void cancelCfdiImport(int egresoId) {
      Assert.isTrue(egresoId > 0, "El id del cfdi recibido es inválido");
      EgresoDto egresoDto = this.daos.egresoDao().findOne(FilterBuilder.filterById(egresoId));
      Assert.notNull(egresoDto, "El egreso no existe con el id proporcionado");
      JSONObject extraJson = ExtraJsonParser.toJson(egresoDto.getExtra());
      // Both the pdv object and its fe key must be present. An egreso that was never imported, or
      // whose marker was already removed, is rejected.
      Assert.isTrue(extraJson.has("pdv"), "El CFDI recibido no ha sido importado");
      Assert.isTrue(extraJson.getJSONObject("pdv").has("fe"), "El CFDI recibido no ha sido importado");
      List<PartidaEgresoDto> partidas = this.daos.egresoDao().findPartidas(egresoId);

      // Only line items with a movement are touched. The link is cleared before the entry is
      // deleted, so the line item never points at a deleted movement id.
      for(PartidaEgresoDto partida : partidas) {
         if (partida.getMovimientoId() > 0) {
            this.executeUpdate(Query.update(this.getContext().getConnection(), "partidaegreso").addValue("movimiento_id", null).add(Restrictions.eq("id", Integer.valueOf(partida.getId()))));
            this.deleteEntry(partida.getMovimientoId());
         }
      }

      // Only the two marker keys are removed. Any other keys inside pdv are kept, and pdv itself
      // is dropped only when nothing else is left in it.
      extraJson.getJSONObject("pdv").remove("fe");
      extraJson.getJSONObject("pdv").remove("pe");
      if (extraJson.getJSONObject("pdv").length() == 0) {
         extraJson.remove("pdv");
      }

      if (egresoDto.getExtra().length() == 0) {
         egresoDto.setExtra(null);
      }

      // An extra JSON left without keys is stored as null rather than as "{}".
      this.executeUpdate(Query.update(this.getContext().getConnection(), "egreso").addValue("extra", extraJson.length() > 0 ? extraJson.toString() : null).add(Restrictions.eq("id", Integer.valueOf(egresoId))));
   }

   /**
    * Registers a stock entry and returns the new movement id. Kit/recipe products are handed to
    * registerProduction after the common checks. When consumeVirtuals is true, the new quantity
    * immediately pays off pending virtual exits. The dto's id is then set, and its cantidad is
    * reduced in place to whatever stays unconsumed.
    */
   @Override
   public int registerEntry(ProductoMovimientoDto dto, boolean consumeVirtuals) {
      Assert.isTrue(dto.getProductoId() > 0, "El id del producto es inválido");
      Assert.isTrue(dto.getAlmacenId() > 0, "El id de almacén es inválido");
      Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getCosto())), "El costo unitario de compra debe ser igualo mayor que cero");
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getCantidad())), "La cantidad debe ser diferente de cero");
      // With no date given, the current moment is used. Closed-month checks and the inserted row
      // both use this same value.
      Date fecha = dto.getFecha() != null ? dto.getFecha() : new Date();
      if (this.daos.statusEjercicioDao().isClosed(fecha)) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
      }

      ProductoDto productoDto = this.daos.productoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(dto.getProductoId()))}));
      Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
      Assert.isTrue(productoDto.isInventario(), "El producto no esta marcado para llevarse en inventario: " + productoDto.getDescripcion());
      Assert.isTrue(!productoDto.isCongelaEntradas(), "El producto se encuentra bloqueado para realizar entradas: " + productoDto.getDescripcion());
      // Kit/recipe entries are productions: registerProduction repeats these checks and also
      // discounts the components.
      if ("Kit/Receta".equals(productoDto.getTipo())) {
         return this.registerProduction(dto, consumeVirtuals);
      } else {
         if (productoDto.isPerecedero()) {
            Assert.notNull(dto.getCaducidad(), "El producto es perecedero, por lo que debe indicar una fecha de caducidad");
         }

         // An attribute entity, when given, must exist and belong to the same attribute group as
         // the product, so stock is never split by another group's attributes.
         if (dto.getEntidadId() > 0) {
            EntidadAtributoDto entidadDto = this.daos.atributoProductoDao().findEntidad(FilterBuilder.filterById(dto.getEntidadId()));
            Assert.notNull(entidadDto, "La entidad de atributos no existe con el id proporcionado");
            Assert.isTrue(entidadDto.getGrupoId() == productoDto.getGrupoId(), "El grupo en la entidad de atributos es diferentes al grupo de atributos del producto");
         }

         AlmacenProductoDto almacenDto = this.daos.almacenProductoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", dto.getAlmacenId())}));
         Assert.notNull(almacenDto, "El almacén no existe con el id proporcionado");
         VentaCajaDto ventaCajaDto = null;
         // An entry tied to a cash sale is allowed only while that sale has no closing.
         if (dto.getVentaCajaId() > 0) {
            ventaCajaDto = this.daos.ventaCajaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(dto.getVentaCajaId()))}));
            Assert.notNull(ventaCajaDto, "La venta de caja no existe con el id proporcionado");
            Assert.isNull(ventaCajaDto.getCierre(), "La venta de caja ha sido cerrada");
         }

         String persona = this.currentUserName();
         // The id is drawn from the sequence before the insert. It is needed for the row, for the
         // virtual consumption records and for the return value.
         int movimientoId = this.queryInt(Query.fromSequence(this.getContext().getConnection(), "cofac_sequence"));
         // The row is stored as an Entrada with an empty location, no parent and virtual false.
         // entidad_id and ventacaja_id are stored as null when not given.
         this.executeUpdate(Query.insert(this.getContext().getConnection(), "productomovimiento").addValue("id", Integer.valueOf(movimientoId)).addValue("almacen_id", Integer.valueOf(almacenDto.getId())).addValue("producto_id", Integer.valueOf(productoDto.getId())).addValue("entidad_id", dto.getEntidadId() > 0 ? dto.getEntidadId() : null).addValue("ventacaja_id", ventaCajaDto != null ? ventaCajaDto.getId() : null).addValue("persona", persona).addValue("fecha", fecha).addValue("tipo", "Entrada").addValue("ubicacion", "").addValue("caducidad", dto.getCaducidad()).addValue("costo", dto.getCosto()).addValue("cantidad", dto.getCantidad()).addValue("observaciones", StringUtils.trimToEmpty(dto.getObservaciones())).addValue("virtual", Boolean.FALSE).addValue("padre_id", null));
         // Stock is recalculated right after the insert. The virtual consumption below checks
         // availability, and that check must already include this entry.
         this.refreshExistencia(productoDto.getId(), dto.getEntidadId(), almacenDto.getId(), "");
         if (consumeVirtuals) {
            // The query picks pending virtual exits: same product and warehouse, with consumido
            // still below cantidad, and the same entity when the entry has one.
            List<Filter> filters = FilterFactory.toList(new Filter[]{FilterFactory.eq("e.producto_id", productoDto.getId()), FilterFactory.eq("e.almacen_id", almacenDto.getId()), FilterFactory.ltOp("e.consumido", "e.cantidad")});
            if (dto.getEntidadId() > 0) {
               filters.add(FilterFactory.eq("e.entidad_id", Integer.valueOf(dto.getEntidadId())));
            }

            // consumeVirtualFromEntry records this id as entrada_id, so it must be set before the
            // loop.
            dto.setId(movimientoId);

            // The loop has no body. Each pass removes the oldest virtual, consumes from it and
            // subtracts the consumed amount from dto's cantidad, stopping when the virtuals run
            // out or the quantity reaches zero. For example, an entry of 10 with pending virtuals
            // of 4 and 8 consumes 4, leaving 6, then consumes 6 of the 8, leaving 0.
            for(List<ProductoMovimientoVirtualDto> virtualesDto = this.findVirtualMovements(filters, Order.toList(new Order[]{Order.asc("e.fecha")}), -1, -1); virtualesDto.size() > 0 && NumericUtils.gtZero(dto.getCantidad()); dto.setCantidad(NumericUtils.bgDel(dto.getCantidad(), this.consumeVirtualFromEntry(dto, virtualesDto.remove(0)), new BigDecimal[0]))) {
            }
         }

         // The product's purchase cost follows the latest entry, but only for a positive cost that
         // differs from the current one. A zero-cost entry never overwrites it.
         if (NumericUtils.gtZero(dto.getCosto()) && Helper.isDiff(productoDto.getCostoCompra(), dto.getCosto())) {
            this.executeUpdate(Query.update(this.getContext().getConnection(), "producto").addValue("costocompra", dto.getCosto()).add(Restrictions.eq("id", Integer.valueOf(productoDto.getId()))));
         }

         // The id of the inserted entry is returned even when the quantity was fully spent on
         // virtuals.
         return movimientoId;
      }
   }

   /**
    * Produces a kit/recipe product and returns the id of its entry movement. It first checks that
    * every component can be fully covered, then inserts the entry and registers a zero-cost exit
    * for each component, linked to the entry through padreId. Pending virtuals of the kit are then
    * consumed as in registerEntry.
    */
   @Override
   public int registerProduction(ProductoMovimientoDto dto, boolean consumeVirtuals) {
      Assert.isTrue(dto.getProductoId() > 0, "El id del producto es inválido");
      Assert.isTrue(dto.getAlmacenId() > 0, "El id de almacén es inválido");
      Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getCosto())), "El costo unitario de producción debe ser igual o mayor que cero");
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getCantidad())), "La cantidad debe ser diferente de cero");
      Date fecha = dto.getFecha() != null ? dto.getFecha() : new Date();
      if (this.daos.statusEjercicioDao().isClosed(fecha)) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
      }

      ProductoDto productoDto = this.daos.productoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(dto.getProductoId()))}));
      Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
      Assert.isTrue(!productoDto.isCongelaEntradas(), "El producto se encuentra bloqueado para realizar entradas: " + productoDto.getDescripcion());
      // Only kit/recipe products that are tracked in inventory can be produced. Non-inventory kits
      // are instead broken into component exits by registerExit.
      Assert.isTrue("Kit/Receta".equals(productoDto.getTipo()), "El producto no es de tipo Kit/Receta, no se puede producir");
      Assert.isTrue(productoDto.isInventario(), "El producto es Kit/Receta pero no se lleva en inventario, no se puede producir");
      if (productoDto.isPerecedero()) {
         Assert.notNull(dto.getCaducidad(), "El producto es perecedero, por lo que debe indicar una fecha de caducidad");
      }

      if (dto.getEntidadId() > 0) {
         EntidadAtributoDto entidadDto = this.daos.atributoProductoDao().findEntidad(FilterBuilder.filterById(dto.getEntidadId()));
         Assert.notNull(entidadDto, "La entidad de atributos no existe con el id proporcionado");
         Assert.isTrue(entidadDto.getGrupoId() == productoDto.getGrupoId(), "El grupo en la entidad de atributos es diferentes al grupo de atributos del producto");
      }

      AlmacenProductoDto almacenDto = this.daos.almacenProductoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", dto.getAlmacenId())}));
      Assert.notNull(almacenDto, "El almacén no existe con el id proporcionado");
      // The components come from the kit object in the product's extra JSON. If that object is
      // missing, getJSONObject throws and production stops before anything is written.
      JSONObject kitJSONObject = (new JSONObject(productoDto.getExtra())).getJSONObject("kit");
      int interador = 0;

      // Components are read under keys "0", "1", … in order. The walk stops at the first missing
      // key, so components must be numbered consecutively from zero.
      while(interador < Integer.MAX_VALUE && kitJSONObject.has(Integer.toString(interador))) {
         JSONObject componenteJson = kitJSONObject.getJSONObject(Integer.toString(interador));
         int componenteId = componenteJson.getInt("aId");
         BigDecimal cantidad = componenteJson.getBigDecimal("c");
         ProductoDto subproductoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(componenteId));
         // Component exits are registered with entity 0 further down, so a component with an
         // attribute group could not be taken from the right attribute stock and is refused.
         Assert.isTrue(subproductoDto.getGrupoId() == 0, String.format("El subproducto '%s' tiene asignado un grupo de atributos, no debe tenerlo", subproductoDto.getDescripcion()));
         // The requirement is the production quantity times the per-unit amount c, rounded to 6
         // decimals. For example, 3 kits × 0.25 = 0.750000.
         BigDecimal requiered = NumericUtils.bgRound(NumericUtils.bgMuliply(dto.getCantidad(), cantidad), 6);
         BigDecimal existencia = this.availableExistenciaForKit(requiered, subproductoDto, null, almacenDto.getId(), "");
         // Availability must equal the requirement, so any shortfall stops production. This check
         // runs for all components before the entry is inserted.
         Assert.isTrue(NumericUtils.eq(requiered, existencia), "No hay existencia suficiente del subproducto '" + subproductoDto.getDescripcion() + "', se requiere " + FormatUtils.MillionFormatSixDigits.format(requiered) + " y existe disponible " + FormatUtils.MillionFormatSixDigits.format(existencia));
         ++interador;
      }

      String persona = this.currentUserName();
      int movimientoId = this.queryInt(Query.fromSequence(this.getContext().getConnection(), "cofac_sequence"));
      this.executeUpdate(Query.insert(this.getContext().getConnection(), "productomovimiento").addValue("id", Integer.valueOf(movimientoId)).addValue("almacen_id", Integer.valueOf(almacenDto.getId())).addValue("producto_id", Integer.valueOf(productoDto.getId())).addValue("entidad_id", dto.getEntidadId() > 0 ? dto.getEntidadId() : null).addValue("ventacaja_id", null).addValue("persona", persona).addValue("fecha", fecha).addValue("tipo", "Entrada").addValue("ubicacion", "").addValue("caducidad", dto.getCaducidad()).addValue("costo", dto.getCosto()).addValue("cantidad", dto.getCantidad()).addValue("observaciones", StringUtils.trimToEmpty(dto.getObservaciones())).addValue("virtual", Boolean.FALSE).addValue("padre_id", null));
      // The kit's own stock is recalculated before its components are discounted.
      this.refreshExistencia(productoDto.getId(), dto.getEntidadId(), almacenDto.getId(), "");
      // The counter is reset so the second walk visits the same components in the same order as
      // the check.
      interador = 0;

      while(interador < Integer.MAX_VALUE && kitJSONObject.has(Integer.toString(interador))) {
         JSONObject componenteJson = kitJSONObject.getJSONObject(Integer.toString(interador));
         int componenteId = componenteJson.getInt("aId");
         BigDecimal cantidad = componenteJson.getBigDecimal("c");
         ProductoMovimientoDto movDto = new ProductoMovimientoDto();
         movDto.setFecha(fecha);
         movDto.setAlmacenId(almacenDto.getId());
         movDto.setProductoId(componenteId);
         // The component exits carry no entity and no cash sale, and cost zero, so the kit's entry
         // cost is not repeated on them.
         movDto.setEntidadId(0);
         movDto.setVentaCajaId(0);
         movDto.setCosto(NumericUtils.ZERO);
         movDto.setCantidad(NumericUtils.bgRound(NumericUtils.bgMuliply(dto.getCantidad(), cantidad), 6));
         movDto.setObservaciones(dto.getObservaciones());
         // Setting padreId ties each component exit to the production entry.
         movDto.setPadreId(movimientoId);
         // The components were checked for full availability above, so virtuals are off here. The
         // component exits are allocated against entries (desgloseKitCPP true).
         this.registerExit(movDto, null, false, true);
         ++interador;
      }

      // Same virtual consumption as registerEntry. The dto's cantidad ends as the part not used to
      // cover earlier shortfalls.
      if (consumeVirtuals) {
         List<Filter> filters = FilterFactory.toList(new Filter[]{FilterFactory.eq("e.producto_id", productoDto.getId()), FilterFactory.eq("e.almacen_id", almacenDto.getId()), FilterFactory.ltOp("e.consumido", "e.cantidad")});
         if (dto.getEntidadId() > 0) {
            filters.add(FilterFactory.eq("e.entidad_id", Integer.valueOf(dto.getEntidadId())));
         }

         dto.setId(movimientoId);

         for(List<ProductoMovimientoVirtualDto> virtualesDto = this.findVirtualMovements(filters, Order.toList(new Order[]{Order.asc("e.fecha")}), -1, -1); virtualesDto.size() > 0 && NumericUtils.gtZero(dto.getCantidad()); dto.setCantidad(NumericUtils.bgDel(dto.getCantidad(), this.consumeVirtualFromEntry(dto, virtualesDto.remove(0)), new BigDecimal[0]))) {
         }
      }

      // Same purchase-cost rule as registerEntry: only a positive cost that differs from the
      // stored one updates the product.
      if (NumericUtils.gtZero(dto.getCosto()) && Helper.isDiff(productoDto.getCostoCompra(), dto.getCosto())) {
         this.executeUpdate(Query.update(this.getContext().getConnection(), "producto").addValue("costocompra", dto.getCosto()).add(Restrictions.eq("id", Integer.valueOf(productoDto.getId()))));
      }

      return movimientoId;
   }

   /**
    * Edits an existing entry's date, warehouse, quantity and cost. Only the columns that change
    * are written. Checks depend on what changes: a moved or resized entry must have no exit
    * details, and under CPP a changed quantity or cost is refused once later exits of the product
    * exist. Stock is then recalculated where needed, and a new cost is copied to the exit details
    * that reference the entry.
    */
   @Override
   public void updateEntry(int movimientoId, Date fecha, int almacenId, BigDecimal cantidad, BigDecimal costo) {
      Assert.isTrue(movimientoId > 0, "El movimiento debe ser mayor que cero");
      Assert.notNull(fecha, "La fecha es requerida");
      Assert.isTrue(almacenId > 0, "El almacén es inválido");
      Assert.isTrue(cantidad != null && NumericUtils.gtZero(cantidad), "La cantidad debe ser mayor que cero");
      // Unlike registerEntry, an edit requires a strictly positive cost.
      Assert.isTrue(costo != null && NumericUtils.gtZero(costo), "El costo debe ser mayor que cero");
      ProductoMovimientoDto movDto = this.findMovement(FilterBuilder.filterById(movimientoId));
      Assert.notNull(movDto, "El movimiento no existe con el id proporcionado");
      Assert.isTrue("Entrada".equals(movDto.getTipo()), "El movimiento no es de tipo entrada");
      AlmacenProductoDto almacenDto = this.daos.almacenProductoDao().findOne(FilterBuilder.filterById(almacenId));
      Assert.notNull(almacenDto, "El almacén no existe con el id proporcionado");
      // The current month of the entry must be open. When the date changes, the target month must
      // be open too.
      if (this.daos.statusEjercicioDao().isClosed(movDto.getFecha())) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(movDto.getFecha()));
      }

      if (Helper.isDiff(movDto.getFecha(), fecha) && this.daos.statusEjercicioDao().isClosed(fecha)) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
      }

      // Quantity and warehouse are frozen once any exit detail draws from this entry, since those
      // details were measured against the old quantity and warehouse.
      if (Helper.isDiff(movDto.getCantidad(), cantidad) || movDto.getAlmacenId() != almacenDto.getId()) {
         Assert.isTrue(this.queryInt(Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("entrada_id", Integer.valueOf(movDto.getId())))) == 0, "No se puede modificar la cantidad o el almacén por que ya posee movimientos de salida");
      }

      ProductoDto productoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(movDto.getProductoId()));
      Assert.isTrue(!productoDto.isCongelaEntradas(), "El producto se encuentra bloqueado para realizar entradas: " + productoDto.getDescripcion());
      // Under CPP, a change to quantity or cost is blocked while any Salida of the product exists
      // on or after the entry's date. This filter has no warehouse condition, so exits in every
      // warehouse count.
      if ("CPP".equals(productoDto.getMetodoInventario()) && (Helper.isDiff(movDto.getCantidad(), cantidad) || Helper.isDiff(movDto.getCosto(), costo))) {
         Assert.isTrue(this.countMovements(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.producto_id", Integer.valueOf(movDto.getProductoId())), FilterFactory.gte("e.fecha", movDto.getFecha()), FilterFactory.eq("e.tipo", "Salida")})) == 0, "No se puede modificar el movimiento por que el método de inventario es CPP y ya existen salidas posteriores a la fecha de ingreso");
      }

      // The update collects only the columns that differ. If nothing differs, no statement runs,
      // as the check below shows.
      Query query = Query.update(this.getContext().getConnection(), "productomovimiento");
      if (Helper.isDiff(movDto.getFecha(), fecha)) {
         query.addValue("fecha", fecha);
      }

      if (movDto.getAlmacenId() != almacenDto.getId()) {
         query.addValue("almacen_id", almacenDto.getId());
      }

      if (Helper.isDiff(movDto.getCantidad(), cantidad)) {
         query.addValue("cantidad", cantidad);
      }

      if (Helper.isDiff(movDto.getCosto(), costo)) {
         query.addValue("costo", costo);
      }

      if (query.getValues().size() > 0) {
         query.add(Restrictions.eq("id", movDto.getId()));
         this.executeUpdate(query);
      }

      // After a warehouse move, the old warehouse is recalculated. The row was updated first, so
      // that warehouse no longer counts it.
      if (movDto.getAlmacenId() != almacenDto.getId()) {
         this.refreshExistencia(movDto.getProductoId(), movDto.getEntidadId(), movDto.getAlmacenId(), movDto.getUbicacion());
      }

      // The new warehouse is recalculated whenever the entry moved or its quantity changed. When
      // it did not move, this is the same warehouse.
      if (movDto.getAlmacenId() != almacenDto.getId() || Helper.isDiff(movDto.getCantidad(), cantidad)) {
         this.refreshExistencia(movDto.getProductoId(), movDto.getEntidadId(), almacenDto.getId(), movDto.getUbicacion());
      }

      // A new cost is copied to every exit detail row of this entry, so costs already allocated
      // follow the edited entry.
      if (Helper.isDiff(movDto.getCosto(), costo)) {
         this.executeUpdate(Query.update(this.getContext().getConnection(), "productomovimientosalida").addValue("costo", costo).add(Restrictions.eq("entrada_id", Integer.valueOf(movimientoId))));
      }

   }

   /**
    * Registers an exit and returns {movement id, virtual id}; either may be 0. Services, groupers
    * and non-inventory plain products return {0, 0} without writing anything. A quantity above
    * what is available is split: the available part becomes the Salida row and the rest a virtual
    * movement. This split is refused for inventory products unless consumeVirtuals is true.
    * Packages and non-inventory kits are broken into recursive exits of their parts. The dto's
    * cantidad may be reduced in place.
    */
   @Override
   public int[] registerExit(ProductoMovimientoDto dto, JSONObject paqueteSubproductos, boolean consumeVirtuals, boolean desgloseKitCPP) {
      Assert.isTrue(dto.getProductoId() > 0, "El id del producto es inválido");
      Assert.isTrue(dto.getAlmacenId() > 0, "El id de almacén es inválido");
      Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getCosto())), "El costo unitario de venta debe ser igualo mayor que cero");
      Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getCantidad())), "La cantidad debe ser diferente de cero");
      // With no date given, the current moment is used for the closed-month check, the rows and
      // any child exits.
      Date fecha = dto.getFecha() != null ? dto.getFecha() : new Date();
      if (this.daos.statusEjercicioDao().isClosed(fecha)) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(fecha));
      }

      ProductoDto productoDto = this.daos.productoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(dto.getProductoId()))}));
      Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
      Assert.isTrue(!productoDto.isCongelaSalidas(), "El producto se encuentra bloqueado para realizar salidas: " + productoDto.getDescripcion());
      // A package product needs the caller's subproduct list, which is read below as
      // paqueteSubproductos.
      if ("Paquete".equals(productoDto.getTipo())) {
         Assert.notNull(paqueteSubproductos, "El producto es de tipo paquete y no se definieron los subproductos");
      }

      // The condition excludes the types Servicio and Agrupador, and excludes Producto when it is
      // not kept in inventory. Every other case continues; the rest go to the {0, 0} branch at the
      // end.
      if (!"Servicio".equals(productoDto.getTipo()) && !"Agrupador".equals(productoDto.getTipo()) && (!"Producto".equals(productoDto.getTipo()) || productoDto.isInventario())) {
         EntidadAtributoDto entidadDto = null;
         if (dto.getEntidadId() > 0) {
            entidadDto = this.daos.atributoProductoDao().findEntidad(FilterBuilder.filterById(dto.getEntidadId()));
            Assert.notNull(entidadDto, "La entidad de atributos no existe con el id proporcionado");
         }

         AlmacenProductoDto almacenDto = this.daos.almacenProductoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", dto.getAlmacenId())}));
         Assert.notNull(almacenDto, "El almacén no existe con el id proporcionado");
         VentaCajaDto ventaCajaDto = null;
         // Unlike entries, an exit does not check whether the cash sale is closed.
         if (dto.getVentaCajaId() > 0) {
            ventaCajaDto = this.daos.ventaCajaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(dto.getVentaCajaId()))}));
            Assert.notNull(ventaCajaDto, "La venta de caja no existe con el id proporcionado");
         }

         BigDecimal faltante = null;
         // The code treats a result below the requested amount as the part that can be covered.
         // For example, a request of 10 with 7 available gives an exit of 7 and a shortfall of 3.
         BigDecimal existencia = this.availableExistencia(dto.getCantidad(), productoDto, entidadDto, almacenDto.getId(), "");
         if (NumericUtils.gt(dto.getCantidad(), existencia)) {
            faltante = NumericUtils.bgDel(dto.getCantidad(), existencia, new BigDecimal[0]);
            dto.setCantidad(existencia);
            // The configuration flag checked here rejects any shortfall when enabled, whatever the
            // product type.
            Assert.isTrue(!this.daos.configuracionDao().isEnabled("__710__"), "Las salidas virtuales de inventario están deshabilitadas");
         }

         // For inventory products a shortfall needs consumeVirtuals. Non-inventory types reaching
         // this point may keep one without it.
         if (productoDto.isInventario()) {
            Assert.isTrue(faltante == null || consumeVirtuals, "El movimiento ocasiona una existencia negativa para el producto: " + productoDto.getDescripcion());
         }

         String persona = this.currentUserName();
         int movimientoId = 0;
         int virtualId = 0;
         // When nothing is available, the dto's quantity is now zero. No Salida row is written and
         // only the virtual below is stored, so the returned movement id is 0.
         if (NumericUtils.gtZero(dto.getCantidad())) {
            movimientoId = this.queryInt(Query.fromSequence(this.getContext().getConnection(), "cofac_sequence"));
            // The row is marked virtual when the product is not kept in inventory. deleteMovement
            // uses that flag to also remove child exits. padre_id is kept only when the dto names
            // a parent.
            this.executeUpdate(Query.insert(this.getContext().getConnection(), "productomovimiento").addValue("id", Integer.valueOf(movimientoId)).addValue("almacen_id", Integer.valueOf(almacenDto.getId())).addValue("producto_id", Integer.valueOf(productoDto.getId())).addValue("entidad_id", dto.getEntidadId() > 0 ? dto.getEntidadId() : null).addValue("ventacaja_id", ventaCajaDto != null ? ventaCajaDto.getId() : null).addValue("persona", persona).addValue("fecha", fecha).addValue("tipo", "Salida").addValue("ubicacion", "").addValue("caducidad", null).addValue("costo", dto.getCosto()).addValue("cantidad", dto.getCantidad()).addValue("observaciones", StringUtils.trimToEmpty(dto.getObservaciones())).addValue("virtual", Boolean.valueOf(!productoDto.isInventario())).addValue("padre_id", dto.getPadreId() > 0 ? dto.getPadreId() : null));
            if (!"Producto".equals(productoDto.getTipo()) && !"Kit/Receta".equals(productoDto.getTipo())) {
               if ("Paquete".equals(productoDto.getTipo())) {
                  // The subproducts are read under keys "0" to length()-1, each with a product id
                  // (pid) and a quantity (can_inv). Each becomes its own exit with zero cost and
                  // no entity.
                  for(int i = 0; i < paqueteSubproductos.length(); ++i) {
                     JSONObject subproductoJSON = paqueteSubproductos.getJSONObject(Integer.toString(i));
                     int subproductoId = subproductoJSON.getInt("pid");
                     BigDecimal subproductoCantidad = subproductoJSON.getBigDecimal("can_inv");
                     ProductoMovimientoDto movDto = new ProductoMovimientoDto();
                     movDto.setFecha(fecha);
                     movDto.setAlmacenId(almacenDto.getId());
                     movDto.setProductoId(subproductoId);
                     movDto.setEntidadId(0);
                     movDto.setVentaCajaId(ventaCajaDto != null ? ventaCajaDto.getId() : 0);
                     movDto.setCosto(NumericUtils.ZERO);
                     movDto.setCantidad(subproductoCantidad);
                     movDto.setObservaciones(dto.getObservaciones());
                     // Children inherit the dto's parent when it has one, otherwise this exit.
                     // Nested exits therefore all point at the topmost movement, so one padre_id
                     // query finds them all.
                     movDto.setPadreId(dto.getPadreId() > 0 ? dto.getPadreId() : movimientoId);
                     this.registerExit(movDto, null, consumeVirtuals, desgloseKitCPP);
                  }
               } else {
                  Assert.isTrue(false, "Pendiente implementar salidas de inventario usando menus");
               }
            } else {
               // Only inventory products change stock. With desgloseKitCPP, the exit is also
               // allocated against entries at once, producing its exit detail rows.
               if (productoDto.isInventario()) {
                  this.refreshExistencia(productoDto.getId(), dto.getEntidadId(), almacenDto.getId(), "");
                  if (desgloseKitCPP) {
                     this.allocateEntries(productoDto, almacenDto.getId(), dto.getCantidad(), fecha, movimientoId);
                  }
               }

               // A non-inventory kit has no stock of its own. Its components are taken out
               // instead, each as the exit quantity times c, rounded to 6 decimals, reading keys
               // "0", "1", … as in registerProduction.
               if ("Kit/Receta".equals(productoDto.getTipo()) && !productoDto.isInventario()) {
                  JSONObject kitJSONObject = (new JSONObject(productoDto.getExtra())).getJSONObject("kit");
                  int interador = 0;

                  while(interador < Integer.MAX_VALUE && kitJSONObject.has(Integer.toString(interador))) {
                     JSONObject componenteJson = kitJSONObject.getJSONObject(Integer.toString(interador));
                     int componenteId = componenteJson.getInt("aId");
                     BigDecimal cantidad = componenteJson.getBigDecimal("c");
                     ProductoMovimientoDto movDto = new ProductoMovimientoDto();
                     movDto.setFecha(fecha);
                     movDto.setAlmacenId(almacenDto.getId());
                     movDto.setProductoId(componenteId);
                     movDto.setEntidadId(0);
                     movDto.setVentaCajaId(ventaCajaDto != null ? ventaCajaDto.getId() : 0);
                     movDto.setCosto(NumericUtils.ZERO);
                     movDto.setCantidad(NumericUtils.bgRound(NumericUtils.bgMuliply(dto.getCantidad(), cantidad), 6));
                     movDto.setObservaciones(dto.getObservaciones());
                     movDto.setPadreId(dto.getPadreId() > 0 ? dto.getPadreId() : movimientoId);
                     // The recursive calls pass on consumeVirtuals and desgloseKitCPP, so
                     // components follow the same shortfall and allocation rules as the parent
                     // exit.
                     this.registerExit(movDto, null, consumeVirtuals, desgloseKitCPP);
                     ++interador;
                  }
               }
            }
         }

         // The shortfall is stored with the same product, entity, warehouse, sale, date and cost
         // as the exit. consumido starts at zero, so later entries can pay it off.
         if (faltante != null) {
            virtualId = this.queryInt(Query.fromSequence(this.getContext().getConnection(), "cofac_sequence"));
            this.executeUpdate(Query.insert(this.getContext().getConnection(), "productomovimientovirtual").addValue("id", Integer.valueOf(virtualId)).addValue("producto_id", Integer.valueOf(productoDto.getId())).addValue("entidad_id", dto.getEntidadId() > 0 ? dto.getEntidadId() : null).addValue("almacen_id", Integer.valueOf(almacenDto.getId())).addValue("ventacaja_id", ventaCajaDto != null ? ventaCajaDto.getId() : null).addValue("persona", persona).addValue("fecha", fecha).addValue("costo", dto.getCosto()).addValue("cantidad", faltante).addValue("consumido", NumericUtils.ZERO).addValue("observaciones", StringUtils.trimToEmpty(dto.getObservaciones())));
         }

         return new int[]{movimientoId, virtualId};
      } else {
         return new int[]{0, 0};
      }
   }

   /**
    * Changes the quantity and cost of an exit that has no detail rows yet. Increases are allowed
    * only while stock of the product in that warehouse covers the difference. Stock is
    * recalculated only when the quantity changed.
    */
   @Override
   public void updateExit(int movimientoId, BigDecimal cantidad, BigDecimal costo) {
      Assert.isTrue(cantidad != null && NumericUtils.gtZero(cantidad), "La cantidad para modificar el movimiento de salida es inválida");
      Assert.isTrue(costo != null && NumericUtils.gteZero(costo), "El costo para modificar el movimiento de salida es inválido");
      ProductoMovimientoDto movDto = this.findMovement(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(movimientoId))}));
      Assert.notNull(movDto, "El movimiento no existe con el id proporcionado");
      Assert.isTrue("Salida".equals(movDto.getTipo()), "El movimiento no es de tipo salida");
      if (this.daos.statusEjercicioDao().isClosed(movDto.getFecha())) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(movDto.getFecha()));
      }

      // Once an exit has been allocated to entries, it cannot be edited here, because the
      // allocated quantities would no longer add up.
      Assert.isTrue(this.queryInt(Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("salida_id", Integer.valueOf(movDto.getId())))) == 0, "No se puede modificar la salida del producto '" + movDto.getProductoDescripcion() + "' por que ya posee el desglose contra las entradas");
      // Only an increase needs stock. For example, going from 5 to 8 requires at least 3
      // available, while going down to 2 is always accepted.
      if (NumericUtils.gt(cantidad, movDto.getCantidad())) {
         // The stock is read per product and warehouse, with no entity filter.
         ExistenciaProductoDto existenciaDto = this.daos.productoDao().findExistencia(Arrays.asList(new Filter[]{FilterFactory.eq("e.producto_id", movDto.getProductoId()), FilterFactory.eq("e.almacen_id", movDto.getAlmacenId())}));
         Assert.isTrue(NumericUtils.lte(NumericUtils.bgDel(cantidad, movDto.getCantidad(), new BigDecimal[0]), existenciaDto.getExistencia()), "No hay cantidad disponible en el inventario para el producto: " + movDto.getProductoDescripcion());
      }

      Query query = Query.update(this.getContext().getConnection(), "productomovimiento");
      if (Helper.isDiff(movDto.getCantidad(), cantidad)) {
         query.addValue("cantidad", cantidad);
      }

      if (Helper.isDiff(movDto.getCosto(), costo)) {
         query.addValue("costo", costo);
      }

      // The statement runs only when a column actually changed.
      if (query.getValues().size() > 0) {
         query.add(Restrictions.eq("id", movDto.getId()));
         this.executeUpdate(query);
         if (Helper.isDiff(movDto.getCantidad(), cantidad)) {
            this.refreshExistencia(movDto.getProductoId(), movDto.getEntidadId(), movDto.getAlmacenId(), movDto.getUbicacion());
         }
      }

   }

   /**
    * Deletes an entry on behalf of a cash sale: the entry must have been created in that sale, and
    * the sale must still be open. All of deleteEntry's checks also apply.
    */
   @Override
   public void deleteEntryFromVentaCaja(int movimientoId, int ventaCajaId) {
      Assert.isTrue(ventaCajaId > 0, "El id de la venta en caja es cero");
      ProductoMovimientoDto movDto = this.findMovement(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(movimientoId))}));
      Assert.notNull(movDto, "El movimiento no existe con el id proporcionado");
      Assert.isTrue("Entrada".equals(movDto.getTipo()), "El movimiento no es de tipo entrada");
      Assert.isTrue(movDto.getVentaCajaId() == ventaCajaId, "El movimiento no se generó en la venta de caja indicada");
      VentaCajaDto ventaCajaDto = this.daos.ventaCajaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(ventaCajaId))}));
      Assert.notNull(ventaCajaDto, "La venta de caja no existe con el id proporcionado");
      Assert.isNull(ventaCajaDto.getCierre(), "La venta de caja ha sido cerrada");
      this.deleteEntry(movimientoId);
   }

   /**
    * Deletes an entry and recalculates its stock. It refuses when the month is closed, and when
    * exit details, virtual consumptions or a productoventa row (a return) refer to the entry.
    */
   @Override
   public void deleteEntry(int movimientoId) {
      Assert.isTrue(movimientoId > 0, "El id del movimiento es cero");
      ProductoMovimientoDto movDto = this.findMovement(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(movimientoId))}));
      Assert.notNull(movDto, "El movimiento no existe con el id proporcionado");
      Assert.isTrue("Entrada".equals(movDto.getTipo()), "El movimiento no es de tipo entrada");
      if (this.daos.statusEjercicioDao().isClosed(movDto.getFecha())) {
         Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(movDto.getFecha()));
      }

      // These three counts must all be zero. Each one names a kind of record that would be left
      // pointing at a deleted entry.
      Assert.isTrue(this.queryInt(Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("entrada_id", Integer.valueOf(movDto.getId())))) == 0, "No se puede eliminar la entrada del producto '" + movDto.getProductoDescripcion() + "' por que ya posee movimientos de salida");
      Assert.isTrue(this.queryInt(Query.select(this.getContext().getConnection(), "productomovimientovirtualconsumo as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("entrada_id", Integer.valueOf(movDto.getId())))) == 0, "No se puede eliminar la entrada del producto '" + movDto.getProductoDescripcion() + "' por que consumió movimientos virtuales");
      Assert.isTrue(this.queryInt(Query.select(this.getContext().getConnection(), "productoventa as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("e.movimiento_id", Integer.valueOf(movDto.getId())))) == 0, "El movimiento de ingreso se generó por una devolución, no se puede eliminar");
      this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimiento").add(Restrictions.eq("id", Integer.valueOf(movDto.getId()))));
      // Stock is recalculated after the delete, using the entry's own product, entity, warehouse
      // and location.
      this.refreshExistencia(movDto.getProductoId(), movDto.getEntidadId(), movDto.getAlmacenId(), movDto.getUbicacion());
   }

   /**
    * Deletes an exit, a virtual movement, or both. At least one id must be positive. All checks
    * for both run before anything is deleted. The result is always true once the checks pass.
    */
   @Override
   public boolean deleteMovement(int movimientoId, int virtualId) {
      Assert.isTrue(movimientoId > 0 || virtualId > 0, "El id del movimiento de salida y del virtual son cero");
      ProductoMovimientoDto movDto = null;
      // The exit must be a Salida in an open month.
      if (movimientoId > 0) {
         movDto = this.findMovement(FilterBuilder.filterById(movimientoId));
         Assert.notNull(movDto, "El movimiento no existe con el id proporcionado");
         Assert.isTrue("Salida".equals(movDto.getTipo()), "El movimiento no es de tipo salida");
         if (this.daos.statusEjercicioDao().isClosed(movDto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(movDto.getFecha()));
         }
      }

      ProductoMovimientoVirtualDto virtualDto = null;
      if (virtualId > 0) {
         virtualDto = this.findVirtualMovement(FilterBuilder.filterById(virtualId));
         Assert.notNull(virtualDto, "El movimiento virtual no existe con el id proporcionado");
         // A virtual can be removed only while nothing of it has been consumed, since consumption
         // already created real exits and consumption records.
         Assert.isTrue(NumericUtils.eqZero(virtualDto.getConsumido()), "No se puede eliminar el movimiento virtual por que ya fué utilizado para crear una salida");
         if (this.daos.statusEjercicioDao().isClosed(virtualDto.getFecha())) {
            Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(virtualDto.getFecha()));
         }
      }

      if (movDto != null) {
         // A virtual exit (a non-inventory product) has child exits created by registerExit. Each
         // child loses its detail rows and its row, and its stock is recalculated.
         if (movDto.isVirtual()) {
            List<ProductoMovimientoDto> movimientosHijos = this.findMovements(FilterBuilder.filterEq("e.padre_id", Integer.valueOf(movDto.getId())), null, -1, -1);

            for(ProductoMovimientoDto hijoDto : movimientosHijos) {
               this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimientosalida").add(Restrictions.eq("salida_id", Integer.valueOf(hijoDto.getId()))));
               this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimiento").add(Restrictions.eq("id", Integer.valueOf(hijoDto.getId()))));
               this.refreshExistencia(hijoDto.getProductoId(), hijoDto.getEntidadId(), hijoDto.getAlmacenId(), hijoDto.getUbicacion());
            }
         }

         // Detail rows are removed before the exit itself, so no detail points at a deleted exit.
         this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimientosalida").add(Restrictions.eq("salida_id", Integer.valueOf(movDto.getId()))));
         this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimiento").add(Restrictions.eq("id", Integer.valueOf(movDto.getId()))));
         this.refreshExistencia(movDto.getProductoId(), movDto.getEntidadId(), movDto.getAlmacenId(), movDto.getUbicacion());
      }

      if (virtualDto != null) {
         this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimientovirtual").add(Restrictions.eq("id", Integer.valueOf(virtualDto.getId()))));
      }

      return true;
   }

   /**
    * Pays off a virtual movement from the entries that findAvailableEntries returns, in list
    * order, and returns the total consumed. It throws if nothing could be consumed.
    */
   @Override
   public BigDecimal consumeVirtual(int virtualId) {
      ProductoMovimientoVirtualDto virtualDto = this.findVirtualMovement(FilterBuilder.filterById(virtualId));
      // The pending amount is cantidad minus consumido. A virtual that is already fully consumed
      // is rejected.
      BigDecimal faltante = NumericUtils.bgDel(virtualDto.getCantidad(), virtualDto.getConsumido(), new BigDecimal[0]);
      Assert.isTrue(NumericUtils.gtZero(faltante), "No existe cantidad pendiente por consumir del movimiento virtual");
      ProductoDto productoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(virtualDto.getProductoId()));
      List<ProductoMovimientoDto> entradasDisponibles = this.findAvailableEntries(productoDto, virtualDto.getAlmacenId());
      Assert.notEmpty(entradasDisponibles, "No existen partidas de entrada disponibles del producto en el almacén");
      BigDecimal consumido = NumericUtils.ZERO;

      // Each pass uses up one entry and keeps consumido current on the local copy, so the next
      // call to consumeVirtualFromEntry sees the smaller pending amount. For example, 5 pending
      // against entries of 3 and 4 takes 3, then 2.
      while(entradasDisponibles.size() > 0 && NumericUtils.gtZero(faltante)) {
         BigDecimal consumo = this.consumeVirtualFromEntry(entradasDisponibles.remove(0), virtualDto);
         faltante = NumericUtils.bgDel(faltante, consumo, new BigDecimal[0]);
         consumido = NumericUtils.bgAdd(consumido, consumo, new BigDecimal[0]);
         virtualDto.setConsumido(NumericUtils.bgAdd(virtualDto.getConsumido(), consumo, new BigDecimal[0]));
      }

      if (NumericUtils.eqZero(consumido)) {
         throw new RuntimeException("No hay existencia para poder consumir el movimiento virtual");
      } else {
         return consumido;
      }
   }

   /**
    * Consumes one virtual against one entry. The amount is limited by the product's availability
    * for the virtual's pending quantity and by the entry's cantidad. A real exit is registered for
    * that amount, the consumption is recorded and the virtual's consumido is recalculated. Returns
    * the amount consumed.
    */
   private BigDecimal consumeVirtualFromEntry(ProductoMovimientoDto entradaDto, ProductoMovimientoVirtualDto virtualDto) {
      ProductoDto productoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(virtualDto.getProductoId()));
      EntidadAtributoDto entidadDto = virtualDto.getEntidadId() > 0 ? this.daos.atributoProductoDao().findEntidad(FilterBuilder.filterById(virtualDto.getEntidadId())) : null;
      // Availability is checked for the whole pending amount, in the virtual's warehouse and
      // entity. Zero availability is an error.
      BigDecimal cantidad = this.availableExistencia(NumericUtils.bgDel(virtualDto.getCantidad(), virtualDto.getConsumido(), new BigDecimal[0]), productoDto, entidadDto, virtualDto.getAlmacenId(), "");
      Assert.isTrue(NumericUtils.gtZero(cantidad), "No existe cantidad del producto en el almacén para ser consumida");
      // The amount never exceeds the entry's cantidad. From registerEntry and registerProduction,
      // this is the part of the new entry not yet spent.
      if (NumericUtils.gt(cantidad, entradaDto.getCantidad())) {
         cantidad = entradaDto.getCantidad();
      }

      ProductoMovimientoDto salidaDto = new ProductoMovimientoDto();
      salidaDto.setAlmacenId(virtualDto.getAlmacenId());
      salidaDto.setProductoId(virtualDto.getProductoId());
      salidaDto.setEntidadId(virtualDto.getEntidadId());
      salidaDto.setVentaCajaId(0);
      salidaDto.setCosto(virtualDto.getCosto());
      salidaDto.setCantidad(cantidad);
      salidaDto.setObservaciones(virtualDto.getObservaciones() + ", cancelación de movimiento virtual por entrada: " + entradaDto.getObservaciones());
      // The exit goes through registerExit without virtuals, so it cannot create a new shortfall.
      // It is allocated against entries (desgloseKitCPP true). It carries the virtual's cost and
      // entity.
      int[] movs = this.registerExit(salidaDto, null, false, true);
      // The consumption row ties the entry, the exit just created and the virtual together.
      // deleteEntry refuses to delete an entry that has such rows.
      int consumoId = this.queryInt(Query.fromSequence(this.getContext().getConnection(), "cofac_sequence"));
      this.executeUpdate(Query.insert(this.getContext().getConnection(), "productomovimientovirtualconsumo").addValue("id", Integer.valueOf(consumoId)).addValue("entrada_id", Integer.valueOf(entradaDto.getId())).addValue("salida_id", Integer.valueOf(movs[0])).addValue("virtual_id", Integer.valueOf(virtualDto.getId())).addValue("consumo", cantidad));
      // consumido is recalculated from all consumption rows rather than incremented, so the stored
      // value always matches the recorded consumptions.
      BigDecimal consumido = this.sumVirtualConsumo(virtualDto.getId());
      this.executeUpdate(Query.update(this.getContext().getConnection(), "productomovimientovirtual").addValue("consumido", consumido).add(Restrictions.eq("id", Integer.valueOf(virtualDto.getId()))));
      return cantidad;
   }

   /**
    * Allocates an existing exit against entries after the fact. The exit must be a non-virtual
    * Salida of an inventory product with no detail rows yet. Allocation is left to
    * allocateEntries.
    */
   @Override
   public void generateExitDetail(int salidaId) {
      ProductoMovimientoDto salidaDto = this.findMovement(FilterBuilder.filterById(salidaId));
      Assert.notNull(salidaDto, "El movimiento no existe con el id proporcionado");
      Assert.isTrue("Salida".equals(salidaDto.getTipo()), "El movimiento no es de salida");
      Assert.isTrue(!salidaDto.isVirtual(), "El movimiento se generó sobre un producto que no se lleva en inventario");
      Assert.isTrue(this.queryInt(Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.count("e.*")).add(Restrictions.eq("e.salida_id", Integer.valueOf(salidaId)))) == 0, "La salida ya generó su detalle");
      ProductoDto productoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(salidaDto.getProductoId()));
      Assert.isTrue(productoDto.isInventario(), "El producto  no se lleva en inventario: " + productoDto.getCodigo());
      // The exit's own quantity, date and id are passed, so the detail rows match what was
      // recorded.
      this.allocateEntries(productoDto, salidaDto.getAlmacenId(), salidaDto.getCantidad(), salidaDto.getFecha(), salidaDto.getId());
   }

   /**
    * Inserts one exit detail row by hand, after checking that the product is tracked in inventory,
    * that the entry is an Entrada and that the exit is a non-virtual Salida.
    */
   @Override
   public void addExitDetail(int productoId, Date fecha, int entradaId, int salidaId, BigDecimal costo, BigDecimal cantidad) {
      ProductoDto productoDto = this.daos.productoDao().findOne(FilterBuilder.filterById(productoId));
      Assert.notNull(productoDto, "El producto no existe con el id proporcionado");
      Assert.isTrue(productoDto.isInventario(), "El producto  no se lleva en inventario");
      ProductoMovimientoDto entradaDto = this.findMovement(FilterBuilder.filterById(entradaId));
      Assert.notNull(entradaDto, "El movimiento de entrada no existe con el id proporcionado");
      Assert.isTrue("Entrada".equals(entradaDto.getTipo()), "El movimiento de entrada no es de su tipo");
      ProductoMovimientoDto salidaDto = this.findMovement(FilterBuilder.filterById(salidaId));
      Assert.notNull(salidaDto, "El movimiento de salida no existe con el id proporcionado");
      Assert.isTrue("Salida".equals(salidaDto.getTipo()), "El movimiento de entrada no es de su tipo");
      Assert.isTrue(!salidaDto.isVirtual(), "El movimiento de salida se generó sobre un producto que no se lleva en inventario");
      Assert.notNull(fecha, "La fecha es inválida");
      Assert.isTrue(costo != null && NumericUtils.gteZero(costo), "El costo debe ser igual o mayor que cero");
      Assert.isTrue(cantidad != null && NumericUtils.gtZero(cantidad), "La cantidad debe ser mayor que cero");
      // No check is made here that the quantities add up to the entry or the exit. The row is
      // inserted as given.
      this.executeUpdate(Query.insert(this.getContext().getConnection(), "productomovimientosalida").addValue("producto_id", Integer.valueOf(productoDto.getId())).addValue("fecha", fecha).addValue("salida_id", Integer.valueOf(salidaId)).addValue("entrada_id", Integer.valueOf(entradaId)).addValue("costo", costo).addValue("cantidad", cantidad));
   }

   /**
    * Removes one exit detail row, found by product, date, entry and exit.
    */
   @Override
   public void removeExitDetail(int productoId, Date fecha, int entradaId, int salidaId) {
      List<Filter> filters = new ArrayList<>();
      filters.add(FilterFactory.eq("e.producto_id", Integer.valueOf(productoId)));
      filters.add(FilterFactory.eq("e.fecha", fecha));
      filters.add(FilterFactory.eq("e.entrada_id", Integer.valueOf(entradaId)));
      filters.add(FilterFactory.eq("e.salida_id", Integer.valueOf(salidaId)));
      List<ProductoMovimientoSalidaDto> dtos = this.findExitDetails(filters, null, -1, -1);
      // The four keys must match exactly one row. If they match none or several, nothing is
      // deleted.
      Assert.isTrue(dtos.size() == 1, String.format("Se encontraron %s detalle de salidas para el movimiento", dtos.size()));
      this.executeUpdate(Query.delete(this.getContext().getConnection(), "productomovimientosalida").add(Restrictions.eq("producto_id", Integer.valueOf(productoId))).add(Restrictions.eq("fecha", fecha)).add(Restrictions.eq("salida_id", Integer.valueOf(salidaId))).add(Restrictions.eq("entrada_id", Integer.valueOf(entradaId))));
   }

   /**
    * Sets each product's pareto class (A, B or C) from the exit details between the two dates.
    * Products are ranked by a configurable value and split by the configured shares. Products with
    * no exits in the range end up as C. Only products whose class changes are updated.
    */
   @Override
   public void classifyAbc(LocalDateTime fechaInicio, LocalDateTime fechaFin) {
      ConfiguracionDao configuracionDao = this.daos.configuracionDao();
      // The criterion defaults to Demanda when blank. Any value other than Demanda or Costo takes
      // the last branch below.
      String criterio = configuracionDao.getString("__900__");
      if (StringUtils.isBlank(criterio)) {
         criterio = "Demanda";
      }

      // A share configured as zero falls back to 80, 15 or 5 percent.
      BigDecimal abcA = configuracionDao.getDecimal("__901__");
      if (NumericUtils.eqZero(abcA)) {
         abcA = NumericUtils.newBg(80);
      }

      BigDecimal abcB = configuracionDao.getDecimal("__902__");
      if (NumericUtils.eqZero(abcB)) {
         abcB = NumericUtils.newBg(15);
      }

      BigDecimal abcC = configuracionDao.getDecimal("__903__");
      if (NumericUtils.eqZero(abcC)) {
         abcC = NumericUtils.newBg(5);
      }

      // The shares are turned into fractions, and the three must sum to exactly 1. The third share
      // only takes part in this check, because class C is whatever remains after A and B.
      abcA = NumericUtils.bgDivide(abcA, NumericUtils.ONE_HUNDRED);
      abcB = NumericUtils.bgDivide(abcB, NumericUtils.ONE_HUNDRED);
      abcC = NumericUtils.bgDivide(abcC, NumericUtils.ONE_HUNDRED);
      Assert.isTrue(NumericUtils.eq(NumericUtils.bgAdd(abcA, abcB, new BigDecimal[]{abcC}), NumericUtils.ONE), "La suma de porcentajes no es igual a 100%, revise las configuraciones");
      // Exit details in the date range are grouped by product. Results are ordered by value,
      // highest first, with product id ascending to break ties, so the split is repeatable.
      Query query = Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.createList().add(Projections.property("e.producto_id", "pId"))).add(Restrictions.bw("e.fecha", fechaInicio, fechaFin)).addGroupBy("e.producto_id").orderDesc("valor", false).orderAsc("e.producto_id");
      if ("Demanda".equals(criterio)) {
         ((ProjectionList)query.getProjection()).add(Projections.free("sum(e.cantidad)", "valor"));
      } else if ("Costo".equals(criterio)) {
         ((ProjectionList)query.getProjection()).add(Projections.free("sum(e.cantidad*e.costo)", "valor"));
      } else {
         // The third criterion joins each detail to its exit movement and sums quantity × (exit
         // costo − detail costo).
         query.leftJoin("productomovimiento as ms", "ms.id", "e.salida_id");
         ((ProjectionList)query.getProjection()).add(Projections.free("sum(e.cantidad*(ms.costo-e.costo))", "valor"));
      }

      List<Object[]> datos = this.queryList(query, (rs, rowNum) -> {
         try {
            return new Object[]{rs.getInt(1), rs.getBigDecimal(2)};
         } catch (Throwable ex) {
            throw rethrow(ex);
         }
      });
      Assert.notEmpty(datos, "El proceso de Clasificación ABC no puede realizarse por que no existen movimientos de inventario");
      // The total over all products is the denominator for every product's share.
      BigDecimal sumValores = datos.stream().map((os) -> {
         return (BigDecimal)os[1];
      }).reduce(NumericUtils.ZERO, (sv, v) -> {
         return NumericUtils.bgAdd(sv, v, new BigDecimal[0]);
      });
      // Takes products from the head of the list until their accumulated share reaches the target percentage
      Function<BigDecimal, List<Integer>> extraeCuadrante = (porcDestino) -> {
         List<Integer> productosIds = new ArrayList<>();
         BigDecimal acumulado = NumericUtils.ZERO;

         // The share of the product that crosses the target still counts toward that class. With
         // values 50, 30, 10, 6 and 4, A at 0.80 takes 50 and 30. B restarts at zero and takes 10
         // and 6. The remaining 4 is C.
         while(NumericUtils.lt(acumulado, porcDestino) && datos.size() > 0) {
            Object[] os = datos.remove(0);
            acumulado = NumericUtils.bgAdd(acumulado, NumericUtils.bgDivide((BigDecimal)os[1], sumValores), new BigDecimal[0]);
            productosIds.add((Integer)os[0]);
         }

         return productosIds;
      };
      // A must be drawn before B: the function removes products from datos, and B starts from what
      // A left.
      List<Integer> productosIdsA = extraeCuadrante.apply(abcA);
      List<Integer> productosIdsB = extraeCuadrante.apply(abcB);
      // Whatever is still in datos forms class C.
      List<Integer> productosIdsC = datos.stream().map((os) -> {
         return (Integer)os[0];
      }).collect(Collectors.toList());
      // The current pareto value of every product is loaded, with null trimmed to an empty string,
      // so unchanged classes can be skipped.
      List<Object[]> valoresActuales = this.queryList(Query.select(this.getContext().getConnection(), "producto as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.pareto"))), (rs, rowNum) -> {
         try {
            return new Object[]{rs.getInt(1), StringUtils.trimToEmpty(rs.getString(2))};
         } catch (Throwable ex) {
            throw rethrow(ex);
         }
      });
      Map<Integer, String> productosAbc = valoresActuales.stream().collect(Collectors.toMap((os) -> {
         return (Integer)os[0];
      }, (os) -> {
         return (String)os[1];
      }));
      BiConsumer<Collection<Integer>, String> updatePareto = (ids, abcInterno) -> {
         for(Integer productoId : ids) {
            // Removing each product from the map marks it as handled. Any product still in the map
            // after the three classes had no exits in the range.
            String valorActual = productosAbc.remove(productoId);
            if (!abcInterno.equals(valorActual)) {
               this.executeUpdate(Query.update(this.getContext().getConnection(), "producto").addValue("pareto", abcInterno).add(Restrictions.eq("id", productoId)));
            }
         }

      };
      updatePareto.accept(productosIdsA, "A");
      updatePareto.accept(productosIdsB, "B");
      updatePareto.accept(productosIdsC, "C");
      // Products without exits in the range are set to C as well.
      updatePareto.accept(productosAbc.keySet().stream().collect(Collectors.toList()), "C");
   }

   @Override
   public int countMovements(List<Filter> filters) {
      // The joins are the same as in findMovements, so a filter list can be shared between
      // counting and listing.
      Query query = Query.select(this.getContext().getConnection(), "productomovimiento as e").setProjection(Projections.count("e.id")).leftJoin("almacenproducto as a", "a.id", "e.almacen_id").leftJoin("producto as p", "p.id", "e.producto_id").leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id").leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
      this.applyFilters(query, filters);
      return this.queryInt(query);
   }

   @Override
   public List<ProductoMovimientoDto> findMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
      // Movements are joined to their warehouse (a), product (p), category (cat) and attribute
      // entity (ent), so filters and orders can name those aliases. A pageSize of -1 is how the
      // internal callers ask for all rows.
      Query query = Query.select(this.getContext().getConnection(), "productomovimiento as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("a.id", "almacenId")).add(Projections.property("a.clave", "almacenClave")).add(Projections.property("p.id", "productoId")).add(Projections.property("p.codigo", "productoCodigo")).add(Projections.property("p.unidad", "productoUnidad")).add(Projections.property("p.descripcion", "productoDescripcion")).add(Projections.property("p.tipo", "productoTipo")).add(Projections.property("cat.nombre", "productoCategoria")).add(Projections.property("p.seccion", "productoSeccion")).add(Projections.property("p.familia", "productoFamilia")).add(Projections.property("ent.id", "entidadId")).add(Projections.property("ent.atributos", "entidadAtributos")).add(Projections.property("ent.descripcion", "entidadDescripcion")).add(Projections.property("e.ventacaja_id", "ventaCajaId")).add(Projections.property("e.persona")).add(Projections.property("e.fecha")).add(Projections.property("e.tipo")).add(Projections.property("e.ubicacion")).add(Projections.property("e.caducidad")).add(Projections.property("e.costo")).add(Projections.property("e.cantidad")).add(Projections.property("e.observaciones")).add(Projections.property("e.virtual")).add(Projections.property("e.padre_id", "padreId"))).leftJoin("almacenproducto as a", "a.id", "e.almacen_id").leftJoin("producto as p", "p.id", "e.producto_id").leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id").leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id").setPageSize(pageSize).setPageNumber(pageNumber);
      this.applyFilters(query, filters);
      this.applyOrders(query, orders);
      return this.queryList(query, new MovementMapper());
   }

   /**
    * Returns the first match of the filters, or null, with no ordering applied.
    */
   public ProductoMovimientoDto findMovement(List<Filter> filters) {
      return firstOrNull(this.findMovements(filters, null, -1, -1));
   }

   /**
    * Lists the entries of enabled, perishable, plain products, optionally limited to an expiry
    * date on or before the given one. Each is reduced to what is still unconsumed according to the
    * exit details, and fully consumed entries are dropped.
    */
   @Override
   public List<ProductoMovimientoDto> findPerishableEntries(Date caducidadMenorIgual) {
      List<Filter> filtros = FilterFactory.toList(new Filter[]{FilterFactory.eq("e.tipo", "Entrada"), FilterFactory.eq("p.tipo", "Producto"), FilterFactory.eq("p.perecedero", Boolean.TRUE), FilterFactory.eq("p.deshabilitado", Boolean.FALSE)});
      if (caducidadMenorIgual != null) {
         filtros.add(FilterFactory.lte("e.caducidad", caducidadMenorIgual));
      }

      // Oldest entries come first, then by product description.
      List<ProductoMovimientoDto> dtos = this.findMovements(filtros, Order.toList(new Order[]{Order.asc("e.fecha"), Order.asc("p.descripcion")}), -1, -1);
      if (dtos.size() == 0) {
         return dtos;
      } else {
         List<Integer> productosIds = dtos.stream().map(ProductoMovimientoDto::getProductoId).distinct().collect(Collectors.toList());
         // Consumption per entry is summed from the exit details of the listed products, grouped
         // by entry.
         Map<Integer, BigDecimal> consumo = this.queryList(Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.createList().add(Projections.property("e.entrada_id")).add(Projections.sum("e.cantidad"))).add(Restrictions.anyEq("e.producto_id", productosIds)).addGroupBy("e.entrada_id"), (rs, rowNum) -> {
            try {
               return new ProductoMovimientoSalidaDto(rs.getInt(1), rs.getBigDecimal(2));
            } catch (Throwable ex) {
               throw rethrow(ex);
            }
         }).stream().collect(Collectors.toMap(ProductoMovimientoSalidaDto::getEntradaId, ProductoMovimientoSalidaDto::getCantidad));
         List<ProductoMovimientoDto> finales = new ArrayList<>();

         // An entry with 10 received and 4 consumed is returned with cantidad 6. One with 10
         // consumed is dropped. An entry with no detail rows is kept whole.
         for(ProductoMovimientoDto dto : dtos) {
            if (consumo.containsKey(dto.getId())) {
               BigDecimal consumido = consumo.get(dto.getId());
               if (NumericUtils.lt(consumido, dto.getCantidad())) {
                  dto.setCantidad(NumericUtils.bgDel(dto.getCantidad(), consumido, new BigDecimal[0]));
                  finales.add(dto);
               }
            } else {
               finales.add(dto);
            }
         }

         return finales;
      }
   }

   @Override
   public int countVirtualMovements(List<Filter> filters) {
      // The joins match findVirtualMovements, except that the warehouse is not joined here.
      Query query = Query.select(this.getContext().getConnection(), "productomovimientovirtual as e").setProjection(Projections.count("e.id")).leftJoin("producto as p", "p.id", "e.producto_id").leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id").leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id");
      this.applyFilters(query, filters);
      return this.queryInt(query);
   }

   @Override
   public List<ProductoMovimientoVirtualDto> findVirtualMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
      // Besides the stored columns, diff gives the pending amount, cantidad minus consumido. The
      // warehouse alias here is al, not a as in findMovements.
      Query query = Query.select(this.getContext().getConnection(), "productomovimientovirtual as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("p.id", "productoId")).add(Projections.property("p.codigo", "productoCodigo")).add(Projections.property("p.unidad", "productoUnidad")).add(Projections.property("p.descripcion", "productoDescripcion")).add(Projections.property("p.tipo", "productoTipo")).add(Projections.property("cat.nombre", "productoCategoria")).add(Projections.property("ent.id", "entidadId")).add(Projections.property("ent.atributos", "entidadAtributos")).add(Projections.property("ent.descripcion", "entidadDescripcion")).add(Projections.property("p.seccion", "productoSeccion")).add(Projections.property("p.familia", "productoFamilia")).add(Projections.property("al.id", "almacenId")).add(Projections.property("al.clave", "almacen")).add(Projections.property("e.ventacaja_id", "ventaCajaId")).add(Projections.property("e.persona")).add(Projections.property("e.fecha")).add(Projections.property("e.costo")).add(Projections.property("e.cantidad")).add(Projections.property("e.consumido")).add(Projections.property("e.observaciones")).add(Projections.free("e.cantidad-e.consumido", "diff"))).leftJoin("producto as p", "p.id", "e.producto_id").leftJoin("categoriaproducto as cat", "cat.id", "p.categoria_id").leftJoin("almacenproducto as al", "al.id", "e.almacen_id").leftJoin("entidadatributo as ent", "ent.id", "e.entidad_id").setPageSize(pageSize).setPageNumber(pageNumber);
      this.applyFilters(query, filters);
      this.applyOrders(query, orders);
      return this.queryList(query, new VirtualMovementMapper());
   }

   /**
    * Returns the first matching virtual, or null, with no ordering applied.
    */
   @Override
   public ProductoMovimientoVirtualDto findVirtualMovement(List<Filter> filters) {
      return firstOrNull(this.findVirtualMovements(filters, null, -1, -1));
   }

   @Override
   public List<ProductoMovimientoVirtualConsumoDto> findVirtualConsumos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
      // The rows are read from the consumption table alone, with no joins, so filters can only
      // name its own columns.
      Query query = Query.select(this.getContext().getConnection(), "productomovimientovirtualconsumo as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.entrada_id", "entradaId")).add(Projections.property("e.salida_id", "salidaId")).add(Projections.property("e.virtual_id", "virtualId")).add(Projections.property("e.consumo"))).setPageSize(pageSize).setPageNumber(pageNumber);
      this.applyFilters(query, filters);
      this.applyOrders(query, orders);
      return this.queryList(query, new VirtualConsumoMapper());
   }

   @Override
   public List<ProductoMovimientoSalidaDto> findExitDetails(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
      Query query = Query.select(this.getContext().getConnection(), "productomovimientosalida as e").setProjection(Projections.createList().add(Projections.property("e.producto_id")).add(Projections.property("e.fecha")).add(Projections.property("e.entrada_id")).add(Projections.property("e.salida_id")).add(Projections.property("e.costo")).add(Projections.property("e.cantidad"))).setPageSize(pageSize).setPageNumber(pageNumber);
      this.applyFilters(query, filters);
      this.applyOrders(query, orders);
      // The columns are read by position, in the same order as the projection list above.
      return this.queryList(query, (rs, rowNum) -> {
         try {
            ProductoMovimientoSalidaDto dto = new ProductoMovimientoSalidaDto();
            dto.setProductoId(rs.getInt(1));
            dto.setFecha(rs.getTimestamp(2));
            dto.setEntradaId(rs.getInt(3));
            dto.setSalidaId(rs.getInt(4));
            dto.setCosto(rs.getBigDecimal(5));
            dto.setCantidad(rs.getBigDecimal(6));
            return dto;
         } catch (Throwable ex) {
            throw rethrow(ex);
         }
      });
   }

   @Override
   public Object findMovementObject(List filtros) {
      // Forwards the raw filter list to findMovement and returns its result typed as Object.
      return this.findMovement(filtros);
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as an unchecked exception at each call site, so the row-mapping lambdas can
      // pass on checked exceptions without wrapping them. The method never returns, and the
      // callers' throw only satisfies flow analysis.
      throw (T) thrown;
   }
}
