/*
 * Per company, rewrites the aplicapara value "Actividad Empresarial y Profesional" to "Actividad
 * Empresarial" in both ingreso and egreso, then deletes the configuracion row named __370__; the
 * global phase does nothing.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class AplicaParaValuesUpgrade extends CompanyUpdater {

    public AplicaParaValuesUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(2.39d), ac);
    }


    @Override
    protected void applyGlobalUpdate(){}

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        // Queries are scoped by the company id rather than the schema name, and the filter on the
        // old value means a second run finds no rows to change.
        Query q1 = Query.update(empresa.getId(), "ingreso")
                .addValue("aplicapara", "Actividad Empresarial")
                .add(Restrictions.eq("aplicapara","Actividad Empresarial y Profesional"));
        runQuery(q1);
        Query q2 = Query.update(empresa.getId(), "egreso")
                .addValue("aplicapara", "Actividad Empresarial")
                .add(Restrictions.eq("aplicapara","Actividad Empresarial y Profesional"));
        runQuery(q2);
        Query q3 = Query.delete(empresa.getId(), "configuracion")
                .add(Restrictions.eq("nombre", "__370__"));
        runQuery(q3);
    }
}
