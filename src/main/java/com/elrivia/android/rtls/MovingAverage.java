/*
 * Keeps the latest period values in FIFO order with a running sum, so getAvg divides by the window
 * length without rescanning; getVar copies the window into data, sized by newNum, for StdDev.
 */
package com.elrivia.android.rtls;

import java.util.LinkedList;
import java.util.Queue;

public class MovingAverage {
/**
 * 
 * Keeps a list of values, capped with the specified window size
 *
 */
	private final Queue<Double> window = new LinkedList<Double>();
	private final int period;
	private double[] data;
	private double sum;
	StdDev sd = new StdDev();

	public MovingAverage(int period) {
		assert (period > 0) : "Period must be a positive integer";
		this.period = period;
	}

	public double getVar() {
		int pos = 0;
		for (double x : window) {
			data[pos] = x;
			pos++;
		}
		return sd.var(data) ;
	}

	public void newNum(double num) {
		sum += num;
		window.add(num);
		if (window.size() > period) {
			// With period 2 and inputs 1, 3, 5, sum reaches 9, minus the evicted 1 gives 8, and
			// the average is 4.
			sum -= window.remove();
		}
		data = new double[window.size()];

	}

	public double getAvg() {
		if (window.isEmpty())
			return 0; // technically the average is undefined
		return sum / window.size();
	}

}
