/*
 * Runnable that deletes the cancel task's dto from the pojo model of the table held by that task's
 * owner view.
 */
package com.belnovio.cofac.nomina.ui;

class RemovePojoTask implements Runnable
{
    RemovePojoTask( CancelSeveranceTask cancelSeveranceTask )
    {
        this.owner = cancelSeveranceTask;
    }


    @Override
    public void run()
    {
        owner.owner.getTable().getPojoModel().deletePojo( owner.dto );
    }


    final CancelSeveranceTask owner;


}
