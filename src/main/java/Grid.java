public final class Grid {

	// CellGrid counts the first index as the column and the second as the row.
	public int columns;
	public int rows;
	public Object[][] data;

	public Grid() {
		this(0, 0);
	}

	public Grid(int rows, int cols) {
		this.resize(rows, cols);
	}
	
	/**
	 * Replaces the array, so all earlier cells are dropped. data[a][b] is indexed in the order of
	 * the arguments.
	 */
	public final void resize(int rows, int cols) {
		data = new Object[rows][cols];
		this.columns = rows;
		this.rows = cols;
	}
	
	public final void setCell(int row, int col, Object value) {
		data[row][col] = value;
	}
	
	public final Object getCell(int row, int col) {
		return data[row][col];
	}
}
