/**
 * 菜单命令回调
 */
public interface CommandListener2 {
	/**
	 * Receives the menu command c that was chosen, together with s.
	 */
	void commandAction(final MenuCommand c, final VisibilityAware s);
}
