/*
 * Rewrites the aplicapara value in each company's ingreso and egreso rows and removes one
 * configuracion entry, while the global step does nothing. Each update touches only rows that hold
 * exactly "Actividad Empresarial y Profesional", so rows with any other value or null stay as they
 * are.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.springframework.context.ApplicationContext;

public class AplicaparaUpdate extends DatabaseUpdate {
  public AplicaparaUpdate(ApplicationContext context) {
    super(NumericUtils.newBg(2.39), context);
  }

  @Override
  protected void applyGlobalChanges() {
  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    execute(
        Query.update(empresa.getId(), "ingreso")
            .addValue("aplicapara", "Actividad Empresarial")
            .add(Restrictions.eq("aplicapara", "Actividad Empresarial y Profesional")));
    execute(
        Query.update(empresa.getId(), "egreso")
            .addValue("aplicapara", "Actividad Empresarial")
            .add(Restrictions.eq("aplicapara", "Actividad Empresarial y Profesional")));
    // Removes the company's configuracion row named __370__. If no row matches, nothing is deleted
    // and no error follows.
    execute(
        Query.delete(empresa.getId(), "configuracion")
            .add(Restrictions.eq("nombre", "__370__")
        ));
  }
}
