package unnamed;

public class Tokenizer {
    public void addField(int a, int b, int c, int d, Config fieldInfo) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
}
