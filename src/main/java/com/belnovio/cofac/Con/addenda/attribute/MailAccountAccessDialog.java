/*
 * Edits the access rules of one mail account: companies allowed and rejected for sending,
 * companies allowed for receiving, and allowed and rejected users per company. createContent loads
 * active companies, user names and the account's company links, sorts the links into three list
 * models and lays out the lists with their button pairs. The package's action classes call the add
 * and remove methods, which persist each change through DataAccess first and then mirror it in the
 * list model. Whenever a list has no stored rows it shows a single id-0 placeholder, and every add
 * and remove keeps that rule.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.JListToolTiped;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class MailAccountAccessDialog extends FormDialog {

    /**
     * Source of every read and write; each add and remove calls it before touching a list model.
     */
    DataAccess service;

    CuentaCorreoDto account;

    /**
     * Active companies loaded in createContent. Each company selector draws from this pool after
     * removing the companies already listed.
     */
    List<EmpresaDto> companies;

    /**
     * Names offered by the user selector: "Administrador" first, then each remote user's name in
     * query order.
     */
    List<String> usernames;

    /**
     * Every list holds NamedObject entries whose id is the stored row id, or 0 for the
     * placeholder; company entries also carry the company id as their object. These fields stay
     * null until createContent runs, so the action methods need the content built first.
     */
    JList sendAllowedCompanies;
    JList sendRejectedCompanies;

    JList sendAllowedUsers;
    JList sendRejectedUsers;

    /**
     * Receiving has only an allowed company list; links with any action other than "Envio" land
     * here.
     */
    JList receiveAllowedCompanies;
    JList receiveAllowedUsers;
    JList receiveRejectedUsers;

    /**
     * Stores the service and account and sets the titles; no data is loaded until createContent.
     */
    public MailAccountAccessDialog(Window owner, DataAccess service, CuentaCorreoDto account) {
        super(owner);
        this.service = service;
        this.account = account;
        setTitle("Configuración de Acceso");
        setFormTitle("Configurar el acceso de las empresas a la cuenta de correo, así como " +
                "usuarios a las empresas permitidas");
        setFormDescription("Cuenta: " + account.getCuenta());
    }

    @Override
    protected JComponent createContent() {
        companies = service.listEmpresasActivas();
        List<RemotoDto> users = service.findRemotos(null,
                CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
        // "Administrador" goes in ahead of the queried users, so it is offered even when there are
        // no remote users.
        usernames = new ArrayList<String>();
        usernames.add("Administrador");
        for (RemotoDto remoteDto : users) {
            usernames.add(remoteDto.getUsuario());
        }

        // Only links belonging to this account are fetched.
        List<CuentaCorreoEmpresaDto> filter = service.findCuentasCorreoEmpresa(CollectionUtils.toList(
                FilterFactory.eq("e.cuentacorreo_id", account.getId())));
        DefaultListModel sendAllowedModel = new DefaultListModel();
        DefaultListModel sendRejectedModel = new DefaultListModel();
        DefaultListModel receiveAllowedModel = new DefaultListModel();
        // Links with action "Envio" are split by isPermitida into the two send lists. Any other
        // action goes to the receive list whatever its flag, so a "Recepcion" link with permitida
        // false still shows as allowed.
        for (CuentaCorreoEmpresaDto dto : filter) {
            if("Envio".equals(dto.getAccion())){
                if(dto.isPermitida()){
                    // The third argument, the company id, is what the add methods read back
                    // through getObject to exclude companies already listed.
                    sendAllowedModel.addElement(new NamedObject(dto.getId(),dto.getEmpresaAlias(), dto.getEmpresaId()));
                }else{
                    sendRejectedModel.addElement(new NamedObject(dto.getId(),dto.getEmpresaAlias(), dto.getEmpresaId()));
                }
            } else {
                receiveAllowedModel.addElement(new NamedObject(dto.getId(),dto.getEmpresaAlias(), dto.getEmpresaId()));
            }
        }
        // An empty list gets a placeholder with id 0, which the actions refuse through id checks
        // and the add methods drop when the first real entry arrives. An empty allowed send list
        // reads "Todas"; empty rejected or receive lists read "Ninguna".
        if(sendAllowedModel.size() == 0){
            sendAllowedModel.addElement(new NamedObject(0, "Todas"));
        }
        if(sendRejectedModel.size() == 0){
            sendRejectedModel.addElement(new NamedObject(0, "Ninguna"));
        }
        if(receiveAllowedModel.size() == 0){
            receiveAllowedModel.addElement(new NamedObject(0, "Ninguna"));
        }

        sendAllowedCompanies = new JListToolTiped(sendAllowedModel);
        sendRejectedCompanies = new JListToolTiped(sendRejectedModel);

        // User lists start empty and are filled only by the load methods for a selected company.
        sendAllowedUsers = new JListToolTiped();
        sendRejectedUsers = new JListToolTiped();

        receiveAllowedCompanies = new JListToolTiped(receiveAllowedModel);
        receiveAllowedUsers = new JListToolTiped();
        receiveRejectedUsers= new JListToolTiped();

        // Four fixed 250-pixel columns with a 20-pixel gap after the second. Rows are label,
        // buttons and a 150-pixel list, repeated for companies and then users, followed by the
        // close row.
        JPanel panel = new JPanel(new MigLayout("insets 10",
                "[250!]3[250!] 20 [250!]3[250!]",
                "[]3[]3[150!] 15 []3[]3[150!]15[]"));

        // The company band uses only three columns, the third label wrapping; the user band below
        // spans all four.
        panel.add(GuiUtils.createBoldLabel("Empresas Permitidas para Envio"));
        panel.add(GuiUtils.createBoldLabel("Empresas Rechazadas para Envio"));
        panel.add(GuiUtils.createBoldLabel("Empresas Permitidas para Recepción"), "wrap");

        panel.add(buttonPair(new AddAllowedCompanyAction(this), new RemoveAllowedCompanyAction2(this)), "align l");
        panel.add(buttonPair(new AddRejectedCompanyAction(this), new RemoveCompanyAction(this)), "align l");
        panel.add(buttonPair(new AddCompanyAction(this), new RemoveAllowedCompanyAction(this)), "align l, wrap");

        panel.add(new JScrollPane(sendAllowedCompanies), "grow");
        panel.add(new JScrollPane(sendRejectedCompanies), "grow");
        panel.add(new JScrollPane(receiveAllowedCompanies), "grow, wrap");

        // Each user label spans two columns, covering the allowed and rejected user lists of one
        // side.
        panel.add(GuiUtils.createBoldLabel("Usuario Permitidos y Rechazados para Empresas Permitidas de Envio"), "span 2");
        panel.add(GuiUtils.createBoldLabel("Usuario Permitidos y Rechazados para Empresas Permitidas de Recepción"), "span 2, wrap");

        panel.add(buttonPair(new AddUserAction(this), new RemoveUserAction2(this)), "align l");
        panel.add(buttonPair(new AddRejectedUserSendAction(this), new RemoveRejectedUserAction(this)), "align l");
        panel.add(buttonPair(new AddAllowedUserReceiveAction(this), new RemoveAttributeAction2(this)), "align l");
        panel.add(buttonPair(new AddRejectedUserReceiveAction(this), new RemoveUserAction(this)), "align l, wrap");

        panel.add(new JScrollPane(sendAllowedUsers), "grow");
        panel.add(new JScrollPane(sendRejectedUsers), "grow");
        panel.add(new JScrollPane(receiveAllowedUsers), "grow");
        panel.add(new JScrollPane(receiveRejectedUsers), "grow, wrap");

        panel.add(createCloseOnlyPanel(), "span, align c");

        // Only the two allowed company lists get selection listeners, since the user adders read
        // only those selections.
        sendAllowedCompanies.getSelectionModel().addListSelectionListener(new SelectionRefresher(this));
        receiveAllowedCompanies.getSelectionModel().addListSelectionListener(new PermittedSelectionListener(this));
        return panel;
    }

    /**
     * Places the two actions' buttons side by side with no insets.
     */
    private JPanel buttonPair(Action a, Action b){
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.createButton(a));
        panel.add(GuiUtils.createButton(b));
        return panel;
    }

    final void loadSendCompanyUsers(){
        // Refills both send user lists from the stored user links of the selected send company.
        // The query uses that entry's row id, not its company id, so selecting the "Todas"
        // placeholder queries with id 0.
        NamedObject selected = (NamedObject) sendAllowedCompanies.getSelectedValue();
        DefaultListModel allowedModel = (DefaultListModel) sendAllowedUsers.getModel();
        DefaultListModel rejectedModel = (DefaultListModel) sendRejectedUsers.getModel();

        // Clearing first leaves both lists empty, with no placeholders, when nothing is selected.
        allowedModel.clear();
        rejectedModel.clear();

        if(selected != null) {
            List<CuentaCorreoEmpresaUsuarioDto> empresaList = service.findCuentasCorreoEmpresaUsuario(CollectionUtils.toList(
                    FilterFactory.eq("e.cuentacorreoempresa_id", selected.getId())));
            List<NamedObject> permitidos = new ArrayList<NamedObject>();
            List<NamedObject> rechazados = new ArrayList<NamedObject>();
            for (CuentaCorreoEmpresaUsuarioDto dto : empresaList) {
                if(dto.isPermitido()){
                    permitidos.add(new NamedObject(dto.getId(), dto.getUsuario()));
                } else {
                    rechazados.add(new NamedObject(dto.getId(), dto.getUsuario()));
                }
            }
            if(permitidos.size() > 0){
                for (NamedObject namedObject : permitidos) {
                    allowedModel.addElement(namedObject);
                }
            }else{
                allowedModel.addElement(new NamedObject(0, "Todos"));
            }
            if(rechazados.size() > 0){
                for (NamedObject namedObject : rechazados) {
                    rejectedModel.addElement(namedObject);
                }
            }else{
                rejectedModel.addElement(new NamedObject(0, "Ninguno"));
            }
        }
    }

    /**
     * Same refill as loadSendCompanyUsers, driven by the receive company selection and writing to
     * the receive user lists.
     */
    final void loadReceiveCompanyUsers(){
        NamedObject selected = (NamedObject) receiveAllowedCompanies.getSelectedValue();
        DefaultListModel allowedModel = (DefaultListModel) receiveAllowedUsers.getModel();
        DefaultListModel rejectedModel = (DefaultListModel) receiveRejectedUsers.getModel();

        allowedModel.clear();
        rejectedModel.clear();

        if(selected != null) {
            List<CuentaCorreoEmpresaUsuarioDto> empresaList = service.findCuentasCorreoEmpresaUsuario(CollectionUtils.toList(
                    FilterFactory.eq("e.cuentacorreoempresa_id", selected.getId())));
            List<NamedObject> permitidos = new ArrayList<NamedObject>();
            List<NamedObject> rechazados = new ArrayList<NamedObject>();
            for (CuentaCorreoEmpresaUsuarioDto dto : empresaList) {
                if(dto.isPermitido()){
                    permitidos.add(new NamedObject(dto.getId(), dto.getUsuario()));
                } else {
                    rechazados.add(new NamedObject(dto.getId(), dto.getUsuario()));
                }
            }
            if(permitidos.size() > 0){
                for (NamedObject namedObject : permitidos) {
                    allowedModel.addElement(namedObject);
                }
            }else{
                allowedModel.addElement(new NamedObject(0, "Todos"));
            }
            if(rechazados.size() > 0){
                for (NamedObject namedObject : rechazados) {
                    rejectedModel.addElement(namedObject);
                }
            }else{
                rejectedModel.addElement(new NamedObject(0, "Ninguno"));
            }
        }
    }

    /**
     * Offers the active companies not yet in the send-allowed list, stores a permitted "Envio"
     * link for each one picked and appends it.
     */
    final void addSendCompany() {
        List<Integer> existing = new ArrayList<Integer>();
        // Company ids come from each entry's object, and entries whose object is null are skipped.
        // For example, with active companies 1, 2 and 3 and company 2 listed, the selector offers
        // 1 and 3.
        for (int i = 0; i < sendAllowedCompanies.getModel().getSize(); i++) {
            Object obj = ((NamedObject) sendAllowedCompanies.getModel().getElementAt(i)).getObject();
            if (obj != null) {
                existing.add((Integer) obj);
            }
        }

        List<EmpresaDto> filtradas = new ArrayList<EmpresaDto>();
        for (EmpresaDto dto : companies) {
            if (existing.contains(dto.getId())) {
                continue;
            }
            filtradas.add(dto);
        }

        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("alias", "Alias"),
                new DefaultPojoColumn("rfc", "RFC"),
                new DefaultPojoColumn("nombre", "Razón Social")};

        FilterableTableDialog dialog = new FilterableTableDialog<EmpresaDto>(this, filtradas, EmpresaDto.class, columns, true);
        dialog.setTitle("Selector de Empresa");
        dialog.setFormTitle("Selector de Empresa");
        dialog.setFormDescription("Seleccione una empresa");
        dialog.buildLayout();
        dialog.setSize(800, 600);

        // Nothing is saved or changed unless showWithoutData returns true.
        if (dialog.showWithoutData()) {
            List<EmpresaDto> selections = dialog.getSelectedPojos();
            List<NamedObject> newNames = new ArrayList<NamedObject>();
            for (EmpresaDto dto : selections) {
                // Each selection is saved first, and the returned id becomes the entry id, so a
                // later removal deletes that row.
                int id = service.saveWithFlags(account.getId(), dto.getId(), "Envio", true);
                newNames.add(new NamedObject(id ,dto.getAlias(), dto.getId()));
            }
            DefaultListModel listModel = (DefaultListModel) sendAllowedCompanies.getModel();
            // The list is never empty after createContent, so index 0 exists. An id-0 entry there
            // is the placeholder, which is dropped before the new entries are appended.
            if(((NamedObject) sendAllowedCompanies.getModel().getElementAt(0)).getId() == 0){
                listModel.remove(0);
            }
            for (NamedObject newName : newNames) {
                listModel.addElement(newName);
            }
        }

    }

    /**
     * Deletes the link row behind each selected entry, then the entry itself, and restores "Todas"
     * once the list is empty.
     */
    final void removeSendCompany() {
        DefaultListModel listModel = (DefaultListModel) sendAllowedCompanies.getModel();
        int[] indexes = sendAllowedCompanies.getSelectedIndices();
        // Walking the indices from last to first keeps the rest valid. With rows 1 and 3 selected,
        // removing 1 first would shift the old row 3 to index 2.
        for (int idx =indexes.length - 1 ; idx >= 0; idx--) {
            NamedObject no = (NamedObject) listModel.getElementAt(indexes[idx]);
            service.deleteCuentaCorreoById(no.getId());
            listModel.remove(indexes[idx]);
        }
        if(sendAllowedCompanies.getModel().getSize() == 0) {
            listModel.addElement(new NamedObject(0, "Todas"));
        }
    }

    /**
     * Same selector flow as addSendCompany, but it saves with the permitted flag false into the
     * rejected list. The exclusion checks only this list, so a company already in the allowed list
     * can still be offered.
     */
    final void addRejectedSendCompany() {
        List<Integer> existing = new ArrayList<Integer>();
        for (int i = 0; i < sendRejectedCompanies.getModel().getSize(); i++) {
            Object obj = ((NamedObject) sendRejectedCompanies.getModel().getElementAt(i)).getObject();
            if (obj != null) {
                existing.add((Integer) obj);
            }
        }

        List<EmpresaDto> filtradas = new ArrayList<EmpresaDto>();
        for (EmpresaDto dto : companies) {
            if (existing.contains(dto.getId())) {
                continue;
            }
            filtradas.add(dto);
        }

        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("alias", "Alias"),
                new DefaultPojoColumn("rfc", "RFC"),
                new DefaultPojoColumn("nombre", "Razón Social")};

        FilterableTableDialog dialog = new FilterableTableDialog<EmpresaDto>(this, filtradas, EmpresaDto.class, columns, true);
        dialog.setTitle("Selector de Empresa");
        dialog.setFormTitle("Selector de Empresa");
        dialog.setFormDescription("Seleccione una empresa");
        dialog.buildLayout();
        dialog.setSize(800, 600);

        if (dialog.showWithoutData()) {
            List<EmpresaDto> selections = dialog.getSelectedPojos();
            List<NamedObject> newNames = new ArrayList<NamedObject>();
            for (EmpresaDto dto : selections) {
                int id = service.saveWithFlags(account.getId(), dto.getId(), "Envio", false);
                newNames.add(new NamedObject(id ,dto.getAlias(), dto.getId()));
            }
            DefaultListModel listModel = (DefaultListModel) sendRejectedCompanies.getModel();
            if(((NamedObject) sendRejectedCompanies.getModel().getElementAt(0)).getId() == 0){
                listModel.remove(0);
            }
            for (NamedObject newName : newNames) {
                listModel.addElement(newName);
            }
        }
    }

    /**
     * Mirror of removeSendCompany for the rejected list; it restores "Ninguna" when the list
     * empties.
     */
    final void removeRejectedSendCompany() {
        DefaultListModel listModel = (DefaultListModel) sendRejectedCompanies.getModel();
        int[] indexes = sendRejectedCompanies.getSelectedIndices();
        for (int idx =indexes.length - 1 ; idx >= 0; idx--) {
            NamedObject no = (NamedObject) listModel.getElementAt(indexes[idx]);
            service.deleteCuentaCorreoById(no.getId());
            listModel.remove(indexes[idx]);
        }
        if(sendRejectedCompanies.getModel().getSize() == 0) {
            listModel.addElement(new NamedObject(0, "Ninguna"));
        }
    }

    /**
     * Both send user adders attach to the company selected in the send-allowed list, the allowed
     * one with true and the rejected one with false.
     */
    final void addAllowedSendUser() {
        addUserToList((NamedObject) sendAllowedCompanies.getSelectedValue(), sendAllowedUsers, true);
    }

    /**
     * The placeholder text matches what loadSendCompanyUsers shows for an empty allowed list.
     */
    final void removeAllowedSendUser() {
        removeSelectedItems(sendAllowedUsers, "Todos");
    }

    final void addRejectedSendUser() {
        addUserToList((NamedObject) sendAllowedCompanies.getSelectedValue(), sendRejectedUsers, false);
    }

    final void removeRejectedSendUser() {
        removeSelectedItems(sendRejectedUsers, "Ninguno");
    }


    /**
     * Selector flow for receiving, saving each pick with action "Recepcion" and permitted true.
     */
    final void addAllowedReceiveCompany() {
        List<Integer> existing = new ArrayList<Integer>();
        for (int i = 0; i < receiveAllowedCompanies.getModel().getSize(); i++) {
            Object obj = ((NamedObject) receiveAllowedCompanies.getModel().getElementAt(i)).getObject();
            if (obj != null) {
                existing.add((Integer) obj);
            }
        }

        List<EmpresaDto> filtradas = new ArrayList<EmpresaDto>();
        for (EmpresaDto dto : companies) {
            if (existing.contains(dto.getId())) {
                continue;
            }
            filtradas.add(dto);
        }

        PojoColumn[] columns = new PojoColumn[]{
                new DefaultPojoColumn("alias", "Alias"),
                new DefaultPojoColumn("rfc", "RFC"),
                new DefaultPojoColumn("nombre", "Razón Social")};

        FilterableTableDialog dialog = new FilterableTableDialog<EmpresaDto>(this, filtradas, EmpresaDto.class, columns, true);
        dialog.setTitle("Selector de Empresa");
        dialog.setFormTitle("Selector de Empresa");
        dialog.setFormDescription("Seleccione una empresa");
        dialog.buildLayout();
        dialog.setSize(800, 600);

        if (dialog.showWithoutData()) {
            List<EmpresaDto> selections = dialog.getSelectedPojos();
            List<NamedObject> newNames = new ArrayList<NamedObject>();
            for (EmpresaDto dto : selections) {
                int id = service.saveWithFlags(account.getId(), dto.getId(), "Recepcion", true);
                newNames.add(new NamedObject(id ,dto.getAlias(), dto.getId()));
            }
            DefaultListModel listModel = (DefaultListModel) receiveAllowedCompanies.getModel();
            if(((NamedObject) receiveAllowedCompanies.getModel().getElementAt(0)).getId() == 0){
                listModel.remove(0);
            }
            for (NamedObject newName : newNames) {
                listModel.addElement(newName);
            }
        }
    }

    /**
     * Removes the selected receive links in reverse index order and restores "Ninguna" when the
     * list empties.
     */
    final void removeReceiveCompany() {
        DefaultListModel listModel = (DefaultListModel) receiveAllowedCompanies.getModel();
        int[] indexes = receiveAllowedCompanies.getSelectedIndices();
        for (int idx =indexes.length - 1 ; idx >= 0; idx--) {
            NamedObject no = (NamedObject) listModel.getElementAt(indexes[idx]);
            service.deleteCuentaCorreoById(no.getId());
            listModel.remove(indexes[idx]);
        }
        if(receiveAllowedCompanies.getModel().getSize() == 0) {
            listModel.addElement(new NamedObject(0, "Ninguna"));
        }
    }

    /**
     * Both receive user adders use the selected receive company row as the parent link.
     */
    final void addAllowedReceiveUser() {
        addUserToList((NamedObject) receiveAllowedCompanies.getSelectedValue(), receiveAllowedUsers, true);
    }

    final void removeAllowedReceiveUser() {
        removeSelectedItems(receiveAllowedUsers, "Todos");
    }

    final void addRejectedReceiveUser() {
        addUserToList((NamedObject) receiveAllowedCompanies.getSelectedValue(), receiveRejectedUsers, false);
    }

    final void removeRejectedReceiveUser() {
        removeSelectedItems(receiveRejectedUsers, "Ninguno");
    }

    /**
     * Offers the users not already in destList, stores the chosen one under the given company link
     * with the permitted flag, and appends it. Callers pass the selected company; the actions
     * enable only when exactly one entry with an id above 0 is selected.
     */
    private void addUserToList(NamedObject cuentaCorreoEmpresa, JList destList, boolean permitido) {
        List<String> existing = new ArrayList<String>();
        for (int i = 0; i < destList.getModel().getSize(); i++) {
            NamedObject no = (NamedObject) destList.getModel().getElementAt(i);
            // Only real entries count, so placeholder text is never treated as a taken name. With
            // usernames Administrador, u1 and u2, and u1 already listed, the selector offers
            // Administrador and u2.
            if(no.getId() > 0){
                existing.add(no.getName());
            }
        }

        List<String> filtrados = new ArrayList<String>();
        for (String user : usernames) {
            if (existing.contains(user)) {
                continue;
            }
            filtrados.add(user);
        }

        ListSelectorDialog dialog =
                new ListSelectorDialog<String>(this, filtrados);

        dialog.setTitle("Selector de Usuario");
        dialog.setFormTitle("Selector de Usuario");
        dialog.setFormDescription("Seleccione un usuario");

        // Only a confirmed choice is saved, and a single name is read from getSelected.
        if (dialog.showSelector()) {
                String obj = (String) dialog.getSelected();
                int id = service.saveKeyedFlag(cuentaCorreoEmpresa.getId(), obj, permitido);
                DefaultListModel listModel = ((DefaultListModel) destList.getModel());
                // An id-0 first entry is the placeholder and is removed before the new user is
                // appended.
                if(((NamedObject) destList.getModel().getElementAt(0)).getId() == 0) {
                    listModel.remove(0);
                }
                listModel.addElement(new NamedObject(id ,obj));
        }

    }

    /**
     * Deletes the user link rows behind the selected entries, last index first so the remaining
     * indices stay valid. If the list empties, it then shows message as the placeholder.
     */
    private void removeSelectedItems(JList list, String message) {
        DefaultListModel listModel = (DefaultListModel) list.getModel();
        int[] indexes = list.getSelectedIndices();
        for (int idx =indexes.length - 1 ; idx >= 0; idx--) {
            NamedObject no = (NamedObject) listModel.getElementAt(indexes[idx]);
            service.deleteKeyedFlag(no.getId());
            listModel.remove(indexes[idx]);
        }
        if(list.getModel().getSize() == 0) {
            listModel.addElement(new NamedObject(0, message));
        }
    }

}
