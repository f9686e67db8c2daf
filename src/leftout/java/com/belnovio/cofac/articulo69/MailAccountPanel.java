/*
 * Catalog panel for mail accounts: it lists them through the paging service, builds a toolbar of
 * account actions, and opens dialogs to add, edit, delete, inspect and test accounts. Adding goes
 * through showAccountDialog, either blank or with a prefilled SMTP preset; after a successful save
 * the row is re-read from the service by id and inserted into or updated in the table model, so
 * the table shows stored values rather than the dialog's copy. The OAuth2 path confirms an account
 * in a dialog and then runs the authorization on a named background thread that writes to a text
 * console.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import com.belnovio.cofac.filters.model.FilterEntry;
import com.belnovio.cofac.dialogs.EmailDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.empresa.ui.AbstractCatalogPanel;
import com.belnovio.cofac.empresa.ui.ActionButtonAction;
import com.belnovio.cofac.ui.panels.DeleteRecordAction;
import com.belnovio.cofac.empresa.ui.EditAction;
import com.belnovio.cofac.empresa.ui.SplitToggleAction;
import com.belnovio.cofac.settings.dialogs.EmailAccountDialog;
import com.belnovio.cofac.settings.dialogs.EmailAccountDialog2;
import com.belnovio.cofac.settings.dialogs.UserAccessPanel;
import com.belnovio.cofac.accounting2.FilterBuilder;

public class MailAccountPanel extends AbstractCatalogPanel<CuentaCorreoDto> {
  public MailAccountPanel() {
    super(true);
  }

  @Override
  public String getName() {
    return "Global » Catálogo de Cuentas de Correo";
  }

  @Override
  public String getDescription() {
    return "Maneja el Catálogo de Cuentas de Correo para el envio y recepción de CFDI's";
  }

  /**
   * These label, tooltip and icon overrides adapt the inherited catalog add, edit and delete
   * buttons to mail accounts.
   */
  @Override
  protected String getCustomSmtpLabel() {
    return "Otro SMTP";
  }

  @Override
  protected String getCustomSmtpTooltip() {
    return "Agrega otro tipo de cuenta mediante SMTP";
  }

  @Override
  protected ImageIcon getAddIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/email_add.png");
  }

  @Override
  protected String getEditTooltip() {
    return "Modificar la información de la cuenta de correo seleccionada";
  }

  @Override
  protected ImageIcon getEditIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/email_edit.png");
  }

  @Override
  protected String getDeleteTooltip() {
    return "Eliminar la cuenta de correo seleccionada";
  }

  @Override
  protected ImageIcon getDeleteIcon() {
    return ResourceUtils.getImage("com/famfamfam/silk/email_delete.png");
  }

  @Override
  protected JPanel buildToolbar(JPanel toolbar) {
    // The sign-in image is shown as a clickable link label; its mouse listener is attached only
    // after the whole toolbar is built.
    final ImageIcon googleIcon = ResourceUtils
        .getImage("com/belnovio/cofac/valkyrie/resources/images/btn_google_signin_light_normal_web.png");
    final LinkLabel googleLabel = GuiUtils.createLinkLabel(Color.black);
    googleLabel.setIcon(googleIcon);
    googleLabel.setToolTipText("Clic para registrar cuenta Google");

    // The toolbar argument is always replaced by a new panel here, so a caller-supplied toolbar is
    // never filled.
    toolbar = new JPanel(new MigLayout("insets 0"));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ActionButtonAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.createBoldSizedLabel("Acceder con: ", 16), "aligny c");
    toolbar.add(googleLabel);
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddSmtpAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new YahooSmtpAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new GoogleAccountAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteRecordAction(this))));
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionOwner(this))));
    toolbar.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SelectionAction(this))));
    // The full-width empty label pushes the split toggle to the right edge.
    toolbar.add(new JLabel(), "width 100%");
    toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitToggleAction(this,
      (JSplitPane) getSplitPane(), getTableScroll(), getDetailPanel()))));
    googleLabel.addMouseListener(new GoogleLinkListener(this));
    return toolbar;
  }

  @Override
  protected PojoTable createTable() {
    return new PojoTable(CuentaCorreoDto.class, new PojoColumn[]{

        new DefaultPojoColumn("tipo", "Tipo", "Indica si la cuenta se utiliza para envio o recepción de correos"),
        new DefaultPojoColumn("cuenta", "Cuenta",
            "En caso de ser envio, se utiliza como nombre del remitente"),
        new DefaultPojoColumn("servidor", "Servidor",
            "Especifica el servidor POP cuando la cuenta es envio o SMTP cuando la cuenta es recepción"),
        new DefaultPojoColumn("puerto", "Puerto", "Puerto de conexión hacia el servidor"),
        new DefaultPojoColumn("usuario", "Usuario", "Nombre de usuario de la cuenta de correo"),
        new DefaultPojoColumn("autentificacion", "¿Autentificación?",
            "Indica que se debe autentificar contra el servidor antes de poder recibir o enviar correos"),
        new DefaultPojoColumn("tls", "¿TLS?",
            "Indica que se debe crear una conexión segura contra el servidor"),
        new DefaultPojoColumn("params", "Params", "Parámetros cuando el tipo de cuenta es Google OAuth2"),

    }, false, true);
  }

  @Override
  protected List<FilterEntry> createFilters() {
    final List<FilterEntry> list = new ArrayList<>();
    // The combo offers exactly these three tipo values; the SMTP presets below store "Envio
    // (SMTP)", one of them.
    list.add(new FilterEntry("Tipo", new ComboFilterProperty("e.tipo", this,
        new Object[]{
            "Envio (SMTP)", "Recepcion (IMAP)", "Google OAuth2",
        })));
    list.add(new FilterEntry("Cuenta", new TextFilterProperty("e.cuenta", this)));
    return list;
  }

  @Override
  protected int countRecords(final List<Filter> filters) {
    return 0;
  }

  @Override
  protected List<CuentaCorreoDto> loadPage(final List<Filter> filters, final List<Order> orders,
      final int start, final int limit) {
    // As with the other queries, the service receives limit before start.
    return getService().queryAccounts(filters, orders, limit, start);
  }

  final void startGoogleOAuth() {
    final EmailAccountDialog2 dialog = new EmailAccountDialog2(
        getFrame(), getService(), "Google OAuth2");
    // Nothing happens unless the account dialog is confirmed; the confirmed account name is then
    // handed to GoogleOAuthTask together with the console it writes to.
    if (!dialog.confirm()) {
      return;
    }
    final String account = dialog.getCuenta();
    final TextDialog consola = new TextDialog(getFrame());
    consola.setTitle("Google OAuth2");
    consola.setHeading("Google OAuth2");
    consola.setDescription("Conceder permisos de acceso al correo de Google");
    final Runnable runnable = new GoogleOAuthTask(this, consola, account);
    final Thread thread = new Thread(runnable);
    thread.setName("GoogleOAuth2Thread");
    thread.start();

    consola.clear();
  }

  final void addSmtpAccount() {
    // Preset for an outbound SMTP account on port 587 with authentication and TLS on; account,
    // user, password, tokens and params stay null for the user to fill in. A non-null dto makes
    // showAccountDialog pass false as the dialog's third argument.
    final CuentaCorreoDto cuenta = new CuentaCorreoDto();
    cuenta.setTipo("Envio (SMTP)");
    cuenta.setCuenta(null);
    cuenta.setServidor("smtp-mail.outlook.com");
    cuenta.setPuerto(587);
    cuenta.setUsuario(null);
    cuenta.setClave(null);
    cuenta.setAutentificacion(true);
    cuenta.setTls(true);
    cuenta.setAccessToken(null);
    cuenta.setRefreshToken(null);
    cuenta.setParams(null);
    showAccountDialog(cuenta);
  }

  /**
   * Same preset as addSmtpAccount, differing only in the SMTP host.
   */
  final void addYahooAccount() {
    final CuentaCorreoDto cuenta = new CuentaCorreoDto();
    cuenta.setTipo("Envio (SMTP)");
    cuenta.setCuenta(null);
    cuenta.setServidor("smtp.mail.yahoo.com");
    cuenta.setPuerto(587);
    cuenta.setUsuario(null);
    cuenta.setClave(null);
    cuenta.setAutentificacion(true);
    cuenta.setTls(true);
    cuenta.setAccessToken(null);
    cuenta.setRefreshToken(null);
    cuenta.setParams(null);
    showAccountDialog(cuenta);
  }

  @Override
  protected void addRecord() {
    showAccountDialog(null);
  }

  private void showAccountDialog(final CuentaCorreoDto cuenta) {
    // The third constructor argument is true only for a plain add with a null account and false
    // for the presets; the heading reads as an add in both cases. When load returns true, the
    // stored row is re-read by the id the dialog reports and inserted into the table model.
    final EmailAccountDialog dialog = new EmailAccountDialog(getFrame(), getService(), cuenta == null);
    dialog.setHeading("Agregar Cuenta de Correo");
    final boolean inserted = dialog.load(cuenta);
    if (inserted) {
      final CuentaCorreoDto dto = getService()
          .findAccount(FilterBuilder.filterById(dialog.getId()));
      getTable().getPojoModel().insertPojo(dto);
    }
  }

  @Override
  protected void editRecord() {
    // Editing passes true to the dialog, the same flag as a plain add, and sets the window title
    // rather than the heading. On success the row is re-read by the selected account's id and
    // replaced in the model.
    final CuentaCorreoDto cuenta = getSelectedAccount();
    final EmailAccountDialog dialog = new EmailAccountDialog(getFrame(), getService(), true);
    dialog.setTitle("Modificar Cuenta de Correo");
    final boolean updated = dialog.load(cuenta);
    if (updated) {
      final CuentaCorreoDto dto = getService()
          .findAccount(FilterBuilder.filterById(cuenta.getId()));
      getTable().getPojoModel().updatePojo(dto);
    }
  }

  @Override
  protected void deleteRecord() {
    final CuentaCorreoDto cuenta = (CuentaCorreoDto) getTable().getSelectedPojo();
    // The dialog shows OK and Cancel buttons; OK_OPTION and YES_OPTION are both 0 in Swing, so OK
    // proceeds and Cancel or closing returns.
    if (JOptionPane.showConfirmDialog(getFrame(), "¿Desea eliminar la cuenta de correo?",
        "Eliminar Cuenta de Correo", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
      return;
    }
    // The service delete runs first, so if it throws, the row stays in the table.
    getService().deleteAccount(cuenta.getId());
    getTable().getPojoModel().deletePojo(cuenta);
  }

  final void showAccountInfo() {
    final CuentaCorreoDto cuenta = getSelectedAccount();
    // Opens the access-grants panel for the currently selected account.
    final UserAccessPanel grantsPanel = new UserAccessPanel(
        getFrame(), getService(), cuenta);
    grantsPanel.open();
  }

  final void sendTestEmail() {
    final CuentaCorreoDto account = getSelectedAccount();
    final EmailDialog consola = new EmailDialog(getFrame(), true, true);
    consola.setTitle("Envío de Correo");
    consola.setHeading("Envío de Correo de Prueba");
    consola.setDescription("Cuenta: " + account.getCuenta());
    consola.initLayout();
    consola.setSize(900, 650);
    // A false return, as on cancel, sends nothing; otherwise the entered address, subject and
    // message are sent from the selected account's id.
    if (!consola.showDialog(null, null, null)) {
      return;
    }
    final String email = consola.getEmail();
    final String subject = consola.getSubject();
    final String message = consola.getMessage();
    getService().sendTestMail(account.getId(), email, subject, message, null);
    // This confirmation appears only if sendTestMail returns normally; an exception skips it.
    JOptionPane.showMessageDialog(getFrame(), "El correo ha sido enviado", "Información",
        JOptionPane.INFORMATION_MESSAGE);
  }
}
