/*
 * Catalog screen for mail accounts built on PageableTablePanel: it lists CuentaCorreoDto rows
 * fetched through the company service, filters them by type and account, and offers add, edit,
 * delete, test-send and sign-in actions. SMTP accounts are created and edited with
 * MailAccountDialog2 and then re-read from the service. Google and Microsoft OAuth2 accounts are
 * first described in MailAccountDialog, then completed by a background task that writes progress
 * to a TextAreaDialog console. The toolbar's buttons and labels are wired to actions and listeners
 * that receive this panel, and most of the package-level methods here act on the table's selected
 * row.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.ExportAction;
import com.belnovio.cofac.Con.actions.FilterToggleAction;
import com.belnovio.cofac.Con.actions.MultiRowAction;
import com.belnovio.cofac.Con.actions.PageableTablePanel;
import com.belnovio.cofac.Con.actions.RegistrationAction;
import com.belnovio.cofac.Con.actions.SingleRowAction;
import com.belnovio.cofac.Con.addenda.attribute.MailAccountAccessDialog;
import com.belnovio.cofac.Con.addenda.attribute.MailAccountDialog;
import com.belnovio.cofac.Con.addenda.attribute.MailAccountDialog2;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.FilterBuilders;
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

import net.miginfocom.swing.MigLayout;

public class EmailAccountPanel extends PageableTablePanel<CuentaCorreoDto> {

    public EmailAccountPanel() {
        super(true);
    }

    @Override
    public String getTitle() {
        return "Global » Catálogo de Cuentas de Correo";
    }

    @Override
    public String getDescription() {
        return "Maneja el Catálogo de Cuentas de Correo para el envio y recepción de CFDI's";
    }

    /**
     * The generic add button is relabelled "Otro SMTP" because onAdd opens the SMTP dialog with no
     * preset values, while Google, Microsoft and Yahoo accounts have their own toolbar entries.
     */
    @Override
    protected String getAddText() {
        return "Otro SMTP";
    }

    @Override
    protected String getAddTooltip() {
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
    public ImageIcon getDeleteIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/email_delete.png");
    }

    /**
     * Builds the toolbar from left to right: export, the Google and Microsoft sign-in labels,
     * Yahoo SMTP, registration, the single-row and multi-row actions, companies and test send. A
     * new panel is built and returned.
     */
    @Override
    protected JPanel createToolbar(JPanel emptyPanelCreado) {
        ImageIcon googleImage =
                ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/btn_google_signin.png");
        LinkLabel googleLabel = GuiUtils.createLinkLabel(Color.black);
        googleLabel.setIcon(googleImage);
        googleLabel.setToolTipText("Clic para registrar cuenta Google");

        ImageIcon microsoftImage =
                ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/btn_microsoft_signin.png");
        LinkLabel microsoftLabel = GuiUtils.createLinkLabel(Color.black);
        microsoftLabel.setIcon(microsoftImage);
        microsoftLabel.setToolTipText("Clic para registrar cuenta Microsoft (Outlook)");

        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.createBoldSizedLabel("Acceder con: ", 16), "aligny c");
        panel.add(googleLabel);
        panel.add(microsoftLabel);
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new YahooSmtpAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RegistrationAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiRowAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompaniesAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SendTestAction(this))));
        // This empty label grows to take the spare width, which pushes the filter toggle to the
        // right edge.
        panel.add(new JLabel(), "width 100%");
        // The toggle receives the split pane and the table and options panels, so getMainComponent
        // must return a JSplitPane here or the cast fails.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new FilterToggleAction(this, (JSplitPane) getMainComponent(), getTablePanel(), getOptionsPanel()))));

        googleLabel.addMouseListener(new SettingsClickListener(this));
        // Clicking the Microsoft logo calls startMicrosoftOAuth through MicrosoftSignInListener.
        microsoftLabel.addMouseListener(new MicrosoftSignInListener(this));
        return panel;
    }

    /**
     * Column keys are CuentaCorreoDto property names; clave, accessToken and refreshToken are set
     * elsewhere but get no column.
     */
    @Override
    protected PojoTable createTable() {
        return new PojoTable(CuentaCorreoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("tipo", "Tipo", "Indica si la cuenta se utiliza para envio o recepción de correos"),
                new DefaultPojoColumn("nombre", "Nombre", "Nombre del propietario de la cuenta"),
                new DefaultPojoColumn("cuenta", "Cuenta", "En caso de ser envio, se utiliza como nombre del remitente"),
                new DefaultPojoColumn("servidor", "Servidor", "Especifica el servidor POP cuando la cuenta es envio o SMTP cuando la cuenta es recepción"),
                new DefaultPojoColumn("puerto", "Puerto", "Puerto de conexión hacia el servidor"),
                new DefaultPojoColumn("usuario", "Usuario", "Nombre de usuario de la cuenta de correo"),
                new DefaultPojoColumn("autentificacion", "¿Autentificación?", "Indica que se debe autentificar contra el servidor antes de poder recibir o enviar correos"),
                new DefaultPojoColumn("tls", "¿TLS?", "Indica que se debe crear una conexión segura contra el servidor"),
                new DefaultPojoColumn("params", "Params", "Parámetros cuando el tipo de cuenta es Google OAuth2"),
        }, false, true);
    }

    /**
     * Filter paths use the "e." prefix. The combo values are the same type strings that onEdit,
     * addYahooAccount and MicrosoftOAuthTask use, so picking one matches rows saved by those
     * flows.
     */
    @Override
    protected List<FilterPropertyWrapper> createSearchOptions() {
        List<FilterPropertyWrapper> props = new ArrayList<>();
        props.add(new FilterPropertyWrapper("Tipo",
                new ComboFilterProperty("e.tipo", this, new Object[]{"Envio (SMTP)", "Google OAuth2", "Microsoft OAuth2"})));
        props.add(new FilterPropertyWrapper("Cuenta", new TextFilterProperty("e.cuenta", this)));
        return props;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return 0;
    }

    /**
     * Loads one page from the given filters and orders, passing maxResults before start to
     * findCuentasCorreo.
     */
    @Override
    protected List<CuentaCorreoDto> fetchPojos(List<Filter> filters, List<Order> orders, int start, int maxResults) {
        return getCompanyService().findCuentasCorreo(filters, orders, maxResults, start);
    }

    /**
     * Asks for the owner name and address and returns quietly on cancel. GoogleOAuthSetup then
     * runs on its own thread, so the consent flow runs off the event thread. The thread starts
     * before the console dialog is shown, and it reports into that dialog.
     */
    final void startGoogleOAuth() {
        MailAccountDialog dialog = new MailAccountDialog(getWindow(), "Google OAuth2");
        if (!dialog.edit(null)) return;
        String nombre = dialog.getNombre();
        String cuenta = dialog.getCuenta();

        TextAreaDialog consoleDialog = new TextAreaDialog(getWindow());
        consoleDialog.setTitle("Google OAuth2");
        consoleDialog.setFormTitle("Google OAuth2");
        consoleDialog.setFormDescription("Conceder permisos de acceso al correo de Google");
        Thread shThread = new Thread(new GoogleOAuthSetup(this, consoleDialog, nombre, cuenta));
        shThread.setName("GoogleOAuth2Thread");
        shThread.start();
        consoleDialog.resetAndShow();
    }

    /**
     * Same sequence as startGoogleOAuth, but with MicrosoftOAuthTask as the background job; that
     * task pauses half a second before writing its first message.
     */
    final void startMicrosoftOAuth() {
        MailAccountDialog dialog = new MailAccountDialog(getWindow(), "Microsoft OAuth2");
        if (!dialog.edit(null)) return;
        String nombre = dialog.getNombre();
        String cuenta = dialog.getCuenta();

        TextAreaDialog consoleDialog = new TextAreaDialog(getWindow());
        consoleDialog.setTitle("Microsoft OAuth2");
        consoleDialog.setFormTitle("Microsoft OAuth2");
        consoleDialog.setFormDescription("Conceder permisos de acceso al correo de Microsoft (Outlook)");
        Thread shThread = new Thread(new MicrosoftOAuthTask(this, consoleDialog, nombre, cuenta));
        shThread.setName("GoogleOAuth2Thread");
        shThread.start();
        consoleDialog.resetAndShow();
    }

    /**
     * Presets a send account for Yahoo's SMTP server on port 587 with authentication and TLS on,
     * leaving name, address, user and password for the user to fill in. Because the DTO is not
     * null, showAccountDialog opens the dialog with false as its third argument.
     */
    final void addYahooAccount() {
        CuentaCorreoDto dto = new CuentaCorreoDto();
        dto.setTipo("Envio (SMTP)");
        dto.setNombre(null);
        dto.setCuenta(null);
        dto.setServidor("smtp.mail.yahoo.com");
        dto.setPuerto(587);
        dto.setUsuario(null);
        dto.setClave(null);
        dto.setAutentificacion(true);
        dto.setTls(true);
        dto.setAccessToken(null);
        dto.setRefreshToken(null);
        dto.setParams(null);
        showAccountDialog(dto);
    }

    @Override
    protected void onAdd() {
        showAccountDialog((CuentaCorreoDto) null);
    }

    /**
     * Shared by onAdd (null) and addYahooAccount (preset), where dto == null supplies the dialog's
     * third argument. On success the account is re-read by the id the dialog reports and then
     * inserted, so the row shows what the service stored rather than the preset. On cancel nothing
     * changes.
     */
    private void showAccountDialog(CuentaCorreoDto dto) {
        MailAccountDialog2 dialog = new MailAccountDialog2(getWindow(), getCompanyService(), dto == null);
        dialog.setFormTitle("Agregar Cuenta de Correo");
        if (!dialog.loadAccount(dto)) return;

        CuentaCorreoDto nuevo =
                getCompanyService().findCuentaCorreo(FilterBuilders.byId(dialog.getAccountId()));
        getTable().getPojoModel().insertPojo(nuevo);
    }

    @Override
    protected void onEdit() {
        // Requires a selected row. Send accounts get the full MailAccountDialog2 and are re-read
        // by id before the row is updated. OAuth2 accounts only allow a name change, which is
        // written into the selected DTO and saved with updateCuentaCorreo; its tokens are kept.
        CuentaCorreoDto actual = getSelectedPojo();
        if ("Envio (SMTP)".equals(actual.getTipo())) {
            MailAccountDialog2 dialog = new MailAccountDialog2(getWindow(), getCompanyService(), true);
            dialog.setTitle("Modificar Cuenta de Correo");
            if (dialog.loadAccount(actual)) {
                CuentaCorreoDto modificado =
                        getCompanyService().findCuentaCorreo(FilterBuilders.byId(actual.getId()));
                getTable().getPojoModel().updatePojo(modificado);
            }
        } else {
            MailAccountDialog dialog = new MailAccountDialog(getWindow(), actual.getTipo());
            if (dialog.edit(actual)) {
                actual.setNombre(dialog.getNombre());
                getCompanyService().updateCuentaCorreo(actual);
                getTable().getPojoModel().updatePojo(actual);
            }
        }
    }

    @Override
    protected void deleteSelected() {
        // The row is read before asking. Cancel or closing the prompt returns without touching the
        // service or the table. On OK the record is deleted by id, and only then is the row
        // removed from the model.
        CuentaCorreoDto selectedPojo = (CuentaCorreoDto) getTable().getSelectedPojo();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la cuenta de correo?",
                "Eliminar Cuenta de Correo", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;

        getCompanyService().deleteCuentaCorreo(selectedPojo.getId());
        getTable().getPojoModel().deletePojo(selectedPojo);
    }

    /**
     * Opens MailAccountAccessDialog for the selected account with the company service; the table
     * row is not reloaded afterwards.
     */
    final void openSettings() {
        CuentaCorreoDto actual = getSelectedPojo();
        new MailAccountAccessDialog(getWindow(), getCompanyService(), actual).showDialog();
    }

    /**
     * Collects recipients, subject and body for the selected account through ContactDialog, which
     * is built and sized before load; on cancel nothing happens. The data goes to
     * saveRecordWithList with the account id and a null last argument, and the confirmation
     * appears as soon as that call returns.
     */
    final void sendTestEmail() {
        CuentaCorreoDto actual = getSelectedPojo();
        ContactDialog dialog = new ContactDialog(getWindow(), true, true);
        dialog.setTitle("Envío de Correo");
        dialog.setFormTitle("Envío de Correo de Prueba");
        dialog.setFormDescription("Cuenta: " + actual.getCuenta());
        dialog.buildLayout();
        dialog.setSize(900, 650);
        if (!dialog.load(null, null, null)) return;

        String recipients = dialog.getEmail();
        String assunto = dialog.getSubject();
        String cuerpoTexto = dialog.getContactData();
        getCompanyService().saveRecordWithList(actual.getId(), recipients, assunto, cuerpoTexto, null);
        JOptionPane.showMessageDialog(getWindow(), "El correo ha sido enviado",
                "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
