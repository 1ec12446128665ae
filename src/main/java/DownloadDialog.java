/**
 * Collects a download URL, file name and target directory, checks them, and starts a
 * FileDownloadTask. commandAction is a loop. OK validates the input and may show a warning dialog
 * with a confirm command, which goes back to editing, or a No command, which continues. When every
 * check passes, c becomes noCommand and the loop runs once more, so one start branch serves both
 * the direct path and the answer to continue anyway. onCommand opens the path picker, and Cancel
 * returns to returnScreen.
 */
public final class DownloadDialog extends ListScreen2 implements ActionListener
{
    // 更改保存路径
    MenuCommand selectCommand = new MenuCommand("Select", 4, 1);
    private MenuCommand cancelCommand = new MenuCommand("Cancel", 3, 1);
    /**
     * Labelled "Is"; it shows this dialog again so the input can be edited.
     */
    private MenuCommand confirmCommand = new MenuCommand("Is", 4, 1);
    private MenuCommand noCommand = new MenuCommand("No", 3, 1);
    public VisibilityAware returnScreen;
    TextItem directoryItem;
    TextItem sizeItem;
    TextInput urlField;
    TextInput fileNameField;
    TextItem pathItem;
    // 存放路径
    TextItem directoryLabel;
    /**
     * 0 means no directory was chosen, and OK then refuses to start.
     */
    int selectedDirectory;
    /**
     * Extensions are matched as ",ext,", so the list needs a comma before and after each entry.
     */
    String suffixList = null;
    long timestamp;

    public DownloadDialog()
    {
        this(null);
    }

    public DownloadDialog(AttributeSet attrs)
    {
        // Only Cancel and the shared DownloadManager2.okCommand are attached; confirmCommand and
        // noCommand appear only inside warning dialogs.
        super(null, attrs, (byte) 0);
        hideTitle();
        addCommand2(cancelCommand);
        addCommand2(DownloadManager2.okCommand);
    }

    public void destroy()
    {
        // The input fields are dropped, so no path through commandAction that reads them may run
        // after destroy.
        getMenuBar().clear();
        urlField = null;
        fileNameField = null;
        directoryLabel = null;
    }

    public void onCommand(MenuCommand c, Item entry)
    {
        if (c == selectCommand)
        {
            DownloadManager2.showPathPicker(selectedDirectory, directoryLabel.getText(), this);
        }
    }

    public void commandAction(MenuCommand c, VisibilityAware s)
    {
        // 确认通过后以"否"命令重新进入循环, 开始下载
        while (true)
        {
            // 取消命令
            if (c == cancelCommand)
            {
                DownloadManager2.showScreen(returnScreen);
                destroy();
                return;
            }
            // 确定命令
            else if (c == confirmCommand)
            {
                DownloadManager2.showScreen(this);
                return;
            }
            else if (c == noCommand)
            {
                String url = urlField.getValue();
                String fileName = fileNameField.getValue();
                String dir = directoryLabel.getText();
                if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
                {
                    url = new StringBuffer().append("http://").append(url).toString();
                }
                String fullUrl = url;
                // The three named folders are resolved through DownloadManager2.getSystemDir
                // before the path is normalised.
                if ("Pictures".equals(dir) || "Video".equals(dir) || "Music".equals(dir))
                {
                    dir = DownloadManager2.getSystemDir(dir);
                }
                if (!dir.startsWith("file://"))
                {
                    dir = new StringBuffer().append("file://").append(dir).toString();
                }
                if (!dir.endsWith("/"))
                {
                    dir = new StringBuffer().append(dir).append("/").toString();
                }
                new FileDownloadTask(this, fileName, dir, fullUrl).start();
                return;
            }
            else if (c != DownloadManager2.okCommand)
            {
                return;
            }
            else
            {
                {
                    String url = urlField.getValue();
                    String fileName = fileNameField.getValue();
                    if (url == null || url.length() == 0)
                    { // 下载网址为空
                        DownloadManager2.showTip("Download not be empty!");
                        return;
                    }
                    else if (fileName == null || fileName.length() == 0)
                    {
                        // 文件名为空
                        DownloadManager2.showTip("File name can not be empty!");
                        return;
                    }
                    else
                    {
                        // 检查文件名称是否包含非法字符
                        {
                            // If the name contains any character from this set, the whole set is
                            // shown in the dialog and nothing is downloaded.
                            String dangerChars = "<>\\/\"|:*?\u201c\u201d:? ,\u00d7";
                            char[] invalidChars = dangerChars.toCharArray();
                            for (int i = 0; i < invalidChars.length; i++)
                            {
                                if (fileName.indexOf(invalidChars[i]) != -1)
                                {
                                    DownloadManager2.showDialog(new StringBuffer().append("File names can not contain (").append(
                                                      dangerChars)
                                                  .append(") Character").toString(), new MenuCommand[]{
                                                      confirmCommand}, this);
                                    return;
                                }
                            }
                        }

                        // 检查目录路径是否为空
                        if (selectedDirectory == 0)
                        {
                            DownloadManager2.showTip("Please select the download directory!");
                            return;
                        }
                        // 检查文件后缀名是否修改, 有可能造成文件无法打开, 给出提示框
                        if (suffixList != null)
                        {
                            // The extension is normalised and wrapped in commas. For example,
                            // "mp3" becomes ",mp3,", which matches a suffixList of ",mp3,wav,".
                            String fileMd = AppUtil.fileExtension(fileName);
                            fileMd = AppUtil.normalizeExtension(fileMd);
                            if (suffixList.indexOf(new StringBuffer().append(",").append(fileMd).append(",").
                                                   toString()) == -1)
                            {
                                DownloadManager2.showDialog(new StringBuffer().append(
                                                  "Modify the file extension may cause the file can not open properly, it is recommended to use the original file type suffix").
                                              append(suffixList)
                                              .append("Is: whether the input window to return: Whether prompted to continue").toString(), new MenuCommand[]{
                                                  confirmCommand, noCommand}, this);
                                return;
                            }
                        }
                    }

                    // Falls back into the loop as if No had been chosen, which starts the
                    // download.
                    c = noCommand;
                }

            }
        }
    }
}
