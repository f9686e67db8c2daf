/*
 * Shows a modal dialog where the user picks which of a PojoTable's columns are enabled. One
 * checkbox is built per column of the table's pojo model, plus a "select all" box that sets every
 * one at once. doModal copies each column's enabled flag into the boxes, blocks while the dialog
 * is shown, and returns true only when Aceptar closed it. The OK button is disabled whenever no
 * box is checked, so an accepted result has at least one column chosen.
 */
package com.belnovio.swing.table;

import com.belnovio.common.util.LocationUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/** Elegir las columnas del PojoTable a mostrarse.
 */
public class PickPojoTableColumns extends JDialog {

    PojoTable<?> table;
    JCheckBox selectAll;
    JCheckBox[] columns;
    JButton okButton, cancelButton;
    /**
     * Result of the last showing; onAccept and onCancel set it just before hiding the dialog.
     */
    boolean canceled;

    public PickPojoTableColumns(final PojoTable<?> table) {
        super();
        this.table=table;
        init();
    }

    public PickPojoTableColumns(Window owner,final PojoTable<?> table) {
        super(owner); 
        this.table=table;
        init();
    }

    private void init() {
        setTitle("Columnas");
        setModal(true);
        
        // listeners
        ActionListener selectAllActionListener=new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectedUnselectAll();
            }
        };
        ActionListener actionListener=new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkAllSelected();
            }
        };
        ActionListener okActionListener=new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onAccept();
            }
        };
        ActionListener cancelActionListener=new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancel();
            }
        };
        
        // Controles
        selectAll=new JCheckBox("Seleccionar TODO");
        selectAll.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
        // The array length is fixed here, while synchronizeState indexes it by the model's column
        // list at call time, so both lists must keep the same size.
        columns=new JCheckBox[table.getPojoModel().getColumns().size()];
        okButton=new JButton("Aceptar");
        okButton.setIcon(ResourceUtils.getImage("com/belnovio/swing/resources/images/16/accept.png"));
        cancelButton=new JButton("Cancelar");
        cancelButton.setIcon(ResourceUtils.getImage("com/belnovio/swing/resources/images/16/cross.png"));
        
        // Seteos
        selectAll.addActionListener(selectAllActionListener);
        okButton.addActionListener(okActionListener);
        cancelButton.addActionListener(cancelActionListener);

        // Layout
        JPanel contentPanel=new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(selectAll,BorderLayout.NORTH);
        
        int tablesTotal=table.getPojoModel().getColumns().size();
        JPanel columnsPanel=new JPanel();
        columnsPanel.setLayout(new BoxLayout(columnsPanel,BoxLayout.Y_AXIS));
        for(int i=0;i<tablesTotal;i++) {
            columns[i]=new JCheckBox(table.getPojoModel().getColumns().get(i).getName());
            columns[i].setToolTipText(table.getPojoModel().getColumns().get(i).getDescription());
            columns[i].addActionListener(actionListener);
            columnsPanel.add(columns[i]);
            // The strut goes only between boxes, so three columns get two struts and nothing
            // trails the last box.
            if(i<(tablesTotal-1)) {
                columnsPanel.add(Box.createVerticalStrut(2));
            }
        }
        contentPanel.add(new JScrollPane(columnsPanel),BorderLayout.CENTER);
        
        JPanel buttonPanel=new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());
        
        contentPanel.add(buttonPanel,BorderLayout.SOUTH);
        
        contentPanel.setBorder(new EmptyBorder(5,5,5,5));
        
        getContentPane().add(contentPanel);
        
        pack();
    }
    
    /**
     * Returns the live array, where index i matches model column i; after doModal the boxes hold
     * the user's choice.
     */
    public JCheckBox[] getColumnsEnabled() {
        return columns;
    }

    /**
     * By the time this listener runs, the select-all box has already toggled, so its new state is
     * copied to every box. Calling setSelected fires no action events, so checkAllUnselected must
     * be called here to update the OK button.
     */
    private void selectedUnselectAll() {
        for(int i=0;i<columns.length;i++) {
            columns[i].setSelected(selectAll.isSelected());
        }
        checkAllUnselected();
    }


    /**
     * Runs on every showing so the boxes match the model's current enabled flags, discarding
     * unaccepted edits from an earlier showing.
     */
    private void synchronizeState() {
        for(int i=0;i<table.getPojoModel().getColumns().size();i++) {
            PojoColumn c=table.getPojoModel().getColumns().get(i);
            columns[i].setSelected(c.isEnabled());
        }
        checkAllSelected();
        checkAllUnselected();
    }
    
    /**
     * ANDs every box's state; for example, three boxes with one unchecked give false. With zero
     * columns it stays true.
     */
    private void checkAllSelected() {
        boolean selectedAll=true;
        for(int i=0;i<columns.length;i++) {
            selectedAll&=columns[i].isSelected();
        }
        selectAll.setSelected(selectedAll);
        checkAllUnselected();
    }

    /**
     * OK is enabled only if some box is checked; with zero columns unselectedAll stays true and OK
     * remains disabled.
     */
    private void checkAllUnselected() {
        boolean unselectedAll=true;
        for(int i=0;i<columns.length;i++) {
            unselectedAll&=!columns[i].isSelected();
        }
        okButton.setEnabled(!unselectedAll);
    }
    
    public boolean doModal() {
        synchronizeState();
        LocationUtils.centerToParent(this);
        // The flag is set before the blocking call and only onAccept clears it, so closing the
        // window counts as a cancel.
        canceled=true;
        // Blocks until onAccept, onCancel or the window's close hides the dialog, because it was
        // made modal in init.
        setVisible(true);
        return !canceled;
        
    }

    private void onAccept() {
        canceled=false;
        setVisible(false);
    }
    
    private void onCancel() {
        canceled=true;
        setVisible(false);
    }

}
