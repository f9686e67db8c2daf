/*
 * Runnable that calls reset() on the owner field of the given FileImportTask when run.
 */
package com.belnovio.cofac.Con.actions3;

class ResetRunnable implements Runnable
{
    final FileImportTask owner;
    
    ResetRunnable(FileImportTask pt)
    {
        owner = pt;
    }

    @Override
    public void run()
    {
        owner.owner.reset();
    }
}
