/*
 * Holds the latest size values in FIFO order for median and variance queries; newNum sizes the
 * shared data array, which getMedian and getVar refill from the window before sorting it or
 * passing it to StdDev.
 */
package com.elrivia.android.rtls;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class MedianFilter {
/**
 * 
 * Keeps a list of values, capped with the specified window size
 *
 */
	private final Queue<Double> window = new LinkedList<Double>();
	private final int size;
	private double[] data;
	private double sum;
	StdDev sd = new StdDev();

	public MedianFilter(int winsize) {
		assert (winsize > 0) : "Size must be a positive integer";
		this.size = winsize;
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
		if (window.size() > size) {
			sum -= window.remove();
		}
		data = new double[window.size()];

	}

	public double getMedian() {
		if (window.isEmpty())
			return 0; // technically the median is undefined
		int pos = 0;
		for (double x : window) {
			data[pos] = x;
			pos++;

		}
		Arrays.sort(data);
		double median = 0;
		// With four sorted values 1, 2, 5, 9, idx is 2 and the median is (2 + 5) / 2 = 3.5.
		int idx = data.length / 2;
		if (data.length % 2 == 1) {
			median = data[idx];
		} else
			median = (data[idx - 1] + data[idx]) / 2.0;
		
		return median;
	}

}
