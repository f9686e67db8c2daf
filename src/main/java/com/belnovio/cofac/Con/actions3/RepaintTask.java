package com.belnovio.cofac.Con.actions3;

/**
 * Repaints the table reached through the owner's owner.
 */
class RepaintTask implements Runnable
{
    final CobrarTask owner;

    RepaintTask(CobrarTask owner)
    {
        this.owner = owner;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
        this.owner.owner.getTable().repaint();
    }
}
