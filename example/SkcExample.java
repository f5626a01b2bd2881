import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.skc.SkcImportModule;
import beldetia.struc.MDocument;

import java.io.FileInputStream;

/**
 * Does the host's part for the SKC module: opens the file, creates the named module, calls it as
 * the host does and prints what came back.
 * <pre>SkcExample SkcImportModule &lt;file.skc&gt; [options]</pre>
 */
public class SkcExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SkcExample SkcImportModule <file.skc> [options]");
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
                default:
                    System.err.println("unknown module: " + args[0]);
                    System.exit(2);
            }
        }
    }
}
