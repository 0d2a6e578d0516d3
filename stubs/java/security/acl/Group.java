/*
 * Stand-in for java.security.acl.Group, which JDK 14 and later dropped and PicketBox still uses.
 * It is compiled apart from the module and put on the boot class path of the JVM that runs it.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
