package lorvirio.map.own;

import java.util.ArrayList;
import java.util.List;

/** 標籤避讓用的佔位表：先登記的佔位，後到的標籤以 {@link #free} 檢查是否會撞上。 */
final class LabelLayout {

    /** 佔位框之間保留的最小間隙 px。 */
    private static final int GAP = 1;

    /** 已佔位的文字框 (x,y,w,h)。 */
    private final List<int[]> labels = new ArrayList<>();
    /** 已佔位的 icon 框 (x,y,w,h)。 */
    private final List<int[]> icons = new ArrayList<>();

    /** 登記一塊 icon 佔位。 */
    void addIcon(int x, int y, int w, int h) { icons.add(new int[] {x, y, w, h}); }

    /** 登記一塊文字佔位。 */
    void addLabel(int x, int y, int w, int h) { labels.add(new int[] {x, y, w, h}); }

    /** 該框外擴 {@link #GAP} 後是否不撞到已登記的文字；checkIcons=true 時也不可壓到 icon，
     *  但 selfIcon 那一格 (自己的 icon) 不算阻擋。 */
    boolean free(int x, int y, int w, int h, int[] selfIcon, boolean checkIcons) {
        // Overlapping any registered text box always blocks, whatever checkIcons is.
        for (int[] r : labels) if (hit(r, x, y, w, h)) return false;
        // selfIcon is matched by reference, so it must be the same array that was registered, e.g.
        // from lastIcon().
        if (checkIcons) for (int[] r : icons) if (r != selfIcon && hit(r, x, y, w, h)) return false;
        return true;
    }

    /** 最後登記的 icon 框。 */
    int[] lastIcon() { return icons.get(icons.size() - 1); }

    private static boolean hit(int[] r, int x, int y, int w, int h) {
        // Boxes that merely touch count as overlapping. With r at x=0,w=10, x=10 collides and x=11
        // is free.
        return x < r[0] + r[2] + GAP && x + w + GAP > r[0]
                && y < r[1] + r[3] + GAP && y + h + GAP > r[1];
    }
}
