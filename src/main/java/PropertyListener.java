public interface PropertyListener {
	/**
	 * Receives a named value change.
	 */
	void setProperty(String name, Object value);
}
