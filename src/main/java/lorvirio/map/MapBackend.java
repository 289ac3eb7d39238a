package lorvirio.map;

import net.minecraft.class_437;

/** Map integration that shows the markers. */
public interface MapBackend {
    /** Marks the shown markers as outdated. */
    void markDirty();

    /**
     * Separate from markDirty, which only marks the shown markers as outdated.
     */
    void flush();

    /** Handle map view resize. */
    void tickResize();

    /** Removes all shown markers. */
    void clear();

    /** Shows all markers again. */
    void refreshAll();

    /**
     * Same screen type as decorateFullscreen receives.
     */
    boolean isFullscreen(class_437 screen);

    /** The map entry under the cursor. */
    MapItem hovered();

    /** Whether only left clicks are handled; false by default. */
    default boolean leftClickOnly() { return false; }

    /** Adds extras to the fullscreen map screen; does nothing by default. */
    default void decorateFullscreen(class_437 screen) {}

    /** Number of entries currently shown. */
    int shownCount();
}
