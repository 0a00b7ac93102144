/**
 * Paints a tag row (record kind -120): its own focus fill and its label, vertically centred.
 */
public final class ElementPainter {

    private ElementPainter() {
    }

    public static void paint(PaintContext pc, PageState page, int index, int focusColor) {
        ListItem it = (ListItem) page.items.elementAt(page.itemIndices[index]);
        int x = page.lefts[index];
        int y = page.tops[index];
        int w = page.widths[index];
        int h = page.heights[index];
        // save/restore keeps the colour change from reaching rows painted later.
        pc.save();
        if (page.anchorIndex == index) {
            pc.setColor(focusColor);
            pc.fillRect(x, y, w, h);
        }
        // The label is drawn in black whether or not the row has focus.
        pc.setColor(0);
        // Rows of odd kind (commands such as "Delete All") are centred; favourites start left.
        pc.drawText(it.label == null ? "" : it.label, x + 2, y, w - 4, h, (it.flags[0] & 1) == 1 ? 2 : 1, 2);
        pc.restore();
    }
}
