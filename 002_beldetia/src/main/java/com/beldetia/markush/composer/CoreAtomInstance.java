/*
 * Value key for a core atom. It holds the atomic number and implicit hydrogen count read from a
 * MolAtom at construction, plus the ids of the R-groups attached to it. Equality and hashing use
 * all three, so two instances match only when their R-group sets are equal too.
 */
package com.beldetia.markush.composer;

import beldetia.struc.MolAtom;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class CoreAtomInstance {

  private final int atomicNumber;
  private final int implicitHCount;
  /**
   * Starts as the shared immutable empty set, and attachRgroup swaps in a HashSet on first use.
   * Because hashCode depends on this set, attach R-groups before placing the instance in a hashed
   * collection.
   */
  private Set<Integer> attachedRgroups = Collections.emptySet();

  CoreAtomInstance(MolAtom atom) {
    this.atomicNumber = atom.getAtno();
    this.implicitHCount = atom.getImplicitHcount();
  }

  int getAtomicNumber() {
    return atomicNumber;
  }

  int getImplicitHCount() {
    return implicitHCount;
  }

  Set<Integer> getAttachedRgroups() {
    return attachedRgroups;
  }

  void attachRgroup(int rgId) {
    if (attachedRgroups.isEmpty()) {
      attachedRgroups = new HashSet<>();
    }

    attachedRgroups.add(rgId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    CoreAtomInstance that = (CoreAtomInstance)o;
    return (this.atomicNumber == that.atomicNumber)
           && (this.implicitHCount == that.implicitHCount)
           && attachedRgroups.equals(that.attachedRgroups);
  }

  @Override
  public int hashCode() {
    return Objects.hash(atomicNumber, implicitHCount, attachedRgroups);
  }
}
