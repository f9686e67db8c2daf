/*
 * Hands a FileBundleLoader consumer the given list of files as a single bundle named "Carpeta". An
 * empty list produces an empty result rather than a bundle with no files.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.report.data.FileBundle;
import com.belnovio.cofac.report.data.FileBundleLoader;
import com.belnovio.cofac.Con.callbacks.Notifier;

import java.util.ArrayList;
import java.util.List;

class FolderListProvider implements FileBundleLoader {
	final List items;
	final ComprobantesRecibidosPanel owner;

	FolderListProvider(ComprobantesRecibidosPanel owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public List<FileBundle> findFiles(Notifier notifier) {
		List list = new ArrayList<>();
		// Zero items gives an empty list, not an empty "Carpeta" bundle.
		if (items.size() > 0) {
			FileBundle pair = new FileBundle();
			pair.setName("Carpeta");
			pair.setFiles(items);
			list.add(pair);
		}
		return list;
	}
}
