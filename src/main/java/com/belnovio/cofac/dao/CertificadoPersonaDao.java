/*
 * Keeps certificate records in the certificadopersona table keyed by serie, each pointing at a cer
 * file stored through the archivo DAO reached via the injected EmpresaDataContext. create saves
 * the file first and links its id in the new row; delete reverses that, removing the row before
 * its file.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoPersonaDto;
import com.belnovio.cofac.config.CertificadoPersonaService;
import com.belnovio.cofac.mapping.empresa.CertificadoPersonaRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CertificadoPersonaDao extends BaseQueryDao implements CertificadoPersonaService {
    @Autowired
    private EmpresaDataContext dataContext;


    @Override
    public CertificadoPersonaDto create(CertificadoPersonaDto certificado, ArchivoDto archivo) {
        // Every check runs before anything is written, so a failed assertion leaves neither a file
        // nor a certificate row; null or empty content counts as invalid.
        Assert.notNull(certificado, "El dto es inválido");
        Assert.notNull(archivo, "El dto cer es inválido");
        Assert.hasText(archivo.getNombre(), "El nombre del archivo cer es inválido");
        Assert.isTrue((archivo.getContenido() != null) && (archivo.getContenido().length > 0), "El contenido del archivo cer es inválido");
        // A duplicate serie is rejected by requiring a count of zero rows with it.
        Assert.isTrue(this.queryInt(Query.select(getConnectionProvider().getSchema(), "certificadopersona")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("serie", certificado.getSerie()))) == 0, "Ya existe un certificado con la misma serie");
        // The file is stored first because its generated id fills archivocer_id in the new row.
        int archivoId = dataContext.archivoDao().saveFile(archivo.getNombre(), archivo.getContenido());
        this.executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "certificadopersona")
                .addValue("serie", certificado.getSerie())
                .addValue("desde", certificado.getDesde())
                .addValue("hasta", certificado.getHasta())
                .addValue("archivocer_id", archivoId)
                .addValue("persona_id", certificado.getPersonaId()));
        // The caller's dto is mutated with the new file id and returned; no other field changes.
        certificado.setArchivoCerId(archivoId);
        return certificado;
    }

    @Override
    public void delete(String serie) {
        // The file id must be read before the row is deleted, since that row is where it is kept.
        int archivoId = this.queryInt(Query.select(getConnectionProvider().getSchema(), "certificadopersona")
                .setProjection(Projections.property("archivocer_id"))
                .add(Restrictions.eq("serie", serie)));
        this.executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "certificadopersona").add(Restrictions.eq("serie", serie)));
        // Deleting the file last means the certificate row no longer refers to it when it goes.
        this.dataContext.archivoDao().deleteFile(archivoId);
    }

    @Override
    public List<CertificadoPersonaDto> findByPersonaId(int personaId) {
        // Aliases archivoCerId and personaId name the columns for CertificadoPersonaRowMapper.
        return this.queryList(Query.select(getConnectionProvider().getSchema(), "certificadopersona as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId"))
                        .add(Projections.property("e.persona_id", "personaId")))
                .add(Restrictions.eq("e.persona_id", personaId)), new CertificadoPersonaRowMapper());
    }

    @Override
    public CertificadoPersonaDto findBySerie(String serie) {
        // Same projection as findByPersonaId, filtered by serie and returned through queryOne.
        return this.queryOne(Query.select(getConnectionProvider().getSchema(), "certificadopersona as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.serie"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.archivocer_id", "archivoCerId"))
                        .add(Projections.property("e.persona_id", "personaId")))
                .add(Restrictions.eq("e.serie", serie)), new CertificadoPersonaRowMapper());
    }

}
