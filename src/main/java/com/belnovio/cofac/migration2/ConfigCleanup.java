/*
 * Per company, this reads the count stored under the configuration key __707__, deletes that key's
 * rows from the company's configuracion table, and stores the count again as the JSON object {"0":
 * count} when it was positive. The global step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.restriction.Restrictions;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class ConfigCleanup extends DatabaseUpdate {
  public ConfigCleanup(final ApplicationContext context) {
    super(NumericUtils.newBg(2.9989), context);
  }

  @Override
  protected void applyGlobalChanges() {
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto company, final String esquemaEmpresa) {
    final int facturaPartidas = getTableService().countPorClave("__707__");
    execute(Query.delete(esquemaEmpresa, "configuracion")
        .add(Restrictions.eq("nombre", "__707__")));

    // A count of zero or less leaves the key absent after the delete.
    if (facturaPartidas > 0) {
      final JSONObject json = new JSONObject().put("0", facturaPartidas);
      getUpdateService().setConfiguracionObjeto("__707__", json);
    }
  }
}
