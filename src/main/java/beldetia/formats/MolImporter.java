/*
 * Reads structure text from UTF-8 bytes, a string or a stream, and picks a reader from the text:
 * $RXN at the start goes to the RXN reader, $MDL to the R-group reader, text containing M  END to
 * the SD reader, and anything else is read as one SMILES per line. Every entry point ends in
 * importAll. read pulls the whole stream into memory on its first call, parses it once and then
 * returns the molecules one at a time. CDK, I/O and runtime failures become a MolFormatException
 * that carries only the message.
 */
package beldetia.formats;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads structures as a structure column holds them: molfile (V2000 or V3000), SD records,
 * R-group files, RXN files or SMILES, telling the format from the text.
 */
public class MolImporter implements Closeable {

    /**
     * One silent builder is shared by every reader and parser below.
     */
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private InputStream in;

    /**
     * Stays null until the first read call parses the stream.
     */
    private List<Molecule> molecules;

    /**
     * Index of the molecule that the next read call returns.
     */
    private int next;

    public MolImporter(InputStream in) {
        this.in = in;
    }

    /**
     * The next structure of the stream, or null after the last one.
     */
    public Molecule read() throws MolFormatException, IOException {
        // Only the first call reads from the stream; later calls serve the parsed list.
        if (molecules == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // transferTo reads until the end of the stream, so a stream that never ends blocks
            // here.
            in.transferTo(bytes);
            molecules = importAll(ByteArrayConverterUtil.convertToString(bytes.toByteArray()));
        }
        // After the last molecule, every later call returns null.
        return next < molecules.size() ? molecules.get(next++) : null;
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, because the first one clears the field.
        if (in != null) {
            in.close();
            in = null;
        }
    }

    public static Molecule importMol(byte[] data) throws MolFormatException {
        // The bytes are decoded as UTF-8 before the format is detected.
        return importMol(ByteArrayConverterUtil.convertToString(data));
    }

    /**
     * The first structure of the text.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        List<Molecule> mols = importAll(s);
        if (mols.isEmpty()) {
            throw new MolFormatException("No structure found");
        }
        // Any further structures in the text are parsed but dropped.
        return mols.get(0);
    }

    private static List<Molecule> importAll(String s) throws MolFormatException {
        // Null and whitespace-only text are rejected before any reader runs.
        if (s == null || s.trim().isEmpty()) {
            throw new MolFormatException("Empty structure text");
        }
        List<Molecule> result = new ArrayList<Molecule>();
        try {
            // startsWith matches exactly, so a file header preceded by whitespace does not reach
            // this branch or the $MDL branch.
            if (s.startsWith("$RXN")) {
                MDLRXNV2000Reader reader = new MDLRXNV2000Reader(new StringReader(s));
                try {
                    // An RXN file always gives exactly one RxnMolecule.
                    result.add(new RxnMolecule(reader.read(BUILDER.newInstance(IReaction.class))));
                } finally {
                    reader.close();
                }
            } else if (s.startsWith("$MDL")) {
                RGroupQueryReader reader = new RGroupQueryReader(new StringReader(s));
                try {
                    result.add(new RgMolecule(reader.read(new RGroupQuery(BUILDER))));
                } finally {
                    reader.close();
                }
            } else if (s.contains("M  END")) {
                IteratingSDFReader reader = new IteratingSDFReader(new StringReader(s), BUILDER);
                try {
                    while (reader.hasNext()) {
                        result.add(toMolecule(reader.next()));
                    }
                } finally {
                    reader.close();
                }
                // An SD text that gives no readable record is reported as an error instead of
                // returning an empty list.
                if (result.isEmpty()) {
                    throw new MolFormatException("Invalid molfile");
                }
            } else {
                // Each non-blank line is one SMILES, and both \n and \r\n end a line.
                for (String line : s.split("\\r?\\n")) {
                    if (!line.trim().isEmpty()) {
                        result.add(readSmiles(line.trim()));
                    }
                }
            }
        } catch (CDKException | IOException | RuntimeException e) {
            // MolFormatException takes only a message, so the cause and its stack trace are not
            // kept.
            throw new MolFormatException("Cannot read structure: " + e.getMessage());
        }
        return result;
    }

    private static Molecule readSmiles(String line) throws CDKException {
        // The text splits at the first whitespace run: "CCO ethyl alcohol" gives the SMILES CCO
        // and the name "ethyl alcohol".
        String[] parts = line.split("\\s+", 2);
        Molecule mol = new Molecule(new SmilesParser(BUILDER).parseSmiles(parts[0]));
        if (parts.length > 1) {
            mol.setPropertyObject("name", parts[1]);
        }
        return mol;
    }

    private static Molecule toMolecule(IAtomContainer container) {
        Molecule mol = new Molecule(container);
        for (Map.Entry<Object, Object> e : container.getProperties().entrySet()) {
            // Only non-null properties with String keys are copied; keys starting with cdk: are
            // skipped, so the record title stored under cdk:Title is not copied.
            if (e.getKey() instanceof String && e.getValue() != null && !((String) e.getKey()).startsWith("cdk:")) {
                mol.setPropertyObject((String) e.getKey(), e.getValue());
            }
        }
        return mol;
    }
}
