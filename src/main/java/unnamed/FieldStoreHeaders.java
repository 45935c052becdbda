package unnamed;

/**
* Header strings identifying the field store file versions.
*/
public abstract class FieldStoreHeaders {
    /**
     * The trailing newline is part of each header string.
     */
    static protected String header10 = "NGNova v1.0 Field Store\n";
    static protected String header11 = "NGNova v1.1 Field Store\n";
    static protected Logger log = Logger.getInstance();
}
