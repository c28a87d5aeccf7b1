/*
 * Checks that StdDev uses population formulas and keeps nothing between calls: 2, 4, 4, 4, 5, 5,
 * 7, 9 has mean 5 and sd 2.
 */
package com.elrivia.android.rtls;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StdDevTest {

	@Test
	public void eachCallWorksOnItsOwnArray() {
		StdDev stdDev = new StdDev();
		assertEquals(1.0, stdDev.var(new double[] {1, 3}), 1e-9);
		assertEquals(4.0, stdDev.var(new double[] {2, 6}), 1e-9);
		assertEquals(2.0, stdDev.sd(new double[] {2, 4, 4, 4, 5, 5, 7, 9}), 1e-9);
		assertEquals(1.0, stdDev.sd(new double[] {10, 12}), 1e-9);
	}
}
