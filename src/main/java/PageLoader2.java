/*
 * Fetches a page over HTTP on a worker thread and streams the response to a PageReader through a
 * queue of Chunk objects. configure prepares a gateway request (state IDLE), whose response starts
 * with a private header block parsed by parseHeaders; initializeRequest or a Direct-Connection
 * reply prepare a direct request (state REQUEST), handled by loadPage. Both paths open a stream,
 * possibly wrapped in GzipStream, and readBody slices it into a body section, a picture section
 * and an end marker on pageBuffer. page, progress, pageBuffer, headers and cancelled are shared
 * with other threads under lock, and run loops again only while restartRequested is set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

// 加载器全生命周期：
// 1) construct：configure / initializeRequest
// 2) 外部调用 start2()：启动工作线程
// 3) run：执行 loadPage 或代理请求；仅在 restartRequested 时继续循环
// 4) cancel：置停止标记并清理页/进度/读取队列
// 5) clearState：把 page/progress 清空断引用，防止泄漏
public final class PageLoader2 implements Runnable{
	  /**
	   * Queue between readBody on this thread, which fills it, and the PageReader thread from
	   * startReader, which drains it; a new one is made for each 200 response, and cancel closes
	   * and drops it under lock.
	   */
	  private QueueInputStream pageBuffer;//读取队列
	  /**
	   * Guards cancelled, page, progress, pageBuffer and headers, and the checks of
	   * restartRequested after a connection attempt.
	   */
	  private final Object lock = new Object();
	  private boolean cancelled = false;
	  private TransferTask progress;
	  /**
	   * Set by bindPage from SettingsScreen.fontSize: 0 gives 0, 1 gives 4, 2 gives 3, and any
	   * other value keeps the previous mode.
	   */
	  public byte loadMode = 0;
	  private boolean aborted = false;
	  /**
	   * previousState and previousLevel keep Context.lastAction and Context.stateMarker as
	   * configure normalized them, before it overwrites both globals for the load.
	   */
	  public byte previousState = 0;
	  public byte previousLevel = 0;
	  public int loadFlags;
	  public int responseCode = 0;
	  public String docType = null;
	  /**
	   * Set only on the gateway path from the cryptxt header; readBody decrypts only when this and
	   * SettingsScreen.ready are both true.
	   */
	  private boolean encrypted = false;
	  
	  private String method;
	  public String url;
	  public String pageUrl;
	  public String threadId;
	  public String pageId;
	  /**
	   * Starts as the HTTP length; parseHeaders then subtracts 1 for each segment type byte and 4
	   * plus the data size for each segment.
	   */
	  public long contentLength;
	  public int startTime;
	  /**
	   * Both the read limit and the PageReader chunk size: the compressed length on the gateway
	   * path, Content-Length on the direct path, or defaultLimit when that is unknown.
	   */
	  public int readLimit;
	  public int sequence;

	  public byte[] postData;
	  /**
	   * Shared by every loader; configure fills any still null from AppUtil slot keys 11, 13 and
	   * 12, and parseHeaders replaces them with values from the gateway.
	   */
	  public static String uiVersion = null;
	  public static String searchVersion = null;
	  public static String channelVersion = null;
	  
	  /**
	   * Lowercased text of the gateway header block, searched by headerValue; stays null for
	   * bookmark and share replies, so headerInt returns 0 for them.
	   */
	  private String headers = null;
	  private String encoding = "utf-8";
	  private String formData;
	  private String referer = null;
	  public Context page;

	  private static final byte IDLE = 0;
	  private static final byte REQUEST = 1;
	  /**
	   * IDLE routes run through the gateway branch, REQUEST through loadPage; configure sets IDLE,
	   * while initializeRequest and a Direct-Connection reply set REQUEST.
	   */
	  private byte state = IDLE;
	  private boolean running = false;
	  /**
	   * Once markHeadersSent is called, addRequestHeaders adds only Accept.
	   */
	  private boolean headersSent;


	  /**
	   * 100 * 1024 = 102400 bytes, used when the response gives no length.
	   */
	  private int defaultLimit = 100 * 1024;

	  /**
	   * Created lazily by putHeader; set to null by initializeRequest and the direct switch,
	   * cleared before fetchBytes and openImageConnection build their own headers.
	   */
	  private Hashtable requestHeaders;

	  // 重启前等待用的锁与标记
	  public final Object notification = new Object();
	  /**
	   * When a restart is requested with waiting set, run blocks on notification with no timeout
	   * until another thread calls notify on it.
	   */
	  public boolean waiting = false;
	  public boolean restartRequested = false;

	  /**
	   * Gateway-path constructor: every argument goes to configure, and extraParam ends up in
	   * loadFlags.
	   */
	  public PageLoader2(Context page, String link, String baseUrl, byte[] postData, int extraParam) {

		    configure(page, link, baseUrl, postData, extraParam);

	    }

	  /**
	   * Each call spawns a new thread running run on this same instance.
	   */
	  public final void start() {
		  //启动工作线程 执行run
	    Thread thread = new Thread(this);
	    thread.start();
	  }

	  // 外部是否在运行
	  public final boolean isRunning() {
	    // True from the start of run until it leaves its loop, across restarts.
	    return running;
	  }

		  // 进入代理加载流程：state 置为 IDLE，保存并改写 Page 的全局状态标记，
		  // 绑定 page/progress，初始化 URL、标志、threadId、pageId、seq 等基础字段
		    public final void configure(Context adPage, String requestUrl, String aux, byte[] data, int flags)
		  {
		    // Worked cases: stateMarker 5 and lastAction 1 keep lastAction, so stateMarker becomes
		    // 99 and 1/99 is saved; stateMarker 2 and lastAction 9 reset lastAction to 0, take the
		    // else branch and save 0/2.
		    this.state = 0;
		    bindPage(adPage);
		    if(Context.stateMarker <= 3){
		      Context.lastAction = 0;
		    }
		    if (Context.lastAction == 9 || Context.lastAction == 1)
		    {
		      Context.stateMarker =  99;
		    }
		    else
		    {
		      Context.lastAction = 0;
		      if(Context.stateMarker > 2){
		        Context.stateMarker = 3;
		      }
		    }
		    this.previousState = Context.lastAction;
		    this.previousLevel = Context.stateMarker;
		    // Set after the previous values are saved, so they hold 9 and 99 while this load runs.
		    Context.stateMarker = 99;
		    Context.lastAction = 9;
		    this.loadFlags = flags;
		    this.url = requestUrl;
		    this.threadId = Context.getSessionId();
		    this.pageId = adPage.getCacheKey();
		    this.startTime = GameCanvas.getScreenWidth();
		    this.sequence = adPage.getSequence();
		    this.postData = data;
		    //正常链接时this.pageUrl 和this.url是一样的
		    this.pageUrl = adPage.currentUrl;
		    // A click: link without a body gets one from PageReader.parseClick, which receives
		    // this loader.
		    if(data == null && url.toLowerCase().startsWith("click:")){
		    	this.postData = PageReader.parseClick(adPage, this.url, this);
		    }
		    // One slot is opened to fill only the missing versions and is closed again; the keys
		    // are 11 for UI, 13 for search and 12 for channel.
		    if( uiVersion == null 
		    	|| searchVersion == null
		    	|| channelVersion == null){
		      int index = AppUtil.openSlot(null);
		      if(uiVersion == null){
		        uiVersion = AppUtil.readKey(index, 11);
		      }
		      if(searchVersion == null){
		        searchVersion = AppUtil.readKey(index, 13);	        
		      }
		      if(channelVersion == null){
		        channelVersion = AppUtil.readKey(index, 12);
		      }
		      AppUtil.closeSlot(index);
		    }
		    // With no gateway configured (no gateway.url) the page is fetched directly, as after
		    // the gateway's Direct-Connection reply; only the gateway's own click: requests stay.
		    if (AppConfig.serverUrl == null && !url.toLowerCase().startsWith("click:")) {
		      // Mode 4 (post data present) makes initializeRequest choose POST, mode 2 GET; the
		      // pending fragment becomes the form data and is then cleared on the page so a later
		      // load does not send it again.
		      this.initializeRequest(adPage, requestUrl, adPage.pendingFragment, data != null ? 4 : 2, data, null);
		      adPage.pendingFragment = null;
		    }
		  }

	  // 构造后立即配置（便于复用加载器实例）
	  public PageLoader2(Context arg, String link, String baseUrl, int mode, byte[] data) {
		  // A load the page starts itself (a WML task, a picture, a re-post) is no start point.
		  this.previousState = 9;
		  // Unlike the other constructor this skips configure, so Context.lastAction and
		  // stateMarker stay as they are; bindPage runs inside initializeRequest.
		  this.initializeRequest(arg, link, baseUrl, mode, data, null);
	  }

	  // 将目标页与其进度器绑定，便于后续更新 UI；根据配置选择加载模式
	  private void bindPage(Context lcr)
	  {
	    page = lcr;
	    // May be null; later uses test it or go through abortProgress, which swallows the failure.
	    this.progress = page.getConnectionHandler();
	    if (SettingsScreen.fontSize == 0)
	    {
	      this.loadMode = 0;
	      return;
	    }
	    if (SettingsScreen.fontSize == 1)
	    {
	      this.loadMode = 4;
	      return;
	    }
	    if(SettingsScreen.fontSize == 2){
	      this.loadMode = 3;
	    }
	  }

	  /**
	   * Drops the post data and sets aborted, but leaves cancelled alone; in this class aborted is
	   * read only by isAborted.
	   */
	  public final void abort()
	  {
	    this.aborted = true;
	    this.postData = null;
	  }

	  public final boolean isAborted()
	  {
	    return aborted;
	  }

	  // 外部取消加载：标记 cancelled 并清理页/进度引用
	  public final void cancel()
	  {
	    // Done under lock so run and loadPage see page and progress as null together with
	    // cancelled; closing the queue ends the data the reader is given.
	    synchronized (lock)
	    {
	      cancelled = true;
	      page =  null;
	      progress = null;
		  if(pageBuffer != null){
			  pageBuffer.close();
			  pageBuffer = null;
		  }
	    }
	  }
	  //取消加载
	  public final boolean isCancelled()
	  {
	    synchronized (lock)
	    {
	      return cancelled;
	    }
	  }

	  // 工作线程：
	  // 1) REQUEST 状态直接执行 loadPage()
	  // 2) 否则经代理请求：解析私有头部、处理 Direct-Connection 转直连、
	  //    书签/分享类型的响应，或启动读取线程并分块读取正文
	  // 3) 若 restartRequested 则重置标记（可等待 waitLock）后再次执行
	  public void run()
	  {
		  this.running = true;
		  // The body runs once; it repeats only when restartRequested is set at the end of a pass.
		  while (true) {
			  try{
				  if (state == REQUEST) {
					  this.loadPage();
					  
				  }	else if (!isCancelled()) {
					  HttpConnection localConnection = null;
					  InputStream localInputStream = null;
					  try
					  {
						  load: {
							  if (progress != null)
							  {
								  progress.setStatus("Connection");
								  progress.setIndeterminate(true);
							  }
							  // Gets the gateway connection for this loader; null without a
							  // restart request aborts the progress bar and ends the pass.
							  localConnection = Resource.fetchResource(this);
							  synchronized (lock)
							  {
								  if ((localConnection == null) && (!restartRequested))
								  {
									  if (progress != null) {
										  progress.abort();
									  }
									  break load;
								  }
							  }
							  // Also covers a cancel during the fetch and a null connection while
							  // a restart was requested.
							  if (isCancelled() || localConnection == null) {
								  break load;
							  }

							  contentLength = localConnection.getLength();
							  // Length of the first section (page body before pictures), passed to
							  // readBody as limit2; 0 when absent.
							  int docLength = localConnection.getHeaderFieldInt("x-Doc-Length",0);
							  docType = localConnection.getHeaderField("X-Doc-Type");
							  int localContentLength = 0;
							  page.isWap = false;
							  if (docType != null) {
								  docType = docType.toUpperCase();
								  if (("WAP".equals(docType)) && (page != null))
									  page.isWap = true;
							  }
							  // Bookmark and share replies carry no private header block; only
							  // x-uid is read from the HTTP headers, where "-1" clears the stored
							  // uid.
							  if (("BOOKMARKDOWN".equals(docType)) || ("BOOKMARKUP".equals(docType)) || ("SHARE".equals(docType)))
							  {

								  String str2;
								  //更新uid

								  if (((str2 = localConnection.getHeaderField("x-uid")) != null)
										  && (str2.length() > 0)) {
									  if (str2.equals("-1")) {
										  AppUtil.setUid(null);
									  } else
										  AppUtil.setUid(str2);
								  }
								  localInputStream = localConnection.openDataInputStream();

							  }
							  else
							  {
								  localInputStream = localConnection.openDataInputStream();
								  // Consumes the header block and its segments, leaving the stream
								  // at the start of the body.
								  parseHeaders(localInputStream);
								  // The gateway asks for a direct fetch: its connection is closed,
								  // state becomes REQUEST, the URL is rebuilt and fetched with
								  // GET, the old page URL as referer and the pending fragment as
								  // form data, then loadPage runs on this same thread.
								  if ((headerValue(headers, "Direct-Connection") != null) && (
										  (!isCancelled()))) {
									  // 服务器要求直连：关闭代理连接，改为 GET 直接请求原地址
									  AppUtil.closeQuietly(localInputStream);
									  AppUtil.closeQuietly(localConnection);
									  String str2 = url;
									  String str3 = page.currentUrl;
									  state = 1;

									  page.documentUrl = str2;
									  page.resolveUrl(str2);

									  bindPage(page);

									  normalizeUrl(str2);

									  pageUrl = url;

									  postData = null;
									  requestHeaders = null;

									  formData = page.pendingFragment;
									  page.pendingFragment = null;

									  method = "GET";
									  referer = str3;

									  loadPage();
									  break load;
								  }
								  // A positive X-Compress-length means the body is gzip and
								  // becomes readLimit below.
								  localContentLength = headerInt(headers,
										  "X-Compress-length");
							  }
							  // Total of body plus pictures, passed to readBody as size; falls
							  // back to the HTTP length when the header is missing or 0.
							  int j = headerInt(headers, "x-content-length");
							  if (j == 0) {
								  j = (int)contentLength;
							  }
							  encrypted = (headerInt(headers, "cryptxt")  != 0);
							  if (localContentLength > 0) {
								  this.readLimit = localContentLength;
								  GzipStream gzip = new GzipStream(localInputStream);
								  gzip.setLimit(localContentLength);
								  localInputStream = gzip;
							  }
							  if (isCancelled()) {
								  break load;
							  }
							  // Read now but applied only after a 200 response, under lock and
							  // with page still set.
							  String cid = headerValue(headers,
									  "x-cid");
							  String tid = headerValue(headers,
									  "x-tid");
							  String pid = headerValue(headers,
									  "x-pid");
							  String uid = headerValue(headers,
									  "x-uid");
							  if (isCancelled())
							  {
								  break load;
							  }
							  if (progress != null)
							  {
								  progress.resetProgress();
								  progress.setMaxProgress((int)contentLength);
							  }
							  // Any other response code reads nothing; finally then clears the
							  // state unless a restart is pending.
							  if (responseCode == 200)
							  {
								  // Only ordinary pages reset the Context and get a PageReader;
								  // bookmark and share replies are consumed on this thread below.
								  boolean plainPage = !("BOOKMARKDOWN".equals(docType) || "BOOKMARKUP".equals(docType) || "SHARE".equals(docType));
								  if (plainPage) {
									  finishPage();
								  }
								  synchronized (lock)
								  {
									  if (page != null) {
										  Context obj =  page;
										  pageBuffer = new QueueInputStream();
										  if (plainPage) {
											  startReader(pageBuffer, obj);
										  }
										  if (pid != null)
										  {
											  // A pid without '-' that differs from the page's key
											  // replaces it: the old id is released, the new one
											  // reserved and stored in pageId and on the page.
											  if ((pid.indexOf("-") < 0) &&
													  (!pid.equals(obj.getCacheKey()))) {
												  Context.releaseId(obj.getCacheKey());
												  Context.reserveId(pid);

												  pageId = pid;
												  obj.setCacheKey(pid);
											  }
										  }
										  if (tid != null)
										  {
											  if (tid.length() > 0) {
												  threadId = tid;

												  Context.setSessionId(tid);
											  }
										  }
										  // The cid becomes the user agent only when none is set
										  // or it is blank.
										  if ((cid != null) &&
												  ((Context.getUserAgent() == null) || (Context.getUserAgent().trim().length() <= 0))) {
											  Context.setUserAgent(cid);
										  }
										  if (uid != null)
										  {
											  if (uid.length() > 0) {
												  if (uid.equals("-1")) {
													  AppUtil.setUid(null);
												  } else
													  AppUtil.setUid(uid);
											  }
										  }
									  }
								  }
								  if (isCancelled()) {
									  break load;
								  }
								  if ((docType != null) && (docType.toUpperCase().equals("BOOKMARKDOWN")))
								  {
									  // The cast holds because X-Compress-length is not read for
									  // these types, so the stream is never wrapped in GzipStream.
									  BookmarkStore.getInstance().loadStream((DataInputStream)localInputStream);
									  break load; }
								  if ((docType != null) && (docType.toUpperCase().equals("BOOKMARKUP")))
								  {
									  BookmarkStore.getInstance();
									  BookmarkStore.dismissUploadForm();
									  break load; }
								  if ((docType != null) && (docType.toUpperCase().equals("SHARE")))
								  {
									  ShareSender.getInstance();
									  ShareSender.parseResult(localInputStream);
									  abortProgress();
									  ShareSender.signal();
									  break load; }
								  if (progress != null)
								  {
									  progress.setStatus("Reading the text");
								  }
								  // Body is read with docLength as the first-section limit and j
								  // as the total.
								  readBody(localInputStream, pageBuffer, docLength, j);
							  }
						  }
					  } catch (OutOfMemoryError localOutOfMemoryError)
					  {
						  // Memory is partly freed and the progress bar aborted; any other
						  // Throwable only aborts the progress bar.
						  MemoryManager.getInstance().collectPartial();
						  abortProgress();
					  }
					  catch (Throwable	localThrowable)
					  {
						  abortProgress();
					  }
					  finally
					  {
						  // A pending restart keeps page and progress for the next pass; streams
						  // are closed either way.
						  if (!restartRequested)
							  clearState();
						  AppUtil.closeQuietly(localInputStream);
						  AppUtil.closeQuietly(localConnection);
					  }
				  }
			  }catch(Throwable t){}

			  if (!restartRequested)
				  break;
			  synchronized (lock)
			  {
				  // Clearing cancelled lets the next pass run even after a cancel.
				  cancelled = false;
			  }
			  restartRequested = false;
			  if (waiting)
			  {
				  synchronized (notification)
				  {
					  try
					  {
						  notification.wait();
					  }
					  catch (Exception localException)
					  {
					  }
				  }
			  }
		  }

		  this.running = false;
	  }

	  /**
	   * Drops references under lock; url, pageBuffer and the request fields are left as they are.
	   */
	  private void clearState()
	  {
	    synchronized (lock)
	    {
	      headers = null;
	      page = null;
	      progress = null;
	      postData = null;
	      return;
	    }
	  }

	  /**
	   * Swallows every exception, including the one from a null progress.
	   */
	  private void abortProgress()
	  {
	    try
	    {
	      progress.abort();
	    }
	    catch (Exception localException)
	    {
	    }
	  }

	  /**
	   * Switches to direct mode: p equal to 4 gives POST, any other value GET; hs becomes the
	   * request body and form the form data.
	   */
	  public final void initializeRequest(Context adPage, String link, String form, int p, byte[] hs, Hashtable params)
	  {

	    this.state = 1;
	    this.bindPage( adPage);
	    // Runs after bindPage so expandVariables uses the new page.
	    normalizeUrl(link);
	    this.pageUrl = url;
	    this.postData = hs;
	    this.requestHeaders = null;
	    this.formData = form;
	    if (p == 4)
	    {
	      this.method = "POST";
	    }
	    else
	    {
	      this.method = "GET";
	    }
	  }

	  public final void setReferer(String mirror)
	  {
	    referer = mirror;
	  }

	  public final String getReferer()
	  {
	    return referer;
	  }

	  public final void normalizeUrl(String newUrl)
	  {
	    if (newUrl == null)
	    {
	      return;
	    }

	    url = newUrl;

	    url = AppUtil.replaceAll(url, " ", "%20");
	    int i = url.indexOf("?");
	    if (i != -1)
	    {
	      String str1 = url.substring(0, i);
	      // Only colons after '?' are encoded, so a scheme colon stays and the "://" test below
	      // still finds it.
	      String str2 = AppUtil.replaceAll(url.substring(i), ":", "%3a");
	      url = ( str1 +  str2);
	    }
	    // 没有协议头时默认补上 http://
	    String startString = "http://";
	    if (this.url.indexOf("://") == -1)
	    {
	      this.url = (startString + this.url);
	    }
	    this.url = url.trim();
	    if(page != null){
	      // Applied last, after trimming, so variables are expanded in the final URL.
	      this.url = page.expandVariables(this.url);
	    }
	    pageUrl = url;
	  }

	  public final boolean isHeadersSent()
	  {
	    return headersSent;
	  }

	  public final boolean markHeadersSent()
	  {
	    headersSent = true;
	    // Always returns true.
	    return true;
	  }

	  public final String redirectTo(String nextUrl)
	  {
	    // Resolves a relative target against the page, normalizes it, makes it the page's base URL
	    // and drops the body so the redirect is sent without it; null returns the current url
	    // unchanged.
	    String str = nextUrl;
	    if (str != null)
	    {
	      if(page != null){
	        str = page.resolveUrl(str);
	      }
	      this.normalizeUrl(str);
	      if(page != null){
	        page.setBaseUrl(url);
	      }
	      this.postData = null;
	    }
	    return url;
	  }

	  public final String getMethod()
	  {
	    return method;
	  }

	  public final byte[] getPostData()
	  {
	    return postData;
	  }

	  private void putHeader(String name, String value)
	  {
	    // A name is sent without blanks around it (the picture batch's names end in one, which
	    // HTTP servers refuse with 400).
	    name = name.trim();
	    if (requestHeaders == null)
	    {
	      requestHeaders = new Hashtable();
	    }
	    // Removing before put makes a repeated name replace the old value.
	    requestHeaders.remove(name);
	    requestHeaders.put(name, value);
	  }

	  public final Hashtable getRequestHeaders()
	  {
	    return requestHeaders;
	  }

	  public final String getUrl()
	  {
	    return url;
	  }

	  public final String getFormData()
	  {
	    return formData;
	  }

	  // REQUEST 阶段：设置 base-url 与请求头，直接发送请求，
	  // 随后启动读取线程并流式读取响应
	  private void loadPage()
	  {
	    // Direct-mode pass; page must still be set here, as setBaseUrl is called on it without a
	    // test.
	    if (isCancelled())
	    {
	      return;
	    }
	    InputStream object = null;
	    HttpConnection localConnection = null;
	    String url = this.url;
	    try
	    {

	      if (progress != null)
	      {
	        progress.setStatus("Connection");
	        progress.setIndeterminate(true);
	      }

                this.page.setBaseUrl(url);
                this.addRequestHeaders();
                // Resource.sendRequest receives this loader after its headers are added; null
                // without a restart request aborts the progress bar.
                localConnection = Resource.sendRequest(this);
                synchronized (lock)
                {
                  if ((localConnection == null) && (!restartRequested))
                  {
                    if (progress != null)
                    {
                      progress.abort();
                    }
                    return;
                  }
                }
                if (isCancelled())
                {
                  return;
                }

                object = openStream(localConnection);
                // readLimit is 0 or less when the length is unknown or openStream failed before
                // reading it; then 102400 is used and the bar becomes determinate against it.
                if (readLimit <= 0)
                {
                  // 长度未知时使用默认上限
                  readLimit = defaultLimit;
                  contentLength = readLimit;
                  if (progress != null)
                  {
                    progress.setIndeterminate(false);
                  }
                }
	      if (isCancelled())
	      {
	        abortProgress();
	        return;
	      }
	      if (responseCode == 200  )
	      {
	        finishPage();
	        synchronized (lock)
	        {
	          if ((progress != null))
	          {
	        
	            progress.resetProgress();
	            progress.setMaxProgress((int)contentLength);
	          }
	          if (page != null)
	          {
	            Context lcr1  = page;
	            pageBuffer = new QueueInputStream();
	            startReader(pageBuffer, lcr1);
	          }
	        }
	        boolean hasLimit = (object instanceof GzipStream);
	        // For gzip the compressed length does not bound the decoded bytes, so both limits
	        // become 512000 and reading in practice ends at EOF, where readBody shortens the limit
	        // to what was read.
	        readBody(object, pageBuffer, hasLimit ? 512000 : readLimit, hasLimit ? 512000 : (int)contentLength);
	      }
	    }
	    catch (OutOfMemoryError oe)
	    {
	      MemoryManager.getInstance().collectPartial();
	      abortProgress();
	    }
	    catch (Exception ee)
	    {
	      abortProgress();
	    }
	    finally
	    {
	      // The bar goes back to indeterminate; unless a restart is pending headers, page and
	      // progress are dropped, but postData is kept, unlike clearState.
	      if (progress != null) {
	        progress.setIndeterminate(true);
	      }
	      if (!restartRequested) {
	        synchronized (lock)
	        {
	          headers = null;
	          page = null;
	          progress = null;
	        }
	      }
	      AppUtil.closeQuietly(localConnection);
	      AppUtil.closeQuietly(object);
	    }
	  }

	  // 打开响应输入流：解析 Content-Type/Content-Length/Encoding，必要时解压
	  private InputStream openStream(HttpConnection connection)
    {
      // Besides the stream this sets encoding, contentLength and readLimit; an exception returns
      // whatever stream was opened so far, possibly null.
      InputStream dataStream = null;
      try
      {
        if (isCancelled()) {
          return null;
        }
        // 内容类型通常包含编码信息，例如 text/html; charset=utf-8
        encoding = AppUtil.parseCharset(connection
            .getHeaderField("Content-Type"));
        contentLength = connection.getLength();
        readLimit = (int) contentLength;

        dataStream = connection.openDataInputStream();

        // 当返回为 gzip 压缩时，用 GzipStream 包装
        String enc = connection.getEncoding();
        if (enc != null && enc.toLowerCase().indexOf("gzip") != -1)
        {
          // Gzip input is capped at readLimit, or at 102400 when no length was given.
          int limit = (readLimit > 0) ? readLimit : defaultLimit;
          GzipStream limited = new GzipStream(dataStream);
          limited.setLimit(limit);
          dataStream = (InputStream) limited;
        }
      }
      catch (Exception localException1)
      {
      }
      return dataStream;
    }

	  // 直接请求并把整个响应读成字节数组，失败返回 null
	  private byte[] fetchBytes()
	  {
		  // Clears any headers left from an earlier request, then adds the defaults before
		  // sending.
		  if (requestHeaders != null) {
			  requestHeaders.clear();
			  
		  }
		  this.addRequestHeaders();
		  
		  HttpConnection connection = Resource.sendRequest(this);
		  Thread.yield();
      if (connection == null || isCancelled()) {
        AppUtil.closeQuietly(connection);
        return null;
      }
      InputStream in = null;
      try
      {
        in = openStream(connection);
        byte[] buffer = new byte[8192];

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = 0;
        // The whole response is kept in memory, read 8192 bytes at a time; a null stream from
        // openStream ends in the catch and returns null.
        while ((len = in.read(buffer, 0, 8192)) != -1)
        {
          out.write(buffer, 0, len);
        }
        byte[] resultBytes = out.toByteArray();
        return resultBytes;
      } catch (Exception localException1)
      {
		  return null;
      }finally
      {
        AppUtil.closeQuietly(connection);
        AppUtil.closeQuietly(in);
      }
    }

	  public final byte[] download() {
	    return fetchBytes();
	  }

	  // 图片聚合：用 POST 批量请求图片，
	  // 无数据、连接失败或已取消时返回 null
	  public final HttpConnection openImageConnection(String domain, byte[] postBytes)
	  {
		  // Only non-empty post bytes send anything; url becomes PageReader.baseUrl plus
		  // "p?url=multiple", with a '/' added between them if missing.
		  if ((postBytes != null) && (postBytes.length > 0)){
			  String endpoint = PageReader.baseUrl;
			  if (!endpoint.endsWith("/")) {
				  endpoint = endpoint + "/";
			  }
			  url = (endpoint + "p?url=multiple");
			  if (requestHeaders != null) {
				  requestHeaders.clear();
			  }
			  // putHeader trims these names, so the trailing blanks are not sent.
			  putHeader("x-Host ", new Uri(domain).authority);
			  putHeader("Accept ", "image/png,image/*;q=0.8,*/*;q=0.5");
			  putHeader("x-Image-direct ", "true");
			  putHeader("x-Image-pt ", "png");
			  putHeader("x-Image-pq ", String.valueOf(SettingsScreen.getFontSize()));
			  // Size headers are sent only when both screen dimensions are positive.
			  int screenWidth = GameCanvas.getInstance().getWidth();
			  int screenHeight = GameCanvas.getInstance().getHeight();
			  if ((screenWidth > 0) && (screenHeight > 0)) {
				  putHeader("x-Image-w ", String.valueOf(screenWidth));
				  putHeader("x-Image-h ", String.valueOf(screenHeight));
			  }
			  String newMethod = "POST";
			  method = (newMethod);
			  postData = postBytes;
			  HttpConnection conn = Resource.sendRequest(this);
			  Thread.yield();
	      // On success the caller owns the connection and must close it; on failure it is closed
	      // here.
	      if ((conn == null) || (isCancelled()))
	      {
                AppUtil.closeQuietly(conn);
	        return null;
	      }
	      return conn;
	    }
	    return null;
	  }

	  // 用户代理字符串：平台名（截到版本号后的空格）再拼接浏览器名/版本
	  private static String buildUserAgent()
	  {
	    // Example: "Vendor/1.0 extra" gives i = 6 and j = 10, so the result is "Vendor/1.0" plus a
	    // space and the app version; null gives the version string alone.
	    String localstr = System.getProperty("microedition.platform");
	    String version = "ExampleBrowser/" + AppUtil.getAppVersion();
	    if (localstr == null)
          localstr = version;
        else {
	    try
	    {
	      int i = localstr.indexOf("/");
	      // A platform starting with '/' is kept unchanged; a missing '/' or missing space makes
	      // substring throw, and the catch keeps the raw platform string.
	      if (i != 0)
	      {
	        int j = localstr.indexOf(" ", i + 1);
	        localstr = localstr.substring(0, i) + localstr.substring(i, j) + " " + version;
	      }
	    }
	    catch (Exception localException1)
	    {
	    }
        }
	    return localstr;
	  }

	  private void addRequestHeaders() {
		  // Accept is always set; the remaining headers are added only until markHeadersSent is
		  // called.
		  putHeader("Accept", "application/vnd.wap.xhtml+xml;q=0.6, text/vnd.wap.wml;q=0.6,image/*;q=0.6,*/*;q=0.1");
	    if (headersSent) {
	      return;
	    }
	    putHeader("Accept-Charset", "utf-8;q=0.7,gb2312;q=0.3,*;q=0.3");
	    putHeader("Accept-Language", "zh-cn");
	    putHeader("Accept-Encoding", "gzip,x-gzip");
	    putHeader("User-Agent", buildUserAgent());
	  }

	  public final String getEncoding()
	  {
	    return encoding;
	  }

	  public final boolean isIdle()	{

		  // True only in gateway mode.
		  if (state == IDLE)
			  return true;

		  return false;

	  }
	  // 解析代理私有头部：以 '#' '*' 开头，后跟头部文本长度与压缩长度，
	  // 再跟若干 (类型, 长度, 数据) 段，类型 0 结束；12~14 段为版本资源
	  private boolean parseHeaders(InputStream token)
	  {
	    // Layout: two marker bytes, an int text length, an int compressed length, the header text,
	    // then segments read from dis until type 0. A compressed length of 0 or more reads the
	    // text through a GzipStream limited to it. Returns true at type 0, false on a wrong marker
	    // or an IOException, with headers possibly already set.
	    DataInputStream dis = new DataInputStream(token);
	    try
	    {
	      byte b1 = dis.readByte();
	      byte b2 = dis.readByte();
	      if ((b1 != 35) || (b2 != 42)) {
	        return false;
	      }

	      int versionInfoSize = dis.readInt();
	      int masterInfoSize = dis.readInt() ;
	      InputStream source = dis;
        if (masterInfoSize >= 0) {
          GzipStream limitedStream = new GzipStream(token);
          limitedStream.setLimit(masterInfoSize);
          source = limitedStream;
        }

	      byte[] versionInfo = readBytes(source, versionInfoSize);
	      headers=new String(versionInfo).toLowerCase();
	      String ui_ver = headerValue(headers, "ui_ver");
	      String search_ver = headerValue(headers, "search_ver");
	      String channel_ver = headerValue(headers, "channel_ver");
	      // Ordered ui, channel, search so segment types 12, 13 and 14 map to setting keys 11, 12
	      // and 13, the same keys configure reads.
	      String[] vs= {ui_ver,channel_ver,search_ver};
	      if( (ui_ver != null || search_ver != null || channel_ver != null) ){

	        if( ui_ver != null ){
	          uiVersion = ui_ver;
	        }
	        if( search_ver != null ){
	          searchVersion = search_ver;
	        }

	        if( channel_ver != null ){
	          channelVersion = channel_ver;
	        }
	      }	      

	      while (true) {
	        byte masterFound = dis.readByte();
	        // Tracks the bytes consumed: 1 for the type byte here, 4 plus the data size for each
	        // segment below.
	        contentLength -= 1;
	        if (masterFound == 0) {
	          return true;
	        }
	        int infoArraySize = dis.readInt();
	        contentLength -= infoArraySize + 4;
	        byte[] infoArray = readBytes(dis, infoArraySize);
	        // Only types 12 to 14 are stored, and only when the header text gave that version;
	        // other segments are read and discarded.
	        if (masterFound>=12 && masterFound<=14 ){
	          int vIndex = masterFound-12;
	          int session = AppUtil.openSlot(null);
	          String vs1 = vs[vIndex];
	          byte[] ai1 = infoArray;
	          if ((vs1 != null) && (ai1 != null)) {
	            try {
	              AppUtil.storeSetting(session, vIndex + 11, vs1, ai1);
	            } catch (Exception localException10) {
	            }
	          }
	          AppUtil.closeSlot(session);
	          AppUtil.clearSetting(vIndex);
	        }
	      }
	    } catch (IOException localIOException1) {
	    }
	    return false;
	  }

	  // 按声明长度读取数据段，缓冲区随实际读到的数据增长
	  private static byte[] readBytes(InputStream in, int length) throws IOException
	  {
		  // A negative length throws; the initial buffer is at most 8192 bytes, and EOF before
		  // length bytes throws EOFException.
		  if (length < 0) {
			  throw new IOException("Invalid length: " + length);
		  }
		  ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		  byte[] buffer = new byte[8192];
		  int remaining = length;
		  while (remaining > 0) {
			  int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			  if (n == -1) {
				  throw new EOFException();
			  }
			  out.write(buffer, 0, n);
			  remaining -= n;
		  }
		  return out.toByteArray();
	  }

	  // 小型字符串查找工具：从 headers 里定位 name 之后到行尾的值
	  private static String headerValue(String values, String name)
	  {
		  if ((name == null) || (values == null)) {
			  return null;
		  }

		  String curr = name.toLowerCase();

		  // Finds the first occurrence anywhere in the text, so a name that is part of a longer
		  // key also matches.
		  int idx = values.indexOf(curr);
		  if (idx == -1) {
			  return null;
		  }
		  int offset = idx + curr.length();
		  int end = values.indexOf("\r\n", offset);
		  if ((offset >= 0) && (end >= 0) && (end > offset)) {
			  // Skips one separator character after the name and reads to the CRLF. Example:
			  // "ui_ver:3\r\n" gives offset 6, end 8, value "3". A value without a trailing CRLF
			  // returns null.
			  String content = values.substring(offset + 1, end);
			  if (content != null) {
				  return content.trim();
			  }
		  }
		  return null;
	  }

	  /**
	   * A missing or non-numeric value gives 0.
	   */
	  private static int headerInt(String headers, String name) {
		  String curr;
		  if ((curr = headerValue(headers, name))!= null) {
			  try {
				  return Integer.parseInt(curr);
			  } catch (Exception ex) {
				  return 0;
			  }
		  } else {
			  return 0;
		  }
	  }
	  private void startReader(QueueInputStream buffer,Context lcr){
		  if(lcr == null){
			  return;
		  }
		  // The reader gets the total length and readLimit as its chunk size; it runs at minimum
		  // priority so it yields to the network thread.
		  PageReader reader = new PageReader(lcr, buffer, progress,this);
		  reader.setTotalLength((int)contentLength);
		  reader.setChunkSize(readLimit);
		  Thread readThread = new Thread(reader);
		  readThread.setPriority(Thread.MIN_PRIORITY);
		  readThread.start();
	  }
	// 从网络流读取并分块放入读取队列：
	  // - 读取到块满或收到 EOF 后，构建 Chunk 入队
	  // - 正文读完后入队分界块，并切换到未压缩的内层流继续读取图片部分
	  // - 结束时入队完成块
	  private void readBody(InputStream in, QueueInputStream buf,int limit2,int size){
		  // Writes two sections to buf: limit2 bytes as type 1 chunks, a type 2 boundary, then
		  // size minus limit2 bytes as type 3 chunks and a type 4 terminator. EOF in a section
		  // ends the whole read. finally always queues one more type 4, also after cancel or an
		  // error.
		  Thread.yield();
		  boolean isContinue=true;

		  //打开阅读辅助
		  AppUtil.prepareRead();
	      // Through the wrapper's falling limit the flow counter counts compressed bytes; the
	      // wrapper is also dropped for its inner stream at the boundary.
	      GzipStream awWrapper=null;
		  int startLimit=0;
		  if(in instanceof GzipStream){
				awWrapper=(GzipStream)in;
				startLimit=awWrapper.limit;
		  }
	      // Decryption wraps the stream after any gzip wrapper, so it applies to decompressed
	      // bytes; a failure in setup leaves the stream unwrapped.
	      if(SettingsScreen.ready && encrypted){
		    	try{
		    	  
		    		UnpackingInputStream decrypter = new UnpackingInputStream(in);
		    		byte[] keySpec=SettingsScreen.keyPartA;
		    		byte[] ivSpec=SettingsScreen.keyPartB;
		    		decrypter.decoder.setKeys(keySpec, ivSpec);
		    		in=decrypter;
		    	}catch(Exception ex){
		    		
		    	}
	        }
		  try {
			  int offset = 0;
			  // Blocks are 2048 bytes below 51200 in total, otherwise 4048; while the page's
			  // getCount() is below 5 or 20, blocks shrink to 256 or 512 with a queue capacity of
			  // 512 or 1024.
			  int start = size < 51200 ? 2048 : 4048;
			  int lastReadSize=0;
			  while (true) {
				  int blockSize = start;
				  if(page!=null && page.getCount()<5){
					  blockSize=256;
					  buf.setCapacity(512);
				  }else
				  if(page!=null && page.getCount()<20){
					  blockSize=512;
					  buf.setCapacity(1024);
				  }else{
					  buf.setCapacity(start<<1);
				  }
				  
				  
				  // Blocks are clipped to the section end; example: limit2 3000, offset 2048,
				  // block 2048 gives 952.
				  if(blockSize+offset>limit2){
					  blockSize=limit2-offset;
				  }
				  
				  AppUtil.reserve(blockSize);
				  
				  int[] chunkInput= new int[2];
				  
				  byte[] data = toByteArray(in,chunkInput,progress,blockSize);
				  // EOF: chunkInput[1] holds the bytes actually read, the array is trimmed to
				  // them, and limit2 and size shrink so this block ends the read.
				  if(chunkInput[0]==-1){
					  int blkOffset=chunkInput[1];
					  if(blkOffset<data.length && blkOffset>=0){
						  byte[] tmp = new byte[blkOffset];
						  System.arraycopy(data, 0, tmp, 0, blkOffset);
						  data=tmp;
					  }
					 isContinue = false;
					 limit2 = offset+data.length;
					 size = limit2;
				  }
				  if (isCancelled()) {
					  return;
				  }

				  Chunk chunk = new Chunk(data, isContinue ? (byte) 1 : (byte) 3);
				  // an empty last block is not queued: the reader would index its empty data
				  if (data.length > 0) {
					  buf.enqueue(chunk);
				  }
				  if (isCancelled())
					  return;
				  offset+=data.length;
					 // With gzip the counter grows by the compressed bytes used since the last
					 // block, otherwise by the raw block length.
					 if(awWrapper!=null){
		                int fts=(startLimit-awWrapper.limit);
		                FlowMenu.flowKb+=(fts-lastReadSize);
		                lastReadSize=fts;
					 }
					 else{
					  FlowMenu.flowKb+=data.length;
					  lastReadSize+=data.length;
					 }

				  // Pauses 50 ms while the page's getCount() is below 20, else 25 ms.
				  if (page != null && page.getCount() < 20) {
					  try {
						  Thread.sleep(50);
					  } catch (Exception ignored) {
					  }
				  }else{
					  try {
						  Thread.sleep(25);
					  } catch (Exception ignored) {
					  }
				  }

				  if ((offset >= limit2)) {
					  if (isContinue) {
						  if (progress != null)
							  progress.setStatus("Reading Pictures");
						  Chunk boundary = new Chunk(null, isContinue ? (byte) 2 : (byte) 3);
						  buf.enqueue(boundary);
						  // Example: size 3000 and limit2 3000 leave 0, so the next pass gets a
						  // zero-length block and goes straight to the terminator.
						  limit2=size-limit2;
						  isContinue=false;
						  if(awWrapper!=null){
							  in=awWrapper.inner;
						  }
						  awWrapper=null;
						  offset=0;
						  
					  }else{
						  Chunk terminator = new Chunk(null, (byte) 4);
						  buf.enqueue(terminator);
					  break;}
				  }

			  }
		  } catch(OutOfMemoryError o){
			  System.gc();
			  throw o;
	    } catch (IOException localIOException) {

		  }finally{

			  try {
				  buf.enqueue(new Chunk(null, (byte) 4));
			  } catch(IOException ioe){

			  }
			  
		  }
	    
	  }

	  private void finishPage()
	  {
	    if (page != null)
	    {
	      // The cache is saved and the page reset under its own lock before new content is queued.
	      synchronized (page.lock)
	      {
	        page.saveToCache();
	        page.resetState(false);

	        return;
	      }
	    }
	  }
	  // 读取一块数据（每次最多 1024 字节）直到块满或 EOF，并更新进度；
	  // result[0] 为最后一次 read 的返回值，result[1] 为已读字节数
	  private byte[] toByteArray(InputStream in,int[] result,TransferTask pbar,int buflen) throws IOException{
	      // Reads at most 1024 bytes per call until the buffer is full or read returns -1.
	      // Example: buflen 2048 and EOF after 300 bytes returns a 2048-byte array with result
	      // {-1, 300}, which readBody trims. With gzip the bar advances by compressed bytes
	      // consumed.
	      byte[] buff=new byte[buflen];
	      int buflen2=0;
	      int deconbasei=0;
	      while (true) {
	          if(in instanceof GzipStream){
	              deconbasei=((GzipStream)in).limit;
	          }
	          int bytesread=in.read(buff, buflen2, Math.min(1024,buflen-buflen2) ) ;
	          if(pbar != null){
	              if(in instanceof GzipStream){
	                pbar.advanceBy(deconbasei-((GzipStream)in).limit);
	              }
	              else{
	                pbar.advanceBy(bytesread);
	              }
	          }
	          if (bytesread != -1 && (buflen2 += bytesread) < buflen)
	        	  continue;
	          result[0]=bytesread;
	          result[1]=buflen2;
	          return buff;
	      }
	  }

}
