public class OptionsScreen extends Component {
	private CommandSet owner;
	/** Whether the page holds its input while a document loads; this page never does. */
	private boolean lock;

	/**
	 * Registers with the owner and is ready at once; the owner must be a CommandSet.
	 */
	public OptionsScreen(ScreenOwner screenOwner, UrlConnector[] connectors, AttributeSet attrs) {
		super(connectors, attrs, (byte)0);
		this.lock = false;
		screenOwner.attach(this);
		this.ready = true;
		this.owner = (CommandSet)screenOwner;
	}

	protected final void notify(String message) {
		this.owner.appendText(message);
	}

	/**
	 * Resets shared command state and drops the owner reference.
	 */
	public final void close() {
		super.close();
		CommandSet.reset();
		this.owner = null;
	}
}
