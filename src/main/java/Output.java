/**
 * Receives the words that a DataStreamThread decodes, in order.
 */

public interface Output {

	// One whole word, big-endian:

	public void writeWord(int word);

	// The first count bytes of the last word:

	public void writeTail(int word, int count);

	// The end of the data, complete or not:

	public void finish();

}
