package gr.cytaza.bemydrivercustomers;

/**
 * A spinner item: the text shown and the key it stands for.
 */
public class StringWithTag {
    public String string;
    public Object tag;

    public StringWithTag(String string, Object tag) {
        this.string = string;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return string;
    }
}
