/*
 * Builds the company-selection toolbar for the main window and keeps it in step with login state
 * through Spring application events. A LoginEvent loads the active companies into the combo on the
 * Swing thread, enables the controls and starts background password and, with a nomina license,
 * anniversary checks. A LogoutEvent empties the combo and disables the controls. Programmatic
 * combo changes run with combo events switched off, and onEmpresaChanged is then called directly
 * where needed; it updates the window title, the application context's company id and starts a
 * payroll recalculation thread. Creating, deleting and backing up companies run in named worker
 * threads while a progress or text dialog is shown.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.ActionChoiceDialog;
import com.belnovio.cofac.Con.dialogs2.CompanyDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.event.AuthEvent;
import com.belnovio.cofac.event.AuthResultEvent;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.spring.events.LoginEvent;
import com.belnovio.cofac.spring.events.LogoutEvent;
import com.belnovio.cofac.spring.events.ShowScreenEvent;
import com.belnovio.cofac.ui.CompanyCellRenderer;
import com.belnovio.cofac.util.exception.CofacFailure;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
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
 * Receives every ApplicationEvent once the constructor registers it, and onApplicationEvent
 * dispatches on the event's type; getTitle and getDescription return null.
 */
public class EmpresasView extends AbstractController implements ApplicationListener<ApplicationEvent> {
    /**
     * Property name for fireObjectChange on login state changes: login fires (null, auth) and
     * logout fires (auth, null).
     */
    private final String loginEvent = "login_event";
    /**
     * Items are NamedObject wrappers holding the company id, the alias as display name and the
     * EmpresaDto as payload; showEmpresaChooser, editEmpresa and onEmpresaChanged cast items back
     * to these types.
     */
    ActionEventDisableableComboBox empresaCombo;

    /**
     * Anniversary check results: null makes showAniversariosDialog throw a still-running message,
     * and an empty list makes it report that there are none.
     */
    List<EmpleadoEventoDtoSupport> aniversarios;
    /**
     * Built on first display and reused afterwards, so its table and layout are created once; the
     * dialog is non-modal.
     */
    private SingleTableDialog aniversariosDialog;
    /**
     * Created only when the license reports nomina and otherwise left null, so each use of it sits
     * behind the same license check.
     */
    JLabel aniversariosLabel;

    /**
     * Password-expiry check results, with the same null and empty rules as aniversarios.
     */
    List<ContraseniaEventoDtoSupport> contrasenias;
    private SingleTableDialog contraseniasDialog;
    JLabel contraseniasLabel;

    /**
     * Set from the source of an AuthResultEvent and reset to null when a new search starts, so
     * showSolicitudesDialog refuses to open until the next result arrives.
     */
    private List<SolicitudCancelacionDto> solicitudes;
    private SingleTableDialog solicitudesDialog;
    private JLabel solicitudesLabel;

    /**
     * Created by the first backup and reused by every later one.
     */
    TextAreaDialog backupDialog;

    /**
     * Registers itself through AbstractApplicationContext.addApplicationListener, so the context
     * passed in must be of that type or the cast throws ClassCastException.
     */
    public EmpresasView(ApplicationContext context, MainFrame mainFrame) {
        setApplicationContext(context);
        setBusinessContext(mainFrame);
        ((AbstractApplicationContext)context).addApplicationListener(this);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected JComponent createComponent() {
        // Read once while the component is built, so the presence of the backup button is fixed
        // for the lifetime of this panel.
        boolean isRemoteMethod = CfdiReportUtils.isRemoteMethod();
        empresaCombo = new ActionEventDisableableComboBox(false);
        empresaCombo.setRenderer(new CompanyCellRenderer());
        contraseniasLabel = GuiUtils.createBoldLabel("Verificando...");
        JPanel panel = new JPanel(new MigLayout("insets 5 15 5 5", "[] 10 [80!]3[150!]3[150!] 3 []3[]3[]3[]3[]3[]3[]3[]3[]3[]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Seleccione una Empresa"));
        panel.add(empresaCombo, "width 386!, span 3, growx");
        panel.add(GuiUtils.createButton(new SelectCompanyAction(this)));
        panel.add(GuiUtils.createButton(new ClearCompanyAction(this)), "gapleft 3");
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.createButton(new AddCompanyAction(this)));
        panel.add(GuiUtils.createButton(new EditCompanyAction(this)), "gapleft 2");
        panel.add(GuiUtils.createButton(new DeleteCompanyAction(this)), "gapleft 2");
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
        panel.add(GuiUtils.createButton(new RefreshCompaniesAction(this)));
        panel.add(GuiUtils.createButton(new LockAction(this)));
        if (!isRemoteMethod) {
            panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
            panel.add(GuiUtils.createButton(new BackupAction(this)));
        }
        // "wrap 5" ends the first row, so the solicitudes and aniversarios labels start a second
        // row.
        panel.add(contraseniasLabel, "w 100!, growx, wrap 5");
        empresaCombo.addActionListener(new DelegatingActionListener(this));
        // Combo events are switched on only after the listener is attached and the first row is
        // laid out.
        empresaCombo.setEventEnabled(true);
        contraseniasLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        contraseniasLabel.addMouseListener(new MouseRefreshListener(this));
        solicitudesLabel = GuiUtils.createBoldLabel("Solicitudes de Cancelaci\u00f3n: ??");
        solicitudesLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // "skip 4" leaves the first four cells of the second row empty, so the label lines up
        // under the button columns.
        panel.add(solicitudesLabel, "skip 4, span 6, align l");
        solicitudesLabel.addMouseListener(new MouseConnectListener(this));
        if (getUpdateBase().getLicense().isNomina()) {
            aniversariosLabel = GuiUtils.createBoldLabel("Verificando aniversarios...");
            aniversariosLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            panel.add(new JSeparator(JSeparator.VERTICAL), "growy, gapleft 5, gapright 5");
            panel.add(aniversariosLabel, "span, align l");
            aniversariosLabel.addMouseListener(new AniversariosLabelListener(this));
        }
        // Everything stays disabled until a LoginEvent fills the combo and re-enables it in
        // loadEmpresas.
        setControlsEnabled(false);
        return panel;
    }

    /**
     * Logged in means the current SecurityContext holds a non-null Authentication; showMainPanel
     * uses this to choose between logging out and logging in.
     */
    final boolean isLoggedIn() {
        return SecurityContextHolder.getContext().getAuthentication() != null;
    }

    /**
     * The aniversarios label exists only under a nomina license, so it is touched only when that
     * check passes.
     */
    private void setControlsEnabled(boolean enabled) {
        empresaCombo.setEnabled(enabled);
        contraseniasLabel.setEnabled(enabled);
        solicitudesLabel.setEnabled(enabled);
        if (getUpdateBase().getLicense().isNomina()) {
            aniversariosLabel.setEnabled(enabled);
        }
    }

    /**
     * The service query runs on the thread delivering the event, and only the combo and label
     * updates are pushed to the Swing thread with runAndWait.
     */
    private void loadEmpresas(Authentication auth) {
        List<EmpresaDto> empresas = getCompanyService().listEmpresasActivas();
        SwingInvoker.runAndWait(() -> {
            empresaCombo.setEventEnabled(false);
            empresaCombo.removeAllItems();
            for (EmpresaDto e : empresas) {
                NamedObject n = new NamedObject(e.getId(), e.getAlias(), e);
                empresaCombo.addItem(n);
            }
            // With exactly one company, index 0 is selected, and because events are off,
            // onEmpresaChanged is called explicitly below; with zero or, say, three companies the
            // index is -1 and nothing is selected.
            empresaCombo.setSelectedIndex((empresas.size() == 1) ? 0 : -1);
            empresaCombo.setEventEnabled(true);
            if (empresas.size() == 1) {
                onEmpresaChanged();
            }
            setControlsEnabled(true);
            // Login listeners are notified only after the combo is filled and the controls are
            // enabled.
            fireObjectChange(loginEvent, null, auth);
        });
        // The checks start after runAndWait has returned, so the combo is already populated when
        // they run.
        runContraseniaCheck(false);
        if (getUpdateBase().getLicense().isNomina()) {
            runAniversarioCheck(false);
        }
    }

    private void resetEmpresaSelection() {
        // The current Authentication is captured as the old value for the logout notification sent
        // at the end.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        empresaCombo.setEventEnabled(false);
        empresaCombo.removeAllItems();
        empresaCombo.setEventEnabled(true);
        // With the combo empty, this resets the title to the base text and sets the company id to
        // 0.
        onEmpresaChanged();
        setControlsEnabled(false);
        fireObjectChange(loginEvent, auth, null);
    }

    /**
     * Shared path after every selection change, whether it came from the combo listener, the
     * chooser, a refresh or a clear.
     */
    final void onEmpresaChanged() {
        System.out.println("Empresa changed: " + empresaCombo.getSelectedItem());
        NamedObject empresa = (NamedObject) empresaCombo.getSelectedItem();
        // The alias is appended to the base title, so a company named "ABC" gives "Acme - CoFac -
        // ABC", and no selection leaves only the base.
        StringBuilder sb = new StringBuilder("Acme - CoFac");
        if (empresa != null) {
            sb.append(" - ");
            sb.append(empresa.getName());
        }
        getBusinessContext().setTitle(sb.toString());
        // Fired with a null old value on every call, even when the same company is selected again.
        fireObjectChange("empresa", null, empresa);
        try {
            if (empresaCombo.getSelectedItem() != null) {
                // The company id is set before the recalculation thread starts.
                getAppContext().setCompanyId(empresa.getId());
                EmpresaDto dto = (EmpresaDto) empresa.getObject();
                // Inactive companies are shown in red in the combo and active ones in black.
                if (dto.isInactiva()) {
                    empresaCombo.setForeground(Color.red);
                } else {
                    empresaCombo.setForeground(Color.black);
                }
                // The payroll recalculation runs off the Swing thread; a CofacFailure is shown in
                // an error dialog on the Swing thread, and any other exception is only printed.
                Thread t = new Thread(() -> {
                    try {
                        getRecordService().recalcularNominas();
                    } catch (CofacFailure ex) {
                        SwingInvoker.runAndWait(() -> {
                            JOptionPane.showMessageDialog(getWindow(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
                t.setName("ProcesosNominaThread");
                t.start();
            } else {
                // No selection sets the company id to 0.
                getAppContext().setCompanyId(0);
                empresaCombo.setForeground(Color.black);
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getWindow(), ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * force is true when the user asks for an update from the label and false for the check
     * started at login.
     */
    private void runContraseniaCheck(boolean force) {
        Thread t = new Thread(new PasswordCheckTask(this, force));
        t.setName("ContraseniaEventoThread");
        t.start();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        // The AuthResultEvent source is taken as the solicitudes list; the label is updated with
        // runLater because the event can arrive on a worker thread.
        if (applicationEvent instanceof AuthResultEvent) {
            solicitudes = (List<SolicitudCancelacionDto>) applicationEvent.getSource();
            SwingInvoker.runLater(() -> {
                // For example, an empty list shows "0" in black and a list of three shows "3" in
                // red.
                solicitudesLabel.setText("Solicitudes de Cancelaci\u00f3n: " + Integer.toString(solicitudes.size()));
                solicitudesLabel.setForeground((solicitudes.size() == 0) ? Color.black : Color.red);
            });
        } else if (applicationEvent instanceof ShowScreenEvent) {
            // Passing no ActionEvent opens the chooser without the id column.
            showEmpresaChooser(null);
        } else if (applicationEvent instanceof LoginEvent) {
            LoginEvent event = (LoginEvent) applicationEvent;
            loadEmpresas(event.getAuthentication());
        } else if (applicationEvent instanceof LogoutEvent) {
            resetEmpresaSelection();
        }
    }

    final void showContraseniasDialog() {
        // Clicks on a disabled label, before login or after logout, are ignored.
        if (!contraseniasLabel.isEnabled()) {
            return;
        }
        if (contrasenias == null) {
            // A null list means no result has been stored yet, and the user gets this message
            // instead of a dialog.
            throw new RuntimeException("El proceso para verificaci\u00f3n de contrase\u00f1as sigue ejecut\u00e1ndose, espere unos minutos");
        }
        ActionChoiceDialog dialog = new ActionChoiceDialog(getWindow());
        if (!dialog.showDialog()) {
            return;
        }
        // The update option resets the label to its in-progress text and starts a forced check.
        if (dialog.isUpdateSelected()) {
            JOptionPane.showMessageDialog(getWindow(), "El proceso se ejecutar\u00e1 en segundo plano, cuando termine se le notificar\u00e1", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            contraseniasLabel.setForeground(Color.black);
            contraseniasLabel.setText("Verificando...");
            runContraseniaCheck(true);
        } else {
            if (contrasenias.size() == 0) {
                JOptionPane.showMessageDialog(getWindow(), "No existen contrase\u00f1as por vencer en los siguientes 2 meses", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The dialog is built once, then reused with whatever list is current when it is
            // opened.
            SingleTableDialog sDialog = contraseniasDialog;
            if (sDialog == null) {
                PojoTable table = new PojoTable(ContraseniaEventoDtoSupport.class,
                        new PojoColumn[] { new DefaultPojoColumn("empresa", "Empresa", "Alias de la empresa"), new DefaultPojoColumn("empresaRfc", "RFC", "RFC de la empresa"), new DefaultPojoColumn("concepto", "Origen", "Origen de la contrase\u00f1a"), new DefaultPojoColumn("usuario", "Usuario", "Nombre de usuario del origen"), new DefaultPojoColumn("vigencia", "Vigencia", "Fecha de la vigencia", CellRendererFactory.of(FormatUtils.SimpleDateFormat)) },
                        false, true);
                table.setSortingType(PojoTable.SORTING_ENABLED);
                table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
                table.getPreferredScrollableViewportSize().setSize(100, 50);
                contraseniasDialog = sDialog = new SingleTableDialog(getWindow(), table);
                sDialog.setTitle("Contrase\u00f1as");
                sDialog.setFormTitle("Contrase\u00f1as por Vencer");
                sDialog.setFormDescription("Se muestra el listado de contrase\u00f1as por vencer en los siguientes 2 meses");
                sDialog.buildLayout();
                sDialog.setSize(600, 500);
                sDialog.setModal(false);
            }
            // An already visible dialog is left alone, so it keeps the items it was opened with
            // until it is closed.
            if (!sDialog.isVisible()) {
                sDialog.showWithItems(contrasenias);
            }
        }
    }

    /**
     * Same threading scheme as runContraseniaCheck, with a separate thread name for the
     * anniversary check.
     */
    private void runAniversarioCheck(boolean force) {
        Thread t = new Thread(new BirthdayCheckTask(this, force));
        t.setName("EmpleadoEventoThread");
        t.start();
    }

    /**
     * Mirrors showContraseniasDialog, but for employee anniversaries and with a wider table.
     */
    final void showAniversariosDialog() {
        if (!aniversariosLabel.isEnabled()) {
            return;
        }
        if (aniversarios == null) {
            throw new RuntimeException("El proceso para verificaci\u00f3n de aniversarios sigue ejecut\u00e1ndose, espere unos minutos");
        }
        ActionChoiceDialog dialog = new ActionChoiceDialog(getWindow());
        if (!dialog.showDialog()) {
            return;
        }
        if (dialog.isUpdateSelected()) {
            JOptionPane.showMessageDialog(getWindow(), "El proceso se ejecutar\u00e1 en segundo plano, cuando termine se le notificar\u00e1", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            aniversariosLabel.setForeground(Color.black);
            aniversariosLabel.setText("Verificando aniversarios...");
            runAniversarioCheck(true);
        } else {
            if (aniversarios.size() == 0) {
                JOptionPane.showMessageDialog(getWindow(), "No existen aniversarios de empleados por el momento", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            SingleTableDialog sDialog = aniversariosDialog;
            if (sDialog == null) {
                // Ingreso and Aniversario use a date renderer, and N. Factor uses a decimal format
                // with four places.
                PojoTable table = new PojoTable(EmpleadoEventoDtoSupport.class,
                        new PojoColumn[] { new DefaultPojoColumn("empresa", "Empresa", "Alias de la empresa"), new DefaultPojoColumn("empresaRfc", "RFC", "RFC de la empresa"), new DefaultPojoColumn("numero", "No", "N\u00famero de empleado"), new DefaultPojoColumn("empleado", "Empleado", "Nombre del empleado"), new DefaultPojoColumn("fechaIngreso", "Ingreso", "Fecha de ingreso", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)), new DefaultPojoColumn("antiguedad", "Ant", "Antig\u00fcedad actual"), new DefaultPojoColumn("diasVacaciones", "Vac", "N\u00famero de dias de vacaciones actuales"), new DefaultPojoColumn("fechaAniversario", "Aniversario", "Fecha de aniversario", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)), new DefaultPojoColumn("nuevaAntiguedad", "N. Ant", "Nueva antig\u00fcedad"), new DefaultPojoColumn("nuevoDiasVacaciones", "N. Vac", "Nuevo dias de vacaciones"), new DefaultPojoColumn("nuevoFactor", "N. Factor", "Nuevo factor de integraci\u00f3n", CellRendererFactory.of(FormatUtils.TwoDigitsFourDecimalsFormat)) },
                        false, true);
                table.setSortingType(PojoTable.SORTING_ENABLED);
                table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
                table.getPreferredScrollableViewportSize().setSize(100, 50);
                aniversariosDialog = sDialog = new SingleTableDialog(getWindow(), table);
                sDialog.setTitle("Empleados");
                sDialog.setFormTitle("Empleados con Aniversario");
                sDialog.setFormDescription("Se muestra el listado de empleados que cumplen aniversario en los pr\u00f3ximos 20 dias");
                sDialog.buildLayout();
                sDialog.setSize(800, 500);
                sDialog.setModal(false);
            }
            if (!sDialog.isVisible()) {
                sDialog.showWithItems(aniversarios);
            }
        }
    }

    /**
     * Opens the cancellation-request list, or restarts the search that fills it.
     */
    final void showSolicitudesDialog() {
        int result;
        if (!solicitudesLabel.isEnabled()) {
            return;
        }
        if (solicitudes == null) {
            throw new RuntimeException("El proceso para la obtenci\u00f3n de las solicitudes de cancelaci\u00f3n sigue ejecut\u00e1ndose, espere unos minutos");
        }
        // The choice is offered only when neither the remote method nor the vende method is
        // active; otherwise result is forced to 0, which shows the list.
        if (!CfdiReportUtils.isRemoteMethod() && !CfdiReportUtils.isVendeMethod()) {
            String[] options = new String[] { "Ver Solicitudes", "Ejecutar B\u00fasqueda", "Cancelar" };
            // Option indexes are 0 for view, 1 for search and 2 for cancel; closing the window
            // returns -1, which falls through to the list.
            result = JOptionPane.showOptionDialog(null, "Indique si desea ver las solicitudes de cancelaci\u00f3n o ejecutar el proceso de b\u00fasqueda nuevamente", "Solicitudes de Cancelaci\u00f3n", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            if (result == 2) {
                return;
            }
        } else {
            result = 0;
        }
        // Only the "Ejecutar Búsqueda" option runs the search again; anything else shows the list
        if (result != 1) {
            SingleTableDialog sDialog = solicitudesDialog;
            if (sDialog == null) {
                PojoTable table = new PojoTable(SolicitudCancelacionDto.class,
                        new PojoColumn[] { new DefaultPojoColumn("empresa", "Empresa"), new DefaultPojoColumn("empresaRfc", "RFC", "RFC de la empresa"), new DefaultPojoColumn("serieFolio", "Serie/Folio"), new DefaultPojoColumn("uuid", "UUID", "Folio fiscal"), new DefaultPojoColumn("proveedor", "Proveedor", "Nombre del proveedor"), new DefaultPojoColumn("proveedorRfc", "RFC", "RFC del proveedor"), new DefaultPojoColumn("fechaExpedicion", "Fecha Expedici\u00f3n", "Fecha de expedici\u00f3n del CFDI", CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)), new DefaultPojoColumn("fechaSolicitud", "Fecha Solicitud", "Fecha de solicitud de la cancelaci\u00f3n", CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)), new DefaultPojoColumn("total", "Total", "Monto total del CFDI", CellRendererFactory.of(FormatUtils.MillionFormat)) },
                        false, true);
                table.getPreferredScrollableViewportSize().setSize(100, 50);
                solicitudesDialog = sDialog = new SingleTableDialog(getWindow(), table);
                sDialog.setTitle("Solicitudes en Proceso");
                sDialog.setFormTitle("Solicitudes en Proceso");
                sDialog.setFormDescription("Listado de solicitudes pendientes de todas las empresas configuradas");
                sDialog.buildLayout();
                sDialog.setSize(820, 500);
                sDialog.setModal(false);
            }
            if (!sDialog.isVisible()) {
                sDialog.showWithItems(solicitudes);
            }
        } else {
            // Clearing the list first makes later opens refuse until a new AuthResultEvent fills
            // it again in onApplicationEvent.
            solicitudesLabel.setText("Solicitudes de Cancelaci\u00f3n: ??");
            solicitudes = null;
            // The AuthEvent is published from a worker thread, so listeners handling it do not
            // block the Swing thread.
            Thread t = new Thread(() -> getApplicationContext().publishEvent(new AuthEvent(this)));
            t.setName("SolicitudesCancelacionThread");
            t.start();
        }
    }

    void showEmpresaChooser(ActionEvent event) {
        // Holding Ctrl also shows the id column
        boolean showId = (event != null) ? ((event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) : false;
        // The list is built from the combo's current items, not from the service, so it reflects
        // the last load or refresh.
        List<EmpresaDto> empresasList = new ArrayList();
        // Maps each company id to its combo index so the chosen row can be turned back into a
        // selection; for example, ids 7 and 12 at indexes 0 and 1 mean choosing 12 selects index
        // 1.
        Map<Integer, Integer> idIndexMap = new HashMap();
        for (int i = 0; i < empresaCombo.getItemCount(); i++) {
            NamedObject n = (NamedObject) empresaCombo.getItemAt(i);
            empresasList.add((EmpresaDto) n.getObject());
            idIndexMap.put(n.getId(), i);
        }
        List<PojoColumn> columns = new ArrayList<PojoColumn>();
        if (showId) {
            columns.add(new DefaultPojoColumn("id", "Id"));
        }
        columns.add(new DefaultPojoColumn("alias", "Alias"));
        columns.add(new DefaultPojoColumn("rfc", "RFC"));
        columns.add(new DefaultPojoColumn("nombre", "Raz\u00f3n Social"));
        FilterableTableDialog<EmpresaDto> dialog = new FilterableTableDialog<EmpresaDto>(getWindow(), empresasList, EmpresaDto.class,
                columns.<PojoColumn> toArray(new PojoColumn[columns.size()]));
        dialog.setTitle("Empresas");
        dialog.setFormTitle("Seleccionar Empresa");
        dialog.setFormDescription("Indique la empresa con la que desea trabajar");
        dialog.buildLayout();
        dialog.setSize(700, 400);
        // The colorer gets both this view and the dialog, so it can read each row when colouring
        // inactive companies.
        dialog.getTable().setCellColorer(new InactiveCompanyColorer(this, dialog));
        // When this returns true, the selected row is applied to the combo with events off, and
        // onEmpresaChanged is then called once explicitly.
        if (dialog.showWithoutData()) {
            EmpresaDto dto = dialog.getSelectedPojo();
            empresaCombo.setEventEnabled(false);
            empresaCombo.setSelectedIndex(idIndexMap.get(dto.getId()));
            empresaCombo.setEventEnabled(true);
            onEmpresaChanged();
        }
    }

    /**
     * Reloads the active companies while keeping the current selection by id when that company is
     * still listed.
     */
    final void refreshEmpresas() {
        NamedObject previous = (NamedObject) empresaCombo.getSelectedItem();
        List<EmpresaDto> empresas = getCompanyService().listEmpresasActivas();
        empresaCombo.setEventEnabled(false);
        empresaCombo.removeAllItems();
        NamedObject newPrevious = null;
        for (EmpresaDto e : empresas) {
            NamedObject n = new NamedObject(e.getId(), e.getAlias(), e);
            empresaCombo.addItem(n);
            if ((previous != null) && (previous.getId() == e.getId())) {
                newPrevious = n;
            }
        }
        // A kept selection does not call onEmpresaChanged, since the company has not changed; a
        // lost selection clears the combo and calls it, so the company id falls back to 0.
        if (newPrevious != null) {
            empresaCombo.setSelectedItem(newPrevious);
        } else {
            empresaCombo.setSelectedItem(null);
            if (previous != null) {
                onEmpresaChanged();
            }
        }
        empresaCombo.setEventEnabled(true);
    }

    /**
     * Collects the new company from the dialog, asks for confirmation when the RFC check reports a
     * match, then hands the work to CreateCompanyTask.
     */
    final void createEmpresa() {
        CompanyDialog companyDialog = new CompanyDialog(getWindow(), true);
        if (!companyDialog.showWithCompany(null)) {
            return;
        }
        EmpresaDto empresa = new EmpresaDto();
        empresa.setAlias(companyDialog.getAlias());
        empresa.setRfc(companyDialog.getRfc());
        empresa.setNombre(companyDialog.getCompanyName());
        empresa.setInactiva(companyDialog.isInactive());
        boolean backup = companyDialog.isBackupSelected();
        // The backup file is read only when the dialog's backup option is selected; otherwise the
        // task gets null.
        File backupFile = backup ? companyDialog.getBackupFile() : null;
        String script = companyDialog.getSchema();

        // A true result from this lookup on the RFC only warns the user, and OK still continues
        // with the creation.
        if (getCompanyService().existsMonedaByCode(empresa.getRfc())) {
            int result = JOptionPane.showConfirmDialog(getWindow(), "La empresa ya existe con el RFC '" + empresa.getRfc() + "', \u00bfContinuar con la creaci\u00f3n?", "Confirmaci\u00f3n",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
        }
        // The progress dialog is passed to the task, and its title and message are set after the
        // thread has started.
        ProgressDialog dialog = new ProgressDialog(getWindow());
        Thread t = new Thread(new CreateCompanyTask(this, dialog, backup, empresa, script, backupFile));
        t.setName("CreacionEmpresaThread");
        t.start();
        dialog.updateTitleAndMessages("Creaci\u00f3n de Empresa", "Creando la nueva empresa");
    }

    /**
     * Requires a selected company; the dialog edits a copy, so cancelling leaves the DTO held by
     * the combo unchanged.
     */
    final void editEmpresa() {
        EmpresaDto original = (EmpresaDto) ((NamedObject) empresaCombo.getSelectedItem()).getObject();
        EmpresaDto empresa = DtoCopier.copyEmpresa(original);
        CompanyDialog companyDialog = new CompanyDialog(getWindow(), false);
        if (!companyDialog.showWithCompany(empresa)) {
            return;
        }
        empresa.setAlias(companyDialog.getAlias());
        empresa.setRfc(companyDialog.getRfc());
        empresa.setNombre(companyDialog.getCompanyName());
        empresa.setInactiva(companyDialog.isInactive());
        getCompanyService().updateEmpresa(empresa);
        // Besides updating the company, the new RFC and name are written to the "__004__" and
        // "__003__" configuration texts.
        getRecordService().setConfiguracionTexto("__004__", empresa.getRfc());
        getRecordService().setConfiguracionTexto("__003__", empresa.getNombre());
        int index = empresaCombo.getSelectedIndex();
        empresaCombo.setEventEnabled(false);
        // The item is replaced at the same index with events off, so onEmpresaChanged does not
        // run; the colour is updated by hand below.
        empresaCombo.removeItemAt(index);
        empresaCombo.insertItemAt(new NamedObject(empresa.getId(), empresa.getAlias(), empresa), index);
        empresaCombo.setSelectedIndex(index);
        empresaCombo.setEventEnabled(true);
        empresaCombo.setForeground(empresa.isInactiva() ? Color.red : Color.black);
    }

    /**
     * Requires a selected company; after confirmation, the delete runs in DeleteCompanyTask with a
     * progress dialog.
     */
    final void deleteEmpresa() {
        NamedObject no = (NamedObject) empresaCombo.getSelectedItem();
        int result = JOptionPane.showConfirmDialog(getWindow(), "\u00bfDesea eliminar la empresa '" + no.getName() + "' del sistema?", "Eliminar Empresa",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(getWindow());
        Thread t = new Thread(new DeleteCompanyTask(this, dialog, no));
        t.setName("EliminarEmpresaThread");
        t.start();
        dialog.updateTitleAndMessages("Eliminar Empresa", "Eliminado la base de datos de la empresa");
    }

    /**
     * Clears the selection without triggering the listener, then runs onEmpresaChanged once to
     * reset the title and company id.
     */
    final void clearEmpresaSelection() {
        empresaCombo.setEventEnabled(false);
        empresaCombo.setSelectedItem(null);
        empresaCombo.setEventEnabled(true);
        onEmpresaChanged();
    }

    /**
     * Runs the logout item when an Authentication is present and the login item otherwise.
     */
    final void showMainPanel() {
        if (isLoggedIn()) {
            getBusinessContext().getLogoutItem().execute();
        } else {
            getBusinessContext().getLoginItem().execute();
        }
    }

    final void createBackup() {
        Boolean fullBackup = null;
        // With a company selected, YES (0) means a company-only backup, NO (1) means a full
        // backup, and cancel or close leaves null; without a selection, only OK gives a full
        // backup.
        if (getAppContext().hasCompanySelected()) {
            Object[] options = new Object[] { "Solo la Empresa Seleccionada", "Respaldo Completo", "Cancelar" };
            int result = JOptionPane.showOptionDialog(getWindow(), "Indique el tipo de respaldo que desea realizar", "Confirmaci\u00f3n", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    options, options[0]);
            if (result == JOptionPane.YES_OPTION) {
                fullBackup = Boolean.FALSE;
            } else if (result == JOptionPane.NO_OPTION) {
                fullBackup = Boolean.TRUE;
            }
        } else {
            int result = JOptionPane.showConfirmDialog(getWindow(), "\u00bfDesea realizar un respaldo completo?", "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {
                fullBackup = Boolean.TRUE;
            }
        }
        if (fullBackup == null) {
            return;
        }
        // The value of getOutputDir is used as the backup file extension, both in the suggested
        // name and in the check below.
        PdfGenerator pdfGenerator = getBean(PdfGenerator.class);
        String filename = null;
        if (!fullBackup) {
            // Checked again, since the company-only path needs a company id to look up the alias.
            if (!getAppContext().hasCompanySelected()) {
                throw new RuntimeException("No hay empresa seleccionada");
            }
            EmpresaDto empresa = getCompanyService().findEmpresa(getAppContext().getEmpresaId());
            // The name follows "respaldo-cofac-<alias>-yyyy-MM-dd-HH-mm.<ext>"; a full backup
            // leaves out the alias part.
            filename = "respaldo-cofac-" + empresa.getAlias() + "-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + "." + pdfGenerator.getOutputDir();
        } else {
            filename = "respaldo-cofac-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + "." + pdfGenerator.getOutputDir();
        }
        String backupDir = getCompanyService().findNameToken("__1101__");
        File suggestedFile = null;
        // An empty "__1101__" token leaves a bare file name resolved against the working
        // directory; otherwise it is used as the parent directory.
        if (backupDir.length() > 0) {
            suggestedFile = new File(backupDir, filename);
        } else {
            suggestedFile = new File(filename);
        }
        File file = FileChooserHelper.chooseSaveFile(getWindow(), suggestedFile, "EmpresasView-Backup");
        if (file == null) {
            return;
        }
        // The name is lowercased before comparing, so a chosen name without the extension, such as
        // "copia", becomes "copia.<ext>".
        if (!file.getName().toLowerCase().endsWith('.' + pdfGenerator.getOutputDir())) {
            file = new File(file.getPath() + '.' + pdfGenerator.getOutputDir());
        }
        if (file.exists()) {
            int result = JOptionPane.showConfirmDialog(getWindow(), "El archivo de respaldo ya existe, \u00bfDesea reemplazarlo?", "Archivo Existente", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            // The old file must be deleted first, and a false result from deleteQuietly aborts the
            // backup.
            if (!FileUtils.deleteQuietly(file)) {
                throw new RuntimeException("No se pudo sobreescribir el archivo");
            }
        }
        if (backupDialog == null) {
            backupDialog = new TextAreaDialog(getWindow());
            backupDialog.setTitle("Respaldo");
            backupDialog.setFormTitle("Respaldo");
            backupDialog.setFormDescription("Realizando respaldo...");
            backupDialog.buildLayout();
        }
        String sourceSchema = getCompanyService().findNameToken("__500__");
        File finalFile = file;
        TextAreaDialog finalBackupDialog = backupDialog;
        boolean finalFullBackup = fullBackup;
        // The worker gets the dialog, the backup mode, the generator, the "__500__" schema token
        // and the target file, and the dialog is reset and shown after the thread has started.
        Thread t = new Thread(new BackupTask(this, finalBackupDialog, finalFullBackup, pdfGenerator, sourceSchema, finalFile));
        t.setName("BackupThread");
        t.start();
        finalBackupDialog.resetAndShow();
    }

}
