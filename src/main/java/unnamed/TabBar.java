/*
 * Draws a horizontal bar of cells, each a LabeledIcon in an ItemList, showing its icon centred or,
 * without an icon, its label over a selected or normal background. addItem fills the list. The
 * first paint then sizes the static cellWidth from the screen width and loads both backgrounds, so
 * items must be added before painting, and an empty list would divide by zero there. selectNext
 * and selectPrevious move selectedIndex and shift firstVisibleIndex when the selection passes the
 * visible edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar {
    public int top;       // top y-coordinate in screen space
    private int visibleCount; // number of visible cells
    public int barWidth;

    private Image selectedBackground = null;
    private Image normalBackground = null;

    /**
     * Static, so every TabBar shares it; it is recomputed on each bar's first paint from the
     * screen width and item count.
     */
    public static int cellWidth = 28;
    public static int cellHeight = 20;

    public int selectedIndex = 0;      // index of selected item
    /**
     * Offset into items of the leftmost drawn cell; the selected cell is drawn at position
     * selectedIndex - firstVisibleIndex.
     */
    private int firstVisibleIndex; // index of first visible item

    public ItemList items = null;

    public TabBar(int x, int y, int width, int labelHeight)
    {
        // x and labelHeight are unused
        this.top = y;
        // The width argument is stored in barWidth, which computeVisibleCount then divides into
        // cells.
        this.barWidth = width;
        this.visibleCount = computeVisibleCount();
        this.items = new ItemList();
    }

    private void drawCell(Graphics g, int x, int y, int width, int height, Image icon, String label, boolean highlighted)
    {
        g.setColor(0x00);

        BitmapFont.current = AppContext.getInstance().getBoldFont();

        BitmapFont.current.row = 0;

        // The clip limits the background image to one cell's width. It is reset to the full screen
        // before the icon or label is drawn.
        g.setClip(x,y,cellWidth, selectedBackground.getHeight());

        if (highlighted) {
            BitmapFont.current.row = 0;
            g.drawImage(selectedBackground, x, y, Graphics.TOP | Graphics.LEFT);

        } else {
            g.drawImage(normalBackground, x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0,0, AppContext.getInstance().screen.getWidth(), AppContext.getInstance().screen.getHeight());

        // compute icon position
        if (icon != null) {
            // Centres the icon in the cell. Example: a 57-pixel cell and a 21-pixel icon give x +
            // 18.
            int iconX = x + (width - icon.getWidth()) / 2;
            int iconY = y + (height - icon.getHeight()) / 2;
            g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);

            icon.getWidth();
        } else {
            // Centres the label horizontally, then shifts it 2 pixels right and 2 pixels down from
            // the cell's top.
            int textX = 2 + x + (width - BitmapFont.current.measureWidth(label)) / 2;
            int textY = 2 + y;
            TextUtils.drawText(label, textX, textY, g);
        }
    }

    private void drawCells(Graphics g, int selectedIndex) {
        if (selectedBackground == null) {
            // Example: screen width 240 and 4 items give 230 / 4 = 57; a single item gives 230,
            // halved to 115.
            cellWidth = (AppContext.getInstance().screen.getWidth() - 10) / items.size;
            if (items.size == 1)
            {
                cellWidth /= 2;
            }
            selectedBackground = AppContext.getInstance().getImageStore().getLiveSmallHalf();
            normalBackground = AppContext.getInstance().getImageStore().getFullscoreHalf();
            cellHeight = selectedBackground.getHeight();
        }


        // Each paint sets visibleCount to the item count, replacing the width-based value set in
        // the constructor.
        visibleCount = items.size;

        for (int i = 0; i < visibleCount; i++) {
            if (i >= items.size) {
                break;
            }

            LabeledIcon cell = (LabeledIcon) items.get(firstVisibleIndex + i);

            // Highlight only if this is the selected cell
            if (i == (selectedIndex - firstVisibleIndex)) {
                drawCell(g, 5 + cellWidth * i, top, cellWidth, cellHeight, cell.icon, cell.label, true);

            } else {
                drawCell(g, 5 + cellWidth * i, top, cellWidth, cellHeight, cell.icon, cell.label, false);
            }
        }
    }


    private int computeVisibleCount()
    {
        int i;
        // Example: barWidth 240 and cellWidth 28 give 230 / 37 = 6 cells.
        i = (barWidth - 10) / (cellWidth + 9);
        return i;
    }

    // Add a new item to the bar
    public final void addItem(int itemId, Image icon, String label) {

        items.add(new LabeledIcon(icon, itemId, label));
    }

    private void notifyItems() {
        items.get(selectedIndex);
    }

    // Select next item (right or down)
    public final void selectNext() {
        // Stops at the last item. While the selection is within the first visibleCount cells only
        // the highlight moves; past that, firstVisibleIndex follows so the selection stays on the
        // last visible cell.
        if (selectedIndex >= items.size - 1) {
            return; // already at end
        }
        if (selectedIndex < visibleCount - 1) {
            // just move highlight
            selectedIndex++;
        } else if (selectedIndex < items.size - 1) {
            selectedIndex++;
            // scroll viewport if needed
            if (selectedIndex - firstVisibleIndex > visibleCount - 1) {
                firstVisibleIndex++;
            }
        } else {
            return; // at end
        }
        notifyItems();
    }

    // Select previous item (left or up)
    public final void selectPrevious() {
        // When the selection is the leftmost visible cell, the view shifts left with it; at index
        // 0 nothing changes.
        if (firstVisibleIndex > 0) {
            if (firstVisibleIndex == selectedIndex) {
                firstVisibleIndex--;
            }
            selectedIndex--;
            notifyItems();
        } else if (selectedIndex > 0) {
            selectedIndex--;
            notifyItems();
        }
    }

    // Paint the tab bar


    public final void paint(Graphics g) {

        g.setColor(0xFFFFFF);
        drawCells(g, selectedIndex);
    }
}
