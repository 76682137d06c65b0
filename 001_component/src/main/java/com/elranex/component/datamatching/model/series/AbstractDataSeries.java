/*
 * Base for x,y series that can sort their two arrays together by x. sort applies a recursive
 * quicksort to x, and every swap it makes on x is made on y at the same indices, so each y stays
 * paired with its x. The middle element is moved to the right end and used as the pivot. Only the
 * common length of the two arrays is sorted, and a null array leaves both unchanged.
 */
package com.elranex.component.datamatching.model.series;

import com.elranex.component.datamatching.api.series.DataSeriesContent;

public abstract class AbstractDataSeries implements DataSeriesContent {

	protected void sort(double[] x, double[] y) {
		if (x == null || y == null) {
			return;
		}
		quickSort(x, y, 0, (x.length < y.length ? x.length : y.length) - 1);
	}

	private void quickSort(double arrX[], double[] arrY, int left, int right) {

		int n = (left + right) / 2;
		if (arrX.length != 0 && n >= 0 && right >= 0) {
			swap(arrX, n, right);
		}
		if (arrY.length != 0 && n >= 0 && right >= 0) {
			swap(arrY, n, right);
		}
		int pivotIndex = 0;
		if (arrX.length != 0 && arrY.length != 0 && right >= 0) {
			pivotIndex = partition(arrX, arrY, left - 1, right, arrX[right]);
		}
		if (arrX.length != 0 && pivotIndex >= 0 && right >= 0) {
			swap(arrX, pivotIndex, right);
		}
		if (arrY.length != 0 && pivotIndex >= 0 && right >= 0) {
			swap(arrY, pivotIndex, right);
		}
		if (pivotIndex - left > 1 && arrX.length != 0 && arrY.length != 0) {
			quickSort(arrX, arrY, left, pivotIndex - 1);
		}
		if (right - pivotIndex > 1 && arrX.length != 0 && arrY.length != 0) {
			quickSort(arrX, arrY, pivotIndex + 1, right);
		}
	}

	/**
	 * Scans in from both ends, swapping pairs that lie on the wrong side of the pivot. It returns
	 * the index where the scans meet, which is where the caller places the pivot. The right scan
	 * stops at index 0.
	 */
	private int partition(double arrX[], double[] arrY, int left, int right, double pivot) {
		boolean leftBigger, rightSmaller;
		while (true) {
			leftBigger = false;
			rightSmaller = false;
			while (!leftBigger) {
				left++;
				if (!(arrX[left] < pivot)) {
					leftBigger = true;
				}
			}
			while (!rightSmaller && right != 0) {
				right--;
				if (!(arrX[right] > pivot)) {
					rightSmaller = true;
				}
			}
			swap(arrX, left, right);
			swap(arrY, left, right);
			if (left >= right) {
				swap(arrX, left, right);
				swap(arrY, left, right);
				return left;
			}
		}
	}

	private void swap(double[] vector, int left, int right) {
		double temp = vector[left];
		vector[left] = vector[right];
		vector[right] = temp;
	}
}
