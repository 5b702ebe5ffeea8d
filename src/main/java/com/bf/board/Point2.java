/*
 * Grid cell coordinate with value equality and a row-major natural order.
 */
package com.bf.board;

/**
 * Ordered by row, then col. Any object that is not a Point2 compares as greater (1).
 */
public final class Point2 implements Comparable{
	public int row;
	public int col;
	
	public Point2(int x_,int y_) {
		row = x_;
		col = y_;
	}
	
	/**
	 * Examples: (1,5) against (2,0) gives -1 because the row decides; (2,3) against (2,1) gives 1;
	 * a higher row falls through with 1.
	 */
	public final int compareTo(Object other)
	  {
	    int i = 1;
	    if ((other instanceof Point2))
	    {
	      Point2 point = (Point2)other;
	      if ((this.row == point.row) && (this.col == point.col)) {
	        i = 0;
	      } else if (this.row <= point.row)
	      {
	        if (this.row < point.row) {
	          i = -1;
	        } else if (this.col < point.col) {
	          i = -1;
	        } else if (this.col > point.col) {
	          i = 1;
	        }
	      }
	    }
	    return i;
	  }
	/**
	 * True exactly when the other object is a Point2 with the same row and col.
	 */
	public final boolean equals(Object other) {
		boolean i=false;
		if((other instanceof Point2)){
			Point2 point2=(Point2)other;
			if((this.row==point2.row)&&(this.col==point2.col)){
				i=true;
			}
		}
		return i;
	}
}
