/*
 * Company updater that moves per-type document configuration out of each company schema and into
 * global settings. The global step deletes ten named configuracion entries, reapplies the quote,
 * CFDI and payroll templates, and stores a Nómina mapping under "__120__". The per-schema step
 * calls addTipoConfig for ten document types; each call may add a JSON entry and always deletes
 * its two schema settings. The collected JSON is then saved only if at least one type was enabled.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util.ReservedNameTokens;
import com.belnovio.common.util.NumericUtils;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

@SuppressWarnings("Duplicates")
public class TipoComprobanteConfig extends CompanyUpdater {
  public TipoComprobanteConfig(ApplicationContext applicationContext) {
    super(NumericUtils.newBg(4.000D), applicationContext);
  }

  @Override
  protected void applyGlobalUpdate() {
    execute("delete from public.configuracion where nombre = '__119__'");
    execute("delete from public.configuracion where nombre = '__120__'");
    execute("delete from public.configuracion where nombre = '__121__'");
    execute("delete from public.configuracion where nombre = '__122__'");
    execute("delete from public.configuracion where nombre = '__123__'");
    execute("delete from public.configuracion where nombre = '__124__'");
    execute("delete from public.configuracion where nombre = '__125__'");
    execute("delete from public.configuracion where nombre = '__126__'");
    execute("delete from public.configuracion where nombre = '__127__'");
    execute("delete from public.configuracion where nombre = '__128__'");
    applyQuoteTemplate();
    applyCfdiTemplate();
    applyPayrollTemplate();
    JSONObject json = new JSONObject().put("Nómina",
        new JSONObject().put("1", "Def_Nómina"));
    getNominaService().saveJson("__120__", json);
  }

  @Override
  protected void applyToSchema(EmpresaDto company, String schemaSuffix) {
    JSONObject json = new JSONObject();
    addTipoConfig(json, "Cotizacion", company, schemaSuffix, "__269__", "__259__");
    addTipoConfig(json, "Factura", company, schemaSuffix, "__270__", "__260__");
    addTipoConfig(json, "Honorarios", company, schemaSuffix, "__271__", "__261__");
    addTipoConfig(json, "Arrendamiento", company, schemaSuffix, "__272__", "__262__");
    addTipoConfig(json, "Nota de Crédito", company, schemaSuffix, "__273__", "__263__");
    addTipoConfig(json, "Donativo", company, schemaSuffix, "__274__", "__264__");
    addTipoConfig(json, "Escuelas", company, schemaSuffix, "__275__", "__265__");
    addTipoConfig(json, "Carta Porte", company, schemaSuffix, "__276__", "__266__");
    addTipoConfig(json, "Nómina", company, schemaSuffix, "__370__", "__267__");
    addTipoConfig(json, "Pago", company, schemaSuffix, "__371__", "__268__");
    // Skipped when no type's flag was true, so a company with no enabled types writes no JSON.
    if (json.length() > 0) {
      getProgressReporter().saveJson("__270__", json);
    }
  }

  /**
   * When the flag is enabled, the stored name is saved under a key joined from "__136__" and the
   * type plus the company id. With tipo "Factura" and id 7 the name is "Factura-7", and the JSON
   * gains "Factura": {"1": "Factura-7"}.
   */
  private void addTipoConfig(JSONObject json, String tipo, EmpresaDto company, String schemaSuffix, String valueName, String configName) {
    if (getSettingsService().getBooleanValue(configName)) {
      String nombreConfig = getSettingsService().getStringValue(valueName);
      String nombreTipoConfig = tipo + "-" + Integer.toString(company.getId());
      String tipoConfigKey = ReservedNameTokens.join("__136__", nombreTipoConfig);
      getNominaService().saveString(tipoConfigKey, nombreConfig);
      json.put(tipo, new JSONObject().put("1", nombreTipoConfig));
    }
    // Runs whether or not the flag was set, so both settings are removed from the schema in every
    // case.
    String sql = "delete from " + schemaSuffix + ".configuracion where nombre in ('" + configName + "', '" + valueName + "')";
    execute(sql);
  }

}
