package com.beldetia.markush.gui.common.view;

import java.util.Arrays;

/**
 * Related to a {@code JList} whose model may be filtered. Has two models, namely the root model, containing all
 * elements, and the view data structure.
 */
public interface ModelViewIndexConverter {
    /**
     * Converts a view index to a model index.
     * @param viewIndex an index in the view (i.e. this object)
     * @return the corresponding model index
     */
    int convertIndexToModel(int viewIndex);

    /**
     * Converts a model index into a view index. If, for instance, the element at viewIndex 2 corresponds to the model
     * index 10 in the root model, this method returns 2 if input is 10.
     * @param modelIndex an index in the model
     * @return the corresponding view index
     */
    int convertIndexToView(int modelIndex);

    /**
     * Converts the given {@code viewIndices} into model indices.
     * @param viewIndices the input (view) indices
     * @return the model indices
     */
    default int[] convertIndicesToModel(int[] viewIndices) {
        // Keeps the length and order of the input. Results of -1 are kept.
        return Arrays.stream(viewIndices)
                .map(this::convertIndexToModel)
                .toArray();
    }

    /**
     * Converts the given {@code modelIndices} into view indices.
     * @param modelIndices the input (model) indices
     * @return the view indices
     */
    default int[] convertIndicesToView(int[] modelIndices) {
        // Model indices of filtered-out elements convert to -1 and are dropped, so the result can
        // be shorter than the input and positions need not line up.
        return Arrays.stream(modelIndices)
                .map(this::convertIndexToView)
                .filter((i) -> i != -1)
                .toArray();
    }
}
