public final class Grid {

	public int rows;
	public int cols;
	public Object[][] cells;

	public Grid() {
		this(0, 0);
	}

	public Grid(int rows, int cols) {
		this.resize(rows, cols);
	}
	
	public final void resize(int rows, int cols) {
		cells = new Object[rows][cols];
		this.rows = rows;
		this.cols = cols;
	}
	
	public final void setCell(int row, int col, Object value) {
		cells[row][col] = value;
	}
	
	public final Object getCell(int row, int col) {
		return cells[row][col];
	}
}
