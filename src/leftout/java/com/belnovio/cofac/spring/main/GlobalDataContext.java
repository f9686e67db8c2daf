/*
 * Builds the shared singletons for a Spring context: one PostgreSQL connection pool assembled from
 * environment properties, a transaction manager over that pool, and a set of services, scheduled
 * tasks and DAOs. The pool, transaction manager, LicenciaHolder, CompanySelection and JSON mapper
 * carry no @Lazy and are created when the context starts; every other bean is created the first
 * time it is requested or injected. Each DAO method calls dataSource(), which Spring's proxy
 * answers with the one existing pool, so all DAOs and the transaction manager share the same
 * connections. Bean names come from method names, and every method writes a debug line when it
 * runs.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.dao.impl.RemotoQueryDao;
import com.belnovio.cofac.dao.impl.RemotoService;
import com.belnovio.cofac.dao.impl.CuentaCorreoServiceImpl;
import com.belnovio.cofac.dao.impl.SincronizacionDaoImpl;
import com.belnovio.cofac.dao.impl.MonedaDaoImpl;
import com.belnovio.cofac.dao.impl.RegistroImportacionDaoImpl;
import com.belnovio.cofac.dao.impl.CertificadoSatService;
import com.belnovio.cofac.dao.impl.CfdiGeneradoDaoImpl;
import com.belnovio.cofac.dao.impl.PolizaNumeroServiceImpl;
import com.belnovio.cofac.dao.impl.Articulo69DaoImpl;
import com.belnovio.cofac.dao.impl.LeyendaFiscalDaoImpl;
import com.belnovio.cofac.dao.impl.AddendaService;
import com.belnovio.cofac.dao.impl.EventoNominaService;
import com.belnovio.cofac.dao.impl.AuditoriaService;
import com.belnovio.cofac.dao.impl2.MinimumWageDao;
import com.belnovio.cofac.catalog.CodigoAgrupadorSatDaoImpl;
import com.belnovio.cofac.catalog.CodigoPostalDaoImpl;
import com.belnovio.cofac.catalog.ProductoServicioSatDaoImpl;
import com.belnovio.cofac.catalog.UnidadMedidaSatDaoImpl;
import com.belnovio.cofac.catalog.ColoniaSatDaoImpl;
import com.belnovio.cofac.dao.jdbc.impl.sat.LocalidadSatDaoImpl;
import com.belnovio.cofac.catalog.MunicipioSatDaoImpl;
import com.belnovio.cofac.catalog.ProductoServicioCartaPorteSatDaoImpl;
import com.belnovio.cofac.catalog.UnidadPesoSatDao;
import com.belnovio.cofac.catalog.EstacionSatDaoImpl;
import com.belnovio.cofac.catalog.MaterialPeligrosoSatDaoImpl;
import com.belnovio.cofac.catalog.ConfigAutotransporteSatDaoImpl;
import com.belnovio.cofac.catalog.SubtipoRemolqueSatDaoImpl;
import com.belnovio.cofac.catalog.NumAutorizacionAgenteNavieroSatDaoImpl;
import com.belnovio.cofac.catalog.CodigoTransporteAereoSatDaoImpl;
import com.belnovio.cofac.catalog.DerechosDePasoSatDaoImpl;
import com.belnovio.cofac.catalog.FraccionArancelariaSatDaoImpl;
import com.belnovio.cofac.dao.api.common.MonedaDao;
import com.belnovio.cofac.dao.api.common.RegistroImportacionDao;
import com.belnovio.cofac.dao.api.common.LeyendaFiscalDao;
import com.belnovio.cofac.dao.api.common.QueryDao;
import com.belnovio.cofac.dao.api.common.CuentaCorreoDao;
import com.belnovio.cofac.dao.api.common.RemotoDao;
import com.belnovio.cofac.dao.api.common.CfdiGeneradoDao;
import com.belnovio.cofac.dao.api.common.SincronizacionDao;
import com.belnovio.cofac.dao.api.common.ContabilidadDao;
import com.belnovio.cofac.dao.api.common.Articulo69Dao;
import com.belnovio.cofac.dao.api.common.AddendaDao;
import com.belnovio.cofac.dao.api.common.EmpresaInformacionDao;
import com.belnovio.cofac.dao.api.common.AuditoriaDao;
import com.belnovio.cofac.dao.api.common.tablas.MinimumWageService;
import com.belnovio.cofac.catalog.api.GroupingCodeCatalog;
import com.belnovio.cofac.catalog.api.PostalCodeCatalog;
import com.belnovio.cofac.catalog.api.ProductoServicioSatDao;
import com.belnovio.cofac.catalog.api.UnitOfMeasureCatalog;
import com.belnovio.cofac.catalog.api.ColoniaSatDao;
import com.belnovio.cofac.dao.api.common.sat.LocalidadSatDao;
import com.belnovio.cofac.catalog.api.MunicipioSatDao;
import com.belnovio.cofac.catalog.api.ProductoServicioCartaPorteSatDao;
import com.belnovio.cofac.catalog.api.WeightUnitCatalog;
import com.belnovio.cofac.catalog.api.EstacionSatDao;
import com.belnovio.cofac.catalog.api.MaterialPeligrosoSatDao;
import com.belnovio.cofac.catalog.api.ConfigAutotransporteSatDao;
import com.belnovio.cofac.catalog.api.TrailerSubtypeCatalog;
import com.belnovio.cofac.catalog.api.NumAutorizacionAgenteNavieroSatDao;
import com.belnovio.cofac.catalog.api.CodigoTransporteAereoSatDao;
import com.belnovio.cofac.catalog.api.DerechosDePasoSatDao;
import com.belnovio.cofac.catalog.api.FraccionArancelariaSatDao;
import com.belnovio.cofac.dao.service.ConfigServiceImpl;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.service.UpdateService;
import com.belnovio.cofac.service.CfdiServices;
import com.belnovio.cofac.service.BackgroundJobs;
import com.belnovio.cofac.tasks.UpdateTask;
import com.belnovio.cofac.tasks.CancellationTask;
import com.belnovio.cofac.tasks.InvoiceExportTask;
import com.belnovio.cofac.tasks.UpdateTask2;
import com.belnovio.cofac.tasks.SalesImportTask;
import com.belnovio.cofac.tasks.BackupTask;
import com.belnovio.cofac.tasks.LicenseCheckTask;
import com.belnovio.cofac.tasks.SatSyncTask;
import com.belnovio.cofac.tasks.WorkerTask;
import com.belnovio.cofac.service.ImportHandler;
import com.belnovio.cofac.service.MailService;
import com.belnovio.cofac.egreso.importacion.EgresoImporter;
import com.belnovio.cofac.egreso.importacion.UpdateServiceImpl;
import com.belnovio.cofac.egreso.importacion.DatabaseBackupService;
import com.belnovio.cofac.egreso.importacion.MailSender;
import com.belnovio.cofac.egreso.importacion.LicenseClient;
import com.belnovio.cofac.egreso.importacion.CronTaskScheduler;
import com.belnovio.cofac.service.BackupService;
import com.belnovio.cofac.spring.main.LicenciaHolder;
import com.belnovio.cofac.spring.main.FakeCfdiTimbradorCancelador;
import com.belnovio.cofac.spring.aux.CompanySelection;
import com.belnovio.cfdi.SatConnectionManager;
import com.belnovio.sat.cfdi.ws.SatCfdiCanceladorImpl;
import com.belnovio.sat.cfdi.ws.SatCfdiValidador;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Define objetos globales (Singletons) y dependencias de éstos entre objetos.
 */
@Configuration
public class GlobalDataContext {

  /**
   * One static logger serves every bean method, and each writes a debug line when Spring runs it,
   * so the log shows when each singleton, eager or lazy, is actually created. A few messages
   * differ from their bean names: globalQueryDao logs "queryDao", globalCuentaCorreoDao logs
   * "cuentaCorreoDao" and globalSincronizacionDao logs "sincronizacionDao", so search the log for
   * those texts.
   */
  private static Log logger = LogFactory.getLog(GlobalDataContext.class);

  /**
   * Supplies database.server, database.port and database.pass to dataSource(). Spring sets this
   * field before any bean method of this class runs.
   */
  @Autowired
  private Environment env;

  /**
   * Not lazy, so the pool is built at context start. Every DAO and the transaction manager below
   * receive this one pool.
   */
  @Bean
  public DataSource dataSource() {
    // Logged once, at context start, because the bean is eager and Spring caches the result; later
    // dataSource() calls from other bean methods return the cached pool without running this body
    // again.
    logger.debug("dataSource");
    // getProperty returns null for a missing key, and StringBuilder appends null as the text
    // "null". A missing property therefore shows up as a bad host, port or password when the first
    // connection is attempted, not while this method runs.
    final String server = env.getProperty("database.server");
    // Only host, port and password come from configuration; the database name and the user are
    // both fixed to "cofac" in the URL built below.
    final String port = env.getProperty("database.port");
    final String password = env.getProperty("database.pass");

    final StringBuilder builder = new StringBuilder();
    builder.append("jdbc:postgresql:");
    builder.append("//");
    builder.append(server);
    builder.append(":");
    builder.append(port);
    builder.append("/");
    builder.append("cofac");
    builder.append("?user=");
    builder.append("cofac");
    builder.append("&password=");
    // The password is percent-encoded as UTF-8 so characters that separate query parameters cannot
    // split it; "a&b=c" becomes "a%26b%3Dc", and a space becomes "+". The encode overload that
    // takes a Charset needs Java 10 or later.
    builder.append(password == null ? null : URLEncoder.encode(password, StandardCharsets.UTF_8));

    // The driver is loaded by class name, so the PostgreSQL JDBC driver must be on the runtime
    // classpath. If it is absent, the error appears when the pool opens its first connection.
    BasicDataSource bds = new BasicDataSource();
    bds.setDriverClassName("org.postgresql.Driver");
    // User and password reach the driver only through this URL; no setUsername or setPassword call
    // is made on the pool.
    bds.setUrl(builder.toString());
    // At most 100 connections are open at once; a caller asking for more waits until one is
    // returned. Up to 20 are kept open while idle, and any above that are closed when returned.
    // The pool starts with a single connection.
    bds.setMaxTotal(100);
    bds.setMaxIdle(20);
    // With minIdle equal to initialSize, the floor of idle connections matches the single
    // connection the pool starts with.
    bds.setMinIdle(1);
    bds.setInitialSize(1);
    // Declared as DataSource, but the object is a BasicDataSource with a public close(); Spring's
    // default destroy-method inference calls it when the context shuts down, which closes the
    // pooled connections.
    return bds;
  }

  /**
   * Not lazy; built at context start together with the pool.
   */
  @Bean
  public PlatformTransactionManager txManager() {
    logger.debug("txManager");
    // Registered under the name txManager, taken from the method; a lookup by any other name will
    // not find it.
    final DataSourceTransactionManager dstm = new DataSourceTransactionManager();
    // In a @Configuration class Spring intercepts this call and returns the singleton dataSource
    // bean, so this is the same pool the DAOs use. Transactions managed here cover only work done
    // through that same DataSource instance. If this class were not proxied that way, each call to
    // dataSource() would build a separate pool.
    dstm.setDataSource(dataSource());
    return dstm;
  }

  /**
   * Not lazy: created at context start, like contextoEmpresa and the mapper below.
   */
  @Bean
  public LicenciaHolder licenciaHolder() {
    logger.debug("licenciaHolder");
    // Created with its no-argument constructor and no properties set; every injection point
    // receives this same instance.
    return new LicenciaHolder();
  }

  /**
   * The bean is named contextoEmpresa after the method, not after its CompanySelection type.
   */
  @Bean
  public CompanySelection contextoEmpresa() {
    // Same shape as licenciaHolder: one CompanySelection for the whole context, so any state one
    // caller stores in it is visible to every other holder of the bean.
    return new CompanySelection();
  }

  /**
   * A single mapper shared by everything that injects it, so a setting changed on it affects all
   * users.
   */
  @Bean
  public ObjectMapper jacksonObjectMapper() {
    // Apart from the module registered below, the mapper keeps Jackson's defaults; for example, an
    // unknown JSON property makes deserialization fail.
    final ObjectMapper mapper = new ObjectMapper();
    // Without this module Jackson cannot write or read java.time values such as LocalDate. With
    // default settings those values are written as numbers or arrays, not ISO text.
    mapper.registerModule(new JavaTimeModule());
    return mapper;
  }

  @Bean
  @Lazy
  public MailService mailService() {
    logger.debug("mailService");
    return new MailSender();
  }

  /**
   * The bean named cofacWebService is a LicenseClient declared as CfdiServices; a lookup by that
   * name gets this class.
   */
  @Bean
  @Lazy
  public CfdiServices cofacWebService() {
    logger.debug("cofacWebService");
    return new LicenseClient();
  }

  /**
   * The bean named importerService is an EgresoImporter declared as ImportHandler.
   */
  @Bean
  @Lazy
  public ImportHandler importerService() {
    logger.debug("importerService");
    return new EgresoImporter();
  }

  /**
   * The bean named backupService is a DatabaseBackupService, and updateService below is an
   * UpdateServiceImpl; neither has properties set in this class.
   */
  @Bean
  @Lazy
  public BackupService backupService() {
    logger.debug("backupService");
    return new DatabaseBackupService();
  }

  @Bean
  @Lazy
  public UpdateService updateService() {
    logger.debug("updateService");
    return new UpdateServiceImpl();
  }

  /**
   * Unlike the beans above, this one and the three after it are declared with their concrete
   * classes, so injection points can ask for SatConnectionManager, FakeCfdiTimbradorCancelador,
   * SatCfdiCanceladorImpl or SatCfdiValidador directly.
   */
  @Bean
  @Lazy
  public SatConnectionManager satManager() {
    logger.debug("satManager");
    return new SatConnectionManager();
  }

  @Bean
  @Lazy
  public FakeCfdiTimbradorCancelador fakeCfdiTimbradorCancelador() {
    logger.debug("fakeCfdiTimbradorCancelador");
    return new FakeCfdiTimbradorCancelador();
  }

  @Bean
  @Lazy
  public SatCfdiCanceladorImpl satCfdiCancelador() {
    logger.debug("satCfdiCancelador");
    return new SatCfdiCanceladorImpl();
  }

  @Bean
  @Lazy
  public SatCfdiValidador satCfdiValidador() {
    logger.debug("satCfdiValidador");
    return new SatCfdiValidador();
  }

  /**
   * The bean name comes from the method name, here "scheduler", not from the returned type.
   * Renaming any method in this class renames its bean and breaks lookups by that name. For
   * example, vencimientoLicenciaTask holds an UpdateTask, while updateTask holds an UpdateTask2.
   */
  @Bean
  @Lazy
  public BackgroundJobs scheduler() {
    logger.debug("scheduler");
    return new CronTaskScheduler();
  }

  /**
   * The task beans below are built with no-argument constructors and no properties; this class
   * does not hand them to the scheduler bean, so no link between scheduler and tasks is made here.
   */
  @Bean
  @Lazy
  public UpdateTask vencimientoLicenciaTask() {
    logger.debug("vencimientoLicenciaTask");
    return new UpdateTask();
  }

  /**
   * The fully qualified return type names the same class as the imported UpdateTask2; only the
   * bean name updateTask tells it apart from vencimientoLicenciaTask.
   */
  @Bean
  @Lazy
  public com.belnovio.cofac.tasks.UpdateTask2 updateTask() {
    logger.debug("updateTask");
    return new UpdateTask2();
  }

  @Bean
  @Lazy
  public BackupTask backupTask() {
    logger.debug("backupTask");
    return new BackupTask();
  }

  /**
   * The bean named backupEnabledTask holds a LicenseCheckTask; the BackupTask instance is the
   * separate backupTask bean above.
   */
  @Bean
  @Lazy
  public LicenseCheckTask backupEnabledTask() {
    logger.debug("backupEnabledTask");
    return new LicenseCheckTask();
  }

  /**
   * Names and types differ here too: exportacionComprobantesTask is an InvoiceExportTask,
   * importacionSatTask a SatSyncTask, importacionVentasOtroPdvTask a SalesImportTask and
   * solicitudesCancelacionTask a CancellationTask.
   */
  @Bean
  @Lazy
  public InvoiceExportTask exportacionComprobantesTask() {
    logger.debug("exportacionComprobantesTask");
    return new InvoiceExportTask();
  }

  @Bean
  @Lazy
  public SatSyncTask importacionSatTask() {
    logger.debug("importacionSatTask");
    return new SatSyncTask();
  }

  @Bean
  @Lazy
  public SalesImportTask importacionVentasOtroPdvTask() {
    logger.debug("importacionVentasOtroPdvTask");
    return new SalesImportTask();
  }

  @Bean
  @Lazy
  public CancellationTask solicitudesCancelacionTask() {
    logger.debug("solicitudesCancelacionTask");
    return new CancellationTask();
  }

  /**
   * The bean named cfdiNotifierTask is a plain WorkerTask; its name is the only thing set here
   * that identifies its role.
   */
  @Bean
  @Lazy
  public WorkerTask cfdiNotifierTask() {
    logger.debug("cfdiNotifierTask");
    return new WorkerTask();
  }

  @Bean
  @Lazy
  public ConfigService globalServiceBsi() {
    // The bean named globalServiceBsi is a ConfigServiceImpl declared as ConfigService. Unlike the
    // DAOs below, it is not given the DataSource in this class.
    logger.debug("globalServiceBsi");
    return new ConfigServiceImpl();
  }

  /**
   * Pattern shared by every DAO below: a new implementation is handed the shared pool through
   * dataSource() and exposed under its interface type. The setter call must stay before the
   * return, because nothing else in this class gives the DAO its DataSource. Each DAO is built
   * once, on first use, and then reused.
   */
  @Bean
  @Lazy
  public QueryDao globalQueryDao() {
    logger.debug("queryDao");
    final RemotoQueryDao queryDao = new RemotoQueryDao();
    // dataSource() here returns the pool already built at startup, so creating a lazy DAO never
    // opens a second pool.
    queryDao.setDataSource(dataSource());
    return queryDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.ConfiguracionDao globalConfiguracionDao() {
    logger.debug("globalConfiguracionDao");
    // Types without an import are written fully qualified; they refer to the same classes an
    // import would.
    final com.belnovio.cofac.dao.impl.ConfiguracionDaoImpl dao = new com.belnovio.cofac.dao.impl.ConfiguracionDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.ArchivoDao globalArchivoDao() {
    logger.debug("globalArchivoDao");
    final com.belnovio.cofac.dao.impl.ArchivoDaoImpl dao = new com.belnovio.cofac.dao.impl.ArchivoDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.CertificadoSatDao globalCertificadoSatDao() {
    logger.debug("globalCertificadoSatDao");
    // CertificadoSatService is registered as a CertificadoSatDao. Implementation names below mix
    // endings such as Service, ServiceImpl, Dao and DaoImpl, so go by the declared return type to
    // know which interface a bean satisfies.
    final CertificadoSatService dao = new CertificadoSatService();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.CertificadoPacDao globalCertificadoPacDao() {
    logger.debug("globalCertificadoPacDao");
    final com.belnovio.cofac.dao.impl.CertificadoPacDaoImpl dao = new com.belnovio.cofac.dao.impl.CertificadoPacDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.CsdEmitidoDao globalCsdEmitidoDao() {
    logger.debug("globalCsdEmitidoDao");
    final com.belnovio.cofac.dao.impl.CsdEmitidoDaoImpl dao = new com.belnovio.cofac.dao.impl.CsdEmitidoDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.FoliosCfdEmitidoDao globalFoliosCfdEmitidoDao() {
    logger.debug("globalFoliosCfdEmitidoDao");
    final com.belnovio.cofac.dao.impl.FoliosCfdEmitidoDaoImpl dao = new com.belnovio.cofac.dao.impl.FoliosCfdEmitidoDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.IsrRetencionesDao globalIsrRetencionesDao() {
    logger.debug("globalIsrRetencionesDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.IsrRetencionesDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.IsrRetencionesDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.IsrProvisionesDao globalIsrProvisionesDao() {
    logger.debug("globalIsrProvisionesDao");
    // IsrProvisionesDaoImpl comes from dao.impl2, while the neighbouring tax-table DAOs come from
    // dao.jdbc.impl.tablas.
    final com.belnovio.cofac.dao.impl2.IsrProvisionesDaoImpl dao = new com.belnovio.cofac.dao.impl2.IsrProvisionesDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.IsrAnualDao globalIsrAnualDao() {
    logger.debug("globalIsrAnualDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.IsrAnualDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.IsrAnualDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.SubsidioEmpleoDao globalSubsidioEmpleoDao() {
    logger.debug("globalSubsidioEmpleoDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.SubsidioEmpleoDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.SubsidioEmpleoDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public MinimumWageService globalSalarioMinimoDao() {
    logger.debug("globalSalarioMinimoDao");
    // Here the roles of the names swap: the implementation class is MinimumWageDao and the
    // declared type is MinimumWageService, under the bean name globalSalarioMinimoDao.
    final MinimumWageDao dao = new MinimumWageDao();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.UmaDao globalUmaDao() {
    logger.debug("globalUmaDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.UmaDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.UmaDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.UmiDao globalUmiDao() {
    logger.debug("globalUmiDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.UmiDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.UmiDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.DiaFestivoDao globalDiaFestivoDao() {
    logger.debug("globalDiaFestivoDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.DiaFestivoDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.DiaFestivoDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.TipoCambioDao globalTipoCambioDao() {
    logger.debug("globalTipoCambioDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.TipoCambioDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.TipoCambioDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.InpcDao globalInpcDao() {
    logger.debug("globalInpcDao");
    final com.belnovio.cofac.dao.jdbc.impl.tablas.InpcDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.tablas.InpcDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.tablas.TablaVacacionesDao globalTablaVacacionesDao() {
    logger.debug("globalTablaVacacionesDao");
    // The bean named globalTablaVacacionesDao is a VacationTableDao from dao.impl2, declared as
    // TablaVacacionesDao.
    final com.belnovio.cofac.dao.impl2.VacationTableDao dao = new com.belnovio.cofac.dao.impl2.VacationTableDao();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.common.EmpresaDao globalEmpresaDao() {
    logger.debug("globalEmpresaDao");
    // The bean named globalEmpresaDao is an EmpresaDaoImpl declared as EmpresaDao.
    final com.belnovio.cofac.dao.impl.EmpresaDaoImpl dao = new com.belnovio.cofac.dao.impl.EmpresaDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public MonedaDao globalMonedaDao() {
    logger.debug("globalMonedaDao");
    final MonedaDaoImpl dao = new MonedaDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public CuentaCorreoDao globalCuentaCorreoDao() {
    logger.debug("cuentaCorreoDao");
    // CuentaCorreoServiceImpl is registered as CuentaCorreoDao under the name
    // globalCuentaCorreoDao.
    final CuentaCorreoServiceImpl dao = new CuentaCorreoServiceImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public RegistroImportacionDao globalRegistroImportacionDao() {
    logger.debug("globalRegistroImportacionDao");
    final RegistroImportacionDaoImpl dao = new RegistroImportacionDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  /**
   * The explicit name matches the method name, so the bean stays "globalRemotoDao" even if the
   * method is renamed.
   */
  @Bean(name = "globalRemotoDao")
  @Lazy
  public RemotoDao globalRemotoDao() {
    logger.debug("globalRemotoDao");
    // RemotoService is the implementation behind the RemotoDao type.
    final RemotoService dao = new RemotoService();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public CfdiGeneradoDao globalCfdiGeneradoDao() {
    logger.debug("globalCfdiGeneradoDao");
    final CfdiGeneradoDaoImpl dao = new CfdiGeneradoDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public SincronizacionDao globalSincronizacionDao() {
    logger.debug("sincronizacionDao");
    final SincronizacionDaoImpl dao = new SincronizacionDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.nomina.ConceptoNominaDao globalConceptoNominaDao() {
    logger.debug("globalConceptoNominaDao");
    final com.belnovio.cofac.dao.jdbc.impl.nomina.ConceptoNominaDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.nomina.ConceptoNominaDaoImpl();
    // Payroll DAOs take their interfaces from dao.api.nomina and their implementations from
    // dao.jdbc.impl.nomina.
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.nomina.PeriodoNominaDao globalPeriodoNominaDao() {
    logger.debug("globalPeriodoNominaDao");
    final com.belnovio.cofac.dao.jdbc.impl.nomina.PeriodoNominaDaoImpl dao = new com.belnovio.cofac.dao.jdbc.impl.nomina.PeriodoNominaDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public ContabilidadDao globalContabilidadDao() {
    logger.debug("globalContabilidadDao");
    // The bean named globalContabilidadDao is a PolizaNumeroServiceImpl; a lookup of
    // ContabilidadDao by type returns this class.
    final PolizaNumeroServiceImpl dao = new PolizaNumeroServiceImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public GroupingCodeCatalog globalCodigoAgrupadorSatDao() {
    logger.debug("globalCodigoAgrupadorSatDao");
    // The SAT catalog beans keep Spanish bean names while several declared types are English:
    // globalCodigoAgrupadorSatDao is a GroupingCodeCatalog, globalCodigoPostalDao a
    // PostalCodeCatalog and globalUnidadMedidaSatDao a UnitOfMeasureCatalog.
    final CodigoAgrupadorSatDaoImpl dao = new CodigoAgrupadorSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public PostalCodeCatalog globalCodigoPostalDao() {
    logger.debug("globalCodigoPostalDao");
    final CodigoPostalDaoImpl dao = new CodigoPostalDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public ProductoServicioSatDao globalProductoServicioSatDao() {
    logger.debug("globalProductoServicioSatDao");
    final ProductoServicioSatDaoImpl dao = new ProductoServicioSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public UnitOfMeasureCatalog globalUnidadMedidaSatDao() {
    logger.debug("globalUnidadMedidaSatDao");
    final UnidadMedidaSatDaoImpl dao = new UnidadMedidaSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public Articulo69Dao globalArticulo69Dao() {
    logger.debug("globalArticulo69Dao");
    final Articulo69DaoImpl dao = new Articulo69DaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public LeyendaFiscalDao globalLeyendaFiscalDao() {
    logger.debug("globalLeyendaFiscalDao");
    final LeyendaFiscalDaoImpl dao = new LeyendaFiscalDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public AddendaDao globalAddendaDao() {
    logger.debug("globalAddendaDao");
    // AddendaService is registered as AddendaDao under the name globalAddendaDao.
    final AddendaService dao = new AddendaService();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public EmpresaInformacionDao globalEmpresaInformacionDao() {
    logger.debug("globalEmpresaInformacionDao");
    // The bean named globalEmpresaInformacionDao is an EventoNominaService; the implementation
    // name does not follow the interface name.
    final EventoNominaService dao = new EventoNominaService();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public AuditoriaDao globalAuditoriaDao() {
    logger.debug("globalAuditoriaDao");
    // AuditoriaService is registered as AuditoriaDao under the name globalAuditoriaDao.
    final AuditoriaService dao = new AuditoriaService();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public ColoniaSatDao globalColoniaSatDao() {
    logger.debug("globalColoniaSatDao");
    final ColoniaSatDaoImpl dao = new ColoniaSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public LocalidadSatDao globalLocalidadSatDao() {
    logger.debug("globalLocalidadSatDao");
    // LocalidadSatDaoImpl comes from dao.jdbc.impl.sat and its interface from dao.api.common.sat,
    // while the other SAT catalogs use the catalog packages.
    final LocalidadSatDaoImpl dao = new LocalidadSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public MunicipioSatDao globalMunicipioSatDao() {
    logger.debug("globalMunicipioSatDao");
    final MunicipioSatDaoImpl dao = new MunicipioSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public ProductoServicioCartaPorteSatDao globalProductoServicioCartaPorteSatDao() {
    logger.debug("globalProductoServicioCartaPorteSatDao");
    final ProductoServicioCartaPorteSatDaoImpl dao = new ProductoServicioCartaPorteSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public WeightUnitCatalog globalUnidadPesoSatDao() {
    logger.debug("globalUnidadPesoSatDao");
    // UnidadPesoSatDao is the implementation class, declared as WeightUnitCatalog under the name
    // globalUnidadPesoSatDao.
    final UnidadPesoSatDao dao = new UnidadPesoSatDao();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public EstacionSatDao globalEstacionSatDao() {
    logger.debug("globalEstacionSatDao");
    final EstacionSatDaoImpl dao = new EstacionSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public MaterialPeligrosoSatDao globalMaterialPeligrosoSatDao() {
    logger.debug("globalMaterialPeligrosoSatDao");
    final MaterialPeligrosoSatDaoImpl dao = new MaterialPeligrosoSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public ConfigAutotransporteSatDao globalConfigAutotransporteSatDao() {
    logger.debug("globalConfigAutotransporteSatDao");
    final ConfigAutotransporteSatDaoImpl dao = new ConfigAutotransporteSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public TrailerSubtypeCatalog globalSubtipoRemolqueSatDao() {
    logger.debug("globalSubtipoRemolqueSatDao");
    // The bean named globalSubtipoRemolqueSatDao is a SubtipoRemolqueSatDaoImpl declared as
    // TrailerSubtypeCatalog.
    final SubtipoRemolqueSatDaoImpl dao = new SubtipoRemolqueSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public NumAutorizacionAgenteNavieroSatDao globalNumAutorizacionAgenteNavieroSatDao() {
    logger.debug("globalNumAutorizacionAgenteNavieroSatDao");
    final NumAutorizacionAgenteNavieroSatDaoImpl dao = new NumAutorizacionAgenteNavieroSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public CodigoTransporteAereoSatDao globalCodigoTransporteAereoSatDao() {
    logger.debug("globalCodigoTransporteAereoSatDao");
    final CodigoTransporteAereoSatDaoImpl dao = new CodigoTransporteAereoSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public DerechosDePasoSatDao globalDerechosDePasoSatDao() {
    logger.debug("globalDerechosDePasoSatDao");
    final DerechosDePasoSatDaoImpl dao = new DerechosDePasoSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }

  @Bean
  @Lazy
  public FraccionArancelariaSatDao globalFraccionArancelariaSatDao() {
    logger.debug("globalFraccionArancelariaSatDao");
    // A new DAO bean follows this shape with both @Bean and @Lazy; without @Lazy it would be
    // created at startup together with the pool.
    final FraccionArancelariaSatDaoImpl dao = new FraccionArancelariaSatDaoImpl();
    dao.setDataSource(dataSource());
    return dao;
  }


}
