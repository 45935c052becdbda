package unnamed;

public class DocumentSource {
    public Request request;
    public Object target;
    public DocumentSource(Request request, Options options) {
        throw new UnsupportedOperationException("open: Zip archives and office documents as a document source");
    }
}
