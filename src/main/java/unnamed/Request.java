/*
 * Plain holder of three public strings: url, subPath and type.
 */
package unnamed;

public class Request {
    public String url;
    public String subPath;
    public String type;
}
