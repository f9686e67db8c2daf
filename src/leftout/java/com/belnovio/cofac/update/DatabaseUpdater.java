/*
 * Builds the ordered list of update steps and, once injection is done, runs three phases in turn:
 * a one-time per-company correction, the pending update steps with a forced backup first, and a
 * check of the stored license fields that ends in a LicenseInfo. runUpdate fetches license data
 * from a remote client, checks it and writes it to the same configuration keys that loadLicense
 * later reads. All shared state lives in SwingConfigService values: a completion flag, the current
 * schema version and the license keys. Progress is shown through LogDialog windows driven with
 * SwingInvoker.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.update.spi.UpdateStep;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.cofac.migration.nomina.IvaEgresoDropUpgrade;
import com.belnovio.cofac.migration.nomina.ConfiguracionCorreoMigration;
import com.belnovio.cofac.migration.nomina.PolizaMovimientoTypesUpgrade;
import com.belnovio.cofac.migration.nomina.PolizaNumeroMigration;
import com.belnovio.cofac.migration.nomina.CuentaCorreoUpgrade;
import com.belnovio.cofac.migration.nomina.CalculoImpuestosMigration;
import com.belnovio.cofac.migration.nomina.Version237Upgrade;
import com.belnovio.cofac.migration.nomina.FiniquitoMigration;
import com.belnovio.cofac.migration.nomina.AplicaParaValuesUpgrade;
import com.belnovio.cofac.update.spi.catalog.ClavesPrimariasCatalog;
import com.belnovio.cofac.update.spi.catalog.ColumnasFiscalesCatalog;
import com.belnovio.cofac.update.spi.catalog.IndicesCatalog;
import com.belnovio.cofac.update.spi.catalog.TablasSatCatalog;
import com.belnovio.cofac.update.spi.catalog.CatalogosCatalog;
import com.belnovio.cofac.update.spi.catalog.MonedaCatalog;
import com.belnovio.cofac.update.spi.catalog.ClienteCatalog;
import com.belnovio.cofac.update.spi.catalog.UnidadCatalog;
import com.belnovio.cofac.update.spi.catalog.ImpuestoCatalog;
import com.belnovio.cofac.update.spi.catalog.ProveedorCatalog;
import com.belnovio.cofac.update.spi.data.ContribucionesMigration;
import com.belnovio.cofac.update.spi.data.ReportesMigration;
import com.belnovio.cofac.update.spi.data.IndicesFiscalesMigration;
import com.belnovio.cofac.update.spi.data.TimbresMigration;
import com.belnovio.cofac.update.spi.data.SaldosMigration;
import com.belnovio.cofac.update.spi.data.EstadosMigration;
import com.belnovio.cofac.update.spi.data.MonedasMigration;
import com.belnovio.cofac.update.spi.data.SeriesMigration;
import com.belnovio.cofac.update.spi.data.FoliosMigration;
import com.belnovio.cofac.update.spi.data.TarifasMigration;
import com.belnovio.cofac.update.spi.fix.RetencionesFixMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosNominaMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosPercepcionesMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosDeduccionesMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosOtrosPagosMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosIncapacidadesMigration;
import com.belnovio.cofac.migration.conceptos.FestivoConceptosMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosHorasMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosVacacionesMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosAguinaldoMigration;
import com.belnovio.cofac.update.spi.nomina.ConceptosPrimaMigration;
import com.belnovio.cofac.update.spi.general.CorreoGeneralMigration;
import com.belnovio.cofac.update.spi.general.DomicilioGeneralMigration;
import com.belnovio.cofac.update.spi.general.ClienteGeneralMigration;
import com.belnovio.cofac.update.spi.general.ProveedorGeneralMigration;
import com.belnovio.cofac.update.spi.general.EmpresaGeneralMigration;
import com.belnovio.cofac.update.spi.general.FacturaGeneralMigration;
import com.belnovio.cofac.update.spi.general.SerieGeneralMigration;
import com.belnovio.cofac.update.spi.general.FolioGeneralMigration;
import com.belnovio.cofac.update.spi.general.ImpuestoGeneralMigration;
import com.belnovio.cofac.update.spi.general.UnidadGeneralMigration;
import com.belnovio.cofac.upgrade.steps.ProductColumnsUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoUnidadesUpgrade;
import com.belnovio.cofac.upgrade.steps.PaymentFolioUpgrade;
import com.belnovio.cofac.upgrade.steps.ConfigFlagsUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoImpuestosUpgrade;
import com.belnovio.cofac.upgrade.steps.HolidayPayrollUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoFormasPagoUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoMonedasUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoRegimenUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoUsosUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoEstadosUpgrade;
import com.belnovio.cofac.update.spi.steps.CatalogoPaisesUpgrade;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeD;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeJ;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeR;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeY;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAf;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeB;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeG;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeN;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeV;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAb;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeC;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeH;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeP;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeW;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAd;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeL;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeT;
import com.belnovio.cofac.update.spi.steps.PreCalculoHost;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAh;
import com.belnovio.cofac.update.spi.steps.ReglasFiniquitoUpgrade;
import com.belnovio.cofac.update.spi.steps.ReglasAplicarUpgrade;
import com.belnovio.cofac.update.spi.steps.ReglasRetencionesUpgrade;
import com.belnovio.cofac.update.spi.steps.ReglasPlantillaUpgrade;
import com.belnovio.cofac.update.spi.steps.ReglasCotizacionUpgrade;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeI;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeQ;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeX;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAe;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeA;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeF;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeM;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeU;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAa;
import com.belnovio.cofac.update.spi.steps.ExcelSendTask;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeO;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAc;
import com.belnovio.cofac.update.spi.steps.CaptchaCallback2;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeE;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeK;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeS;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeZ;
import com.belnovio.cofac.update.spi.steps.AjusteUpgradeAg;
import com.belnovio.cofac.update.spi.steps.ReglasNominaUpgrade;
import com.belnovio.cofac.update.spi.steps.ReglasAguinaldoUpgrade;
import com.belnovio.cofac.update.spi.steps.JsonExtrasHelper;
import com.belnovio.cofac.update.spi.steps.ReglasCfdiUpgrade;
import com.belnovio.cofac.update.spi.steps.ReglasAsimilablesUpgrade;
import com.belnovio.cofac.update.spi.steps.DistribucionController;
import com.belnovio.cofac.update.spi.misc.ArchivosUpgrade;
import com.belnovio.cofac.update.spi.misc.BancosUpgrade;
import com.belnovio.cofac.update.spi.misc.ClienteUpgrade;
import com.belnovio.cofac.update.spi.misc.DomicilioUpgrade;
import com.belnovio.cofac.update.spi.misc.EmpresaUpgrade;
import com.belnovio.cofac.update.spi.misc.FacturaUpgrade;
import com.belnovio.cofac.upgrade.NominaRegistroPatronalUpgrade;
import com.belnovio.cofac.upgrade.TipoComprobanteConfig;
import com.belnovio.cofac.upgrade.BaseSetupUpgrade;
import com.belnovio.cofac.upgrade.ImpuestosJsonUpgrade;
import com.belnovio.cofac.upgrade.CodigoPostalEstadoUpgrade;
import com.belnovio.cofac.upgrade.PersonaNombreMigration;
import com.belnovio.cofac.upgrade.RetencionPagoConstraintsUpgrade;
import com.belnovio.cofac.upgrade.CfdiNombreColumnsUpgrade;
import com.belnovio.cofac.upgrade.NotificacionesCleanup;
import com.belnovio.cofac.upgrade.CfdiTimbradoReprocessor;
import com.belnovio.cofac.config.SwingConfigService;
import com.belnovio.cofac.egreso.BackupService;
import com.belnovio.cofac.egreso.LicenseClient;
import com.belnovio.cofac.dialogs.LogDialog;
import com.belnovio.cofac.ui.log.LogAppender;
import com.belnovio.cofac.egreso.importacion.proceso.ProcessRunner;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Gives UpdaterBase its step list and overrides license loading and the remote update. getContext
 * and setLicense come from the base class.
 */
public class DatabaseUpdater extends UpdaterBase {
  static Log LOG = LogFactory.getLog(DatabaseUpdater.class);
  @Autowired
  private ApplicationContext applicationContext;

  /**
   * Each call returns a fresh list of new step instances. List order is the order in which
   * loadLicense applies pending steps, and the last pending entry's version is logged as the
   * target. Every entry must also be a CompanyUpdater, because loadLicense casts each pending step
   * to it; a step that is not one would throw ClassCastException partway through the update.
   */
  @Override
  public List<UpdateStep> getUpdates() {
    List<UpdateStep> updates = new ArrayList<>();

    // Steps are picked by version, not by position, so a step runs only when its version exceeds
    // the stored one. Position decides which pending step runs first and which version is stored
    // last.
    updates.add(new IvaEgresoDropUpgrade(applicationContext));
    updates.add(new ConfiguracionCorreoMigration(applicationContext));
    updates.add(new PolizaMovimientoTypesUpgrade(applicationContext));
    updates.add(new PolizaNumeroMigration(applicationContext));
    updates.add(new CuentaCorreoUpgrade(applicationContext));
    updates.add(new CalculoImpuestosMigration(applicationContext));
    updates.add(new Version237Upgrade(applicationContext));
    updates.add(new FiniquitoMigration(applicationContext));
    updates.add(new AplicaParaValuesUpgrade(applicationContext));
    updates.add(new ClavesPrimariasCatalog(applicationContext));
    updates.add(new ColumnasFiscalesCatalog(applicationContext));
    updates.add(new IndicesCatalog(applicationContext));
    updates.add(new TablasSatCatalog(applicationContext));
    updates.add(new CatalogosCatalog(applicationContext));
    updates.add(new ClienteCatalog(applicationContext));
    updates.add(new ProveedorCatalog(applicationContext));
    updates.add(new UnidadCatalog(applicationContext));
    updates.add(new ImpuestoCatalog(applicationContext));
    updates.add(new MonedaCatalog(applicationContext));
    updates.add(new ContribucionesMigration(applicationContext));
    updates.add(new ReportesMigration(applicationContext));
    updates.add(new IndicesFiscalesMigration(applicationContext));
    updates.add(new TimbresMigration(applicationContext));
    updates.add(new SaldosMigration(applicationContext));
    updates.add(new EstadosMigration(applicationContext));
    updates.add(new MonedasMigration(applicationContext));
    updates.add(new SeriesMigration(applicationContext));
    updates.add(new FoliosMigration(applicationContext));
    updates.add(new TarifasMigration(applicationContext));
    updates.add(new RetencionesFixMigration(applicationContext));
    updates.add(new ConceptosNominaMigration(applicationContext));
    updates.add(new ConceptosPercepcionesMigration(applicationContext));
    updates.add(new ConceptosDeduccionesMigration(applicationContext));
    updates.add(new ConceptosOtrosPagosMigration(applicationContext));
    updates.add(new ConceptosIncapacidadesMigration(applicationContext));
    updates.add(new FestivoConceptosMigration(applicationContext));
    updates.add(new ConceptosHorasMigration(applicationContext));
    updates.add(new ConceptosVacacionesMigration(applicationContext));
    updates.add(new ConceptosAguinaldoMigration(applicationContext));
    updates.add(new ConceptosPrimaMigration(applicationContext));
    updates.add(new CorreoGeneralMigration(applicationContext));
    updates.add(new DomicilioGeneralMigration(applicationContext));
    updates.add(new ClienteGeneralMigration(applicationContext));
    updates.add(new ProveedorGeneralMigration(applicationContext));
    updates.add(new EmpresaGeneralMigration(applicationContext));
    updates.add(new FacturaGeneralMigration(applicationContext));
    updates.add(new SerieGeneralMigration(applicationContext));
    updates.add(new FolioGeneralMigration(applicationContext));
    updates.add(new ImpuestoGeneralMigration(applicationContext));
    updates.add(new UnidadGeneralMigration(applicationContext));
    updates.add(new ProductColumnsUpgrade(applicationContext));
    updates.add(new CatalogoUnidadesUpgrade(applicationContext));
    updates.add(new PaymentFolioUpgrade(applicationContext));
    updates.add(new ConfigFlagsUpgrade(applicationContext));
    updates.add(new CatalogoImpuestosUpgrade(applicationContext));
    updates.add(new HolidayPayrollUpgrade(applicationContext));
    updates.add(new CatalogoFormasPagoUpgrade(applicationContext));
    updates.add(new CatalogoMonedasUpgrade(applicationContext));
    updates.add(new CatalogoRegimenUpgrade(applicationContext));
    updates.add(new CatalogoUsosUpgrade(applicationContext));
    updates.add(new CatalogoEstadosUpgrade(applicationContext));
    updates.add(new CatalogoPaisesUpgrade(applicationContext));
    updates.add(new JsonExtrasHelper(applicationContext));
    updates.add(new ReglasAplicarUpgrade(applicationContext));
    updates.add(new ReglasNominaUpgrade(applicationContext));
    updates.add(new ReglasFiniquitoUpgrade(applicationContext));
    updates.add(new ReglasAguinaldoUpgrade(applicationContext));
    updates.add(new ReglasAsimilablesUpgrade(applicationContext));
    updates.add(new ReglasPlantillaUpgrade(applicationContext));
    updates.add(new ReglasCotizacionUpgrade(applicationContext));
    updates.add(new ReglasCfdiUpgrade(applicationContext));
    updates.add(new ReglasRetencionesUpgrade(applicationContext));
    updates.add(new CaptchaCallback2(applicationContext));

    // This block follows the same contract. DistribucionController, PreCalculoHost and
    // ExcelSendTask sit among these entries as steps, so the same version filter and cast apply to
    // them.
    updates.add(new AjusteUpgradeA(applicationContext));
    updates.add(new AjusteUpgradeB(applicationContext));
    updates.add(new AjusteUpgradeC(applicationContext));
    updates.add(new AjusteUpgradeD(applicationContext));
    updates.add(new AjusteUpgradeE(applicationContext));
    updates.add(new AjusteUpgradeF(applicationContext));
    updates.add(new AjusteUpgradeG(applicationContext));
    updates.add(new AjusteUpgradeH(applicationContext));
    updates.add(new AjusteUpgradeI(applicationContext));
    updates.add(new AjusteUpgradeJ(applicationContext));
    updates.add(new AjusteUpgradeK(applicationContext));
    updates.add(new AjusteUpgradeL(applicationContext));
    updates.add(new AjusteUpgradeM(applicationContext));
    updates.add(new AjusteUpgradeN(applicationContext));
    updates.add(new AjusteUpgradeO(applicationContext));
    updates.add(new AjusteUpgradeP(applicationContext));
    updates.add(new AjusteUpgradeQ(applicationContext));
    updates.add(new AjusteUpgradeR(applicationContext));
    updates.add(new AjusteUpgradeS(applicationContext));
    updates.add(new AjusteUpgradeT(applicationContext));
    updates.add(new AjusteUpgradeU(applicationContext));
    updates.add(new AjusteUpgradeV(applicationContext));
    updates.add(new DistribucionController(applicationContext));
    updates.add(new AjusteUpgradeW(applicationContext));
    updates.add(new AjusteUpgradeX(applicationContext));
    updates.add(new AjusteUpgradeY(applicationContext));
    updates.add(new AjusteUpgradeZ(applicationContext));
    updates.add(new PreCalculoHost(applicationContext));
    updates.add(new AjusteUpgradeAa(applicationContext));
    updates.add(new AjusteUpgradeAb(applicationContext));
    updates.add(new AjusteUpgradeAc(applicationContext));
    updates.add(new AjusteUpgradeAd(applicationContext));
    updates.add(new AjusteUpgradeAe(applicationContext));
    updates.add(new AjusteUpgradeAf(applicationContext));
    updates.add(new AjusteUpgradeAg(applicationContext));
    updates.add(new AjusteUpgradeAh(applicationContext));
    updates.add(new ExcelSendTask(applicationContext));

    //MISC
    updates.add(new ArchivosUpgrade(applicationContext));
    updates.add(new BancosUpgrade(applicationContext));
    updates.add(new ClienteUpgrade(applicationContext));
    updates.add(new DomicilioUpgrade(applicationContext));
    updates.add(new EmpresaUpgrade(applicationContext));
    updates.add(new FacturaUpgrade(applicationContext));

    // These entries come last, so among the pending steps they run after everything added above.
    updates.add(new NominaRegistroPatronalUpgrade(applicationContext));
    updates.add(new TipoComprobanteConfig(applicationContext));
    updates.add(new BaseSetupUpgrade(applicationContext));
    updates.add(new ImpuestosJsonUpgrade(applicationContext));
    updates.add(new CodigoPostalEstadoUpgrade(applicationContext));
    updates.add(new PersonaNombreMigration(applicationContext));
    updates.add(new RetencionPagoConstraintsUpgrade(applicationContext));
    updates.add(new CfdiNombreColumnsUpgrade(applicationContext));
    updates.add(new NotificacionesCleanup(applicationContext));
    updates.add(new CfdiTimbradoReprocessor(applicationContext));

    return updates;
  }

  /**
   * Runs once after injection, in a fixed order: the correction guarded by a stored flag, then the
   * pending steps, then license validation. A RuntimeException thrown here makes Spring fail
   * creation of this bean. The correction phase catches its own errors, but an empty token, a
   * failed backup folder or a failed date or range check propagates.
   */
  @Override
  @PostConstruct
  public void loadLicense() {
    //Corrige errores previos.
    SwingConfigService configService = this.getContext().getBean(SwingConfigService.class);
    // The flag is set to true only after the company loop, so the correction reruns on every start
    // until one pass finishes the loop without an exception reaching the outer catch. Per-company
    // ALTER, export or import failures are only logged and do not stop the flag from being set.
    boolean corregido = configService.getBoolean("__999__");
    if(!corregido){
      // The warning and the log window are started asynchronously. The half-second sleep that
      // follows gives the window task time to start before lines are appended, and an interrupt
      // just ends the wait early.
      SwingInvoker.invokeLater(new CorrectionWarningTask(this));
      final LogDialog logDialog = new LogDialog();
      SwingInvoker.runAsync(new RefreshWindowTask(this, logDialog));
      try { Thread.sleep(500); } catch (InterruptedException e) { }

      // Connection settings come from the Spring Environment. The admin password is used for the
      // company database and the dump, and the other password for the restore.
      Environment environment = this.getContext().getBean(Environment.class);
      String dbServer = environment.getProperty("database.server");
      String dbPort = environment.getProperty("database.port");
      String dbPass = environment.getProperty("database.pass");
      String dbAdminPass = environment.getProperty("database.admin.pass");
      // The path is relative to the working directory. The directory is created if absent and
      // always removed in the finally block, together with any zip files left in it.
      File migracionTemp = new File("migracion");
      try {
        logDialog.appendLog("Iniciando proceso correctivo de información");

        if (!migracionTemp.exists()) {
          if(!migracionTemp.mkdir()) {
            throw new RuntimeException("Error al crear directorio temporal de migración");
          }
        }

        List<EmpresaDto> configured = configService.getEmpresas();
        logDialog.appendLog("Se encontraron "+configured.size()+" empresas.");
        // Each company is handled on its own: a failure in its ALTER or export only skips that
        // company's later stages, and the loop moves on to the next company.
        for(int i = 0;i<configured.size();i++){
          EmpresaDto empresaInfo = configured.get(i);
          // Schema name for the restore, derived from the company id by Query.buildEmpresaSchema.
          String schema = Query.buildEmpresaSchema(empresaInfo.getId());
          logDialog.appendLog(Integer.toString(i+1)+" de "+Integer.toString(configured.size())+" - "+empresaInfo.getAlias());
          // JDBC URL for the company's own database, named by its numeric id, connecting as the
          // postgres user with the admin password. For example, id 7 targets database 7 on the
          // configured server and port.
          StringBuilder sb = new StringBuilder();
          sb.append("jdbc:postgresql:");
          sb.append("//");
          sb.append(dbServer);
          sb.append(":");
          sb.append(dbPort);
          sb.append("/");
          sb.append(empresaInfo.getId());
          sb.append("?user=postgres");
          sb.append("&password=");
          sb.append(dbAdminPass);
          boolean continuar = true;

          logDialog.appendLog("Ejecutando alter's ...");
          Connection connection = null;
          Statement st = null;
          try{
            connection = DriverManager.getConnection(sb.toString());
            // With autocommit on, each statement takes effect by itself, so a later failing
            // statement cannot undo one that already succeeded.
            connection.setAutoCommit(true);
            st = connection.createStatement();
            // Each statement has its own try. A constraint that is already gone or an index that
            // already exists only prints a trace, the remaining statements still run, and the
            // block can be repeated on later starts.
            try {
              st.execute(
                  "alter table aguinaldo drop constraint aguinaldo_empleado_version_anio_unique");
            }catch (Exception ex1){ex1.printStackTrace();}

            try {
              st.execute(
                  "alter table vacaciones drop constraint vacaciones_empleado_version_anio_unique");
            }catch (Exception ex1){ex1.printStackTrace();}

            try {
              st.execute(
                  "alter table primavacacional drop constraint primavacacional_version_empleado_anio_unique");
            }catch (Exception ex1){ex1.printStackTrace();}

            // The indexes are created only after all three drops. A create that fails, for example
            // because of duplicate rows, is only printed, like the drops.
            try {
              st.execute(
                  "create unique index aguinaldo_empleado_version_anio_idx on aguinaldo(empleado_id,version,anio)");
            }catch (Exception ex1){ex1.printStackTrace();}

            try{
              st.execute(
                  "create unique index vacaciones_empleado_version_anio_idx on vacaciones(empleado_id,version,anio)");
            }catch (Exception ex1){ex1.printStackTrace();}

            try{
              st.execute(
                  "create unique index primavacacional_version_empleado_anio_idx on primavacacional(empleado_id,version,anio)");
            }catch (Exception ex1){ex1.printStackTrace();}
          }catch (Exception ex){
            continuar = false;
            ex.printStackTrace();
            logDialog.appendLog("ERROR durante el ALTER. "+MonthNames.errorMessage(ex));
          }finally {
            // Closes the statement and then the connection, ignoring close errors, so cleanup
            // never breaks out of the company loop.
            if(st != null){
              try { st.close(); }catch (SQLException ex){ }
            }
            if(connection != null){
              try { connection.close(); }catch (SQLException ex){ }
            }
          }

          File zipEmpresa = null;
          boolean exportado = false;
          // The dump goes to a zip named after the company id inside the temporary directory;
          // company 7 produces 7.zip.
          if (continuar) {
            zipEmpresa = new File(migracionTemp,Integer.toString(empresaInfo.getId())+".zip");
            logDialog.appendLog("Exportando schema: '" + schema + "' ...");
            // Dump-mode arguments for ProcessRunner: the public schema of the company database,
            // read as postgres with the admin password and written to the zip file.
            String[] args = new String[] {
                "-m","dump",
                "-h",dbServer,
                "-p",dbPort,
                "-d",Integer.toString(empresaInfo.getId()),
                "-U","postgres",
                "-P",dbAdminPass,
                "-s","public",
                "-f",zipEmpresa.getAbsolutePath()
            };
            try {
              // exportado becomes true only when run returns without throwing, so a failed dump
              // skips the restore for this company.
              ProcessRunner.run(args);
              exportado = true;
            }catch(Exception ex){
              ex.printStackTrace();
              logDialog.appendLog("ERROR durante la exportación. "+MonthNames.errorMessage(ex));
            }
          }
          boolean importado = false;
          if(exportado){
            logDialog.appendLog("Importando schema generado ...");
            // Restore mode loads the dumped public schema into the database named after -d, under
            // the per-company schema name from buildEmpresaSchema, connecting with the regular
            // user and password.
            String[] args = new String[] {
                "-m","restore",
                "-h",dbServer,
                "-p",dbPort,
                "-d","cofac",
                "-U","cofac",
                "-P",dbPass,
                "-s","public",
                "-n",schema,
                "-f",zipEmpresa.getAbsolutePath()
            };
            try {
              ProcessRunner.run(args);
              importado = true;
            }catch(Exception ex){
              ex.printStackTrace();
              logDialog.appendLog("ERROR durante la importación. "+MonthNames.errorMessage(ex));
            }
          }
          // Only a company that got through all three stages logs this line; each failed stage has
          // already logged its own message.
          if(importado){
            logDialog.appendLog("Empresa migrada.");
          }
        }
        // Marks the correction done. This line runs even if some companies failed, because those
        // failures were caught inside the loop.
        configService.setValue("__999__",true);
      } catch (Exception e) {
        e.printStackTrace();
        logDialog.appendLog("ERROR GLOBAL. "+MonthNames.errorMessage(e));
      }finally {
        // Runs whether or not the pass succeeded: it schedules the finished message, hides the log
        // dialog and deletes the temporary directory with its zip files.
        SwingInvoker.invokeLater(new FinishedMessageTask(this));
        logDialog.setVisible(false);
        FileUtils.deleteQuietly(migracionTemp);
      }
    }

    // The token must be non-empty before the update phase runs; it is later handed to the backup
    // service.
    String token = configService.getString("__500__");
    if(token.length() == 0){ throw new RuntimeException("Instalación  inválida  #1"); }

    // NumericUtils.safeBg turns the stored decimal into the version used for comparison. A step is
    // pending only when its version is strictly greater: with 2.5 stored and steps at 2.4, 2.5 and
    // 2.6, only the 2.6 step runs.
    BigDecimal version = NumericUtils.safeBg(configService.getDecimal("__000__"));
    List<UpdateStep> updatesPendientes = getUpdates().stream().filter(c -> NumericUtils.gt(c.getVersion(), version)).collect(Collectors.toList());
    // Nothing in this block runs when no step is pending, so an ordinary start goes straight to
    // license validation.
    if(updatesPendientes.size() > 0) {
      final LogDialog logDialog = new LogDialog();
      // Polls every 100 ms until the asynchronously opened dialog is visible, so log output lands
      // in a window that is showing. An interrupt ends the wait and the update carries on.
      SwingInvoker.runAsync(new ReloadWindowTask(this, logDialog));
      try {
        while (!logDialog.isVisible()) {
          Thread.sleep(100);
        }
      } catch (InterruptedException e) { }
      // The logged target is the last pending step's version. That is the highest version only if
      // getUpdates lists its steps in ascending version order.
      BigDecimal versionUpdate = updatesPendientes.get(updatesPendientes.size() - 1).getVersion();
      logDialog.appendLog("Migrando información de la versión " + CurrencyUtils.format(version) + " hacia la versión " + CurrencyUtils.format(versionUpdate));
      // A backup is taken when at least one pending step returns true from isEnabled. If every
      // pending step returns false, the steps run with no backup.
      boolean waitForBackup = updatesPendientes.stream().filter(p -> p.isEnabled()).count() > 0;
      // A minute-resolution timestamp shared by the backup name and the error report name, so both
      // files from one run carry the same stamp.
      String prettyDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
      if (waitForBackup) {
        logDialog.appendLog("Realizando respaldo forzado de la base de datos en cofac/update_backups/");
        // Boolean.parseBoolean returns true only for the text true in any letter case, so an
        // absent or different property value keeps the backup on.
        if (Boolean.parseBoolean(System.getProperty("ignore.backup.on.update"))) {
          logDialog.appendLog("Respaldo forzado ignorado por configuración");
        } else {
          File update_backups = new File("update_backups/");
          if (!update_backups.exists()) {
            // If the folder cannot be created, the exception leaves loadLicense before any step
            // runs, so the stored version stays unchanged.
            if (!update_backups.mkdir()) {
              throw new RuntimeException("No se pudo crear la carpeta de respaldo, verfique que se tenga espacio, y permisos de esritura y lectura");
            }
          }

          BackupService backupService = this.getContext().getBean(BackupService.class);
          String compressedName = "respaldo-cofac-" + prettyDate + "." + backupService.getExtension();

          File compressed = new File(update_backups, compressedName);
          // Backs up all configured companies into the timestamped file, using the token and
          // reporting through the dialog. This call happens before the first step is applied.
          backupService.backup(token, configService.getEmpresas(), compressed, logDialog);
        }
      }

      // errorVersions keeps the order in which failing versions occurred, which the HashMap does
      // not. errores maps each of those versions to its exception list.
      List<BigDecimal> errorVersions = new ArrayList<>();
      Map<BigDecimal, List<Exception>> errores = new HashMap<>();

      // For each step: attach the dialog as listener, apply the global changes and then the
      // per-company changes, vacuum if needed, collect errors and store the step's version.
      for (UpdateStep update : updatesPendientes) {
        // The cast is needed only to call setListener, and it throws ClassCastException for a step
        // that is not a CompanyUpdater.
        CompanyUpdater cu = (CompanyUpdater) update;
        cu.setListener(logDialog);
        logDialog.appendLog("#####################################################################");
        logDialog.appendLog("Aplicando actualizacion " + CurrencyUtils.format(update.getVersion()));
        update.applyGlobal();
        update.applyToCompanies();
        // Steps whose isDisabled returns true also trigger vacuumDatabase after their changes,
        // which the log warns may take minutes.
        if (update.isDisabled()) {
          logDialog.appendLog("Aplicando reestructuración requerida (puede tardar unos minutos)");
          update.vacuumDatabase();
        }
        // Errors do not stop the loop; they are gathered per version for the report written
        // afterwards.
        if (update.getErrors().size() > 0) {
          errorVersions.add(update.getVersion());
          errores.put(update.getVersion(), update.getErrors());
        }
        // The version is saved after every step, including steps that reported errors. A step with
        // errors is therefore not retried on the next start, and a run cut short resumes after the
        // last saved step.
        configService.setValue("__000__", update.getVersion());
      }

      if (errores.size() > 0) {
        logDialog.appendLog("-------------------------------------------------");
        logDialog.appendLog("Errores ocurridos, generando archivo con detalles técnicos ...");
        PrintStream out = null;
        try {
          String crlf = System.getProperty("line.separator");
          // The report is written to the working directory. If the file cannot be opened, the
          // FileNotFoundException is caught, no report is written and the flow goes on.
          File archivo = new File("update-errors-" + prettyDate + ".txt");
          out = new PrintStream(archivo);
          // Numbering runs across all versions: two errors in the first failing version and one in
          // the next print ERROR 1, ERROR 2 and then ERROR 3.
          int errorCount = 1;
          for (BigDecimal error : errorVersions) {
            for (Exception ex : errores.get(error)) {
              // Each entry header gives the running error number and the update version formatted
              // by FormatUtils.ExcelFormat, followed by the full stack trace.
              out.print("ERROR " + Integer.toString(errorCount++) + ", UPDATE " + FormatUtils.ExcelFormat.format(error) + "-----------------------------" + crlf);
              ex.printStackTrace(out);
              out.flush();
            }
          }
        } catch (FileNotFoundException ex) {
        } finally {
          if (out != null) {
            out.flush();
            out.close();
          }
        }
      }

      // Hides the dialog on the Swing side once all steps and the report are done.
      SwingInvoker.invokeLater(new HideWindowTask(this, logDialog));

      if (errores.size() > 0) {
        // This counts versions with errors, not exceptions: three exceptions spread over two
        // versions report 2.
        String totalErrores = Integer.toString(errores.size());
        SwingInvoker.invokeLater(new ErrorCountTask(this, totalErrores));
      }
    }

    // Reads back the license fields that runUpdate wrote. Dates are parsed with
    // FullDateTimeSecsFormat, and a null result is rejected by the checks below.
    String numero = configService.getString("__502__");
    Date inicio = FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, configService.getString("__504__"));
    Date vencimiento = FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, configService.getString("__505__"));
    Date instalacion = FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, configService.getString("__506__"));
    int antes = configService.getInt("__507__");
    int despues = configService.getInt("__508__");
    boolean pdv = configService.getBoolean("__512__");
    boolean nomina = configService.getBoolean("__513__");
    boolean contaElectronica = configService.getBoolean("__514__");
    boolean impElectronico = configService.getBoolean("__515__");

    // The start and installation instants are always required. The expiry date is required only
    // when a module flag is set.
    if(inicio == null){
      throw new RuntimeException("Instalación  inválida  #3");
    }
    if(instalacion == null){
      throw new RuntimeException("Instalación  inválida  #4");
    }
    // Two clock checks: the stored installation instant must not be before the start, and neither
    // may the current time. Either failure throws the same message.
    if(DateUtils.lt(instalacion,inicio)){
      throw new RuntimeException("Error  en la  hora");
    }
    Date ahora = new Date();
    if(DateUtils.lt(ahora,inicio)){
      throw new RuntimeException("Error  en la  hora");
    }
    // Overwrites the installation key with the current time, so the next start checks this run's
    // instant against the start date.
    configService.setValue("__506__",FormatUtils.FullDateTimeSecsFormat.format(ahora));

    // Expiry and the two day counts are checked only when at least one of the four module flags is
    // on. Otherwise they may be missing or out of range and LicenseInfo is still built.
    if(pdv || nomina || contaElectronica || impElectronico){
      if(vencimiento == null){
        throw new RuntimeException("Instalación  inválida  #5");
      }
      // Both day counts must lie between 0 and 30 inclusive, the same range runUpdate enforces
      // when storing them.
      if(antes < 0 || antes > 30){
        throw new RuntimeException("Instalación  inválida  #6");
      }
      if(despues < 0 || despues > 30){
        throw new RuntimeException("Instalación  inválida  #7");
      }
    }

    // Published through the base class's setLicense. The expiry may be null here when no module
    // flag is set.
    LicenseInfo license = new LicenseInfo(numero, inicio, vencimiento, antes, despues, pdv, nomina, contaElectronica, impElectronico);
    this.setLicense(license);
  }

  /**
   * Fetches license data for the serial and checks every field. Values are written to
   * configuration only after all checks pass, so a bad response leaves the stored license
   * unchanged. Every failure is a RuntimeException with a message, and the facturacion flag is
   * stored but not read back by loadLicense.
   */
  @Override
  public void runUpdate(String serial, LogAppender logger){
    logger.appendLog("Conectando con el servidor de belnovio ...");
    SwingConfigService configService = this.getContext().getBean(SwingConfigService.class);
    LicenseClient client = this.getContext().getBean(LicenseClient.class);
    Map<String, String> response = client.fetchLicense(serial);
    logger.appendLog("Procesando información recibida ...");

    // trimToNull turns missing, empty and blank entries into null, so the checks below treat all
    // three alike.
    String numero = StringUtils.trimToNull(response.get("numero"));
    String instalacion = StringUtils.trimToNull(response.get("instalacion"));
    String vencimiento = StringUtils.trimToNull(response.get("vencimiento"));
    String antes = StringUtils.trimToNull(response.get("antes"));
    String despues = StringUtils.trimToNull(response.get("despues"));
    String facturacion = StringUtils.trimToNull(response.get("facturacion"));
    String pdv = StringUtils.trimToNull(response.get("pdv"));
    String nomina = StringUtils.trimToNull(response.get("nomina"));
    String contaElectronica = StringUtils.trimToNull(response.get("contabilidad"));
    String impElectronicos = StringUtils.trimToNull(response.get("impuestos"));

    // pdv is the only flag given a default before the required-field check, so a response without
    // it counts as false instead of being rejected.
    if(pdv == null){ pdv = "false"; }
    if(numero == null || instalacion == null || vencimiento == null || antes == null || despues == null || facturacion == null || pdv == null || nomina == null || contaElectronica == null){
      throw new RuntimeException("Respuesta del server inválida");
    }
    // The impuestos entry is optional; a response without it gets the same flag value as
    // contabilidad.
    if(impElectronicos == null){
      impElectronicos = contaElectronica;
    }

    // After trimming, the number must be exactly eight characters long; nothing beyond its length
    // is checked.
    if(numero.length() != 8){
      throw new RuntimeException("El valor del número es erróneo");
    }
    // Both dates must parse with FullDateTimeSecsFormat; a null result means the text did not
    // match that format.
    Date _instalacion = FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, instalacion);
    if(_instalacion == null){
      throw new RuntimeException("La fecha de instalacion no es soportada");
    }
    Date _vencimiento = FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, vencimiento);
    if(_vencimiento == null){
      throw new RuntimeException("La fecha de vencimiento no es soportada");
    }
    int _antes;
    // The range check throws inside the try, but that exception is not a NumberFormatException, so
    // it propagates unchanged. Non-numeric text gets the same message. For example, 30 passes,
    // while 31 and abc both fail.
    try {
      _antes = Integer.parseInt(antes);
      if(_antes < 0 || _antes > 30){
        throw new RuntimeException("El valor de antes es erróneo");
      }
    }catch(NumberFormatException ex){
      throw new RuntimeException("El valor de antes es erróneo");
    }
    int _despues;
    try {
      _despues = Integer.parseInt(despues);
      if(_despues < 0 || _despues > 30){
        throw new RuntimeException("El valor de despues es erróneo");
      }
    }catch(NumberFormatException ex){
      throw new RuntimeException("El valor de despues es erróneo");
    }
    // Boolean.parseBoolean gives true only for true in any letter case; any other value, such as 1
    // or yes, stores false.
    boolean _facturacion = Boolean.parseBoolean(facturacion);
    boolean _pdv = Boolean.parseBoolean(pdv);
    boolean _nomina = Boolean.parseBoolean(nomina);
    boolean _contaElectronica = Boolean.parseBoolean(contaElectronica);
    boolean _impElectronicos = Boolean.parseBoolean(impElectronicos);

    // The start is set one day before the installation instant and then passed through
    // DateUtils.trimDate. This keeps loadLicense's check that the installation is not before the
    // start true for the stored values.
    Calendar cal = DateUtils.getCalendar();
    cal.setTime(_instalacion);
    cal.add(Calendar.DAY_OF_YEAR,-1);
    Date inicio = DateUtils.trimDate(cal.getTime());
    configService.setValue("__502__",numero);
    configService.setValue("__504__",FormatUtils.FullDateTimeSecsFormat.format(inicio));
    // Expiry and installation are stored as their original text, which has already parsed with the
    // format loadLicense uses. The start is reformatted from the computed date.
    configService.setValue("__505__",vencimiento);
    configService.setValue("__506__",instalacion);
    // Day counts and flags are stored as typed values, which loadLicense reads back with getInt
    // and getBoolean.
    configService.setValue("__507__",_antes);
    configService.setValue("__508__",_despues);
    configService.setValue("__511__",_facturacion);
    configService.setValue("__512__",_pdv);
    configService.setValue("__513__",_nomina);
    configService.setValue("__514__",_contaElectronica);
    configService.setValue("__515__",_impElectronicos);
  }
}
