/*
 * Background task that downloads a URL into a temporary file while reporting progress, then hands
 * the file to the owning panel's parseCsv. The dialog cannot be cancelled while connecting and can
 * be once data flows. Closing it stops the loop, deletes the partial file and skips parsing. When
 * parseCsv returns true, a ResetTaskSecond is passed to SwingInvoker. Any exception is rethrown
 * unchecked, and the dialog is finished on every path.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.gui.panel.dialog.ProgressDialog;
import com.belnovio.cofac.accounting2.SwingInvoker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

class FileDownloader implements Runnable {

  FileDownloader(CsdListPanel owner,String url, ProgressDialog progress) {
    this.owner = owner;
    this.url = url;
    this.progress = progress;
  }

  final String url;
  final ProgressDialog progress;
  final CsdListPanel owner;

  @Override
  public void run() {
    // This pauses half a second before the first dialog update; the panels here start the worker
    // thread before calling start on the dialog.
    try { Thread.sleep(500); }catch (InterruptedException ignored) {}
    BufferedInputStream fileInput = null;
    BufferedOutputStream fileOutput = null;
    try{
      URL downloadUrl=new URL(url);
      //Descarga de archivo con monitoreo del estado de la descarga
      File tempFile = File.createTempFile("cofac_", ".txt");
      tempFile.deleteOnExit();
      progress.setMessage("Conectando...");
      progress.setCancelable(false);
      URLConnection u = downloadUrl.openConnection();
      long total  = u.getContentLengthLong();
      double nRead = 0;
      fileInput = new BufferedInputStream(u.getInputStream());
      fileOutput = new BufferedOutputStream(new FileOutputStream(tempFile), 1024);
      int b = 0;
      byte []byteChunk = new byte[16*1024];
      progress.setMessage("Descargando...");
      progress.setCancelable(true);
      boolean cancelled=false;
      // A known length gives a bar from 0 to 100 percent. URLConnection reports an unknown length
      // as -1, and any length of zero or less switches the bar to indeterminate.
      if(total>0) {
        progress.setIndeterminate(false);
        progress.setMaximum(100);
        progress.setValue(0);
      }else{
        progress.setIndeterminate(true);
      }
      while ((b = fileInput.read(byteChunk, 0, byteChunk.length)) >= 0) {
        nRead+= b;
        fileOutput.write(byteChunk, 0, b);
        if( total>0) {
          // nRead is a double, so nRead*100 cannot overflow; for example, 512000 bytes of 2048000
          // gives 25.
          progress.setValue((int)(nRead*100/total));
        }
        // Cancellation is detected after each chunk is written, by the dialog no longer being
        // visible.
        if(!progress.isVisible()){
          cancelled=true;
          break;
        }
        progress.setMessage("Descargando: "+((int)(nRead/1024) +" kb"));
      }
      fileOutput.flush(); ;
      fileOutput.close(); fileOutput = null;
      fileInput.close(); fileInput = null;
      if(cancelled){
        FileUtils.deleteQuietly(tempFile);
        return;
      }
      if(owner.parseCsv(tempFile,progress)) {
        SwingInvoker.invoke(new ResetTaskSecond(this));
      }
    }catch(Exception ex){
      throw new RuntimeException(ex);
    }finally{
      progress.finish();
    }
  }
}
