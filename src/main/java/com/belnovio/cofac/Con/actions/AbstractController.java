/*
 * Base class for the program's screens. It holds the Spring application context and the main
 * frame, builds the screen's component once on demand, looks up service beans by type, and carries
 * optional property-change listeners. setApplicationContext must run before any bean getter is
 * called, because each getter calls getBean on the stored context every time and caches nothing.
 * The many alias getters return the same bean as getAppContext, getCompanyService, getCatalogoDao,
 * getRecordService or getUpdateBase. The fire methods reach listeners only after a listener method
 * has created the support object.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.IdListSource;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.report.XdataFactory;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.update.UpdateBase;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.SwingPropertyChangeSupport;

import org.springframework.context.ApplicationContext;

public abstract class AbstractController {

  public void setApplicationContext(ApplicationContext applicationContext) {

    this.applicationContext = applicationContext;
  }

  /**
   * Stores the main frame that getWindow, getFrame and getParentWindow return. All three return
   * null until this setter has been called.
   */
  public void setBusinessContext(MainFrame busirnessContext) {

    this.businessContext = busirnessContext;
  }

  public ApplicationContext getApplicationContext() {

    return applicationContext;
  }

  protected MainFrame getBusinessContext() {

    return this.businessContext;
  }

  public Window getWindow() {
    return businessContext;
  }

  public Window getFrame() {
    return getWindow();
  }

  public Window getParentWindow() {
    return getWindow();
  }

  public JComponent getComponent() {

    // The component is built on the first call and cached, so createComponent runs once and every
    // later call returns the same component. If createComponent returns null, it is called again
    // on the next request.
    if (panel == null) {
      panel = createComponent();
    }
    return panel;
  }

  /**
   * onInit, onActivate, onDeactivate, close and refresh are empty hooks in this class. Nothing
   * happens in them unless a subclass overrides them.
   */
  public void onInit() {
  }

  public void onActivate() {
  }

  public void onDeactivate() {

  }

  public void close() {
  }

  public void refresh() {
  }

  /**
   * Asked before the tab closes or the program exits; a screen with work in progress refuses.
   */
  public boolean confirmCanClose() {
    return true;
  }

  protected abstract JComponent createComponent();

  public abstract String getTitle();

  public abstract String getDescription();

  /**
   * Returns true unless a subclass overrides it.
   */
  public boolean isAvailable() {
    return true;
  }

  private ApplicationContext applicationContext;
  private MainFrame businessContext;
  /**
   * Created lazily by getPropertySupport. The fire methods check this field for null to tell
   * whether any listener method has been used.
   */
  private PropertyChangeSupport propertySupport;
  /**
   * Cache used by getComponent.
   */
  private JComponent panel;

  /**
   * Each bean getter asks the context for the single bean of that type. Spring's getBean throws if
   * no bean or more than one bean matches, and a null context here raises a NullPointerException.
   */
  public DataAccess getCompanyService() {

    return this.applicationContext.getBean(DataAccess.class);
  }

  public CatalogoDao getCatalogoDao() {

    return this.applicationContext.getBean(CatalogoDao.class);
  }

  public RecordService getRecordService() {

    return this.applicationContext.getBean(RecordService.class);
  }

  protected IdListSource getIdListSource() {

    return this.applicationContext.getBean(IdListSource.class);
  }

  public ReportService2 getReportService() {

    return this.applicationContext.getBean(ReportService2.class);
  }

  protected XdataFactory getXdataFactory() {

    return this.applicationContext.getBean(XdataFactory.class);
  }

  public GenericQuerier getGenericQuerier() {

    return this.applicationContext.getBean(GenericQuerier.class);
  }

  protected JasperReportService getJasperReportService() {

    return this.applicationContext.getBean(JasperReportService.class);
  }

  public ObjectMapper getObjectMapper() {

    return this.applicationContext.getBean(ObjectMapper.class);
  }

  public AppContext getAppContext() {

    return this.applicationContext.getBean(AppContext.class);
  }

  /**
   * The screens read the selected-company session, and the query side of the data, under these
   * names.
   */
  public AppContext getSession() {
    return getAppContext();
  }

  public AppContext getSessionContext() {
    return getAppContext();
  }

  /**
   * The actions ask the session whether they may edit, and read the license, under these names.
   */
  public AppContext getPermissions() {
    return getAppContext();
  }

  public AppContext getAccessControl() {
    return getAppContext();
  }

  public AppContext getAccess() {
    return getAppContext();
  }

  public AppContext permissions() {
    return getAppContext();
  }

  public AppContext getController() {
    return getAppContext();
  }

  public AppContext getContext() {
    return getAppContext();
  }

  public AppContext getLicenseStatus() {
    return getAppContext();
  }

  /**
   * Returns the UpdateBase bean, the same object as getUpdateBase, not the AppContext bean.
   */
  public UpdateBase getLicenseManager() {
    return getUpdateBase();
  }

  public AppContext getCompanyContext() { return getAppContext(); }
  public AppContext getClientContext() { return getAppContext(); }
  public AppContext getAccessService() { return getAppContext(); }
  public AppContext getLicenseChecker() { return getAppContext(); }
  public AppContext getLicensing() { return getAppContext(); }
  public AppContext getLicenseContext() { return getAppContext(); }
  public AppContext getLicenseProvider() { return getAppContext(); }
  public AppContext getLicenseHolder() { return getAppContext(); }
  public AppContext getLicencias() { return getAppContext(); }
  public AppContext licenseService() { return getAppContext(); }
  public AppContext getLicenseService() { return getAppContext(); }
  public AppContext getLicensedContext() { return getAppContext(); }
  public AppContext getApplication() { return getAppContext(); }

  /**
   * The screens read the global data, the company's data and its settings, and write through the
   * business facade, under these names.
   */
  public DataAccess getGlobalService() { return getCompanyService(); }
  public CatalogoDao getEmpresaService() { return getCatalogoDao(); }
  public AppContext getEmpresaContext() { return getAppContext(); }
  public RecordService getOperationService() { return getRecordService(); }
  public RecordService getVentaService() { return getRecordService(); }
  public RecordService getCommandService() { return getRecordService(); }
  /**
   * Returns the Spring context itself rather than a bean taken from it.
   */
  public ApplicationContext getPrintContext() { return getApplicationContext(); }
  public RecordService getSalesService() { return getRecordService(); }
  public RecordService getTicketService() { return getRecordService(); }
  public CatalogoDao getInventoryQueryService() { return getCatalogoDao(); }
  public RecordService getInventoryService() { return getRecordService(); }
  public AppContext getCfdiState() { return getAppContext(); }
  public AppContext getCashCutState() { return getAppContext(); }
  public AppContext getCashState() { return getAppContext(); }
  public AppContext getSessionState() { return getAppContext(); }

  public CatalogoDao getQueryService() {
    return getCatalogoDao();
  }

  public CatalogoDao getDataService() {
    return getCatalogoDao();
  }

  /**
   * The payroll screens read through the query facade and calculate through the business facade
   * under these names.
   */
  public CatalogoDao getNominaService() { return getCatalogoDao(); }
  public CatalogoDao getPayrollService() { return getCatalogoDao(); }
  public RecordService getCalculoService() { return getRecordService(); }
  public AppContext getCalculoModel() { return getAppContext(); }
  public RecordService getCfdiService() { return getRecordService(); }

  public UpdateBase getUpdateBase() {

    return this.applicationContext.getBean(UpdateBase.class);
  }

  public AppService getAppService() {

    return this.applicationContext.getBean(AppService.class);
  }

  /**
   * Generic lookup by type, for services that have no named getter.
   */
  public <T> T getBean(Class<T> beanIntf) {

    return this.getApplicationContext().getBean(beanIntf);
  }

  /**
   * Catches any Exception thrown by the code, prints its stack trace and shows its message in an
   * error dialog. Errors are not caught and propagate to the caller. The dialog's parent is
   * getWindow, which is null before setBusinessContext, and JOptionPane then falls back to its
   * default frame.
   */
  public void runSafely(Runnable code) {

    try {
      code.run();
    } catch (Exception ex) {

      ex.printStackTrace();
      JOptionPane.showMessageDialog(this.getWindow(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Creates the support object the first time it is needed, with this controller as the event
   * source. The add and remove methods all go through here, so even a remove call creates the
   * object.
   */
  private PropertyChangeSupport getPropertySupport() {

    if (propertySupport == null) {
      propertySupport = new SwingPropertyChangeSupport(this);
    }

    return propertySupport;
  }

  /**
   * addChangeListener and registerChangeListener add a listener for every property. addListener,
   * registerListener and addRowSelectionListener add a listener for one named property.
   */
  protected void addChangeListener(PropertyChangeListener listener) {
    registerChangeListener(listener);
  }

  public void registerListener(final String propertyName, final PropertyChangeListener listener) {
    addListener(propertyName, listener);
  }

  protected void registerChangeListener(PropertyChangeListener listener) {
    getPropertySupport().addPropertyChangeListener(listener);
  }

  public void addListener(final String propertyName, final PropertyChangeListener listener) {
    getPropertySupport().addPropertyChangeListener(propertyName, listener);
  }

  public void addRowSelectionListener(final String propertyName, final PropertyChangeListener listener) {
    addListener(propertyName, listener);
  }

  protected void removeChangeListener(final PropertyChangeListener listener) {
    getPropertySupport().removePropertyChangeListener(listener);
  }

  protected void removeListener(String propertyName, final PropertyChangeListener listener) {
    getPropertySupport().removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Does nothing if no listener method has ever been called. PropertyChangeSupport also fires
   * nothing when before equals after, so fireBooleanChange("x", true, true) reaches no listener.
   * Equal non-null objects are dropped the same way, but two nulls are still fired.
   */
  public void fireBooleanChange(String propertyName, boolean before, boolean after) {
    if (propertySupport != null) {
      propertySupport.firePropertyChange(propertyName, before, after);
    }
  }

  protected void fireIntChange(String propertyName, int before, int after) {
    if (propertySupport != null) {
      propertySupport.firePropertyChange(propertyName, before, after);
    }
  }

  public void fireObjectChange(String propertyName, Object before, Object after) {
    if (propertySupport != null) {
      propertySupport.firePropertyChange(propertyName, before, after);
    }
  }
}
