/*
 * Action "Modificar" for ProductForm's comment table. It starts disabled, turns on only while
 * exactly one row is selected, and then hands editing to the form's editComment().
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyCommentAction extends DefaultAction{
    final ProductForm owner;
    ModifyCommentAction(ProductForm owner) {
        // owner must be set before the superclass constructor runs init()
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar el comentario seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/note_edit.png"));

        // It stays off until the first selection event arrives.
        setEnabled(false);

        // init() reads owner.commentTable at once, so the table has to exist by the time the
        // action is created.
        owner.commentTable.getSelectionModel().addListSelectionListener(event -> {
            if(!event.getValueIsAdjusting())
                this.setEnabled(checkEnabled());
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Zero rows or a selection of 2 or more rows both disable the action.
        return owner.commentTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editComment();
    }
}
