/*
 * Draws one row of a download list: a status icon, a title line with a second line below it, and a
 * right-hand column, over a progress bar. layoutContent sets the height to two font lines and
 * calls updateLabels, which builds or refreshes the TextItem labels from the RequestRecord;
 * paintContent draws the bar and drawSelf places the labels, so a layout pass must run before
 * drawSelf. Status 5 switches the row from a progress layout to a size-and-date layout. Icon size
 * and column width are static, measured once and shared by all rows.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadListItem extends Item {

    RequestRecord task;

    /**
     * Zero until a status icon is found; updateLabels keeps retrying while it stays zero.
     */
    private static int iconWidth = 0;

    private static int iconHeight = 0;

    /**
     * Width left for the title and second line after the icon, the column and the gaps.
     */
    private int textWidth;

    /**
     * Values of 2 or less mean the column is not measured yet, since a measured width gets 2
     * added.
     */
    private static int columnWidth = 0;

    private TextItem nameLabel = null;

    private TextItem statusLabel = null;

    private TextItem sourceLabel = null;

    private TextItem targetLabel = null;

    private TextItem sizeLabel = null;

    /**
     * Taken from attribute 702 in applyStyle and used to fill the progress bar.
     */
    private int progressColor;

    public final void update(long msec, Bounds clip) {

        // Only the status, name and size labels are forwarded here; the source and target labels
        // are not.
        super.update(msec, clip);

        if (statusLabel != null) {
            statusLabel.update(msec, clip);
        }

        if (nameLabel != null) {
            nameLabel.update(msec, clip);
        }

        if (sizeLabel != null) {
            sizeLabel.update(msec, clip);
        }
    }

    public final void releaseFocus(AttributeSet properties) {

        super.releaseFocus(properties);

        if (statusLabel != null) {
            statusLabel.releaseFocus(statusLabel.getStyle());
        }

        if (nameLabel != null) {
            nameLabel.releaseFocus(nameLabel.getStyle());
        }
        if (sizeLabel != null) {
            sizeLabel.releaseFocus(sizeLabel.getStyle());
        }
    }

    public DownloadListItem() {
        this(null);
    }

    public DownloadListItem(AttributeSet properties) {
        super(properties);
    }

    public final void setTask(RequestRecord record) {
        task = record;
        // Clearing layoutValid makes the next layout pass rebuild the labels from the new record.
        layoutValid = false;
    }

    final void updateLabels() {

        if (iconWidth == 0) {

            Image image = DownloadManager2.getStatusIcon(task.status);

            if (image != null) {
                iconWidth = image.getWidth();
                iconHeight = image.getHeight();
            }
        }

        if (columnWidth <= 2) {

            // The column is as wide as the wider of a time and a four-character text.
            TextItem temp = new TextItem(null, "00:00:00", AppUtil.styles[232]);

            temp.layout( layoutWidth, layoutWidth, layoutHeight);

            int textWidth1 = temp.layoutWidth;

            temp.setText("Four characters");
            temp.layout( layoutWidth, layoutWidth, layoutHeight);
            int textWidth2 = temp.layoutWidth;

            columnWidth = Math.max(textWidth1, textWidth2);

            columnWidth += 2;
        }

        // For example a width of 176 with a 16-pixel icon and a 50-pixel column leaves 176 - 16 -
        // 50 - 5 = 105.
        textWidth = layoutWidth - iconWidth - columnWidth - 2 - 3;

        // Rows not in status 5 show received and total size on the second line and status or
        // notice and note in the column.
        if (task.status != 5) {

            if (sourceLabel == null) {
                sourceLabel = new TextItem(null, task.notice, AppUtil.styles[232]);
            } else {
                // A null notice keeps the label's previous text rather than clearing it; the same
                // holds for the note and the title.
                if (task.notice != null
                        && !task.notice.equals(sourceLabel.getText())) {
                    sourceLabel.setText(task.notice);
                }
            }

            sourceLabel.layout( columnWidth, columnWidth, layoutHeight);

            if (targetLabel == null) {
                targetLabel = new TextItem(null, task.note, AppUtil.styles[232]);
            } else {
                if (task.note != null
                        && !task.note.equals(targetLabel.getText())) {
                    targetLabel.setText(task.note);
                }
            }

            targetLabel.layout( columnWidth, columnWidth, layoutHeight);

            if (statusLabel == null) {
                // A task in status 3 whose worker thread is still alive shows "Paused" instead of
                // its status text.
                if ((task.status == 3) && (task.worker != null)
                        && task.worker.isAlive()) {
                    statusLabel = new TextItem(null, "Paused", AppUtil.styles[232]);
                } else {
                    statusLabel = new TextItem(null, DownloadManager2
                            .getStatusText(task.status), AppUtil.styles[232]);
                }
            } else {
                if ((task.status == 3) && (task.worker != null)
                        && task.worker.isAlive()) {
                    statusLabel.setText("Paused");
                } else {
                    statusLabel.setText(DownloadManager2.getStatusText(task.status));
                }
            }

            statusLabel.layout( columnWidth, columnWidth, layoutHeight);

            StringBuffer sizeText = new StringBuffer();
            // Sizes are whole kilobytes by integer division: 5120 received of 20480 shows
            // "5K/20K", and 1500 bytes shows as 1K.
            sizeText.append(task.receivedBytes / 1024L).append("K/");

            if (task.sentAt > 0L) {
                sizeText.append(task.sentAt / 1024L).append("K");
            } else {
                // A total of zero or less means the size is unknown.
                sizeText.append("???");
            }

            if (sizeLabel == null) {
                sizeLabel = new TextItem(null, sizeText.toString(),AppUtil.styles[232]);
            } else {
                sizeLabel.setText(sizeText.toString());
            }

            sizeLabel.layout( textWidth, textWidth, layoutHeight);

        } else {

            long sizeKb = task.sentAt / 1024L;
            String sizeText;

            // Totals under 1024 bytes are shown in bytes: 800 gives "800B", 2048 gives "2K".
            if (sizeKb > 0) {
                sizeText = new StringBuffer().append(sizeKb).append("K")
                        .toString();
            } else {
                sizeText = new StringBuffer().append(task.sentAt).append("B")
                        .toString();
            }

            if (sizeLabel == null) {
                sizeLabel = new TextItem(null, sizeText,AppUtil.styles[232]);
            } else {
                sizeLabel.setText(sizeText);
            }
            sizeLabel.layout( columnWidth, columnWidth, layoutHeight);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(task.elapsed));

            StringBuffer calendarText = new StringBuffer();
            // Calendar months start at zero, so 1 is added; hours and minutes are padded to two
            // digits, month and day are not.
            calendarText.append(calendar.get(Calendar.YEAR)).append('-')
                    .append(calendar.get(Calendar.MONTH) + 1).append('-');
            calendarText.append(calendar.get(Calendar.DATE)).append(' ')
                    .append(AppUtil.twoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
                    .append(':');

            calendarText.append(AppUtil.twoDigits(calendar.get(Calendar.MINUTE)));

            if (statusLabel == null) {
                statusLabel = new TextItem(null, calendarText.toString(), AppUtil.styles[232]);
            } else {
                statusLabel.setText(calendarText.toString());
            }

            statusLabel.layout(textWidth, textWidth, layoutHeight);
        }

        if (nameLabel == null) {
            nameLabel = new TextItem(null, task.title, AppUtil.styles[232]);
        } else {
            if (task.title != null
                    && !task.title.equals(nameLabel.getText())) {
                nameLabel.setText(task.title);
            }
        }

        nameLabel.layout(textWidth, textWidth, layoutHeight);

    }

    protected final void layoutContent(int minWidth, int maxWidth, int height) {

        // Two lines of text.
        layoutHeight = (getStyle().getFont().getHeight() << 1);

        // The row always takes the full maximum width; minWidth is not used.
        layoutWidth = maxWidth;

        updateLabels();

    }

    public final void applyStyle(AttributeSet properties) {

        super.applyStyle(properties);
        HexValue prop = properties.getWrapper(702);

        if (prop != null) {
            progressColor = prop.value;
        }
    }

    protected final void paintContent(int x, int y, int w, int h, ScaledGraphics g) {

        super.paintContent(x, y, w, h, g);

        // Both sizes must be positive, which also keeps the division below from dividing by zero.
        if (task.sentAt > 0L && task.receivedBytes > 0L
                && task.status != 5) {

            // The product is taken in long before the cast, so large byte counts do not overflow:
            // w 176, 5120 received of 20480 gives a bar 44 pixels wide.
            int width = (int) (w * task.receivedBytes / task.sentAt);
            g.setColor2(progressColor);
            g.fillRect(x, y, width, h);
        }
    }

    public final void drawSelf(int x, int y, int w, int h, ScaledGraphics g) {

        int xShift = x;

        Image decoration = DownloadManager2.getStatusIcon(task.status);

        if (decoration != null) {
            // The icon is centred vertically in the two-line height.
            g.drawScaledImage(decoration, x, y + ((layoutHeight - iconHeight) / 2), Graphics.LEFT
                    | Graphics.TOP);
            xShift += iconWidth;
        }

        xShift += 5;

        nameLabel.paint(xShift, y, w, h, g);

        int yShift = y + nameLabel.layoutHeight;

        // The second line shows the size text while in progress and the date text for status 5.
        if (task.status != 5) {

            sizeLabel.paint(xShift, yShift, w, h, g);

        } else {

            statusLabel.paint(xShift, yShift, w, h, g);
        }

        // Right-hand column, each label centered in it.
        xShift = xShift + textWidth + 2;

        if (task.status != 5) {

            if (task.status  == 2 ) {

                if (task.notice != null && task.notice.length()>0) {

                    sourceLabel.paint(xShift
                            + ((columnWidth - sourceLabel.layoutWidth) / 2), y, w, h, g);

                    yShift = y+sourceLabel.layoutHeight;
                    targetLabel.paint(xShift
                            + ((columnWidth - targetLabel.layoutWidth) / 2), yShift,
                            w, h, g);

                } else {
                    yShift = y+(layoutHeight - statusLabel.layoutHeight) / 2;
                    statusLabel.paint(xShift
                            + ((columnWidth - statusLabel.layoutWidth) / 2), yShift, w, h, g);
                }
            }else{
                yShift = y+(layoutHeight - statusLabel.layoutHeight) / 2;
                statusLabel.paint(xShift
                        + ((columnWidth - statusLabel.layoutWidth) / 2), yShift, w, h, g);
            }
        } else {

            // In status 5 the column shows the size label, centred both ways.
            yShift = y+(layoutHeight - sizeLabel.layoutHeight) / 2;
            sizeLabel.paint(xShift
                    + ((columnWidth - sizeLabel.layoutWidth) / 2), yShift, w, h, g);
        }
    }
}
