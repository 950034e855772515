package nick.oliver.latinvocablereviser;

/**
 * One row of a checkbox list: a year or chapter name and whether it is ticked.
 */
public class Year {
    private String name;
    private boolean selected;

    public Year(String name, Boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
