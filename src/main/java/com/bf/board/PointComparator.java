package com.bf.board;

import java.util.Comparator;

public final class PointComparator implements Comparator{

	// Orders by row; within a row the larger x comes first.
	@Override
	public int compare(Object lhs, Object rhs) {
		 int i;
		    Point2 first = (Point2)lhs;
		    Point2 second = (Point2)rhs;
		    if ((first.x == second.x) && (first.y == second.y))
		    {
		      i = 0;
		    }
		    else if (first.y >= second.y)
		    {
		      if (first.y <= second.y)
		      {
		        if (first.x > second.x) {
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
