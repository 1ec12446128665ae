import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UI toolkit as the screens use it: screens of each kind opened from the start page take the
 * keys and return to it, then the rules they rest on: how a Container lays out its children,
 * how the focus moves and scrolls, and how the soft keys run commands and open a screen's menu.
 */
public class ToolkitTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        JobSteps.startToStartPage(Files.createTempDirectory("toolkit").toFile());
    }

    /** An item of a fixed content height that fills the width it is given. */
    static Item box(final int contentHeight, int state, AttributeSet style) {
        return new Item(null, 0, state, style) {
            protected void layoutContent(int pass, int width, int height) {
                this.layoutWidth = width;
                this.layoutHeight = contentHeight;
            }

            public void drawSelf(int x, int y, int left, int right, ScaledGraphics g) {
            }
        };
    }

    /** A style with the same margin and the same padding on all four sides and no border. */
    static AttributeSet style(int margin, int padding) {
        AttributeSet style = new AttributeSet((byte) 0);
        for (int key = -2; key >= -5; key--) {
            style.put(key, new SizeSpec(margin));
        }
        for (int key = -9; key >= -12; key--) {
            style.put(key, new SizeSpec(padding));
        }
        style.put(-7, new SizeSpec(0));
        style.put(-8, new SizeSpec(0));
        return style;
    }

    static void command(MenuCommand command) {
        Phone.ui(() -> AppUtil.windowManager.commandAction(command, AppUtil.windowManager));
    }

    @Test
    public void screensOfEachKindTakeTheKeysAndGoBack() {
        final BrowserPage2 start = AppUtil.startScreen;

        // A ChoiceForm: the theme list.
        command(BrowserMenu.themeCommand);
        assertTrue(Phone.screen() instanceof SettingsScreen2);
        ChoiceForm theme = (ChoiceForm) Phone.screen();
        assertEquals(0, theme.menu.selectedIndex);
        Phone.key(Phone.DOWN);
        assertEquals(1, theme.menu.selectedIndex);
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(start, Phone.screen());

        // A long form: moving down scrolls it so that the focused choice stays in the window.
        command(BrowserMenu.systemSettingsCommand);
        BaseScreen settings = (BaseScreen) Phone.screen();
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.DOWN);
        }
        Container form = settings.menu;
        assertTrue(form.getScrollOffset() < 0);
        assertVisible(form, settings.viewHeight);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(start, Phone.screen());

        // A ListScreen2: the alert; Cancel (right soft key) goes back to the page.
        Phone.ui(() -> AppUtil.showAlert("Title", "A question", 3, true));
        assertTrue(Phone.screen() instanceof ListScreen2);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(start, Phone.screen());
        assertTrue(Phone.isCanvasShown());
    }

    /** The innermost focused item lies inside the window of its scrolled container. */
    static void assertVisible(Container container, int windowHeight) {
        int top = container.contentOffsetY + container.getScrollOffset();
        Item item = container;
        while (item instanceof Container && ((Container) item).focusedItem != null) {
            Item child = ((Container) item).focusedItem;
            top += child.y + (child instanceof Container ? child.contentOffsetY : 0);
            item = child;
        }
        assertTrue("focused item starts in the window: " + top, top >= 0);
        assertTrue("focused item ends in the window: " + top, top + item.innerHeight <= windowHeight);
    }

    @Test
    public void aContainerStacksItsChildrenInsideItsMarginAndPadding() {
        Container list = new Container(false, style(3, 2));
        list.add(box(10, 3, style(1, 0)));
        list.add(box(20, 0, style(1, 0)));
        list.add(box(30, 3, style(1, 0)));

        list.layout(100, 100, 200);

        // The content starts after margin and padding; each child is as wide as the content and
        // as high as its own content plus its margins, and starts where the one before ends.
        assertEquals(5, list.contentOffsetX);
        assertEquals(5, list.contentOffsetY);
        int[] tops = {0, 12, 34};
        int[] heights = {12, 22, 32};
        for (int i = 0; i < 3; i++) {
            assertEquals(0, list.getItem(i).x);
            assertEquals(tops[i], list.getItem(i).y);
            assertEquals(90, list.getItem(i).width);
            assertEquals(heights[i], list.getItem(i).height);
        }
        assertEquals(100, list.width);
        assertEquals(66 + 10, list.height);
    }

    @Test
    public void focusSkipsPlainChildrenAndWrapsOnlyInACyclicContainer() {
        Container plain = new Container(false);
        Container cyclic = new Container(true);
        Container[] lists = {plain, cyclic};
        for (int l = 0; l < 2; l++) {
            lists[l].add(box(10, 3, null));
            lists[l].add(box(10, 0, null));
            lists[l].add(box(10, 3, null));
            lists[l].layout(100, 100, 200);
            lists[l].setSelectedIndex(0);
            assertTrue(lists[l].handlePress(Phone.DOWN, 6));
            assertEquals("the plain child is skipped", 2, lists[l].selectedIndex);
        }

        assertFalse(plain.handlePress(Phone.DOWN, 6));
        assertEquals(2, plain.selectedIndex);
        assertTrue(cyclic.handlePress(Phone.DOWN, 6));
        assertEquals(0, cyclic.selectedIndex);
        assertTrue(cyclic.handlePress(Phone.UP, 1));
        assertEquals(2, cyclic.selectedIndex);
    }

    @Test
    public void theFocusEntersANestedListOfInteractiveItems() {
        Container outer = new Container(false);
        Container inner = new Container(false);
        inner.add(box(10, 3, null));
        inner.add(box(10, 3, null));
        outer.add(box(10, 0, null));
        outer.add(inner);
        outer.layout(100, 100, 200);

        assertTrue(outer.handlePress(Phone.DOWN, 6));
        assertSame(inner, outer.focusedItem);
        assertEquals(0, inner.selectedIndex);
        assertTrue(outer.handlePress(Phone.DOWN, 6));
        assertEquals(1, inner.selectedIndex);
    }

    @Test
    public void aScreenScrollsBeforeTheFocusMovesBelowTheWindow() {
        ListScreen2 screen = new ListScreen2(null, null, (byte) 0);
        for (int i = 0; i < 10; i++) {
            screen.menu.add(box(30, 3, null));
        }
        screen.setSize(176, 220);
        Container menu = screen.menu;
        assertTrue(menu.height > screen.viewHeight);

        int moves = 0;
        int scrollsWithoutMove = 0;
        for (int i = 0; i < 12; i++) {
            int before = menu.selectedIndex;
            int scroll = menu.getScrollOffset();
            assertTrue(menu.handlePress(Phone.DOWN, 6));
            if (menu.selectedIndex != before) {
                moves++;
            } else if (menu.getScrollOffset() < scroll) {
                scrollsWithoutMove++;
            }
            assertVisible(menu, screen.viewHeight);
        }
        assertEquals("every item is reached", 9, menu.selectedIndex);
        assertEquals(10, moves);
        assertTrue("the window scrolled ahead of the focus", scrollsWithoutMove > 0);
        assertEquals(screen.viewHeight - menu.height, menu.getScrollOffset());
    }

    @Test
    public void theStartPagePaintsItsListScrolledToTheFocus() {
        assertTrue(Phone.waitFor(10000, () -> Phone.screen() instanceof BrowserPage2));
        Container list = BookmarkStore.bookmarkList;
        for (int i = 0; i < 12 && list.selectedIndex != 4; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(4, list.selectedIndex);
        Phone.pause(800);
        int top = AppUtil.startScreen.menu.y;
        int[] before = pixels(top);
        Phone.key(Phone.DOWN); // the sixth bookmark lies partly below the window
        Phone.pause(1000);
        assertFalse("the list moved up on the screen", java.util.Arrays.equals(before, pixels(top)));
    }

    /** The screen's pixels in the 16 rows from y = top. */
    private static int[] pixels(int top) {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return image.getRGB(0, top, image.getWidth(), 16, null, 0, image.getWidth());
    }

    @Test
    public void softKeysRunACommandOrOpenAndCloseTheMenu() {
        final List ran = new ArrayList();
        CommandListener2 listener = new CommandListener2() {
            public void commandAction(MenuCommand command, VisibilityAware screen) {
                ran.add(command.getLabel());
            }
        };
        VisibilityAware before = GameCanvas.getCurrentScreen();

        // One command: the left soft key runs it.
        ListScreen2[] shown = new ListScreen2[1];
        Phone.ui(() -> {
            ListScreen2 single = new ListScreen2(null, null, (byte) 0);
            single.menu.add(box(20, 3, null));
            single.addCommand2(new MenuCommand("Only", 8, 1));
            single.setCommandListener(listener);
            ScreenNavigator.setCurrent(single);
            shown[0] = single;
        });
        ListScreen2 single = shown[0];
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("[Only]", ran.toString());
        assertFalse(single.getMainItem().open);

        // Several: the left soft key opens the menu, fire runs the focused entry and closes it;
        // the right soft key closes an open menu, and with the menu closed runs the back command.
        Phone.ui(() -> {
            ListScreen2 several = new ListScreen2(null, null, (byte) 0);
            several.menu.add(box(20, 3, null));
            several.addCommand2(new MenuCommand("A", 8, 1));
            several.addCommand2(new MenuCommand("B", 8, 2));
            several.addCommand2(new MenuCommand("Back", 2, 1));
            several.setCommandListener(listener);
            ScreenNavigator.setCurrent(several);
            shown[0] = several;
        });
        ListScreen2 several = shown[0];
        ran.clear();
        BoundsInfo bar = several.getMainItem();
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(bar.open);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(bar.open);
        assertEquals("[B]", ran.toString());
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(bar.open);
        assertEquals("[B]", ran.toString());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("[B, Back]", ran.toString());

        Phone.ui(() -> ScreenNavigator.setCurrent((ActionHost) before));
    }
}
