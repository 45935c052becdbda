/*
 * Holds query results as one TermAccumulator column per field, with the fields sorted at
 * construction so that columns line up by index across sets. Postings are split by field and
 * either loaded or added into columns, depending on strategy. Sets are then combined column by
 * column through addAccumulators or mergeInto. The negated flag turns a set into its complement
 * within the index, and those methods handle it by flipping flags around a call to the opposite
 * operation. Before combining, normalize rewrites the raw scores once, guarded by finalized, with
 * the static weightMode choosing the scaling. getTopHits then collects the best candidates into a
 * bounded queue, or enumerates documents directly for a negated set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
    ** Accumulator sets are the basic computation object for posting list manipulation. They
    ** hold the output of queries as one column of term accumulators per field.
*/
public class AccumulatorSet implements Indexed, Comparator, Cloneable {
	/**
	 * Natural log of 10; saturate divides a natural log by it to get a base-10 logarithm.
	 */
	protected static final double LN10 = Math.log(10.0);
	static protected LayoutResources log = LayoutResources.getInstance();
	static protected String className = "AccumulatorSet";
	/**
	 * When true, the set stands for the index documents not in its columns; countItems, normalize,
	 * the combining methods and getTopHits all branch on it, and setNegated keeps each column's
	 * own flag in step.
	 */
	protected boolean negated;
	/**
	 * One accumulator per entry of fields at the same index. A slot stays null until postings for
	 * that field arrive, and combining two sets pairs columns by index, so both sets must share
	 * the same sorted field layout.
	 */
	protected TermAccumulator columns[];
	/**
	 * Set to 2 by the field constructor; any value other than 1 or 2 makes load and combine do
	 * nothing.
	 */
	protected int strategy;
	protected int listSize;
	protected List labels;
	protected String termNames[];
	protected TopKQueue topHeap;
	protected List includeList;
	protected List excludeList;
	protected boolean unitWeights;
	protected String label;
	protected int batchSize;
	/**
	 * Shared by every set. It picks the scaling normalize applies: 1 normalizeWeights, 2
	 * scaleWeights, 3 powerScale, 4 expScale, 5 saturate, 6 raw scores; any other value falls back
	 * to normalizeWeights.
	 */
	protected static int weightMode = 1;
	protected boolean sortOutput;
	protected float boost = 1;
	/**
	 * Scaled weights below this are dropped by setting their id to -1 and decrementing liveCount;
	 * the default of negative infinity keeps every entry.
	 */
	protected float minimumValue = Float.NEGATIVE_INFINITY;
	protected int accumulatorId;
	protected boolean reverseFlags[];
	protected boolean scoreField;
	protected QueryTerm[] queryTerms;
	protected boolean reverseOrder;
	protected boolean complete;
	/**
	 * Set once normalize has run, or when merge builds a set, so that scores are scaled only once;
	 * normalize returns at once while it is true.
	 */
	protected boolean finalized;
	protected IndexInfo index;
	/**
	 * Tuning constants for the scaling modes: minRatio sets the floor as a fraction of the norm,
	 * kneeWeight the weight reached at the knee, and exponent the power used by powerScale.
	 */
	protected static float minRatio = 0.1F;
	protected static float kneeWeight = 0.9F;
	protected static float exponent = 2.5F;
	protected FieldInfo[] fields;
	/** Empty constructor, used when merging sets. */
	private AccumulatorSet() {
		// Merged sets start complete, but merge then overwrites complete with the value gathered
		// from its inputs.
		complete = true;
	}

	/**
	 * With no query terms, or a single term named score, results are ordered by score and only
	 * that term's reverse flag is kept. Otherwise each term's first name and reverse flag become
	 * the sort keys. With a null field array no columns are created and strategy stays 0, so load
	 * and combine do nothing.
	 */
	public AccumulatorSet(FieldInfo[] fieldv, IndexInfo index, QueryTerm[] qterms, boolean output) {
		this.queryTerms = qterms;
		this.index = index;
		this.complete = true;
		this.sortOutput = output;
		if ((this.queryTerms == null) || ((this.queryTerms.length == 1) && (this.queryTerms[0].names[0].equals("score")))) {
			this.scoreField = true;
			if (this.queryTerms != null) {
				this.reverseOrder = this.queryTerms[0].reverse;
			} else {
				this.reverseOrder = false;
			}
		} else {
			this.termNames = new String[this.queryTerms.length];
			this.reverseFlags = new boolean[this.queryTerms.length];
			for (int i = 0; i < this.queryTerms.length; i++) {
				this.reverseFlags[i] = this.queryTerms[i].reverse;
				this.termNames[i] = this.queryTerms[i].names[0];
			}
		}
		if (fieldv != null) {
			// Cloned before sorting so the caller's array keeps its own order, while column i
			// always belongs to fields[i].
			this.fields = fieldv.clone();
			ArrayUtil.sort(this.fields);
			this.columns = new TermAccumulator[this.fields.length];
			this.strategy = 2;
			this.batchSize = 1;
		}
	}

	// Loading methods; strategy 1 loads postings, strategy 2 adds them.

	public void load(PostingList items) {
		// Strategy 1 loads without deflation and replaces columns; strategy 2 adds postings
		// non-strictly.
		switch (this.strategy) {
			case 1:
				this.loadPostings(items, this.batchSize, false);
				return;
			case 2:
				this.addPostings(items, this.batchSize, false);
				return;
		}
	}

	public void combine(AccumulatorSet operand) {
		// Strategy 1 intersects the operand through mergeInto; strategy 2 adds it through
		// addAccumulators.
		switch (this.strategy) {
			case 1:
				this.mergeInto(operand, this.batchSize);
				return;
			case 2:
				this.addAccumulators(operand, this.batchSize);
				return;
		}
	}

	/**
	 * Loads each field's postings into its column and resets the column to null when that field
	 * has none, so a call replaces the previous contents rather than adding to them. The whole
	 * input is rescanned once per field, so the cost grows with fields times postings.
	 */
	public void loadPostings(PostingList items, int batchSize, boolean deflate) {
		if (items.isUnsorted()) {
			normalize();
		}
		// The clone serves only as a container of the same list type and is cleared before each
		// field is gathered.
		PostingList sub = (PostingList) items.clone();
		for (int i = 0; i < this.fields.length; i++) {
			FieldInfo current = this.fields[i];
			sub.clear();
			// Rewinds the source so each field pass scans every posting from the start.
			items.reset();
			while (items.hasNext()) {
				// Fields are matched by identity, not equals, so postings must refer to the same
				// FieldInfo objects held in fields.
				if (items.currentField() == current) {
					sub.add(items.currentItem());
				}
			}
			sub.sort();
			if (sub.size() == 0) {
				this.columns[i] = null;
			} else {
				if (this.columns[i] == null) {
					this.columns[i] = new TermAccumulator(current);
				}
				this.columns[i].loadPostings(sub, batchSize, deflate);
			}
		}
	}

	/**
	 * Splits postings by field the same way as loadPostings, but hands each field's list to the
	 * column's addPostings, so repeated calls accumulate into existing columns.
	 */
	public void addPostings(PostingList items, int batchSize, boolean strict) {
		if (items.isUnsorted()) {
			normalize();
		}
		PostingList sub = (PostingList) items.clone();
		for (int i = 0; i < this.fields.length; i++) {
			FieldInfo current = this.fields[i];
			sub.clear();
			items.reset();
			while (items.hasNext()) {
				if (items.currentField() == current) {
					sub.add(items.currentItem());
				}
			}
			sub.sort();
			// A field with no postings keeps its current column, whereas loadPostings sets it to
			// null.
			if (sub.size() != 0) {
				if (this.columns[i] == null) {
					this.columns[i] = new TermAccumulator(current);
				}
				this.columns[i].addPostings(sub, batchSize, strict);
			}
		}
	}
	// Summary methods

	/**
		** Counts the items in all columns of the set; for a negated set, the documents of the index not in it.
	*/
	public int countItems() {
		if (this.columns == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i] == null) {
				continue;
			}
			// Only live entries count, because ids cleared to -1 by normalization have already
			// been taken out of liveCount.
			count += this.columns[i].buffer.liveCount;
		}
		if (this.negated == true) {
			// Example: in an index of 1000 documents, a negated set with 40 live items counts as
			// 960.
			return this.index.docCount - count;
		}
		return count;
	}

	/**
	 * Largest score among live entries across all columns. With no live entries it returns
	 * Float.MIN_VALUE, the smallest positive float.
	 */
	protected float maxWeight() {
		float max = Float.MIN_VALUE;
		for (int i = 0; i < this.columns.length; i++) {
			TermAccumulator acc = this.columns[i];
			if (acc == null) {
				continue;
			}
			for (int j = 0; j < acc.buffer.size; j++) {
				if (acc.buffer.ids[j] == -1) {
					continue;
				}
				float weight = acc.buffer.scores[j];
				if (weight > max) {
					max = weight;
				}
			}
		}
		return max;
	};
	// Set processing methods

	/**
		** Merges several sets into one. This basic accumulation set is trivially merged by
		** concatenating the fields and columns of the sets.
	*/
	public static AccumulatorSet merge(AccumulatorSet[] sets) {
		// A single set is returned as is, not copied, and is not normalized here.
		if (sets.length == 1) {
			return sets[0];
		}
		// The result takes its query terms, sort keys and index from the first set only.
		AccumulatorSet result = new AccumulatorSet();
		result.queryTerms = sets[0].queryTerms;
		result.reverseFlags = sets[0].reverseFlags;
		result.termNames = sets[0].termNames;
		result.reverseOrder = sets[0].reverseOrder;
		result.scoreField = sets[0].scoreField;
		result.index = sets[0].index;
		// Merge the columns of the argument sets in their sequential order.
		List fieldList = new ArrayList();
		List columnList = new ArrayList();
		int size = 0;
		boolean complete = false;
		boolean negated = false;
		for (int i = 0; i < sets.length; i++) {
			AccumulatorSet acc = sets[i];
			// Sets without fields add no columns and do not affect the complete or negated flags.
			if ((acc.fields == null) || (acc.fields.length == 0)) {
				continue;
			}
			// Each set is normalized before its columns are shared, and the result is marked
			// finalized so that they are not normalized again.
			acc.normalize();
			// The result is complete if any contributing set is, and negated if any contributing
			// set is.
			if (acc.complete == true) {
				complete = true;
			}
			if (acc.negated == true) {
				negated = true;
			}
			for (int j = 0; j < acc.fields.length; j++) {
				fieldList.add(acc.fields[j]);
				// Columns are shared by reference, not cloned, so later changes made through the
				// merged set also reach the source sets.
				columnList.add(acc.columns[j]);
			}
		}
		result.complete = complete;
		result.negated = negated;
		result.finalized = true;
		result.fields = new FieldInfo[fieldList.size()];
		result.columns = new TermAccumulator[columnList.size()];
		fieldList.toArray(result.fields);
		columnList.toArray(result.columns);
		return result;
	}
	// Normalization methods; the default mode is normalizeWeights.

	protected void normalize() {
		if (this.finalized == true) {
			return;
		}
		// If the set is negated all operations have to be refactored in four cases, add / merge (for sets) and inc / accum (clause adding).
		if (this.negated == true) {
			this.finalized = true;
		return;
		}
		if (this.columns == null) {
			this.finalized = true;
		return;
		}
		// With unit weights every buffer slot, live or not, is set to 1 and no weight mode runs.
		if (this.unitWeights == true) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				}
				for (int j = 0; j < acc.buffer.size; j++) {
					acc.buffer.scores[j] = 1;
				}
			}
			this.finalized = true;
			return;
		}
		// Normalize column weights with the selected weight mode.
		switch (weightMode) {
			case 1:
				this.normalizeWeights();
				break;
			case 2:
				this.scaleWeights();
				break;
			case 3:
				this.powerScale();
				break;
			case 4:
				this.expScale();
				break;
			case 5:
				this.saturate();
				break;
			case 6:
				// Doing nothing here, raw scores will be returned.
				break;
			default:
				this.normalizeWeights();
				break;
		}
		this.finalized = true;
	}
	/** Normalize the weights to [0-1]
	* If the largest weight exceeds the expected norm, all weights are divided by it. Otherwise weights up to the knee
	* are divided by the floor and those above it are scaled linearly towards 1, capped at 1. Weights below the
	* minimum value are dropped.
	*/
	protected void normalizeWeights() {
		// Takes the largest column peak across all columns as max before deriving the norm.
		float max = Float.MIN_VALUE;
		for (int i = 0; i < this.columns.length; i++) {
			TermAccumulator acc = this.columns[i];
			if (acc == null) {
				continue;
			}
			if (acc.peak > max) {
				max = acc.peak;
			}
		}
		// Norm is log(docCount) times max*scale/(2*max+scale). Example: docCount 1000 (log about
		// 6.91), max 2 and scale 4 give 8/8 = 1, so norm is about 6.91.
		float norm = (float) Math.log(this.index.docCount) * (max * this.index.scale / ((2 * max) + this.index.scale));
		float top = this.maxWeight();
		// When the top live weight exceeds the norm, every live weight is divided by that top, so
		// the top becomes 1; minimumValue drops nothing in this branch.
		if (top > norm) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				};
				for (int j = 0; j < acc.buffer.size; j++) {
					if (acc.buffer.ids[j] != -1) {
						acc.buffer.scores[j] /= top;
					}
				}
			}
			return;
		}
		// Piecewise linear scaling: below the knee divide by the floor, above it rise from kneeWeight towards 1.
		float floor = minRatio * norm;
		float scale = 1 - kneeWeight;
		float knee = kneeWeight * floor;
		float range = norm * (1 - minRatio * kneeWeight);
		for (int i = 0; i < this.columns.length; i++) {
			TermAccumulator acc = this.columns[i];
			if (acc == null) {
				continue;
			} for (int j = 0; j < acc.buffer.size; j++) {
				if (acc.buffer.ids[j] != -1) {
					float raw = acc.buffer.scores[j];
					// The two pieces meet at 0.9 at the knee and reach 1 at raw = norm. Example:
					// norm 6.91 gives a floor of 0.691, a knee of 0.622 and a range of about 6.29.
					// A raw score of 0.5 is below the knee and becomes 0.5/0.691 = 0.72. A raw
					// score of 3.0 becomes 0.9 + (3.0-0.622)/6.29*0.1, about 0.94.
					float weight = (raw > knee) ? (kneeWeight + (raw - knee) / range * scale) : (raw / floor);
					// A dropped entry gets id -1 and leaves liveCount, but its score stays as it
					// was.
					if (weight < this.minimumValue) {
						acc.buffer.ids[j] = -1;
						acc.buffer.liveCount--;
					} else {
						acc.buffer.scores[j] = (weight > 1.0f) ? 1.0f : weight;
					}
				}
			}
		}
		}

		/**
		 * Divides every live weight by the same norm as normalizeWeights, without capping, so
		 * weights above the norm end up above 1; results under minimumValue are dropped.
		 */
		protected void scaleWeights() {
			float max = Float.MIN_VALUE;
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				}
				if (acc.peak > max) {
					max = acc.peak;
				}
			}

			float norm = (float) Math.log(this.index.docCount) * (max * this.index.scale / ((2 * max) + this.index.scale));

			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				};
				for (int j = 0; j < acc.buffer.size; j++) {
					if (acc.buffer.ids[j] != -1) {
						float weight = acc.buffer.scores[j] / norm;
						if (weight < this.minimumValue) {
							acc.buffer.ids[j] = -1;
							acc.buffer.liveCount--;
						} else {
							acc.buffer.scores[j] = weight;
						}
					}
				}
			}
			return;
		}

		/**
		 * Divides by the same norm and raises the result to exponent. Example: a raw score equal
		 * to half the norm becomes 0.5^2.5, about 0.18, so weights under the norm are pushed
		 * toward 0.
		 */
		protected void powerScale() {
			float max = Float.MIN_VALUE;
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				}
				if (acc.peak > max) {
					max = acc.peak;
				}
			}
			float norm = (float) Math.log(this.index.docCount) * (max * this.index.scale / ((2 * max) + this.index.scale));
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				};
				for (int j = 0; j < acc.buffer.size; j++) {
					if (acc.buffer.ids[j] != -1) {
						float weight = (float) Math.pow((acc.buffer.scores[j] / norm), exponent);
						if (weight < this.minimumValue) {
							acc.buffer.ids[j] = -1;
							acc.buffer.liveCount--;
						} else {
							acc.buffer.scores[j] = weight;
						}
					}
				}
			}
			return;
		}

		/**
		 * Maps each live score s to e^s/(1+e^s), the logistic function, so 0 becomes 0.5 and
		 * larger scores approach 1.
		 */
		protected void expScale() {
			float max = Float.MIN_VALUE;
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				}
				if (acc.peak > max) {
					max = acc.peak;
				}
			}
			float norm = minRatio * (float) Math.log(this.index.docCount) * (max * this.index.scale / ((2 * max) + this.index.scale));
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				};
				for (int j = 0; j < acc.buffer.size; j++) {
					if (acc.buffer.ids[j] != -1) {
						float ex = (float) Math.exp(acc.buffer.scores[j]);
						float weight = ex / (1 + ex);
						if (weight < this.minimumValue) {
							acc.buffer.ids[j] = -1;
							acc.buffer.liveCount--;
						} else {
							acc.buffer.scores[j] = weight;
						}
					}
				}
			}
			return;
		}

		/**
		 * Maps each live score s to 1 - e^(-s/r). Here r is 1 unless the top live weight is at
		 * least 10, in which case r is the power of ten at or below that top.
		 */
		protected void saturate() {
			float minWeight = Float.MAX_VALUE;
			float maxWeight = Float.MIN_VALUE;
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				}
				for (int j = 0; j < acc.buffer.size; j++) {
					if (acc.buffer.ids[j] == -1) {
						continue;
					}
					float weight = acc.buffer.scores[j];
					if (weight < minWeight) {
						minWeight = weight;
					}
					if (weight > maxWeight) {
						maxWeight = weight;
					}
				}
			}
			float r = 1;
			if (maxWeight >= 10) {
				// Example: a top weight of 250 has log10 of 2.4, floored to 2, so r = 100; a score
				// of 100 then maps to 1 - e^-1, about 0.63, and 250 maps to about 0.92.
				r = (float) Math.pow(10.0, Math.floor(Math.log(maxWeight) / LN10));
			}
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator acc = this.columns[i];
				if (acc == null) {
					continue;
				};
				for (int j = 0; j < acc.buffer.size; j++) {
					if (acc.buffer.ids[j] != -1) {
						float weight = 1 - (float) Math.exp(-(acc.buffer.scores[j] / r));
						if (weight < this.minimumValue) {
							acc.buffer.ids[j] = -1;
							acc.buffer.liveCount--;
						} else {
							acc.buffer.scores[j] = weight;
						}
					}
				}
			}
			return;
		}
		/**
		 * Adds another set column by column, pairing columns by index. If either set is finalized,
		 * both are normalized first, and the finalized guard makes that a no-op for a set already
		 * done. Negated operands are routed through mergeInto with flags flipped for the call.
		 */
		public void addAccumulators(AccumulatorSet acums, int batchSize) {
			if ((this.finalized == true) || (acums.finalized == true)) {
				this.normalize();
				acums.normalize();
			}
			if ((this.negated == false) && (acums.negated == false)) {
				for (int i = 0; i < this.fields.length; i++) {
					TermAccumulator a = this.columns[i];
					TermAccumulator b = acums.columns[i];
					if (b == null) {
						continue;
					}
					if (a == null) {
						// A column missing here takes a clone of the operand's, so the two sets do
						// not share buffers.
						this.columns[i] = (TermAccumulator) b.clone();
					} else {
						this.columns[i].addInto(b, batchSize);
					}
				}
				return;
			} else if ((this.negated == false) && (acums.negated == true)) {
				// This set positive and the operand negated: mergeInto runs with the flags
				// swapped, and afterwards both sets end up negated.
				this.setNegated(true);
				acums.setNegated(false);
				this.mergeInto(acums, batchSize);
				this.setNegated(true);
				acums.setNegated(true);
				return;
			} else if ((this.negated == true) && (acums.negated == false)) {
				// This set negated and the operand positive: mergeInto runs with this set positive
				// and the operand negated; afterwards this set is negated again and the operand
				// positive.
				this.setNegated(false);
				acums.setNegated(true);
				this.mergeInto(acums, batchSize);
				this.setNegated(true);
				acums.setNegated(false);
				return;
			} else if ((this.negated == true) && (acums.negated == true)) {
				// Both negated: mergeInto runs on the positive forms and both sets are marked
				// negated again.
				this.setNegated(false);
				acums.setNegated(false);
				this.mergeInto(acums, batchSize);
				this.setNegated(true);
				acums.setNegated(true);
				return;
			}
			this.complete = this.complete || acums.complete;
			this.sortOutput = this.sortOutput || acums.sortOutput;
		}
	/**
	 * Intersects another set into this one. When both are negated, it adds the positive forms
	 * instead and marks both negated again, matching NOT a AND NOT b = NOT (a OR b). Otherwise it
	 * combines column by column and then marks this set positive.
	 */
	public void mergeInto(AccumulatorSet acums, int batchSize) {
		if ((this.finalized == true) || (acums.finalized == true)) {
			this.normalize();
			acums.normalize();
		}
		if ((this.negated == true) && (acums.negated == true)) {
			this.setNegated(false);
			acums.setNegated(false);
			this.addAccumulators(acums, batchSize);
			this.setNegated(true);
			acums.setNegated(true);
		} else {
			for (int i = 0; i < this.fields.length; i++) {
				TermAccumulator a = this.columns[i];
				TermAccumulator b = acums.columns[i];
				if (a == null) {
					if (this.negated == true) {
						// A column missing here is borrowed by reference from the operand only
						// when this set is negated.
						this.columns[i] = b;
					}
				} else if (b == null) {
					if (acums.negated == false) {
						// A column missing in a positive operand clears this set's column, which
						// keeps the intersection.
						this.columns[i] = null;
					}
				} else {
					this.columns[i].mergeInto(b, batchSize);
				}
			}
			this.setNegated(false);
			this.complete = this.complete || acums.complete;
			this.sortOutput = this.sortOutput || acums.sortOutput;
		}
	}

	/**
	 * Orders by accumulator id, ascending.
	 */
	public int compare(Object x, Object y) {
		return ((Indexed) x).getAccumulatorId() - ((Indexed) y).getAccumulatorId();
	}

	/**
	 * Equality rests only on the accumulator id, compared with any Indexed object.
	 */
	public boolean equals(Object arg) {
		if (this.accumulatorId == ((Indexed) arg).getAccumulatorId()) {
			return true;
		} else {
			return false;
		}
	}

	public int getAccumulatorId() {
		return this.accumulatorId;
	}

	public void setAccumulatorId(int id) {
		this.accumulatorId = id;
	}
	/**
	 * Divides every buffer slot, live or not, by the given norm, then marks the set finalized so
	 * normalize will not rescale it later.
	 */
	protected void normalizeWeights(float norm) {
		if (this.columns != null) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator column = this.columns[i];
				if (column == null) {
					continue;
				}
				for (int j = 0; j < column.buffer.size; j++) {
					column.buffer.scores[j] /= norm;
				}
			}

		}
		this.finalized = true;
	}

	/**
	 * Normalizes first so the ratio applies to scaled weights. A negated set has no scores of its
	 * own, so the ratio goes into boost, which selectTop uses as each candidate's weight.
	 */
	protected void multiplyWeights(float ratio) {
		this.normalize();
		if (this.negated == true) {
			this.boost *= ratio;
			return;
		}
		if (this.columns == null) {
			return;
		}
		for (int i = 0; i < this.columns.length; i++) {
			TermAccumulator column = this.columns[i];
			if (column == null) {
				continue;
			}
			for (int j = 0; j < column.buffer.scores.length; j++) {
				column.buffer.scores[j] *= ratio;
			}
		}
	}

	/**
	 * Prints each column on its own line, followed by the labels list and a negative marker for
	 * negated sets.
	 */
	public String toString() {
		if (this.columns == null) {
			return "empty";
		};
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < this.columns.length; i++) {
			TermAccumulator column = this.columns[i];
			result.append((i > 0 ? "\n" : "") + column);
		}
		result.append(" columns: " + this.labels + (this.negated == true ? " negative" : ""));
		return result.toString();
	}

	/**
	 * Finds a field's column by identity and creates an empty one, inheriting the set's negated
	 * flag, when the slot is null. Returns null for a field this set does not hold.
	 */
	protected TermAccumulator columnFor(FieldInfo field) {
		for (int i = 0; i < this.fields.length; i++) {
			if (this.fields[i] == field) {
				if (this.columns[i] == null) {
					this.columns[i] = new TermAccumulator(this.fields[i]);
					this.columns[i].negated = this.negated;
				}
				return this.columns[i];
			}
		}
		return null;
	}

	/**
	 * Copies the columns array and clones each column, so the copy can be rescaled or merged
	 * without altering this set; fields, labels and query terms stay shared.
	 */
	public Object clone() {
		AccumulatorSet clone;
		try {
			clone = (AccumulatorSet) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		if (this.columns != null) {
			clone.columns = new TermAccumulator[this.columns.length];
			for (int i = 0; i < this.columns.length; i++) {
				if (this.columns[i] == null) {
					continue;
				}
				clone.columns[i] = (TermAccumulator) this.columns[i].clone();
			}
		}
		return clone;
	}

	/**
	 * Returns the hits ranked from start to start+numhits-1, or null when there are no columns or
	 * no candidates.
	 */
	public Hit[] getTopHits(int start, int numhits) {
		if (this.columns == null) {
			return null;
		}
		int total = this.countItems();
		// The number of hits is limited to what is left after start, none when start exceeds the
		// total.
		if (numhits > total - start) {
			// Example: with a total of 25 and start 20, a request for 10 becomes 5; with start 30
			// it becomes 0.
			numhits = Math.max(total - start, 0);
		}
		if (this.negated == true) {
			return this.selectTop(start, numhits);
		}
		// The queue keeps the start+numhits best candidates that the columns offer, filtered by
		// the include and exclude lists.
		this.topHeap = new TopKQueue(start + numhits);
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i] == null) {
				continue;
			}
			this.columns[i].collect(this.topHeap, this.excludeList, this.includeList, start + numhits, this.scoreField, this.reverseOrder, this.termNames, this.reverseFlags);
		};
		if (this.topHeap.size() == 0) {
			return null;
		} Hit[] result;
		if (this.topHeap.size() > numhits) {
			result = new Hit[numhits];
		} else {
			result = new Hit[this.topHeap.size()];
		}
		// The queue's top is its weakest candidate, as selectTop's replacement test shows, so pops
		// fill the array from the end and leave it best-first. Only numhits are popped, so the
		// best start candidates stay in the queue unread, which skips the earlier pages.
		for (int i = result.length - 1; i >= 0; i--) {
			Candidate c = (Candidate) this.topHeap.pop();
			result[i] = new Hit(c);
			result[i].sortOutput = this.sortOutput;
		}
		return result;
	}

	/**
	 * Enumerates a negated set's documents directly. For each field, the excluded documents are
	 * the ids live in its column plus the field's deleted filter. Every other id from 1 to
	 * field.size() that the column's postings match becomes a hit with weight boost.
	 */
	protected Hit[] selectTop(int start, int number) {
		DocSet[] filters = this.buildBitSets();
		// Score ordering: hits come out in document order. The first start unfiltered ids are
		// skipped, whether they match or not, and enumeration stops once number hits are found, so
		// no queue is needed.
		if (this.queryTerms == null || (this.queryTerms.length == 1 && this.queryTerms[0].names[0].equals("score"))) {
			List inverse = new ArrayList();
			int total = 0;
			int seen = 0;
			for (int j = 0; j < this.fields.length && total < number; j++) {
				FieldInfo field = this.fields[j];
				TermAccumulator col = this.columns[j];
				if (col == null) {
					col = new TermAccumulator(field);
					col.label = this.label;
				}
				TermPostings[] posts = col.postingsFor(this.excludeList, this.includeList);
				DocSet deleted = field.getFilter();
				DocSet filter = filters[j];
				if (deleted != null) {
					// Deleted documents are folded into the per-call DocSet from buildBitSets.
					filter.or(deleted);
				}
				for (int i = 1; i <= field.size() && total < number; i++) {
					if (filter == null || !filter.contains(i)) {
						if (seen >= start) {
							if (col.matches(posts, i)) {
								Candidate candidate = new Candidate(col, i, 0);
								candidate.weight = 1 * this.boost;
								inverse.add(candidate);
								total++;
							}
						}
						seen++;
					}
				}
			}
			if (inverse.size() == 0) {
				return null;
			}
			Hit[] result = new Hit[inverse.size()];
			for (int i = 0; i < result.length; i++) {
				Candidate c = (Candidate) inverse.get(i);
				result[i] = new Hit(c);
			}
			return result;
		} else {
			// Term ordering: every unfiltered id is considered, and a bounded queue keeps the
			// start+number best by the sort keys.
			this.topHeap = new TopKQueue(start + number);
			Candidate seed = null;
			for (int j = 0; j < this.fields.length; j++) {
				FieldInfo field = this.fields[j];
				DocSet deleted = field.getFilter();
				DocSet filter = filters[j];
				if (deleted != null) {
					filter.or(deleted);
				}
				TermAccumulator col = this.columns[j];
				if (col == null) {
					col = new TermAccumulator(field);
				}
				TermPostings[] posts = col.postingsFor(this.excludeList, this.includeList);
				for (int i = 1; i <= field.size(); i++) {
					if (filter == null || !filter.contains(i)) {
						// A single Candidate is reused as a probe. It is handed to the queue when
						// pushed, which sets seed to null, and otherwise recycled, including the
						// candidate evicted by a replacement.
						if (seed == null) {
							seed = new Candidate(this.columns[j], i, 1 * this.boost);
						} else {
							seed.docId = i;
							seed.weight = 1 * this.boost;
						}
						seed.field = field;
						seed.label = field.getName();
						seed.setSortKeys(this.reverseFlags, this.termNames);
						if (this.topHeap.size() < (start + number)) {
							if (col.matches(posts, i)) {
								this.topHeap.push(seed);
								seed = null;
							}
						} else {
							Candidate top = (Candidate) this.topHeap.peek();
							// The weakest queued candidate is replaced only when the probe ranks
							// above it and also matches the postings.
							if ((top.compareTo(seed) < 0) && col.matches(posts, i)) {
								Candidate c = (Candidate) this.topHeap.pop();
								this.topHeap.push(seed);
								seed = c;
							}
						}
					}
				}
			}
			if (this.topHeap.size() == 0) {
				return null;
			}
			Hit[] result;
			if (this.topHeap.size() > number) {
				result = new Hit[number];
			} else {
				result = new Hit[this.topHeap.size()];
			}
			for (int i = result.length - 1; i >= 0; i--) {
				Candidate c = (Candidate) this.topHeap.pop();
				result[i] = new Hit(c);
			}
			return result;
		}
	}

	/**
	 * Builds one DocSet of live ids per column. All slots stay null when columns is null, and a
	 * null column yields an empty set.
	 */
	protected DocSet[] buildBitSets() {
		DocSet[] result = new DocSet[this.fields.length];
		if (this.columns == null) {
			return result;
		}
		for (int j = 0; j < this.columns.length; j++) {
			TermAccumulator col = this.columns[j];
			result[j] = new DocSet();
			if (col == null) {
				continue;
			};
			for (int i = 0; i < col.buffer.size; i++) {
				if (col.buffer.ids[i] != -1) {
					result[j].add(col.buffer.ids[i]);
				}
			}
		};
		return result;
	}

	/**
	 * Applies the flag to every existing column; columns created later get it from columnFor.
	 */
	public void setNegated(boolean flag) {
		this.negated = flag;
		if (this.columns != null) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator column = this.columns[i];
				if (column == null) {
					continue;
				}
				column.negated = flag;
			}
		}
	}

	/**
	 * Applies the flag to the set and to every existing column; normalize then writes 1 into every
	 * score while it is set.
	 */
	protected void setUnitWeights(boolean flag) {
		this.unitWeights = flag;
		if (this.columns != null) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator column = this.columns[i];
				if (column == null) {
					continue;
				}
				column.unitWeights = flag;
			}
		}
	}

	/**
	 * listSize records the label count, and every existing column shares the same list object.
	 */
	protected void setLabels(List labels) {
		this.listSize = labels.size();
		this.labels = labels;
		if (this.columns != null) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator column = this.columns[i];
				if (column == null) {
					continue;
				}
				column.labels = labels;
			}
		}
		return;
	}

	public void setLabel(String label) {
		this.label = label;
		if (this.columns != null) {
			for (int i = 0; i < this.columns.length; i++) {
				TermAccumulator column = this.columns[i];
				if (column == null) {
					continue;
				}
				column.label = label;
			}
		}
		return;
	}
}
