/*
 * Describes a named replacement: a Link maps a name and type to a target name, index, script
 * object and key, and can carry comma-split part lists. resolveLink fills a caller-supplied Link
 * by looking the name up among child links held as ScriptObj values. When nothing matches, the
 * entry keeps the given name and type, with a null target and key.
 */
package common;

import core.ObjVector;

public final class Link {
    public int index;
    public String name;
    public int type;
    public String targetName;
    public int targetIndex;
    public ScriptObj target;
    public String key;
    public ObjVector linkChildren;
    public ScriptObj ref;
    public String[] parts;
    public String[] otherParts;
    
    /**
     * Children are matched by name hash code only, and only those whose ref is null. A child with
     * a negative type replaces only the name. A nonnegative type must equal the requested type,
     * otherwise the search moves on to the next child. The first accepted match returns.
     */
    public static void resolveLink(String name, int type, ObjVector children, Link link) {
        Link entry = link;
        entry.name = name;
        entry.type = type;
        entry.linkChildren = children;
        entry.target = null;
        entry.key = null;
        if (name != null && children != null) {
            int i = 0;
            
            while (i < children.size()) {
                Link other = (Link) ((ScriptObj) children.get(i)).value;
                if (other.name != null && name.hashCode() == other.name.hashCode() && other.ref == null) {
                    entry.linkChildren = other.linkChildren;
                    if (other.type >= 0) {
                        if (other.type == type) {
                            entry.name = other.targetName;
                            entry.type = other.targetIndex;
                        } else {
                            i++;
                            continue;
                        }
                    } else {
                        entry.name = other.targetName;
                    }
                    entry.key = other.key;
                    entry.target = other.target;
                    return;
                }
                i++;
            }
        }
    }
    
    /**
     * Returns null for a null list or for an index at or past its size.
     */
    public static ScriptObj getRefAt(int index, ObjVector children) {
        if (children != null && index < children.size()) {
            return ((ScriptObj) children.get(index)).getRef();
        }
        return null;
    }
    
    public Link(String name, int type, String targetName, int targetIndex, ScriptObj target, String key, ObjVector linkChildren) {
        this.name = name;
        this.type = type;
        this.targetName = targetName;
        this.targetIndex = targetIndex;
        this.target = target;
        this.key = key;
        this.linkChildren = linkChildren;
    }
    
    public Link() {
    }
    
    /**
     * Each non-null list is split on commas, so "a,b" becomes two parts; a null argument leaves
     * that array null.
     */
    public Link(String name, ScriptObj ref, String parts, String otherParts) {
        this.ref = ref;
        this.name = name;
        if (parts != null) {
            this.parts = parts.split(",");
        }
        if (otherParts != null) {
            this.otherParts = otherParts.split(",");
        }
    }
    
    /**
     * Produces text of the form "Replace name : type to targetName : targetIndex".
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(this.name);
        s.append(" : ").append(this.type).append(" to ");
        s.append(this.targetName).append(" : ").append(this.targetIndex);
        return "Replace " + s.toString();
    }
}
