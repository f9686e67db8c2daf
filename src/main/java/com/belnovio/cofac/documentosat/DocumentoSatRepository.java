/*
 * Supplies the overrides that DocumentoSatRepositoryBase uses to read SAT document records: a
 * select on "documentosat" aliased e, a left join to "archivo", a list of aliased projections and
 * a row mapper. The row mapper reads each column by the alias that getProjections assigns, so the
 * two lists must stay in step.
 */
package com.belnovio.cofac.documentosat;

import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.projection.Projections;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentoSatRepository extends DocumentoSatRepositoryBase {
    public Class<DocumentoSatDto> dtoClass() {
        return DocumentoSatDto.class;
    }

    @Override
    protected Query baseQuery() {
        return Query.select(getTableName(), "documentosat as e");
    }

    @Override
    protected Query prepareQuery(Query query) {
        // A left join keeps documents that have no file. For such rows archivoNombre is null, and
        // JDBC getInt returns 0 for the SQL NULL archivoTamanio.
        return query.leftJoin("archivo as arc", "arc.id", "e.archivo_id");
    }

    @Override
    protected RowMapper<DocumentoSatDto> getRowMapper() {
        // Columns are read by their projection aliases, such as "archivoId" rather than
        // "archivo_id", so renaming an alias in getProjections requires the same change here.
        return (rs, rowNum) -> {
            DocumentoSatDto dto = new DocumentoSatDto();
            dto.setId(rs.getInt("id"));
            // The timestamps are converted with toLocalDateTime, the same helper used for expira
            // below.
            dto.setCreacion(toLocalDateTime(rs.getTimestamp("creacion")));
            dto.setUsuario(rs.getString("usuario"));
            dto.setTipo(rs.getString("tipo"));
            dto.setArchivoId(rs.getInt("archivoId"));
            dto.setArchivoNombre(rs.getString("archivoNombre"));
            dto.setArchivoTamanio(rs.getInt("archivoTamanio"));
            dto.setIndicador(rs.getString("indicador"));
            dto.setExpira(toLocalDateTime(rs.getTimestamp("expira")));
            dto.setExtra(rs.getString("extra"));
            return dto;
        };
    }

    @Override
    protected List<Projection> getProjections() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove projections
        // from it.
        return Arrays.asList(
                Projections.property("e.id", "id"),
                Projections.property("e.creacion", "creacion"),
                Projections.property("e.usuario", "usuario"),
                Projections.property("e.tipo", "tipo"),
                Projections.property("e.archivo_id", "archivoId"),
                Projections.property("arc.nombre", "archivoNombre"),
                Projections.property("arc.tamanio", "archivoTamanio"),
                Projections.property("e.indicador", "indicador"),
                Projections.property("e.expira", "expira"),
                Projections.property("e.extra", "extra")
        );
    }
}
