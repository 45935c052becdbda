/*
 * Scores documents by how closely the positions of several terms fall together inside each field
 * (a FieldInfo frame), and builds an AccumulatorSet with one column of document ids and scores per
 * frame. build is the entry point. It first merges the cached and extra layouts into a fallback
 * with mergeLayouts, then calls layoutSingle, layoutInOrder, or arrange, which chooses
 * layoutFirstFit or layoutGreedy. Both of those gather each term's sorted positions for one
 * document and pass them to searchAssignments, which prices combinations with computeCost and
 * missing-term costs and stores score = (100 - cost)/100. The constructor must run first, because
 * it fixes maxGap, minSpacing, maxUnused and the mode flags from the kind. Per-term arrays are
 * indexed by accumulator id, so build and layoutInOrder renumber the terms to 0..n-1 before
 * arranging them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LineBreaker
{
   /**
    * Creates the empty AccumulatorSets that every layout method fills, and supplies the frames
    * array that the constructor reads.
    */
   protected LayoutFactory factory;
   /**
    * The constructor's kind 12 reads the gap limits from its parts, and mergeLayouts checks
    * whether its kind is 19 to widen maxGap.
    */
   protected Segment context;                // the segment that describes the requested layout
   protected static LayoutResources sharedResources = LayoutResources.defaults();

   public static float reversalPenalty = 0.25F; // extra cost when two consecutive words appear out of order
   public static float gapPenalty = 0.1F;    // cost for each position-gap between two consecutive words
   
   /**
    * PostingList entries, one per term that has postings; their accumulator ids index the words,
    * cost and stack arrays, and build may clear and refill this list in sorted order.
    */
   protected List wordNodes;
   /**
    * These entries are marked in skipCheck, so no positions are gathered for them and
    * searchAssignments places them directly after the preceding term.
    */
   protected List pendingWords;  // segments without postings of their own
   /**
    * AccumulatorSets that build merges into the fallback; in layoutInOrder they sit at their
    * accumulator id and split the terms into separate runs.
    */
   protected List extraLayouts;
   /**
    * build lays out the fallback from a clone of this; when it is null, the first extra layout
    * stands in for it temporarily.
    */
   protected AccumulatorSet cachedLayout;
   /**
    * layoutSingle merges it into each column, layoutFirstFit merges it into its candidate layout,
    * and layoutGreedy hands its columns to each FrameState; build returns it when there are no
    * terms.
    */
   protected AccumulatorSet fallbackLayout;
   /**
    * Fixed at construction as the number of word and pending nodes; it sizes the per-term arrays
    * in both layout paths and the kind-based gap limits.
    */
   protected int itemCount;
   
   /**
    * One entry per field, taken from the factory; index i lines up with layout.columns[i] in
    * mergeLayouts.
    */
   protected FieldInfo[] frames;
   /**
    * maxGap and minSpacing bound the span from the lowest to the highest chosen position in
    * searchAssignments; maxUnused is how many terms may be missing from an accepted combination.
    */
   protected int maxGap, minSpacing, maxUnused;
   /**
    * Highest weighted score seen while scoring; build passes it to normalizeWeights when it
    * exceeds 1.
    */
   protected float bestScore;
   /**
    * The three at* flags filter layoutSingle's rows; preferCompact switches both layout paths to
    * range-based scoring; fixedSpan makes intersectCost record whole spans; useFirstFit selects
    * layoutFirstFit in arrange.
    */
   protected boolean atValueStart, atValueEnd, atWholeValue, preferCompact, fixedSpan, useFirstFit;
   
   protected static String tagPrefix = "PRX";
   /**
    * When set, searchAssignments adds a cost for the distance between the chosen positions and the
    * range edges; the constructor clears it.
    */
   public boolean allowOverlap;
   /**
    * When set, layoutGreedy hands the stopWords table to each FrameState through markStopWords.
    */
   public boolean useStopWords = false; 
   /**
    * Shared options object; the code reads inOrder, collectRows, weights, weightColumn and
    * weightIndex from it, and the constructor may switch inOrder on.
    */
   protected LayoutOptions options;
   
   /**
    * The value stored under every stop-word key.
    */
   protected static Integer one = new Integer(1);
   /**
    * Lowercase stop words keyed to the shared value one; layoutGreedy consults the table only when
    * useStopWords is set.
    */
   protected static Map stopWords = new HashMap();
   /**
    * Filled once when the class loads, so every instance shares the same table.
    */
   static
   {
      stopWords.put("a", one);
      stopWords.put("an", one);
      stopWords.put("and", one);
      stopWords.put("for", one);
      stopWords.put("from", one);
      stopWords.put("he", one);
      stopWords.put("i", one);
      stopWords.put("in", one);
      stopWords.put("is", one);
      stopWords.put("it", one);
      stopWords.put("it", one);
      stopWords.put("me", one);
      stopWords.put("of", one);
      stopWords.put("on", one);
      stopWords.put("or", one);
      stopWords.put("she", one);
      stopWords.put("the", one);
      stopWords.put("they", one);
      stopWords.put("to", one);
      stopWords.put("us", one);
      stopWords.put("we", one);
      stopWords.put("with", one);
      stopWords.put("you", one);
      stopWords.put("your", one);
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   public AccumulatorSet arrange(List wordNodes, List pendingWords, long deadline)
   {
      // useFirstFit starts true and only kind 13 clears it, so the greedy path runs only for that
      // kind.
      return (useFirstFit) ? layoutFirstFit(wordNodes, pendingWords, deadline) : layoutGreedy(wordNodes, pendingWords, deadline);
   }




   /**
    * Used when there is only one term: the options of that term are merged into each frame's
    * column, and the row filter for the at* flags is applied only when rows are collected.
    */
   protected AccumulatorSet layoutSingle(long deadline)
   {
      // The columns are created on demand with columnFor, one per frame, as the loop reaches each
      // frame.
      AccumulatorSet layout = factory.create();

      for (int i=0; i<frames.length; i++)
      {
         FieldInfo currentFrame = frames[i];
         TermAccumulator column = layout.columnFor(currentFrame);

         // merged holds the union of documents so far, target holds one option's documents, and
         // mergeBuffer receives each merge result before the swap below; target is resized by
         // reset for each option.
         IndexBuffer merged = column.newBuffer(1);
         IndexBuffer target = column.newBuffer(1);
         IndexBuffer mergeBuffer = column.newBuffer(1);

         // Each posting list is walked once per frame and reset at the end, so the next frame can
         // walk it again from the start.
         Iterator iter = wordNodes.iterator();
         while (iter.hasNext())
         {
            PostingList pl = (PostingList)iter.next();

            while (pl.hasNext())
            {
               if (pl.currentField() != currentFrame)
               {
                  // This continue does not advance pl, so it depends on hasNext moving the list
                  // forward.
                  continue;
               }
               Object obj = pl.currentItem();
               // Only BreakOption entries carry postings; any other item is passed over.
               if (!(obj instanceof BreakOption)) continue;

               BreakOption option = (BreakOption)obj;
               // A null cursor means the option has no postings to add, and the option is passed
               // over.
               TermPostings cursor = option.postingsFor(null, null);
               int docCount = option.docCount();
               if (cursor == null) continue;

               // pos counts the documents written into target, which reset sizes to the option's
               // document count.
               int pos = 0;
               target.reset(docCount);

               while (cursor.nextDoc())
               {
                  int id = cursor.getDocId();

                  // Without row collection, each document of the option is accepted with score 1
                  // and its positions are never read.
                  if (!options.collectRows)
                  {  target.ids[pos] = id;
                     target.scores[pos++] = 1F;
                     continue;
                  }

                  // The first slot holds the number of positions and the positions follow it; for
                  // {3, 4, 9, 15} the count is 3 and the positions are 4, 9 and 15.
                  int[] positions = cursor.getPositions();
                  int positionCount = positions[0];

                  // With none of the at* flags set, the document is accepted on the term alone.
                  if (!atValueStart && !atValueEnd && !atWholeValue)
                  {
                     target.ids[pos] = id;
                     target.scores[pos++] = 1F;
                     int[][] rows = new int[positionCount][1];
                     String[][] labels = new String[positionCount][1];

                     for (int j=0, k=1; j<rows.length; j++,k++)
                     {
                        rows[j][0] = positions[k];
                        labels[j][0] = option.term();
                     }

                     continue;
                  }

                  // Each row lists a count of ranges followed by min/max pairs; a document without
                  // offsets cannot be checked and is left out.
                  int[][] rawRows = cursor.getFieldOffsets();
                  if (rawRows == null) continue;

                  boolean found = false;
                  for (int j=0; j<rawRows.length; j++)
                  {
                     int[] row = rawRows[j];
                     // For the row {2, 0, 3, 7, 9}, rowLength is 4 and index visits 1 and 3,
                     // giving the ranges [0,3] and [7,9].
                     int rowLength = row[0]*2;

                     for (int index=1; index <= rowLength; index+=2)
                     {
                        int min = row[index];
                        int max = row[index+1];

                        for (int k=1; k<=positionCount; k++)
                        {
                           int position = positions[k];
                           // A position qualifies if it starts a range (atValueStart), ends one
                           // (atValueEnd), or is a one-position range (atWholeValue); with [7,9]
                           // and position 7, only atValueStart accepts it.
                           if ((atValueStart && position == min) ||
                               (atValueEnd && position == max) ||
                               (atWholeValue && position == min && position == max))
                           {
                              found = true;
                              break;
                           }
                        }
                        if (found) break;
                     }
                     // The first qualifying position adds the document and ends the row scan, so
                     // each document enters target at most once.
                     if (found)
                     {
                        target.ids[pos] = id;
                        target.scores[pos++] = 1F;
                        break;
                     }
                  }
               }

               // The buffer is marked full only up to the documents actually kept, which may be
               // fewer than the option's document count.
               target.size = pos;
               target.liveCount = pos;

               // After the merge the two buffers swap, so merged holds the new union and the old
               // merged array is reused as the next output; without the swap the next merge would
               // overwrite the result.
               TermAccumulator.mergeBuffers(merged, target, mergeBuffer, false, false, 2);
               IndexBuffer swap = mergeBuffer;
               mergeBuffer = merged;
               merged = swap;

               // A positive deadline enables the clock check; on timeout the layout returns at
               // once, and the current column keeps its earlier buffer, because merged is assigned
               // only after the loops.
               if (deadline > 0 && System.currentTimeMillis() > deadline) return layout;
            }
            pl.reset();
         }
         
         // The column receives the union of every option of every term in this frame.
         column.buffer = merged;
         // Fallback documents are merged in with mode 3; a frame without a fallback column keeps
         // only its own documents.
         if (fallbackLayout != null)
         {
            TermAccumulator fbColumn = fallbackLayout.columnFor(currentFrame);
            if (fbColumn == null) continue;

            column.mergeFrom(fbColumn, 3);
         }
      }

      return layout;
   }


   protected String resolveText(Segment seg)
   {
      // Follows parts[0] through nested Segments until it reaches a String; if the first part is
      // neither, the result is null.
      if (seg.parts[0] instanceof String) return (String)seg.parts[0];
      else if (seg.parts[0] instanceof Segment) return resolveText((Segment)seg.parts[0]);
      return null;
   }




   protected AccumulatorSet mergeLayouts(AccumulatorSet a, AccumulatorSet layout, int minSpacing, int maxGap, boolean inOrder)
   {
      // Two negated sides are combined with mergeInto, and the result stays negated, because
      // setNegated is not reached on this path.
      if (a.negated && layout.negated)
      {  a.mergeInto(layout, 3);
         return a;
      }

      for (int i=0; i<frames.length; i++)
      {
         // A missing column in a negated a excludes nothing, so layout's column is taken over; a
         // missing column in a plain a is an empty intersection and stays null.
         if (a.columns[i] == null)
         {  if (a.negated) a.columns[i] = layout.columns[i];
            continue;
         }
         
         // A non-negated layout without this column leaves nothing to intersect with, so a's
         // column is dropped.
         if (layout.columns[i] == null) // a negated layout with no column excludes nothing here
         {  if (!layout.negated) a.columns[i] = null;
            continue;
         }

         IndexBuffer bufA = a.columns[i].buffer;
         IndexBuffer bufB = layout.columns[i].buffer;
         // A column with no buffer on either side cannot be combined and is dropped.
         if (bufA == null || bufB == null)
         {  a.columns[i] = null;
            continue;
         }
         // When either side lacks rows, matching ids keep the higher of the two scores; otherwise
         // intersectCost pairs their rows.
         boolean noRng = bufA.rows == null || bufB.rows == null;
         // This writes the field that intersectCost reads, not the maxGap parameter; with list
         // sizes 2 and 3 it becomes 5, and it stays 5 for later calls.
         if (!noRng && context.kind == 19) this.maxGap = a.listSize+layout.listSize;

         // A negated side can leave up to all entries of the other, so the larger liveCount is
         // needed; an intersection never needs more than the smaller one.
         IndexBuffer newBuffer = a.columns[i].newBuffer((a.negated || layout.negated) ? Math.max(bufA.liveCount,bufB.liveCount) : Math.min(bufA.liveCount,bufB.liveCount));
         // j walks bufA and k walks bufB as two id lists in ascending order, and index counts the
         // entries written to newBuffer.
         int j, k, index;
         j = k = index = 0;

         while ((j < bufA.size) && (k < bufB.size))
         {
            int av = bufA.ids[j];
            // An id of -1 marks a removed entry and is stepped over on either side.
            if (av == -1) { j++; continue; }
            int bv = bufB.ids[k];
            if (bv == -1) { k++; continue; }

            // An id present only in a survives only if layout is negated, meaning a minus layout.
            if (av < bv)
            {
               if (layout.negated)
               {
                  if (bufA.rows != null) newBuffer.addSpan(index, bufA.rows, bufA.stride, bufA.start[j], bufA.end[j]);
                  newBuffer.ids[index] = av;
                  newBuffer.scores[index++] = bufA.scores[j];
               }
               j++;
            }
            else if (av > bv)
            {
               // Mirror case: an id present only in layout survives when a is negated.
               if (a.negated)
               {
                  if (bufB.rows != null) newBuffer.addSpan(index, bufB.rows, bufB.stride, bufB.start[k], bufB.end[k]);
                  newBuffer.ids[index] = bv;
                  newBuffer.scores[index++] = bufB.scores[k];
               }
               k++;
            }
            else
            {
               // A shared id survives only when neither side is negated; if one side is negated,
               // the shared id is exactly what it excludes.
               if (!a.negated && !layout.negated)
               {
                  // Spans from both sides are copied to the same slot, and the score is the larger
                  // one, so 0.8 and 0.6 give 0.8.
                  if (noRng)
                  {
                     if (bufA.rows != null) newBuffer.addSpan(index, bufA.rows, bufA.stride, bufA.start[j], bufA.end[j]);
                     if (bufB.rows != null) newBuffer.addSpan(index, bufB.rows, bufB.stride, bufB.start[k], bufB.end[k]);

                     float aCost = bufA.scores[j];
                     float bCost = bufB.scores[k];
                     newBuffer.ids[index] = av;
                     newBuffer.scores[index++] = (aCost > bCost) ? aCost : bCost;
                  }
                  else
                  {
                     // intersectCost returns a score in (0,1] for the best acceptable pairing, or
                     // -1 when none fits, and only a positive result keeps the id.
                     float cost = intersectCost(bufA, j, bufB, k, newBuffer, index);
                     if (cost > 0)
                     {  newBuffer.ids[index] = av;
                        newBuffer.scores[index++] = cost;
                     }
                  }
               }
               j++; k++;
            }
         }

         // Ids left over in a after bufB runs out are kept when layout is negated; an intersection
         // drops both tails.
         if (layout.negated && j < bufA.size)
         {
            for (int m=j; m<bufA.size; m++)
            {
               int v = bufA.ids[m];
               if (v == -1) continue;
               if (bufA.rows != null) newBuffer.addSpan(index, bufA.rows, bufA.stride, bufA.start[m], bufA.end[m]);
               newBuffer.ids[index] = v;
               newBuffer.scores[index++] = bufA.scores[m];
            }
         }
         // Ids left over in layout are kept when a is negated.
         if (a.negated && k < bufB.size)
         {
            for (int m=k; m<bufB.size; m++)
            {
               int v = bufB.ids[m];
               if (v == -1) continue;
               if (bufB.rows != null) newBuffer.addSpan(index, bufB.rows, bufB.stride, bufB.start[m], bufB.end[m]);
               newBuffer.ids[index] = v;
               newBuffer.scores[index++] = bufB.scores[m];
            }
         }

         // Every write advances index, so size and liveCount both equal the number of entries
         // kept, with no -1 gaps.
         newBuffer.liveCount = index;
         newBuffer.size = index;
         a.columns[i].buffer = newBuffer;
      }
      // with one side negated the columns now hold the entries the other side keeps
      a.setNegated(false);
      
      // Adding list sizes lets a later kind-19 merge derive maxGap from the total number of merged
      // lists.
      a.listSize += layout.listSize;
      return a;
   }



   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////


   // walks through the combinations of term positions and scores the cheapest acceptable one for this document
   protected boolean searchAssignments(TermAccumulator acc, int listIndex, int entry, int docID, float costBasis, int[][] ids, int[] idSizes, float[][] scores, boolean[] fixed, float[] missingCost, float[] optionalMissingCost, boolean[] optional, int rangeStart, int rangeEnd, int costAdj, String[] words)
   {
      // h is the index of the term whose candidate moves next; -1 on the first pass means nothing
      // moves yet.
      int h = -1;
      // Highest chosen position so far; it is only raised, never lowered, as candidates change.
      int maxPos = Integer.MIN_VALUE;
      // current[i] indexes ids[i]; after current[h]++ the next pass takes ids[h][current[h]], so
      // the initial ids[i][0] is followed by ids[i][1].
      int[] current = new int[ids.length];
      int[] positions = new int[ids.length];
      // Per-position cost of the chosen candidate; it starts at 0 and is filled from scores only
      // when a term moves.
      float[] strengths = new float[ids.length];
      // Cheapest accepted cost so far; only a strictly lower cost rewrites the stored score.
      float baseCost = Float.MAX_VALUE;
      boolean found = false;
      int minID = -1;
      
      // A non-fixed term starts at its first position, or at -1 when it has none; a fixed term
      // starts one past the previous term, so 12 gives 13, while -1 stays -1.
      for (int i=0; i<ids.length; i++)
      {
         positions[i] = -1;
         if (!fixed[i])
         {
            if (idSizes[i] > 0) positions[i] = ids[i][0];
            if (positions[i] > maxPos) maxPos = positions[i];
         }
         else positions[i] = (minID > 0) ? minID+1 : minID;  // fixed terms directly follow the previous term
         minID = positions[i];
      }
      
      while (true)
      {
         // When term h has run out of candidates it becomes -1 and counts as missing; a fixed term
         // right after h follows it at docLoc+1.
         if (h != -1)
         {
            int nextPos = current[h];
            if (nextPos < idSizes[h])
            {
               int docLoc = ids[h][nextPos];
               positions[h] = docLoc;
               strengths[h] = (scores == null) ? 0 : scores[h][nextPos];
               if (h+1 < fixed.length && fixed[h+1]) positions[h+1] = docLoc+1;
               if (docLoc > maxPos) maxPos = docLoc;
            }
            else positions[h] = -1;
         }
         int gapCount = 0;
         float cost = 0;
         h = 0;
         int min = Integer.MAX_VALUE;
         
         // Only positions above 0 count as present; the lowest one becomes h, so the window slides
         // forward by moving its earliest term.
         for (int i=0; i<positions.length; i++)
         {
            if (positions[i] > 0)
            {
               if (positions[i] < min)
               {  
                  min = positions[i];
                  h = i;
               }
               cost += strengths[i];
            }
            else 
            {  gapCount++;
               // A missing term costs 10, or 0.5 if it is optional, given the arrays both layout
               // paths fill.
               cost += (optional[i]) ? optionalMissingCost[i] : missingCost[i];
            }
         }

         // Exhausted terms turn into -1, so the loop ends once too many terms are gone; with
         // maxUnused 0, the first term to run out ends the search.
         if (gapCount > maxUnused || gapCount == ids.length) return found;

         // For example, with maxGap 2 and positions 5 and 9, dist is 4, so the term at 5 moves on.
         int dist = maxPos-min;
         if (dist > maxGap || dist < minSpacing)  // linear constraint
         {
            current[h]++;
            continue;
         }

         if (options.inOrder) 
         {
            boolean bumping = false;
            search:
            for (int i=0; i<positions.length; i++)
            {
               if (positions[i] < 0) continue;
               for (int j=i+1; j<positions.length; j++)
               {
                  if (positions[j] < 0) continue;
                  // With inOrder set, terms must appear in list order; on a reversal h stays on
                  // the lowest term, and on equal positions the later term is moved instead.
                  if (positions[i] > positions[j])
                  {
                     bumping = true;
                     break search;
                  }
                  else if (positions[i] == positions[j])
                  {
                     h = j;
                     bumping = true;
                     break search;
                  }
               }
            }
            
            if (bumping)
            {
               current[h]++;
               continue;
            }
         }
         else // ordering not enforced 
         {
            // When two terms share a position, the later non-fixed one moves; if it is fixed the
            // earlier one moves, and if both are fixed the lowest term h moves.
            boolean bumping = false;
            search:
            for (int i=0; i<positions.length; i++)
            {
               if (positions[i] < 0) continue;
               for (int j=i+1; j<positions.length; j++)
               {
                  if (positions[j] < 0  || positions[i] != positions[j]) continue;
                  bumping = true;
                  if (fixed[i] && fixed[j]) current[h]++;
                  else if (!fixed[j]) 
                  {
                     current[j]++;
                     h = j;
                  }
                  else 
                  {
                     h = i;
                     current[i]++;
                  }
                  break search;
               }
            }
            if (bumping) continue;
         }

         // For example, positions {4, 7} add 0.1 × 2 = 0.2 for the two positions between them.
         cost += computeCost(positions, gapPenalty, reversalPenalty);
         // The range bonus is added only when overlap is allowed, and grows with the distance from
         // the range edges: 0.1 for each position between rangeStart and the first term and between
         // the last term and rangeEnd.
         if (allowOverlap && rangeStart > 0) cost += (min-rangeStart)*gapPenalty + (rangeEnd-maxPos)*gapPenalty;

         // Costs of 100 or more would give a score of 0 or below, so the combination is rejected
         // and the lowest term moves.
         if (cost >= 100)
         {
            current[h]++;
            continue;
         }
         
         if (options.collectRows || cost < baseCost)
         {
            if (cost < baseCost)
            {
               baseCost = cost;
               
               // For one missing term (10) plus a gap of three (0.2), the cost is 10.2 and the
               // score is 0.898, before weights.
               float score = (100F - cost)/100F;
               if (options.weights != null) 
               {
                  // The weight is chosen by listIndex, and bestScore follows only weighted scores.
                  score *= options.weights[listIndex];
                  if (score > bestScore) bestScore = score;
               }
               acc.setScore(entry, docID, score);
            }
            // With row collection, every accepted combination adds a row, even one that is not
            // cheaper.
            if (options.collectRows) acc.buffer.addRow(entry, positions); 
         }
         
         found = true;
         // A zero cost without row collection ends the search at once.
         if (cost == 0 && !options.collectRows) break;
         current[h]++;
      }
      
      return found;
   }
 
   
   // penalty for gaps and reversed order between consecutive positions
   static protected float computeCost(int[] positions, float gapPenalty, float reversalPenalty)
   {
      // Example with positions {4, 5, 8, 6}: 4→5 adds nothing, 5→8 adds 0.1 × 2 = 0.2, and 8→6
      // adds 0.1 × 2 + 0.25 = 0.45, for a total of 0.65.
      float cost = 0;
      int lastPos = positions[0];
      for (int i=1; i<positions.length; i++)
      {
         int pos = positions[i];
         // Negative entries mark missing terms and are skipped, so the gap is measured from the
         // last present position.
         if (pos >= 0)
         {  if (lastPos > 0)
            {  int gap = pos-lastPos;
               if (gap < 0) cost += gapPenalty * -gap + reversalPenalty;
               else if (gap > 1) cost += gapPenalty * (gap-1);
            }
            lastPos = pos;
         }
      }
      return cost;
   }
   
   

   
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////



   protected AccumulatorSet layoutFirstFit(List wordNodes, List pendingNodes, long deadline)
   {
      // matches[i] holds term i's cursors for the current column; it is indexed by accumulator id,
      // so the ids must run from 0 to matches.length-1.
      List[] matches = new List[wordNodes.size() + pendingNodes.size()];
      String[] words = new String[matches.length];
      boolean[] skipCheck = new boolean[matches.length];

      // All entries stay false, so every missing term here costs multiCost (10).
      boolean[] costGroup = new boolean[itemCount];
      float[] multiCost = new float[itemCount];  // cost of a missing term
      float[] singleCost = new float[itemCount]; // cost of a missing optional term

      for (int i=0; i<multiCost.length; i++)
      {
         multiCost[i] = 10;
         singleCost[i] = multiCost[i]/20;
      }
      
      for (int i=0; i<matches.length; i++)
      {
         matches[i] = new ArrayList();
      }

      // Sorts by the lists' natural order, which decides the order in which they are loaded below.
      Collections.sort(wordNodes);  // this is our processing order
      AccumulatorSet layout = factory.create();
      layout.listSize = wordNodes.size() + pendingNodes.size();
      boolean first = true;
      
      {
         Iterator list = wordNodes.iterator();
         while (list.hasNext())
         {
            PostingList pl = (PostingList)list.next();
            // The first list goes through addPostings and each later one through loadPostings, so
            // the sort order decides which list seeds the layout.
            pl.setScored(true);
            words[pl.getAccumulatorId()] = pl.text();
            if (first) layout.addPostings(pl, 1, true);
            else layout.loadPostings(pl, 1, true); 
            first = false;
         }
      }
      // Fallback documents join the candidates with mode 1 before any position check.
      if (fallbackLayout != null) layout.mergeInto(fallbackLayout, 1);
      
      {
         // Pending segments only record their text and are marked skipCheck, so no positions are
         // gathered for them.
         Iterator list = pendingNodes.iterator();
         while (list.hasNext())
         {
            Segment seg = (Segment)list.next();
            words[seg.accumulatorId] = resolveText(seg);
            skipCheck[seg.accumulatorId] = true;
         }
      }

      // stack[m] holds the positions of term m in the current document, with room for 256 to
      // start, and stackPosition[m] holds how many are filled.
      int[][] stack = new int[matches.length][256];
      int[] stackPosition = new int[matches.length];
      int[][] tempStack = null;
      int[] tempPosition = null;
      int counter = 0;
      boolean timeout = false;
      
      for (int i=0; i<layout.columns.length; i++)
      {
         // After a timeout, every remaining column is cleared instead of being scored.
         if (timeout)
         {  layout.columns[i] = null;
            continue;
         }
         
         TermAccumulator column = layout.columns[i];
         // A missing or empty column has no candidates and is skipped.
         if (column == null || column.buffer.liveCount == 0) continue;
         FieldInfo frame = column.field;

         // Weights are loaded from the first scored frame that supplies them and reused for later
         // columns.
         if (options.weightColumn != null && options.weights == null) options.weights = frame.weightsFor(options.weightColumn, options.weightIndex);

         for (int j=0; j<matches.length; j++) matches[j].clear();

         int postingCount = 0;
         Iterator iter = wordNodes.iterator();
         while (iter.hasNext())
         {
            PostingList pl = (PostingList)iter.next();
            pl.reset();
            while (pl.hasNext())
            {
               // This check does not advance pl; posting lists move forward on each hasNext
               // call.
               if (pl.currentField() != frame) continue;
               TermStats stats = pl.stats();  
               if (stats != null) postingCount += stats.count();
               matches[pl.getAccumulatorId()].add(pl.cursor(true));
            }
         }
         // step through the postings in order when they are not much larger than the candidate list
         final boolean linear = (postingCount < 10 * column.buffer.liveCount);
         if (linear)
         {
            // In linear mode each cursor is reset and placed on its first document, so it can be
            // stepped forward as candidates arrive in buffer order.
            for (int j=0; j<matches.length; j++)
            {
               Iterator m = matches[j].iterator();
               while (m.hasNext())
               {
                  TermPostings pl = (TermPostings)m.next();
                  pl.reset();
                  pl.nextDoc();
               }
            }
         }

         // counter counts documents across columns for the deadline check.
         for (int j=0; j<column.buffer.size; j++, counter++)
         {
            if (timeout)
            {  
               column.buffer.ids[j] = -1;
               column.buffer.liveCount--;
               continue;
            }
            
            int docID = column.buffer.ids[j];
            if (docID == -1) continue;

            // The entry's score is cleared, so searchAssignments must set a new one or the
            // document is removed.
            float scoreSeed = column.buffer.scores[j];
            column.buffer.scores[j] = 0;
            int[][] compactStack = null;
            
            // Positions from all of term m's cursors are gathered into one list and then sorted.
            for (int m=0; m<matches.length; m++)
            {
               if (skipCheck[m]) continue;
               int[] list = stack[m];
               int position = 0;
               
               Iterator array = matches[m].iterator();
               while (array.hasNext())
               {
                  TermPostings pl = (TermPostings)array.next();
                  boolean matched;
                  // In linear mode a cursor only moves forward, so it relies on the candidate ids
                  // rising through the buffer; otherwise advanceTo seeks the document.
                  if (linear)
                  {
                     while (pl.getDocId() < docID && pl.nextDoc());
                     matched = (pl.getDocId() == docID);
                  }
                  else matched = pl.advanceTo(docID);
                  
                  if (!matched) continue;
                  int[] block = pl.getPositions();
                  int blockLength = block[0];
                  // Range offsets are taken from the first cursor that matches, when compact
                  // scoring is on.
                  if (compactStack == null && preferCompact) compactStack = pl.getFieldOffsets();
                  
                  // The list grows with 256 slots of slack whenever the next block would not fit.
                  if (blockLength+position >= list.length) list = ArrayUtil.resizeInts(list, blockLength+position+256);
                  System.arraycopy(block, 1, list, position, blockLength);
                  position += blockLength;
               }

               // Ascending order is needed by the binary search over ranges and by
               // searchAssignments.
               Arrays.sort(list, 0, position);
               stackPosition[m] = position;
               // The array may have been replaced by a resize, so it is stored back for the next
               // document.
               stack[m] = list;
            }

            boolean found = false;
            check:
            {
               if (preferCompact)
               {
                  if (compactStack == null) break check;  // without ranges the document is left as it is

                  // The temp arrays are created once and reused, growing whenever a term's count
                  // no longer fits.
                  if (tempStack == null)
                  {
                     tempStack = new int[stack.length][];
                     tempPosition = new int[stack.length];
                  }
                  for (int c=0; c<stack.length; c++) 
                  {
                     if (tempStack[c] == null || tempStack[c].length <= stackPosition[c]) tempStack[c] = new int[stackPosition[c]+1];
                  }
                  
                  // score the positions inside each range
                  for (int c=1; c<compactStack.length; c++)
                  {
                     int[] range = compactStack[c];
                     int size = range[0]*2;

                     for (int r=1; r<=size; r+=2)
                     {
                        boolean skip = false;
                        int start = range[r];
                        int end = range[r+1];
                        
                        for (int m=0; m<stack.length; m++)
                        {
                           if (skipCheck[m]) continue;
                           
                           int count = stackPosition[m];
                           int position = 0;
                           int[] list = stack[m];
                           int[] tempList = tempStack[m]; 

                           // A negative result becomes the insertion point; for list {3, 8, 12}
                           // and start 5 it is -2, giving k = 1, the position 8.
                           int k = ArrayUtil.binarySearchInts(list, 0, count-1, start);
                           if (k < 0) k = -(k+1);
                           for (; k < count; k++)
                           {
                              int value = list[k];
                              // The list is sorted, so the first value past end closes the range.
                              if (value < start || value > end) break;
                              tempList[position++] = value;
                           }
                           // A range is skipped if any checked term has no position inside it.
                           if (position == 0) skip = true;
                           tempPosition[m] = position;
                        }

                        if (!skip && searchAssignments(column, c, j, docID, scoreSeed, tempStack, tempPosition, null, skipCheck, multiCost, singleCost, costGroup, start, end, 0, words))
                        {  found = true;
                        }
                     }
                  }

                  // then the positions outside of all ranges
                  boolean missing = false;
                  
                  // Positions that fall outside every range are gathered into a second pass.
                  for (int m=0; m<stack.length; m++)
                  {
                     if (skipCheck[m]) continue;
                     
                     int count = stackPosition[m];
                     int position = 0;
                     int[] list = stack[m];
                     int[] tempList = tempStack[m]; 

                     for (int k=0; k<count; k++)
                     {
                        int value = list[k];
                        boolean outside = true;
                        ranges:
                        for (int c=1; c<compactStack.length; c++)
                        {
                           int[] range = compactStack[c];
                           int size = range[0]*2;
                           for (int r=1; r<=size; r+=2)
                           {
                              if (value >= range[r] && value <= range[r+1]) 
                              {  outside = false;
                                 break ranges;
                              }
                           }
                        }
                        if (outside)
                        {  tempList[position++] = value;
                        }
                     }
                     // If any checked term has no position outside the ranges, the outside pass is
                     // skipped.
                     if (position == 0) missing = true;
                     tempPosition[m] = position;
                  }
                  
                  // searchAssignments scales the score by the weight of list 0 itself
                  if (!missing && searchAssignments(column, 0, j, docID, scoreSeed, tempStack, tempPosition, null, skipCheck, multiCost, singleCost, costGroup, 0, Integer.MAX_VALUE, 0, words))
                  {  found = true;
                  }
               }
               else if (searchAssignments(column, 0, j, docID, scoreSeed, stack, stackPosition, null, skipCheck, multiCost, singleCost, costGroup, 0, Integer.MAX_VALUE, 0, words))
               {
                  found = true;
               }

               // A document with no accepted combination is marked -1 and leaves the live count.
               if (!found)
               {
                  column.buffer.ids[j] = -1;
                  column.buffer.liveCount--;
               }
            
               // The clock is read at most once every 250 documents; after a timeout every later
               // document, here and in later columns, is dropped.
               if (deadline > 0 && counter >= 250)
               {
                  if (System.currentTimeMillis() > deadline) timeout = true;
                  counter = 0;
               }
            }
         }
      }

      return layout;
   }

   

   /**
    * Handles frames best-first through a priority queue of frame states: each poll takes the next
    * candidate document of the best frame, gathers every term's positions in that document, scores
    * them and appends the result to that frame's buffer.
    */
   protected AccumulatorSet layoutGreedy(List wordNodes, List pendingNodes, long deadline)
   {
      AccumulatorSet layout = factory.create();
      layout.listSize = itemCount;

      // With no terms, an empty layout is returned.
      if (itemCount == 0) return layout;
      int totalCount = 0;

      FrameState[] frameStates = new FrameState[frames.length];
      boolean[] skipCheck = new boolean[itemCount];
      String[] words = new String[itemCount];
      float[] multiCost = new float[itemCount];  // cost of a missing term
      float[] singleCost = new float[itemCount]; // cost of a missing optional term

      Iterator iter;
      {
         iter = pendingNodes.iterator();
         while (iter.hasNext())
         {
            Segment seg = (Segment)iter.next();
            // The text is cast directly from parts[0], unlike first-fit, which follows nested
            // segments through resolveText.
            words[seg.accumulatorId] = (String)seg.parts[0];
            skipCheck[seg.accumulatorId] = true;
         }
      }

      for (int i=0; i<frameStates.length; i++)
      {
         FieldInfo currentFrame = frames[i];
         // Each frame works on its own clones of the posting lists, so advancing them does not
         // disturb the shared lists or other frames.
         PostingList[] plists = new PostingList[itemCount];
         List[] postingLists = new List[itemCount];

         if (options.weightColumn != null && options.weights == null) options.weights = currentFrame.weightsFor(options.weightColumn, options.weightIndex);
         iter = wordNodes.iterator();
         while (iter.hasNext())
         {
            PostingList pl = (PostingList)iter.next();
            int id = pl.getAccumulatorId();

            plists[id] = (PostingList)pl.clone();
            words[id] = pl.text();
            postingLists[id] = new ArrayList();
            // A missing term costs 10 and a missing optional term 0.5.
            multiCost[id] = 10;
            singleCost[id] = multiCost[id]/20;
            plists[id].reset();
         }

         // gather the statistics of this frame's postings
         iter = wordNodes.iterator();
         // The shared lists are reset and walked for this frame, and their statistics are added to
         // the matching clones.
         while (iter.hasNext())
         {
            PostingList pl = (PostingList)iter.next();
            pl.reset();

            while (pl.hasNext())
            {
               if (pl.currentField() != currentFrame) continue;
               plists[pl.getAccumulatorId()].addStats(pl.stats());
            }
         }

         // Pending ids have no clone in plists, so skipping them avoids calling trim on an empty
         // slot.
         for (int j=0; j<plists.length; j++) if (!skipCheck[j]) plists[j].trim();
         frameStates[i] = new FrameState(currentFrame, layout.columnFor(currentFrame), (fallbackLayout != null) ? fallbackLayout.columnFor(currentFrame) : null, plists, postingLists);
         
         frameStates[i].markStopWords(useStopWords ? stopWords : null);
         totalCount += frameStates[i].count;      
      }

      // Only frames with candidates enter the heap, and the pop order comes from FrameState's
      // ordering.
      PriorityQueue active = new BinaryHeap(frameStates.length);
      for (int i=0; i<frameStates.length; i++) if (frameStates[i].count != 0) active.push(frameStates[i]);
      if (active.isEmpty()) return layout;
      
      // stack and costStack are parallel arrays of positions and their costs per term, starting at
      // 8 slots each.
      int[][] stack = new int[itemCount][8];
      int[][] tempStack = null;
      float[][] costStack = new float[itemCount][8];
      float[][] tempCosts = null;
      int[] stackPosition = new int[itemCount];
      int[] tempPosition = null;
      FrameState fs;
      // The lowest score actually stored; unvisited documents are later given a score just below
      // it.
      float lowestScore = Float.MAX_VALUE;
      // A candidate needs at least itemCount - maxUnused terms; once the best state in the queue
      // has fewer words found, no later candidate can qualify, so the loop stops.
      int minWordsFound = stack.length - maxUnused;
      int counter = 0;
      // Set when the loop stops on minWordsFound, which prevents the unvisited documents from
      // being added.
      boolean incomplete = false;
      
      while (!active.isEmpty())
      {
         fs = (FrameState)active.pop();
         if (fs.wordsFound[fs.cursor] < minWordsFound)
         { 
            incomplete = true;
            break;      // minimum size we care about
         }
         
         // A -1 document id has nothing to score, and the frame moves past it.
         int docID = fs.docs[fs.cursor];
         float cost = fs.costs[fs.cursor];
         if (docID == -1)
         {
            // A frame state goes back into the queue only while advance returns true.
            if (fs.advance()) active.push(fs);
            continue;
         }
         
         // Counts are reset for every document, while the arrays are reused.
         for (int k=0; k<stackPosition.length; k++) stackPosition[k] = 0;

         for (int i=0; i<fs.lists.length; i++)
         {
            if (skipCheck[i]) continue;
            
            List lists = fs.lists[i];
            PostingList plist = fs.postings[i];
            int[] list = stack[i];
            float[] costs = costStack[i];
            int position = stackPosition[i];
            
            // Cursor j of term i matches option j of that term's clone, which says whether its
            // positions belong to a variant.
            for (int j=0; j<lists.size(); j++)
            {
               TermPostings cursor = (TermPostings)lists.get(j);              
               if (cursor.advanceTo(docID))
               {
                  BreakOption opt = (BreakOption)plist.optionAt(j);
                  int[] block = cursor.getPositions();
                  int length = block[0];
                  
                  // Both arrays grow together, so costs[k] stays paired with list[k].
                  if (position+length >= list.length) 
                  {  list = ArrayUtil.resizeInts(list, position+length+8);
                     costs = ArrayUtil.resizeFloats(costs, position+length+8);
                  }
                  System.arraycopy(block, 1, list, position, length);

                  // A variant's positions (another case, a wildcard match) carry a cost of 0.01 each, so
                  // the word as written ranks just above its variants.
                  float optionCosts = (opt.isVariant() ? 0.01f : 0);
                  for (int k=position; k<position+length; k++) costs[k] = optionCosts;
                  position += length;
               }
            }
            stack[i] = list;
            costStack[i] = costs;
            stackPosition[i] = position;
         }
         
         for (int i=0; i<stack.length; i++)
         {
            // Each term's positions are sorted with their costs carried along as pairs.
            ArrayUtil.quickSortPairs(stack[i], costStack[i], 0, stackPosition[i]);
         }

         int[] compactStack = null;
         // Ranges for this document come from the frame's layout as flat triples.
         if (preferCompact) compactStack = fs.layout.rangesFor(docID);

         boolean addedAny = false;

         if (preferCompact && compactStack != null)
         {
            if (tempStack == null)
            {
               tempStack = new int[stack.length][];
               tempCosts = new float[stack.length][];
               tempPosition = new int[stack.length];
            }
            for (int c=0; c<stack.length; c++) 
            {
               // The temp arrays grow only when they are shorter than the current count.
               if (tempStack[c] == null || tempStack[c].length < stackPosition[c]) 
               {
                  tempStack[c] = new int[stackPosition[c]];
                  tempCosts[c] = new float[stackPosition[c]];
               }
            }

            // ranges come in triples of start, end and list index
            for (int c=0; c<compactStack.length; c+=3)
            {
               boolean foundAny = false;
               int start = compactStack[c];
               int end = compactStack[c+1];
               
               for (int m=0; m<stack.length; m++)
               {
                  int count = stackPosition[m];
                  int position = 0;
                  int[] list = stack[m];
                  float[] costList = costStack[m];
                  int[] tempList = tempStack[m];
                  float[] tempCostList = tempCosts[m];

                  // Starts at the first position at or after start, using the same insertion-point
                  // rule as first-fit.
                  int k = ArrayUtil.binarySearchInts(list, 0, count-1, start);
                  if (k < 0) k = -(k+1);
                  for (; k < count; k++)
                  {
                     int value = list[k];
                     if (value < start || value > end) break;
                     tempList[position] = value;
                     tempCostList[position++] = costList[k];
                  }
                  // One term with a position in the range is enough to try it, unlike first-fit,
                  // which needs every term.
                  if (position > 0) foundAny = true;
                  tempPosition[m] = position;
               }

               // Scores go into the slot at buffer.size, which is claimed only once addedAny is
               // set; compactStack[c+2] picks the weight index.
               if (foundAny && searchAssignments(fs.accumulator, compactStack[c+2], fs.accumulator.buffer.size, docID, cost, tempStack, tempPosition, tempCosts, skipCheck, multiCost, singleCost, fs.optional, start, end, fs.slack, words))
               {  addedAny = true;
                  if (fs.accumulator.buffer.scores[fs.accumulator.buffer.size] < lowestScore) lowestScore = fs.accumulator.buffer.scores[fs.accumulator.buffer.size];
               }
            }

            boolean more = false;
            
            // Positions outside every range are gathered, and more notes whether any term has one.
            for (int m=0; m<stack.length; m++)
            {
               int count = stackPosition[m];
               int position = 0;
               int[] list = stack[m];
               float[] costList = costStack[m];
               int[] tempList = tempStack[m];
               float[] tempCostList = tempCosts[m];
               
               for (int k=0; k<count; k++)
               {
                  int value = list[k];
                  boolean skip = true;
                  for (int r=0; r<compactStack.length; r+=3)
                  {
                     if (value >= compactStack[r] && value <= compactStack[r+1]) 
                     {  skip = false;
                        break;
                     }
                  }
                  if (skip)
                  {  
                     more = true;
                     tempList[position] = value;
                     tempCostList[position++] = costList[k];
                  }
               }
               tempPosition[m] = position;
            }

            // Range limits of -1 leave the range bonus off, which requires rangeStart > 0.
            if (more && searchAssignments(fs.accumulator, 0, fs.accumulator.buffer.size, docID, cost, tempStack, tempPosition, tempCosts, skipCheck, multiCost, singleCost, fs.optional, -1, -1, fs.slack, words))
            {  addedAny = true;
               if (fs.accumulator.buffer.scores[fs.accumulator.buffer.size] < lowestScore) lowestScore = fs.accumulator.buffer.scores[fs.accumulator.buffer.size];
            }
         }
         else
         {
            // Without ranges, all gathered positions are searched in one call.
            if (searchAssignments(fs.accumulator, 0, fs.accumulator.buffer.size, docID, cost, stack, stackPosition, costStack, skipCheck, multiCost, singleCost, fs.optional, -1, -1, fs.slack, words))
            {  addedAny = true;
               if (fs.accumulator.buffer.scores[fs.accumulator.buffer.size] < lowestScore) lowestScore = fs.accumulator.buffer.scores[fs.accumulator.buffer.size];
            }
         }

         // Claims the slot that searchAssignments wrote, so the next document writes after it.
         if (addedAny)
         {
            fs.accumulator.buffer.size++;
            fs.accumulator.buffer.liveCount++;
         }

         // The frame goes back into the queue only while it has more candidates.
         if (fs.advance()) active.push(fs);
         
         counter++;
         // The clock is read every 250 documents; after a timeout, the documents left behind are
         // handled by the tail fill below.
         if (deadline > 0 && counter == 250)
         {
            if (System.currentTimeMillis() > deadline) break;
            counter = 0;
         }
      }
            
      // Compacting each column drops unused or removed slots before output.
      for (int i=0; i<layout.columns.length; i++)
      {
         if (layout.columns[i] == null) continue;
         layout.columns[i].buffer.compact();
      }
      
      layout.sortOutput = preferCompact;
      layout.finalized = true;
      layout.complete = false;

      for (int i=0; i<frameStates.length; i++)
      {  
         fs = frameStates[i];
         TermAccumulator column = fs.accumulator;

         // The tail fill runs only when the loop did not stop on minWordsFound.
         if (!incomplete)
         {
            if (fs.cursor < fs.count) 
            {
               // documents not reached yet are kept with a score just below the lowest one found
               int pos = column.buffer.size;
               // For example, a lowest score of 0.85 gives 0.75, and a lowest score of 0.05 gives
               // -0.05, which is raised to 0.001.
               float score = lowestScore-.1f;
               if (score <= 0) score = .001f;
               int remains = fs.count-fs.cursor;

               // Capacity is ensured before the bulk copy of the remaining ids.
               column.buffer.ensureCapacity(pos+remains);

               System.arraycopy(fs.docs, fs.cursor, column.buffer.ids, pos, remains);
               for (int k=fs.cursor; k<fs.count; k++) column.buffer.scores[pos++] = score;
               column.buffer.size = pos;
               column.buffer.liveCount += remains;
               column.buffer.compact();
            }
            else
            {
               column.buffer.compact();
            }
         }
         else column.buffer.compact();
      }
      
      return layout;
   }


   // lays out each run of terms between the extra layouts separately and merges the results
   protected AccumulatorSet layoutInOrder(long deadline)
   {
      List layouts = new ArrayList();
      // Words, pending segments and extra layouts share one accumulator-id space, so each lands at
      // its own slot.
      Object[] items = new Object[wordNodes.size() + pendingWords.size() + extraLayouts.size()];
      // originalIds[next] keeps each item's old id while it is renumbered from 0 within its run.
      int[] originalIds = new int[items.length];

      Iterator iter = wordNodes.iterator();
      while (iter.hasNext())
      {
         PostingList pl = (PostingList)iter.next();
         items[pl.getAccumulatorId()] = pl;
      }
      iter = pendingWords.iterator();
      while (iter.hasNext())
      {
         Segment seg = (Segment)iter.next();
         items[seg.accumulatorId] = seg;
      }
      iter = extraLayouts.iterator();
      while (iter.hasNext())
      {
         AccumulatorSet set = (AccumulatorSet)iter.next();
         items[set.accumulatorId] = set;
      }

      List words = new ArrayList();
      List segments = new ArrayList();
      int next = 0;
      // Walks the items in id order; terms collect into a run, and each AccumulatorSet closes the
      // current run.
      for (int i=0; i<items.length; i++)
      {
         Object item = items[i];
         if (!(item instanceof AccumulatorSet))
         {
            // The item is renumbered so the per-term arrays of arrange see ids starting at 0.
            originalIds[next] = ((Indexed)item).getAccumulatorId();
            ((Indexed)item).setAccumulatorId(next);
            if (item instanceof PostingList) words.add(item);
            else segments.add(item);
            next++;
         }
         else
         {
            if (words.size() + segments.size() > 0)
            {
               // The run is arranged on its own, and its labels follow the order given by the
               // first item used as a Comparator.
               AccumulatorSet part = arrange(words, segments, deadline);
               List ordered = new ArrayList();
               ordered.addAll(words);
               ordered.addAll(segments);
               Collections.sort(ordered, (Comparator)ordered.get(0));
               part.setLabels(ordered);
               layouts.add(part);

               // restore the original ids
               iter = words.iterator();
               while (iter.hasNext())
               {
                  PostingList pl = (PostingList)iter.next();
                  pl.setAccumulatorId(originalIds[pl.getAccumulatorId()]);
               }
               iter = segments.iterator();
               while (iter.hasNext())
               {
                  Segment seg = (Segment)iter.next();
                  seg.accumulatorId = originalIds[seg.accumulatorId];
               }
               words.clear();
               segments.clear();
               next = 0;
            }
            // The extra layout follows the run before it, which keeps the original order for
            // merging.
            layouts.add(item);
         }
      }

      // Terms after the last extra layout form the final run.
      if (words.size() + segments.size() > 0)
      {
         AccumulatorSet part = arrange(words, segments, deadline);
         List ordered = new ArrayList();
         ordered.addAll(words);
         ordered.addAll(segments);
         Collections.sort(ordered, (Comparator)ordered.get(0));
         part.setLabels(ordered);
         layouts.add(part);

         iter = words.iterator();
         while (iter.hasNext())
         {
            PostingList pl = (PostingList)iter.next();
            pl.setAccumulatorId(originalIds[pl.getAccumulatorId()]);
         }
         iter = segments.iterator();
         while (iter.hasNext())
         {
            Segment seg = (Segment)iter.next();
            seg.accumulatorId = originalIds[seg.accumulatorId];
         }
      }

      // The first layout seeds the result and the rest are merged left to right; at least one item
      // is needed, or remove(0) throws.
      AccumulatorSet result = (AccumulatorSet)layouts.remove(0);
      iter = layouts.iterator();
      while (iter.hasNext())
      {
         result = mergeLayouts(result, (AccumulatorSet)iter.next(), minSpacing, maxGap, options.inOrder);
      }
      return result;
   }

   
   // scores the closest acceptable pairing of the row ranges of two buffer entries
   protected float intersectCost(IndexBuffer left, int leftPos, IndexBuffer right, int rightPos, IndexBuffer target, int targetPos)
   {
      float bestCost = Float.MAX_VALUE;

      // bounds holds one left row followed by one right row, in the order computeCost prices them.
      int[] bounds = new int[left.stride + right.stride];

      // Rows are stride-wide slices of rows, between start and end, for each entry.
      for (int i=left.start[leftPos]; i < left.end[leftPos]; i+=left.stride)
      {
         int limit = i+left.stride;
         int leftTop = Integer.MIN_VALUE;
         int leftBottom = Integer.MAX_VALUE;

         int boundPos = 0;
         // leftBottom and leftTop are the row's minimum and maximum positions.
         for (int j = i; j < limit; j++)
         {
            int value = left.rows[j];
            if (value < leftBottom) leftBottom = value;
            if (value > leftTop) leftTop = value;
            bounds[boundPos++] = value;
         }

         for (int j=right.start[rightPos]; j < right.end[rightPos]; j+=right.stride)
         {
            int rightLimit = j+right.stride;
            int rightTop = Integer.MIN_VALUE;
            int rightBottom = Integer.MAX_VALUE;
            boundPos = left.stride;
            for (int k = j; k < rightLimit; k++)
            {
               int value = right.rows[k];
               if (value < rightBottom) rightBottom = value;
               if (value > rightTop) rightTop = value;
               bounds[boundPos++] = value;
            }

            // With inOrder set, the left row may not begin after the right row.
            if (options.inOrder && leftBottom > rightBottom) continue;
            
            // pairings that share a position are skipped
            boolean shared = false;
            // A pairing in which any left value equals any right value is rejected.
            for (int k=0; k<left.stride && !shared; k++)
            {
               for (int m=left.stride; m<bounds.length; m++)
               {
                  if (bounds[k] == bounds[m])
                  {  shared = true;
                     break;
                  }
               }
            }
            if (shared) continue;
            
            int start, end, otherStart, otherEnd;
            // start and end take the earlier row's range, and otherStart and otherEnd the later
            // one's.
            if (leftBottom > rightBottom)
            {  start = rightBottom;
               end = rightTop;
               otherStart = leftBottom;
               otherEnd = leftTop;
            }
            else
            {  start = leftBottom;
               end = leftTop;
               otherStart = rightBottom;
               otherEnd = rightTop;
            }

            // This reads as (!fixedSpan && otherStart <= end) || (span within [minSpacing,
            // maxGap]); for left [3,5], right [7,8] and maxGap 10, the span 8-3=5 passes.
            if (!fixedSpan && otherStart <= end || otherEnd - start <= maxGap && otherEnd - start >= minSpacing)
            {
               if (fixedSpan) // record every position of the combined span
               {  
                  // With start 4, otherEnd 6 and maxGap 3 the row is {4, 5, 6, 0}; these pairings
                  // leave bestCost unchanged.
                  int[] result = new int[maxGap+1];
                  for (int k=start, m=0; k <= otherEnd; k++, m++) result[m] = k;
                  target.addRow(targetPos, result);
                  continue;
               }
               // The left values are priced before the right values, so a right row that comes
               // earlier adds the reversal penalty.
               float candidate = computeCost(bounds, gapPenalty, reversalPenalty);
               if (candidate < bestCost) bestCost = candidate;
               if (options.collectRows) target.addRow(targetPos, bounds);
            }
         }
      }
      // For a best cost of 0.2 the result is 0.998, and -1 means nothing qualified, which
      // mergeLayouts treats as no match.
      return (bestCost < Float.MAX_VALUE) ? (100f - bestCost)/100f : -1f;
   }


   /**
    * Builds the fallback from the cached layout merged with the extra layouts, picks single,
    * in-order (run by run) or sorted layout, and marks the result finalized but not complete.
    */
   public AccumulatorSet build(long deadline)
   {
      boolean borrowed = false;
      // The first extra layout serves as the base only for this call and is put back afterwards.
      if (cachedLayout == null && extraLayouts.size() > 0)
      {
         cachedLayout = (AccumulatorSet)extraLayouts.remove(0);
         borrowed = true;
      }
      if (cachedLayout != null)
      {
         // mergeLayouts writes into its first argument, so the merges land in the clone and not in
         // cachedLayout.
         fallbackLayout = (AccumulatorSet)cachedLayout.clone();
         Iterator iter = extraLayouts.iterator();
         while (iter.hasNext())
         {
            // The return value can be ignored because mergeLayouts returns its first argument on
            // every path.
            mergeLayouts(fallbackLayout, (AccumulatorSet)iter.next(), minSpacing, maxGap, options.inOrder);
         }
         if (borrowed)
         {
            // The borrowed layout goes back to the front of the list, and cachedLayout is null
            // again.
            extraLayouts.add(0, cachedLayout);
            cachedLayout = null;
         }
      }

      AccumulatorSet result;
      // A single term, with or without postings, goes through layoutSingle.
      if (wordNodes.size() + pendingWords.size() == 1)
      {
         result = layoutSingle(deadline);
      }
      else if (options.inOrder)
      {
         result = layoutInOrder(deadline);
      }
      else if (wordNodes.size() + pendingWords.size() > 0)
      {
         // Terms are renumbered in comparator order, so accumulator id i matches ordered.get(i)
         // and the labels line up.
         List ordered = new ArrayList();
         ordered.addAll(wordNodes);
         ordered.addAll(pendingWords);
         wordNodes.clear();
         pendingWords.clear();
         Collections.sort(ordered, (Comparator)ordered.get(0));
         for (int i=0; i<ordered.size(); i++)
         {
            Object item = ordered.get(i);
            ((Indexed)item).setAccumulatorId(i);
            if (item instanceof PostingList) wordNodes.add(item);
            else pendingWords.add(item);
         }
         result = arrange(wordNodes, pendingWords, deadline);
         result.setLabels(ordered);
      }
      else
      {
         // With no terms, the merged fallback is the result.
         result = fallbackLayout;
      }

      // bestScore rises above 1 only through weights, and normalizeWeights receives that peak.
      if (bestScore > 1.0F) result.normalizeWeights(bestScore);
      result.finalized = true;
      result.complete = false;
      result.sortOutput = preferCompact;
      return result;
   }


   public LineBreaker(LayoutFactory factory, Segment context, int kind, LayoutOptions options, List wordNodes, List pendingWords, List extraLayouts, AccumulatorSet cachedLayout)
   {
      allowOverlap = false;
      this.factory = factory;
      this.context = context;
      this.options = options;
      this.cachedLayout = cachedLayout;
      this.wordNodes = wordNodes;
      this.pendingWords = pendingWords;
      this.extraLayouts = extraLayouts;
      itemCount = wordNodes.size() + pendingWords.size();
      // Compact scoring follows the static factory setting, not a parameter.
      preferCompact = LayoutFactory.preferCompact;
      frames = factory.frames;
      // Defaults: first-fit layout, no missing terms allowed, and an open gap window.
      useFirstFit = true;
      maxUnused = 0;
      atValueStart = false;
      atValueEnd = false;
      atWholeValue = false;
      minSpacing = Integer.MIN_VALUE;
      maxGap = Integer.MAX_VALUE;

      // The kind sets the gap window before any layout runs: 12 reads the maximum gap and an
      // optional minimum spacing from the context, 13 and 14 allow a gap of 100 plus 25 per item
      // and up to min(itemCount/2, 9) unused terms, 19 and 26 to 28 allow a span of itemCount-1
      // and switch the shared options to in-order, and 39 allows a gap of 1000.
      switch (kind)
      {
         case 12:
            // parts[0] must be an Integer here, and parts[1] is used only when it is one.
            maxGap = (Integer)context.parts[0];
            if (context.parts[1] instanceof Integer)
            {
               minSpacing = (Integer)context.parts[1];
               // fixedSpan is turned on only when a minimum spacing is given.
               fixedSpan = true;
            }
            break;
         case 13:
            // For example, itemCount 5 gives maxGap 225 and maxUnused 2, while itemCount 30
            // reaches the cap of 9.
            maxGap = 100 + itemCount * 25;
            useFirstFit = false;
            maxUnused = Math.min(itemCount / 2, 9);
            break;
         case 14:
            maxGap = 100 + itemCount * 25;
            maxUnused = Math.min(itemCount / 2, 9);
            break;
         case 19:
            // For example, four terms give maxGap 3, which allows a span of exactly one position
            // per term.
            maxGap = itemCount - 1;
            // This writes into the options object passed in, so every other user of the same
            // options also sees in-order mode from here on.
            this.options.inOrder = true;
            break;
         case 26:
         case 27:
         case 28:
            maxGap = itemCount - 1;
            this.options.inOrder = true;
            // Only the matching flag is set: 27 sets atValueStart, 28 sets atValueEnd, and 26 sets
            // atWholeValue.
            atValueStart = kind == 27;
            atValueEnd = kind == 28;
            atWholeValue = kind == 26;
            break;
         case 39:
            maxGap = 1000;
            break;
         default:
            break;
      }
   }
}
