/*
 * Runnable that makes the given frame visible; the launcher queues it after sizing and centering
 * the frame.
 */
package com.belnovio.cofac;

import com.belnovio.cofac.main.MainFrame;

final class ShowFrameTask implements Runnable
{
    final MainFrame frame;

    ShowFrameTask(MainFrame frame)
    {
        this.frame = frame;
    }

    public void run()
    {
        frame.setVisible(true);
    }

}
