/*
 * Spring configuration that builds one pooled PostgreSQL DataSource from three environment
 * properties, a transaction manager bound to that pool, and the application's service,
 * scheduled-task and data-access beans. Five beans carry no @Lazy and are built when the context
 * starts: dataSource, txManager, licenciaHolder, contextoEmpresa and jacksonObjectMapper. Every
 * other bean is @Lazy and is built on its first request. Each method from globalQueryDao to the
 * end constructs a DAO by hand, hands it the shared pool through dataSource(), and returns it
 * under a declared type other than the constructed class. The pool's host, port and password are
 * read only once, when dataSource() runs, so changing those properties later has no effect on the
 * running pool.
 */
package com.belnovio.cofac.spring.main;

import com.belnovio.cofac.config.store.QueryRunner;
import com.belnovio.cofac.config.store.RemotoServiceImpl;
import com.belnovio.cofac.config.store.PendingNotificationJob;
import com.belnovio.cofac.config.store.ImportLogDao;
import com.belnovio.cofac.config.store.ConfigStore;
import com.belnovio.cofac.config.store.ArchivoDao;
import com.belnovio.cofac.config.store.CertificadoSatServiceImpl;
import com.belnovio.cofac.config.store.CertificadoPacDao;
import com.belnovio.cofac.config.store.CsdEmitidoDao;
import com.belnovio.cofac.config.store.CfdFolioDao;
import com.belnovio.cofac.config.store.EmpresaDao;
import com.belnovio.cofac.config.store.CurrencyDao;
import com.belnovio.cofac.config.store.CuentaCorreoService;
import com.belnovio.cofac.dao.base.global.CfdiGeneradoDao;
import com.belnovio.cofac.config.store.PolizaNumberReservation;
import com.belnovio.cofac.dao.base.global.Articulo69Dao;
import com.belnovio.cofac.config.store.LeyendaFiscalServiceImpl;
import com.belnovio.cofac.config.store.AddendaServiceImpl;
import com.belnovio.cofac.config.store.EventoServiceImpl;
import com.belnovio.cofac.config.store.AuditoriaServiceImpl;
import com.belnovio.cofac.fiscal.dao.IsrRetencionesDao;
import com.belnovio.cofac.fiscal.dao.IsrProvisionDao;
import com.belnovio.cofac.fiscal.dao.IsrAnualDao;
import com.belnovio.cofac.fiscal.dao.SubsidyDao;
import com.belnovio.cofac.fiscal.dao.SubsidioEmpleo2024Dao;
import com.belnovio.cofac.fiscal.dao.SalarioMinimoServiceImpl;
import com.belnovio.cofac.fiscal.dao.UmiServiceImpl;
import com.belnovio.cofac.fiscal.dao.ExchangeRateDao;
import com.belnovio.cofac.fiscal.dao.InpcServiceImpl;
import com.belnovio.cofac.dao.nomina.ConceptoNominaDao;
import com.belnovio.cofac.dao.nomina.PeriodoNominaDao;
import com.belnovio.cofac.satcatalog.DownloadRequestDao;
import com.belnovio.cofac.satcatalog.DownloadRequestSatDao;
import com.belnovio.cofac.satcatalog.GroupingCodeDao;
import com.belnovio.cofac.satcatalog.PostalCodeSatDao;
import com.belnovio.cofac.satcatalog.ProductoServicioSatDao;
import com.belnovio.cofac.satcatalog.UnidadMedidaSatDao;
import com.belnovio.cofac.satcatalog.ColoniaSatDao;
import com.belnovio.cofac.satcatalog.LocalidadSatDao;
import com.belnovio.cofac.satcatalog.MunicipalityDao;
import com.belnovio.cofac.satcatalog.ProductoServicioCartaPorteSatDao;
import com.belnovio.cofac.satcatalog.UnidadPesoSatDao;
import com.belnovio.cofac.satcatalog.EstacionSatDao;
import com.belnovio.cofac.satcatalog.MaterialPeligrosoSatDao;
import com.belnovio.cofac.satcatalog.RoadTransportConfigDao;
import com.belnovio.cofac.satcatalog.SubtipoRemolqueSatDao;
import com.belnovio.cofac.satcatalog.NumAutorizacionAgenteNavieroSatDao;
import com.belnovio.cofac.satcatalog.AirTransportCodeDao;
import com.belnovio.cofac.satcatalog.RightOfWaySatDao;
import com.belnovio.cofac.satcatalog.FraccionArancelariaSatDao;
import com.belnovio.cofac.dao2.MonedaDao;
import com.belnovio.cofac.dao2.RegistroImportacionDao;
import com.belnovio.cofac.dao2.QueryExecutor;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.dao2.BinaryEntityDao;
import com.belnovio.cofac.dao2.FoliosDao;
import com.belnovio.cofac.dao2.CuentaCorreoDao;
import com.belnovio.cofac.dao2.CacheReloader;
import com.belnovio.cofac.dao2.SecuenciaDao;
import com.belnovio.cofac.dao2.LeyendaFiscalDao;
import com.belnovio.cofac.dao2.EventoDao;
import com.belnovio.cofac.dao2.AuditoriaDao;
import com.belnovio.cofac.fiscal.repository.IsrRetencionesRepository;
import com.belnovio.cofac.fiscal.repository.IsrProvisionesRepository;
import com.belnovio.cofac.fiscal.repository.IsrAnualRepository;
import com.belnovio.cofac.fiscal.repository.SubsidioEmpleoRepository;
import com.belnovio.cofac.fiscal.repository.SubsidioEmpleo2024Repository;
import com.belnovio.cofac.fiscal.repository.SalarioMinimoRepository;
import com.belnovio.cofac.fiscal.repository.UmaRepository;
import com.belnovio.cofac.fiscal.repository.UmiRepository;
import com.belnovio.cofac.fiscal.repository.DiaFestivoRepository;
import com.belnovio.cofac.fiscal.repository.TipoCambioRepository;
import com.belnovio.cofac.fiscal.repository.InpcRepository;
import com.belnovio.cofac.fiscal.repository.TablaVacacionesRepository;
import com.belnovio.cofac.cfdi.repository.SolicitudDescargaSatRepository;
import com.belnovio.cofac.cfdi.repository.CodigoAgrupadorSatRepository;
import com.belnovio.cofac.cfdi.repository.CodigoPostalSatRepository;
import com.belnovio.cofac.cfdi.repository.ProductoServicioSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadMedidaSatRepository;
import com.belnovio.cofac.cfdi.repository.ColoniaSatRepository;
import com.belnovio.cofac.cfdi.repository.LocalidadSatRepository;
import com.belnovio.cofac.cfdi.repository.MunicipioSatRepository;
import com.belnovio.cofac.cfdi.repository.ProductoServicioCartaPorteSatRepository;
import com.belnovio.cofac.cfdi.repository.UnidadPesoSatRepository;
import com.belnovio.cofac.cfdi.repository.EstacionSatRepository;
import com.belnovio.cofac.cfdi.repository.MaterialPeligrosoSatRepository;
import com.belnovio.cofac.cfdi.repository.ConfigAutotransporteSatRepository;
import com.belnovio.cofac.cfdi.repository.SubtipoRemolqueSatRepository;
import com.belnovio.cofac.cfdi.repository.NumAutorizacionAgenteNavieroSatRepository;
import com.belnovio.cofac.cfdi.repository.CodigoTransporteAereoSatRepository;
import com.belnovio.cofac.cfdi.repository.DerechosDePasoSatRepository;
import com.belnovio.cofac.cfdi.repository.FraccionArancelariaSatRepository;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.concepto.PeriodoNominaService;
import com.belnovio.cofac.facade.CofacFacade;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade2.ReportFactory;
import com.belnovio.cofac.facade2.Notifier;
import com.belnovio.cofac.facade2.ProcessMonitor;
import com.belnovio.cofac.facade2.DataSourceFactory;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.facade2.PanelFactory;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.BackupTarget;
import com.belnovio.cofac.pdvimport.CfdiImportTask;
import com.belnovio.cofac.pdvimport.LicenseCheckTask;
import com.belnovio.cofac.pdvimport.CancellationSyncTask;
import com.belnovio.cofac.pdvimport.UpdateTask;
import com.belnovio.cofac.pdvimport.BackupTask;
import com.belnovio.cofac.pdvimport.BackupSetupTask;
import com.belnovio.cofac.services.tasks.ExportacionComprobantesTask;
import com.belnovio.cofac.pdvimport.SalesImportTask;
import com.belnovio.cofac.pdvimport.DatabaseMaintenanceTask;
import com.belnovio.cofac.jobs.FrpTunnel;
import com.belnovio.cofac.jobs.MailService;
import com.belnovio.cofac.jobs.CofacRemoteClient;
import com.belnovio.cofac.jobs.Updater;
import com.belnovio.cofac.jobs.StatusBar;
import com.belnovio.cofac.jobs.BackupService;
import com.belnovio.cofac.jobs.CfdiImporter;
import com.belnovio.cofac.jobs.CronScheduler;
import com.belnovio.cofac.update.SchemaUpdater;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cfdi.sat.CfdiStatusQuery;
import com.belnovio.cofac.jasper.JasperTemplateLoader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import com.belnovio.certs.SatConnectionManager;

/**
 * Esta clase contiene la configuración de conexión a la base de datos
 *
 */
@Configuration
public class GlobalDataContext {

  /**
   * Each bean method logs a short name at debug level, which shows in the log when a lazy bean is
   * actually created. Some of these log texts differ from the bean name.
   */
  private static Log logger = LogFactory.getLog(GlobalDataContext.class);
  /**
   * Spring injects this field before any bean method runs, and only dataSource() reads it. Each
   * getProperty call returns null when the key is absent from every property source.
   */
  @Autowired private Environment env;

  /**
   * Se usa para obtener la DataSource.
   */
  @Bean
  public DataSource dataSource() {
    // Because this bean carries no @Lazy, this line appears once at startup. Later calls from
    // txManager() and from the DAO methods do not log it again, since the proxy returns the stored
    // bean.
    logger.debug("dataSource");
    // A missing property yields null, and StringBuilder.append(null) writes the text "null". A
    // host that is not set therefore becomes "//null:..." in the URL instead of failing at this
    // point.
    String dbServerBase = env.getProperty("database.server");
    // The port is kept as text and never parsed. A non-numeric value such as "abc" goes into the
    // URL as is and only fails when the first connection is opened.
    String dbServerPord = env.getProperty("database.port");
    // The password is kept raw here and encoded only when it is appended, so the URL never carries
    // characters that could end the query parameter early.
    String dbPassProd = env.getProperty("database.pass");
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("jdbc:postgresql:");
    urlBuilder.append("//");
    urlBuilder.append(dbServerBase);
    urlBuilder.append(":");
    urlBuilder.append(dbServerPord);
    urlBuilder.append("/");
    // The database name and user are always "cofac". Only host, port and password come from the
    // environment.
    urlBuilder.append("cofac");
    // Credentials travel in the query string rather than through setUsername or setPassword, so
    // the PostgreSQL driver reads them from the URL itself.
    urlBuilder.append("?user=");
    urlBuilder.append("cofac");
    urlBuilder.append("&password=");
    // Only the password is encoded; the user is a fixed literal with no reserved characters. A
    // null password stays null after encodeQueryValue, and append writes it as the text "null".
    urlBuilder.append(encodeQueryValue(dbPassProd));
    // BasicDataSource opens its pool when the first connection is requested, not at construction.
    // A wrong host or password shows up on first use. initialSize 1 means that first request opens
    // a single connection.
    BasicDataSource basicDataSource = new BasicDataSource();
    basicDataSource.setDriverClassName("org.postgresql.Driver");
    // The class name is given explicitly so that BasicDataSource loads the PostgreSQL driver
    // itself; the driver must be on the classpath by the time the first connection is requested.
    basicDataSource.setUrl(urlBuilder.toString());
    // Up to 100 connections can be borrowed at once, so the PostgreSQL server must accept that
    // many from this process. When borrowed connections are returned, at most 20 are kept open
    // idle and the rest are closed.
    basicDataSource.setMaxTotal(100);
    // The three limits nest as 1 ≤ 20 ≤ 100. If one of them is changed, that order should hold,
    // because an idle floor above the idle cap or the total cannot be kept.
    basicDataSource.setMaxIdle(20);
    basicDataSource.setMinIdle(1);
    // initialSize applies only when the pool is first created. After that, the number of open
    // connections follows demand between the idle limits and the 100 cap.
    basicDataSource.setInitialSize(1);
    return basicDataSource;
  }

  /**
   * Returns null for null, so the caller writes "null" into the URL. Any other input is
   * form-encoded in UTF-8, which turns "&" into "%26" and "=" into "%3D". For example, "a=b&c"
   * becomes "a%3Db%26c".
   */
  private static String encodeQueryValue(String value) {
    if (value == null) {
      return null;
    }
    try {
      // UTF-8 is a charset that every Java platform must support, so the checked exception below
      // cannot occur in practice.
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // The checked exception is wrapped as unchecked, so dataSource() does not need a throws
      // clause. If it were ever thrown, bean creation would fail and the context would not start.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Se usa para obtener una instancia del manejador transaccional.
   */
  @Bean
  public PlatformTransactionManager txManager() {
    logger.debug("txManager");
    // The no-argument constructor leaves the data source unset. Spring calls afterPropertiesSet on
    // the returned bean, and that call requires a data source, so setDataSource must happen before
    // return.
    DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
    // Calling dataSource() here does not build a second pool. Spring proxies @Configuration
    // classes, so the call returns the single DataSource bean. That matters because
    // DataSourceTransactionManager only joins work done on the very same DataSource instance. If
    // proxying were turned off (proxyBeanMethods = false), or the method were made static or
    // final, this manager and every DAO below would each get their own pool, and their statements
    // would run outside the managed transactions.
    transactionManager.setDataSource(dataSource());
    return transactionManager;
  }

  @Bean
  public SchemaUpdater licenciaHolder() {
    logger.debug("licenciaHolder");
    return new SchemaUpdater();
  }

  /**
   * A single AppContext instance is shared by every bean that injects it.
   */
  @Bean
  public AppContext contextoEmpresa() {
    // Unlike most beans here, this one writes no debug line when it is created, so its creation
    // cannot be seen in the log.
    return new AppContext();
  }

  /**
   * Eager and named jacksonObjectMapper. Any component that injects ObjectMapper by type receives
   * this instance, with JavaTimeModule already registered.
   */
  @Bean
  public ObjectMapper jacksonObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    // Without JavaTimeModule, Jackson cannot serialize or deserialize java.time values such as
    // LocalDate and fails on them.
    objectMapper.registerModule(new JavaTimeModule());
    return objectMapper;
  }

  @Bean
  @Lazy
  public Notifier mailService() {
    logger.debug("mailService");
    return new MailService();
  }

  @Bean
  @Lazy
  public AppService cofacWebService() {
    logger.debug("cofacWebService");
    return new CofacRemoteClient();
  }

  /**
   * The bean name is importerService, the declared type is DataSourceFactory and the object is a
   * CfdiImporter. Injection by type must ask for DataSourceFactory.
   */
  @Bean
  @Lazy
  public DataSourceFactory importerService() {
    logger.debug("importerService");
    return new CfdiImporter();
  }

  /**
   * The bean name is backupService and the object is a BackupService, but the declared type is
   * PdfGenerator. Injection by type therefore asks for PdfGenerator, or else for this bean by
   * name.
   */
  @Bean
  @Lazy
  public PdfGenerator backupService() {
    logger.debug("backupService");
    return new BackupService();
  }

  /**
   * Declared as ReportFactory although the object is an Updater. The bean name updateService is
   * the handle to use when injecting by name.
   */
  @Bean
  @Lazy
  public ReportFactory updateService() {
    logger.debug("updateService");
    return new Updater();
  }

  /**
   * The return type is the concrete SatConnectionManager, so consumers can inject that class
   * directly.
   */
  @Bean
  @Lazy
  public SatConnectionManager satManager() {
    logger.debug("satManager");
    return new SatConnectionManager();
  }

  /**
   * The object is a StatusBar but is declared as PanelFactory; injection points must use
   * PanelFactory or the name statusBarService.
   */
  @Bean
  @Lazy
  public PanelFactory statusBarService() {
    logger.debug("statusBarService");
    return new StatusBar();
  }

  @Bean
  @Qualifier("server")
  @Lazy
  public ProcessMonitor serverFrpService() {
    logger.debug("serverFrpService");
    return new FrpTunnel(BackupTarget.SERVER);
  }

  /**
   * The return type is the concrete JasperTemplateLoader, so injection by that class finds this
   * bean.
   */
  @Bean
  @Lazy
  public JasperTemplateLoader jasperTemplateLoader() {
    logger.debug("jasperTemplateLoader");
    return new JasperTemplateLoader();
  }

  /**
   * The return type is the concrete class, so injection points must ask for
   * FakeCfdiTimbradorCancelador itself.
   */
  @Bean
  @Lazy
  public com.belnovio.cofac.stamp.FakeCfdiTimbradorCancelador fakeCfdiTimbradorCancelador() {
    logger.debug("fakeCfdiTimbradorCancelador");
    return new com.belnovio.cofac.stamp.FakeCfdiTimbradorCancelador();
  }

  /**
   * The bean name is satCfdiValidador and the type is CfdiStatusQuery; lookups by name use the
   * former.
   */
  @Bean
  @Lazy
  public CfdiStatusQuery satCfdiValidador() {
    logger.debug("satCfdiValidador");
    return new CfdiStatusQuery();
  }

  /**
   * The bean named scheduler holds a CronScheduler but is declared as TaskListener. Only that
   * type, or the name, matches it for injection.
   */
  @Bean
  @Lazy
  public TaskListener scheduler() {
    logger.debug("scheduler");
    return new CronScheduler();
  }

  /**
   * This task bean and each one below are declared with their concrete class. Their bean names
   * differ from the class names, for example vencimientoLicenciaTask for LicenseCheckTask.
   */
  @Bean
  @Lazy
  public LicenseCheckTask vencimientoLicenciaTask() {
    logger.debug("vencimientoLicenciaTask");
    return new LicenseCheckTask();
  }

  @Bean
  @Lazy
  public UpdateTask updateTask() {
    logger.debug("updateTask");
    return new UpdateTask();
  }

  @Bean
  @Lazy
  public BackupTask backupTask() {
    logger.debug("backupTask");
    return new BackupTask();
  }

  /**
   * The bean name is backupEnabledTask while the class is BackupSetupTask; lookups by name must
   * use backupEnabledTask.
   */
  @Bean
  @Lazy
  public BackupSetupTask backupEnabledTask() {
    logger.debug("backupEnabledTask");
    return new BackupSetupTask();
  }

  @Bean
  @Lazy
  public ExportacionComprobantesTask exportacionComprobantesTask() {
    logger.debug("exportacionComprobantesTask");
    return new ExportacionComprobantesTask();
  }

  /**
   * The fully qualified return type is the same CfdiImportTask class that is imported above.
   */
  @Bean
  @Lazy
  public com.belnovio.cofac.pdvimport.CfdiImportTask importacionSatTask() {
    logger.debug("importacionSatTask");
    return new CfdiImportTask();
  }

  /**
   * The bean name importacionVentasOtroPdvTask maps to SalesImportTask.
   */
  @Bean
  @Lazy
  public SalesImportTask importacionVentasOtroPdvTask() {
    logger.debug("importacionVentasOtroPdvTask");
    return new SalesImportTask();
  }

  /**
   * The bean name solicitudesCancelacionTask maps to CancellationSyncTask.
   */
  @Bean
  @Lazy
  public CancellationSyncTask solicitudesCancelacionTask() {
    logger.debug("solicitudesCancelacionTask");
    return new CancellationSyncTask();
  }

  /**
   * The bean named cfdiNotifierTask holds a DatabaseMaintenanceTask. Lookups by name must use
   * cfdiNotifierTask.
   */
  @Bean
  @Lazy
  public DatabaseMaintenanceTask cfdiNotifierTask() {
    logger.debug("cfdiNotifierTask");
    return new DatabaseMaintenanceTask();
  }

  /* ######################################################################### */
  /* Beans de acceso a datos */
  /* ######################################################################### */

  @Bean
  @Lazy
  public DataAccess globalServiceBsi() {
    logger.debug("globalServiceBsi");
    return new CofacFacade();
  }

  /**
   * Consumers must inject the declared return type (QueryExecutor), not QueryRunner. For a lazy
   * bean that has not been created yet, Spring matches by the factory method's return type, so
   * asking for the concrete class would not find it. The same holds for every interface-typed bean
   * here.
   */
  @Bean
  @Lazy
  public QueryExecutor globalQueryDao() {
    // The log text "queryDao" differs from the bean name globalQueryDao; search the log for the
    // former.
    logger.debug("queryDao");
    QueryRunner queryRunner = new QueryRunner();
    // The same proxy rule applies to every DAO in this class. Each call to dataSource() yields the
    // shared pool, so all DAOs take part in the transactions of txManager(). These objects are
    // built by hand, so setDataSource must be called before returning them; Spring does not set
    // it.
    queryRunner.setDataSource(dataSource());
    return queryRunner;
  }

  @Bean
  @Lazy
  public ConfiguracionDao globalConfiguracionDao() {
    logger.debug("globalConfiguracionDao");
    // Because dataSource() carries no @Lazy, the pool already exists when this lazy DAO is built,
    // and the call below only fetches it.
    ConfigStore configStore = new ConfigStore();
    configStore.setDataSource(dataSource());
    return configStore;
  }

  @Bean
  @Lazy
  public BinaryEntityDao globalArchivoDao() {
    logger.debug("globalArchivoDao");
    // ArchivoDao is exposed as BinaryEntityDao, so consumers inject BinaryEntityDao.
    ArchivoDao archivoDao = new ArchivoDao();
    archivoDao.setDataSource(dataSource());
    return archivoDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao2.CertificadoSatDao globalCertificadoSatDao() {
    logger.debug("globalCertificadoSatDao");
    // Exposed under the dao2 CertificadoSatDao type, which is written out in full in the
    // signature.
    CertificadoSatServiceImpl certificadoSatDao = new CertificadoSatServiceImpl();
    certificadoSatDao.setDataSource(dataSource());
    return certificadoSatDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao2.CertificadoPacDao globalCertificadoPacDao() {
    logger.debug("globalCertificadoPacDao");
    // This CertificadoPacDao is the imported store class. The return type is the dao2 class with
    // the same simple name, so it is fully qualified to tell the two apart.
    CertificadoPacDao certificadoPacDao = new CertificadoPacDao();
    certificadoPacDao.setDataSource(dataSource());
    return certificadoPacDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao.api.global.CsdEmitidoDao globalCsdEmitidoDao() {
    logger.debug("globalCsdEmitidoDao");
    // The same pattern applies here: the local variable is the imported store CsdEmitidoDao, and
    // the return type is the dao.api.global CsdEmitidoDao.
    CsdEmitidoDao csdEmitidoDao = new CsdEmitidoDao();
    csdEmitidoDao.setDataSource(dataSource());
    return csdEmitidoDao;
  }

  @Bean
  @Lazy
  public FoliosDao globalFoliosCfdEmitidoDao() {
    logger.debug("globalFoliosCfdEmitidoDao");
    // CfdFolioDao is exposed as FoliosDao; the bean name is globalFoliosCfdEmitidoDao.
    CfdFolioDao foliosCfdEmitidoDao = new CfdFolioDao();
    foliosCfdEmitidoDao.setDataSource(dataSource());
    return foliosCfdEmitidoDao;
  }

  @Bean
  @Lazy
  public IsrRetencionesRepository globalIsrRetencionesDao() {
    logger.debug("globalIsrRetencionesDao");
    // This bean and the ISR, subsidy, wage, UMA, UMI, holiday, exchange-rate, INPC and vacation
    // beans below are exposed through fiscal.repository types, which are what consumers inject.
    IsrRetencionesDao isrRetencionesDao = new IsrRetencionesDao();
    isrRetencionesDao.setDataSource(dataSource());
    return isrRetencionesDao;
  }

  @Bean
  @Lazy
  public IsrProvisionesRepository globalIsrProvisionesDao() {
    logger.debug("globalIsrProvisionesDao");
    IsrProvisionDao isrProvisionesDao = new IsrProvisionDao();
    isrProvisionesDao.setDataSource(dataSource());
    return isrProvisionesDao;
  }

  @Bean
  @Lazy
  public IsrAnualRepository globalIsrAnualDao() {
    logger.debug("globalIsrAnualDao");
    IsrAnualDao isrAnualDao = new IsrAnualDao();
    isrAnualDao.setDataSource(dataSource());
    return isrAnualDao;
  }

  @Bean
  @Lazy
  public SubsidioEmpleoRepository globalSubsidioEmpleoDao() {
    logger.debug("globalSubsidioEmpleoDao");
    SubsidyDao subsidioEmpleoDao = new SubsidyDao();
    subsidioEmpleoDao.setDataSource(dataSource());
    return subsidioEmpleoDao;
  }

  @Bean
  @Lazy
  public SubsidioEmpleo2024Repository globalSubsidioEmpleo2024Dao() {
    logger.debug("globalSubsidioEmpleo2024Dao");
    // This is a separate bean from globalSubsidioEmpleoDao, with its own repository type, so the
    // two can be injected side by side without ambiguity.
    SubsidioEmpleo2024Dao subsidioEmpleo2024Dao = new SubsidioEmpleo2024Dao();
    subsidioEmpleo2024Dao.setDataSource(dataSource());
    return subsidioEmpleo2024Dao;
  }

  @Bean
  @Lazy
  public SalarioMinimoRepository globalSalarioMinimoDao() {
    logger.debug("globalSalarioMinimoDao");
    SalarioMinimoServiceImpl salarioMinimoDao = new SalarioMinimoServiceImpl();
    salarioMinimoDao.setDataSource(dataSource());
    return salarioMinimoDao;
  }

  @Bean
  @Lazy
  public UmaRepository globalUmaDao() {
    logger.debug("globalUmaDao");
    // The local type is the dao.impl.global.fiscal UmaRepository, while the return type is the
    // imported fiscal.repository UmaRepository. The fully qualified name keeps the two classes
    // apart.
    com.belnovio.cofac.dao.impl.global.fiscal.UmaRepository umaDao = new com.belnovio.cofac.dao.impl.global.fiscal.UmaRepository();
    umaDao.setDataSource(dataSource());
    return umaDao;
  }

  @Bean
  @Lazy
  public UmiRepository globalUmiDao() {
    logger.debug("globalUmiDao");
    UmiServiceImpl umiDao = new UmiServiceImpl();
    umiDao.setDataSource(dataSource());
    return umiDao;
  }

  @Bean
  @Lazy
  public DiaFestivoRepository globalDiaFestivoDao() {
    logger.debug("globalDiaFestivoDao");
    // Same naming split as the UMA bean: the implementation class and the declared repository type
    // share the simple name DiaFestivoRepository.
    com.belnovio.cofac.dao.impl.global.fiscal.DiaFestivoRepository diaFestivoDao = new com.belnovio.cofac.dao.impl.global.fiscal.DiaFestivoRepository();
    diaFestivoDao.setDataSource(dataSource());
    return diaFestivoDao;
  }

  @Bean
  @Lazy
  public TipoCambioRepository globalTipoCambioDao() {
    logger.debug("globalTipoCambioDao");
    // ExchangeRateDao is exposed as TipoCambioRepository.
    ExchangeRateDao tipoCambioDao = new ExchangeRateDao();
    tipoCambioDao.setDataSource(dataSource());
    return tipoCambioDao;
  }

  @Bean
  @Lazy
  public InpcRepository globalInpcDao() {
    logger.debug("globalInpcDao");
    InpcServiceImpl inpcDao = new InpcServiceImpl();
    inpcDao.setDataSource(dataSource());
    return inpcDao;
  }

  @Bean
  @Lazy
  public TablaVacacionesRepository globalTablaVacacionesDao() {
    logger.debug("globalTablaVacacionesDao");
    // Again the implementation and the declared repository share the simple name
    // TablaVacacionesRepository, and the implementation is named in full.
    com.belnovio.cofac.dao.impl.global.fiscal.TablaVacacionesRepository tablaVacacionesDao = new com.belnovio.cofac.dao.impl.global.fiscal.TablaVacacionesRepository();
    tablaVacacionesDao.setDataSource(dataSource());
    return tablaVacacionesDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao2.EmpresaDao globalEmpresaDao() {
    logger.debug("globalEmpresaDao");
    // The local EmpresaDao is the imported store class, while the return type is the dao2
    // EmpresaDao.
    EmpresaDao empresaDao = new EmpresaDao();
    empresaDao.setDataSource(dataSource());
    return empresaDao;
  }

  @Bean
  @Lazy
  public MonedaDao globalMonedaDao() {
    logger.debug("globalMonedaDao");
    // CurrencyDao is exposed as MonedaDao.
    CurrencyDao currencyDao = new CurrencyDao();
    currencyDao.setDataSource(dataSource());
    return currencyDao;
  }

  @Bean
  @Lazy
  public CuentaCorreoDao globalCuentaCorreoDao() {
    // The log text "cuentaCorreoDao" differs from the bean name globalCuentaCorreoDao.
    logger.debug("cuentaCorreoDao");
    CuentaCorreoService cuentaCorreoDao = new CuentaCorreoService();
    cuentaCorreoDao.setDataSource(dataSource());
    return cuentaCorreoDao;
  }

  @Bean
  @Lazy
  public RegistroImportacionDao globalRegistroImportacionDao() {
    logger.debug("globalRegistroImportacionDao");
    // ImportLogDao is exposed as RegistroImportacionDao.
    ImportLogDao importLogDao = new ImportLogDao();
    importLogDao.setDataSource(dataSource());
    return importLogDao;
  }

  /**
   * The explicit name pins the bean name to "globalRemotoDao", so renaming this method does not
   * change the name that lookups by name use. For every other bean here, the method name is the
   * bean name.
   */
  @Bean(name = "globalRemotoDao")
  @Lazy
  public com.belnovio.cofac.dao2.RemotoDao globalRemotoDao() {
    logger.debug("globalRemotoDao");
    // The return type is the fully qualified dao2 RemotoDao, and injection by type must ask for
    // that type.
    RemotoServiceImpl remotoServiceImpl = new RemotoServiceImpl();
    remotoServiceImpl.setDataSource(dataSource());
    return remotoServiceImpl;
  }

  @Bean
  @Lazy
  public SolicitudDescargaSatRepository globalSolicitudDescargaSatDao() {
    logger.debug("globalSolicitudDescargaSatDao");
    // The variable is declared as DownloadRequestDao, but type matching for injection uses the
    // method's return type, SolicitudDescargaSatRepository.
    DownloadRequestDao downloadRequestDao = new DownloadRequestSatDao();
    downloadRequestDao.setDataSource(dataSource());
    return downloadRequestDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao2.CfdiGeneradoDao globalCfdiGeneradoDao() {
    logger.debug("globalCfdiGeneradoDao");
    // The local CfdiGeneradoDao is the imported dao.base.global class; the return type is the dao2
    // CfdiGeneradoDao.
    CfdiGeneradoDao cfdiGeneradoDao = new CfdiGeneradoDao();
    cfdiGeneradoDao.setDataSource(dataSource());
    return cfdiGeneradoDao;
  }

  @Bean
  @Lazy
  public CacheReloader globalSincronizacionDao() {
    // The bean name is globalSincronizacionDao, but the log shows "sincronizacionDao", and the
    // object is a PendingNotificationJob exposed as CacheReloader.
    logger.debug("sincronizacionDao");
    PendingNotificationJob pendingNotificationJob = new PendingNotificationJob();
    pendingNotificationJob.setDataSource(dataSource());
    return pendingNotificationJob;
  }

  @Bean
  @Lazy
  public ConceptoNominaService globalConceptoNominaDao() {
    logger.debug("globalConceptoNominaDao");
    // The payroll concept and period DAOs are exposed through concepto service types, not DAO
    // types; consumers inject ConceptoNominaService and PeriodoNominaService.
    ConceptoNominaDao conceptoNominaDao = new ConceptoNominaDao();
    conceptoNominaDao.setDataSource(dataSource());
    return conceptoNominaDao;
  }

  @Bean
  @Lazy
  public PeriodoNominaService globalPeriodoNominaDao() {
    logger.debug("globalPeriodoNominaDao");
    PeriodoNominaDao periodoNominaDao = new PeriodoNominaDao();
    periodoNominaDao.setDataSource(dataSource());
    return periodoNominaDao;
  }

  @Bean
  @Lazy
  public SecuenciaDao globalContabilidadDao() {
    logger.debug("globalContabilidadDao");
    // The bean named globalContabilidadDao holds a PolizaNumberReservation, declared as
    // SecuenciaDao.
    PolizaNumberReservation polizaNumberReservation = new PolizaNumberReservation();
    polizaNumberReservation.setDataSource(dataSource());
    return polizaNumberReservation;
  }

  @Bean
  @Lazy
  public CodigoAgrupadorSatRepository globalCodigoAgrupadorSatDao() {
    logger.debug("globalCodigoAgrupadorSatDao");
    // This bean and the SAT catalog beans that follow are exposed through cfdi.repository types.
    // Injection points must use those repository interfaces, not the satcatalog classes.
    GroupingCodeDao codigoAgrupadorSatDao = new GroupingCodeDao();
    codigoAgrupadorSatDao.setDataSource(dataSource());
    return codigoAgrupadorSatDao;
  }

  @Bean
  @Lazy
  public CodigoPostalSatRepository globalCodigoPostalDao() {
    logger.debug("globalCodigoPostalDao");
    PostalCodeSatDao codigoPostalSatDao = new PostalCodeSatDao();
    codigoPostalSatDao.setDataSource(dataSource());
    return codigoPostalSatDao;
  }

  @Bean
  @Lazy
  public ProductoServicioSatRepository globalProductoServicioSatDao() {
    logger.debug("globalProductoServicioSatDao");
    ProductoServicioSatDao productoServicioSatDao = new ProductoServicioSatDao();
    productoServicioSatDao.setDataSource(dataSource());
    return productoServicioSatDao;
  }

  @Bean
  @Lazy
  public UnidadMedidaSatRepository globalUnidadMedidaSatDao() {
    logger.debug("globalUnidadMedidaSatDao");
    UnidadMedidaSatDao unidadMedidaSatDao = new UnidadMedidaSatDao();
    unidadMedidaSatDao.setDataSource(dataSource());
    return unidadMedidaSatDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao2.Articulo69Dao globalArticulo69Dao() {
    logger.debug("globalArticulo69Dao");
    // The local Articulo69Dao comes from dao.base.global, while the return type is the dao2
    // Articulo69Dao.
    Articulo69Dao articulo69Dao = new Articulo69Dao();
    articulo69Dao.setDataSource(dataSource());
    return articulo69Dao;
  }

  @Bean
  @Lazy
  public LeyendaFiscalDao globalLeyendaFiscalDao() {
    logger.debug("globalLeyendaFiscalDao");
    LeyendaFiscalServiceImpl leyendaFiscalDao = new LeyendaFiscalServiceImpl();
    leyendaFiscalDao.setDataSource(dataSource());
    return leyendaFiscalDao;
  }

  @Bean
  @Lazy
  public com.belnovio.cofac.dao2.AddendaDao globalAddendaDao() {
    logger.debug("globalAddendaDao");
    // AddendaServiceImpl is exposed as the dao2 AddendaDao, named in full in the signature.
    AddendaServiceImpl addendaDao = new AddendaServiceImpl();
    addendaDao.setDataSource(dataSource());
    return addendaDao;
  }

  @Bean
  @Lazy
  public EventoDao globalEmpresaInformacionDao() {
    logger.debug("globalEmpresaInformacionDao");
    // The bean name globalEmpresaInformacionDao holds an EventoServiceImpl declared as EventoDao;
    // lookups by name must use globalEmpresaInformacionDao.
    EventoServiceImpl eventoDao = new EventoServiceImpl();
    eventoDao.setDataSource(dataSource());
    return eventoDao;
  }

  @Bean
  @Lazy
  public AuditoriaDao globalAuditoriaDao() {
    logger.debug("globalAuditoriaDao");
    // AuditoriaServiceImpl is exposed as AuditoriaDao.
    AuditoriaServiceImpl auditoriaDao = new AuditoriaServiceImpl();
    auditoriaDao.setDataSource(dataSource());
    return auditoriaDao;
  }

  @Bean
  @Lazy
  public ColoniaSatRepository globalColoniaSatDao() {
    logger.debug("globalColoniaSatDao");
    ColoniaSatDao coloniaSatDao = new ColoniaSatDao();
    coloniaSatDao.setDataSource(dataSource());
    return coloniaSatDao;
  }

  @Bean
  @Lazy
  public LocalidadSatRepository globalLocalidadSatDao() {
    logger.debug("globalLocalidadSatDao");
    LocalidadSatDao localidadSatDao = new LocalidadSatDao();
    localidadSatDao.setDataSource(dataSource());
    return localidadSatDao;
  }

  @Bean
  @Lazy
  public MunicipioSatRepository globalMunicipioSatDao() {
    logger.debug("globalMunicipioSatDao");
    // MunicipalityDao is exposed as MunicipioSatRepository.
    MunicipalityDao municipioSatDao = new MunicipalityDao();
    municipioSatDao.setDataSource(dataSource());
    return municipioSatDao;
  }

  @Bean
  @Lazy
  public ProductoServicioCartaPorteSatRepository globalProductoServicioCartaPorteSatDao() {
    logger.debug("globalProductoServicioCartaPorteSatDao");
    ProductoServicioCartaPorteSatDao productoServicioCartaPorteSatDao =
        new ProductoServicioCartaPorteSatDao();
    productoServicioCartaPorteSatDao.setDataSource(dataSource());
    return productoServicioCartaPorteSatDao;
  }

  @Bean
  @Lazy
  public UnidadPesoSatRepository globalUnidadPesoSatDao() {
    logger.debug("globalUnidadPesoSatDao");
    UnidadPesoSatDao unidadPesoSatDao = new UnidadPesoSatDao();
    unidadPesoSatDao.setDataSource(dataSource());
    return unidadPesoSatDao;
  }

  @Bean
  @Lazy
  public EstacionSatRepository globalEstacionSatDao() {
    logger.debug("globalEstacionSatDao");
    EstacionSatDao estacionSatDao = new EstacionSatDao();
    estacionSatDao.setDataSource(dataSource());
    return estacionSatDao;
  }

  @Bean
  @Lazy
  public MaterialPeligrosoSatRepository globalMaterialPeligrosoSatDao() {
    logger.debug("globalMaterialPeligrosoSatDao");
    MaterialPeligrosoSatDao materialPeligrosoSatDao = new MaterialPeligrosoSatDao();
    materialPeligrosoSatDao.setDataSource(dataSource());
    return materialPeligrosoSatDao;
  }

  @Bean
  @Lazy
  public ConfigAutotransporteSatRepository globalConfigAutotransporteSatDao() {
    logger.debug("globalConfigAutotransporteSatDao");
    // RoadTransportConfigDao is exposed as ConfigAutotransporteSatRepository.
    RoadTransportConfigDao configAutotransporteSatDao = new RoadTransportConfigDao();
    configAutotransporteSatDao.setDataSource(dataSource());
    return configAutotransporteSatDao;
  }

  @Bean
  @Lazy
  public SubtipoRemolqueSatRepository globalSubtipoRemolqueSatDao() {
    logger.debug("globalSubtipoRemolqueSatDao");
    SubtipoRemolqueSatDao subtipoRemolqueSatDao = new SubtipoRemolqueSatDao();
    subtipoRemolqueSatDao.setDataSource(dataSource());
    return subtipoRemolqueSatDao;
  }

  @Bean
  @Lazy
  public NumAutorizacionAgenteNavieroSatRepository globalNumAutorizacionAgenteNavieroSatDao() {
    logger.debug("globalNumAutorizacionAgenteNavieroSatDao");
    NumAutorizacionAgenteNavieroSatDao numAutorizacionAgenteNavieroSatDao =
        new NumAutorizacionAgenteNavieroSatDao();
    numAutorizacionAgenteNavieroSatDao.setDataSource(dataSource());
    return numAutorizacionAgenteNavieroSatDao;
  }

  @Bean
  @Lazy
  public CodigoTransporteAereoSatRepository globalCodigoTransporteAereoSatDao() {
    logger.debug("globalCodigoTransporteAereoSatDao");
    // AirTransportCodeDao is exposed as CodigoTransporteAereoSatRepository.
    AirTransportCodeDao codigoTransporteAereoSatDao = new AirTransportCodeDao();
    codigoTransporteAereoSatDao.setDataSource(dataSource());
    return codigoTransporteAereoSatDao;
  }

  @Bean
  @Lazy
  public DerechosDePasoSatRepository globalDerechosDePasoSatDao() {
    logger.debug("globalDerechosDePasoSatDao");
    // RightOfWaySatDao is exposed as DerechosDePasoSatRepository.
    RightOfWaySatDao derechosDePasoSatDao = new RightOfWaySatDao();
    derechosDePasoSatDao.setDataSource(dataSource());
    return derechosDePasoSatDao;
  }

  @Bean
  @Lazy
  public FraccionArancelariaSatRepository globalFraccionArancelariaSatDao() {
    logger.debug("globalFraccionArancelariaSatDao");
    // Like every DAO above, this one is built only on first request and then reused as a
    // singleton. The pool it receives is the same one held by txManager.
    FraccionArancelariaSatDao fraccionArancelariaSatDao = new FraccionArancelariaSatDao();
    fraccionArancelariaSatDao.setDataSource(dataSource());
    return fraccionArancelariaSatDao;
  }
}
