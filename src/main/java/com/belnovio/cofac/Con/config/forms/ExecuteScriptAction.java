/*
 * Reuses the accept action's behaviour for GroovyScriptDialog but relabels its button and tooltip
 * as running the script.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.AcceptAction;

import javax.swing.Action;

public class ExecuteScriptAction extends AcceptAction {

    final GroovyScriptDialog owner;
    
    protected ExecuteScriptAction(GroovyScriptDialog owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    protected void init() {
        // The superclass setup runs first so these two values replace its defaults.
        super.init();
        putValue(Action.NAME, "Ejecutar");
        putValue(Action.SHORT_DESCRIPTION, "Ejecutar script");
    }
    
}
