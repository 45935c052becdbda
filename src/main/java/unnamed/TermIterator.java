/*
 * Walks a CompactTrie's terms in order, rebuilding each one from front-coded character runs. Each
 * term reuses a prefix of the previous term still held in buffer, so terms are only correct when
 * next is called in sequence. Each result is a TermEntry wrapping a TermInfo numbered from 1 and
 * completed by the trie's fillTerm.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

class TermIterator implements Iterator {

    TermIterator(CompactTrie trie) {
        this.trie = trie;
        this.buffer = null;
        this.index = 0;
        this.buffer = new char[128];
    }
    int index;
    int length;
    char buffer[];
    final CompactTrie trie;

    public boolean hasNext() {
        return this.index < trie. termCount;
    }

    public Object next() {
        if (index >= trie.termCount) {
            throw new NoSuchElementException();
        } else {
            TermInfo info = new TermInfo(index + 1);
            int startPos = trie.offsets[index];
            int endPos = trie.offsets[index + 1];
            // The first stored char is a code: 0 keeps the previous term with its first char
            // refolded through altFoldTable, otherwise code minus one leading chars are kept. For
            // example, code 3 after "thread" keeps "th", and a stored tail "ing" gives "thing",
            // length 5.
            int prefixLen = trie.chars[startPos++];
            if (prefixLen == 0) {
                this.buffer[0] = CaseFoldingTables.altFoldTable[this.buffer[0]];
            } else {
                prefixLen--;
                this.length = prefixLen + endPos - startPos;
                if (this.buffer.length < this.length) {
                    this.buffer = ArrayUtil.resizeChars(this.buffer, this.length);
                }
                System.arraycopy(trie.chars, startPos, this.buffer, prefixLen, endPos - startPos);
            }
            // When the code is 0, length is still the previous term's length.
            info.term = new String(this.buffer, 0, this.length);
            trie.fillTerm(info);
            index++;
            return new TermEntry(info.term, info);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
