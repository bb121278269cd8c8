/*
 * Feeds corpus docs to MALLET's pipeline one at a time, in list order, as Instances whose data and
 * source are the doc text and whose name is the doc id; next assumes hasNext returned true.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg.cluster;

import cc.mallet.types.Instance;

import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;

import java.util.Iterator;
import java.util.List;

public class DocIterator implements Iterator<Instance> {

	private List<RetrievalDoc> docs;
	int nextIndx = 0;

	public DocIterator(List<RetrievalDoc> docs) {
		this.docs = docs;
	}

	@Override
	public boolean hasNext() {
		return nextIndx >= 0 && nextIndx < this.docs.size();
	}

	@Override
	public Instance next() {
		RetrievalDoc doc = this.docs.get(nextIndx);
		Instance instance = new Instance(doc.getDocText(), null,
				doc.getDocId().toString(), doc.getDocText());

		nextIndx++;

		return instance;
	}
}
