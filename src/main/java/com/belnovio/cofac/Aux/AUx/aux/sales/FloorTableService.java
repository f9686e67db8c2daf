/*
 * Stores sales floors (pisoventa) and the tables placed on them (mesaventa) through the query
 * builder inherited from BaseQueryDao, with an optional floor image kept by the data context's
 * file DAO. Each write method first checks its input with Spring Assert, which throws
 * IllegalArgumentException, and then looks up existing rows through findPiso or findSalesTable.
 * Those lookups run the list queries with -1 page size and number and reduce the result to one DTO
 * or null. Inserts take ids from cofac_sequence, and updates write only the columns whose values
 * differ from the stored row. Deletes first count rows that depend on the target and refuse if
 * there are any.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.sales.SalesFloorService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.ventas.MesaVentaRowMapper;
import com.belnovio.cofac.mapper.ventas.PisoVentaRowMapper;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.FilterBuilders;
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
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements SalesFloorService on the inherited connection provider, so every query is built for
 * that provider's SQL dialect.
 */
public class FloorTableService extends BaseQueryDao implements SalesFloorService{

    /**
     * Used only to reach archivoDao, which saves and deletes the image files that floors reference
     * through imagen_id.
     */
    @Autowired
    EmpresaDataContext dataContext;

    /**
     * hasText rejects a name that is null, empty or only whitespace, so a name of "  " fails here.
     */
    private void validatePiso(PisoVentaDto dto){
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
    }

    /**
     * Width and height must each lie in 10..1000 inclusive, so 10 and 1000 pass and 9 or 1001
     * fail. Positions may be zero but not negative. pisoId only has to be positive;
     * insertSalesTable is the method that checks the floor exists.
     */
    private void validateMesa(MesaVentaDto dto){
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
        Assert.isTrue(dto.getAncho() >= 10 && dto.getAncho() <= 1000, "El ancho debe ser mayor que 10 y menor o igual que 1000");
        Assert.isTrue(dto.getAlto() >= 10 && dto.getAlto() <= 1000, "El alto debe ser mayor que 10 y menor o igual que 1000");
        Assert.isTrue(dto.getPosicionx() >= 0, "La posición X debe ser mayor o igual que cero");
        Assert.isTrue(dto.getPosiciony() >= 0, "La posición Y debe ser mayor o igual que cero");
        Assert.isTrue(dto.getPisoId() > 0, "El id del piso es inválido");
    }

    @Override
    public int insertSalesFloor(PisoVentaDto dto, byte[] imageBytes, String imageName) {
        validatePiso(dto);
        // A new floor must arrive with id 0 because the real id is taken from the sequence below.
        Assert.isTrue(dto.getId() == 0, "El id del nuevo almacén no es cero");

        // Floor names are unique across all floors; the exact-match filter must find nothing
        // before the insert goes ahead.
        PisoVentaDto floor = findPiso(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.nombre", dto.getNombre())}));
        Assert.isNull(floor, "Ya existe un piso con el nombre proporcionado");

        // Building a JSONObject parses the text and throws JSONException if it is not a JSON
        // object. The object itself is thrown away, and null properties skip the check and are
        // stored as null.
        if(dto.getPropiedades() != null){
            // validar que las propiedades sean un JSON válido
            new JSONObject(dto.getPropiedades());
        }

        // Zero means no image; the ternary in the insert turns it into SQL null for imagen_id.
        int imagenId = 0;
        if(imageBytes != null){
            // The file is saved before the row is inserted because the row needs the file's id.
            imagenId = dataContext.archivoDao().saveFile(imageName, imageBytes);
        }

        // The id is read from the sequence first so the same value can be inserted and returned to
        // the caller.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        // trimToEmpty stores a null description as "" and strips surrounding whitespace, e.g. "
        // Terraza " becomes "Terraza".
        executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "pisoventa")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("descripcion", StringUtils.trimToEmpty(dto.getDescripcion()))
                .addValue("deshabilitado", dto.isDeshabilitado())
                .addValue("propiedades", dto.getPropiedades())
                .addValue("imagen_id", imagenId > 0 ? imagenId : null)
        );
        return id;
    }

    @Override
    public void updateSalesFloor(PisoVentaDto dto, byte[] imageBytes, String imageName) {
        validatePiso(dto);
        Assert.isTrue(dto.getId() > 0, "El id del almacén es cero");

        PisoVentaDto floor = findPiso(FilterBuilders.byId(dto.getId()));
        // The stored row supplies the old values for the change checks and the current image id.
        Assert.notNull(floor, "No existe un piso con el id proporcionado");

        // verificar que el nombre no se repita
        PisoVentaDto other = findPiso(CollectionUtils.toList(new Filter[]{
                FilterFactory.notEq("e.id", Integer.valueOf(dto.getId())),
                FilterFactory.eq("e.nombre", dto.getNombre())}));
        // Leaving out the floor's own id lets it keep its current name while still rejecting a
        // name held by another floor.
        Assert.isNull(other, "Ya existe otro piso con el nombre proporcionado");

        if(dto.getPropiedades() != null){
            // validar que las propiedades sean un JSON válido
            new JSONObject(dto.getPropiedades());
        }
        // Both ids start as the stored image id and differ only when new bytes were saved, and
        // that difference decides both the imagen_id update and the deletion of the old file. Null
        // imageBytes keeps the current image.
        int imagenPrevId = floor.getImagenId();
        int imagenId = floor.getImagenId();
        if(imageBytes != null){
            imagenId = dataContext.archivoDao().saveFile(imageName, imageBytes);
        }

        // ejecutar la actualizacion
        Query query = Query.update(getConnectionProvider().getDialect(), "pisoventa");
        // Each column is added only when it changed. If only the description differs, the SET
        // clause holds just descripcion. Unlike the insert, the description is written here
        // without trimming.
        if(Helper.isDiff(floor.getNombre(), dto.getNombre())){
            query.addValue("nombre", dto.getNombre());
        }
        if(Helper.isDiff(floor.getDescripcion(), dto.getDescripcion())){
            query.addValue("descripcion", dto.getDescripcion());
        }
        if(Helper.isDiff(Boolean.valueOf(floor.isDeshabilitado()), Boolean.valueOf(dto.isDeshabilitado()))){
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        if(Helper.isDiffJson(floor.getPropiedades(), dto.getPropiedades())){
            query.addValue("propiedades", dto.getPropiedades());
        }
        if(imagenPrevId != imagenId){
            query.addValue("imagen_id",  imagenId > 0 ? imagenId : null);
        }
        // If nothing changed, no UPDATE is run at all, so the id restriction is only added when
        // there are values to set.
        if(query.getValues().size() > 0){
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }

        // si se actualizo la imagen, entonces borrar la imagen anterior
        if(imagenPrevId != imagenId){
            // The old file is deleted only after the row points to the new image id, so a failed
            // update leaves the old file in place.
            dataContext.archivoDao().deleteFile(imagenPrevId);
        }
    }

    /**
     * remover la imagen del piso
     */
    @Override
    public void removeSalesFloor(int id) {
        Assert.isTrue(id > 0, "El id es cero");

        PisoVentaDto floor = findPiso(FilterBuilders.byId(id));
        Assert.notNull(floor, "No existe un piso con el id proporcionado");
        // Fails when the floor has no image, so calling this twice on the same floor throws on the
        // second call.
        Assert.isTrue(floor.getImagenId() > 0, "El piso no tiene asignada una imagen");

        // imagen_id is cleared before the file is deleted, so the row never points at a file that
        // has already been removed.
        executeUpdate2(Query.update(getConnectionProvider().getDialect(), "pisoventa")
                .addValue("imagen_id", null)
                .add(Restrictions.eq("id", id)));

        dataContext.archivoDao().deleteFile(floor.getImagenId());
    }

    /**
     * borrar el piso si no tiene mesas cargadas en el
     */
    @Override
    public void deactivateSalesFloor(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        PisoVentaDto floor = findPiso(FilterBuilders.byId(id));
        Assert.notNull(floor, "No existe un piso con el id proporcionado");

        // Counts the tables that reference this floor; the int from queryInt is widened to long.
        long count = queryInt(
                Query.select(getConnectionProvider().getDialect(), "mesaventa as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.piso_id", Integer.valueOf(id))));

        // Even one table blocks the delete, so the tables have to be removed first through
        // removeSalesTable.
        Assert.isTrue(count == 0, "El piso ya tiene cargadas mesas, no se puede eliminar");

        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "pisoventa").add(Restrictions.eq("id", id)));
        // The image is removed only after the floor row is gone, and only when the floor had one.
        if(floor.getImagenId() > 0){
            dataContext.archivoDao().deleteFile(floor.getImagenId());
        }
    }

    @Override
    public int insertSalesTable(MesaVentaDto dto) {
        validateMesa(dto);
        Assert.isTrue(dto.getId() == 0, "El id de la nueva mesa no es cero");

        // The floor must exist, and its stored id is then used both in the uniqueness filter and
        // for piso_id.
        PisoVentaDto floor = findPiso(FilterBuilders.byId(dto.getPisoId()));
        Assert.notNull(floor, "El piso no existe con el id proporcionado");

        MesaVentaDto mesa = findSalesTable(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.nombre", dto.getNombre()),
                FilterFactory.eq("e.piso_id", Integer.valueOf(floor.getId()))}));
        // Table names are unique within a floor, so two floors may each have a table with the same
        // name.
        Assert.isNull(mesa, "Ya existe una mesa con el nombre proporcionado en el piso indicado");

        if(dto.getPropiedades() != null){
            // validar que las propiedades sean un JSON válido
            new JSONObject(dto.getPropiedades());
        }

        // Floors and tables draw ids from the same sequence, so a floor and a table never get the
        // same id. New tables are always inserted with a null imagen_id.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "mesaventa")
                .addValue("id", id)
                .addValue("nombre", dto.getNombre())
                .addValue("descripcion", StringUtils.trimToEmpty(dto.getDescripcion()))
                .addValue("deshabilitado", dto.isDeshabilitado())
                .addValue("ancho", dto.getAncho())
                .addValue("alto", dto.getAlto())
                .addValue("posicionx", dto.getPosicionx())
                .addValue("posiciony", dto.getPosiciony())
                .addValue("piso_id", floor.getId())
                .addValue("propiedades", dto.getPropiedades())
                .addValue("imagen_id", null)
        );
        return id;
    }

    @Override
    public void updateSalesTable(MesaVentaDto dto) {
        validateMesa(dto);
        // An update needs the positive id of a table that already exists.
        Assert.isTrue(dto.getId() > 0, "El id del almacén es cero");

        MesaVentaDto mesa = findSalesTable(FilterBuilders.byId(dto.getId()));
        Assert.notNull(mesa, "No existe una mesa con el id proporcionado");

        // verificar que el nombre no se repita
        MesaVentaDto other = findSalesTable(CollectionUtils.toList(new Filter[]{
                FilterFactory.notEq("e.id", Integer.valueOf(dto.getId())),
                FilterFactory.eq("e.nombre", dto.getNombre()),
                FilterFactory.eq("e.piso_id", Integer.valueOf(mesa.getPisoId()))}));
        // Uniqueness is checked on the stored floor (mesa.getPisoId), and piso_id is never written
        // here, so this method cannot move a table to another floor.
        Assert.isNull(other, "Ya existe otra mesa con el nombre proporcionado en el piso indicado");

        if(dto.getPropiedades() != null){
            // validar que las propiedades sean un JSON válido
            new JSONObject(dto.getPropiedades());
        }

        // ejecutar la actualizacion
        Query query = Query.update(getConnectionProvider().getDialect(), "mesaventa");
        if(Helper.isDiff(mesa.getNombre(), dto.getNombre())){
            query.addValue("nombre", dto.getNombre());
        }
        if(Helper.isDiff(mesa.getDescripcion(), dto.getDescripcion())){
            query.addValue("descripcion", dto.getDescripcion());
        }
        if(Helper.isDiff(Boolean.valueOf(mesa.isDeshabilitado()), Boolean.valueOf(dto.isDeshabilitado()))){
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        // Size and position are primitives compared with !=, so only real changes are written.
        if(mesa.getAncho() != dto.getAncho()){
            query.addValue("ancho", dto.getAncho());
        }
        if(mesa.getAlto() != dto.getAlto()){
            query.addValue("alto", dto.getAlto());
        }
        if(mesa.getPosicionx() != dto.getPosicionx()){
            query.addValue("posicionx", dto.getPosicionx());
        }
        if(mesa.getPosiciony() != dto.getPosiciony()){
            query.addValue("posiciony", dto.getPosiciony());
        }
        if(Helper.isDiffJson(mesa.getPropiedades(), dto.getPropiedades())){
            query.addValue("propiedades", dto.getPropiedades());
        }

        // As with floors, an update with no changed columns runs no statement.
        if(query.getValues().size() > 0){
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void removeSalesTable(int id) {
        Assert.isTrue(id > 0, "El id es cero");

        MesaVentaDto mesa = findSalesTable(FilterBuilders.byId(id));
        Assert.notNull(mesa, "No existe una mesa con el id proporcionado");

        // Counts temporary sales tickets that reference this table.
        long count = queryInt(Query.select(getConnectionProvider().getDialect(), "tickettemporal as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.mesa_id", Integer.valueOf(id))));

        // A table used by any temporary ticket cannot be deleted.
        Assert.isTrue(count == 0, "La mesa esta siendo usada en un ticket de venta, no se puede eliminar");

        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "mesaventa").add(Restrictions.eq("id", id)));
    }

    @Override
    public int countPisos(List<Filter> filters) {
        // Callers' filters must use the e alias, because no joins are added to this count query.
        Query query = Query.select(getConnectionProvider().getDialect(), "pisoventa as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<PisoVentaDto> findPisos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The left join on archivo keeps floors without an image in the result, with null imagenId
        // and imagenNombre.
        Query query = Query.select(getConnectionProvider().getDialect(), "pisoventa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.deshabilitado"))
                        .add(Projections.property("e.propiedades"))
                        .add(Projections.property("im.id", "imagenId"))
                        .add(Projections.property("im.nombre", "imagenNombre")))
                .leftJoin("archivo as im", "im.id", "e.imagen_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new PisoVentaRowMapper());
    }

    /**
     * Returns null when no floor matches; the insert and update checks depend on that null.
     */
    public PisoVentaDto findPiso(List<Filter> filters) {
        return singleOrNull(findPisos(filters, null, -1, -1));
    }

    @Override
    public PisoVentaDto findOne(List<Filter> filters){
        return findPiso(filters);
    }

    @Override
    public int countSalesTables(List<Filter> filters) {
        // The join on pisoventa as pi lets filters reach floor columns, such as pi.nombre, just as
        // in findSalesTables.
        Query query = Query.select(getConnectionProvider().getDialect(), "mesaventa as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("pisoventa as pi", "pi.id", "e.piso_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<MesaVentaDto> findSalesTables(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Both joins are left joins, so a table whose floor or image row is missing still appears,
        // with null values in those columns.
        Query query = Query.select(getConnectionProvider().getDialect(), "mesaventa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.deshabilitado"))
                        .add(Projections.property("e.ancho"))
                        .add(Projections.property("e.alto"))
                        .add(Projections.property("e.posicionx"))
                        .add(Projections.property("e.posiciony"))
                        .add(Projections.property("pi.id", "pisoId"))
                        .add(Projections.property("pi.nombre", "pisoNombre"))
                        .add(Projections.property("e.propiedades"))
                        .add(Projections.property("im.id", "imagenId"))
                        .add(Projections.property("im.nombre", "imagenNombre")))
                .leftJoin("pisoventa as pi", "pi.id", "e.piso_id")
                .leftJoin("archivo as im", "im.id", "e.imagen_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new MesaVentaRowMapper());
    }

    @Override
    public MesaVentaDto findSalesTable(List<Filter> filters) {
        // Returns null when no table matches, which the uniqueness checks in insertSalesTable and
        // updateSalesTable rely on.
        return singleOrNull(findSalesTables(filters, null, -1, -1));
    }
}
