/*
 * Stores and reads carta porte records in the cartaporte table, keyed by the id of the ingreso
 * they belong to. insert and update validate the carta porte first. They then pass the ingreso,
 * its partidas and related CFDIs to the ingreso DAO from the injected data context, and only after
 * that write the cartaporte row. update reloads the stored row through findById and writes only
 * the columns whose values changed. findOptions reads the operators, and the tractor and trailer
 * plates, already recorded and returns them grouped in one options object.
 */
package com.belnovio.cofac.service.transporte;

import com.belnovio.cofac.config.CartaPorteDao;
import com.belnovio.cofac.dao.BaseQueryDao;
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

public class CartaPorteDaoImpl extends BaseQueryDao implements CartaPorteDao {

    /**
     * Gives insert and update access to the ingreso DAO, which saves or updates the ingreso that
     * owns the carta porte.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Spring's Assert throws IllegalArgumentException at the first bad field: fecha de carga must
     * be non-null, and each text field must hold non-whitespace text. Destino is not required; it
     * is normalized instead, so null becomes "" and " Monterrey " becomes "Monterrey". Because
     * update calls this before comparing, destino is compared in its trimmed form.
     */
    private void validate(CartaPorteDto dto) {
        Assert.notNull(dto.getFechaCarga(), "La fecha de carga es inválida");
        Assert.hasText(dto.getOperador(), "El operador es inválido");
        Assert.hasText(dto.getTractor(), "El tractor es inválido");
        Assert.hasText(dto.getPlacaTractor(), "La placa del tractor es inválida");
        Assert.hasText(dto.getRemolque(), "El remolque es invalido");
        Assert.hasText(dto.getPlacaRemolque(), "La placa del remolque es inválido");
        Assert.hasText(dto.getCantidad(), "La cantidad/unidad es inválida");
        Assert.hasText(dto.getPeso(), "El peso/medidas es inválido");
        Assert.hasText(dto.getDiceContiene(), "El contenido es inválido");
        Assert.hasText(dto.getOrigen(), "El origen es inválido");
        dto.setDestino(StringUtils.trimToEmpty(dto.getDestino()));
    }

    @Override
    public int insert(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados, CartaPorteDto cartaPorte) {
        // These checks and validate all run before saveWithDetails, so a bad carta porte throws
        // before this method writes anything. The id must be 0 because the real key comes from the
        // saved ingreso.
        Assert.notNull(cartaPorte, "El dto de la carta porte es nulo");
        Assert.isTrue(cartaPorte.getId() == 0, "El id de la carta porte es mayor que cero");
        validate(cartaPorte);

        // The carta porte shares the id of the ingreso it belongs to
        int ingresoId = dataContext.ingresoDao().saveWithDetails(ingreso, partidas, cfdiRelacionados);

        // Every column is written, including destino as trimmed by validate and incluircontrato as
        // a boolean.
        Query sql = Query.insert(getConnectionProvider().getDialect(), "cartaporte")
                .addValue("id", ingresoId)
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
                .addValue("incluircontrato", cartaPorte.isIncluirContrato());
        executeUpdate(sql);
        // The returned value is the ingreso's id, which is also the key of the new cartaporte row.
        return ingresoId;
    }

    @Override
    public void update(IngresoDto ingreso, List<PartidaIngresoDto> partidas, List<CfdiRelacionadoDto> cfdiRelacionados, CartaPorteDto cartaPorte) {
        Assert.notNull(cartaPorte, "El dto de la carta porte es nulo");
        // Update needs a positive id and an existing row. findById runs before updateWithDetails,
        // so a missing carta porte stops the call before the ingreso is touched.
        Assert.isTrue(cartaPorte.getId() > 0, "El id de la carta porte es cero");
        validate(cartaPorte);

        CartaPorteDto cartaPorteFromDb = findById(cartaPorte.getId());
        Assert.notNull(cartaPorteFromDb, "No existe carta porte con el id del ingreso proporcionado");
        // The ingreso and its details are updated even when no cartaporte column turns out to
        // differ.
        dataContext.ingresoDao().updateWithDetails(ingreso, partidas, cfdiRelacionados);

        // The SET list gets only the fields where Helper.isDiff reports a difference between the
        // stored and incoming values. For example, if only peso went from "10 t" to "12 t", the
        // statement sets peso alone.
        Query sql = Query.update(getConnectionProvider().getDialect(), "cartaporte");
        if (Helper.isDiff(cartaPorteFromDb.getFechaCarga(), cartaPorte.getFechaCarga())) {
            sql.addValue("fechacarga", cartaPorte.getFechaCarga());
        }
        if (Helper.isDiff(cartaPorteFromDb.getOperador(), cartaPorte.getOperador())) {
            sql.addValue("operador", cartaPorte.getOperador());
        }
        if (Helper.isDiff(cartaPorteFromDb.getTractor(), cartaPorte.getTractor())) {
            sql.addValue("tractor", cartaPorte.getTractor());
        }
        if (Helper.isDiff(cartaPorteFromDb.getPlacaTractor(), cartaPorte.getPlacaTractor())) {
            sql.addValue("placatractor", cartaPorte.getPlacaTractor());
        }
        if (Helper.isDiff(cartaPorteFromDb.getRemolque(), cartaPorte.getRemolque())) {
            sql.addValue("remolque", cartaPorte.getRemolque());
        }
        if (Helper.isDiff(cartaPorteFromDb.getPlacaRemolque(), cartaPorte.getPlacaRemolque())) {
            sql.addValue("placaremolque", cartaPorte.getPlacaRemolque());
        }
        if (Helper.isDiff(cartaPorteFromDb.getCantidad(), cartaPorte.getCantidad())) {
            sql.addValue("cantidad", cartaPorte.getCantidad());
        }
        if (Helper.isDiff(cartaPorteFromDb.getPeso(), cartaPorte.getPeso())) {
            sql.addValue("peso", cartaPorte.getPeso());
        }
        if (Helper.isDiff(cartaPorteFromDb.getDiceContiene(), cartaPorte.getDiceContiene())) {
            sql.addValue("dicecontiene", cartaPorte.getDiceContiene());
        }
        if (Helper.isDiff(cartaPorteFromDb.getOrigen(), cartaPorte.getOrigen())) {
            sql.addValue("origen", cartaPorte.getOrigen());
        }
        if (Helper.isDiff(cartaPorteFromDb.getDestino(), cartaPorte.getDestino())) {
            sql.addValue("destino", cartaPorte.getDestino());
        }
        // The contract flag is a boolean, so it is compared directly rather than through
        // Helper.isDiff.
        if (cartaPorteFromDb.isIncluirContrato() != cartaPorte.isIncluirContrato()) {
            sql.addValue("incluircontrato", cartaPorte.isIncluirContrato());
        }

        // When nothing differs, no values were added and the statement is skipped rather than sent
        // with an empty SET list. The id restriction is attached only here, after all values are
        // collected.
        if (sql.getValues().size() > 0) {
            sql.add(Restrictions.eq("id", cartaPorte.getId()));
            executeUpdate(sql);
        }
    }

    @Override
    public CartaPorteDto findById(int id) {
        // Selects every column of the row whose id equals the argument and maps it with
        // CartaPorteRowMapper. update treats a null result as a missing carta porte.
        Query sql = Query.select(getConnectionProvider().getDialect(), "cartaporte as e")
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
                        .add(Projections.property("e.incluircontrato")))
                .add(Restrictions.eq("e.id", id));
        return queryOne(sql, new CartaPorteRowMapper());
    }

    @Override
    public OpcionesParaCartaPorteDto findOptions() {
        List<String> operadores;
        Map<String, List<String>> tractores, remolques;

        // Each operator name appears once, in ascending order.
        Query sql = Query.select(getConnectionProvider().getDialect(), "cartaporte as e")
                .setProjection(Projections.distinct("e.operador"))
                .sortAsc("e.operador");
        operadores = queryStrings(sql);

        // Plates grouped by tractor
        sql = Query.select(getConnectionProvider().getDialect(), "cartaporte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.tractor"))
                        .add(Projections.property("e.placatractor")))
                .addGroupBy("e.tractor")
                .addGroupBy("e.placatractor");
        // Spring's JdbcTemplate returns each row as a map from column label to value. The loop
        // below reads those values back by column name.
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql.getSql(), sql.getArgs(), sql.getTypes());
        tractores = new HashMap<>();
        // Grouping on both tractor and plate yields each pair once, and this loop folds the pairs
        // into tractor → plates. Rows (T1, ABC) and (T1, XYZ) give {T1: [ABC, XYZ]}. No sort is
        // set, so plate order follows the row order, and HashMap key order is unspecified.
        for (Map<String, Object> row : rows) {
            String tractor = (String) row.get("tractor");
            String placa = (String) row.get("placatractor");
            List<String> placas = tractores.get(tractor);
            if (placas == null) {
                tractores.put(tractor, placas = new ArrayList<>());
            }
            placas.add(placa);
        }

        // Plates grouped by remolque
        sql = Query.select(getConnectionProvider().getDialect(), "cartaporte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.remolque"))
                        .add(Projections.property("e.placaremolque")))
                .addGroupBy("e.remolque")
                .addGroupBy("e.placaremolque");
        // Same folding as for tractors, this time keyed by remolque with its plates.
        rows = getJdbcTemplate().queryForList(sql.getSql(), sql.getArgs(), sql.getTypes());
        remolques = new HashMap<>();
        for (Map<String, Object> row : rows) {
            String tractor = (String) row.get("remolque");
            String placa = (String) row.get("placaremolque");
            List<String> placas = remolques.get(tractor);
            if (placas == null) {
                remolques.put(tractor, placas = new ArrayList<>());
            }
            placas.add(placa);
        }

        // Bundles the three lookups into one options object.
        OpcionesParaCartaPorteDto result = new OpcionesParaCartaPorteDto();
        result.setOperadores(operadores);
        result.setTractores(tractores);
        result.setRemolques(remolques);
        return result;
    }
}
