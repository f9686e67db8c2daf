/*
 * Stores and reads donatarias (authorization number, authorization date, legend and an active
 * flag) and their objetos sociales, using the query builder and execution helpers inherited from
 * QueryDaoSupport. Each write first checks its input with Spring Assert, which throws
 * IllegalArgumentException on failure, and only then touches the database. New ids come from the
 * shared cofac_sequence, not from the caller. Inserting or activating a donataria first clears the
 * active flag on every row, so these methods leave at most one active row for findActive to read.
 * A donataria cannot be deleted while any ingreso row still points at it.
 */
package com.belnovio.cofac.donataria;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.repository.empresa.cfdi.donataria.DonatariaRepository;
import com.belnovio.cofac.dao.mapper.empresa.cfdi.donataria.DonatariaMapper;
import com.belnovio.cofac.dao.mapper.empresa.cfdi.donataria.DonatariaObjetoSocialMapper;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

/**
 * Holds no fields of its own; every method builds a fresh Query from the dialect of the inherited
 * query context.
 */
public class DonatariaQuerier extends QueryDaoSupport implements DonatariaRepository {
  @Override
  public int insert(DonatariaDto donatariaDto) {
    // An id of zero marks an unsaved dto, because the real id is always assigned below from the
    // sequence. hasText rejects null, empty and whitespace-only strings.
    Assert.notNull(donatariaDto, "El dto es inválido");
    Assert.isTrue(donatariaDto.getId() == 0, "El id no es cero");
    Assert.hasText(donatariaDto.getNoAutorizacion(), "El número de autorizacion es inválido");
    Assert.notNull(donatariaDto.getFechaAutorizacion(), "La fecha de autorizacion es inválida");
    Assert.hasText(donatariaDto.getLeyenda(), "La leyenda es inválida");
    // The same sequence also numbers objetos sociales, so ids drawn from it do not repeat between
    // the two tables.
    int id = queryInt(
        Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence")
    );
    // Only one donataria can be active: the new one replaces the current active one
    executeUpdate(
        Query.update(getQueryContext().getDialect(), "donataria")
            .addValue("activo", false)
            .add(
                Restrictions.eq("activo", true)
            )
    );
    // This insert must run after the deactivation; if the order were reversed, the blanket update
    // would also switch off the new row and leave no donataria active.
    executeUpdate(
        Query.insert(getQueryContext().getDialect(), "donataria")
            .addValue("id", id)
            .addValue("noAutorizacion", donatariaDto.getNoAutorizacion())
            .addValue("fechaAutorizacion", donatariaDto.getFechaAutorizacion())
            .addValue("leyenda", donatariaDto.getLeyenda())
            .addValue("activo", true)
    );
    return id;
  }

  /**
   * Writes only the columns whose values changed and never touches activo, so an update cannot
   * change which donataria is active.
   */
  @Override
  public void update(DonatariaDto donatariaDto) {
    Assert.notNull(donatariaDto, "El dto es inválido");
    Assert.isTrue(donatariaDto.getId() > 0, "El id no cero");
    Assert.hasText(donatariaDto.getNoAutorizacion(), "El número de autorizacion es inválido");
    Assert.notNull(donatariaDto.getFechaAutorizacion(), "La fecha de autorizacion es inválida");
    Assert.hasText(donatariaDto.getLeyenda(), "La leyenda es inválida");
    // Reads the stored row with the same projection and mapper as findById, so the old values can
    // be compared with the new ones.
    DonatariaDto existing = (DonatariaDto) queryOne(
        Query.select(getQueryContext().getDialect(), "donataria")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("id"))
                    .add(Projections.property("noAutorizacion"))
                    .add(Projections.property("fechaAutorizacion"))
                    .add(Projections.property("leyenda"))
                    .add(Projections.property("activo"))
            )
            .add(
                Restrictions.eq("id", donatariaDto.getId())
            ),
        new DonatariaMapper()
    );
    // A missing id fails here, before any update is built.
    Assert.notNull(existing, "La donataria no existe con el id proporcionado");
    Query query = Query.update(getQueryContext().getDialect(), "donataria");
    // Each column is compared separately with Helper.isDiff; for example, if only leyenda changed,
    // the statement sets just leyenda.
    if (Helper.isDiff(existing.getNoAutorizacion(), donatariaDto.getNoAutorizacion()))
      query.addValue("noAutorizacion", donatariaDto.getNoAutorizacion());
    if (Helper.isDiff(existing.getFechaAutorizacion(), donatariaDto.getFechaAutorizacion()))
      query.addValue("fechaAutorizacion", donatariaDto.getFechaAutorizacion());
    if (Helper.isDiff(existing.getLeyenda(), donatariaDto.getLeyenda()))
      query.addValue("leyenda", donatariaDto.getLeyenda());
    // When nothing differs, no statement is sent. The id restriction is added only when there is
    // at least one value to set.
    if (query.getValues().size() > 0) {
      query.add(
          Restrictions.eq("id", donatariaDto.getId())
      );
      executeUpdate(query);
    }
  }

  /**
   * Deletes by id only when no ingreso row references it. An id that does not exist passes the
   * count check, and the delete then matches no row.
   */
  @Override
  public void delete(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    // queryInt reads the COUNT(*) of ingreso rows whose donataria_id equals id; any result above
    // zero stops the call before the delete.
    Assert.isTrue(
        queryInt(
            Query.select(getQueryContext().getDialect(), "ingreso")
                .setProjection(Projections.count("*"))
                .add(
                    Restrictions.eq("donataria_id", id)
                )
        ) == 0,
        "No se puede eliminar la donataria por que existen comprobantes que hacen referencia a ella"
    );
    executeUpdate(
        Query.delete(getQueryContext().getDialect(), "donataria")
            .add(
                Restrictions.eq("id", id)
            )
    );
  }

  /**
   * Two updates run in order: first every active flag is cleared, then the flag is set on id. The
   * id is not checked for existence; if no row has it, the second update matches nothing and no
   * donataria is left active.
   */
  @Override
  public void activate(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    executeUpdate(
        Query.update(getQueryContext().getDialect(), "donataria")
            .addValue("activo", false)
            .add(Restrictions.eq("activo", true))
    );
    executeUpdate(
        Query.update(getQueryContext().getDialect(), "donataria")
            .addValue("activo", true)
            .add(Restrictions.eq("id", id))
    );
  }

  /**
   * Stores only the objetoSocial text under a new sequence id; this method writes no link to a
   * donataria.
   */
  @Override
  public int insertObjetoSocial(DonatariaObjetoSocialDto donatariaObjetoSocialDto) {
    Assert.notNull(donatariaObjetoSocialDto, "El dto es inválido");
    Assert.isTrue(donatariaObjetoSocialDto.getId() == 0, "El id no es cero");
    Assert.hasText(donatariaObjetoSocialDto.getObjetoSocial(), "El objeto social es inválido");
    int id = queryInt(
        Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence")
    );
    executeUpdate(
        Query.insert(getQueryContext().getDialect(), "donatariaobjetosocial")
            .addValue("id", id)
            .addValue("objetoSocial", donatariaObjetoSocialDto.getObjetoSocial())
    );
    return id;
  }

  /**
   * Checks existence through findObjetoSocialById, which throws when the id is missing, then
   * overwrites objetoSocial without comparing it to the stored value, unlike update.
   */
  @Override
  public void updateObjetoSocial(DonatariaObjetoSocialDto donatariaObjetoSocialDto) {
    Assert.notNull(donatariaObjetoSocialDto, "El dto es inválido");
    Assert.isTrue(donatariaObjetoSocialDto.getId() > 0, "El id no cero");
    Assert.hasText(donatariaObjetoSocialDto.getObjetoSocial(), "El objeto social es inválido");
    Assert.notNull(
        findObjetoSocialById(donatariaObjetoSocialDto.getId()),
        "El objeto social no existe con el id proporcionado"
    );
    executeUpdate(
        Query.update(getQueryContext().getDialect(), "donatariaobjetosocial")
            .addValue("objetoSocial", donatariaObjetoSocialDto.getObjetoSocial())
            .add(
                Restrictions.eq("id", donatariaObjetoSocialDto.getId())
            )
    );
  }

  /**
   * Deletes by id after the same existence check; unlike delete, it does not count references from
   * other tables first.
   */
  @Override
  public void deleteObjetoSocial(int id) {
    Assert.isTrue(id > 0, "El id es cero");
    Assert.notNull(
        findObjetoSocialById(id),
        "El objeto social no existe con el id proporcionado"
    );
    executeUpdate(
        Query.delete(getQueryContext().getDialect(), "donatariaobjetosocial")
            .add(
                Restrictions.eq("id", id)
            )
    );
  }

  /**
   * Returns the donataria with that id or throws IllegalArgumentException, so callers never
   * receive null.
   */
  @Override
  public DonatariaDto findById(int id) {
    DonatariaDto donatariaDto = (DonatariaDto) queryOne(
        Query.select(getQueryContext().getDialect(), "donataria")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("id"))
                    .add(Projections.property("noAutorizacion"))
                    .add(Projections.property("fechaAutorizacion"))
                    .add(Projections.property("leyenda"))
                    .add(Projections.property("activo"))
            )
            .add(
                Restrictions.eq("id", id)
            ),
        new DonatariaMapper()
    );
    Assert.notNull(donatariaDto, "No existe una donataria con el id indicado");
    return donatariaDto;
  }

  /**
   * Relies on insert and activate having left at most one row with activo true. If there is no
   * such row, it throws instead of returning null.
   */
  @Override
  public DonatariaDto findActive() {
    DonatariaDto donatariaDto = (DonatariaDto) queryOne(
        Query.select(getQueryContext().getDialect(), "donataria")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("id"))
                    .add(Projections.property("noAutorizacion"))
                    .add(Projections.property("fechaAutorizacion"))
                    .add(Projections.property("leyenda"))
                    .add(Projections.property("activo"))
            )
            .add(
                Restrictions.eq("activo", true)
            ),
        new DonatariaMapper()
    );
    Assert.notNull(donatariaDto, "No existe una donataria activa");
    return donatariaDto;
  }

  /**
   * Lists every donataria, active or not, in ascending id order.
   */
  @Override
  public List<DonatariaDto> findAll() {
    return queryList(
        Query.select(getQueryContext().getDialect(), "donataria")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("id"))
                    .add(Projections.property("noAutorizacion"))
                    .add(Projections.property("fechaAutorizacion"))
                    .add(Projections.property("leyenda"))
                    .add(Projections.property("activo"))
            )
            .orderAsc("id"),
        new DonatariaMapper()
    );
  }

  /**
   * Returns the objeto social with that id or throws. updateObjetoSocial and deleteObjetoSocial
   * use it as their existence check.
   */
  @Override
  public DonatariaObjetoSocialDto findObjetoSocialById(int id) {
    DonatariaObjetoSocialDto donatariaObjetoSocialDto = (DonatariaObjetoSocialDto) queryOne(
        Query.select(getQueryContext().getDialect(), "donatariaobjetosocial")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("id"))
                    .add(Projections.property("objetoSocial"))
            )
            .add(
                Restrictions.eq("id", id)
            ),
        new DonatariaObjetoSocialMapper()
    );
    Assert.notNull(donatariaObjetoSocialDto, "No existe una donataria con el id indicado");
    return donatariaObjetoSocialDto;
  }

  /**
   * Lists all objetos sociales in ascending id order.
   */
  @Override
  public List<DonatariaObjetoSocialDto> findAllObjetosSociales() {
    return queryList(
        Query.select(getQueryContext().getDialect(), "donatariaobjetosocial")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("id"))
                    .add(Projections.property("objetoSocial"))
            )
            .orderAsc("id"),
        new DonatariaObjetoSocialMapper()
    );
  }
}
