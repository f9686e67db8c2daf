/*
 * Lets the user pick a client-with-address row, or add or edit a client or address, inside one
 * dialog using two `CardLayout` cards. `seleccionarCliente` reloads the list, preselects a row,
 * shows the "clientes" card and returns the dialog result. `agregarCliente`, `editarCliente` and
 * `agregarDomicilio` fill the form through `cargarFormulario`, which records `modo`, `persona` and
 * `domicilio`. `guardar` reads that state to store data, then updates the list and returns to the
 * list card. The typed search text filters the list through a GlazedLists `FilterList` bound to
 * the table.
 */
package com.belnovio.cofac.ventas.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.ClienteConDomicilioDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTitledSeparator;
import org.springframework.context.ApplicationContext;

/**
 * Two-card dialog. The fields in the second group hold the state of the form currently open on the
 * "nuevo" card.
 */
public class ClienteDialog extends FormDialog {
    ApplicationContext appContext;
    RecordService registroService;
    CatalogoDao consultaService;

    JPanel cardPanel;
    CardLayout cardLayout;

    /**
     * Source list behind the table, wrapped by a `FilterList`. `filtrarYSeleccionar` replaces its
     * contents and `guardar` appends to it.
     */
    EventList<ClienteConDomicilioDto> clientesList;
    JTextField buscarField;
    PojoTable clientesTable;
    JButton aceptarButton;

    JTextField nombreField;
    JTextField rfcField;
    JCheckBox publicoGeneralCheck;

    JTextField calleField;
    JTextField exteriorField;
    JTextField interiorField;
    JTextField coloniaField;
    JTextField localidadField;
    JTextField referenciaField;
    JTextField municipioField;
    JTextField paisField;
    JTextField estadoField;
    JTextField codigoPostalField;
    JTextField telefonoField;
    JTextField correoField;

    /**
     * Set by `cargarFormulario` and read by `guardar`. `persona` is null only for a brand-new
     * client, and `domicilio` is null whenever a new address must be created.
     */
    OperationMode modo;
    PersonaDto persona;
    DomicilioFiscalDto domicilio;

    public ClienteDialog(final Window window, ApplicationContext appContext, RecordService registroService, CatalogoDao consultaService) {
        super(window);
        this.appContext = appContext;
        this.registroService = registroService;
        this.consultaService = consultaService;

        // With `DO_NOTHING_ON_CLOSE`, the window manager's close button does not dismiss the
        // dialog, so leaving goes through the dialog's own actions.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Clientes");
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = super.createRootPane();
        // Remove the inherited accept action from the root pane
        rootPane.getActionMap().put("aceptarAction", null);
        return rootPane;
    }

    @Override
    protected JComponent createContent() {
        // The card names "clientes" and "nuevo" must match the strings later passed to
        // `cardLayout.show`.
        cardPanel = new JPanel(cardLayout = new CardLayout());
        cardPanel.add(crearPanelClientes(), "clientes");
        cardPanel.add(crearPanelNuevo(), "nuevo");
        return cardPanel;
    }

    protected JPanel crearPanelClientes() {
        // Starts empty. The rows arrive only when `filtrarYSeleccionar` loads them.
        clientesList = GlazedLists.eventList(null);
        buscarField = GuiUtils.createTextField();

        // The search text is matched against these bean properties of each row, so a term typed in
        // any of them keeps the row visible.
        BeanTextFilterator<Object, ClienteConDomicilioDto> filteratorCliente = new BeanTextFilterator<>(ClienteConDomicilioDto.class, new String[]{
                "nombre",
                "rfc",
                "domicilio",
                "referencia",
                "correoElectronico",
                "telefonoCelular",});

        FilterList<ClienteConDomicilioDto> filtered = new FilterList<>(clientesList);
        // `TextComponentMatcherEditor` listens to the search field's document, so the list
        // re-filters as the user types, with no button press.
        filtered.setMatcherEditor(new TextComponentMatcherEditor<>(buscarField, filteratorCliente));

        clientesTable = new PojoTable(
                new DataSourceTableModel(ClienteConDomicilioDto.class, new EventListPojoDataSource<>(filtered), new PojoColumn[]{
                        new DefaultPojoColumn("nombre", "Cliente"),
                        new DefaultPojoColumn("telefonoCelular", "Celular", "Número de teléfono celular"),
                        new DefaultPojoColumn("domicilio", "Domicilio"),
                        new DefaultPojoColumn("referencia", "Referencia")}),
                false, false);

        // With sorting off, a view row index is also a model row index. `filtrarYSeleccionar`
        // depends on this when it passes table rows to `getPojo`.
        clientesTable.setSortingType(PojoTable.SORTING_DISABLED);
        clientesTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Widths apply to the four columns in order: client, mobile phone, address, reference.
        SwingHelper.setPreferredColumnWidths(clientesTable, 200, 100, 350, 350);

        JScrollPane itemsScrollPanel = new JScrollPane(clientesTable);
        itemsScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        itemsScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        itemsScrollPanel.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));

        // Once the table is inside the scroll pane, its parent is the viewport, so the empty area
        // below the last row is painted white.
        clientesTable.getParent().setBackground(Color.white);
        clientesTable.getTableHeader().setFont(new Font("SansSerif", Font.PLAIN, 16));
        clientesTable.setRowHeight(32);

        JPanel buttonBar = new JPanel(new MigLayout("insets 0", "[]15[]"));
        buttonBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SeleccionarAction(this))));
        buttonBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelAction(this))));

        // Five columns. The three action buttons span two rows, so the search label and the search
        // field stack in the fixed 200-pixel fourth column beside them.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]20[]20[]20[200!][fill,grow]", "[]10[fill,grow]15[]"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarClienteAction(this))), "spany 2");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditCustomerAction(this))), "spany 2");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAddressAction(this))), "spany 2");
        panel.add(GuiUtils.createSimpleLabel("Buscar cliente por"), "wrap 2");
        panel.add(buscarField, "growx, wrap");

        panel.add(itemsScrollPanel, "span, grow, wrap");
        panel.add(buttonBar, "growx 0, span, al c");

        clientesTable.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new CustomerChangeListener(this));

        // Enter in the focused table runs `RefreshAction2`. A `WHEN_FOCUSED` binding is checked
        // before `JTable`'s default Enter binding, which would otherwise move to the next row.
        Action refreshAction = new RefreshAction2(this);
        KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
        clientesTable.getInputMap(JTable.WHEN_FOCUSED).put(enterKey, "SeleccionarFila");
        clientesTable.getActionMap().put("SeleccionarFila", refreshAction);
        return panel;
    }

    protected JPanel crearPanelNuevo() {
        nombreField = GuiUtils.createTextField();
        rfcField = GuiUtils.createTextField();
        publicoGeneralCheck = GuiUtils.createCheckBox("Para Público en General");

        calleField = GuiUtils.createTextField();
        exteriorField = GuiUtils.createTextField();
        interiorField = GuiUtils.createTextField();
        coloniaField = GuiUtils.createTextField();
        localidadField = GuiUtils.createTextField();
        referenciaField = GuiUtils.createTextField();
        municipioField = GuiUtils.createTextField();
        paisField = GuiUtils.createTextField();
        estadoField = GuiUtils.createTextField();
        codigoPostalField = GuiUtils.createTextField();
        telefonoField = GuiUtils.createTextField();
        correoField = GuiUtils.createTextField();

        nombreField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        rfcField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        publicoGeneralCheck.setFont(new Font("SansSerif", Font.PLAIN, 16));

        calleField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        exteriorField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        interiorField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        coloniaField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        localidadField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        referenciaField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        municipioField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        paisField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        estadoField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        codigoPostalField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        telefonoField.setFont(new Font("SansSerif", Font.PLAIN, 16));
        correoField.setFont(new Font("SansSerif", Font.PLAIN, 16));

        JPanel buttonBar = new JPanel(new MigLayout("insets 0", "[]15[]"));
        buttonBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveAction(this))));
        buttonBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelarAction2(this))));

        // Two label-and-field pairs per row: a 400-pixel field on the left and two 200-pixel
        // fields on the right, with the ninth row growing to push the buttons down.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[400!] 30 []3[200!]3[200!]", "[][][][][][][][][fill,grow][]"));

        JXTitledSeparator datosGeneralesTS = new JXTitledSeparator("Nombre y Contacto");
        datosGeneralesTS.setFont(new Font("SansSerif", Font.PLAIN, 16));
        panel.add(datosGeneralesTS, "span, growx, wrap 5");
        panel.add(GuiUtils.createBoldSizedLabel("Nombre (*)", 16), "al r");
        panel.add(nombreField, "growx");
        panel.add(GuiUtils.createBoldSizedLabel("RFC (*)", 16), "al r");
        panel.add(rfcField, "growx");
        panel.add(publicoGeneralCheck, "wrap 5");
        panel.add(GuiUtils.createSimpleSizedLabel("Tel Celular", 16), "al r");
        panel.add(telefonoField, "growx");
        panel.add(GuiUtils.createSimpleSizedLabel("Correo", 16), "al r");
        panel.add(correoField, "span 2, growx, wrap 20");


        JXTitledSeparator domSeparator = new JXTitledSeparator("Domicilio");
        domSeparator.setFont(new Font("SansSerif", Font.PLAIN, 16));
        panel.add(domSeparator, "span, growx, wrap 5");
        panel.add(GuiUtils.createSimpleSizedLabel("Calle", 16), "al r");
        panel.add(calleField, "growx");
        panel.add(GuiUtils.createSimpleSizedLabel("Num Ext/Int", 16), "al r");
        panel.add(exteriorField, "growx");
        panel.add(interiorField, "growx, wrap 5");

        panel.add(GuiUtils.createSimpleSizedLabel("Colonia", 16), "al r");
        panel.add(coloniaField, "growx");
        panel.add(GuiUtils.createSimpleSizedLabel("Localidad", 16), "al r");
        panel.add(localidadField, "span, growx, wrap 5");

        panel.add(GuiUtils.createSimpleSizedLabel("Municipio", 16), "al r");
        panel.add(municipioField, "growx");
        panel.add(GuiUtils.createSimpleSizedLabel("Referencia", 16), "al r");
        panel.add(referenciaField, "span, growx, wrap 5");

        panel.add(GuiUtils.createSimpleSizedLabel("Estado", 16), "al r");
        panel.add(estadoField, "growx");
        panel.add(GuiUtils.createSimpleSizedLabel("País", 16), "al r");
        panel.add(paisField, "growx, wrap 5");

        // This empty label fills the growing row so the button bar sits at the bottom of the card.
        panel.add(GuiUtils.createSimpleLabel(), "grow, wrap 25");
        panel.add(buttonBar, "span, growx 0, al c");

        // Checking the box writes the generic RFC and locks the field. Unchecking clears the
        // field, so an RFC typed before checking is lost.
        publicoGeneralCheck.addActionListener((e) -> {
            if (publicoGeneralCheck.isSelected()) {
                // RFC genérico para público en general
                rfcField.setText("XAXX010101000");
            } else {
                rfcField.setText(null);
            }
            rfcField.setEditable(!publicoGeneralCheck.isSelected());
        });

        // The pairs follow the on-screen order: name, RFC, phone and email, then the address
        // fields row by row.
        bindEnterNavigation(nombreField, rfcField);
        bindEnterNavigation(rfcField, telefonoField);
        bindEnterNavigation(telefonoField, correoField);
        bindEnterNavigation(correoField, calleField);
        bindEnterNavigation(calleField, exteriorField);
        bindEnterNavigation(exteriorField, interiorField);
        bindEnterNavigation(interiorField, coloniaField);
        bindEnterNavigation(coloniaField, localidadField);
        bindEnterNavigation(localidadField, municipioField);
        bindEnterNavigation(municipioField, referenciaField);
        bindEnterNavigation(referenciaField, estadoField);
        bindEnterNavigation(estadoField, paisField);

        return panel;
    }

    /**
     * Acts only when exactly one row is selected. Zero or several selected rows do nothing.
     */
    protected void aceptarSeleccion() {
        if (clientesTable.getSelectedRowCount() == 1) {
            aceptarButton.doClick();
        }
    }

    /**
     * Returns whatever row the table reports as selected. Callers such as `editarCliente` use the
     * result at once, so they need a selection.
     */
    public ClienteConDomicilioDto clienteSeleccionado() {
        return (ClienteConDomicilioDto) clientesTable.getSelectedPojo();
    }

    /**
     * Clears the search first so the `FilterList` shows every row and the scan below can reach the
     * wanted one. A row matches only when both the client id and the address id agree, because one
     * client id can appear with different `domicilioId` values. With `clienteId` 0 or less, the
     * list is reloaded and no row is selected.
     */
    protected void filtrarYSeleccionar(int clienteId, int domicilioId) {
        this.buscarField.setText(null);
        // Recarga la lista de clientes
        List<ClienteConDomicilioDto> res = consultaService.findClientesConDomicilio(null);
        clientesList.clear();
        clientesList.addAll(res);

        if (clienteId > 0) {
            for (int row = 0; row < clientesTable.getRowCount(); row++) {
                ClienteConDomicilioDto pojo = (ClienteConDomicilioDto) clientesTable.getPojoModel().getPojo(row);
                if (pojo.getId() == clienteId && pojo.getDomicilioId() == domicilioId) {
                    clientesTable.setRowSelectionInterval(row, row);
                    return;
                }
            }
        }
    }

    /**
     * `buildLayout` must run first because the search field, table and cards are created during
     * content building. The return value is the result of `showDialog`.
     */
    public boolean seleccionarCliente(int clienteId, int domicilioId) {
        buildLayout();
        setFormTitle("Seleccionar Cliente");
        setFormDescription("Seleccione el cliente o agregue uno nuevo");
        filtrarYSeleccionar(clienteId, domicilioId);
        buscarField.requestFocus();
        cardLayout.show(cardPanel, "clientes");
        return showDialog();
    }

    /**
     * Throwing here blocks confirmation while no row is selected, and carries the message shown to
     * the user.
     */
    @Override
    protected void onConfirm() {
        if (clientesTable.getSelectedRowCount() == 0) {
            throw new RuntimeException("Seleccione un cliente");
        }
    }

    protected void cancelar() {
        confirm();
    }

    protected void cerrar() {
        cancel();
    }

    /**
     * Null person and null address make `guardar` create both a new person and a new address.
     */
    protected void agregarCliente() {
        cargarFormulario(OperationMode.ADD, null, null);
        setFormTitle("Agregar Cliente");
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
        cardLayout.show(cardPanel, "nuevo");
    }

    /**
     * The person and address are re-read by id rather than taken from the row. A row with
     * `domicilioId` of 0 or less opens with empty address fields, so saving then creates a new
     * address.
     */
    protected void editarCliente() {
        ClienteConDomicilioDto row = clienteSeleccionado();
        PersonaDto cliente = consultaService.findPersona(FilterBuilders.byId(row.getId()));
        DomicilioFiscalDto domicilio = row.getDomicilioId() > 0 ? consultaService.findDomicilioFiscal(FilterBuilders.byId(row.getDomicilioId())) : null;

        cargarFormulario(OperationMode.EDIT, cliente, domicilio);
        setFormTitle("Modificando: " + row.getNombre());
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
        cardLayout.show(cardPanel, "nuevo");
    }

    /**
     * Loads the existing person but no address. In ADD_DOM mode `guardar` leaves the person alone
     * and stores only a new address linked to it.
     */
    protected void agregarDomicilio() {
        ClienteConDomicilioDto row = clienteSeleccionado();
        PersonaDto cliente = consultaService.findPersona(FilterBuilders.byId(row.getId()));
        cargarFormulario(OperationMode.ADD_DOM, cliente, null);
        setFormTitle("Agregar Domicilio para: " + row.getNombre());
        setFormDescription("Los campos con asteriscos (*) son obligatorios");
        cardLayout.show(cardPanel, "nuevo");
    }

    /**
     * Every form field is overwritten, so no value from a previous edit remains.
     */
    protected void cargarFormulario(OperationMode modo, PersonaDto persona, DomicilioFiscalDto domicilio) {
        this.modo = modo;
        this.persona = persona;
        this.domicilio = domicilio;
        nombreField.setText(persona == null ? null : persona.getNombre());
        rfcField.setText(persona == null ? null : persona.getRfc());
        // The box is checked exactly when the stored RFC equals the generic public-sale value.
        publicoGeneralCheck.setSelected(persona == null ? false : "XAXX010101000".equals(persona.getRfc()));
        // `setSelected` fires no `ActionEvent`, so the checkbox listener does not run here and
        // editability must be set directly.
        rfcField.setEditable(!publicoGeneralCheck.isSelected());

        calleField.setText(domicilio == null ? null : domicilio.getCalle());
        exteriorField.setText(domicilio == null ? null : domicilio.getExterior());
        interiorField.setText(domicilio == null ? null : domicilio.getInterior());
        coloniaField.setText(domicilio == null ? null : domicilio.getColonia());
        localidadField.setText(domicilio == null ? null : domicilio.getLocalidad());
        referenciaField.setText(domicilio == null ? null : domicilio.getReferencia());
        municipioField.setText(domicilio == null ? null : domicilio.getMunicipio());
        paisField.setText(domicilio == null ? null : domicilio.getPais());
        estadoField.setText(domicilio == null ? null : domicilio.getEstado());
        codigoPostalField.setText(domicilio == null ? null : domicilio.getCodigoPostal());
        telefonoField.setText(domicilio == null ? null : domicilio.getTelefonoCelular());
        correoField.setText(domicilio == null ? null : domicilio.getCorreoElectronico());

        // In ADD_DOM mode, name, RFC and the checkbox are disabled, because `guardar` skips saving
        // the person in that mode.
        nombreField.setEnabled(modo != OperationMode.ADD_DOM);
        rfcField.setEnabled(modo != OperationMode.ADD_DOM);
        publicoGeneralCheck.setEnabled(modo != OperationMode.ADD_DOM);
    }

    /**
     * Outside ADD_DOM mode, name and RFC are trimmed, and blank input becomes null and is
     * rejected. For example, a name of "   " throws "El nombre del cliente es requerido" before
     * anything is stored. A person with id 0 is saved and receives the returned id, while one with
     * an existing id is updated.
     */
    protected void guardar() {
        if (modo != OperationMode.ADD_DOM) {
            String nombre = StringUtils.trimToNull(nombreField.getText());
            String rfc = StringUtils.trimToNull(rfcField.getText());
            if (nombre == null) {
                throw new RuntimeException("El nombre del cliente es requerido");
            }
            if (rfc == null) {
                throw new RuntimeException("El RFC del cliente es requerido");
            }
            // A person created here is flagged as a client before its first save.
            if (persona == null) {
                persona = new PersonaDto();
                persona.setCliente(true);
            }
            persona.setNombre(nombre);
            persona.setRfc(rfc);
            if (persona.getId() == 0) {
                persona.setId(registroService.savePersona(persona, null));
            } else {
                registroService.updatePersona(persona, null);
            }
        }
        // A new address is linked to the person's id. By this point `persona` is non-null in every
        // mode, either loaded or just saved.
        if (domicilio == null) {
            domicilio = new DomicilioFiscalDto();
            domicilio.setPersonaId(persona.getId());
            domicilio.setPredeterminado(persona.getId() == 0);
        }
        // Address fields are trimmed but not required, so they may be stored empty.
        domicilio.setCalle(calleField.getText().trim());
        domicilio.setExterior(exteriorField.getText().trim());
        domicilio.setInterior(interiorField.getText().trim());
        domicilio.setColonia(coloniaField.getText().trim());
        domicilio.setLocalidad(localidadField.getText().trim());
        domicilio.setReferencia(referenciaField.getText().trim());
        domicilio.setMunicipio(municipioField.getText().trim());
        domicilio.setEstado(estadoField.getText().trim());
        domicilio.setPais(paisField.getText().trim());
        domicilio.setCodigoPostal(codigoPostalField.getText().trim());
        domicilio.setTelefonoCelular(telefonoField.getText().trim());
        domicilio.setCorreoElectronico(correoField.getText().trim());

        // An id of 0 marks an address not yet stored. Saving returns the new id, which the lookup
        // below needs.
        if (domicilio.getId() == 0) {
            domicilio.setId(registroService.saveDomicilioFiscal(domicilio));
        } else {
            registroService.deleteDomicilioFiscal(domicilio);
        }

        // Re-reads the row in list form by address id and takes the first result, so the query
        // must return the stored row.
        ClienteConDomicilioDto dto = consultaService.findClientesConDomicilio(FilterBuilders.eq("d.id", domicilio.getId())).get(0);
        // ADD and ADD_DOM append a new list row. EDIT copies the fresh values into the selected
        // row object, so the list keeps the same instance and its position.
        if (modo != OperationMode.EDIT) {
            clientesList.add(dto);
        } else {
            ClienteConDomicilioDto original = clienteSeleccionado();
            original.setNombre(dto.getNombre());
            original.setRfc(dto.getRfc());
            original.setNumeroCliente(dto.getNumeroCliente());
            original.setUsoPredeterminado(dto.getUsoPredeterminado());
            original.setDomicilio(dto.getDomicilio());
            original.setReferencia(dto.getReferencia());
            original.setTelefonoOficina(dto.getTelefonoOficina());
            original.setTelefonoCelular(dto.getTelefonoCelular());
            original.setCorreoElectronico(dto.getCorreoElectronico());
        }
        volverAListado();
    }

    /**
     * Restores the list card's title and description, which the form methods replaced.
     */
    protected void volverAListado() {
        setFormTitle("Seleccionar Cliente");
        setFormDescription("Seleccione el cliente o agregue uno nuevo");
        cardLayout.show(cardPanel, "clientes");
    }
}
