/*
 * Stores and reads issuer certificates in the company's certificadoemisor table, keeping the .cer
 * and .key file contents as separate archive records through archivoDao and linking them by id.
 * Saving validates the input, rejects a repeated serie, writes both files first so their new ids
 * can go into the inserted row, and returns the same dto with those ids set. Deleting reads both
 * file ids before removing the row, then removes the files. The three finders share one
 * nine-column projection read by CertificadoEmisorRowMapper, with the file id columns aliased to
 * archivoCerId and archivoKeyId.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.dao.api.common.CertificadoEmisorService;
import com.belnovio.cofac.mapper.partida.CertificadoEmisorRowMapper;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implementación de certificados
 */
public class CertificadoEmisorDaoImpl extends QueryDaoSupport implements CertificadoEmisorService {
    /**
     * Source of archivoDao, which holds the stored file contents that certificate rows point to by
     * id.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    @Override
    public CertificadoEmisorDto saveCertificado(CertificadoEmisorDto certificadoEmisor, ArchivoDto archivoCer, ArchivoDto archivoKey) {
        // All argument checks run before any query or write, so a failed check leaves no row and
        // no file behind; each Spring Assert failure raises IllegalArgumentException with the
        // given message.
        Assert.notNull(certificadoEmisor, "El dto es inválido");
        Assert.notNull(archivoCer, "El dto cer es inválido");
        Assert.notNull(archivoKey, "El dto key es inválido");
        Assert.hasText(archivoCer.getNombre(), "El nombre del archivo cer es inválido");
        // A null or zero-length byte array fails here; the key file gets the same check below.
        Assert.isTrue(archivoCer.getContenido() != null && archivoCer.getContenido().length > 0, "El contenido del archivo cer es inválido");
        Assert.hasText(archivoKey.getNombre(), "El nombre del archivo key es inválido");
        Assert.isTrue(archivoKey.getContenido() != null && archivoKey.getContenido().length > 0, "El contenido del archivo key es inválido");

        // Counts rows of the current company with this serie, which must be zero for the insert to
        // go ahead.
        int numero = queryInt(Query.select(getQueryContext().getCompanyId(), "certificadoemisor")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("serie", certificadoEmisor.getSerie())));

        Assert.isTrue(numero == 0, "Ya existe un certificado con la misma serie");

        // Files are saved before the insert because the row needs their generated ids, cer first
        // and key second.
        int archivoCerId = this.dataContext.archivoDao().save(archivoCer.getNombre(), archivoCer.getContenido());
        int archivoKeyId = this.dataContext.archivoDao().save(archivoKey.getNombre(), archivoKey.getContenido());

        executeUpdate(Query.insert(getQueryContext().getCompanyId(), "certificadoemisor")
                .addValue("serie", certificadoEmisor.getSerie())
                .addValue("asunto", certificadoEmisor.getAsunto())
                .addValue("emisor", certificadoEmisor.getEmisor())
                .addValue("desde", certificadoEmisor.getDesde())
                .addValue("hasta", certificadoEmisor.getHasta())
                .addValue("certificadosat", certificadoEmisor.getCertificadoSat())
                .addValue("archivocer_id", archivoCerId)
                .addValue("archivokey_id", archivoKeyId)
                .addValue("clave", certificadoEmisor.getClave()));

        // The caller's own dto is filled with the new file ids and returned, rather than a new
        // instance.
        certificadoEmisor.setArchivoCerId(archivoCerId);
        certificadoEmisor.setArchivoKeyId(archivoKeyId);

        return certificadoEmisor;
    }

    @Override
    public void deleteBySerie(String serie) {
        // Both file ids are read before the delete, because once the row is gone they can no
        // longer be looked up; queryInt gives 0 when no row has this serie.
        int achivoCerId = queryInt(Query.select(getQueryContext().getCompanyId(), "certificadoemisor")
                .setProjection(Projections.property("archivocer_id"))
                .add(Restrictions.eq("serie", serie)));

        int achivoKeyId = queryInt(Query.select(getQueryContext().getCompanyId(), "certificadoemisor")
                .setProjection(Projections.property("archivokey_id"))
                .add(Restrictions.eq("serie", serie)));

        executeUpdate(Query.delete(getQueryContext().getCompanyId(), "certificadoemisor")
                .add(Restrictions.eq("serie", serie)));

        // Files are removed only after the row that references them.
        dataContext.archivoDao().delete(achivoCerId);
        dataContext.archivoDao().delete(achivoKeyId);
    }

    @Override
    public List<CertificadoEmisorDto> findAll() {
        // Lists every certificate of the company, newest desde first.
        return queryList(Query.select(getQueryContext().getCompanyId(), "certificadoemisor as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.asunto"))
                        .add(Projections.property("e.emisor"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.certificadosat"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId"))
                        .add(Projections.property("e.archivokey_id", "archivoKeyId")))
                        .orderDesc("e.desde"),
                new CertificadoEmisorRowMapper());
    }

    @Override
    public CertificadoEmisorDto findCurrent() {
        // Keeps only certificates whose hasta is not yet past, orders them by desde descending and
        // takes one row, so with one expired and two still valid certificates the later-starting
        // valid one is returned; null when none is valid.
        return queryOne(Query.select(getQueryContext().getCompanyId(), "certificadoemisor as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.asunto"))
                        .add(Projections.property("e.emisor"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.certificadosat"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId"))
                        .add(Projections.property("e.archivokey_id", "archivoKeyId")))
                .add(Restrictions.ge("e.hasta", new Date()))
                .orderDesc("e.desde")
                .setPageSize(1),
                new CertificadoEmisorRowMapper());
    }

    @Override
    public CertificadoEmisorDto findBySerie(String serie) {
        // Has no page limit, so more than one row with this serie would make queryOne throw; the
        // count check in saveCertificado keeps series unique. Null when no row matches.
        return queryOne(Query.select(getQueryContext().getCompanyId(), "certificadoemisor as e")
                        .setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.asunto"))
                        .add(Projections.property("e.emisor"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.certificadosat"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId"))
                        .add(Projections.property("e.archivokey_id", "archivoKeyId")))
                        .add(Restrictions.eq("e.serie", serie)),
                new CertificadoEmisorRowMapper());
    }
}
