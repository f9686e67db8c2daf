/*
 * Company updater whose global step processes notifications through the nomina service, then drops
 * the prepago table and two cfdigenerado columns. It also deletes cfdigenerado rows whose uuid
 * matches the pattern and reapplies the CFDI template; the per-schema step does nothing.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class NotificacionesCleanup extends CompanyUpdater {

   public NotificacionesCleanup(ApplicationContext applicationContext) {
      super(NumericUtils.newBg(4.030D), applicationContext);
   }

   @Override
   protected void applyGlobalUpdate() {
      getListener().log("Procesando notificaciones (puede tardar varios minutos)...");
      // A failure in processNotifications is only logged, so the table, column and row changes
      // below still run afterwards.
      try {
         getNominaService().processNotifications();
         getListener().log("Terminado.");
      }
      catch (Exception e) {
         getListener().log("Ocurrió un problema: " + MonthNames.describeError(e));
      }
      execute("drop table if exists public.prepago");
      dropColumnIfExists("public", "cfdigenerado", "fechacancelacion");
      dropColumnIfExists("public", "cfdigenerado", "notificadocancelacion");
      execute("delete from public.cfdigenerado where uuid like 'FFFFFFFF-%'");
      applyCfdiTemplate();
   }

   @Override
   protected void applyToSchema(EmpresaDto company, String schemaSuffix) {
   }
}
