package com.elrivia.android.rtls;

public class StdDev {
	int n = 0;
	double sum = 0;
	double sum2 = 0;

	public double sd(double[] dataArray) {
		n = 0; sum = 0; sum2 = 0;
		for (double data : dataArray) {
			n++;
			sum += data;
			sum2 += data * data;
		}
		return Math.sqrt(sum2 / n - sum * sum / n / n);
	}

	public double var(double[] dataArray) {
		n = 0; sum = 0; sum2 = 0;
		for (double data : dataArray) {
			n++;
			sum += data;
			sum2 += data * data;
		}
		// Mean of squares minus squared mean of this array; 1 and 3 give 5 - 4 = 1.
		return sum2 / n - sum * sum / n / n;
	}

}
