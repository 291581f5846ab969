package com.beldetia.markush.editor.model.events;

import com.beldetia.markush.editor.model.GuiFragmentModel;

/**
 * Event triggered by the {@link GuiFragmentModel} when the current claim changes.
 */
public class SimpleClaimSelectionEvent implements ClaimSelectionEvent {

      private final GuiFragmentModel fragModel;
      
      /**
       * Plain notification that is not undoable. Listeners read the new current claim from the
       * model.
       */
      public SimpleClaimSelectionEvent(GuiFragmentModel fragModel) {
          this.fragModel = fragModel;
      }
      
      @Override
      public GuiFragmentModel getSource() {
          return fragModel;
      }      
      
  }
