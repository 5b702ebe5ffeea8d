/*
 * Column-major ordering of Point2 cells for sorting.
 */
package com.bf.board;

import java.util.Comparator;

public final class PointComparator implements Comparator{

	// Orders by col; within a col the larger row comes first.
	@Override
	public int compare(Object lhs, Object rhs) {
		 // Examples: (4,2) comes before (1,2) since the larger row leads; (0,1) comes before (9,2)
		 // since col 1 is smaller. Arguments that are not Point2 fail the casts with
		 // ClassCastException.
		 int i;
		    Point2 first = (Point2)lhs;
		    Point2 second = (Point2)rhs;
		    if ((first.row == second.row) && (first.col == second.col))
		    {
		      i = 0;
		    }
		    else if (first.col >= second.col)
		    {
		      if (first.col <= second.col)
		      {
		        if (first.row > second.row) {
		          i = -1;
		        } else {
		          i = 1;
		        }
		      }
		      else {
		        i = 1;
		      }
		    }
		    else {
		      i = -1;
		    }
		    return i;
	}

}
