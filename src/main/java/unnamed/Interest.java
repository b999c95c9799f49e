/*
 * Read-only name and description outside this package; same-package code sets the fields directly.
 */
package unnamed;

public class Interest {
    String name;
    String description;

    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
}
