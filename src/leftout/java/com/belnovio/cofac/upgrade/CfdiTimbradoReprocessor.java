/*
 * Per company, finds ingreso rows issued after a fixed timestamp whose public.cfdigenerado row,
 * joined on uuid, has trs false. It then passes each row's xml_id, one at a time, to the progress
 * reporter's processCfdi. The count, each uuid and any error go to the listener log. isEnabled
 * returns false and the global phase is empty.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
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

public class CfdiTimbradoReprocessor extends CompanyUpdater {
    Map<Integer, List<String>> logsById = null;

    public CfdiTimbradoReprocessor(ApplicationContext ac) {
        super(NumericUtils.newBg(4.0301d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {
    }

    @Override
    public boolean isEnabled(){
        return false;
    }

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        // Obtener los ingresos posteriores al 25 de agosto del 2023
        var query = Query.select(schemaName, "ingreso as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.uuid"))
                        .add(Projections.property("e.xml_id"))
                        )
                .add(Restrictions.gt("e.fechaexpedicion", LocalDateTime.of(2023, Month.AUGUST, 25, 0,0,0)))
                .add(Restrictions.eq("c.trs", false))
                .leftJoin("public.cfdigenerado as c", "c.uuid", "e.uuid");
        // Columns are read by position in projection order, 1 for uuid and 2 for xml_id; by JDBC
        // rules a NULL xml_id arrives as 0.
        List<Pair<String, Integer>> cfdis = this.getNominaService().query(query, (resultSet, i) -> {
            var uuid = resultSet.getString(1);
            var xmlId = resultSet.getInt(2);
            return Pair.of(uuid, xmlId);
        });
        this.getListener().log("CFDIs encontrados timbrados con el PAC: " + cfdis.size());
        for(var uuidAndId: cfdis) {
            this.getListener().log("Procesando CFDI " + uuidAndId.getLeft());
            // Failures are caught for each CFDI separately: the stack trace is printed, the
            // message is logged, and the loop goes on to the next document.
            try {
                this.getProgressReporter().processCfdi(uuidAndId.getRight());
            }catch (Exception e){
                e.printStackTrace();
                this.getListener().log("Error: " + MonthNames.getErrorMessage(e));
            }
        }
    }
}
