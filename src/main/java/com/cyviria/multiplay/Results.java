/*
 * Pairs a playing flag with a list of Result entries; getResults returns the held list itself, so
 * entries a caller adds there show here too.
 */
package com.cyviria.multiplay;

import java.util.ArrayList;
import java.util.List;

public class Results {
	private boolean playing;
	private List<Result> results = new ArrayList<Result>();

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public List<Result> getResults() {
		return results;
	}

	public void addResult(Result result) {
		results.add(result);
	}
}
