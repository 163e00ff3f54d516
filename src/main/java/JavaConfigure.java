/*
 * Finds a fixed marker string inside an archive file and reads or rewrites the four policy bytes
 * that follow it. main opens the file read-only and calls FindSetting, which leaves the file
 * pointer just past the marker. DisplaySetting then prints each of the four bytes as permit ('p')
 * or disallow ('d'). Unless -d was given, main reopens the file for writing and finds the marker
 * again. ConfigureSetting then asks four Y/N questions and writes the answers over those bytes in
 * the same order.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JavaConfigure {
    /**
     * Each byte read is sign-extended when cast to char, so only characters in the range 0 to 127
     * can match this marker.
     */
    public final static String msMagicPreface = "+Jane_Doe_Magic_Preface_String+";
    public final static String msMode = "rw";

    public final static boolean DEBUG = true;

    public static void main(String argv[]) throws EOFException, IOException {
	String filename = null;
	boolean bOnlyDisplay = false;

	// Accepts either a lone filename or two arguments whose first starts with '-'. Any other
	// argument count prints usage and returns.
	if (argv.length == 1 ||
	    (argv.length == 2 && argv[0].charAt(0) == '-')) {
	    // A flag other than -d is still accepted but leaves bOnlyDisplay false, so the file is
	    // rewritten.
	    if (argv.length == 2) {
		// Display only
		if (argv[0].equals("-d")) {
		    bOnlyDisplay = true;
		}

		filename = argv[1];
	    }
	    else {
		assert_(argv.length == 1);
		filename = argv[0];
	    }
	}
	else {
	    System.out.println("Usage: java JavaConfigure <netscape-archive>");
	    System.out.println("Usage: java JavaConfigure [-d] <netscape-archive>");
	    System.out.println("\t-d: Display current settings, but do not change them.");
	    return;
	}

	RandomAccessFile raf;

	// The display pass only reads, so a missing file is not created and a read-only one can be shown.
	raf = new RandomAccessFile(filename, "r");
	FindSetting(raf);
	DisplaySetting(raf);
	raf.close();

	if (!bOnlyDisplay) {
	    // The read pass has already moved past the marker and the policy bytes. Opening again and
	    // searching again puts the pointer back on the first policy byte for writing.
	    raf = new RandomAccessFile(filename, msMode);
	    FindSetting(raf);
	    ConfigureSetting(raf);
	    raf.close();
	}
    }

    /*
     * Buffered search for the magic preface; positions are tracked
     * within the buffer rather than the file.
     */
    private static void OldFindSetting(RandomAccessFile raf)
                                                    throws IOException {

	// Reads 1024 bytes at a time. Once buf_idx reaches the count from the last read, the next
	// block is loaded, and a count of -1 means the file ended before the marker matched.
	byte buf[] = new byte[1024];
	int buf_size = 0;
	int buf_idx = 0;

	int msMagicPreface_len = msMagicPreface.length();
	int cur_match = 0;
	char c;

	while (true) {
	    if (cur_match >= msMagicPreface_len) {
		break;    // Found it.
	    }

	    if (buf_idx >= buf_size) {
		buf_size = raf.read(buf);
		buf_idx = 0;
	    }

	    if (buf_size == -1) {
		throw new EOFException();
	    }

	    c = (char) buf[buf_idx++];

	    if (c == msMagicPreface.charAt(cur_match)) {
		cur_match += 1;
	    }
	    else {
		cur_match = 0;
	    }
	}
    }

    /**
     * Reads one byte at a time until every marker character has matched in a row, leaving the
     * pointer on the byte right after the marker. readByte throws EOFException if the file ends
     * first.
     */
    private static void FindSetting(RandomAccessFile raf)
                                                    throws IOException {
	int len = msMagicPreface.length();
	int cur_index = 0;
	char c;

	while (true) {
	    if (cur_index >= len) {

		break;
	    } 

	    c = (char) raf.readByte();

	    if (c == msMagicPreface.charAt(cur_index)) {
		cur_index++;
	    }
	    else {
		// The breaking byte may itself start the preface.
		cur_index = (c == msMagicPreface.charAt(0)) ? 1 : 0;
	    }
	}
    }

    private static boolean PermitNextSetting(RandomAccessFile raf)
                                                    throws IOException {
	// Consumes exactly one byte. Any value other than 'p' or 'd' raises an Error through assert_.
	char c = (char) raf.readByte();

	if (c == 'p') {
	    return true;
	}
	else {
	    assert_(c == 'd');
	    return false;
	}
    }

    private static void DisplaySetting(RandomAccessFile raf)
                                                    throws IOException {
	System.out.println("Displaying current runtime violation policy.");

	// The four reads must stay in the order ConfigureSetting writes them, since position alone
	// tells the settings apart.
	if (PermitNextSetting(raf)) {
	    System.out.println("* Permit object creation using java.lang.Class.newInstance().");
	}
	else {
	    System.out.println("* Disallow object creation using java.lang.Class.newInstance().");
	}

	if (PermitNextSetting(raf)) {
	    System.out.println("* Permit property access using java.lang.System.getProperty().");
	}
	else {
	    System.out.println("* Disallow property access using java.lang.System.getProperty().");
	}

	if (PermitNextSetting(raf)) {
	    System.out.println("* Permit thread manipulations.");
	}
	else {
	    System.out.println("* Disallow thread manipulations.");
	}

	if (PermitNextSetting(raf)) {
	    System.out.println("* Permit network access.");
	}
	else {
	    System.out.println("* Disallow network access.");
	}
    }

    private static void ConfigureSetting(RandomAccessFile raf)
                                                    throws IOException {
	System.out.println("Configure runtime violation policy.");
	System.out.println("This permits you to set the runtime violation");
	System.out.println("policy about what possible violations to depend");
	System.out.println("upon runtime security mechanisms to prevent.");

	System.out.println("* Permit object creation using java.lang.Class.newInstance()? (Y/N)");
	boolean bPermitClassNewInstance = ReadResponse();

	ShowResponse(bPermitClassNewInstance);

	System.out.println("* Permit property access using java.lang.System.getProperty()? (Y/N)");
	boolean bPermitPropertyAccess = ReadResponse();
	ShowResponse(bPermitPropertyAccess);

	System.out.println("* Permit thread manipulations? (Y/N)");
	boolean bPermitThreadManipulations = ReadResponse();
	ShowResponse(bPermitThreadManipulations);

	System.out.println("* Permit network access? (Y/N)");
	boolean bPermitNetworkAccess = ReadResponse();
	ShowResponse(bPermitNetworkAccess);

	// Nothing is written until all four answers are collected, so if input ends early with
	// EOFException the file is left unchanged.
	WriteResponse(bPermitClassNewInstance, raf);
	WriteResponse(bPermitPropertyAccess, raf);
	WriteResponse(bPermitThreadManipulations, raf);
	WriteResponse(bPermitNetworkAccess, raf);
    }

    public static void ShowResponse(boolean bYesOrNo) throws IOException {
	if (bYesOrNo) {
	    System.out.println("Will permit.");
	}
	else {
	    System.out.println("Will disallow.");
	}
    }

    public static void WriteResponse(boolean bYesOrNo, 
				     RandomAccessFile raf) 
                                         throws IOException {

	if (bYesOrNo) {
	    raf.writeByte('p');
	}
	else {
	    raf.writeByte('d');
	}
    }

    public static boolean ReadResponse() throws IOException {
	
	DataInputStream dis;

	dis = new DataInputStream(System.in);

	int yIdx;
	int nIdx;

	while (true) {
	    String s = dis.readLine();
	    if (s == null) {
		throw new EOFException();
	    }
	    int i_YCapital = s.indexOf('Y');
	    int i_yLowercase = s.indexOf('y');
	    int i_NCapital = s.indexOf('N');
	    int i_nLowercase = s.indexOf('n');

	    // indexOf returns -1 for a missing letter, so -1 is excluded before taking the earliest
	    // position of either case. For "yes", yIdx is 0.
	    if (i_YCapital == -1) {
		yIdx = i_yLowercase;
	    }
	    else if (i_yLowercase == -1) {
		yIdx = i_YCapital;
	    }
	    else {
		yIdx = Math.min(i_YCapital, i_yLowercase);
	    }

	    if (i_NCapital == -1) {
		nIdx = i_nLowercase;
	    }
	    else if (i_nLowercase == -1) {
		nIdx = i_NCapital;
	    }
	    else {
		nIdx = Math.min(i_NCapital, i_nLowercase);
	    }
 
	    // A line with neither letter, such as an empty line, prints a prompt and is read again.
	    if (!(yIdx == -1 && nIdx == -1)) {
		break;
	    }

	    System.out.println("Please reenter.");
	}

	// Whichever answer letter appears first in the line wins.
	if (yIdx == -1) {
	    return false;
	}
	else if (nIdx == -1) {
	    return true;
	}
	else {
	    // For "yes, no", yIdx is 0 and nIdx is 5, so the answer is true. For "not yet", nIdx is 0
	    // and yIdx is 4, so it is false.
	    if (yIdx < nIdx) {
		return true;
	    }
	    else {
		return false;
	    }
	}
    }

    public static void assert_(boolean cond) {

	if (!cond) {
	    System.out.println("Assertion Failed");
	    // Error is unchecked, so callers need no throws clause for this failure.
	    throw new Error("Assertion Failed.");
	}
    }
}
