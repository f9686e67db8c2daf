/*
 * Stores quoters (name, email, phone, disabled flag and an optional signature file) in the
 * "cotizador" table and reads them back through the query helpers inherited from BaseQueryDao.
 * Save and update validate the dto and store any uploaded signature through the company context's
 * file DAO before writing the row. Delete and signature removal change the row first and remove
 * the file afterwards. Every lookup by id goes through findFirstCotizador, which reuses the paged
 * list query and hands its result to singleOrNull.
 */
package com.belnovio.cofac.cotizador;

import com.belnovio.cofac.config.persistence.dao.quotation.QuoterDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapping.cotizaciones.CotizadorResultMapper;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CotizadorServiceImpl extends BaseQueryDao implements QuoterDao {

    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Spring Assert throws IllegalArgumentException for a null dto or a blank name, email or
     * phone, and the callers check the id themselves.
     */
    private void validate(CotizadorDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
        Assert.hasText(dto.getCorreo(), "El correo es requerido");
        Assert.hasText(dto.getTelefono(), "El teléfono es requerido");
    }

    @Override
    public int saveQuoter(CotizadorDto dto, String nombreArchivo, byte[] contenido) {
        this.validate(dto);
        // A new quoter must arrive with id 0, because its real id is drawn from "cofac_sequence"
        // below rather than taken from the dto.
        Assert.isTrue(dto.getId() == 0, "El id del cotizador es mayor que cero");
        // 0 means no signature and is written as SQL NULL in firma_id, not as 0.
        int firmaId = 0;
        // A signature is stored only when both the file name and the content are given, and the
        // file is saved before the insert so that its id can go into firma_id.
        if (nombreArchivo != null && contenido != null) {
            // Se cargar el archivo
            firmaId = empresaContext.archivoDao().saveFile(nombreArchivo, contenido);
        }
        // The id is fetched before the insert so that the same value is written to the row and
        // returned to the caller.
        int cotizadorId = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
        // Inserta el cotizador
        executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "cotizador")
                .addValue("id", cotizadorId)
                .addValue("nombre", dto.getNombre())
                .addValue("correo", dto.getCorreo())
                .addValue("telefono", dto.getTelefono())
                .addValue("deshabilitado", dto.isDeshabilitado())
                .addValue("firma_id", firmaId==0? null : firmaId)
        );
        // Regresar el id del cotizador
        return cotizadorId;
    }

    @Override
    public void updateQuoter(CotizadorDto dto, String nombreArchivo, byte[] contenido) {
        this.validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id del cotizador es cero");
        // The stored row is loaded so that only changed columns are written. For example, if only
        // the phone differs, the UPDATE sets only telefono.
        CotizadorDto actual = findFirstCotizador(FilterBuilders.byId(dto.getId()));
        Assert.notNull(actual, "El cotizador no existe con el id proporcionado");
        // Query
        Query query = Query.update(getConnectionProvider().getSchema(), "cotizador");
        if (Helper.isDiff(actual.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(actual.getCorreo(), dto.getCorreo())) {
            query.addValue("correo", dto.getCorreo());
        }
        if (Helper.isDiff(actual.getTelefono(), dto.getTelefono())) {
            query.addValue("telefono", dto.getTelefono());
        }
        if (actual.isDeshabilitado() != dto.isDeshabilitado()) {
            query.addValue("deshabilitado", dto.isDeshabilitado());
        }
        // An uploaded signature is saved as a new file, and its id overwrites firma_id whether or
        // not one was already set.
        if (nombreArchivo != null && contenido != null) {
            int firmaId = empresaContext.archivoDao().saveFile(nombreArchivo, contenido);
            query.addValue("firma_id", firmaId);
        }
        // When nothing changed and no file came in, no UPDATE is sent at all. The id restriction
        // is added only in this branch, right before execution.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void deleteQuoter(int id) {
        // The id must be positive and must match an existing row, and that row is kept so that its
        // firma_id is still known after the delete.
        Assert.isTrue(id > 0, "El id del cotizador es cero");
        CotizadorDto dto = findFirstCotizador(FilterBuilders.byId(id));
        Assert.notNull(dto, "El cotizador no existe con el id proporcionado");
        // Verifica si tiene cotizaciones
        Assert.isTrue(queryInt(Query.select(getConnectionProvider().getSchema(), "cotizacion as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.cotizador_id", id))
        ) == 0, "No se puede eliminar el cotizador por que ya fué utilizado");
        // Elimina la información
        executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "cotizador")
                .add(Restrictions.eq("id", id))
        );
        // Elimina la firma
        if (dto.getFirmaId() > 0) {
            // The file is removed only after the row that referenced it is gone.
            empresaContext.archivoDao().deleteFile(dto.getFirmaId());
        }
    }

    @Override
    public void removeQuoterSignature(int id) {
        Assert.isTrue(id > 0, "El id del cotizador es cero");
        CotizadorDto dto = findFirstCotizador(FilterBuilders.byId(id));
        Assert.notNull(dto, "El cotizador no existe con el id proporcionado");
        // Removal requires a current signature, and firma_id is cleared before the file is
        // deleted, so the row never points at a deleted file.
        Assert.isTrue(dto.getFirmaId() > 0, "El cotizador no tiene firma asignada");
        // Actualiza la referencia a la firma
        executeUpdate2(Query.update(getConnectionProvider().getSchema(), "cotizador")
                .addValue("firma_id", null)
                .add(Restrictions.eq("id", id))
        );
        // Eliminar la firma
        empresaContext.archivoDao().deleteFile(dto.getFirmaId());
    }

    @Override
    public int countCotizadores(List<Filter> filters) {
        // The count runs on cotizador alone, without the archivo join that findCotizadores adds,
        // with the same filters applied.
        Query query = Query.select(getConnectionProvider().getSchema(), "cotizador as e")
                .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CotizadorDto> findCotizadores(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The left join keeps quoters without a signature, and for them firmaId and firma come
        // back null.
        Query query = Query.select(getConnectionProvider().getSchema(), "cotizador as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.nombre"))
                                .add(Projections.property("e.correo"))
                                .add(Projections.property("e.telefono"))
                                .add(Projections.property("e.deshabilitado"))
                                .add(Projections.property("f.id", "firmaId"))
                                .add(Projections.property("f.nombre", "firma"))
                )
                .leftJoin("archivo as f", "f.id", "e.firma_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new CotizadorResultMapper());
    }

    /**
     * This passes no orders, with page size and page number both 0, to the list query and reduces
     * the result with singleOrNull.
     */
    public CotizadorDto findFirstCotizador(List<Filter> filters) {
        return singleOrNull(findCotizadores(filters, null, 0, 0));
    }

    @Override
    public Object search(List filters) {
        // The raw list is cast without a check, so its elements are taken to be Filter objects.
        return findFirstCotizador((List<Filter>) filters);
    }
}
