/*
 * Dialog that wraps a caller-supplied PojoTable, loads a list into it, and returns whether the
 * user accepted with a row selected. The constructor binds Enter on the focused table to a
 * SearchAction. createContent places the table above the accept and cancel buttons and routes
 * table double clicks to confirm. onConfirm throws when no row is selected.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class PojoSelectDialog<T> extends FormDialog {

    PojoTable table;

    public PojoSelectDialog(Window owner, PojoTable table) {
        super(owner);
        this.table = table;
        // Enter no avanza de fila; con el foco en la tabla selecciona la fila
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        Action action = new SearchAction(this);
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        // WHEN_FOCUSED bindings are consulted before ancestor bindings, so with focus on the table
        // Enter reaches SeleccionarFila. The none entry above only silences the ancestor-level
        // binding.
        table.getInputMap(JComponent.WHEN_FOCUSED).put(enterKeyStroke, "SeleccionarFila");
        table.getActionMap().put("SeleccionarFila", action);
    }

    /**
     * Putting null removes the aceptarAction entry from the root pane's action map, so a key bound
     * to that name there finds no action.
     */
    @Override
    protected JRootPane createRootPane() {
        JRootPane pane = super.createRootPane();
        // Deshabilitar la accion de aceptar del panel raiz
        pane.getActionMap().put("aceptarAction", null);
        return pane;
    }

    @Override
    protected JComponent createContent() {
        // One growing column. The rows are the table, which grows, a 5dlu gap, and the button row
        // at preferred height.
        FormLayout layout = new FormLayout(
                "10dlu:grow",
                "10dlu:grow, 5dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        JScrollPane tableScroll = new JScrollPane(table);
        // The table now sits in the scroll pane, so getParent is the viewport, painted white below
        // the last row.
        table.getParent().setBackground(Color.white);
        builder.add(tableScroll, cc.xy(1, 1, "f, f"));
        builder.add(createAcceptCancelPanel(), cc.xy(1, 3, "c, c"));
        // The same panel is both added to the dialog and packed here, and then returned.
        add(builder.getPanel());
        pack();
        table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new PojoDoubleClickListener(this));
        return builder.getPanel();
    }

    /** En caso de tener seleccionado un solo elemento se activa el boton Aceptar.
     */
    final void acceptSingleSelection() {
        // With zero rows or several rows selected, nothing happens. defaultButton is null until
        // getAcceptButton has run.
        if (table.getSelectedRowCount() == 1) {
            defaultButton.doClick();
        }
    }

    public T getSelectedPojo() {
        return (T) table.getSelectedPojo();
    }

    /**
     * @param dataSource Source de los registros a mostrar.
     * @return true si se acepto el dialogo.
     */
    public boolean showWithItems(List<T> dataSource) {
        // Each call installs a new source, so rows from an earlier call are dropped.
        LocalListPojoDataSource source = new LocalListPojoDataSource(dataSource);
        table.getPojoModel().setDataSource(source);
        return showDialog();
    }

    private JButton defaultButton;

    @Override
    protected JButton getAcceptButton() {
        defaultButton = super.getAcceptButton();
        return defaultButton;
    }

    @Override
    protected void onConfirm() {
        if (getSelectedPojo() == null) {
            throw new RuntimeException("Seleccione una fila de la tabla");
        }
    }

}
