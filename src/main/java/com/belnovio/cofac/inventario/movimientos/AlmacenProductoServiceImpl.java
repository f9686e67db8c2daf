/*
 * Creates, edits, deletes, counts and pages rows of the almacenproducto table. Writes first pass
 * validate and uniqueness or existence checks, all built on findOne, which is findPage with null
 * orders, size and page of -1, and singleOrNull. Failed Spring Assert checks throw before any
 * write. New ids come from cofac_sequence, and every query takes its connection from
 * getConnectionProvider.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.config.persistence.dao.inventory.WarehouseDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.mapping.inventarios.AlmacenProductoRowMapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class AlmacenProductoServiceImpl extends BaseQueryDao implements WarehouseDao {

  /**
   * This mutates the dto. descripcion is trimmed and null becomes empty, so later comparisons and
   * writes see the trimmed value.
   */
  private void validate(AlmacenProductoDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    // clave must be 1 to 32 characters, as checked by Helper.safeBw.
    Assert.isTrue(Helper.safeBw(dto.getClave(), 1,32), "La clave del almacen debe estar entre 1 y 32 caracteres");
    dto.setDescripcion(StringUtils.trimToEmpty(dto.getDescripcion()));
  }

  @Override
  public int saveWarehouseProduct(AlmacenProductoDto dto) {
    // validate runs first, so the descripcion inserted below is already trimmed and never null.
    validate(dto);
    // Ids are drawn from cofac_sequence, so a new warehouse must arrive with id 0.
    Assert.isTrue(dto.getId() == 0, "El id del nuevo almacén no es cero");
    // clave is unique across warehouses and is matched exactly.
    final var alreadyExists =
        this.findOne(CollectionUtils.toList(FilterFactory.eq("e.clave", dto.getClave())));
    Assert.isNull(alreadyExists, "Ya existe un almacén con la clave proporcionada");
    // The sequence is read only after every check has passed, so a rejected dto does not consume
    // an id.
    final int id =
        queryInt(
            Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
    executeUpdate(
        Query.insert(getConnectionProvider().getConnection(), "almacenproducto")
            .addValue("id", id)
            .addValue("clave", dto.getClave())
            .addValue("descripcion", dto.getDescripcion())
            .addValue("consignacion", dto.isConsignacion()));
    // The returned value is the same sequence number written to the id column.
    return id;
  }

  @Override
  public void updateWarehouseProduct(AlmacenProductoDto dto) {
    this.validate(dto);
    Assert.isTrue(dto.getId() > 0, "El id del almacén es cero");
    // existent is the stored row and serves as the baseline for the column comparisons below.
    final var existent = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
    Assert.notNull(existent, "No existe un almacén con el id proporcionado");

    // Excluding its own id lets a warehouse keep its current clave.
    final var repeated =
        findOne(
            CollectionUtils.toList(
                FilterFactory.notEq("e.id", dto.getId()), FilterFactory.eq("e.clave", dto.getClave())));
    // For example, renaming warehouse 4 to a clave already held by warehouse 9 finds row 9 and
    // fails here.
    Assert.isNull(repeated, "Ya existe un almacén con la clave proporcionada");
    // Only columns that differ from the stored row are written. If none differ, no UPDATE runs.
    final var query = Query.update(getConnectionProvider().getConnection(), "almacenproducto");
    if (Helper.isDiff(existent.getClave(), dto.getClave())) {
      query.addValue("clave", dto.getClave());
    }
    if (Helper.isDiff(existent.getDescripcion(), dto.getDescripcion())) {
      query.addValue("descripcion", dto.getDescripcion());
    }
    // The primitives are boxed for Helper.isDiff, so stored false against dto true writes only
    // consignacion.
    if (Helper.isDiff(Boolean.valueOf(existent.isConsignacion()), Boolean.valueOf(dto.isConsignacion()))) {
      query.addValue("consignacion", dto.isConsignacion());
    }
    if (query.getValues().size() > 0) {
      // The id restriction limits the UPDATE to this single row.
      query.add(Restrictions.eq("id", dto.getId()));
      executeUpdate(query);
    }
  }

  @Override
  public void deleteWarehouseProduct(int id) {
    // Zero and negative ids are rejected before any query runs.
    Assert.isTrue(id > 0, "El id es cero");
    final var existent =
        this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
    Assert.notNull(existent, "No existe un almacén con el id proporcionado");
    // Any productomovimiento row that references this warehouse blocks deletion, so recorded
    // movements always keep their warehouse.
    final var alreadyExists =
        queryInt(
            Query.select(getConnectionProvider().getConnection(), "productomovimiento as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.almacen_id", Integer.valueOf(id))));
    // For example, a warehouse with two movement rows gets a count of 2, so this fails and the row
    // stays.
    Assert.isTrue(
        alreadyExists == 0,
        "El almacén ya fue utilizado por algunos productos, no se puede eliminar");
    // The DELETE is restricted by id only, and runs after both checks.
    executeUpdate(
        Query.delete(getConnectionProvider().getConnection(), "almacenproducto")
            .add(Restrictions.eq("id", id)));
  }

  @Override
  public int count(List<Filter> filters) {
    // This uses the same unjoined table alias e as findPage, so filters naming e columns work in
    // both.
    final var query =
        Query.select(getConnectionProvider().getConnection(), "almacenproducto as e")
            .setProjection(Projections.count("e.id"));
    // applyFilters adds the caller's filters to the query before it runs.
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<AlmacenProductoDto> findPage(
      List<Filter> filters, List<Order> orders, int size, int page) {
    // Paging comes from size and page. findOne passes -1 for both.
    final var query =
        Query.select(getConnectionProvider().getConnection(), "almacenproducto as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.clave"))
                    .add(Projections.property("e.descripcion"))
                    .add(Projections.property("e.consignacion")))
            .setPageSize(size)
            .setPageNumber(page);
    applyFilters(query, filters);
    // findOne passes null orders here.
    applyOrders(query, orders);
    // A new AlmacenProductoRowMapper is created on each call to map the four projected columns
    // into dtos.
    return queryList(query, new AlmacenProductoRowMapper());
  }

  @Override
  public AlmacenProductoDto findOne(List<Filter> filters) {
    // save, update and delete rely on this returning null when no row matches.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
