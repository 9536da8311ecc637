package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * A molecular descriptor: data computed from a structure, stored in a descriptor table. The one
 * type is "CF", the chemical (path) fingerprint.
 */
public abstract class MolecularDescriptor {

    /**
     * @throws IllegalArgumentException for an unknown type
     */
    public static MolecularDescriptor newInstance(String type) {
        if ("CF".equalsIgnoreCase(type)) {
            return new ChemicalFingerprint();
        }
        throw new IllegalArgumentException("Unknown molecular descriptor type: " + type);
    }

    /**
     * Reads the settings ("key=value" pairs separated by ";"); null keeps the defaults.
     *
     * @throws IllegalArgumentException for settings the descriptor does not take
     */
    public abstract void setParameters(String settings);

    /** The descriptor of the structure as stored. */
    public abstract byte[] generate(Molecule mol);

    /**
     * The chemical fingerprint: "length" bits (a multiple of 32, 512 by default) over paths of at
     * most "depth" bonds (6 by default), each int stored big-endian.
     */
    static class ChemicalFingerprint extends MolecularDescriptor {

        private int length = 512;
        private int depth = 6;

        @Override
        public void setParameters(String settings) {
            if (settings == null) {
                return;
            }
            for (String pair : settings.split(";")) {
                if (pair.trim().isEmpty()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                String key = kv[0].trim().toLowerCase(Locale.ROOT);
                try {
                    int value = Integer.parseInt(kv.length > 1 ? kv[1].trim() : "");
                    if (key.equals("length") && value > 0 && value % 32 == 0) {
                        length = value;
                    } else if (key.equals("depth") && value > 0) {
                        depth = value;
                    } else {
                        throw new IllegalArgumentException("Invalid fingerprint setting: " + pair);
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid fingerprint setting: " + pair, e);
                }
            }
        }

        @Override
        public byte[] generate(Molecule mol) {
            int[] fp = mol.getFingerprint(length / 32, depth);
            byte[] data = new byte[fp.length * 4];
            for (int i = 0; i < fp.length; i++) {
                for (int b = 0; b < 4; b++) {
                    data[i * 4 + b] = (byte) (fp[i] >>> (24 - 8 * b));
                }
            }
            return data;
        }
    }
}
