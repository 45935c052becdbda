/*
 * Describes one operator taken from a Vocabulary: its text, index, arity, category and precedence
 * and position. Each constructor first fills placeholders, then overwrites all of them before
 * returning. Arity, category index and category name are always looked up from the operator index.
 * The constructors differ only in where the text and index come from and in how precedence and
 * position are set.
 */
package unnamed;

public class Operator {
	private final Vocabulary vocabulary;
	String text;
	int operatorIndex;
	int arity;
	int categoryIndex;
	String categoryName;
	int precedence;
	int position;

	/**
	 * Returns the operator text, either the vocabulary name or the name passed in.
	 */
	@Override
	public synchronized String toString() {
		return (this.text);
	}

	/**
	 * Takes the text from the vocabulary's names table, and the position argument sets both
	 * precedence and position.
	 */
	public Operator(Vocabulary vocabulary, int operatorIndex, int position) {
		this.vocabulary = vocabulary;
		this.text = "undefinedOperator";
        this.operatorIndex = -1;
        this.arity = -1;
        this.categoryIndex = -1;
        this.categoryName = "undefinedOperator";
        this.precedence = 0;
        this.position = 0;

		// The operator index must lie within the vocabulary's names array, or this lookup throws
		// ArrayIndexOutOfBoundsException before any field is filled.
		this.text = this.vocabulary.names[operatorIndex];
		this.operatorIndex = operatorIndex;
		this.arity = this.vocabulary.arity(this.operatorIndex);
		this.categoryIndex = this.vocabulary.categoryIndex(this.operatorIndex);
		this.categoryName = this.vocabulary.categoryNames[this.categoryIndex];
		this.precedence = position;
		this.position = position;
	}

	/**
	 * The caller supplies the text, precedence and position separately.
	 */
	public Operator(Vocabulary vocabulary, int operatorIndex, String operatorName, int precedence, int position) {
		this.vocabulary = vocabulary;
		this.text = "undefinedOperator";
        this.operatorIndex = -1;
        this.arity = -1;
        this.categoryIndex = -1;
        this.categoryName = "undefinedOperator";
        this.precedence = 0;
        this.position = 0;

		this.text = operatorName;
		this.operatorIndex = operatorIndex;
		this.arity = this.vocabulary.arity(this.operatorIndex);
		this.categoryIndex = this.vocabulary.categoryIndex(this.operatorIndex);
		this.categoryName = this.vocabulary.categoryNames[this.categoryIndex];
		this.precedence = precedence;
		this.position = position;
	}

	/**
	 * Position is set equal to the given precedence.
	 */
	public Operator(Vocabulary vocabulary, int operatorIndex, String operatorName, int precedence) {
		this.vocabulary = vocabulary;
		this.text = "undefinedOperator";
        this.operatorIndex = -1;
        this.arity = -1;
        this.categoryIndex = -1;
        this.categoryName = "undefinedOperator";
        this.precedence = 0;
        this.position = 0;

		this.text = operatorName;
		this.operatorIndex = operatorIndex;
		this.arity = this.vocabulary.arity(this.operatorIndex);
		this.categoryIndex = this.vocabulary.categoryIndex(this.operatorIndex);
		this.categoryName = this.vocabulary.categoryNames[this.categoryIndex];
		this.precedence = precedence;
		this.position = precedence;
	}

	/**
	 * Uses the given text with precedence and position left at 0.
	 */
	public Operator(Vocabulary vocabulary, int operatorIndex, String operatorName) {
		this.vocabulary = vocabulary;
		this.text = "undefinedOperator";
        this.operatorIndex = -1;
        this.arity = -1;
        this.categoryIndex = -1;
        this.categoryName = "undefinedOperator";
        this.precedence = 0;
        this.position = 0;

		this.text = operatorName;
		this.operatorIndex = operatorIndex;
		this.arity = this.vocabulary.arity(this.operatorIndex);
		this.categoryIndex = this.vocabulary.categoryIndex(this.operatorIndex);
		this.categoryName = this.vocabulary.categoryNames[this.categoryIndex];
		this.precedence = 0;
		this.position = 0;
	}

	/**
	 * Resolves the index from the name through vocabulary.indexOf before the other lookups.
	 */
	public Operator(Vocabulary vocabulary, String operatorName) {
		this.vocabulary = vocabulary;
		this.text = "undefinedOperator";
        this.operatorIndex = -1;
        this.arity = -1;
        this.categoryIndex = -1;
        this.categoryName = "undefinedOperator";
        this.precedence = 0;
        this.position = 0;

		this.text = operatorName;
		this.operatorIndex = this.vocabulary.indexOf(operatorName);
		this.arity = this.vocabulary.arity(this.operatorIndex);
		this.categoryIndex = this.vocabulary.categoryIndex(this.operatorIndex);
		this.categoryName = this.vocabulary.categoryNames[this.categoryIndex];
		this.precedence = 0;
		this.position = 0;
	}

	/**
	 * Same as the first constructor, but with precedence and position 0.
	 */
	public Operator(Vocabulary vocabulary, int operatorIndex) {
		this.vocabulary = vocabulary;
		this.text = "undefinedOperator";
        this.operatorIndex = -1;
        this.arity = -1;
        this.categoryIndex = -1;
        this.categoryName = "undefinedOperator";
        this.precedence = 0;
        this.position = 0;

		this.text = this.vocabulary.names[operatorIndex];
		this.operatorIndex = operatorIndex;
		this.arity = this.vocabulary.arity(this.operatorIndex);
		this.categoryIndex = this.vocabulary.categoryIndex(this.operatorIndex);
		this.categoryName = this.vocabulary.categoryNames[this.categoryIndex];
		this.precedence = 0;
		this.position = 0;
	}
}
