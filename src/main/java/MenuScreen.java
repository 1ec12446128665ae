/**
 * Shows a popup list of search engines, one checkbox per engine. A Go action on an entry loads
 * that engine's URL with the stored query appended. The ChoiceGroup is static: the first instance
 * that builds a menu creates it, and each build clears and refills it, so all instances share it.
 * Go fires from the menu key on the focused entry, or from a pointer release on the same entry
 * that was pressed; onCommand then maps the item back to its engine index.
 */
public final class MenuScreen extends BrowserPage implements ActionListener
{
    /**
     * Shared by all instances; its screen stays the instance that created it.
     */
    private static ChoiceGroup controller;
    
    private MenuCommand goLabel;

    private CheckboxItem[] items;

    private String text;
    
    private boolean active = false;
    
    private int pressedIndex = -1;
    
    public static boolean needsRefresh = false;

    /**
     * Stores the query text that onCommand appends.
     */
    public final void loadClass(String value)
    {
        text = value;
    }

    public MenuScreen(String title, AttributeSet attributes)
    {
        super(2, title, attributes);
        layoutPage();
    }

    public final void buildMenu()
    {
        super.buildMenu();
        goLabel = new MenuCommand("Go", 4, 8);
        
        if (controller == null)
        {
            controller = new ChoiceGroup(AppUtil.styles[264]);
            controller.screen = (this);
            controller.popupMode = (true);
        }
        
        // items[i] keeps the item as returned by the group, so onCommand can match it by reference
        // to engine index i.
        int urlCount = AppUtil.getSearchEngineList().size();
        items = new CheckboxItem[urlCount];
        controller.clear();
        
        for (int i = 0; i < urlCount; ++i)
        {
            CheckboxItem
                    checkbox = new CheckboxItem(AppUtil.getSearchEngineName(i), AppUtil.getSearchEngineIcon(i), 1, AppUtil.styles[248]);
            
            checkbox.setCommand(goLabel, false);
            checkbox.setActionListener(this);
            controller.append(checkbox);
            items[i] = controller.getItem(i);
        }
        
        WindowManager app = AppUtil.windowManager;
        
        // The current engine is preselected only when a browser page or menu screen is active;
        // otherwise needsRefresh is raised and nothing is selected.
        if ((!(app.activeScreen instanceof BrowserPage2))
                && (!(app.activeScreen instanceof MenuScreen)))
        {
            needsRefresh = true;
        }
        else
        {
            controller.setItemSelected(AppUtil.getSearchEngineIndex(), true);
            controller.setSelectedIndex(AppUtil.getSearchEngineIndex());
        }
        
        addEntry(controller);
    }
    
    public final boolean isActive()
    {
        return active;
    }
    
    public final void setActive(boolean value)
    {
        active = value;
        pauseCurrentPage();
    }

    public final int onKeyReleased(int keyCode)
    {
        // The menu key triggers Go only while the list is focused, content has focus, no dialog
        // menu is up and the main item is closed; the base handler runs in every case.
        if ((isMenuKeyCode(keyCode, getGameAction(keyCode)))
                && (controller.focused)
                && (isContentFocused())
                && (dialogMenu == null)
                && (!(mainItem.open)))
        {
            onCommand(goLabel, controller.focusedItem);
        }
        
        return super.onKeyReleased(keyCode);
    }

    public final int handleBackKey(int x, int y)
    {
        int result = super.handleBackKey(x, y);
        
        // A point inside the list reports 1, whatever the base handler returned.
        if (controller.containsLocal(x - controller.x, y - controller.y))
        {
            return 1;
        }
        
        return result;
    }
    
    public final int handlePointerEvent(int x, int y)
    {
        int result = 0;
        result = super.handlePointerEvent(x, y);
        
        if (controller.containsLocal
        (
                x - controller.x,
                y - controller.y
        ))
        {
            int i = 0;
            
            while (true)
            {
                if (i >= controller.getItemCount())
                {
                    break;
                }
                
                // Points within 25 pixels of either screen edge are ignored; a hit selects the
                // entry and records it for the release check.
                if ((controller.containsRelative(x - controller.x, y - controller.y, controller.getItem(i)))
                        && (x > 25)
                        && (x < getScreenWidth() - 25))
                {
                    controller.setSelectedIndex(i);
                    pressedIndex = i;
                    
                    break;
                }
                
                ++i;
            }
        }
        
        return result;
    }
    
    public final int handlePointerUp(int x, int y)
    {
        int result = 0;
        result = super.handlePointerUp(x, y);
        
        if (controller.containsLocal
                (
                        x - controller.x,
                        y - controller.y
                ))
        {
            for (int i = 0; i < controller.getItemCount(); i++)
            {
                // only fire when released on the same entry that was pressed
                if ((controller.containsRelative(x - controller.x, y - controller.y, controller.getItem(i)))
                        && (x > 25)
                        && (x < getScreenWidth() - 25)
                        && (pressedIndex == i))
                {
                    onCommand
                    (
                        goLabel,
                        controller.focusedItem
                    );
                    
                    break;
                }
            }
        }
        
        // Cleared after every release, so each press must be followed by its own release to fire.
        pressedIndex = -1;
        
        return result;
    }
    
    public static ChoiceGroup getController() {
        return controller;
    }

    public final void onCommand(MenuCommand command, Item item)
    {
        String query;

        // A null or blank query becomes empty, so the engine URL is loaded with nothing appended.
        if ((query = text) == null
                || query.trim().length() == 0)
        {
            query = "";
        }
     
        try
        {
            // If encoding throws, the raw text is used.
            query = AppUtil.encodeUrl(query, "utf-8");
        }
        catch (Throwable throwable)
        {
        }
            
        int i = 0;
            
        // An item that is not in items falls back to engine 0.
        for (int j = 0; j < items.length; j++)
        {
            if (item == items[j])
            {
                i = j;
                break;
            }
        }
            
        String url = AppUtil.getEntryUrl(i) + query;
        
        getCurrentPage().navigating = true;
        getCurrentPage().load(url);
    }
}
