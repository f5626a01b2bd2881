import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.skc.SkcImport;
import beldetia.marvin.io.formats.skc.SkcImportModule;
import beldetia.marvin.io.formats.skc.SkcRecordReader;
import beldetia.struc.MDocument;

import java.io.FileInputStream;

/**
 * Does the host's part for the SKC module: opens the file, creates the named module, calls it as
 * the host does and prints what came back.
 * <pre>
 * SkcExample SkcImportModule &lt;file.skc&gt; [options]
 * SkcExample SkcImport &lt;file.skc&gt;
 * SkcExample SkcRecordReader &lt;file.skc&gt;
 * </pre>
 */
public class SkcExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SkcExample SkcImportModule|SkcImport|SkcRecordReader <file.skc> [options]");
            System.exit(2);
        }
        try (MolInputStream in = new MolInputStream(new FileInputStream(args[1]))) {
            switch (args[0]) {
                case "SkcImportModule":
                    SkcImportModule module = new SkcImportModule();
                    module.initMolImport(in);
                    module.setOptions(args.length > 2 ? args[2] : null);
                    System.out.print(module.readDocument(new MDocument()));
                    break;
                case "SkcImport":
                    SkcImport older = new SkcImport();
                    older.initMolImport(in);
                    System.out.print(older.readDocument(new MDocument()));
                    break;
                case "SkcRecordReader":
                    SkcRecordReader reader = new SkcRecordReader(in, null);
                    System.out.println(reader.nextRecord());
                    System.out.println(reader.nextRecord());
                    break;
                default:
                    System.err.println("unknown module: " + args[0]);
                    System.exit(2);
            }
        }
    }
}
