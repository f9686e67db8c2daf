/*
 * Private root of a CofacTreeTableModel, holding a reference to its owning model and printing as
 * "root".
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.cofac.dto.tree.CofacTreeNode;

final class RootTreeNode extends CofacTreeNode {

    final CofacTreeTableModel owner;

    RootTreeNode(CofacTreeTableModel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "root";
    }

}
