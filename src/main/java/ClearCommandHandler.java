/**
 * Clears stored browsing data when the clear command fires, and also offers three static
 * pixel-scaling helpers. commandAction checks five choice entries in order: entry 0 clears URL
 * prefixes, entry 1 clears URL entries, entry 2 wipes the browsing history list, groups and store
 * and then reloads it, entry 3 runs a memory collection, and entry 4 only counts as a selection. A
 * result message screen follows, then the host is made current unless a TransitionView is showing.
 * The scaling helpers only copy between arrays and share no state.
 */
public final class ClearCommandHandler implements CommandListener2 {

  private MenuCommand clearCommand;
  private ChoiceGroup choices;
  private ActionHost host;

  private ClearCommandHandler() {}

  /**
   * Nearest-neighbour copy into a new targetWidth*targetHeight array; scanLength is the source row
   * stride, which may exceed srcWidth. With srcWidth 8 and targetWidth 4, target column 3 reads
   * source column 3*8/4 = 6.
   */
  public static int[] resampleNearest(int targetWidth, int targetHeight, int scanLength, int srcWidth, int srcHeight, int[] pixels) {
    int[] out = new int[targetWidth * targetHeight];
    for (int y = 0; y < targetHeight; ++y) {
      final int dstOffset = y * targetWidth;
      // The row index is floored before it is multiplied by the stride, so every target row starts
      // on a whole source row.
      final int srcOffset = (y * srcHeight / targetHeight) * scanLength;
      for (int x = 0; x < targetWidth; ++x) {
        out[dstOffset + x] = pixels[srcOffset + x * srcWidth / targetWidth];
      }
    }
    return out;
  }

  /**
   * Same sampling as resampleNearest but in 10-bit fixed point, writing into a caller-supplied
   * target of at least targetWidth*targetHeight entries, with sourceWidth as the source stride.
   * With sourceWidth 100 and targetWidth 40, x_val is 102400/40 = 2560, so target column 3 reads
   * source column 7680>>10 = 7.
   */
  public static final void scaleImagePixels(
      final int[] source,
      final int targetWidth,
      final int targetHeight,
      final int sourceWidth,
      final int sourceHeight,
      final int[] target) {

    // source steps per target pixel, in 10-bit fixed point
    final int x_val = (sourceWidth << 10) / targetWidth;
    final int y_val = (sourceHeight << 10) / targetHeight;

    int px;
    int py;

    int index = 0;

    for (int y = 0; y < targetHeight; y++) {
      // y_val*y is the fixed-point source row; shifting first drops the fraction before the row is
      // scaled to an offset.
      py = ((y_val * y) >> 10) * sourceWidth;

      px = 0;

      for (int x = 0; x < targetWidth; x++) {
        target[index + x] = source[py + (px >> 10)];
        px += x_val;
      }

      index += targetWidth;
    }
  }

  /**
   * Fills every target entry by mapping a linear walk of scaledWidth-wide rows back onto a
   * tileWidth-wide source, clamping the offset into the source and capping pixel alpha at the
   * given value.
   */
  public static final void tileWithAlpha(
      final int alpha,
      final int[] source,
      final int scaledWidth,
      final int scaledHeight,
      final int tileWidth,
      final int tileHeight,
      final int[] target) {

    int sx = 0;
    int sy = 0;

    // target offset
    int soffset = 0;

    final int slen = source.length;

    // final buffer for content
    final int tlen = target.length;

    // h3 and w3 are the scaled-to-tile size ratios in percent; with scaledHeight 200 and
    // tileHeight 100, h3 is 200 and each source row covers two target rows.
    final int h3 = scaledHeight * 100 / tileHeight;
    final int w3 = scaledWidth * 100 / tileWidth;

    for (int k = 0; k < tlen; k++) {
      // sx is advanced before use, so the first entry reads column 1, and the wrap to 0 starts the
      // next row by bumping sy.
      sx++;
      sx = (sx % scaledWidth);
      if (sx == 0) {
        sy++;
      }

      int offset = ((sx * 100) / w3) + tileWidth * ((sy * 100) / h3);

      // check if we have hit an end.
      if (offset >= slen) {
        offset = slen - 1;
      }
      if (offset < 0) {
        offset = 0;
      }

      int ccol = (source[offset]);

      // check for opacity layers
      if (alpha != 255) {
        // check for a transparency layer.
        if (((ccol & (0xFF000000)) >>> 24) > alpha) {
          ccol = (ccol & (0x00FFFFFF)) | (alpha << 24);
        }
      }
      target[soffset] = ccol;
      soffset++;
    }
  }

  public ClearCommandHandler(MenuCommand clearCmd, ChoiceGroup choices, ActionHost host) {
    this.clearCommand = clearCmd;
    this.choices = choices;
    this.host = host;
  }

  /**
   * Every selected entry is handled, so several can run in one call; done stays false only when
   * none of the five is selected.
   */
  public final void commandAction(MenuCommand command, VisibilityAware target) {
    if (command == clearCommand) {
      boolean done = false;
      if (choices.isItemSelected(0)) {
        UrlHistory.getInstance();
        UrlHistory.clearPrefixes();
        done = true;
      }
      if (choices.isItemSelected(1)) {
        UrlHistory.getInstance();
        UrlHistory.clearEntries();
        done = true;
      }
      if (choices.isItemSelected(2)) {
        BrowsingHistory.getInstance();
        BrowsingHistory.historyList.clear();
        BrowsingHistory.getInstance().recentGroup = null;
        BrowsingHistory.getInstance().earlierGroup = null;
        // The store is deleted and the in-memory list emptied before loadHistory runs, so the
        // reload starts from nothing.
        BrowsingHistory.getInstance().deleteStore();
        BrowsingHistory.getInstance().getEntries().removeAllElements();
        UrlHistory.getInstance();
        UrlHistory.clearPrefixes();
        UrlHistory.getInstance();
        UrlHistory.clearEntries();
        done = true;
        BrowsingHistory.getInstance().loadHistory();
        BrowsingHistory.getInstance().refreshFrequentList();
      }
      if (choices.isItemSelected(3)) {
        MemoryManager.getInstance();
        MemoryManager.collect();
        done = true;
      }
      if (choices.isItemSelected(4)) {
        done = true;
      }
      if (done) {
        AppHost.loadScreen("Clear success!");
      } else {
        AppHost.loadScreen("Clear content not selected");
      }
    }
    // This check runs for any command, not only the clear command.
    if (!(GameCanvas.getCurrentScreen() instanceof TransitionView)) {
      ScreenNavigator.setCurrent(host);
    }
  }
}
