/*
 * Re-runs the sale print step for invoice rows in each company's ingreso table that were issued
 * strictly after a fixed cutoff and whose joined public.cfdigenerado row has trs equal to false.
 * It collects uuid and xml_id pairs through the system service and reports how many were found. It
 * then calls printVenta once per pair, so each row is handled on its own. There are no global
 * changes, and the update is not marked required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDateTime;
import java.time.Month;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationContext;

public class CfdiReprocessor extends DatabaseUpdate {

    public CfdiReprocessor(ApplicationContext context) {
        super(NumericUtils.newBg(4.0301), context);
    }

    Map<Integer, List<String>> codesByKey = null;

    @Override
    protected void applyGlobalChanges() {
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {
        Query query = Query.select(schema, "ingreso as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.uuid"))
                        .add(Projections.property("e.xml_id")))
                .add(Restrictions.gt("e.fechaexpedicion", LocalDateTime.of(2023, Month.AUGUST, 25, 0, 0, 0)))
                .add(Restrictions.eq("c.trs", Boolean.FALSE))
                .leftJoin("public.cfdigenerado as c", "c.uuid", "e.uuid");
        // Column 1 becomes the uuid used in messages, and column 2 becomes the id passed to
        // printVenta; by JDBC rules, getInt yields 0 when xml_id is null.
        List<Pair<String, Integer>> cfdiIds = getSystemService().queryList(query,
                (resultSet, rowNum) -> Pair.of(resultSet.getString(1), resultSet.getInt(2)));

        getListener().onMessage("CFDIs encontrados timbrados con el PAC: " + cfdiIds.size());

        for(Pair<String, Integer> pair : cfdiIds){
            getListener().onMessage("Procesando CFDI " + pair.getLeft());
            try{

                getUpdateService().printVenta(pair.getRight());

            } catch (Exception e) {
                // A failure is printed and reported, and the loop goes on, so one bad row does not
                // stop the rest of the schema.
                e.printStackTrace();

                getListener().onMessage("Error: " + CatalogConstants.errorMessage(e));

            }
        }
    }

    @Override
    public boolean isRequired() {
        return false;
    }
}
