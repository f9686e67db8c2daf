/*
 * Runs one global cleanup over the shared public schema and does nothing per company schema. It
 * first clears the system service cache while reporting progress through the listener. It then
 * drops the prepago table and two cfdigenerado columns, deletes cfdigenerado rows whose uuid
 * starts with a fixed prefix, and registers the CFDI template.
 */
package com.belnovio.cofac.migration4;

import static com.belnovio.common.util.NumericUtils.newBg;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;

import org.springframework.context.ApplicationContext;

import com.belnovio.cofac.util2.CatalogConstants;

public class CfdiCleanup extends DatabaseUpdate {

  public CfdiCleanup(final ApplicationContext context) {
    super(newBg(4.03), context);
  }

  @Override
  protected void applyGlobalChanges() {
    getListener().onMessage("Procesando notificaciones (puede tardar varios minutos)...");
    try {
      getSystemService().clearCache();
      getListener().onMessage("Terminado.");
    } catch (Exception e) {
      getListener().onMessage("Ocurrió un problema: " + CatalogConstants.errorMessage(e));
    }
    executeSql("drop table if exists public.prepago");
    dropColumnIfExists("public", "cfdigenerado", "fechacancelacion");
    dropColumnIfExists("public", "cfdigenerado", "notificadocancelacion");
    executeSql("delete from public.cfdigenerado where uuid like 'FFFFFFFF-%'");
    addCfdiTemplate();
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto companyDto, final String schema) {
  }
}
