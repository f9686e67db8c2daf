/*
 * Stores carta porte data as an extension of an ingreso record. insert first writes the ingreso,
 * partidas and related CFDIs through the ingreso DAO, then writes a cartaporte row keyed by the id
 * that call returns. update checks that the carta porte exists, updates the ingreso, and then
 * writes only the cartaporte columns whose values changed. Both methods run validate first, which
 * also normalizes destino. findById reads one row back and gives update its baseline values.
 * getOptions gathers the operators, tractors and trailers already stored so they can be offered
 * again.
 */
package com.belnovio.cofac.persistence.impl.jdbc.empresa.cartaporte;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.support.OpcionesParaCartaPorteDto;
import com.belnovio.cofac.mapper.cartaporte.CartaPorteRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CartaPorteService extends QueryDaoSupport implements com.belnovio.cofac.persistence.api.dao.empresa.cartaporte.CartaPorteService {

    /**
     * Supplies the ingreso DAO, so every carta porte insert or update also writes its ingreso
     * through that DAO.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Checks the fields that both insert and update require, and stops at the first missing one
     * with Spring Assert's IllegalArgumentException. Every check dereferences the DTO, so callers
     * must reject a null DTO before calling this.
     */
    private void validate(final CartaPorteDto cartaPorte)
    {
        Assert.notNull(cartaPorte.getFechaCarga(), "La fecha de carga es inválida");
        // hasText rejects null, empty and whitespace-only strings, so an operador of "   " fails
        // here just as null does.
        Assert.hasText(cartaPorte.getOperador(), "El operador es inválido");
        Assert.hasText(cartaPorte.getTractor(), "El tractor es inválido");
        Assert.hasText(cartaPorte.getPlacaTractor(), "La placa del tractor es inválida");
        Assert.hasText(cartaPorte.getRemolque(), "El remolque es invalido");
        Assert.hasText(cartaPorte.getPlacaRemolque(), "La placa del remolque es inválido");
        Assert.hasText(cartaPorte.getCantidad(), "La cantidad/unidad es inválida");
        Assert.hasText(cartaPorte.getPeso(), "El peso/medidas es inválido");
        Assert.hasText(cartaPorte.getDiceContiene(), "El contenido es inválido");
        Assert.hasText(cartaPorte.getOrigen(), "El origen es inválido");
        // Destino is the only text field left optional: it is normalized instead of asserted, so
        // null becomes "" and " X " becomes "X". Because inserted values are trimmed the same way,
        // update compares trimmed values with trimmed values.
        cartaPorte.setDestino(StringUtils.trimToEmpty(cartaPorte.getDestino()));
    }

    @Override
    public int insert(IngresoDto ingreso,
                      List<PartidaIngresoDto> partidas,
                      List<CfdiRelacionadoDto> cfdiRelacionados,
                      CartaPorteDto cartaPorte)
    {
        Assert.notNull(cartaPorte, "El dto de la carta porte es nulo");
        // A nonzero id means the DTO already names a stored record. The id actually used comes
        // from the ingreso insert below, not from the DTO.
        Assert.isTrue(cartaPorte.getId() == 0, "El id de la carta porte es mayor que cero");
        // Validation runs before any write, so a DTO with a missing field fails before the ingreso
        // row is inserted.
        validate(cartaPorte);
        // The carta porte shares its id with the ingreso it extends
        final int id = empresaDataContext.ingresoDao().insert(ingreso, partidas, cfdiRelacionados);
        // Every column is written, including incluircontrato and a destino that validate may have
        // turned into an empty string.
        executeUpdate(Query.insert(getQueryContext().getDialect(), "cartaporte")
                .addValue("id", id)
                .addValue("fechacarga", cartaPorte.getFechaCarga())
                .addValue("operador", cartaPorte.getOperador())
                .addValue("tractor", cartaPorte.getTractor())
                .addValue("placatractor", cartaPorte.getPlacaTractor())
                .addValue("remolque", cartaPorte.getRemolque())
                .addValue("placaremolque", cartaPorte.getPlacaRemolque())
                .addValue("cantidad", cartaPorte.getCantidad())
                .addValue("peso", cartaPorte.getPeso())
                .addValue("dicecontiene", cartaPorte.getDiceContiene())
                .addValue("origen", cartaPorte.getOrigen())
                .addValue("destino", cartaPorte.getDestino())
                .addValue("incluircontrato", cartaPorte.isIncluirContrato()));
        // The caller gets the ingreso id, which is also the key of the new cartaporte row.
        return id;
    }

    @Override
    public void update(IngresoDto ingreso,
                        List<PartidaIngresoDto> partidas,
                        List<CfdiRelacionadoDto> cfdiRelacionados,
                        CartaPorteDto cartaPorte)
    {
        Assert.notNull(cartaPorte, "El dto de la carta porte es nulo");
        Assert.isTrue(cartaPorte.getId() > 0, "El id de la carta porte es cero");
        validate(cartaPorte);
        // The stored row is loaded before the ingreso update, so a missing carta porte stops the
        // call before anything is written. The same row is the baseline for the comparisons below.
        final CartaPorteDto current = findById(cartaPorte.getId());
        Assert.notNull(current, "No existe carta porte con el id del ingreso proporcionado");
        empresaDataContext.ingresoDao().update(ingreso, partidas, cfdiRelacionados);
        final Query query = Query.update(getQueryContext().getDialect(), "cartaporte");
        // Each column is added only when Helper.isDiff reports that the new value differs from the
        // stored one, so unchanged fields are not rewritten.
        if (Helper.isDiff(current.getFechaCarga(), cartaPorte.getFechaCarga())) {
            query.addValue("fechacarga", cartaPorte.getFechaCarga());
        }
        if (Helper.isDiff(current.getOperador(), cartaPorte.getOperador())) {
            query.addValue("operador", cartaPorte.getOperador());
        }
        if (Helper.isDiff(current.getTractor(), cartaPorte.getTractor())) {
            query.addValue("tractor", cartaPorte.getTractor());
        }
        if (Helper.isDiff(current.getPlacaTractor(), cartaPorte.getPlacaTractor())) {
            query.addValue("placatractor", cartaPorte.getPlacaTractor());
        }
        if (Helper.isDiff(current.getRemolque(), cartaPorte.getRemolque())) {
            query.addValue("remolque", cartaPorte.getRemolque());
        }
        if (Helper.isDiff(current.getPlacaRemolque(), cartaPorte.getPlacaRemolque())) {
            query.addValue("placaremolque", cartaPorte.getPlacaRemolque());
        }
        if (Helper.isDiff(current.getCantidad(), cartaPorte.getCantidad())) {
            query.addValue("cantidad", cartaPorte.getCantidad());
        }
        if (Helper.isDiff(current.getPeso(), cartaPorte.getPeso())) {
            query.addValue("peso", cartaPorte.getPeso());
        }
        if (Helper.isDiff(current.getDiceContiene(), cartaPorte.getDiceContiene())) {
            query.addValue("dicecontiene", cartaPorte.getDiceContiene());
        }
        if (Helper.isDiff(current.getOrigen(), cartaPorte.getOrigen())) {
            query.addValue("origen", cartaPorte.getOrigen());
        }
        if (Helper.isDiff(current.getDestino(), cartaPorte.getDestino())) {
            query.addValue("destino", cartaPorte.getDestino());
        }
        if (current.isIncluirContrato() != cartaPorte.isIncluirContrato()) {
            query.addValue("incluircontrato", cartaPorte.isIncluirContrato());
        }
        // When no column differs, no statement is sent, which avoids an UPDATE with an empty SET
        // list. The id restriction is added only here, after the values, and limits the write to
        // this one record.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", cartaPorte.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public CartaPorteDto findById(final int id)
    {
        // Selects the thirteen stored columns of the row whose id matches and maps them with
        // CartaPorteRowMapper. update relies on this result as its baseline.
        return (CartaPorteDto) queryOne(Query.select(getQueryContext().getDialect(), "cartaporte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.fechacarga"))
                        .add(Projections.property("e.operador"))
                        .add(Projections.property("e.tractor"))
                        .add(Projections.property("e.placatractor"))
                        .add(Projections.property("e.remolque"))
                        .add(Projections.property("e.placaremolque"))
                        .add(Projections.property("e.cantidad"))
                        .add(Projections.property("e.peso"))
                        .add(Projections.property("e.dicecontiene"))
                        .add(Projections.property("e.origen"))
                        .add(Projections.property("e.destino"))
                        .add(Projections.property("e.incluircontrato"))
        ).add(Restrictions.eq("e.id", id)), new CartaPorteRowMapper());
    }

    @Override
    public OpcionesParaCartaPorteDto getOptions()
    {
        // Distinct operator names across all cartaporte rows, sorted ascending.
        final List<String> operadores = queryStrings(Query.select(getQueryContext().getDialect(), "cartaporte as e")
                .setProjection(Projections.distinct("e.operador")).orderAsc("e.operador"));
        // Grouping by both columns gives one row per distinct tractor and plate pair, so a tractor
        // stored with two different plates yields two rows.
        final Query queryTractores = Query.select(getQueryContext().getDialect(), "cartaporte as e")
                .setProjection(Projections.createList()
                    .add(Projections.property("e.tractor"))
                    .add(Projections.property("e.placatractor")))
                .addGroupBy("e.tractor")
                .addGroupBy("e.placatractor");
        final List<Map<String, Object>> dbTractores = getJdbcTemplate().queryForList(queryTractores.getSql(), queryTractores.getArgs(), queryTractores.getTypes());
        // Plates grouped by tractor
        final Map<String, List<String>> tractores = new HashMap<>();
        // Folds the pairs into a map from tractor to its plates. For rows (T1, ABC), (T1, XYZ),
        // (T2, DEF) the result is T1 → [ABC, XYZ] and T2 → [DEF]. The query has no ORDER BY, so
        // plates appear in whatever order the rows arrive.
        for (final Map<String, Object> row : dbTractores) {
            final String tractor = (String) row.get("tractor");
            final String placa = (String) row.get("placatractor");
            List<String> placas = tractores.get(tractor);
            if (placas == null) {
                placas = new ArrayList<>();
                tractores.put(tractor, placas);
            }
            placas.add(placa);
        }
        // Same pairing as for tractors, applied to trailers and their plates.
        final Query queryRemolques = Query.select(getQueryContext().getDialect(), "cartaporte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.remolque"))
                        .add(Projections.property("e.placaremolque")))
                .addGroupBy("e.remolque")
                .addGroupBy("e.placaremolque");
        final List<Map<String, Object>> dbRemolques = getJdbcTemplate().queryForList(queryRemolques.getSql(), queryRemolques.getArgs(), queryRemolques.getTypes());
        // Plates grouped by trailer
        final Map<String, List<String>> remolques = new HashMap<>();
        for (final Map<String, Object> row : dbRemolques) {
            final String remolque = (String) row.get("remolque");
            final String placa = (String) row.get("placaremolque");
            List<String> placas = remolques.get(remolque);
            if (placas == null) {
                placas = new ArrayList<>();
                remolques.put(remolque, placas);
            }
            placas.add(placa);
        }
        final OpcionesParaCartaPorteDto options = new OpcionesParaCartaPorteDto();
        options.setOperadores(operadores);
        options.setTractores(tractores);
        options.setRemolques(remolques);
        return options;
    }
}
