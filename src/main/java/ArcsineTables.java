/**
 * Arcsin lookup tables holding asin(sqrt(ratio)) scaled by 8192/pi and rounded.
 */
 
public class ArcsineTables {

	public static int[] asinTable4096 = new int[4096 + 1]; 
	public static int[] asinTable1M = new int[4096 + 1];
	
    private ArcsineTables() {
        
    }
    
    /* Fills both tables; the ratio is x / 4096 for the first and x / 1048576 for the second */
    public static final void initTables() {

        for (int x = 0; x <= 4096; ++x) {
            // Entries run 0 to 4096; x = 4096 gives asin(1) * 8192 / pi = 4096.
            asinTable4096[x] =
                (int) (8192.0 * Math.asin(Math.sqrt(x / 4096.0))
                        / Math.PI + 0.5);
            // Ratios here stop at 4096 / 1048576 = 1/256, giving finer steps near zero.
            asinTable1M[x] =
                (int) (8192.0 * Math.asin(Math.sqrt(x / (1024.0 * 1024.0)))
                        / Math.PI + 0.5);

        }
    }
}
