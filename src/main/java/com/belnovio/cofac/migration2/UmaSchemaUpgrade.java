/*
 * Creates the shared public.uma table if it is absent, imports UMA data for 2016 through 2019, and
 * refreshes four payroll formulas, each preceded by a listener message. Per company schema it
 * recalculates venta.subtotal from the sum of its productoventa importe values.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class UmaSchemaUpgrade extends DatabaseUpdate {

  public UmaSchemaUpgrade(final ApplicationContext applicationContext) {
    super(NumericUtils.newBg(2.9964), applicationContext);
  }

  @Override
  protected void applyGlobalChanges() {
    final var appService = getFormulaService();
    if (!tableExists("public", "uma")) {
      var sb = new StringBuilder();
      sb.append("create table public.uma(");
      sb.append("  id int primary key,");
      sb.append("  desde timestamp not null,");
      sb.append("  hasta timestamp not null,");
      sb.append("  diario decimal(16,6) not null,");
      sb.append("  mensual decimal(16,6) not null,");
      sb.append("  anual decimal(16,6) not null)");
      executeSql(sb.toString());
    }
    getListener().onMessage("Actualizando UMA");
    // The import runs once per year in ascending order. Each call receives the system service, the
    // formula service and the listener used for progress messages.
    CofacCatalogSync.importUma(getSystemService(), appService, 2016, getListener());
    CofacCatalogSync.importUma(getSystemService(), appService, 2017, getListener());
    CofacCatalogSync.importUma(getSystemService(), appService, 2018, getListener());
    CofacCatalogSync.importUma(getSystemService(), appService, 2019, getListener());
    getListener().onMessage("Actualizando fórmula para nómina...");
    addPayrollFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para el cálculo de asimilables...");
    addAsimilablesFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para finiquito...");
    addFinalSettlementFormulaUpdate();
    getListener().onMessage("Actualizando fórmula para aguinaldo...");
    addSeveranceFormulaUpdate();

  }

  @Override
  protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    // The subtotal becomes the sum of importe over each sale's productoventa rows. For example,
    // lines of 10.00 and 15.50 give 25.50. Only rows whose stored value differs are updated, and
    // sales with no productoventa rows have no match in the join, so they are left untouched.
    executeSql("update " + schema + ".venta set subtotal = e.suma" + " from ("
        + "select venta_id, sum(importe) as suma from " + schema
        + ".productoventa group by venta_id" + ") e where venta.id = e.venta_id "
        + "and venta.subtotal != e.suma");
  }

}
