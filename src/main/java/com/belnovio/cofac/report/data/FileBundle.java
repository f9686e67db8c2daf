/*
 * Mutable bean pairing a name with a list of files; the setter stores the given list itself.
 */
package com.belnovio.cofac.report.data;

import java.io.File;
import java.util.List;

public class FileBundle {

  String name;

  List<File> files;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<File> getFiles() {
    return files;
  }

  public void setFiles(List<File> files) {
    this.files = files;
  }

}
