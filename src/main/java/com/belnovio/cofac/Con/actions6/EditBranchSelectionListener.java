/*
 * Re-checks whether an EditBranchAction is enabled each time the branch table's selection settles.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EditBranchSelectionListener implements ListSelectionListener  {

    final EditBranchAction action;

    EditBranchSelectionListener( final EditBranchAction action ) {
        super();
        this.action = action;
    }

    @Override
    public void valueChanged( final ListSelectionEvent e ) {
        // Intermediate events, such as those during a drag, are skipped; only the final event
        // triggers a re-check.
        if ( !e.getValueIsAdjusting() ) {
            this.action.setEnabled( action.checkEnabled() );
        }
    }

}
