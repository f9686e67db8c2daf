/*
 * Renders a branch item as text by its alias, for components that take a TextProvider.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.ui.TextProvider;

class BranchAliasFormatter implements TextProvider {

    final TerminalForm owner;
    
    BranchAliasFormatter(TerminalForm owner) {
        this.owner = owner;
    }
    
    public String formatBranch(SucursalDto item) {
        return item.getAlias();
    }

    @Override
    public String text(Object item) {
        // Any item that is not a SucursalDto causes a ClassCastException.
        return formatBranch((SucursalDto) item);
    }

}
