package unnamed;

/**
 * The definition of one field of an index: its name and its type, "string" or "float" for a
 * saved field, "text" for a field that is only indexed.
 */
public class Config {
    /**
     * Document.defineField files the definition under this name in lower case.
     */
    public String name;
    public String type;

    public Config(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
