/*
 * Stores, changes, removes and looks up student rows in the alumno table through the query builder
 * inherited from BaseQueryDao. Every insert and update first passes through validate, so bad input
 * fails with an IllegalArgumentException from Spring's Assert before any SQL runs. findFirst is
 * the one lookup used by the write methods for existence and duplicate checks, and by findStudent
 * and findOne. count and findPage take the same filters, so a caller can page through results and
 * also know the total. New ids come from the shared cofac_sequence, and updates send only the
 * columns that changed.
 */
package com.belnovio.cofac.education.dao.impl;

import com.belnovio.cofac.config.persistence.dao.cfdi.education.StudentDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.iedu.AlumnoRowMapper;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.AlumnoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class AlumnoDaoImpl extends BaseQueryDao implements StudentDao {

  /**
   * Shared by saveStudent and updateStudent, and it checks only the shape of the data, not whether
   * the row exists. StringUtils.length returns 0 for null, so a missing CURP fails the
   * 18-character check just as a 17-character one does. Sexo must equal Hombre or Mujer exactly,
   * so lowercase hombre is refused.
   */
  private void validate(AlumnoDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    Assert.isTrue(Helper.safeBw(dto.getNombre(), 1, 64), "El nombre del alumno debe estar entre 1 y 64 caracteres");
    Assert.isTrue(Helper.safeBw(dto.getPaterno(), 1, 64),
        "El apellido paterno del alumno debe estar entre 1 y 64 caracteres");
    Assert.isTrue("Hombre".equals(dto.getSexo()) || "Mujer".equals(dto.getSexo()),
        "El sexo debe ser hombre o mujer");
    Assert.hasText(dto.getEstadoNacimiento(), "El estado de nacimiento es inválido");
    Assert.notNull(dto.getFechaNacimiento(), "La fecha de nacimiento es inválida");
    Assert.isTrue(StringUtils.length(dto.getCurp()) == 18, "La CURP debe ser de 18 caracteres alfanuméricos");
    Assert.isTrue(dto.getPersonaId() > 0, "El id de la persona cliente es inválido");
  }

  @Override
  public int saveStudent(AlumnoDto dto) {
    validate(dto);
    // A new student must arrive with id 0, because the real id is taken from the sequence below; a
    // nonzero id means the caller is reusing an existing record.
    Assert.isTrue(dto.getId() == 0, "El id del nuevo alumno no es cero");
    // Uniqueness is per client: the same CURP may exist under another persona_id, but a second one
    // for the same persona_id is refused.
    Assert.isNull(this.findFirst(
        CollectionUtils.toList(
            FilterFactory.eq("e.curp", dto.getCurp()),
            FilterFactory.eq("e.persona_id", Integer.valueOf(dto.getPersonaId())))),
        "El alumno con la CURP indicada ya existe para éste cliente");
    final var id = this.queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
    this.executeUpdate(Query.insert(getConnectionProvider().getDialect(),
        "alumno")
        .addValue("id", id)
        .addValue("nombre", dto.getNombre())
        .addValue("paterno", dto.getPaterno())
        .addValue("materno", dto.getMaterno())
        .addValue("sexo", dto.getSexo())
        .addValue("estadoNacimiento", dto.getEstadoNacimiento())
        .addValue("fechaNacimiento", dto.getFechaNacimiento())
        .addValue("curp", dto.getCurp())
        .addValue("persona_id", dto.getPersonaId()));
    return id;
  }

  @Override
  public void updateStudent(AlumnoDto dto) {
    validate(dto);
    Assert.isTrue(dto.getId() > 0, "El id del alumno es cero");
    // The stored row proves the id exists and is also the baseline for the column comparisons
    // below.
    final var fromDb = this.findFirst(CollectionUtils.toList(FilterFactory.eq("e.id", Integer.valueOf(dto.getId()))));
    Assert.notNull(fromDb, "No existe un alumno con el id proporcionado");
    // Leaving out the student's own id lets an unchanged CURP pass, while a CURP already held by
    // another student of the same client is refused.
    Assert.isNull(this.findFirst(CollectionUtils.toList(
        FilterFactory.notEq("e.id", Integer.valueOf(dto.getId())),
        FilterFactory.eq("e.curp", dto.getCurp()),
        FilterFactory.eq("e.persona_id", Integer.valueOf(dto.getPersonaId())))), "El alumno con la CURP indicada ya existe para éste cliente");
    // persona_id is never added to the update set, so the owning client stays as stored even if
    // the dto carries another value.
    final var q = Query.update(getConnectionProvider().getDialect(), "alumno");
    if (Helper.isDiff(fromDb.getNombre(), dto.getNombre())) {
      q.addValue("nombre", dto.getNombre());
    }
    if (Helper.isDiff(fromDb.getPaterno(), dto.getPaterno())) {
      q.addValue("paterno", dto.getPaterno());
    }
    if (Helper.isDiff(fromDb.getMaterno(), dto.getMaterno())) {
      q.addValue("materno", dto.getMaterno());
    }
    if (Helper.isDiff(fromDb.getSexo(), dto.getSexo())) {
      q.addValue("sexo", dto.getSexo());
    }
    if (Helper.isDiff(fromDb.getEstadoNacimiento(), dto.getEstadoNacimiento())) {
      q.addValue("estadoNacimiento", dto.getEstadoNacimiento());
    }
    if (Helper.isDiff(fromDb.getFechaNacimiento(), dto.getFechaNacimiento())) {
      q.addValue("fechaNacimiento", dto.getFechaNacimiento());
    }
    if (Helper.isDiff(fromDb.getCurp(), dto.getCurp())) {
      q.addValue("curp", dto.getCurp());
    }
    // When every field matches the stored row, nothing is executed. The id restriction is added
    // only here, so no UPDATE runs without it.
    if (q.getValues().size() > 0) {
      // Update and delete restrict on the bare id column because those statements do not alias the
      // table as e.
      q.add(Restrictions.eq("id", dto.getId()));
      this.executeUpdate(q);
    }
  }

  @Override
  public void deleteStudent(int id) {
    // Checking existence first turns a missing id into an IllegalArgumentException instead of a
    // delete that affects no rows.
    Assert.isTrue(id > 0, "El id es cero");
    final var dto = this.findFirst(CollectionUtils.toList(FilterFactory.eq("e.id", Integer.valueOf(id))));
    Assert.notNull(dto, "No existe un alumno con el id proporcionado");
    this.executeUpdate(Query.delete(getConnectionProvider().getDialect(),
        "alumno")
        .add(Restrictions.eq("id", id)));
  }

  @Override
  public AlumnoDto findStudent(int id) {
    return this.findFirst(CollectionUtils.toList(FilterFactory.eq("e.id", Integer.valueOf(id))));
  }

  @Override
  public int count(List<Filter> filters) {
    final var q = Query.select(getConnectionProvider().getDialect(),
        "alumno as e")
        .setProjection(Projections.count("e.id"));
    // Filters must name columns with the e. prefix, since the table is aliased as e here and in
    // findPage and findFirst.
    applyFilters(q, filters);
    return this.queryInt(q);
  }

  @Override
  public List<AlumnoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Returns one page of students in the given order. pageSize and pageNumber are passed straight
    // to the query, and count with the same filters gives the total.
    final var q = Query.select(getConnectionProvider().getDialect(),
        "alumno as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.nombre"))
            .add(Projections.property("e.paterno"))
            .add(Projections.property("e.materno"))
            .add(Projections.property("e.sexo"))
            .add(Projections.property("e.estadoNacimiento"))
            .add(Projections.property("e.fechaNacimiento"))
            .add(Projections.property("e.curp"))
            .add(Projections.property("e.persona_id","personaId")))
        .setPageSize(pageSize).setPageNumber(pageNumber);
    applyFilters(q, filters);
    applyOrders(q, orders);
    return queryList(q, new AlumnoRowMapper());
  }

  /**
   * The write methods treat a null result as no matching row. persona_id is read under the alias
   * personaId, while the other columns keep their own names.
   */
  public AlumnoDto findFirst(List<Filter> filters) {
    final var q = Query.select(getConnectionProvider().getDialect(),
        "alumno as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.nombre"))
            .add(Projections.property("e.paterno"))
            .add(Projections.property("e.materno"))
            .add(Projections.property("e.sexo"))
            .add(Projections.property("e.estadoNacimiento"))
            .add(Projections.property("e.fechaNacimiento"))
            .add(Projections.property("e.curp"))
            .add(Projections.property("e.persona_id","personaId")));
    applyFilters(q, filters);
    return this.queryOne(q, new AlumnoRowMapper());
  }

  @Override
  public AlumnoDto findOne(List<Filter> filter) {
    return findFirst(filter);
  }
}
