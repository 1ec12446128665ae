public final class Grid {

	public int columns;
	public int rows;
	public Object[][] data;

	public Grid() {
		this(0, 0);
	}

	public Grid(int columns, int rows) {
		this.resize(columns, rows);
	}
	
	public final void resize(int columns, int rows) {
		data = new Object[columns][rows];
		this.columns = columns;
		this.rows = rows;
	}
	
	public final void setCell(int column, int row, Object value) {
		data[column][row] = value;
	}
	
	public final Object getCell(int column, int row) {
		return data[column][row];
	}
}
