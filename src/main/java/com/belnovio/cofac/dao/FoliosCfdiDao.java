/*
 * Manages folio ranges in the folioscfdi table, each identified by categoria and serie, with
 * folioInicial, folioFinal and ultimoFolioUsado tracking consumption. Inserts and updates first
 * reject any range that overlaps another with the same categoria and serie. New ids come from
 * cofac_sequence. Deletion is refused once any folio of the range has been used. The finders
 * select ranges by id or categoria, and findSeries and findFolioByKeys keep only ranges where
 * ultimoFolioUsado is still below folioFinal.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.config.FolioDao;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.FoliosCfdiRowMapper;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class FoliosCfdiDao extends BaseQueryDao implements FolioDao {
  @Override
  public int saveFolio(FoliosCfdiDto target) {
    // Rejects a new start that falls inside an existing range, with inclusive bounds: with 1–100
    // stored, a new 100–150 fails here because 1 <= 100 <= 100.
    Assert.isTrue(
      0 == queryInt(
        Query.select(getConnectionProvider().getDatabase(), "folioscfdi").setProjection(Projections.count("*"))
          .add(Restrictions.eq("categoria", target.getCategoria()))
          .add(Restrictions.eq("serie", target.getSerie()))
          .add(Restrictions.le("folioInicial", target.getFolioInicial()))
          .add(Restrictions.ge("folioFinal", target.getFolioInicial()))
      ),
      "El folio inicial del nuevo rango cae dentro de otro " +
        "rango existente para la serie '" + target.getSerie() + "'"
    );

    // Rejects the new range when it overlaps or encloses an existing range, with inclusive bounds.
    Assert.isTrue(
      0 == queryInt(
        Query.select(getConnectionProvider().getDatabase(), "folioscfdi").setProjection(Projections.count("*"))
          .add(Restrictions.eq("categoria", target.getCategoria()))
          .add(Restrictions.eq("serie", target.getSerie()))
          .add(Restrictions.le("folioInicial", target.getFolioFinal()))
          .add(Restrictions.ge("folioFinal", target.getFolioInicial()))
      ),
      "El folio final del nuevo rango cae dentro de otro " +
        "rango existente para la serie '" + target.getSerie() + "'"
    );

    // The id is read from the sequence before the insert so that the same value can be written and
    // returned.
    final int id = queryInt(Query.fromSequence(getConnectionProvider().getDatabase(), "cofac_sequence"));
    executeUpdate2(
      Query.insert(getConnectionProvider().getDatabase(), "folioscfdi")
        .addValue("id", id)
        .addValue("categoria", target.getCategoria())
        .addValue("serie", target.getSerie())
        .addValue("folioInicial", target.getFolioInicial())
        .addValue("folioFinal", target.getFolioFinal())
        .addValue("ultimoFolioUsado", target.getUltimoFolioUsado())
    );
    return id;
  }

  @Override
  public void updateFolio(FoliosCfdiDto target) {
    // The stored row is needed both to prove the id exists and to work out which columns changed.
    final FoliosCfdiDto exists = findFolio(target.getId());
    Assert.notNull(exists, "El rango de folios no existe con el id proporcionado");

    // These two checks repeat the insert rules but skip this row's own id; otherwise the range
    // would always overlap its own stored copy.
    Assert.isTrue(
      0 == queryInt(
        Query.select(getConnectionProvider().getDatabase(), "folioscfdi").setProjection(Projections.count("*"))
          .add(Restrictions.not(Restrictions.eq("id", target.getId())))
          .add(Restrictions.eq("categoria", target.getCategoria()))
          .add(Restrictions.eq("serie", target.getSerie()))
          .add(Restrictions.le("folioInicial", target.getFolioInicial()))
          .add(Restrictions.ge("folioFinal", target.getFolioInicial()))
      ),
      "El folio inicial del nuevo rango cae dentro de otro " +
        "rango existente para la serie '" + target.getSerie() + "'"
    );

    Assert.isTrue(
      0 == queryInt(
        Query.select(getConnectionProvider().getDatabase(), "folioscfdi").setProjection(Projections.count("*"))
          .add(Restrictions.not(Restrictions.eq("id", target.getId())))
          .add(Restrictions.eq("categoria", target.getCategoria()))
          .add(Restrictions.eq("serie", target.getSerie()))
          .add(Restrictions.le("folioInicial", target.getFolioFinal()))
          .add(Restrictions.ge("folioFinal", target.getFolioInicial()))
      ),
      "El folio final del nuevo rango cae dentro de otro " +
        "rango existente para la serie '" + target.getSerie() + "'"
    );

    // Only columns whose values differ are written; categoria is never written, so it keeps its
    // stored value even when the target carries another.
    final Query query = Query.update(getConnectionProvider().getDatabase(), "folioscfdi");
    if (Helper.isDiff(exists.getSerie(), target.getSerie())) {
      query.addValue("serie", target.getSerie());
    }
    if (exists.getFolioInicial() != target.getFolioInicial()) {
      query.addValue("folioinicial", target.getFolioInicial());
    }
    if (exists.getFolioFinal() != target.getFolioFinal()) {
      query.addValue("foliofinal", target.getFolioFinal());
    }
    if (exists.getUltimoFolioUsado() != target.getUltimoFolioUsado()) {
      query.addValue("ultimoFolioUsado", target.getUltimoFolioUsado());
    }
    // When nothing changed, no statement is run at all; the id restriction is added only when
    // there is something to update.
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", exists.getId()));
      executeUpdate2(query);
    }
  }

  @Override
  public void deleteFolio(int selected) {
    // An unknown id reads as 0 through queryInt, so the check passes and the delete then matches
    // no row.
    final int max = queryInt(
      Query.select(getConnectionProvider().getDatabase(), "folioscfdi").setProjection(Projections.property("ultimoFolioUsado")).add(Restrictions.eq("id", selected))
    );
    Assert.isTrue(
      max == 0,
      "No puede eliminar el rango de folios por que ya fueron utilizados algunos folios"
    );
    executeUpdate2(
      Query.delete(getConnectionProvider().getDatabase(), "folioscfdi").add(Restrictions.eq("id", selected))
    );
  }

  @Override
  public void setFolioRange(int id, int value) {
    // Writes ultimoFolioUsado as given, without checking it against the range bounds.
    executeUpdate2(
      Query.update(getConnectionProvider().getDatabase(), "folioscfdi").addValue("ultimoFolioUsado", value).add(Restrictions.eq("id", id))
    );
  }

  @Override
  public FoliosCfdiDto findFolio(int id) {
    return queryOne(
      Query.select(getConnectionProvider().getDatabase(), "folioscfdi")
        .setProjection(
          Projections.createList()
            .add(Projections.property("id"))
            .add(Projections.property("categoria"))
            .add(Projections.property("serie"))
            .add(Projections.property("folioInicial"))
            .add(Projections.property("folioFinal"))
            .add(Projections.property("ultimoFolioUsado"))
        )
        .add(Restrictions.eq("id", id)),
      new FoliosCfdiRowMapper()
    );
  }

  @Override
  public List<FoliosCfdiDto> findFoliosBySerie(final String tipo) {
    // Filters by categoria (the tipo argument), not by serie, and returns every range of that
    // categoria ordered by folioFinal ascending.
    Assert.notNull(tipo, "La categoria es inválida");
    return queryList(
      Query.select(getConnectionProvider().getDatabase(), "folioscfdi")
        .setProjection(
          Projections.createList()
            .add(Projections.property("id"))
            .add(Projections.property("categoria"))
            .add(Projections.property("serie"))
            .add(Projections.property("folioInicial"))
            .add(Projections.property("folioFinal"))
            .add(Projections.property("ultimoFolioUsado"))
        )
        .add(Restrictions.eq("categoria", tipo)).sortAsc("folioFinal"),
      new FoliosCfdiRowMapper()
    );
  }

  @Override
  public List<String> findSeries(final String categoria) {
    Assert.notNull(categoria, "La categoria es inválida");
    // Lists each serie once if it has at least one range with folios left: a 1–100 range with
    // ultimoFolioUsado 100 no longer counts.
    return queryList(
      Query.select(getConnectionProvider().getDatabase(), "folioscfdi as e")
        .setProjection(Projections.distinct("e.serie"))
        .add(Restrictions.ltProp("e.ultimofoliousado", "folioFinal"))
        .add(Restrictions.eq("e.categoria", categoria))
        .sortAsc("e.serie"),
      new StringRowMapper()
    );
  }

  @Override
  public FoliosCfdiDto findFolioByKeys(final String categoria, final String serie) {
    Assert.notNull(categoria, "La categoria es inválida");
    // Picks the open range with the lowest folioFinal: given open ranges 101–200 and 1–100 for the
    // same serie, 1–100 is returned, and null if none is open.
    return queryOne(
      Query.select(getConnectionProvider().getDatabase(), "folioscfdi").setProjection(
          Projections.createList()
            .add(Projections.property("id"))
            .add(Projections.property("categoria"))
            .add(Projections.property("serie"))
            .add(Projections.property("folioInicial"))
            .add(Projections.property("folioFinal"))
            .add(Projections.property("ultimoFolioUsado"))
        )
        .add(Restrictions.eq("categoria", categoria))
        .add(Restrictions.eq("serie", serie))
        .add(Restrictions.ltProp("ultimoFolioUsado", "folioFinal"))
        .sortAsc("folioFinal").setPageSize(1),
      new FoliosCfdiRowMapper()
    );
  }
}
