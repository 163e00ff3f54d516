import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaConfigureTest {
    private static final String HEAD = "PK\u0003\u0004 archive head ";
    private static final String TAIL = " archive tail";
    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private File archive(String content) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private File archiveWith(String settings) throws Exception {
        return archive(HEAD + JavaConfigure.msMagicPreface + settings + TAIL);
    }

    private String run(String input, String... args) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        out.reset();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.ISO_8859_1)));
        System.setOut(new PrintStream(out, true));
        try {
            JavaConfigure.main(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        return out.toString();
    }

    @Test
    public void displayPrintsSettingsAndChangesNothing() throws Exception {
        File f = archiveWith("pddp");
        byte[] before = Files.readAllBytes(f.toPath());

        String printed = run("", "-d", f.getPath());

        assertEquals("Displaying current runtime violation policy." + NL
                + "* Permit object creation using java.lang.Class.newInstance()." + NL
                + "* Disallow property access using java.lang.System.getProperty()." + NL
                + "* Disallow thread manipulations." + NL
                + "* Permit network access." + NL, printed);
        assertArrayEquals(before, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void configureOverwritesTheFourBytesInOrder() throws Exception {
        File f = archiveWith("pdpd");

        String printed = run("n\n\nY\nAny\nyes\n", f.getPath());

        assertTrue(printed.contains("* Disallow network access." + NL));
        assertTrue(printed.contains("(Y/N)" + NL + "Please reenter." + NL));
        String expected = HEAD + JavaConfigure.msMagicPreface + "dpdp" + TAIL;
        assertArrayEquals(expected.getBytes(StandardCharsets.ISO_8859_1),
                          Files.readAllBytes(f.toPath()));
    }

    @Test
    public void wrongArgumentCountsPrintUsage() throws Exception {
        assertTrue(run("").startsWith("Usage: java JavaConfigure"));
        assertTrue(run("", "-d", "a", "b").startsWith("Usage: java JavaConfigure"));
    }

    @Test(expected = EOFException.class)
    public void fileWithoutPrefaceEndsInEOFException() throws Exception {
        run("", "-d", archive(HEAD + TAIL).getPath());
    }

    @Test
    public void badSettingByteFailsBeforeAnyPrompt() throws Exception {
        File f = archiveWith("pxpd");
        byte[] before = Files.readAllBytes(f.toPath());
        try {
            run("y\ny\ny\ny\n", f.getPath());
            fail("expected Error");
        } catch (Error e) {
            assertEquals("Assertion Failed.", e.getMessage());
        }
        assertFalse(out.toString().contains("(Y/N)"));
        assertArrayEquals(before, Files.readAllBytes(f.toPath()));
    }
}
