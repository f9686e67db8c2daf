/*
 * Runnable that removes the owning task's settlement from the pojo model of the controller's
 * table, reaching both through the CancelSettlementTask fields.
 */
package com.belnovio.cofac.nomina.ui;

class DeletePojoTask implements Runnable
{
    DeletePojoTask( CancelSettlementTask settlementTask )
    {
        this.owner = settlementTask;
    }


    @Override
    public void run()
    {
        owner.controller.getTable().getPojoModel().deletePojo( owner.settlement );
    }


    final CancelSettlementTask owner;


}
