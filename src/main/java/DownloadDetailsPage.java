/**
 * 下载详细信息
 * 
 */
public final class DownloadDetailsPage extends ListScreen2 {
    // 返回
    private MenuCommand backCommand4 = new MenuCommand("Back",
            2, 1);

    // 标题
    private TextItem detailsTitle;
    // 文件名称
    private TextItem fileNameItem;
    // 文件大小
    private TextItem fileSizeItem;
    // 保存目录
    private TextItem saveDirItem;
    // 来源网址
    private TextItem websiteItem;
    // 记录数据
    RequestRecord download;

    /**
     * Constructor
     */
    public DownloadDetailsPage() {
        this(null);
    }

    /**
     * Constructor
     * 
     * @param style
     *            页面风格
     */
    public DownloadDetailsPage(AttributeSet style) {
        // The first argument to the superclass is null, and the style may be null when built
        // through the no-argument constructor. The title is hidden and only Back is added. The
        // details title item starts as null, so recreateKeyHandler creates it on first use and
        // reuses it afterwards.
        super(null, style, (byte) 0);

        this.hideTitle();

        this.addCommand2(backCommand4);

        detailsTitle = null;
    }

    /**
     * 命令事件
     */
    public final void commandAction(MenuCommand provider,
            VisibilityAware cmd) {
        // After the superclass handles the command, every item is removed from the menu bar, so
        // recreateKeyHandler must run again before the details can show.
        super.commandAction(provider, cmd);

        getMenuBar().clear();
    }

    /**
     * 创建详细信息条目
     */
    public final void recreateKeyHandler() {
        // 创建标题
        if (detailsTitle == null) {
            // Only the title item is kept across rebuilds; every other item is created again on
            // each call. The download field must be set beforehand, because it is dereferenced
            // with no null check.
            detailsTitle = new TextItem(null, "Details",
                    AppUtil.styles[230]);
        }
        getMenuBar().add(detailsTitle);

        // 创建文件名
        fileNameItem = new TextItem("File Name", download.title,
                AppUtil.styles[130]);
        getMenuBar().add(fileNameItem);

        // 创建文件大小
        long fileSizeK = download.sentAt / 1024;
        // sentAt is treated as a size in bytes and divided as an integer: 5000 gives "4 K", and
        // 500 gives 0 K, so it falls through to "500 B". A size of zero or less shows "???".
        if (fileSizeK > 0) {
            fileSizeItem = new TextItem("File Size", "" + fileSizeK + " K");
        } else if (download.sentAt > 0) {
            fileSizeItem = new TextItem("File Size", "" + download.sentAt + " B");
        } else {
            fileSizeItem = new TextItem("File Size", "???");
        }
        getMenuBar().add(fileSizeItem, AppUtil.styles[130]);

        // 创建保存目录
        saveDirItem = new TextItem("Save directory", download.description, AppUtil.styles[130]);
        getMenuBar().add(saveDirItem);

        // 创建网站
        websiteItem = new TextItem("Website", download.url, AppUtil.styles[130]);
        getMenuBar().add(websiteItem);

        // 创建资源类型
        TextItem resourceType;
        // Resource type and HTTP support use the same positive-size test as the size row, so an
        // unknown size also hides these two values.
        if (download.sentAt > 0) {
            resourceType = new TextItem("Resource Type", download.detail);
        } else {
            resourceType = new TextItem("Resource Type", "???");
        }
        getMenuBar().add(resourceType, AppUtil.styles[130]);

        // 创建是否支持HTTP
        TextItem resume;
        if (download.sentAt > 0) {
            resume = new TextItem("Whether to support HTTP",
                    (download.sent) ? "Is" : "No");
        } else {
            resume = new TextItem("Whether to support HTTP", "???");
        }
        getMenuBar().add(resume, AppUtil.styles[130]);

        // 创建下载状态
        TextItem status = new TextItem("Status", DownloadManager2
                .getStatusText(download.status));
        getMenuBar().add(status, AppUtil.styles[130]);

        // 创建异常失败原因
        if (download.status < 0) {
            final TextItem failReason = new TextItem("Anomalies",
                    download.payload);
            getMenuBar().add(failReason, AppUtil.styles[130]);
        }
    }

    /**
     * 销毁
     */
    public final void destroy() {
        // Removes every item built by recreateKeyHandler, including the reused title.
        getMenuBar().clear();
    }
}
