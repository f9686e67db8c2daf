/*
 * Paged table panel for the company's persons, who can be clients, suppliers and employees. It
 * supplies the toolbar, the columns, the filters and the count and load queries that
 * PojoPagedPanel calls. Adding, editing on double-click and deleting all go through dialogs
 * followed by CatalogoDao and RecordService calls. Deleting a person who is still referenced first
 * offers to move those references to another chosen person. importFromCompany switches the session
 * to another company to read its persons and fiscal addresses, restores the session, and then
 * saves copies of only those persons that have no RFC match here.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.PersonaSelectDialog;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.RefreshAction;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.RowObservingAction;
import com.belnovio.cofac.Con.actions.RowSelectionAction;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.filter.BooleanFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class ClientSupplierCatalog extends PojoPagedPanel<PersonaDto> {

    public ClientSupplierCatalog() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Empresa » Catálogo de Clientes/Proveedores";
    }

    @Override
    public String getDescription() {
        return "Administra el listado de clientes y proveedores";
    }

    @Override
    protected JPanel createButtonPanel(JPanel buttonPanel) {
        JPanel panel=new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowObservingAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RowSelectionAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportDropDownAction(this))));
        // The empty label with width 100% takes up the spare space and pushes the filter toggle to
        // the right end of the bar.
        panel.add(new JLabel(), "width 100%");
        // The cast expects getContentComponent to be a JSplitPane; any other component throws
        // ClassCastException here.
        panel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane)getContentComponent(), getTablePanel(), getSearchPanel()))));
        return panel;
    }

    @Override
    protected PojoTable createTable() {
        PojoTable table=new PojoTable(PersonaDto.class, new PojoColumn[] { 
            new DefaultPojoColumn("nombre", "Nombre"), new DefaultPojoColumn("rfc", "RFC"), 
            new DefaultPojoColumn("cliente", "Cliente", "Indica que el contribuyente es un cliente"),  
            new DefaultPojoColumn("numeroCliente", "No. Cliente", "Número para el control interno asignado al contribuyente como cliente"),  
            new DefaultPojoColumn("usoPredeterminado", "Uso CFDI", "Uso predeterminado para el CFDI de ingreso"),
            new DefaultPojoColumn("clienteCredito", "C. Crédito", "Indica que se le otorgó crédito al cliente"),
            new DefaultPojoColumn("clienteSaldoInicial", "Saldo Inicial", "Indica el saldo inicial del cliente", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), 
            new DefaultPojoColumn("clienteLimiteCredito", "Límite", "Indica el límite del crédito al cliente", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)), 
            new DefaultPojoColumn("clienteDiasCredito", "C. Días", "Cantidad de días de crédito al cliente"), 
            new DefaultPojoColumn("agenteVentas", "Agente", "Agente de ventas"),
            new DefaultPojoColumn("proveedor", "Proveedor", "Indica que el contribuyente es un proveedor"),  
            new DefaultPojoColumn("numeroProveedor", "No. Proveedor", "Número para el control interno asignado al contribuyente como proveedor"), 
            new DefaultPojoColumn("tipoProveedor", "Tipo Tercero", "Indica el tipo de tercero para la generación de la DIOT"), 
            new DefaultPojoColumn("tipoServicio", "Servicio", "Indica el servicio para la generación de la DIOT"), 
            new DefaultPojoColumn("proveedorCredito", "P. Crédito", "Indica que el proveedor nos otorgó crédito"), 
            new DefaultPojoColumn("proveedorDiasCredito", "P. Días", "Cantidad de días de crédito del proveedor"), 
            new DefaultPojoColumn("empleado", "Empleado", "Indica que el contribuyente es un empleado de la empresa"),
            new DefaultPojoColumn("empleadoNumero", "No. Empl", "El  número de empleado que tiene en la empresa")
                
        }, false, true);
        // The primary sort is column 2 (Cliente), descending, with ties broken by column 0
        // (Nombre), ascending. These indexes follow the column array above, so reordering that
        // array changes the sort.
        table.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
        table.getPojoModel().addSort(0, PojoTableModel.SORT_DIR.ASC);
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> list=new ArrayList<>();
        // The first argument of each property is the field path used in the query. Agente filters
        // on av.nombre, while the other filters use e. fields.
        list.add(new FilterPropertyWrapper("Nombre", new TextFilterProperty("e.nombre", this)));
        list.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("e.rfc", this)));
        list.add(new FilterPropertyWrapper("Agente", new TextFilterProperty("av.nombre", this)));
        list.add(new FilterPropertyWrapper("Es Cliente", new BooleanFilterProperty("e.cliente", this)));
        list.add(new FilterPropertyWrapper("Es Proveedor", new BooleanFilterProperty("e.proveedor", this)));
        return list;
    }

    @Override
    protected void onAdd() {
        // The dialog starts from an empty PersonaDto with no addresses. Only when loadPerson
        // returns true is the new person re-read by the id the dialog reports, inserted into the
        // model, and the view refreshed.
        ClientSupplierDialog cmp=new ClientSupplierDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService());
        cmp.setFormTitle("Agregar Cliente/Proveedor");
        if(cmp.loadPerson(new PersonaDto(), new ArrayList<>())) {
            int idPersona=cmp.getPersonId();
            // The row is re-read from the DAO by id instead of taken from the dialog, so the table
            // holds what the query returns.
            PersonaDto dto=getCatalogoDao().findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", idPersona)));
            getTable().getPojoModel().insertPojo(dto);
            refresh();
        }
    }

    @Override
    protected void onDoubleClick() {
        // The dialog edits the DTO returned by DtoCopier.copyPersona, and the table row is
        // replaced only when loadPerson returns true.
        PersonaDto dto=DtoCopier.copyPersona(getSelectedDto());
        // The person's fiscal addresses are loaded by persona_id and sorted by street (calle).
        List<DomicilioFiscalDto> list=getCatalogoDao().findDomiciliosFiscales(Filters.on().eq("e.persona_id", dto.getId()).get(), Orders.on().asc("e.calle").get());
        ClientSupplierDialog cmp=new ClientSupplierDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService());
        cmp.setFormTitle("Editar Cliente/Proveedor");
        if(cmp.loadPerson(dto, list)) {
            PersonaDto dto1=getCatalogoDao().findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
            getTable().getPojoModel().updatePojo(dto1);
        }
    }

    @Override
    protected void deleteSelected() {
        // showConfirmDialog returns 0 (OK_OPTION) only for OK, so Cancel or closing the dialog
        // leaves the person untouched.
        if(JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar la persona seleccionado?", 
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)!=0) {
            return;
        }
        PersonaDto persona=getSelectedDto();
        // Each key of the JSON object is read as an int count. Only keys with a count above zero
        // become table rows and are counted in usado.
        JSONObject json=getCatalogoDao().jsonObjetoPorIdPersona(persona.getId());
        StringBuilder builder=new StringBuilder("<html>");
        builder.append("<h3>La persona cuenta con otras referencias, ¿Desea moverlas a otra persona?</h3>");
        builder.append("<hr/>");
        builder.append("<table><tr><td>Utilizado en</td><td>Veces</td></tr>");
        int usado=0;
        for(String label: json.keySet()) {
            int cantidad=json.getInt(label);
            if(cantidad>0) {
                builder.append("<tr><td><b>").append(label).append("</b></td><td>").append(cantidad).append("</td></tr>");
                usado++;
            }
        }
        builder.append("</html>");
        // A person with no references is deleted without choosing a replacement. Otherwise the
        // user must confirm, pick another person, and confirm again if the RFCs differ. Backing
        // out at any of these steps cancels the whole delete.
        if(usado>0) {
            if(JOptionPane.showConfirmDialog(getWindow(), builder.toString(), "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)!=0) {
                return;
            }
            // The candidate list leaves out the person being deleted and is sorted by name. It
            // passes -1 for both limit and offset, as importFromCompany also does.
            List<PersonaDto> personas=getCatalogoDao().findPersonas(CollectionUtils.toList(FilterFactory.notEq("e.id", persona.getId())), 
                    CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
            PersonaSelectDialog dialog=new PersonaSelectDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), personas, false);
            dialog.setTitle("Selector de Cliente/Proveedor");
            dialog.setFormTitle("Selector de Cliente/Proveedor");
            dialog.setFormDescription("Seleccione la persona a donde se moverán las referencias asignadas a la persona que quiere eliminar");
            if(!dialog.showDialog()) {
                return;
            }
            PersonaDto dto=dialog.getSelectedPersona();
            // This expects the deleted person's RFC to be non-null, since equals is called on it.
            if(!persona.getRfc().equals(dto.getRfc())) {
                if(JOptionPane.showConfirmDialog(getWindow(), "El RFC de la persona seleccionada es diferente ["+persona.getRfc()+"-"+dto.getRfc()+"], ¿Continuar?", 
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)!=0) {
                    return;
                }
            } 
            // Called with the id being deleted and the id of the chosen person, after every
            // confirmation has passed.
            getRecordService().setPersonaPrincipal(persona.getId(), dto.getId());
        }
        // This runs for referenced and unreferenced persons alike, after any reference move and
        // before the row is removed from the model and the data reloaded.
        getRecordService().printEtiquetaPersona(persona.getId());
        getTable().getPojoModel().deletePojo(persona);
        refreshData();
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCatalogoDao().countPersonas(filters);
    }

    @Override
    protected List<PersonaDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        // The DAO takes limit before offset, which is the reverse of this method's own parameter
        // order.
        return getCatalogoDao().findPersonas(filters, orders, limit, offset);
    }

    /**
     * Importa clientes/proveedores de otra empresa.
     */
    final void importFromCompany() {
        List<EmpresaDto> listaEmpresas=getCompanyService().listEmpresas();
        List<EmpresaDto> listaFiltrada=new ArrayList<>();
        int idEmpresaActual=getSessionContext().getEmpresaId();
        // The current company is skipped by comparing ids, so it is never offered as the source.
        for(EmpresaDto empresa: listaEmpresas) {
            if(empresa.getId()==idEmpresaActual) {
                continue;
            }
            listaFiltrada.add(empresa);
        }
        FilterableTableDialog<EmpresaDto> empresaDialog=new FilterableTableDialog(getWindow(), 
                listaFiltrada, EmpresaDto.class, new PojoColumn[] { 
            new DefaultPojoColumn("alias", "Alias"), 
            new DefaultPojoColumn("rfc", "RFC"), 
            new DefaultPojoColumn("nombre", "Razón Social")});
        empresaDialog.setTitle("Selector de Empresa");
        empresaDialog.setFormTitle("Selector de Empresa");
        empresaDialog.setFormDescription("Indique la empresa para copiar sus clientes/proveedores");
        empresaDialog.buildLayout();
        empresaDialog.setSize(700, 500);
        // If showWithoutData returns false, the import ends before the session's company is
        // switched.
        if(!empresaDialog.showWithoutData()) {
            return;
        }
        EmpresaDto empresaDto=empresaDialog.getSelectedPojo();
        List<PersonaDto> list=null;
        // Maps each source person's original id to its addresses. The map is filled while the
        // other company is active and is still keyed by the old ids after those ids are reset to
        // 0.
        Map<Integer, List<DomicilioFiscalDto>> totales=new HashMap<>();
        // Las personas y sus domicilios se leen en el contexto de la otra empresa
        try {
            // The finally block runs restoreEmpresaId even when the second dialog is cancelled or
            // a query throws, so later DAO calls use the current company again.
            getSessionContext().setEmpresaId(empresaDto.getId());
            // Passes null filters and orders the list with clients first, then by name.
            List<PersonaDto> personas=getCatalogoDao().findPersonas(null, CollectionUtils.toList(
                    Order.desc("e.cliente"), Order.asc("e.nombre")), -1, -1);
            FilterableTableDialog<PersonaDto> personasDialog=new FilterableTableDialog(getWindow(), 
                    personas, PersonaDto.class, new PojoColumn[] { 
                new DefaultPojoColumn("rfc", "RFC"), 
                new DefaultPojoColumn("nombre", "Razón Social"), 
                new DefaultPojoColumn("cliente", "Es Cliente"),
                new DefaultPojoColumn("proveedor", "Es Proveedor")}, true);
            personasDialog.setTitle("Selector de Clientes/Proveedores");
            personasDialog.setFormTitle("Selector de Clientes/Proveedores");
            personasDialog.setFormDescription("Seleccione uno o más clientes/proveedores para copiar");
            personasDialog.buildLayout();
            personasDialog.setSize(700, 500);
            // If this dialog is declined, list stays null and the method returns below without
            // saving anything.
            if(personasDialog.showWithoutData()) {
                list=personasDialog.getSelectedPojos();
                for(PersonaDto dto: list) {
                    List<DomicilioFiscalDto> seleccion=getCatalogoDao().findDomiciliosFiscales(CollectionUtils.toList(
                            FilterFactory.eq("e.persona_id", dto.getId())), 
                            CollectionUtils.toList(Order.asc("e.calle")));
                    totales.put(dto.getId(), seleccion);
                }
            }
        } finally {
            getSessionContext().restoreEmpresaId();
        }
        // A null list means nothing was accepted in the second dialog; any non-null list goes on
        // to the save loop.
        if(list==null) {
            return;
        }
        CatalogoDao dao=getCatalogoDao();
        RecordService service=getRecordService();
        for(PersonaDto dto: list) {
            // Duplicates are detected by RFC. For the two RFC values listed, the name is added to
            // the filter, so two persons sharing one of those RFCs but with different names are
            // both imported.
            List<Filter> filters=CollectionUtils.toList(FilterFactory.eq("e.rfc", dto.getRfc()));
            if("XAXX010101000".equals(dto.getRfc()) || "XEXX010101000".equals(dto.getRfc())) {
                filters.add(FilterFactory.eq("e.nombre", dto.getNombre()));
            }
            // Only persons with no match in the current company are saved; any person that matches
            // is skipped without notice.
            if(dao.countPersonas(filters)==0) {
                // The addresses must be read with the source id before the next line clears it.
                // Every selected person was given an entry in totales above.
                List<DomicilioFiscalDto> lista=totales.get(dto.getId());
                // The person id, the sales agent id, and each address's own id and owner id are
                // set to 0, so no id from the source company is carried into this one.
                dto.setId(0);
                dto.setAgenteVentasId(0);
                for(DomicilioFiscalDto domicilio: lista) {
                    domicilio.setId(0);
                    domicilio.setPersonaId(0);
                }
                // The id returned by savePersona replaces the 0, so the inserted row carries the
                // new id. refresh runs after each insert, not once at the end.
                int id=service.savePersona(dto, lista);
                dto.setId(id);
                getTable().getPojoModel().insertPojo(dto);
                refresh();
            }
        }
    }
}
