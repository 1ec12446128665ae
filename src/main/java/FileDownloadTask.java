/*
 * Background thread that checks a download target before queueing it. Under queueLock it rejects a
 * path that an active task already uses. It then rejects a missing folder, too little free space
 * for the size held in owner.timestamp, and an existing file. Any failed check, or any exception,
 * shows a tip and returns. The finally block closes both connections and restores the OK command.
 * Only when every check passes is a RequestRecord built and added. After that the dialog is
 * closed, the return screen shown, and a DetailsScreen for the new record opened on top.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileDownloadTask extends Thread {
	private final String fileName;
	private final String folderPath;
	private final String category;
	private final DownloadDialog owner;

	FileDownloadTask(DownloadDialog owner, String fileName, String folderPath, String category) {
		this.owner = owner;
		this.fileName = fileName;
		this.folderPath = folderPath;
		this.category = category;
	}

	public final void run() {
		// OK stays hidden while the checks run; the finally block below re-adds it on every exit
		// path, including each early return.
		owner.removeCommand2(DownloadManager2.okCommand);
		FileConnection folderConnection = null;
		FileConnection fileConnection = null;
		String path = "";
		String name = fileName;

		String message;
		try {
			// The path with its first seven characters dropped is compared with each active
			// record's description plus title, the same form that records built below use.
			synchronized (DownloadManager2.queueLock) {
				ObjectList tasks = DownloadManager2.activeTasks;
				path = folderPath + fileName;
				path = path.substring(7);
				int count = tasks.size;

				for (int index = 0; index < count; ++index) {
					RequestRecord record;
					if (path.equals((record = (RequestRecord) tasks.get(index)).description
							+ record.title)) {
						message = new StringBuffer().append("File (").append(path)
								.append(") Already exists!").toString();
						DownloadManager2.showTip(message);
						return;
					}
				}
			}

			folderConnection = (FileConnection) Connector.open(path = folderPath,
					Connector.READ);
			if (!AppUtil.fileExists(folderConnection)) {
				path = path.substring(7);
				message = new StringBuffer().append("Folder (").append(path)
						.append(") Does not exist!").toString();
				DownloadManager2.showTip(message);
				return;
			}

			// An exception from the free-space query is ignored, and the file check still runs; a
			// shortfall, such as 5000 needed with 3000 free, passes 2000 to formatSize.
			try {
				long availableSize;
				if ((availableSize = folderConnection.availableSize()) < owner.timestamp) {
					long fileSize = owner.timestamp - availableSize;
					String string = (new StringBuffer())
							.append("Download the file needs to be")
							.append(AppUtil.formatSize(owner.timestamp,
									fileSize))
							.append("However, remaining storage space")
							.append(AppUtil.formatSize(availableSize, fileSize))
							.append("Please delete some files and try again!")
							.toString();
					DownloadManager2.showTip(string);
					return;
				}
			} catch (Exception e) {
			}

			// Here path is folderPath plus fileName in its full form; it is shortened only for the
			// message.
			if (AppUtil
					.fileExists(fileConnection = (FileConnection) Connector.open(path = path
							+ fileName, Connector.READ))) {
				path = path.substring(7);
				message = new StringBuffer().append("File (").append(path)
						.append(") Already exists!").toString();
				DownloadManager2.showTip(message);
				return;
			}
		} catch (SecurityException securityException) {

			message = AppUtil.safeMessage(securityException.getMessage()).toLowerCase();
			// Access denied after the folder opened means the file could not be created there, and
			// isAppFile picks the longer protected-type explanation; any other SecurityException
			// gets the network-permission advice.
			if (folderConnection != null && message.indexOf("access denied") != -1) {
				if (DownloadManager2.isAppFile(fileName)) {
					message = (new StringBuffer())
							.append("Operation is prohibited, probably due to the following: 1. Directory")
							.append(folderPath)
							.append("Can not create file under the proposed replacement of the directory and try again 2. File")
							.append(folderPath).append(fileName)
							.append("Already exists and is a system protection file type, the proposed replacement of the file name and try again 3. File Type")
							.append(AppUtil.fileExtension(fileName))
							.append("Is the system protected files, the proposed replacement of the file extension again")
							.toString();
				} else {
					String folder = (folderPath).substring(7);
					message = new StringBuffer().append("Directory").append(folder)
							.append("Can not create file under the proposed replacement of the directory again")
							.toString();
				}
			} else {
				message = "Download the file or files need to access the network, the request window pops up, please choose to allow as much as possible";
			}

			DownloadManager2.showTip(message);
			return;
		} catch (IllegalArgumentException illegalArgumentException) {
			// isAppFile decides whether the failure is reported as a protected file extension or
			// as a generic error.
			if (DownloadManager2.isAppFile(fileName)) {
				String extension = AppUtil.fileExtension(fileName);
				message = (new StringBuffer())
						.append("").append(extension)
						.append("File format is system protection, we recommend that you replace the file name and try again")
						.toString();
			} else {
				message = (new StringBuffer())
						.append("Download file (")
						.append(fileName)
						.append(") When an exception occurs, the task can not be added!")
						.toString();
			}

			DownloadManager2.showTip(message);
			return;
		} catch (Exception exception) {
			message = (new StringBuffer()).append("Download file (").append(fileName)
					.append(") When an exception occurs, the task can not be added!")
					.append(";").append(path).toString();
			DownloadManager2.showTip(message);
			return;
		} finally {
			// finally runs on each return above, so the code below is reached only when no check
			// returned early.
			AppUtil.closeQuietly(fileConnection);
			AppUtil.closeQuietly(folderConnection);
			owner.addCommand2(DownloadManager2.okCommand);
		}

		RequestRecord record = new RequestRecord(category, name,
				folderPath.substring(7));
		// A non-positive size leaves the record's sentAt unset.
		if (owner.timestamp > 0L) {
			record.sentAt = owner.timestamp;
		}

		if (DownloadManager2.addTask(record)) {
			// When savedDownloadIndex is 0, a successful add saves the directory chosen in this
			// dialog as the download setting.
			if (SettingsScreen.savedDownloadIndex == 0) {
				SettingsScreen settings = new SettingsScreen(null);
				SettingsScreen.downloadIndex = owner.selectedDirectory;
				SettingsScreen.downloadPath = owner.directoryLabel.getText();
				settings.saveSettings();
			}

			// The return screen is shown before the details screen, and the details screen's
			// loader is set to it.
			owner.destroy();
			DownloadManager2.showScreen(owner.returnScreen);
			DetailsScreen details;
			(details = new DetailsScreen(record, AppUtil.styles[231])).loader = owner.returnScreen;
			details.recreateKeyHandler();
			DownloadManager2.showScreen((VisibilityAware) details);
		}

	}
}
