/**
 * The soft-key strip under the game: its height (the small font's line) and the label last set.
 * Nothing draws it; Game draws its own labels in the strip.
 */
final class SoftKeys {
    final int height;
    private String label;

    SoftKeys(int height) {
        this.height = height;
    }

    void setLabel(String label) {
        this.label = label;
    }
}
