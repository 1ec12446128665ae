/**
 * Image label for an img tag that gave a width, a height or both. Until the image has loaded, the
 * label takes the given size, so the page keeps the image's place; either length may be null,
 * and then the measured size is kept on that axis. Lengths resolve against the available width,
 * as the item's own minimum and maximum sizes do.
 */
final class SizedItem extends ImageLabel {
    private final SizeSpec fixedWidth;
    private final SizeSpec fixedHeight;

    SizedItem(SizeSpec width, SizeSpec height, String text) {
        super(text);
        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    protected void layoutContent(int pass, int availWidth, int availHeight) {
        // The label is laid out first, so a null length keeps the measured size on its axis.
        super.layoutContent(pass, availWidth, availHeight);
        // Once the image is there, its measured size stands; the given lengths only hold the place
        // before it.
        if (this.image != null) {
            return;
        }

        if (this.fixedWidth != null) {
            int width = this.fixedWidth.resolve(availWidth);
            // A width larger than the room is cut to it: 150% of 200 gives 300, laid out as 200.
            this.layoutWidth = width > availWidth ? availWidth : width;
        }

        if (this.fixedHeight != null) {
            // The height also resolves against the available width, and it is not capped.
            this.layoutHeight = this.fixedHeight.resolve(availWidth);
        }
    }
}
