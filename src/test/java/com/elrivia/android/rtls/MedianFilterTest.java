/*
 * Checks MedianFilter's median and variance as a three-sample window fills and then slides.
 */
package com.elrivia.android.rtls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MedianFilterTest {

	@Test
	public void medianAndVarianceOfTheWindow() {
		MedianFilter filter = new MedianFilter(3);
		filter.newNum(9);
		filter.newNum(1);
		assertEquals(5.0, filter.getMedian(), 1e-9);
		filter.newNum(4);
		assertEquals(4.0, filter.getMedian(), 1e-9);
		// Population variance of 9, 1, 4: the mean square, 98/3, minus the squared mean, 196/9.
		assertEquals(98.0 / 3 - 196.0 / 9, filter.getVar(), 1e-9);
		// 9 drops out: window 1, 4, 7
		filter.newNum(7);
		assertEquals(4.0, filter.getMedian(), 1e-9);
		assertEquals(6.0, filter.getVar(), 1e-9);
	}
}
