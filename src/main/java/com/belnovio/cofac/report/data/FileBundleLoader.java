/*
 * Declares one method that returns file bundles, given a Notifier parameter.
 */
package com.belnovio.cofac.report.data;

import com.belnovio.cofac.Con.callbacks.Notifier;

import java.util.List;

public interface FileBundleLoader {

  List<FileBundle> findFiles(Notifier progressMonitor);

}
