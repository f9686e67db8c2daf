/*
 * Swing panel that manages remote users and a four-level cascade of what each one may use: users,
 * then companies, then categories, then series. loadCompanies, loadCategories and loadSeries each
 * fill the next table from the single selected row above it. An empty child list is shown as one
 * local placeholder row with id 0 whose text means "all". Add methods drop that placeholder before
 * inserting real rows, and remove methods put it back when a table empties. The panel also lists
 * client URLs built from the machine's IPv4 addresses.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.cofac.dto.global.RemotoSerieDto;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.actions.BaseContentPanel;
import com.belnovio.cofac.Con.addenda.attribute.AutocompleteSelectionDialog;
import com.belnovio.cofac.Con.addenda.attribute.PermissionsDialog;
import com.belnovio.cofac.Con.addenda.attribute.RemotoUserDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * The table fields are null until buildBody runs, so onInit and every other method depend on it
 * having run first. Services, the window, the session and the company context come from
 * BaseContentPanel getters.
 */
public class RemotoUsersPanel extends BaseContentPanel {

    /**
     * Filled by onInit. editUser, deleteUser, editPermission and addCompanies all act on its
     * selected row.
     */
    PojoTable users;
    /**
     * RemotoEmpresaDto rows for the selected user. A single row with id 0 and empresaId 0 is the
     * local 'Todas las empresas' placeholder.
     */
    PojoTable companies;
    /**
     * Category rows for the selected company row. A single row with id 0 is the 'Todas las
     * categorias' placeholder.
     */
    PojoTable categories;
    /**
     * Series rows for the selected category row. A single row with id 0 is the 'Todas las series'
     * placeholder.
     */
    PojoTable series;
    /**
     * Created on the first addCategory call and reused afterwards; only its items change between
     * uses.
     */
    AutocompleteSelectionDialog categoryDialog;
    /**
     * Created on the first addSerie call and reused afterwards, like categoryDialog.
     */
    AutocompleteSelectionDialog serieDialog;

    @Override
    public String getTitle() {
        return "Global » Catálogo de Usuarios Remotos";
    }

    @Override
    public String getDescription() {
        return "Usuarios remotos para creación de comprobantes";
    }

    /**
     * Builds the four tables, their button bars and the URL panel in a MigLayout grid. The first
     * row holds the user and company bars, followed by their 300x200 tables. The next row holds
     * the category and series bars and a label, followed by the 150-high tables and the URL panel.
     */
    @Override
    protected JComponent buildBody() {

        /*
         * Usuarios
         */
        users = new PojoTable(RemotoDto.class, new PojoColumn[]{
            new DefaultPojoColumn("nombre", "Nombre", "Nombre de la persona para éste acceso"),
            new DefaultPojoColumn("usuario", "Usuario", "Nombre de usuario del acceso remoto"),
            new DefaultPojoColumn("deshabilitado", "Deshabilitado", "Indica que no se le permitirá accesar al usuario remoto")
        }, false, false);
        // Several users can be selected, but loadCompanies then shows an empty list, because it
        // needs exactly one selected row.
        users.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // This preferred size is effectively overridden by the fixed width/height constraints
        // given to the scroll pane in the layout.
        users.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane usersScrollPane = new JScrollPane(users);
        /*
         * set parent's background color
         */
        users.getParent().setBackground(Color.white);

        /*
         * Empresas
         */
        companies = new PojoTable(RemotoEmpresaDto.class, new PojoColumn[]{
            new DefaultPojoColumn("empresaAlias", "Empresa", "Alias de la empresa")
        }, false, false);
        // removeCompanies deletes every selected row. With anything other than one selected row,
        // loadCategories clears both lower tables.
        companies.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        companies.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane companiesScrollPane = new JScrollPane(companies);
        /*
         * set parent's background color
         */
        companies.getParent().setBackground(Color.white);

        categories = new PojoTable(RemotoCategoriaDto.class, new PojoColumn[]{
            new DefaultPojoColumn("categoria", "Categoria", "Categoria que maneja para la empresa")
        }, false, false);
        categories.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        categories.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane categoriesScrollPane = new JScrollPane(categories);
        /*
         * set parent's background color
         */
        categories.getParent().setBackground(Color.white);

        series = new PojoTable(RemotoSerieDto.class, new PojoColumn[]{
            new DefaultPojoColumn("serie", "Serie", "Serie que maneja para la categoria de la empresa")
        }, false, false);
        series.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        series.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane seriesScrollPane = new JScrollPane(series);
        /*
         * set parent's background color
         */
        series.getParent().setBackground(Color.white);


        // Each button wraps an action built with this panel; AddRemotoAction, for example, calls
        // addUser.
        JPanel usersCommandPanel = new JPanel(new MigLayout("insets 0"));
        usersCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddRemotoAction(this))));
        usersCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyAccessAction(this))), "gapleft 5px");
        usersCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteUserAction(this))), "gapleft 5px");
        usersCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PermissionsAction(this))), "gapleft 5px");

        JPanel companiesCommandPanel = new JPanel(new MigLayout("insets 0"));
        companiesCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCompanyAction(this))));
        companiesCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveCompanyAction(this))), "gapleft 5px");

        JPanel categoriesCommandPanel = new JPanel(new MigLayout("insets 0"));
        categoriesCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCategoryAction(this))));
        categoriesCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveCategoryAction(this))), "gapleft 5px");

        JPanel seriesCommandPanel = new JPanel(new MigLayout("insets 0"));
        seriesCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddCategoryAction2(this))));
        seriesCommandPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemoveSeriesAction(this))), "gapleft 5px");


        JPanel body = new JPanel(new MigLayout("insets 10 10 10 10"));
        body.add(usersCommandPanel);
        // 'wrap' ends the MigLayout row, so the company bar sits beside the user bar and the two
        // scroll panes below form the next row.
        body.add(companiesCommandPanel, "gapleft 15px, wrap");
        body.add(usersScrollPane, "width 300!, height 200!");
        // 'wrap 20' ends the row and leaves a 20-pixel gap before the category row.
        body.add(companiesScrollPane, "width 300!, height 200!, wrap 20");

        body.add(categoriesCommandPanel);
        body.add(seriesCommandPanel);
        // The label is the third cell and wraps, so the URL panel lands under it, beside the
        // category and series tables.
        body.add(GuiUtils.createBoldLabel("URL's para instalar accesos remotos"), "wrap");
        body.add(categoriesScrollPane, "width 300!, height 150!");
        body.add(seriesScrollPane, "width 300!, height 150!");
        // The URLs are computed once, at build time, from the interfaces that exist at that
        // moment.
        body.add(createClientUrlsPanel(), "width 300!, height 150!, grow");


        // Only users, companies and categories get selection listeners; series is the last level
        // and triggers no reload.
        users.getSelectionModel().addListSelectionListener(new RowSelectionListener(this));
        companies.getSelectionModel().addListSelectionListener(new TemplateSelectionListener(this));
        categories.getSelectionModel().addListSelectionListener(new SelectionRefreshListener(this));


        return body;
    }

    private JPanel createClientUrlsPanel() {

        List<String> ips = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces may return null when no interfaces are found,
            // which leaves the list empty.
            if (en != null) {
                while (en.hasMoreElements()) {
                    NetworkInterface iface = en.nextElement();
                    if (!iface.isUp()) continue;
                    if (iface.isLoopback()) continue;
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        // IPv6 addresses are skipped, so a host that has only IPv6 addresses gets
                        // the 'No existen interfaces de red' label.
                        if (!(addr instanceof Inet4Address)) continue;
                        ips.add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JPanel panel = new JPanel(new MigLayout("insets 5, wrap 1", "fill, grow"));
        if (ips.size() > 0) {
            // The port is fetched once, only when at least one address exists, and reused for
            // every URL.
            int port = getCompanyService().countEmpresas();
            for (String ip : ips) {
                JTextField txtField = GuiUtils.createTextField();
                txtField.setText("http://" + ip + ":" + port + "/cliente/");
                panel.add(GuiUtils.setReadOnly(txtField), "growx");
            }
        }
        else {
            panel.add(GuiUtils.createSimpleLabel("No existen interfaces de red"));
        }
        return panel;
    }

    /**
     * Shows the company rows of the single selected user; with zero or several users selected, it
     * shows an empty list. It does not itself clear the category or series tables.
     */
    final void loadCompanies() {
        if (users.getSelectedRowCount() != 1) {
            companies.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
        else {
            RemotoDto remoto = (RemotoDto)users.getSelectedPojo();
            List<RemotoEmpresaDto> remotoEmpresas = getCompanyService().listRemotoEmpresas(remoto.getId());
            // When the service returns no rows, a placeholder with id 0 and empresaId 0 is added
            // locally only and never saved.
            if (remotoEmpresas.size() == 0) {
                RemotoEmpresaDto remotoEmpresa = new RemotoEmpresaDto();
                remotoEmpresa.setId(0);
                remotoEmpresa.setRemotoId(remoto.getId());
                remotoEmpresa.setEmpresaId(0);
                remotoEmpresa.setEmpresaAlias("Todas las empresas");
                // This appends to the list returned by the service, so that list must be mutable.
                remotoEmpresas.add(remotoEmpresa);
            }
            companies.getPojoModel().setDataSource(new LocalListPojoDataSource(remotoEmpresas));
        }
    }

    /**
     * Without exactly one company selected, both categories and series are cleared, because series
     * hang off a category of that company. Selecting the placeholder company queries categories
     * with id 0.
     */
    final void loadCategories() {
        if (companies.getSelectedRowCount() != 1) {
            categories.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
            series.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
        else {
            RemotoEmpresaDto remotoEmpresa = (RemotoEmpresaDto)companies.getSelectedPojo();
            List<RemotoCategoriaDto> remotoCategorias = getCompanyService().listRemotoCategorias(remotoEmpresa.getId());
            // Same placeholder rule as loadCompanies, linked to the selected company row's id.
            if (remotoCategorias.size() == 0) {
                RemotoCategoriaDto remotoCategoria = new RemotoCategoriaDto();
                remotoCategoria.setId(0);
                remotoCategoria.setRemotoEmpresaId(remotoEmpresa.getId());
                remotoCategoria.setCategoria("Todas las categorias");
                remotoCategorias.add(remotoCategoria);
            }
            categories.getPojoModel().setDataSource(new LocalListPojoDataSource(remotoCategorias));
        }
    }

    /**
     * Fills series from the single selected category row; selecting the category placeholder
     * queries series with id 0.
     */
    final void loadSeries() {
        if (categories.getSelectedRowCount() != 1) {
            series.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
        }
        else {
            RemotoCategoriaDto remotoCategoria = (RemotoCategoriaDto)categories.getSelectedPojo();
            List<RemotoSerieDto> remotoSeries = getCompanyService().listRemotoSeries(remotoCategoria.getId());
            if (remotoSeries.size() == 0) {
                RemotoSerieDto remotoSerie = new RemotoSerieDto();
                remotoSerie.setId(0);
                remotoSerie.setRemotoCategoriaId(remotoCategoria.getId());
                remotoSerie.setSerie("Todas las series");
                remotoSeries.add(remotoSerie);
            }
            series.getPojoModel().setDataSource(new LocalListPojoDataSource(remotoSeries));
        }
    }

    @Override
    public void onInit() {
        // Loads all remote users sorted by e.nombre ascending, passing a null filter and -1, -1 to
        // findRemotos.
        List list = getCompanyService().findRemotos(null, CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
        users.getPojoModel().setDataSource(new LocalListPojoDataSource(list));
    }

    /**
     * Opens the user dialog with no existing user. On success it reloads the stored user by the id
     * the dialog reports and inserts that object, so the row shows stored data rather than the
     * form fields.
     */
    final void addUser() {
        RemotoUserDialog dialog = new RemotoUserDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Agregar Remoto");
        if (dialog.populate(null)) {
            int id = dialog.getId();
            RemotoDto remoto = getCompanyService().findRemoto(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
            users.getPojoModel().insertPojo(remoto);
        }
    }

    /**
     * Expects a selected user. After the dialog saves, it reloads the user by id and replaces the
     * row through updatePojo.
     */
    final void editUser() {
        RemotoDto remoto = (RemotoDto) users.getSelectedPojo();
        RemotoUserDialog dialog = new RemotoUserDialog(getWindow(), getCompanyService());
        dialog.setFormTitle("Modificar Remoto");
        if (dialog.populate(remoto)) {
            remoto = getCompanyService().findRemoto(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", remoto.getId())}));
            users.getPojoModel().updatePojo(remoto);
        }
    }

    final void deleteUser() {
        RemotoDto remoto = (RemotoDto) users.getSelectedPojo();
        // Nothing changes unless OK is chosen.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar el usuario remoto?", "Eliminar Usuario",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        // The service delete runs before the row is removed, so if the delete throws, the row
        // stays in the table.
        getCompanyService().deleteRemotoById(remoto.getId());
        users.getPojoModel().deletePojo(remoto);
    }

    /**
     * Only the permiso field of the selected row's object is refreshed from the stored user; no
     * updatePojo call is made for it.
     */
    final void editPermission() {

        RemotoDto remoto = (RemotoDto) users.getSelectedPojo();
        PermissionsDialog dialog = new PermissionsDialog(getWindow(), getCompanyService(),
            remoto, getSessionContext().getLicense());
        if (dialog.showDialog()) {
            remoto.setPermiso(getCompanyService().findRemoto(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", remoto.getId())})).getPermiso());
        }
    }

    /**
     * Offers only the active companies not already listed for the selected user. For example, rows
     * with empresaId 3 and 7 remove companies 3 and 7 from listEmpresasActivas. The placeholder
     * adds empresaId 0 to the exclusion set.
     */
    final void addCompanies() {
        RemotoDto remoto = (RemotoDto) users.getSelectedPojo();
        Set<Integer> set = new HashSet<Integer>();
        for (int i = 0; i < companies.getRowCount(); i++) {
            RemotoEmpresaDto remotoEmpresa = (RemotoEmpresaDto) companies.getPojoModel().getPojo(i);
            set.add(remotoEmpresa.getEmpresaId());
        }

        List<EmpresaDto> empresas = getCompanyService().listEmpresasActivas();
        List<EmpresaDto> posibles = new ArrayList<EmpresaDto>();
        for (EmpresaDto empresa : empresas) {
            if (set.contains(empresa.getId())) continue;
            posibles.add(empresa);
        }

        // The final true argument is passed together with the 'Seleccione una o varias empresas'
        // prompt; results are read with getSelectedPojos.
        FilterableTableDialog<EmpresaDto> dialog = new FilterableTableDialog<EmpresaDto>(getWindow(), posibles,
            EmpresaDto.class, new PojoColumn[]{
                new DefaultPojoColumn("alias", "Alias"),
                new DefaultPojoColumn("rfc", "RFC"),
                new DefaultPojoColumn("nombre", "Razón Social")
            }, true);
        dialog.setTitle("Selector de Empresas");
        dialog.setFormTitle("Selector de Empresas");
        dialog.setFormDescription("Seleccione una o varias empresas");
        dialog.buildLayout();
        dialog.setSize(600, 500);

        // Rows change only when showWithoutData returns true.
        if (dialog.showWithoutData()) {
            List<EmpresaDto> selectedEmpresas = dialog.getSelectedPojos();
            /*
             * se quita el registro 'Todas las empresas'
             */
            if (companies.getRowCount() == 1 && ((RemotoEmpresaDto) companies.getPojoModel().getPojo(0)).getId() == 0) {
                // The placeholder is dropped before real companies go in, so the two never sit
                // together. If nothing was selected, the table is left empty.
                companies.getPojoModel().deletePojo(0);
            }
            for (EmpresaDto empresa : selectedEmpresas) {
                // Each new row takes its id from countPair(remotoId, empresaId) and is inserted
                // into the table model.
                int id = getCompanyService().countPair(remoto.getId(), empresa.getId());
                RemotoEmpresaDto remotoEmpresa = new RemotoEmpresaDto();
                remotoEmpresa.setId(id);
                remotoEmpresa.setRemotoId(remoto.getId());
                remotoEmpresa.setEmpresaId(empresa.getId());
                remotoEmpresa.setEmpresaAlias(empresa.getAlias());
                companies.getPojoModel().insertPojo(remotoEmpresa);
            }
        }
    }

    final void removeCompanies() {
        // The selection is captured before any row is deleted, because deletions change the
        // table's live selection.
        List<RemotoEmpresaDto> remotoEmpresaList = companies.getSelectedPojos();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea quitar la/s empresa/s del usuario?", "Quitar Empresa",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        for (RemotoEmpresaDto remotoEmpresa : remotoEmpresaList) {
            // Each row's id is passed to deleteRemotoCategoria before the row leaves the table; if
            // the call throws, the remaining rows stay.
            getCompanyService().deleteRemotoCategoria(remotoEmpresa.getId());
            companies.getPojoModel().deletePojo(remotoEmpresa);
        }
        // Once the last company is gone, the placeholder is rebuilt for the selected user.
        if (companies.getRowCount() == 0) {
            RemotoDto remoto = (RemotoDto) this.users.getSelectedPojo();
            RemotoEmpresaDto remotoEmpresa = new RemotoEmpresaDto();
            remotoEmpresa.setId(0);
            remotoEmpresa.setRemotoId(remoto.getId());
            remotoEmpresa.setEmpresaId(0);
            remotoEmpresa.setEmpresaAlias("Todas las empresas");
            companies.getPojoModel().insertPojo(remotoEmpresa);
        }
    }

    /**
     * Needs a selected real company row; the placeholder (id 0) throws. It offers the eight fixed
     * category names minus those already listed. For example, with Factura and Pago present, six
     * remain.
     */
    final void addCategory() {
        RemotoEmpresaDto remotoEmpresa = (RemotoEmpresaDto) companies.getSelectedPojo();
        if (remotoEmpresa.getId() == 0)
            throw new RuntimeException("No puede agregar categorias cuando es 'Todas las empresas'");

        if (categoryDialog == null) {
            categoryDialog = new AutocompleteSelectionDialog(getWindow());
            categoryDialog.setTitle("Agregar Categoria");
            categoryDialog.setFormTitle("Agregar Categoria");
            categoryDialog.setFormDescription("Seleccione la categoria a manejar");
        }

        List<String> categorias = new ArrayList<String>();
        categorias.add("Factura");
        categorias.add("Honorarios");
        categorias.add("Arrendamiento");
        categorias.add("Nota de Crédito");
        categorias.add("Donativo");
        categorias.add("Carta Porte");
        categorias.add("Nómina");
        categorias.add("Pago");

        for (int i = 0; i < categories.getRowCount(); i++) {
            RemotoCategoriaDto remotoCategoria = (RemotoCategoriaDto)categories.getPojoModel().getPojo(i);
            // The placeholder text is not among the eight names, so removing it changes nothing.
            categorias.remove(remotoCategoria.getCategoria());
        }

        // A value is read and inserted only when setItems returns true.
        if (categoryDialog.setItems(categorias)) {
            String categoria = categoryDialog.getSelectedValue();

            if (categories.getRowCount() == 1 && ((RemotoCategoriaDto) categories.getPojoModel().getPojo(0)).getId() == 0) {
                categories.getPojoModel().deletePojo(0);
            }

            // The new row's id comes from countByIdAndName for this company row and category name.
            int id = getCompanyService().countByIdAndName(remotoEmpresa.getId(), categoria);
            RemotoCategoriaDto remotoCategoria = new RemotoCategoriaDto();
            remotoCategoria.setId(id);
            remotoCategoria.setRemotoEmpresaId(remotoEmpresa.getId());
            remotoCategoria.setCategoria(categoria);
            categories.getPojoModel().insertPojo(remotoCategoria);
        }

    }

    /**
     * Works on the single selected category. deleteRemotoSerie is called with its id, and the
     * placeholder is restored for the selected company when the table empties.
     */
    final void removeCategory() {
        RemotoCategoriaDto remotoCategoria = (RemotoCategoriaDto) categories.getSelectedPojo();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea quitar la categoria?", "Quitar Serie",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
            return;

        // Called before the row is removed, so if it throws, the row remains.
        getCompanyService().deleteRemotoSerie(remotoCategoria.getId());
        categories.getPojoModel().deletePojo(remotoCategoria);
        if (categories.getRowCount() == 0) {
            RemotoEmpresaDto remotoEmpresa = (RemotoEmpresaDto) companies.getSelectedPojo();
            RemotoCategoriaDto remotoCategoria2 = new RemotoCategoriaDto();
            remotoCategoria2.setId(0);
            remotoCategoria2.setRemotoEmpresaId(remotoEmpresa.getId());
            remotoCategoria2.setCategoria("Todas las categorias");
            categories.getPojoModel().insertPojo(remotoCategoria2);
        }
    }

    /**
     * Needs a real selected category; the placeholder (id 0) throws. Candidate series are read for
     * the category name while the company context points at the row's empresaId. Series already
     * listed are excluded. For example, existing [A] with catalog [A, B] offers only B.
     */
    final void addSerie() {
        RemotoEmpresaDto remotoEmpresa = (RemotoEmpresaDto) companies.getSelectedPojo();
        RemotoCategoriaDto remotoCategoria2 = (RemotoCategoriaDto) categories.getSelectedPojo();
        if (remotoCategoria2.getId() == 0)
            throw new RuntimeException("No puede agregar series cuando es 'Todas las categorias'");

        if (serieDialog == null) {
            serieDialog = new AutocompleteSelectionDialog(getWindow());
            serieDialog.setTitle("Agregar Serie");
            serieDialog.setFormTitle("Agregar Serie");
            serieDialog.setFormDescription("Seleccione la serie a manejar");
        }

        /*
         * las series existentes deben quedar exceptuadas
         */
        List<String> existentes = new ArrayList<String>();
        for (int i = 0; i < series.getRowCount(); i++) {
            RemotoSerieDto remotoSerie = (RemotoSerieDto)series.getPojoModel().getPojo(i);
            existentes.add(remotoSerie.getSerie());
        }

        // If the DAO call throws, the finally clears the context and the exception propagates, so
        // the loop below never sees null.
        List<String> series2 = null;
        try {
            // The company context must be set before listClavesFoliosCfdi and cleared afterwards;
            // the finally makes the clear happen even on failure.
            getEmpresaContext().setEmpresaId(remotoEmpresa.getEmpresaId());
            series2 = getCatalogoDao().listClavesFoliosCfdi(remotoCategoria2.getCategoria());
        }
        finally {
            getEmpresaContext().clearEmpresa();
        }

        List<String> posibles = new ArrayList<String>();
        for (String serie : series2) {
            if (!existentes.contains(serie)) {
                posibles.add(serie);
            }
        }

        if (serieDialog.setItems(posibles)) {
            String serie = serieDialog.getSelectedValue();

            // The series placeholder is dropped before the chosen series is inserted.
            if (series.getRowCount() == 1 && ((RemotoSerieDto) series.getPojoModel().getPojo(0)).getId() == 0) {
                series.getPojoModel().deletePojo(0);
            }

            // The new row's id comes from countByIdAndCode for this category row and series code.
            int id = getCompanyService().countByIdAndCode(remotoCategoria2.getId(), serie);
            RemotoSerieDto remotoSerie = new RemotoSerieDto();
            remotoSerie.setId(id);
            remotoSerie.setRemotoCategoriaId(remotoCategoria2.getId());
            remotoSerie.setSerie(serie);
            series.getPojoModel().insertPojo(remotoSerie);
        }
    }

    /**
     * Works on the single selected series. deleteRemotoEmpresa is called with its id, and the
     * placeholder is restored for the selected category when the table empties.
     */
    final void removeSerie() {
        RemotoSerieDto remotoSerie = (RemotoSerieDto)series.getSelectedPojo();
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea quitar la serie?", "Quitar Serie",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
            return;

        // Called before the row is removed, so if it throws, the row remains.
        getCompanyService().deleteRemotoEmpresa(remotoSerie.getId());
        series.getPojoModel().deletePojo(remotoSerie);
        if (series.getRowCount() == 0) {
            RemotoCategoriaDto remotoCategoria = (RemotoCategoriaDto)categories.getSelectedPojo();
            RemotoSerieDto remotoSerie2 = new RemotoSerieDto();
            remotoSerie2.setId(0);
            remotoSerie2.setRemotoCategoriaId(remotoCategoria.getId());
            remotoSerie2.setSerie("Todas las series");
            series.getPojoModel().insertPojo(remotoSerie2);
        }
    }
}
