/*
 * Answers every findFiles call with a list holding only the bundle given at construction, so a
 * single prepared bundle can be passed where a loader is expected. The notifier is not consulted.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.report.data.FileBundle;
import com.belnovio.cofac.report.data.FileBundleLoader;
import com.belnovio.cofac.Con.callbacks.Notifier;
import com.belnovio.common.util.CollectionUtils;

import java.util.List;

class SingleItemProvider implements FileBundleLoader {
	final FileBundle item;
	final ComprobantesRecibidosPanel owner;

	SingleItemProvider(ComprobantesRecibidosPanel owner, FileBundle item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public List<FileBundle> findFiles(Notifier notifier) {
		return CollectionUtils.toList(new FileBundle[]{item});
	}
}
