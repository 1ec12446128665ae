/**
 * 进度条项，复用 ProgressBar 实现。
 * 在原有进度条基础上增加文本标签和字节数显示。
 */
public final class ProgressItem extends ProgressBar {

    /**
     * 为 true 时显示 totalSize，否则显示进度值
     */
    public boolean showSize;
    /**
     * 显示的当前字节数
     */
    public int totalSize;
    /**
     * 标签文本
     */
    String label;
    /**
     * 最大字节数，大于 0 时才显示字节数
     */
    public int maxSize;
    /**
     * Appends "/" and maxSize in kilobytes after the shown size.
     */
    public boolean showMax;
    /**
     * 显示文本的数量单位
     */
    public String unit;
    /**
     * Theme that the current style belongs to; paint restyles when AppUtil.theme moves away from
     * it.
     */
    private int lastVersion = -1;

    public ProgressItem(String label, int value, int style, AttributeSet registrar) {
        super(label, false, value, style, registrar);
        this.showSize = true;
        lastVersion = AppUtil.theme;
    }

    public final void setValue(int value) {
        super.setValue(value);
        // Text is rebuilt from the label each time. With maxSize > 0 it gets the size in kilobytes
        // (integer division), an optional maximum and the unit; e.g. label "Saving", totalSize
        // 5120, maxSize 20480, showMax true and unit null give "Saving 5/20k".
        this.text = this.label;
        if (this.maxSize > 0) {
            String string = this.unit == null ? "k" : this.unit;
            if (showSize) {
                this.text += " " + this.totalSize / 1024;
            } else {
                this.text += " " + value / 1024;
            }
            if (showMax) {
                this.text += "/" + this.maxSize / 1024;
            }
            this.text += string;
        }
    }

    public final void setLabel(String s) {
        this.label = s;
        // Re-runs setValue with the current value only to rebuild the text.
        this.setValue(this.getValue());
    }

    public final void onHide() {
        super.onHide();
    }

    public final void onShow() {
        super.onShow();
    }

    public final void paint(int clipX1, int clipY1, int clipX2, int clipY2, ScaledGraphics g) {
        if (lastVersion != AppUtil.theme) {
            lastVersion = AppUtil.theme;
            // The style index is 164 plus the theme number.
            applyStyle(AppUtil.styles[164 + AppUtil.theme]);
        }
        super.paint(clipX1, clipY1, clipX2, clipY2, g);
    }
}
