package unnamed;

/**
 * Queue entry for the searcher, contains term string, document number and
 * match count.
 */

class ScoredItem implements Comparable {
	/** Score */
	protected int score;
	/** Document containing this item */
	protected int docId;
	/** Position of this item in the text */
	protected int position;

	
	/** Length of the segment associated with this item */
	protected int length;
	
	/** Number of matches */
	protected int frequency;
	
	/** Whether this item is active */
	protected boolean active;
	
	/** Whether the order is reversed */
	protected boolean reversed;
	
	protected int depth;
	
	/** Term associated with this item */
	protected String term;
	
	/** Start field associated with this item */ 
	protected int start;

	/** End field associated with this item */
	protected int end;
	
	
	public ScoredItem(int score, int docId) {
		this.score = score;
		this.docId = docId;
	}
	
	public ScoredItem(int score, int docId, boolean active, boolean reversed) {
		this.score = score;
		this.docId = docId;
		this.active = active;
		this.reversed = reversed;
	}

	public int hashCode() {
		return score;
	}

	/**
	 * Orders by ascending score.
	 */
	public int compareTo(Object o) {
		return score - ((ScoredItem) o).score;
	}

	public String toString() {
		return "[" + term + " " + score + " " + docId + " " + length + " "
				+ frequency + " " + active + " " + reversed + "]";
	}

	/**
	 * Equality and hashCode use only the score, consistent with compareTo. Items for different
	 * docs with the same score are equal. o must be a ScoredItem.
	 */
	public boolean equals(Object o) {
		return score == ((ScoredItem) o).score;
	}
}
