/*
 * Runs the local install's startup in one PostConstruct call, in a fixed order. First it creates
 * the global tables when configuracion is missing. Then, once and only while the __999__ flag is
 * absent, it alters, dumps and restores each company database into the cofac database. Next it
 * runs the legacy tasks newer than the version stored under __000__, after a backup when one is
 * required. Last it chooses a working license from the JSON list under __501__ and passes it to
 * setLicense. Progress goes to RegistryLogDialog instances that are shown and hidden through
 * SwingInvoker, and applyResult appends a server-issued license to the same list that this check
 * reads at startup.
 */
package com.belnovio.cofac.update;

import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.cofac.Con.dialogs.RegistryLogDialog;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.facade2.jobs.index.CommandRunner;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.migration.SchemaTaskContract;
import com.belnovio.cofac.ddl.Constraint;
import com.belnovio.cofac.ddl.CreateIndex;
import com.belnovio.cofac.ddl.CreateTable;
import com.belnovio.cofac.ddl.Schema;
import com.belnovio.cofac.ddl.SchemaFactory;
import com.belnovio.cofac.ddl.Sequence;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.querier.Query;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Supplies the ordered schema task lists and runs the startup sequence: a one-time corrective pass
 * per company, pending legacy updates, then the license check.
 */
public class SchemaUpdater extends UpdateBase {

	static Log log = LogFactory.getLog(SchemaUpdater.class);

	/**
	 * Every task receives this injected context at construction, while runOnStartup reaches its
	 * beans through getContext() instead.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Tasks run in list order, and the legacy tasks are appended last. runOnStartup never calls
	 * this method; it uses getLegacyUpdates() directly.
	 */
	@Override
	public List<SchemaTaskContract> getUpdates() {
		// Built anew on each call with fresh task objects, so errors or a done flag gathered by
		// one list never carry into another call. Each task takes the same context at
		// construction.
		List<SchemaTaskContract> updates = new ArrayList<>();
		updates.add(new com.belnovio.cofac.migrations2.IvaEgresoDrop(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.CuentaCorreoColumns(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.PolizaMovimientoColumns(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.CreatePolizaNumero(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.CuentaCorreoTables(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.IsrTables(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.PlaceholderMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.SeveranceMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migrations2.AplicaparaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.ApplicabilityUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.PolizasContabilidadMigration(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.TaxCartaPorteTables(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.ConfiguracionCleanupMigration(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.PolizaMovimientoTypes(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.ConfiguracionFlagsMigration(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.PayrollSalaryMigration(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.EmpleadoNominaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.PropertyTableCreation(applicationContext));
		updates.add(new com.belnovio.cofac.contabilidad.migraciones.IndicesImpuestosMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.AsimilablesConceptoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.DropConfigIdMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.DiaDescansoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.CopyConfigFlags(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.NominaConceptosMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.PtuCancelacionMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.SimplificadoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.AuditoriaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.ConceptosRetroactivoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration3.AguinaldoFiniquitoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.upgrade.riskpremium.RiskPremiumUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.PayrollSchemaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.PayrollSubsidyUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.NominaTypeMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.IngresoXmlStamper(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.AjusteCfdiVentana(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.HolidayConceptSeeder(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.RelacionEgresoSchema(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.PayrollFormulaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.ConceptoDescriptionUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migrations.ConceptCatalogSeeder(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.PayrollDecimalMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.PayrollTextColumnMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.FiscalAddressMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.BranchUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.ProductColumnMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.SalesSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.PostalCodeVacationMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.CatalogSatUpgrade(applicationContext));
		// Fully qualified names keep apart classes that share a simple name in different packages.
		// PlaceholderMigration, ProductColumnMigration and SalesSchemaUpgrade each appear more
		// than once this way.
		updates.add(new com.belnovio.cofac.migration.scripts.PlaceholderMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration.scripts.CfdiRelacionadoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ProductColumnMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.PaymentTablesSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.PaymentCategoryMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ConfigurationMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.BankAccountSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.PayrollConceptMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ImpuestoSiglasUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.FormulaUpdateMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ChartOfAccountsMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.AttendanceColumnRemover(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.NominaFormulaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.HolidayMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ExtraColumnMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.MonedaSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ViaticosConceptsMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.CuentasSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.IngresoPoster(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ReceivedCfdiPoster(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.FiniquitoFormulaSync(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.DropNotNullMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SatCatalogMigration2(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.RelacionPolizaSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.CompletionDateMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.CatalogSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SalesSchemaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.FixedAssetSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SalesSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.VentaImpuestosJsonMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.UmaSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.PayrollConceptSeeder(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SatCodeSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.PosInventoryMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ReceivablePayableMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.TipoOrdenServicioMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.VentaColumnsUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.Articulo69Upgrade2(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ProductoVentaTaxFixer(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.VentaLinkMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.InventorySchemaUpdater(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.NominaConceptUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ProductExtraMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.FormulaNominaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.LeyendaFiscalUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.TaxAndConceptMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ConceptoExtraMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.RolAsistenciaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SalesTaxRecalculator(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SalesSchemaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.FixedAssetMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.IndemnizacionConceptsMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.Articulo69Upgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.EmployerRegistrationMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.ConfigCleanup(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.NominaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.DepreciationTaxUpdater(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SatAccountCodesMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.IsrConceptsMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.CuentaBancariaUpgrade(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.DropPolizaIndexMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration2.SatCatalogMigration(applicationContext));
		// getLegacyUpdates builds its own instances, so these are different objects from the ones
		// runOnStartup runs.
		updates.addAll(getLegacyUpdates());
		return updates;
	}


	/**
	 * runOnStartup takes the version of the last pending entry as the target version and stores
	 * each task's version after it runs. Entries must therefore be in ascending version order, or
	 * the stored version can move backwards.
	 */
	@Override
	public List<SchemaTaskContract> getLegacyUpdates() {
		// runOnStartup calls this once per start and keeps only the entries newer than the stored
		// version. The rest are built and then dropped without running.
		List<SchemaTaskContract> updates = new ArrayList<>();
		updates.add(new com.belnovio.cofac.schema.update.GeneralSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.schema.update.CfdiCanceladoNominaSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.schema.update.RetencionPagoSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.schema.update.MovimientoPagoEgresoSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.schema.update.IdentificacionPtuSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.schema.update.RolAsistenciaFestivoSchemaUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.CfdiSeriesSetup(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SchemaPreparationMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PostalCodeStateFix(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.VentaImpuestosMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PersonaNombreMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.RetencionForeignKeys(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.CfdiTextColumnsMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PayrollEmployerRegistryMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.CfdiCleanup(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.CfdiReprocessor(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.ConceptoPercepcionMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.ConceptoDescripcionUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SatCodigoAgrupadorMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PayrollConceptLoader(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.RetencionJsonColumns(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PrestamoDateShift(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.ConfigurationCleanupMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SalesReturnConstraints(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SeveranceDatePaymentMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.CfdiTemplateRefresh(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.NoOpSetupThree(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EmptyStepFour(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.NoOpSetupTwo(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EmptyStepTwo(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.MailAccountColumnMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EmptyStepThree(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.NoOpSetupOne(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EmptyStepOne(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SatDownloadRequestTableMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SubsidioEmpleo2024Setup(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.LegacyCleanupStep(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.VacacionesMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.GeneralSchemaMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.Migration44002(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PayrollMetadataBackfill(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.NominaImporteExentoMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.GeneralSchemaMigrationB(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PrestamoNominaSetup(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EmptyStepSix(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.Migration45002(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.VersionUpdateMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.FechaAltaImssMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PayrollConceptSatFix(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EventoSalarioMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PayrollLoanNullableMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.SatClaveUpdate(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.PercepcionClaveMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.FechaColumnasMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.VersionUpdateMigrationB(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.CsfDocumentMigration(applicationContext));
		updates.add(new com.belnovio.cofac.migration4.EmptyStepSeven(applicationContext));
		return updates;
	}



	/** El orden de ejecución de éstas acciones es el siguiente:
	 * <p>
	 * 1. Aplicar, una sola vez, el proceso correctivo sobre el esquema de cada empresa
	 * 2. Verificar si hubo actualizaciones en el sistema
	 * 3. Mostrar al usuario la ventana de progreso de actualización
	 * 4. Verificar si es requerido forzar un respaldo de la base de datos
	 * 5. Por cada actualización realizar
	 *     - Commit a actualización actual
	 *     - Reset a la actualización actual
	 *     - Ejecutar reestructuración (opcional), dependiendo de la implementación
	 * 6. Guardar de manera local (txt) el log de errores si los hubiere
	 * 7. Cerrar ventana de progreso de actualización
	 * 8. Verificar licencia
	 */
	@Override
	@PostConstruct
	public void runOnStartup() {
		// Everything up to the license check runs on the startup thread. Dialog work is handed to
		// the Swing thread through SwingInvoker.
		createGlobalSchema();
		// One DataAccess bean carries every read and write of this method: the flags, the stored
		// version, the company list, the backup date and the license entries.
		final DataAccess da = getContext().getBean(DataAccess.class);

		// The corrective pass runs only while this flag is absent. The flag is set at the end of
		// the pass.
		if (!da.existsByName("__999__")) {
			//Ejecutar migración masiva
			SwingInvoker.invokeLater(new CorrectionWarningTask(this));

			// This one dialog receives every message of the corrective pass from this thread. It
			// is hidden in the finally block whether or not the pass finished.
			RegistryLogDialog registry = new RegistryLogDialog();

			// The modal dialog is shown later on the Swing thread; the pause below lets it be set up
			// before messages are sent to it.
			SwingInvoker.invokeLater(new RefreshWindowTask(this, registry));

			try {
				// A fixed 500 ms wait, not a check that the dialog is showing. An interrupt ends
				// it early and is dropped, and the pass goes on either way.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			// The four connection settings are read once and reused for every company's connection
			// string and tool arguments.
			Environment environment = getContext().getBean(Environment.class);
			String server = environment.getProperty("database.server");
			String port = environment.getProperty("database.port");
			String adminPass = environment.getProperty("database.pass");
			// userPass is read from database.admin.pass and used for the postgres user. adminPass
			// is read from database.pass and used for the cofac user on restore.
			String userPass = environment.getProperty("database.admin.pass");

			// One scratch folder serves all companies. Each zip is named by its company id, so
			// names never clash within a pass.
			File dir = new File("migracion");
			try {
				registry.onMessage("Iniciando proceso correctivo de información");
				// The folder is relative to the working directory and is reused if it already
				// exists. The finally block below deletes it with all dumps, whether the pass
				// succeeded or failed.
				if (!dir.exists())
					if (!dir.mkdir())
						throw new RuntimeException("Error al crear directorio temporal de migración");

				// An empty list makes the loop do nothing, and the flag is still set afterwards,
				// so the pass is not tried again.
				List<EmpresaDto> empresas = da.listEmpresas();
				registry.onMessage("Se encontraron " + empresas.size() + " empresas.");
				for (int i = 0; i < empresas.size(); i++) {
					EmpresaDto empresaDto = empresas.get(i);

					// The dump is taken from the database named by the numeric company id. It is
					// restored into the cofac database and this name is passed with -n.
					String schema = Query.buildEmpresaSchema(empresaDto.getId());
					// Progress line such as "2 de 5 - alias", counting from 1.
					registry.onMessage(Integer.toString(i+1) + " de " + Integer.toString(empresas.size()) +" - " + empresaDto.getAlias());
					//string de conexion a ejecutar alter's
					StringBuilder builder = new StringBuilder();
					// Connection URL for the company's own database: host and port from the
					// properties, the numeric company id as the database name, and the postgres
					// user. The password is URL-encoded so characters such as & or = cannot break
					// the query string.
					builder.append("jdbc:postgresql:");
					builder.append("//");
					builder.append(server);
					builder.append(":");
					builder.append(port);
					builder.append("/");
					builder.append(empresaDto.getId());
					builder.append("?user=postgres");
					builder.append("&password=");
					builder.append(URLEncoder.encode(String.valueOf(userPass), StandardCharsets.UTF_8));

					//empezamos a ejecutar las acciones
					registry.onMessage("Ejecutando alter's ...");
					// Three flags chain the stages for one company: alteredOk gates the export,
					// exported gates the import, and imported gates the success message.
					boolean alteredOk = false;
					// Declared outside the try so the finally block can close them. Either one
					// stays null if opening failed.
					Connection connection = null;
					Statement st = null;
					try {
						// This connection serves only the six statements below and is closed
						// before the export starts, so no session of this program is held on the
						// company database during the dump.
						connection = DriverManager.getConnection(builder.toString());
						// PostgreSQL aborts the rest of a transaction after any failed statement.
						// With autocommit each statement stands alone, so one failed drop does not
						// block the later ones.
						connection.setAutoCommit(true);
						st = connection.createStatement();

						//borrar constraints únicos
						try { st.execute("alter table aguinaldo drop constraint aguinaldo_empleado_version_anio_unique"); } catch (Exception e) { e.printStackTrace(); }
						// A drop fails on its own when the constraint is already gone, for example
						// on a repeated pass, and then it only prints a stack trace.
						try { st.execute("alter table vacaciones drop constraint vacaciones_empleado_version_anio_unique"); } catch (Exception e) { e.printStackTrace(); }
						try { st.execute("alter table primavacacional drop constraint primavacacional_version_empleado_anio_unique"); } catch (Exception e) { e.printStackTrace(); }

						//crear índices
						try { st.execute("create unique index aguinaldo_empleado_version_anio_idx on aguinaldo(empleado_id,version,anio)"); } catch (Exception e) { e.printStackTrace(); }
						// If an index with the same name already exists, creation fails and is
						// only printed. A repeated pass therefore leaves existing indices as they
						// are.
						try { st.execute("create unique index vacaciones_empleado_version_anio_idx on vacaciones(empleado_id,version,anio)"); } catch (Exception e) { e.printStackTrace(); }
						// All three unique indices cover (empleado_id, version, anio), on the
						// tables whose unique constraints were dropped above.
						try { st.execute("create unique index primavacacional_version_empleado_anio_idx on primavacacional(empleado_id,version,anio)"); } catch (Exception e) { e.printStackTrace(); }

						// Each statement above catches its own failure, so this is reached even if
						// all six failed. Only a failure to open the connection or create the
						// statement leaves alteredOk false, and that skips export and import for
						// this company.
						alteredOk = true;
					} catch (Exception e) {
						// Stack trace to the console and a short text to the dialog, the same pair
						// that every failing stage below uses.
						e.printStackTrace();
						registry.onMessage("ERROR durante el ALTER. " + CatalogConstants.errorMessage(e));
					} finally {
						// The statement is closed before the connection. Close failures are
						// ignored because the statements have already run or failed by then.
						if (st != null) try {
							st.close();
						} catch (SQLException throwables) {
						}
						if (connection != null) try {
							connection.close();
						} catch (SQLException throwables) {
						}
					}

					//exportar el schema de la base de la empresa
					File zipFile = null;
					boolean exported = false;
					if (alteredOk) {
						// Named by company id inside the migracion folder, e.g. 7.zip.
						zipFile = new File(dir, Integer.toString(empresaDto.getId()) + ".zip");
						registry.onMessage("Exportando schema: '" + schema + "' ...");
						// Dump mode of CommandRunner.runTool: host and port from the properties,
						// the company id as the database, user postgres with the
						// database.admin.pass value, and the zip path as -f.
						String[] params = {
								"-m", "dump",
								"-h", server,
								"-p", port,
								"-d", Integer.toString(empresaDto.getId()),
								"-U", "postgres",
								"-P", userPass,
								"-s", "public",
								"-f", zipFile.getAbsolutePath()
						};
						try {
							// Success is assumed when runTool returns without throwing.
							CommandRunner.runTool(params);
							exported = true;
						} catch (Exception e) {
							e.printStackTrace();
							registry.onMessage("ERROR durante la exportación. " + CatalogConstants.errorMessage(e));
						}
					}

					//ahora, restaurar el respaldo sobre la base principal
					boolean imported = false;
					// Import runs only when export succeeded, and export only when the alter step
					// completed. A failure at any stage skips the later stages for this company
					// only, and the loop goes on.
					if (exported) {
						registry.onMessage("Importando schema generado ...");
						// Restore mode into database cofac as user cofac with the database.pass
						// value, reading the zip written by the export step. -n carries the schema
						// name built from the company id.
						String[] params = {
								"-m", "restore",
								"-h", server,
								"-p", port,
								"-d", "cofac",
								"-U", "cofac",
								"-P", adminPass,
								"-s", "public",
								"-n", schema,
								"-f", zipFile.getAbsolutePath()
						};
						try {
							CommandRunner.runTool(params);
							imported = true;
						} catch (Exception e) {
							e.printStackTrace();
							registry.onMessage("ERROR durante la importación. " + CatalogConstants.errorMessage(e));
						}
					}

					//si todo salió bien, informar que la empresa fue migrada
					if (imported) {
						// Printed only when the alter, export and import stages all succeeded for
						// this company.
						registry.onMessage("Empresa migrada.");
					}
				}

				// This is set after the loop even if single companies failed, so those are not
				// retried. An exception that escapes the loop skips it, and the whole pass runs
				// again on the next startup.
				da.setFlag("__999__", Boolean.TRUE);
			} catch (Exception e) {
				// Reached by failures outside the per-company stages, such as the scratch folder
				// not being created or listEmpresas failing.
				e.printStackTrace();
				registry.onMessage("ERROR GLOBAL. " + CatalogConstants.errorMessage(e));
			} finally {
				// Runs on success and failure alike: the finish task is queued for the Swing
				// thread and the log dialog is hidden. deleteQuietly does not throw, so the folder
				// cleanup cannot raise a new error here.
				SwingInvoker.invokeLater(new FinishedMessageTask(this));
				registry.setVisible(false);
				FileUtils.deleteQuietly(dir);
			}
		}

		// The token is read here because the forced backup below passes it to generateBatch.
		String url = da.findNameToken("__500__");
		// ver stays fixed for the rest of the method. The filter and the first progress message
		// both use it, even though __000__ is rewritten after each task below.
		final BigDecimal ver = NumericUtils.safeBg(da.findDecimalByName("__000__"));
		// Only legacy tasks with a version strictly greater than the stored version are pending.
		// E.g. with stored version 3 and legacy versions 2, 3, 4, 5, 6, the tasks 4, 5 and 6 run
		// in that order.
		final List<SchemaTaskContract> updates = getLegacyUpdates().stream().filter(a -> NumericUtils.gt(a.getVersion(), ver))
				.collect(Collectors.toList());

		// With nothing pending, no dialog is shown and startup goes straight to the license check.
		if (updates.size() > 0) {
			// A second dialog, separate from the one of the corrective pass, used for the whole
			// update run.
			final RegistryLogDialog registryDialog = new RegistryLogDialog();

			SwingInvoker.invokeLater(new ReloadWindowTask(this, registryDialog));

			try {
				// Polls in 100 ms steps until ReloadWindowTask has made the dialog visible. An
				// interrupt ends the wait early.
				while (!registryDialog.isVisible()) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e2) {
			}

			// Target version for the message and for __010__. In the example above it is 6.
			final BigDecimal vend = updates.get(updates.size() - 1).getVersion();
			// Versions are formatted with formatAmount only for display, and the stored values
			// stay BigDecimal.
			registryDialog.onMessage("Migrando información de la versión " + CfdiReportUtils.formatAmount(ver)
					+ " hacia la versión " + CfdiReportUtils.formatAmount(vend));

			// A single pending task with isRequired() is enough to force a backup.
			final boolean forceBkp = updates.stream().filter(a -> a.isRequired()).count() > 0;

			// Minute resolution. The backup file and the error file share this stamp.
			final String dateStr = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());

			// Skipped when no pending task requires a backup, and then no backup folder, file or
			// date entry is touched.
			if (forceBkp) { // enforce backup
				// This message is sent before the property check, so it appears even when the
				// backup is then skipped.
				registryDialog.onMessage("Realizando respaldo forzado de la base de datos en cofac/update_backups/");

				// Read from the JVM system properties, not from the Spring Environment that
				// supplies the database settings.
				String behaviorout = System.getProperty("ignore.backup.on.update");
				// Only a property value of "true", in any case, skips the backup. Absent or any
				// other value keeps it.
				if (Boolean.parseBoolean(behaviorout)) {
					registryDialog.onMessage("Respaldo forzado ignorado por configuración");
				} else {

					// The folder is relative to the working directory. Failing to create it aborts
					// startup before any update runs.
					File cur = new File("update_backups/");
					// Created with mkdir, so its parent must exist, and here the parent is the
					// working directory.
					if (!cur.exists())
						if (!cur.mkdir())
							throw new RuntimeException(
									"No se pudo crear la carpeta de respaldo, verfique que se tenga espacio, y permisos de escritura y lectura");

					// This bean both gives the name's extension through getOutputDir and writes
					// the backup through generateBatch.
					PdfGenerator pdfService = getContext().getBean(PdfGenerator.class);

					// The name is "respaldo-cofac-", then the date stamp, then a dot and the value
					// of getOutputDir().
					String backupFilename = "respaldo-cofac-" + dateStr + "." + pdfService.getOutputDir();
					// Placed inside update_backups next to the backups of earlier runs. A
					// different minute gives a new name, so older backups stay.
					File backupFile = new File(cur, backupFilename);

					// Covers every company that listEmpresas returns and reports into the update
					// dialog. Nothing catches an exception here, so it leaves runOnStartup before
					// any update runs, and the stored version stays as it was.
					pdfService.generateBatch(url, da.listEmpresas(), backupFile, registryDialog);

					// The date is recorded only when the backup was actually written, not when it
					// was skipped by the property.
					da.setLocalDate("__114__", LocalDate.now());
				}
			}

			List<BigDecimal> errorVersions = new ArrayList<>();
			// errorVersions keeps the run order for the report, because the HashMap does not.
			Map<BigDecimal, List<Exception>> errors = new HashMap<>();
			// Pending tasks run in getLegacyUpdates order, since the filter keeps the list order.
			for (SchemaTaskContract task : updates) {

				((DatabaseUpdate) task).setUpdates(registryDialog);

				// One separator and one header line per task, so the dialog shows where each
				// version's messages start.
				registryDialog.onMessage("#####################################################################");
				registryDialog.onMessage("Aplicando actualizacion " + CfdiReportUtils.formatAmount(task.getVersion()));

				// Per task the steps are commit, then rollback, then reset only if isDone() is
				// true afterwards.
				task.commit();
				task.rollback();

				if (task.isDone()) {
					registryDialog.onMessage("Aplicando reestructuración requerida (puede tardar unos minutos)");
					task.reset();
				}

				// Errors do not stop the loop. The next line still stores this version, so a task
				// that reported errors is not picked up by the filter again.
				if (task.getErrors().size() > 0) {
					// The version is listed once, however many errors the task reported, and the
					// map keeps that task's own error list.
					errorVersions.add(task.getVersion());
					errors.put(task.getVersion(), task.getErrors());
				}

				// The version is stored after every task, so a crash mid-run resumes after the
				// last finished task. In the example the value goes 4, 5, 6.
				da.setDecimal("__000__", task.getVersion());
			}

			// Written once, after all pending tasks, with the last pending version.
			da.setDecimal("__010__", vend);

			// With no errors the whole block is skipped and no error file is created.
			if (errors.size() > 0) {
				registryDialog.onMessage("-------------------------------------------------");
				registryDialog.onMessage("Errores ocurridos, generando archivo con detalles técnicos ...");

				// Declared outside the try so the finally block can flush and close it.
				PrintStream ps = null;
				try {
					// Uses the platform line separator, so the header lines match the stack traces
					// that printStackTrace writes.
					String lineSep = System.getProperty("line.separator");

					// The file is written to the working directory. If it cannot be created, the
					// report is silently skipped.
					File optY = new File("update-errors-" + dateStr + ".txt");
					// Opening a PrintStream on a file truncates any existing one, so a second run
					// within the same minute replaces the earlier report.
					ps = new PrintStream(optY);

					// Numbering runs across all versions. Two errors in version 4 and one in
					// version 6 are reported as 1, 2 and 3.
					int n = 1;
					for (BigDecimal version : errorVersions) {
						List<Exception> _errs = errors.get(version);
						for (Exception err : _errs) {
							// One header per error, with a running number, the version as
							// formatted by FormatUtils.ExcelFormat and then dashes, followed by
							// that error's stack trace.
							ps.print("ERROR " + Integer.toString(n++) + ", UPDATE " + FormatUtils.ExcelFormat.format(version)
									+ "-----------------------------" + lineSep);
							err.printStackTrace(ps);
							ps.flush();
						}
					}
				} catch (FileNotFoundException e1) {
				} finally {
					// ps stays null if the file could not be opened, and then there is nothing to
					// close.
					if (ps != null) {
						ps.flush();
						ps.close();
					}
				}
			}

			// The dialog is hidden on the Swing thread and this method goes on without waiting for
			// it.
			SwingInvoker.invokeLater(new HideWindowTask(this, registryDialog));

			if (errors.size() > 0) {
				// This counts versions with errors, not exceptions. Three exceptions spread over
				// two versions show as "2".
				String errsStr = Integer.toString(errors.size());
				// Only the count reaches the user, through ErrorCountTask on the Swing thread. The
				// details are only in the file.
				SwingInvoker.invokeLater(new ErrorCountTask(this, errsStr));
			}

		}

		// AQUI ESTÁ LA VALIDACION DE LA LICENCIA ---

		final LocalDateTime nowTime = LocalDateTime.now();

		// obtener json de licencias
		String strlicensings = da.findNameToken("__501__");

		// A missing or blank license list stops startup.
		if (StringUtils.isBlank(strlicensings))
			throw new RuntimeException("Instalación  inválida  #1");

		// The same ObjectMapper bean that applyResult uses to read and rewrite the list under
		// __501__.
		final ObjectMapper o = getContext().getBean(ObjectMapper.class);

		// A null expiry in any entry makes the grouping below throw, since groupingBy does not
		// accept null keys.
		final List<LicenciaDto> licensings = VentaJsonUtils.readJsonParametric(o, strlicensings, List.class, LicenciaDto.class);

		// agrupar licencias por fecha de vencimiento
		final Map<LocalDateTime, List<LicenciaDto>> mapaLi = licensings.stream()
				.collect(Collectors.groupingBy(LicenciaDto::getVencimiento));

		// Expiries are sorted ascending. An empty list makes get(0) below throw
		// IndexOutOfBoundsException.
		final List<LocalDateTime> vencimientos = mapaLi.keySet().stream().sorted().collect(Collectors.toList());

		// tomar el primer grupo que aún no vence, o el más antiguo si todos vencieron
		List<LicenciaDto> workListLi = mapaLi.get(vencimientos.get(0));

		// With expiries T1 < T2 < T3 and now between T1 and T2, the T2 group is chosen. An expiry
		// equal to now does not count as still valid.
		for (LocalDateTime ven : vencimientos) {
			// A strict comparison through LocalDateUtils.gt. As vencimientos is ascending, the
			// break keeps the earliest group that is still ahead.
			if (LocalDateUtils.gt(ven, nowTime)) {
				workListLi = mapaLi.get(ven);
				break;
			}
		}

		// The last license in stored order, not the one with the latest expiry. applyResult
		// appends new licenses at the end, so this is the most recently fetched one.
		LicenciaDto lastLicense = licensings.get(licensings.size() - 1);
		// Within a group the stored order is kept, so this is the last stored license with the
		// chosen expiry.
		LicenciaDto workLicense = workListLi.get(workListLi.size() - 1);

		// Only true if the stored list holds a null entry for this group.
		if (workLicense == null)
			throw new RuntimeException("Instalación inválida # 0 4");

		// Only presence is checked. The stored value is not compared to now before it is replaced
		// below.
		LocalDateTime lastTime = da.findLocalDateTimeByName("__506__");
		if (lastTime == null)
			throw new RuntimeException("Instalación inválida # 4");

		// A clock earlier than the chosen license's installation time stops startup.
		if (LocalDateUtils.lt(nowTime, workLicense.getInstalacion()))
			throw new RuntimeException("Error  en la  hora 44");

		// Written only after both checks above passed, so a start rejected by them leaves the
		// previous value in __506__.
		da.setDateTime("__506__", nowTime);
		// This changes only the in-memory license passed to setLicense. The stored list under
		// __501__ keeps its original expiries.
		workLicense.setVencimiento(lastLicense.getVencimiento());

		// Reached only when every check passed. An earlier throw ends runOnStartup without calling
		// setLicense.
		setLicense(workLicense);
	}

	/**
	 * A database without the global tables (a new installation) gets them as SchemaFactory defines
	 * them. It then stands at SchemaFactory's version, so no update is pending, and it holds no
	 * company database for the corrective pass.
	 */
	private void createGlobalSchema() {
		// A JdbcTemplate over the application's DataSource, where each execute below sends one DDL
		// statement.
		JdbcTemplate jdbc = new JdbcTemplate(getContext().getBean(DataSource.class));
		// to_regclass yields null instead of an error for a missing relation, so this is false on
		// a database without configuracion and true once that table exists. Only this one table is
		// checked.
		if (jdbc.queryForObject("select to_regclass(?) is not null", Boolean.class, "configuracion"))
			return;
		// Objects are created in dependency order: sequences, then the tables that can draw on
		// them, then constraints that can refer to any table, then indexes.
		Schema schema = SchemaFactory.buildSchema();
		for (Sequence sequence : schema.getSequences())
			jdbc.execute(sequence.toSql());
		for (CreateTable table : schema.getTables())
			jdbc.execute(table.toSql());
		for (Constraint constraint : schema.getConstraints())
			jdbc.execute(constraint.toSql());
		for (CreateIndex index : schema.getIndexes())
			jdbc.execute(index.toSql());
		DataAccess da = getContext().getBean(DataAccess.class);
		da.setText("__000__", SchemaFactory.VERSION);
		da.setFlag("__999__", Boolean.TRUE);
		// The default PDF templates, which the templates screen otherwise downloads from the maker.
		String[][] plantillas = { { CodeConstants.DEF_COTIZACION, "Cotizacion" }, { CodeConstants.DEF_CFDI, "Cfdi" },
				{ CodeConstants.DEF_RETENCIONES, "Retenciones" } };
		// Each pair is a template code and an xsl resource base name. E.g. { DEF_CFDI, "Cfdi" }
		// loads xsl/Cfdi.xsl.
		for (String[] plantilla : plantillas) {
			try (InputStream xsl = ResourceUtils.getInputStream("xsl/" + plantilla[1] + ".xsl")) {
				// Read as UTF-8 and stored as text under the key that CodeConstants.join builds
				// from CODE_136 and the template code.
				da.setText(CodeConstants.join(CodeConstants.CODE_136, plantilla[0]), IOUtils.toString(xsl, StandardCharsets.UTF_8));
			} catch (IOException e) {
				// A failed read is rethrown unchecked, which ends startup. try-with-resources
				// closes the stream first.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Solicita al servidor de licencias una nueva licencia a partir de los datos
	 * recibidos y la agrega a la lista de licencias guardada.
	 */
	@Override
	public void applyResult(String data, Notifier callback) {
		// Progress goes to the caller's Notifier here, not to a RegistryLogDialog.
		callback.onMessage("Conectando con el servidor de licencias...");
		final DataAccess da = getContext().getBean(DataAccess.class);
		final AppService service = getContext().getBean(AppService.class);

		// The stored list is parsed before the server is contacted, so a broken list fails without
		// a request.
		final String jsonlicensings = da.findNameToken("__501__");

		final ObjectMapper o = getContext().getBean(ObjectMapper.class);

		// Parsed with the same generic read that runOnStartup uses, giving a List of LicenciaDto.
		final List<LicenciaDto> licensings = VentaJsonUtils.readJsonParametric(o, jsonlicensings, List.class, LicenciaDto.class);

		// The raw data string goes to AppService.registerLicense. An exception from it propagates
		// and leaves the stored list as it was.
		LicenciaDto newlicense = service.registerLicense(data);
		// Sent before the null check, so it also appears for a reply that is then rejected.
		callback.onMessage("Procesando información recibida ...");
		// A null reply leaves the stored list unchanged.
		if (newlicense == null)
			throw new RuntimeException("Respuesta del server inválida");

		// Appending makes this the license whose expiry runOnStartup copies onto the working
		// license.
		licensings.add(newlicense);

		// The whole list is rewritten, old entries included.
		da.setText("__501__", VentaJsonUtils.toJsonString(o, licensings));
	}

}
