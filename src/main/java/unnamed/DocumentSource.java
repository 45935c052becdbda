/*
 * Pairs a request with the target read from options, which must not be null.
 */
package unnamed;

public class DocumentSource {
    public Request request;
    public Object target;
    public DocumentSource(Request request, Options options) {
        this.request = request;
        this.target = options.target;
    }
}
