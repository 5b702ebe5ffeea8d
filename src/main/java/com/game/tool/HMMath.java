/*
 * Declares five static integer helpers with native bodies; the call needs a loaded native library.
 */
package com.game.tool;

public class HMMath {

	public native static int getFlipping(int n);

	public native static int getAbs(int n);

	public native static boolean isEQSymbol(int thres, int diff);

	public native static boolean isEven(int n);

	public native static int getAverage(int num, int totalNum);
}
