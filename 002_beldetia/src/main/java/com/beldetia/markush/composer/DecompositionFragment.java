package com.beldetia.markush.composer;

import beldetia.struc.Molecule;

/**
 * A fragment of a decomposed molecule with its attachments: for each attachment point (by order), the index of the
 * core atom it is bonded to and the type of that bond. Compared by identity.
 */
final class DecompositionFragment {

    private final Molecule mol;

    private final int[] attachmentPositions;

    private final int[] attachmentBondTypes;

    DecompositionFragment(Molecule mol, int[] attachmentPositions, int[] attachmentBondTypes) {
        this.mol = mol;
        this.attachmentPositions = attachmentPositions;
        this.attachmentBondTypes = attachmentBondTypes;
    }

    Molecule getMol() {
        return mol;
    }

    int getAttachmentCount() {
        return attachmentPositions.length;
    }

    int getAttachmentPosition(int i) {
        return attachmentPositions[i];
    }

    int getAttachmentBondType(int i) {
        return attachmentBondTypes[i];
    }
}
