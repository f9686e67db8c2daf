/*
 * Stores product categories in the categoriaproducto table: it creates, updates, re-images and
 * deletes them, and lists them with filters and paging. Every write method checks its input first
 * through findOne, which runs findPage with the same joins and projection used for listing. Image
 * bytes go to the file DAO from the company data context, and the returned file id is kept in
 * imagen_id. A file that a row no longer points to is deleted after the row update or delete. New
 * ids come from cofac_sequence just before the insert.
 */
package com.belnovio.cofac.inventario.movimientos;

import com.belnovio.cofac.config.persistence.dao.inventory.CategoryDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import com.belnovio.cofac.mapping.inventarios.CategoriaProductoRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CategoriaProductoServiceImpl extends BaseQueryDao implements CategoryDao {

  /**
   * Injected context whose archivoDao saves image bytes, returning the new file id, and deletes
   * files by id.
   */
  @Autowired EmpresaDataContext empresaDataContext;

  /**
   * Shared by saveCategory and updateCategory. It requires only a non-null dto and a non-blank
   * nombre.
   */
  private void validate(CategoriaProductoDto categoria) {
    Assert.notNull(categoria, "El dto es inválido");
    Assert.hasText(categoria.getNombre(), "El nombre es requerido");
  }

  @Override
  public int saveCategory(CategoriaProductoDto dto, byte[] foto, String mimeType) {
    validate(dto);
    // A new category must arrive with id 0, because its real id is taken from the sequence below
    // and never from the dto.
    Assert.isTrue(dto.getId() == 0, "El id de la nueva categoria no es cero");
    // The name must be unique across all rows by exact equality on e.nombre, so any match aborts
    // the save.
    final var alreadyExists =
        this.findOne(CollectionUtils.toList(FilterFactory.eq("e.nombre", dto.getNombre())));
    Assert.isNull(alreadyExists, "Ya existe una categoria con el nombre proporcionado");
    // A padreId of zero or less means a root category, and it is written as NULL in padre_id
    // below.
    if (dto.getPadreId() > 0) {
      final var parent = findOne(FilterBuilders.byId(dto.getPadreId()));
      Assert.notNull(parent, "La categoria padre no existe con el id proporcionado");
    }
    // fotoId stays 0 when no photo is given, and a 0 is stored as NULL in imagen_id.
    int fotoId = 0;
    if (foto != null) {
      fotoId = this.empresaDataContext.archivoDao().saveFile(mimeType, foto);
    }
    final int id =
        queryInt(
            Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence"));
    executeUpdate(
        Query.insert(getConnectionProvider().getConnection(), "categoriaproducto")
            .addValue("id", id)
            .addValue("nombre", dto.getNombre())
            .addValue("descripcion", StringUtils.trimToEmpty(dto.getDescripcion()))
            .addValue("posicion", dto.getPosicion())
            .addValue("padre_id", dto.getPadreId() > 0 ? dto.getPadreId() : null)
            .addValue("deshabilitado", dto.isDeshabilitado())
            .addValue("imagen_id", fotoId > 0 ? fotoId : null));

    return id;
  }

  @Override
  public void updateCategory(CategoriaProductoDto dto) {
    validate(dto);

    Assert.isTrue(dto.getId() > 0, "El id de la categoria es cero");
    final var existent = findOne(FilterBuilders.byId(dto.getId()));
    Assert.notNull(existent, "No existe una categoria con el id proporcionado");

    // The category's own id is excluded so that keeping the current name passes; for example,
    // renaming id 5 to a name already held by id 7 fails.
    final var alreadyExists =
        this.findOne(
            CollectionUtils.toList(
                FilterFactory.notEq("e.id", dto.getId()), FilterFactory.eq("e.nombre", dto.getNombre())));
    Assert.isNull(alreadyExists, "Ya existe otra categoria con el nombre proporcionado");

    if (dto.getPadreId() > 0) {
      // Rejects making a category its own parent, for example id 5 with padreId 5.
      Assert.isTrue(
          existent.getId() != dto.getPadreId(), "La categoria padre no debe ser la misma categoria");
      final var father = findOne(FilterBuilders.byId(dto.getPadreId()));
      Assert.notNull(father, "La categoria padre no existe con el id proporcionado");
    }
    // Only columns whose values differ from the stored row are added, so an unchanged dto runs no
    // statement at all.
    final var query = Query.update(getConnectionProvider().getConnection(), "categoriaproducto");
    if (Helper.isDiff(existent.getNombre(), dto.getNombre())) {
      query.addValue("nombre", dto.getNombre());
    }
    if (Helper.isDiff(existent.getDescripcion(), dto.getDescripcion())) {
      query.addValue("descripcion", dto.getDescripcion());
    }
    if (Helper.isDiff(Integer.valueOf(existent.getPosicion()), Integer.valueOf(dto.getPosicion()))) {
      query.addValue("posicion", dto.getPosicion());
    }
    // Moving from parent 3 to padreId 0 writes NULL and turns the category into a root.
    if (existent.getPadreId() != dto.getPadreId()) {
      query.addValue("padre_id", dto.getPadreId() > 0 ? dto.getPadreId() : null);
    }
    if (Helper.isDiff(Boolean.valueOf(existent.isDeshabilitado()), Boolean.valueOf(dto.isDeshabilitado()))) {
      query.addValue("deshabilitado", dto.isDeshabilitado());
    }
    // The id restriction is attached only when at least one column is set.
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", dto.getId()));
      executeUpdate(query);
    }
  }

  @Override
  public void updateCategoryImage(int id, byte[] imagen, String mimeType) {
    Assert.isTrue(id > 0, "El id es cero");
    final var existent = findOne(FilterBuilders.byId(id));
    Assert.notNull(existent, "No existe una categoria con el id proporcionado");
    // A null image leaves imagenId at 0, which clears imagen_id.
    int imagenId = 0;
    if (imagen != null) {
      imagenId = this.empresaDataContext.archivoDao().saveFile(mimeType, imagen);
    }
    // For example, stored image 12 with a null image gives 0, which differs, so imagen_id becomes
    // NULL and file 12 is deleted; a stored 0 with a null image changes nothing.
    if (existent.getImagenId() != imagenId) {
      executeUpdate(
          Query.update(getConnectionProvider().getConnection(), "categoriaproducto")
              .addValue("imagen_id", imagenId > 0 ? imagenId : null)
              .add(Restrictions.eq("id", existent.getId())));
      // The old file is removed only after the row stops referencing it.
      if (existent.getImagenId() > 0) {
        this.empresaDataContext.archivoDao().deleteFile(existent.getImagenId());
      }
    }
  }

  @Override
  public void deactivateCategory(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    final var existent = findOne(FilterBuilders.byId(id));
    Assert.notNull(existent, "No existe una categoria con el id proporcionado");
    // Child categories are found through padre_id, and any child blocks removal.
    final var childs = count(FilterBuilders.eq("e.padre_id", Integer.valueOf(id)));
    Assert.isTrue(childs == 0, "La categoria es padre de otras categorias, no se puede eliminar");
    final var products =
        queryInt(
            Query.select(getConnectionProvider().getConnection(), "producto as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.categoria_id", Integer.valueOf(id))));
    Assert.isTrue(
        products == 0, "La categoria esta siendo utilizada en productos, no se puede eliminar");
    // Despite the method name, the row is deleted outright, and then its image file is removed.
    executeUpdate(Query.delete(getConnectionProvider().getConnection(), "categoriaproducto").add(Restrictions.eq("id", id)));
    if (existent.getImagenId() > 0) {
      this.empresaDataContext.archivoDao().deleteFile(existent.getImagenId());
    }
  }

  @Override
  public int count(List<Filter> filters) {
    // The parent left join matches findPage, so filters that name pa columns work in both methods.
    final var query =
        Query.select(getConnectionProvider().getConnection(), "categoriaproducto as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("categoriaproducto as pa", "pa.id", "e.padre_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<CategoriaProductoDto> findPage(
      List<Filter> filters, List<Order> orders, int size, int page) {
    // The aliases padreId, padreNombre, imagenId and imagenNombre feed CategoriaProductoRowMapper.
    // Because parent and image come from left joins, a category with no parent or no image still
    // returns a row, with nulls in those columns.
    final var query =
        Query.select(getConnectionProvider().getConnection(), "categoriaproducto as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.nombre"))
                    .add(Projections.property("e.descripcion"))
                    .add(Projections.property("e.posicion"))
                    .add(Projections.property("pa.id", "padreId"))
                    .add(Projections.property("pa.nombre", "padreNombre"))
                    .add(Projections.property("e.deshabilitado"))
                    .add(Projections.property("im.id", "imagenId"))
                    .add(Projections.property("im.nombre", "imagenNombre")))
            .leftJoin("categoriaproducto as pa", "pa.id", "e.padre_id")
            .leftJoin("archivo as im", "im.id", "e.imagen_id")
            .setPageSize(size)
            .setPageNumber(page);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new CategoriaProductoRowMapper());
  }

  @Override
  public CategoriaProductoDto findOne(List<Filter> filters) {
    // Passes -1 for both size and page and no orders, and hands the resulting rows to the
    // inherited singleOrNull.
    return singleOrNull(findPage(filters, null, -1, -1));
  }
}
