/*
 * Plain mutable record of four int values (index, percent, selected and time), set and read
 * through accessors; each stays zero until its setter is called.
 */
package com.cyviria.multiplay;

public class Result {
	private int index;
	private int percent;
	private int selected;
	private int time;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
