package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.IRGroupQuery;

/**
 * An R-group query: the root structure, which is this molecule's container, and its R-group
 * definitions, indexed 0 to count-1 in the order of their R numbers. Each R-group has its logic
 * flags (the R number it requires in the low bits, bit 15 set for "rest H") and its occurrence
 * range.
 */
public class RgMolecule extends Molecule {

    /** The "rest H" flag of an R-group's logic. */
    public static final int RLOGIC_REST_H = 1 << 15;

    private List<Integer> numbers = new ArrayList<Integer>();
    private List<List<IAtomContainer>> members = new ArrayList<List<IAtomContainer>>();
    private List<Integer> logics = new ArrayList<Integer>();
    private List<String> ranges = new ArrayList<String>();

    public RgMolecule(IRGroupQuery query) {
        super(query.getRootStructure());
        Map<Integer, IRGroupList> definitions = new TreeMap<Integer, IRGroupList>(query.getRGroupDefinitions());
        for (Map.Entry<Integer, IRGroupList> e : definitions.entrySet()) {
            IRGroupList list = e.getValue();
            numbers.add(e.getKey());
            List<IAtomContainer> groups = new ArrayList<IAtomContainer>();
            for (IRGroup group : list.getRGroups()) {
                groups.add(group.getGroup());
            }
            members.add(groups);
            logics.add(list.getRequiredRGroupNumber() | (list.isRestH() ? RLOGIC_REST_H : 0));
            ranges.add(list.getOccurrence() == null ? "" : list.getOccurrence());
        }
    }

    public int getRgroupCount() {
        return numbers.size();
    }

    /** The structures that may stand for the R-group at this index. */
    public List<IAtomContainer> getRgroupMembers(int index) {
        return members.get(index);
    }

    public int getRlogic(int index) {
        return logics.get(index);
    }

    public void setRlogic(int index, int logic) {
        logics.set(index, logic);
    }

    public String getRlogicRange(int index) {
        return ranges.get(index);
    }

    public void setRlogicRange(int index, String range) {
        ranges.set(index, range);
    }

    @Override
    public RgMolecule clone() {
        RgMolecule copy = (RgMolecule) super.clone();
        copy.numbers = new ArrayList<Integer>(numbers);
        copy.logics = new ArrayList<Integer>(logics);
        copy.ranges = new ArrayList<String>(ranges);
        copy.members = new ArrayList<List<IAtomContainer>>();
        try {
            for (List<IAtomContainer> groups : members) {
                List<IAtomContainer> groupsCopy = new ArrayList<IAtomContainer>();
                for (IAtomContainer group : groups) {
                    groupsCopy.add(group.clone());
                }
                copy.members.add(groupsCopy);
            }
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
