public class OptionsScreen extends Component {
	private CommandSet owner;

	/**
	 * Registers with the owner and is ready at once; the owner must be a CommandSet.
	 */
	public OptionsScreen(ScreenOwner screenOwner, UrlConnector[] connectors, AttributeSet attrs) {
		super(connectors, attrs, (byte)0);
		this.lock = false;
		screenOwner.register(this);
		this.ready = true;
		this.owner = (CommandSet)screenOwner;
	}

	protected final void onMessage(String message) {
		this.owner.postMessage(message);
	}

	/**
	 * Resets shared command state and drops the owner reference.
	 */
	public final void release() {
		super.release();
		CommandSet.reset();
		this.owner = null;
	}
}
