/*
 * Sends a share request to the server as an XML POST and turns the reply into a message, an alert
 * or a fallback SMS. The static mode, targetMdn, url and content must be set before share runs,
 * because they choose the XML body and the SMS text. share shows a progress screen with a 30000 ms
 * timer task and calls sendRequest. Unless the cancel flag was set, it then dismisses the progress
 * screen and branches on the parsed resultCode. When the server answers with Status 382,
 * sendRequest opens a login BrowserPage and blocks in waitForSignal until signal is called, and
 * whatever parseResult left in loginResult becomes the outcome.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.kxml2.io.KXmlParser;

public final class ShareSender {
	/**
	 * Also selects the SMS text in buildShareText, where only 2 and 3 produce any.
	 */
	private static int mode = 0;// 分享类型（1、2、3），决定请求内容
	private static ShareSender instance = null; // 单例模式
	/**
	 * Monitor for the login handshake; signaled is only read and written while holding it.
	 */
	private static Object lock = new Object();
	private static boolean signaled = false;
	private ProgressScreen progressForm; // 进度条页面
	private Timer timer;
	private static boolean success = false;

	protected static String targetMdn; // 好友的手机号
	protected static String url; // 资源url
	private static String content; // 资源描述信息
	private static boolean loginResult;
	private static BrowserPage loginForm; // 登陆页面

	private static String location; // 登录跳转链接
	private static int resultCode;
	private static boolean cancelled = false;

	/**
	 * Clears the flag first, so only a signal() made after this call starts releases the wait; the
	 * loop waits again after interrupts and after wakeups that did not set the flag.
	 */
	private static void waitForSignal() {
		synchronized (lock) {
			signaled = false;
			while (!signaled) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public static void signal() {
		synchronized (lock) {
			signaled = true;
			lock.notifyAll();
		}
	}

	/**
	 * 分享的执行体，发送分享请求并展示结果
	 * 
	 * @param tel
	 *            需要改发短信时的接收手机号码
	 */
	public final void share(String tel) {
		
		// Cleared at the start so a cancel from an earlier share does not abort this one.
		setCancelled(false);
		
		timer = new Timer();
		timer.schedule(new SharingTimeoutTask(this), 30000);	//30秒分享超时

		progressForm = new ProgressScreen("分享发送中...", SharePageScreen
				.getInstance(), AppUtil.styles[194]);
		progressForm.initLayout();
		progressForm.addCommand2(new MenuCommand(" ", 8, 1));
		progressForm.startProgress();
		ScreenNavigator.pushScreen(progressForm);

		success = false;
		// True means a reply containing ResultCode was parsed, or login ended with loginResult
		// true, or the missing-user-ID check set resultCode to 95278.
		success = sendRequest(); 

		// A cancelled share leaves the screens as the canceller set them and shows no result.
		if (isCancelled()) {
			return;
		}
		dismissProgress();
		/* 分享成功或失败的页面以及对应的信息 */
		if (!success) {
			SharePageScreen.getInstance();
			SharePageScreen.showShareResult(success);
			return;
		}

		// Example: mode 1 with ResultCode 0 shows the success text; modes 2 and 3 with 0 show
		// nothing here, leaving any remainTimes message that parseResponse already loaded.
		switch (resultCode) {
		case 0:
			if (mode == 1) {
				// 分享成功
				SharePageScreen.getInstance();
				SharePageScreen.showMessage("分享成功");
				return;
			}
			break;
		case 1000:
			// 用户未注册
			SharePageScreen.getInstance();
			SharePageScreen.showMessage(
					"抱歉，非注册用户无法使用该功能，请更改接入点为CMWAP或进入用户中心登录后使用");
			return;
		case 1001:
			// 用户非中国移动用户
			SharePageScreen.getInstance();
			SharePageScreen.showMessage("发起用户非中国移动用户");
			return;
		case 1002:
			// 好友非中国移动用户，分享类型为3时改发短信
			if (mode == 3) {
				sendSms(tel, buildShareText());
				return;
			}
			SharePageScreen.getInstance();
			SharePageScreen.showMessage(
					"抱歉，您的好友不是中国移动用户暂时不支持该功能");
			return;
		case 2001:
			// 改发短信
			sendSms(tel, buildShareText());
			return;
		case 2002:
			// 短信内容超长，不能发送短信
			SharePageScreen.getInstance();
			SharePageScreen.showMessage("信息内容超长");
			return;
		// 95278 is set by sendRequest itself when the user ID is missing; it does not come from a
		// parsed reply.
		case 95278:
			// userId为空
			AppUtil.showAlert("USERID error", "USERID is empty!", 1, false);
			return;
		default:
			SharePageScreen.getInstance();
			SharePageScreen
					.showMessage("ResultCode=" + String.valueOf(resultCode));
			break;
		}
	}

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static ShareSender getInstance() {
		if (instance == null) {
			instance = new ShareSender();
		}
		return instance;
	}

	/**
	 * String concatenation turns null into the text "null", so wrapCdata(null) gives
	 * "<![CDATA[null]]>".
	 */
	private static String wrapCdata(String text) {
		String cdata = "";
		try {
			cdata = "<![CDATA[" + text + "]]>";
		} catch (Exception e) {
		}
		return cdata;
	}

	/**
	 * Both accessors synchronize on the class, so a cancel set from another thread is seen by the
	 * sharing thread.
	 */
	private static synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 *  设置取消
	 */
	public static synchronized void setCancelled(final boolean c) {
		cancelled = c;
	}

	/**
	 * 发送http分享请求
	 *	
	 * @return 是否成功发送数据
	 */
	private boolean sendRequest() {
		loginResult = false;
		
		/* -- UID检查 -- */
		String suid = AppUtil.getUserId();
		// Type 1 goes ahead without a user ID; types 2 and 3 skip the request and report 95278.
		if ((suid == null || suid.length() == 0) && mode != 1) {
			resultCode = 95278;
			return true;	
		}

		HttpConnection hcn = null;
		InputStream is = null;
		int retry = 0;
		String option = "sendMessage";
		/* -- 准备HTTP连接 -- */
		UrlBuilder ub = new UrlBuilder(AppConfig.serverUrl + "m", (byte) 0);
		ub.addParam("uid", AppUtil.encodeUserId(AppUtil.getUserId()));
		ub.addParam("tid", "-1");
		ub.addParam("pid", "-1");
		ub.addParam("l", AppUtil.compactMode ? "0" : "1");
		
		int fsize, f;
		// Maps fontSize to the f header index: 3 gives 2, 4 gives 1, anything else gives 0. For
		// example, fontSize 4 first yields 0 and then 1.
		fsize = SettingsScreen.fontSize != 3 ? 0 : 2;
		fsize = SettingsScreen.fontSize != 4 ? fsize: 1;
		f = fsize;
		ub.addParam("f", AppUtil.getHeaderName(f));
		ub.addParam("s", AppConfig.getSign());
		/* -- 准备扩展参数 -- */
		ub.addIntParam("sz", 25);
		ub.addParam("option", option);
		ub.addParam("app_version", AppUtil.getAppVersion());
		String completeUrl = ub.toString();
		try {
			// Each pass closes the previous connection, opens a fresh one and reposts the whole
			// body.
			while (true) {
				/* -- 创建连接 -- */
				if (hcn != null)
					hcn.close();
				hcn = AppUtil.openConnection(completeUrl);
				hcn.setRequestMethod("POST");

				/* -- 添加POST流 -- */
				DataOutputStream httpos = hcn.openDataOutputStream();
				StringBuffer sb = new StringBuffer();
				sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
						.append('\n');
				// A mode other than 1, 2 or 3 posts only the XML declaration.
				switch (mode) {
				case 1:
					// URL为空，content为空
					sb.append("<sendMessageReq>").append('\n');
					sb.append('\t').append("<clientID>").append(
							AppUtil.defaultUserAgent()).append("</clientID>").append(
							'\n');
					sb.append('\t').append("<UID>").append(AppUtil.getUserId())
							.append("</UID>").append('\n');
					sb.append('\t').append("<targetMDN>").append(targetMdn)
							.append("</targetMDN>").append('\n');
					sb.append('\t').append("<url>").append("").append("</url>")
							.append('\n');
					sb.append('\t').append("<content>").append("").append(
							"</content>").append('\n');
					sb.append('\t').append("<type>").append(
							1).append("</type>").append(
							'\n');
					sb.append('\t').append("</sendMessageReq>").append('\n');
					break;
				case 2:
					// 携带url和描述信息
					sb.append("<sendMessageReq>").append('\n');
					sb.append('\t').append("<clientID>").append(
							AppUtil.defaultUserAgent()).append("</clientID>").append(
							'\n');
					sb.append('\t').append("<UID>").append(AppUtil.getUserId())
							.append("</UID>").append('\n');
					sb.append('\t').append("<targetMDN>").append(targetMdn)
							.append("</targetMDN>").append('\n');
					sb.append('\t').append("<url>").append(wrapCdata(url))
							.append("</url>").append('\n');
					sb.append('\t').append("<content>").append(
							wrapCdata(content)).append("</content>")
							.append('\n');
					sb.append('\t').append("<type>").append(
							2).append("</type>")
							.append('\n');
					sb.append('\t').append("</sendMessageReq>").append('\n');
					break;
				case 3:
					// url作为content发送
					sb.append("<sendMessageReq>").append('\n');
					sb.append('\t').append("<clientID>").append(
							AppUtil.defaultUserAgent()).append("</clientID>").append(
							'\n');
					sb.append('\t').append("<UID>").append(AppUtil.getUserId())
							.append("</UID>").append('\n');
					sb.append('\t').append("<targetMDN>").append(targetMdn)
							.append("</targetMDN>").append('\n');
					sb.append('\t').append("<url>").append("").append("</url>")
							.append('\n');
					sb.append('\t').append("<content>").append(wrapCdata(url))
							.append("</content>").append('\n');
					sb.append('\t').append("<type>").append(
							3).append("</type>")
							.append('\n');
					sb.append('\t').append("</sendMessageReq>").append('\n');
					break;
				}

				byte[] message = sb.toString().getBytes("UTF-8");
				if (message != null) {
					httpos.write(message);
				}
				httpos.close();

				/* -- WAP网关返回wml页面时重试 -- */
				String type = hcn.getType();
				// Trace: a WML reply raises retry to 1, then 2, and reposts each time. The third
				// WML reply makes retry 3, skips the continue and returns false, so at most three
				// posts are made.
				if (type != null && type.indexOf("text/vnd.wap.wml") != -1
						&& ++retry < 3) {
					continue;
				}
				if (retry >= 3) {
					return false;
				}
				if (isCancelled()) {
					return false;
				}
				/* -- 获取服务器返回的HTTP状态码 -- */
				int code = hcn.getResponseCode();
				if (code >= 400) {
					// HTTP错误
					return false;
				}
				/* -- 处理wap返回的304 -- */
				int status = hcn.getHeaderFieldInt("Status", 304);
				if (code == 304 || status == 304) {
					// cached cache
					return false;
				}				
				/* -- 处理382重定向 -- */
				if (status == 382) {
					/*
					 * 1.解析X-Location中的url
					 * 2.打开用户登陆页面
					 * 3.等待登录页面结束后返回登录结果
					 */
					location = hcn.getHeaderField("x-location");

					/* 进入登录状态，因此先停止计时 */
					dismissProgress();
					
					Context context = new Context( AppUtil.styles[215]);
					loginForm = new BrowserPage(0,"分享登陆",	AppUtil.styles[212]);
					// The login page is tied to whatever screen is on top once the progress screen
					// has been popped.
					loginForm.setStateListener(4, (BaseScreen) ScreenNavigator
							.getCurrent());
					loginForm.setCurrentPage( context);
					loginForm.layoutPage();
					loginForm.attachCommands();
					loginForm.addEntry(context);
					loginForm.setCommandListener(loginForm);
					context.screen = loginForm;
					ScreenNavigator.pushScreen(loginForm);
					context.navigate( location);

					/* 等待登录页面结束 */
					try {
						// Blocks this thread until signal(). Any exception while popping or
						// destroying the login page is swallowed, so loginResult is still
						// returned.
						waitForSignal();
						/* 关闭登陆页面并释放资源 */
						ScreenNavigator.popScreen();
						if (loginForm != null) {
							loginForm.destroy();
							loginForm = null;							
						}
					} catch (Exception e) {
					}
					/* 登录请求结束resultCode */
					return loginResult;
				}

				/* -- 没有返回 -- */
				if (hcn.getLength() == 0) {
					return false;
				}

				if (isCancelled()) {
					return false;
				}

				/* -- 解析分享返回值 -- */
				is = hcn.openInputStream();

				if (isCancelled()) {
					return false;
				}

				// A false result here means the reply held no ResultCode element.
				return parseResponse(is, 1);
			}
		} catch (Exception e) {
			if (isCancelled()) {
				return false;
			}
			return false;
		} finally {
			// Runs on every return path, including the login branch, closing the stream and the
			// connection.
			AppUtil.closeQuietly(is);
			AppUtil.closeQuietly(hcn);
		}
	}

	/**
	 * Scans start tags. ResultCode stores its integer in resultCode and marks success, and a later
	 * one overwrites an earlier one. remainTimes above 0 shows the remaining count; otherwise it
	 * shows the paid-SMS notice. Parse and number errors propagate to the caller.
	 */
	private static boolean parseResponse(InputStream iis, int mode)
			throws Exception {
		KXmlParser parser = new KXmlParser();
		boolean success = false;
		parser.setInput(new InputStreamReader(iis, "UTF-8"));
		// 1为文档结束
		while (parser.next() != KXmlParser.END_DOCUMENT) {
			int type = parser.getEventType();
			// 只处理开始标签(2)
			if (type == KXmlParser.START_TAG) {
				if (parser.getName().equals("ResultCode")) {
					resultCode = Integer.parseInt(parser.nextText());
					success = true;
				}
				if (parser.getName().equals("remainTimes")) {
					String remainTimes = parser.nextText();
					if (Integer.parseInt(remainTimes) > 0) {
						AppHost.resetTimeout();
						AppHost.loadScreen("分享成功,剩余分享次数："
								+ remainTimes);
					} else {
						AppHost.resetTimeout();
						AppHost.loadScreen("当日免费短信已用完,将通过收费短信发送");
					}
				}
			}
		}
		return success;
	}

	private static void sendSms(final String to, final String content) {

		boolean showTip = false;
		final String smsconn = "sms://" + to;
		MessageConnection smsCon = null;
		try {
			smsCon = (MessageConnection) Connector.open(smsconn);
			TextMessage msg = (TextMessage) smsCon.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(smsconn);
			msg.setPayloadText(content);
			smsCon.send(msg);
			showTip = true;
		} catch (Throwable e) {
			SharePageScreen.getInstance();
			SharePageScreen.showMessage("发送短信失败");
		}
		// The connection is closed whether or not sending succeeded.
		if (smsCon != null) {
			try {
				smsCon.close();
			} catch (IOException e) {
			}
		}
		if (showTip) {
			// 展示分享结果
			SharePageScreen.getInstance();
			SharePageScreen.showShareResult(showTip);
		}
	}

	/**
	 * 在新线程中发起分享
	 */
	public final void startSend(final String url, final String desc,
			final String type, final boolean isShareText, final int shareType) {
		/* 调用分享Sender发起分享 */
		ArchiveThread share = new ArchiveThread(this, type, url, desc,
				shareType, isShareText);
		// Returns at once; the work runs on the started ArchiveThread.
		share.start();
	}

	protected static String buildShareText() {
		String shareCon = "";
		// Type 2 includes content and url, type 3 only url; any other type yields an empty text.
		if (mode == 2) {
			shareCon = "嗨，向你分享“"
					+ content
					+ " "
					+ url
					+ "”。若您已安装Soo浏览器，请登录用户中心频道“我的分享”查看；若您未安装Soo浏览器，请编辑短信LLQ到10650000下载安装。";
		} else if (mode == 3) {
			shareCon = "嗨，向你分享“"
					+ url
					+ "”。若您已安装Soo浏览器，请登录用户中心频道“我的分享”查看；若您未安装Soo浏览器，请编辑短信LLQ到10650000下载安装。";
		}
		return shareCon;
	}

	/**
	 * 关闭处于对外部资源请求状态的进度条
	 */
	public final void dismissProgress() {
		// Each step checks its own state, so calling this twice is harmless, and a screen is
		// popped only when a ProgressScreen is on top.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// 分享结束关闭进度条对象的条目线程
		if (progressForm != null) {
			progressForm.stopped = true;
		}

		if (ScreenNavigator.getCurrent() instanceof ProgressScreen) {
			ScreenNavigator.popScreen();
		}
	}

	public static void parseResult(final InputStream is) {
		try {
			// Reset first so that a parse failure leaves the login outcome false.
			loginResult = false;
			loginResult = parseResponse(is, 1);
		} catch (Exception e) {
		}
	}
	
	// 设置信息内容
	static String setContent(String content){
		// Stores the description for the XML body and the SMS text, then returns its argument
		// unchanged.
		ShareSender.content = content;
		return content;
	}
	
	// 设置分享类型
	static int setMode(final int val) {
		// The assignment expression returns the new mode.
		return mode = val;
	}
	
	// 发送文本（短信）信息
	static void sendText (final String to, final String content) {
		// Non-private entry point to sendSms: a success shows the share result screen, and a
		// failure shows the error text.
		sendSms(to, content);
	}

}
