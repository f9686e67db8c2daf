package com.belnovio.cofac.dao.base;

import com.belnovio.querier.Query;
import com.belnovio.querier.jdbc.CrudDao;
import com.belnovio.querier.jdbc.Versionable;

/**
 * Especialización para tablas con versión y secuencia de identificadores
 *
 * Utiliza el sequence 'cofac_sequence' para generar los identificadores
 *
 */
public abstract class VersionedCrudDao<T> extends ProjectedCatalogDao<T> implements CrudDao<T> {

    protected abstract Query selectQuery();

    protected abstract Query updateQuery();

    protected abstract Query deleteQuery();

    /**
     * Ids come from the shared sequence cofac_sequence, which Articulo69Dao also uses for its
     * inserts.
     */
    protected int nextId() {
        return queryInt(Query.fromSequence("cofac_sequence"));
    }

    @Override
    protected int executeUpdate2(Query query) {
        // Si la consulta tiene activado el versioning y no afectó ningún registro, la tabla fue modificada
        //  por otra transacción, entonces lanza una excepción
        int rowsAffected = super.executeUpdate2(query);
        // Under versioning, zero rows means the version condition matched nothing, so the call
        // throws instead of returning 0.
        if (query.isVersioning()) {
            if (rowsAffected == 0) throw new RuntimeException("La tabla '" + query.getTargetName() + "' ha sido afectada por una transacción previa, realice la operación nuevamente");
        }
        return rowsAffected;
    }

    // Protected methods
    protected int saveVersioned(Query query, Versionable object) {
        // The version is set before the write, so the object keeps it even if the update throws.
        object.setVersion(query.getNewVersion());
        return executeUpdate2(query);
    }

}
