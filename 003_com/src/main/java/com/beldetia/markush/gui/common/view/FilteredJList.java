package com.beldetia.markush.gui.common.view;

import com.beldetia.markush.gui.common.model.ConvertedListSelectionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;

/**
 * A {@link JList} that supports filtering the displayed elements through a {@link FilteredJList#setFilter(Predicate)}.
 * The indices of the list <strong>never refer to the unfiltered model</strong>.
 * <p>
 * This also means that certain other operations on the list may not work with this list. It is for static data that is
 * known not to change. This allows for an optimized implementation.
 * 
 * @param <E> type of displayed elements
 */
public class FilteredJList<E> extends JList<E> implements ModelViewIndexConverter {

    /**
     * A null filter shows every element, and view and model indices are then identical.
     */
    private Predicate<E> filter = null;

    public FilteredJList() {
        // Every model this list holds is an ImmutableFilteredModel, which getModelWithViewIndices
        // relies on when it casts.
        super(new ImmutableFilteredModel<>(Collections.emptyList(), null));
    }

    public void setFilter(Predicate<E> filter) {
        this.filter = filter;
        // The model is rebuilt from the full unfiltered data, so a new filter replaces the old one
        // instead of stacking on it. setListData goes through setModel, which applies the current
        // filter.
        setListData(new Vector<>(getModelWithViewIndices().originalData));
    }

    /**
     * Returns the model created through {@link #setModel(ListModel)}. Overridden to change return type.
     * 
     * @return the original model
     */
    @Override
    @Deprecated
    public ListModel<E> getModel() {
        return super.getModel();
    }

    public ImmutableFilteredModel<E> getModelWithViewIndices() {
        return (ImmutableFilteredModel<E>) getModel();
    }

    /**
     * Sets the model of this list. This can be an unfiltered model.
     * 
     * @param model the model for this list
     */
    @Override
    public void setModel(ListModel<E> model) {
        // The elements are copied once, so later changes to the given model are not seen by this
        // list.
        super.setModel(new ImmutableFilteredModel<>(model, filter));
    }

    /**
     * Returns the selection model connected to {@link #getModelWithViewIndices()}. Overridden to change return type.
     * 
     * @return the selection model, with viewIndices
     */
    @Override
    @Deprecated
    public ListSelectionModel getSelectionModel() {
        return super.getSelectionModel();
    }

    /**
     * For consistency. Returns the selection model connected to {@link #getModelWithViewIndices()}.
     * 
     * @return the selection model, with viewIndices
     */
    public ListSelectionModel getSelectionModelWithViewIndices() {
        return getSelectionModel();
    }

    /**
     * Sets the {@code ListSelectionModel} for the list. In fact, the model set calling this method will be wrapped
     * inside another {@link ConvertedListSelectionModel}
     * 
     * @param selectionModel the selection model with indices from {@link #getModel()}
     */
    @Override
    public void setSelectionModel(ListSelectionModel selectionModel) {
        ListSelectionModel oldModel = getSelectionModel();
        if (oldModel instanceof ConvertedListSelectionModel) {
            ((ConvertedListSelectionModel) oldModel).disconnect();
        }
        // The given model keeps model indices. The wrapper converts through method references, so
        // it always uses the current mapping, even after the filter changes.
        super.setSelectionModel(new ConvertedListSelectionModel(selectionModel, this::convertIndexToView,
                this::convertIndexToModel));
    }

    public int getViewSize() {
        return getModelWithViewIndices().getSize();
    }

    public int getModelSize() {
        // Counts all elements, including those that are filtered out.
        return getModelWithViewIndices().originalData.size();
    }

    /**
     * Converts a view index to a model index. If, for instance, the element at viewIndex 2 corresponds to the model
     * index 10 in the unfiltered model, this method returns 10 if input is 2.
     * 
     * @param viewIndex an index in the view (i.e. this object)
     * @return the corresponding model index
     */
    @Override
    public int convertIndexToModel(int viewIndex) {
        return getModelWithViewIndices().convertIndexToModel(viewIndex);
    }

    /**
     * Converts a model index into a view index. If, for instance, the element at viewIndex 2 corresponds to the model
     * index 10 in the unfiltered model, this method returns 2 if input is 10.
     * 
     *
     * @param modelIndex an index in the model
     * @return the corresponding view index
     */
    @Override
    public int convertIndexToView(int modelIndex) {
        return getModelWithViewIndices().convertIndexToView(modelIndex);
    }

    /**
     * Immutable model, and does not support {@link ListDataListener}s. Provides a filtered view of the elements it
     * was created from.
     *
     * @param <E> type of the elements
     */
    public static class ImmutableFilteredModel<E> implements ListModel<E>, ModelViewIndexConverter {

        private final List<E> originalData;
        private final int[] toModelIndex;
        private final int[] toViewIndex;

        private ImmutableFilteredModel(ListModel<E> unfiltered, Predicate<E> filter) {
            this(IntStream.range(0, unfiltered.getSize()).mapToObj(unfiltered::getElementAt).collect(Collectors.toList()),
                    filter);
        }

        // this is the actual constructor; the above is syntactic sugar
        private ImmutableFilteredModel(Collection<E> originalData, Predicate<E> filter) {
            // A private copy keeps the model immutable even if the caller changes the collection.
            this.originalData = new ArrayList<>(originalData);
            // Without a filter both arrays stay null, and convertIndex returns every index
            // unchanged.
            if (filter == null) {
                toViewIndex = null;
                toModelIndex = null;
                return;
            }

            final int modelSize = this.originalData.size();
            int viewSize = 0;

            // modelIndex is the index of an element in originalData, viewIndex is its index among the elements
            // passing the filter (-1 if the element is filtered out)

            toViewIndex = new int[modelSize + 1]; // one extra slot for the size
            int i = 0;
            for (E element : this.originalData) {
                // Example: data [a, b, c, d] with a filter keeping b and d gives toViewIndex [-1,
                // 0, -1, 1, 2] and toModelIndex [1, 3, 4].
                toViewIndex[i++] = filter.test(element) ? viewSize++ : -1;
            }

            toModelIndex = new int[viewSize + 1];
            for (int j = 0; j < modelSize; j++) {
                int viewIndex = toViewIndex[j];
                if (viewIndex != -1) {
                    toModelIndex[viewIndex] = j;
                }
            }

            // store the sizes in the extra slots too

            toViewIndex[modelSize] = viewSize;
            // The extra slots let the size be converted like an index: model size 4 maps to view
            // size 2 and back. getSize relies on this.
            toModelIndex[viewSize] = modelSize;
        }

        @Override
        public int convertIndexToModel(int viewIndex) {
            return convertIndex(viewIndex, toModelIndex);
        }

        @Override
        public int convertIndexToView(int modelIndex) {
            return convertIndex(modelIndex, toViewIndex);
        }

        private static int convertIndex(int index, int[] converterArray) {
            // Negative indices pass through unchanged, so -1 as "no index" stays -1.
            if (converterArray == null || index < 0) {
                return index;
            }
            // An index past the extra size slot has no counterpart and yields -1.
            return index >= converterArray.length ? -1 : converterArray[index];
        }

        @Override
        public int getSize() {
            // Converting the model size through the extra slot gives the number of elements that
            // pass the filter.
            return convertIndexToView(originalData.size());
        }

        @Override
        public E getElementAt(int index) {
            // An index outside the view range maps outside originalData (to the size or -1), and
            // get then throws.
            return originalData.get(convertIndexToModel(index));
        }

        /**
         * Not supported.
         * 
         * @param listener not used
         */
        @Override
        public void addListDataListener(ListDataListener listener) {
            // ignore
        }

        /**
         * Not supported.
         * 
         * @param listener not used
         */
        @Override
        public void removeListDataListener(ListDataListener listener) {
            // ignore
        }
    }
}
