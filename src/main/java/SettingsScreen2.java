/*
 * Shows a two-choice theme form (normal, night) that applies the selection at once and can keep it
 * in record store "m". A soft key or content tap copies the selected index into AppUtil.theme and
 * calls setMode(10) to apply it. Save stores that int and makes it the committed
 * AppUtil.savedValue, while Back restores theme from savedValue. load reads the stored int back
 * into both fields. Both commands navigate to parent, so setParent must be called before they are
 * used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 设置页面
 */
public final class SettingsScreen2 extends ChoiceForm implements CommandListener2 {
	public ActionHost parent;
	/* 菜单 */
	private MenuCommand saveCommand;//save command
	private MenuCommand backCommand8;//back command
	
	
	public SettingsScreen2(final String title, final AttributeSet styles) {
		super(title, 3, styles);
		
		saveCommand = new MenuCommand("Save", 1, 1);
		backCommand8 = new MenuCommand("Back", 3, 1);
		this.addCommand2(saveCommand);
		this.addCommand2(backCommand8);
		setCommandListener(this);
	}
	public final void commandAction(final MenuCommand c, final VisibilityAware s) {
		if (c == saveCommand) {
			AppUtil.windowManager.setMode(10);
			// Records the committed theme, so a later Back reverts to this value rather than an
			// older one.
			AppUtil.savedValue = AppUtil.theme;
			RecordStore rs = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			try {
				rs = RecordStore.openRecordStore("m", true);
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeInt(AppUtil.theme);
				byte[] recId = baos.toByteArray();

				// The store keeps a single record: a fresh store gets it via addRecord (ID 1), and
				// every later save overwrites record 1.
				if (rs.getNumRecords() != 0) {
					rs.setRecord(1, recId, 0, recId.length);
				} else {
					rs.addRecord(recId, 0, recId.length);
				}
			} catch (Exception e) {
			} finally {
				AppUtil.closeQuietly(dos);
				AppUtil.closeQuietly(baos);
				AppUtil.closeQuietly(rs);
			}
			/*
			 * 提示配置已保存，再回到上级页面
			 */
			AppHost.loadScreen("Settings saved");
			AppUtil.flushSettings();
			ScreenNavigator.setCurrent(parent);
		} else if (c == backCommand8) {
			// Discards the previewed choice by restoring the last saved or loaded theme before
			// reapplying mode 10.
			AppUtil.theme = AppUtil.savedValue;
			AppUtil.windowManager.setMode(10);
			/*
			 * 返回上级页面
			 */
			ScreenNavigator.setCurrent(parent);
		}
	}
	
	public static void load() {
		/*
		 * 获取record store
		 */
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("m", true);
			// With no saved record, theme and savedValue keep their current values; a read error
			// also leaves them unchanged.
			if (rs.getNumRecords() == 0) {
				return;
			}
			byte[] recId = rs.getRecord(1);
			bais = new ByteArrayInputStream(recId);
			dis = new DataInputStream(bais);
			AppUtil.savedValue = AppUtil.theme = dis.readInt();
		} catch (Exception e) {
			return;
		} finally {
			AppUtil.closeQuietly(dis);
			AppUtil.closeQuietly(bais);
			AppUtil.closeQuietly(rs);
		}
	}

		public final void setParent (final ActionHost parent) {
		this.parent = parent;
	}
	public final void populate () {

		append3("Normal mode", null, AppUtil.styles[210]);
		append3("Night mode", null, AppUtil.styles[210]);
		// The theme value doubles as the choice index, so it must be 0 or 1 here.
		setSelectedIndex(AppUtil.theme, true);
	}
	protected final boolean onMenuKey(final int x, final int y) {
		return super.onMenuKey(x, y);
	}
	protected final boolean onSoftKey(final int x, final int y) {
		// Previews the newly selected theme before the base class handles the key.
		AppUtil.theme = getSelectedIndex();
		AppUtil.windowManager.setMode(10);
		requestRepaint();
		return super.onSoftKey(x, y);
	}
	protected final boolean handleContentTap(final int x, final int y) {
		AppUtil.theme = getSelectedIndex();
		AppUtil.windowManager.setMode(10);
		requestRepaint();
		return super.handleContentTap(x, y);
	}
}
