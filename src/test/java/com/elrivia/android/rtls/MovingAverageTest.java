/*
 * Checks MovingAverage's mean and variance over a two-sample window as it slides.
 */
package com.elrivia.android.rtls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingAverageTest {

	@Test
	public void averageAndVarianceOfTheWindow() {
		MovingAverage average = new MovingAverage(2);
		average.newNum(1);
		average.newNum(3);
		assertEquals(2.0, average.getAvg(), 1e-9);
		// Deviations of 1 from the mean 2 give variance 1, a population variance.
		assertEquals(1.0, average.getVar(), 1e-9);
		// 1 drops out: window 3, 5
		average.newNum(5);
		assertEquals(4.0, average.getAvg(), 1e-9);
		assertEquals(1.0, average.getVar(), 1e-9);
	}
}
