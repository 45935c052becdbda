package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Field storing the text of each document as-is.
 */

public class StringSavedField extends StoredField {

	/**
	 * Joins successive texts given for the same doc; getText turns it into '\n'.
	 */
	protected static char separator = 0;

	protected static char[] separatorArray = { separator };

	protected static int blockSize  = 4096;

	/** Number of bits in packed start positions of the texts */
	protected int positionBits;

	protected BigramTable bigramTable;

	/**
	 * Characters stored per entry, separators included; indexed like docIds.
	 */
	protected int[] charCounts;

	protected int countBits;

	/**
	 * Byte position in bitStream where each entry's text starts.
	 */
	protected int[] offsets;

	/** Maximum number of characters in the text of a document */
	protected int maxLength;

	/** Character storage */
	protected DocSet bitStream;

	protected DocSet offsetWriter;

	/** Cache of texts by document */
	protected char[][] pageCache;
	
	/** Bigram model of the text */
	protected BigramModel bigramModel;
	
	/** Position in file of the bigram table */
	protected long dataOffset;

	protected static String fieldTag = "VSF";

	/** Last document of each block */
	protected int[] blockEnds;

	/**
	 * lastIndex starts at -1 so the first new doc opens entry 0. Docs are numbered from 1: lastDoc
	 * starts at 0, so the first call with doc 1 opens a new entry.
	 */
	public StringSavedField(Config con) {
		super(con);
		lastIndex = -1;
		bitStream = new DocSet(1024);
		offsets   = new int[docIds.length];
		charCounts = new int[docIds.length];
		maxLength = 0;
		lastDoc = 0;
		bigramModel = new BigramModel();
	}

	public int getType() {
		return 5;
	}

	// Add text to the field. During indexing this must only be called for
	// docs in increasing order.
	public void setText(int curDoc, String s) {
		// A new doc opens a new entry. The finished entry's count is folded into maxLength first,
		// since counts only grow while the doc is current.
		if (curDoc != lastDoc) {
			if (lastIndex >= 0 && charCounts[lastIndex] > maxLength)
				maxLength = charCounts[lastIndex];
			lastIndex++;
			ensureCapacity(lastIndex+1);
			// ensureCapacity grows docIds only; offsets and charCounts must keep the same length.
			if (docIds.length != offsets.length) {
				offsets = ArrayUtil.resizeInts(offsets, docIds.length);
				charCounts = ArrayUtil.resizeInts(charCounts, docIds.length);
			}
			docIds[lastIndex] = curDoc;
			offsets[lastIndex] = bitStream.bitCount() / 8;
		}
		// A further text for the same doc is preceded by a separator, which counts toward its
		// length.
		if (lastDoc == curDoc) {
			DocSet.writeChars(separatorArray, 0, 1, bitStream);
			charCounts[lastIndex]++;
		}
		// An empty string adds nothing, but the entry (and any separator) still stands.
		if (s.length() > 0) {
			char[] chars = s.toCharArray();
			bigramModel.addText(chars, 0, chars.length, curDoc);
			charCounts[lastIndex] += DocSet.writeChars(chars, 0, chars.length, bitStream);
		}
		lastDoc = curDoc;
	}

	/**
	 * Merges sources into one field file, renumbering docs through mapping. A null source
	 * contributes sizes[i] empty docs. Entries use the widest countBits and largest maxLength of all
	 * sources.
	 */
	protected void writeBlocks(ArrayList sources, int[][] mapping, int[] sizes,
			int maxDoc, RandomAccessFile out) throws IOException {
		DocSet bitStream = new DocSet(1024);
		DocSet offsetWriter = new DocSet(1024);
		int positionBits = 32;
		int countBits = Integer.MIN_VALUE;
		int maxLength = Integer.MIN_VALUE;
		int[] partSizes = new int[sources.size()];
		BigramTable[] tables = new BigramTable[sources.size()];
		ArrayList blockOffsets = new ArrayList();
		ArrayList blockPositions = new ArrayList();
		for(int i = 0; i < sources.size(); i++) {
			StringSavedField field = (StringSavedField) sources.get(i);
			if (field != null) {
				maxLength = Math.max(maxLength, field.maxLength);
				countBits = Math.max(countBits, field.countBits);
				tables[i] = field.loadBigramTable();
			}
			partSizes[i] = sizes[i];
		}
		// Bigram tables go first, ahead of the header, matching the layout the reading constructor
		// expects.
		BigramTable.writeMergedPostings(tables, mapping, partSizes, out);
		for (int i = 0; i < tables.length; i++) {
			tables[i] = null;
		}
		out.writeInt(maxDoc);
		out.writeInt(maxLength);
		out.writeInt(positionBits);
		out.writeInt(countBits);
		long offsetTable = out.getFilePointer();
		// Patched at the end, once the position of the block table is known.
		out.writeLong(0); // Reserved for offset table for blocks.
		int streamOffset = 0; // Index of text for last term in stream (bytes)
		int curDoc = 0; // Current doc being written
		DocSet docReader;
		DocSet bitReader;
		int byteLength;
		for (int i = 0; i < sources.size(); i++) {
			StringSavedField source = (StringSavedField) sources.get(i);
			int[] map = mapping[i];
			if (source == null) {
				for (int j = 0; j < sizes[i]; j++) {
					offsetWriter.writeBits(0, positionBits);
					offsetWriter.writeBits(0, countBits);
					curDoc++;
					// Flushes once text plus slot bits reach blockLimit. The recorded curDoc is
					// the last doc in the flushed block; readValue relies on this to find blocks.
					if (bitStream.bitCount() + offsetWriter.bitCount() >= blockLimit) {
						blockPositions.add(new Long(out.getFilePointer()));
						blockOffsets.add(new Integer(curDoc));
						offsetWriter.writeTo(out);
						bitStream.writeTo(out);
						offsetWriter.reset();
						bitStream.reset();
						streamOffset = 0;
					}
				}
			} else {
				int docOffset = 0;
				for (int pageNo = 0; pageNo < source.blockCount; pageNo++) {
					synchronized (source.file) {
						source.file.seek(source.blockStarts[pageNo]);
						docReader = new DocSet(source.file);
						bitReader = new DocSet(source.file);
					}
					// docOffset runs across pages, because the source's blockEnds hold cumulative
					// doc numbers.
					while (docOffset < source.blockEnds[pageNo]) {
						if (bitStream.bitCount() + offsetWriter.bitCount() >= blockLimit) {
							blockPositions.add(new Long(out.getFilePointer()));
							blockOffsets.add(new Integer(curDoc));
							offsetWriter.writeTo(out);
							bitStream.writeTo(out);
							offsetWriter.reset();
							bitStream.reset();
							streamOffset = 0;
						}
						docReader.readBits(source.positionBits);
						byteLength = docReader.readBits(source.countBits);
						docOffset++;
						// Only docs whose mapping entry is positive are copied; a null map keeps
						// all of them.
						if (map == null || map[docOffset] > 0) {
							if (byteLength > 0) {
								// Positions restart at 0 in each block and advance in 8-bit units,
								// since byteLength * 8 bits are copied.
								offsetWriter.writeBits(streamOffset, positionBits);
								offsetWriter.writeBits(byteLength, countBits);
								bitStream.copyBits(bitReader, byteLength * 8);
								streamOffset += byteLength;
							} else {
								offsetWriter.writeBits(0, positionBits);
								offsetWriter.writeBits(0, countBits);
							}
							curDoc++;
						} else {
							if (byteLength > 0) {
								// A dropped doc's text must still be skipped so bitReader stays
								// aligned with the next slot.
								bitReader.skipBits(byteLength * 8);
							}
						}
					}
				}
			}
		}
		// Write the last block
		if (offsetWriter.bitCount() > 0) {
			blockPositions.add(new Long(out.getFilePointer()));
			// The final block always ends at maxDoc.
			blockOffsets.add(new Integer(maxDoc));
			offsetWriter.writeTo(out);
			bitStream.writeTo(out);
		}
		// Write the position table at the end
		long pos = out.getFilePointer();
		// Fills the reserved slot, then returns to the end to append the table. The table is a
		// block count followed by (long file position, int last doc) pairs, as read by the
		// constructor.
		out.seek(offsetTable);
		out.writeLong(pos);
		out.seek(pos);
		out.writeInt(blockPositions.size());
		for (int i = 0; i < blockPositions.size(); i++) {
			out.writeLong(((Long) blockPositions.get(i)).longValue());
			out.writeInt(((Integer) blockOffsets.get(i)).intValue());
		}
	}

	/**
	 * Reads the bigram table at dataOffset without storing it; createCursor keeps the result in
	 * bigramTable.
	 */
	protected BigramTable loadBigramTable()	throws IOException {
		if (bigramTable != null)
			return bigramTable;
		synchronized (file) {
			if (bigramTable != null)
				return bigramTable;
			file.seek(dataOffset);
			return new BigramTable(file);
		}
	}
	
	protected void clear() {
		offsetWriter = null;
		offsets = null;
		blockEnds = null;
		bigramTable = null;
		bigramModel = null;
	}

	/**
	 * Returns a copy of the text with separators left as they are, null when the doc has none.
	 */
	public Object getValue(int doc) throws IOException {
		CharBuffer buf = new CharBuffer();
		readValue(doc, buf, false);
		return buf.length == 0 ? null : ArrayUtil.copyArrayPrefix(buf.chars, buf.length);
	}

	// Read the text for a doc, with separators turned into line breaks
	public Object getText(int doc) throws IOException {
		CharBuffer buf = new CharBuffer();
		readValue(doc, buf, true);
		return buf.length == 0 ? null : new String(buf.chars, 0, buf.length);
	}

	protected void allocatePages() throws IOException {
		if (cached)
			return;
		// Indexed by doc number; lastIndex holds maxDocs after reading, so doc numbers up to
		// maxDocs fit.
		pageCache = new char[lastIndex + 1][];
		cached = true;
	}

	// Read the text for a doc
	protected void readValue(int doc, CharBuffer result, boolean unquote)
			throws IOException {
		if (cached) {
			char[] page = pageCache[doc];
			if (page != null) {
				// the cached page keeps its separators: unquoting works on a copy
				result.chars = unquote ? page.clone() : page;
				result.length = page.length;
				if (unquote) {
					for (int i = 0; i < result.chars.length; i++) {
						if (result.chars[i] == separator)
							result.chars[i] = '\n';
					}
				}
				return;
			}
		}
		// Finds the block whose last doc is at or past doc, then converts doc to a 0-based slot
		// within it. With blockEnds {100, 250}, doc 130 is block 1, slot 29.
		int originalDoc = doc;
		int blockNo = 0;
		while (doc > blockEnds[blockNo])
			blockNo++;
		if (blockNo > 0)
			doc -= blockEnds[blockNo - 1];
		doc--;
		
		// The file and the block buffers are shared by all readers.
		synchronized (file) {
			// Position stream at the beginning of the compressed block.
			if (blockNo != currentBlock) {
				file.seek(blockStarts[blockNo]);
				offsetWriter.readFrom(file);
				bitStream.readFrom(file);
				currentBlock = blockNo;
			}
			// Slots are fixed width, so one can be reached by index without reading the ones
			// before it.
			offsetWriter.seekBit(doc * (positionBits + countBits));
			int startPos = offsetWriter.readBits(positionBits);
			int len = offsetWriter.readBits(countBits);
			// A zero length marks a doc with no text.
			if (len == 0) {
				result.setLength(len);
				return;
			}
			bitStream.seekBit(startPos * 8);

			bitStream.readChars(len, result);
			// The cached copy is taken before unquoting, so it keeps the separators.
			if (cached) {
				char[] page = new char[len];
				System.arraycopy(result.chars, 0, page, 0, result.length);
				pageCache[originalDoc] = page;
			}
			if (unquote) {
				for (int i = 0; i < result.length; i++) {
					if (result.chars[i] == separator)
						result.chars[i] = '\n';
				}
			}
		}
	}

	/**
	 * Returns null when the bigram table can't be read or the value is neither String nor Segment.
	 */
	public TermPostings createCursor(FieldInfo field, int flags, Object value) {
		try {
			bigramTable = loadBigramTable();
		} catch (IOException e) {
			return null;
		}
		if (value instanceof String || value instanceof Segment)
			return new StringCursor(this, field, flags, value);
		else
			return null;
	}

	/**
	 * Layout: bigram table, then maxDocs, maxLength, positionBits, countBits and the long position
	 * of the block table.
	 */
	public StringSavedField(RandomAccessFile in) throws IOException {
		file = in;
		bigramTable = null;
		dataOffset = file.getFilePointer();
		BigramTable.skipTable(file);
		lastIndex = file.readInt();
		maxLength = file.readInt();
		positionBits = file.readInt();
		countBits = file.readInt();
		long offsetTable = file.readLong();		
		// Read the block offsets
		file.seek(offsetTable);
		blockCount = file.readInt();
		blockStarts = new long[blockCount];
		blockEnds = new int[blockCount];
		for (int i = 0; i < blockCount; i++) {
			blockStarts[i] = file.readLong();
			blockEnds[i] = file.readInt();
		}
		// Small buffers, refilled per block in readValue.
		offsetWriter = new DocSet(4);
		bitStream = new DocSet(4);
		currentBlock = -1;
	}

	public int getSize() {
		// Rough size in bits: stored text plus 96 bits per entry.
		return bitStream.bitCount() + lastIndex * 96;
	}

	// Write the field to a file in bigram base form.
	public void writeTo(int maxDocs, RandomAccessFile out) throws IOException {
		ArrayList blockOffsets   = new ArrayList();
		ArrayList blockPositions = new ArrayList();
		// If this is the last change in the field, update the maxLength
		if (lastIndex >= 0 && charCounts[lastIndex] > maxLength)
			maxLength = charCounts[lastIndex];
		// Turns the last index into an entry count for the loop; undone after it.
		lastIndex++;
		int curDoc    = 0;  // Current doc being written
		int docOffset = 0;  // Index of text for last term in stream (bytes)

		int bitsWritten = bigramModel.writeTo(out);
		LayoutResources.log(fieldTag, 10, "" + fieldName + " bigram bits: " 
				+ bitsWritten);

		DocSet blockWriter = new DocSet();
		offsetWriter = new DocSet();

		// Write the header
		positionBits = 32;
		// Slot length width comes from maxLength, the longest text; 8 bits when nothing was stored.
		if (bitStream.bitCount() == 0)
			countBits = 8;
		else
			countBits = DocSet.highestBit(maxLength) + 1;
		out.writeInt(maxDocs);
		out.writeInt(maxLength);
		out.writeInt(positionBits);
		out.writeInt(countBits);

		long offsetTable = out.getFilePointer();
		out.writeLong(0);  // Reserved for offset table for blocks.

		for (int doc = 0; doc < lastIndex; doc++) {
			// Write a new block if the current one is full
			if (offsetWriter.bitCount() + blockWriter.bitCount() >= blockLimit) {
				blockPositions.add(new Long(out.getFilePointer()));
				blockOffsets.add(new Integer(curDoc));
				offsetWriter.writeTo(out);
				blockWriter.writeTo(out);
				offsetWriter.reset();
				blockWriter.reset();
				docOffset = 0;
			}
			int startDoc;
			// Doc numbers start at 1, so docs before the first stored one get empty slots as well.
			if (doc == 0)
				startDoc = 1;
			else
				startDoc = docIds[doc-1] + 1;
			// Every doc number needs a slot, even without text, because readValue finds slots by
			// index.
			for (int subDoc = startDoc; subDoc < docIds[doc]; subDoc++) {
				offsetWriter.writeBits(0, positionBits);
				offsetWriter.writeBits(0, countBits);
				curDoc++;
				if (offsetWriter.bitCount() + blockWriter.bitCount() >= blockLimit) {
					blockPositions.add(new Long(out.getFilePointer()));
					blockOffsets.add(new Integer(curDoc));
					offsetWriter.writeTo(out);
					blockWriter.writeTo(out);
					offsetWriter.reset();
					blockWriter.reset();
					docOffset = 0;
				}
			}
			offsetWriter.writeBits(docOffset, positionBits);
			offsetWriter.writeBits(charCounts[doc], countBits);
			docOffset += charCounts[doc];
			curDoc++;
			// nextChars consumes bitStream in order, so entries must be written in increasing
			// order.
			char[] stream = bitStream.nextChars(charCounts[doc]);
			DocSet.writeChars(stream, 0, stream.length, blockWriter);
		}
		lastIndex--;
		// Pads empty slots after the last stored doc (doc 0 when no text was added) up to maxDocs.
		int lastStored = (lastIndex < 0) ? 0 : docIds[lastIndex];
		if (lastStored != maxDocs) {
			for (int subDoc = lastStored + 1; subDoc <= maxDocs; subDoc++) {
				offsetWriter.writeBits(0, positionBits);
				offsetWriter.writeBits(0, countBits);
			}			
		}
		
		// Write the last block
		if (offsetWriter.bitCount() > 0) {
			blockPositions.add(new Long(out.getFilePointer()));
			blockOffsets.add(new Integer(maxDocs));
			offsetWriter.writeTo(out);
			blockWriter.writeTo(out);
		}
		// Write the position table at the end
		long pos = out.getFilePointer();
		out.seek(offsetTable);
		out.writeLong(pos);
		out.seek(pos);
		out.writeInt(blockPositions.size());
		for (int i = 0; i < blockPositions.size(); i++) {
			out.writeLong(((Long) blockPositions.get(i)).longValue());
			out.writeInt(((Integer) blockOffsets.get(i)).intValue());
		}
	}
}
