/*
 * Stores SAT documents for the company schema. saveDocument checks its input, saves the content
 * through archivoDao, takes a new id from cofac_sequence and inserts a documentosat row with the
 * creation time, the current user name, the new file id, and extra cast to jsonb. cancelDocument
 * deletes that row by id. The file must be saved before the insert, because the row stores the id
 * that saveFile returns.
 */
package com.belnovio.cofac.documentosat;

import com.belnovio.cofac.config.persistence.dao.sat.SatDocumentDao;
import com.belnovio.cofac.dao.base.ProjectedCatalogDao;
import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.querier.Query;
import com.belnovio.querier.annotations.QuerierJdbc;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@QuerierJdbc(withPersist = false, schemaFunc = "getEmpresaSchema")
public abstract class DocumentoSatRepositoryBase extends ProjectedCatalogDao<DocumentoSatDto> implements SatDocumentDao {


    /**
     * Supplies archivoDao, which saveDocument uses to store the file content and obtain the
     * archivo id for the new row.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    @Override
    public int saveDocument(String tipo, String indicador, LocalDateTime expira, String extra, String nombreArchivo, byte[] contenido) {
        // isNoneBlank rejects null, empty and whitespace-only text; a failed Assert throws
        // IllegalArgumentException before anything is written.
        Assert.isTrue(StringUtils.isNoneBlank(tipo), "El tipo es requerido");
        Assert.isTrue(StringUtils.isNoneBlank(nombreArchivo), "El nombre es requerido");
        // Both null and a zero-length array are rejected, so every saved document has at least one
        // byte of content.
        Assert.isTrue(contenido != null && contenido.length > 0, "El documento no tiene información");
        // Generar el archivo
        int archivoId = empresaContext.archivoDao().saveFile(nombreArchivo, contenido);
        // Generar el id del documento
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        // Insertar el registro
        executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "documentosat")
                .addValue("id", id)
                .addValue("creacion", LocalDateTime.now())
                .addValue("usuario", Roles.getCurrentUserName())
                .addValue("tipo", tipo)
                .addValue("archivo_id", archivoId)
                .addValue("indicador", indicador)
                .addValue("expira", expira)
                .addCastValue("extra", "jsonb", extra)
        );
        // Regresar el id del documento
        return id;
    }

    /**
     * The id is not checked before the delete, so zero or a negative id reaches the query
     * unchanged.
     */
    @Override
    public void cancelDocument(int id) {
        // Only the documentosat row is removed; this method does not delete the linked archivo
        // record.
        executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "documentosat")
                .add(Restrictions.eq("id", id))
        );
    }
}
