package relentless.gj.util;

/**
   A class to sort most kinds of objects. 
   The items to be sorted need to be able to be addressed using
   a comparator object. Each comparator object must have a compare()
   method for comparing objects, just like the String.compareTo() method.
   
   The sort itself is a version of mergesort.

*/
public class Sort {

    /**
       StringComparator.
    */
    public static class StringComparator implements Comparator {
	/**
	   Compare two objects.
	   @param obj1 first Object
	   @param obj2 second Object
	*/
	public int compare (Object obj1, Object obj2) {
	    return ((String)obj1).compareTo((String)obj2);
	}
    }

    /**
     * Returns -1, 0 or 1 by comparing rather than by subtracting, so values far apart such as
     * Integer.MIN_VALUE and 1 cannot overflow the result.
     */
    public static class IntegerComparator implements Comparator {
	public int compare (Object obj1, Object obj2) {
	    int i1 = ((Integer)obj1).intValue();
	    int i2 = ((Integer)obj2).intValue();
	    if (i1 == i2) return 0;
	    if (i1 < i2) return -1;
	    return 1;
	}
    }
    
    public static final Comparator COMPARATOR_STRING = new StringComparator ();
    public static final Comparator COMPARATOR_INTEGER = new IntegerComparator ();

    /**
       Comparator interface.

       A comparator compares two objects
       for a sorting function.
       @see java.lang.String
       @see java.lang.Object
    */
    interface Comparator {
	public int compare (Object obj1, Object obj2);
    }

    /**
       Merge sort. Small runs are first sorted by insertion sort.
       
       @param a Object array
       @param compare comparison function to compare two objects
    */
    public static void sort (Object[] a,  // array to sort
			     Comparator compare  // compare function
			     ) {
	// A null array throws NullPointerException; an empty array is returned unchanged.
	mergeSort (a, 0, a.length, compare);
    }
    /**
       This is an internal support method for sorting.
       @param a object array
       @param l left edge of subarray
       @param r right edge of subarray
       @param compare function to compare two objects
    */
    private static void mergeSort (Object[] a,  // Array to sort           
				   int l,       // Beginning of array (inclusive)
				   int r,       // end of array  (noninclusive!)
				   Comparator compare // function to compare two objects
				   ) {
	// Small runs are sorted by insertion sort
	int mergesortThreshold = 6;

	// Insertion sort each block of six elements counted from l. The blocks must line up with the
	// runs of the first merge pass, which start at l with width mergesortThreshold.
	for (int i=l; i < r; i += mergesortThreshold) {
	    int max = Math.min(i + mergesortThreshold, r);
	    for (int j=i+1; j < max; j++) {
		// The strict > leaves equal elements in their order, so the sort is stable.
		if (compare.compare (a[j-1], a[j]) > 0) {
		    Object t = a[j];
		    int k = j;

		    do {
			a[k] = a[k-1];
			k--;
		    } while (k > i && compare.compare (a[k-1], t) > 0);

		    a[k] = t;
		}
	    }
	}

	// Done with small runs
	int n = r - l;
	// Zero to six elements form a single block that is already sorted.
	if (n <= mergesortThreshold) return;

	// Create temp array
	Object[] tmpArr = a;
	Object[] tt = new Object[n];
	//---------
	// begin mergesort algorithm
	//---------
	int j = -l;
	// j is added to every write index. The first pass writes into tt shifted by -l. Then l and r
	// move by j and j changes sign, so the runs alternate between a[l..r) and tt[0..n). For l=10
	// and n=20, pass one reads a[10..30) into tt[0..20), and pass two writes back into a[10..30).
	for (int i=mergesortThreshold, l1, l2, h1, h2; 
	     i < n; 
	     i <<= 1, j = -j) {

	    for (int k=l; k<r; k+= (i<<1)) {
		l1 = k;
		h1 = k+i;
		l2 = h1;
		h2 = Math.min (l2+i, r);

		// A right run that is empty or missing (h1 >= r) is copied as one block. So is a pair that
		// is already in order.
		if (h1 < h2 && compare.compare (tmpArr[h1-1], 
						tmpArr[h1]
						) > 0){
		    if (compare.compare (tmpArr[l1], 
					 tmpArr[h2-1]
					 ) > 0) {
			// Swap [l1..h1) with [l2..h2)
			System.arraycopy (tmpArr, l1, tt, h2-i+j, i);
			System.arraycopy (tmpArr, l2, tt, l1+j, h2-l2);
		    } else {
			int t=l1, tStart=l1+j;
			while (t < h1 && l2 < h2) {
			    // The <= takes from the left run on ties, which keeps the merge stable.
			    tt[tStart++] = (compare.compare(tmpArr[t], 
							    tmpArr[l2]) <= 0
					    ? tmpArr[t++]
					    : tmpArr[l2++]);
			}
			// Copy remaining rest of run
			if (t < h1) {
			    System.arraycopy (tmpArr, t,
					      tt, tStart, h1-t);
			} else {
			    System.arraycopy (tmpArr, l2, 
					      tt, tStart, h2-l2);
			}
		    }
		}else {
		    System.arraycopy (tmpArr, l1, tt, l1+j, h2-l1);
		}
	    }
	    // Switch arrays 
	    Object[] swap = tmpArr;
	    tmpArr = tt;
	    tt = swap;

	    l+=j; // value -j from begginning of loop
	    r+=j;
	}
	// After an odd number of passes the result sits in tt[0..n). Here r equals n and j equals the
	// starting l, so this copies it back into place.
	if (tmpArr != a) {
	    System.arraycopy (tmpArr, 0, a, j, r);
	}
	//---------
	// end mergesort
	//---------
    }

    public static final void main (String[] args) {
	Integer[] a = new Integer[args.length];
	for (int i=0;i<a.length;i++) {
	    a[i] = new Integer (args[i]);
	}
	System.out.println ("Unsorted: ");
	for (int i=0;i<a.length;i++) {
	    System.out.println (a[i]);
	}
	sort (a, COMPARATOR_INTEGER);
	System.out.println ("Sorted: ");
	for (int i=0;i<a.length;i++) {
	    System.out.println (a[i]);
	}
    }

}
