/*
 * Edits a relationship type and the list of related CFDIs in a modal dialog. A caller passes an
 * existing CfdiRelacionadosDtoSupport, or null, to loadRelacionados, which fills the combo and
 * table and then opens the dialog. The Add and Remove actions call back into addCfdis and
 * removeSelectedCfdis to change the table rows. save checks the input and copies the rows back
 * into the support object, which getRelacionados then returns. Loading and adding share the
 * nextTempId counter, so each new row gets an id below every loaded id.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiRelacionadosDtoSupport;
import com.belnovio.cofac.gui.dialogs.BaseDialog;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dialogs2.SearchInvoiceDialog;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.sat.catalogs.DescriptionKeys;
import com.belnovio.payroll.catalog.TipoRelacionCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class CfdiRelacionadosDialog extends BaseDialog{

    JComboBox tipoRelacionCombo;
    PojoTable cfdiTable;
    /**
     * Called each time addCfdis runs, so the search uses the parameters current at that moment.
     */
    Supplier<CatalogoCache> empresaSupplier;
    PersonaDto persona;
    // Rows added in this dialog get negative temporary ids
    int nextTempId ;
    /**
     * Null until loadRelacionados receives a non-null object or save creates one; save reuses a
     * loaded instance rather than replacing it.
     */
    CfdiRelacionadosDtoSupport relacionados;
    
    public CfdiRelacionadosDialog(Window parent,Supplier<CatalogoCache> empresaSupplier,PersonaDto persona) {
        super(parent);
        this.empresaSupplier = empresaSupplier;
        this.persona = persona;
        setTitle("CFDI's Relacionados");
        this.setHeaderTitle("CFDI's Relacionados");
        this.setHeaderMessage("Proporcione la información de los CFDI's relacionados");
    }

    @Override
    protected JComponent createContentPanel() {
        tipoRelacionCombo = GuiUtils.createComboBox();
        // Items are the description keys of the catalog values, and save reads the selection back
        // as a String.
        TipoRelacionCatalog.values().forEach(x -> tipoRelacionCombo.addItem( DescriptionKeys.keyOf(x)));
        // A null item at index 0 lets the combo show no relationship type; save refuses to
        // continue while it is selected.
        tipoRelacionCombo.insertItemAt(null, 0);
        new ComboBoxAutoCompletion( tipoRelacionCombo ) ;
        
        List<PojoColumn> columns = new ArrayList<>();
        columns.add( new DefaultPojoColumn("destinoFechaExpedicion","Fecha Expedición",FormatUtils.TimestampSatFormat));
        columns.add( new DefaultPojoColumn("destinoSerieFolio","Serie/Folio"));
        columns.add( new DefaultPojoColumn("destinoStatus","Status"));
        columns.add( new DefaultPojoColumn("destinoUuid","UUID"));
        
        this.cfdiTable = new PojoTable(CfdiRelacionadoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, false);
        // Multiple selection lets removeSelectedCfdis delete several rows in one action.
        this.cfdiTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        cfdiTable.setPreferredScrollableViewportSize( new Dimension(120,20) );
        cfdiTable.setSortingType( PojoTable.SORTING_DISABLED );
        // Starts with an empty list so the table has a data source before any load;
        // loadRelacionados replaces it.
        cfdiTable.getPojoModel().setDataSource( new LocalListPojoDataSource( new ArrayList<>()) );
        JScrollPane tableScroll  = new JScrollPane(cfdiTable);
        cfdiTable.getParent().setBackground(Color.white);
        
        
        Color normal = new Color(0xFFFF99);
        Color cancelado = new Color(0x9999FF);
        Color criticalColor = new Color(0xFF9999);
        Color selectedEmisor = new Color(0xCCFFCC);
        Color selectedReceptor = new Color(0x66FF66);

        this.cfdiTable.setCellColorer(new CfdiRowColorer(this, normal, criticalColor, cancelado, selectedEmisor,selectedReceptor ));
        
        
        // Third column fixed at 600 pixels and fourth row (the table) fixed at 450, with a
        // 15-pixel gap before the button row.
        MigLayout layout = new MigLayout(
                                "insets 10",
                                // Columns
                                "[][][600!]",
                                // Rows 
                                "[][][][450!]15[]");

        JPanel panel  = new JPanel( layout );
        panel.add( GuiUtils.createSimpleLabel("Indique el motivo para la relación de los siguientes UUID"), "span, al l, wrap");
        panel.add( tipoRelacionCombo, "span, gapleft 20, w 420!, wrap 10" );
        panel.add( GuiUtils.createButton(new AddRelatedCfdiAction(this)));
        panel.add( GuiUtils.createButton(new RemoveCfdiAction(this)), "wrap");
        panel.add( tableScroll, "span, grow" );
        panel.add( createButtonPanel(), "span, growx 0, al c" );
        // Clears the selection so the combo shows no relationship type until loadRelacionados sets
        // one.
        this.tipoRelacionCombo.setSelectedItem(null);
        return panel;
    }

    public boolean loadRelacionados(CfdiRelacionadosDtoSupport r){
        erase();
        this.relacionados = r;
        if( r!=null ){
            this.tipoRelacionCombo.setSelectedItem(r.getTipoRelacion());
            this.cfdiTable.getPojoModel().setDataSource(new LocalListPojoDataSource(r.getCfdis()));
            // Seeds the counter with the lowest loaded id, clamped to at most 0, and addCfdis
            // pre-decrements it: loaded ids 5, -2 and 7 give -2, so the next new row gets -3; ids
            // 3 and 8 clamp to 0 and give -1; an empty list also gives -1.
            this.nextTempId = r.getCfdis().stream().mapToInt(x -> x.getId()).min().orElse(0);
            if( this.nextTempId > 0 ) {
                this.nextTempId = 0;
            }
        }
        return showDialog();
    }
    
    public CfdiRelacionadosDtoSupport getRelacionados() {
        return relacionados;
    }

    @Override
    public void save() {
        // All checks run before relacionados is touched, so a rejected save leaves the object as
        // it was.
        String relationshipType = (String) this.tipoRelacionCombo.getSelectedItem();
        if( relationshipType == null ){
            throw new RuntimeException("Seleccione un tipo de relación");
        }
        if( cfdiTable.getRowCount() == 0 ){
            throw new RuntimeException("Agregue al menos 1 cfdi relacionado");
        }
        
        if( relacionados == null ){
            this.relacionados = new CfdiRelacionadosDtoSupport();
        }
        
        this.relacionados.setTipoRelacion( (String) this.tipoRelacionCombo.getSelectedItem());
        
        // The list is rebuilt from the table on every save, so removed rows disappear and rows
        // keep the table's order.
        this.relacionados.setCfdis( new ArrayList<>());
        for(int i= 0; i < this.cfdiTable.getRowCount(); i++ ){
            CfdiRelacionadoDto cfdi  = (CfdiRelacionadoDto) cfdiTable.getPojoModel().getPojo(i);
            // Each row carries the chosen type as well as the support object.
            cfdi.setTipoRelacion(relationshipType);
            this.relacionados.getCfdis().add(cfdi);
        }
        
        // Joins the UUIDs in row order, e.g. rows with UUIDs A and B give "A, B".
        this.relacionados.setCfdisRelacionados( this.relacionados.getCfdis().stream().map(x-> x.getDestinoUuid() ).collect(Collectors.joining(", ")));
    }

    protected void addCfdis(){
        // The search combines two filters on e.xml_id and e.tipocomprobante, and uses the company
        // parameters and the dialog's persona.
        SearchInvoiceDialog dialog = new SearchInvoiceDialog(this, empresaSupplier.get().getParametros(), persona, CurrencyUtils.andFilters(new Filter[]{FilterFactory.notNull("e.xml_id"), FilterFactory.not_eq("e.tipocomprobante","pago")}), true);
        if( dialog.search((String) null) ){
            List<IngresoDto> vouchers = dialog.getSelectedVouchers();
            // Holds only the UUIDs already in the table when the search returns; vouchers from
            // this search are not added to it.
            Set<String> alreadyLoaded = new  HashSet<>();
            for(int i = 0; i < this.cfdiTable.getRowCount(); i++ ){
                alreadyLoaded.add( ((CfdiRelacionadoDto) this.cfdiTable.getPojoModel().getPojo(i)).getDestinoUuid() );
            }
            for(IngresoDto vo : vouchers ){
                if( alreadyLoaded.contains( vo.getUuid() )) {
                    // Rows inserted for earlier vouchers in this loop stay in the table when this
                    // is thrown.
                    throw new RuntimeException("El UUID "+vo.getUuid() +" ya fué agregado");
                }
                CfdiRelacionadoDto n = new CfdiRelacionadoDto();
                // The pre-decrement keeps new ids strictly below the seed, e.g. seed 0 gives -1,
                // then -2.
                n.setId(--this.nextTempId);
                n.setDestinoId( vo.getId() );
                n.setDestinoFechaExpedicion( vo.getFechaExpedicion() );
                n.setDestinoSerieFolio( CurrencyUtils.formatSerieFolio( vo) );
                n.setDestinoStatus( vo.getStatus());
                n.setDestinoUuid( vo.getUuid() );
                this.cfdiTable.getPojoModel().insertPojo(n);
            }
        }
    }
    
    protected void removeSelectedCfdis(){
        // The raw-list cast converts the table's selection list to the DTO type.
        List<CfdiRelacionadoDto> seleccionados = (List<CfdiRelacionadoDto>) (List) cfdiTable.getSelectedPojos();
        for(CfdiRelacionadoDto vo : seleccionados ){
            // Deleting by object rather than by index keeps the remaining targets valid while rows
            // are removed.
            this.cfdiTable.getPojoModel().deletePojo(vo);
        }
    }    
}
