/*
 * Stores and reads binary file rows in the "archivo" table through the query builder inherited
 * from BaseQueryDao. saveBytes draws a new id from "cofac_sequence" and inserts the name, the
 * current date, the byte length and the content; saveBytesAt rewrites the date, length and content
 * of an existing row. Reads select by id either the full row, the name alone or the raw bytes, and
 * findAllRaw lists id, name and path through a row mapper that is given this DAO. Throwables
 * raised inside mapping lambdas are passed on unchecked through sneakyThrow.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchivoDao extends BaseQueryDao implements com.belnovio.cofac.dao2.BinaryEntityDao {
    static final Log log = LogFactory.getLog(ArchivoDao.class);

    @Override
    public int saveBytes(String nombre, byte[] contenido) {
        // The id is drawn from the sequence before the insert so the same value can be written to
        // the row and returned to the caller.
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate2(Query.insert("archivo").
                addValue("id", id).addValue("nombre", nombre).
                addValue("fecha", new Date()).
                addValue("tamanio", contenido.length).
                addValue("contenido", contenido));
        return id;
    }

    @Override
    public void deleteById(int id) {
        executeUpdate2(Query.delete("archivo").add(Restrictions.eq("id", id)));
    }

    @Override
    public ArchivoDto getArchivo(int id) {
        return queryOne(Query.select("archivo").setProjection(Projections.createList()
                .add(Projections.property("id"))
                .add(Projections.property("fecha"))
                .add(Projections.property("nombre"))
                .add(Projections.property("tamanio"))
                .add(Projections.property("contenido")))
                .add(Restrictions.eq("id", id)), new com.belnovio.cofac.mapper.common.ArchivoRowMapper());
    }

    @Override
    public String getArchivoXml(int id) {
        // trimToEmpty turns a null name into an empty string, so afterLastDot always receives a
        // non-null value.
        return FormUtils.afterLastDot(StringUtils.trimToEmpty(queryString(Query.select("archivo").setProjection(Projections.property("nombre")).add(Restrictions.eq("id", id)))));
    }

    @Override
    public byte[] getArchivoData(int id) {
        // Column 1 is read by position because it is the only projected column, and any throwable
        // from getBytes is rethrown unchanged.
        return queryOne(Query.select("archivo").setProjection(Projections.property("contenido")).add(Restrictions.eq("id", id)), ((resultSet, i) -> {
            try {
                return resultSet.getBytes(1);
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }));
    }

    @Override
    public List<Object[]> findAllRaw() {
        return queryList(Query.select("archivo").setProjection(Projections.createList()
                .add(Projections.property("id"))
                .add(Projections.property("nombre"))
                .add(Projections.property("ruta"))), new ArchivoRutaRowMapper(this));
    }

    @Override
    public void saveBytesAt(int id, Date fecha, byte[] contenido) {
        // Only fecha, tamanio and contenido change while nombre is kept, and an id with no row
        // matches nothing, so nothing is written.
        executeUpdate2(Query.update("archivo").addValue("fecha", fecha).addValue("tamanio", contenido.length).addValue("contenido", contenido).
                add(Restrictions.eq("id", id)));
    }

    // Relanza la excepcion sin declararla
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unwrapped and
        // undeclared. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(ex)".
        throw (T) thrown;
    }
}
