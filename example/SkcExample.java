/*
 * Runs one SKC module from the command line against a file and prints what it returns. main opens
 * the file named by the second argument as a MolInputStream, then picks a branch by the first
 * argument. The two importers are initialised with the stream and read into a fresh MDocument. The
 * record reader prints its first two records. The export branch reads a molecule with
 * SkcImportModule and writes SkcExport's bytes to a third path. try-with-resources closes the
 * stream whichever branch runs.
 */
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.skc.SkcExport;
import beldetia.marvin.io.formats.skc.SkcImport;
import beldetia.marvin.io.formats.skc.SkcImportModule;
import beldetia.marvin.io.formats.skc.SkcRecordReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the host's part for the SKC module: opens the file, creates the named module, calls it as
 * the host does and prints what came back.
 * <pre>
 * SkcExample SkcImportModule &lt;file.skc&gt; [options]
 * SkcExample SkcImport &lt;file.skc&gt;
 * SkcExample SkcRecordReader &lt;file.skc&gt;
 * SkcExample SkcExport &lt;in.skc&gt; &lt;out.skc&gt;
 * </pre>
 */
public class SkcExample {
    public static void main(String[] args) throws Exception {
        // Both a module name and an input file are needed; with fewer arguments the run ends with
        // exit status 2 before any file is opened.
        if (args.length < 2) {
            System.err.println("usage: SkcExample SkcImportModule|SkcImport|SkcRecordReader <file.skc> [options] | SkcExport <in.skc> <out.skc>");
            System.exit(2);
        }
        // The file is opened before the name is checked, so an unknown module name still needs a
        // readable file before it reaches the default branch.
        try (MolInputStream in = new MolInputStream(new FileInputStream(args[1]))) {
            switch (args[0]) {
                case "SkcImportModule":
                    SkcImportModule module = new SkcImportModule();
                    // initMolImport comes before setOptions and readDocument, the order in which
                    // the host calls them.
                    module.initMolImport(in);
                    // The third argument is the option string; without one, null is passed.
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
                case "SkcExport":
                    SkcImportModule importer = new SkcImportModule();
                    importer.initMolImport(in);
                    // Only the main molecule graph of the read document is exported.
                    Molecule mol = (Molecule) importer.readDocument(new MDocument()).getMainMoleculeGraph();
                    byte[] bytes = (byte[]) new SkcExport().convert(mol);
                    Files.write(Paths.get(args[2]), bytes);
                    System.out.println("wrote " + bytes.length + " bytes to " + args[2]);
                    break;
                default:
                    System.err.println("unknown module: " + args[0]);
                    System.exit(2);
            }
        }
    }
}
