/*
 * Name and description holder; only code in this package can set the fields.
 */
package unnamed;

public class Category {
    String name;
    String description;

    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
}
