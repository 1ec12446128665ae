/*
 * Reads a binary page stream into a Context. onStart checks a header record, then loops: it reads
 * a one-byte record type, builds a text, label, form control, image box or painter item, and adds
 * it to the page under page.lock. It queues a repaint at most every 500 ms until a read throws.
 * onStop reads resource blobs, stores each on its matching Resource and invalidates the items that
 * use it. Both passes work on the page given to attach, and onStop sets page and input back to
 * null when it ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

public final class ContentLoader extends ScreenOwner implements ValueCallback, Lifecycle {

	///////////////////////////////////////////////////////////////////////////////
	//class fields
	///////////////////////////////////////////////////////////////////////////////
	private QueueInputStream input;
	/**
	 * Where a type 103 item is inserted instead of appended; attach, readHeader and the end of
	 * loading all set it to -1, which means append.
	 */
	private short insertIndex;
	private Context page;
	/**
	 * Rects taken from the front by onValueChanged, one per call, and invalidated on the page.
	 */
	private ObjectList pendingRegions = new ObjectList();

	/**
	 * Copied from the loader's loadMode in readHeader and passed to createFont for every text
	 * record: 3 gives large, 4 medium, anything else small.
	 */
	private int baseFont = 0;
	/**
	 * Index-to-string map filled by records 101 and 32 and published as page.pageContent; created
	 * on first use and dropped at the end of readHeader's branch for a page that has a screen.
	 */
	private IntHashMap stringTable = null;

	private boolean loadFinished = false;
	/**
	 * True when the loader's docType equals "wap" in any case; it cancels the right alignment that
	 * wide pages would otherwise get.
	 */
	private boolean isWap = false;

	public ContentLoader() {
	}

	public final boolean handleUrl(String url, boolean isRefresh, ObjectHashMap params) {
		// Always declines, whatever the URL or parameters.
		return false;
	}

	public final void attach(Component obj) {
		// The component must be a Context, or the cast throws.
		this.page = (Context) obj;
		this.insertIndex = -1;
	}

	public final void onStart(QueueInputStream inputStream, PageLoader2 pageLoader) {
		if (inputStream == null)
			return;
		if(pageLoader != null && pageLoader.isCancelled())
			return;
					
		this.input = inputStream;
		// Zeroes the stream's byte counter; record type 66 uses readCount to measure how much of a
		// record it has consumed.
		this.input.resetCount();
		loadFinished = false;
		if(pageLoader.docType != null && pageLoader.docType.toLowerCase().equals("wap"))
			isWap = true;
				

		try {

			//read header data
			if (!this.readHeader(pageLoader)||pageLoader.isCancelled())
				return;

			Rect drawing = new Rect(-1,-1,-1,-1) ;
			long startTime = System.currentTimeMillis();
			// The same Rect goes to every repaint this pass queues.
			Rect invalidRegion = new Rect(-1,-1,-1,-1) ;
			invalidRegion.x = 5;
				
			try {
				// The loop has no exit test: it ends on a cancel break, on OutOfMemoryError, or
				// when a read throws any other exception, which the handler below treats as the
				// end of loading.
				do {
				//first byte indicates type of struct we receive
				int tmpType = input.readRawByte();
				Item2 child = null;
				try {		
					// If building the item runs out of memory, a collection is requested and the
					// error is rethrown, so the outer handlers reset insertIndex and pass it on.
					AppUtil.reserve(8192);
					child=createItem( tmpType);
					
				}
				catch (OutOfMemoryError oe ) {
					System.gc();
					throw oe;
				}
				// Records that only update page state, and skipped records, yield null and add
				// nothing.
				if(child!=null){
					
					if (pageLoader.isCancelled()) {
						//check in case we jumped to a different page
						break;
					}
					
					synchronized (page.lock) {
						// A type 103 item is inserted only when insertIndex lies between 0 and
						// itemCount - 1; every other item is appended.
						if (tmpType == 103 && insertIndex >= 0
								&& insertIndex < page.getItemCount())
							page.insert(insertIndex, child);
						else{
							page.addRange(child);
						}
							
					}
					
				}
				//update more scheduling
				if(!this.page.stopped){
					// Repaints are throttled: when the page isn't stopped and more than 500 ms
					// have passed since the last one, a repaint is queued and the timer restarts.
					// Items at 0, 300 and 600 ms give a single repaint at 600 ms.
					long now= System.currentTimeMillis();
					if(now-startTime>500){
						if (pageLoader.isCancelled()) {
							//check in case we jumped to a different page
							break;
						}
						
						startTime=now;
						 ((DocumentView)page.view).queueRepaint(invalidRegion);
					}
				}
				}while (true);
				
				
			}
			catch (OutOfMemoryError e) {
				insertIndex = -1;
				throw e;
			}
			catch(Exception e){
				//finished loading
				page.repaintPage();
				// Any exception other than OutOfMemoryError marks the end of the stream. The page
				// is repainted, and unless the load was cancelled, a final repaint is queued and
				// insertIndex is reset.
				if (!pageLoader.isCancelled())
				{
					if(null!=page.view)
						((DocumentView)page.view).queueRepaint(invalidRegion);
									
					insertIndex = -1;
					System.gc();
				}
			}
		} catch (OutOfMemoryError e) {
			
			throw e;
		}
		catch (Exception e) {
			
		}
		finally
		{
			// The stream is released on every exit, including errors and cancels.
			input = null;
		}
	}

	/**
	 * Returns false unless the first byte is 16. A failed first read leaves structType at 16, so
	 * parsing goes on to the next reads. The method skips a short, an int and three strings, then
	 * reads width, height, URL and title. With no screen, or a stopped page, it only sets the page
	 * fields. Otherwise it first updates the screen's title and secure indicator. True means item
	 * records may follow.
	 */
	private boolean readHeader(PageLoader2 pageLoader) {
		int structType = 16;
		try {
			structType = input.readRawByte();
		}
		catch (IOException exception) {}
		
		//first byte transports which structure we receive
		if (structType != 16) {
			//this is no header..
			return false;
		}
		try {
			input.readShort();
			input.readInt();
			input.readUTF();
			input.readUTF();
			input.readUTF();
			int pageWidth = input.readInt();
			int pageHeight = input.readInt();
			String url = input.readUTF();
			String pageTitle = input.readUTF();
				
			Profiler.getInstance();
			Profiler.record(page,url,pageTitle,pageLoader.postData);
			if(pageLoader != null && pageLoader.isCancelled())
				return false;
			// loadMode sets the base font size for this page's text, and createFont maps it to a
			// size.
			baseFont = pageLoader.loadMode;
			Font defaultFont = createFont(baseFont, 0);
			page.setFont(defaultFont);
			page.contentLength=(int)pageLoader.contentLength;
			page.currentResource = null;
			BaseScreen currentScreen = page.getScreen();

			// A stopped page is handled like one with no screen, so its screen title and indicator
			// stay as they are.
			if (page.stopped == true){
				currentScreen=null;
			}
			if (currentScreen == null) {
				synchronized (page.lock) {
					page.currentUrl = url;
					page.pageUrl = url;
					page.contentHeight = pageHeight;
					page.pageWidth = pageWidth;
					page.title = pageTitle;
					boolean alignRight = false;
					// Pages wider than the screen in width mode are right-aligned, unless the
					// document is WAP.
					if (AppUtil.useWidthMode && pageWidth > GameCanvas.getScreenWidth())
						alignRight = true;
					if(isWap)
						alignRight = false;
					
					// This branch also ends the profiler after the handler reset; the screen
					// branch below only resets the handler.
					if(page.getConnectionHandler()!=null){
						page.getConnectionHandler().reset();
						Profiler.getInstance();
						Profiler.end(page);
					}
					// Layout runs only while the page has no view, and it passes the screen width
					// for both width arguments.
					if(null==page.view)
						page.layout(GameCanvas.getScreenWidth(), GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					page.resetState(alignRight);
						
					insertIndex = -1;
					page.onAfterLoad();
					return true;
				}
			} 
			
			// A page in the start page's Website tab leaves the start page's title as it is.
			if(!AppUtil.legacyMenu)
				if(null!=page&&currentScreen instanceof BrowserMenu&&!(currentScreen instanceof BrowserPage2))
					((BrowserMenu)currentScreen).setTitle2(pageTitle);
			// A URL starting with "https" turns the screen's secure indicator on; any other URL,
			// including null, turns it off.
			if (url!=null&&url.startsWith("https"))
				currentScreen.showIndicator = true;
			else 
				currentScreen.showIndicator = false;
			// Titles change under the window manager's lock, and only when the title is not null.
			synchronized (AppUtil.windowManager.getLock()) {
				if (pageTitle != null && currentScreen !=null) {
					page.title=pageTitle;
					AppUtil.applyTitle(AppUtil.windowManager.tabIndexOf(currentScreen),
								currentScreen, pageTitle, currentScreen.isMenuFocused());
				} 
			}	

			//now finalize page basic attributes: dimensions, etc.
			if (pageLoader.isCancelled()) {
				//check in case we jumped to a different page
				return false;
			}
			
			synchronized (page.lock) {

				// Unlike the no-screen branch, this one passes the URL to handleLink and drops the
				// string table, so the next string record starts a new one.
				page.handleLink(url);
				page.currentUrl = url;
				page.pageUrl = url;
				
				page.contentHeight = pageHeight;
				page.pageWidth = pageWidth;
				boolean alignRight = false;
				if (AppUtil.useWidthMode && pageWidth > GameCanvas.getScreenWidth())
					alignRight = true;
				if(isWap)
					alignRight = false;
				if(page.getConnectionHandler()!=null)
					page.getConnectionHandler().reset();
				if(null==page.view)
					page.layout(GameCanvas.getScreenWidth(), GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
				page.resetState(alignRight);
				insertIndex = -1;
				page
				.onAfterLoad();
				if (stringTable != null) {
					stringTable.clear();
					stringTable = null;
				}
			}
		} catch (IOException e) {
			// A read failure still tells the page that loading ended before reporting that there
			// is no header.
			page
			.onAfterLoad();
			return false;
		} catch (Exception e) {

			// Other exceptions report no header without calling onAfterLoad.
			return false;
		}

		return true;
	}

	/**
	 * Reads one record body for the given type and returns the item the caller should add, or null
	 * when the record only changes page state or is skipped. An IOException propagates and ends
	 * the onStart loop. Any other exception drops the record and returns null.
	 */
	private Item2 createItem(int tmpType) throws IOException {
		try {
			// Type 64 is a text run: position, size, style flag, color and text. The color's top
			// byte is masked off, so 0xFF112233 becomes 0x112233.
			if (tmpType == 64) { //GROUP_TYPE
				input.readShort();
				short sx = input.readShort() ;
				int sy = input.readInt();
				short sw = input.readShort() ;
				short sh = input.readShort() ;
				int flag = input.readUnsignedByte();
				int color = input.readInt();
				color = color & 0xFFFFFF;
				String content = input.readUTF();
				Font font = createFont(baseFont, flag);

				TextItem2 child = new TextItem2();
				child.setX(sx);
				child.setY(sy);
				child.setWidth(sw);
				child.setHeight(sh);
				child.setColor(color);
				child.setFont(font);
				child.alignment = 0;

				child.text = content.toCharArray();
				return child;
			} 
			else if (tmpType == 66) { 
				// Type 66 is a form control. start is taken before the length short, so readCount
				// - start - 2 is how many body bytes have been read so far.
				int start = input.readCount;
				short len = input.readShort();
				int index = input.readInt();

				int type = input.readUnsignedByte();
				short sx = input.readShort();
				int sy = input.readInt();
				short sw = input.readShort();
				short sh = input.readShort();
				String sval = input.readUTF();
				int max = 0;
				// Text types read a trailing byte and a maximum length only when at least 3 body
				// bytes remain. For example, len 30 with 28 consumed leaves 2, so max stays 0 and
				// later becomes 255.
				if (type == 0 || 1 == type || 5 == type) {
					//optional maximum length follows if the record has room for it
					if( 3 <= len - (input.readCount - start - 2)) 
					{
						input.readUnsignedByte();		
						max = input.readShort();
					}
				}

				Item child = null;
				AttributeSet childStyle = null;
				byte ldkAlignment = 0;
				switch (type) {

					//text input fields, type 1 is a password field
					case 0: 
					case 1: 
					case 5: 
					// Type 13 always gets a 255 limit, and only type 1 is masked as a password.
					case 13:{
						TextInput textField = null;
						if (type == 0 || 1 == type || 5 == type) {
							if (max <= 0)
								max = 0xFF;
							textField = new TextInput(null, sval, max, (type == 1 ? TextField.PASSWORD
								: 0));
						} else {
							textField = new TextInput(null, sval,
									0xFF, (type == 1 ? TextField.PASSWORD
											: 0));
						}
						ldkAlignment = 3;
						childStyle = new AttributeSet((byte) 0);
						childStyle.put(150, Boolean.FALSE);
						childStyle.put(1, childStyle);
						childStyle.lineHeight  = 1024;
						childStyle.font = AppUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						child = textField;
						
						break;
					}
					//checkbox, type 15 is preselected
					case 3:
					case 15: {
						// Types 3 and 15 make a kind 2 checkbox, and types 4 and 16 a kind 1
						// checkbox. The second type of each pair is marked selected, and a value
						// whose first character is '1' sets checked.
						CheckboxItem checkbox = new CheckboxItem(null, 2);
						ldkAlignment = 3;
						if(15 == type){
							checkbox.markSelected();
						}
						if(sval!=null)
							checkbox.checked = sval.charAt(0) == '1';
						childStyle = new AttributeSet((byte) 0);
						childStyle.put(1, childStyle);
						childStyle.put(32712, new SizeSpec(0, false));
						child = checkbox;
						
						break;
					}
					//checkbox, type 16 is preselected
					case 4:
					case 16: {
						CheckboxItem checkbox = new CheckboxItem(null, 1);
						ldkAlignment = 3;
						if(16 == type){
							checkbox.markSelected();
						}
						if(sval!=null)
							checkbox.checked = sval.charAt(0) == '1';
						childStyle = new AttributeSet((byte) 0);
						childStyle.put(1, childStyle);
						childStyle.put(32712, new SizeSpec(0, false));
						child = checkbox;
						
						break;
					}
					//command buttons
					case 6:
					case 7:
					case 14: {
						// Types 6, 7 and 14 become text buttons bound to the submit command and
						// targeted at the active page.
						TextItem titem = new TextItem(null, sval);
							
						ldkAlignment = 2;
						childStyle = new AttributeSet((byte) 0);
						childStyle.put(1, childStyle);
						childStyle.put(32712, new SizeSpec(1, false));
						childStyle.put(-14, new Integer(0));
						childStyle.put(-15, new Integer(8));
						childStyle.lineHeight = 51;
						childStyle.font = createFont(baseFont, 0);
							
						titem.setCommand(Context.submitCommand, false);
						titem.setTarget(getActivePage());
						
						child = titem;
						break;
					}
					// Any other control type leaves child null, so the record yields no item.
					default:
						break;
				}

				int cw = sw;
				int ch = sh;
				int cy = sy;
				int cx = sx;
				 
				if (child != null) {
					child.x = cx;
					child.y = cy;
					child.itemIndex = index;
					if (childStyle != null) {
						childStyle.put(58, new SizeSpec(sw, false));
						childStyle.put(144, new SizeSpec( sh, false));
						childStyle.put(59, new SizeSpec(sw, false));
						childStyle.put(145, new SizeSpec( sh, false));
						child.applyStyle(childStyle);
					}
						
					child.setParent(getActivePage());
						
					// Layout uses the wider of page width and recorded width, so a control wider
					// than the page keeps its width. After paintTo, child.width and height hold
					// the measured size that the wrapper takes.
					int maxWidth = Math.max(page.pageWidth, sw);	
					
					ScaledGraphics.paintTo(child, maxWidth,maxWidth, page.contentHeight);
					/*
					 *important: child.width is set now 
					 */
					cw = child.width;
					ch = child.height;
					child.state = ldkAlignment;
				}
				if(child==null)
					return null;
				// The wrapper Item2 carries the measured box, the control's alignment and the
				// record index.
				Item2 i2= new Item2();
				i2.setX(cx);
				i2.setY(cy);
				i2.setWidth(cw);
				i2.setHeight(ch);                     
				i2.component = child;
				i2.alignment= (byte)ldkAlignment;
				i2.index = index;
				return i2;
			} else if (tmpType == 67) {
				// Type 67 is a select list. Options are added in stream order, the stored choice
				// is selected only when it is below the option count, and a flag byte of 1 enables
				// multi-select.
				input.readShort();
				int index = input.readInt();
				
				short sx = input.readShort();
				int sy = input.readInt();
				short sw = input.readShort();
				short sh = input.readShort();
				short optionCount = input.readShort();

				SelectionField select = new SelectionField(null, null, 3, AppUtil.styles[217]);
				String[] items = new String[optionCount];

				for (int i = 0; i < optionCount; i++) {
					items[i] = input.readUTF();
					String str = items[i];
					select.indexOfItem(str,AppUtil.styles[224]);
				}
				
				short chval = input.readShort();
						
				int multiSelect = input.readUnsignedByte();

				if (multiSelect == 1)
					select.setMultiSelect();

				if (chval < optionCount) {
					select.selectItem(chval);
				}
						
				select.alignment = 3;
				select.x = sx;
				select.y = sy;
				select.itemIndex = index;
						
				AttributeSet childStyle = ((Item) select).getStyle();
				childStyle.put(1, childStyle);
				childStyle.put(58, new SizeSpec(sw, false));
				childStyle.put(144, new SizeSpec( sh, false));
				childStyle.put(59, new SizeSpec(sw, false));
				childStyle.put(145, new SizeSpec( sh, false));
						
				select.setContext(getActivePage());
						
				// Unlike type 66, layout here uses the page width even when the recorded width is
				// larger.
				ScaledGraphics.paintTo(select, page.pageWidth, page.pageWidth, page.contentHeight);
				Item2 ldkChild = new Item2();
				ldkChild.setX(sx);
				ldkChild.setY(sy);
				ldkChild.setWidth(select.width);
				ldkChild.setHeight(select.height);
				ldkChild.component = select;
				ldkChild.alignment = 3;
				ldkChild.index = index;
				return ldkChild;

			} else if (tmpType == 71) {
				// Type 71 is an empty Item2 that holds only an index and a position.
				input.readShort();
				int index = input.readInt();
				short sx = input.readShort();
				int sy = input.readInt();
				Item2 ldkItem = new Item2((byte) 0);
				ldkItem.index = index;
				ldkItem.setX(sx);
				ldkItem.setY(sy);
				return ldkItem;

			} else if (tmpType == 101) {

				short len = 1;
				// Type 101: an int is skipped, then a count of index/string pairs is merged into
				// the shared table, which is published as the page content under page.lock.
				input.readInt();
				len = input.readShort();

				if (stringTable == null) {

					stringTable = new IntHashMap(len, (byte) 0);

				}
				for (int i = 0; i < len; i++) {
					int idx = input.readInt();

					String s = input.readUTF();
					stringTable.put(idx, s);

				}
				synchronized (page.lock) {
					page.pageContent = stringTable;
				}
				

			} else if (32 == tmpType) {
				//the count is read but a single entry is expected
				short len = 1;
				// Type 32 differs from 101 in having no leading int and in reading exactly one
				// pair.
				input.readShort();

				if (stringTable == null) {

					stringTable = new IntHashMap(len, (byte) 0);

				}
				for (int i = 0; i < len; i++) {
					int idx = input.readInt();

					String s = input.readUTF();
					stringTable.put(idx, s);
				}
				synchronized (page.lock) {
					page.pageContent = stringTable;
				}
				
			} else if (68 == tmpType) {
				//entry listener
				input.readShort(); //unused
				// Type 68 is a colored box; its height is read as an int, where the other records
				// use a short.
				int sx = input.readShort();
				int sy = input.readInt();
				int width = input.readShort();
				int height = input.readInt();
				int color = input.readInt();
				color = color & 0xFFFFFF;
				EntryPainter paintItem = new EntryPainter();
				paintItem.setX(sx);
				paintItem.setY(sy);
				paintItem.setWidth(width);
				paintItem.setHeight(height);
				paintItem.setColor(color);
				paintItem.alignment = 0;
				return paintItem;
			} else if (65 == tmpType) {
				
				// Type 65 is a link label laid out like the type 64 text, plus a trailing index
				// and alignment 1.
				input.readShort(); //type
				int sx = input.readShort();
				int sy = input.readInt();
				short sw = input.readShort();
				short sh = input.readShort();
				int flag = input.readUnsignedByte();
				int color = input.readInt();
				String content = input.readUTF();
				int index  = input.readInt();
				color = color & 0xFFFFFF;
				Font font = createFont(baseFont, flag);
				LabelFactory label = new  LabelFactory();
				label.setX(sx);
				label.setY(sy);
				label.setWidth(sw);
				label.setHeight(sh);
				label.setColor(color);
				label.alignment = 1;
				label.text = content.toCharArray();
				label.setFont(font);
				label.index = index;
				// The first commit's page.addRange(label) here listed the link again (the caller
				// lists the item returned): Copy > Full page showed its text twice.
					
				return label;
			}
			else if (70 == tmpType) {
				// Type 70 adds an image box to the page's image list and items under the lock. It
				// then returns a label over the same area, carrying its own label index, for the
				// caller to add after the box.
				input.readShort(); //unused
				int index  = input.readInt();
				int labelIndex  = input.readInt();
				int sx = input.readShort();
				int sy = input.readInt();
				int width = input.readShort();
				int height = input.readShort();
				input.readInt(); //unused
				TextItemBox imgItem = new TextItemBox();
				imgItem.setX(sx);
				imgItem.setY(sy);
				imgItem.setWidth(width);
				imgItem.setHeight(height);
				imgItem.alignment = 0;
				imgItem.index = index;
				synchronized (page.lock) {
					page.addImageItem(imgItem);
					//add to layout as well..
					page.addRange((Item2) imgItem);
				}
							
				LabelItemBuilder label = new LabelItemBuilder();
				label.setX(sx);
				label.setY(sy);
				label.setWidth(width);
				label.setHeight(height);
				label.alignment = 2;
					
				label.index = labelIndex;
				return label;
			} else if (69 == tmpType) {
				// Type 69 is an image box. A position of -1,-1 instead makes the resource with
				// this index the page's current resource and adds no item.
				input.readShort(); //unused
				int index  = input.readInt();
				int sx = input.readShort();
				int sy = input.readInt();
				int width = input.readShort();
				int height = input.readShort();
				input.readInt(); //unused
				if (sx == -1 && sy == -1) { //associate with	resource
					page.currentResource = new Resource(index);
					return null;
				}
				TextItemBox imgItem = new TextItemBox();
						
				imgItem.setX(sx);
				imgItem.setY(sy);
				imgItem.setWidth(width);
				imgItem.setHeight(height);
				imgItem.alignment = 0;
				imgItem.index = index;
							
				page.addImageItem(imgItem);
				return imgItem;
			}else {

				// Unknown types are skipped by length: from 100 up the length is an int, below 100
				// it is a short. Type 103, for example, reads a 4-byte length and skips that many
				// bytes.
				int len = 0;

				if (tmpType >= 100) {
					len = input.readInt();
				} else {
					len = input.readShort();
				}
				
				input.skipBytes(len);

			}
		} catch (IOException exception) {
			
			throw exception;
		}
		catch (Exception e) {
			
			//someone sent a packet that we dont know. dropping it
		}
		return null;
	}

	/**
	 * Controls are parented to, and buttons targeted at, the page's child context when there is
	 * one, otherwise the page itself.
	 */
	private Context getActivePage() {
		Context activePage = page;
		if(activePage.childContext != null)
			activePage = activePage.childContext;
		return  activePage;
	}

	public final void onStop(QueueInputStream inputStream,PageLoader2 pageLoader) {
		// Reads resource blobs: an int total, then for each entry an id, a length and a type byte,
		// followed by the data.
		if(pageLoader != null && pageLoader.isCancelled())
			return;
		Thread.yield();
		this.input = inputStream;
		this.input.resetCount();
		int count = 0;
		short validCount = 0;
		try {
			count = input.readInt();
		} catch (IOException exception) {
		}

		Rect invalidRegion = new Rect(-1,-1,-1,-1) ;
		int read = 0;
		try	{
			// count is a byte total: each entry adds 12 plus its length to read. A count of 112
			// with one 100-byte blob ends after that entry (12 + 100).
			while (read < count) 
			{
				int resId = input.readInt();
				int length = input.readInt();
				input.readUnsignedByte(); //type, unused
				
				read += 12;
				Resource res = null;
				// The current resource set by a type 69 record is matched first, then
				// page.findAnchor by id.
				if (page.currentResource != null && page.currentResource.index == resId)
					res = page.currentResource;
				else
					res = page.findAnchor(resId);
				
				byte[] out = null;
				// Data is read only for a known resource with a positive length. Otherwise the
				// bytes are skipped, and a known resource ends up with null data.
				if (res != null && length > 0) 
				{
					int pos = 0;
					res.flags = 1;
				
					try
					{	AppUtil.reserve(length);
					    out = new byte[length];
					} 
					catch(OutOfMemoryError ome)
					{
						throw ome;
					}
					// read may return fewer bytes than asked, so this loops until length bytes are
					// in; -1 stops it.
					while (pos < length) {
						int secread = input.read(out, pos, length - pos);
						pos += secread;
						if (secread == -1) {
							break;
						}
					}
				} else {
					//resource is not needed, drop it
					input.skipBytes(length);
				}
				Thread.yield();

				read += length;
						
				if (pageLoader != null && pageLoader.isCancelled()) {
					return;
				}				
				//...reading resource done. now place it and repaint the items using it
				if (res != null) {
					res.data = out;
					// validCount counts resolved resources and becomes the page's link count in
					// the finally block.
					validCount++;
					try {
						// attributes holds indexes into page.items; each such item's bounds are
						// invalidated so it repaints with the new data. Failures here are ignored
						// and the next resource is read.
						for (int i = 0, size = res.attributes.size; i < size; i++) {
							int index = ((Integer) res.attributes.get(i)).intValue();
							Item2 child = (Item2) page.items
									.get(index);
							invalidRegion.setBounds(child.x,
									child.y, child.width,
									child.height);
							page.invalidateRegion(invalidRegion);
						}
					} catch (Exception e) {

					}
				}
				if (pageLoader != null && pageLoader.isCancelled()) {
					return;
				}
				// Loading also stops once the connection handler reports STOPPED.
				if(page.getConnectionHandler()!=null&&page.getConnectionHandler().getMode()==TransferTask.STOPPED)
					return;
			}
		} catch (OutOfMemoryError e )	{
			throw e;
		}catch (Exception e) {

		}
		finally {
			// Once past the first cancel check, every exit sets the link count, repaints, and then
			// drops page and input, so attach must run again before another pass.
			if(page!=null) {
				page.setLinkCount(validCount);
				page.repaintPage();		
			}
			page = null;
			input = null;
		}
	}

	public final void onValueChanged(int value) {
		// The value is ignored; each call consumes one pending region, even when no page is
		// attached.
		Rect r = (Rect) pendingRegions.remove(0);
		if (page != null) 
			page.invalidateRegion(r);
	}

	
	/**
	 * Flag 1 is bold, 2 italic, 3 bold italic, 20 underlined, and anything else plain. baseFont 3
	 * is large, 4 medium, and anything else small, all on the system face. For example, (4, 3)
	 * gives medium bold italic.
	 */
	public static Font createFont(int baseFont, int flag) {
	    final int SYSTEM_FONT = Font.FACE_SYSTEM;
	    
	    final int STYLE_PLAIN = Font.STYLE_PLAIN;
	    final int STYLE_BOLD = Font.STYLE_BOLD;
	    final int STYLE_ITALIC = Font.STYLE_ITALIC;
	    final int STYLE_UNDERLINED = Font.STYLE_UNDERLINED;
	    int loadFlags = STYLE_PLAIN;
		
		if(flag == 1)
			loadFlags = STYLE_BOLD;
		else if(flag == 2)
			loadFlags = STYLE_ITALIC;
		else if(flag == 20)
			loadFlags = STYLE_UNDERLINED;
		else if(flag == 3)
			loadFlags = STYLE_BOLD | STYLE_ITALIC;
		
		 Font font;
		 if(baseFont == 3) {
			 font = AppUtil.getFont(SYSTEM_FONT, loadFlags, Font.SIZE_LARGE);

		 } else if(baseFont == 4)
			 font = AppUtil.getFont(SYSTEM_FONT, loadFlags,Font.SIZE_MEDIUM);
		 else
			 font = AppUtil.getFont(SYSTEM_FONT, loadFlags,Font.SIZE_SMALL);	
		 
		 return font;
	}

}
