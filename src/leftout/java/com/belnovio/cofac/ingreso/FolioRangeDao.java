/*
 * Stores and queries CFDI folio ranges in the folioscfdi table, where each row holds a categoria,
 * a serie, the bounds folioInicial and folioFinal, and the last folio used. Create and update both
 * refuse a range whose bounds collide with another row of the same categoria and serie. Delete
 * refuses a range once a folio has been used. The lookups treat a range as still open while
 * ultimoFolioUsado is below folioFinal.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.data.dao.empresa.FolioRangeService;
import com.belnovio.cofac.data.mapper.common.ClienteNameMapper;
import com.belnovio.cofac.mapper.partida.FolioRangeRowMapper;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.util.Assert;

public class FolioRangeDao extends QueryDaoSupport implements FolioRangeService {
	
	@Override
	public int createRange(FoliosCfdiDto dto) {
		// Counts rows of the same categoria and serie whose span contains the new start. With
		// 1–100 stored, a new 50–150 counts one row and fails here with the first message. A new
		// 100–150 also fails, because both bounds are compared inclusively.
		Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("categoria", dto.getCategoria()))
			.add(Restrictions.eq("serie", dto.getSerie()))
			.add(Restrictions.le("folioInicial", dto.getFolioInicial()))
			.add(Restrictions.ge("folioFinal", dto.getFolioInicial()))) == 0,
			"El folio inicial del nuevo rango cae dentro de otro rango existente para la serie '" + dto.getSerie() + "'");
		// Rejects a range that overlaps or encloses a stored one: with 1–100 stored, 0–200 fails.
		Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.count("*"))
			.add(Restrictions.eq("categoria", dto.getCategoria()))
			.add(Restrictions.eq("serie", dto.getSerie()))
			.add(Restrictions.le("folioInicial", dto.getFolioFinal()))
			.add(Restrictions.ge("folioFinal", dto.getFolioInicial()))) == 0,
			"El folio final del nuevo rango cae dentro de otro rango existente para la serie '" + dto.getSerie() + "'");
		// The id is drawn from cofac_sequence before the insert, and it is the value returned to
		// the caller.
		int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
		// ultimoFolioUsado is written as given, so the caller decides where consumption of the
		// range starts.
		executeUpdate(Query.insert(getQueryContext().getDialect(), "folioscfdi")
			.addValue("id", id)
			.addValue("categoria", dto.getCategoria())
			.addValue("serie", dto.getSerie())
			.addValue("folioInicial", dto.getFolioInicial())
			.addValue("folioFinal", dto.getFolioFinal())
			.addValue("ultimoFolioUsado", dto.getUltimoFolioUsado()));
		return id;
	}

	@Override
	public void updateRange(FoliosCfdiDto dto) {
		// The stored row is loaded first so that only the columns whose values differ are written
		// further down.
		FoliosCfdiDto e = findById(dto.getId());
		Assert.notNull(e, "El rango de folios no existe con el id proporcionado");
		// These are the same two checks as in createRange, but the row itself is excluded by id.
		// Otherwise, shrinking 1–100 to 1–80 would collide with its own stored bounds.
		Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.count("*"))
			.add(Restrictions.not(Restrictions.eq("id", dto.getId())))
			.add(Restrictions.eq("categoria", dto.getCategoria()))
			.add(Restrictions.eq("serie", dto.getSerie()))
			.add(Restrictions.le("folioInicial", dto.getFolioInicial()))
			.add(Restrictions.ge("folioFinal", dto.getFolioInicial()))) == 0,
			"El folio inicial del nuevo rango cae dentro de otro rango existente para la serie '" + dto.getSerie() + "'");
		Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.count("*"))
			.add(Restrictions.not(Restrictions.eq("id", dto.getId())))
			.add(Restrictions.eq("categoria", dto.getCategoria()))
			.add(Restrictions.eq("serie", dto.getSerie()))
			.add(Restrictions.le("folioInicial", dto.getFolioFinal()))
			.add(Restrictions.ge("folioFinal", dto.getFolioInicial()))) == 0,
			"El folio final del nuevo rango cae dentro de otro rango existente para la serie '" + dto.getSerie() + "'");
		// Values are added only when they differ from the stored row, and categoria is not among
		// the columns written.
		Query query = Query.update(getQueryContext().getDialect(), "folioscfdi");
		if (Helper.isDiff(e.getSerie(), dto.getSerie())) {
			query.addValue("serie", dto.getSerie());
		}
		if (e.getFolioInicial() != dto.getFolioInicial()) {
			query.addValue("folioinicial", dto.getFolioInicial());
		}
		if (e.getFolioFinal() != dto.getFolioFinal()) {
			query.addValue("foliofinal", dto.getFolioFinal());
		}
		if (e.getUltimoFolioUsado() != dto.getUltimoFolioUsado()) {
			query.addValue("ultimoFolioUsado", dto.getUltimoFolioUsado());
		}
		// When nothing differs, no statement runs at all. The id restriction is attached only
		// here, after the changed values are known.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", e.getId()));
			executeUpdate(query);
		}
	}

	@Override
	public void deleteRange(int id) {
		// a range can only be removed while none of its folios has been used
		Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.property("ultimoFolioUsado"))
			.add(Restrictions.eq("id", id))) == 0,
			"No puede eliminar el rango de folios por que ya fueron utilizados algunos folios"
		);
		// This is reached only when the stored ultimoFolioUsado read above equals 0.
		executeUpdate(Query.delete(getQueryContext().getDialect(), "folioscfdi")
			.add(Restrictions.eq("id", id)));
	}

	@Override
	public void updateUltimoFolioUsado(int id, int ultimoFolioUsado) {
		// Writes the value directly, with no check against the range bounds or that the id exists.
		// An unknown id matches and changes no row.
		executeUpdate(Query.update(getQueryContext().getDialect(), "folioscfdi")
			.addValue("ultimoFolioUsado", ultimoFolioUsado)
			.add(Restrictions.eq("id", id)));
	}

	@Override
	public FoliosCfdiDto findById(int id) {
		// Selects the six columns that FolioRangeRowMapper turns into the DTO, for the single row
		// with this id.
		return queryOne(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.createList()
				.add(Projections.property("id"))
				.add(Projections.property("categoria"))
				.add(Projections.property("serie"))
				.add(Projections.property("folioInicial"))
				.add(Projections.property("folioFinal"))
				.add(Projections.property("ultimoFolioUsado")))
			.add(Restrictions.eq("id", id)), new FolioRangeRowMapper());
	}

	@Override
	public List<FoliosCfdiDto> findByCategoria(String categoria) {
		Assert.notNull(categoria, "La categoria es inválida");
		// Lists every range of the categoria, open or used up, ordered by folioFinal ascending.
		return queryList(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.createList()
				.add(Projections.property("id"))
				.add(Projections.property("categoria"))
				.add(Projections.property("serie"))
				.add(Projections.property("folioInicial"))
				.add(Projections.property("folioFinal"))
				.add(Projections.property("ultimoFolioUsado")))
			.add(Restrictions.eq("categoria", categoria))
				.orderAsc("folioFinal"), new FolioRangeRowMapper());
	}

	@Override
	public List<String> findSeriesByCategoria(String categoria) {
		Assert.notNull(categoria, "La categoria es inválida");
		// Returns each serie once if at least one of its ranges still has folios left, sorted by
		// serie. A range 1–100 with ultimoFolioUsado 100 no longer counts, while one at 99 does.
		return queryList(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.distinct("serie"))
			.add(Restrictions.ltProp("ultimoFolioUsado", "folioFinal"))
			.add(Restrictions.eq("categoria", categoria))
				.orderAsc("serie"), new ClienteNameMapper());
	}

	@Override
	public FoliosCfdiDto findFirstAvailable(String categoria, String serie) {
		Assert.notNull(categoria, "La categoria es inválida");
		// Picks the open range with the lowest folioFinal for the categoria and serie, limited to
		// one row. With 1–100 used up to 100 and 101–200 used up to 120, it returns 101–200. Only
		// categoria is asserted non-null.
		return queryOne(Query.select(getQueryContext().getDialect(), "folioscfdi")
			.setProjection(Projections.createList()
				.add(Projections.property("id"))
				.add(Projections.property("categoria"))
				.add(Projections.property("serie"))
				.add(Projections.property("folioInicial"))
				.add(Projections.property("folioFinal"))
				.add(Projections.property("ultimoFolioUsado")))
			.add(Restrictions.eq("categoria", categoria))
				.add(Restrictions.eq("serie", serie))
			.add(Restrictions.ltProp("ultimoFolioUsado", "folioFinal"))
				.orderAsc("folioFinal")
				.setPageSize(1),
			new FolioRangeRowMapper());
	}
}
