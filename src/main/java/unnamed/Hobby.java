/*
 * Name and description pair, read through getters and set only within this package.
 */
package unnamed;

public class Hobby {
    String name;
    String description;

    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }
}
