/*
 * Provides the company-selection strip of the main window. It fills a combo of EmpresaDto entries
 * after a Spring LoginEvent, clears it on LogoutEvent, and pushes each selection into the empresa
 * context, the window title and a property change. It also runs background checks for passwords,
 * employee anniversaries and cancellation requests, and shows their results through clickable
 * labels and reusable table dialogs. Create, edit, delete, refresh and backup run on worker
 * threads through task and action classes that receive this panel. Those classes call back into
 * the package-private methods here.
 */
package com.belnovio.cofac.empresa.ui;

import com.belnovio.cofac.connection.events.AppEvent;
import com.belnovio.cofac.connection.events.ServerEvent;
import com.belnovio.cofac.main.MainFrame;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.gui.empresa.dialogs.ConfirmacionDialog;
import com.belnovio.cofac.gui.empresa.dialogs.EmpresaFormDialog;
import com.belnovio.cofac.gui.empresa.dialogs.ProgressDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FileChooserUtils;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.accountpicker.EmpresaComboRenderer;
import com.belnovio.cofac.backup.BackupService;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.spring.events.LoginEvent;
import com.belnovio.cofac.spring.events.LogoutEvent;
import com.belnovio.cofac.spring.events.SeleccionarEmpresaEvent;
import com.belnovio.cofac.update.UpdaterBase;
import com.belnovio.cofac.util.errors.MessageException;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Listens to every ApplicationEvent and dispatches on the concrete type in onApplicationEvent, so
 * one registration covers server results, login, logout and the empresa-selector request.
 */
public class EmpresasPanel extends BaseEmpresasPanel implements ApplicationListener<ApplicationEvent> {
  /**
   * Property name used with notifyPropertyChange for authentication changes: login sends (null,
   * authentication) and logout sends (authentication, null).
   */
  private final String loginEventName = "login_event";
  /**
   * Each item is a NamedObject wrapping (id, alias, EmpresaDto); event firing is switched off
   * around programmatic edits and onEmpresaChanged is called directly instead.
   */
  ActionEventDisableableComboBox empresaCombo;
  /**
   * Result of the anniversary check; null is treated as "check still running" by
   * verificarAniversarios.
   */
  List<EmpleadoEventoDtoSupport> aniversarios;
  private EmpresaTableDialog aniversariosDialog;
  JLabel aniversariosLabel;
  /**
   * Result of the password check; null is treated as "check still running" by
   * verificarContrasenias.
   */
  List<ContraseniaEventoDtoSupport> contraseniasPorVencer;
  private EmpresaTableDialog contraseniasDialog;
  JLabel contraseniasLabel;
  /**
   * Pending cancellation requests, filled only by the ServerEvent branch of onApplicationEvent and
   * set back to null when a new search starts.
   */
  private List<SolicitudCancelacionDto> solicitudesCancelacion;
  private EmpresaTableDialog solicitudesDialog;
  private JLabel solicitudesLabel;
  /**
   * Created on first backup and reused for later ones.
   */
  TextDialog backupDialog;

  /**
   * Stores the context and frame in the base class, then registers itself so login, logout, server
   * and selector events reach onApplicationEvent; the context must be an
   * AbstractApplicationContext for the cast to succeed.
   */
  public EmpresasPanel(ApplicationContext applicationContext, MainFrame mainFrame) {
    super();
    setApplicationContext(applicationContext);
    super.setMainFrame(mainFrame);
    ((AbstractApplicationContext)applicationContext).addApplicationListener(this);
  }

  @Override
  public String getHelpText() {
    return null;
  }

  @Override
  public String getIconName() {
    return null;
  }

  @Override
  protected JComponent createPanel() {
    // Admin mode decides below whether the account-verification button is added.
    boolean hasAdminAccess = CurrencyUtils.isAdminMode();
    empresaCombo = new ActionEventDisableableComboBox(false);
    empresaCombo.setRenderer(new EmpresaComboRenderer());
    contraseniasLabel = GuiUtils.createBoldLabel("Verificando...");
    // The column spec gives the combo a fixed 80+150+150 block, which it spans with "span 3"; the
    // remaining short columns hold the buttons and separators.
    JPanel panel = new JPanel(new MigLayout("insets 5 15 5 5", "[] 10 [80!]3[150!]3[150!] 3 []3[]3[]3[]3[]3[]3[]3[]3[]3[]"));
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Seleccione una Empresa"));
    panel.add(empresaCombo, "width 386!, span 3, growx");
    panel.add(GuiUtils.createButton(new CrearEmpresaAction(this)));
    panel.add(GuiUtils.createButton(new EditarEmpresaAction(this)), "gapleft 3");
    panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
    panel.add(GuiUtils.createButton(new DistribucionController(this)));
    panel.add(GuiUtils.createButton(new EliminarEmpresaAction(this)), "gapleft 2");
    panel.add(GuiUtils.createButton(new RefrescarEmpresasAction(this)), "gapleft 2");
    panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
    panel.add(GuiUtils.createButton(new RespaldoAction(this)));
    panel.add(GuiUtils.createButton(new PreCalculoHost(this)));
    // The VerificarCuentaAction button and its separator appear only outside admin mode.
    if (!hasAdminAccess) {
      panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
      panel.add(GuiUtils.createButton(new VerificarCuentaAction(this)));
    }
    // "wrap 5" ends the first row here, so the labels added next start the second row.
    panel.add(contraseniasLabel, "w 100!, growx, wrap 5");
    // The listener is attached after layout and events are enabled, so later user selections go
    // through EmpresaComboListener.
    empresaCombo.addActionListener(new EmpresaComboListener(this));
    empresaCombo.setEventEnabled(true);
    contraseniasLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    contraseniasLabel.addMouseListener(new ContraseniasLabelListener(this));
    // The license from UpdaterBase decides whether the anniversary label exists at all.
    UpdaterBase updater = getBean(UpdaterBase.class);
    solicitudesLabel = GuiUtils.createBoldLabel("Solicitudes de Cancelación: ??");
    solicitudesLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    // "skip 4" places the cancellation label under the combo and button area rather than in the
    // first cell.
    panel.add(solicitudesLabel, "skip 4, span 6, align l");
    solicitudesLabel.addMouseListener(new SolicitudesLabelListener(this));
    // aniversariosLabel stays null when payroll is not licensed; setActionsEnabled checks the same
    // flag before touching it.
    if (updater.getLicense().isNominaEnabled()) {
      aniversariosLabel = GuiUtils.createBoldLabel("Verificando aniversarios...");
      aniversariosLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
      panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
      panel.add(aniversariosLabel, "span, align l");
      aniversariosLabel.addMouseListener(new AniversariosLabelListener(this));
    }
    // Everything starts disabled until a LoginEvent reaches loadEmpresas.
    setActionsEnabled(false);
    return panel;
  }

  /**
   * True when the current Spring Security context holds any Authentication object; updateMenuState
   * uses it to choose between logout and login.
   */
  final boolean isAuthenticated() {
    return SecurityContextHolder.getContext().getAuthentication() != null;
  }

  /**
   * Enables or disables all action controls
   *
   * @param enable true to enable the controls
   */
  private void setActionsEnabled(boolean enable) {
    empresaCombo.setEnabled(enable);
    contraseniasLabel.setEnabled(enable);
    solicitudesLabel.setEnabled(enable);
    // Guards the label that createPanel builds only for payroll licenses, which keeps this call
    // from dereferencing a null field.
    if (getUpdater().getLicense().isNominaEnabled()) {
      aniversariosLabel.setEnabled(enable);
    }
  }

  /**
   * Runs on the thread that published the LoginEvent, so the empresa list is fetched there and
   * only the Swing changes are queued to the event thread.
   */
  private void loadEmpresas(Authentication authentication) {
    // Fetched before the Swing work is queued, so the lambda captures the finished list.
    List<EmpresaDto> empresaList = getSistemaService().getEmpresas();
    //Fill empresas
    SwingInvoker.invokeLater(() -> {
      empresaCombo.setEventEnabled(false);
      empresaCombo.removeAllItems();
      for (EmpresaDto empresaDto : empresaList) {
        empresaCombo.addItem(new NamedObject(empresaDto.getId(), empresaDto.getAlias(), empresaDto));
      }
      // With exactly one empresa it is auto-selected, index 0; with zero or several nothing is
      // selected, index -1, and the user must choose.
      empresaCombo.setSelectedIndex(empresaList.size() == 1 ? 0 : -1);
      empresaCombo.setEventEnabled(true);
      // The combo's own event was suppressed while filling, so the single-empresa case is applied
      // by calling onEmpresaChanged explicitly.
      if (empresaList.size() == 1) {
        onEmpresaChanged();
      }
      setActionsEnabled(true);
      // Sent only after the combo is filled and enabled, so listeners see a usable panel.
      notifyPropertyChange(loginEventName, null, authentication);
    });
    //Start contrasenia and aniversario checks
    startContraseniaCheck(false);
    startAniversarioCheck(false);
  }

  private void onLogout() {
    // The authentication is read before anything else so listeners get the outgoing value as the
    // old value.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    empresaCombo.setEventEnabled(false);
    empresaCombo.removeAllItems();
    empresaCombo.setEventEnabled(true);
    // With the combo empty, onEmpresaChanged resets the title to the base text and the empresa id
    // to 0.
    onEmpresaChanged();
    setActionsEnabled(false);
    notifyPropertyChange(loginEventName, authentication, null);
  }

  /**
   * Performs all actions when empresa combobox changes
   */
  final void onEmpresaChanged() {
    System.out.println("Empresa changed: "+empresaCombo.getSelectedItem());
    // Null when nothing is selected, for example after logout or clearEmpresaSelection.
    NamedObject namedObject = (NamedObject)empresaCombo.getSelectedItem();
    // Example: selecting alias "Matriz" gives the title "BelnoVio - CoFac - Matriz"; with no
    // selection the title is the base text alone.
    StringBuilder title = new StringBuilder("BelnoVio - CoFac");
    if (namedObject != null) {
      title.append(" - ").append(namedObject.getName());
    }
    getMainFrame().setTitle(title.toString());
    // Fired before the context id changes, so listeners run while the empresa context still holds
    // the previous id.
    notifyPropertyChange("empresa", null, namedObject);
    try {
      if (empresaCombo.getSelectedItem() != null) {
        getEmpresaContext().setEmpresaId(namedObject.getId());
        // Inactive empresas are shown in red in the combo text.
        empresaCombo.setForeground(((EmpresaDto)namedObject.getObject()).isInactiva() ? Color.red : Color.black);
        //Run the nomina processes in a background thread
        Thread thread = new Thread(() -> {
          try {
            getEmpresaService().initNominaProcesses();
            getEmpresaService().initNominaSchedules();
            getEmpresaService().initNominaEvents();
          } catch (MessageException error) {
            // MessageException text is meant for the user and is shown on the event thread; any
            // other failure is only printed.
            SwingInvoker.invokeLater(() -> {
              JOptionPane.showMessageDialog(getParentWindow(), error.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            });
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        });
        thread.setName("ProcesosNominaThread");
        thread.start();
      } else {
        // Id 0 is the value used here for "no empresa selected".
        getEmpresaContext().setEmpresaId(0);
        empresaCombo.setForeground(Color.black);
      }
    } catch (Exception e) {
      // Failures from setting the context or reading the DTO are reported in a dialog instead of
      // propagating to the caller.
      JOptionPane.showMessageDialog(getParentWindow(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * ignoreStored is passed to ContraseniaCheckTask unchanged; the initial check after login passes
   * false and a user-requested re-run passes true.
   */
  private void startContraseniaCheck(boolean ignoreStored) {
    Thread thread = new Thread(new ContraseniaCheckTask(this, ignoreStored));
    thread.setName("ContraseniaEventoThread");
    thread.start();
  }

  /**
   * Handles all Application events from spring context
   *
   * @param event Instance of an ApplicationEvent
   */
  @Override
  public void onApplicationEvent(ApplicationEvent event) {
    if (event instanceof ServerEvent) {
      // The event source is cast directly to the request list, so a ServerEvent must carry a List
      // of SolicitudCancelacionDto.
      solicitudesCancelacion = (List<SolicitudCancelacionDto>)event.getSource();
      // invokeAndWait blocks the publishing thread until the label shows the new count, for
      // example "Solicitudes de Cancelación: 3" in red, or 0 in black.
      SwingInvoker.invokeAndWait(() -> {
        solicitudesLabel.setText("Solicitudes de Cancelación: " + Integer.toString(solicitudesCancelacion.size()));
        solicitudesLabel.setForeground(solicitudesCancelacion.size() == 0 ? Color.black : Color.red);
      });
    } else if (event instanceof SeleccionarEmpresaEvent) {
      // No ActionEvent exists here, so the selector opens without the Ctrl-only Id column.
      showEmpresaSelector((java.awt.event.ActionEvent)null);
    } else if (event instanceof LoginEvent) {
      LoginEvent loginEvent = (LoginEvent)event;
      loadEmpresas(loginEvent.getAuthentication());
    } else if (event instanceof LogoutEvent) {
      onLogout();
    }
  }

  /**
   * Verify contrasenias
   */
  final void verificarContrasenias() {
    // A disabled label means the user is not logged in, so clicks are ignored.
    if (!contraseniasLabel.isEnabled()) {
      return;
    }
    if (contraseniasPorVencer == null) {
      // Thrown back to the mouse listener that called this method; no dialog is shown here.
      throw new RuntimeException("El proceso para verificación de contraseñas sigue ejecutándose, espere unos minutos");
    }
    ConfirmacionDialog dialog = new ConfirmacionDialog(getParentWindow());
    if (!dialog.showDialog()) {
      return;
    }
    // The dialog offers two paths: re-run the check in the background, or show the current
    // results.
    if (dialog.isEjecutarProceso()) {
      JOptionPane.showMessageDialog(getParentWindow(), "El proceso se ejecutará en segundo plano, cuando termine se le notificará", "Mensaje",
                                    JOptionPane.INFORMATION_MESSAGE);
      contraseniasLabel.setForeground(Color.black);
      contraseniasLabel.setText("Verificando...");
      // true asks ContraseniaCheckTask to skip stored results; the label reads "Verificando..."
      // until the task reports back.
      startContraseniaCheck(true);
    } else {
      if (contraseniasPorVencer.size() == 0) {
        JOptionPane.showMessageDialog(getParentWindow(), "No existen contraseñas por vencer en los siguientes 2 meses", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Built once and reused; being non-modal, it can stay open while the user keeps working.
      if (contraseniasDialog == null) {
        PojoTable table = new PojoTable(ContraseniaEventoDtoSupport.class,
                                        new PojoColumn[]{
                                            new DefaultPojoColumn("empresa", "Empresa", "Alias de la empresa"),
                                            new DefaultPojoColumn("empresaRfc", "RFC", "RFC de la empresa"),
                                            new DefaultPojoColumn("concepto", "Origen", "Origen de la contraseña"),
                                            new DefaultPojoColumn("usuario", "Usuario", "Nombre de usuario del origen"),
                                            new DefaultPojoColumn("vigencia", "Vigencia", "Fecha de la vigencia", FormatUtils.SimpleDateFormat)
                                        }, false, true);
        table.setSortingType(PojoTable.SORTING_ENABLED);
        // INTERNAL sort type lets the table sort its own rows when a header is clicked.
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        table.getPreferredScrollableViewportSize().setSize(100, 50);
        contraseniasDialog = new EmpresaTableDialog(getParentWindow(), table);
        contraseniasDialog.setTitle("Contraseñas");
        contraseniasDialog.setHeader("Contraseñas por Vencer");
        contraseniasDialog.setDescription("Se muestra el listado de contraseñas por vencer en los siguientes 2 meses");
        contraseniasDialog.initDialog();
        contraseniasDialog.setSize(600, 500);
        contraseniasDialog.setModal(false);
      }
      // If the dialog is already open, a second click leaves it as is instead of reloading the
      // list.
      if (!contraseniasDialog.isVisible()) {
        contraseniasDialog.showList(contraseniasPorVencer);
      }
    }
  }

  /**
   * Same pattern as startContraseniaCheck, with AniversarioCheckTask and the ignoreStored flag
   * passed through unchanged.
   */
  private void startAniversarioCheck(boolean ignoreStored) {
    Thread thread = new Thread(new AniversarioCheckTask(this, ignoreStored));
    thread.setName("EmpleadoEventoThread");
    thread.start();
  }

  /**
   * Verify employee anniversaries
   */
  final void verificarAniversarios() {
    // Reached only through AniversariosLabelListener, which createPanel attaches only when the
    // label exists.
    if (!aniversariosLabel.isEnabled()) {
      return;
    }
    if (aniversarios == null) {
      throw new RuntimeException("El proceso para verificación de aniversarios sigue ejecutándose, espere unos minutos");
    }
    ConfirmacionDialog dialog = new ConfirmacionDialog(getParentWindow());
    if (!dialog.showDialog()) {
      return;
    }
    // Re-running resets the label to black "Verificando aniversarios..." and starts a check that
    // ignores stored results.
    if (dialog.isEjecutarProceso()) {
      JOptionPane.showMessageDialog(getParentWindow(), "El proceso se ejecutará en segundo plano, cuando termine se le notificará", "Mensaje",
                                    JOptionPane.INFORMATION_MESSAGE);
      aniversariosLabel.setForeground(Color.black);
      aniversariosLabel.setText("Verificando aniversarios...");
      startAniversarioCheck(true);
    } else {
      if (aniversarios.size() == 0) {
        JOptionPane.showMessageDialog(getParentWindow(), "No existen aniversarios de empleados por el momento", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Built once, 800 pixels wide because it has eleven columns, and reused while the panel
      // lives.
      if (aniversariosDialog == null) {
        PojoTable table = new PojoTable(EmpleadoEventoDtoSupport.class,
                                        new PojoColumn[]{
                                            new DefaultPojoColumn("empresa", "Empresa", "Alias de la empresa"),
                                            new DefaultPojoColumn("empresaRfc", "RFC", "RFC de la empresa"),
                                            new DefaultPojoColumn("numero", "No", "Número de empleado"),
                                            new DefaultPojoColumn("empleado", "Empleado", "Nombre del empleado"),
                                            new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", FormatUtils.SimpleDateFormat),
                                            new DefaultPojoColumn("antiguedad", "Ant", "Antigüedad actual"),
                                            new DefaultPojoColumn("diasVacaciones", "Vac", "Número de dias de vacaciones actuales"),
                                            new DefaultPojoColumn("fechaAniversario", "Aniversario", "Fecha de aniversario", FormatUtils.SimpleDateFormat),
                                            new DefaultPojoColumn("nuevaAntiguedad", "N. Ant", "Nueva antigüedad"),
                                            new DefaultPojoColumn("nuevoDiasVacaciones", "N. Vac", "Nuevo dias de vacaciones"),
                                            new DefaultPojoColumn("nuevoFactor", "N. Factor", "Nuevo factor de integración", FormatUtils.TwoDigitsFourDecimalsFormat),
                                        }, false, true);
        table.setSortingType(PojoTable.SORTING_ENABLED);
        table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
        table.getPreferredScrollableViewportSize().setSize(100, 50);
        aniversariosDialog = new EmpresaTableDialog(getParentWindow(), table);
        aniversariosDialog.setTitle("Empleados");
        aniversariosDialog.setHeader("Empleados con Aniversario");
        aniversariosDialog.setDescription("Se muestra el listado de empleados que cumplen aniversario en los próximos 20 dias");
        aniversariosDialog.initDialog();
        aniversariosDialog.setSize(800, 500);
        aniversariosDialog.setModal(false);
      }
      if (!aniversariosDialog.isVisible()) {
        aniversariosDialog.showList(aniversarios);
      }
    }
  }

  /**
   * Verify cancellation requests
   */
  final void verificarSolicitudesCancelacion() {
    // As with the other checks, the disabled label means no logged-in session.
    if (!solicitudesLabel.isEnabled()) {
      return;
    }
    if (solicitudesCancelacion == null) {
      throw new RuntimeException("El proceso para la obtención de las solicitudes de cancelación sigue ejecutándose, espere unos minutos");
    }
    boolean showSolicitudes = true;
    // Only when neither admin nor client mode is active may the user choose to re-run the search;
    // in those two modes the list is always shown.
    if (!CurrencyUtils.isAdminMode() && !CurrencyUtils.isClientMode()) {
      //Let the user choose what action to take
      int answer = JOptionPane.showOptionDialog(null, "Indique si desea ver las solicitudes de cancelación o ejecutar el proceso " +
                                                "de búsqueda nuevamente", "Solicitudes de Cancelación",
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                                                new String[] {"Ver Solicitudes", "Ejecutar Búsqueda", "Cancelar"}, "Ver Solicitudes");
      // The custom buttons map to indices: "Ver Solicitudes" 0, "Ejecutar Búsqueda" 1 (NO_OPTION),
      // "Cancelar" 2 (CANCEL_OPTION). Closing the window returns -1, which is not NO_OPTION, so
      // the list is shown.
      if (answer == javax.swing.JOptionPane.CANCEL_OPTION) {
        return;
      }
      showSolicitudes = answer != JOptionPane.NO_OPTION;
    }
    if (showSolicitudes) {
      // Unlike the other two dialogs, this table has no sorting settings applied.
      if (solicitudesDialog == null) {
        PojoTable table = new PojoTable(SolicitudCancelacionDto.class,
                                        new PojoColumn[]{
                                            new DefaultPojoColumn("empresa", "Empresa"),
                                            new DefaultPojoColumn("empresaRfc", "RFC", "RFC de la empresa"),
                                            new DefaultPojoColumn("serieFolio", "Serie/Folio"),
                                            new DefaultPojoColumn("uuid", "UUID", "Folio fiscal"),
                                            new DefaultPojoColumn("proveedor", "Proveedor", "Nombre del proveedor"),
                                            new DefaultPojoColumn("proveedorRfc", "RFC", "RFC del proveedor"),
                                            new DefaultPojoColumn("fechaExpedicion", "Fecha Expedición", "Fecha de expedición del CFDI", FormatUtils.FullDateTimeSecsFormat),
                                            new DefaultPojoColumn("fechaSolicitud", "Fecha Solicitud", "Fecha de solicitud de la cancelación", FormatUtils.FullDateTimeSecsFormat),
                                            new DefaultPojoColumn("total", "Total", "Monto total del CFDI", FormatUtils.MillionFormat),
                                        }, false, true);
        table.getPreferredScrollableViewportSize().setSize(100, 50);
        solicitudesDialog = new EmpresaTableDialog(getParentWindow(), table);
        solicitudesDialog.setTitle("Solicitudes en Proceso");
        solicitudesDialog.setHeader("Solicitudes en Proceso");
        solicitudesDialog.setDescription("Listado de solicitudes pendientes de todas las empresas configuradas");
        solicitudesDialog.initDialog();
        solicitudesDialog.setSize(820, 500);
        solicitudesDialog.setModal(false);
      }
      if (!solicitudesDialog.isVisible()) {
        solicitudesDialog.showList(solicitudesCancelacion);
      }
      // Showing the list ends here; only the "Ejecutar Búsqueda" choice falls through to the
      // search below.
      return;
    }
    //Run the check process
    solicitudesLabel.setText("Solicitudes de Cancelación: ??");
    // Clearing the list makes later clicks throw the "still running" message until a ServerEvent
    // fills it again.
    solicitudesCancelacion = null;
    // The AppEvent is published off the event thread, so listeners that do slow work don't freeze
    // the UI.
    Thread thread = new Thread(() -> getApplicationContext().publishEvent(new AppEvent(this)));
    thread.setName("SolicitudesCancelacionThread");
    thread.start();
  }

  /**
   * Shows the list of Empresas
   */
  private void showEmpresaSelector(java.awt.event.ActionEvent event) {
    // A null event, from SeleccionarEmpresaEvent, counts as no modifiers.
    int modifiers = 0;
    if (event != null) {
      modifiers = event.getModifiers();
    }
    // Holding Ctrl while triggering the action adds the internal Id column.
    boolean showAdvanced = (modifiers & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
    List<EmpresaDto> empresas = new ArrayList<>();
    // Maps empresa id to combo index so the chosen DTO can be reselected; for example, items with
    // ids 7 and 3 give {7:0, 3:1}, and picking id 3 selects index 1.
    Map<Integer, Integer> indiceEmpresas = new HashMap<>();
    for (int i = 0; i < empresaCombo.getItemCount(); i++) {
      NamedObject namedObject = (NamedObject)empresaCombo.getItemAt(i);
      empresas.add((EmpresaDto)namedObject.getObject());
      indiceEmpresas.put(namedObject.getId(), i);
    }
    List<PojoColumn> columns = new ArrayList<>();
    if (showAdvanced) {
      columns.add(new DefaultPojoColumn("id", "Id"));
    }
    columns.add(new DefaultPojoColumn("alias", "Alias"));
    columns.add(new DefaultPojoColumn("rfc", "RFC"));
    columns.add(new DefaultPojoColumn("nombre", "Razón Social"));
    AccountSelectorDialog2<EmpresaDto> dialog2 = new AccountSelectorDialog2<>(getParentWindow(), empresas, EmpresaDto.class, columns.toArray(new PojoColumn[columns.size()]));
    dialog2.setTitle("Empresas");
    dialog2.setHeader("Seleccionar Empresa");
    dialog2.setDescription("Indique la empresa con la que desea trabajar");
    dialog2.initDialog();
    dialog2.setSize(700, 400);
    // The colorer gets the dialog so it can style the rows of this particular table.
    dialog2.getPojoTable().setCellColorer(new EmpresaCellColorer(this, dialog2));
    if (dialog2.showSelection()) {
      EmpresaDto empresaDto = (EmpresaDto)dialog2.getSelectedObject();
      // Selection is set with events off and then applied by a single explicit onEmpresaChanged
      // call.
      empresaCombo.setEventEnabled(false);
      empresaCombo.setSelectedIndex(indiceEmpresas.get(empresaDto.getId()));
      empresaCombo.setEventEnabled(true);
      //update everything
      onEmpresaChanged();
    }
  }

  /**
   * Reloads the list on the calling thread and keeps the current selection by id when it still
   * exists.
   */
  final void refreshEmpresas() {
    NamedObject namedObject = (NamedObject)empresaCombo.getSelectedItem();
    NamedObject selectedObject = null;
    List<EmpresaDto> empresaList = getSistemaService().getEmpresas();
    empresaCombo.setEventEnabled(false);
    empresaCombo.removeAllItems();
    for (EmpresaDto empresaDto : empresaList) {
      NamedObject namedObject2 = new NamedObject(empresaDto.getId(), empresaDto.getAlias(), empresaDto);
      empresaCombo.addItem(namedObject2);
      // Ids are compared with ==, so the current selection is matched by the same id, not by the
      // same object.
      if (namedObject != null && namedObject.getId() == empresaDto.getId()) {
        selectedObject = namedObject2;
      }
    }
    // When the old selection survives, onEmpresaChanged is not called, because the empresa context
    // already points at it.
    if (selectedObject != null) {
      empresaCombo.setSelectedItem(selectedObject);
    } else {
      empresaCombo.setSelectedItem(null);
      // The selected empresa disappeared, so the context is reset; if nothing was selected before,
      // there is nothing to reset.
      if (namedObject != null) {
        onEmpresaChanged();
      }
    }
    empresaCombo.setEventEnabled(true);
  }

  final void crearEmpresa() {
    EmpresaFormDialog formDialog = new EmpresaFormDialog(getParentWindow(), true);
    // showDialog(null) opens the form empty for a new empresa; false means the user cancelled.
    if (!formDialog.showDialog(null)) {
      return;
    }
    EmpresaDto empresaDto = new EmpresaDto();
    empresaDto.setAlias(formDialog.getAlias());
    empresaDto.setRfc(formDialog.getRfc());
    empresaDto.setNombre(formDialog.getNombre());
    empresaDto.setInactiva(formDialog.isInactiva());
    boolean importar = formDialog.isImportar();
    // A file is passed on only when the user asked to import; otherwise the task receives null.
    File archivo = importar ? formDialog.getArchivo() : null;
    String clave = formDialog.getClave();
    //Verify if RFC is already taken
    if (getSistemaService().existsRfc(empresaDto.getRfc())) {
      int answer = JOptionPane.showConfirmDialog(getParentWindow(), "La empresa ya existe con el RFC '" + empresaDto.getRfc() + "', ¿Continuar con la creación?",
                                                 "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.WARNING_MESSAGE);
      if (answer != JOptionPane.OK_OPTION) {
        return;
      }
    }
    ProgressDialog progressDialog = new ProgressDialog(getParentWindow());
    // The task gets the progress dialog so it can close it and report the outcome.
    Thread thread = new Thread(new CreacionEmpresaTask(this, progressDialog,
                                                       importar, empresaDto, clave, archivo));
    thread.setName("CreacionEmpresaThread");
    thread.start();
    // The worker is started before the progress dialog is shown, so the task may already be
    // running when the dialog appears.
    progressDialog.showProgress("Creación de Empresa", "Creando la nueva empresa");
  }

  /**
   * Expects an empresa to be selected, since it reads the DTO from the selected combo item.
   */
  final void editarEmpresa() {
    NamedObject namedObject = (NamedObject)empresaCombo.getSelectedItem();
    // The form edits a copy, so cancelling leaves the DTO held by the combo item unchanged.
    EmpresaDto empresaDto = PaymentMapper.copy((EmpresaDto)namedObject.getObject());
    EmpresaFormDialog formDialog = new EmpresaFormDialog(getParentWindow(), false);
    if (formDialog.showDialog(empresaDto)) {
      //Update empresa
      empresaDto.setAlias(formDialog.getAlias());
      empresaDto.setRfc(formDialog.getRfc());
      empresaDto.setNombre(formDialog.getNombre());
      empresaDto.setInactiva(formDialog.isInactiva());
      // The global empresa record is saved first, then RFC and name are mirrored into two
      // company-level settings of the selected empresa.
      getSistemaService().updateEmpresa(empresaDto);
      //Update company data
      getEmpresaService().setCompanyValue("__004__", empresaDto.getRfc());
      getEmpresaService().setCompanyValue("__003__", empresaDto.getNombre());
      //Refresh item in empresaCombo
      int selectedIndex = empresaCombo.getSelectedIndex();
      empresaCombo.setEventEnabled(false);
      empresaCombo.removeItemAt(selectedIndex);
      empresaCombo.insertItemAt(new NamedObject(empresaDto.getId(), empresaDto.getAlias(), empresaDto), selectedIndex);
      empresaCombo.setSelectedIndex(selectedIndex);
      empresaCombo.setEventEnabled(true);
      // Repainted here because onEmpresaChanged is not called after an edit, and the inactive flag
      // may have changed.
      empresaCombo.setForeground(empresaDto.isInactiva() ? Color.red : Color.black);
    }
  }

  /**
   * Expects a selected empresa; its name goes into the confirmation text and the NamedObject is
   * handed to EliminarEmpresaTask.
   */
  final void eliminarEmpresa() {
    NamedObject namedObject = (NamedObject)empresaCombo.getSelectedItem();
    int answer = JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar la empresa '" + namedObject.getName() + "' del sistema?",
                                               "Eliminar Empresa", JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.WARNING_MESSAGE);
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    ProgressDialog progressDialog = new ProgressDialog(getParentWindow());
    Thread thread = new Thread(new EliminarEmpresaTask(this, progressDialog, namedObject));
    thread.setName("EliminarEmpresaThread");
    thread.start();
    // As in crearEmpresa, the delete thread runs while the progress dialog is displayed.
    progressDialog.showProgress("Eliminar Empresa", "Eliminado la base de datos de la empresa");
  }

  /**
   * Clears the combo without firing its listener, then resets title, context and listeners through
   * one onEmpresaChanged call.
   */
  final void clearEmpresaSelection() {
    empresaCombo.setEventEnabled(false);
    empresaCombo.setSelectedItem(null);
    empresaCombo.setEventEnabled(true);
    //update everything
    onEmpresaChanged();
  }

  /**
   * Acts as a toggle: a logged-in session runs the frame's logout action, otherwise its login
   * action.
   */
  final void updateMenuState() {
    if (isAuthenticated()) {
      getMainFrame().getLogoutAction().execute();
    } else {
      getMainFrame().getLoginAction().execute();
    }
  }

  final void realizarRespaldo() {
    boolean currentEmpresaBackup = false, fullBackup = false;
    // With an empresa selected the user picks the backup scope; otherwise only a full backup is
    // offered.
    if (getEmpresaContext().hasEmpresa()) {
      int answer = JOptionPane.showOptionDialog(getParentWindow(), "Indique el tipo de respaldo que desea realizar", "Confirmación",
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[] {"Solo la Empresa Seleccionada", "Respaldo Completo", "Cancelar"}, "Solo la Empresa Seleccionada");
      // Option index 0 is YES_OPTION (this empresa only) and 1 is NO_OPTION (full); "Cancelar" or
      // closing the window leaves both flags false.
      if (answer == JOptionPane.YES_OPTION) {
        currentEmpresaBackup = true;
      } else if (answer == JOptionPane.NO_OPTION) {
        fullBackup = true;
      }
    } else {
      //Only show confirmation for full backup
      fullBackup = JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea realizar un respaldo completo?",
                                                 "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
    // Both flags false means the user cancelled one of the dialogs above.
    if (!currentEmpresaBackup && !fullBackup) {
      return;
    }
    BackupService backupService = getBean(BackupService.class);
    //Create backup filename
    String backupFilename = null;
    EmpresaDto empresaDto = null;
    if (currentEmpresaBackup) {
      // Repeats the context check before loading the DTO, since the empresa backup needs its alias
      // for the file name.
      if (!getEmpresaContext().hasEmpresa()) {
        throw new RuntimeException("No hay empresa seleccionada");
      }
      empresaDto = getSistemaService().getEmpresa(getEmpresaContext().getEmpresaId());
      // Default name pattern: "respaldo-cofac-<alias>-yyyy-MM-dd-HH-mm.<ext>"; the full backup
      // omits the alias.
      backupFilename = "respaldo-cofac-" + empresaDto.getAlias() + "-" +
      new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + "." + backupService.getExtension();
    } else {
      backupFilename = "respaldo-cofac-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + "." + backupService.getExtension();
    }
    //Look for last backup folder
    String lastBackupFolder = getSistemaService().getValue("__1101__");
    File initialFilename = null;
    // An empty stored value yields a bare file name, leaving the starting folder to the file
    // chooser.
    if (lastBackupFolder.length() > 0) {
      initialFilename = new File(lastBackupFolder, backupFilename);
    } else {
      initialFilename = new File(backupFilename);
    }
    //Request filename
    File backupFile = FileChooserUtils.chooseSaveFile(getParentWindow(), initialFilename, "EmpresasView-Backup");
    // Null means the user cancelled the save dialog.
    if (backupFile == null) {
      return;
    }
    //Ensure the backup extension
    if (!backupFile.getName().toLowerCase().endsWith("." + backupService.getExtension())) {
      backupFile = new File(backupFile.getPath() + "." + backupService.getExtension());
    }
    //Check if file exists
    if (backupFile.exists()) {
      int answer =
      JOptionPane.showConfirmDialog(getParentWindow(), "El archivo de respaldo ya existe, ¿Desea reemplazarlo?",
                                    "Archivo Existente", JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
      if (answer != JOptionPane.OK_OPTION) {
        return;
      }
      // The old file is deleted before the backup starts; if deletion fails the backup is
      // abandoned with an exception.
      if (!FileUtils.deleteQuietly(backupFile)) {
        throw new RuntimeException("No se pudo sobreescribir el archivo");
      }
    }
    //Store last backup folder
    String currentBackupFolder = backupFile.getAbsoluteFile().getParent();
    if (currentBackupFolder != null && currentBackupFolder.length() > 0) {
      getSistemaService().setValue("__1101__", currentBackupFolder);
    }
    if (backupDialog == null) {
      backupDialog = new TextDialog(getParentWindow());
      backupDialog.setTitle("Respaldo");
      backupDialog.setHeader("Respaldo");
      backupDialog.setDescription("Realizando respaldo...");
      backupDialog.initDialog();
    }
    // Read on this thread and handed to BackupTask together with the scope flag and target file.
    String backupPassword = getSistemaService().getValue("__500__");
    //Launch backup
    File finalBackupFile = backupFile;
    TextDialog finalDialog = backupDialog;
    Thread thread = new Thread(new BackupTask(this, finalDialog, currentEmpresaBackup, backupService, backupPassword, finalBackupFile));
    thread.setName("BackupThread");
    thread.start();
    // The dialog is displayed after the worker has started, so BackupTask can report progress into
    // it.
    finalDialog.display();
  }
}
