/*
 * Holds one resource's raw bytes and decodes them on demand into a cached image, which is flagged
 * as large or not. The static methods carry out HTTP requests described by a PageLoader2.
 * fetchResource gets a connection from openConnection and writes a framed block of "name:value"
 * header lines, plus any post data, as the request body. It then reads the reply's custom headers
 * and retries up to three times while the document length is unknown, and a "status" header of 302
 * hands the file to the download manager. sendRequest is a separate path that sets real HTTP
 * headers, follows 301/302 redirects with GET, and stores cookies on the loader's Context. Both
 * paths write the response code back to the loader.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * 资源/文档加载器
 */
public final class Resource {
    /**
     * 资源序号
     */
    int index;
    /**
     * 内容数据
     */
    byte[] data;
    /**
     * 标记字段
     */
    public short flags;
    /**
     * 资源属性表
     */
    public ObjectList attributes;

    /**
     * 显示用图像(仅在是图像资源时有效)
     */
    public Image image;
    /**
     * 是否是一个大图像
     */
    public boolean large;
    /**
     * 资源已准备好可以加载
     */
    public boolean ready;


    /**
     * Constructor that sets the resource index
     */
    public Resource(int index) {
        // Sets ready to true and creates an empty attribute list. The no-argument constructor sets
        // neither, so there attributes stays null and ready stays false.
        large = false;
        ready = true;
        this.index = index;
        this.attributes = new ObjectList();
    }


    /**
     * 获得资源的图像(仅在是图像资源时有效)
     * 
     * @return 资源图像
     */
    public final Image getImage() {
        // The image is decoded only once and only while bytes exist; later calls return the cached
        // image. In the normal branch, an image counts as large when its area reaches a quarter of
        // the screen area. On a 240x320 screen the limit is 76800/4 = 19200, so a 160x120 image
        // (19200) is large and a 150x120 image (18000) is not. Low-memory mode forces large to
        // false, and large-image mode forces it to true.
        if ((image == null) && (data != null)) {
            try {
                // Any other exception while parsing leaves the image null and keeps the bytes, so
                // each later call tries to decode again.
                image = Image.createImage(data, 0, data.length);
                if(AppUtil.isLowMemory()) {
                	large = false;
                } else if(AppUtil.isLargeImageMode()) {
                    large = true;
                } else {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    large = (width * height >= GameCanvas.getScreenHeight() * GameCanvas.getScreenWidth() / 4);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory drops the partly built image. In low-memory mode it also drops the
                // bytes, so later calls return null at once instead of trying again.
                image = null;
                if(AppUtil.isLowMemory()) {
                		data = null;
                }
                System.gc();
            } catch (Exception e) {
                //Ignore image parsing exception
            }
        }
        return image;
    }

    /**
     * Constructor
     */
    public Resource() {
    }


    /**
     * 准备执行连接
     * 
     * @param lib 页面加载请求
     */
    private static synchronized HttpConnection openConnection(PageLoader2 lib) {
        // Static and synchronized, so connections are opened one at a time across all loaders. The
        // method returns null when the loader has been cancelled or when opening throws anything.
        HttpConnection connection = null;

        String theUrl = lib.url;

        // 判断请求是否被取消
        if (lib.isCancelled()) {
            return null;
        }

        String prefix = "http://";
        if (theUrl.indexOf("://") == -1) {
            theUrl = prefix + theUrl;
        }
        theUrl = theUrl.trim();

        String requestID = lib.pageId;

        try {
            // 判断请求是否被取消
            if (lib.isCancelled()) {
                return null;
            }
            // 打开连接
            String conStr = AppConfig.buildConnectionString(lib.loadMode, lib.threadId, requestID, theUrl, lib.pageUrl);
            // The connection string combines the load mode, thread id, page id, target URL and the
            // loader's page URL. AppUtil.connect turns that string into the connection.
            connection = AppUtil.connect(conStr);

        } 
        catch (Throwable e) {
        	AppUtil.closeQuietly(null);
            connection = null;
        }

        return connection;
    }

    /**
     * 应用包含的头字段
     */
    public static HttpConnection applyHeaders(HttpConnection connection, boolean outputMode) throws IOException {
        // A null connection passes straight through, so a failed open can be chained into this
        // call without a check.
        if (connection == null) {
            return null;
        }
        
        if(outputMode) {
			connection.setRequestProperty("Content-Type", "application/octet-stream");
        }
        
        String pf = System.getProperty("microedition.platform");
        // The platform name comes from microedition.platform. It falls back to device.model when
        // that property is missing or is exactly "j2me", and falls back to "j2me" if both are
        // missing.
        if(pf == null || "j2me".equals(pf)) {
            pf = System.getProperty("device.model");
        }
        if(pf == null) {
        	pf = "j2me";
        }

        // 手机UA
        String phoneUA = AppUtil.getPhoneUserAgent();
        // Optional identifiers are sent only when present: the phone UA and the UID must also be
        // non-empty, while the CID only needs to be non-null.
        if (phoneUA != null && phoneUA.length() > 0) {
            connection.setRequestProperty("x-Phone-UA", phoneUA);
        }
        // User-Agent
        connection.setRequestProperty("User-Agent", "ZoomiBrowser/1.0");
        // 平台UA
        connection.setRequestProperty("x-Platform-UA", pf);
        // APP版本号
        connection.setRequestProperty("x-App-Version", AppUtil.getAppVersion());
        // 渠道号
        connection.setRequestProperty("x-Channel-ID", AppUtil.getChannelId());
        // 手机分辨率
        StringBuffer sb = new StringBuffer();
        // Resolution is sent as width "x" height, such as "240x320".
        sb.append(GameCanvas.getInstance().getWidth());
        sb.append("x");
        sb.append(GameCanvas.getInstance().getHeight());
        connection.setRequestProperty("x-Phone-Resolution", sb.toString());
        // CID
        String cid = Context.getUserAgent();
        if (cid != null) {
            connection.setRequestProperty("x-Cid", cid);
        }
        // UID
        String uid = AppUtil.getUserId();
        if (uid != null && uid.length() > 0) {
            connection.setRequestProperty("x-Uid", uid);
        }
        // 设备类型
        connection.setRequestProperty("x-Device", AppUtil.getDeviceType());
        return connection;
    }

    /**
     * Attempts to read the resource through the connection.
     * 
     * @return a connection, or 'null' if no resource could be read
     *         successfully.
     */
    public static HttpConnection fetchResource(PageLoader2 lib) {
        HttpConnection connection = null;
        // Counts the finished round trips. Each pass of the loop closes the previous connection,
        // then opens and sends again.
        int queryAttempt = 0;

        try {
            String docType;
            int docLength;
            do {
                AppUtil.closeQuietly(connection);
                
                // 判断请求是否被取消
                if (lib.isCancelled()) {
                    return connection;
                }

                // 打开连接
                connection = openConnection(lib);

                // 判断请求是否被取消
                if (lib.isCancelled()) {
                    return connection;
                }
                
                // 判断连接是否有效
                if(connection == null) {
                	return connection;
                }

                // 发送请求数据
                byte[] postData = lib.postData;
        		String referer = lib.pageUrl;
                boolean cacheCleared = lib.isAborted();
                byte previousState = lib.previousState;
                byte previousLevel = lib.previousLevel;
        		// 头信息
                // 1. 提交方式
                StringBuffer sb = new StringBuffer();
                if(postData != null) {
               		sb.append("httptype:POST\r\n");
                } else {
                	sb.append("httptype:GET\r\n");
                }
                // 2. 控制指令(NO_CACHE)
                if(cacheCleared) {
                    sb.append("Cache-Control:no-cache").append("\r\n");
                }
        		// 3. 搜索引擎
        		String search = AppUtil.getSearchEngine();
        		if(search == null) {
        			search = "baidu";
        		}
        		sb.append("search:").append(search).append("\r\n");
        		// 4. 请求引用
                if(referer == null) {
                	referer = "";
                }
        		sb.append("referrer:").append(referer).append("\r\n");
                // 5. 请求来源
        		sb.append("srcid:").append(previousState).append("\r\n");
                // 6. 首页元素类别(99为无效类型)
                if(previousLevel != 99) {
                	sb.append("home_element_type:").append(previousLevel).append("\r\n");
                }
        		// 7. 内容压缩标志
        		sb.append("Accept-Encoding:").append("gzip").append("\r\n");
        		// 8. 用户界面版本号
                sb.append("ui_ver:").append(PageLoader2.uiVersion).append("\r\n");
                // 9. 频道资源版本号
                sb.append("channel_ver:").append(PageLoader2.channelVersion).append("\r\n");
                // 10. 搜索引擎版本号
                sb.append("search_ver:").append(PageLoader2.searchVersion).append("\r\n");
                // 请求数据类型
                sb.append("Accept:").append("text/vnd.wap.wml").append("\r\n");
                // 操作系统类型
                sb.append("x-os:").append("j2me").append("\r\n");
                // 版本号
                sb.append("x-proto:").append("1").append("\r\n");
                // 发送请求数据
                TransformOutputStream gos = null;
                ByteArrayOutputStream base = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // When SettingsScreen.ready is set, the frame is built in baos, passed through a
                // TransformOutputStream whose compressor gets the two key parts, and collected in
                // base. If setting the keys throws, the plain path is used instead.
                boolean tLs = SettingsScreen.ready;
                if(tLs) {
                	try {
                        base = new ByteArrayOutputStream();
                        gos = new TransformOutputStream(base);
                        byte[] kPA = SettingsScreen.keyPartA;
                        byte[] kPB = SettingsScreen.keyPartB;
                        gos.compressor.setKeys(kPA, kPB);
                	} catch (Exception ex) {
                		tLs = false;
					}
                }
                try {
                	if(postData != null) {
                        connection.setRequestMethod(HttpConnection.POST);
                  		DataOutputStream dataOS = null;
                  		dataOS = connection.openDataOutputStream();
                        byte[] rd = sb.toString().getBytes("UTF-8");
                        // Frame layout: the bytes '#' and '*', a 4-byte big-endian length of the
                        // header block, the header block, then the post data. For a 120-byte
                        // header block and 50 bytes of post data, that is 2 + 4 + 120 + 50 = 176
                        // bytes before any transform.
                        if (tLs) {
                            dos.writeByte('#');
                            dos.writeByte('*');
                            dos.writeInt(rd.length);
                            dos.write(rd);
                        } else if(rd != null) {
                            dataOS.writeByte('#');
                            dataOS.writeByte('*');
                            dataOS.writeInt(rd.length);
                            dataOS.write(rd);
                        }
                        // In transformed mode, the whole frame, including the post data, goes
                        // through gos, and only the transformed bytes from base reach the
                        // connection.
                        if(tLs) {
                        	dos.write(postData);
                        	dos.close();
                        	gos.write(baos.toByteArray());
                        	gos.close();
                        	dataOS.write(base.toByteArray());
                        } else {
                        	dataOS.write(postData);
                        }
                        dataOS.close();
                	} else {
                        // 再转换为UTF-8
                        byte[] rd = sb.toString().getBytes("UTF-8");
                        if (rd != null) {
                            // With no post data the connection still uses POST, carrying only the
                            // header frame. The GET in "httptype" tells the server which method is
                            // meant.
                            connection.setRequestMethod(HttpConnection.POST);
                      		DataOutputStream dataOS = null;
                      		dataOS = connection.openDataOutputStream();
                      		if(tLs) {
                                dos.writeByte('#');
                                dos.writeByte('*');
                                dos.writeInt(rd.length);
                                dos.write(rd, 0, rd.length);
                                dos.close();
                                gos.write(baos.toByteArray());
                                gos.close();
                                dataOS.write(base.toByteArray());
                      		} else {
                                dataOS.writeByte('#');
                                dataOS.writeByte('*');
                                dataOS.writeInt(rd.length);
                                dataOS.write(rd, 0, rd.length);
                      		}
                            try {
                            	dataOS.close();
                            } catch (Throwable thr) {
                            	
                            }
                        }
                	}
                } catch (Throwable e) {
                	
                } finally {
                	// Each stream is closed in its own try, so a failure closing one still lets
                	// the others close.
                	try {
                		if(gos != null) {
                			gos.close();
                		}
                	} catch(IOException ex) {
                	} try {
                		if(base != null) {
                			base.close();
                		}
                	} catch(IOException ex) {
                	} try {
                		baos.close();
                		dos.close();
                	} catch(IOException ex) {
                	}
                }

                // 判断请求是否被取消
                if (lib.isCancelled()) {
                    return connection;
                }

                // 获取响应代码
                int responseCode = connection.getResponseCode();
                // 判断请求是否被取消
                if (lib.isCancelled()) {
                    return connection;
                }

                // 记录应答码
                lib.responseCode = responseCode;

                // 应答码非200且已尝试3次时返回空（不再重试）
                if (responseCode != HttpConnection.HTTP_OK
                        && queryAttempt >= 3) {
                	AppUtil.closeQuietly(connection);
                    connection = null;
                    return null;
                }

                // "status" here is a custom reply header, not the HTTP status line. A value of 302
                // means the target is a file to download, described by x-Jump (its address),
                // x-MimeType and x-Loaded-Size.
                int status = connection.getHeaderFieldInt("status", 0);

                docType = connection.getHeaderField("x-doc-type");

                if (status == 302) {
                // 获得跳转地址和文件类型
                final String headerFieldJumpUrl = connection
                        .getHeaderField("x-Jump");
                final String disposition = connection
                            .getHeaderField("x-MimeType");
                String mimeType = AppUtil.parseMimeType(disposition);
                final String downloadLength = connection.getHeaderField("x-Loaded-Size");

                long fileSize = 0;
                try {
                    // A missing or non-numeric size header becomes 0, which stays under the size
                    // limit below.
                    fileSize = Long.parseLong(downloadLength);
                } catch (Exception e) {
                    fileSize = 0;
                }
                // The connection is closed before the download is dispatched, and every branch of
                // this block returns null, so the caller gets no page to read.
                AppUtil.closeQuietly(connection);
                connection = null;

                    // 检测文件格式
                    boolean isJadType = ((Resource.JAD_MIME_TYPE.equals(mimeType))
                            || (Resource.JAR_MIME_TYPE.equals(mimeType)));
                    if (isJadType) {                         
                        // JAD and JAR targets are queued, and the DownloadManager2 instance is run
                        // on a new thread.
                        DownloadManager2.queueDownload(headerFieldJumpUrl);

                        // 线程启动
                        Thread td = new Thread(DownloadManager2.getInstance());
                        td.start();
                        return null;
                    }else {
                        // 判断下载文件是否超过20M
                        if (fileSize > 1024 * 1024 * 20) {
                            final ListScreen2 warning = new ListScreen2(null, AppUtil.styles[194], (byte)0);
                            final MenuCommand okCmd = new MenuCommand("OK",
                                    4, 1);
                            final MenuCommand cancelCmd = new MenuCommand(
                                    "Cancel", 2, 1);
                            warning.refreshLayout();
                            warning.hideTitle();
                            warning.addCommand2(okCmd);
                            warning.addCommand2(cancelCmd);
                            final TextItem title = new TextItem(null, "Tips",
                                    0, AppUtil.styles[230]);
                            String sizeStr = AppUtil.formatSize(fileSize, fileSize);
                            final AnimatedImageItem tipItem = new AnimatedImageItem(
                                    "Download file is too large (" + sizeStr + "), Is sure to download?", null,
                                    AppUtil.styles[199]);
                            warning.getMenuBar().add(title);
                            warning.getMenuBar().add(tipItem);
                            
                            warning.setCommandListener(new SaveCommandListener(okCmd, headerFieldJumpUrl, mimeType, fileSize));
                            ScreenNavigator.pushScreen(warning);
                            return null;
                        } 

                        // 开启下载进程
                        DownloadManager2.setDisplay(ScreenNavigator.getCurrent().getOwner());
                        // Smaller files start at once, with the file type derived from the MIME
                        // type and the current screen's owner as the display.
                        DownloadManager2.addDownload(headerFieldJumpUrl, AppUtil.getFileType(mimeType), fileSize);

                        return null;
                    }
                }

                // 获取网页大小
                docLength = connection.getHeaderFieldInt("x-Doc-Length", -1);
                queryAttempt++;

                // 书签文档或已知网页大小时不再重试
            } while ((docType == null
                        || !docType.toUpperCase().equals("BOOKMARKUP")
                         && !docType.toUpperCase().equals("BOOKMARKDOWN"))
                    && docLength < 0 && queryAttempt < 3);
            // Stays at -1 when three attempts never gave a length.
            lib.readLimit = docLength;

        } catch (Throwable e) {
        	// Any failure closes the connection and returns null. The network alert is skipped
        	// when the loader was cancelled.
        	AppUtil.closeQuietly(connection);
            connection = null;
            if (lib != null && !lib.isCancelled()) {
                AppUtil.showAlert("Connection failed", "Can not connect, please check your network settings.",
                        1, false);
            }
        }
        return connection;
    }

    /**
     * Attempts to send the http request through the connection.
     * 
     * @return a Http connection, or 'null' if failed.
     */
    public static HttpConnection sendRequest(PageLoader2 lib) {
        if (lib == null) {
            return null;
        }
        
        String theUrl = lib.getUrl();
        String method = lib.getMethod();
        Hashtable headers = lib.getRequestHeaders();
        byte[] postData = lib.getPostData();
        HttpConnection connection = null;

        String referer = lib.getReferer();
        Context page = lib.page;
        // When the loader reports that headers were already sent, no cookies or referer are added,
        // redirects skip lib.redirectTo, and the final reply must be an image or application
        // content type.
        boolean redirected = lib.isHeadersSent();

        try {
            while (true) {
            	AppUtil.closeQuietly(connection);
                if ((theUrl == null) || ("".equals(theUrl.trim()))) {
                    return null;
                }

                // Yields before each attempt, including each redirect hop, so other threads can
                // run between network calls.
                Thread.yield();

                // open connection
                connection = AppUtil.openHttpConnection(theUrl, false);
                if (connection == null) {
                    return null;
                }

                connection.setRequestMethod(method);

                // 头设置
                if ((connection != null) && (headers != null)) {
                    // The loader's custom headers are copied again on every hop, because each hop
                    // opens a new connection.
                    Enumeration keys = headers.keys();
                    while (keys.hasMoreElements()) {
                        String theKey = (String) keys.nextElement();
                        connection.setRequestProperty(theKey,
                                (String) headers.get(theKey));
                    }
                }

                if (!redirected) {
                    // Cookies stored on the page are matched against this connection and its file
                    // path. An empty result adds no header.
                    String cookie = page.buildCookieHeader(connection, connection.getFile());
                    if (cookie.length() > 0) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // Add referer
                    if ((referer != null) && !("".equals(referer.trim()))) {
                        connection.setRequestProperty("Referer", referer);
                    }
                }

                OutputStream os = null;
                // write post data
                if (HttpConnection.POST.equals(method) && (postData != null)) {
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Length", Integer
                            .toString(postData.length));
                    os = connection.openOutputStream();
                    os.write(postData);
                    try {
                        os.close();
                    } catch (Exception e) {
                        ;
                    }
                }

                int responseCode = connection.getResponseCode();
                String referringHost = connection.getHost();

                String cookie = connection.getHeaderField("Set-Cookie");

                if (cookie != null) {
                    // The single Set-Cookie value is split into separate cookies, each stored
                    // under the replying host; with no host known they are dropped.
                    Vector cookies = CookieParser.parse(cookie);

                    if (referringHost != null) {
                        for (int i = 0; i < cookies.size(); i++) {
                            page
                                    .addCookie((String) cookies.elementAt(i),
                                            referringHost);
                        }
                    }
                }

                // On 301 or 302 the old URL becomes the referer, the encoded Location becomes the
                // next URL, and the method becomes GET with the post data dropped, so the next
                // pass of the loop sends a plain GET.
                if ((responseCode == HttpConnection.HTTP_MOVED_TEMP)
                        || (responseCode == HttpConnection.HTTP_MOVED_PERM)) {
                    // Save page URL as referer
                    referer = theUrl;
                    theUrl = AppUtil.encodeUrl(connection
                            .getHeaderField("Location"), null);

                    // Follow the redirect with GET
                    method = HttpConnection.GET;
                    if (!redirected) {
                        theUrl = lib.redirectTo(theUrl);
                    }

                    postData = null;

                } else {
        			// Any other code ends the loop. The connection is returned open for the caller
        			// to read, and its response code is saved on the loader.
        			String mimeType = connection.getHeaderField("content-type");
        			// check whether the page meets the visited criteria
                    if (redirected
                            && ((mimeType == null 
                          		|| (!mimeType.startsWith("image/")&&!mimeType.startsWith("application/"))
                                )
                            )
                    	) {
                    	AppUtil.closeQuietly(connection);
                        connection = null;
                        return null;
                    }

                    // Save last response code (to identify errors)
                    lib.responseCode = responseCode;

                    return connection;
                }

                // Cancellation is checked only between redirect hops. It breaks out, and the code
                // below closes the connection and returns null.
                if ((lib.isCancelled()) || (connection == null)) {
                    break;
                }

                Thread.yield();
            }
            // the request was cancelled
        	AppUtil.closeQuietly(connection);
            connection = null;
        } catch (Exception e) {
        	AppUtil.closeQuietly(connection);
            connection = null;
            // 连接发生错误时，提示信息
            if (!redirected || ((lib != null) && !lib.isCancelled())) {
                AppUtil.showAlert("Connection failed", "Can not connect, please check your network settings.",
                        1, false);
            }
        }

        return null;
    }

    /** MIME-type constants */
    private static final String JAD_MIME_TYPE = "text/vnd.sun.j2me.app-descriptor";
    /**
     * Compared against the parsed x-MimeType in fetchResource to route JAD and JAR files to the
     * download queue.
     */
    private static final String JAR_MIME_TYPE = "application/java-archive";
    
}
