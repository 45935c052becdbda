/*
 * Records one posting's offset, length, counts, integer score and an optional Document. Entries
 * compare by score, so sorting puts the lowest scores first.
 */
package unnamed;

public class PostingEntry implements Comparable {
	protected String entryName;
	protected int offset;
	protected int length;
	protected int termCount;
	protected int postingCount;
	static String entryHeader = "NGNova v1.0 Postings file. Entry name: ";
	protected int score;
	protected Document document;

	public PostingEntry() {
		this.document = null;
		this.offset = 0;
		this.length = 0;
		this.termCount = 0;
	}

	public int getScore() {
		return this.score;
	}

	public int compareTo(Object arg) {
		return (this.score - ((PostingEntry) arg).score);
	}

	public Document getDocument() {
		return this.document;
	}
}
