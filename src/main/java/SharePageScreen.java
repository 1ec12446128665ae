//分享界面
public final class SharePageScreen extends BrowserMenu implements ActionListener,
                                                                  CommandListener2 {   

	//命令
    // 返回
    private static final MenuCommand backCommand7 = new MenuCommand(
            "Back", 2, 1);
    private static final MenuCommand contactsCommand = new MenuCommand(
            "From contacts", 4, 1);
    // 发送
    private static final MenuCommand sendCommand = new MenuCommand(
            "Send", 4, 1);
    private static final MenuCommand sendCommandAlt = new MenuCommand(
            "Send", 4, -1);
    
    /**
     * All share state is static and shared by the single instance from getInstance; initShare
     * refills it before each use.
     */
    private static ActionHost previousScreen;
    private static TextInput smsContentField;
    private static TextInput phoneNumberField;
    private static String phoneNumber;
    private static String smsContent;
    private static String shareUrl;
    /**
     * 1 shares the browser, 2 the current page and 3 the clipboard; only types 2 and 3 read SMS
     * text on send.
     */
    private static int shareType;
    
    private static boolean sharingEnabled = true;
    private static SharePageScreen instance;

    /**
     * Lazily creates the single screen with style entry 145.
     */
    public static SharePageScreen getInstance() {
    	if (instance == null)
            instance = new SharePageScreen("", AppUtil.styles[145]);
        return instance;
    }
    
    private SharePageScreen(String title, AttributeSet attributes) {
        super(title, attributes, (byte) 0);
        previousScreen = null;
    }

    //命令处理
    public final void commandAction(MenuCommand command,
            VisibilityAware displayable) {
    	
    	if (command == backCommand7) {
    		//返回
			ScreenNavigator.setCurrent(previousScreen);
    	} else if (command == sendCommand || command == sendCommandAlt) {    		
    		// sendCommand || sendCommandAlt
    		if(isSmsFieldVisible() && command == sendCommandAlt)
    			return;

    		//返回
			ScreenNavigator.setCurrent(previousScreen);
			
			// The flag is sampled here and passed unchanged to ShareSender.
			boolean bSharingEnabled = sharingEnabled;
			SharePageScreen lcp = this;
			
			//获取电话号码和内容
			phoneNumber = phoneNumberField.getText();
			if (shareType == 3 || 
					shareType == 2)
				smsContent = smsContentField.getText();
			
			if (smsContent == null)
                smsContent = "";
			
			refreshLayout();
			
			boolean bSomeThingEmpty;  //某些事请不应该为空	
			// True when content is required (type 2 or 3) but empty. Otherwise it is true when the
			// number is null or not numeric, and an empty number counts, since isNumeric rejects
			// it.
			bSomeThingEmpty =
                //不是分享浏览器且短信内容为空，true
                !(shareType == 1 || (smsContent != null && smsContent.length() > 0)) ? true :
                //电话号码为空或不是数字，true
                phoneNumber == null || !isNumeric(phoneNumber);
				
			//电话号码，短信内容都不应为空
			if (bSomeThingEmpty) {
				
				// A non-empty bad number shows an error. Otherwise the next test shows "Please
				// enter content" unless the content is acceptable and the number is empty, in
				// which case the contacts picker opens. For example, type 1 with number "" opens
				// the picker, while type 2 with empty text shows the content message.
				if (phoneNumber != null && phoneNumber.length() != 0
						&& !isNumeric(phoneNumber)) {
					AppHost
							.loadScreen("Please enter the correct number");
					ScreenNavigator.setCurrent(getInstance());
				} else if (!(
						(shareType == 1 || (smsContent != null && smsContent.length() > 0)) ?
				                //如果电话号码为空，true
				                (phoneNumber != null && phoneNumber.length() == 0) : false)) {
					AppHost.loadScreen("Please enter content");
					ScreenNavigator.setCurrent(getInstance());
				} else {
					lcp.createOptionsMenu();
				}
				return;
			}
			
			ShareSender.getInstance().startSend(phoneNumber, smsContent, shareUrl, bSharingEnabled, shareType);
        }
    }

    protected final boolean onSoftKey(int key, int count) {
		boolean ret = super.onSoftKey(key, count);
		// Blanks the alternate Send label while the SMS field is visible in input mode 4, the same
		// state in which commandAction ignores that command.
		if(isSmsFieldVisible()) {
			ScaledGraphics.setLabel(this, sendCommandAlt, "");
		} else {
			ScaledGraphics.setLabel(this, sendCommandAlt, "Send");
		}
		return ret;
	}
    
    //输入框是否可见
    private static boolean isSmsFieldVisible() {
       return smsContentField != null && smsContentField.visible &&
                                         smsContentField.getInputMode() == 4;
    }
    
    /**
     * Sets the flag passed along with each share request.
     * @param enabled the flag value
     */
    public static void setSharingEnabled(boolean enabled) {
        sharingEnabled = enabled;
    }

    //判断输入的内容是否是数字（允许以+开头）
    private static boolean isNumeric(String str) {
	    // Accepts an optional leading + followed by digits as Character.isDigit defines them: ""
	    // is false and "+44" is true. A lone "+" is also true, because the loop has nothing left
	    // to check.
	    char[] chars;	    
	    if((chars = str.toCharArray()).length == 0) {
			return false;
		}
	    
	    int i = 0;
	    if(chars[0] == '+') {
	    	i = 1;
	    }
	    for(; i < chars.length; i++) {
		    if (!Character.isDigit(chars[i])) {
				return false;
			}
	    }
	    return true;
    }
    /**
     * 打开通讯簿选择号码
     */
    private void createOptionsMenu() {
        // If opening the contacts list throws, this screen comes back with a message.
        try {
        	//调用通讯簿
            ScreenNavigator.setCurrent(new PimListSelectScreen(this));
        } catch (Exception e) {
            ScreenNavigator.setCurrent(getInstance());
            AppHost.loadScreen("Can not call contacts");
        }
    }
    
    /**
     * Needs phoneNumberField, which initShare creates.
     */
    public static void setPhoneNumber(String strNumber) {
        phoneNumber = strNumber;
        phoneNumberField.setText(strNumber);
    }

    //短信内容最多保留100个字符
    private static void refreshLayout() {
    	// Keeps at most 100 characters, matching the SMS field's length limit.
    	if(smsContent != null && smsContent.length() > 100)
    		smsContent = smsContent.substring(0, 100);
    }
    
    public final void onCommand(MenuCommand command, Item source) {
    	if (command == contactsCommand) {
    		createOptionsMenu(); //菜单事件处理
        }        
    }

    //显示分享请求结果
    public static void showShareResult(boolean ret) {
    	AppHost.loadScreen(ret ? "Sharing success" : "And share");
    }
    //显示应用信息
    public static void showMessage(String str) {
    	AppHost.loadScreen(str);
    }
    
    //设置分享信息
    public final void initShare(ActionHost pre, String strMsg, String url, int type) {
    	// shareType decides the heading and fields built below, and later Back and Send return to
    	// pre.
    	shareType = type;
    	previousScreen = pre;

    	final SharePageScreen lcp = this;
	    // The screen is filled again on each use, so the last use's rows go first. (The first
	    // commit's removeLastEntry after the heading took the heading off again.)
	    lcp.menu.clear();
	    
	    if(shareType == 2){
	    	lcp.addItem("Share the current page");
	    }
	    else if(shareType == 1){
	    	lcp.addItem("Share Browser");
	    }
	    else if(shareType == 3){
	    	lcp.addItem("Share clipboard contents");
	    }
	    
        // Commands are rebuilt on each call, so repeated shares do not stack them.
        lcp.clearCommands();
        lcp.addCommand2(backCommand7);
        lcp.addCommand2(sendCommand);
        lcp.addCommand2(sendCommandAlt);
        lcp.setCommandListener(lcp);
        
        TextItem lcf = new TextItem(null, "Phone number", AppUtil.styles[147]);
        // The number field holds up to 17 characters in input mode 3 and reports to this screen,
        // which handles contactsCommand.
        phoneNumberField = new TextInput(null, "", 17,
    			3, AppUtil.styles[239]);
        phoneNumberField.addCommand(contactsCommand);
        phoneNumberField.setListener((ActionListener) lcp);        
        lcp.addEntry(lcf);
        lcp.addEntry(phoneNumberField);
        
        // The SMS field is created for types 2 and 3 but placed on screen only for type 3; for
        // type 2 it still holds the message that send reads back.
        if (shareType == 2 || shareType == 3) {
        	lcf = new TextItem(null, "SMS content", AppUtil.styles[147]);
        	smsContentField = new TextInput(null, smsContent, 100, 0, AppUtil.styles[239]);
        
        	if (shareType == 3) {
	            lcp.addEntry(lcf);
	            lcp.addEntry(smsContentField);
            }
        }

        // Clears the number on every share, through the field as well as the static value.
        setPhoneNumber("");
        
        // The message is truncated to 100 characters and replaces the text the field was built
        // with.
        if (shareType != 1) {
            smsContent = strMsg;
            refreshLayout();
            smsContentField.setText(smsContent);
        }
        shareUrl = url;
    }
}
