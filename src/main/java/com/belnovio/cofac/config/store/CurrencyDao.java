/*
 * Keeps the moneda table, keyed by codigo, with the enteros, decimales, alias, nodecimales and
 * variacion columns. save and update run the same input checks. save then rejects a code that
 * already exists, and update rejects one that does not, loading the stored row with findByCode and
 * writing only the changed columns. The read methods project the same six columns, map them with
 * MonedaMapper and sort the list forms by code. findAllAsMap indexes findAll's list by code.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.MonedaDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.MonedaMapper;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class CurrencyDao extends BaseQueryDao implements MonedaDao {


    /**
     * Input rules: the code must be text of exactly 3 characters, so "US" or "EURO" fail.
     * noDecimales must be 0 or more, and variacion must be non-null and pass NumericUtils.gteZero.
     * Any failure throws IllegalArgumentException before the table is read.
     */
    @Override
    public MonedaDto save(MonedaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getCodigo(), "El código es inválido");
        Assert.isTrue(dto.getCodigo().length() == 3, "El código de la moneda debe ser de 3 caracteres");
        Assert.isTrue(dto.getNoDecimales()>=0, "El número de decimales soportados debe ser igual o mayor que cero");
        Assert.isTrue(dto.getVariacion()!= null && NumericUtils.gteZero(dto.getVariacion()),
                "El % de variación debe ser igual o mayor que cero");


        // Counts rows with this code and allows the insert only when the count is 0, so a repeated
        // code fails with an exception instead of adding a second row.
        int x = queryInt(Query.select("moneda")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("codigo", dto.getCodigo())));
        Assert.isTrue(x== 0, "La moneda ya existe con el código proporcionado");

        executeUpdate(Query.insert("moneda")
                .addValue("codigo", dto.getCodigo())
                .addValue("enteros", dto.getEnteros())
                .addValue("decimales", dto.getDecimales())
                .addValue("alias", dto.getAlias())
                .addValue("nodecimales", dto.getNoDecimales())
                .addValue("variacion", dto.getVariacion())
        );

        // The dto is returned as it was passed in; nothing is read back from the table after the
        // insert.
        return dto;
    }

    @Override
    public void update(final MonedaDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getCodigo(), "El código es inválido");
        Assert.isTrue(dto.getCodigo().length() == 3, "El código de la moneda debe ser de 3 caracteres");
        Assert.isTrue(dto.getNoDecimales()>=0, "El número de decimales soportados debe ser igual o mayor que cero");
        Assert.isTrue(dto.getVariacion()!= null && NumericUtils.gteZero(dto.getVariacion()),
                "El % de variación debe ser igual o mayor que cero");

        // The stored row is the baseline for deciding which columns to rewrite, and it must exist.
        MonedaDto target = findByCode(dto.getCodigo());

        Assert.notNull(target, "La moneda no existe con el código proporcionado");

        Query q = Query.update("moneda");
        if (Helper.isDiff(target.getEnteros(), dto.getEnteros())) {
            q.addValue("enteros", dto.getEnteros());
        }
        if (Helper.isDiff(target.getDecimales(), dto.getDecimales())) {
            q.addValue("decimales", dto.getDecimales());
        }
        if (Helper.isDiff(target.getAlias(), dto.getAlias())) {
            q.addValue("alias", dto.getAlias());
        }
        if (target.getNoDecimales() != dto.getNoDecimales()) {
            q.addValue("nodecimales", dto.getNoDecimales());
        }
        if (Helper.isDiff(target.getVariacion(), dto.getVariacion())) {
            q.addValue("variacion", dto.getVariacion());
        }

        // Only differing columns were added, so when nothing changed no update runs. The code
        // restriction is attached just before execution and limits the update to this one
        // currency.
        if (q.getValues().size() > 0) {
            q.add(Restrictions.eq("codigo", dto.getCodigo()));
            executeUpdate(q);
        }

    }

    /**
     * Requires the code to have text, and makes no existence check before deleting.
     */
    @Override
    public void deleteByCode(String codigo) {
        Assert.hasText(codigo, "El código es inválido");
        executeUpdate(Query.delete("moneda").add(Restrictions.eq("codigo", codigo)));

    }

    @Override
    public List<MonedaDto> findAll() {
        return queryList(
                Query.select("moneda as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.codigo"))
                                .add(Projections.property("e.enteros"))
                                .add(Projections.property("e.decimales"))
                                .add(Projections.property("e.alias"))
                                .add(Projections.property("e.nodecimales"))
                                .add(Projections.property("e.variacion"))
                        )
                        .sortAsc("e.codigo"),
                new MonedaMapper()
        );    }

    /**
     * Differs from findAll only by the negated equality restriction on e.codigo; the columns,
     * mapper and ascending order are the same.
     */
    @Override
    public List<MonedaDto> findAllActive() {
        // excluimos XXX
        return queryList(
                Query.select("moneda as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.codigo"))
                                .add(Projections.property("e.enteros"))
                                .add(Projections.property("e.decimales"))
                                .add(Projections.property("e.alias"))
                                .add(Projections.property("e.nodecimales"))
                                .add(Projections.property("e.variacion"))
                        )
                .add(Restrictions.not(Restrictions.eq("e.codigo", "XXX")))
                .sortAsc("e.codigo"),
                new MonedaMapper()
        );    }

    /**
     * update passes this result straight into Assert.notNull, so a null result surfaces there as
     * its not-found error.
     */
    @Override
    public MonedaDto findByCode(String code) {
        return queryOne(
                Query.select("moneda as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.codigo"))
                                .add(Projections.property("e.enteros"))
                                .add(Projections.property("e.decimales"))
                                .add(Projections.property("e.alias"))
                                .add(Projections.property("e.nodecimales"))
                                .add(Projections.property("e.variacion"))
                        )
                        .add(Restrictions.eq("e.codigo", code))
                 ,
                new MonedaMapper()
        );
    }

    /**
     * Builds a code-to-currency map from findAll's sorted list. If two rows shared a code, the
     * later one in code order would replace the earlier. An empty table gives an empty map.
     */
    @Override
    public Map<String, MonedaDto> findAllAsMap() {
        List<MonedaDto> tmp = findAll();
        Map<String, MonedaDto> tmpMap = new HashMap<String, MonedaDto>();
        for (MonedaDto dto : tmp) {
            tmpMap.put(dto.getCodigo(), dto);
        }
        return tmpMap;
    }

}
