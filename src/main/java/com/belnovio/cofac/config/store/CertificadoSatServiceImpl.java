/*
 * Stores SAT certificates as rows of certificadosat, with the bytes of the .cer file kept in the
 * global archivo store and linked through archivocer_id. attachFile validates the file and two
 * uniqueness rules, saves the bytes to obtain an archivo id, then inserts the row that points to
 * it. delete reverses both steps in the opposite order. findAll and findByKey read the same seven
 * columns through DtoRowMapper.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.CertificadoSatDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.DtoRowMapper;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.global.CertificadoSatDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CertificadoSatServiceImpl extends BaseQueryDao implements CertificadoSatDao {

    @Autowired
    GlobalDataContext globalDataContext;

    @Override
    public CertificadoSatDto attachFile(CertificadoSatDto dto, ArchivoDto file) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.notNull(file, "El dto cer es inválido");
        Assert.hasText(file.getNombre(), "El nombre del archivo cer es inválido");
        // A zero-length byte array is refused just like null content.
        Assert.isTrue(file.getContenido() != null && file.getContenido().length > 0,
            "El contenido del archivo cer es inválido");
        // serie and unstructuredName must each be unused; a match on either one aborts the method
        // before any file is written.
        Assert.isTrue(queryInt(Query.select("certificadosat").setProjection(Projections.count("*")).add(Restrictions.eq("serie",
            dto.getSerie()))) == 0, "Ya existe un certificado con la misma serie");
        Assert.isTrue(queryInt(Query.select("certificadosat").setProjection(Projections.count("*")).add(Restrictions.eq("unstructuredName",
            dto.getUnstructuredName()))) == 0, "El atributo unico 'UnstructuredName' ya existe");
        // The file is saved first because the insert needs its generated id.
        int archivoId = globalDataContext.globalArchivoDao().saveBytes(file.getNombre(),
            file.getContenido());
        executeUpdate(Query.insert("certificadosat").addValue("serie", dto.getSerie())
            .addValue("asunto", dto.getAsunto()).addValue("emisor", dto.getEmisor()).addValue("desde", dto.getDesde())
            .addValue("hasta", dto.getHasta()).addValue("unstructuredName", dto.getUnstructuredName())
            .addValue("archivocer_id", archivoId));
        // The caller's own dto instance is updated and returned, now carrying the new archivo id.
        dto.setArchivoCerId(archivoId);
        return dto;
    }

    @Override
    public void delete(String serie) {
        // The file id is read before the row is deleted, because the row is the only link to the
        // stored file.
        int archivoId = queryInt(Query.select("certificadosat").setProjection(Projections.property("archivocer_id"))
            .add(Restrictions.eq("serie", serie)));
        executeUpdate(Query.delete("certificadosat").add(Restrictions.eq("serie", serie)));
        globalDataContext.globalArchivoDao().deleteById(archivoId);
    }

    @Override
    public List<CertificadoSatDto> findAll() {
        // archivocer_id is aliased to archivoCerId so that DtoRowMapper can match it to the dto
        // property.
        return queryList(Query.select("certificadosat as e").setProjection(Projections.createList()
            .add(Projections.property("e.serie")).add(Projections.property("e.asunto"))
            .add(Projections.property("e.emisor")).add(Projections.property("e.desde")).add(Projections.property("e.hasta"))
            .add(Projections.property("e.unstructuredName")).add(Projections.property("e.archivocer_id", "archivoCerId"))),
            new DtoRowMapper());
    }

    @Override
    public CertificadoSatDto findByKey(String key) {
        // Looks up by unstructuredName, not by serie; attachFile refuses duplicate values of that
        // column, so rows added through it give at most one match.
        return queryOne(Query
            .select("certificadosat as e")
            .setProjection(
                Projections.createList().add(Projections.property("e.serie"))
                    .add(Projections.property("e.asunto")).add(Projections.property("e.emisor"))
                    .add(Projections.property("e.desde")).add(Projections.property("e.hasta"))
                    .add(Projections.property("e.unstructuredName"))
                    .add(Projections.property("e.archivocer_id", "archivoCerId"))).add(Restrictions.eq("unstructuredName", key)),
            new DtoRowMapper());
    }
}
