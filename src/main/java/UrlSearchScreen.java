/*
 * Builds an input screen around one UrlSuggestPanel in one of two modes: keyword search,
 * suggesting past search entries, or URL entry, suggesting stored URL prefixes. Confirming records
 * the input in UrlHistory and opens it through the window manager. The field's Ok command or
 * Cancel then clears the field and returns to the screen that was current when this one was built.
 * Key handling removes the Go/Search command while the field is being edited and puts it back
 * afterwards.
 */
import javax.microedition.lcdui.Image;

/**
 * 输入URL等界面
 */
public final class UrlSearchScreen extends BrowserMenu implements CommandListener2 {

    private boolean searchMode = false;
    private MenuCommand cancelCommand = new MenuCommand("Cancel", 2, 1);
    private MenuCommand goCommand = null;
    public UrlSuggestPanel inputField;
    /**
     * Captured at the end of construction, so it must be read before this screen becomes current;
     * Ok and Cancel navigate back to it.
     */
    private ActionHost returnScreen;

    public UrlSearchScreen(boolean searchMode, AttributeSet style) {
        super(null, style, (byte) 0);
        this.searchMode = searchMode;
        if(searchMode) {
        	UrlSearchScreen addr;
            // Create input filed
            inputField = new UrlSuggestPanel("", "", 100, 0, ";", AppUtil.styles[176]);
            addr = this;
            addr.inputField.screen = addr;
            addr.inputField.getList().setMaxHeight(120);
            addr.inputField.setListener(this);
            addr.inputField.initSearchField();
            addr.inputField.setMode("search");
            addr.inputField.titleMode = true;
            addr.inputField.okCommand = new MenuCommand("Ok", 8,
                    1);
            addr.inputField.addCommand(addr.inputField.okCommand);
            // 删除标题
            addr.inputField.setDefaultText("");
            addr.inputField.setFieldStyle(AppUtil.styles[178]);
            Image searchImage = AppUtil.defaultImage();
            addr.inputField.getLabelItem().setImage(searchImage);
            addr.inputField.initLayout();
            // 页面
            final Container box = new Container(true, AppUtil.styles[179]);
            box.add((Item) addr.inputField);
            box.setSelectedIndex(0);
            addr.addEntry(box);
            addr.inputField.setSuggestions(UrlHistory.getEntries());
            addr.inputField.refreshSuggestions();
        } else {
        	UrlSearchScreen rstStyle;
            // Create input filed
            inputField = new UrlSuggestPanel("", "", 255, 4, ";", AppUtil.styles[168]);
            
            rstStyle = this;
            // URL mode: an expanded field with list state 0, seeded with stored URL prefixes
            // instead of search entries.
            rstStyle.inputField.getList().state = 0;
            rstStyle.inputField.screen = rstStyle;
            rstStyle.inputField.getList().setMaxHeight(120);
            // 删除标题
            rstStyle.inputField.setDefaultText("");
            rstStyle.inputField.setFieldStyle(AppUtil.styles[175]);
            rstStyle.inputField.setMode("url");
            rstStyle.inputField.setListener(this);
            rstStyle.inputField.expanded = true;
            rstStyle.inputField.okCommand = new MenuCommand("Ok", 8,
                    1);
            rstStyle.inputField.addCommand(rstStyle.inputField.okCommand);
            rstStyle.inputField.initLayout();
            // 页面
            final Container box2 = new Container(true, AppUtil.styles[179]);
            box2.add((Item) rstStyle.inputField);
            box2.setSelectedIndex(0);
            rstStyle.addEntry(box2);
            rstStyle.inputField.setSuggestions(UrlHistory.getPrefixes());
            rstStyle.inputField.refreshSuggestions();
        }
        // goCommand is null here on every construction, so the label always depends on the mode:
        // "Search" or "Go".
        if(goCommand == null) {
    		if(searchMode) {
    			goCommand = new MenuCommand("Search", 4, -1);
    		} else {
    			goCommand = new MenuCommand("Go", 4, -1);
    		}
    	}
        // 添加'Go'按钮
        addCommand2(goCommand);
        // Add 'Cancel' command
        addCommand2(cancelCommand);

        // 添加事件监听器
        this.setCommandListener(this);

        returnScreen = ScreenNavigator.getCurrent();
    }

    /**
     * 事件处理
     */
    public final void commandAction(MenuCommand command,
            VisibilityAware screen) {
        if(searchMode) {
        	if (command == inputField.okCommand || command == goCommand) {

        		String value = inputField.getKeyword();
                // A blank keyword shows a prompt and stops, leaving the field and screen as they
                // are.
                if (value == null || value.trim().length() <= 0) {
                    AppHost.loadScreen("Please enter a keyword to search");
                    return;
                }
                // 保存搜索记录
                UrlHistory.getInstance();
                if (!UrlHistory.getEntries().contains(value)) {
                    UrlHistory.getInstance();
                    UrlHistory.addEntry(value);
                }
                
                try {
                    // If encoding throws, the raw keyword is appended to the search base URL
                    // unchanged.
                    value = AppUtil.encodeUrl(value, "utf-8");
                } catch (Throwable e) {
                	
                }
                String url = AppUtil.getSearchBaseUrl() + value;
                // stateMarker is set to 0 for a search and to 1 for a URL before each open.
                Context.stateMarker = 0;
                AppUtil.prepareRequest();
                BrowserMenu browserMenu = AppUtil.windowManager.openUrl(2, url);
                
                if(browserMenu == null) {
                	return;
                }
                if (browserMenu instanceof MenuScreen) {
                	((MenuScreen)browserMenu).loadClass(inputField.getKeyword());
                }
            }
        } else {
	        if (command == inputField.okCommand || command == goCommand) {
	        	String value = inputField.getText();
	            if (value == null || value.trim().length() <= 0) {
	                AppHost.loadScreen("URL is empty, please re-enter!");
	                return;
	            }
	            if ("wap.".equals(value.trim()) || "www.".equals(value.trim())) {
	                return;
	            }
	
	            if (value.indexOf("://") == -1) {
	                value = "http://" + value;
	            }
	            String newUrl = value;
	            // 保存URL前缀
	            UrlHistory.getInstance();
	            if (!UrlHistory.getPrefixes().contains(newUrl)) {
	                UrlHistory.getInstance();
	                UrlHistory.addPrefix(newUrl);
	            }
	            Context.stateMarker = 1;
	            BrowserMenu browserMenu = AppUtil.windowManager.openUrl(0, newUrl);
	            
	            // A failed open returns before the reset below, so the typed text stays.
	            if(browserMenu == null) {
	            	return;
	            }
	        }
        }
        
        // Only the field's Ok command and Cancel reset and leave. The Go command opens the page
        // but keeps this screen and its text.
        if (command == inputField.okCommand || command == cancelCommand) {
        	inputField.setText("");
        	AttributeSet as = AppUtil.styles[195];
        	as.remove(-9);
        	setStyle(as);
        	
            addCommand2(AppUtil.windowManager.getMainItem().getRightCommand());

            ScreenNavigator.setCurrent(returnScreen);
        }
    }

    /**
     * 焦点转移事件
     */
    public final void onItemAction(Item item, byte eventType) {
        // Event 0 hides the options for text inputs and reloads suggestions to match the panel's
        // mode. Event 1 shows the options again.
        switch (eventType) {
        case 0:
            if (item instanceof TextInput) {
                setOptionsVisible(false);
            }
            if (item instanceof UrlSuggestPanel) {
                UrlSuggestPanel suggestPanel = (UrlSuggestPanel) item;
                if ("url".equals(suggestPanel.getMode())) {
                	suggestPanel.setSuggestions(UrlHistory.getPrefixes());
                	return;
                }
                suggestPanel.setSuggestions(UrlHistory.getEntries());
                return;
            }
            break;
        case 1:
            if (item instanceof TextInput) {
                setOptionsVisible(true);
            }
            break;
        }
    }

    /**
     * 释放事件处理
     */
    public final int onKeyReleased(int key) {
        if (inputField.active) {
        	// Key releases reach the field only while it is active, along with the key's game
        	// action.
        	inputField.handleKeyRelease(key, getGameAction(key));
        }
        
        // After each key release the Go command is removed and re-added only while the field is
        // inactive, so it is hidden during editing. A release that leaves the menu open (the left
        // soft key's) leaves the soft keys and the menu as they are.
        int result = super.onKeyReleased(key);
        	String label = "Go";
        	if(searchMode) {
        		label = "Search";
        	}
            UrlSearchScreen rstStyle;
            rstStyle = this;
            if(rstStyle.goCommand != null && !rstStyle.mainItem.open) {
                rstStyle.removeCommand2(rstStyle.goCommand);
                if(!rstStyle.inputField.active) {
                	rstStyle.goCommand.label = label;
                    rstStyle.addCommand2(rstStyle.goCommand);
                }
                rstStyle.mainItem.setOpen(false);
                rstStyle.mainItem.invalidateLayout();
                rstStyle.laidOut = false;
                rstStyle.requestRelayout();
                rstStyle.requestRepaint2();
            }

        return result;
    }

    protected final boolean onSoftKey(int softKey, int code) {
    	// While the field is inactive, a menu key returns false without calling the superclass.
    	// While editing, the superclass handles it.
    	if(isMenuKeyCode(softKey, code) && !inputField.active) {
            return false;
        }
        return super.onSoftKey(softKey, code);
    }
    
    protected final boolean onMenuKey(int softKey, int code) {
    	// Same rule as onSoftKey, applied to the menu-key path.
    	if(isMenuKeyCode(softKey, code) && !inputField.active) {
    		return false;
    	}
    	return super.onMenuKey(softKey, code);
    }
    
}
