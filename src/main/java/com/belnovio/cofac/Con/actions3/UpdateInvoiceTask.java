package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;

/**
 * Pushes the changed invoice into the panel's table model.
 */
class UpdateInvoiceTask implements Runnable
{
    final CancelarTimbradoTask owner;
    final IngresoDto invoice;

    UpdateInvoiceTask(CancelarTimbradoTask owner, IngresoDto invoice)
    {
        this.owner = owner;
        this.invoice = invoice;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        // The panel table must exist when this runs.
        this.owner.owner.getTable().getPojoModel().updatePojo(this.invoice);
    }
}
