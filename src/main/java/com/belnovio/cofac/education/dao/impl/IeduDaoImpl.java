/*
 * Keeps the education data rows of the iedu table, which invoice lines in partidaingreso refer to:
 * student name, CURP, education level, RVOE key and payer RFC. insert and update both pass through
 * validate, which checks required text and also normalizes rfcPago on the caller's object.
 * findById gives update and delete their existence check, and update also uses it as the baseline
 * for comparing columns. findLatestByPersonaAndCurp joins through invoice lines to their invoices
 * to return the most recent entry for one client and CURP.
 */
package com.belnovio.cofac.education.dao.impl;

import com.belnovio.cofac.config.persistence.dao.cfdi.education.IeduDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.iedu.IeduRowMapper;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class IeduDaoImpl extends BaseQueryDao implements IeduDao {
  /**
   * Besides checking, it rewrites rfcPago with trimToEmpty, so null or blank becomes an empty
   * string. This changes the dto the caller passed, and update compares the stored value against
   * that normalized text.
   */
  private void validate(IeduDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.hasText(dto.getAlumno(), "El nombre del alumno es inválido");
    Assert.isTrue(StringUtils.length(dto.getCurp()) == 18, "El CURP no es de 18 dígitos");
    Assert.hasText(dto.getNivelEducativo(), "El nivel educativo del alumno es inválido");
    Assert.hasText(dto.getRvoe(), "La clave RVOE es inválida");
    dto.setRfcPago(StringUtils.trimToEmpty(dto.getRfcPago()));
  }

  @Override
  public int insert(IeduDto dto) {
    validate(dto);
    // Unlike the alumno and rvoe inserts, no lookup for an existing CURP is made here, so several
    // rows may share one CURP.
    Assert.isTrue(dto.getId() == 0, "El id del comprobante IEDU no es cero");
    final var id = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
    this.executeUpdate(Query.insert(getConnectionProvider().getDialect(),
        "iedu")
        .addValue("id", id)
        .addValue("alumno", dto.getAlumno())
        .addValue("curp", dto.getCurp())
        .addValue("nivelEducativo", dto.getNivelEducativo())
        .addValue("rvoe", dto.getRvoe())
        .addValue("rfcPago", dto.getRfcPago()));
    return id;
  }

  @Override
  public void update(IeduDto dto) {
    validate(dto);
    Assert.isTrue(dto.getId() > 0, "El id del comprobante IEDU es cero");
    final var fromDb = this.findById(dto.getId());
    Assert.notNull(fromDb, "El objeto IEDU  no existe con el id proporcionado");
    final var q = Query.update(getConnectionProvider().getDialect(), "iedu");
    if (Helper.isDiff(fromDb.getAlumno(), dto.getAlumno())) {
      q.addValue("alumno", dto.getAlumno());
    }
    if (Helper.isDiff(fromDb.getCurp(), dto.getCurp())) {
      q.addValue("curp", dto.getCurp());
    }
    if (Helper.isDiff(fromDb.getNivelEducativo(), dto.getNivelEducativo())) {
      q.addValue("nivelEducativo", dto.getNivelEducativo());
    }
    if (Helper.isDiff(fromDb.getRvoe(), dto.getRvoe())) {
      q.addValue("rvoe", dto.getRvoe());
    }
    if (Helper.isDiff(fromDb.getRfcPago(), dto.getRfcPago())) {
      q.addValue("rfcPago", dto.getRfcPago());
    }
    // When no field differs, nothing is executed, and the id restriction is attached only together
    // with actual values.
    if (q.getValues().size() > 0) {
      q.add(Restrictions.eq("id", dto.getId()));
      this.executeUpdate(q);
    }
  }

  @Override
  public void delete(int id) {
    Assert.isTrue(id > 0, "El id del comprobante IEDU es cero");
    final var dto = this.findById(id);
    Assert.notNull(dto, "El objeto IEDU  no existe con el id proporcionado");
    this.executeUpdate(Query.delete(getConnectionProvider().getDialect(),
        "iedu")
        .add(Restrictions.eq("id", id)));
  }

  @Override
  public IeduDto findById(int id) {
    // Filters directly on e.id with a fixed projection. Callers in this class treat null as no
    // such row.
    return this.queryOne(Query.select(getConnectionProvider().getDialect(),
        "iedu as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.alumno"))
            .add(Projections.property("e.curp"))
            .add(Projections.property("e.nivelEducativo"))
            .add(Projections.property("e.rvoe"))
            .add(Projections.property("e.rfcPago")))
        .add(Restrictions.eq("e.id", Integer.valueOf(id))), new IeduRowMapper());
  }

  @Override
  public IeduDto findLatestByPersonaAndCurp(int personaId, String curp) {
    // Example: a client has two invoices for the same CURP, issued on different dates. Sorting by
    // i.fechaExpedicion in descending order with a page size of 1 returns the iedu row from the
    // later invoice. The equality on i.persona_id drops rows whose left joins found no invoice,
    // because their persona_id is null, so an iedu row linked to no invoice line is never
    // returned.
    return this.queryOne(Query.select(getConnectionProvider().getDialect(),
        "iedu as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.alumno"))
            .add(Projections.property("e.curp"))
            .add(Projections.property("e.nivelEducativo"))
            .add(Projections.property("e.rvoe"))
            .add(Projections.property("e.rfcPago")))
        .leftJoin("partidaingreso p", "p.iedu_id", "e.id")
        .leftJoin("ingreso i", "i.id", "p.ingreso_id")
        .add(Restrictions.eq("i.persona_id", Integer.valueOf(personaId)))
        .add(Restrictions.eq("e.curp", curp))
        .sortDesc("i.fechaExpedicion")
        .setPageSize(1), new IeduRowMapper());
  }
}
