public class ImageTables {
	
	// one, pi and e^0 .. e^4 in 12-bit fixed point
	private static int one = 4096;
	private static int pi = 12868;
	/**
	 * Entry k is e^k times 4096; e^1 ≈ 2.718 gives 11134.
	 */
	private static int[] expTable = new int[]{ ImageTables.one, 11134, 30266, 82270, 223636 };

	
}
