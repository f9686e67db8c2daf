/*
 * Lists persons (PersonaDto) wrapped as NamedObject entries in a GlazedLists EventList, filters
 * them live by the text typed in a search field, and lets the user pick one, add a new client or
 * edit the selected one. The list model shows the filtered view, so every list index refers to
 * filteredPersonas and not to personas. Adding and editing share one lazily created
 * ClientEditorDialog, whose RFC field gets an Enter binding through bindRfcCheck. After a save the
 * record is reloaded from DataService and the matching list entry is added, replaced or renamed.
 * getPersonas rebuilds the PersonaDto list from the unfiltered master list.
 */
package com.belnovio.cofac.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.filter.StringTextFilterator;
import ca.odell.glazedlists.swing.EventListModel;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.accounting2.NamedObjectMapper;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.dialogs.catalog.activacion.ClientEditorDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

/**
 * Permite seleccionar un cliente de una lista.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ClientPickerDialog extends BaseDialog {
    
    private ConfigService context;
    private DataService service;
    private CrudFacade repository;
    
    private JTextField searchField;
    // Shows filteredPersonas, so its selected index is an index into filteredPersonas and not into
    // personas.
    JList personaList;
    // Master list of NamedObject entries. Additions and replacements made here also show up in
    // filteredPersonas, which is a view over it.
    private EventList personas;
    // Has no matcher until buildSearchField runs, and until then it shows every entry of personas.
    private FilterList filteredPersonas;
    
    //Dialogo para agregar o modificar personas
    ClientEditorDialog clientEditor;
    
    public ClientPickerDialog(Window owner, ConfigService context, DataService service, 
            CrudFacade repository, 
            List<PersonaDto> personas) {
        super(owner);
        this.context = context;
        this.service = service;
        this.repository = repository;
        // Each PersonaDto is wrapped as a NamedObject by NamedObjectMapper. getSelectedPersona,
        // getPersonas and indexOfPersona unwrap it again with getObject.
        this.personas = GlazedLists.eventList(NamedObjectMapper.personsToNamedObjects(personas));
        filteredPersonas = new FilterList(this.personas);
        setResizable(false);
    }
    
    /**
     * Construye la lista de personas de acuerdo a los cambios en la GlazedList
     * @return La lista de personas que ha sido modificada potencialmente
     */
    public List<PersonaDto> getPersonas() {
        // Iterates the unfiltered master list, so the result includes entries hidden by the
        // current search and clients added during this session, in list order.
        List<PersonaDto> list = new ArrayList<>();
        for( NamedObject named : (List<NamedObject>) personas) {
            PersonaDto p = (PersonaDto)named.getObject();
            list.add(p);
        }
        return list;
    }

    @Override
    protected JComponent createContentPanel() {
        JComponent searchPanel = buildSearchField();
        JComponent listPanel = buildPersonaList();
        JPanel contentPanel = new JPanel( new MigLayout(
            "insets 10", 
            "[500!][80!][80!]"
        ));
        contentPanel.add(searchPanel, "growx");
        contentPanel.add(GuiUtils.createButton(new AddClientAction(this)), "growx");
        contentPanel.add(GuiUtils.createButton(new EditClientAction(this)), "growx, wrap");
        contentPanel.add(listPanel, "span, height 300!, grow, wrap");
        contentPanel.add(buildButtonBar(), "span, c");
        return contentPanel;
    }

    @Override
    public boolean showDialog() {
        // Clearing the search text each time makes the list open unfiltered, whatever was typed on
        // an earlier opening.
        reset();
        searchField.setText( null );
        searchField.requestFocus();
        return super.showDialog();
    }
    
    @Override
    protected Action createAddAction() {
        return new CreateClientAction(this);
    }

    private JComponent buildSearchField() {
        searchField = new JTextField();
        // TextComponentMatcherEditor re-filters filteredPersonas whenever the field's text
        // changes. StringTextFilterator matches against the string form of each entry.
        filteredPersonas.setMatcherEditor( new TextComponentMatcherEditor(
                searchField, 
                new StringTextFilterator()
        ));
        // Binds the down arrow and the release of Enter while typing in the search field, so the
        // user can move toward the list or accept without the mouse.
        GuiUtils.registerFocusAction("pressed DOWN", searchField, new TransferFocusAction(this,"transfer_focus"));
        GuiUtils.registerFocusAction("released ENTER", searchField, new AcceptAction(this, "aceptar"));
        return searchField;
    }

    private JComponent buildPersonaList() {
        personaList = new JList();
        personaList.setModel( new EventListModel(filteredPersonas) );
        // Single selection ensures that getSelectedIndex identifies the only chosen row.
        personaList.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        personaList.addMouseListener(new DoubleClickAdapter(this));
        GuiUtils.registerFocusAction("released ENTER", personaList, new KeyActionForDialog(this, "aceptar"));
        return new JScrollPane( personaList );
    }
    
    // Requires a selection. With none, getSelectedIndex returns -1 and the get call on the
    // FilterList fails.
    public NamedObject getSelectedNamed() {
        return (NamedObject)filteredPersonas.get( personaList.getSelectedIndex() );
    }
    
    public PersonaDto getSelectedPersona() {
        NamedObject named = (NamedObject)filteredPersonas.get( personaList.getSelectedIndex() );
        PersonaDto p = (PersonaDto)named.getObject();
        return p;
    }
    
    // Looks up a stored persona by RFC. If none is found nothing happens. If an existing client
    // has it, an error is shown and the field is cleared. If it belongs to a non-client, the user
    // may reuse it: the persona is marked for reuse, appended to personas and loaded into the
    // editor. Otherwise the field is cleared.
    private void checkRfc(JTextField rfcField, String rfc) {
        PersonaDto p = service.findPersona(
                Arrays.asList( 
                        FilterFactory.eq( "e.rfc", rfc)
                )
        );
        if( p != null ) {
            if( p.isCliente() ) {
                JOptionPane.showMessageDialog(
                        ClientPickerDialog.this, 
                        "El RFC ya existe como cliente", 
                        "Mensaje",
                        JOptionPane.ERROR_MESSAGE
                );
                rfcField.setText( null );
            } else {
                int opt = JOptionPane.showConfirmDialog(
                        ClientPickerDialog.this, 
                        "El RFC '"+rfc+"' que está registrando como cliente"
                                + " ya existe como proveedor o empleado,"
                                + " si acepta se reutilizará si no capture otro RFC",
                        "Nuevo Cliente Existe Como Proveedor o Empleado",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE
                );
                if( opt == JOptionPane.OK_OPTION ) {
                    repository.reusePersona(rfc);
                    NamedObject named = NamedObjectMapper.personToNamedObject(p);
                    // The entry is added right away, before the editor saves. addClient then finds
                    // it by id and replaces it instead of appending a duplicate.
                    personas.add( named );
                    clientEditor.useExistingPersona();
                } else {
                    rfcField.setText( null );
                }
            }
        }
    }
    
    private void bindRfcCheck(JTextField rfcField) {
        JComponent comp = rfcField;
        // The binding lives in the WHEN_FOCUSED map, so Enter only triggers the check while the
        // RFC field itself has focus.
        KeyStroke enter = KeyStroke.getKeyStroke("pressed ENTER");
        comp.getInputMap( JComponent.WHEN_FOCUSED ).put(
                enter, "checkRfc"
        );
        comp.getActionMap().put("checkRfc", new RfcCheckAction(this));
    }
    
    // Returns the index in personas of the entry with the same id, or -1.
    private int indexOfPersona(PersonaDto p) {
        for( int i = 0; i < personas.size(); i++ ) {
            PersonaDto other = (PersonaDto)((NamedObject)personas.get(i)).getObject();
            // Objects.equals also treats two null ids as equal.
            if( Objects.equals(other.getId(), p.getId()) ) {
                return i;
            }
        }
        return -1;
    }
    
    final void addClient() {
        // Blank template for a new client: empty name, RFC and CURP, the client flag on, the
        // supplier flag off, and no client or supplier numbers.
        PersonaDto newPersona = new PersonaDto();
        newPersona.setNombre( "" );
        newPersona.setRfc( "" );
        newPersona.setCurp( "" );
        newPersona.setCliente( true );
        newPersona.setNumeroCliente( null);
        newPersona.setProveedor( false );
        newPersona.setNumeroProveedor( null );
        newPersona.setTipoProveedor( null );
        newPersona.setTipoServicio( null );
        // The editor is built once and shared with editClient, so this setup, including the single
        // RFC binding, runs only the first time either method is used.
        if( clientEditor == null ) {
            clientEditor = new ClientEditorDialog(this, context, service, repository);
            clientEditor.setTitle("Cliente");
            clientEditor.setDescription( "Rellene la información correspondiente");
            clientEditor.reset();
            bindRfcCheck(clientEditor.getRfcField());
        }
        clientEditor.setHeader("Agregar Cliente");
        // The list is only touched when showWithPersona reports true; a cancelled edit leaves it
        // unchanged.
        if( clientEditor.showWithPersona(newPersona) ) {
            int id = clientEditor.getSavedId();
            // Reloads the saved record by the id the editor returns, so the list shows what was
            // stored rather than the form's copy.
            PersonaDto p = service.findPersona( 
                    FilterFactory.toList( 
                            FilterFactory.eq("e.id",id)
                    )
            );
            NamedObject named = NamedObjectMapper.personToNamedObject(p);
            // Example: if checkRfc already appended a reused persona with id 42, the reloaded
            // persona also has id 42. indexOfPersona returns that entry's position, and it is
            // replaced instead of a second entry being appended.
            int existing = indexOfPersona(p);
            if( existing >= 0 ) {
                personas.set(existing, named);
            } else {
                personas.add(named);
            }
        }
    }
    
    final void editClient() {
        // Requires a selected row. idx indexes the filtered model, which is the same view as
        // filteredPersonas.
        final int idx = personaList.getSelectedIndex();
        NamedObject selectedClient = (NamedObject) personaList.getModel().getElementAt( idx );
        final PersonaDto persona = (PersonaDto) selectedClient.getObject();
        if( clientEditor == null ) {
            clientEditor = new ClientEditorDialog(this, context, service, repository);
            clientEditor.setTitle("Cliente");
            clientEditor.setDescription( "Rellene la información correspondiente");
            clientEditor.reset();
            bindRfcCheck(clientEditor.getRfcField());
        }
        clientEditor.setHeader("Modificar Cliente");
        if( clientEditor.showWithPersona(persona) ) {
            //Actualizar el persona
            PersonaDto p = service.findPersona( 
                    FilterFactory.toList( 
                            FilterFactory.eq("e.id", persona.getId())
                    )
            );
            PaymentMapper.copy(persona,p); 
            // The display name is rebuilt in place as "RFC - Nombre" on the existing NamedObject.
            // The EventList itself is not modified.
            selectedClient.setName( persona.getRfc() + " - " + persona.getNombre() );
            // Selects the same row again after the edit.
            personaList.setSelectedIndex(idx);
        }
    }

}
