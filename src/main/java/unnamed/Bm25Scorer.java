package unnamed;

/** Implements the BM25 (Okapi) scoring function. */

public class Bm25Scorer implements Scorer {

	/** Partition queries are expected to be over */
	protected FieldInfo partition;
	
	protected IndexInfo stats;
	
	protected float idfWeight;
	
	/**
	 * freq divided by (freq plus twice the field length over the average length), scaled by
	 * idfWeight.
	 */
	public float score(int doc, int freq) {
		return freq / (2 * partition.getLength(doc) / 
				stats.avgLength + freq) * idfWeight;
	}
	
	public void prepare(BreakOption option, IndexInfo info) {
		stats = info;
		partition = option.getField();
		int docFreq = option.getDocFreq();
		int N = stats.docCount;
		// Weight falls as docFreq rises toward the document count.
		idfWeight = (float) Math.log(
				((2 * N + 1) - docFreq + 0.5f) / (docFreq + 0.5f));
	}

}
