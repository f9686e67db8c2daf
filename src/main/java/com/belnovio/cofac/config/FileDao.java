/*
 * Extends FileService with operations that save, replace, date-stamp, clear and delete byte
 * content addressed by an int id.
 */
package com.belnovio.cofac.config;

import com.belnovio.cofac.report.file.FileService;

import java.util.Date;

public interface FileDao extends FileService {

	int saveFile(String mediaType, byte[] bytes);
	
	void deleteFile(int id);
	
	void saveFileWithDate(int id, Date date, byte[] data);

	void saveFileForId(int id, byte[] data);
	
	void clearFile(int id);

}
