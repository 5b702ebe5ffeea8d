package com.bf.board;

/**
 * Ordered by x, then y. Any object that is not a Point2 compares as greater (1).
 */
public final class Point2 implements Comparable{
	public int x;
	public int y;
	
	public Point2(int x_,int y_) {
		x = x_;
		y = y_;
	}
	
	public final int compareTo(Object other)
	  {
	    int i = 1;
	    if ((other instanceof Point2))
	    {
	      Point2 point = (Point2)other;
	      if ((this.x == point.x) && (this.y == point.y)) {
	        i = 0;
	      } else if (this.x <= point.x)
	      {
	        if (this.x < point.x) {
	          i = -1;
	        } else if (this.y < point.y) {
	          i = -1;
	        } else if (this.y > point.y) {
	          i = 1;
	        }
	      }
	    }
	    return i;
	  }
	/**
	 * Two points are equal when both coordinates match.
	 */
	public final boolean equals(Object other) {
		boolean i=false;
		if((other instanceof Point2)){
			Point2 point2=(Point2)other;
			if((this.x==point2.x)&&(this.y==point2.y)){
				i=true;
			}
		}
		return i;
	}
}
