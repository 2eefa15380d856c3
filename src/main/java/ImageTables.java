public class ImageTables {
	
	private static int bufferSize = 4096;
	private static int thresholdSize = 12868;
	private static int[] sizeTable = new int[]{ ImageTables.bufferSize, 11134, 30266, 82270, 223636 };

	
}
