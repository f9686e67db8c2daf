/*
 * Keeps sales floors (pisoventa), the tables on them (mesaventa), and each floor's optional image,
 * which archivoDao stores. Floors and tables follow the same path. They validate the DTO, check
 * existence and name uniqueness through findFloor or findTable, and confirm that propiedades
 * parses as JSON. A new row then takes an id from cofac_sequence, while an update writes only the
 * columns that changed. Floor image changes are ordered: a new file is stored first, then the row
 * is updated, then the old file is deleted. Deletes are blocked while dependents exist, meaning a
 * floor that still has tables or a table still referenced by tickettemporal.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.dao.api.empresa.ventas.FloorTableService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.empresa.ventas.FloorRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.ventas.TableRowMapper;
import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class FloorTableServiceImpl extends QueryDaoSupport
        implements FloorTableService
{

    /**
     * Provides archivoDao, which inserts and deletes the image files referenced by the imagen_id
     * columns.
     */
    @Autowired
    EmpresaDataContext dataContext;

    /**
     * A floor needs only a non-null DTO and a non-blank name. Name uniqueness is checked by the
     * callers.
     */
    private void validateFloor(PisoVentaDto floorVentaDto)
    {
        Assert.notNull(floorVentaDto, "El dto es inválido");
        Assert.hasText(floorVentaDto.getNombre(), "El nombre es requerido");
    }

    /**
     * Table rules: ancho and alto must each be between 10 and 1000 inclusive, so 10 and 1000 pass
     * while 9 and 1001 fail. Both positions must be zero or more, and pisoId must be positive.
     * Whether that floor exists is checked by createTable, not here.
     */
    private void validateTable(MesaVentaDto tableVentaDto)
    {
        Assert.notNull(tableVentaDto, "El dto es inválido");
        Assert.hasText(tableVentaDto.getNombre(), "El nombre es requerido");
        Assert.isTrue(tableVentaDto.getAncho() >= 10 && tableVentaDto.getAncho() <= 1000, "El ancho debe ser mayor que 10 y menor o igual que 1000");
        Assert.isTrue(tableVentaDto.getAlto() >= 10 && tableVentaDto.getAlto() <= 1000, "El alto debe ser mayor que 10 y menor o igual que 1000");
        Assert.isTrue(tableVentaDto.getPosicionx() >= 0, "La posición X debe ser mayor o igual que cero");
        Assert.isTrue(tableVentaDto.getPosiciony() >= 0, "La posición Y debe ser mayor o igual que cero");
        Assert.isTrue(tableVentaDto.getPisoId() > 0, "El id del piso es inválido");
    }

    @Override
    public int createFloor(PisoVentaDto floorVentaDto, byte[] imageBytes, String imageContentType)
    {
        validateFloor(floorVentaDto);
        Assert.isTrue(floorVentaDto.getId() == 0, "El id del nuevo almacén no es cero");
        // Floor names are unique across all floors.
        Assert.isNull(findFloor(FilterFactory.toList(FilterFactory.eq("e.nombre", floorVentaDto.getNombre()))),
                "Ya existe un piso con el nombre proporcionado");
        // Only validates that the properties are well-formed JSON
        if(floorVentaDto.getPropiedades()!=null)
            new JSONObject(floorVentaDto.getPropiedades());
        // An imageId of 0 means no image was given and is stored as a null imagen_id.
        int imageId = 0;
        if(imageBytes!=null)
            imageId = dataContext.archivoDao().insertArchivo(imageContentType, imageBytes);
        // Uses the same cofac_sequence as cash registers. The id is read first so it can be both
        // inserted and returned.
        int nextId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
        executeUpdate(Query.insert(getQueryContext().getSchema(), "pisoventa")
                .addValue("id", nextId)
                .addValue("nombre", floorVentaDto.getNombre())
                .addValue("descripcion", StringUtils.trimToEmpty(floorVentaDto.getDescripcion()))
                .addValue("deshabilitado", floorVentaDto.isDeshabilitado())
                .addValue("propiedades", floorVentaDto.getPropiedades())
                .addValue("imagen_id", imageId>0?imageId:null));
        return nextId;
    }

    @Override
    public void updateFloor(PisoVentaDto floorVentaDto, byte[] imageBytes, String imageContentType)
    {
        validateFloor(floorVentaDto);
        Assert.isTrue(floorVentaDto.getId() > 0, "El id del almacén es cero");
        PisoVentaDto floorVentaDtoOld = findFloor(FilterBuilder.filterById(floorVentaDto.getId()));
        Assert.notNull(floorVentaDtoOld, "No existe un piso con el id proporcionado");
        // Excluding the floor's own id lets an unchanged name pass the uniqueness check.
        Assert.isNull(findFloor(FilterFactory.toList(FilterFactory.not_eq("e.id", floorVentaDto.getId())
                                , FilterFactory.eq("e.nombre", floorVentaDto.getNombre()))),
                "Ya existe otro piso con el nombre proporcionado");
        // Same JSON check as in createFloor. A malformed value throws before any image is stored
        // or any row is written.
        if(floorVentaDto.getPropiedades()!=null)
            new JSONObject(floorVentaDto.getPropiedades());
        int imageIdOld = floorVentaDtoOld.getImagenId();
        // Starts as the stored id, so when no new bytes arrive the two ids stay equal and neither
        // imagen_id nor any archivo is touched.
        int imageIdNew = floorVentaDtoOld.getImagenId();
        if(imageBytes!=null)
        {
            // The new file is inserted before the row changes so that imagen_id can point at it
            // before the old file is removed.
            imageIdNew = dataContext.archivoDao().insertArchivo(imageContentType, imageBytes);
        }
        Query q = Query.update(getQueryContext().getSchema(), "pisoventa");
        if(Helper.isDiff(floorVentaDtoOld.getNombre(), floorVentaDto.getNombre()))q.addValue("nombre", floorVentaDto.getNombre());
        if(Helper.isDiff(floorVentaDtoOld.getDescripcion(), floorVentaDto.getDescripcion()))q.addValue("descripcion", floorVentaDto.getDescripcion());
        if(Helper.isDiff(floorVentaDtoOld.isDeshabilitado(), floorVentaDto.isDeshabilitado()))q.addValue("deshabilitado", floorVentaDto.isDeshabilitado());
        if(Helper.isDiffJson(floorVentaDtoOld.getPropiedades(), floorVentaDto.getPropiedades()))q.addValue("propiedades", floorVentaDto.getPropiedades());
        // A new id of 0 or less is written as null rather than 0.
        if(imageIdOld != imageIdNew)q.addValue("imagen_id", imageIdNew>0?imageIdNew:null);
        // The UPDATE runs only when at least one column changed. The id restriction is added after
        // the values.
        if(q.getValues().size()>0)
        {
            q.add(Restrictions.eq("id", floorVentaDto.getId()));
            executeUpdate(q);
        }
        // The old file is deleted only after the row has been switched away from it, so the row
        // never points at a missing archivo.
        if(imageIdOld != imageIdNew)
        {
            dataContext.archivoDao().deleteArchivo(imageIdOld);
        }
    }

    @Override
    public void clearFloorImage(int floorId)
    {
        Assert.isTrue(floorId > 0, "El id es cero");
        PisoVentaDto floorVentaDtoOld = findFloor(FilterBuilder.filterById(floorId));
        Assert.notNull(floorVentaDtoOld, "No existe un piso con el id proporcionado");
        // Clearing needs an existing image. A floor without one fails here instead of running a
        // pointless update.
        Assert.isTrue(floorVentaDtoOld.getImagenId()>0, "El piso no tiene asignada una imagen");
        // The row is cleared first and the archivo deleted afterwards, the same order updateFloor
        // uses.
        executeUpdate(Query.update(getQueryContext().getSchema(), "pisoventa")
                .addValue("imagen_id", null)
                .add(Restrictions.eq("id", floorId)));
        dataContext.archivoDao().deleteArchivo(floorVentaDtoOld.getImagenId());
    }

    @Override
    public void deleteFloor(int floorId)
    {
        Assert.isTrue(floorId > 0, "El id es cero");
        PisoVentaDto floorVentaDtoOld = findFloor(FilterBuilder.filterById(floorId));
        Assert.notNull(floorVentaDtoOld, "No existe un piso con el id proporcionado");
        // A floor can be deleted only while no mesaventa row has it as piso_id.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSchema(), "mesaventa as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.piso_id", floorId))) == 0,
                "El piso ya tiene cargadas mesas, no se puede eliminar");
        executeUpdate(Query.delete(getQueryContext().getSchema(), "pisoventa")
                .add(Restrictions.eq("id", floorId)));
        // The image is removed after the floor row that referenced it, and only when the floor had
        // one.
        if(floorVentaDtoOld.getImagenId()>0)
        {
            dataContext.archivoDao().deleteArchivo(floorVentaDtoOld.getImagenId());
        }
    }

    @Override
    public int createTable(MesaVentaDto tableVentaDto)
    {
        validateTable(tableVentaDto);
        Assert.isTrue(tableVentaDto.getId() == 0, "El id de la nueva mesa no es cero");
        // The table's floor must exist, and the inserted piso_id is taken from the floor that was
        // found.
        PisoVentaDto floorVentaDto = findFloor(FilterBuilder.filterById(tableVentaDto.getPisoId()));
        Assert.notNull(floorVentaDto, "El piso no existe con el id proporcionado");
        // Table names are unique per floor, so two floors may each have a table with the same
        // name.
        Assert.isNull(findTable(FilterFactory.toList(FilterFactory.eq("e.nombre", tableVentaDto.getNombre()),
                FilterFactory.eq("e.piso_id", floorVentaDto.getId()))),
                "Ya existe una mesa con el nombre proporcionado en el piso indicado");
        if(tableVentaDto.getPropiedades()!=null)
            new JSONObject(tableVentaDto.getPropiedades());
        int nextId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
        // New tables never get an image here, so imagen_id is always inserted as null.
        executeUpdate(Query.insert(getQueryContext().getSchema(), "mesaventa")
                .addValue("id", nextId)
                .addValue("nombre", tableVentaDto.getNombre())
                .addValue("descripcion", StringUtils.trimToEmpty(tableVentaDto.getDescripcion()))
                .addValue("deshabilitado", tableVentaDto.isDeshabilitado())
                .addValue("ancho", tableVentaDto.getAncho())
                .addValue("alto", tableVentaDto.getAlto())
                .addValue("posicionx", tableVentaDto.getPosicionx())
                .addValue("posiciony", tableVentaDto.getPosiciony())
                .addValue("piso_id", floorVentaDto.getId())
                .addValue("propiedades", tableVentaDto.getPropiedades())
                .addValue("imagen_id", null));
        return nextId;
    }

    @Override
    public void updateTable(MesaVentaDto tableVentaDto)
    {
        validateTable(tableVentaDto);
        Assert.isTrue(tableVentaDto.getId() > 0, "El id del almacén es cero");
        MesaVentaDto tableVentaDtoOld = findTable(FilterBuilder.filterById(tableVentaDto.getId()));
        Assert.notNull(tableVentaDtoOld, "No existe una mesa con el id proporcionado");
        // Uniqueness is checked against the table's stored floor. The update below never writes
        // piso_id, so the DTO's pisoId only has to pass validateTable.
        Assert.isNull(findTable(FilterFactory.toList(FilterFactory.not_eq("e.id", tableVentaDto.getId())
                                , FilterFactory.eq("e.nombre", tableVentaDto.getNombre())
                        , FilterFactory.eq("e.piso_id", tableVentaDtoOld.getPisoId()))),
                "Ya existe otra mesa con el nombre proporcionado en el piso indicado");
        if(tableVentaDto.getPropiedades()!=null)
            new JSONObject(tableVentaDto.getPropiedades());
        // Only the columns that differ are added. For example, moving a table from posicionx 40 to
        // 60 with nothing else changed sets only posicionx. If nothing differs, no statement runs.
        Query q = Query.update(getQueryContext().getSchema(), "mesaventa");
        if(Helper.isDiff(tableVentaDtoOld.getNombre(), tableVentaDto.getNombre()))q.addValue("nombre", tableVentaDto.getNombre());
        if(Helper.isDiff(tableVentaDtoOld.getDescripcion(), tableVentaDto.getDescripcion()))q.addValue("descripcion", tableVentaDto.getDescripcion());
        if(Helper.isDiff(tableVentaDtoOld.isDeshabilitado(), tableVentaDto.isDeshabilitado()))q.addValue("deshabilitado", tableVentaDto.isDeshabilitado());
        if(tableVentaDtoOld.getAncho() != tableVentaDto.getAncho())q.addValue("ancho", tableVentaDto.getAncho());
        if(tableVentaDtoOld.getAlto() != tableVentaDto.getAlto())q.addValue("alto", tableVentaDto.getAlto());
        if(tableVentaDtoOld.getPosicionx() != tableVentaDto.getPosicionx())q.addValue("posicionx", tableVentaDto.getPosicionx());
        if(tableVentaDtoOld.getPosiciony() != tableVentaDto.getPosiciony())q.addValue("posiciony", tableVentaDto.getPosiciony());
        if(Helper.isDiffJson(tableVentaDtoOld.getPropiedades(), tableVentaDto.getPropiedades()))q.addValue("propiedades", tableVentaDto.getPropiedades());
        if(q.getValues().size()>0)
        {
            q.add(Restrictions.eq("id", tableVentaDto.getId()));
            executeUpdate(q);
        }
    }

    @Override
    public void deleteTable(int tableId)
    {
        Assert.isTrue(tableId > 0, "El id es cero");
        Assert.notNull(findTable(FilterBuilder.filterById(tableId)),"No existe una mesa con el id proporcionado");
        // A table cannot be deleted while a tickettemporal row references it through mesa_id.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSchema(), "tickettemporal as e")
                        .setProjection(Projections.count("e.*"))
                        .add(Restrictions.eq("e.mesa_id", tableId))) == 0,
                "La mesa esta siendo usada en un ticket de venta, no se puede eliminar");
        executeUpdate(Query.delete(getQueryContext().getSchema(), "mesaventa")
                .add(Restrictions.eq("id", tableId)));
    }

    @Override
    public int countFloors(List<Filter> filters)
    {
        // Counts floor ids directly from pisoventa with no joins.
        Query q = Query.select(getQueryContext().getSchema(), "pisoventa as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(q, filters);
        return queryInt(q);
    }

    @Override
    public List<PisoVentaDto> findFloors(List<Filter> filters, List<Order> orders,
                                         int pageSize, int pageNumber)
    {
        // The left join to archivo keeps floors without an image in the result, with a null
        // imagenId. The aliases imagenId and imagenNombre feed FloorRowMapper.
        Query q = Query.select(getQueryContext().getSchema(), "pisoventa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.descripcion"))
                        .add(Projections.property("e.deshabilitado"))
                        .add(Projections.property("e.propiedades"))
                        .add(Projections.property("im.id", "imagenId"))
                        .add(Projections.property("im.nombre", "imagenNombre"))
                )
                .leftJoin("archivo as im", "im.id", "e.imagen_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(q, filters);
        applyOrders(q, orders);
        return queryList(q, new FloorRowMapper());
    }

    /**
     * Single-row lookup behind the floor checks. It passes no orders and -1 paging, narrows with
     * singleOrNull, and callers treat null as not found.
     */
    public PisoVentaDto findFloor(List<Filter> filters)
    {
        return singleOrNull(findFloors(filters, null, -1, -1));
    }

    @Override
    public int countTables(List<Filter> filters)
    {
        // Uses the same join to pisoventa as pi as findTables, so one filter list can name pi
        // columns in both the count and the list.
        Query q = Query.select(getQueryContext().getSchema(), "mesaventa as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("pisoventa as pi", "pi.id", "e.piso_id");
        applyFilters(q, filters);
        return queryInt(q);
    }

    @Override
    public List<MesaVentaDto> findTables(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber)
    {
        // Both joins are left joins, so a table whose image is missing still appears. The aliases
        // pisoId, pisoNombre, imagenId and imagenNombre feed TableRowMapper.
        Query q = Query.select(getQueryContext().getSchema(), "mesaventa as e")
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
                        //Imagen
                        .add(Projections.property("im.id", "imagenId"))
                        .add(Projections.property("im.nombre", "imagenNombre"))
                )
                .leftJoin("pisoventa as pi", "pi.id", "e.piso_id")
                .leftJoin("archivo as im", "im.id", "e.imagen_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(q, filters);
        applyOrders(q, orders);
        return queryList(q, new TableRowMapper());
    }

    @Override
    public MesaVentaDto findTable(List<Filter> filters)
    {
        // Single-row lookup used by the table create, update and delete checks. It follows the
        // same singleOrNull pattern as findFloor.
        return singleOrNull(findTables(filters, null, -1, -1));
    }

    @Override
    public Object findFloorAsObject(List filters)
    {
        return findFloor(filters);
    }
}
