/*
 * Stores, deletes and looks up issuer certificates in the certificadoemisor table, whose rows
 * point by id to the cer and key files kept through the archivo DAO of EmpresaDataContext. Saving
 * checks the input and serie uniqueness, stores both files to get their ids, then inserts the row.
 * Deleting reads those ids before removing the row and then removes the files. The three finders
 * share one projection and CertificadoEmisorRowMapper, and differ only in their restriction, sort
 * and paging.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dao.api.empresa.CertificadoDao;
import com.belnovio.cofac.dao.mapper.empresa.CertificadoEmisorRowMapper;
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

public class CertificadoEmisorDao extends BaseQueryDao implements CertificadoDao {
  /**
   * Injected by Spring; supplies archivoDao, which stores and removes the cer and key file
   * contents.
   */
  @Autowired
  private EmpresaDataContext dataContext;

  @Override
  public CertificadoEmisorDto saveCertificado(CertificadoEmisorDto target, ArchivoDto cer, ArchivoDto key) {
    Assert.notNull(target, "El dto es inválido");
    Assert.notNull(cer, "El dto cer es inválido");
    Assert.notNull(key, "El dto key es inválido");

    // Each file needs a name with non-whitespace text and content of at least one byte; a
    // violation throws IllegalArgumentException from Assert.
    Assert.hasText(cer.getNombre(), "El nombre del archivo cer es inválido");
    Assert.isTrue(cer.getContenido() != null && cer.getContenido().length > 0, "El contenido del archivo cer es inválido");

    Assert.hasText(key.getNombre(), "El nombre del archivo key es inválido");
    Assert.isTrue(key.getContenido() != null && key.getContenido().length > 0, "El contenido del archivo key es inválido");

    // The serie must not exist yet, and this is checked before either file is stored, so a
    // duplicate leaves no stored files behind.
    Assert.isTrue(
      0 == queryInt(
        Query.select(getConnectionProvider().getDatabase(), "certificadoemisor")
          .setProjection(Projections.count("*"))
          .add(Restrictions.eq("serie", target.getSerie()))
      ),
      "Ya existe un certificado con la misma serie"
    );

    // The insert needs both generated file ids, so the files have to be saved first.
    final int cerId = this.dataContext.archivoDao().saveFile(cer.getNombre(), cer.getContenido());
    final int keyId = this.dataContext.archivoDao().saveFile(key.getNombre(), key.getContenido());

    executeUpdate2(
      Query.insert(getConnectionProvider().getDatabase(), "certificadoemisor")
        .addValue("serie", target.getSerie())
        .addValue("asunto", target.getAsunto())
        .addValue("emisor", target.getEmisor())
        .addValue("desde", target.getDesde())
        .addValue("hasta", target.getHasta())
        .addValue("certificadosat", target.getCertificadoSat())
        .addValue("archivocer_id", cerId)
        .addValue("archivokey_id", keyId)
        .addValue("clave", target.getClave())
    );
    // The caller's own target is returned, with only the two file ids filled in.
    target.setArchivoCerId(cerId);
    target.setArchivoKeyId(keyId);
    return target;
  }

  @Override
  public void deleteBySerie(final String serie) {
    // Both file ids are read while the row still exists; for an unknown serie queryInt yields 0
    // for each.
    final int cerId = queryInt(
      Query.select(getConnectionProvider().getDatabase(), "certificadoemisor")
        .setProjection(Projections.property("archivocer_id"))
        .add(Restrictions.eq("serie", serie))
    );

    final int key = queryInt(
      Query.select(getConnectionProvider().getDatabase(), "certificadoemisor")
        .setProjection(Projections.property("archivokey_id"))
        .add(Restrictions.eq("serie", serie))
    );

    executeUpdate2(
      Query.delete(getConnectionProvider().getDatabase(), "certificadoemisor")
        .add(Restrictions.eq("serie", serie))
    );
    // The files are removed only after the row that refers to them is gone.
    this.dataContext.archivoDao().deleteFile(cerId);
    this.dataContext.archivoDao().deleteFile(key);
  }

  @Override
  public List<CertificadoEmisorDto> findAll() {
    // Newest certificate first, ordered by desde; the two id columns get the aliases archivoCerId
    // and archivoKeyId.
    return queryList(
      Query.select(getConnectionProvider().getDatabase(), "certificadoemisor as e")
        .setProjection(
          Projections.createList()
            .add(Projections.property("e.serie"))
            .add(Projections.property("e.asunto"))
            .add(Projections.property("e.emisor"))
            .add(Projections.property("e.desde"))
            .add(Projections.property("e.hasta"))
            .add(Projections.property("e.certificadosat"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.archivocer_id", "archivoCerId"))
            .add(Projections.property("e.archivokey_id", "archivoKeyId"))
        )
        .sortDesc("e.desde"),
      new CertificadoEmisorRowMapper()
    );
  }

  @Override
  public CertificadoEmisorDto findVigente() {
    // Only certificates whose hasta is not before the current time qualify; sorting by desde
    // descending with page size 1 picks the one starting latest.
    return queryOne(
      Query.select(getConnectionProvider().getDatabase(), "certificadoemisor as e")
        .setProjection(
          Projections.createList()
            .add(Projections.property("e.serie"))
            .add(Projections.property("e.asunto"))
            .add(Projections.property("e.emisor"))
            .add(Projections.property("e.desde"))
            .add(Projections.property("e.hasta"))
            .add(Projections.property("e.certificadosat"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.archivocer_id", "archivoCerId"))
            .add(Projections.property("e.archivokey_id", "archivoKeyId"))
        )
        .add(Restrictions.ge("e.hasta", new Date()))
        .sortDesc("e.desde").setPageSize(1),
      new CertificadoEmisorRowMapper()
    );
  }

  @Override
  public CertificadoEmisorDto findBySerie(final String serie) {
    // queryOne throws RuntimeException if more than one row has this serie, and returns null if
    // none does.
    return queryOne(
      Query.select(getConnectionProvider().getDatabase(), "certificadoemisor as e")
        .setProjection(
          Projections.createList()
            .add(Projections.property("e.serie"))
            .add(Projections.property("e.asunto"))
            .add(Projections.property("e.emisor"))
            .add(Projections.property("e.desde"))
            .add(Projections.property("e.hasta"))
            .add(Projections.property("e.certificadosat"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.archivocer_id", "archivoCerId"))
            .add(Projections.property("e.archivokey_id", "archivoKeyId"))
        )
        .add(Restrictions.eq("e.serie", serie)),
      new CertificadoEmisorRowMapper()
    );
  }
}
