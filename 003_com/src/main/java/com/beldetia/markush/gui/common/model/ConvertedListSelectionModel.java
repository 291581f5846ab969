package com.beldetia.markush.gui.common.model;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.ArrayUtils;

/**
 * An extension of {@link javax.swing.DefaultListSelectionModel} that connect to its source
 * with an {@code IndexConverter} and keeps its selection in sync.
 */
public class ConvertedListSelectionModel extends ResetableListSelectionModel {
    private final Runnable disconnect;
    private boolean selectionIsAdjusting = false;
    
    /**
     * Creates a new converted list selection model. This model will keep its
     * selection in sync with {@code origModel}'s selection. The models will be
     * connected this way until {@link #disconnect()} is called.
     * @param origModel The model whose selection we want to track.
     * @param indexConverterToView The converter that maps the index from the model to the view.
     * @param indexConverterToModel The converter that maps the index from the view to the model.
     */
    public ConvertedListSelectionModel(ListSelectionModel origModel,
                                       IndexConverter indexConverterToView,
                                       IndexConverter indexConverterToModel) {
        // The original model holds this model only through a weak reference, so it does not keep
        // this model alive. Once this model is collected, the listener removes itself on the next
        // event.
        WeakListener listenerAtOriginal = new WeakListener(origModel, this, indexConverterToView);
        ListSelectionListener listenerAtThis = (e) -> adjustSelection(
                this, origModel, indexConverterToModel, e);
        origModel.addListSelectionListener(listenerAtOriginal);
        this.addListSelectionListener(listenerAtThis);
        // Initial sync from the original to this model. The null event skips the
        // value-is-adjusting test.
        adjustSelection(origModel, this, indexConverterToView, null);

        Runnable listSelectionResetListener;
        if (origModel instanceof ResetableListSelectionModel) {
            ResetableListSelectionModel casted = (ResetableListSelectionModel) origModel;
            listSelectionResetListener = () -> {
                // Skipped while adjustSelection runs, so resets caused by syncing are not
                // forwarded back to the original.
                if (!selectionIsAdjusting) {
                    casted.fireListSelectionReset();
                }
            };
            this.addListSelectionResetListener(listSelectionResetListener);
        } else {
            listSelectionResetListener = null;
        }
        disconnect = () -> {
            origModel.removeListSelectionListener(listenerAtOriginal);
            this.removeListSelectionListener(listenerAtThis);
            if (listSelectionResetListener != null) {
                this.removeListSelectionResetListener(listSelectionResetListener);
            }
        };
    }

    private void adjustSelection(ListSelectionModel from, ListSelectionModel to,
                                 IndexConverter indexConverter, ListSelectionEvent e) {
        // The flag breaks the echo: changing `to` fires its own listener, which would sync in the
        // reverse direction. Events still marked as adjusting are ignored; the final non-adjusting
        // event triggers the sync.
        if (selectionIsAdjusting || ((e != null) && e.getValueIsAdjusting())) {
            return;
        }
        selectionIsAdjusting = true;
        // Batches the changes below, so listeners of `to` see one event when adjusting is switched
        // off.
        to.setValueIsAdjusting(true);
        try {
            // Selected indices of `from` are converted. Any that convert to a negative value have
            // no counterpart and are dropped.
            int[] shouldBeSelected = IntStream.rangeClosed(from.getMinSelectionIndex(), from.getMaxSelectionIndex())
                    .filter(from::isSelectedIndex)
                    .map(indexConverter::convert)
                    .filter((i) -> i >= 0)
                    .toArray();
            // drop unnecessary selections
            IntStream.rangeClosed(to.getMinSelectionIndex(), to.getMaxSelectionIndex())
                        .filter(to::isSelectedIndex)
                        .filter((i) -> !ArrayUtils.contains(shouldBeSelected, i))
                        .forEach((i) -> to.removeSelectionInterval(i, i));
            // select what should be selected
            Arrays.stream(shouldBeSelected)
                    .filter((i) -> !to.isSelectedIndex(i))
                    .forEach((i) -> to.addSelectionInterval(i, i));
            // select the lead index
            int leadIndex = from.getLeadSelectionIndex();
            // The converted lead is added last so that it also becomes the lead in `to`, since
            // addSelectionInterval moves the anchor and the lead.
            if (from.isSelectedIndex(leadIndex)) {
                int convertedIndex = indexConverter.convert(leadIndex);
                to.addSelectionInterval(convertedIndex, convertedIndex);
            }
        } finally {
            // Done in finally so that an exception cannot leave the flag set, which would stop all
            // later syncing.
            to.setValueIsAdjusting(false);
            selectionIsAdjusting = false;
        }
    }

    /**
     * Listener placed on the original model. It refers to the converted model only weakly, so the
     * original model does not keep it alive.
     */
    private static class WeakListener implements ListSelectionListener {
        private final ListSelectionModel source;
        private final WeakReference<ConvertedListSelectionModel> target;
        private final IndexConverter converter;

        private WeakListener(ListSelectionModel source, ConvertedListSelectionModel target,
                             IndexConverter converter) {
            this.source = source;
            this.target = new WeakReference<>(target);
            this.converter = converter;
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            ConvertedListSelectionModel target = this.target.get();
            if (target == null) {
                source.removeListSelectionListener(this);
            } else {
                target.adjustSelection(source, target, converter, e);
            }
        }
    }

    /**
     * Removes all listeners added by the constructor. After this call the two selections no longer
     * follow each other.
     */
    public void disconnect() {
        disconnect.run();
    }

    /**
     * Functional interface to map model indices to view indices and vice versa.
     */
    @FunctionalInterface
    public interface IndexConverter {
        int convert(int i);
    }
}
