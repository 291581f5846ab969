/*
 * Works out, off the Swing event thread, whether each structure in a structure table matches the
 * current claim's Markush structure, and colors the hit on that Markush. Each updateHitColoring
 * call builds a new BackgroundWorker on the event thread. Its constructor snapshots molecules and
 * caches from the table, and doInBackground validates the selected rows, pushes the Markush
 * coloring, then validates every row and, in one mode, computes partial-match non-hit caches.
 * Results go back to the table and fragment model through invokeLater. The worker field holds the
 * latest worker, and an older worker that sees itself replaced stops and drops its pending
 * updates.
 */
package com.beldetia.markush.hitcoloring;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.editor.model.GuiFragmentModel;
import com.beldetia.markush.search.MarkushMatcher;
import com.beldetia.markush.search.MarkushMatching;
import com.beldetia.markush.search.MarkushMatchingType;
import com.beldetia.markush.structurelist.model.StructureTableModel;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class HitColoringController
{
   private static final Logger logger = Logger.getLogger(HitColoringController.class.getName());
   /**
    * Shared by every controller; each worker method reads the mode afresh through isEnabled and
    * the related checks, so a mode change also affects a worker already running.
    */
   private static final HitColoringOptions commonOptions = new HitColoringOptions();
   
   /**
    * When false, updateHitColoring returns at once and no worker is started.
    */
   static boolean validationEnabled = true;
   
   public static HitColoringOptions getCommonOptions()
   {
      return commonOptions;
   }
      
   /**
    * Assigned on the event thread and read from worker threads, hence volatile; a worker that no
    * longer equals this field treats itself as cancelled.
    */
   private volatile BackgroundWorker worker;
   
   private class BackgroundWorker extends SwingWorker<Void, Void>
   {
      private final StructureTableModel tableModel;
      private final GuiFragmentModel.ClaimModel claimModel;
      
      private final List<Integer>       selectedStructures;
      private final int                 structureCount;
      /**
       * Snapshot taken in the constructor; caches is then updated in place by the background
       * thread as results arrive, so later steps such as markHits see new statuses before the
       * table does.
       */
      private final Molecule[]          structures;
      private final HitColoringCache[]  caches;        
      private final boolean             validationRequired;
      private final RgMolecule          markush;
      private final MarkushMatcher      matcher;
      private final MarkushMatcher      partialMatcher;
      
      /**
       * Runs on the event thread, since it is only created inside invokeLater. Rows
       * firstIndex..lastIndex are reset to EMPTY before the snapshot, which makes them count as
       * needing validation.
       */
      BackgroundWorker(StructureTableModel tableModel, int firstIndex, int lastIndex)
      {
         this.tableModel = tableModel;
         GuiFragmentModel fragmentModel = tableModel.getFragmentModel();
         claimModel      = fragmentModel.getCurrentClaim();
         
         // clear validation results for the range being updated
         for (int i = firstIndex; i <= lastIndex; i++)
         {
            tableModel.setHitColoringCache(i, HitColoringCache.EMPTY);
         }
         
         structureCount = tableModel.getRowCount();
         structures     = new Molecule[structureCount];
         caches         = new HitColoringCache[structureCount];
         
         boolean validate = false;
         
         if (isEnabled())
         {
            for (int i = 0; i < structureCount; i++)
            {
               structures[i] = tableModel.getMolecule(i);
               caches[i]     = tableModel.getHitColoringCache(i);
               // A single empty cache anywhere is enough to require a validation pass and the
               // matchers.
               validate |= caches[i].isEmpty();
            }
         }         
         validationRequired = validate;
         selectedStructures = tableModel.getSelectedIndices();
         
         if (validationRequired && isEnabled())
         {
            markush = claimModel.getMarkush();
            clearHitColoring(markush); // prepare and reuse for different compounds to colorize
            
            matcher = new MarkushMatcher(MarkushMatchingType.FULL);
            matcher.setMarkush(markush);
            
            partialMatcher = new MarkushMatcher(MarkushMatchingType.PARTIAL);
            partialMatcher.setMarkush(markush);
         }
         else
         {
            markush        = null;
            matcher        = null;
            partialMatcher = null;
         }

         // With validation off, the Markush coloring is cleared here because doInBackground will
         // do nothing.
         if (!isEnabled())
         {
            fragmentModel.applyHitColoringToCurrentClaim(HitColoring.EMPTY);
         }
      }

      /**
       * Order matters: selected rows are validated first so applyMarkushColoring can use their
       * statuses before the slower pass over all rows. An exception is logged, and the steps after
       * it are skipped for this run.
       */
      @Override
      protected Void doInBackground()
      {
         if (!isEnabled())
         {
            return null;
         }
      
         try
         {
            if (validationRequired)
            {
               validateSelectedStructures();
            }
            applyMarkushColoring();
            if (validationRequired)
            {
               validateAllStructures();
               calculateNonHitCaches();
            }
         }
         catch(Exception e)
         {
            logger.log(Level.INFO, e.getMessage(), e);
         }
         
         return null;
      }

      private boolean isEnabled()
      {
         return commonOptions.getValidationMode() != HitColoringOptions.ValidationMode.NO_VALIDATION;
      }
      
      private boolean isNonHitDisplayEnabled()
      {
         return commonOptions.getValidationMode() == HitColoringOptions.ValidationMode.NONHIT_ANALYSIS_FOR_SELECTED ||
                commonOptions.getValidationMode() == HitColoringOptions.ValidationMode.NONHIT_ANALYSIS_FOR_ALL;
      }
      
      private boolean isDeferredNonHitAnalysisEnabled()
      {
         return commonOptions.getValidationMode() == HitColoringOptions.ValidationMode.NONHIT_ANALYSIS_FOR_ALL;
      }
      
      private boolean isCancelledWorker()
      {
         return worker != this;
      }

      private void validateSelectedStructures()
      {
         for(int index : selectedStructures)
         {
            if (isCancelledWorker())
            {
               return;
            }
            validateStructure(index);
         }      
      }

      private void validateAllStructures()
      {
         for(int index = 0; index < structureCount; index++)
         {
            if (isCancelledWorker())
            {
               return;
            }
            validateStructure(index);
         }      
      }
      
      /**
       * Only a cache that is empty and has UNKNOWN status is computed. A selected row already
       * handled by validateSelectedStructures is skipped later by validateAllStructures, because
       * caches[index] has been replaced.
       */
      private void validateStructure(final int index)
      {
         if (caches[index].isEmpty() && caches[index].getValidationStatus() == StructureValidationStatus.UNKNOWN)
         {
            final HitColoringCache cache = createValidationCache(index);
            setHitColoringCache(index, cache);
         }
      }

      /**
       * The local array is updated at once for this worker's later steps. The table gets the cache
       * later on the event thread, unless a newer worker exists by then or the table has shrunk to
       * index or fewer rows.
       */
      private void setHitColoringCache(final int index, final HitColoringCache cache)
      {
         caches[index] = cache;

         SwingUtilities.invokeLater(() -> {
            try
            {
               if (isCancelledWorker())
               {
                  return;
               }
               if (index < tableModel.size())
               {
                  tableModel.setHitColoringCache(index, cache);
               }
            }
            catch (Exception e)
            {
               logger.log(Level.FINE, e.getMessage(), e);
            }
         });
      }

      private void applyMarkushColoring()
      {
         if (isCancelledWorker())
         {
            return;
         }
         
         final HitColoring markushColoring = calculateMarkushColoring();

         SwingUtilities.invokeLater(() -> {
            try
            {
               if (isCancelledWorker())
               {
                  return;
               }
               claimModel.getFragmentModel().applyHitColoringToCurrentClaim(markushColoring);
            }
            catch (Exception e)
            {
               logger.log(Level.FINE, e.getMessage(), e);
            }
         });
      }

      /**
       * With exactly one INVALID selected row and a non-hit mode, the Markush shows that row's
       * partial-match coloring; otherwise it shows the merged hits of the valid selected rows.
       */
      private HitColoring calculateMarkushColoring()
      {
         if (isNonHitDisplayEnabled() && isNonHitDisplayRequired())
         {
            return markNonHit(selectedStructures.get(0));
         }

         return markHits();
      }

      private boolean isNonHitDisplayRequired()
      {
         return (selectedStructures.size() == 1) && 
                (caches[selectedStructures.get(0)].getValidationStatus() == StructureValidationStatus.INVALID);
      }

      /**
       * Rows with INVALID or UNKNOWN status add nothing, so with no selection or no valid selected
       * row the result stays HitColoring.EMPTY.
       */
      private HitColoring markHits()
      {
         HitColoring coloring = HitColoring.EMPTY;
         for(int index : selectedStructures)
         {
            final HitColoringCache cache = caches[index];
            if (cache.getValidationStatus() == StructureValidationStatus.VALID)
            {
               coloring = coloring.merge(cache.getMarkushColoring());            
            }
         }
         return coloring;
      }

      private HitColoring markNonHit(int index)
      {
         // Builds the partial-match cache on demand if the row's cache is still empty, so the
         // returned coloring comes from it.
         updateNonHitCache(index);
         return caches[index].getMarkushColoring();
      }

      /**
       * Runs only in NONHIT_ANALYSIS_FOR_ALL mode; updateNonHitCache acts only on caches that
       * report empty.
       */
      private void calculateNonHitCaches()
      {
         if (!isDeferredNonHitAnalysisEnabled())
         {
            return;
         }
         
         // first process selected, then the whole list
         for(int index : selectedStructures)
         {
            if (isCancelledWorker())
            {
               return;
            }
            updateNonHitCache(index);
         }
         for(int index = 0; index < structureCount; index++)
         {
            if (isCancelledWorker())
            {
               return;
            }
            updateNonHitCache(index);
         }
      }

      private void updateNonHitCache(final int index)
      {
         if (caches[index].isEmpty())
         {
            final HitColoringCache cache = createNonHitCache(index);
            setHitColoringCache(index, cache);            
         }
      }

      /**
       * Uses the full matcher. A match yields a cache holding the Markush coloring, no match
       * yields EMPTY_NON_HIT, and any exception yields ERROR.
       */
      private HitColoringCache createValidationCache(int index)
      {
         try
         {
            final Molecule compound = structures[index];

            matcher.setCompound(compound);

            if (matcher.isMatching())
            {
               final MarkushMatching matching = matcher.find().get();
               final HitColoring coloring = new HitColoring(markush, matching.getMatchingStructure(), matching.getHitInMarkush());
               return new HitColoringCache(coloring);
            }
            else
            {
               return HitColoringCache.EMPTY_NON_HIT;
            }
         }
         catch (Exception e)
         {
            logger.log(Level.FINE, e.getMessage(), e);
            return HitColoringCache.ERROR;
         }
      }

      private HitColoringCache createNonHitCache(int index)
      {
         try
         {
            // Cloned because the coloring below changes the compound, and the clone, not the
            // snapshot's molecule, is kept in the resulting cache.
            final Molecule compound = structures[index].clone();
            
            partialMatcher.setCompound(compound);
            final Optional<MarkushMatching> result = partialMatcher.find();
            if (result.isPresent())
            {
               final MarkushMatching matching = result.get();
               return createNonHitCache(
                     compound,
                     matching.getMatchingStructure(),
                     matching.getHitInCompound(),
                     matching.getHitInMarkush());
            }
            else
            {
               // With no partial match, an empty hit array and an empty common structure are used,
               // so excludeHydrogenHits has no atoms to visit.
               final SearchHit emptyHit = new SearchHit(new int[0]);
               return createNonHitCache(compound, new Molecule(), emptyHit, emptyHit);
            }
         }
         catch (Exception e)
         {
            logger.log(Level.INFO, e.getMessage(), e);
            return HitColoringCache.ERROR_NON_HIT;
         }
      }

      /**
       * colorHit runs before excludeHydrogenHits, which judges compound atoms through isHitAtom by
       * their set sequence numbers as they stand after colorHit.
       */
      private HitColoringCache createNonHitCache(Molecule compound, Molecule matchingStructure, SearchHit hitInCompound, SearchHit hitInMarkush)
      {
         HitColoring.colorHit(compound, matchingStructure, hitInCompound);
         excludeHydrogenHits(matchingStructure, compound, hitInCompound);
         final HitColoring markushColoring = new HitColoring(markush, matchingStructure, hitInMarkush);
         return new HitColoringCache(markushColoring, compound);
      }
   }
   
   public void updateHitColoring(StructureTableModel tableModel)
   {
      updateHitColoring(tableModel, 0, -1); // empty range: no cache is cleared
   }
   
   /**
    * Creating the worker on the event thread means the constructor reads the table there, and the
    * worker field is only ever assigned there; the assignment also cancels any running worker.
    */
   public void updateHitColoring(final StructureTableModel tableModel, final int firstIndex, final int lastIndex)
   {
      if (!validationEnabled)
      {
         return;
      }

      SwingUtilities.invokeLater(() -> {
         try
         {
            worker = new BackgroundWorker(tableModel, firstIndex, lastIndex);
            worker.execute();
         }
         catch (Exception e)
         {
            logger.log(Level.FINE, e.getMessage(), e);
         }
      });
   }
   
   /**
    * Makes sure the molecule has a document with the hit set colors, then removes existing colors
    * so the shared Markush starts uncolored before each coloring.
    */
   private static void clearHitColoring(Molecule molecule)
   {
      if (molecule.getDocument() == null)
      {
         HitColoringUtils.createDocument(molecule);
      }
      molecule.getDocument().removeColorsFromMolecules();
   }
   
   /**
    * For each atom i of the common structure, this finds its compound atom j through the hit map
    * and flags atom i with the exclusion property if any neighbor of j is outside the hit set.
    * Example: atom 0 maps to compound atom 5, whose ligands are 4 (hit) and 6 (not hit), so atom 0
    * is flagged.
    */
   private static void excludeHydrogenHits(Molecule commonStructure, Molecule compound, SearchHit hit)
   {
      for (int i = 0; i < commonStructure.getAtomCount(); i++)
      {
         final int j = hit.getSingleHit()[i];
         // Map entries outside the compound's atom range are skipped, so a negative value never
         // indexes the compound.
         if (j < 0 || j >= compound.getAtomCount())
         {
            continue;
         }
         for (MolAtom ligand : compound.getAtom(j).getLigands())
         {
            if (!HitColoringUtils.isHitAtom(ligand))
            {
               commonStructure.getAtom(i).putProperty("#exclude_hydrogen_hit#", true);
               break;
            }
         }
      }
   }
}
